/*
 * Collects a phone number on the first sign-up page as one string: a country's displayCode
 * followed by digits. PhoneStep splits that string back into a remembered country and a digit part
 * and feeds both to CountryPickerField. On every edit it rebuilds the full string and passes it up
 * through onPhoneChange. CountryPickerField owns only whether its search sheet is open, and hands
 * the chosen country back through onCountryChange. The send button and the keyboard's Done key
 * both call onSendOTP, and neither does anything while isLoading is true.
 */
package com.taldenix.now.presentation.screen.onboarding

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.taldenix.now.ui.theme.NowGray500
import com.taldenix.now.ui.theme.NowGray900

/**
 * This is the fixed list the picker searches and PhoneStep matches against. Order matters:
 * countries.first() is the fallback, and among entries that share a dial code the earlier one
 * wins.
 */
internal val countries = listOf(
    Country("United States", "US", "1"),
    Country("United Kingdom", "GB", "44"),
    Country("Canada", "CA", "1"),
    Country("Germany", "DE", "49"),
    Country("France", "FR", "33"),
    Country("Spain", "ES", "34"),
    Country("Italy", "IT", "39"),
    Country("Netherlands", "NL", "31"),
    Country("Brazil", "BR", "55"),
    Country("Mexico", "MX", "52"),
    Country("India", "IN", "91"),
    Country("Australia", "AU", "61")
)

/**
 * phone is the full number (dial code plus digits) the caller sends; an empty digit field reports
 * "" so the caller's blank check still applies.
 */
@Composable
fun PhoneStep(
    phone: String,
    onPhoneChange: (String) -> Unit,
    isLoading: Boolean,
    error: String? = null,
    onSendOTP: () -> Unit
) {
    // The longest matching dial code wins, so a number coming back to this page keeps its country.
    var country by remember {
        // The country is computed once, because remember has no key, so later phone changes never
        // re-pick it. maxByOrNull keeps the first of equal lengths: United States and Canada both
        // have dial code 1, so such a number reopens as United States.
        mutableStateOf(countries.filter { phone.startsWith(it.displayCode) }.maxByOrNull { it.dialCode.length } ?: countries.first())
    }
    // If phone does not start with the chosen country's displayCode, removePrefix returns it
    // unchanged, and digits is then the whole phone string.
    val digits = phone.removePrefix(country.displayCode)
    // The button is disabled while loading, so one tap cannot start a second send.
    OnboardingPageTemplate(
        title = "Now.",
        description = "Enter your phone number.\nWe'll text you a code.",
        buttonText = if (isLoading) "Sending..." else "Send Code.",
        onButtonClick = onSendOTP,
        isButtonEnabled = !isLoading
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // On a country switch, the digits are re-sent under the new code, but only when there
            // are any. A number edit keeps digits only: typing "(555) 01" sends the country's
            // displayCode plus "55501", and deleting the last digit sends "" rather than a bare
            // code. onDone checks isLoading itself, since the disabled button does not cover the
            // keyboard's Done key.
            CountryPickerField(
                country = country,
                onCountryChange = {
                    country = it
                    if (digits.isNotEmpty()) onPhoneChange(it.displayCode + digits)
                },
                number = digits,
                onNumberChange = { value ->
                    val newDigits = value.filter(Char::isDigit)
                    onPhoneChange(if (newDigits.isEmpty()) "" else country.displayCode + newDigits)
                },
                onDone = { if (!isLoading) onSendOTP() }
            )
            // The message sits in the same column under the picker row, so it appears below both
            // the country button and the number field.
            OnboardingError(error)
        }
    }
}

/**
 * The country button opens a searchable sheet; the number field holds only the digits.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CountryPickerField(
    country: Country,
    onCountryChange: (Country) -> Unit,
    number: String,
    onNumberChange: (String) -> Unit,
    onDone: () -> Unit
) {
    // This state is local to the field. It survives recomposition, and it goes back to false on
    // dismiss or when a country is picked.
    var showPicker by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The button only opens the sheet; the country itself changes when a row is tapped.
        OutlinedButton(
            onClick = { showPicker = true },
            modifier = Modifier.height(56.dp),
            shape = RoundedCornerShape(16.dp)
        ) {
            Text("${country.flag} ${country.displayCode}", color = Color.White)
        }
        // The Phone keyboard can also type symbols such as + or spaces. Those reach
        // onNumberChange, where PhoneStep drops every non-digit.
        OutlinedTextField(
            value = number,
            onValueChange = onNumberChange,
            modifier = Modifier.weight(1f),
            placeholder = phoneNumberPlaceholder,
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            shape = RoundedCornerShape(16.dp),
            colors = onboardingFieldColors()
        )
    }
    if (showPicker) {
        // The query is declared inside the if, so it is forgotten when the sheet closes, and a
        // reopened sheet starts with an empty search.
        var query by remember { mutableStateOf("") }
        // Names match case-insensitively on the raw query, codes on the trimmed one. Typing "ger"
        // finds Germany, and a query with a stray leading space can still match codes while
        // matching no name.
        val shown = countries.filter {
            it.name.contains(query, ignoreCase = true) || it.displayCode.contains(query.trim())
        }
        // Dismissing by swipe or outside tap only closes the sheet; the country stays as it was.
        ModalBottomSheet(
            onDismissRequest = { showPicker = false },
            containerColor = NowGray900,
            dragHandle = countrySheetHandle
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                placeholder = searchPlaceholder,
                leadingIcon = searchIcon,
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = onboardingFieldColors()
            )
            LazyColumn(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                // Rows come from the filtered list. A query that matches nothing leaves the list
                // empty, with no message.
                items(shown) { item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The new country goes up before the sheet closes, and closing
                                // also drops the query state.
                                onCountryChange(item)
                                showPicker = false
                            }
                            .padding(horizontal = 24.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(item.flag)
                        Text(item.name, color = Color.White, modifier = Modifier.weight(1f))
                        Text(item.displayCode, color = NowGray500, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}
