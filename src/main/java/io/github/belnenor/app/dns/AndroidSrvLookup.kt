/*
 * On API levels below 29, install returns without touching GtsDns.platformLookup. Otherwise each
 * lookup makes up to two blocking queries on the caller's thread.
 */
package io.github.belnenor.app.dns

import android.content.Context
import android.net.ConnectivityManager
import android.net.DnsResolver
import android.os.Build
import io.github.belnenor.protocol.GtsDns
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The platform fallback of [GtsDns]: SRV `_gts._udp.<domain>`, then `_ts3._udp.<domain>`, asked
 * through Android's own resolver on the active network (API 29+; an empty list below, or on failure).
 */
object AndroidSrvLookup {
    private const val TYPE_SRV = 33
    private const val TIMEOUT_SECONDS = 5L

    fun install(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        val connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)
        GtsDns.platformLookup = { domain ->
            query(connectivity, "_gts._udp.$domain").ifEmpty { query(connectivity, "_ts3._udp.$domain") }
        }
    }

    private fun query(connectivity: ConnectivityManager?, name: String): List<InetSocketAddress> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        var answer: ByteArray? = null
        val done = CountDownLatch(1)
        // With Runnable::run as the executor, callbacks run on whatever thread delivers them, and
        // the latch hands the result back.
        DnsResolver.getInstance().rawQuery(
            connectivity?.activeNetwork, name, DnsResolver.CLASS_IN, TYPE_SRV, DnsResolver.FLAG_EMPTY,
            Runnable::run, null,
            object : DnsResolver.Callback<ByteArray> {
                override fun onAnswer(response: ByteArray, rcode: Int) {
                    // The reply is kept whatever its rcode, and parsing decides what it yields.
                    answer = response
                    done.countDown()
                }

                override fun onError(error: DnsResolver.DnsException) = done.countDown()
            },
        )
        // Waits at most five seconds. A timeout or error leaves answer null, which gives an empty
        // list.
        done.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        return answer?.let(GtsDns::parseSrvResponse).orEmpty()
    }
}
