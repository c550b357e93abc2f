/*
 * Defines the report categories as full-text labels, and ALL collects all seven in one ordered
 * list.
 */
package com.taldenix.now.domain.model

object ModerationCategories {
    const val CSAM = "Child Sexual Abuse Material (CSAM) / Child Safety"
    const val EXPLICIT_CONTENT = "Nudity or Sexually Explicit Content in non-NSFW squad"
    const val VIOLENCE = "Violence, Gore, or Disturbing Content"
    const val FAKE_POST = "Not a Real-time Capture / Fake Post"
    const val HARASSMENT = "Harassment, Bullying, or Hate Speech"
    const val SCAM = "Scam, Fraud, or Spam"
    const val OTHER = "Other"
    
    /**
     * A new category constant appears in ALL only if it is also added here; OTHER stays last.
     */
    val ALL = listOf(
        CSAM, EXPLICIT_CONTENT, VIOLENCE, FAKE_POST, HARASSMENT, SCAM, OTHER
    )
}
