/*
 * Declares the storage operations for audio posts grouped by catalog id, from a paging data source
 * to bulk saves and deletes. updateCatalog is the only concrete method: it builds replace-all
 * behaviour from deleteCatalog and savePosts.
 */
package com.calteria.roast.chat.audio

import androidx.paging.DataSource
import io.reactivex.Single

abstract class AudioPostDao
{
    abstract fun createDataSourceFactory(catalogId: Int): DataSource.Factory<Int, AudioPost>

    abstract fun getPost(catalogId: Int): Single<AudioPost>

    abstract fun savePosts(posts: List<AudioPost>): List<Long>

    abstract fun deleteCatalog(catalogId: Int)

    abstract fun clear()

    // Deletes the catalog's posts first, then saves the new ones, and returns what savePosts returns.
    open fun updateCatalog(catalogId: Int, posts: List<AudioPost>): List<Long>
    {
        deleteCatalog(catalogId)
        return savePosts(posts)
    }
}
