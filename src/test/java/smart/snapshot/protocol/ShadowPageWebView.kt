/*
 * Adds each script passed to WebView.evaluateJavascript to a static list shared by every instance,
 * then hands the script on to Robolectric's own shadow. The list is a CopyOnWriteArrayList, so
 * tests can read it while scripts are being added.
 */
package smart.snapshot.protocol

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every script that the app hands the page, in order (Robolectric's WebView keeps only the last). */
@Implements(WebView::class)
class ShadowPageWebView : ShadowWebView() {

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
    }
}
