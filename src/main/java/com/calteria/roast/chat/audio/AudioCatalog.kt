package com.calteria.roast.chat.audio

/**
 * Represents audio catalogs.
 */
class AudioCatalog
{
    companion object
    {
        // Catalog id of the history; other catalog ids are this plus the catalog index.
        const val HISTORY = 200

        fun toCatalogId(index: Int): Int
        {
            return HISTORY + index
        }

        // Matches 0 to 5, the indexes passed to toCatalogId; any other value, HISTORY included,
        // gives "unknown".
        fun getCatalogName(catalogId: Int): String
        {
            return when (catalogId)
            {
                0 -> "history"
                1 -> "wishes"
                2 -> "animals"
                3 -> "videos"
                4 -> "cartoons"
                5 -> "sounds"
                else -> "unknown"
            }
        }
    }
}
