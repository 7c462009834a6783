/*
 * Drives MainActivity through the hooks the page uses: the WebChromeClient's file chooser and
 * permission request, and the Android interface's save and editing calls. Results are read from
 * the scripts handed to the page, from toasts, from the shadow content resolver and from the P2P
 * client's socket. Each test opens one App in a field initializer, and tearDown closes it unless
 * the test has already done so.
 */
package smart.snapshot.protocol

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.DatagramSocket
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Avatars, saving to the gallery and to Downloads, web permissions and closing, through MainActivity as joined. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPageWebView::class])
class MainActivityTest {

    private val app = App()

    @After
    fun tearDown() {
        if (!app.activity.isDestroyed) app.close()
    }

    private val fileInput = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /** The page's file input opens the picker, which answers [result] with [picked]; returns what the input got. */
    private fun pick(result: Int, picked: Uri?): List<Array<Uri>?> {
        val answers = mutableListOf<Array<Uri>?>()
        // onShowFileChooser must return true. The callback collects every answer, so a test sees
        // both how many answers came and what they were.
        assertTrue(app.page.webChromeClient.onShowFileChooser(app.activity.webView, { answers += it }, fileInput))
        val picker = shadowOf(app.activity).nextStartedActivityForResult.intent
        assertEquals("*/*", picker.type)
        shadowOf(app.activity).receiveResult(picker, result, picked?.let { Intent().setData(it) })
        return answers
    }

    @Test
    fun aPickedImageComesBackScaledInProportionAsJpegToTheProfileOrTheContactAndACancelAnswersNull() {
        val image = File(app.activity.cacheDir, "picked.png")
        // 3000 by 2000 is more than 1024 on its long side. Scaling in proportion gives 1024 by
        // 2000*1024/3000 = 682.67, which is truncated to the 682 asserted below.
        ImageIO.write(BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB), "png", image)
        val uri = Uri.fromFile(image)

        app.android.setEditingProfile(true)
        assertEquals(uri, pick(Activity.RESULT_OK, uri).single()!!.single())
        val profile = app.awaitScript("setNativeProfileAvatar(")
        assertTrue(profile, profile.startsWith("setNativeProfileAvatar(\"data:image/png;base64,"))
        val jpeg = Base64.decode(profile.substringAfter("base64,").substringBefore('"'), Base64.DEFAULT)
        // The payload is checked by its first two bytes, FF D8, which start every JPEG.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        val scaled = ImageIO.read(jpeg.inputStream())
        assertEquals(listOf(1024, 682), listOf(scaled.width, scaled.height))

        // With profile editing off and a contact address set, the same pick goes to
        // setNativeContactAvatar with the address first. Awaiting Avatar( matches either function,
        // so the startsWith check decides which one was called.
        app.android.setEditingProfile(false)
        app.android.setEditingContact("11112222333344445555")
        pick(Activity.RESULT_OK, uri)
        val contact = app.awaitScript("Avatar(")
        assertTrue(contact, contact.startsWith("setNativeContactAvatar(\"11112222333344445555\", \"data:image/png;base64,"))

        // A cancelled pick answers the input with a single null rather than with an empty array.
        assertEquals(listOf<Array<Uri>?>(null), pick(Activity.RESULT_CANCELED, null))
    }

    @Test
    fun savingWritesTheDecodedBytesThroughTheContentResolverAndToastsTheOutcome() {
        val resolver = shadowOf(app.activity.contentResolver)
        val gallery = ByteArrayOutputStream()
        val downloads = ByteArrayOutputStream()
        // The shadow resolver gives the next insert id 1, so the app's writes go to the stream
        // registered for EXTERNAL_CONTENT_URI/1 and can be read back.
        resolver.setNextDatabaseIdForInserts(1)
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), gallery)
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }

        app.android.saveImageToGallery(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT))
        assertEquals("✅ Изображение сохранено в галерею", ShadowToast.getTextOfLatestToast())
        assertEquals(8, ImageIO.read(gallery.toByteArray().inputStream()).width)

        resolver.setNextDatabaseIdForInserts(2)
        resolver.registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/2"), downloads)
        app.android.saveFileToDownloads(Base64.encodeToString("account".toByteArray(), Base64.DEFAULT), "text/plain", "a.txt")
        assertEquals("✅ Файл сохранён: a.txt", ShadowToast.getTextOfLatestToast())
        assertArrayEquals("account".toByteArray(), downloads.toByteArray())
        // The last insert is the Downloads one, so its relative_path shows where the file was
        // placed.
        assertEquals("Download/memoria", resolver.insertStatements.last().contentValues.getAsString("relative_path"))

        // %%% is not valid Base64. Each save shows its failure toast and returns without an
        // exception.
        app.android.saveImageToGallery("%%%")
        assertEquals("❌ Ошибка сохранения изображения", ShadowToast.getTextOfLatestToast())
        app.android.saveFileToDownloads("%%%", "text/plain", "b.txt")
        assertEquals("❌ Ошибка сохранения файла", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun webPermissionRequestsAreDeniedAndClosingTheAppClosesTheP2pClient() {
        var denied = false
        // The request asks for the camera. grant throws, so any grant fails the test, and deny
        // only records that it ran.
        app.page.webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("file:///android_asset/memoria.html")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) = throw AssertionError("granted")
            override fun deny() { denied = true }
        })
        assertTrue(denied)

        // udpSocket is private in WEBP2P, so reflection reads it to check that closing the app
        // closes it.
        val socket = WEBP2P::class.java.getDeclaredField("udpSocket").apply { isAccessible = true }
            .get(app.activity.p2pClient) as DatagramSocket
        app.close()
        assertTrue(socket.isClosed)
        // After the app has closed, the last script asks the page's own P2PBridge to close, if the
        // page has one.
        assertEquals("if (window.P2PBridge) P2PBridge.close();", ShadowPageWebView.scripts.last())
    }
}
