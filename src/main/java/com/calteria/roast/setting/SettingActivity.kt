/*
 * Builds the settings screen by hand. render() empties a container and refills it with three
 * sections of checkable rows. Each row's click applies one change and then calls render() again,
 * so every check mark is read back from storage. Clip languages and the family filter are written
 * through Setting, and the app language through the shared preferences helper. The language seen
 * at creation is kept so that leaving can report whether it changed.
 */
package com.calteria.roast.setting

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.calteria.roast.AppData
import com.calteria.roast.LocaleHelper
import com.calteria.roast.R
import com.calteria.roast.common.state.ChoiceItem

/**
 * Edits the clip languages, the family filter and the app language. Leaving returns restart_app
 * true when the app language changed.
 */
class SettingActivity : AppCompatActivity() {

    private val setting: Setting by lazy { AppData.getSetting() }
    private lateinit var initialLanguage: String

    /**
     * The base context is wrapped before the activity's resources are created, so its strings load
     * in the selected app language; this happens once per activity instance.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase, AppData.getSelectedLanguage()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.action_settings)
        // Captured once per creation; onBackPressed compares the current app language with this
        // value.
        initialLanguage = AppData.getSelectedLanguage()
        render()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // The toolbar's up arrow also ends up here through onOptionsItemSelected, so both ways of
        // leaving set this result before finishing.
        setResult(Activity.RESULT_OK, Intent().putExtra("restart_app", AppData.getSelectedLanguage() != initialLanguage))
        super.onBackPressed()
    }

    private fun render() {
        val container = findViewById<LinearLayout>(R.id.llSettings)
        // Clearing first keeps repeated renders from stacking duplicate headers and rows.
        container.removeAllViews()
        // A stored "1|2" becomes the list ["1", "2"], which decides the check state of each
        // language row.
        val audioLanguages = setting.audioLanguages.split("|")
        section(container, R.string.setting_audio_languages, AUDIO_LANGUAGES.map { ChoiceItem(it, it.first in audioLanguages) }, true) {
            // Toggles the tapped id. With ["1", "2"] chosen, tapping "2" gives ["1"]; with only
            // ["1"], tapping "1" gives an empty list, which is not saved. The saved string follows
            // the order of AUDIO_LANGUAGES, so a choice built as ["2", "1"] is stored as "1|2".
            val chosen = if (it.first in audioLanguages) audioLanguages - it.first else audioLanguages + it.first
            // at least one clip language stays chosen
            if (chosen.isNotEmpty()) setting.audioLanguages = AUDIO_LANGUAGES.map { l -> l.first }.filter { l -> l in chosen }.joinToString("|")
        }
        // The filter is a single multiple-choice row, checked only when the stored value is 1.
        section(container, R.string.setting_family_filter, listOf(ChoiceItem(FAMILY_FILTER, setting.familyFilter == 1)), true) {
            // 1 - x turns 0 into 1 and 1 into 0.
            setting.familyFilter = 1 - setting.familyFilter
        }
        val appLanguage = AppData.getSelectedLanguage()
        // These are single-choice rows. The tapped language is saved, and the next render checks
        // the row matching AppData.getSelectedLanguage(). This activity's own strings keep their
        // language, because the base context was wrapped when the activity was attached.
        section(container, R.string.setting_app_language, APP_LANGUAGES.map { ChoiceItem(it, it.first == appLanguage) }, false) {
            AppData.sharedPref().setAppLanguage(it.first)
        }
    }

    /**
     * Adds a header with the title, then one CheckedTextView per item. Each item's data pairs the
     * value passed to onChoose with the label's string resource. The multiple flag chooses between
     * the platform's checkbox and radio row layouts.
     */
    private fun section(container: LinearLayout, title: Int, items: List<ChoiceItem<Pair<String, Int>>>, multiple: Boolean,
                        onChoose: (Pair<String, Int>) -> Unit) {
        val inflater = LayoutInflater.from(this)
        (inflater.inflate(R.layout.view_setting_header, container, false) as TextView).also {
            it.setText(title)
            container.addView(it)
        }
        val row = if (multiple) android.R.layout.simple_list_item_multiple_choice else android.R.layout.simple_list_item_single_choice
        items.forEach { item ->
            (inflater.inflate(row, container, false) as CheckedTextView).also {
                it.setText(item.data.second)
                it.isChecked = item.isChosen()
                // The click applies the change and then rebuilds the whole screen, so the check
                // state shown comes from storage rather than from the view toggling itself.
                it.setOnClickListener {
                    onChoose(item.data)
                    render()
                }
                container.addView(it)
            }
        }
    }

    companion object {
        /**
         * In each pair the first value is what gets stored and the second is the label; this
         * list's order is also the order in which chosen languages are joined.
         */
        private val AUDIO_LANGUAGES = listOf("1" to R.string.language_english, "2" to R.string.language_hindi)
        private val FAMILY_FILTER = "1" to R.string.setting_family_filter_on
        private val APP_LANGUAGES = listOf("en" to R.string.language_english, "hi" to R.string.language_hindi)
    }
}
