/*
 * Draws a weather icon from a numeric code. weatherKind maps the code to a kind, and an unknown
 * kind falls back to the material CloudOff icon. Every other kind is painted on a Canvas in a
 * 48×48 grid that is scaled to the real size. The sun and moon helpers draw into the same scaled
 * DrawScope, so they use grid coordinates. Clear and partly cloudy kinds show a sun or a moon; all
 * other drawn kinds add a cloud, then a rain, drizzle, snow, thunderstorm or fog overlay.
 */
package com.cyrotor.dashboard.ui

import androidx.compose.foundation.Canvas
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.cyrotor.dashboard.domain.WeatherKind
import com.cyrotor.dashboard.domain.weatherKind
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Dessiné à la main sur une grille 48×48 ; icône CloudOff pour un code inconnu. */
@Composable
fun WeatherIcon(code: Int?, isDay: Boolean?, tint: Color, modifier: Modifier) {
    val kind = weatherKind(code)
    val label = uiText(kind.label)
    if (kind == WeatherKind.UNKNOWN) {
        Icon(Icons.Outlined.CloudOff, contentDescription = label, modifier = modifier, tint = tint)
        return
    }
    Canvas(modifier.semantics { contentDescription = label }) {
        // Each axis scales on its own, so a non-square canvas stretches the icon: a 96×48 canvas
        // gives sx=2 and sy=1.
        val sx = size.width / 48f
        val sy = size.height / 48f
        withTransform({ scale(sx, sy, Offset.Zero) }) {
            if (kind == WeatherKind.CLEAR) {
                // The moon is chosen only when isDay is explicitly false, so a null isDay draws
                // the sun.
                if (isDay == false) moon(this) else sun(this, Offset(24f, 24f), 10f)
            } else {
                if (kind == WeatherKind.PARTLY_CLOUDY) {
                    if (isDay == false) {
                        moon(this)
                    } else {
                        // The smaller sun sits at the upper left, so the cloud drawn next covers
                        // part of it.
                        sun(this, Offset(15f, 14f), 7f)
                    }
                }
                val cloud = if (kind == WeatherKind.THUNDERSTORM) Color(0xFF8C9EB7) else Color(0xFFCDDAE9)
                // A rounded rectangle and three circles form one cloud shape, painted after the
                // sun or moon and therefore on top of it.
                drawRoundRect(cloud, Offset(7f, 24f), Size(35f, 12f), CornerRadius(6f))
                drawCircle(cloud, 8f, Offset(16f, 24f))
                drawCircle(cloud, 10f, Offset(27f, 20f))
                drawCircle(cloud, 7f, Offset(35f, 27f))
                when (kind) {
                    WeatherKind.RAIN, WeatherKind.DRIZZLE -> {
                        val blue = Color(0xFF66B7FF)
                        for (x in listOf(15f, 25f, 35f)) {
                            // Drizzle streaks are 3 units long and rain streaks 6, and each one
                            // slants 2 units to the left.
                            val len = if (kind == WeatherKind.DRIZZLE) 3f else 6f
                            drawLine(blue, Offset(x, 39f), Offset(x - 2, 39f + len), 2.7f, StrokeCap.Round)
                        }
                    }
                    WeatherKind.SNOW -> {
                        val white = Color(0xFF91DDF7)
                        for (x in listOf(13f, 25f, 37f)) {
                            for (k in 0 until 3) {
                                // Three lines at 0, 60 and 120 degrees through a shared centre
                                // make a six-armed flake, with each arm 3 units long.
                                val a = k * PI / 3
                                val dx = cos(a).toFloat() * 3f
                                val dy = sin(a).toFloat() * 3f
                                drawLine(white, Offset(x, 42f) - Offset(dx, dy), Offset(x, 42f) + Offset(dx, dy), 1.5f, StrokeCap.Round)
                            }
                        }
                    }
                    WeatherKind.THUNDERSTORM -> {
                        val bolt = Path().apply {
                            // The bolt starts inside the cloud at y=28 and reaches y=47, just
                            // above the bottom of the grid.
                            moveTo(25f, 28f); lineTo(19f, 39f); lineTo(25f, 39f)
                            lineTo(23f, 47f); lineTo(34f, 34f); lineTo(27f, 34f); close()
                        }
                        drawPath(bolt, Color(0xFFFFCF56))
                    }
                    WeatherKind.FOG -> listOf(39f, 44f).forEach { y ->
                        drawLine(Color(0xFF9EAEBF), Offset(9f, y), Offset(39f, y), 2f, StrokeCap.Round)
                    }
                    else -> {}
                }
            }
        }
    }
}

/** Soleil : disque en dégradé radial + 8 rayons. */
private fun sun(scope: DrawScope, c: Offset, r: Float) {
    val ray = Color(0xFFF7BC45)
    for (i in 0 until 8) {
        // The 8 rays are 45 degrees apart and run from r+3 to r+6 out from the centre, so r=10
        // gives rays from 13 to 16 units.
        val a = i * PI / 4
        val dir = Offset(cos(a).toFloat(), sin(a).toFloat())
        scope.drawLine(ray, c + dir * (r + 3f), c + dir * (r + 6f), 2f, StrokeCap.Round)
    }
    // The disc is drawn after the rays, and its gradient uses the same centre and radius, so the
    // colours span exactly the disc.
    scope.drawCircle(
        brush = Brush.radialGradient(listOf(Color(0xFFFFE78A), Color(0xFFF6B437)), center = c, radius = r),
        radius = r,
        center = c,
    )
}

/**
 * The moon takes no position and is always drawn at the same grid spot, so it appears in the same
 * place for clear and partly cloudy kinds.
 */
private fun moon(scope: DrawScope) {
    val croissant = Path().apply {
        // Both curves join (31,7) and (29,40), and the second bulges less than the first, which
        // leaves a crescent between them.
        moveTo(31f, 7f); cubicTo(10f, 8f, 7f, 36f, 29f, 40f); cubicTo(18f, 30f, 21f, 16f, 31f, 7f); close()
    }
    scope.drawPath(croissant, Color(0xFFB8D9FF))
}
