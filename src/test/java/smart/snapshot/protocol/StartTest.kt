package smart.snapshot.protocol

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPageWebView::class])
class StartTest {

    @Test
    fun mainActivityLoadsThePageWithBothInterfacesAndHandsItThePeerId() {
        RuntimeEnvironment.getApplication()
            .getSharedPreferences("webp2p_fallback", Context.MODE_PRIVATE)
            .edit().putString("my_peer_id", "12345678901234567890").commit()
        ShadowPageWebView.scripts.clear()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = controller.get().webView
        val page = shadowOf(webView)

        assertEquals("file:///android_asset/memoria.html", page.lastLoadedUrl)
        assertTrue(page.getJavascriptInterface("Android") is WebAppInterface)
        assertTrue(page.getJavascriptInterface("P2PBridge") is P2pBridge)

        page.webViewClient.onPageFinished(webView, page.lastLoadedUrl)
        assertEquals(
            listOf(
                "window.setMyPeerId('1234 5678 9012 3456 7890');",
                "window.onAndroidReady();",
                "window.setMyPeerId(\"12345678901234567890\");"
            ),
            ShadowPageWebView.scripts
        )
        controller.destroy()
    }
}
