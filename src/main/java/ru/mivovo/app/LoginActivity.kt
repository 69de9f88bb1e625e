/*
 * Signs the user in against the portal's login endpoint, then opens WebViewActivity on a URL that
 * carries the token. onCreate wires the views, the password visibility toggle and the Done/Enter
 * key to performLogin, starts the logo blink loop and asks Firebase for a messaging token. If a
 * "jwt" is already stored, it then skips straight to goToWebView. performLogin posts the form
 * asynchronously; every UI reaction goes back through runOnUiThread, and success stores the jwt in
 * "user_prefs" before navigating. The caller's "link" extra decides which page opens.
 */
package ru.mivovo.app

import android.content.Intent
import android.graphics.drawable.Animatable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

import com.google.firebase.messaging.FirebaseMessaging

import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private lateinit var loginEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var loginButton: Button
    private lateinit var logoImage: ImageView
    /**
     * Set asynchronously by getFirebaseToken and null until Firebase answers, so a login sent
     * earlier goes without the push fields.
     */
    private var firebaseToken: String? = null

    /**
     * One client instance is shared by every login request from this screen.
     */
    private val client = OkHttpClient()
    /** Runs the logo's blinks; onDestroy removes them with the screen. */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_login)

        loginEditText = findViewById(R.id.loginEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        loginButton = findViewById(R.id.loginButton)
        logoImage = findViewById(R.id.logoImage)

        val togglePassword = findViewById<ImageView>(R.id.passwordToggle)
        // Captured by the toggle listener below; it starts false, so the first click shows the
        // text.
        var isPasswordVisible = false

        // Клик по иконке открывает/скрывает пароль
        togglePassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                passwordEditText.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
                togglePassword.setImageResource(R.drawable.ic_visibility_off)
            } else {
                passwordEditText.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                togglePassword.setImageResource(R.drawable.ic_visibility)
            }
            // обновляем курсор в конец текста
            passwordEditText.setSelection(passwordEditText.text?.length ?: 0)
        }

        // The listener returns true only when it handled the action, leaving other editor actions
        // to default handling. event is null for plain IME actions, so the null check guards the
        // Enter test.
        passwordEditText.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                performLogin()
                true
            } else {
                false
            }
        }

        startRandomBlink()
        getFirebaseToken()

        loginButton.setOnClickListener {
            performLogin()
        }

        // Runs after every listener is wired, so an already signed-in user leaves before
        // interacting.
        checkExistingJwt()
    }

    override fun onDestroy() {
        // The null token removes every pending callback, which stops the self-rescheduling blink
        // loop along with the activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun getFirebaseToken() {
        // Completion is delivered asynchronously, so firebaseToken may still be null when the user
        // taps login.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                firebaseToken = task.result
                Log.d("FCM", "Firebase token received")
            } else {
                Log.e("FCM", "Failed to get Firebase token")
            }
        }
    }

    private fun checkExistingJwt() {
        val prefs = getSharedPreferences("user_prefs", MODE_PRIVATE)
        val jwt = prefs.getString("jwt", null)
        if (!jwt.isNullOrEmpty()) {
            // Posting to the decor view defers navigation until the view's message queue runs, so
            // onCreate completes first.
            window.decorView.post { goToWebView(jwt) }
        }
    }

    private fun performLogin() {
        // Both fields are trimmed, so input of only spaces is rejected before any request.
        val login = loginEditText.text.toString().trim()
        val password = passwordEditText.text.toString().trim()

        if (login.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Введите логин и пароль", Toast.LENGTH_SHORT).show()
            vibrateError()
            return
        }

        val formBody = FormBody.Builder()
            .add("email", login)
            .add("password", password)

        // The push token and device type are sent only once Firebase has delivered a token.
        firebaseToken?.let {
            formBody.add("firebase_token", it)
            formBody.add("device_type", "android")
        }

        val request = Request.Builder()
            .url("https://portal.example/api/user/login")
            .post(formBody.build())
            .build()

        // enqueue runs the call off the main thread; both callbacks run on an OkHttp worker
        // thread, hence runOnUiThread for every Toast, vibration or navigation.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@LoginActivity, "Ошибка сети: ${e.message}", Toast.LENGTH_SHORT).show()
                    vibrateError()
                }
                Log.e("LoginError", "Ошибка запроса", e)
            }

            override fun onResponse(call: Call, response: Response) {
                // string() consumes the body and can be read once, so it is kept for the checks
                // below.
                val bodyStr = response.body?.string()
                Log.d("LoginResponse", "Код: ${response.code}")

                // A non-2xx code or a missing body goes to the else branch, which shows the HTTP
                // code.
                if (response.isSuccessful && bodyStr != null) {
                    try {
                        val json = JSONObject(bodyStr)
                        // optString gives "" when the key is absent, so a successful response
                        // without a jwt counts as wrong credentials.
                        val jwt = json.optString("jwt", "")

                        if (jwt.isNotEmpty()) {
                            // apply() writes in the background; the jwt is passed straight to
                            // goToWebView, so navigation does not wait on the write.
                            getSharedPreferences("user_prefs", MODE_PRIVATE)
                                .edit().putString("jwt", jwt).apply()
                            runOnUiThread {
                                Toast.makeText(this@LoginActivity, "Успешно!", Toast.LENGTH_SHORT).show()
                                vibrateSuccess()
                                goToWebView(jwt)
                            }
                        } else {
                            runOnUiThread {
                                Toast.makeText(this@LoginActivity, "Неверный логин или пароль", Toast.LENGTH_SHORT).show()
                                vibrateError()
                            }
                        }
                    } catch (e: JSONException) {
                        runOnUiThread {
                            Toast.makeText(this@LoginActivity, "Ошибка разбора ответа сервера", Toast.LENGTH_SHORT).show()
                            vibrateError()
                        }
                        Log.e("LoginError", "Ошибка разбора JSON", e)
                    }
                } else {
                    runOnUiThread {
                        Toast.makeText(this@LoginActivity, "Ошибка авторизации: ${response.code}", Toast.LENGTH_SHORT).show()
                        vibrateError()
                    }
                }
            }
        })
    }

    private fun goToWebView(jwt: String) {
        // This is the "link" extra set by DeepLinkActivity or SplashActivity, and it may be
        // absent.
        val link = intent.getStringExtra("link") // берём из Intent
        // A null, empty or non-portal link gets the fixed CRM address. A portal link with a query,
        // like "…/x?a=1", becomes "…/x?a=1&access_token=T"; one without a query gets
        // "?access_token=T".
        val urlToOpen = when {
            link.isNullOrEmpty() -> "https://portal.example/app/crm?access_token=$jwt"
            !isPortalLink(link) -> "https://portal.example/app/crm?access_token=$jwt"
            link.contains("?") -> "$link&access_token=$jwt"
            else -> "$link?access_token=$jwt"
        }
        // This local name shadows the activity's intent property from here on.
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("url", urlToOpen)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // Finishing removes the login screen, so Back from the web view does not return here.
        finish()
    }

    /**
     * Matches the check in DeepLinkActivity and SplashActivity: the link must parse and use https
     * on the portal host, case-insensitively.
     */
    private fun isPortalLink(link: String): Boolean {
        val uri = try { URI(link) } catch (e: URISyntaxException) { return false }
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("portal.example", ignoreCase = true)
    }

    /**
     * Each blink starts the logo's animation only if its drawable is Animatable, then reschedules
     * itself after a random 3000–7000 ms. The first blink comes 1500 ms after start.
     */
    private fun startRandomBlink() {
        fun blink() {
            val drawable = logoImage.drawable
            if (drawable is Animatable) drawable.start()
            val delay = (3000..7000).random().toLong()
            handler.postDelayed({ blink() }, delay)
        }

        handler.postDelayed({ blink() }, 1500)
    }

    /**
     * This is a 150 ms pulse, shorter than the 400 ms error pulse. VibrationEffect needs API 26,
     * so older devices use the millisecond overload.
     */
    private fun vibrateSuccess() {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(150)
        }
    }

    private fun vibrateError() {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(400)
        }
    }
}
