package ru.mivovo.app

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Shows the portal page passed in the "url" extra; pulling down reloads it.
 */
class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        val webView = findViewById<WebView>(R.id.webView)
        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)

        // Портал — веб-приложение: нужен JavaScript, а ссылки открываются здесь же
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()

        swipeRefresh.setOnRefreshListener {
            webView.reload()
            swipeRefresh.isRefreshing = false
        }

        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }
}
