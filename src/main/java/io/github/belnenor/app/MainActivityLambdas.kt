package io.github.belnenor.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Exposes each composable lambda under one object, with signatures matching the values they refer
 * to.
 */
internal object MainActivityLambdas {
	val lambda1: @Composable () -> Unit = MainActivityLambda1

	val lambda2: @Composable () -> Unit = MainActivityLambda2

	val lambda3: @Composable RowScope.() -> Unit = MainActivityLambda3

	val lambda4: @Composable RowScope.() -> Unit = MainActivityLambda4

	val lambda5: @Composable () -> Unit = { CrashReportPromptTitle() }

	val lambda6: @Composable () -> Unit = MainActivityLambda6

}
