/*
 * Hosts a WebView wrapped by AgentWeb that opens the URL passed in the "url" argument, and sends
 * certain link types to other apps through ACTION_VIEW intents. Link clicks inside the page go
 * through handleSpecialUrl, while the starting URL is checked separately in initialize before it
 * is loaded. The title bar's back button and the system back button both call backAction, which
 * closes a fullscreen custom view, steps back in web history or pops the navigation stack.
 * Fragment lifecycle events are forwarded to AgentWeb's webLifeCycle, and the window root's bottom
 * padding is set when the view is created and reset when it is destroyed.
 */
package org.vd.dragon.search

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.navigation.fragment.findNavController

import com.just.agentweb.AgentWeb
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient
import com.aldavio.base.base.BaseFragment
import com.aldavio.base.ext.viewBinding

import org.vd.base.lib.language
import org.vd.base.view.WebViewTitleBar
import org.vd.dragon.databinding.FragmentAgentWebBinding

class AgentWebFragment : BaseFragment<FragmentAgentWebBinding>() {
    override val binding: FragmentAgentWebBinding by viewBinding()
    /**
     * Stays null until initialize reaches go(url), and remains null when there is no "url"
     * argument, so every use goes through a null-safe call.
     */
    private var agentWeb: AgentWeb? = null
    /**
     * Set by onShowCustomView and cleared by onHideCustomView; backAction reads it to decide
     * whether back should close the fullscreen view instead of navigating.
     */
    private var customView: View? = null
    private var customViewCallback: android.webkit.WebChromeClient.CustomViewCallback? = null
    /**
     * Works with lastBackActionAt to debounce backAction: this flag blocks re-entry while one back
     * step is in progress, and the timestamp drops calls that arrive within 250 ms of the last
     * one.
     */
    private var isHandlingBack = false
    private var lastBackActionAt = 0L
    private var rootView: View? = null


    private val mWebChromeClient = object : WebChromeClient() {
        // Recorded on show and written back to the activity on hide.
        private var originalOrientation: Int = 0

        // Keeps the orientation so it can be restored when the custom view is hidden, and the
        // callback so the page is told when it is. The decor view is cast to FrameLayout to hold
        // the fullscreen view at MATCH_PARENT in both directions.
        override fun onShowCustomView(view: View, callback: CustomViewCallback) {

            originalOrientation = lifecycleActivity!!.requestedOrientation
            customViewCallback = callback

            lifecycleActivity!!.window.decorView.also {
                (it as FrameLayout).addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                customView = view
            }
        }

        // Called both by the WebView and directly by backAction. The view is removed only if one
        // is attached, and the callback is cleared after it is notified, so a second call does not
        // notify it again.
        override fun onHideCustomView() {
            if (customView != null) {
                lifecycleActivity!!.window.decorView.also {
                    (it as FrameLayout).removeView(customView)
                    customView = null
                }
            }
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
            lifecycleActivity!!.requestedOrientation = originalOrientation
        }
    }

    override fun onDestroyView() {
        // Puts the window root's bottom padding back to 0. rootView belongs to the whole window,
        // so the offset applied in onViewCreated would otherwise remain after this fragment is
        // gone.
        bottomSpaceFix(0)
        agentWeb?.webLifeCycle.let {
            it?.onDestroy()
        }
        super.onDestroyView()

    }

    override fun onResume() {
        agentWeb?.webLifeCycle?.onResume()
        super.onResume()
    }

    override fun onPause() {
        agentWeb?.webLifeCycle?.onPause()
        super.onPause()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun configureWebSettings(webView: WebView) {
        val webSettings = webView.settings
        webSettings.userAgentString = "Mozilla/5.0 (Linux; Android 13; SM-A536E) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.3"
        webSettings.defaultTextEncodingName = "UTF-8"
        webSettings.textZoom = 100
        webSettings.domStorageEnabled = true
        webSettings.setMediaPlaybackRequiresUserGesture(false)
        webSettings.javaScriptEnabled = true
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing to save when the web view was never created, for example when initialize
        // returned early because there was no "url" argument.
        agentWeb?.webCreator?.webView?.saveState(outState)

    }


    override fun initialize() {
        val backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backAction()
            }
        }
        // Registered against viewLifecycleOwner, so it is removed when the view is destroyed.
        // Because it is created enabled, every back press reaches backAction while the view
        // exists.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)

        WebViewTitleBar.init(binding.webTitleBar)
            .setMainColor(Color.WHITE)
            .setTitle("Dragon ${language("浏览器")}")

            .setOnBack {
                backAction()
            }


            .setOnRightClick {
                // Leaves the fragment directly, skipping any web history.
                findNavController().popBackStack()
            }


        // Without a "url" argument no WebView is created, and agentWeb stays null.
        val url = arguments?.getString("url") ?: return
        url.let {
            when {
                it.endsWith("?#") || it.endsWith("&#") -> {

                    val modifiedUrl = it.dropLast(2)
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(modifiedUrl))
                        view?.context?.startActivity(intent)
                    } catch (e: android.content.ActivityNotFoundException) {
                        Toast.makeText(view?.context, "无法打开浏览器", Toast.LENGTH_LONG).show()
                    }
                }

