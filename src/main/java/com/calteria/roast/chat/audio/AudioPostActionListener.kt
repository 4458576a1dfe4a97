/*
 * Receives play, cancel and stop actions for a post at a position.
 */
package com.calteria.roast.chat.audio

interface AudioPostActionListener
{
    fun onPlay(post: AudioPost, position:Int)

    fun onCancelPlayback(post: AudioPost, position:Int)

    fun onStopPlayback(post: AudioPost, position:Int)
}
