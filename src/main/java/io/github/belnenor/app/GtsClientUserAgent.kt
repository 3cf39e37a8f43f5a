package io.github.belnenor.app

/** User-Agent value sent by this client. */
internal object GtsClientUserAgent {
    /**
     * Built from the compiled-in name, e.g. "GreenTeaClient-Android/2.9.9", not the installed one.
     */
    val value: String = "GreenTeaClient-Android/${AppVersion.name}"
}
