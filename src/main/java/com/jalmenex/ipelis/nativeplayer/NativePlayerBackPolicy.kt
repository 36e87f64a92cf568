/*
 * Picks the back-press action, and an open sheet takes priority over the lock.
 */
package com.jalmenex.ipelis.nativeplayer

object NativePlayerBackPolicy {
    enum class Action { CLOSE_SHEET, REMIND_LOCKED, LEAVE }

    fun decide(sheetOpen: Boolean, locked: Boolean): Action = when {
        sheetOpen -> Action.CLOSE_SHEET
        locked -> Action.REMIND_LOCKED
        else -> Action.LEAVE
    }
}
