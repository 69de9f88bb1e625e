package ru.mivovo.app.ui.theme

import androidx.compose.ui.graphics.Color

// =============================
//  ТЕМА E-REALT APP
// =============================
//
// Здесь мы задаём цвета для кнопок, экранов и текста.
// Это как палитра в графическом редакторе — только для приложения.

val md_theme_light_primary = Color(0xFF6750A4)        // главный цвет
/**
 * Colours are written as 0xAARRGGBB, so the leading FF makes each one fully opaque.
 */
val md_theme_light_onPrimary = Color(0xFFFFFFFF)      // текст на главном цвете
val md_theme_light_background = Color(0xFFFFFBFE)     // фон
val md_theme_light_onBackground = Color(0xFF1C1B1F)   // текст на фоне

val md_theme_dark_primary = Color(0xFFD0BCFF)         // главный цвет (тёмная тема)
val md_theme_dark_onPrimary = Color(0xFF381E72)       // текст на главном цвете
/**
 * This matches md_theme_light_onBackground, but the two are separate values, so change both to
 * keep them equal.
 */
val md_theme_dark_background = Color(0xFF1C1B1F)      // тёмный фон
val md_theme_dark_onBackground = Color(0xFFE6E1E5)    // текст на фоне
