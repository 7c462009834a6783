/*
 * Stand-in for the node at udp-node.example:9093 that WEBP2P talks to, which can't be had here.
 * A UDP server on 127.0.0.1:9093 that keeps the accounts in memory and speaks the protocol as WEBP2P.kt does:
 * snapshots (128-byte header, then 64-byte transfer records), claims, snapshot requests and transfers signed with
 * Blake3 keyed by the user's key; answers a snapshot, `OK <balance>` or `ERR <text>`.
 * Settings (system properties): node.claimAmount (default 3600), node.claimCooldownSeconds (default 86400).
 * Alone: see README.
 */
package stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import kotlin.concurrent.thread
import org.apache.commons.codec.digest.Blake3

class UdpNodeStandIn(
    private val claimAmount: Long = System.getProperty("node.claimAmount", "3600").toLong(),
    private val claimCooldownSeconds: Long = System.getProperty("node.claimCooldownSeconds", "86400").toLong()
) : AutoCloseable {

    class Account(val peerId: String, val key: ByteArray) {
        var balance = 0L
        var lastClaimSeconds: Long? = null
        val records = mutableListOf<ByteArray>() // 64 bytes each, shared by sender and receiver
    }

    private val random = SecureRandom()
    private val nodeKey = ByteArray(32).also { random.nextBytes(it) }
    private val accounts = HashMap<String, Account>()
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT))

    init {
        thread(isDaemon = true, name = "udp-node") {
            val buffer = ByteArray(1500)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                    val answer = handle(buffer.copyOf(packet.length)) ?: continue
                    socket.send(DatagramPacket(answer, answer.size, packet.socketAddress))
                } catch (e: Exception) {
                    if (!socket.isClosed) println("node: ${e.message}")
                }
            }
        }
    }

    @Synchronized
    fun register(): Account {
        var peerId: String
        do peerId = (1..20).map { '0' + random.nextInt(10) }.joinToString("") while (peerId in accounts)
        val account = Account(peerId, ByteArray(32).also { random.nextBytes(it) })
        accounts[peerId] = account
        println("node: registered $peerId")
        return account
    }

    @Synchronized
    fun snapshot(account: Account): ByteArray {
        val records = account.records.takeLast((1500 - HEADER) / RECORD)
        val out = ByteBuffer.allocate(HEADER + records.size * RECORD).order(ByteOrder.LITTLE_ENDIAN)
        out.put("SNAP".toByteArray()).put(account.peerId.toByteArray()).putLong(account.balance).put(account.key)
        val body = records.fold(ByteArray(0)) { all, record -> all + record }
        out.put(Blake3.hash(body))
        out.put(Blake3.initKeyedHash(nodeKey).update(out.array().copyOf(96)).doFinalize(32))
        return out.put(body).array()
    }

    @Synchronized
    private fun handle(request: ByteArray): ByteArray? {
        if (request.size >= HEADER && String(request, 0, 4) == "SNAP") {
            val peerId = String(request, 4, 20)
            if (request.copyOfRange(4, 24).all { it == 0.toByte() }) return snapshot(register())
            val account = accounts[peerId] ?: return "ERR unknown peer".toByteArray()
            acknowledge(account, request)
            return null
        }
        val type = request[0].toInt()
        if (type !in 1..3 || request.size != if (type == 3) 89 else 53) return null
        val account = accounts[String(request, 1, 20)] ?: return "ERR unknown peer".toByteArray()
        val signature = Blake3.initKeyedHash(account.key).update(request.copyOfRange(1, request.size - 32)).doFinalize(32)
        if (!signature.contentEquals(request.copyOfRange(request.size - 32, request.size))) {
            return "ERR signature failed".toByteArray()
        }
        if (type == 2) return snapshot(account)
        if (type == 1) {
            val now = System.currentTimeMillis() / 1000
            val last = account.lastClaimSeconds
            if (last != null && now - last < claimCooldownSeconds) {
                return "ERR wait ${claimCooldownSeconds - (now - last)}".toByteArray()
            }
            account.lastClaimSeconds = now
            account.balance += claimAmount
            return snapshot(account)
        }
        val to = accounts[String(request, 21, 20)] ?: return "ERR unknown peer".toByteArray()
        val amount = ByteBuffer.wrap(request, 41, 8).order(ByteOrder.LITTLE_ENDIAN).long
        if (amount <= 0 || account.balance < amount) return "ERR insufficient balance".toByteArray()
        account.balance -= amount
        to.balance += amount
        val record = ByteBuffer.allocate(RECORD).order(ByteOrder.LITTLE_ENDIAN)
            .put(request, 1, 48).putInt((System.currentTimeMillis() / 1000).toInt()).put(request, 49, 8)
            .array()
        account.records += record
        to.records += record
        println("node: ${account.peerId} -> ${to.peerId}: $amount")
        return "OK ${account.balance}".toByteArray()
    }

    /** Takes the status byte 1 (acknowledged) from the records that the receiver sends back in its snapshot. */
    private fun acknowledge(account: Account, snapshot: ByteArray) {
        for (offset in HEADER..snapshot.size - RECORD step RECORD) {
            val sent = snapshot.copyOfRange(offset, offset + RECORD)
            if (sent[60].toInt() != 1 || String(sent, 20, 20) != account.peerId) continue
            account.records.find { it.copyOf(60).contentEquals(sent.copyOf(60)) }?.set(60, 1)
        }
    }

    override fun close() = socket.close()

    companion object {
        const val PORT = 9093
        const val HEADER = 128
        const val RECORD = 64
    }
}

fun main() {
    UdpNodeStandIn()
    println("node: listening on 127.0.0.1:${UdpNodeStandIn.PORT}")
    Thread.sleep(Long.MAX_VALUE)
}
