/*
 * Drives MainActivity's file chooser through the main WebView's chrome client under Robolectric
 * and checks which intent it starts and what URIs reach the page. choose passes hand-built
 * FileChooserParams and a callback that records each answer in answers. started takes the activity
 * the chooser launched, and receiveResult feeds a result back to it. installApp makes the camera
 * intent resolvable, which decides whether a camera option appears. Photos are found on disk
 * through CaptureProvider.dir and the last path segment of the EXTRA_OUTPUT URI.
 */
package club.valvito.fulaoye

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileUploadTest {
    /**
     * JUnit makes a new instance per test method, so each test gets a fresh, fully set-up activity
     * and an empty answers list.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Every chooser answer in order; a null entry is a cancel or a chooser answered by a newer
     * one.
     */
    private val answers = mutableListOf<Array<Uri>?>()

    /**
     * Only the accept types and the capture flag vary; createIntent is a plain picker for any
     * type, which the tests expect back as ACTION_GET_CONTENT.
     */
    private fun params(vararg types: String, capture: Boolean = false) = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    /**
     * Returns what onShowFileChooser returns: true when the chooser took the callback, false when
     * it could not start anything.
     */
    private fun choose(params: FileChooserParams, callback: ValueCallback<Array<Uri>> = ValueCallback { answers.add(it) }) =
        mainView(activity).let { shadowOf(it).webChromeClient.onShowFileChooser(it, callback, params) }

    /**
     * Each call takes the next recorded start, so a test sees its own chooser.
     */
    private fun started() = shadowOf(activity).nextStartedActivityForResult.intent

    /**
     * Asserted non-null, so calling this on an intent without an output URI fails the test.
     */
    private fun capture(intent: Intent) = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!

    private fun photo(uri: Uri) = File(CaptureProvider.dir(activity), uri.lastPathSegment!!)

    @Test
    fun imageChooserOffersCameraBesidePickerAndSendsThePhoto() {
        installApp(activity, Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        assertTrue(choose(params("image/*")))
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The camera is the first initial intent of the ACTION_CHOOSER, offered beside the picker.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!![0]
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val uri = capture(camera)
        // The package name plus ".captures", as CaptureProvider.uriFor builds it.
        assertEquals("club.valvito.fulaoye.captures", uri.authority)
        // Masking with grants checks that both flags are set, whatever other flags the intent
        // carries.
        val grants = Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
        assertEquals(grants, camera.flags and grants)

        // Writes one byte to the capture through the provider, as the camera would; a RESULT_OK
        // with no data then answers that capture URI.
        activity.contentResolver.openOutputStream(uri)!!.use { it.write(1) }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(uri), answers.single())
    }

    @Test
    fun captureAskedGivesCameraAloneElsePickerAlone() {
        // An empty accept type with no camera installed starts the picker alone.
        assertTrue(choose(params("")))
        assertEquals(Intent.ACTION_GET_CONTENT, started().action)
        installApp(activity, Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        // With a camera installed, a PDF type still starts the picker alone.
        assertTrue(choose(params("application/pdf")))
        assertEquals(Intent.ACTION_GET_CONTENT, started().action)
        // Case and surrounding spaces in the type don't matter: " IMAGE/PNG " with capture asked
        // starts the camera directly.
        assertTrue(choose(params(" IMAGE/PNG ", capture = true)))
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started().action)
    }

    @Test
    fun selectionWinsOverPhotoAndCancelDeletesIt() {
        installApp(activity, Intent(MediaStore.ACTION_IMAGE_CAPTURE))
        // The extension form ".JPG" with capture on also starts the camera, since capture finds an
        // output URI in the intent.
        choose(params(".JPG", capture = true))
        var intent = started()
        photo(capture(intent)).writeText("x")
        val picked = Uri.parse("content://files/1")
        // A RESULT_OK carrying picked data answers the picked URI instead of the photo, and the
        // photo file is deleted.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answers.last())
        assertFalse(photo(capture(intent)).exists())

        // With no accept types at all, capture on still starts the camera.
        choose(params(capture = true))
        intent = started()
        photo(capture(intent)).createNewFile()
        // A cancel answers null and deletes the empty capture file as well.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        assertNull(answers.last())
        assertFalse(photo(capture(intent)).exists())
    }

    @Test
    fun newChooserAnswersOldOneAndChooserThatCannotStartIsDropped() {
        // Opening a second chooser while one is pending answers the first with null; the second
        // stays pending, so answers holds one null.
        choose(params("text/plain"))
        choose(params("text/plain"))
        assertEquals(listOf<Array<Uri>?>(null), answers)

        // With checks on, starting an intent that nothing resolves fails, and the chooser then
        // returns false.
        shadowOf(activity.application).checkActivities(true)
        // The refused chooser must never call its own callback, which throws; only the chooser
        // pending from before is answered null.
        assertFalse(choose(params("text/plain")) { throw AssertionError("dropped chooser answered") })
        assertEquals(listOf<Array<Uri>?>(null, null), answers)
        // With checks off again the same params start, so the refusal came from resolution alone.
        shadowOf(activity.application).checkActivities(false)
        assertTrue(choose(params("text/plain")))
    }
}
