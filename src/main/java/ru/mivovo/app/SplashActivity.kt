/*
 * Shows the system splash screen and colours the status bar for the current night mode. After an
 * exit animation it routes to WebViewActivity or LoginActivity. The keep-on-screen condition reads
 * a local flag captured by its lambda. Once the flag is false the splash may exit, and the exit
 * listener animates the icon, removes the splash view, then calls navigateNext. navigateNext
 * chooses the target from the stored "jwt" and any incoming link, building the same token-bearing
 * URL as LoginActivity.
 */
package ru.mivovo.app

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowInsetsControllerCompat

import java.net.URI
import java.net.URISyntaxException

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen is called before super.onCreate, as the splash screen library
        // requires.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)

        // Светлый/тёмный режим
        val isDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        window.statusBarColor = getColor(
            if (isDark) R.color.background_dark else R.color.background_light
        )
        // Light status-bar icons are requested only in light mode, so icons stay readable on the
        // chosen background.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = !isDark

        var shouldKeep = true
        // The condition is checked while the splash is shown, and true keeps it up.
        splashScreen.setKeepOnScreenCondition { shouldKeep }

        splashScreen.setOnExitAnimationListener { splashView ->
            val iconView = splashView.iconView

            iconView.setBackgroundColor(Color.TRANSPARENT)

            // Over 400 ms the icon grows by 20%, rises 200 px and fades out. Navigation sits in
            // the end action, so the next screen starts only after the animation.
            iconView.animate()
                .scaleX(1.2f)
                .scaleY(1.2f)
                .translationY(-200f)
                .alpha(0f)
                .setDuration(400)
                .withEndAction {
                    splashView.remove()
                    navigateNext()
                }
                .start()
        }


        // Set at the end of onCreate, so the splash is held only while onCreate runs.
        shouldKeep = false
    }

    private fun navigateNext() {
        val prefs = getSharedPreferences("user_prefs", MODE_PRIVATE)
        val jwt = prefs.getString("jwt", null)

        // Получаем ссылку из Intent (если есть)
        val incomingLink: String? = intent.data?.getQueryParameter("link")
            ?: intent.getStringExtra("link")

        // This local val shadows the activity's intent, so the incoming link must be read before
        // this point.
        val intent = when {
            !jwt.isNullOrEmpty() -> {
                // JWT есть → строим финальный урл
                val urlToOpen = when {
                    incomingLink.isNullOrEmpty() -> "https://portal.example/app/crm?access_token=$jwt"
                    !isPortalLink(incomingLink) -> "https://portal.example/app/crm?access_token=$jwt"
                    incomingLink.contains("?") -> "$incomingLink&access_token=$jwt"
                    else -> "$incomingLink?access_token=$jwt"
                }
                Intent(this, WebViewActivity::class.java).apply {
                    putExtra("url", urlToOpen)
                }
            }
            else -> {
                // JWT нет → логин
                // Сохраняем ссылку, чтобы потом перейти на неё после авторизации
                Intent(this, LoginActivity::class.java).apply {
                    // A null link is stored as a null extra, which LoginActivity reads back as
                    // null and treats as the default page.
                    putExtra("link", incomingLink)
                }
            }
        }

        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    private fun isPortalLink(link: String): Boolean {
        val uri = try { URI(link) } catch (e: URISyntaxException) { return false }
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("portal.example", ignoreCase = true)
    }
}
