/*
 * Gives the channel code two places to run work: a main-thread handler and a cached pool of
 * non-daemon worker threads named meego-ttnet-N. Both are created once, when the object is first
 * used, and are shared by all callers.
 */
package com.example.meego_network.ttnet

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

/**
 * TTNet 通道使用的统一线程池。
 *
 * - [runOnMainThread]：把任务投递到主线程执行。
 * - [execute]：把任务放到工作线程执行。
 */
object TTNetExecutors {

    @JvmField
    val instance = this

    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    private var executor: ExecutorService =
        createExecutor("meego-ttnet")

    /** 把任务放回主线程执行；如果当前线程已经是主线程则直接执行。 */
    fun runOnMainThread(runnable: Runnable) {
        // On the main thread the task runs inline, right away. From any other thread it is queued
        // behind pending main-looper messages.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }

    /** 把任务放到后台线程池执行。 */
    fun execute(runnable: Runnable) {
        executor.execute(runnable)
    }

    private fun createExecutor(poolNamePrefix: String): ExecutorService {
        // A cached pool creates threads on demand and reuses idle ones, so it puts no upper bound
        // on how many tasks run at once.
        return Executors.newCachedThreadPool(
            createThreadFactory(poolNamePrefix, false)
        )
    }

    private fun createThreadFactory(
        poolNamePrefix: String,
        daemon: Boolean,
    ): ThreadFactory {
        return NamedThreadFactory(poolNamePrefix, daemon)
    }
}
