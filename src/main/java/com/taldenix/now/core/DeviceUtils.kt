/*
 * Turns raw platform values into short display labels for the current device and its location.
 * getCurrentDeviceName reads Build fields, returns early for emulators, joins manufacturer and
 * model, and passes the result to formatDeviceName. formatDeviceName filters emulator names, maps
 * Samsung model codes through mapSamsungModel, adds a single Google prefix to Pixel names and
 * tidies underscores. getFormattedLocation takes a city from the default time zone ID and picks a
 * country from getCountryForTimeZone, then the SIM or network ISO code, then the default locale.
 * The object keeps no state between calls.
 */
package com.taldenix.now.core

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import java.util.Locale
import java.util.TimeZone

object DeviceUtils {
    fun getCurrentDeviceName(): String {
        // Build string fields fall back to an empty string so the checks below never meet a null,
        // although Build.HARDWARE is read directly.
        val manufacturer = Build.MANUFACTURER ?: ""
        val model = Build.MODEL ?: ""
        val product = Build.PRODUCT ?: ""
        val fingerprint = Build.FINGERPRINT ?: ""

        // Any one of these fingerprint, model, product or hardware hints is enough to mark the
        // device as an emulator.
        val isEmulator = fingerprint.startsWith("generic", ignoreCase = true) ||
                model.contains("google_sdk", ignoreCase = true) ||
                model.contains("sdk_gphone", ignoreCase = true) ||
                product.contains("sdk_gphone", ignoreCase = true) ||
                Build.HARDWARE.contains("goldfish", ignoreCase = true) ||
                Build.HARDWARE.contains("ranchu", ignoreCase = true)

        // Emulators return here and never reach formatDeviceName.
        if (isEmulator) return "Android Emulator"

        // Prevents a doubled brand: model "Pixel 7" from manufacturer "Google" becomes "Google
        // Pixel 7", while a model that already starts with the manufacturer is kept as is.
        // Manufacturer "samsung" with model "SM-S918B" gives "samsung SM-S918B", which
        // formatDeviceName maps to "Samsung Galaxy S23 Ultra".
        val combined = if (model.startsWith(manufacturer, true)) model else "$manufacturer $model"
        return formatDeviceName(combined)
    }

    fun formatDeviceName(raw: String): String {
        val trimmed = raw.trim()
        // An empty manufacturer and model join to a single space, which trims to blank and lands
        // here.
        if (trimmed.isBlank()) return "Android Device"

        /* Emulator filtering */
        if (trimmed.contains("sdk_gphone", true) || trimmed.contains("google_sdk", true) ||
            trimmed.startsWith("generic", true) || trimmed.contains("emulator", true)) {
            // Repeats emulator filtering so strings passed in directly, not only Build values, are
            // caught, and adds a plain "emulator" substring check.
            return "Android Emulator"
        }

        /* Samsung model number mapping */
        val samsungRegex = Regex("(?:Samsung\\s+)?(SM-[A-Z0-9]+)", RegexOption.IGNORE_CASE)
        // The code may appear anywhere in the string and in any case; group 1 holds just the SM-
        // code, without the optional "Samsung" word.
        val match = samsungRegex.find(trimmed)
        if (match != null) {
            val code = match.groupValues[1]
            // The code keeps the case it had in the input; mapSamsungModel upper-cases it only for
            // matching.
            return mapSamsungModel(code) ?: "Samsung Galaxy ($code)"
        }

        /* Pixel absorbs Google prefix */
        if (trimmed.contains("Pixel", true)) {
            // Every "Google " is removed, whatever its case, before one is prepended, so "Google
            // Pixel 8" stays "Google Pixel 8" and "Pixel 7" becomes "Google Pixel 7".
            return "Google " + trimmed.replace("Google ", "", ignoreCase = true).trim()
        }

        /* General tidy */
        return trimmed.replace("_", " ").trim()
    }

