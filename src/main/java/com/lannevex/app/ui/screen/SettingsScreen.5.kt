package com.lannevex.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lannevex.app.ui.theme.NS_THEMES
import com.lannevex.app.ui.theme.nsAccent
import com.lannevex.app.ui.theme.nsBorder
import com.lannevex.app.ui.theme.nsOnSurface
import com.lannevex.app.ui.theme.nsOnSurface2
import com.lannevex.app.ui.theme.nsOnSurface3
import com.lannevex.app.ui.theme.nsSurface
import com.lannevex.app.ui.theme.outfit

// Lists every available theme; the selected one is highlighted and marked with a check.
@Composable
private fun ThemePicker(currentThemeId: String, onSelect: (String) -> Unit) {
    Column(
        modifier              = Modifier,
        verticalArrangement   = Arrangement.spacedBy(8.dp),
        horizontalAlignment   = Alignment.Start
    ) {
        // Rows follow the order of NS_THEMES. Selection compares ids, so two themes with the same
        // id would both appear selected.
        NS_THEMES.forEach { theme ->
            val selected = theme.id == currentThemeId
            // A selected row is drawn in that theme's own surface and accent, previewing the theme
            // before it is applied; other rows stay in the current app colours.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(9.dp))
                    .background(
                        if (selected) theme.surface else nsSurface
                    )
                    .border(
                        if (selected) 2.dp else 1.dp,
                        if (selected) theme.accent else nsBorder,
                        RoundedCornerShape(9.dp)
                    )
                    .clickable { onSelect(theme.id) }
                    .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
                verticalAlignment     = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Colour swatch circle
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(theme.accent)
                )
                // Fixed gap between the 22dp swatch and the name so labels line up in every row.
                Spacer(Modifier.width(12.dp))
                // The weight lets the name take the leftover width, which pushes the check icon to
                // the row's end edge.
                Text(theme.name,
                    color      = if (selected) theme.onSurface else nsOnSurface2,
                    fontSize   = 14.sp, fontFamily = outfit,
                    modifier   = Modifier.weight(1f),
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
                // Only the row whose id equals currentThemeId gets the check; if no id matches, no
                // row is marked.
                if (selected) {
                    Icon(Icons.Default.Check, null,
                        tint     = theme.accent,
                        modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}

/**
 * Shared outlined text field colours: focus switches border and label to the accent, while typed
 * text keeps one colour in both states.
 */
@Composable private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor      = nsAccent,
    unfocusedBorderColor    = nsOnSurface3,
    focusedLabelColor       = nsAccent,
    unfocusedLabelColor     = nsOnSurface2,
    focusedTextColor        = nsOnSurface,
    unfocusedTextColor      = nsOnSurface,
    cursorColor             = nsAccent
)
