package com.calteria.roast.chat.audio

/**
 * Every callback receives the post together with its position.
 */
interface AudioPostActionListener
{
    fun onPlay(post: AudioPost, position:Int)

    fun onShare(post: AudioPost, position:Int)

    fun onPause(post: AudioPost, position:Int)
}
