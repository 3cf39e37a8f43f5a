/*
 * Normalizes channel file paths to a leading slash and no trailing slash, with a blank input
 * becoming "/". join, parent and fileName all work on that form.
 */
package io.github.belnenor.protocol

object ChannelFilePaths {

    fun normalize(path: String): String {
        val trimmed = path.trim().ifBlank { "/" }
        val withLeadingSlash = if (trimmed.startsWith('/')) trimmed else "/$trimmed"
        if (withLeadingSlash == "/") return "/"
        // For example, "docs/" becomes "/docs".
        return withLeadingSlash.trimEnd('/')
    }

    fun join(directory: String, name: String): String {
        // Slashes at the edges of name are removed, so join("/a", "/b/") gives "/a/b".
        val clean = name.trim().trimStart('/').trimEnd('/')
        if (clean.isEmpty()) return normalize(directory)
        val base = normalize(directory)
        return if (base == "/") "/$clean" else "$base/$clean"
    }

    fun parent(path: String): String {
        val normalized = normalize(path)
        if (normalized == "/") return "/"
        val parent = normalized.substringBeforeLast('/')
        return parent.ifEmpty { "/" }
    }

    fun fileName(path: String): String {
        val normalized = normalize(path)
        // The root has no last segment, so the raw input is returned instead.
        return normalized.substringAfterLast('/').ifBlank { path }
    }

    fun isNavigableName(name: String): Boolean {
        val trimmed = name.trim().trimEnd('/')
        return trimmed.isNotEmpty() && trimmed != "." && trimmed != ".."
    }
}
