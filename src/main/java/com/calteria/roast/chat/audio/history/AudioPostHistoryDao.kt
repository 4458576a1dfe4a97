/*
 * Defines history storage where subclasses supply the paged query, clearing, and row insert,
 * update and lookup by audioId, while upsertPost combines lookup with insert or update so callers
 * record a post in one call.
 */
package com.calteria.roast.chat.audio.history

import androidx.paging.DataSource
import com.calteria.roast.chat.audio.AudioPost
import java.util.Date

abstract class AudioPostHistoryDao {

    abstract fun getPagedHistory(): DataSource.Factory<Int, AudioPost>

    abstract fun clear()

    protected abstract fun insert(audioPostHistory: AudioPostHistory): Long

    protected abstract fun update(audioPostHistory: AudioPostHistory)

    protected abstract fun findByAudioId(audioId: Long): AudioPostHistory?

    // Adds a new history entry for the post, or bumps the share count and date of the existing one.
    open fun upsertPost(post: AudioPost) {
        // Keyed on audioId, so a repeat of the same post updates its existing row instead of
        // adding another.
        val audioPostHistory = findByAudioId(post.audioId)
        if (audioPostHistory == null) {
            insert(AudioPostHistory().apply {
                audioId = post.audioId
                languageId = post.languageId
                familyFilterId = post.familyFilterId
                title = post.title
                credits = post.credits
                imageUrl = post.imageUrl
                audioUrl = post.audioUrl
                size = post.size
                duration = post.duration
            })
        } else {
            // A second record of a post takes shareCount from 0 to 1 and moves createdAt to now;
            // title, urls and other metadata are not refreshed from post.
            audioPostHistory.shareCount++
            audioPostHistory.createdAt = Date()
            update(audioPostHistory)
        }
    }
}
