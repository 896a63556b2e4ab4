package com.ixrivik.player.update

import com.google.gson.annotations.SerializedName

/**
 * isUpdateRequired doesn't check isUpdateAvailable, so mandatory=true forces an update even when
 * installed matches latest. Example: installed 40, minimum 42, mandatory false gives required.
 */
data class UpdateInfo(
    @SerializedName("latestVersionCode") val latestVersionCode: Int,
    @SerializedName("latestVersionName") val latestVersionName: String,
    @SerializedName("minimumVersionCode") val minimumVersionCode: Int,
    @SerializedName("mandatory") val mandatory: Boolean,
    @SerializedName("apkUrl") val apkUrl: String,
    @SerializedName("sha256") val sha256: String,
    @SerializedName("message") val message: String
) {
    /** Returns true only if the server version code is higher than installed */
    fun isUpdateAvailable(installedVersionCode: Int): Boolean =
        latestVersionCode > installedVersionCode

    /** Determine whether the update should be forced */
    fun isUpdateRequired(installedVersionCode: Int): Boolean =
        mandatory || installedVersionCode < minimumVersionCode
}
