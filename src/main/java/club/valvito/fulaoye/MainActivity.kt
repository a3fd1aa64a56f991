/*
 * Hosts one full-screen web page in a WebView and connects it to Android: popup windows,
 * full-screen video, file uploads with optional camera capture, and links to other apps. onCreate
 * stacks the main WebView under an error overlay in a FrameLayout, and popups and custom views are
 * later added on top in the order they open. The WebViewClient decides which URLs leave the
 * WebView and switches the overlay through showLoadFailed, while loadFailed stops a later
 * onPageFinished from hiding an error. Upload state lives in filePathCallback and captureFile from
 * onShowFileChooser until onActivityResult, and onBackPressed closes the custom view first, then
 * the newest popup, then main history.
 */
package club.valvito.fulaoye

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.net.URISyntaxException
import java.util.Locale

class MainActivity : Activity() {
    private lateinit var rootLayout: FrameLayout
    private lateinit var webView: WebView
    private lateinit var errorView: View
    private lateinit var retryButton: Button
    /**
     * Set by the error callbacks and kept through the onPageFinished that follows a failed load,
     * so the overlay stays up; cleared by retry and by back navigation.
     */
    private var loadFailed = false
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Oldest first, so the last entry is the topmost popup, the one back navigation acts on.
     */
    private val popups = mutableListOf<WebView>()

    /**
     * Held from onShowFileChooser until onActivityResult answers it; a new chooser first answers
     * the old one with null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Camera target for the current chooser; null when no capture intent was offered.
     */
    private var captureFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        rootLayout = FrameLayout(this)
        webView = createWebView()
        rootLayout.addView(webView, FrameLayout.LayoutParams(MATCH))
        errorView = createErrorView()
        rootLayout.addView(errorView, FrameLayout.LayoutParams(MATCH))
        setContentView(rootLayout)

