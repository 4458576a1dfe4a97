/*
 * Describes a media action as stop, cancel or play a file; only file requests carry MediaFileInfo,
 * and callers can only tell file requests apart from the rest.
 */
package com.calteria.roast.chat.media

import java.io.File

class MediaRequest private constructor(private val type: Int, val fileInfo: MediaFileInfo? = null)
{
    internal val isFileRequest get() = type == MEDIA_FILE

    class MediaFileInfo(val file: File, val duration: Int, val size: Long)

    companion object Factory
    {
        private const val MEDIA_STOP = 1
        private const val MEDIA_FILE = 2
        private const val MEDIA_CANCEL = 3

        fun createStop() = MediaRequest(MEDIA_STOP)

        fun createFile(mediaFileInfo: MediaFileInfo) = MediaRequest(MEDIA_FILE, mediaFileInfo)

        fun createCancel() = MediaRequest(MEDIA_CANCEL)
    }
}
