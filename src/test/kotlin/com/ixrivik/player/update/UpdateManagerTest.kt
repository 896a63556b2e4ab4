package com.ixrivik.player.update

import android.content.Intent
import android.provider.Settings
import com.ixrivik.player.BuildConfig
import com.ixrivik.player.stubs.UpdateStub
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own manager on the stub's
     * fixed URL; a later start() changes only what that URL answers.
     */
    private val manager = UpdateManager(app, UpdateStub.INFO_URL)
    private val installed = BuildConfig.VERSION_CODE

    @After fun stopServer() = UpdateStub.stop()

    @Test fun downloadsANewerVersionAndHandsItToTheInstaller() = runBlocking {
        UpdateStub.start(latest = installed + 1)
        val check = manager.checkForUpdate() as UpdateManager.CheckResult.UpdateAvailable
        assertFalse(check.required)
        // UpdateStub names version code c as 2.(c − 11), so this holds only while installed + 1 is
        // 19, that is while VERSION_CODE is 18: 19 − 11 = 8 gives "2.8".
        assertEquals("2.8", check.info.latestVersionName)

        val file = (manager.downloadUpdate(check.info) as UpdateManager.DownloadResult.Success).file
        assertEquals(File(app.cacheDir, "updates"), file.parentFile)
        assertArrayEquals(UpdateStub.apk, file.readBytes())

        val install = manager.createInstallIntent(file)
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertEquals("${app.packageName}.fileprovider", install.data!!.authority)
        assertArrayEquals(UpdateStub.apk, app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // The test expects false while Robolectric's package manager has not granted install
        // requests; the shadow call on the next line grants it.
        assertFalse(manager.canInstallPackages())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(manager.canInstallPackages())
        val settings = manager.createUnknownSourcesIntent()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The package name is written out, so it must match the application id the tests run
        // under.
        assertEquals("package:com.ixrivik.player", settings.dataString)
    }

    @Test fun requiredWhenMandatoryOrBelowTheMinimum() = runBlocking {
        UpdateStub.start(latest = installed + 1, mandatory = true)
        assertTrue((manager.checkForUpdate() as UpdateManager.CheckResult.UpdateAvailable).required)
        // Here the update itself is optional, but the installed code is one below the minimum, so
        // the test expects the minimum alone to make it required.
        UpdateStub.start(latest = installed + 2, minimum = installed + 1)
        assertTrue((manager.checkForUpdate() as UpdateManager.CheckResult.UpdateAvailable).required)
    }

    @Test fun upToDateOnTheSameOrANewerVersion() = runBlocking {
        UpdateStub.start(latest = installed)
        assertEquals(UpdateManager.CheckResult.UpToDate, manager.checkForUpdate())
        UpdateStub.start(latest = installed - 1)
        assertEquals(UpdateManager.CheckResult.UpToDate, manager.checkForUpdate())
        // Raising the running package's versionCode makes installed + 1 no newer. The test
        // therefore expects the manager to compare against the package manager's version, not
        // BuildConfig.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = installed + 1L
        UpdateStub.start(latest = installed + 1)
        assertEquals(UpdateManager.CheckResult.UpToDate, manager.checkForUpdate())
    }

    @Test fun badJsonOrServerErrorIsAnError() = runBlocking {
        UpdateStub.start(latest = installed + 1)
        // This must come after start(), which clears fault. The cut-off JSON is sent with status
        // 200, so only parsing fails.
        UpdateStub.fault = MockResponse().setBody("{\"latestVersionCode\": ")
        assertTrue(manager.checkForUpdate() is UpdateManager.CheckResult.Error)
        // The test expects this exact message for HTTP 500, so any change to its wording breaks
        // the test.
        UpdateStub.fault = MockResponse().setResponseCode(500)
        assertEquals(
            UpdateManager.CheckResult.Error("El servidor de actualizaciones respondió con HTTP 500."),
            manager.checkForUpdate()
        )
    }

    @Test fun aChangedByteFailsTheHashCheck() = runBlocking {
        UpdateStub.start(latest = installed + 1)
        val info = (manager.checkForUpdate() as UpdateManager.CheckResult.UpdateAvailable).info
        // This is set after the check, so the JSON keeps the true hash while the APK sent for the
        // download has byte 20 changed.
        UpdateStub.changeByte = true
        assertEquals(
            UpdateManager.DownloadResult.Error("La actualización no superó la verificación de seguridad."),
            manager.downloadUpdate(info)
        )
        // A download that fails the hash check must leave no file at this path in the updates
        // folder.
        assertFalse(File(app.cacheDir, "updates/ixrivik-update.apk").exists())
    }
}
