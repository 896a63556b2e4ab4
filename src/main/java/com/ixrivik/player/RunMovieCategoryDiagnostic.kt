/*
 * Compares the category ids referenced by the given movies with the category list from the
 * server's VOD categories endpoint, and only writes the results to Logcat. Ids are trimmed and
 * deduplicated, API categories are indexed by trimmed id, and then it logs a summary, the status
 * of id "244", orphan ids and blank-named categories.
 */
package com.ixrivik.player

import android.util.Log
import com.ixrivik.player.models.Category
import com.ixrivik.player.models.Movie
import com.ixrivik.player.network.RetrofitClient

/**
 * DIAGNÓSTICO SOLO LECTURA: compara categorías usadas por películas contra /get_vod_categories.
 * No altera base de datos, sincronización, UI ni flujo de reproducción.
 *
 * Logs en Logcat con TAG: IXRIVIK_CATEGORY_DIAG
 */
suspend fun MainActivity.runMovieCategoryDiagnostic(movies: List<Movie>) {
    try {
        // Null, blank and whitespace-only ids are dropped, and trimming merges " 12" with "12".
        val categoriasUsadasPeliculas: Set<String> = movies
            .mapNotNull { movie -> movie.categoryId?.trim()?.takeIf { it.isNotBlank() } }
            .toSet()

        val api = RetrofitClient.getApiService(serverUrl)
        val response = api.getVodCategories(username, password)

        // Any failure here logs only the HTTP code and returns before anything else is logged.
        if (!response.isSuccessful || response.body() == null) {
            Log.e("IXRIVIK_CATEGORY_DIAG", "API CATEGORY ERROR | http=${response.code()}")
            return
        }

        val categoriasApi = response.body().orEmpty()
        // associateBy keeps the last category when two share a trimmed id.
        val mapaCategoriasApi: Map<String, Category> = categoriasApi.associateBy { it.categoryId.trim() }

        // Numeric ids sort by value and non-numeric ones go last, so ["abc","12","7"] becomes
        // ["7","12","abc"].
        val huerfanas = categoriasUsadasPeliculas
            .filter { id -> !mapaCategoriasApi.containsKey(id) }
            .sortedBy { id -> id.toIntOrNull() ?: Int.MAX_VALUE }

        val categoriasSinNombre = categoriasApi.filter { it.categoryName.isBlank() }

        Log.e(
            "IXRIVIK_CATEGORY_DIAG",
            "RESUMEN | peliculas=${movies.size} | idsUsados=${categoriasUsadasPeliculas.size} | categoriasApi=${categoriasApi.size} | huerfanas=${huerfanas.size} | nombreVacio=${categoriasSinNombre.size}"
        )

        val cat244EnApi = mapaCategoriasApi["244"]
        val moviesUsando244 = movies.count { it.categoryId?.trim() == "244" }

        if (cat244EnApi == null) {
            Log.e("IXRIVIK_CATEGORY_DIAG", "CATEGORY 244 | API=NO EXISTE | peliculasQueLaUsan=$moviesUsando244")
        } else {
            Log.e("IXRIVIK_CATEGORY_DIAG", "CATEGORY 244 | API=EXISTE | name=${cat244EnApi.categoryName} | peliculasQueLaUsan=$moviesUsando244")
        }

        // Each logged orphan rescans every movie to count its uses.
        huerfanas.take(30).forEachIndexed { index, categoryId ->
            val cantidad = movies.count { it.categoryId?.trim() == categoryId }
            Log.e("IXRIVIK_CATEGORY_DIAG", "HUERFANA ${index + 1} | categoryId=$categoryId | peliculas=$cantidad")
        }

        categoriasSinNombre.take(20).forEachIndexed { index, category ->
            val cantidad = movies.count { it.categoryId?.trim() == category.categoryId.trim() }
            Log.e("IXRIVIK_CATEGORY_DIAG", "NOMBRE VACIO ${index + 1} | categoryId=${category.categoryId} | peliculas=$cantidad")
        }
    } catch (error: Exception) {
        // Exceptions from the request or processing are logged with their stack trace and not
        // passed to the caller.
        Log.e("IXRIVIK_CATEGORY_DIAG", "Error ejecutando diagnóstico de categorías", error)
    }
}
