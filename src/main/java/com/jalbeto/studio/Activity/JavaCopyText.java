/*
 * Bridges page JavaScript to the Android clipboard: MainActivity registers an instance under the
 * name javaCopy, and copyToAndroid puts the given text on the primary clip.
 */
package com.jalbeto.studio.Activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class JavaCopyText {
    private final Context context;

    public JavaCopyText(Context context) {
        this.context = context;

    }

    @JavascriptInterface
    public void copyToAndroid(String text) {
        Log.e("copy",text);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The "" + text concatenation turns a null argument into the string "null"; the clip label
        // is left empty.
        ClipData clipData = ClipData.newPlainText("", "" + text);
        clipboard.setPrimaryClip(clipData);
    }
}
