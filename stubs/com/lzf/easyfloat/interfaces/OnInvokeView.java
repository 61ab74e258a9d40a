// Stand-in for EasyFloat's layout callback (the library is served by no registry here): it receives the inflated layout.
package com.lzf.easyfloat.interfaces;

import android.view.View;

public interface OnInvokeView {
    void invoke(View view);
}
