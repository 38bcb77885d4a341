// Stand-in for AgentWeb (not served by any registry here): collects the parent and clients, then creates the WebView.
package com.just.agentweb;

import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

public final class AgentBuilder {
    private final Fragment fragment;
    private ViewGroup parent;
    private ViewGroup.LayoutParams layoutParams;
    private WebChromeClient webChromeClient;
    private WebViewClient webViewClient;

    AgentBuilder(Fragment fragment) {
        this.fragment = fragment;
    }

    public AgentBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
        this.parent = parent;
        this.layoutParams = layoutParams;
        return this;
    }

    // No progress indicator is drawn.
    public AgentBuilder useDefaultIndicator() {
        return this;
    }

    public AgentBuilder setWebChromeClient(WebChromeClient webChromeClient) {
        this.webChromeClient = webChromeClient;
        return this;
    }

    public AgentBuilder setWebViewClient(WebViewClient webViewClient) {
        this.webViewClient = webViewClient;
        return this;
    }

    public PreAgentWeb createAgentWeb() {
        WebView webView = new WebView(fragment.requireActivity());
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        parent.addView(webView, layoutParams);
        return new PreAgentWeb(new AgentWeb(webView));
    }
}
