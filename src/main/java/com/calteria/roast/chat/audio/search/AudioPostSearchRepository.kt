/*
 * Turns a stream of search events into debounced network searches and publishes the outcome as
 * LiveData of ViewState. Callers push events with postEvent. Each event that survives the 220 ms
 * debounce first clears the results to an empty success, then non-empty queries are run, with
 * switchMap dropping any earlier search still in flight. Each search emits a loading state, then
 * success or error, which is mapped on the main thread into a ViewState. The subscription is added
 * to the given CompositeDisposable, so disposing that ends the searches.
 */
package com.calteria.roast.chat.audio.search

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calteria.roast.api.ApiClient
import com.calteria.roast.api.ApiInterface
import com.calteria.roast.chat.audio.AudioPost
import com.calteria.roast.chat.audio.AudioPostEvent
import com.calteria.roast.common.state.ErrorCode
import com.calteria.roast.common.state.NetworkState
import com.calteria.roast.common.state.ViewState
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class AudioPostSearchRepository(private val mCompositeDisposable: CompositeDisposable) {

    private val mRemoteData: ApiInterface by lazy {
        ApiClient.getInstance().apiInterface
    }

    private val mutableResults = MutableLiveData<ViewState<List<AudioPost>>>()

    val results: LiveData<ViewState<List<AudioPost>>> get() = mutableResults

    private val searchSubject = PublishSubject.create<AudioPostEvent>()

    /**
     * This is a placeholder until init replaces it with the live subscription.
     */
    private var searchDisposable: Disposable = Disposables.disposed()

    init {
        searchDisposable = searchSubject
                .debounce(220, TimeUnit.MILLISECONDS)
                .filter { postEvent ->
                    mutableResults.postValue(ViewState.success(emptyList()))
                    // A null or empty query still clears the list above but starts no request.
                    !postEvent.query.isNullOrEmpty()
                }
                .switchMap { getSearchResultObservable(it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn { error -> NetworkState.error(error) }
                .subscribe({
                    when {
                        it.inProgress -> mutableResults.setValue(ViewState.loading())
                        // This relies on a success state always carrying data.
                        it.isSuccess() -> mutableResults.setValue(ViewState.success(it.data!!))
                        else -> mutableResults.setValue(ViewState.error(it.errorCode))
                    }
                }, { error ->
                    mutableResults.setValue(ViewState.error(ErrorCode.UNKNOWN_ERROR))
                    Log.d("AudioPostSearchResRepo", error.message ?: error.toString())
                })

        mCompositeDisposable.add(searchDisposable)
    }

    fun postEvent(event: AudioPostEvent) = searchSubject.onNext(event)

    /**
     * The query is non-empty here because of the filter in init, so the non-null assertion holds.
     * Request errors become an error state inside this inner stream, so one failed search is
     * reported without erroring the outer chain.
     */
    private fun getSearchResultObservable(postEvent: AudioPostEvent): Observable<NetworkState<List<AudioPost>>> {
        return mRemoteData.searchAudio(
                postEvent.languages,
                postEvent.familyFilter,
                postEvent.featured,
                postEvent.limit,
                postEvent.query!!
        )
            .map { audioPosts -> NetworkState.success(audioPosts) }
                .onErrorReturn { error ->
                    NetworkState.error(error)
                }
                .startWith(NetworkState.loading())
    }

}
