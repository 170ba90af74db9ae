/*
 * Shows an animated splash screen: a logo made of three overlapping squares fades in and grows to
 * full size, then two lines of text fade in, and after a pause the caller's onFinish callback
 * runs. One coroutine started on first composition drives three Animatable values in sequence.
 * Modifiers read those values during composition, so each animation frame redraws the logo or text
 * with the new scale or opacity.
 */
package com.example.evdero.splash

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onFinish: () -> Unit) {
    // The logo starts at 82% of its size and grows to 100%. remember keeps each Animatable across
    // recompositions, so a redraw does not reset an animation to its start.
    val logoScale = remember { Animatable(0.82f) }
    val logoAlpha = remember { Animatable(0f) }
    val textAlpha = remember { Animatable(0f) }

    // Keyed on Unit, so the sequence runs once while the screen stays in composition. animateTo
    // suspends until it finishes, so the steps run one after another: 350 + 450 + 350 ms of
    // animation plus a 1700 ms pause, about 2850 ms before onFinish. If the screen leaves
    // composition first, the coroutine is cancelled and onFinish is not called.
    LaunchedEffect(Unit) {
        logoAlpha.animateTo(1f, tween(350))
        // Growth starts only after the logo is fully opaque.
        logoScale.animateTo(1f, tween(450))
        textAlpha.animateTo(1f, tween(350))
        delay(1700)
        onFinish()
    }

    // The gradient runs top to bottom through the three colours, and the column is centred on both
    // axes.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    listOf(
                        Color(0xFFF4B400),
                        Color(0xFFF57C00),
                        Color(0xFF4A4A4A)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Логотип — два квадрата + белый скруглённый квадрат
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .scale(logoScale.value)
                    .alpha(logoAlpha.value),
                contentAlignment = Alignment.Center
            ) {
                // задний светлый квадрат (смещён)
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .offset(x = 10.dp, y = (-10).dp)
                        .background(Color(0xFFFFC107), shape = RoundedCornerShape(8.dp))
                )
                // основной яркий
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .background(Color(0xFFFF7A00), shape = RoundedCornerShape(8.dp))
                )
                // белый скруглённый квадрат (смещён)
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .offset(x = (-6).dp, y = 6.dp)
                        .background(
                            Color.White,
                            shape = RoundedCornerShape(4.dp)
                        )
                )
            }

            Spacer(modifier = Modifier.height(30.dp))

            // Both texts read textAlpha, so they fade in together.
            Text(
                text = "EvdeRo",
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.alpha(textAlpha.value)
            )

            Spacer(modifier = Modifier.height(12.dp))

            // The base colour's 0.84 opacity is combined with textAlpha, so the subtitle ends
            // fainter than the title.
            Text(
                text = "Приложение для водителей",
                color = Color.White.copy(alpha = 0.84f),
                fontSize = 16.sp,
                modifier = Modifier.alpha(textAlpha.value)
            )
        }
    }
}
