/*
 * Runs a version-check request and publishes its progress as ViewState values through LiveData.
 * checkForUpdate disposes of any request still running, posts loading, then runs the API call on
 * the io scheduler. On the main thread, the response or failure becomes a NetworkState, which is
 * turned into a ViewState success or error. Each subscription is also added to the
 * compositeDisposable inherited from DisposingViewModel.
 */
package com.calteria.roast.about

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calteria.roast.api.ApiClient
import com.calteria.roast.api.ApiInterface
import com.calteria.roast.common.state.NetworkState
import com.calteria.roast.common.state.ViewState
import com.calteria.roast.common.viewmodel.DisposingViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers

class AboutViewModel : DisposingViewModel() {

    /* private data */

    private val mApi: ApiInterface by lazy { ApiClient.getInstance().apiInterface }

    private val updateLiveData: MutableLiveData<ViewState<Int>>
    /**
     * Starts as an already-disposed placeholder, so the first checkForUpdate needs no null check.
     */
    private var updateDisposable: Disposable = Disposables.disposed()

    /* constructors */

    init {
        updateLiveData = MutableLiveData()
    }

    /* getters/setters */

    fun getUpdateState(): LiveData<ViewState<Int>> {
        return updateLiveData
    }

    /* public methods */

    fun checkForUpdate() {
        // Disposing the earlier request means only the latest call can publish, so a late response
        // cannot overwrite a newer loading state.
        if (!updateDisposable.isDisposed) {
            updateDisposable.dispose()
        }

        updateLiveData.value = ViewState.factory.loading()

        // onErrorReturn turns failures into error values, so the subscriber always receives one
        // item and needs no error handler.
        updateDisposable = mApi.checkVersion()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map { NetworkState.factory.success(it) }
                .onErrorReturn { NetworkState.factory.error(it) }
                .subscribe { it ->
                    updateLiveData.value = if (it.isSuccess()) {
                        ViewState.factory.success(it.data)
                    } else {
                        ViewState.factory.error(it.errorCode)
                    }
                }

        compositeDisposable.add(updateDisposable)
    }

}
