/*
 * Commands for MediaRecorderProvider: start (1) begins recording, stop (2) keeps the clip and
 * cancel (3) discards it.
 */
package com.calteria.roast.chat.media

class RecorderEvent private constructor(
        val type: Int
) {
    companion object Factory {

        fun start()
                : RecorderEvent = RecorderEvent(type = 1)

        fun stop()
                : RecorderEvent = RecorderEvent(type = 2)

        fun cancel()
                : RecorderEvent = RecorderEvent(type = 3)
    }
}
