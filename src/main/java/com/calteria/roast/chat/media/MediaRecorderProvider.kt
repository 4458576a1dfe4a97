/*
 * Records mono AAC voice clips from the microphone, driven by start, stop and cancel events that
 * are handled one at a time on an io thread. A start creates a timestamped file and a running
 * recorder, then posts a stop request. A stop measures the clip in whole seconds and bytes and
 * posts a file request. A cancel, or a stop with nothing recorded, posts a cancel request and
 * deletes the file. recorder and outputFile are set together when a start succeeds, and are
 * cleared once that recording ends.
 */
package com.calteria.roast.chat.media

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.util.Log
import com.calteria.roast.common.util.FileUtils
import com.calteria.roast.common.viewmodel.SingleLiveEvent
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException

/*
* Media recorder provider for recording audio files.
*/
class MediaRecorderProvider(
		private val mContext: Context,
		private val mCompositeDisposable: CompositeDisposable
) {

	private val mMediaRecorderProcessor: PublishProcessor<RecorderEvent> by lazy { PublishProcessor.create<RecorderEvent>() }
	private val recorderStates = SingleLiveEvent<MediaRequest>()
	private var recorder: MediaRecorder? = null
	private var outputFile: File? = null

	init {
		mCompositeDisposable.add(mMediaRecorderProcessor
				.onBackpressureBuffer()
				.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.subscribe({ event ->
					when (event.type) {
						1 -> beginRecording()
						2 -> finishRecording(false)
						else -> finishRecording(true)
					}
				},
				{ e -> Log.d("MediaRecorderProvider", e.message.toString()) }))
	}

	fun getRecorderStates()
            : SingleLiveEvent<MediaRequest> = recorderStates

	fun postEvent(event: RecorderEvent) = mMediaRecorderProcessor.onNext(event)

	/**
	 * This releases without stopping, so a recording in progress is neither reported nor deleted.
	 */
	fun release() {
		mMediaRecorderProcessor.onComplete()
		recorder?.release()
		outputFile = null
		recorder = null
	}

	/*
	 * Private methods.
	 */

	private fun beginRecording() {
        // The file is named by the current time in milliseconds, inside a .nomedia/recording
        // folder of the storage dir.
        val destinationFile = File(FileUtils.getStorageDir(mContext)
                .toString() + "/.nomedia/recording/" + System.currentTimeMillis() + ".aac")
		FileUtils.ensureParentDirectory(destinationFile)
		val mediaRecorder = MediaRecorder()
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
		mediaRecorder.setAudioChannels(1)
		// MediaRecorder needs the output format before the encoder, and the output file before
		// prepare.
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
		mediaRecorder.setAudioSamplingRate(44100)
		// 96000 bits per second is 12000 bytes, so a ten second clip comes to about 120 KB.
		mediaRecorder.setAudioEncodingBitRate(96000)
		mediaRecorder.setOutputFile(destinationFile.toString())
		try {
			mediaRecorder.prepare()
			mediaRecorder.start()
			recorder = mediaRecorder
			outputFile = destinationFile
			recorderStates.postValue(MediaRequest.createStop())
		} catch (e: IOException) {
			// Nothing is posted on failure and recorder is not set here, so with no earlier
			// recorder the next stop ends as cancelled.
			mediaRecorder.release()
			Log.d("MediaRecorderProvider", "Failed to create recorded media file")
		}
	}

	private fun finishRecording(isCancelled: Boolean) {
		// Nothing was recorded when no recording started, or when stop throws because no audio
		// was written yet; such a recording ends as cancelled.
		val recorded = try {
			recorder?.stop()
			recorder != null
		} catch (e: RuntimeException) {
			false
		}
		recorder?.release()
		recorder = null
		when {
			isCancelled || !recorded -> {
				recorderStates.postValue(MediaRequest.createCancel())
				deleteRecording()
			}
			else -> {
				val recording = outputFile!!

				val fileSize = recording.length()
				val retriever = MediaMetadataRetriever()
				retriever.setDataSource(recording.absolutePath)
				val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!
				val timeInMillisec: Long = time.toLong()
				// Seconds are rounded down, so 2999 ms gives 2.
				val duration: Int = (timeInMillisec / 1000).toInt()
				retriever.release()
				recorderStates.postValue(MediaRequest.createFile(MediaRequest.MediaFileInfo(recording, duration, fileSize)))
			}
		}
		// Each recording is finished once, so a later stop cannot send or delete its file again.
		outputFile = null
	}

	private fun deleteRecording(): Boolean {
		// This returns false when no file is tracked, the file is already gone or the delete
		// fails.
		val recording = outputFile ?: return false
		if (recording.exists() && recording.delete()) return true
		return false
	}
}
