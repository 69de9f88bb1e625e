/*
 * Checks that WebViewActivity loads the url from its "url" extra. It also checks that one
 * pull-down gesture reloads the page exactly once and leaves the spinner stopped. The gesture is
 * dispatched straight to the SwipeRefreshLayout as raw touch events.
 */
package ru.mivovo.app

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    @Test
    fun loadsTheUrlAndReloadsWhenPulledDown() {
        val url = "https://portal.example/app/crm?access_token=t"
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra("url", url)
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)

        val swipeRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val t = SystemClock.uptimeMillis()
        // Down at y 100, a short move to start the drag, a long move to 900 well past the trigger
        // distance, then release.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 110f,
                MotionEvent.ACTION_MOVE to 900f, MotionEvent.ACTION_UP to 900f)) {
            // Every event shares one time and x 500, so only the action and y vary.
            swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 500f, y, 0))
        }
        // Nothing draws here: the test ends the spinner's animation, as the renderer would.
        val spinner = (0 until swipeRefresh.childCount).map { swipeRefresh.getChildAt(it) }.first { it !== webView }
        // View.onAnimationEnd is protected, hence reflection; the layout calls its refresh
        // listener when the spinner's animation ends.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
        // The listener reloads and clears isRefreshing at once, giving one reload and no spinner.
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertFalse(swipeRefresh.isRefreshing)
    }
}
