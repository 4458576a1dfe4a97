/*
 * A search bar that shows and hides itself with an animation, passes query edits and visibility
 * changes to one ActionListener, and handles the back key through its SearchEditText.
 * animateVisibility is the central path: hiding clears the text, focus and keyboard, then a
 * circular reveal (or an alpha fade before Lollipop) sets the view's visibility from its start and
 * end callbacks. keyboardVisible is shared by the click, back-key and keyboard helpers, so a back
 * press closes the keyboard first and only a later one hides the bar. The query, visibility and
 * icon position survive through SavedState.
 */
package com.calteria.roast.common.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.calteria.roast.R
import com.calteria.roast.common.util.DrawableHelper

/**
 * The bar acts as the text watcher, click listener and back-key listener for its own children, so
 * every input event ends up in this class.
 */
class SearchBar(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs),
        TextWatcher, View.OnClickListener, SearchEditText.KeycodeActionListener {

    private var actionListener: ActionListener? = null
    /**
     * Tracked by hand, not read from the input method. Set by showKeyboard, by edit-text clicks
     * and by restore, and cleared by hideKeyboard.
     */
    private var keyboardVisible: Boolean = false

    /** Position of the search icon counted from the right edge, starting at one. */
    private var searchIconPosition: Int = 1

    init {
        LayoutInflater.from(context).inflate(R.layout.view_searchbar, this, true)

        // The clear and back buttons get state-list icons that switch to their pressed drawables
        // while pressed or selected.
        findViewById<AppCompatImageButton>(R.id.sbIbClear)
                .setImageDrawable(DrawableHelper.createStateListDrawable(resources, context.theme, R.drawable.ic_clear_normal,
                        R.drawable.ic_clear_pressed))

        findViewById<AppCompatImageButton>(R.id.sbIbBack)
                .setImageDrawable(DrawableHelper.createStateListDrawable(resources, context.theme, R.drawable.ic_back_normal,
                        R.drawable.ic_back_pressed))

        findViewById<SearchEditText>(R.id.sbEtSearch)
                .setOnKeycodeActionListener(this)
        findViewById<SearchEditText>(R.id.sbEtSearch)
                .setOnClickListener(this)
        findViewById<AppCompatImageButton>(R.id.sbIbClear)
                .setOnClickListener(this)
        findViewById<AppCompatImageButton>(R.id.sbIbBack)
                .setOnClickListener(this)
    }

    fun getSearchQuery() = findViewById<SearchEditText>(R.id.sbEtSearch).text.toString()

    fun setActionListener(listener: ActionListener) {
        actionListener = listener
    }

    /**
     * Only the reveal's center uses this value; 1 is the rightmost icon slot.
     */
    fun setSearchIconPositionFromRight(position: Int) {
        searchIconPosition = position
    }

    @SuppressLint("NewApi")
    fun animateVisibility(searchBarVisible: Boolean) {
        // Hiding resets the query before animating. While the bar is attached, the text watcher
        // then also reports an empty query to the listener.
        if (!searchBarVisible) {
            findViewById<SearchEditText>(R.id.sbEtSearch).text?.clear()
            findViewById<SearchEditText>(R.id.sbEtSearch).clearFocus()
            hideKeyboard()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val iconSize = resources.getDimensionPixelSize(R.dimen.action_icon_size)
            val containerLayout = findViewById<ConstraintLayout>(R.id.sbClSearchBar)
            // Centers the reveal on the middle of the chosen icon slot. With width 1080, icon size
            // 144 and position 1, centerX = 1080 − (144 − 72) = 1008; position 2 gives 1080 − (288
            // − 72) = 864.
            val centerX = containerLayout.width - (iconSize * searchIconPosition - iconSize / 2)
            val centerY = containerLayout.height / 2
            // The diagonal is at least the distance from any point inside the container to its
            // farthest corner, so this radius covers the whole bar; 1080 × 168 gives about 1093.
            val finalRadius = Math.hypot(containerLayout.width.toDouble(), containerLayout.height.toDouble()).toFloat()
            val anim: Animator

            anim = if (searchBarVisible) {
                ViewAnimationUtils.createCircularReveal(containerLayout, centerX, centerY, 0f, finalRadius)
            } else {
                ViewAnimationUtils.createCircularReveal(containerLayout, centerX, centerY, finalRadius, 0f)
            }

            anim.duration = 400
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    // Showing makes the view visible as the circle starts to grow, so the reveal
                    // is drawn; focus and the keyboard follow at once.
                    if (searchBarVisible) {
                        visibility = View.VISIBLE
                        findViewById<SearchEditText>(R.id.sbEtSearch).requestFocus()
                        showKeyboard()
                    }
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    // Hiding waits until the circle has shrunk to zero before turning invisible.
                    if (!searchBarVisible) {
                        visibility = View.INVISIBLE
                    }

                    // Each call creates a new animator and listener, so dropping the listener at
                    // the end leaves none on the finished animation.
                    animation.removeAllListeners()
                }
            })
            anim.start()
        } else {
            // Before Lollipop the same visibility steps run around a 220 ms alpha fade instead of
            // a reveal.
            val alpha = if (searchBarVisible) {
                ObjectAnimator.ofFloat(findViewById<ConstraintLayout>(R.id.sbClSearchBar), "alpha", 0f, 1f)
            } else {
                ObjectAnimator.ofFloat(findViewById<ConstraintLayout>(R.id.sbClSearchBar), "alpha", 1f, 0f)
            }

            alpha.duration = 220
            alpha.interpolator = AccelerateDecelerateInterpolator()
            alpha.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                    if (searchBarVisible) {
                        visibility = View.VISIBLE
                        findViewById<SearchEditText>(R.id.sbEtSearch).requestFocus()
                        showKeyboard()
                    }
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    if (!searchBarVisible) {
                        visibility = View.INVISIBLE
                    }

                    animation.removeAllListeners()
                }
            })
            alpha.start()
        }

        // Reported right after the animation is started, before it finishes.
        actionListener?.onVisibilityChanged(searchBarVisible)
    }

    override fun onSaveInstanceState(): Parcelable? {
        // The parent's state is wrapped so the query, visibility and icon position travel with it;
        // onRestoreInstanceState unwraps the same SavedState.
        val superState = super.onSaveInstanceState()
        val ss = SavedState(superState)
        ss.query = findViewById<SearchEditText>(R.id.sbEtSearch).text.toString()
        ss.visibility = visibility
        ss.iconPosition = searchIconPosition

        return ss
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // A state of any other type goes straight to the parent.
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
        } else {
            super.onRestoreInstanceState(state.superState)
            visibility = state.visibility
            searchIconPosition = state.iconPosition
            // Marking the keyboard as shown makes the next back press call hideKeyboard rather
            // than hide the bar.
            keyboardVisible = true

            // Any non-null saved query, even an empty one, is written back, shows the clear button
            // and is sent to the listener.
            state.query?.let {
                findViewById<SearchEditText>(R.id.sbEtSearch).setText(it)

                findViewById<AppCompatImageButton>(R.id.sbIbClear).visibility = View.VISIBLE
                actionListener?.onQueryChanged(findViewById<SearchEditText>(R.id.sbEtSearch).text.toString())
            }
        }

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The watcher is added on attach and removed on detach, so it is registered once per
        // attachment and reattaching does not add it twice.
        findViewById<SearchEditText>(R.id.sbEtSearch).addTextChangedListener(this)
    }

    override fun onDetachedFromWindow() {
        findViewById<SearchEditText>(R.id.sbEtSearch).removeTextChangedListener(this)
        super.onDetachedFromWindow()
    }

    override fun afterTextChanged(editable: Editable?) {}

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        // INVISIBLE keeps the clear button's space in the layout. Every edit, including one that
        // empties the field, is passed to the listener.
        findViewById<AppCompatImageButton>(R.id.sbIbClear).visibility = if (charSequence.isNotEmpty())
            View.VISIBLE else View.INVISIBLE
        actionListener?.onQueryChanged(charSequence.toString())
    }

    override fun onClick(view: View) {
        when (view.id) {
            // A tap on the field is taken to have opened the keyboard.
            R.id.sbEtSearch -> keyboardVisible = true
            // Clearing the text goes through onTextChanged, which hides this button and reports
            // the empty query.
            R.id.sbIbClear -> findViewById<SearchEditText>(R.id.sbEtSearch).text?.clear()
            R.id.sbIbBack -> animateVisibility(false)
        }
    }

    override fun onBackKey(): Boolean {
        // The back key is always consumed. The first press closes the keyboard, and a press with
        // the keyboard closed hides the whole bar.
        if (keyboardVisible) {
            hideKeyboard()
        } else {
            animateVisibility(false)
        }

        return true
    }

    private fun showKeyboard() {
        if (!isInEditMode) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // toggleSoftInput flips the keyboard's current state, so this shows the keyboard only
            // when it is hidden.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            keyboardVisible = true
        }
    }

    private fun hideKeyboard() {
        if (!isInEditMode) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(windowToken, 0)
            keyboardVisible = false
        }
    }

    /**
     * Carries the bar's state in a parcel. The Parcel constructor must read the query, visibility
     * and icon position in the same order that writeToParcel writes them.
     */
    class SavedState : View.BaseSavedState {
        var query: String? = null
        var visibility: Int = View.INVISIBLE
        var iconPosition = 1

        constructor(source: Parcel) : super(source) {
            query = source.readString()
            visibility = source.readInt()
            iconPosition = source.readInt()
        }

        constructor(parcelable: Parcelable) : super(parcelable)

        override fun writeToParcel(outParcel: Parcel, flags: Int) {
            super.writeToParcel(outParcel, flags)
            outParcel.writeString(query)
            outParcel.writeInt(visibility)
            outParcel.writeInt(iconPosition)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel): SavedState {
                    return SavedState(source)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Receives every query change, including restored and cleared ones, and every visibility
     * request from animateVisibility.
     */
    interface ActionListener {
        fun onQueryChanged(query: String?)
        fun onVisibilityChanged(visible: Boolean)
    }
}
