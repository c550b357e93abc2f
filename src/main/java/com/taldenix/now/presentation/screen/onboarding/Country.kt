package com.taldenix.now.presentation.screen.onboarding

/**
 * For flag, 'A' (65) plus 127397 gives U+1F1E6, regional indicator A.
 */
data class Country(
    val name: String,
    val isoCode: String,
    val dialCode: String
) {
    // Each letter maps to its regional indicator symbol
    val flag: String
        get() = isoCode.uppercase()
            .map { String(Character.toChars(it.code + 127397)) }
            .joinToString("")
        
    val displayCode: String
        get() = "+$dialCode"
}
