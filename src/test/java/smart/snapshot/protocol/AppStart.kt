/*
 * Runs the app for a set time without asserting anything. Once App has started it, the loop idles
 * the main looper every 50 ms and prints each new script from ShadowPageWebView, while ShadowLog
 * sends the app's log to standard output.
 */
package smart.snapshot.protocol

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * The app's start (README), not part of the test run: opens MainActivity under Robolectric as a device would,
 * says when the page has loaded (the host's part), and for `-Dstart.seconds` (default 60) keeps the main looper
 * running while it prints the app's log and each script that the app hands the page; then closes the app.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPageWebView::class])
class AppStart {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = App()
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("start.seconds") ?: "60").toLong()
        var printed = 0
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // printed is the index of the next script to print, so each script is printed once, in
            // the order the page got them.
            while (printed < ShadowPageWebView.scripts.size) println("page <- " + ShadowPageWebView.scripts[printed++])
            Thread.sleep(50)
        }
        app.close()
    }
}
