// Stand-in for Facebook Account Kit (phone sign-in service).
package com.facebook.accountkit.ui;

public enum TextPosition {
    BELOW_BODY
}
