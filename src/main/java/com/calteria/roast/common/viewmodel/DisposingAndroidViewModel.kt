/*
 * Gives subclasses one CompositeDisposable that is created on first use and disposed in onCleared
 * before the base cleanup runs.
 */
package com.calteria.roast.common.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import io.reactivex.disposables.CompositeDisposable

open class DisposingAndroidViewModel(application: Application) : AndroidViewModel(application) {
    private val mCompositeDisposableProvider: () -> CompositeDisposable = fun(): CompositeDisposable {
        return CompositeDisposable()
    }
    private val mCompositeDisposableLazy: Lazy<CompositeDisposable> = lazy(mCompositeDisposableProvider)

    override protected fun onCleared() {
        // Reading the getter here creates the container if it was never used, so disposal always
        // has a target.
        compositeDisposable.dispose()
        super.onCleared()
    }

    final protected val compositeDisposable: CompositeDisposable
        get() = mCompositeDisposableLazy.value
}
