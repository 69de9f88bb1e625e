/*
 * Exercises LoginActivity under Robolectric: form checks, the login request to a local
 * PortalServer, error toasts, vibration, the password toggle and the blinking logo. OkHttp and
 * Firebase answer off the main thread, so results are awaited by draining the main looper in short
 * sleeps until a condition holds or ten seconds pass. Toast counts accumulate over a test, so each
 * awaitToast call names how many toasts must have appeared by then. Outcomes are read from the
 * "user_prefs" jwt, the vibrator shadow and the next started activity.
 */
package ru.mivovo.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Animatable2
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.os.Vibrator
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import com.google.firebase.FirebaseApp

import java.util.concurrent.TimeUnit

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

import stubs.PortalServer

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
    /**
     * The only account PortalServer accepts. Any other email or password gets a JSON answer
     * without a jwt.
     */
    private val users = mapOf("anna@mivovo.ru" to "secret")

    /** The system's part: FirebaseInitProvider, which Robolectric does not run. */
    @Before
    fun initFirebase() {
        // initializeApp refuses to create a second default app, so any instance left from an
        // earlier test is cleared first.
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app)
    }

    /**
     * use closes the server at the end, which shuts it down and restores the JVM's previous trust
     * store properties.
     */
    @Test
    fun loginSavesTheJwtAndOpensThePortal() = PortalServer(users).start().use { portal ->
        val login = open()
        // No Google Play services here: the push token task fails, and the form goes without it.
        await { ShadowLog.getLogsForTag("FCM").isNotEmpty() }
        // Exactly one FCM log line is expected, the token failure message.
        assertEquals(listOf("Failed to get Firebase token"), ShadowLog.getLogsForTag("FCM").map { it.msg })
        login.findViewById<EditText>(R.id.loginEditText).setText("anna@mivovo.ru")
        login.findViewById<EditText>(R.id.passwordEditText).setText("secret")
        login.findViewById<Button>(R.id.loginButton).performClick()

        assertEquals("Успешно!", awaitToast(1))
        assertEquals(mapOf("email" to "anna@mivovo.ru", "password" to "secret"), portal.forms.single())
        val jwt = prefs.getString("jwt", null)!!
        // A JWT is header, claims and signature joined by dots, as PortalServer builds it.
        assertEquals(3, jwt.split(".").size)
        assertEquals("https://portal.example/app/crm?access_token=$jwt",
            shadowOf(login).nextStartedActivity.getStringExtra("url"))
        // 150 ms is the success vibration; the failure paths below expect 400 ms.
        assertEquals(150L, vibration())
        assertTrue(login.isFinishing)

        // Now stored, the jwt skips the screen and opens the carried link.
        val again = open(Intent().putExtra("link", "https://portal.example/app/deals"))
        // Pending main-thread work is drained before the redirect intent is read.
        ShadowLooper.idleMainLooper()
        assertEquals("https://portal.example/app/deals?access_token=$jwt",
            shadowOf(again).nextStartedActivity.getStringExtra("url"))
    }

    @Test
    fun failedLoginsShowTheirErrorAndSaveNothing() {
        // Started without use so the test can close it midway and force a network failure.
        val portal = PortalServer(users).start()
        val login = open()
        val password = login.findViewById<EditText>(R.id.passwordEditText)
        // Clicking with both fields empty gives the first toast and sends no request.
        login.findViewById<Button>(R.id.loginButton).performClick()
        assertEquals("Введите логин и пароль", awaitToast(1))
        assertEquals(400L, vibration())
        assertTrue(portal.forms.isEmpty())

        login.findViewById<EditText>(R.id.loginEditText).setText("anna@mivovo.ru")
        password.setText("wrong")
        // The keyboard's Done action on the password field submits the form just as the button
        // does.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Неверный логин или пароль", awaitToast(2))
        assertEquals(1, portal.forms.size)

        // Replacing the dispatcher overrides PortalServer's own answers, so the next attempt gets
        // a 503, and the toast carries that code.
        portal.server.dispatcher = answer(MockResponse().setResponseCode(503))
        password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Ошибка авторизации: 503", awaitToast(3))

        // A 200 response whose body is not JSON leads to the parse error toast.
        portal.server.dispatcher = answer(MockResponse().setBody("<html>"))
        password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("Ошибка разбора ответа сервера", awaitToast(4))

        // Once the server is closed the connection fails, so only the toast's prefix is checked.
        portal.close()
        password.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(awaitToast(5).startsWith("Ошибка сети: "))
        // The shadow reports the last requested duration, so 400 shows that the final failure
        // vibrated too.
        assertEquals(400L, vibration())
        assertNull(prefs.getString("jwt", null))
        assertFalse(login.isFinishing)
    }

    @Test
    fun passwordToggleShowsAndHidesThePassword() {
        val login = open()
        val password = login.findViewById<EditText>(R.id.passwordEditText)
        val toggle = login.findViewById<ImageView>(R.id.passwordToggle)
        password.setText("secret")

        toggle.performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
        assertEquals(R.drawable.ic_visibility_off, shadowOf(toggle.drawable).createdFromResId)
        // The cursor stays at the end after each toggle: 6 is the length of "secret".
        assertEquals(6, password.selectionStart)

        toggle.performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, password.inputType)
        assertEquals(R.drawable.ic_visibility, shadowOf(toggle.drawable).createdFromResId)
        assertEquals(6, password.selectionStart)
    }

    @Test
    fun logoBlinksAfterStartAndThenEveryThreeToSevenSecondsUntilTheScreenCloses() {
        // The controller is kept so the screen can be paused, stopped and destroyed at the end.
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val logoView = screen.get().findViewById<ImageView>(R.id.logoImage)
        val logo = logoView.drawable as Animatable2
        val starts = mutableListOf<Long>()
        // Records the uptime of each animation start, giving the blink times that the assertions
        // compare.
        logo.registerAnimationCallback(object : Animatable2.AnimationCallback() {
            override fun onAnimationStart(drawable: Drawable) { starts += SystemClock.uptimeMillis() }
        })
        // The renderer's part: the frame that the logo asks for when it starts, drawn in software.
        val frame = Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888))
        // After 1450 ms the logo has not started, and 100 ms later it has, so the first blink
        // falls between 1450 and 1550 ms.
        ShadowLooper.idleMainLooper(1450, TimeUnit.MILLISECONDS)
        logoView.draw(frame)
        assertFalse(logo.isRunning)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        logoView.draw(frame)
        assertTrue(logo.isRunning)

        // 25 more seconds with gaps of at most 7 s leave room for at least three more starts after
        // the first, which is near 1.5 s.
        repeat(250) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
        assertTrue(starts.toString(), starts.size >= 4)
        // The first start is dropped, so only gaps between later blinks are checked, each within
        // 3000 to 7000 ms.
        starts.drop(1).zipWithNext { a, b -> assertTrue(starts.toString(), b - a in 3000..7000) }

        val blinks = starts.size
        // After destroy, 20 more seconds must bring no new start, so blinks stop with the screen.
        screen.pause().stop().destroy()
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
        assertEquals(blinks, starts.size)
    }

    private fun open(intent: Intent = Intent()) =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    /**
     * Answers every request with the same response, whatever its path.
     */
    private fun answer(response: MockResponse) = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = response
    }

    /**
     * The duration of the last vibration requested through the system Vibrator.
     */
    private fun vibration() = shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds

    /** OkHttp and Firebase answer on their own threads: idles the main thread until the condition holds. */
    private fun await(condition: () -> Boolean) {
        // On timeout it returns quietly and leaves the caller's assertion to fail.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
    }

    private fun awaitToast(count: Int): String {
        await { ShadowToast.shownToastCount() >= count }
        // Exact equality also catches an attempt that showed more than one toast.
        assertEquals(count, ShadowToast.shownToastCount())
        return ShadowToast.getTextOfLatestToast()
    }
}
