/*
 * Shows no UI of its own: it picks the next screen from whether a user is saved, starts it and
 * ends straight away.
 */
package com.calteria.roast

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.calteria.roast.chat.history.ChatHistoryActivity
import com.calteria.roast.intro.IntroActivity

/**
 * The launcher: the intro while signed out, the chat history once a user is saved.
 */
class LaunchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = if (AppData.isLoggedIn()) ChatHistoryActivity::class.java else IntroActivity::class.java
        startActivity(Intent(this, next))
        // Takes this activity off the back stack, so Back from the next screen does not land here.
        finish()
    }
}
