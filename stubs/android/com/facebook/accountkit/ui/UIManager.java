// Stand-in for Facebook Account Kit (phone sign-in service): how the app styles its sign-in screen.
package com.facebook.accountkit.ui;

public interface UIManager {
    int getThemeId();
}
