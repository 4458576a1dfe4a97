/*
 * Builds AudioPostViewModel with an application and a catalog id, arguments a no-argument factory
 * cannot supply.
 */
package com.calteria.roast.chat.audio

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AudioPostViewModelFactory (private val application: Application, private val catalogId: Int) : ViewModelProvider.Factory {

    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // The check passes for AudioPostViewModel or any of its supertypes; any other requested
        // class throws.
        if (modelClass.isAssignableFrom(AudioPostViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return AudioPostViewModel(application, catalogId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
