/*
 * Shows a splash screen, waits briefly, then chooses between the main screen and login based on
 * the stored session. With a saved session, it tries each server in ServerManager's failover
 * order, running SessionGuardian validation on the IO dispatcher under a per-server timeout. A
 * Valid result records that server as the working one and opens MainActivity with the saved
 * credentials. Expired, invalid-credential, disabled and no-session results clear the session and
 * open login. Timeouts, server errors and no-internet results move on to the next server, and if
 * every server is exhausted the session is kept and MainActivity opens anyway.
 */
package com.ixrivik.player

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixrivik.player.server.ServerManager
import com.ixrivik.player.session.SessionGuardian
import com.ixrivik.player.session.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class SplashActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "IXRIVIK_SPLASH"
        /**
         * Pause in milliseconds before validation begins, so the splash layout stays visible for
         * at least this long.
         */
        private const val SPLASH_DELAY_MS = 1_200L
        /**
         * Limit applied separately to each server attempt, not to the whole failover loop. Three
         * servers that all time out can therefore add roughly 45 s after the initial delay.
         */
        private const val SESSION_VALIDATION_TIMEOUT_MS = 15_000L
    }

    private lateinit var sessionManager: SessionManager
    /**
     * Set once the validation coroutine has been launched, so a repeated call to continueStartup
     * on this instance cannot start a second loop or open two screens.
     */
    private var startupContinued = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        sessionManager = SessionManager(applicationContext)

        Log.d(
            "IXRIVIK_SERVER",
            "SplashActivity inició con servidor preferido: ${ServerManager.getServer(applicationContext)}"
        )

        startStartupFlow()
    }

    private fun startStartupFlow() {
        // The coroutine is tied to the activity lifecycle, so the delay and validation are
        // cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            delay(SPLASH_DELAY_MS)
            continueStartup()
        }
    }

    private fun continueStartup() {
        if (startupContinued) {
            return
        }

        startupContinued = true

        lifecycleScope.launch {
            Log.d(TAG, "Iniciando validación Multi-DNS desde Splash")

            // Without a stored session no server is contacted at all, and the user goes straight
            // to login.
            val session = sessionManager.getSession()

            if (session == null) {
                Log.d(TAG, "No existe una sesión guardada")
                openLogin()
                return@launch
            }

            /*
             * Si existe una sesión guardada, se valida con cada servidor en el
             * orden de failover hasta obtener una respuesta concluyente.
             */
            val failoverOrder = ServerManager.getFailoverOrder(applicationContext)

            Log.d("IXRIVIK_SERVER", "Splash orden de failover: $failoverOrder")

            // Servers are tried strictly in list order. For example, with [A, B, C], a timeout on
            // A and a ServerError on B lead to C, and a Valid result from C makes C the working
            // server.
            for ((index, dns) in failoverOrder.withIndex()) {
                Log.d(
                    "IXRIVIK_SERVER",
                    "Splash probando servidor ${index + 1}/${failoverOrder.size}: $dns"
                )

                val guardian = SessionGuardian(applicationContext, dns)

                // withTimeoutOrNull yields null when the limit is reached, which is how a slow
                // server is distinguished from a real result below.
                val result = withTimeoutOrNull(SESSION_VALIDATION_TIMEOUT_MS) {
                    withContext(Dispatchers.IO) {
                        guardian.validateSession()
                    }
                }

                // A timed-out server is treated like an unreachable one, so the session is left
                // untouched and the loop moves on.
                if (result == null) {
                    Log.w("IXRIVIK_SERVER", "Splash timeout en: $dns")
                    Log.d("IXRIVIK_SERVER", "Splash intentando siguiente servidor...")
                    continue
                }

                Log.d(TAG, "Resultado de SessionGuardian en $dns: ${result::class.java.simpleName}")

                // The branches that return end the whole startup decision. The branches that use
                // continue only skip to the next server in the failover order.
                when (result) {
                    is SessionGuardian.ValidationResult.Valid -> {
                        /*
                         * Guardamos el servidor funcional estable.
                         */
                        ServerManager.setWorkingServer(applicationContext, dns)

                        Log.d("IXRIVIK_SERVER", "Splash servidor funcional confirmado: $dns")

                        // Credentials come from the locally stored session, not from the server
                        // response, and are forwarded to MainActivity as intent extras.
                        openMain(
                            username = session.username,
                            password = session.password
                        )
                        return@launch
                    }

                    SessionGuardian.ValidationResult.Expired -> {
                        Log.w(TAG, "La suscripción está vencida.")
                        // An expired subscription is a definitive answer from a server, so no
                        // other server is asked before the session is discarded.
                        sessionManager.clearSession()
                        openLogin()
                        return@launch
                    }

                    SessionGuardian.ValidationResult.InvalidCredentials -> {
                        Log.w(TAG, "La sesión guardada ya no tiene credenciales válidas.")
                        sessionManager.clearSession()
                        openLogin()
                        return@launch
                    }

                    is SessionGuardian.ValidationResult.Disabled -> {
                        Log.w(TAG, "La cuenta está deshabilitada: ${result.status}")
                        sessionManager.clearSession()
                        openLogin()
                        return@launch
                    }

                    SessionGuardian.ValidationResult.NoSavedSession -> {
                        /*
                         * Este caso no debería llegar aquí porque ya verificamos session != null.
                         * Igual lo manejamos de forma segura.
                         */
                        sessionManager.clearSession()
                        openLogin()
                        return@launch
                    }

                    is SessionGuardian.ValidationResult.ServerError -> {
                        /*
                         * Si hay error de servidor, probamos el siguiente DNS.
                         */
                        Log.w(
                            "IXRIVIK_SERVER",
                            "Splash error de servidor en: $dns | ${result.message}"
                        )

                        // Here continue applies to the enclosing for loop, so the next server is
                        // tried.
                        continue
                    }

                    SessionGuardian.ValidationResult.NoInternet -> {
                        /*
                         * Si no hay internet, no borramos la sesión.
                         */
                        Log.w("IXRIVIK_SERVER", "Splash sin conexión usando: $dns")
                        continue
                    }
                }
            }

            /*
             * Si ningún servidor respondió, no borramos la sesión.
             * Abrimos MainActivity para que use caché local.
             */
            Log.w(
                "IXRIVIK_SERVER",
                "Splash no pudo validar con ningún servidor. Se conserva la sesión y se continúa con caché local."
            )

            // This point is reached only when every server timed out, returned a server error or
            // reported no internet. Entering with the kept session lets MainActivity work from
            // local cache.
            openMain(
                username = session.username,
                password = session.password
            )
        }
    }

    private fun openMain(
        username: String,
        password: String
    ) {
        val intent = Intent(
            this,
            MainActivity::class.java
        ).apply {
            // Changing these key names changes what the receiving activity finds under them.
            putExtra("USERNAME", username)
            putExtra("PASSWORD", password)
        }

        startActivity(intent)
        // Finishing removes the splash from the back stack, so pressing back from MainActivity
        // does not return here.
        finish()
    }

    private fun openLogin() {
        startActivity(
            Intent(
                this,
                LoginActivity::class.java
            )
        )
        // Finishing here also keeps the splash out of the back stack behind LoginActivity.
        finish()
    }
}
