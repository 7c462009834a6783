/*
 * Runs the app's P2P bridge against a UdpNodeStandIn that each test starts, and reads results from
 * onRpcMessageFromNode scripts matched by id. registered and sync await the app's own registration
 * and wallet_sync_udp messages, so each call reads the next such message in turn. reinstall closes
 * the app, wipes its kept account and opens a fresh App, as on a new install.
 */
package smart.snapshot.protocol

import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.UdpNodeStandIn

/** The P2P calls through the P2PBridge that the page holds, against the node stand-in on 127.0.0.1:9093. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPageWebView::class])
class P2pBridgeTest {

    private var node = UdpNodeStandIn(claimAmount = 100, claimCooldownSeconds = 3600)
    private lateinit var app: App

    @After
    fun tearDown() {
        app.close()
        node.close()
    }

    private fun registered() = app.awaitMessage("registration").getJSONObject("result").getString("peerId")
    private fun sync() = app.awaitMessage("wallet_sync_udp").getJSONObject("result")

    private fun reinstall() {
        app.close()
        App.wipeData()
        app = App()
    }

    @Test
    fun firstStartRegistersAndTheAccountIsKeptAndPolled() {
        app = App()
        val peerId = registered()
        assertTrue(peerId, peerId.matches(Regex("\\d{20}")))

        app.close()
        app = App() // the page is told the kept id when it has loaded
        assertTrue(ShadowPageWebView.scripts.contains("window.setMyPeerId(\"$peerId\");"))
        // the first poll, signed with the kept key; its answer may come before the page has loaded
        assertEquals(peerId, sync().getString("peerId"))
    }

    @Test
    fun balanceComesFromTheNodeAndAClaimCreditsTimeOncePerCooldown() {
        app = App()
        registered()
        // Before any claim, the node reports a balance of 0, both in the reply to b1 and in the
        // next poll.
        app.bridge.getBalance("b1")
        assertEquals(0, app.awaitMessage("b1").getJSONObject("result").getLong("balance"))
        assertEquals(0, sync().getLong("balance"))

        // claimAmount is 100, so the first claim brings the balance to 100. The second comes
        // within the 3600 s cooldown and is refused under claim_timer_fix with the seconds left:
        // 3600, or down to 3590 if a few seconds have passed.
        app.bridge.requestTimeClaim("c1")
        assertEquals(100, sync().getLong("balance"))
        app.bridge.requestTimeClaim("c2")
        val wait = app.awaitMessage("claim_timer_fix").getString("error")
        assertTrue(wait, wait.matches(Regex("wait (3600|359\\d)")))
        app.bridge.queryClaimStatus("q1")
        assertEquals(0, app.awaitMessage("q1").getJSONObject("result").getInt("remaining"))
    }

    @Test
    fun aTransferIsAcknowledgedByTheReceiverAndConfirmedToTheSenderAfterExportAndImport() {
        app = App()
        val sender = registered()
        app.bridge.requestTimeClaim("c1")
        sync()
        // The receiver is registered directly on the node, so the test knows its id and key and
        // can hand them to a fresh app.
        val receiver = node.register()
        app.bridge.transferTime(receiver.peerId, 30, "t1")
        assertEquals(70, app.awaitMessage("transfer_result").getJSONObject("result").getLong("balance"))
        // The export is taken while the app still holds the sender's account, after the transfer
        // has left it 100 - 30 = 70.
        val export = app.bridge.exportAccountData()

        reinstall() // the receiver's phone, restored from its parts
        assertTrue(app.bridge.setAndroidPeerId(receiver.peerId))
        assertTrue(app.bridge.setAndroidUserKey(Base64.getEncoder().encodeToString(receiver.key)))
        Thread.sleep(2500) // the start's empty snapshot has registered another account, whose snapshot isn't kept
        assertEquals("", app.bridge.exportAccountData())
        app.bridge.getBalance("b1")
        val incoming = sync()
        assertEquals(30, incoming.getLong("balance"))
        val received = incoming.getJSONArray("tx_log").getJSONObject(0)
        // The node shares the record with the receiver, so the fresh app sees the 30 without
        // making any claim of its own.
        assertEquals(listOf("R", sender, 30L), listOf(received["type"], received["from"], received.getLong("amount")))

        reinstall() // the sender's phone again, from its export
        assertTrue(app.bridge.importAccountData(export))
        app.bridge.getBalance("b2")
        val restored = app.awaitMessage("b2").getJSONObject("result")
        // Right after import the balance is the exported snapshot's 100. The next sync brings the
        // node's 70 and the sent record, now marked confirmed.
        assertEquals(listOf(sender, 100L), listOf(restored["peerId"], restored.getLong("balance")))
        val synced = sync()
        assertEquals(70, synced.getLong("balance"))
        val sent = synced.getJSONArray("tx_log").getJSONObject(0)
        assertEquals(listOf("S", receiver.peerId, true), listOf(sent["type"], sent["to"], sent.optBoolean("confirmed")))
    }

    @Test
    fun theAppAndTheNodeRefuseWhatTheyCannotDo() {
        node.close() // no answer yet: the app stays unregistered
        app = App()
        app.bridge.getBalance("b1")
        assertEquals("not registered yet", app.awaitMessage("b1").getString("error"))
        app.bridge.transferTime("12345678901234567890", 5, "t1")
        assertEquals("not registered yet", app.awaitMessage("t1").getString("error"))

        // A new node on the same port, and init called by hand, let the running app register
        // without being restarted.
        node = UdpNodeStandIn(claimAmount = 100, claimCooldownSeconds = 3600)
        app.bridge.init()
        registered()
        val receiver = node.register().peerId
        // The node itself has no "invalid peer" or "invalid amount" answer, so the app rejects
        // these two before sending and answers under the call's own id.
        app.bridge.transferTime("1234 5678", 5, "t2")
        assertEquals("invalid peer", app.awaitMessage("t2").getString("error"))
        app.bridge.transferTime(receiver, 0, "t3")
        assertEquals("invalid amount", app.awaitMessage("t3").getString("error"))
        // A transfer of 5 from a zero balance reaches the node, and its insufficient-balance error
        // comes back under unknown_error, not t4.
        app.bridge.transferTime(receiver, 5, "t4")
        assertEquals("insufficient balance", app.awaitMessage("unknown_error").getString("error"))
    }

    @Test
    fun importAnswersFalseOnBadInput() {
        app = App()
        // Each of these answers false: a 4-digit peer id, 64 zero bytes as a snapshot, text that
        // is not an export, and an export with a 4-digit peer_id whose snapshot is SNAP padded to
        // the 128-byte header.
        assertFalse(app.bridge.setAndroidPeerId("1234"))
        assertFalse(app.bridge.setAndroidSnapshotFile(Base64.getEncoder().encodeToString(ByteArray(64))))
        assertFalse(app.bridge.importAccountData("not an export"))
        val snapshot = Base64.getEncoder().encodeToString("SNAP".toByteArray() + ByteArray(124))
        assertFalse(app.bridge.importAccountData(Base64.getEncoder().encodeToString("""{"peer_id":"1234","snapshot":"$snapshot"}""".toByteArray())))
    }
}
