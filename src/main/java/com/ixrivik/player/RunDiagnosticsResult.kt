/*
 * Suspending wrapper that returns the result of performDiagnostics unchanged.
 */
package com.ixrivik.player

internal suspend fun SettingsActivity.runDiagnosticsResult(): SettingsActivity.DiagnosticResult {
    return performDiagnostics()
}
