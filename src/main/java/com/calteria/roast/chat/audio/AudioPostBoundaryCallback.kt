/*
 * Asks for more audio posts of one catalog when the paged list runs out: the first page when the
 * list is empty, and the page before the last item's audioId when the end is reached.
 */
package com.calteria.roast.chat.audio

import androidx.paging.PagedList
import com.calteria.roast.setting.Setting

internal class AudioPostBoundaryCallback(private val catalogId: Int,
                                         private val mSetting: Setting,
                                         private val mListener: Listener) : PagedList.BoundaryCallback<AudioPost>()
{
    interface Listener
    {
        fun onRequest(eventRequest: AudioPostEvent)
    }

    private var lastAudioId: Long? = null

    override fun onZeroItemsLoaded()
    {
        mListener.onRequest(AudioPostEvent.factory.create(mSetting, catalogId))
    }

    override fun onItemAtFrontLoaded(itemAtFront: AudioPost)
    {
    }

    override fun onItemAtEndLoaded(itemAtEnd: AudioPost)
    {
        // Skips repeat end callbacks for the same last item, so each page is requested once.
        if (lastAudioId == null || lastAudioId != itemAtEnd.audioId)
        {
            mListener.onRequest(AudioPostEvent.factory.create(mSetting, catalogId, before = itemAtEnd.audioId))
            lastAudioId = itemAtEnd.audioId
        }
    }
}
