/*
 * Serializable set of the six reaction kinds held in Reaction.type.
 */
package com.taldenix.now.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class ReactionType { POKE, FIRE, SKULL, HEART, LAUGH, SHOCK }
