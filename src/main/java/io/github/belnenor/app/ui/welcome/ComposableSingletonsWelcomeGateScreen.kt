/*
 * Gathers the three welcome-gate label lambdas in one object, and each field refers to the same
 * instance as its top-level property.
 */
package io.github.belnenor.app.ui.welcome

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Lambdas internas de WelcomeGateScreen*/
@Suppress("ktlint:standard:property-naming")
internal object `ComposableSingletons$WelcomeGateScreenKt` {
    /**
     * Each alias keeps the RowScope receiver type, so it fits row-based slots unchanged.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = welcomeGateLoginLabel
    internal val lambda_2: @Composable RowScope.() -> Unit = welcomeGateRegisterLabel
    internal val lambda_3: @Composable RowScope.() -> Unit = welcomeGateContinueLabel
}
