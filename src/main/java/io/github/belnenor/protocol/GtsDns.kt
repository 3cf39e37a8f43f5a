/*
 * Turns a domain into socket addresses by querying SRV records through dnsjava, trying the GTS
 * service name before the TS3 one on each resolver. configure installs a primary resolver built
 * from the caller's nameservers plus a public fallback resolver. If lookup runs before configure,
 * ensureResolverLocked builds both resolvers from the public list instead. All resolver state is
 * read and written under lock, so lookups run one at a time. Each SRV target is turned into an
 * address by resolveSocketAddress, and when no SRV answer yields addresses, lookup hands the
 * domain to platformLookup if one is set.
 */
package io.github.belnenor.protocol

import java.net.InetSocketAddress
import org.xbill.DNS.Cache
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.Message
import org.xbill.DNS.Record
import org.xbill.DNS.Resolver
import org.xbill.DNS.SRVRecord
import org.xbill.DNS.Section
import org.xbill.DNS.Type

/**
 * Resolves `_gts._udp.<domain>` SRV records before falling back to the regular
 * TeamSpeak `_ts3._udp.<domain>` records used by ordinary TS3 servers.
 *
 * Lookups use dnsjava with sanitized nameservers as the primary resolver and
 * public resolvers as a fallback.
 */
object GtsDns {
    private const val GTS_SRV_PREFIX = "_gts._udp."
    private const val TS3_SRV_PREFIX = "_ts3._udp."
    private val DEFAULT_FALLBACK_NAMESERVERS = listOf(
        "8.8.8.8",
        "1.1.1.1",
        "9.9.9.9",
    )

    @Volatile
    private var configured = false
    private val lock = Any()
    /**
     * Both resolvers are guarded by lock, and activeResolver is also installed as dnsjava's
     * process-wide default.
     */
    private var activeResolver: Resolver? = null
    private var fallbackResolver: Resolver? = null

    /**
     * Fallback used when dnsjava finds no SRV records. Returns the resolved
     * addresses for the domain, or an empty list.
     */
    @Volatile
    var platformLookup: ((domain: String) -> List<InetSocketAddress>)? = null

    fun configure(nameservers: List<String>) {
        synchronized(lock) {
            // sanitizeNameservers already swaps in the public list when every entry is dropped, so
            // ["fe80::1%wlan0"] builds the public servers; the second call only covers a failed
            // construction.
            activeResolver = createResolver(nameservers) ?: createResolver(DEFAULT_FALLBACK_NAMESERVERS)
            fallbackResolver = createResolver(DEFAULT_FALLBACK_NAMESERVERS)
            // Installing the default is best-effort, and any failure is ignored.
            activeResolver?.let { runCatching { Lookup.setDefaultResolver(it) } }
            configured = true
        }
    }

    /** Returns the parsed SRV targets, falling back to [platformLookup]. */
    fun lookup(domain: String): List<InetSocketAddress> {
        // Any exception on the SRV path, including resolver construction, counts as no result.
        val srv = runCatching {
            synchronized(lock) { lookupLocked(domain) }
        }.getOrDefault(emptyList())
        if (srv.isNotEmpty()) return srv
        // dnsjava found nothing — try the platform resolver.
        return runCatching { platformLookup?.invoke(domain) }.getOrNull().orEmpty()
    }

    private fun lookupLocked(domain: String): List<InetSocketAddress> {
        ensureResolverLocked()
        // Try the active resolver first, then the public fallback.
        listOfNotNull(activeResolver, fallbackResolver)
            .distinct()
            .forEach { resolver ->
                val gts = lookupSrv("$GTS_SRV_PREFIX$domain", resolver)
                // A null result (the lookup threw) or an empty GTS result falls through to TS3 on
                // the same resolver before the next resolver is tried.
                if (!gts.isNullOrEmpty()) return gts
                val ts3 = lookupSrv("$TS3_SRV_PREFIX$domain", resolver)
                if (!ts3.isNullOrEmpty()) return ts3
            }
        return emptyList()
    }

