/*
 * Shows a consent card that explains why the app collects location, including in the background.
 * It offers links to three legal pages and then a single accept button. TrackingConsentCard lays
 * out the text blocks and reuses ConsentLink for each link, whose tap handler opens a web page
 * through a view intent. The card keeps no state of its own. Accepting only invokes the caller's
 * onAccept callback, so storing the consent and moving on are up to that caller.
 */
package com.example.evdero

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Spacer

/**
 * Stateless composable: every press of the accept button calls onAccept again, so the caller
 * decides how repeated taps are handled.
 */
@Composable
fun TrackingConsentCard(
    onAccept: () -> Unit
) {
    // Captured during composition so the link click lambdas can later start an activity from the
    // hosting context.
    val context = LocalContext.current

    // Modifier order matters here. Shadow and background share the same 24dp rounded shape and are
    // applied before the border, and padding comes last. That way it insets only the content, not
    // the white surface or its outline.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 3.dp,
                shape = RoundedCornerShape(24.dp)
            )
            .background(Color.White, RoundedCornerShape(24.dp))
            .border(
                width = 1.dp,
                color = Color(0xFFE8E0D6),
                shape = RoundedCornerShape(24.dp)
            )
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Согласие на работу приложения",
            color = Color(0xFF151515),
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold
        )

        // Spacers set the vertical rhythm: 10dp under the heading, 8dp between paragraphs and
        // between links, and 14dp and 16dp to separate the text, link and button groups.
        Spacer(modifier = Modifier.height(10.dp))

        Text(
            text = "CargoTrack использует геолокацию для сопровождения рейса: передачи координат логисту, обновления статуса доставки и подбора подходящих грузов рядом с маршрутом.",
            color = Color(0xFF333333),
            fontSize = 15.sp,
            lineHeight = 22.sp
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "Для стабильной работы трекинга приложению может потребоваться доступ к геолокации в фоне, даже если приложение свернуто или экран телефона заблокирован.",
            color = Color(0xFF333333),
            fontSize = 15.sp,
            lineHeight = 22.sp
        )

        Spacer(modifier = Modifier.height(8.dp))

        // This paragraph uses a lighter grey than the two above it, marking it as secondary to the
        // main explanation.
        Text(
            text = "Данные используются только для логистики, контроля рейса и работы сервиса. Мы не продаём геолокацию третьим лицам.",
            color = Color(0xFF6F6F6F),
            fontSize = 15.sp,
            lineHeight = 22.sp
        )

        Spacer(modifier = Modifier.height(14.dp))

        // Each link builds an ACTION_VIEW intent with a fixed web address, so the system chooses
        // which installed app opens the page.
        ConsentLink(
            text = "Политика конфиденциальности",
            onClick = {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://cargotrack.example/privacy/")
                    )
                )
            }
        )

        Spacer(modifier = Modifier.height(8.dp))

        ConsentLink(
            text = "Согласие на геолокацию",
            onClick = {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://cargotrack.example/location-consent/")
                    )
                )
            }
        )

        Spacer(modifier = Modifier.height(8.dp))

        ConsentLink(
            text = "Пользовательское соглашение",
            onClick = {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://cargotrack.example/terms/")
                    )
                )
            }
        )

        Spacer(modifier = Modifier.height(16.dp))

        // The button takes onAccept directly, with no extra work on click, and its orange
        // container matches the link color in ConsentLink.
        Button(
            onClick = onAccept,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFF57C00)
            )
        ) {
            Text("Принять    ")
        }
    }
}

/**
 * Styled text with a clickable modifier, so a tap anywhere within the label's bounds runs onClick.
 * It adds no ripple styling or padding of its own beyond the defaults.
 */
@Composable
fun ConsentLink(
    text: String,
    onClick: () -> Unit
) {
    Text(
        text = text,
        modifier = Modifier.clickable { onClick() },
        color = Color(0xFFF57C00),
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}