                it.startsWith("https://download") ||
                        it.endsWith(".apk") ||
                        it.startsWith("intent://") ||
                        it.startsWith("tg:") -> {

                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                        view?.context?.startActivity(intent)
                    } catch (e: android.content.ActivityNotFoundException) {
                        Toast.makeText(view?.context, "无法打开浏览器", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }


        val preAgentWeb = AgentWeb.with(this)
            .setAgentWebParent(binding.webContainer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            .useDefaultIndicator()

            .setWebChromeClient(mWebChromeClient)
            .setWebViewClient(object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val url = request?.url.toString()
                    // isRedirect is passed through so that server redirects return false and the
                    // WebView follows them itself.
                    return handleSpecialUrl(url, view!!, request?.isRedirect == true)
                }

                override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {

                    // Cancels the load on any SSL error, so the page is never shown with an
                    // invalid certificate; the toast tells the user why.
                    handler.cancel()


                    Toast.makeText(view.context, language("网页证书无效，已阻止加载"), Toast.LENGTH_SHORT).show()
                }
            })


            .createAgentWeb()
            .ready()

        // Settings are applied before go(url), so they cover the very first request too.
        configureWebSettings(preAgentWeb.get().webCreator.webView)
        // go(url) starts loading and returns the AgentWeb that lifecycle forwarding, state saving
        // and backAction reach through agentWeb.
        agentWeb = preAgentWeb.go(url)

    }


    /**
     * Returns true for links, so the WebView does not navigate to them on its own; plain URLs are
     * loaded explicitly through loadUrl. A plain server redirect returns false: the WebView follows
     * it itself, so it does not become a history entry of its own. Order matters: the "?#" suffix
     * check wins over the later prefix and suffix checks.
     */
    private fun handleSpecialUrl(url: String?, view: WebView, redirect: Boolean): Boolean {
        // A null URL skips the whole block and returns true, so the WebView neither navigates nor
        // loads anything.
        url?.let {
            when {

                it.endsWith("?#") || it.endsWith("&#") -> {

                    val modifiedUrl = it.dropLast(2)
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(modifiedUrl))
                        view.context?.startActivity(intent)
                    } catch (e: android.content.ActivityNotFoundException) {
                        Toast.makeText(view.context, "无法打开浏览器", Toast.LENGTH_LONG).show()
                    }
                    return true
                }

                // This branch returns true whether or not an app could handle the intent, so the
                // WebView never loads these URLs itself.
                it.startsWith("https://download") || it.endsWith(".apk") || it.startsWith("intent://") || it.startsWith("tg:") -> {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                        view.context?.startActivity(intent)
                        return true
                    } catch (e: android.content.ActivityNotFoundException) {

                        Toast.makeText(view?.context, "该应用未安装", Toast.LENGTH_LONG).show()
                        return true
                    }
                }


                // Store links are handed to whatever app handles them; if none exists, a toast is
                // shown and the page stays where it is.
                it.startsWith("https://play.google.com/store/apps/details?id=") || it.startsWith("market://details?id=") -> {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
                        view.context?.startActivity(intent)
                        return true
                    } catch (e: android.content.ActivityNotFoundException) {

                        Toast.makeText(view?.context, "Google Play应用未安装", Toast.LENGTH_LONG).show()
                        return true
                    }
                }
            }
            if (redirect) return false
            // A non-redirect URL that matches no branch is loaded explicitly into the same
            // WebView, and the function then returns true.
            view.loadUrl(it)
        }
        return true
    }


    override fun initData() {

    }


    override fun initView() {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // view.rootView is the top of the window's view hierarchy, not the fragment's own view, so
        // bottomSpaceFix pads the whole window.
        rootView = view.rootView
        bottomSpaceFix(45)
    }

    /**
     * Converts dp to a negative pixel bottom padding and keeps the other sides. For example, 45 dp
     * at density 2.625 gives -118.125, and toInt truncates that to -118 px.
     */
    private fun bottomSpaceFix(spaceInDp: Int) {
        val density = resources.displayMetrics.density
        val bottomPaddingPx = -(spaceInDp * density)
        rootView?.apply {
            setPadding(paddingLeft, paddingTop, paddingRight, bottomPaddingPx.toInt())
        }
    }

    private fun backAction() {
        if (isHandlingBack) {
            return
        }

        val now = SystemClock.elapsedRealtime()
        // Example: a call 100 ms after the previous accepted one returns here without doing
        // anything.
        if (now - lastBackActionAt < 250L) {
            return
        }
        lastBackActionAt = now
        isHandlingBack = true

        val webView = agentWeb?.webCreator?.webView
        if (webView == null) {
            // The flag is cleared here because the delayed reset below is never posted on this
            // path.
            isHandlingBack = false
            return
        }

        val currentCustomView = customView
        // While a fullscreen view is showing, back only closes it and does not navigate.
        if (currentCustomView?.visibility == View.VISIBLE) {
            mWebChromeClient.onHideCustomView()
            isHandlingBack = false
            return
        }

        val progress = webView.progress
        // Progress strictly between 0 and 100 means a load is in progress, which is stopped before
        // going back; 0 and 100 skip this.
        if (progress in 1..99) {
            webView.stopLoading()
        }

        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            // With no web history left, back leaves the fragment.
            findNavController().popBackStack()
        }

        // Re-enables backAction 200 ms later, using a message posted to the WebView's handler.
        webView.postDelayed({
            isHandlingBack = false
        }, 200L)
    }

}
