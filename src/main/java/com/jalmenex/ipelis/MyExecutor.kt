/*
 * Runs each command synchronously on the calling thread and ignores null commands.
 */
package com.jalmenex.ipelis

import java.util.concurrent.Executor

class MyExecutor : Executor {
    override fun execute(command: Runnable?) {
        command?.run()
    }
}
