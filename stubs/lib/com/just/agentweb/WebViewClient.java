// Stand-in for AgentWeb (not served by any registry here): the WebView client the app subclasses; it adds nothing to android.webkit's.
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
