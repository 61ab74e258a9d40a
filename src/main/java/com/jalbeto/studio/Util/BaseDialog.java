/*
 * A Dialog with the given theme that sets the given layout as its content when created and returns
 * false from onKeyDown for every key.
 */
package com.jalbeto.studio.Util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

public class BaseDialog extends Dialog {
    private final int layoutRes;

    public BaseDialog(@NonNull Context context, int themeResId, int layoutRes) {
        super(context, themeResId);
        this.layoutRes = layoutRes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
    }

    /**
     * Returns false without calling super, so the dialog's default key-down handling, back key
     * included, does not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
