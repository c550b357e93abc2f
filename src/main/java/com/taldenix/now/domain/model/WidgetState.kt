package com.taldenix.now.domain.model

import kotlinx.serialization.Serializable

/** All possible visual states the widget can render. */
@Serializable
enum class WidgetState {
    /**
     * Encoded by constant name, so renaming one breaks decoding of earlier values.
     */
    UNAUTHENTICATED,
    NO_SQUAD,
    IDLE,
    STRIKE_ACTIVE,
    LOCKED,
    ACTIVE,
    DEATH,
    HIJACKED,
}
