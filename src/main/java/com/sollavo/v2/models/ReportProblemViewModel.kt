/*
 * Backs a problem-report screen. It checks an email into a three-state result, forwards reports to
 * the repository and runs a counter. startTimer posts the counter every 500 ms from the timer
 * thread, and stopTimer cancels the timer. Responses come straight from the repository's LiveData.
 */
package com.sollavo.v2.models

import android.text.TextUtils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.sollavo.v2.presenters.repository.ReportProblemRepository

import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

class ReportProblemViewModel(private val reportRepository : ReportProblemRepository) {

    private val _emailLiveData = MutableLiveData<MatchEmailResult>()
    private val _timeLiveData = MutableLiveData<Long>()

    private lateinit var timer: Timer
    /**
     * This counter is never reset by startTimer or stopTimer, so a restart continues from the last
     * count.
     */
    private var timerCount = 0L

    enum class MatchEmailResult {
        VALID, INVALID, EMPTY
    }
   val emailLivData: LiveData<MatchEmailResult>
         get() = _emailLiveData
    val timeLivData: LiveData<Long>
        get() = _timeLiveData
    val responseLiveData get() = reportRepository.responseLiveData

    fun sendReport(email: String, message: String) {
        reportRepository.sendReport(email, message)
    }

    fun startTimer() {
        timer = Timer()
        // With delay 0 and period 500, the value 0 is posted at once, then 1 at 500 ms, 2 at 1000
        // ms, and so on.
        timer.schedule(object : TimerTask() {
            override fun run() {
                // postValue is used because this code runs on the Timer's background thread, where
                // setValue is not allowed.
                _timeLiveData.postValue(timerCount)
                timerCount ++
            }
        }, 0, 500)}

     fun stopTimer() {
        // This check allows stopTimer before any startTimer, since reading an uninitialized
        // lateinit property throws.
        if (this::timer.isInitialized) {
            timer.purge()
            timer.cancel()
        }
    }


    fun validateEmail(email: String) {
        // TextUtils.isEmpty also treats a null string as empty.
        if (TextUtils.isEmpty(email)) {
            _emailLiveData.value = MatchEmailResult.EMPTY
            return
        }
        val pattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}")
        val matcher = pattern.matcher(email)
        if (matcher.matches()) {
            _emailLiveData.value = MatchEmailResult.VALID
        } else {
            _emailLiveData.value = MatchEmailResult.INVALID
        }
    }
}
