/*
 * A Dialog subclass that takes a theme and layout resource when constructed, sets that layout as
 * its content when created, and reports every key press as unhandled.
 */
package com.jalbeto.studio.UtilView;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

public class BaseDialog extends Dialog {
    private final int res;

    public BaseDialog(Context context, int theme,int layoutId) {
        super(context, theme);
        this.res=layoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(res);
    }

    //不处理任何按键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Super is not called, so Dialog's own key-down handling is skipped for every key.
        return false;
    }
}
