package ru.mivovo.app

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import ru.mivovo.app.ui.theme.MivovoAppTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Compose content: a Greeting for "Android" inside MivovoAppTheme.
        setContent {
            MivovoAppTheme {
                Greeting("Android")
            }
        }
    }
}
