package com.calteria.roast.chat.message

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import com.calteria.roast.chat.history.ChatHistory
import java.util.Date

abstract class ChatHistoryDao {

    abstract fun insert(message: Message): Long

    abstract fun getMessage(id: Long): Message

    abstract fun getChatHistories(): LiveData<List<ChatHistory>>

    abstract fun searchChatHistories(query: String): LiveData<List<ChatHistory>>

    /**
     * Messages of one conversation are selected by userId and paged with Int keys for the
     * paging library.
     */
    abstract fun getMessagesPaged(userId: Long): DataSource.Factory<Int, Message>

    abstract fun saveMessage(localId: String?, messageId: Long, audioUrl: String?, sentAt: Date, receivedAt: Date, status: Int)

    abstract fun deleteChat(userId: Long)

    abstract fun deleteMessage(id: Long)
}
