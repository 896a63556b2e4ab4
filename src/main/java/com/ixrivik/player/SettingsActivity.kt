/*
 * Runs a settings screen for the player that shows one content panel at a time (account, catalog,
 * player progress, diagnostics, or a welcome panel) in response to side-menu buttons. onCreate
 * reads the connection extras, creates the managers, binds views, wires click listeners and sets
 * initial focus, in that order, because the listeners and loaders use the views and managers set
 * up before them. Slow work such as diagnostics, catalog counts, catalog sync and data resets runs
 * on Dispatchers.IO inside lifecycleScope, and the results are written to views back on the main
 * thread. While that work runs, the button that started it is disabled. The username, password and
 * server URL read from the intent are shared by the catalog refresh and the server check.
 */
package com.ixrivik.player

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.format.Formatter
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.ixrivik.player.continuewatching.ContinueWatchingManager
import com.ixrivik.player.database.repository.CatalogRepository
import com.ixrivik.player.database.sync.CatalogSyncManager
import com.ixrivik.player.favorites.FavoritesManager
import com.ixrivik.player.health.MovieHealthScanner
import com.ixrivik.player.session.SessionManager

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * No UI state is saved, so after the activity is recreated all panels return to their layout
 * defaults and focus goes back to the account button.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var tvSettingsTitle: TextView
    private lateinit var tvSettingsSubtitle: TextView

    private lateinit var btnAccount: MaterialButton
    private lateinit var btnCatalog: MaterialButton
    private lateinit var btnPlayer: MaterialButton
    private lateinit var btnAppearance: MaterialButton
    private lateinit var btnInformation: MaterialButton
    private lateinit var btnDiagnostics: MaterialButton

    private lateinit var settingsWelcomePanel: LinearLayout
    private lateinit var catalogPanel: ScrollView
    private lateinit var accountPanel: ScrollView
    private lateinit var diagnosticsPanel: ScrollView
    private lateinit var playerPanel: LinearLayout

    private lateinit var tvAccountStatus: TextView
    private lateinit var tvAccountUser: TextView
    private lateinit var tvAccountExpiration: TextView
    private lateinit var tvAccountRemaining: TextView
    private lateinit var btnLogout: MaterialButton

    private lateinit var tvCatalogLastUpdate: TextView
    private lateinit var tvCatalogLiveCount: TextView
    private lateinit var tvCatalogMovieCount: TextView
    private lateinit var tvCatalogSeriesCount: TextView
    private lateinit var tvCatalogTotalCount: TextView
    private lateinit var tvCatalogDatabaseSize: TextView
    private lateinit var tvCatalogStatus: TextView

    private lateinit var tvDiagnosticsStatus: TextView
    private lateinit var tvDiagnosticsInternet: TextView
    private lateinit var tvDiagnosticsServer: TextView
    private lateinit var tvDiagnosticsResponseTime: TextView
    private lateinit var tvDiagnosticsDatabase: TextView
    private lateinit var tvDiagnosticsCatalog: TextView
    private lateinit var tvDiagnosticsDevice: TextView
    private lateinit var tvDiagnosticsAndroid: TextView
    private lateinit var tvDiagnosticsAppVersion: TextView

    private lateinit var btnRunDiagnostics: MaterialButton

    private lateinit var btnResetProgress: MaterialButton

    private lateinit var btnCatalogRefresh: MaterialButton
    private lateinit var btnResetData: MaterialButton

    /**
     * Assigned in initializeManagers during onCreate. Reading any of these before that throws
     * UninitializedPropertyAccessException. Their internal visibility lets other code in the
     * module reach them.
     */
    internal lateinit var catalogRepository: CatalogRepository
    internal lateinit var catalogSyncManager: CatalogSyncManager
    private lateinit var sessionManager: SessionManager
    internal lateinit var favoritesManager: FavoritesManager
    internal lateinit var continueWatchingManager: ContinueWatchingManager
    internal lateinit var movieHealthScanner: MovieHealthScanner

    /**
     * Each is an empty string when the matching intent extra is missing. refreshCatalogNow refuses
     * to run if any of them is blank, and a blank serverUrl skips the server check.
     */
    var username: String = ""
    var password: String = ""
    var serverUrl: String = ""

    /**
     * Pairs the repository counts with a separate movie figure. The catalog panel shows
     * visibleMovies in the movie row, while the diagnostics line uses counts.movies.
     */
    data class CatalogDisplayInfo(
        val counts: CatalogRepository.CatalogCounts,
        val visibleMovies: Int
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        readConnectionData()
        initializeManagers()
        bindViews()
        configureActions()
        configureInitialFocus()
    }

    /**
     * orEmpty turns an absent extra into "", so later checks only need isBlank and never handle
     * null.
     */
    private fun readConnectionData() {
        username = intent.getStringExtra("USERNAME").orEmpty()
        password = intent.getStringExtra("PASSWORD").orEmpty()
        serverUrl = intent.getStringExtra("SERVER_URL").orEmpty()
    }

    /**
     * The repository and sync manager come from getInstance, while the other four are new objects
     * on each onCreate. Every one gets applicationContext, so none of them holds a reference to
     * this activity.
     */
    private fun initializeManagers() {
        catalogRepository = CatalogRepository.getInstance(applicationContext)
        catalogSyncManager = CatalogSyncManager.getInstance(applicationContext)
        sessionManager = SessionManager(applicationContext)
        favoritesManager = FavoritesManager(applicationContext)
        continueWatchingManager = ContinueWatchingManager(applicationContext)
        movieHealthScanner = MovieHealthScanner(applicationContext)
    }

    /**
     * Each findViewById result type is inferred from the field it is assigned to. If a layout id
     * points to a view of a different class, this throws ClassCastException here rather than
     * later.
     */
    private fun bindViews() {
        tvSettingsTitle = findViewById(R.id.tvSettingsTitle)
        tvSettingsSubtitle = findViewById(R.id.tvSettingsSubtitle)

        btnAccount = findViewById(R.id.btnAccount)
        btnCatalog = findViewById(R.id.btnCatalog)
        btnPlayer = findViewById(R.id.btnPlayer)
        btnAppearance = findViewById(R.id.btnAppearance)
        btnInformation = findViewById(R.id.btnInformation)
        btnDiagnostics = findViewById(R.id.btnDiagnostics)

        settingsWelcomePanel = findViewById(R.id.settingsWelcomePanel)
        catalogPanel = findViewById(R.id.catalogPanel)
        accountPanel = findViewById(R.id.accountPanel)
        diagnosticsPanel = findViewById(R.id.diagnosticsPanel)
        playerPanel = findViewById(R.id.playerPanel)

        tvAccountStatus = findViewById(R.id.tvAccountStatus)
        tvAccountUser = findViewById(R.id.tvAccountUser)
        tvAccountExpiration = findViewById(R.id.tvAccountExpiration)
        tvAccountRemaining = findViewById(R.id.tvAccountRemaining)
        btnLogout = findViewById(R.id.btnLogout)

        tvCatalogLastUpdate = findViewById(R.id.tvCatalogLastUpdate)
        tvCatalogLiveCount = findViewById(R.id.tvCatalogLiveCount)
        tvCatalogMovieCount = findViewById(R.id.tvCatalogMovieCount)
        tvCatalogSeriesCount = findViewById(R.id.tvCatalogSeriesCount)
        tvCatalogTotalCount = findViewById(R.id.tvCatalogTotalCount)
        tvCatalogDatabaseSize = findViewById(R.id.tvCatalogDatabaseSize)
        tvCatalogStatus = findViewById(R.id.tvCatalogStatus)

        tvDiagnosticsStatus = findViewById(R.id.tvDiagnosticsStatus)
        tvDiagnosticsInternet = findViewById(R.id.tvDiagnosticsInternet)
        tvDiagnosticsServer = findViewById(R.id.tvDiagnosticsServer)
        tvDiagnosticsResponseTime = findViewById(R.id.tvDiagnosticsResponseTime)
        tvDiagnosticsDatabase = findViewById(R.id.tvDiagnosticsDatabase)
        tvDiagnosticsCatalog = findViewById(R.id.tvDiagnosticsCatalog)
        tvDiagnosticsDevice = findViewById(R.id.tvDiagnosticsDevice)
        tvDiagnosticsAndroid = findViewById(R.id.tvDiagnosticsAndroid)
        tvDiagnosticsAppVersion = findViewById(R.id.tvDiagnosticsAppVersion)

        btnRunDiagnostics = findViewById(R.id.btnRunDiagnostics)

        btnResetProgress = findViewById(R.id.btnResetProgress)

        btnCatalogRefresh = findViewById(R.id.btnCatalogRefresh)
        btnResetData = findViewById(R.id.btnResetData)
    }

    /**
     * Appearance and Information have no panels of their own. Both go through showTemporarySection
     * and differ only in the name passed.
     */
    private fun configureActions() {
        btnAccount.setOnClickListener {
            showAccountSection()
        }

        btnLogout.setOnClickListener {
            logout()
        }
        btnCatalog.setOnClickListener {
            showCatalogSection()
        }

        btnPlayer.setOnClickListener {
            showPlayerSection()
        }

        btnAppearance.setOnClickListener {
            showTemporarySection("Apariencia")
        }

        btnDiagnostics.setOnClickListener {
            showDiagnosticsSection()
        }

        btnRunDiagnostics.setOnClickListener {
            runDiagnostics()
        }

        btnResetProgress.setOnClickListener {
            confirmResetPlaybackProgress()
        }

        btnInformation.setOnClickListener {
            showTemporarySection("Información")
        }

        btnCatalogRefresh.setOnClickListener {
            refreshCatalogNow()
        }

        btnResetData.setOnClickListener {
            confirmResetData()
        }
    }

    /**
     * Each of the five section functions makes exactly one panel VISIBLE and hides the rest.
     * Adding a new panel means updating all five so that two panels never show at once.
     */
    private fun showAccountSection() {
        settingsWelcomePanel.visibility = View.GONE
        catalogPanel.visibility = View.GONE
        accountPanel.visibility = View.VISIBLE
        diagnosticsPanel.visibility = View.GONE
        playerPanel.visibility = View.GONE
        tvSettingsSubtitle.text = "Información de la cuenta"

        loadAccountInformation()

        // Focus is requested immediately here, whereas the other sections post the request.
        btnLogout.requestFocus()
    }

    private fun loadAccountInformation() {
        // Without a stored session the account texts keep whatever they already showed.
        val session = sessionManager.getSession() ?: return

        tvAccountStatus.text = session.status

        // Only the first three characters of the user name are shown
        val maskedUsername = session.username.take(3) + "********"
        // The mask is always eight asterisks, so a two-letter name shows both letters plus eight
        // asterisks and the real length is not revealed.
        tvAccountUser.text = maskedUsername

        // The expiration is parsed as a number of seconds. A null or non-numeric value leaves both
        // the expiration and remaining-days views unchanged.
        val expirationSeconds = session.expirationDate?.toLongOrNull()

        if (expirationSeconds != null) {
            // Multiplied by 1000 because Date takes milliseconds.
            val expirationDate = Date(expirationSeconds * 1000)
            val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

            tvAccountExpiration.text = dateFormat.format(expirationDate)

            val millisecondsRemaining = expirationDate.time - System.currentTimeMillis()
            // toDays truncates toward zero. For example, 36 hours left gives 1 day, while 20 hours
            // left gives 0 and therefore shows the expired text.
            val daysRemaining = TimeUnit.MILLISECONDS.toDays(millisecondsRemaining)

            tvAccountRemaining.text = if (daysRemaining > 0) {
                "$daysRemaining días"
            } else {
                "Cuenta vencida"
            }
        }
    }

    /**
     * Clears the stored session first so LoginActivity starts without one. NEW_TASK together with
     * CLEAR_TASK removes every activity in the task, so Back cannot return to this screen, and
     * finish ends this instance.
     */
    private fun logout() {
        sessionManager.clearSession()

        val intent = Intent(
            this,
            LoginActivity::class.java
        ).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        startActivity(intent)
        finish()
    }

    private fun showCatalogSection() {
        settingsWelcomePanel.visibility = View.GONE
        catalogPanel.visibility = View.VISIBLE
        accountPanel.visibility = View.GONE
        diagnosticsPanel.visibility = View.GONE
        playerPanel.visibility = View.GONE

        tvSettingsSubtitle.text = "Estado y mantenimiento del catálogo local"

        loadCatalogInformation()

        // Posting defers the focus request to a later main-thread message, after the panel that
        // just became visible has been laid out.
        btnCatalogRefresh.post {
            btnCatalogRefresh.requestFocus()
        }
    }

    private fun showDiagnosticsSection() {
        settingsWelcomePanel.visibility = View.GONE
        accountPanel.visibility = View.GONE
        catalogPanel.visibility = View.GONE
        diagnosticsPanel.visibility = View.VISIBLE
        playerPanel.visibility = View.GONE

        tvSettingsSubtitle.text =
            "Estado de conexión, catálogo y dispositivo"

        // Device details are refreshed and old results reset to pending each time the section
        // opens, so results from an earlier run are never left on screen.
        loadDeviceInformation()
        resetDiagnosticResults()

        btnRunDiagnostics.post {
            btnRunDiagnostics.requestFocus()
        }
    }

    /**
     * Capitalizes only the first character, so a lowercase manufacturer string gets an uppercase
     * initial. A blank model falls back to a generic TV name.
     */
    private fun loadDeviceInformation() {
        val manufacturer = Build.MANUFACTURER
            .trim()
            .replaceFirstChar { it.uppercase() }

        val model = Build.MODEL
            .trim()
            .ifBlank { "Dispositivo Android TV" }

        tvDiagnosticsDevice.text = "$manufacturer $model"

        tvDiagnosticsAndroid.text =
            "Android ${Build.VERSION.RELEASE} · API ${Build.VERSION.SDK_INT}"

        // This is fixed text and is not read from the installed package.
        tvDiagnosticsAppVersion.text = "IxriVik 2.7"
    }
    private fun resetDiagnosticResults() {
        tvDiagnosticsStatus.text = "Presiona EJECUTAR DIAGNÓSTICO"

        tvDiagnosticsInternet.text = "Pendiente"
        tvDiagnosticsServer.text = "Pendiente"
        tvDiagnosticsResponseTime.text = "Pendiente"
        tvDiagnosticsDatabase.text = "Pendiente"
        tvDiagnosticsCatalog.text = "Pendiente"
    }

    /**
     * Disabling the button prevents a second run from overlapping the first. The placeholders show
     * at once, the checks run on IO, and the result is applied on the main thread before the
     * button is re-enabled. If the activity is destroyed first, lifecycleScope cancels the
     * coroutine and no views are touched.
     */
    private fun runDiagnostics() {
        btnRunDiagnostics.isEnabled = false

        tvDiagnosticsStatus.text = "Ejecutando diagnóstico..."
        tvDiagnosticsInternet.text = "Comprobando..."
        tvDiagnosticsServer.text = "Comprobando..."
        tvDiagnosticsResponseTime.text = "Midiendo..."
        tvDiagnosticsDatabase.text = "Verificando..."
        tvDiagnosticsCatalog.text = "Verificando..."

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runDiagnosticsResult()
            }

            displayDiagnosticResult(result)

            btnRunDiagnostics.isEnabled = true
        }
    }

    /**
     * Gathers all diagnostic facts in one pass. The server is contacted only when a validated
     * network exists and a URL is known; otherwise it counts as unavailable with no time. Any
     * exception from the count query becomes null instead of failing the whole diagnostic.
     */
    internal suspend fun performDiagnostics(): DiagnosticResult {
        val internetAvailable = hasInternetConnection()

        val serverDiagnostic = if (internetAvailable && serverUrl.isNotBlank()) {
            checkServerAvailability()
        } else {
            ServerDiagnostic(available = false, responseTimeMs = null)
        }

        val catalogCounts = try {
            catalogRepository.getCatalogCounts()
        } catch (_: Exception) {
            null
        }

        val databaseFile = getDatabasePath(DATABASE_NAME)

        // The database counts as available only if its file exists, is not empty, and the count
        // query succeeded. An empty file or a failed query each mark it unavailable.
        val databaseAvailable =
            databaseFile.exists() &&
                    databaseFile.length() > 0L &&
                    catalogCounts != null

        return DiagnosticResult(
            internetAvailable = internetAvailable,
            serverAvailable = serverDiagnostic.available,
            responseTimeMs = serverDiagnostic.responseTimeMs,
            databaseAvailable = databaseAvailable,
            catalogCounts = catalogCounts
        )
    }

    /**
     * Requires both INTERNET and VALIDATED. For example, a connected network whose internet access
     * the system has not validated is reported as no connection.
     */
    private fun hasInternetConnection(): Boolean {
        val connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        val activeNetwork = connectivityManager.activeNetwork
            ?: return false

        val capabilities =
            connectivityManager.getNetworkCapabilities(activeNetwork)
                ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * The timer starts before the connection opens and stops once the status code is read. The
     * time therefore includes connecting, any followed redirects and reading the response line.
     * Connect and read each have their own 5,000 ms limit.
     */
    private fun checkServerAvailability(): ServerDiagnostic {
        var connection: HttpURLConnection? = null

        return try {
            val startTime = SystemClock.elapsedRealtime()

            connection = (URL(serverUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = SERVER_TIMEOUT_MS
                readTimeout = SERVER_TIMEOUT_MS
                instanceFollowRedirects = true
                useCaches = false
            }

            connection.connect()

            val statusCode = connection.responseCode

            val elapsed = SystemClock.elapsedRealtime() - startTime

            // Any response below 500 means the server is reachable
            val available = statusCode in 200..499

            ServerDiagnostic(
                available = available,
                responseTimeMs = if (available) elapsed else null
            )
        } catch (_: Exception) {
            // A malformed URL, a timeout or an I/O error all end up here as unavailable. The
            // finally block still disconnects any connection that was opened.
            ServerDiagnostic(
                available = false,
                responseTimeMs = null
            )
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Translates each flag into a label. The database line reads the file size again at display
     * time instead of taking it from the result.
     */
    private fun displayDiagnosticResult(result: DiagnosticResult) {
        tvDiagnosticsInternet.text =
            if (result.internetAvailable) {
                "Conectado"
            } else {
                "Sin conexión"
            }

        tvDiagnosticsServer.text =
            if (result.serverAvailable) {
                "Disponible"
            } else {
                "Sin respuesta"
            }

        tvDiagnosticsResponseTime.text =
            result.responseTimeMs?.let {
                "${it} ms"
            } ?: "No disponible"

        tvDiagnosticsDatabase.text =
            if (result.databaseAvailable) {
                "Correcta · ${getDatabaseSizeText()}"
            } else {
                "No disponible"
            }

        val counts = result.catalogCounts

        tvDiagnosticsCatalog.text =
            if (counts != null) {
                // For example, with counts of 12345 total, 200 live, 10000 movies and 2145 series
                // in an English locale, this gives "12,345 elementos · 200 TV · 10,000 películas ·
                // 2,145 series".
                buildString {
                    append(formatCount(counts.total))
                    append(" elementos")
                    append(" · ")
                    append(formatCount(counts.live))
                    append(" TV")
                    append(" · ")
                    append(formatCount(counts.movies))
                    append(" películas")
                    append(" · ")
                    append(formatCount(counts.series))
                    append(" series")
                }
            } else {
                "No se pudo consultar"
            }

        // All four checks must pass and the catalog must be non-empty. For example, working
        // internet, server and database with an empty catalog still yields the "requires review"
        // status and toast.
        val allSystemsWorking =
            result.internetAvailable &&
                    result.serverAvailable &&
                    result.databaseAvailable &&
                    counts != null &&
                    !counts.isEmpty

        tvDiagnosticsStatus.text =
            if (allSystemsWorking) {
                "Todo funciona correctamente"
            } else {
                "Se detectaron elementos que requieren revisión"
            }

        Toast.makeText(
            this,
            if (allSystemsWorking) {
                "Diagnóstico completado correctamente"
            } else {
                "Diagnóstico completado con observaciones"
            },
            Toast.LENGTH_SHORT
        ).show()
    }


    /**
     * Loads no data; it only shows the panel that holds the progress reset button.
     */
    private fun showPlayerSection() {
        settingsWelcomePanel.visibility = View.GONE
        accountPanel.visibility = View.GONE
        catalogPanel.visibility = View.GONE
        diagnosticsPanel.visibility = View.GONE
        playerPanel.visibility = View.VISIBLE

        tvSettingsSubtitle.text =
            "Gestión del progreso de reproducción"

        btnResetProgress.post {
            btnResetProgress.requestFocus()
        }
    }

    /**
     * Nothing is deleted until the positive button is pressed. The null negative listener just
     * dismisses the dialog.
     */
    private fun confirmResetPlaybackProgress() {
        AlertDialog.Builder(this)
            .setTitle("Restablecer progreso")
            .setMessage(
                "Se eliminarán:\n\n" +
                        "• Continuar viendo\n" +
                        "• Recientes\n" +
                        "• Posiciones guardadas de películas\n" +
                        "• Posiciones guardadas de episodios\n\n" +
                        "Los favoritos, el catálogo y la cuenta permanecerán intactos.\n\n" +
                        "¿Deseas continuar?"
            )
            .setNegativeButton(
                "CANCELAR",
                null
            )
            .setPositiveButton(
                "RESTABLECER"
            ) { _, _ ->
                resetPlaybackProgress()
            }
            .show()
    }

    /**
     * The button stays disabled until clearPlaybackProgress returns on IO. The confirmation toast
     * appears only after that, on the main thread.
     */
    private fun resetPlaybackProgress() {
        btnResetProgress.isEnabled = false

        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                clearPlaybackProgress()
            }

            btnResetProgress.isEnabled = true

            Toast.makeText(
                this@SettingsActivity,
                "Progreso de reproducción eliminado",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Falls back to the welcome panel, shows the section name as the subtitle, and displays a
     * toast.
     */
    private fun showTemporarySection(sectionName: String) {
        settingsWelcomePanel.visibility = View.VISIBLE
        catalogPanel.visibility = View.GONE
        accountPanel.visibility = View.GONE
        diagnosticsPanel.visibility = View.GONE
        playerPanel.visibility = View.GONE

        tvSettingsSubtitle.text = sectionName

        Toast.makeText(
            this,
            "$sectionName estará disponible próximamente",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Can run again while an earlier load is still pending. Each call launches its own coroutine,
     * and each one overwrites the same views when it finishes.
     */
    private fun loadCatalogInformation() {
        tvCatalogStatus.text = "Consultando base local..."

        lifecycleScope.launch {
            val info = withContext(Dispatchers.IO) {
                loadCatalogDisplayInfo()
            }

            val counts = info.counts

            tvCatalogLiveCount.text = formatCount(counts.live)
            tvCatalogMovieCount.text = formatCount(info.visibleMovies)

            tvCatalogSeriesCount.text = formatCount(counts.series)

            tvCatalogTotalCount.text = formatCount(counts.total)

            // Read on the main thread after the IO step, so it reflects the sync manager's value
            // at display time.
            tvCatalogLastUpdate.text =
                formatLastUpdate(catalogSyncManager.lastSuccessfulSync)

            tvCatalogDatabaseSize.text =
                getDatabaseSizeText()

            // isComplete is checked before isEmpty. Counts that are neither complete nor empty
            // show "Catálogo incompleto".
            tvCatalogStatus.text = when {
                counts.isComplete -> "Catálogo completo y disponible"
                counts.isEmpty -> "No hay catálogo almacenado"
                else -> "Catálogo incompleto"
            }
        }
    }

    /**
     * All three connection values must be present, or it stops with a toast before any work
     * starts. Both catalog buttons are disabled, so a data reset cannot start from this panel
     * during a sync.
     */
    private fun refreshCatalogNow() {
        if (username.isBlank() || password.isBlank() || serverUrl.isBlank()) {
            Toast.makeText(
                this,
                "No se encontraron los datos de conexión",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        setCatalogButtonsEnabled(false)

        tvCatalogStatus.text = "Actualizando catálogo..."

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                syncCatalogResult()
            }

            // The buttons are re-enabled before the result is handled, so they come back on every
            // outcome, including Error.
            setCatalogButtonsEnabled(true)

            when (result) {
                is CatalogSyncManager.SyncResult.Success -> {
                    tvCatalogStatus.text = "Catálogo actualizado correctamente"

                    Toast.makeText(
                        this@SettingsActivity,
                        "Catálogo actualizado",
                        Toast.LENGTH_SHORT
                    ).show()

                    // The reload replaces the success status with loadCatalogInformation's own
                    // status once the counts arrive.
                    loadCatalogInformation()
                }

                is CatalogSyncManager.SyncResult.UsingCache -> {
                    tvCatalogStatus.text = "Usando catálogo local"
                    loadCatalogInformation()
                }

                is CatalogSyncManager.SyncResult.CacheFallback -> {
                    tvCatalogStatus.text = "No se pudo actualizar; se conserva la caché"

                    Toast.makeText(
                        this@SettingsActivity,
                        result.message,
                        Toast.LENGTH_LONG
                    ).show()

                    loadCatalogInformation()
                }

                is CatalogSyncManager.SyncResult.Error -> {
                    // Unlike the other outcomes, Error does not reload, so this status stays and
                    // the panel keeps the counts shown before the refresh.
                    tvCatalogStatus.text = "Error al actualizar el catálogo"

                    Toast.makeText(
                        this@SettingsActivity,
                        result.message,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Nothing is removed unless RESTABLECER is chosen. Cancelling only dismisses the dialog.
     */
    private fun confirmResetData() {
        AlertDialog.Builder(this)
            .setTitle("Restablecer datos personales")
            .setMessage(
                "Se eliminarán:\n\n" +
                        "• Favoritos\n" +
                        "• Continuar viendo\n" +
                        "• Recientes\n\n" +
                        "La cuenta y el catálogo descargado permanecerán intactos.\n\n" +
                        "¿Deseas continuar?"
            )
            .setNegativeButton("CANCELAR", null)
            .setPositiveButton("RESTABLECER") { _, _ ->
                resetUserData()
            }
            .show()
    }

    /**
     * Disables only its own button while clearUserData runs on IO, then re-enables it and confirms
     * with a long toast.
     */
    private fun resetUserData() {
        btnResetData.isEnabled = false

        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                clearUserData()
            }

            btnResetData.isEnabled = true

            Toast.makeText(
                this@SettingsActivity,
                "Favoritos, recientes y continuar viendo fueron eliminados",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Both catalog-panel actions are switched together so one cannot start while the other is
     * blocked.
     */
    private fun setCatalogButtonsEnabled(enabled: Boolean) {
        btnCatalogRefresh.isEnabled = enabled
        btnResetData.isEnabled = enabled
    }

    /**
     * Uses the default locale's grouping. For example, 1234567 becomes "1,234,567" in an English
     * locale and "1.234.567" in a Spanish one.
     */
    private fun formatCount(value: Int): String {
        return String.format(Locale.getDefault(), "%,d", value)
    }

    /**
     * Zero or negative means no successful sync and shows "Nunca". Any other value is read as
     * epoch milliseconds. The pattern puts two spaces between the date and the time.
     */
    private fun formatLastUpdate(timestamp: Long): String {
        if (timestamp <= 0L) return "Nunca"

        val formatter = SimpleDateFormat("dd/MM/yyyy  HH:mm", Locale.getDefault())

        return formatter.format(Date(timestamp))
    }

    /**
     * A missing file reports "0 B" without formatting. Otherwise the byte length is formatted by
     * the platform Formatter for the current locale.
     */
    private fun getDatabaseSizeText(): String {
        val file = getDatabasePath(DATABASE_NAME)

        if (!file.exists()) return "0 B"

        return Formatter.formatFileSize(this, file.length())
    }

    /**
     * Posted so the focus request runs after the first layout pass of the newly set content.
     */
    private fun configureInitialFocus() {
        btnAccount.post {
            btnAccount.requestFocus()
        }
    }

    /**
     * responseTimeMs is null whenever the server was skipped or unreachable. catalogCounts is null
     * when the count query threw.
     */
    internal data class DiagnosticResult(
        val internetAvailable: Boolean,
        val serverAvailable: Boolean,
        val responseTimeMs: Long?,
        val databaseAvailable: Boolean,
        val catalogCounts: CatalogRepository.CatalogCounts?
    )

    /**
     * Carries only what checkServerAvailability learns. performDiagnostics copies both values into
     * DiagnosticResult.
     */
    private data class ServerDiagnostic(
        val available: Boolean,
        val responseTimeMs: Long?
    )

    companion object {
        /**
         * getDatabasePath resolves this name inside the app's database directory, so the size and
         * existence checks depend on it matching the database's actual file name.
         */
        private const val DATABASE_NAME = "ixrivik_database"
        /**
         * Applied separately as the connect timeout and the read timeout.
         */
        private const val SERVER_TIMEOUT_MS = 5_000
    }
}
