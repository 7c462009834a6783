/*
 * Routes WebView file-chooser requests to an activity-result picker launcher and denies every web
 * permission request. When the page opens a chooser, the pending callback is handed to the host
 * through onFileCallback before the picker intent is launched, so the host's result handler can
 * later answer or cancel that callback.
 */
package smart.snapshot.protocol

import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.activity.result.ActivityResultLauncher

class FileChooserChromeClient(
    private val onFileCallback: (ValueCallback<Array<Uri>>) -> Unit,
    private val filePickerLauncher: ActivityResultLauncher<Intent>
) : WebChromeClient() {

    override fun onPermissionRequest(request: PermissionRequest) {
        request.deny()
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        onFileCallback(filePathCallback)
        val intent = fileChooserParams.createIntent().apply {
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
                "image/*",
                "application/pdf",
                "application/zip",
                "text/plain",
                "application/octet-stream"
            ))
        }
        // If the launch throws, the callback is answered with null at once so the page is not left
        // waiting; returning true tells WebView the chooser is handled here.
        try {
            filePickerLauncher.launch(intent)
        } catch (e: Exception) {
            filePathCallback.onReceiveValue(null)
        }
        return true
    }
}
