/*
 * Describes one request for MediaPlayerProvider: a load (type 1) plays a message's audio, while
 * stop (2) and cancel (3) end playback and carry no other data.
 */
package com.calteria.roast.chat.media

/*
* Media event helper for [MediaPlayerProvider].
*/
class MediaEvent private constructor(
        val type: Int,
        val messageId: Int = -1,
        val position: Int = -1,
        private val startPosition: Int = 0,
        private val mode: Int = -1,
        val url: String? = null,
        val filePath: String? = null
){
    companion object Factory {

        fun createLoad(messageId: Int, position: Int, mode: Int, url: String?, path: String? = null)
                : MediaEvent = MediaEvent(
                type = 1,
                messageId = messageId,
                position = position,
                mode = mode,
                url = url,
                filePath = path)

        fun createStop()
                : MediaEvent = MediaEvent(type = 2)

        fun createCancel()
                : MediaEvent = MediaEvent(type = 3)
    }

    /**
     * This is true only in mode 2 with a path set, and the player still checks that the file
     * exists before it uses it.
     */
    fun hasLocalFile()
            : Boolean = mode == 2 && filePath != null
}
