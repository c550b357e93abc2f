/*
 * Wraps three illustration composables in top-level lambda values that are created once and can be
 * passed as no-argument content slots.
 */
package com.taldenix.now.presentation.screen.onboarding

import androidx.compose.runtime.Composable

internal val appTutorialSquadIllustration: @Composable () -> Unit = {
    SquadIllustration()
}

internal val appTutorialMultiSquadIllustration: @Composable () -> Unit = {
    MultiSquadIllustration()
}

internal val appTutorialRulesIllustration: @Composable () -> Unit = {
    RulesIllustration()
}
