/*
 * Chooses where stream callbacks run: a main-thread Scheduler posts to the Android main looper,
 * any other hands work to one five-thread pool shared by every Scheduler. getInstance and execute
 * both use that pool.
 */
package com.heytap.nearx.cloudconfig.subscribe

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Scheduler(private val onMain: Boolean = false) {

    companion object {
        private var ioExecutor: ExecutorService = Executors.newFixedThreadPool(5)
        private val ioScheduler: Scheduler = Scheduler(false)
        private val mainScheduler: Scheduler = Scheduler(true)

        @JvmStatic
        fun getInstance(): Scheduler {
            return ioScheduler
        }

        fun execute(task: Runnable) {
            ioExecutor.execute(task)
        }
    }


    /**
     * The Handler is created only when the main dispatcher is first used.
     */
    private val mainDispatcherLazy = lazy {
        MainThreadDispatcher()
    }

    private val mainDispatcher: MainThreadDispatcher
        get() {
            return mainDispatcherLazy.value
        }

    val dispatcher: Dispatcher
        get() = if (onMain) mainDispatcher else ExecutorDispatcher(ioExecutor)


    interface Dispatcher {
        fun dispatch(action: Runnable)
    }

    class ExecutorDispatcher(private val executor: Executor) : Dispatcher {

        override fun dispatch(action: Runnable) {
            executor.execute(action)
        }
    }

    class MainThreadDispatcher : Dispatcher {
        private val handler: Handler = Handler(Looper.getMainLooper())
        override fun dispatch(action: Runnable) {
            // On the main thread the action runs inline and synchronously; otherwise it is queued
            // to run later on the main looper.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action.run()
            } else {
                handler.post { action.run() }
            }
        }
    }


}
