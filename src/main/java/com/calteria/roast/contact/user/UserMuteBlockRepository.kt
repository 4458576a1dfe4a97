/*
 * Blocks, unblocks, mutes and unmutes a user, each returning a LiveData that moves from loading to
 * success or error, tagged with operation code 1 to 4. Block and unblock call the remote API first
 * and update the local block table and contact rows only on success. Mute and unmute touch only
 * local tables. All work runs on the io scheduler and is added to the caller's
 * CompositeDisposable.
 */
package com.calteria.roast.contact.user

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calteria.roast.AppDatabase
import com.calteria.roast.api.ApiClient
import com.calteria.roast.api.ApiInterface
import com.calteria.roast.common.state.ErrorCode
import com.calteria.roast.common.state.ViewState
import com.calteria.roast.contact.ContactDao
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The caller owns the CompositeDisposable; disposing it drops pending work, and the returned
 * LiveData then stays in its loading state.
 */
class UserMuteBlockRepository(context: Context, private val mCompositeDisposable: CompositeDisposable) {

    private val mRemoteData: ApiInterface by lazy {
        ApiClient.getInstance().apiInterface
    }

    private val mUserMuteLocalData: UserMuteDao by lazy {
        AppDatabase.getInstance(context).userMuteDao()
    }

    private val mUserBlockLocalData: UserBlockDao by lazy {
        AppDatabase.getInstance(context).userBlockDao()
    }

    private val mContactLocalData: ContactDao by lazy {
        AppDatabase.getInstance(context).contactDao()
    }

    fun blockUser(userId: Long): LiveData<ViewState<Int>> {
        val result = MutableLiveData<ViewState<Int>>()

        // setValue must run on the main thread, so these methods must be called from it; later
        // updates use postValue because they come from an io thread.
        result.setValue(ViewState.factory.loading(1))

        mCompositeDisposable.add(mRemoteData.blockUser(userId).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe({
                    // Local rows change only after the server accepts the block, so a failed
                    // request leaves local state untouched.
                    mUserBlockLocalData.insertBlock(UserBlock(0, userId))
                    mContactLocalData.blockByUserId(userId)
                    result.postValue(ViewState.factory.success(1))
                }, {
                    // The throwable itself is passed on, so the error state can carry the remote
                    // failure.
                    result.postValue(ViewState.factory.error(it, 1))
                }))

        return result
    }

    fun unblockUser(userId: Long): LiveData<ViewState<Int>> {
        val result = MutableLiveData<ViewState<Int>>()

        result.setValue(ViewState.factory.loading(2))

        mCompositeDisposable.add(mRemoteData.unblockUser(userId).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe({
                    // As in blockUser, the local block row and contact state are cleared only
                    // after the server confirms.
                    mUserBlockLocalData.deleteBlock(userId)
                    mContactLocalData.unblockByUserId(userId)
                    result.postValue(ViewState.factory.success(2))
                }, {
                    result.postValue(ViewState.factory.error(it, 2))
                }))

        return result
    }

    fun muteUser(userId: Long): LiveData<ViewState<Int>> {
        val result = MutableLiveData<ViewState<Int>>()

        result.setValue(ViewState.factory.loading(3))

        // Wrapped in a Completable so the Room writes run on an io thread rather than the caller's
        // thread.
        mCompositeDisposable.add(
            Completable.fromAction({
                mUserMuteLocalData.insertMute(UserMute(0, userId))
                mContactLocalData.muteByUserId(userId)
            }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe({
                    result.postValue(ViewState.factory.success(3))
                }, {
                    // The thrown exception is discarded, so any local failure is reported as
                    // ErrorCode.UNKNOWN_ERROR.
                    result.postValue(ViewState.factory.error(ErrorCode.UNKNOWN_ERROR, 3))
                }))

        return result
    }

    fun unmuteUser(userId: Long): LiveData<ViewState<Int>> {
        val result = MutableLiveData<ViewState<Int>>()

        result.setValue(ViewState.factory.loading(4))

        mCompositeDisposable.add(
            Completable.fromAction({
                // The DELETE matches every user_mutes row with this userId, so one call clears all
                // of them.
                mUserMuteLocalData.deleteMute(userId)
                mContactLocalData.unmuteByUserId(userId)
            }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe({
                    result.postValue(ViewState.factory.success(4))
                }, {
                    result.postValue(ViewState.factory.error(ErrorCode.UNKNOWN_ERROR, 4))
                }))

        return result
    }
}
