/*
 * Checks MainActivity's WebView shell under Robolectric: the start page and settings, restoring
 * state, the capture provider, the error overlay and its retry button, routing links by scheme,
 * popups, full-screen views, back presses and teardown. The top-level helpers are shared with
 * FileUploadTest. root is the activity's content layout; child 0 is the main WebView, child 1 the
 * error overlay, and popups or full-screen views stack above them. Client callbacks are called
 * directly on the clients the shadows recorded, so no page really loads.
 */
package club.valvito.fulaoye

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The tests index this layout's children by position, so any change in their order breaks them.
 */
fun root(activity: MainActivity) =
    activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

fun mainView(activity: MainActivity) = root(activity).getChildAt(0) as WebView

/**
 * Only the URL and the main-frame flag vary; the rest describe a plain GET with a gesture.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/**
 * Registers a placeholder activity for the intent, so the package manager resolves it and the code
 * under test finds an app.
 */
fun installApp(activity: MainActivity, intent: Intent) =
    shadowOf(activity.packageManager).addResolveInfoForIntent(
        intent,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.app"; name = "App" } },
    )

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // Built but not yet created, so a test can launch it and later use the same controller for
    // saveInstanceState or destroy.
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }

    private fun launch() = controller.setup().get()

    private fun status(code: Int) = WebResourceResponse("text/html", "utf-8", code, "Status", null, null)

    // Asks the chrome client for a new window as a user-gesture, non-dialog request and reads back
    // the WebView it put into the transport; the true return means the window was accepted.
    private fun openPopup(view: WebView): WebView {
        val message = Message.obtain(Handler(Looper.getMainLooper()))
        message.obj = view.WebViewTransport()
        assertTrue(shadowOf(view).webChromeClient.onCreateWindow(view, false, true, message))
        return (message.obj as WebView.WebViewTransport).webView!!
    }

    @Test
    fun launchLoadsStartPageUnderHiddenOverlayAndClearsCaptures() {
        // Written before launch, so a fresh start must delete it.
        val old = File(CaptureProvider.dir(RuntimeEnvironment.getApplication()), "photo-1.jpg").apply { writeText("x") }
        val activity = launch()
        val view = mainView(activity)
        assertEquals("https://app.example/", shadowOf(view).lastLoadedUrl)
        // Child 1 is the error overlay, gone while nothing has failed.
        assertEquals(View.GONE, root(activity).getChildAt(1).visibility)
        assertFalse(old.exists())
        view.settings.run {
            assertTrue(javaScriptEnabled && domStorageEnabled && supportMultipleWindows())
            // Only the suffix is checked, so the default part of the agent string may be anything.
            assertTrue(userAgentString.endsWith(" FulaoyeApp/1.0.5"))
        }
    }

    @Test
    fun restoreGetsHistoryBackWithoutStartPageOrClearing() {
        val first = launch()
        // The pushed entry is what saveInstanceState records; restoring from that bundle must load
        // it instead of the start page.
        shadowOf(mainView(first)).pushEntryToHistory("https://app.example/next")
        val state = Bundle().also { controller.saveInstanceState(it) }
        // Written after the first launch cleared the folder, so it survives only if a restored
        // start skips clearing.
        val kept = File(CaptureProvider.dir(first), "photo-1.jpg").apply { writeText("x") }

        // A second activity set up from the saved bundle, as after recreation.
        val view = mainView(Robolectric.buildActivity(MainActivity::class.java).setup(state).get())
        assertEquals("https://app.example/next", shadowOf(view).lastLoadedUrl)
        assertTrue(kept.exists())
    }

    @Test
    fun captureProviderServesWrittenPhotoBack() {
        val activity = launch()
        // Goes through the content resolver, so this also checks that the provider answers the
        // uriFor authority, opening the file to write and then to read.
        val uri = CaptureProvider.uriFor(activity, File(CaptureProvider.dir(activity), "photo-2.jpg"))
        activity.contentResolver.openOutputStream(uri)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        val read = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertArrayEquals(byteArrayOf(1, 2, 3), read)
        // With a null projection the provider returns the display name, then the size, so index 0
        // is the name and index 1 is 3 for the three bytes written.
        activity.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("photo-2.jpg", it.getString(0))
            assertEquals(3L, it.getLong(1))
        }
    }

    @Test
    fun mainFrameFailureShowsOverlayUntilRetryLoads() {
        val activity = launch()
        val view = mainView(activity)
        val client = shadowOf(view).webViewClient
        val overlay = root(activity).getChildAt(1) as ViewGroup
        val retry = overlay.getChildAt(1) as Button
        // Overlay child 0 is the message text, child 1 the retry button.
        assertEquals(activity.getString(R.string.load_failed), (overlay.getChildAt(0) as TextView).text)
        assertEquals(activity.getString(R.string.retry), retry.text)

        // A main-frame error followed by the page finishing leaves the overlay visible and the
        // WebView invisible, not gone.
        client.onReceivedError(view, request("https://app.example/"), error)
        client.onPageFinished(view, "https://app.example/")
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(View.INVISIBLE, view.visibility)

        // Retry disables its button and calls reload exactly once; a clean finish then hides the
        // overlay and shows the WebView again.
        retry.performClick()
        assertFalse(retry.isEnabled)
        assertEquals(1, shadowOf(view).reloadInvocations)
        client.onPageFinished(view, "https://app.example/")
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(View.VISIBLE, view.visibility)

        // A main-frame 500 shows the overlay without waiting for a finish and enables retry again.
        client.onReceivedHttpError(view, request("https://app.example/"), status(500))
        assertEquals(View.VISIBLE, overlay.visibility)
        assertTrue(retry.isEnabled)
    }

    @Test
    fun subresourcePopupAnd4xxErrorsKeepThePage() {
        val activity = launch()
        val view = mainView(activity)
        val client = shadowOf(view).webViewClient
        // Subresource failures are ignored, whether network errors or a 503.
        client.onReceivedError(view, request("https://app.example/a.png", mainFrame = false), error)
        client.onReceivedHttpError(view, request("https://app.example/a.png", mainFrame = false), status(503))
        // A 404 on the main frame keeps the page, unlike the 500 above.
        client.onReceivedHttpError(view, request("https://app.example/"), status(404))
        // A popup's own main-frame error doesn't raise the main overlay.
        client.onReceivedError(openPopup(view), request("https://popup.example/"), error)
        assertEquals(View.GONE, root(activity).getChildAt(1).visibility)
        assertEquals(View.VISIBLE, view.visibility)
    }

    @Test
    fun linksStayOrGoToOtherAppsByScheme() {
        val activity = launch()
        val view = mainView(activity)
        val client = shadowOf(view).webViewClient
        // False lets the WebView load it itself: https and relative URLs stay in the page.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://app.example/page")))
        assertFalse(client.shouldOverrideUrlLoading(view, request("page.html")))

        // A tel link goes to another app as ACTION_VIEW on the same URI.
        assertTrue(client.shouldOverrideUrlLoading(view, request("tel:123")))
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, dial.action)
        assertEquals(Uri.parse("tel:123"), dial.data)

        // An intent URL that names a package, a component, launch flags and a selector.
        val url = "intent://scan/#Intent;scheme=zxing;package=com.example.scan;" +
            "component=com.example.scan/.Scan;launchFlags=0x20000000;SEL;action=x.SCAN;end"
        assertTrue(client.shouldOverrideUrlLoading(view, request(url)))
        val started = shadowOf(activity).nextStartedActivity
        // The started intent is made browsable, loses its component and selector, and its flags
        // become FLAG_ACTIVITY_NEW_TASK alone, dropping the launchFlags from the URL.
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(started.component)
        assertNull(started.selector)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)

        // This intent URL starts nothing yet still returns true, so the WebView doesn't load it
        // either.
        assertTrue(client.shouldOverrideUrlLoading(view, request("intent:#Intent;X.key=value;end")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun intentWithoutAppFallsBackToWebThenStore() {
        val activity = launch()
        val view = mainView(activity)
        val client = shadowOf(view).webViewClient
        // With checks on, nothing resolves the zxing intent, so the fallback runs.
        shadowOf(activity.application).checkActivities(true)
        val url = "intent://scan/#Intent;scheme=zxing;package=com.example.scan;S.browser_fallback_url="
        // The URL-encoded browser_fallback_url is decoded, and as https it is loaded in the main
        // view.
        assertTrue(client.shouldOverrideUrlLoading(view, request(url + "https%3A%2F%2Fweb.example%2F;end")))
        assertEquals("https://web.example/", shadowOf(view).lastLoadedUrl)

        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scan"))
        installApp(activity, store)
        // An ftp fallback isn't loaded; the market details page for the intent's package opens
        // instead and the WebView's last URL stays the same.
        assertTrue(client.shouldOverrideUrlLoading(view, request(url + "ftp%3A%2F%2Fweb.example%2F;end")))
        assertEquals(store.data, shadowOf(activity).nextStartedActivity.data)
        assertEquals("https://web.example/", shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun popupOpensOnTopAndClosesOnce() {
        val activity = launch()
        val popup = openPopup(mainView(activity))
        // A popup goes on top of the overlay, as child 2.
        assertSame(popup, root(activity).getChildAt(2))
        val chrome = shadowOf(popup).webChromeClient
        // Closing detaches and destroys the popup; a second close changes nothing, leaving only
        // the main view and the overlay.
        chrome.onCloseWindow(popup)
        assertNull(popup.parent)
        assertTrue(shadowOf(popup).wasDestroyCalled())
        chrome.onCloseWindow(popup)
        assertEquals(2, root(activity).childCount)
    }

    @Test
    fun fullScreenViewShowsOnceAndHidesThroughItsCallback() {
        val activity = launch()
        val chrome = shadowOf(mainView(activity)).webChromeClient
        val video = View(activity)
        var hidden = 0
        var refused = 0
        // A second custom view while one shows is refused by calling its callback at once; the
        // first stays as child 2.
        chrome.onShowCustomView(video) { hidden++ }
        chrome.onShowCustomView(View(activity)) { refused++ }
        assertSame(video, root(activity).getChildAt(2))
        assertEquals(listOf(0, 1, 3), listOf(hidden, refused, root(activity).childCount))
        // Hiding detaches the view and calls its callback once.
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(1, hidden)
    }

    @Suppress("DEPRECATION")
    @Test
    fun backClosesFullScreenThenPopupThenMainHistoryThenLeaves() {
        val activity = launch()
        val view = mainView(activity)
        val popup = openPopup(view)
        val video = View(activity)
        shadowOf(view).webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback {})
        shadowOf(popup).setCanGoBack(true)
        shadowOf(view).setCanGoBack(true)
        val client = shadowOf(view).webViewClient
        client.onReceivedError(view, request("https://app.example/"), error)

        // Each press undoes one layer from the top: the full-screen view, the popup's history, the
        // popup itself, the main view's history, and last the activity.
        activity.onBackPressed()
        assertNull(video.parent)
        activity.onBackPressed()
        assertEquals(1, shadowOf(popup).goBackInvocations)
        shadowOf(popup).setCanGoBack(false)
        activity.onBackPressed()
        assertNull(popup.parent)
        activity.onBackPressed()
        assertEquals(1, shadowOf(view).goBackInvocations)
        // The finish that follows going back clears the error received before.
        client.onPageFinished(view, "https://app.example/")
        assertEquals(View.GONE, root(activity).getChildAt(1).visibility)
        shadowOf(view).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun destroyDestroysPopupsThenMainView() {
        val activity = launch()
        val popups = listOf(openPopup(mainView(activity)), openPopup(mainView(activity)))
        // Destroying the activity detaches and destroys both popups and destroys the main WebView
        // as well.
        controller.destroy()
        assertTrue(popups.all { it.parent == null && shadowOf(it).wasDestroyCalled() })
        assertTrue(shadowOf(mainView(activity)).wasDestroyCalled())
    }
}
