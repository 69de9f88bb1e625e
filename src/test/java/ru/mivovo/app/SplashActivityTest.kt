/*
 * Checks where SplashActivity sends a launch and which status bar colour it shows while splashing.
 * Without a stored jwt it opens LoginActivity carrying the link. With one it opens WebViewActivity
 * with a token-bearing url. The launch helper injects a SplashScreen into the shadow before setup
 * and hands over a built SplashScreenView after it. It then idles a second so the exit path runs
 * and the next activity starts.
 */
package ru.mivovo.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.ViewGroup
import android.window.SplashScreen
import android.window.SplashScreenView

import java.util.concurrent.TimeUnit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launchWithoutJwtOpensLoginCarryingTheLink() {
        val link = "https://portal.example/app/deals"
        // The link arrives as the "link" query parameter of the data uri and is expected unchanged
        // in the login's "link" extra.
        val (splash, statusBarColor, next) = launch(Intent().setData(Uri.parse("https://portal.example/open?link=$link")))
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertEquals(link, next.getStringExtra("link"))
        assertTrue(splash.isFinishing)
        assertEquals(app.getColor(R.color.background_light), statusBarColor)
    }

    @Test
    fun launchWithJwtOpensThePortalWithTheToken() {
        app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit().putString("jwt", "J").commit()
        // Three cases: no link opens crm, a link with a query gains "&access_token", and a link to
        // another host falls back to crm.
        assertEquals("https://portal.example/app/crm?access_token=J", launch().next.getStringExtra("url"))
        val query = Intent().putExtra("link", "https://portal.example/app/deals?id=7")
        assertEquals("https://portal.example/app/deals?id=7&access_token=J", launch(query).next.getStringExtra("url"))
        val other = Intent().putExtra("link", "https://elsewhere.example/app/deals")
        assertEquals("https://portal.example/app/crm?access_token=J", launch(other).next.getStringExtra("url"))

        // The night qualifier applies to launches after it, so the dark background colour is
        // expected.
        RuntimeEnvironment.setQualifiers("+night")
        val (_, statusBarColor, next) = launch()
        assertEquals(WebViewActivity::class.java.name, next.component?.className)
        assertEquals(app.getColor(R.color.background_dark), statusBarColor)
    }

    private data class Launched(val splash: SplashActivity, val statusBarColor: Int, val next: Intent)

    /**
     * Starts SplashActivity and does the Android system's part that Robolectric lacks: it hands a
     * splash screen view over, whose exit animation leads on. The status bar colour is read while
     * the splash shows: when it exits, core-splashscreen applies the theme's own.
     */
    private fun launch(intent: Intent = Intent()): Launched {
        val controller = Robolectric.buildActivity(SplashActivity::class.java, intent)
        val splash = controller.get()
        /**
         * Set between building and setup, so the splash screen is in place for the lifecycle calls
         * that setup runs.
         */
        ReflectionHelpers.setField(shadowOf(splash), "splashScreen", SplashScreen.SplashScreenImpl(splash))
        controller.setup()
        val statusBarColor = splash.window.statusBarColor
        /**
         * The view's look does not matter to the assertions; only its handing over does.
         */
        val view = SplashScreenView.Builder(splash).setIconSize(160).setBackgroundColor(Color.WHITE)
            .setCenterViewDrawable(ColorDrawable(Color.BLUE)).build()
        view.attachHostWindow(splash.window)
        (splash.window.decorView as ViewGroup).addView(view)
        SplashScreen.SplashScreenManagerGlobal.getInstance().handOverSplashScreenView(splash.activityToken!!, view)
        /**
         * One second of main-looper time lets the exit animation finish and the next activity
         * start.
         */
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val next = shadowOf(splash).nextStartedActivity
        println("SplashActivity -> ${next.component?.shortClassName} ${next.extras?.keySet()?.associateWith { next.extras?.get(it) }}")
        return Launched(splash, statusBarColor, next)
    }
}
