/*
 * Builds the items for a contact list screen from a search query. Each query set through
 * setSearchQuery swaps in a new repository search, and each result list is mapped to a list that
 * mixes contacts with AlertInfo cards. The repository and every derived LiveData are lazy, so
 * nothing is built until first use. Because searchQuery starts with no value, the adapter items
 * emit nothing until setSearchQuery has been called at least once. Status and contact reloads pass
 * straight to the repository, and reloads reuse a country code that is resolved once.
 */
package com.calteria.roast.contact

import android.app.Application
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.calteria.roast.R
import com.calteria.roast.common.state.AlertInfo
import com.calteria.roast.common.state.ViewState
import com.calteria.roast.common.viewmodel.DisposingAndroidViewModel

class ContactViewModel(application: Application) :
    DisposingAndroidViewModel(application) {

    /**
     * The repository receives the base class's compositeDisposable, so its subscriptions are held
     * in the view model's container.
     */
    private val contactRepo: ContactRepository by lazy {
        ContactRepository(application.applicationContext, compositeDisposable)
    }

    // Country code from the SIM, then the network, then the locale
    private val countryCode by lazy {
        val telephonyManager = application
            .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Codes are upper-cased so that SIM, network and locale values all end up in one form.
        var code = telephonyManager.simCountryIso.toUpperCase()
        // The network country is not used on CDMA phones
        if (code.isEmpty() && telephonyManager.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
            code = telephonyManager.networkCountryIso.toUpperCase()
        }
        if (code.isEmpty()) {
            code = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                @Suppress("DEPRECATION")
                application
                    .applicationContext
                    .resources
                    .configuration
                    .locale
                    .country
            } else {
                application
                    .applicationContext
                    .resources
                    .configuration
                    .locales[0]
                    .country
            }
            if (code.isEmpty()) {
                code = "IN" // Default fallback
            }
        }
        // Because this is lazy, the code is worked out on first use and kept for the life of the
        // view model, so a later SIM change is not picked up.
        code
    }
    private val searchQuery by lazy { MutableLiveData<String>() }
    private val userContacts: LiveData<List<Contact>> by lazy {
        // switchMap drops the previous search's LiveData whenever the query changes, so only the
        // latest results reach the adapter. A null query is searched as "".
        Transformations.switchMap(searchQuery) {
            contactRepo.searchContacts(it ?: "")
        }
    }
    private val contactAdapterItems: LiveData<List<Any>> by lazy {
        Transformations.map(userContacts) {
            val items = mutableListOf<Any>()

            val context: Context = application.applicationContext
            // Empty results give a single card. With no query, it is the invite placeholder; with
            // a query such as "ann", it is a no-result title built from "ann".
            if (it == null || it.isEmpty()) {
                if (searchQuery.value.isNullOrEmpty()) {
                    val alertInfo = AlertInfo(
                        image = R.drawable.placeholder_empty_contacts,
                        title = context.getString(R.string.contact_info_none_title),
                        summary = context.getString(R.string.contact_info_none_summary),
                        buttonName = context.getString(R.string.contact_info_button_invite)
                    )
                    items.add(alertInfo)
                } else {
                    val alertInfo = AlertInfo(
                        image = null,
                        title = context.getString(R.string.search_info_no_result, searchQuery.value),
                        summary = null,
                        buttonName = null
                    )
                    items.add(alertInfo)
                }
            } else {
                items.addAll(it)
                // Any non-empty result ends with an invite button card, so three contacts give
                // four items.
                val alertInfo = AlertInfo(
                    image = null,
                    title = null,
                    summary = null,
                    buttonName = context.getString(R.string.contact_info_button_invite)
                )
                items.add(alertInfo)
            }


            return@map items.toList()
        }
    }

    /**
     * The id is sent along with the cached country code on every reload.
     */
    fun updateContact(id: Long) = contactRepo.loadContacts(countryCode, id)

    fun getStatus(): LiveData<ViewState<Any>> = contactRepo.state

    fun getAdapterItems() = contactAdapterItems

    /**
     * With the default null, the search runs as "" and an empty result shows the invite
     * placeholder, not the no-result message.
     */
    fun setSearchQuery(query: String? = null) {
        searchQuery.value = query
    }


}
