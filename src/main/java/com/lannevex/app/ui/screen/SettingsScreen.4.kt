package com.lannevex.app.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.Outfit

// ── Outlined Text Field ───────────────────────────────────────────────────────

@Composable
private fun NsTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String = "",
    hint: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: @Composable (() -> Unit)? = null,
) {
    // The hint sits under the field, not inside it, so it stays visible while the user types.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Blank placeholders pass null, not an empty lambda, so the field shows no placeholder
        // slot. Single-line input keeps Enter from adding newlines, and the label shows while the
        // field is empty.
        OutlinedTextField(
            value = value, onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label, fontFamily = Outfit) },
            placeholder = if (placeholder.isNotBlank()) ({ Text(placeholder, color = nsOnSurface2) }) else null,
            trailingIcon = trailingIcon,
            visualTransformation = visualTransformation,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            colors = fieldColors(),
        )
        // Whitespace-only hints count as blank and are skipped, so no empty 11sp line adds height
        // under the field. The 4dp start inset roughly lines the hint up with the field's text.
        if (hint.isNotBlank()) {
            Text(
                hint, color = nsOnSurface2, fontSize = 11.sp, fontFamily = Outfit,
                modifier = Modifier.padding(start = 4.dp, top = 2.dp),
            )
        }
    }
}
