/*
 * Sends plain text through an ACTION_SEND intent, either via a system chooser or straight to one
 * app.
 */
package com.calteria.roast.common.util

import android.content.Context
import android.content.Intent

class ShareUtils {
    companion object ShareUtilsCompanion {
        fun shareText(
            context: Context,
            label: String,
            text: String,
            packageName: String? = null
        ) {
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }

            if (packageName == null) {
                val shareIntent = Intent.createChooser(sendIntent, label)
                context.startActivity(shareIntent)
            } else {
                // With a package set, the chooser is skipped and the intent goes only to that app,
                // so the label is not used.
                sendIntent.`package` = packageName
                context.startActivity(sendIntent)
            }
        }
    }
}
