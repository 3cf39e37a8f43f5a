package io.github.belnenor.app.protocol

/**
 * Login session together with the signed `data` payload.
 *
 * @property rawData signed payload string
 */
data class ForumSessionData(
    val authKey: String,
    val rawData: String,
    val sign: String,
    val userId: Int?,
    val username: String?,
    val serverTime: Long = System.currentTimeMillis(),
    val sessionTimeout: Long = 3600_000L
) {
    fun dataJson(): String = rawData

    fun dataSign(): String = sign
}
