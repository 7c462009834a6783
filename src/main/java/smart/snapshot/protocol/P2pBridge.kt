/*
 * Exposes P2P client operations to page JavaScript as methods annotated with JavascriptInterface,
 * each forwarding to the WEBP2P instance. With a null client, the Boolean import methods return
 * false, export returns an empty string, and the rest return null.
 */
package smart.snapshot.protocol

import android.util.Log
import android.webkit.JavascriptInterface

class P2pBridge (private val p2pClient: WEBP2P?) {

    @JavascriptInterface
    fun getBalance(id: String) = p2pClient?.getBalance(id)

    @JavascriptInterface
    fun requestTimeClaim(id: String) = p2pClient?.requestTimeClaim(id)

    @JavascriptInterface
    fun queryClaimStatus(id: String) = p2pClient?.queryClaimStatus(id)
    
    @JavascriptInterface
    fun transferTime(to: String, amt: Int, id: String) = p2pClient?.transferTime(to, amt, id)

    @JavascriptInterface
    fun init() = p2pClient?.init()

    @JavascriptInterface
    fun close() = p2pClient?.close()
    
    // ===== Импорт данных аккаунта =====
    
    @JavascriptInterface
    fun setAndroidPeerId(peerId: String): Boolean {
        return p2pClient?.setPeerIdForImport(peerId) ?: false
    }
    
    @JavascriptInterface
    fun setAndroidUserKey(userKeyBase64: String): Boolean {
        return p2pClient?.setUserKeyForImport(userKeyBase64) ?: false
    }
    
    @JavascriptInterface
    fun setAndroidSnapshotFile(snapshotBase64: String): Boolean {
        return p2pClient?.setSnapshotForImport(snapshotBase64) ?: false
    }

    @JavascriptInterface
    fun exportAccountData(): String {
        // Failures are logged and turned into an empty string, so the page always gets a string
        // back.
        return try {
            p2pClient?.exportAccountData() ?: ""
        } catch (e: Exception) {
            Log.e("Export", "Failed to export account", e)
            ""
        }
    }

    @JavascriptInterface
    fun importAccountData(exportBase64: String): Boolean {
        // False covers both a missing client and any exception, which is logged.
        return try {
            p2pClient?.importAccountData(exportBase64) ?: false
        } catch (e: Exception) {
            Log.e("Import", "Failed to import account", e)
            false
        }
    }
}
