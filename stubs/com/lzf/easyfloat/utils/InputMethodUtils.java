// Stand-in for EasyFloat's InputMethodUtils (the library is served by no registry here), written from this app's calls:
// a floating window is not focusable, so it takes no keyboard until openInputMethod lets it, and closedInputMethod gives it back.
package com.lzf.easyfloat.utils;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.lzf.easyfloat.EasyFloat;

public class InputMethodUtils {
    public static void openInputMethod(EditText editText, String tag) {
        setFocusable(tag, true);
    }

    public static void closedInputMethod(String tag) {
        setFocusable(tag, false);
    }

    private static void setFocusable(String tag, boolean focusable) {
        View window = EasyFloat.getFloatView(tag);
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        if (focusable) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        ((WindowManager) window.getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(window, params);
    }
}
