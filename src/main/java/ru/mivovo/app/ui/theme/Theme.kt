package ru.mivovo.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// =============================
//  ТЕМНЫЕ И СВЕТЛЫЕ ЦВЕТА
// =============================
//
// Здесь мы соединяем цвета и текст,
// чтобы определить, какая тема используется — светлая или тёмная.

private val LightColors = lightColorScheme(
    primary = md_theme_light_primary,
    onPrimary = md_theme_light_onPrimary,
    background = md_theme_light_background,
    onBackground = md_theme_light_onBackground
)

/**
 * Only four colour roles are set here. Every other role in this scheme and in LightColors keeps
 * the Material 3 default.
 */
private val DarkColors = darkColorScheme(
    primary = md_theme_dark_primary,
    onPrimary = md_theme_dark_onPrimary,
    background = md_theme_dark_background,
    onBackground = md_theme_dark_onBackground
)

// =============================
//  ОСНОВНАЯ ТЕМА ПРИЛОЖЕНИЯ
// =============================
//
// Это главная функция — она задаёт внешний вид всего приложения.

@Composable
fun MivovoAppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(), // определяет — тёмная тема или нет
    content: @Composable () -> Unit            // всё, что попадёт внутрь (экраны)
) {
    // By default this follows the system setting, but a caller can pass darkTheme to force one
    // theme, for example in a preview.
    val colors = if (darkTheme) DarkColors else LightColors

    // MaterialTheme = оболочка темы. Нужно, чтобы цвета, шрифты и формы работали единообразно.
    MaterialTheme(
        colorScheme = colors,
        typography = mivovoTypography,
        content = content
    )
}
