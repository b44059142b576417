package com.lannevex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lannevex.app.R
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsBorder
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.outfit
import com.lannevex.app.viewmodel.ConnStatus

/** Farb-Dot (grün/rot) bzw. Spinner + Text + „Test"-Button für einen Verbindungs-Check */
@Composable
private fun ConnStatusRow(status: ConnStatus, label: String, onTest: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (status) {
            // Idle shows an empty 10dp spacer instead of a dot, so the text column starts at the
            // same x for every status and does not shift when a check begins.
            ConnStatus.Idle -> Spacer(Modifier.size(10.dp))
            // The spinner is sized to 10dp, the same as the dots, so switching between Checking
            // and a result keeps the row height and text position steady.
            ConnStatus.Checking -> CircularProgressIndicator(
                modifier = Modifier.size(10.dp),
                strokeWidth = 1.5.dp,
                color = nsAccent,
            )
            is ConnStatus.Ok -> Box(
                Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF4CAF50)),
            )
            is ConnStatus.Err -> Box(
                Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFE53935)),
            )
        }
        Spacer(Modifier.width(8.dp))
        // Ok and Err carry their own message, which replaces the label; the label is shown only
        // while Idle.
        val text = when (status) {
            ConnStatus.Idle -> label
            ConnStatus.Checking -> "Verbinde…"
            is ConnStatus.Ok -> status.text
            is ConnStatus.Err -> status.text
        }
        // Text and dot use the same green and red values so the dot and the message match; Idle
        // and Checking fall back to nsOnSurface2.
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = when (status) {
                is ConnStatus.Ok -> Color(0xFF4CAF50)
                is ConnStatus.Err -> Color(0xFFE53935)
                else -> nsOnSurface2
            },
            fontSize = 12.sp,
            fontFamily = outfit,
        )
        // The test button stays clickable while Checking, so onTest may fire again during a
        // running check.
        TextButton(onClick = onTest, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
            Text(stringResource(R.string.settings_btn_test_connection))
        }
    }
}

/** Abschnitts-Titel im Settings-Screen */
@Composable
private fun SectionHeader(title: String) {
    Text(
        title,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
        color = nsOnSurface2,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = outfit,
        letterSpacing = 0.5.sp,
    )
    // The header draws its own divider and gap beneath it, so callers place the section content
    // directly after SectionHeader.
    HorizontalDivider(color = nsBorder)
    Spacer(Modifier.height(4.dp))
}
