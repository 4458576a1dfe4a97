/*
 * Holds the query parameters for one audio post fetch, with defaults for languages, filters, page
 * size and paging bounds. The factory builds an event from a catalog id and the user's settings.
 */
package com.calteria.roast.chat.audio

import com.calteria.roast.setting.Setting

data class AudioPostEvent(
    val languages: String = "1|2",
    val familyFilter: Int = 0,
    val featured: Int = 0,
    val group: Int? = 0,
    val limit: Int = 50,
    val before: Long? = null,
    val after: Long? = null,
    val query: String? = null,
    val resetCache: Boolean = false
) {
    companion object factory {
        /**
         * Ids 201 to 205 map in order to groups 1 to 5, so 203 gives group 3. Languages and family
         * filter come from the setting, while featured, limit and query keep their defaults.
         */
        fun create(setting: Setting, catalogId: Int, before: Long? = null, after: Long? = null, resetCache: Boolean = false): AudioPostEvent {
            when(catalogId) {
                201 -> return AudioPostEvent(
                    languages = setting.audioLanguages, familyFilter = setting.familyFilter, group = 1,
                    before = before, after = after, resetCache = resetCache)

                202 -> return AudioPostEvent(
                    languages = setting.audioLanguages, familyFilter = setting.familyFilter, group = 2,
                    before = before, after = after, resetCache = resetCache)

                203 -> return AudioPostEvent(
                    languages = setting.audioLanguages, familyFilter = setting.familyFilter, group = 3,
                    before = before, after = after, resetCache = resetCache)

                204 -> return AudioPostEvent(
                    languages = setting.audioLanguages, familyFilter = setting.familyFilter, group = 4,
                    before = before, after = after, resetCache = resetCache)

                205 -> return AudioPostEvent(
                    languages = setting.audioLanguages, familyFilter = setting.familyFilter, group = 5,
                    before = before, after = after, resetCache = resetCache)
            }

            // Any catalog id outside 201 to 205 reaches this throw.
            throw IllegalArgumentException("Invalid catalog id")
        }
    }
}
