/*
 * Offers two ways to run work: on the Android main thread, or on a shared background pool.
 * runOnMainThread runs the task inline when the caller is already on the main looper and otherwise
 * posts it to the main Handler. runInBackground submits to a cached pool whose threads come from
 * NamedThreadFactory, named with the "meego-ttnet" prefix.
 */
package com.example.meego_network.ttnet

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

object TaskDispatcher {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = createExecutor("meego-ttnet")

    fun runOnMainThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }

    fun runInBackground(runnable: Runnable) {
        // The cached pool reuses idle threads and creates new ones as needed, so the number of
        // threads is unbounded.
        executor.execute(runnable)
    }

    private fun createExecutor(poolNamePrefix: String): ExecutorService =
            Executors.newCachedThreadPool(createThreadFactory(poolNamePrefix, false))

    private fun createThreadFactory(poolNamePrefix: String, daemon: Boolean): ThreadFactory =
            NamedThreadFactory(poolNamePrefix, daemon)

    private class NamedThreadFactory(
            private val poolNamePrefix: String,
            private val daemon: Boolean
    ) : ThreadFactory {
        private val group: ThreadGroup
        private val threadNumber = AtomicInteger(1)

        init {
            val securityManager = System.getSecurityManager()
            // Uses the security manager's thread group when one is installed, otherwise the group
            // of the thread that builds the factory.
            group = securityManager?.threadGroup ?: Thread.currentThread().threadGroup
        }

        override fun newThread(r: Runnable): Thread {
            // Numbers start at 1 and increase atomically, giving "meego-ttnet-1", "meego-ttnet-2"
            // and so on.
            val name = poolNamePrefix + '-' + threadNumber.getAndIncrement()
            return Thread(group, r, name, 0L).apply { isDaemon = daemon }
        }
    }
}
