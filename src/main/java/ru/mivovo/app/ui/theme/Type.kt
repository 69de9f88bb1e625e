package ru.mivovo.app.ui.theme

import androidx.compose.material3.Typography

// Шрифты приложения: стандартные стили Material 3
val mivovoTypography = Typography()
