// Stand-in for AgentWeb (not served by any registry here): the chrome client the app subclasses; it adds nothing to android.webkit's.
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {
}
