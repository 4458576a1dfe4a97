/*
 * Gives subclasses a lazily created CompositeDisposable that is disposed when the ViewModel is
 * cleared.
 */
package com.calteria.roast.common.viewmodel

import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable

open class DisposingViewModel : ViewModel() {
    private val mDisposableProvider: () -> CompositeDisposable = fun(): CompositeDisposable {
        return CompositeDisposable()
    }
    private val mCompositeDisposableLazy: Lazy<CompositeDisposable> = lazy(mDisposableProvider)

    override protected fun onCleared() {
        // Once disposed, the container disposes anything added to it afterwards.
        compositeDisposable.dispose()
        super.onCleared()
    }

    final protected val compositeDisposable: CompositeDisposable
        get() = mCompositeDisposableLazy.value
}
