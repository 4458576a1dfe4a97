/*
 * Keeps one catalog's audio posts in the local database and fills it from the server, so the UI's
 * paged list only ever reads local rows. The boundary callback gets this repo as its Listener.
 * onRequest, like refresh and retryPendingEvent, fetches posts, saves them and reports through
 * refreshState, while loadRemotePosts, started from loadFirstAudioPost, does the same through
 * loadState. Each path has its own loading flag as a guard, so a second call while one is running
 * is dropped. Every subscription also goes into the caller's CompositeDisposable, so clearing it
 * cancels them.
 */
package com.calteria.roast.chat.audio

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.crashlytics.android.Crashlytics
import com.calteria.roast.AppData
import com.calteria.roast.AppDatabase
import com.calteria.roast.api.ApiClient
import com.calteria.roast.api.ApiInterface
import com.calteria.roast.common.state.ErrorCode
import com.calteria.roast.common.state.NetworkState
import com.calteria.roast.common.state.ViewState
import com.calteria.roast.setting.Setting
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers

class AudioPostRepo(context: Context, private val compositeDisposable: CompositeDisposable, private val catalogId: Int) :
		AudioPostBoundaryCallback.Listener {
	/**
	 * Database, API and settings are created only on first use.
	 */
	private val pagedPostsLazy = lazy { createPagedList() }
	private val remoteApiLazy = lazy { ApiClient.getInstance().apiInterface }
	private val localDaoLazy = lazy { AppDatabase.getInstance(context).audioPostDao() }
	private val settingLazy = lazy { AppData.getSetting() }
	/**
	 * Backs refreshState and is set by onRequest. It is null until the first request and again
	 * after refresh.
	 */
	private val localResult = MutableLiveData<ViewState<Any>>()
	/**
	 * Backs loadState for loadRemotePosts. Because it is separate from localResult, a remote load
	 * can run while an onRequest load is in flight.
	 */
	private val remoteResult = MutableLiveData<ViewState<Any>>()
	// failed boundary request, kept so it can be retried
	private var pendingEvent: AudioPostEvent? = null
	private var localDisposable: Disposable = Disposables.disposed()
	private var remoteDisposable: Disposable = Disposables.disposed()

	val pagedPosts: LiveData<PagedList<AudioPost>>
		get() = pagedPostsLazy.value

	val loadState: LiveData<ViewState<Any>>
		get() = remoteResult

	val refreshState: LiveData<ViewState<Any>>
		get() = localResult

	private val setting: Setting
		get() = settingLazy.value

	private val remoteApi: ApiInterface
		get() = remoteApiLazy.value

	private val localDao: AudioPostDao
		get() = localDaoLazy.value

	fun refresh() {
		// Cancel in-flight loads before requesting a fresh first page. A cancelled load never ends
		// its loading state, so both states are cleared with it.
		if (!localDisposable.isDisposed) localDisposable.dispose()
		if (!remoteDisposable.isDisposed) remoteDisposable.dispose()
		localResult.value = null
		remoteResult.value = null
		// The result shows in refreshState, and resetCache makes this first page replace the
		// stored catalog rather than add to it.
		onRequest(AudioPostEvent.factory.create(setting, catalogId, resetCache = true))
	}

	fun retryPendingEvent() {
		pendingEvent?.let { onRequest(it) }
	}

	fun loadFirstAudioPost() {
		// request remote posts relative to the first locally stored post
		val d = localDao.getPost(catalogId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ post ->
			post?.let {
				// Nothing is requested when the catalog has no stored post.
				loadRemotePosts(AudioPostEvent.factory.create(setting, catalogId, after = it.audioId))
			}
		}) { e -> Crashlytics.logException(e) }
		compositeDisposable.add(d)
	}

	fun loadRemotePosts(event: AudioPostEvent) {
		// ignore if it's already loading
		if (remoteResult.value?.isLoading == true) return
		remoteResult.value = ViewState.factory.loading()
		// map and onErrorReturn fold success and failure into one NetworkState, so a failed
		// request arrives as an error item rather than in the error callback.
		remoteDisposable = remoteApi.listAudio(event.languages, event.familyFilter, event.featured, event.group, event.limit, event.before, event.after).map {
			NetworkState.factory.success(it, event.resetCache)
		}.onErrorReturn {
			Crashlytics.log(it.message)
			NetworkState.factory.error(it)
		}.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe({
			if (it.isError()) {
				remoteResult.postValue(ViewState.factory.error(it.errorCode))
			} else {
				// Tag each post with this catalog so the catalog-keyed data source picks it up.
				it.data?.map { audioPost -> audioPost.apply { this.catalogId = this@AudioPostRepo.catalogId } }?.let { posts ->
					if (posts.isNotEmpty()) {
						// Adds to the rows already stored for this catalog; nothing is deleted on
						// this path.
						localDao.savePosts(posts)
					}

				}
				// Success is posted even when no posts came back.
				remoteResult.postValue(ViewState.factory.success())
			}
		}) {
			// Ends the loading state when the stream itself fails, giving the UNKNOWN_ERROR code.
			remoteResult.postValue(ViewState.factory.error(ErrorCode.UNKNOWN_ERROR))
			Crashlytics.logException(it)
		}
		compositeDisposable.add(remoteDisposable)
	}

	override fun onRequest(event: AudioPostEvent) {
		// ignore if it's already loading
		if (localResult.value?.isLoading == true) return
		// Clear the old failure so a retry cannot replay a superseded request.
		pendingEvent = null
		localResult.value = ViewState.factory.loading()
		localDisposable = remoteApi.listAudio(event.languages, event.familyFilter, event.featured, event.group, event.limit, event.before, event.after).map { NetworkState.factory.success(it, event.resetCache) }.onErrorReturn {
			Crashlytics.log(it.message)
			NetworkState.factory.error(it)
		}.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe({
			if (it.isError()) {
				// Keep the failed request for retryPendingEvent.
				pendingEvent = event
				localResult.postValue(ViewState.factory.error(it.errorCode))
			} else {
				// Tag each post with this catalog so the catalog-keyed data source picks it up.
				it.data?.map { audioPost -> audioPost.apply { this.catalogId = this@AudioPostRepo.catalogId } }?.let { posts ->
					if (posts.isNotEmpty()) {
						// A reset replaces the stored catalog with this result; otherwise posts
						// are added to what is already stored.
						if (it.resetCache)
							// For example, a refresh that returns 20 posts deletes every stored
							// post of this catalog and then saves those 20, so the list shows only
							// them.
							localDao.updateCatalog(catalogId, posts)
						else
							localDao.savePosts(posts)
					}

				}
				// Posted even when nothing was saved, so the loading guard is released.
				localResult.postValue(ViewState.factory.success())
			}
		}) {
			pendingEvent = event
			localResult.postValue(ViewState.factory.error(ErrorCode.UNKNOWN_ERROR))
			Crashlytics.logException(it)
		}
		compositeDisposable.add(localDisposable)
	}

	private fun createPagedList(): LiveData<PagedList<AudioPost>> {
		// Initial load of 150 is three pages of 50; without placeholders the list only grows as
		// pages arrive, and the boundary callback asks for more when the end is reached.
		val pageListConfig = PagedList.Config.Builder().setEnablePlaceholders(false).setInitialLoadSizeHint(150).setPageSize(50).setPrefetchDistance(50).build()
		// The data source factory is keyed by catalog, so posts saved under another catalog id
		// never appear in this list.
		return LivePagedListBuilder(localDao.createDataSourceFactory(catalogId), pageListConfig).setBoundaryCallback(AudioPostBoundaryCallback(catalogId, setting, this)).build()
	}

}
