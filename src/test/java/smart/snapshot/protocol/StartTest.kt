/*
 * Checks MainActivity's start when a peer id is already kept in the webp2p_fallback preferences.
 * It covers the page URL, both JavaScript interfaces, file access being off for the page's
 * scripts, and the exact scripts handed to the page.
 */
package smart.snapshot.protocol

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPageWebView::class])
class StartTest {

    @Test
    fun mainActivityLoadsThePageWithBothInterfacesAndHandsItThePeerId() {
        // The id is written before App starts, so the activity reads it while starting.
        RuntimeEnvironment.getApplication().getSharedPreferences("webp2p_fallback", Context.MODE_PRIVATE)
            .edit().putString("my_peer_id", "12345678901234567890").commit()
        val app = App()

        assertEquals("file:///android_asset/memoria.html", app.page.lastLoadedUrl)
        assertTrue(app.activity.assets.open("memoria.html").reader().readText().contains("onRpcMessageFromNode"))
        assertTrue(app.page.getJavascriptInterface("Android") is WebAppInterface)
        assertTrue(app.page.getJavascriptInterface("P2PBridge") is P2pBridge)
        // the page's scripts can't reach files or other origins
        assertFalse(app.activity.webView.settings.allowFileAccessFromFileURLs)
        assertFalse(app.activity.webView.settings.allowUniversalAccessFromFileURLs)
        // Comparing the whole list fixes the order: the grouped id, then onAndroidReady, then the
        // kept id in quotes. It also shows that nothing else was sent during the start.
        assertEquals(
            listOf(
                "window.setMyPeerId('1234 5678 9012 3456 7890');",
                "window.onAndroidReady();",
                "window.setMyPeerId(\"12345678901234567890\");"
            ),
            ShadowPageWebView.scripts
        )
        app.close()
    }
}
