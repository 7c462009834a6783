/*
 * Sends the local peer id and a ready signal into the page after the first page load finishes. The
 * pageReadyNotified flag lives on the activity, so later loads skip these calls.
 */
package smart.snapshot.protocol

import android.webkit.WebView
import android.webkit.WebViewClient

class MemoriaWebViewClient(
    private val activity: MainActivity,
    private val peerId: String
) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        if (!activity.pageReadyNotified) {
            activity.pageReadyNotified = true
            
            val displayValue = activity.formatPeerId(peerId)
            view.evaluateJavascript("window.setMyPeerId('$displayValue');", null)
            
            view.evaluateJavascript("window.onAndroidReady();", null)
            
            // Double quotes are escaped for the double-quoted JavaScript literal.
            val escapedPeerId = peerId.replace("\"", "\\\"")
            view.evaluateJavascript("window.setMyPeerId(\"$escapedPeerId\");", null)
        }
    }
}
