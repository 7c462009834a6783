/*
 * Lets the page's JavaScript reach MainActivity: both save calls pass straight to the activity,
 * and the two setters record whether the profile, or which contact address, gets the next picked
 * avatar.
 */
package smart.snapshot.protocol

import android.webkit.JavascriptInterface

class WebAppInterface(private val activity: MainActivity) {

    @JavascriptInterface
    fun saveImageToGallery(base64: String) = activity.saveImageToGallery(base64)

    @JavascriptInterface
    fun saveFileToDownloads(base64: String, mimeType: String, filename: String) =
        activity.saveFileToDownloads(base64, mimeType, filename)

    // ===== Куда вернуть выбранный аватар =====

    @JavascriptInterface
    fun setEditingProfile(editing: Boolean) {
        activity.isEditingProfile = editing
    }

    @JavascriptInterface
    fun setEditingContact(address: String) {
        activity.editingContactAddress = address
    }
}
