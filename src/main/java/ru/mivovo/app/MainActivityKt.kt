@file:JvmName("MainActivityKt")

package ru.mivovo.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows "Hello, <name>!", e.g. "Hello, Android!" from MainActivity.
 */
@Composable
fun Greeting(
    name: String
) {
    Text(
        text = "Hello, $name!"
    )
}
