/*
 * Plays chat audio from events that pass through a buffered processor and are handled one at a
 * time on an io thread. A load stops any active playback, then picks a source: a local recording,
 * a cached file in external or internal storage, or a fresh download into external storage. Each
 * step posts a PlaybackState: loading, playing, progress every 32 ms, then stopped, cancelled or
 * failed. stopPlayback is the one teardown for download, timer and player, and stop, cancel,
 * completion, error and release all share it.
 */
package com.calteria.roast.chat.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calteria.roast.api.DownloadClient
import com.calteria.roast.api.DownloadInterface
import com.calteria.roast.common.state.ErrorCode
import com.calteria.roast.common.util.FileUtils
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

class MediaPlayerProvider(
		private val mContext: Context,
		private val mCompositeDisposable: CompositeDisposable
) : MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private val mRemoteData: DownloadInterface by lazy { DownloadClient.getInstance().downloadInterface }
	private val mMediaPlayerProcessor: PublishProcessor<MediaEvent> by lazy { PublishProcessor.create<MediaEvent>() }
	private var mediaPlayer: MediaPlayer? = null
	/**
	 * This starts false, so until setHasInternet(true) is called, a file missing from both storage
	 * dirs fails with NO_INTERNET instead of being downloaded.
	 */
	private var hasInternet = false
	/**
	 * Both disposables start disposed, so the isDisposed checks in stopPlayback pass over them
	 * before the first timer or download exists.
	 */
	private var progressTimer = Disposables.disposed()
	private var downloadDisposable = Disposables.disposed()
    private val stateData = MutableLiveData<PlaybackState>()

	init {
		mCompositeDisposable.add(mMediaPlayerProcessor
				.onBackpressureBuffer()
				.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.subscribe({ event ->
					when (event.type) {
						1 -> handleEvent(event)
						// Stop and cancel reuse the request code and position of the last
						// delivered state, and with no state yet they only tear down.
						2 -> updateState(stateData.value, false)
						else -> updateState(stateData.value, true)
					}
				},
				{ e -> Log.d("MediaPlayerProvider", e.message.toString()) }))
	}

    fun getState()
            : LiveData<PlaybackState> = stateData

	fun postEvent(event: MediaEvent) = mMediaPlayerProcessor.onNext(event)

	fun setHasInternet(hasInternet: Boolean) {
		this.hasInternet = hasInternet
	}

	fun release() {
		mMediaPlayerProcessor.onComplete()
		stopPlayback()
	}

	/**
	 * stateData.value holds only posts that were already delivered on the main thread, so the
	 * state read here can lag behind the latest post.
	 */
	override fun onCompletion(mediaPlayer: MediaPlayer) {
		stopPlayback()
		stateData.value?.let { state ->
			stateData.postValue(PlaybackState.stoppedAt(state.requestCode, state.position))
		}
	}

	override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
		stopPlayback()
		stateData.value?.let { state ->
			stateData.postValue(PlaybackState.failed(state.requestCode, state.position, ErrorCode.UNKNOWN_ERROR))
		}
		// Returning true marks the error as handled, so the player does not go on to call
		// onCompletion.
		return true
	}

	/*
	 * Private methods.
	 */

	private fun handleEvent(event: MediaEvent) {
        val state = stateData.value
		// A load, play or progress state is closed as stopped first, so observers of the previous
		// message see it end.
		if (state != null && state.isActive()) updateState(state, false)
		// A null source means a download was started or refused, and a finished download calls
		// play itself.
		resolveSource(event)?.apply {
			play(event, this)
		}
	}

	private fun play(event: MediaEvent, source: String) {
        val player = MediaPlayer()
		when {
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> player.setAudioAttributes(AudioAttributes
					.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build())
			else -> player.setAudioStreamType(AudioManager.STREAM_MUSIC)
		}
		player.setOnCompletionListener(this)
		player.setOnErrorListener(this)
		try {
			player.setDataSource(source)
			// prepare blocks until the source is ready and throws on failure instead of reaching
			// onError, so a source that cannot be read fails here.
			player.prepare()
		} catch (e: IOException) {
			player.release()
			stateData.postValue(PlaybackState.failed(event.messageId, event.position, ErrorCode.UNKNOWN_ERROR))
			return
		}
		player.start()
        stateData.postValue(PlaybackState.playing(event.messageId, event.position,
				player.currentPosition, player.duration))
		// The player is stored only after start, so a failed prepare leaves mediaPlayer untouched.
		mediaPlayer = player
		startProgressTimer()
	}

	private fun updateState(state: PlaybackState?, isCancelled: Boolean) {
		stopPlayback()
		state?.let {
			when (isCancelled) {
                true -> stateData.postValue(PlaybackState.cancelled(it.requestCode, it.position))
                else -> stateData.postValue(PlaybackState.stoppedAt(it.requestCode, it.position))
			}
		}
	}

	private fun stopPlayback() {
		if (!downloadDisposable.isDisposed) downloadDisposable.dispose()
		if (!progressTimer.isDisposed) progressTimer.dispose()
		if (mediaPlayer?.isPlaying == true) mediaPlayer!!.stop()
		mediaPlayer?.release()
        mediaPlayer = null
	}

	private fun startProgressTimer() {
		// Every 32 ms, about 30 updates a second, the current request ids are resent with the
		// player's position. Both values become 0 once the player is gone. A tick that reads the
		// player while another thread releases it ends the timer.
		progressTimer = Observable.interval(32, TimeUnit.MILLISECONDS).subscribe({ stateData.value?.apply {
			stateData.postValue(PlaybackState.progressing(requestCode, position,
					mediaPlayer?.currentPosition ?: 0, mediaPlayer?.duration ?: 0))
			}
		}, { e -> Log.d("MediaPlayerProvider", e.message.toString()) })
		mCompositeDisposable.add(progressTimer)
	}

	private fun resolveSource(event: MediaEvent): String? {
		if (event.hasLocalFile()) {
			// hasLocalFile has already checked the path, and a recording missing from disk falls
			// through to the url lookup.
			val recording = File(event.filePath!!)
			if (recording.exists()) return recording.toString()
		}
        val url = event.url!!
        val name = FileUtils.getFileName(url)
        val externalFile = File("${FileUtils.getStorageDir(mContext)}/.nomedia/audio/$name")
        val internalFile = File("${mContext.filesDir}/.nomedia/audio/$name")
		// External storage wins over internal storage, and only a file absent from both is
		// downloaded, always into external storage.
		when {
			externalFile.exists() -> return externalFile.toString()
			!internalFile.exists() -> downloadAndPlay(event, externalFile)
			else -> return internalFile.toString()
		}
		return null
	}

	private fun downloadAndPlay(event: MediaEvent, to: File) {
        // Loading is posted even without internet, and a failed state follows it at once.
        stateData.postValue(PlaybackState.loading(event.messageId, event.position))
		when {
			hasInternet -> {
				downloadDisposable = mRemoteData
						.downloadFileRx(event.url!!)
						.map { response -> FileUtils.copyStreamToFile(response.byteStream(), to) }
						.doOnError {
							// A partial file is removed, so a later load does not find it in
							// external storage and play it.
							if (to.exists()) to.delete()
						}
						.subscribeOn(Schedulers.io())
						.observeOn(Schedulers.io())
						.subscribe({ file ->
							when {
								// In this case play runs on the download thread instead of the
								// event thread.
								file != null -> play(event, file.toString())
                                else -> stateData.postValue(PlaybackState.failed(
										event.messageId,
										event.position,
										ErrorCode.REQUEST_FAILED))
							}
						},
						{ e ->
							Log.d("MediaPlayerProvider", e.message.toString())
							stateData.postValue(PlaybackState.failed(event.messageId, event.position, ErrorCode.REQUEST_FAILED))
						})
				// This is kept so that stopPlayback can dispose a download that is still running
				// when playback is stopped, cancelled or replaced by a new load.
				mCompositeDisposable.add(downloadDisposable)
			}
			else -> stateData.postValue(PlaybackState.failed(
					event.messageId,
					event.position,
					ErrorCode.NO_INTERNET))
		}
	}
}
