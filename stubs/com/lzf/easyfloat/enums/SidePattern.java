// Stand-in for EasyFloat's SidePattern (the library is served by no registry here): only the value this app uses.
package com.lzf.easyfloat.enums;

public enum SidePattern {
    /** After a drag the window settles on the right edge. */
    RESULT_RIGHT
}
