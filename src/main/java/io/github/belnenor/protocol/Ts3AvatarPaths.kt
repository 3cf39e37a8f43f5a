package io.github.belnenor.protocol

import java.security.MessageDigest
import java.util.Base64

/** TS3 file-transfer paths for client avatars. */
object Ts3AvatarPaths {

    fun hasAvatar(avatarFlag: String?): Boolean = !avatarFlag.isNullOrBlank()

    /**
     * Candidate avatar paths: `avatar_` + the trimmed [avatarFlag] value first,
     * then `avatar_` + [base64Sha1] of the client unique identifier.
     */
    fun remotePaths(
        avatarFlag: String?,
        uniqueIdentifier: String? = null,
    ): List<String> {
        val paths = linkedSetOf<String>()
        avatarFlag?.trim()?.takeIf { it.isNotEmpty() }?.let { paths += "/avatar_$it" }
        uniqueIdentifier?.trim()?.takeIf { it.isNotEmpty() }?.let { uid ->
            runCatching { base64Sha1(uid) }.getOrNull()?.let { sha -> paths += "/avatar_$sha" }
        }
        return paths.toList()
    }

    fun base64Sha1(uniqueIdentifier: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(
            uniqueIdentifier.toByteArray(Charsets.UTF_8),
        )
        return Base64.getEncoder().encodeToString(digest)
    }
}
