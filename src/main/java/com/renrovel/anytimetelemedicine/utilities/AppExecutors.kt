package com.renrovel.anytimetelemedicine.utilities

import java.util.concurrent.Executors

/**
 * AppExecutors
 * Provide a threading polyfill
 */

private val IO_EXECUTOR = Executors.newSingleThreadExecutor()

// Executor to use background thread
// This is a very simplified version of Executors.
fun runOnIoThread(f: () -> Unit) {
    // One shared thread, so queued tasks run in submission order and never in parallel.
    IO_EXECUTOR.execute(f)
}
