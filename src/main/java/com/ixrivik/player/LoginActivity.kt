/*
 * Login screen that checks the entered credentials against each server in ServerManager's failover
 * order, using RetrofitClient, and opens MainActivity when the account is active. onCreate
 * inflates the binding and creates the SessionManager before any helper touches the views. A
 * button click validates the fields, then authenticate locks the UI and runs attemptLogin on the
 * IO dispatcher. attemptLogin stops at the first success, credential or 4xx rejection, or
 * unparseable reply, and moves to the next server on 5xx, other codes, I/O failures or other
 * exceptions. Each UI change it makes runs on the Main dispatcher, and setLoading(false) is called
 * on every exit path.
 */
package com.ixrivik.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixrivik.player.databinding.ActivityLoginBinding
import com.ixrivik.player.network.RetrofitClient
import com.ixrivik.player.server.ServerManager
import com.ixrivik.player.session.SessionManager
import com.google.gson.JsonSyntaxException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pantalla de inicio de sesión.
 * Se conecta al servidor Xtream, valida el usuario y abre
 * la pantalla principal si la cuenta está activa.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Public lateinit assigned in onCreate, so any access before that throws.
     */
    lateinit var binding: ActivityLoginBinding
    /**
     * Used for account-related logs, while the server loop logs under the separate literal tag
     * "IXRIVIK_SERVER".
     */
    private val tag = "IXRIVIK_LOGIN"
    /**
     * Built from the application context in onCreate; attemptLogin later clears or saves the
     * session through it from the IO thread.
     */
    private lateinit var sessionManager: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        sessionManager = SessionManager(applicationContext)

        // 1. Configurar UI inicial
        configureInitialState()

        // 2. Mostrar versión del APK
        configureVersionInformation()

        // 3. Cargar animación de entrada
        startEntryAnimation()

        // 4. Configurar el botón principal
        configureLoginButton()
    }

    /**
     * Hides the progress bar and links focus in the order username, password, button for keyboard
     * or D-pad movement; if the username field already has text, focus starts on the password.
     */
    private fun configureInitialState() {
        binding.progressLogin.visibility = View.GONE
        binding.etUsername.nextFocusDownId = binding.etPassword.id
        binding.etPassword.nextFocusUpId =
            binding.etUsername.id
        binding.etPassword.nextFocusDownId =
            binding.btnLogin.id
        binding.btnLogin.nextFocusUpId =
            binding.etPassword.id
        if (
            binding.etUsername.text?.isNotBlank() == true
        ) {
            binding.etPassword.requestFocus()
        } else {
            binding.etUsername.requestFocus()
        }
    }

    private fun configureVersionInformation() {
        binding.tvVersion.text = "IxriVik Player v2.7"
    }

    private fun startEntryAnimation() {
        // The fade-in runs on the login card each time onCreate runs.
        val animation = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        binding.loginCard.startAnimation(animation)
    }

    private fun configureLoginButton() {
        binding.btnLogin.setOnClickListener {
            // A null field becomes an empty string, which validateFields rejects; the password is
            // trimmed too, so leading and trailing spaces are never sent.
            val username = binding.etUsername.text?.toString()?.trim() ?: ""
            val password = binding.etPassword.text?.toString()?.trim() ?: ""

            if (!validateFields(username, password)) {
                return@setOnClickListener
            }
            authenticate(username, password)
        }
    }

    /**
     * Clears earlier errors first so only the current problem shows; the username is checked
     * first, so when both are blank only the username error appears and it gets focus.
     */
    private fun validateFields(
        username: String,
        password: String
    ): Boolean {
        binding.tilUsername.error = null
        binding.tilPassword.error = null
        if (username.isBlank()) {
            binding.tilUsername.error =
                "Ingresa tu usuario"
            binding.etUsername.requestFocus()
            return false
        }
        if (password.isBlank()) {
            binding.tilPassword.error =
                "Ingresa tu contraseña"
            binding.etPassword.requestFocus()
            return false
        }
        return true
    }

    private fun authenticate(
        username: String,
        password: String
    ) {
        // Disabling the button before launching keeps further taps from starting a second attempt
        // while one is running.
        setLoading(true)
        // The device ID is read once on the main thread and then sent to every server and passed
        // on to MainActivity.
        val deviceUuid = getDeviceUuid(this)
        // lifecycleScope cancels this coroutine when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            attemptLogin(
                username = username,
                password = password,
                deviceUuid = deviceUuid
            )
        }
    }

    private suspend fun attemptLogin(
        username: String,
        password: String,
        deviceUuid: String
    ) {
        // If this list is empty the loop never runs and the default message below is shown.
        val failoverOrder =
            ServerManager.getFailoverOrder(applicationContext)
        Log.d(
            "IXRIVIK_SERVER",
            "Orden de failover: $failoverOrder"
        )
        // Holds the message from the most recent failure and is shown only if no server ends the
        // loop; for example, a 503 on the first server and an IOException on the second leaves the
        // connection message.
        var lastServerError =
            "No se pudo conectar con ningún servidor."
        for ((index, server) in
            failoverOrder.withIndex()) {
            Log.d(
                "IXRIVIK_SERVER",
                "Probando servidor ${index + 1}/${failoverOrder.size}: $server"
            )
            try {
                // A service is obtained for each server in turn, so each attempt targets that
                // server.
                val service =
                    RetrofitClient.getApiService(server)
                val response =
                    service.loginUser(
                        username,
                        password,
                        deviceUuid
                    )
                // ÉXITO HTTP
                if (
                    response.isSuccessful &&
                    response.body() != null
                ) {
                    // The body was checked for null, but userInfo itself may be null.
                    val user =
                        response.body()!!.userInfo
                    // Usuario válido solo si auth == 1 y el estado es Active
                    val isValidUser =
                        user?.auth == 1 &&
                            user.status.equals(
                                    "Active",
                                    ignoreCase = true
                                )

                    // A null user gives null for auth, which is not 1, so it counts as invalid;
                    // auth 1 with status "active" passes because case is ignored, while auth 1
                    // with "Expired" fails.
                    if (!isValidUser) {
                        Log.w(
                            tag,
                            "El servidor respondió, pero la cuenta no está activa."
                        )
                        // An inactive account wipes any stored session, and no other server is
                        // tried.
                        sessionManager.clearSession()
                        withContext(Dispatchers.Main) {
                            setLoading(false)
                            binding.etPassword.text?.clear()
                            showLoginError(
                                "La cuenta ya no está activa. Inicia sesión nuevamente."
                            )
                        }
                        return
                    }
                    // The server that answered is recorded before the session is saved.
                    ServerManager.setWorkingServer(
                        applicationContext,
                        server
                    )
                    Log.d(
                        "IXRIVIK_SERVER",
                        "Servidor funcional confirmado: $server"
                    )
                    Log.d(
                        tag,
                        "Login correcto usando: $server"
                    )
                    // Status and expiry date are stored with the credentials before the main
                    // screen opens.
                    sessionManager.saveSession(
                        username,
                        password,
                        user.status,
                        user.expDate
                    )
                    Log.d(
                        tag,
                        "Sesión cifrada guardada para: $username"
                    )
                    withContext(Dispatchers.Main) {
                        setLoading(false)
                        // openMainScreen finishes this activity, so nothing runs here after it.
                        openMainScreen(
                            username,
                            password,
                            deviceUuid
                        )
                    }
                    return
                }
                // ERROR HTTP
                val code = response.code()
                // The error body is read only for the log; when it is null an empty string is
                // used.
                val errorBody =
                    response.errorBody()?.string()
                        ?: ""
                Log.e(
                    tag,
                    "Servidor: $server | HTTP $code | Detalle: $errorBody"
                )
                // Usuario o contraseña incorrectos.
                // No se cambia de servidor.
                if (
                    code == 401 ||
                    code == 403
                ) {
                    // 401 and 403 mean bad credentials, so the loop ends without trying another
                    // server.
                    withContext(Dispatchers.Main) {
                        setLoading(false)
                        showLoginError(
                            "Usuario o contraseña incorrectos."
                        )
                    }
                    return
                }
                // Errores 4xx: tampoco se cambia de servidor.
                if (
                    code in 400..499
                ) {
                    // This check must follow the 401/403 one, because those codes also fall in
                    // this range; for example, a 404 shows "Código 404".
                    withContext(Dispatchers.Main) {
                        setLoading(false)
                        showLoginError(
                            "No fue posible iniciar sesión. Código $code."
                        )
                    }
                    return
                }
                // Errores 5xx: el servidor actual presenta fallo.
                // Entonces sí se intenta el siguiente servidor.
                if (
                    code in 500..599
                ) {
                    // A 5xx is blamed on this server, so its message is kept and the loop moves
                    // on.
                    lastServerError =
                        "Servidor temporalmente no disponible. HTTP $code."
                    Log.w(
                        "IXRIVIK_SERVER",
                        "Servidor con error $code. Intentando siguiente..."
                    )
                    continue
                }
                // Cualquier otro error inesperado.
                // Se continúa con el siguiente servidor.
                lastServerError =
                    "Respuesta inesperada del servidor. HTTP $code."
                // Reached for codes outside 400 to 599, and also for a successful code with a null
                // body, which gives "HTTP 200" in the message; the loop then simply goes on.
                Log.w(
                    "IXRIVIK_SERVER",
                    "Respuesta inesperada. Intentando siguiente servidor..."
                )
            } catch (
                e: JsonSyntaxException
            ) {
                // The server was reachable but its reply could not be parsed, which is reported as
                // bad credentials; the password is cleared and the loop stops.
                Log.w(
                    "IXRIVIK_SERVER",
                    "El servidor respondió, pero la respuesta de login no tiene el formato esperado: $server",
                    e
                )
                withContext(Dispatchers.Main) {
                    setLoading(false)
                    binding.etPassword.text?.clear()
                    showLoginError(
                        "Usuario o contraseña incorrectos."
                    )
                }
                return
            } catch (
                e: IOException
            ) {
                // A connection failure only records a message, and the next server is tried.
                lastServerError =
                    "No se pudo conectar con el servidor."
                Log.e(
                    "IXRIVIK_SERVER",
                    "Servidor inaccesible: $server",
                    e
                )
                Log.d(
                    "IXRIVIK_SERVER",
                    "Intentando siguiente servidor..."
                )
            } catch (
                e: Exception
            ) {
                // The exception message becomes the final error if no later server succeeds; a
                // null message falls back to the fixed text.
                lastServerError =
                    e.message
                        ?: "Error desconocido del servidor."
                Log.e(
                    "IXRIVIK_SERVER",
                    "Error inesperado usando: $server",
                    e
                )
            }
        }
        // Reached only when every server failed without any branch returning.
        Log.e(
            "IXRIVIK_SERVER",
            "Todos los servidores configurados fallaron."
        )
        withContext(Dispatchers.Main) {
            setLoading(false)
            showLoginError(lastServerError)
        }
    }

    /**
     * Locks or unlocks the form and swaps the button label; when loading stops it also sets both
     * input layouts back to full opacity.
     */
    fun setLoading(loading: Boolean) {
        binding.progressLogin.visibility =
            if (loading) View.VISIBLE else View.GONE
        binding.btnLogin.isEnabled = !loading
        binding.etUsername.isEnabled = !loading
        binding.etPassword.isEnabled = !loading
        binding.btnLogin.text =
            if (loading)
                "CONECTANDO..."
            else
                "INICIAR SESIÓN"
        if (!loading) {
            binding.tilUsername.alpha = 1f
            binding.tilPassword.alpha = 1f
        }
    }

    /**
     * Passes the credentials and device ID as extras under the keys USERNAME, PASSWORD and UUID,
     * then finishes so the back button does not return to login.
     */
    fun openMainScreen(
        username: String,
        password: String,
        deviceUuid: String
    ) {
        Toast.makeText(
            this,
            "¡Bienvenido a IxriVik!",
            Toast.LENGTH_SHORT
        ).show()
        val intent =
            Intent(
                this,
                MainActivity::class.java
            )
        intent.putExtra("USERNAME", username)
        intent.putExtra("PASSWORD", password)
        intent.putExtra("UUID", deviceUuid)
        startActivity(intent)
        finish()
    }

    /**
     * Shows the message as a long toast and puts focus back on the username field.
     */
    fun showLoginError(
        message: String
    ) {
        Toast.makeText(
            this,
            message,
            Toast.LENGTH_LONG
        ).show()
        binding.etUsername.requestFocus()
    }

    private fun getDeviceUuid(
        context: Context
    ): String {
        // Reads ANDROID_ID; a null result becomes "unknown_device", so callers always get a
        // non-null string.
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown_device"
    }
}
