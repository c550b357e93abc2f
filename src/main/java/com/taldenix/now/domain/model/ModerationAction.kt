/*
 * Enumerates the five moderation actions, from temporary and permanent bans to unbanning.
 */
package com.taldenix.now.domain.model

enum class ModerationAction {
    SEVEN_DAY_BAN,
    PERMANENT_BAN,
    DELETE_CONTENT,
    DISMISS,
    UNBAN
}
