/*
 * Hosts a minimal Compose screen built from the Greeting composable. It reads no stored token or
 * intent data and starts no other activity.
 */
package ru.mivovo.app

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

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

/**
 * Builds one Text from its argument, so "Android" renders "Hello, Android!".
 */
@Composable
fun Greeting(
    name: String
) {
    Text(
        text = "Hello, $name!"
    )
}
