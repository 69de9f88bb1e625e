/*
 * Checks with Robolectric how DeepLinkActivity routes an incoming link, judged by the next
 * activity it starts and by whether it finishes itself. A stored jwt in user_prefs decides the
 * branch. Without it, LoginActivity receives the untouched link in its "link" extra. With it,
 * WebViewActivity receives a portal url with access_token appended. The open helper runs the full
 * lifecycle before the started intent is read.
 */
package ru.mivovo.app

import android.content.Context
import android.content.Intent
import android.net.Uri

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeepLinkActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun portalLinkWithoutJwtOpensLoginCarryingIt() {
        val link = "https://portal.example/app/deals"
        // Resolving a browsable VIEW intent through the package manager checks that the manifest's
        // filter sends portal links to DeepLinkActivity before the activity itself is run.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = app.packageManager.resolveActivity(view, 0)!!.activityInfo
        assertEquals(DeepLinkActivity::class.java.name, target.name)

        val (activity, next) = open(view.setClassName(app, target.name))
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertEquals(link, next.getStringExtra("link"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linkWithJwtOpensThePortalWithTheToken() {
        // commit writes the jwt synchronously, so it is stored before any activity in the loop is
        // built.
        app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit().putString("jwt", "J").commit()
        // Each link maps to the url the portal should get. A link with a query gains
        // "&access_token=J", and one without gains "?access_token=J". A link to another host, or
        // no data at all, falls back to the crm page.
        val cases = mapOf(
            "https://portal.example/app/deals" to "https://portal.example/app/deals?access_token=J",
            "https://portal.example/app/deals?id=7" to "https://portal.example/app/deals?id=7&access_token=J",
            "https://elsewhere.example/app/deals" to "https://portal.example/app/crm?access_token=J",
            null to "https://portal.example/app/crm?access_token=J")
        for ((link, url) in cases) {
            val (activity, next) = open(Intent(app, DeepLinkActivity::class.java).setData(link?.let(Uri::parse)))
            assertEquals(WebViewActivity::class.java.name, next.component?.className)
            assertEquals(url, next.getStringExtra("url"))
            assertTrue(activity.isFinishing)
        }
    }

    /**
     * setup drives create, start and resume. The pair holds the activity and the first intent it
     * started, read from its shadow.
     */
    private fun open(intent: Intent): Pair<DeepLinkActivity, Intent> {
        val activity = Robolectric.buildActivity(DeepLinkActivity::class.java, intent).setup().get()
        return activity to shadowOf(activity).nextStartedActivity
    }
}
