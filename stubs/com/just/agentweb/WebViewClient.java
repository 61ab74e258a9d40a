// Stand-in for AgentWeb's WebViewClient (the library is served by no registry here): Android's own client under this name.
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
