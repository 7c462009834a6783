/*
 * Starts MainActivity under Robolectric with setup, then calls the WebView client's onPageFinished
 * itself, so the app acts as if its page had loaded. awaitScript scans ShadowPageWebView's shared
 * script list, and seen marks how far earlier awaits have read it, so each await returns a later
 * script. wipeData clears the kept account so that the next App starts like a new install.
 */
package smart.snapshot.protocol

import android.content.Context
import android.os.Looper
import java.io.File
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * MainActivity opened under Robolectric as on a device, with the host's part done: the page has loaded.
 * Needs @Config(shadows = [ShadowPageWebView::class]) to see what the app hands the page.
 */
class App {
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity
    private var seen = 0

    init {
        // The list is static and shared by every App, so it is cleared before setup to drop the
        // previous run's scripts.
        ShadowPageWebView.scripts.clear()
        activity = controller.setup().get()
        page.webViewClient.onPageFinished(activity.webView, page.lastLoadedUrl)
    }

    val page get() = shadowOf(activity.webView)
    val bridge get() = page.getJavascriptInterface("P2PBridge") as P2pBridge
    val android get() = page.getJavascriptInterface("Android") as WebAppInterface

    /** Runs the main looper until the app hands the page a script, after the last one awaited, that holds [text]. */
    fun awaitScript(text: String): String {
        // Polls for up to 10 seconds, idling the main looper each round so work posted to it runs,
        // then sleeping 20 ms.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val scripts = ShadowPageWebView.scripts
            for (i in seen until scripts.size) {
                if (text in scripts[i]) {
                    // Scripts up to this match count as read, so awaiting the same text again
                    // finds a later script.
                    seen = i + 1
                    return scripts[i]
                }
            }
            Thread.sleep(20)
        }
        throw AssertionError("no script with $text in ${ShadowPageWebView.scripts}")
    }

    /** The next `onRpcMessageFromNode('<json>')` whose id is [id]. */
    fun awaitMessage(id: String) =
        JSONObject(awaitScript("onRpcMessageFromNode('{\"id\":\"$id\"").substringAfter("('").substringBeforeLast("')"))

    fun close() {
        controller.pause().stop().destroy()
    }

    companion object {
        /** What a new install starts with: no kept account (WEBP2P's preferences and snapshot file). */
        fun wipeData() {
            val context = RuntimeEnvironment.getApplication()
            context.getSharedPreferences("webp2p_fallback", Context.MODE_PRIVATE).edit().clear().commit()
            File(context.filesDir, "last_snapshot.dat").delete()
        }
    }
}
