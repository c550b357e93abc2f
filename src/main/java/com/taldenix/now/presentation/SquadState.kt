package com.taldenix.now.presentation

import com.taldenix.now.domain.model.Squad

/**
 * Starts idle, with no current squad, no squads and no error.
 */
data class SquadState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val currentSquad: Squad? = null,
    val userSquads: List<Squad> = emptyList()
)