    /**
     * Matches on the first seven characters, so regional suffixes share one name: SM-S918B and
     * SM-S918U both give "Samsung Galaxy S23 Ultra". The prefixes do not overlap, so the order of
     * checks does not change the result.
     */
    private fun mapSamsungModel(code: String): String? {
        val up = code.uppercase().trim()
        
        // S24 Series
        if (up.startsWith("SM-S928")) return "Samsung Galaxy S24 Ultra"
        if (up.startsWith("SM-S926")) return "Samsung Galaxy S24+"
        if (up.startsWith("SM-S921")) return "Samsung Galaxy S24"
        
        // S23 Series
        if (up.startsWith("SM-S918")) return "Samsung Galaxy S23 Ultra"
        if (up.startsWith("SM-S916")) return "Samsung Galaxy S23+"
        if (up.startsWith("SM-S911")) return "Samsung Galaxy S23"
        if (up.startsWith("SM-S711")) return "Samsung Galaxy S23 FE"
        
        // S22 Series
        if (up.startsWith("SM-S908")) return "Samsung Galaxy S22 Ultra"
        if (up.startsWith("SM-S906")) return "Samsung Galaxy S22+"
        if (up.startsWith("SM-S901")) return "Samsung Galaxy S22"
        
        // S21 Series
        if (up.startsWith("SM-G998")) return "Samsung Galaxy S21 Ultra 5G"
        if (up.startsWith("SM-G996")) return "Samsung Galaxy S21+ 5G"
        if (up.startsWith("SM-G991")) return "Samsung Galaxy S21 5G"
        if (up.startsWith("SM-G990")) return "Samsung Galaxy S21 FE 5G"
        
        // S20 Series
        if (up.startsWith("SM-G988")) return "Samsung Galaxy S20 Ultra"
        if (up.startsWith("SM-G986")) return "Samsung Galaxy S20+"
        if (up.startsWith("SM-G981")) return "Samsung Galaxy S20 5G"
        if (up.startsWith("SM-G980")) return "Samsung Galaxy S20"
        if (up.startsWith("SM-G781")) return "Samsung Galaxy S20 FE 5G"
        if (up.startsWith("SM-G780")) return "Samsung Galaxy S20 FE"
        
        // Fold Series
        if (up.startsWith("SM-F956")) return "Samsung Galaxy Z Fold6"
        if (up.startsWith("SM-F946")) return "Samsung Galaxy Z Fold5"
        if (up.startsWith("SM-F936")) return "Samsung Galaxy Z Fold4"
        if (up.startsWith("SM-F926")) return "Samsung Galaxy Z Fold3"
        
        // Flip Series
        if (up.startsWith("SM-F741")) return "Samsung Galaxy Z Flip6"
        if (up.startsWith("SM-F731")) return "Samsung Galaxy Z Flip5"
        if (up.startsWith("SM-F721")) return "Samsung Galaxy Z Flip4"
        if (up.startsWith("SM-F711")) return "Samsung Galaxy Z Flip3"
        
        // A Series
        if (up.startsWith("SM-A556")) return "Samsung Galaxy A55 5G"
        if (up.startsWith("SM-A546")) return "Samsung Galaxy A54 5G"
        if (up.startsWith("SM-A536")) return "Samsung Galaxy A53 5G"
        if (up.startsWith("SM-A528")) return "Samsung Galaxy A52s 5G"
        if (up.startsWith("SM-A525")) return "Samsung Galaxy A52"
        if (up.startsWith("SM-A356")) return "Samsung Galaxy A35 5G"
        if (up.startsWith("SM-A346")) return "Samsung Galaxy A34 5G"
        if (up.startsWith("SM-A336")) return "Samsung Galaxy A33 5G"
        if (up.startsWith("SM-A256")) return "Samsung Galaxy A25 5G"
        if (up.startsWith("SM-A156")) return "Samsung Galaxy A15 5G"
        // Two model-code prefixes map to the same marketing name.
        if (up.startsWith("SM-A145") || up.startsWith("SM-A146")) return "Samsung Galaxy A14"
        
        // Generic name for unmapped Samsung codes
        if (up.startsWith("SM-")) return "Samsung Galaxy ($code)"
        // Reached only when the code does not start with "SM-" after upper-casing.
        return null
    }

