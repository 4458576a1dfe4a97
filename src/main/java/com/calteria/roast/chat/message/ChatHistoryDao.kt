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
     * Messages of one conversation are selected by userNumber and paged with Int keys for the
     * paging library.
     */
    abstract fun getMessagesPaged(userNumber: Long): DataSource.Factory<Int, Message>

    abstract fun saveMessage(localId: String?, messageId: Long, userNationalNumber: String?, sentAt: Date, receivedAt: Date, status: Int)

    abstract fun deleteMessage(id: Long)

    abstract fun markAsRead(id: Long)
}
