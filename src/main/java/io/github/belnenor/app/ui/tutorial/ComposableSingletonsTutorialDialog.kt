/*
 * Holds two row-scoped composable lambdas as fixed properties, so each caller reuses the same
 * instance.
 */
package io.github.belnenor.app.ui.tutorial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Lambdas internas de TutorialDialog*/
@Suppress("ktlint:standard:property-naming")
internal object `ComposableSingletons$TutorialDialogKt` {
    internal val lambda_1: @Composable RowScope.() -> Unit = tutorialDialogLabel1
    /**
     * Refers to the same lambda as tutorialDialogBackLabel, which shows the back text.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = tutorialDialogBackLabel
}