    /**
     * Matches substrings of the lowercased ID, and the first hit wins, so order matters.
     * "Europe/Istanbul" contains "istanbul" and gives "Turkey"; "America/Argentina/Buenos_Aires"
     * gives "Argentina"; legacy IDs such as "Turkey" also match. Underscored city names mirror the
     * way the IDs spell them.
     */
    fun getCountryForTimeZone(timeZoneId: String): String? {
        val tz = timeZoneId.lowercase()
        
        // Europe
        if (tz.contains("istanbul") || tz.contains("turkey")) return "Turkey"
        if (tz.contains("london")) return "United Kingdom"
        if (tz.contains("paris")) return "France"
        if (tz.contains("berlin")) return "Germany"
        if (tz.contains("rome")) return "Italy"
        if (tz.contains("madrid")) return "Spain"
        if (tz.contains("amsterdam")) return "Netherlands"
        if (tz.contains("brussels")) return "Belgium"
        if (tz.contains("vienna")) return "Austria"
        if (tz.contains("zurich") || tz.contains("geneva")) return "Switzerland"
        if (tz.contains("stockholm")) return "Sweden"
        if (tz.contains("oslo")) return "Norway"
        if (tz.contains("copenhagen")) return "Denmark"
        if (tz.contains("helsinki")) return "Finland"
        if (tz.contains("warsaw")) return "Poland"
        if (tz.contains("prague")) return "Czech Republic"
        if (tz.contains("budapest")) return "Hungary"
        if (tz.contains("bucharest")) return "Romania"
        if (tz.contains("sofia")) return "Bulgaria"
        if (tz.contains("athens")) return "Greece"
        if (tz.contains("nicosia")) return "Cyprus"
        if (tz.contains("baku")) return "Azerbaijan"
        if (tz.contains("tbilisi")) return "Georgia"
        if (tz.contains("yerevan")) return "Armenia"
        if (tz.contains("moscow") || tz.contains("saint_petersburg")) return "Russia"
        if (tz.contains("kyiv") || tz.contains("kiev")) return "Ukraine"
        if (tz.contains("minsk")) return "Belarus"
        
        // Asia - East
        if (tz.contains("tokyo")) return "Japan"
        if (tz.contains("seoul")) return "South Korea"
        if (tz.contains("shanghai") || tz.contains("beijing") || tz.contains("hong_kong")) return "China"
        if (tz.contains("taipei")) return "Taiwan"
        if (tz.contains("singapore")) return "Singapore"
        
        // Asia - Southeast
        if (tz.contains("bangkok")) return "Thailand"
        if (tz.contains("jakarta")) return "Indonesia"
        if (tz.contains("kuala_lumpur")) return "Malaysia"
        if (tz.contains("manila")) return "Philippines"
        if (tz.contains("hanoi") || tz.contains("ho_chi_minh")) return "Vietnam"
        
        // Asia - Middle East
        if (tz.contains("dubai")) return "United Arab Emirates"
        if (tz.contains("riyadh")) return "Saudi Arabia"
        if (tz.contains("doha")) return "Qatar"
        if (tz.contains("kuwait")) return "Kuwait"
        if (tz.contains("muscat")) return "Oman"
        if (tz.contains("beirut")) return "Lebanon"
        if (tz.contains("amman")) return "Jordan"
        if (tz.contains("baghdad")) return "Iraq"
        if (tz.contains("tehran")) return "Iran"
        
        // Africa
        if (tz.contains("cairo")) return "Egypt"
        if (tz.contains("casablanca")) return "Morocco"
        if (tz.contains("tunis")) return "Tunisia"
        if (tz.contains("algiers")) return "Algeria"
        if (tz.contains("johannesburg") || tz.contains("cape_town")) return "South Africa"
        if (tz.contains("nairobi")) return "Kenya"
        if (tz.contains("lagos")) return "Nigeria"
        
        // North America
        if (tz.contains("new_york") || tz.contains("chicago") || tz.contains("denver") || 
            tz.contains("los_angeles") || tz.contains("phoenix") || tz.contains("anchorage") || 
            tz.contains("honolulu")) return "United States"
        
        if (tz.contains("toronto") || tz.contains("vancouver") || tz.contains("montreal") ||
            tz.contains("calgary") || tz.contains("edmonton")) return "Canada"
        
        if (tz.contains("mexico_city")) return "Mexico"
        
        // South America
        if (tz.contains("buenos_aires") || tz.contains("argentina")) return "Argentina"
        if (tz.contains("sao_paulo") || tz.contains("rio") || tz.contains("brasilia")) return "Brazil"
        if (tz.contains("santiago")) return "Chile"
        if (tz.contains("bogota")) return "Colombia"
        if (tz.contains("lima")) return "Peru"
        
        // Oceania
        if (tz.contains("sydney") || tz.contains("melbourne") || tz.contains("brisbane") ||
            tz.contains("perth")) return "Australia"
        if (tz.contains("auckland") || tz.contains("wellington")) return "New Zealand"
        
        // Null lets getFormattedLocation fall back to the SIM or locale country.
        return null
    }

