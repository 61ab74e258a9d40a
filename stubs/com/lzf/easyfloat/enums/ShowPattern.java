// Stand-in for EasyFloat's ShowPattern (the library is served by no registry here): only the value this app uses.
package com.lzf.easyfloat.enums;

public enum ShowPattern {
    /** Shown above every app, as an overlay window. */
    ALL_TIME
}
