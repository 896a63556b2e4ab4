/*
 * Checks whether the stored session is still usable by logging in again with the saved credentials
 * and turning the outcome into a ValidationResult. validateSession reads the session from
 * SessionManager, falls back to the local expiry check when the device is offline or the request
 * fails with an I/O error, and otherwise calls the login endpoint from RetrofitClient. Only an
 * active account whose expiration time has not passed yields Valid, and only then are its status
 * and expiration written back through SessionManager.
 */
package com.ixrivik.player.session

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.util.Log
import com.google.gson.JsonSyntaxException
import com.ixrivik.player.network.RetrofitClient
import java.io.IOException
import java.util.Locale

class SessionGuardian(
    context: Context,
    private val serverUrl: String
) {

    /**
     * Holding the application context keeps the guardian from retaining an Activity passed in as
     * the context.
     */
    private val applicationContext: Context = context.applicationContext
    private val sessionManager = SessionManager(applicationContext)

    sealed class ValidationResult {

        data class Valid(
            val status: String,
            val expirationDate: String?
        ) : ValidationResult()

        object NoSavedSession : ValidationResult()

        object NoInternet : ValidationResult()

        object InvalidCredentials : ValidationResult()

        object Expired : ValidationResult()

        data class Disabled(
            val status: String
        ) : ValidationResult()

        data class ServerError(
            val message: String
        ) : ValidationResult()
    }

    suspend fun validateSession(): ValidationResult {
        val savedSession = sessionManager.getSession()
            ?: return ValidationResult.NoSavedSession

        if (!hasInternetConnection()) {
            return if (sessionManager.isSessionExpired()) {
                ValidationResult.Expired
            } else {
                ValidationResult.NoInternet
            }
        }

        if (serverUrl.isBlank()) {
            return ValidationResult.ServerError("No se encontró el servidor de validación.")
        }

        return try {
            val apiService = RetrofitClient.getApiService(serverUrl)

            val response = apiService.loginUser(
                username = savedSession.username,
                password = savedSession.password,
                deviceUuid = getDeviceUuid()
            )

            when {
                // Checked before isSuccessful, since 401 and 403 are unsuccessful too and would
                // otherwise become ServerError.
                response.code() == 401 || response.code() == 403 -> {
                    ValidationResult.InvalidCredentials
                }

                !response.isSuccessful -> {
                    ValidationResult.ServerError(
                        "El servidor respondió con el código ${response.code()}."
                    )
                }

                else -> {
                    val body = response.body()
                        ?: return ValidationResult.ServerError(
                            "El servidor devolvió una respuesta vacía."
                        )

                    // These early returns leave validateSession directly; a body without userInfo,
                    // or with auth other than 1, counts as rejected credentials.
                    val userInfo = body.userInfo
                        ?: return ValidationResult.InvalidCredentials

                    if (userInfo.auth != 1) {
                        return ValidationResult.InvalidCredentials
                    }

                    // Trimmed and lowercased with Locale.ROOT only for matching, so " Active "
                    // still matches; the results carry the status as the server sent it.
                    val status = userInfo.status.trim().lowercase(Locale.ROOT)

                    when (status) {
                        "active" -> {
                            validateActiveAccount(
                                status = userInfo.status,
                                expirationDate = userInfo.expDate
                            )
                        }

                        "expired" -> {
                            ValidationResult.Expired
                        }

                        "disabled", "blocked", "inactive", "banned" -> {
                            ValidationResult.Disabled(userInfo.status)
                        }

                        else -> {
                            // Any unrecognised status is treated as disabled, and a blank one is
                            // reported as Unknown.
                            ValidationResult.Disabled(
                                status = userInfo.status.ifBlank { "Unknown" }
                            )
                        }
                    }
                }
            }
        } catch (jsonError: JsonSyntaxException) {
            // A body that Gson cannot parse is taken as a rejected login rather than a server
            // fault.
            Log.w(
                TAG,
                "El servidor rechazó la sesión o devolvió una respuesta de autenticación no válida.",
                jsonError
            )

            ValidationResult.InvalidCredentials
        } catch (networkError: IOException) {
            Log.w(
                TAG,
                "No fue posible validar la sesión por un error de red.",
                networkError
            )

            // Same rule as the offline check: a locally expired session reports Expired, otherwise
            // NoInternet.
            if (sessionManager.isSessionExpired()) {
                ValidationResult.Expired
            } else {
                ValidationResult.NoInternet
            }
        } catch (exception: Exception) {
            // Catch clauses are tried in order, so this one only receives exceptions that are
            // neither JSON nor I/O errors.
            Log.e(
                TAG,
                "Error inesperado validando la sesión.",
                exception
            )

            ValidationResult.ServerError(
                exception.message ?: "No fue posible validar la sesión."
            )
        }
    }

    private fun validateActiveAccount(
        status: String,
        expirationDate: String?
    ): ValidationResult {
        // The expiration is read as Unix seconds held in a string; a non-numeric, zero or negative
        // value skips the time check and the account stays valid. For example "100" becomes 100000
        // ms, which the current clock has already passed, giving Expired.
        val expirationTimestamp = expirationDate
            ?.toLongOrNull()
            ?.takeIf { timestamp ->
                timestamp > 0L
            }

        if (expirationTimestamp != null) {
            val expirationMillis = expirationTimestamp * 1000L
            val currentTimeMillis = System.currentTimeMillis()

            if (currentTimeMillis >= expirationMillis) {
                return ValidationResult.Expired
            }
        }

        // This method writes account data only for accounts that pass the time check above.
        sessionManager.updateAccountInformation(
            status = status,
            expirationDate = expirationDate
        )

        return ValidationResult.Valid(
            status = status,
            expirationDate = expirationDate
        )
    }

    /**
     * A network must report both the internet and validated capabilities; one without validation,
     * such as behind an unfinished captive portal, counts as offline.
     */
    private fun hasInternetConnection(): Boolean {
        val connectivityManager = applicationContext.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as ConnectivityManager

        val activeNetwork = connectivityManager.activeNetwork
            ?: return false

        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Sent as the device identifier on each login; a null ANDROID_ID is replaced by a fixed
     * placeholder.
     */
    private fun getDeviceUuid(): String {
        return Settings.Secure.getString(
            applicationContext.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown_device"
    }

    companion object {
        private const val TAG = "IXRIVIK_SESSION_GUARDIAN"
    }
}
