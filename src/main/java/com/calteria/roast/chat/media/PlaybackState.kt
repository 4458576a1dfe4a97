/*
 * An immutable snapshot that MediaPlayerProvider posts to observers. It holds a state code (1
 * load, 2 play, 3 stop, 4 cancel, 5 progress, 6 fail), the message id as request code, its
 * position, the played and total time in milliseconds from the player, and an error code. Each
 * factory fixes the state code and sets only the fields its state uses, leaving -1 or 0 for the
 * rest.
 */
package com.calteria.roast.chat.media

import com.calteria.roast.common.state.ErrorCode

/*
* Media playback observable helper for [MediaPlayerProvider].
*/
class PlaybackState private constructor(
        val state: Int,
        val requestCode: Int = -1,
        val position: Int = -1,
        val seekDuration: Int = 0,
        val maxSeekDuration: Int = 0,
        val errorCode: ErrorCode = ErrorCode.NONE
) {
    companion object Factory {

        /**
         * With request code and position both -1, this stop belongs to no message.
         */
        fun stopped()
                : PlaybackState = PlaybackState(
                state = 3,
                errorCode = ErrorCode.NONE)

        fun loading(requestCode: Int, position: Int)
                : PlaybackState = PlaybackState(
                state = 1,
                requestCode = requestCode,
                position = position,
                errorCode = ErrorCode.NONE)

        /**
         * failed is the only factory that carries an error code, and every other one sets NONE.
         */
        fun failed(requestCode: Int, position: Int, errorCode: ErrorCode)
                : PlaybackState = PlaybackState(
                state = 6,
                requestCode = requestCode,
                position = position,
                errorCode = errorCode)

        fun playing(requestCode: Int, position: Int, seekDuration: Int, maxSeekDuration: Int)
                : PlaybackState = PlaybackState(
                state = 2,
                requestCode = requestCode,
                position = position,
                seekDuration = seekDuration,
                maxSeekDuration = maxSeekDuration,
                errorCode = ErrorCode.NONE)

        fun stoppedAt(requestCode: Int, position: Int)
                : PlaybackState = PlaybackState(
                state = 3,
                requestCode = requestCode,
                position = position,
                errorCode = ErrorCode.NONE)

        fun progressing(requestCode: Int, position: Int, seekDuration: Int, maxSeekDuration: Int)
                : PlaybackState = PlaybackState(
                state = 5,
                requestCode = requestCode,
                position = position,
                seekDuration = seekDuration,
                maxSeekDuration = maxSeekDuration,
                errorCode = ErrorCode.NONE)

        fun cancelled(requestCode: Int, position: Int)
                : PlaybackState = PlaybackState(
                state = 4,
                requestCode = requestCode,
                position = position,
                errorCode = ErrorCode.NONE)
    }

    /**
     * Load, play and progress count as active, and a new load closes an active state as stopped
     * before it begins.
     */
    fun isActive()
            : Boolean = state == 1 || state == 2 || state == 5

    /**
     * The state is shown by name, for example state=play instead of 2.
     */
    override fun toString()
            : String = "{ state=${stateName()}, " +
            "requestCode=$requestCode, " +
            "position=$position, " +
            "seekDuration=$seekDuration, " +
            "maxSeekDuration=$maxSeekDuration, " +
            "errorCode=$errorCode }"

    /**
     * "unknown" covers codes outside 1 to 6, which no factory creates.
     */
    private fun stateName(): String = when (state) {
        1 -> "load"
        2 -> "play"
        3 -> "stop"
        4 -> "cancel"
        5 -> "progress"
        6 -> "fail"
        else -> "unknown"
    }
}
