/*
 * Gson targets for the account reply. A missing user_info leaves userInfo null, and absent keys
 * inside it keep the listed defaults.
 */
package com.ixrivik.player.models

import com.google.gson.annotations.SerializedName

/** The account-info answer of player_api.php (no action). */
data class LoginResponse(
    @SerializedName("user_info") val userInfo: UserInfo? = null
)

data class UserInfo(
    @SerializedName("auth") val auth: Int = 0,
    @SerializedName("status") val status: String = "",
    @SerializedName("exp_date") val expDate: String? = null
)