    /**
     * Initializes the active dnsjava resolver when nothing called [configure]
     * explicitly.
     */
    private fun ensureResolverLocked() {
        // This repairs state after a configure call whose resolvers came out null; in that case
        // both resolvers are rebuilt from the public list, replacing the caller's servers.
        if (configured && activeResolver != null && fallbackResolver != null) return
        configured = true
        activeResolver = createResolver(DEFAULT_FALLBACK_NAMESERVERS)
        fallbackResolver = createResolver(DEFAULT_FALLBACK_NAMESERVERS)
        activeResolver?.let { runCatching { Lookup.setDefaultResolver(it) } }
    }

    /**
     * Any failure while constructing ExtendedResolver becomes null.
     */
    private fun createResolver(nameservers: List<String>): Resolver? {
        val sanitized = sanitizeNameservers(nameservers)
        return runCatching {
            ExtendedResolver(sanitized.toTypedArray())
        }.getOrNull()
    }

    /**
     * Duplicates and unusable entries are dropped, and an empty result is replaced by the public
     * list so a resolver always gets servers.
     */
    private fun sanitizeNameservers(nameservers: List<String>): List<String> {
        val usable = nameservers
            .mapNotNull { sanitizeNameserver(it) }
            .distinct()
        return usable.ifEmpty { DEFAULT_FALLBACK_NAMESERVERS }
    }

    private fun sanitizeNameserver(raw: String): String? {
        var value = raw.trim()
        if (value.isBlank()) return null
        // Strips an IPv6 zone suffix: "2001:db8::1%eth0" becomes "2001:db8::1", and "fe80::1%eth0"
        // becomes "fe80::1", which the link-local check below then rejects.
        value = value.substringBefore('%').trim()
        if (value.isBlank()) return null
        if (value.startsWith("fe80:", ignoreCase = true)) return null
        return value
    }

    /** Parse a raw SRV response packet. */
    fun parseSrvResponse(wire: ByteArray): List<InetSocketAddress> {
        // Malformed packets and failed target resolution give an empty list or a skipped record
        // rather than an exception.
        return runCatching {
            val message = Message(wire)
            val answers = message.getSectionArray(Section.ANSWER) ?: return emptyList()
            // Answers keep packet order, because unlike lookupSrv this path applies no priority
            // sort.
            answers.filterIsInstance<SRVRecord>().mapNotNull { socketAddressFromSrv(it) }
        }.getOrDefault(emptyList())
    }

    private fun socketAddressFromSrv(record: SRVRecord): InetSocketAddress? {
        // The target is rendered without its final dot, so the root name "." becomes blank and the
        // record is skipped.
        val target = record.target?.toString(true)?.trimEnd('.')?.trim() ?: ""
        if (target.isBlank() || target == ".") return null
        return runCatching {
            resolveSocketAddress(target, record.port)
        }.getOrNull()
    }

    /**
     * Returns null when the lookup throws, including a record that fails the SRVRecord cast, and
     * returns empty when dnsjava finds no records.
     */
    private fun lookupSrv(name: String, resolver: Resolver): List<InetSocketAddress>? {
        return runCatching {
            val lookup = Lookup(name, Type.SRV)
            lookup.setResolver(resolver)
            // A fresh Cache for each lookup stops answers from being reused between calls.
            lookup.setCache(Cache())
            val records = lookup.run() ?: return emptyList()
            if (records.isEmpty()) return emptyList()
            // Records sort ascending by priority, then weight, so (10,5) comes before (10,60),
            // which comes before (20,0); weight only breaks ties.
            records
                .asSequence()
                .filterNotNull()
                .map { it as SRVRecord }
                .filter { it.target != null }
                .sortedWith(compareBy({ it.priority }, { it.weight }))
                .mapNotNull { socketAddressFromSrv(it) }
                .toList()
        }.getOrNull()
    }
}
