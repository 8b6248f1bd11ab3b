/*
 * Implements a small push stream: subscribe adds an Observer to a list and then runs the
 * OnSubscribe source, while dispatchNext and dispatchError push to every registered observer.
 * subscribeOn, observeOn and map each return a new Observable whose source subscribes a
 * LambdaSubscriber here and re-emits downstream. When such a wrapper loses its last observer, its
 * onUnsubscribe hook clears this upstream one.
 */
package com.heytap.nearx.cloudconfig.subscribe

import java.util.concurrent.CopyOnWriteArrayList

class Observable<T> private constructor(
        private val onSubscribe: OnSubscribe<T>,
        private val onUnsubscribe: (() -> Unit)?
) {

    companion object {
        @JvmOverloads
        fun <T> create(
                onSubscribe: OnSubscribe<T>,
                onUnsubscribe: (() -> Unit)? = null
        ): Observable<T> {
            return Observable<T>(onSubscribe, onUnsubscribe)
        }

        /**
         * Null values are dropped, so a null from dispatchNext or a map transformer reaches no
         * observer.
         */
        private fun <T> emit(onNext: ((T) -> Unit)?, value: T) {
            if (value != null) {
                if (onNext != null) {
                    onNext(value)
                }
            }
        }
    }

    private val observers = CopyOnWriteArrayList<Observer<T>>()

    /**
     * Set once by subscribeOn; observeOn and map copy it onto the Observables they return.
     */
    private var scheduler: Scheduler? = null

    fun subscribe(observer: Observer<T>, notify: Boolean = false): Disposable {
        if (!observers.contains(observer)) {
            observers.add(observer)
        }
        val disposable = object : Disposable {
            override fun dispose() {
                synchronized(observers) {
                    if (observers.indexOf(observer) >= 0) {
                        observers.remove(observer)
                    }
                }
                // Emptying the list fires onUnsubscribe, which in a chain clears the upstream
                // Observable.
                if (observers.isEmpty()) {
                    onUnsubscribe?.invoke()
                }

            }

        }

        try {

            // The observer is registered first, so a synchronous dispatchNext from the source
            // reaches it; an exception is sent to every registered observer, not just this one.
            onSubscribe.subscribe(observer)

        } catch (e: Exception) {
            dispatchError(e)
        }

        // with notify, a lambda subscriber drops itself after its first delivery; other observers are dropped at once
        if (notify) {
            // Example: with notify, a LambdaSubscriber runs its callback for the first value, then
            // removes itself, and if no observers remain, onUnsubscribe runs.
            if (observer is LambdaSubscriber<*>) {
                observer.setDisposable(disposable)
            } else {
                disposable.dispose()
            }
        }
        return disposable
    }

    /**
     * notify is false here, so the lambda keeps getting every value until the returned Disposable
     * is disposed.
     */
    fun subscribe(onNext: ((T) -> Unit)): Disposable {
        return subscribe(LambdaSubscriber<T>(onNext, null))
    }

    fun subscribe(onNext: ((T) -> Unit), onError: ((Throwable) -> Unit)?): Disposable {
        return subscribe(LambdaSubscriber<T>(onNext, onError))
    }

    fun subscribeOn(scheduler: Scheduler): Observable<T> {
        // A second call on the same Observable throws.
        if (this.scheduler != null) {
            throw IllegalArgumentException("you already had set target scheduler for subscriber!!")
        }
        this.scheduler = scheduler
        return Observable.create(object : OnSubscribe<T> {
            override fun subscribe(subscriber: ((T) -> Unit)) {
                // Each upstream value is handed to the scheduler's dispatcher and emitted
                // downstream on that thread; upstream errors reach the downstream callback only if
                // it is an ErrorListener.
                this@Observable.subscribe(object : ((T) -> Unit) {
                    override fun invoke(o: T) {
                        this@Observable.scheduler!!.dispatcher.dispatch(object : Runnable {
                            override fun run() {
                                emit(subscriber, o)
                            }
                        })
                    }

                }, ObserveErrorForwarder(subscriber))
            }


        }, {
            this@Observable.dispose()
        })
    }

    fun observeOn(scheduler: Scheduler): Observable<T> {
        val observable = Observable.create(object : OnSubscribe<T> {
            override fun subscribe(subscriber: ((T) -> Unit)) {
                this@Observable.subscribe(object : ((T) -> Unit) {
                    override fun invoke(o: T) {
                        scheduler.dispatcher.dispatch(object : Runnable {
                            override fun run() {
                                emit(subscriber, o)
                            }

                        })
                    }

                }, SchedulerErrorForwarder(subscriber))
            }


        }, {
            this@Observable.dispose()
        })
        if (this.scheduler != null) {
            // This only records the scheduler on the new Observable, so a later subscribeOn on the
            // result throws and map on it carries the scheduler along.
            observable.subscribeOn(this.scheduler!!)
        }
        return observable
    }

    fun <R> map(transformer: (T) -> R): Observable<R> {
        val observable = Observable.create(object : OnSubscribe<R> {
            override fun subscribe(subscriber: ((R) -> Unit)) {
                // The transformer runs on whatever thread delivers the upstream value; an
                // exception it throws propagates out of that delivery call.
                this@Observable.subscribe({ emit(subscriber, transformer.invoke(it)) }, TransformErrorForwarder(subscriber))
            }


        }, {
            this@Observable.dispose()
        })
        if (scheduler != null) {
            observable.subscribeOn(scheduler!!)
        }
        return observable
    }

    fun dispatchError(e: Throwable) {
        observers.forEach { it.onError(e) }
    }

    fun dispatchNext(result: Any): Boolean {
        observers.forEach { emit(it, result as T) }
        return observers.isNotEmpty()
    }

    fun dispose() {
        // In a chain, onUnsubscribe disposes the next upstream Observable in turn.
        observers.clear()
        onUnsubscribe?.invoke()
    }

    private class ObserveErrorForwarder<T>(private val listener: (T) -> Unit) : ((Throwable) -> Unit) {
        override fun invoke(e: Throwable) {
            if (listener is ErrorListener) {
                listener.onError(e)
            }
        }

    }

    private class SchedulerErrorForwarder<T>(private val listener: (T) -> Unit) : ((Throwable) -> Unit) {
        override fun invoke(e: Throwable) {
            if (listener is ErrorListener) {
                listener.onError(e)
            }
        }

    }

    private class TransformErrorForwarder<T>(private val listener: (T) -> Unit) : ((Throwable) -> Unit) {
        override fun invoke(e: Throwable) {
            if (listener is ErrorListener) {
                listener.onError(e)
            }
        }


    }
}
