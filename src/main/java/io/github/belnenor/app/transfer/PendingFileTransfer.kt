/*
 * Holds the saved state of a file transfer and converts it to and from a JSON object. fromJson
 * reads back the same field names that toJson writes, and transferKey builds a key string from a
 * connection and a remote path.
 */
package io.github.belnenor.app.transfer

import org.json.JSONObject

/**
 * A file transfer that is still pending, stored as JSON so it can be picked up again later.
 */
data class PendingFileTransfer(
    val key: String,
    val host: String,
    val port: Int,
    val channelId: Int,
    val remotePath: String,
    val direction: FileTransferDirection,
    val localPath: String,
    val bytesTransferred: Long,
    val totalBytes: Long,
    val updatedAtMs: Long,
) {
    /**
     * Writes every property under its own name, storing direction as its enum constant name so
     * fromJson can restore it with valueOf.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("key", key)
        .put("host", host)
        .put("port", port)
        .put("channelId", channelId)
        .put("remotePath", remotePath)
        .put("direction", direction.name)
        .put("localPath", localPath)
        .put("bytesTransferred", bytesTransferred)
        .put("totalBytes", totalBytes)
        .put("updatedAtMs", updatedAtMs)

    companion object {
        // Host is trimmed and lowercased so padding or case differences give one key, e.g. " Srv
        // ", 9987, 5, "/a.txt" gives "srv:9987:5:/a.txt".
        fun transferKey(
            host: String,
            port: Int,
            channelId: Int,
            remotePath: String,
        ): String = "${host.trim().lowercase()}:$port:$channelId:$remotePath"

        fun fromJson(obj: JSONObject): PendingFileTransfer? {
            val key = obj.optString("key").trim()
            val localPath = obj.optString("localPath").trim()
            // Rejects blank key or localPath; other absent fields fall back to the opt defaults,
            // such as an empty string or 0.
            if (key.isEmpty() || localPath.isEmpty()) return null
            // An absent or unknown direction name makes valueOf throw, and runCatching turns that
            // into a null result.
            val direction = runCatching { FileTransferDirection.valueOf(obj.optString("direction")) }
                .getOrNull() ?: return null
            return PendingFileTransfer(
                key = key,
                host = obj.optString("host"),
                port = obj.optInt("port"),
                channelId = obj.optInt("channelId"),
                remotePath = obj.optString("remotePath"),
                direction = direction,
                localPath = localPath,
                bytesTransferred = obj.optLong("bytesTransferred"),
                totalBytes = obj.optLong("totalBytes"),
                updatedAtMs = obj.optLong("updatedAtMs"),
            )
        }
    }
}
