/*
 * Classifies a poster URL as VALID, MISSING or BROKEN_LOOKING through a chain of checks in
 * validate, where the first failing check returns a Result with the trimmed URL and a Spanish
 * reason; isUsable reduces that to true only for VALID.
 */
package com.ixrivik.player.utils

object PosterUrlValidator {

    fun isUsable(url: String?): Boolean = validate(url).isUsable

    fun validate(url: String?): Result {
        // Trimming before the blank test makes whitespace-only input MISSING with a null
        // normalizedUrl.
        val normalized = url?.trim()?.takeIf { it.isNotBlank() }
            ?: return Result(Status.MISSING, null, "URL vacía o inexistente")

        if (!normalized.startsWith("http://", ignoreCase = true) &&
            !normalized.startsWith("https://", ignoreCase = true)
        ) {
            return Result(Status.BROKEN_LOOKING, normalized, "La URL no utiliza HTTP/HTTPS")
        }

        // Reached only after the scheme check passed, so this catches a scheme with nothing after
        // it.
        if (normalized.equals("http://", ignoreCase = true) ||
            normalized.equals("https://", ignoreCase = true)
        ) {
            return Result(Status.BROKEN_LOOKING, normalized, "La URL no contiene host ni recurso")
        }

        if (normalized.looksLikeIncompleteTmdbUrl()) {
            return Result(
                Status.BROKEN_LOOKING,
                normalized,
                "URL de TMDB incompleta: falta la ruta real de la imagen"
            )
        }

        if (normalized.looksLikeBareHost()) {
            return Result(Status.BROKEN_LOOKING, normalized, "La URL apunta solo al host y no a una imagen")
        }

        return Result(Status.VALID, normalized, "La URL parece válida")
    }

    private fun String.looksLikeIncompleteTmdbUrl(): Boolean {
        val cleaned = substringBefore('?')
            .substringBefore('#')
            .trimEnd(*charArrayOf())
            .lowercase()

        if ("" !in cleaned) return false

        val afterTmdbPath = cleaned.substringAfter("", "")
        return afterTmdbPath.isBlank() || afterTmdbPath.split(*charArrayOf()).filter { it.isNotBlank() }.size < 2
    }

    private fun String.looksLikeBareHost(): Boolean {
        val cleaned = substringBefore('?')
            .substringBefore('#')
            .trimEnd(*charArrayOf())
            .lowercase()
            .removePrefix("https://")
            .removePrefix("http://")

        return '/' !in cleaned
    }

    data class Result(
        val status: Status,
        val normalizedUrl: String?,
        val reason: String
    ) {
        /**
         * Computed from status on each access.
         */
        val isUsable: Boolean get() = status == Status.VALID
    }

    enum class Status {
        VALID,
        MISSING,
        BROKEN_LOOKING
    }
}
