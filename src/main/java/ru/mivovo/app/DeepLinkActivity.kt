/*
 * Routes an incoming link to the next screen by checking for a token stored under "jwt" in the
 * "user_prefs" preferences. With a token it opens WebViewActivity on the link plus an access_token
 * query parameter. Without one it passes the raw link to LoginActivity as the "link" extra. It
 * finishes itself in both branches, so it never stays behind the new screen.
 */
package ru.mivovo.app

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import java.net.URI
import java.net.URISyntaxException

class DeepLinkActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val deepLink: String? = intent?.data?.toString() // полная ссылка
        val prefs = getSharedPreferences("user_prefs", MODE_PRIVATE)
        val jwt  = prefs.getString("jwt", null)

        if (jwt.isNullOrEmpty()) {
            // Пользователь не залогинен — на экран логина
            startActivity(
                Intent(this, LoginActivity::class.java).apply {
                    putExtra("link", deepLink) // сохраним ссылку
                }
            )
        } else {
            // Есть JWT — откроем сразу WebView
            val finalUrl = buildUrlWithToken(deepLink, jwt)
            val i = Intent(this, WebViewActivity::class.java)
            i.putExtra("url", finalUrl)
            startActivity(i)
        }
        finish()
    }

    private fun buildUrlWithToken(link: String?, jwt: String?): String {
        // A null link, or one failing isPortalLink, falls back to the fixed CRM address.
        val base = link?.takeIf { isPortalLink(it) } ?: "https://portal.example/app/crm"
        // An existing query gets "&", so "…/x?a=1" becomes "…/x?a=1&access_token=T"; otherwise "?"
        // starts the query.
        return if (base.contains("?")) "$base&access_token=$jwt"
        else "$base?access_token=$jwt"
    }

    private fun isPortalLink(link: String): Boolean {
        // Unparseable text returns false instead of throwing. A missing scheme or host is null,
        // and equals then yields false.
        val uri = try { URI(link) } catch (e: URISyntaxException) { return false }
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("portal.example", ignoreCase = true)
    }
}
