/*
 * Holds process-wide state in a singleton. init builds the preferences store and the settings from
 * the application context, and every getter reads through them, so nothing but getEventBus may be
 * called before init. The signed-in user lives only in the preferences as serialized text and is
 * parsed again on every read, and clearing that text is what signs the user out.
 */
package com.calteria.roast

import android.content.Context
import com.calteria.roast.intro.auth.AuthUser
import com.calteria.roast.setting.Setting
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The app's session and settings in one place: the signed-in user, the preferences, the audio
 * settings, the app language and the event bus. The Application class calls init once.
 */
object AppData {

    private lateinit var mSharedPref: SharedPref
    private lateinit var mSetting: Setting
    /**
     * Created together with the object, so it can be used even before init.
     */
    private val mEventBus = EventBus()

    fun init(context: Context) {
        mSharedPref = SharedPref(context.applicationContext)
        mSetting = Setting(context.applicationContext, mSharedPref.preferences())
    }

    fun sharedPref(): SharedPref = mSharedPref

    fun getSetting(): Setting = mSetting

    fun getEventBus(): EventBus = mEventBus

    fun getSelectedLanguage(): String = mSharedPref.getAppLanguage()

    fun getAuthUser(): AuthUser? = mSharedPref.getAuthUser()?.let { AuthUser.fromJson(it) }

    fun saveAuthUser(user: AuthUser) = mSharedPref.setAuthUser(user.serialize())

    fun isLoggedIn(): Boolean = getAuthUser() != null

    fun clearSession() = mSharedPref.setAuthUser(null)

    /**
     * Delivers each posted event to the observers subscribed at that moment.
     */
    class EventBus {
        private val subject = PublishSubject.create<Any>()

        fun post(event: Any) = subject.onNext(event)

        fun toObservable(): Observable<Any> = subject
    }
}
