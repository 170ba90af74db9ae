/*
 * Draws a rounded white card in Compose. A Row holds a large emoji text and a gap, then a Column
 * that stacks a semibold title over a grey subtitle, all centred vertically.
 */
package com.example.evdero

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A screen's title card: the icon (an emoji) beside the title, with the subtitle under it.
 */
@Composable
fun ModernScreenHeader(
    title: String,
    subtitle: String,
    icon: String
) {
    // Modifier order matters here. The shadow, background and border use the same 22 dp shape so
    // their corners line up, and padding comes last so it insets the content rather than shrinking
    // the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 2.dp,
                shape = RoundedCornerShape(22.dp)
            )
            .background(
                color = Color.White,
                shape = RoundedCornerShape(22.dp)
            )
            .border(
                width = 1.dp,
                color = Color(0xFFE8E0D6),
                shape = RoundedCornerShape(22.dp)
            )
            .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = icon,
            fontSize = 30.sp
        )

        // A Spacer with only horizontal padding gets 7 dp on each side, which leaves a 14 dp gap
        // between the icon and the text.
        Spacer(modifier = Modifier.padding(horizontal = 7.dp))

        Column {
            Text(
                text = title,
                color = Color(0xFF151515),
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )

            Spacer(modifier = Modifier.height(4.dp))

            // A 20 sp line height keeps wrapped lines of the 14 sp subtitle evenly spaced.
            Text(
                text = subtitle,
                color = Color(0xFF6F6F6F),
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
        }
    }
}
