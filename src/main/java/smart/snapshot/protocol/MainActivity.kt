/*
 * Hosts one full-screen WebView that loads a bundled HTML page and connects it to native code.
 * onCreate builds the P2P client, whose JavaScript output runs in the WebView on the UI thread,
 * registers the picker launcher, and sets Compose content whose factory creates and configures the
 * WebView. Picked images are downsampled to JPEG Base64 and pushed back as a profile or contact
 * avatar, chosen by isEditingProfile and editingContactAddress. The save helpers write Base64
 * payloads into shared storage through MediaStore, or through a plain file path before Android 10.
 */
package smart.snapshot.protocol

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.io.ByteArrayOutputStream
import java.io.File

import kotlinx.coroutines.Job

class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Distinct request codes tag the permission request raised by each of the two save paths.
         */
        private const val REQUEST_WRITE_EXTERNAL_STORAGE = 102
        private const val REQUEST_SAVE_FILE = 103
    }

    // p2p
    var p2pClient: WEBP2P? = null

    // native + file picker
    lateinit var webView: WebView
    /**
     * Pending chooser callback from the WebView, stored through onFileCallback and answered and
     * cleared once by the launcher's result handler.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set by MemoriaWebViewClient on the first finished page load, so the peer-id and ready calls
     * run only once per activity instance.
     */
    internal var pageReadyNotified = false

    private lateinit var filePickerLauncher: ActivityResultLauncher<Intent>

    /**
     * Target of a picked avatar: if isEditingProfile is true the profile gets it, else the contact
     * with this address; with neither set, no avatar call is made.
     */
    var editingContactAddress: String? = null
    var isEditingProfile = false

    private var natTraverseJob: Job? = null

    /**
     * A 20-character id becomes five groups of four joined by spaces, e.g. ABCDEFGHIJKLMNOPQRST
     * gives ABCD EFGH IJKL MNOP QRST; any other length comes back unchanged.
     */
    fun formatPeerId(peerId: String): String {
        return if (peerId.length == 20) peerId.chunked(4).joinToString(" ") else peerId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Инициализируем P2P
        p2pClient = WEBP2P(
                    null,
                    { jsCode ->
                        runOnUiThread {
                            // The P2P client may emit JavaScript before Compose has created the
                            // WebView; such calls are dropped instead of touching the
                            // uninitialized lateinit.
                            if (this::webView.isInitialized) {
                                webView.evaluateJavascript(jsCode, null)
                            }
                        }
                    },
                    this)

        // Инициализируем результат выбора файла
        filePickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (filePathCallback == null) return@registerForActivityResult
            
            // Every branch answers the callback once, with the URI array or null, and the callback
            // is cleared at the end, so the next chooser must supply a fresh one.
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val uri = result.data?.data
                if (uri != null) {
                    filePathCallback?.onReceiveValue(arrayOf(uri))
                    // The image is also re-encoded for the avatar setters; if that fails, the page
                    // still has the URI but no avatar call is made.
                    val base64 = uriToBase64(uri)
                    if (base64 != null) {
                        // Falls back to image/jpeg when the resolver reports no type.
                        val mime = getMimeType(uri) ?: "image/jpeg"
                        val dataUri = "data:$mime;base64,$base64"
                        // Double quotes are escaped so the data URI can sit inside the
                        // double-quoted JavaScript string literal below.
                        val safeDataUri = dataUri.replace("\"", "\\\"")

                        // Вызовы в WebView выполняем на UI-потоке
                        runOnUiThread {
                            if (isEditingProfile) {
                                webView.evaluateJavascript("setNativeProfileAvatar(\"$safeDataUri\")", null)
                            } else {
                                editingContactAddress?.let { address ->
                                    webView.evaluateJavascript("setNativeContactAvatar(\"$address\", \"$safeDataUri\")", null)
                                }
                            }
                        }
                    }
                } else {
                    filePathCallback?.onReceiveValue(null)
                }
            } else {
                filePathCallback?.onReceiveValue(null)
            }
            filePathCallback = null
        }

        // Remote debugging of WebView content is on only for builds flagged debuggable.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The callback lambda stores the chooser's callback in filePathCallback, where
                    // the launcher's result handler above picks it up.
                    WebViewScreen(
                        filePickerLauncher = filePickerLauncher,
                        p2pClient = p2pClient,
                        onFileCallback = { callback ->
                            filePathCallback = callback
                        }
                    )
                }
            }
        }
    }

    // --- Универсальные утилиты ---

    /**
     * Сохраняет Base64 изображения в галерею устройства через MediaStore.
     * Для Android ниже 10 (API 29) сначала требует разрешения WRITE_EXTERNAL_STORAGE.
     */
    fun saveImageToGallery(base64: String) {
        // Below Android 10, writing to shared storage needs WRITE_EXTERNAL_STORAGE; if it is
        // missing, the permission is requested and this call returns without saving anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_WRITE_EXTERNAL_STORAGE
                )
                return
            }
        }
        doSaveImageToGallery(base64)
    }

    private fun doSaveImageToGallery(base64: String) {
        try {
            // Decoding into a Bitmap and re-compressing checks that the payload really is an
            // image; undecodable data throws and ends in the error toast.
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw Exception("Не удалось декодировать изображение")
            // The millisecond timestamp keeps names distinct between saves.
            val filename = "memoria_${System.currentTimeMillis()}.jpg"

            // From Android 10, RELATIVE_PATH places the file in Pictures/memoria; earlier releases
            // get MediaStore's default location.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentValues = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/memoria")
                }
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            } else {
                val contentValues = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                }
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            }

            if (uri == null) throw Exception("Не удалось создать URI")
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 92, outputStream)
            }

            showToast("✅ Изображение сохранено в галерею")
            // Recycled only after compress has finished writing the stream.
            bitmap.recycle()
        } catch (e: Exception) {
            Log.e("SaveImage", "Ошибка сохранения изображения", e)
            showToast("❌ Ошибка сохранения изображения")
        }
    }

    /**
     * Сохраняет файл (Base64) в папку Downloads/memoria.
     */
    fun saveFileToDownloads(base64: String, mimeType: String, filename: String) {
        // Same permission gate as the image save, under its own request code; the call returns
        // without saving while the permission is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_SAVE_FILE
                )
                return
            }
        }
        doSaveFileToDownloads(base64, mimeType, filename)
    }

    private fun doSaveFileToDownloads(base64: String, mimeType: String, filename: String) {
        try {
            // Bytes are written exactly as decoded, with no check of their content against
            // mimeType.
            val fileBytes = Base64.decode(base64, Base64.DEFAULT)
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentValues = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, filename)
                    put(MediaStore.Downloads.MIME_TYPE, mimeType)
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/memoria")
                }
                contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
            } else {
                // Before Android 10 the file goes straight into Downloads/memoria through a file
                // URI.
                @Suppress("DEPRECATION")
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val baseDir = File(downloadsDir, "memoria")
                val file = File(baseDir, filename)
                val basePath = baseDir.canonicalPath + File.separator
                if (!file.canonicalPath.startsWith(basePath)) {
                    throw Exception("Недопустимое имя файла")
                }
                // Creates the memoria folder if it does not exist yet.
                file.parentFile?.mkdirs()
                Uri.fromFile(file)
            }

            if (uri == null) throw Exception("Не удалось создать URI для файла")
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                outputStream.write(fileBytes)
            }

            showToast("✅ Файл сохранён: $filename")
        } catch (e: Exception) {
            Log.e("SaveFile", "Ошибка сохранения файла", e)
            showToast("❌ Ошибка сохранения файла")
        }
    }

    /**
     * The toast is posted to the UI thread, so the save helpers can call this from any thread.
     */
    private fun showToast(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    // ---------- universal file loading ----------
    private fun getMimeType(uri: Uri): String? {
        // Content URIs ask the resolver; others use the extension, e.g. photo.PNG gives png and so
        // image/png, while an unknown or missing extension gives image/jpeg.
        return if (uri.scheme == "content") {
            contentResolver.getType(uri)
        } else {
            val extension = uri.path?.substringAfterLast(".")?.lowercase()
            when (extension) {
                "jpg", "jpeg" -> "image/jpeg"
                "png" -> "image/png"
                "gif" -> "image/gif"
                else -> "image/jpeg"
            }
        }
    }

    /**
     * Returns Base64 JPEG text whose longest side is at most maxDimension, or null when the URI
     * cannot be read or decoded.
     */
    private fun uriToBase64(uri: Uri): String? {
        return try {
            // The size cap is 1024 px on Android 9 and later and 256 px on earlier releases.
            val maxDimension = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) 1024 else 256
            var bitmap: Bitmap? = null
            // The first pass reads only the dimensions without allocating pixels; input that is
            // not an image leaves non-positive sizes and returns null.
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            contentResolver.openInputStream(uri)?.use { inputStream ->
                BitmapFactory.decodeStream(inputStream, null, options)
            }
            if (options.outWidth <= 0 || options.outHeight <= 0) return null
            // The second pass decodes at a power-of-two reduction in RGB_565, two bytes per pixel,
            // to bound memory.
            val inSampleSize = calculateInSampleSize(options, maxDimension, maxDimension)
            options.inJustDecodeBounds = false
            options.inSampleSize = inSampleSize
            options.inPreferredConfig = Bitmap.Config.RGB_565
            contentResolver.openInputStream(uri)?.use { inputStream ->
                bitmap = BitmapFactory.decodeStream(inputStream, null, options)
            }
            
            if (bitmap == null) return null
            
            // Subsampling only gets near the cap, so exact scaling finishes it: a 4000x3000 source
            // decoded at sample 2 is 2000x1500, scale 1024/2000 = 0.512 gives 1024x768.
            val finalBitmap = if (bitmap!!.width > maxDimension || bitmap!!.height > maxDimension) {
                val scale = maxDimension.toFloat() / maxOf(bitmap!!.width, bitmap!!.height)
                val scaled = Bitmap.createScaledBitmap(bitmap!!, (bitmap!!.width * scale).toInt(), (bitmap!!.height * scale).toInt(), true)
                bitmap!!.recycle()
                scaled
            } else {
                bitmap!!
            }
            
            val outputStream = ByteArrayOutputStream()
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            finalBitmap.recycle()
            
            val bytes = outputStream.toByteArray()
            val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            outputStream.close()
            base64
        } catch (e: OutOfMemoryError) {
            Log.e("uriToBase64", "❌ OutOfMemoryError", e)
            System.gc()
            null
        } catch (e: Exception) {
            Log.e("uriToBase64", "❌ Ошибка обработки изображения", e)
            null
        }
    }
    /**
     * Finds the largest power of two that keeps both halved sides at or above the request; e.g.
     * 4000x3000 with 1024 halves to 2000x1500, 1 passes so it becomes 2, then 1000 < 1024 stops
     * it, returning 2.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * The factory runs once when the view is created and stores it in webView, so JavaScript calls
     * made elsewhere only reach the page from then on.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Composable
    fun WebViewScreen(
        filePickerLauncher: ActivityResultLauncher<Intent>,
        p2pClient: WEBP2P?,
        onFileCallback: (ValueCallback<Array<Uri>>) -> Unit
    ) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    webView = this
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        databaseEnabled = true
                        // Pages from file URLs may load local assets, but scripts there cannot
                        // read other file URLs or cross-origin content.
                        allowFileAccess = true
                        allowFileAccessFromFileURLs = false
                        allowUniversalAccessFromFileURLs = false
                        mediaPlaybackRequiresUserGesture = false
                    }

                    // The native objects become window.Android and window.P2PBridge in the page.
                    addJavascriptInterface(WebAppInterface(this@MainActivity), "Android")
                    // The peer id is read once here, or an empty string when there is no client.
                    val peerStr = p2pClient?.getPeerId() ?: ""
                    addJavascriptInterface(P2pBridge(p2pClient), "P2PBridge")

                    webViewClient = MemoriaWebViewClient(this@MainActivity, peerStr)

                    webChromeClient = FileChooserChromeClient(onFileCallback, filePickerLauncher)
                    loadUrl("file:///android_asset/memoria.html")
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Asks the page to close its bridge before the native client itself is closed.
        if (this::webView.isInitialized) webView.evaluateJavascript("if (window.P2PBridge) P2PBridge.close();", null)
        p2pClient?.close()
        natTraverseJob?.cancel()
    }
}
