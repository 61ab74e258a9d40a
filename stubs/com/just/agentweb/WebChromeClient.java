// Stand-in for AgentWeb's WebChromeClient (the library is served by no registry here): Android's own client under this name.
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {
}
