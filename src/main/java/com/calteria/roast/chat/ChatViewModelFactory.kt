/*
 * Lets the ViewModelProvider create ChatViewModel, whose constructor needs an Application and a
 * user id.
 */
package com.calteria.roast.chat

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ChatViewModelFactory(private val mApplication: Application,
                           private val userId: Long) :  ViewModelProvider.Factory {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // Any requested class that ChatViewModel is assignable to gets a new ChatViewModel; every
        // other class throws IllegalArgumentException.
        if(modelClass.isAssignableFrom(ChatViewModel::class.java)){
            @Suppress("UNCHECKED_CAST")
            return ChatViewModel(mApplication, userId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
