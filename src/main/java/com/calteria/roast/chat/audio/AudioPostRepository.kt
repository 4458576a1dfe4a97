package com.calteria.roast.chat.audio

import androidx.paging.DataSource
import io.reactivex.Single

abstract class AudioPostRepository
{
    abstract fun createDataSourceFactory(catalogId: Int): DataSource.Factory<Int, AudioPost>

    abstract fun getPost(audioId: Int): Single<AudioPost>

    abstract fun savePosts(posts: List<AudioPost>): List<Long>

    abstract fun selectCatalog(catalogId: Int)

    abstract fun clear()

    // Selects the catalog first, then saves the posts, and returns what savePosts returns.
    open fun updateCatalog(catalogId: Int, posts: List<AudioPost>): List<Long>
    {
        selectCatalog(catalogId)
        return savePosts(posts)
    }
}
