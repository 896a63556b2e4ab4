/*
 * Shows a grid catalog of VOD or live streams for the credentials passed in the launching intent,
 * and opens PlayerActivity for a tapped item. onCreate reads the server from ServerManager, builds
 * the grid and an adapter whose click callback builds the stream URL, then calls loadCatalogData.
 * That method fetches the list on the IO dispatcher and hands it to the adapter on the main
 * thread. serverUrl is shared by both paths, so it must be set before either runs.
 */
package com.ixrivik.player

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.player.models.Movie
import com.ixrivik.player.network.RetrofitClient
import com.ixrivik.player.server.ServerManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the intent extras USERNAME, PASSWORD, UUID and TYPE.
 */
class CatalogActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    /**
     * Assigned in onCreate before loading starts; the coroutine touches it only on the main
     * thread.
     */
    lateinit var movieAdapter: MovieAdapter
    private val SPAN_COUNT = 5 
    private val TAG = "IXRIVIK"
    
    /**
     * Concatenated directly with path segments, so it is expected to end with a slash.
     */
    private lateinit var serverUrl: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog)

        // Obtenemos el servidor dinámico
        serverUrl = ServerManager.getServer(applicationContext)
        android.util.Log.d("IXRIVIK_SERVER", "CatalogActivity usando servidor: $serverUrl")

        recyclerView = findViewById(R.id.recyclerViewCatalog)
        recyclerView.layoutManager = GridLayoutManager(this, SPAN_COUNT)

        val user = intent.getStringExtra("USERNAME") ?: ""
        val pass = intent.getStringExtra("PASSWORD") ?: ""
        // Any TYPE other than "LIVE", including a missing one, is treated as VOD.
        val cType = intent.getStringExtra("TYPE") ?: "VOD"
        
        movieAdapter = MovieAdapter(
            { movie: Movie ->
                // URL del stream según el tipo de catálogo
                val streamUrl = if (cType == "LIVE") {
                    "${serverUrl}live/$user/$pass/${movie.streamId}.m3u8"
                } else {
                    // A null extension falls back to mp4, so the VOD case above gives
                    // "S/movie/u/p/42.mp4".
                    val ext = movie.containerExtension ?: "mp4"
                    "${serverUrl}movie/$user/$pass/${movie.streamId}.$ext"
                }
                // La URL lleva las credenciales, no se registra completa
                android.util.Log.d(TAG, "Abriendo PlayerActivity con stream: ${movie.streamId}")
                val intent = Intent(this, PlayerActivity::class.java).apply {
                    putExtra("STREAM_URL", streamUrl)
                    // The title shown falls back from name to title, then to a fixed label.
                    putExtra("CHANNEL_NAME", movie.name ?: movie.title ?: "Reproduciendo")
                }
                startActivity(intent)
            },
            { _: Movie -> }
        )

        recyclerView.adapter = movieAdapter
        // Runs after the adapter is attached, because a successful result calls
        // movieAdapter.updateList.
        loadCatalogData()
    }

    private fun loadCatalogData() {
        val user = intent.getStringExtra("USERNAME") ?: ""
        val pass = intent.getStringExtra("PASSWORD") ?: ""
        val deviceId = intent.getStringExtra("UUID") ?: ""
        val type = intent.getStringExtra("TYPE") ?: "VOD"

        // Empty credentials stop here, before any request, and the grid stays empty.
        if (user.isEmpty() || pass.isEmpty()) {
            Log.w(TAG, "Credenciales no válidas o vacías introducidas.")
            Toast.makeText(this, "Credenciales no válidas", Toast.LENGTH_SHORT).show()
            return
        }

        Log.d(TAG, "Iniciando petición HTTP ($type) para el usuario: $user")

        // lifecycleScope ties the request to the activity, so the request is cancelled when the
        // activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Le pasamos nuestro serverUrl dinámico a Retrofit
                val api = RetrofitClient.getApiService(serverUrl)
                val response = if (type == "LIVE") {
                    api.getLiveStreams(user, pass, deviceId)
                } else {
                    api.getVodStreams(user, pass, deviceId)
                }

                if (response.isSuccessful) {
                    // A successful response with a null body is handled as an empty catalog.
                    val catalogList = response.body() ?: emptyList()
                    
                    if (catalogList.isNotEmpty()) {
                        // Se muestran como máximo 100 elementos
                        val shownList = catalogList.take(100)
                        
                        Log.d(TAG, "Éxito API. Total: ${catalogList.size} | Renderizando: ${shownList.size}")
                        // Adapter updates and toasts touch the UI, so they switch to the main
                        // thread.
                        withContext(Dispatchers.Main) {
                            movieAdapter.updateList(shownList)
                            Toast.makeText(this@CatalogActivity, "Mostrando ${shownList.size} de ${catalogList.size} elementos", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Log.w(TAG, "La respuesta fue exitosa pero la lista llegó vacía.")
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@CatalogActivity, "No se encontraron elementos en este catálogo", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    val errCode = response.code()
                    // The error body is read here on the IO thread. A missing body falls back to a
                    // fixed text.
                    val errMsg = response.errorBody()?.string() ?: "Error desconocido"
                    Log.e(TAG, "Error HTTP $errCode | Detalle: $errMsg")
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@CatalogActivity, "Error al obtener catálogo: HTTP $errCode", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Any network or parsing exception lands here, and the user sees its message in a
                // long toast.
                Log.e(TAG, "Excepción durante la llamada a la API: ${e.message}", e)
                val errorMessage = e.message ?: "Error desconocido"
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@CatalogActivity, "Error de red: $errorMessage", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