        // A restored activity gets its history back; CaptureProvider is cleared and the start page
        // loaded only on a fresh start.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            CaptureProvider.clear(this)
            webView.loadUrl("https://app.example/")
        }
    }

    private fun createErrorView(): View {
        // 24 dp in pixels, used for padding and the button's top margin; at density 2.0 this is 48
        // px.
        val padding = (24 * resources.displayMetrics.density).toInt()
        retryButton = Button(this).apply {
            text = getString(R.string.retry)
            setOnClickListener {
                // The button stays disabled until showLoadFailed runs again, and loadFailed is
                // cleared so the reload's onPageFinished can hide the overlay if no error arrives.
                isEnabled = false
                loadFailed = false
                webView.reload()
            }
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setGravity(Gravity.CENTER)
            setBackgroundColor(Color.BLACK)
            setPadding(padding, padding, padding, padding)
            visibility = View.GONE
            // Clickable so the overlay takes touches instead of letting them reach the WebView
            // beneath it.
            isClickable = true
            addView(
                TextView(context).apply {
                    text = getString(R.string.load_failed)
                    setTextColor(Color.WHITE)
                    textSize = 16f
                    gravity = Gravity.CENTER
                },
            )
            addView(
                retryButton,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = padding },
            )
        }
    }

    // Shows the error overlay and hides the main page while a load has failed.
    private fun showLoadFailed(failed: Boolean) {
        loadFailed = failed
        retryButton.isEnabled = true
        errorView.visibility = if (failed) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the WebView laid out while the overlay covers it.
        webView.visibility = if (failed) View.INVISIBLE else View.VISIBLE
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(): WebView {
        return WebView(this).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
                mediaPlaybackRequiresUserGesture = false
                // Together with multiple-window support, this sends window.open calls to
                // onCreateWindow instead of loading them in the same view.
                javaScriptCanOpenWindowsAutomatically = true
                setSupportMultipleWindows(true)
                userAgentString = "$userAgentString FulaoyeApp/${BuildConfig.VERSION_NAME}"
            }

            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            // client and chromeClient are property initializers that run at construction, so they
            // are set before onCreate calls this; popups reuse the same two objects.
            webViewClient = client
            webChromeClient = chromeClient
        }
    }

    private val client = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean {
            // false lets the WebView load http(s) and scheme-less URLs itself; other schemes go to
            // the system, and true is returned even when no app handles them so the WebView never
            // tries to load them.
            return when (request.url.scheme) {
                null -> false
                "http", "https" -> false
                "intent" -> openIntentUrl(view, request.url.toString())
                else -> {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, request.url))
                    } catch (_: Exception) {
                    }
                    true
                }
            }
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // Popups share this client, so the identity check keeps their page loads from touching
            // the main overlay.
            if (view === webView && !loadFailed) {
                showLoadFailed(false)
            }
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            // Errors in subresources, iframes or popups are ignored; only the main frame of the
            // main view shows the overlay.
            if (view === webView && request.isForMainFrame) {
                showLoadFailed(true)
            }
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse,
        ) {
            // Only server errors on the main page count as a failed load.
            if (view === webView && request.isForMainFrame && errorResponse.statusCode >= 500) {
                showLoadFailed(true)
            }
        }
    }

    private val chromeClient = object : WebChromeClient() {
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message,
        ): Boolean {
            // Built by createWebView, so a popup has the same settings and clients; it is added
            // last and covers everything below it.
            val popup = createWebView().apply { setBackgroundColor(Color.WHITE) }
            rootLayout.addView(popup, FrameLayout.LayoutParams(MATCH))
            popups.add(popup)

            // Handing the popup through the transport and sending the message completes window
            // creation for the opener page.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = popup
            resultMsg.sendToTarget()
            return true
        }

        override fun onCloseWindow(window: WebView) {
            closePopup(window)
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // A second full-screen request is refused at once while one is showing.
            if (customView != null) {
                callback.onCustomViewHidden()
                return
            }

            customView = view
            customViewCallback = callback
            view.setBackgroundColor(Color.BLACK)
            rootLayout.addView(view, FrameLayout.LayoutParams(MATCH))
        }

        override fun onHideCustomView() {
            customView?.let { rootLayout.removeView(it) }
            customView = null
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
        }

        override fun onShowFileChooser(
            webView: WebView,
            callback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            filePathCallback?.onReceiveValue(null)
            filePathCallback = callback
            captureFile = null

            var intent: Intent? = if (acceptsImage(fileChooserParams)) createCaptureIntent() else null
            if (intent == null) {
                intent = fileChooserParams.createIntent()
            } else if (!fileChooserParams.isCaptureEnabled) {
                intent = Intent.createChooser(fileChooserParams.createIntent(), null)
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(intent))
            }

            return try {
                startActivityForResult(intent, FILE_CHOOSER_REQUEST)
                true
            } catch (_: Exception) {
                // On failure the pending state is dropped and false reports that no chooser was
                // started.
                filePathCallback = null
                captureFile = null
                false
            }
        }
    }

    private fun openIntentUrl(view: WebView, url: String): Boolean {
        val intent = try {
            // A malformed intent URL is swallowed, and true keeps the WebView from loading it.
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        } catch (_: URISyntaxException) {
            return true
        }

        // Only let the page reach browsable activities, never an explicit component.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        // Plain assignment, so any flags parsed from the URL are replaced, not added to.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        try {
            startActivity(intent)
            return true
        } catch (_: Exception) {
        }

        // If no activity handles the intent, only an http(s) fallback URL is loaded in the same
        // view; other fallback schemes are ignored.
        val fallback = intent.getStringExtra("browser_fallback_url")
        if (fallback?.startsWith("https://") == true || fallback?.startsWith("http://") == true) {
            view.loadUrl(fallback)
            return true
        }

        // Last resort: the store page for the package named in the intent; the result is true on
        // every path.
        intent.getPackage()?.let { packageName ->
            try {
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")),
                )
            } catch (_: Exception) {
            }
        }
        return true
    }

    private fun acceptsImage(params: WebChromeClient.FileChooserParams): Boolean {
        // Entries are trimmed and lowercased, e.g. " IMAGE/PNG " becomes "image/png"; blank
        // entries are dropped, so a list holding only "" counts as empty and accepts images.
        val accepted = params.acceptTypes
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }
        if (accepted.isEmpty()) return true

        return accepted.any { type ->
            type.startsWith("image/") || type == ".jpg" || type == ".jpeg"
        }
    }

    private fun createCaptureIntent(): Intent? {
        // The timestamp in the name gives each capture its own file inside the CaptureProvider
        // directory.
        val target = File(CaptureProvider.dir(this), "photo-${System.currentTimeMillis()}.jpg")
        val uri = CaptureProvider.uriFor(this, target)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The grant flags cover the ClipData URI, which lets the camera app write to EXTRA_OUTPUT.
        intent.clipData = ClipData.newRawUri(null, uri)

        // With no camera app, null is returned and captureFile stays null.
        if (intent.resolveActivity(packageManager) == null) return null
        captureFile = target
        return intent
    }

    private fun closePopup(window: WebView) {
        // remove returns false for an untracked or already closed window, so no window is removed
        // or destroyed twice.
        if (!popups.remove(window)) return
        rootLayout.removeView(window)
        window.destroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != FILE_CHOOSER_REQUEST) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        // A returned selection wins over the photo; the photo is used only on RESULT_OK with no
        // selection and a non-empty file. Cancelling the camera gives null here, so parseResult
        // answers and the file is deleted.
        val hasSelection = data?.data != null || data?.clipData != null
        val created = captureFile?.takeIf { resultCode == RESULT_OK && !hasSelection && it.length() > 0L }
        filePathCallback?.onReceiveValue(
            created?.let { arrayOf(CaptureProvider.uriFor(this, it)) }
                ?: WebChromeClient.FileChooserParams.parseResult(resultCode, data),
        )
        if (created == null) captureFile?.delete()
        filePathCallback = null
        captureFile = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the main view's history is saved; popups are not restored.
        webView.saveState(outState)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val popup = popups.lastOrNull()
        when {
            customView != null -> chromeClient.onHideCustomView()
            popup != null && popup.canGoBack() -> popup.goBack()
            popup != null -> closePopup(popup)
            webView.canGoBack() -> {
                // Cleared so the page reached by going back can hide the overlay when it finishes.
                loadFailed = false
                webView.goBack()
            }
            else -> super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Iterates over a copy because closePopup removes entries from popups.
        popups.toList().forEach(::closePopup)
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        private const val FILE_CHOOSER_REQUEST = 1001
        /**
         * Shared template; each addView call wraps it in a new FrameLayout.LayoutParams copy, so
         * no view holds this instance.
         */
        private val MATCH = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
    }
}
