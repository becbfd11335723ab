/*
 * Keeps at most one pending carousel switch. Each switchWithDelay cancels the current timer, then,
 * unless isStopped is set, schedules the completion with the given position after the given number
 * of seconds. onCleared cancels any pending switch.
 */
package com.sollavo.v2.models

import androidx.lifecycle.ViewModel

import com.sollavo.core.utils.Logger

import java.util.Timer
import java.util.TimerTask

class SectionHeroViewModel : ViewModel() {

    private var switchTask: TimerTask? = null
    private var switchTimer = Timer()
    var isStopped = false
    private var actualPosition : Int = 0

    fun clear() {
        switchTimer.purge()
        // A cancelled Timer cannot schedule again, which is why switchWithDelay creates a new one.
        switchTimer.cancel()
    }

    override fun onCleared() {
        clear()
    }

    fun switchWithDelay(delay: Int, position : Int, completion: (carouselPosition: Int) -> Unit) {
        clear()
        if (!isStopped) {
            actualPosition = position
            switchTask = object : TimerTask() {
                    override fun run() {
                        // The completion runs on the Timer's background thread, not the main
                        // thread.
                        completion(position)
                    }
            }
            switchTimer = Timer()
            // The delay is in seconds, so 5 becomes 5000 ms.
            switchTimer.schedule(switchTask, delay * 1000L)
        } else {
            Logger.logD("Hero stopped. No need to configure the timer")
        }
    }
}
