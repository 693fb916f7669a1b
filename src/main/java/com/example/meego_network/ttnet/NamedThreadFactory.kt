/*
 * Builds threads for a pool, naming each from the prefix plus a running counter and giving all of
 * them the same thread group and daemon flag.
 */
package com.example.meego_network.ttnet

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * 简易命名 ThreadFactory。
 */
class NamedThreadFactory internal constructor(
    private val poolNamePrefix: String,
    private val daemon: Boolean,
) : ThreadFactory {

    private val threadGroup: ThreadGroup =
        System.getSecurityManager()?.threadGroup ?: Thread.currentThread().threadGroup
    private val threadNumber = AtomicInteger(1)

    override fun newThread(r: Runnable): Thread {
        // The counter starts at 1 and is atomic, so concurrent calls get distinct numbers: prefix
        // "p" yields p-1, then p-2.
        val name = "$poolNamePrefix-${threadNumber.getAndIncrement()}"
        val t = Thread(threadGroup, r, name, 0L)
        t.isDaemon = daemon
        return t
    }
}
