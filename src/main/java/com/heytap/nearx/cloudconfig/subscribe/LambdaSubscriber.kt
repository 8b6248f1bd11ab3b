/*
 * Turns an onNext callback and an optional onError callback into an Observer that removes itself
 * after its first value or error.
 */
package com.heytap.nearx.cloudconfig.subscribe

class LambdaSubscriber<T>(private val onNext: ((T) -> Unit), private val onError: ((Throwable) -> Unit)?) : Observer<T> {
    /**
     * Stays null unless set, and while null nothing is disposed.
     */
    private var disposable: Disposable? = null
    fun setDisposable(disposable: Disposable) {
        this.disposable = disposable
    }

    override fun onError(e: Throwable) {
       onError?.invoke(e)
        disposable?.dispose()
    }

    fun onNext(o: T) {
        onNext.invoke(o)
        disposable?.dispose()
    }

    override fun invoke(value: T) {
        onNext(value)
    }
}
