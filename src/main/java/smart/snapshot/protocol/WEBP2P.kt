/*
 * Bridges a JavaScript wallet UI to a remote node over UDP. The account's peer ID, keyed BLAKE3
 * user key and balance are kept in encrypted preferences, and the latest binary snapshot is kept
 * in a private file. Public calls from the UI build fixed-size signed command packets, usually
 * sent after the stored snapshot, and send them to a single node host. Answers never come back
 * through the call: one receiver loop parses snapshots and "ERR" or "OK" replies, then pushes JSON
 * to the UI through callJs as onRpcMessageFromNode('...'). The constructor starts that receiver, a
 * 25–35 second snapshot poll and a delayed initial snapshot send, all on one IO scope that close()
 * cancels. The peer ID, the preferences and the snapshot file are shared by every coroutine and
 * every public call.
 */
package smart.snapshot.protocol

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.apache.commons.codec.digest.Blake3
import org.json.JSONObject

/**
 * Constructing an instance opens the socket, reads or stores the peer ID and launches the
 * background loops, so each instance has to be ended with close(). A null myPeerId means: use the
 * stored ID if it is valid, otherwise wait for the node's first snapshot to supply one.
 */
class WEBP2P(
    myPeerId: String?,
    private val callJs: (String) -> Unit,
    private val context: Context
) {

    private companion object {
        const val CMD_TYPE_CLAIM: Byte = 1
        const val CMD_TYPE_SNAPSHOT: Byte = 2
        const val CMD_TYPE_TRANSFER: Byte = 3

        /**
         * Claim and snapshot-request packets are 1 command byte + 20 peer ID bytes + 32 signature
         * bytes = 53.
         */
        const val PACKET_SIZE_CLAIM = 53
        const val PACKET_SIZE_SNAPSHOT_REQUEST = 53
        /**
         * A transfer packet is 1 command byte + 20 sender + 20 receiver + 8 amount + 8 request ID
         * + 32 signature = 89.
         */
        const val PACKET_SIZE_TRANSFER = 89

        /**
         * Header layout as read by handleSnapBinary: bytes 0–3 magic, 4–23 peer ID, 24–31
         * little-endian balance, 32–63 user key, 96–127 node signature. textSnapshotToBinary also
         * fills 64–95 with a transaction hash. Transfer records follow the header.
         */
        const val BINARY_HEADER_SIZE = 128
        val BINARY_MAGIC = "SNAP".toByteArray()
        /**
         * Offsets inside each transfer record: from 0–19, to 20–39, amount 40–47, timestamp 48–51,
         * request ID 52–59 and the status byte at 60.
         */
        const val TRANSFER_RECORD_SIZE = 64

        /**
         * Keys in the encrypted preference store. The user key is stored as a Base64 string and
         * the balance as a long.
         */
        const val KEY_MY_PEER_ID = "my_peer_id"
        const val KEY_USER_KEY = "user_blake3_key"
        const val KEY_SNAPSHOT_BALANCE = "snapshot_balance"
        const val KEY_SNAPSHOT_USER_PUBKEY_B64 = "snapshot_user_pubkey_b64"
        const val KEY_SNAPSHOT_NODE_SIGNATURE_B64 = "snapshot_node_signature_b64"

        /**
         * The file lives in context.filesDir and is rewritten whole on every save.
         */
        const val SNAPSHOT_FILE_NAME = "last_snapshot.dat"
    }

    /**
     * Gates only the verbose logging; errors and account changes are logged regardless.
     */
    private var DEBUG_LOG = false

    /**
     * Atomic because the receiver, the poller and UI calls on other threads all read and replace
     * the peer ID.
     */
    private val currentPeerId = AtomicReference(myPeerId)
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the receiver or the poller.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Bound to an ephemeral local port. The same socket sends and receives, so node replies arrive
     * at the port the commands left from.
     */
    private val udpSocket = DatagramSocket(0)
    /**
     * Set false by close(). The loops test their own coroutine's isActive, which cancel() clears.
     */
    private var isActive = true
    /**
     * Initialised before the init block runs, because that block reads the stored peer ID through
     * it.
     */
    private val prefs: SharedPreferences = createEncryptedPreferences()

    /**
     * Records each sent command's callback ID, keyed by itself.
     */
    private val pendingCallbacks = ConcurrentHashMap<String, String>()

    /**
     * A passed-in ID takes precedence and is persisted when it is 20 digits. Otherwise a valid
     * stored ID is restored. An invalid stored ID is ignored, leaving the ID to come from the
     * node's first snapshot.
     */
    init {
        if (currentPeerId.get() == null) {
            val savedId = prefs.getString(KEY_MY_PEER_ID, null)
            if (savedId != null && isValidPeerID(savedId)) {
                currentPeerId.set(savedId)
                Log.d("WEBP2P", "🔑 Восстановлен PeerID из хранилища: $savedId")
            } else {
                Log.d("WEBP2P", "🆕 PeerID не найден. Будет запрошен у сервера при регистрации.")
            }
        } else {
            Log.d("WEBP2P", "🔧 Инициализация с переданным PeerID: ${currentPeerId.get()}")
            if (isValidPeerID(currentPeerId.get()!!)) {
                prefs.edit().putString(KEY_MY_PEER_ID, currentPeerId.get()).apply()
            }
        }

        // Both loops run until close(). The poller sends nothing until both a peer ID and a user
        // key exist.
        startUDPReceiver()
        startSnapshotPolling()

        // Send the initial snapshot after a short start-up delay
        coroutineScope.launch {
            delay(2000)
            // init() sends the stored snapshot, or a header-only one, once per construction.
            init()
        }
    }

    fun getPeerId(): String? = currentPeerId.get()

    /**
     * The export is the Base64 of the JSON {"peer_id":…,"snapshot":…}, where snapshot is the
     * Base64 of the saved file. Returns null when there is no peer ID or no file of at least 128
     * bytes. No separate user key is exported, because setSnapshotForImport reads it back out of
     * snapshot bytes 32–63.
     */
    fun exportAccountData(): String? {
        return try {
            val peerId = currentPeerId.get() ?: return null
            val snapshot = loadSnapshotFromFile() ?: return null
            val snapshotB64 = Base64.encodeToString(snapshot, Base64.NO_WRAP)
            val exportJson = """{"peer_id":"$peerId","snapshot":"$snapshotB64"}"""
            Base64.encodeToString(exportJson.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e("WEBP2P", "❌ exportAccountData failed: ${e.message}", e)
            null
        }
    }

    /**
     * Reverses exportAccountData. The pending marker is written first so that a later node
     * snapshot for this peer passes the peer check in handleSnapBinary. The marker is removed if
     * either step fails. Example: a blob whose peer_id has 19 digits fails setPeerIdForImport, so
     * the snapshot is never written and the marker is cleared.
     */
    fun importAccountData(exportBase64: String): Boolean {
        return try {
            val exportJson = String(Base64.decode(exportBase64, Base64.NO_WRAP))
            val obj = JSONObject(exportJson)

            val peerId = obj.getString("peer_id")
            val snapshotB64 = obj.getString("snapshot")

            prefs.edit().putString("import_pending_peer_id", peerId).apply()

            // && short-circuits, so the snapshot is written only after the peer ID was accepted.
            val imported = setPeerIdForImport(peerId) && setSnapshotForImport(snapshotB64)
            if (!imported) prefs.edit().remove("import_pending_peer_id").apply()
            imported
        } catch (e: Exception) {
            Log.e("WEBP2P", "❌ importAccountData failed: ${e.message}", e)
            false
        }
    }

    /**
     * Rejects anything but 20 digits. On success the in-memory and stored IDs change together, so
     * the next poll and a restart both use the new account.
     */
    fun setPeerIdForImport(peerId: String): Boolean {
        return try {
            if (!isValidPeerID(peerId)) return false
            currentPeerId.set(peerId)
            prefs.edit().putString(KEY_MY_PEER_ID, peerId).apply()
            Log.d("WEBP2P", "✅ PeerID set for import: $peerId")
            true
        } catch (e: Exception) {
            Log.e("WEBP2P", "❌ setPeerIdForImport failed: ${e.message}", e)
            false
        }
    }

    /**
     * Stores the string as given without decoding it. Malformed Base64 therefore surfaces only
     * when getUserKey decodes it later.
     */
    fun setUserKeyForImport(userKeyBase64: String): Boolean {
        return try {
            prefs.edit().putString(KEY_USER_KEY, userKeyBase64).apply()
            Log.d("WEBP2P", "✅ UserKey set for import")
            true
        } catch (e: Exception) {
            Log.e("WEBP2P", "❌ setUserKeyForImport failed: ${e.message}", e)
            false
        }
    }

    /**
     * Accepts any decoded blob of at least 128 bytes and saves it as the current snapshot without
     * checking its magic. The user key and balance are then copied from the header into
     * preferences, so commands can be signed before the node replies.
     */
    fun setSnapshotForImport(snapshotBase64: String): Boolean {
        return try {
            val bin = Base64.decode(snapshotBase64, Base64.NO_WRAP)
            if (bin.size < BINARY_HEADER_SIZE) return false

            saveSnapshotToFile(bin)

            // Always true after the 128-byte check above; it copies the 32-byte user key from
            // bytes 32–63.
            if (bin.size >= 64) {
                val userKey = bin.copyOfRange(32, 64)
                val userKeyB64 = Base64.encodeToString(userKey, Base64.NO_WRAP)
                prefs.edit().putString(KEY_USER_KEY, userKeyB64).apply()
                Log.d("WEBP2P", "✅ UserKey extracted from snapshot and saved")
            }

            if (bin.size >= 32) {
                // Bytes 24–31 are read as a little-endian long; for example 10 00 00 00 00 00 00
                // 00 reads as 16.
                val balanceBytes = bin.sliceArray(24..31)
                val balance = ByteBuffer.wrap(balanceBytes).order(ByteOrder.LITTLE_ENDIAN).long
                prefs.edit().putLong(KEY_SNAPSHOT_BALANCE, balance).apply()
                Log.d("WEBP2P", "✅ Balance extracted: $balance")
            }

            true
        } catch (e: Exception) {
            Log.e("WEBP2P", "❌ setSnapshotForImport failed: ${e.message}", e)
            false
        }
    }

    /**
     * If the keystore-backed store cannot be created, this falls back to plain private preferences
     * under another file name. Values written to one store are not visible through the other.
     */
    private fun createEncryptedPreferences(): SharedPreferences {
        return try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                context,
                "webp2p_secure",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e("WEBP2P", "❌ Ошибка создания EncryptedSharedPreferences: ${e.message}", e)
            context.getSharedPreferences("webp2p_fallback", Context.MODE_PRIVATE)
        }
    }

    /**
     * ✅ Если snapshot есть — сначала отправляем его, через 100мс — команду
     */
    private fun sendCommandWithSnapshotSync(
        reqId: String,
        cmdType: Byte,
        peerID: String,
        userKey: ByteArray,
        callback: (ByteArray) -> Unit
    ) {
        // The snapshot goes out first and the command 100 ms later, both on IO coroutines; only
        // the delay orders them, because UDP itself keeps no order. When no valid snapshot exists,
        // the packet is built and passed to callback on the calling thread. Unknown command types
        // produce no packet and no callback.
        val savedSnapshot = loadSnapshotFromFile()

        // A valid snapshot has at least 128 bytes and starts with ASCII "SNAP". The same test
        // recurs in getBalance, init and handleIncomingMessage.
        if (savedSnapshot != null && savedSnapshot.size >= BINARY_HEADER_SIZE &&
            savedSnapshot[0] == 'S'.code.toByte() && savedSnapshot[1] == 'N'.code.toByte() &&
            savedSnapshot[2] == 'A'.code.toByte() && savedSnapshot[3] == 'P'.code.toByte()) {

            // ✅ 1. Отправляем snapshot первым UDP-пакетом
            sendSnapshotOnly(savedSnapshot)

            // ✅ 2. Через 100мс отправляем команду
            coroutineScope.launch {
                delay(100)
                val packet = when (cmdType) {
                    CMD_TYPE_CLAIM -> buildClaimPacket(peerID, userKey)
                    CMD_TYPE_SNAPSHOT -> buildSnapshotRequestPacket(peerID, userKey)
                    else -> null
                }
                if (packet != null) callback(packet)
            }
        } else {
            // ✅ 3. Нет snapshot — отправляем сразу
            val packet = when (cmdType) {
                CMD_TYPE_CLAIM -> buildClaimPacket(peerID, userKey)
                CMD_TYPE_SNAPSHOT -> buildSnapshotRequestPacket(peerID, userKey)
                else -> null
            }
            if (packet != null) callback(packet)
        }
    }

    /**
     * Layout: command byte 1 at index 0, peer ID at 1–20, signature at 21–52. copyInto with end
     * index 20 needs the peer ID to encode to at least 20 bytes, and signClaim has already
     * required exactly 20.
     */
    private fun buildClaimPacket(peerID: String, userKey: ByteArray): ByteArray {
        val rawSig = signClaim(peerID, userKey)
        val packet = ByteArray(PACKET_SIZE_CLAIM)
        var pos = 0

        packet[pos++] = CMD_TYPE_CLAIM
        peerID.toByteArray().copyInto(packet, pos, 0, 20)
        pos += 20
        rawSig.copyInto(packet, pos)

        return packet
    }

    /**
     * Same layout as the claim packet but with command byte 2. The signed message is the same
     * 20-byte peer ID as for a claim, so both signatures are equal for one peer and key.
     */
    private fun buildSnapshotRequestPacket(peerID: String, userKey: ByteArray): ByteArray {
        val rawSig = signSnapshotRequest(peerID, userKey)
        val packet = ByteArray(PACKET_SIZE_SNAPSHOT_REQUEST)
        var pos = 0

        packet[pos++] = CMD_TYPE_SNAPSHOT
        peerID.toByteArray().copyInto(packet, pos, 0, 20)
        pos += 20
        rawSig.copyInto(packet, pos)

        return packet
    }

    /**
     * Layout: command 3 at 0, sender at 1–20, receiver at 21–40, little-endian amount at 41–48,
     * request ID at 49–56, signature at 57–88.
     */
    private fun buildTransferPacket(
        fromPeer: String,
        toPeer: String,
        amount: Long,
        reqID: ByteArray,
        userKey: ByteArray
    ): ByteArray {
        val rawSig = signTransferBinary(fromPeer, toPeer, amount, reqID, userKey)
        val packet = ByteArray(PACKET_SIZE_TRANSFER)
        var pos = 0

        packet[pos++] = CMD_TYPE_TRANSFER
        fromPeer.toByteArray().copyInto(packet, pos, 0, 20)
        pos += 20
        toPeer.toByteArray().copyInto(packet, pos, 0, 20)
        pos += 20

        // wrap(packet, pos, 8) sets the buffer position to pos, so the relative putLong writes
        // exactly bytes 41–48.
        ByteBuffer.wrap(packet, pos, 8).order(ByteOrder.LITTLE_ENDIAN).putLong(amount)
        pos += 8

        reqID.copyInto(packet, pos)
        pos += 8

        rawSig.copyInto(packet, pos)

        return packet
    }

    private fun signClaim(peerID: String, userKey: ByteArray): ByteArray {
        val msg = peerID.toByteArray()
        require(msg.size == 20) { "peerID must be exactly 20 bytes" }
        return signBlake3(msg, userKey)
    }

    private fun signSnapshotRequest(peerID: String, userKey: ByteArray): ByteArray {
        val msg = peerID.toByteArray()
        require(msg.size == 20) { "peerID must be exactly 20 bytes" }
        return signBlake3(msg, userKey)
    }

    /**
     * Signs 56 bytes: sender 20, receiver 20, little-endian amount 8 and request ID 8. These are
     * the same bytes the transfer packet carries at offsets 1–56.
     */
    private fun signTransferBinary(
        fromPeer: String,
        toPeer: String,
        amount: Long,
        reqID: ByteArray,
        userKey: ByteArray
    ): ByteArray {
        val msg = ByteArray(56)
        var pos = 0
        fromPeer.toByteArray().copyInto(msg, pos, 0, 20)
        pos += 20
        toPeer.toByteArray().copyInto(msg, pos, 0, 20)
        pos += 20

        ByteBuffer.wrap(msg, pos, 8).order(ByteOrder.LITTLE_ENDIAN).putLong(amount)
        pos += 8

        reqID.copyInto(msg, pos)

        return signBlake3(msg, userKey)
    }

    /**
     * With a non-empty key the result is a 32-byte keyed BLAKE3 hash under the user key. With an
     * empty key it is a plain unkeyed 32-byte hash of the message.
     */
    private fun signBlake3(message: ByteArray, key: ByteArray): ByteArray {
        return if (key.isNotEmpty()) {
            val hasher = Blake3.initKeyedHash(key)
            hasher.update(message)
            hasher.doFinalize(32)
        } else {
            val hasher = Blake3.initHash()
            hasher.update(message)
            hasher.doFinalize(32)
        }
    }

    /**
     * Recomputes the tag and compares it byte by byte. Any length difference gives false.
     */
    private fun verifyBlake3(message: ByteArray, signature: ByteArray, key: ByteArray): Boolean {
        val expected = signBlake3(message, key)
        return expected.contentEquals(signature)
    }

    /**
     * Valid IDs are exactly 20 ASCII digits, e.g. "00000000000000000042". Twenty digits also
     * guarantee 20 UTF-8 bytes, which the packet builders and signers need.
     */
    private fun isValidPeerID(id: String): Boolean {
        if (id.length != 20) return false
        return id.all { it in '0'..'9' }
    }

    /**
     * Produces two lowercase hex digits per byte, with negative bytes printed as unsigned, so -1
     * gives "ff".
     */
    private fun bytesToHex(bytes: ByteArray): String {
        return bytes.joinToString("") { "%02x".format(it) }
    }

    // Escapes text placed inside a single-quoted JS string literal
    private fun escapeForJs(text: String): String {
        // Backslashes are doubled before quotes are escaped. In the other order, the backslash
        // added before each quote would itself be doubled. Example: it's becomes it\'s.
        return text.replace("\\", "\\\\").replace("'", "\\'")
    }

    // Escapes text placed inside a double-quoted JSON string value
    private fun escapeForJson(text: String): String {
        // JSONObject.quote escapes quotes, backslashes and control characters. Stripping the
        // surrounding quotes leaves text that can be spliced into an existing "…" value.
        val quoted = JSONObject.quote(text)
        return quoted.substring(1, quoted.length - 1)
    }

    /**
     * Returns 0 when no balance has ever been stored.
     */
    private fun getUserBalanceFromPrefs(): Long {
        return prefs.getLong(KEY_SNAPSHOT_BALANCE, 0L)
    }

    /**
     * Overwrites the whole file. Failures are only logged, so callers carry on with their
     * in-memory bytes.
     */
    private fun saveSnapshotToFile(snapshotBytes: ByteArray) {
        try {
            val file = File(context.filesDir, SNAPSHOT_FILE_NAME)
            file.writeBytes(snapshotBytes)
            if (DEBUG_LOG) Log.d("WEBP2P", "💾 [FILE] Snapshot saved, len=${snapshotBytes.size}")
        } catch (e: Exception) {
            Log.e("WEBP2P", "❌ [FILE] Failed to save snapshot: ${e.message}", e)
        }
    }

    /**
     * Files shorter than 128 bytes count as absent, so callers never receive a header-less
     * snapshot.
     */
    private fun loadSnapshotFromFile(): ByteArray? {
        return try {
            val file = File(context.filesDir, SNAPSHOT_FILE_NAME)
            if (file.exists() && file.length() >= BINARY_HEADER_SIZE) {
                file.readBytes().also {
                    if (DEBUG_LOG) Log.d("WEBP2P", "💾 [FILE] Snapshot loaded, len=${it.size}")
                }
            } else null
        } catch (e: Exception) {
            Log.e("WEBP2P", "❌ [FILE] Failed to load snapshot: ${e.message}", e)
            null
        }
    }

    /**
     * Returns null when no key has been stored. The stored value is decoded afresh on every call.
     */
    private fun getUserKey(): ByteArray? {
        val keyB64 = prefs.getString(KEY_USER_KEY, null)
        return keyB64?.let { Base64.decode(it, Base64.NO_WRAP) }
    }

    private fun saveUserKey(userKey: ByteArray) {
        val keyB64 = Base64.encodeToString(userKey, Base64.NO_WRAP)
        // commit() writes synchronously before returning, unlike the apply() calls elsewhere.
        prefs.edit().putString(KEY_USER_KEY, keyB64).commit()
        Log.d("WEBP2P", "🔑 userKey saved for peer ${currentPeerId.get()}")
    }

    // ✅ Только snapshot — без команды
    private fun sendSnapshotOnly(snapshotBytes: ByteArray) {
        // A fire-and-forget send of the raw snapshot as one datagram to the node's port 9093. The
        // host name is resolved on every send and errors are only logged.
        coroutineScope.launch {
            try {
                val addr = InetAddress.getByName("udp-node.example")
                val udpPacket = DatagramPacket(snapshotBytes, snapshotBytes.size, addr, 9093)
                udpSocket.send(udpPacket)
                if (DEBUG_LOG) Log.d("WEBP2P", "📤 [SNAPSHOT ONLY] Sent! Size: ${snapshotBytes.size} bytes")
            } catch (e: Exception) {
                Log.e("WEBP2P", "❌ Snapshot-only send error: ${e.message}", e)
            }
        }
    }

    // ✅ Основная функция отправки команды
    private fun sendCommandPacket(
        cmdType: Byte,
        peerID: String,
        payload: ByteArray,
        callbackId: String
    ) {
        // The send below runs on an IO coroutine, so this method returns before the datagram
        // leaves. Only send failures reach the UI, as an error reply under callbackId.
        pendingCallbacks[callbackId] = callbackId

        if (DEBUG_LOG) {
            val first4 = payload.take(4).joinToString("") { "%02x".format(it) }
            Log.d("WEBP2P_DEBUG", "📤 [UDP] Sending: cmd=0x${cmdType.toString(16)}, size=${payload.size}, first4=$first4")
        }

        coroutineScope.launch {
            try {
                val addr = InetAddress.getByName("udp-node.example")
                val udpPacket = DatagramPacket(payload, payload.size, addr, 9093)
                udpSocket.send(udpPacket)
            } catch (e: Exception) {
                Log.e("WEBP2P", "❌ UDP send error: ${e.message}", e)
                callJs("""onRpcMessageFromNode('{"id":"$callbackId","error":"network error: ${e.message}"}')""")
            }
        }
    }

    /**
     * Needs both a peer ID and a stored user key; otherwise it answers at once with an error under
     * callbackId. The node's answer arrives later through the receiver as a snapshot or an "ERR"
     * reply with a fixed ID, not under callbackId.
     */
    fun requestTimeClaim(callbackId: String) {
        val myId = currentPeerId.get()
        if (myId == null) {
            callJs("""onRpcMessageFromNode('{"id":"$callbackId","error":"not registered yet"}')""")
            return
        }
        val userKey = getUserKey()
        if (userKey == null) {
            callJs("""onRpcMessageFromNode('{"id":"$callbackId","error":"user key not found"}')""")
            return
        }
        sendCommandWithSnapshotSync(callbackId, CMD_TYPE_CLAIM, myId, userKey) { packet ->
            sendCommandPacket(CMD_TYPE_CLAIM, myId, packet, callbackId)
        }
    }

    /**
     * Answers immediately from local state with the stored balance, then asks the node for a fresh
     * snapshot whose reply comes through handleSnapBinary. When no ID is held in memory, a valid
     * stored ID is adopted first. Without either, only an error is sent.
     */
    fun getBalance(callbackId: String) {
        var myId = currentPeerId.get()
        val currentBalance = getUserBalanceFromPrefs()

        if (myId != null) {
            val json = """{"id":"$callbackId","result":{"peerId":"$myId","balance":$currentBalance,"restored":true}}"""
            callJs("onRpcMessageFromNode('$json')")
        }

        if (myId == null) {
            val savedId = prefs.getString(KEY_MY_PEER_ID, null)
            if (savedId == null || !isValidPeerID(savedId)) {
                callJs("""onRpcMessageFromNode('{"id":"$callbackId","error":"not registered yet"}')""")
                return
            }
            currentPeerId.set(savedId)
            myId = savedId
            Log.d("WEBP2P", "🔑 [getBalance] Restored PeerID from prefs: $savedId")
            val json = """{"id":"$callbackId","result":{"peerId":"$savedId","balance":$currentBalance,"restored":true}}"""
            callJs("onRpcMessageFromNode('$json')")
        }

        val userKey = getUserKey()
        if (userKey == null) {
            callJs("""onRpcMessageFromNode('{"id":"$callbackId","error":"user key not found"}')""")
            return
        }

        val savedSnapshot = loadSnapshotFromFile()
        if (savedSnapshot != null && savedSnapshot.size >= BINARY_HEADER_SIZE &&
            savedSnapshot[0] == 'S'.code.toByte() && savedSnapshot[1] == 'N'.code.toByte() &&
            savedSnapshot[2] == 'A'.code.toByte() && savedSnapshot[3] == 'P'.code.toByte()) {

            sendSnapshotOnly(savedSnapshot)

            // The same snapshot-first, command-100-ms-later ordering as
            // sendCommandWithSnapshotSync, written inline here.
            coroutineScope.launch {
                delay(100)
                // myId is non-null here: it either came from currentPeerId or was set by the
                // restore step above.
                val packet = buildSnapshotRequestPacket(myId!!, userKey)
                sendCommandPacket(CMD_TYPE_SNAPSHOT, myId, packet, callbackId)
            }
        } else {
            val packet = buildSnapshotRequestPacket(myId!!, userKey)
            sendCommandPacket(CMD_TYPE_SNAPSHOT, myId, packet, callbackId)
        }
    }

    fun queryClaimStatus(callbackId: String) {
        // Always reports remaining 0 without contacting the node.
        callJs("""onRpcMessageFromNode('{"id":"$callbackId","result":{"remaining":0}}')""")
    }

    /**
     * Checks locally before signing: a peer ID is held, the receiver has 20 digits, the amount is
     * positive and a key is stored. Each failed check returns exactly one error reply. Unlike
     * claims and balance requests, no snapshot is sent ahead of a transfer.
     */
    fun transferTime(to: String, amount: Int, callbackId: String) {
        val myId = currentPeerId.get()
        if (myId == null) {
            callJs("""onRpcMessageFromNode('{"id":"$callbackId","error":"not registered yet"}')""")
            return
        }
        if (!isValidPeerID(to)) {
            callJs("""onRpcMessageFromNode('{"id":"$callbackId","error":"invalid peer"}')""")
            return
        }
        if (amount <= 0) {
            callJs("""onRpcMessageFromNode('{"id":"$callbackId","error":"invalid amount"}')""")
            return
        }

        val userKey = getUserKey()
        if (userKey == null) {
            callJs("""onRpcMessageFromNode('{"id":"$callbackId","error":"user key not found"}')""")
            return
        }
        // The 8-byte request ID is the Unix time in seconds followed by a random int, both
        // little-endian. At 0x01020304 seconds, the first four bytes are 04 03 02 01.
        val nowSec = (System.currentTimeMillis() / 1000).toInt()
        val rand = SecureRandom().nextInt()
        val reqID = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(nowSec).putInt(rand).array()

        val packet = buildTransferPacket(myId, to, amount.toLong(), reqID, userKey)
        sendCommandPacket(CMD_TYPE_TRANSFER, myId, packet, callbackId)
    }

    /**
     * Sends the stored snapshot if it is valid. Otherwise it sends a 128-byte header holding only
     * the magic, with every other byte zero.
     */
    fun init() {
        val snapshot = loadSnapshotFromFile()
        if (snapshot != null && snapshot.size >= BINARY_HEADER_SIZE &&
            snapshot[0] == 'S'.code.toByte() && snapshot[1] == 'N'.code.toByte() &&
            snapshot[2] == 'A'.code.toByte() && snapshot[3] == 'P'.code.toByte()) {
            sendSnapshotOnly(snapshot)
        } else {
            val emptySnapshot = ByteArray(BINARY_HEADER_SIZE)
            BINARY_MAGIC.copyInto(emptySnapshot, 0)
            sendSnapshotOnly(emptySnapshot)
        }
    }

    /**
     * Parses "SNAP peer:balance:userKeyB64:txHashB64:sig" into a header: peer ID at 4, balance at
     * 24, user key at 32, transaction hash at 64, signature at 96. Fields of the wrong length are
     * left zero, and a non-numeric balance becomes 0. Returns null if the prefix or any of the
     * five fields is missing.
     */
    private fun textSnapshotToBinary(textSnap: String): ByteArray? {
        if (!textSnap.startsWith("SNAP ")) return null
        // limit = 5 keeps any further colons inside the last field. Only that field's first 44
        // characters are decoded, since 44 Base64 characters encode 32 bytes.
        val parts = textSnap.substring(5).split(":", limit = 5)
        if (parts.size < 5) return null

        val binary = ByteArray(BINARY_HEADER_SIZE)
        BINARY_MAGIC.copyInto(binary, 0)

        val peerIdBytes = parts[0].toByteArray()
        if (peerIdBytes.size == 20) peerIdBytes.copyInto(binary, 4)

        val balance = parts[1].toLongOrNull() ?: 0L
        ByteBuffer.wrap(binary, 24, 8).order(ByteOrder.LITTLE_ENDIAN).putLong(balance)

        val userKeyB64 = parts[2]
        if (userKeyB64.length == 44) {
            val userKey = Base64.decode(userKeyB64, Base64.NO_WRAP)
            if (userKey.size == 32) userKey.copyInto(binary, 32)
        }

        val txHashB64 = parts[3]
        // "0" marks an absent hash, which leaves bytes 64–95 zero.
        if (txHashB64 != "0" && txHashB64.length == 44) {
            val txHash = Base64.decode(txHashB64, Base64.NO_WRAP)
            if (txHash.size == 32) txHash.copyInto(binary, 64)
        }

        val sigB64 = parts[4].take(44)
        val sig = Base64.decode(sigB64, Base64.NO_WRAP)
        if (sig.size == 32) sig.copyInto(binary, 96)

        return binary
    }

    /**
     * Cancelling the scope ends both loops. Closing the socket makes a blocked receive throw, and
     * the receiver then exits without logging because its coroutine is no longer active.
     */
    fun close() {
        isActive = false
        coroutineScope.cancel()
        udpSocket.close()
        Log.d("WEBP2P", "🛑 Закрыт")
    }

    /**
     * Works on a text form of the transaction area: an optional newline after the header, then
     * newline-separated lines. Every line starting with "R:" that does not already end in ":1"
     * gets ":1" appended. If any line changed, the header, a newline and the joined lines are
     * saved and echoed to the node. Example: "R:a:5" becomes "R:a:5:1" while "S:b:3" stays
     * unchanged.
     */
    private fun acknowledgeReceivedTransactions() {
        val savedSnapshot = loadSnapshotFromFile() ?: return
        if (savedSnapshot.size < BINARY_HEADER_SIZE) return

        if (!savedSnapshot.sliceArray(0..3).contentEquals(BINARY_MAGIC)) return

        // A newline directly after the header is skipped, so it is not treated as an empty first
        // line.
        val txStart = if (savedSnapshot.size > BINARY_HEADER_SIZE &&
            savedSnapshot[BINARY_HEADER_SIZE] == '\n'.code.toByte())
            BINARY_HEADER_SIZE + 1 else BINARY_HEADER_SIZE

        if (savedSnapshot.size <= txStart) return

        val txText = String(savedSnapshot.sliceArray(txStart until savedSnapshot.size))
        val txLines = txText.split('\n').filter { it.isNotBlank() }

        var hasUnconfirmed = false
        val processedLines = txLines.map { line ->
            if (line.startsWith("R:") && !line.endsWith(":1")) {
                hasUnconfirmed = true
                "$line:1"
            } else line
        }

        // Nothing is rewritten or sent when every incoming line is already marked.
        if (!hasUnconfirmed) return

        val processedTxLines = processedLines.joinToString("\n")
        val updatedSnapshot = ByteArray(BINARY_HEADER_SIZE + 1 + processedTxLines.length)
        savedSnapshot.copyInto(updatedSnapshot, 0, 0, BINARY_HEADER_SIZE)
        updatedSnapshot[BINARY_HEADER_SIZE] = '\n'.code.toByte()
        processedTxLines.toByteArray().copyInto(
            updatedSnapshot,
            BINARY_HEADER_SIZE + 1,
            0,
            processedTxLines.length
        )

        saveSnapshotToFile(updatedSnapshot)
        sendSnapshotOnly(updatedSnapshot)

        if (DEBUG_LOG) {
            val confirmedCount = txLines.count { it.startsWith("R:") }
            Log.d("WEBP2P", "✅ ACK sent: $confirmedCount incoming txs marked with :1")
        }
    }


    private fun startSnapshotPolling() {
        // The ID and key are re-read each round, so a registration or import takes effect on the
        // next poll. Each round sends the stored snapshot first and then a snapshot request.
        coroutineScope.launch {
            while (this.isActive) {
                val myId = currentPeerId.get()
                val userKey = getUserKey()

                if (myId != null && userKey != null) {
                    sendCommandWithSnapshotSync("poll_${System.currentTimeMillis()}", CMD_TYPE_SNAPSHOT, myId, userKey) { packet ->
                        sendCommandPacket(CMD_TYPE_SNAPSHOT, myId, packet, "poll_${System.currentTimeMillis()}")
                    }
                }

                // The jitter lies in [-5000, 5000) ms, so successive polls are 25–35 seconds
                // apart.
                val jitter = (Math.random() * 10000 - 5000).toLong()
                delay(30000 + jitter)
            }
        }
    }


    private fun startUDPReceiver() {
        coroutineScope.launch {
            // One 1500-byte buffer is reused. Each datagram is copied out before handling, so the
            // next receive cannot overwrite bytes still in use. Longer datagrams are truncated to
            // the buffer size.
            val buffer = ByteArray(1500)

            while (this.isActive) {
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    udpSocket.receive(packet)

                    val len = packet.length
                    if (len == 0) continue

                    val payloadBytes = buffer.copyOfRange(0, len)

                    // Drops anything not sent from port 9093 of an address the node host currently
                    // resolves to. The host is resolved again for every packet.
                    if (packet.port != 9093 || packet.address !in InetAddress.getAllByName("udp-node.example")) {
                        if (DEBUG_LOG) {
                            Log.w("WEBP2P", "🚫 Ignoring packet from ${packet.address}:${packet.port} (expected udp-node.example:9093)")
                        }
                        continue
                    }

                    if (DEBUG_LOG) {
                        val first4 = payloadBytes.take(4).joinToString("") { "%02x".format(it) }
                        Log.d("WEBP2P", "📥 [UDP] Received: len=${payloadBytes.size}, first4=$first4, from=${packet.address}:${packet.port}")
                    }

                    handleIncomingMessage(payloadBytes)

                } catch (e: Exception) {
                    // While the loop is active, errors are logged and the receive is retried after
                    // 10 ms. After close() the loop ends quietly.
                    if (this.isActive) {
                        Log.e("WEBP2P", "❌ [UDP] Receive error: ${e.message}", e)
                        delay(10)
                    }
                }
            }
        }
    }

    /**
     * Dispatches on content. A valid snapshot goes to handleSnapBinary, text starting with "ERR "
     * or "OK " becomes a UI reply, and anything else is dropped. Replies carry fixed IDs, not the
     * callback ID of the command that caused them.
     */
    private fun handleIncomingMessage(payloadBytes: ByteArray) {

        if (DEBUG_LOG) Log.d("WEBP2P", "🔍 [MSG] Processing message: len=${payloadBytes.size}, first4=${payloadBytes.take(4).joinToString("") { "%02x".format(it) }}")

        if (payloadBytes.size >= BINARY_HEADER_SIZE &&
            payloadBytes[0] == 'S'.code.toByte() &&
            payloadBytes[1] == 'N'.code.toByte() &&
            payloadBytes[2] == 'A'.code.toByte() &&
            payloadBytes[3] == 'P'.code.toByte()) {

            if (DEBUG_LOG) Log.d("WEBP2P", "✅ [MSG] Binary snapshot detected, len=${payloadBytes.size}")
            handleSnapBinary(payloadBytes)

        } else if (String(payloadBytes).startsWith("ERR ")) {
            val fullErrorMsgRaw = String(payloadBytes).substringAfter("ERR ").trim()

            // A "signature failed" error is dropped whenever a peer ID is held, so the UI sees it
            // only before an ID exists.
            if (fullErrorMsgRaw == "signature failed" && currentPeerId.get() != null) {
                Log.d("WEBP2P", "⚠️ [ERR] signature failed — normal after import, ignoring")
                return
            }

            val finalReqId: String
            val finalErrorStr: String

            // "wait " is found case-insensitively, and everything from it onward becomes the
            // message, reported under claim_timer_fix. Example: "ERR Too soon, Wait 120s" gives
            // the error "wait 120s".
            val waitIndex = fullErrorMsgRaw.lowercase().indexOf("wait ")

            if (waitIndex != -1) {
                val originalWaitPart = fullErrorMsgRaw.substring(waitIndex)
                finalErrorStr = "wait " + originalWaitPart.substring(5).trim()
                finalReqId = "claim_timer_fix"
                Log.d("WEBP2P", "⏳ [MSG] Wait timer: $finalErrorStr")
            } else {
                finalErrorStr = fullErrorMsgRaw
                finalReqId = "unknown_error"
                Log.w("WEBP2P", "❌ [MSG] Node error: $finalErrorStr")
            }

            // The escaping is layered: these replacements make the values valid inside JSON
            // strings, and escapeForJs then makes the JSON text valid inside the single-quoted JS
            // literal.
            val safeReqId = finalReqId
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")

            val safeError = finalErrorStr
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")

            val jsonContent = """{"id":"$safeReqId","error":"$safeError"}"""
            val jsCode = "onRpcMessageFromNode('${escapeForJs(jsonContent)}')"

            callJs(jsCode)

        } else if (String(payloadBytes).startsWith("OK ")) {
            val payload = String(payloadBytes)
            // The text after "OK " is read as the new balance, or 0 if it is not a number. For
            // example, "OK 1500" reports a balance of 1500 under transfer_result.
            val balanceStr = payload.substringAfter("OK ").trim()
            val balance = balanceStr.toLongOrNull() ?: 0L
            val responseId = currentPeerId.get() ?: "unknown"
            val json = """{"id":"transfer_result","result":{"peerId":"$responseId","balance":$balance}}"""
            callJs("onRpcMessageFromNode('$json')")
            Log.d("WEBP2P", "✅ [MSG] Transfer OK: balance=$balance")

        } else {
            if (DEBUG_LOG) Log.w("WEBP2P", "⚠️ [MSG] Unknown message type: ${payloadBytes.take(50).joinToString("") { "%02x".format(it) }}")
        }
    }

    /**
     * Parses the header and decides which account the snapshot belongs to, then stores it. It then
     * decodes the transfer records and marks unacknowledged incoming ones, and finally sends the
     * UI a wallet_sync_udp message with the balance and the transaction list.
     */
    private fun handleSnapBinary(payloadBytes: ByteArray) {
        if (DEBUG_LOG) Log.d("WEBP2P", "🔍 [SNAP] Processing binary snapshot: len=${payloadBytes.size}")

        if (payloadBytes.size < BINARY_HEADER_SIZE) {
            Log.w("WEBP2P", "⚠️ [SNAP] Snapshot too short: ${payloadBytes.size} < $BINARY_HEADER_SIZE")
            return
        }

        if (!payloadBytes.sliceArray(0..3).contentEquals(BINARY_MAGIC)) {
            Log.w("WEBP2P", "⚠️ [SNAP] Invalid magic bytes")
            return
        }

        // Bytes 4–23 are decoded with the platform default charset, which is UTF-8 on Android.
        val peerIdFromServer = String(payloadBytes.sliceArray(4..23))
        val balanceBytes = payloadBytes.sliceArray(24..31)
        val balance = ByteBuffer.wrap(balanceBytes).order(ByteOrder.LITTLE_ENDIAN).long
        val userKey = payloadBytes.sliceArray(32..63)
        val userKeyB64 = Base64.encodeToString(userKey, Base64.NO_WRAP)
        val nodeSig = payloadBytes.sliceArray(96..127)
        val nodeSigB64 = Base64.encodeToString(nodeSig, Base64.NO_WRAP)

        if (DEBUG_LOG) Log.d("WEBP2P", "🔍 [SNAP] Parsed: peerId=$peerIdFromServer, balance=$balance, userKeyLen=${userKey.size}")

        val currentId = currentPeerId.get()

        val importPendingPeerId = prefs.getString("import_pending_peer_id", null)
        val isImportMode = importPendingPeerId != null

        // A snapshot for another peer is ignored unless an import is pending for exactly that
        // peer. In that case the local account is replaced by the snapshot's ID, key and balance,
        // and the marker is cleared.
        if (currentId != null && peerIdFromServer != currentId) {
            if (!isImportMode || peerIdFromServer != importPendingPeerId) {
                Log.d("WEBP2P", "⚠️ [SNAP] Server peerId ($peerIdFromServer) != local ($currentId) — keeping local data")
                return
            }
            Log.d("WEBP2P", "✅ [IMPORT] Switching to imported peer: $peerIdFromServer (was $currentId)")
            saveSnapshotToFile(payloadBytes)

            currentPeerId.set(peerIdFromServer)
            prefs.edit()
                .putString(KEY_MY_PEER_ID, peerIdFromServer)
                .putString(KEY_USER_KEY, userKeyB64)
                .putLong(KEY_SNAPSHOT_BALANCE, balance)
                .remove("import_pending_peer_id")
                .apply()

            val json = """{"id":"import_complete","result":{"peerId":"${escapeForJson(peerIdFromServer)}","balance":$balance,"restored":true}}"""
            callJs("onRpcMessageFromNode('${escapeForJs(json)}')")

        } else {
            saveSnapshotToFile(payloadBytes)
            // First registration: with no local ID, a snapshot with a valid ID, zero balance and a
            // 32-byte key is adopted and answered as "registration". It is committed synchronously
            // so the next poll already finds both the ID and the key. Its transaction records are
            // not processed in this case.
            if (currentId == null && isValidPeerID(peerIdFromServer) && balance == 0L && userKey.size == 32) {
                currentPeerId.set(peerIdFromServer)
                prefs.edit()
                    .putString(KEY_MY_PEER_ID, peerIdFromServer)
                    .putString(KEY_USER_KEY, userKeyB64)
                    .commit()                                     // ✅ commit() — синхронно
                Log.d("WEBP2P", "🆕 [SNAP] NEW PEER ID + userKey: $peerIdFromServer")
                callJs("""onRpcMessageFromNode('{"id":"registration","result":{"peerId":"$peerIdFromServer","balance":0}}')""")
                return
            }

            // Ordinary update: the header's balance, key and node signature replace the stored
            // ones. This branch also runs when no ID is held and the snapshot fails the
            // registration test, in which case the file is replaced while currentPeerId stays
            // null.
            prefs.edit()
                .putLong(KEY_SNAPSHOT_BALANCE, balance)
                .putString(KEY_USER_KEY, userKeyB64)
                .putString(KEY_SNAPSHOT_USER_PUBKEY_B64, userKeyB64)
                .putString(KEY_SNAPSHOT_NODE_SIGNATURE_B64, nodeSigB64)
                .apply()
            if (DEBUG_LOG) Log.d("WEBP2P", "💾 [SNAP] peer=$peerIdFromServer, balance=$balance")
            val responseId = currentPeerId.get() ?: peerIdFromServer
            val json = """{"id":"peer_id_restored","result":{"peerId":"${escapeForJson(responseId)}","balance":$balance,"restored":true}}"""
            callJs("onRpcMessageFromNode('${escapeForJs(json)}')")
        }

        val txLog = mutableListOf<MutableMap<String, Any>>()
        var snapshotModified = false

        if (payloadBytes.size > BINARY_HEADER_SIZE) {
            val txDataStart = BINARY_HEADER_SIZE
            val txDataLength = payloadBytes.size - txDataStart
            // Only whole 64-byte records are read. For example, a 258-byte payload leaves 130
            // bytes of records, giving 2 records with 2 trailing bytes ignored.
            val txCount = txDataLength / TRANSFER_RECORD_SIZE
            // The buffer spans the whole array, so the absolute getLong and getInt calls below
            // take array indexes, not offsets from txDataStart.
            val buffer = ByteBuffer.wrap(payloadBytes, txDataStart, txDataLength).order(ByteOrder.LITTLE_ENDIAN)

            for (i in 0 until txCount) {
                val recordOffset = i * TRANSFER_RECORD_SIZE

                val fromPeer = String(payloadBytes, txDataStart + recordOffset + 0, 20)
                val toPeer = String(payloadBytes, txDataStart + recordOffset + 20, 20)
                val amount = buffer.getLong(txDataStart + recordOffset + 40)
                // Masking turns the signed int into an unsigned 32-bit value, so -1 becomes
                // 4294967295.
                val timestamp = buffer.getInt(txDataStart + recordOffset + 48).toLong() and 0xFFFFFFFFL

                val reqID = payloadBytes.sliceArray((txDataStart + recordOffset + 52)..(txDataStart + recordOffset + 59))

                val statusOffset = txDataStart + recordOffset + 60
                val statusByte = payloadBytes[statusOffset]

                // Direction is relative to the current ID: records addressed to it are "R", and
                // every other record is "S".
                val type = if (toPeer == currentPeerId.get()) "R" else "S"
                // Status 1 or 2 counts as confirmed; 0 or any other value does not.
                val confirmed = statusByte == 0x01.toByte() || statusByte == 0x02.toByte()

                val entry = mutableMapOf<String, Any>(
                    "type" to type,
                    "from" to fromPeer,
                    "to" to toPeer,
                    "amount" to amount,
                    "timestamp" to timestamp,
                    "confirmed" to confirmed
                )

                val reqIdHex = reqID.joinToString("") { "%02x".format(it) }
                entry["reqId"] = reqIdHex

                txLog.add(entry)

                // Incoming records with status 0 are set to 1 in the received array itself, so the
                // saved file and the echoed snapshot both carry the change.
                if (type == "R" && statusByte == 0x00.toByte()) {
                    payloadBytes[statusOffset] = 0x01.toByte()
                    snapshotModified = true
                    if (DEBUG_LOG) Log.d("WEBP2P", "✅ [SNAP] Auto-ACK: from=$fromPeer, amount=$amount, reqId=$reqIdHex")
                }
            }
        }

        if (snapshotModified) {
            // The file was already saved above. It is saved again here because the bytes changed
            // after that save.
            saveSnapshotToFile(payloadBytes)
            sendSnapshotOnly(payloadBytes)
            if (DEBUG_LOG) Log.d("WEBP2P", "📤 [SNAP] Echo sent with ACK updates")
        }

        if (DEBUG_LOG) Log.d("WEBP2P", "🔍 [SNAP] tx_count=${txLog.size}")

        // reqId is always 16 hex characters, so its part is always present. confirmed appears only
        // when true and is omitted otherwise.
        val txLogJson = txLog.joinToString(",") { entry ->
            val reqIdPart = if (entry.containsKey("reqId") && entry["reqId"].toString().isNotEmpty())
                ""","reqId":"${entry["reqId"]}"""" else ""

            val confirmedPart = if (entry["confirmed"] == true)
                ""","confirmed":true""" else ""

            """{"type":"${entry["type"]}","from":"${escapeForJson(entry["from"].toString())}","to":"${escapeForJson(entry["to"].toString())}","amount":${entry["amount"]},"timestamp":${entry["timestamp"]}$reqIdPart$confirmedPart}"""
        }

        val responseId = currentPeerId.get() ?: "unknown"
        // remaining is always reported as 0, and the peer ID falls back to "unknown" when none is
        // held.
        val json = """{"id":"wallet_sync_udp","result":{"peerId":"${escapeForJson(responseId)}","balance":$balance,"remaining":0,"tx_log":[$txLogJson]}}"""

        if (DEBUG_LOG) Log.d("WEBP2P", "📤 [SNAP] Sending to UI: peer=$responseId, balance=$balance, tx_count=${txLog.size}")
        callJs("onRpcMessageFromNode('${escapeForJs(json)}')")
    }
}
