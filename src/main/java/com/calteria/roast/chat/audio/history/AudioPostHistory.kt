/*
 * Holds one played audio post's metadata, plus a share count and a timestamp, as a history row
 * that AudioPostHistoryDao fills when a post is recorded.
 */
package com.calteria.roast.chat.audio.history

import com.calteria.roast.chat.audio.AudioCatalog
import java.util.Date

/**
 * shareCount starts at 0 and createdAt at construction time; on a repeat of the same audioId the
 * DAO increments shareCount and resets createdAt.
 */
class AudioPostHistory(

    @Transient
    var id: Long = 0,

    @Transient
    var catalogId: Int = AudioCatalog.HISTORY,

    var audioId: Long = 0,

    var languageId: Int = 1,

    var familyFilterId: Int = 0,

    var title: String = "",

    var credits: String? = null,

    var imageUrl: String = "",

    var audioUrl: String = "",

    var size: Long = 0,

    var duration: Int = 0,

    var shareCount: Int = 0,

    var locked: Int = 0,

    var createdAt: Date = Date()
)
