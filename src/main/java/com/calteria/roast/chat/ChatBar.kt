/*
 * A chat input bar that pairs a search field with a press-and-hold voice record button, reporting
 * query text, search focus and audio catalog toggles to a ChatBarListener. Touches on the record
 * button go through onTouch, which starts, moves or stops the recording on screen and also feeds a
 * GestureDetector whose long press asks the listener whether the recording counts and, if so,
 * starts the countdown and arms pendingCallback. The flags recording, touchEnabled, searchFocused
 * and searchHadFocus are shared by these handlers: stopRecording clears touchEnabled, and only the
 * end of the send or discard animation sets it again. Until setup is called, listener callbacks
 * and analytics events are skipped because both references are null. Query text and audio toggle
 * state survive view recreation through SavedState.
 */
package com.calteria.roast.chat

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.CountDownTimer
import android.os.Parcel
import android.os.Parcelable
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RawRes
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.GestureDetectorCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.calteria.roast.AnalyticsManager
import com.calteria.roast.R
import com.calteria.roast.common.ui.SearchEditText
import com.calteria.roast.common.util.DrawableHelper
import io.supercharge.shimmerlayout.ShimmerLayout
import kotlinx.android.synthetic.main.view_chatbar.view.*

class ChatBar(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs),
        TextWatcher, View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener,
        TextView.OnEditorActionListener, SearchEditText.KeycodeActionListener {

    // Null until setup; every logEvent goes through a safe call, so events raised before setup are
    // dropped.
    private var analyticsManager: AnalyticsManager? = null

    // Null until setup; every callback goes through a safe call, and canStartRecording then yields
    // null, which the long press treats as refusal.
    private var listener: ChatBarListener? = null

    // Set only by onSearchFocused and onSearchUnfocused; stopRecording reads it to decide whether
    // the audio toggle reappears, because the toggle stays hidden while the search field is
    // focused.
    private var searchFocused = false
    // Captured on press, before the search field is hidden, so stopRecording can hand focus back
    // to the field once it is visible again.
    private var searchHadFocus = false
    // True from ACTION_DOWN until stopRecording. While it is set, onTouch forwards MOVE, UP and
    // CANCEL, and onFocusChange ignores focus changes, so hiding the search field mid-recording
    // does not swap the back and search icons.
    private var recording = false
    // Cleared by every stopRecording and set again only when the end animation finishes, so no new
    // press can start a recording while the button is still sliding and scaling back.
    private var touchEnabled = true

    // Gap between the button's x and the finger's raw x at press, added back during moves so the
    // button keeps its grip point. Example: button x 800, finger rawX 830, offset -30; the finger
    // at 700 puts the button at 670.
    private var touchOffsetX = 0f
    // The button's x at press; restoreRecordLayout animates back to it and moveRecording measures
    // the slide distance from it.
    private var recordStartX = 0f
    // The container's width at press; moveRecording shrinks it by the slide distance and
    // restoreRecordLayout puts it back.
    private var containerWidth = 0

    // Armed only when a long press passes canStartRecording and cleared as soon as a result
    // callback fires, so each armed recording yields at most one of onRecordingSent or
    // onRecordingCancelled, and a short tap yields neither.
    private var pendingCallback = false

    // Lazy so the drawable is built on first use, which is in init; the !! makes a missing
    // drawable throw there.
    private val progressAvd by lazy {
        AnimatedVectorDrawableCompat.create(context, R.drawable.avd_search_progress)!!
    }

    // Played once the trash icon has risen into place during the discard animation.
    private val destroyRecordingAvd: AnimatedVectorDrawableCompat by lazy {
        AnimatedVectorDrawableCompat.create(context, R.drawable.avd_destroy_recording)!!
    }

    // Bounded at 31 s with 1 s ticks. onTick shows whole seconds left, and expiry ends the
    // recording through stopRecording(), which sends it.
    private val timer: CountDownTimer by lazy {
        object : CountDownTimer(31_000, 1_000) {
            override fun onFinish() {
                stopRecording()
            }

            override fun onTick(millisUntilFinished: Long) {
                // Example: 9_400 ms left is below 10_000, so the single-digit string is used with
                // 9_400 / 1_000 = 9; at 15_200 ms the double-digit string gets 15.
                cbTvTimer.text = context.getString(
                        if (millisUntilFinished < 10_000) R.string.chatbar_timer_single_digit
                        else R.string.chatbar_timer_double_digit,
                        millisUntilFinished / 1_000
                )
            }
        }
    }

    // Receives every event on the record button while touch is enabled, alongside onTouch's own
    // handling, and decides whether a press was a tap or a real recording.
    private val gestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
        // A confirmed tap means the finger lifted before a long press, so ACTION_UP has already
        // run stopRecording with pendingCallback false and no listener call; this only adds the
        // vibration, hint toast and failure sound.
        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            vibrate(100)
            showRecordToast()
            playSound(R.raw.recording_failed)
            return true
        }

        // Fires while the finger is still down, after startRecording ran on ACTION_DOWN. A
        // refusal, or no listener, ends the on-screen recording straight away, and since
        // pendingCallback stays false no result callback follows.
        override fun onLongPress(event: MotionEvent) {
            if (listener?.canStartRecording() == true) {
                timer.start()
                pendingCallback = true
                analyticsManager?.logEvent("record_start")
            } else {
                stopRecording()
            }
        }
    })

    init {
        // Inflates into this view, which makes the synthetic view references used below valid.
        LayoutInflater.from(context).inflate(R.layout.view_chatbar, this, true)

        cbIbClear.setImageDrawable(
                DrawableHelper.createStateListDrawable(
                        resources,
                        context.theme,
                        R.drawable.ic_clear_normal,
                        R.drawable.ic_clear_pressed
                )
        )

        cbIbAudio.setImageDrawable(
                DrawableHelper.createStateListDrawable(
                        resources,
                        context.theme,
                        R.drawable.ic_audio_disc_normal,
                        R.drawable.ic_audio_disc_pressed
                )
        )

        cbTvSlideToCancel.setCompoundDrawablesWithIntrinsicBounds(
                DrawableHelper.getDrawable(context, R.drawable.ic_slide_arrow),
                null,
                null,
                null
        )

        // The search field reports the back key, focus changes and IME actions to this class; text
        // changes are subscribed separately in onAttachedToWindow.
        cbEtSearch.setOnKeycodeActionListener(this)
        cbEtSearch.onFocusChangeListener = this
        cbEtSearch.setOnEditorActionListener(this)

        cbIvProgress.setImageDrawable(progressAvd)
        cbIvTrash.setImageDrawable(destroyRecordingAvd)

        // With outline, child and padding clipping off, the record button scaled to 2x and the
        // recording icon flying upward can draw outside the container's bounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cbCvContainer.clipToOutline = false
        }
        cbCvContainer.clipChildren = false
        cbCvContainer.clipToPadding = false

        cbIbBack.setOnClickListener(this)
        cbIbAudio.setOnClickListener(this)
        cbIbClear.setOnClickListener(this)
        // A raw touch listener rather than a click listener, since recording needs DOWN, MOVE, UP
        // and CANCEL individually.
        cbIbRecord.setOnTouchListener(this)
    }

    fun setup(analyticsManager: AnalyticsManager, listener: ChatBarListener) {
        this.analyticsManager = analyticsManager
        this.listener = listener
    }

    // The progress spinner and the clear button share one slot: showing progress hides the clear
    // button, while hiding progress brings it back only if the field has text. The visibility
    // checks keep repeated calls from restarting or stopping the animation twice.
    fun setProgressVisible(visible: Boolean) {
        if (visible) {
            if (cbIvProgress.visibility == View.GONE) {
                if (!progressAvd.isRunning) {
                    progressAvd.start()
                }
                cbIvProgress.visibility = View.VISIBLE
            }
            cbIbClear.visibility = View.GONE
        } else {
            if (cbIvProgress.visibility == View.VISIBLE) {
                if (progressAvd.isRunning) {
                    progressAvd.stop()
                }
                cbIvProgress.visibility = View.GONE
            }
            cbIbClear.visibility = if (cbEtSearch.text?.isNotEmpty() == true) View.VISIBLE else View.GONE
        }
    }

    // Returns false after it has closed an open catalog and told the listener, and true when
    // nothing was open, leaving state unchanged.
    fun hideAudioCatalog(): Boolean {
        return if (cbIbAudio.isSelected) {
            cbIbAudio.isSelected = false
            listener?.onAudioCatalogToggled(false)
            false
        } else {
            true
        }
    }

    // Stores the query text and the audio toggle's selection beside the superclass state.
    override fun onSaveInstanceState(): Parcelable? {
        val state = SavedState(super.onSaveInstanceState())
        state.query = cbEtSearch.text.toString()
        state.audioSelected = cbIbAudio.isSelected
        return state
    }

    // The clear button is shown for restored text only when the progress spinner is not occupying
    // its slot.
    override fun onRestoreInstanceState(state: Parcelable) {
        if (state is SavedState) {
            super.onRestoreInstanceState(state.superState)
            if (!state.query.isNullOrEmpty()) {
                cbEtSearch.setText(state.query)
                if (cbIvProgress.visibility == View.GONE) {
                    cbIbClear.visibility = View.VISIBLE
                }
            }
            cbIbAudio.isSelected = state.audioSelected
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onAttachedToWindow() {
        // The text watcher lives only while attached, so onQueryChanged fires only for edits made
        // while the view is in a window; a spinner left visible resumes its animation here.
        super.onAttachedToWindow()

        //subscribe to textChanges
        cbEtSearch.addTextChangedListener(this)

        //manage animation state
        if (cbIvProgress.visibility == View.VISIBLE) {
            if (!progressAvd.isRunning) {
                progressAvd.start()
            }
        }
    }

    // Mirrors onAttachedToWindow: stops watching text and pauses a visible spinner before the
    // superclass detaches.
    override fun onDetachedFromWindow() {
        //unsubscribe from textChanges
        cbEtSearch.removeTextChangedListener(this)

        //manage animation state
        if (cbIvProgress.visibility == View.VISIBLE) {
            if (progressAvd.isRunning) {
                progressAvd.stop()
            }
        }

        super.onDetachedFromWindow()
    }

    // Clearing the text reports an empty query through the watcher, and dropping focus swaps the
    // back icon back to search through onSearchUnfocused. Returns true to mark the key as handled.
    override fun onBackKey(): Boolean {
        cbEtSearch.text?.clear()
        cbEtSearch.clearFocus()

        //hide keyboard
        hideKeyboard()

        return true
    }

    // The search action resends the current query even though onTextChanged already reports every
    // edit; other IME actions are passed on by returning false.
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            listener?.onQueryChanged(cbEtSearch.text?.toString())
            true
        } else {
            false
        }
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (!recording) {
            if (hasFocus) {
                onSearchFocused()
            } else {
                onSearchUnfocused()
            }
        }
    }

    override fun afterTextChanged(s: Editable) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    // Fires for typing and for programmatic changes such as the clear button or restored text,
    // passing null when the sequence is null.
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        listener?.onQueryChanged(s?.toString())
    }

    // The audio button flips its selected state and reports the new state; the clear button only
    // empties the text, which the watcher then reports.
    override fun onClick(v: View) {
        when (v.id) {
            R.id.cbIbAudio -> {
                if (cbIbAudio.isSelected) {
                    cbIbAudio.isSelected = false
                    listener?.onAudioCatalogToggled(false)

                    analyticsManager?.logEvent("audio_catalog_hide")
                } else {
                    cbIbAudio.isSelected = true
                    listener?.onAudioCatalogToggled(true)

                    analyticsManager?.logEvent("audio_catalog_show")
                }
            }
            R.id.cbIbBack -> onBackKey()
            R.id.cbIbClear -> cbEtSearch.text?.clear()
        }
    }

    // While touch is enabled, each event first drives the recording state and is then handed to
    // the gesture detector, whose result decides consumption; while disabled nothing is consumed,
    // so presses during the end animation are ignored.
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return if (touchEnabled) {
            when {
                event.actionMasked == MotionEvent.ACTION_DOWN -> startRecording(event)
                event.actionMasked == MotionEvent.ACTION_MOVE && recording -> moveRecording(event)
                event.actionMasked == MotionEvent.ACTION_UP && recording -> stopRecording()
                // A gesture the system or a parent takes away discards the recording.
                event.actionMasked == MotionEvent.ACTION_CANCEL && recording -> stopRecording(true)
                else -> {
                }
            }
            gestureDetector.onTouchEvent(event)
        } else {
            false
        }
    }

    // Focus turns the search icon into a back button and hides the audio toggle, so the back
    // button then clears the search.
    private fun onSearchFocused() {
        searchFocused = true

        //transform search icon into back icon
        cbIbBack.setImageDrawable(
                DrawableHelper.createStateListDrawable(
                        resources,
                        context.theme,
                        R.drawable.ic_back_normal,
                        R.drawable.ic_back_pressed
                )
        )

        //hide audio catalog toggle button
        cbIbAudio.visibility = View.GONE

        listener?.onSearchFocusChanged(true)
    }

    private fun onSearchUnfocused() {
        searchFocused = false

        //transform back icon into search icon
        cbIbBack.setImageResource(R.drawable.ic_search_dark)

        //show audio catalog toggle button
        cbIbAudio.visibility = View.VISIBLE

        listener?.onSearchFocusChanged(false)
    }

    // recording is set first so focus lost when the search field is hidden below does not reach
    // onSearchFocused/onSearchUnfocused, and searchHadFocus is read before that hiding.
    private fun startRecording(event: MotionEvent) {
        recording = true
        searchHadFocus = cbEtSearch.hasFocus()
        scaleRecordUp()

        //show recording region
        showRecordingIcon()

        //show slide cancellation hint
        showSlideHint()

        //hide interface elements
        cbEtSearch.visibility = View.GONE
        cbIvProgress.visibility = View.GONE
        cbIbClear.visibility = View.GONE
        cbIbAudio.visibility = View.GONE

        //notify the user that recording has started
        playSound(R.raw.recording_started)
        vibrate(100)

        //save record button X coordinate for smooth returning to original state
        recordStartX = cbIbRecord.x

        //touch offset compensation
        touchOffsetX = cbIbRecord.x - event.rawX

        //save container width for resizing while sliding
        containerWidth = cbCvContainer.width
    }

    // Reached from ACTION_UP, ACTION_CANCEL, timer expiry, sliding past the cancel point and a
    // refused long press. Cancelling the timer keeps a later onFinish from stopping again; on the
    // discard path touch comes back when the trash animation ends, on the send path at once in
    // hideRecordingIcon.
    private fun stopRecording(discarded: Boolean = false) {
        touchEnabled = false
        recording = false
        timer.cancel()

        //return record button to its original size
        scaleRecordDown()

        //hide slide cancellation hint
        hideSlideHint()

        //return record button to initial offset
        restoreRecordLayout()

        //restore interface elements
        cbEtSearch.visibility = View.VISIBLE
        if (searchHadFocus) {
            cbEtSearch.requestFocus()
        }
        cbIbClear.visibility = if (cbEtSearch.text?.isNotEmpty() == true) View.VISIBLE else View.GONE
        // The audio toggle returns only if the search field is unfocused, matching the state
        // onSearchFocused left.
        cbIbAudio.visibility = if (!searchFocused) View.VISIBLE else View.GONE

        if (discarded) {
            vibrate(100)
            animateRecordingDiscarded()
            if (pendingCallback) {
                listener?.onRecordingCancelled()
                pendingCallback = false
            }
        } else {
            hideRecordingIcon()
            if (pendingCallback) {
                listener?.onRecordingSent()
                pendingCallback = false
            }
        }
    }

    // Sizes are in pixels. Example: containerWidth 900, recordStartX 800 and the button dragged to
    // 650 give a width of 900 - 150 = 750. On a chat bar 1080 wide the cancel point is 1080 / 2 +
    // 50 = 590, so any x below 590 discards; recording is then false and later moves are ignored.
    private fun moveRecording(event: MotionEvent) {
        //track record button
        val x = event.rawX + touchOffsetX
        cbIbRecord.x = x

        //resize the container
        val layoutParams = cbCvContainer.layoutParams as FrameLayout.LayoutParams
        layoutParams.width = (containerWidth - (recordStartX - cbIbRecord.x)).toInt()
        cbCvContainer.layoutParams = layoutParams

        //trigger recording cancellation
        if (x < cbFlChatBar.width / 2 + 50) {
            stopRecording(true)

            analyticsManager?.logEvent("record_cancel")
        }
    }

    // The button slides back over 350 ms with an overshoot, while the container width snaps back
    // at once.
    private fun restoreRecordLayout() {
        //return record button to initial offset
        val initialRecordTransitionX = ObjectAnimator.ofFloat(cbIbRecord, "x", cbIbRecord.x, recordStartX)
        initialRecordTransitionX.duration = 350
        initialRecordTransitionX.interpolator = OvershootInterpolator()
        initialRecordTransitionX.start()

        //reset container width
        val layoutParams = cbCvContainer.layoutParams as FrameLayout.LayoutParams
        layoutParams.width = containerWidth
        cbCvContainer.layoutParams = layoutParams
    }

    // The timer text shows a hint until the first countdown tick replaces it. Both views fade in
    // while sliding left by their own width, and the hint's shimmer starts at the same time.
    private fun showSlideHint() {
        //prepare timer and slide hint for animation
        cbTvTimer.alpha = 0f
        cbTvTimer.visibility = View.VISIBLE
        cbTvTimer.setText(R.string.chatbar_timer_hint)

        cbSlSlideToCancel.alpha = 0f
        cbSlSlideToCancel.visibility = View.VISIBLE

        //show timer and slide hint
        val timerTransitionSet = AnimatorSet()
        timerTransitionSet.duration = 350
        timerTransitionSet.interpolator = FastOutSlowInInterpolator()
        timerTransitionSet.playTogether(
                ObjectAnimator.ofFloat(cbTvTimer, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(cbSlSlideToCancel, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(cbTvTimer, "translationX", cbTvTimer.width.toFloat(), 0f),
                ObjectAnimator.ofFloat(cbSlSlideToCancel, "translationX", cbSlSlideToCancel.width.toFloat(), 0f)
        )
        timerTransitionSet.start()

        //start shimmer
        cbSlSlideToCancel.startShimmerAnimation()
    }

    // INVISIBLE rather than GONE keeps both views' layout space, so the bar does not shift when
    // they hide.
    private fun hideSlideHint() {
        //stop shimmer
        cbSlSlideToCancel.stopShimmerAnimation()

        //clear timer animations and hide timer
        cbTvTimer.clearAnimation()
        cbTvTimer.visibility = View.INVISIBLE

        //clear slide hint animations and hide slide hint
        cbSlSlideToCancel.clearAnimation()
        cbSlSlideToCancel.visibility = View.INVISIBLE
    }

    // The scale is reset to 1 because a previous discard animation leaves the icon at 0.75. The
    // icon blinks forever, fading over 550 ms and reversing, until hideRecordingIcon or the
    // discard animation clears it.
    private fun showRecordingIcon() {
        //prepare recording icon for animation
        cbIvRecording.scaleX = 1f
        cbIvRecording.scaleY = 1f

        //make recording icon start blinking
        val blinking = AlphaAnimation(1f, 0f)
        blinking.duration = 550
        blinking.interpolator = LinearInterpolator()
        blinking.repeatCount = Animation.INFINITE
        blinking.repeatMode = Animation.REVERSE
        cbIvRecording.startAnimation(blinking)

        //hide back button
        cbIbBack.visibility = View.GONE

        //show recording icon
        cbIvRecording.visibility = View.VISIBLE
    }

    // The send path ends here, so touch is re-enabled right away, unlike the discard path.
    private fun hideRecordingIcon() {
        //clear animations
        cbIvRecording.clearAnimation()

        cbIvRecording.visibility = View.GONE
        cbIbBack.visibility = View.VISIBLE

        touchEnabled = true
    }

    // Runs three stages one after another. First the icon grows to 1.5x, flies two bar heights up
    // and spins once while the trash rises from one bar height below to the back button's y, where
    // the destroy animation plays. Then the icon shrinks to 0.75x, drops back and hides. Last the
    // trash sinks away in 250 ms, after which the back button returns and touch is re-enabled,
    // about 450 + 450 + 250 = 1150 ms in all.
    private fun animateRecordingDiscarded() {
        cbIvRecording.clearAnimation()

        //attach animation
        val recordingInflationSet = AnimatorSet()
        recordingInflationSet.interpolator = LinearInterpolator()
        recordingInflationSet.duration = 400
        recordingInflationSet.playTogether(
                ObjectAnimator.ofFloat(cbIvRecording, "ScaleX", 1f, 1.5f),
                ObjectAnimator.ofFloat(cbIvRecording, "ScaleY", 1f, 1.5f)
        )

        val recordingTransitionY = ObjectAnimator.ofFloat(
                cbIvRecording, "y",
                cbIbBack.y,
                cbIbBack.y - cbFlChatBar.height * 2
        )
        recordingTransitionY.duration = 450
        recordingTransitionY.interpolator = OvershootInterpolator()

        val recordingRotation = ObjectAnimator.ofFloat(cbIvRecording, "rotation", 0f, 360f)
        recordingRotation.duration = 450
        recordingRotation.interpolator = FastOutSlowInInterpolator()

        //trash animation
        cbIvTrash.y = cbIbBack.y + cbFlChatBar.height
        cbIvTrash.visibility = View.VISIBLE

        val trashTransitionY = ObjectAnimator.ofFloat(cbIvTrash, "y", cbIvTrash.y, cbIbBack.y)
        trashTransitionY.duration = 400
        trashTransitionY.interpolator = FastOutSlowInInterpolator()
        trashTransitionY.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                destroyRecordingAvd.start()
                // Listeners are removed after the first end so these one-shot actions cannot run
                // again.
                animation.removeAllListeners()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })

        val stage1AnimatorSet = AnimatorSet()
        stage1AnimatorSet.playTogether(
                recordingInflationSet,
                recordingTransitionY,
                recordingRotation,
                trashTransitionY
        )

        //attach animation
        val recordingDeflationSet = AnimatorSet()
        recordingDeflationSet.duration = 450
        recordingDeflationSet.interpolator = LinearInterpolator()
        recordingDeflationSet.playTogether(
                ObjectAnimator.ofFloat(cbIvRecording, "ScaleX", 1.5f, 0.75f),
                ObjectAnimator.ofFloat(cbIvRecording, "ScaleY", 1.5f, 0.75f)
        )

        val recordingBackTransitionY = ObjectAnimator.ofFloat(
                cbIvRecording, "y",
                cbIbBack.y - cbFlChatBar.height * 2,
                cbIbBack.y
        )
        recordingBackTransitionY.duration = 450
        recordingBackTransitionY.interpolator = LinearInterpolator()

        val stage2Animator = AnimatorSet()
        stage2Animator.playTogether(
                recordingDeflationSet,
                recordingBackTransitionY
        )

        stage2Animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                cbIvRecording.visibility = View.GONE
                animation.removeAllListeners()
            }

            override fun onAnimationCancel(animation: Animator) {
                // Cancellation still hides the icon, so it is not left on screen mid-flight.
                cbIvRecording.visibility = View.GONE
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })

        val trashBackTransitionY = ObjectAnimator.ofFloat(cbIvTrash, "y", cbIbBack.y, cbIbBack.y + cbFlChatBar.height)
        trashBackTransitionY.duration = 250
        trashBackTransitionY.interpolator = FastOutSlowInInterpolator()
        trashBackTransitionY.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                cbIbBack.visibility = View.VISIBLE
                touchEnabled = true
                animation.removeAllListeners()
            }

            override fun onAnimationCancel(animation: Animator) {
                // Cancellation also restores the back button and touch, otherwise the record
                // button would stay unresponsive.
                cbIbBack.visibility = View.VISIBLE
                touchEnabled = true
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })

        val stage3Animator = AnimatorSet()
        stage3Animator.playSequentially(
                stage1AnimatorSet,
                stage2Animator,
                trashBackTransitionY
        )
        stage3Animator.start()
    }

    // Starting from the current scale means a press made while the button is still shrinking grows
    // it without a jump.
    private fun scaleRecordUp() {
        //attach animation
        val recordScaleAnimatorSet = AnimatorSet()
        recordScaleAnimatorSet.duration = 350
        recordScaleAnimatorSet.interpolator = OvershootInterpolator()
        recordScaleAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(cbIbRecord, "ScaleX", cbIbRecord.scaleX, 2f),
                ObjectAnimator.ofFloat(cbIbRecord, "ScaleY", cbIbRecord.scaleY, 2f)
        )

        //run animation
        recordScaleAnimatorSet.start()
    }

    private fun scaleRecordDown() {
        //attach animation
        val recordScaleAnimatorSet = AnimatorSet()
        recordScaleAnimatorSet.duration = 350
        recordScaleAnimatorSet.interpolator = OvershootInterpolator()
        recordScaleAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(cbIbRecord, "ScaleX", cbIbRecord.scaleX, 1f),
                ObjectAnimator.ofFloat(cbIbRecord, "ScaleY", cbIbRecord.scaleY, 1f)
        )

        recordScaleAnimatorSet.start()
    }

    // A new player is created for each sound, and the shared MediaPlayerReleaser releases it when
    // playback completes.
    private fun playSound(@RawRes resId: Int) {
        val mediaPlayer = MediaPlayer.create(context, resId)
        mediaPlayer.setOnCompletionListener(MediaPlayerReleaser)
        mediaPlayer.start()
    }

    // From API 26 a one-shot VibrationEffect at default amplitude is used, and older versions use
    // the duration-only overload; devices without a vibrator do nothing.
    private fun vibrate(milliseconds: Long) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(milliseconds)
            }
        }
    }

    private fun showRecordToast() {
        val toast = Toast.makeText(context, context.getString(R.string.chatbar_record_hint), Toast.LENGTH_SHORT)
        toast.show()
    }

    // Skipped in edit mode, where there is no input method service to call.
    private fun hideKeyboard() {
        if (!isInEditMode) {
            val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            inputManager?.hideSoftInputFromWindow(windowToken, 0)
        }
    }

    // Callbacks from the bar to its host; canStartRecording is asked on each long press and its
    // answer decides whether the countdown runs and a result callback follows.
    interface ChatBarListener {
        fun onQueryChanged(query: String?)

        fun onAudioCatalogToggled(selected: Boolean)

        fun onSearchFocusChanged(focused: Boolean)

        fun canStartRecording(): Boolean

        fun onRecordingCancelled()

        fun onRecordingSent()
    }

    // Fields are written and read in the same order, query string then an int flag of 1 or 0, and
    // both sides must keep that order.
    class SavedState : BaseSavedState {

        var query: String? = null
        var audioSelected = false

        constructor(superState: Parcelable?) : super(superState)

        constructor(parcelIn: Parcel) : super(parcelIn) {
            query = parcelIn.readString()
            audioSelected = parcelIn.readInt() == 1
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeString(query)
            out.writeInt(if (audioSelected) 1 else 0)
        }

        companion object SavedStateCompanion {
            /**
             * Exposed as a static field so the platform can find the creator when rebuilding the
             * state from a parcel.
             */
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

    // Holds no state, so a single instance serves every player that playSound creates.
    private object MediaPlayerReleaser : MediaPlayer.OnCompletionListener {
        override fun onCompletion(player: MediaPlayer) {
            player.release()
        }

    }

    companion object
}
