package com.lannevex.app.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsBackground
import com.lannevex.app.ui.theme.outfit
import com.lannevex.app.viewmodel.SettingsViewModel

/**
 * Stateless: isSaving, savedOk and error come from the caller, and this only renders them and
 * forwards clicks to vm::save.
 */
@Composable
private fun SaveButton(vm: SettingsViewModel, isSaving: Boolean, savedOk: Boolean, error: String?) {
    Column(
        verticalArrangement   = Arrangement.spacedBy(6.dp),
        horizontalAlignment   = Alignment.Start
    ) {
        // Fehlerzeile direkt über dem Button
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, fontFamily = outfit)
        }
        // Gespeichert-Bestätigung
        if (savedOk) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Null description because the "Gespeichert" text beside it already says the same.
                Icon(Icons.Default.Check, contentDescription = null,
                     modifier = Modifier.size(16.dp), tint = nsAccent)
                Spacer(Modifier.width(6.dp))
                Text("Gespeichert", color = nsAccent, fontSize = 13.sp, fontFamily = outfit)
            }
        }
        // Disabled while isSaving is true, so repeated taps cannot start a second vm::save before
        // the first finishes.
        Button(
            onClick  = vm::save,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled  = !isSaving,
            colors   = ButtonDefaults.buttonColors(containerColor = nsAccent, contentColor = nsBackground)
        ) {
            // While saving, the label is swapped for a 20dp spinner in the content color, so the
            // button keeps its 48dp height and width instead of resizing.
            if (isSaving) CircularProgressIndicator(modifier = Modifier.size(20.dp),
                                                      color = nsBackground, strokeWidth = 2.dp)
            else Text("Speichern", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit)
        }
    }
}
