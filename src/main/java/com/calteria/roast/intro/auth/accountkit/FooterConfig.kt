/*
 * Carries three sign-in UI choices as public read-only properties and a theme id, of which only
 * the theme id is handed out through the UIManager override.
 */
package com.calteria.roast.intro.auth.accountkit

import com.facebook.accountkit.ui.ButtonType
import com.facebook.accountkit.ui.TextPosition
import com.facebook.accountkit.ui.UIManager

/**
 * The app's look for the Account Kit sign-in screen.
 */
class FooterConfig(
    val confirmButton: ButtonType,
    val entryButton: ButtonType,
    val textPosition: TextPosition,
    private val themeId: Int
) : UIManager {

    override fun getThemeId(): Int = themeId
}
