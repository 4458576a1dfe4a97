/*
 * Reads every phone number in the device contacts, reduces each to a digit-only Long, asks the
 * remote API which of those numbers belong to users, merges the returned user details and the
 * local mute and block lists into the contacts, and saves them to the local database. loadContacts
 * runs this as one Single chain on the io scheduler and reports loading, success or error through
 * state. A new call disposes any run still in progress. searchContacts reads from the same local
 * contact table that the load writes into.
 */
package com.calteria.roast.contact

import android.content.ContentResolver
import android.content.Context
import android.os.Build
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.calteria.roast.AppDatabase
import com.calteria.roast.api.ApiClient
import com.calteria.roast.api.ApiInterface
import com.calteria.roast.common.state.ErrorCode
import com.calteria.roast.common.state.NetworkState
import com.calteria.roast.common.state.ViewState
import com.calteria.roast.contact.user.UserBlockDao
import com.calteria.roast.contact.user.UserMuteDao
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers

/**
 * [ContactRepository]
 *
 * The class responsible to load the contacts.
 */
class ContactRepository(
    context: Context,
    private val mCompositeDisposable: CompositeDisposable
) {
    /**
     * Set synchronously with value at the start of loadContacts and later with postValue from the
     * io thread, so loadContacts must be called on the main thread.
     */
    val state: MutableLiveData<ViewState<Any>> =
        MutableLiveData()
    /**
     * Starts as an already-disposed handle, so the first loadContacts skips the dispose step
     * without needing a null check.
     */
    private var disposable: Disposable = Disposables.disposed()

    /**
     * Each lazy dependency is built on first use, which for most of them happens on the io thread
     * inside the load chain.
     */
    private val remoteData: ApiInterface by lazy { ApiClient.getInstance().apiInterface }
    private val localData: ContactDao by lazy {
        AppDatabase.getInstance(context).contactDao()
    }
    private val contentResolver: ContentResolver by lazy {
        context.contentResolver
    }
    private val userMuteDao: UserMuteDao by lazy {
        AppDatabase.getInstance(context).userMuteDao()
    }
    private val userBlockDao: UserBlockDao by lazy {
        AppDatabase.getInstance(context).userBlockDao()
    }
    private val phoneNumberUtil: PhoneNumberUtil by lazy {
        PhoneNumberUtil.getInstance()
    }
    /**
     * Matches any single non-digit character; stripping these turns a formatted number into text
     * that toLongOrNull can parse.
     */
    private val extractNumbersRegex: Regex by lazy {
        "\\D".toRegex()
    }

    /**
     * Search for local contacts.
     *
     * @param query The search query.
     *
     * @return the list of [Contact] that match the query.
     */
    fun searchContacts(query: String): LiveData<List<Contact>> {
        return localData.searchByName(query)
    }

    /**
     * Load all the contacts existed at phone.
     */
    fun loadContacts(countryCode: String, currentUserId: Long) {
        //Stops a previous operation that is still running.
        if (!disposable.isDisposed) disposable.dispose()

        //Setting up loading state.
        state.value = ViewState.loading()

        // Single.create catches anything the contact scan throws and sends it to the second
        // consumer as UNKNOWN_ERROR. A failed findUsers call is turned into NetworkState.error by
        // onErrorReturn, so it reaches the first consumer and keeps its own error code.
        disposable =
            Single.create<Pair<MutableList<Contact>, MutableList<Long>>> {
                it.onSuccess(findNonUserContacts(countryCode, currentUserId))
            }.flatMap { pair ->
                remoteData
                    .findUsers(pair.second)
                    .map { NetworkState.success(pair.first to it) }
                    .onErrorReturn { NetworkState.error(it) }
            }.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe({
                    // A successful response whose data is null saves nothing but still reports
                    // success.
                    if (it.isSuccess()) {
                        it.data?.let { pair -> applyUserStatus(pair.first, pair.second) }

                        //Setting up success state.
                        state.postValue(ViewState.success())
                    } else {
                        //Setting up an error state according to what the error was.
                        state.postValue(ViewState.error(errorCode = it.errorCode))
                    }
                }, {
                    //Setting up an error state.
                    state.postValue(ViewState.error(ErrorCode.UNKNOWN_ERROR))
                    Log.d("ContactRepo", it.message)
                })

        // Adding the handle to the shared composite lets its owner stop a running load by clearing
        // the composite.
        mCompositeDisposable.add(disposable)
    }

    /**
     * Compares every local contact with every remote contact by normalized number, so the cost
     * grows with the product of the two list sizes. Contacts with no match keep their user fields
     * unchanged and are still saved. Each remote match must carry a non-null userId, or the !! on
     * it throws.
     */
    private fun applyUserStatus(
        localContactList: MutableList<Contact>,
        remoteContactList: List<Contact>
    ) {
        // Both id lists are read once per load, on the io thread, rather than once per contact.
        val muteList = userMuteDao.getMutedUserIds()
        val blockList = userBlockDao.getBlockedUserIds()
        for ((i, localContact) in localContactList.withIndex()) {
            for (remoteContact in remoteContactList) {
                //Applies the user status.
                if (localContact.userNumber == remoteContact.userNumber) {
                    localContact.userId = remoteContact.userId
                    localContact.userName = remoteContact.userName
                    localContact.userNumber = remoteContact.userNumber
                    localContact.userNumberNational = remoteContact.userNumberNational
                    localContact.userImageUrl = remoteContact.userImageUrl
                    // The server flag and the local block list are combined. If the local list
                    // holds id 7, a matched contact with userId 7 is blocked even when the server
                    // reports false.
                    localContact.isBlocked =
                        remoteContact.isBlocked || blockList.contains(remoteContact.userId!!)
                    localContact.isMuted = muteList.contains(remoteContact.userId!!)
                    localContactList[i] = localContact
                }
            }
        }

        //Saves all the contacts.
        localData.saveAll(localContactList)
    }

    /**
     * Despite its name, this returns every contact row that has a usable number, not only
     * non-users. The second list holds the same numbers in the same order as the first and is what
     * the API is queried with.
     */
    private fun findNonUserContacts(
        country: String,
        currentUserId: Long
    ): Pair<MutableList<Contact>, MutableList<Long>> {
        val contacts: MutableList<Contact> = mutableListOf()
        val contactsPhone: MutableList<Long> = mutableListOf()
        // A null projection returns all columns. A null cursor leaves both lists empty.
        contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null,
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.count > 0) {
                while (cursor.moveToNext()) {
                    if (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)) > 0) {
                        val phoneNumber = cursor.getString(
                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                        )
                        // Normalization can return null, and a number with no digits or too many
                        // gives no Long; either skips the row. For example,
                        // "+14155550123" loses its non-digits and becomes 14155550123. With an
                        // empty country code the raw number is used, so "(415) 555-0123" becomes
                        // 4155550123.
                        normalizeNumber(phoneNumber, country)
                            ?.replace(extractNumbersRegex, "")
                            ?.toLongOrNull()
                            ?.let {
                                // The first row with a given number wins. If one number is saved
                                // under two contacts, only the first is kept. A row whose numeric
                                // value equals currentUserId is also skipped.
                                if (it != currentUserId && !contactsPhone.contains(it)) {
                                    val contact = Contact()
                                    contact.contactLookupKey = cursor.getString(
                                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY)
                                    )
                                    contact.contactName = cursor.getString(
                                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                                    )
                                    // Keeps the number exactly as typed for display, while
                                    // userNumber below holds the normalized digits used for
                                    // matching.
                                    contact.contactNumber = phoneNumber
                                    contact.contactThumbnail = cursor.getString(
                                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)
                                    )
                                    contact.contactImage = cursor.getString(
                                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)
                                    )
                                    contact.userNumber = it
                                    contacts.add(contact)
                                    contactsPhone.add(it)
                                }
                            }
                    }
                }
            }
        }

        return contacts to contactsPhone
    }

    /**
     * The order of the cases matters. A null number gives null, and an empty country code returns
     * the raw number before any formatting is tried.
     */
    private fun normalizeNumber(phoneNumber: String?, countryCode: String): String? {
        return when {
            phoneNumber == null -> null
            TextUtils.isEmpty(countryCode) -> phoneNumber
            // On API 21 and later, formatNumberToE164 returns null for a number it cannot format,
            // so that contact is dropped.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ->
                PhoneNumberUtils.formatNumberToE164(phoneNumber, countryCode)
            else -> try {
                phoneNumberUtil.format(
                    phoneNumberUtil.parse(phoneNumber, countryCode),
                    PhoneNumberUtil.PhoneNumberFormat.E164
                )
            } catch (e: NumberParseException) {
                Log.d("ContactProvider", "$phoneNumber - ${e.message}")
                phoneNumber
            }
        }
    }
}
