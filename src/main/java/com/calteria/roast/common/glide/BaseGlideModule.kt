/*
 * Configures Glide's caches when the library builds its instance. Memory sizes start from Glide's
 * own screen-based estimate and are scaled up, and the disk cache's storage is chosen by the
 * external storage mount state.
 */
package com.calteria.roast.common.glide

import android.content.Context
import android.os.Environment
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.bumptech.glide.module.AppGlideModule

class BaseGlideModule : AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        val calculator = MemorySizeCalculator.Builder(context)
                .setMemoryCacheScreens(2.0f)
                .build()

        // 100 × 1024 × 1024 gives a 104,857,600-byte disk cache. The memory cache and the bitmap
        // pool each get 1.5 times the calculator's figure, so an estimate of 20,000,000 bytes
        // becomes 30,000,000.
        builder.setDiskCache(createDiskCache(context, 100L * 1024 * 1024))
                .setMemoryCache(LruResourceCache((1.5 * calculator.memoryCacheSize).toLong()))
                .setBitmapPool(LruBitmapPool((1.5 * calculator.bitmapPoolSize).toLong()))
    }

    private fun createDiskCache(context: Context, size: Long): DiskCache.Factory {
        // External storage is asked for only while it is mounted; otherwise the cache goes to the
        // app's internal cache directory.
        return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            ExternalPreferredCacheDiskCacheFactory(context, size)
        } else InternalCacheDiskCacheFactory(context, size)

    }
}