    /**
     * With no context the telephony lookup is skipped and the country comes only from the time
     * zone or the locale.
     */
    fun getFormattedLocation(context: Context? = null): String {
        val tzId = TimeZone.getDefault().id
        // The last segment becomes the city: "America/New_York" gives "New York", and an ID with
        // no slash, such as "UTC", gives no city.
        val tzCity = if (tzId.contains("/")) tzId.substringAfterLast("/").replace("_", " ") else null
        val tzCountry = getCountryForTimeZone(tzId)
        val simCountry = context?.let { c ->
            try {
                val tm = c.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                // The SIM country code wins, and the network code is used when the SIM one is null
                // or blank; ifBlank turns empty codes into null so the elvis fallback applies.
                val iso = tm?.simCountryIso?.ifBlank { null } ?: tm?.networkCountryIso?.ifBlank { null }
                iso?.let { code ->
                    val locale = Locale("", code)
                    // The country name comes out in the default locale's language, and a blank
                    // name is treated as missing.
                    val display = locale.displayCountry
                    if (display.isNotBlank()) display else null
                }
            } catch (e: Exception) {
                // Any failure in the telephony lookup, such as a SecurityException, just drops
                // this source.
                null
            }
        }
        val localeCountry = Locale.getDefault().displayCountry.ifBlank { null }
        // Priority is time zone, then SIM or network, then device locale, so a SIM from another
        // country does not override a matched time zone.
        val countryName = tzCountry ?: simCountry ?: localeCountry

        return when {
            // Skips the repeat when city and country match: "Asia/Singapore" gives city
            // "Singapore" and country "Singapore", so the result is "Singapore", while
            // "Europe/Istanbul" gives "Istanbul, Turkey".
            tzCity != null && countryName != null && !countryName.equals(tzCity, ignoreCase = true) -> "$tzCity, $countryName"
            // A city with no country from any source, for example "Asia/Kolkata" with no SIM and a
            // blank locale country, returns just "Kolkata".
            tzCity != null -> tzCity
            countryName != null -> countryName
            else -> "Unknown Location"
        }
    }

    /**
     * The regex removes any whitespace before a parenthesis together with the bracketed text:
     * "Kadikoy (Istanbul)" becomes "Kadikoy".
     */
    fun formatLocation(raw: String): String {
        // Remove parenthetical portions (e.g., (Istanbul))
        val cleaned = raw.replace(Regex("\\s*\\([^)]*\\)"), "").trim()
        // When stripping leaves nothing, as with "(Istanbul)", the original string is returned
        // instead of an empty one.
        return if (cleaned.isNotBlank()) cleaned else raw
    }
}
