/*
 * Shows the archive of completed loads as a scrolling Compose screen. CompletedLoadsScreen builds
 * a LocalLoadsStore from the current Android context and reads the completed loads from it once.
 * It then lays out a back button, a header, and either an empty-state card or one
 * CompletedLoadCard per load. Each card shows its route, an optional country line and an optional
 * order number, taken from the RemoteLoad; buildCompletedCountriesLabel merges the two country
 * fields into that country line. The only way out of the screen is the onBack callback supplied by
 * the caller.
 */
package com.example.evdero

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.fordrivers.RemoteLoad

@Composable
fun CompletedLoadsScreen(
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // remember has no keys here, so the store is created once while this composable stays in
    // composition rather than on every recomposition.
    val store = remember { LocalLoadsStore(context) }
    // The list is read once and cached, so loads that are completed while this screen is open do
    // not appear until the composable leaves composition and is composed again.
    val completedLoads = remember { store.getCompletedLoads() }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color(0xFFF7F7F7)
    ) {
        // The back button, header and spacers are separate lazy items, so they scroll away
        // together with the cards instead of staying pinned at the top.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(vertical = 14.dp)
        ) {
            item {
                BackButtonCard(onClick = onBack)
            }

            item {
                Spacer(modifier = Modifier.height(14.dp))
            }

            item {
                ModernScreenHeader(
                    title = "Завершённые рейсы",
                    subtitle = "Архив рейсов, которые уже завершены",
                    icon = "✅"
                )
            }

            item {
                Spacer(modifier = Modifier.height(14.dp))
            }

            // An empty list still yields exactly one item, the placeholder card, so the screen
            // below the header is never blank.
            if (completedLoads.isEmpty()) {
                item {
                    EmptyCompletedLoadsCard()
                }
            } else {
                items(completedLoads) { load ->
                    CompletedLoadCard(
                        load = load
                    )
                }
            }
        }
    }
}

@Composable
fun BackButtonCard(
    onClick: () -> Unit
) {
    // Modifier order matters: shadow, background and border are drawn around the full padded area,
    // and clickable comes before padding, so taps anywhere inside the rounded card, padding
    // included, trigger onClick.
    Row(
        modifier = Modifier
            .shadow(
                elevation = 2.dp,
                shape = RoundedCornerShape(18.dp)
            )
            .background(
                color = Color.White,
                shape = RoundedCornerShape(18.dp)
            )
            .border(
                width = 1.dp,
                color = Color(0xFFE8E0D6),
                shape = RoundedCornerShape(18.dp)
            )
            .clickable { onClick() }
            .padding(
                horizontal = 18.dp,
                vertical = 14.dp
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "←",
            color = Color(0xFFF57C00),
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold
        )

        // A Spacer with no size but 6.dp horizontal padding on each side takes 12.dp of width,
        // which is the gap between the arrow and the label.
        Spacer(modifier = Modifier.padding(horizontal = 6.dp))

        Text(
            text = "Назад",
            color = Color(0xFF151515),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
fun EmptyCompletedLoadsCard() {
    Column(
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
            .padding(18.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = "Пока нет завершённых рейсов",
            color = Color(0xFF151515),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "Когда заказ будет завершён, он появится здесь.",
            color = Color(0xFF6F6F6F),
            fontSize = 15.sp,
            lineHeight = 22.sp
        )
    }
}

@Composable
fun CompletedLoadCard(
    load: RemoteLoad
) {
    // The label is computed from trimmed copies, so country values that are only whitespace count
    // as missing.
    val countriesLabel = buildCompletedCountriesLabel(
        fromCountry = load.fromCountry,
        toCountry = load.toCountry
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 1.dp,
                shape = RoundedCornerShape(20.dp)
            )
            .background(
                color = Color.White,
                shape = RoundedCornerShape(20.dp)
            )
            .border(
                width = 1.dp,
                color = Color(0xFFE8E0D6),
                shape = RoundedCornerShape(20.dp)
            )
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // The 999.dp corner radius is far larger than the badge, and Compose scales oversized
        // corners down to fit, so the status badge is drawn as a full pill whatever its text
        // length.
        Text(
            text = "Завершён",
            color = Color(0xFF2E7D32),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .background(
                    color = Color(0xFFE8F5E9),
                    shape = RoundedCornerShape(999.dp)
                )
                .border(
                    width = 1.dp,
                    color = Color(0xFF81C784),
                    shape = RoundedCornerShape(999.dp)
                )
                .padding(
                    horizontal = 11.dp,
                    vertical = 7.dp
                )
        )

        Spacer(modifier = Modifier.height(10.dp))

        Text(
            text = "${load.fromCity} → ${load.toCity}",
            color = Color(0xFF151515),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )

        // When both countries are blank the helper returns an empty string, and this check then
        // drops the country line together with its 5.dp spacer.
        if (countriesLabel.isNotBlank()) {
            Spacer(modifier = Modifier.height(5.dp))

            Text(
                text = countriesLabel,
                color = Color(0xFF6F6F6F),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = load.cargoText,
            color = Color(0xFF2E2E2E),
            fontSize = 15.sp,
            lineHeight = 21.sp
        )

        // The order line and its spacer appear only when the order number has non-whitespace text.
        if (load.order4logist.isNotBlank()) {
            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "Заказ 4Logist: ${load.order4logist}",
                color = Color(0xFF6F6F6F),
                fontSize = 13.sp
            )
        }
    }
}

/**
 * Trims both country names and joins whichever are present. For example, " DE " and "PL" give "DE
 * → PL", "" and " FR " give "FR", and two blank inputs give "".
 */
private fun buildCompletedCountriesLabel(
    fromCountry: String,
    toCountry: String
): String {
    val safeFrom = fromCountry.trim()
    val safeTo = toCountry.trim()

    // The branches are checked in order, so the joined form wins only when both sides are present;
    // otherwise the single non-blank side is returned without an arrow.
    return when {
        safeFrom.isNotBlank() && safeTo.isNotBlank() -> "$safeFrom → $safeTo"
        safeFrom.isNotBlank() -> safeFrom
        safeTo.isNotBlank() -> safeTo
        else -> ""
    }
}
