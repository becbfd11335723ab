/*
 * Collects an email address and a problem description and submits them through
 * ReportProblemViewModel, showing an animated progress label on the send button while it waits. A
 * button click passes the email text to validateEmail. The emailLivData observer then either puts
 * an error on the email field or hides the keyboard, starts the timer, disables the button and
 * calls sendReport. Each timeLivData value rewrites the button label with one to three dots. A
 * responseLiveData value stops the timer, restores the button and, on success, shows a toast and
 * closes the screen.
 */
package com.sollavo.v2.activities

import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.models.ReportProblemViewModel
import com.sollavo.v2.presenters.repository.ReportProblemRepository
import com.nobexinc.v2.rc.R

class ReportProblemActivity : TrackableActivity() {

    companion object {
        const val TAG = "REPORT_PROBLEM"
    }

    /**
     * The view model is built directly with a repository that receives this activity, not through
     * a ViewModelProvider, so each activity instance gets a fresh one and its LiveData state is
     * not carried across recreation.
     */
    private val reportModel = ReportProblemViewModel(ReportProblemRepository(this))

    /**
     * The chosen field serves only to supply a window token: the email field if it has focus,
     * otherwise the message field, both in this activity's window.
     */
    private fun hideKeyboard() {
        val view = if (findViewById<TextInputEditText>(R.id.email).isFocused) {
            findViewById<TextInputEditText>(R.id.email)
        } else {
            findViewById<TextInputEditText>(R.id.reportMessage)
        }

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    private fun setupObserver() {
        reportModel.apply {
            emailLivData.observe(this@ReportProblemActivity, Observer {
                // Each validation result maps to one branch: INVALID and EMPTY set different error
                // texts on the email layout and send nothing, while VALID starts the submission.
                when (it) {
                    ReportProblemViewModel.MatchEmailResult.INVALID -> {
                        Logger.logD("$TAG: Email invalid")
                        findViewById<TextInputLayout>(R.id.emailLayout).error =
                            LocaleUtils.getInstance().getString(R.string.email_not_valid)
                    }
                    ReportProblemViewModel.MatchEmailResult.VALID -> {
                        val email = findViewById<TextInputEditText>(R.id.email).text.toString()
                        val reportMessage = findViewById<TextInputEditText>(R.id.reportMessage).text.toString()

                        Logger.logD("$TAG: Email valid. Send report to server")

                        hideKeyboard()

                        // The timer starts before sendReport so the dot animation covers the whole
                        // request, and the disabled button blocks a second submission until
                        // responseLiveData re-enables it.
                        reportModel.startTimer()
                        findViewById<MaterialButton>(R.id.sendButton).apply {
                            text = LocaleUtils.getInstance().getString(R.string.send_report_in_process)
                            isEnabled = false
                        }
                        reportModel.sendReport(email, reportMessage)
                    }
                    ReportProblemViewModel.MatchEmailResult.EMPTY -> {
                        Logger.logD("$TAG: Email Empty")
                        findViewById<TextInputLayout>(R.id.emailLayout).error = LocaleUtils.getInstance().getString(R.string.email_cant_be_empty)
                    }
                    else -> {
                        // Do nothing
                    }
                }
            })
            // Runs for both outcomes: the timer is stopped before the label is reset so later
            // ticks stop rewriting the text. On failure the screen stays open with the user's
            // input intact for a retry.
            responseLiveData.observe(this@ReportProblemActivity, Observer {
                reportModel.stopTimer()
                findViewById<MaterialButton>(R.id.sendButton).apply {
                    isEnabled = true
                    text = LocaleUtils.getInstance().getString(R.string.report_problem)
                }
                if(it){
                    Logger.logD("$TAG: Logs sent")
                    val message = LocaleUtils.getInstance().getString(R.string.reported_error_notification)
                    Toast.makeText(this@ReportProblemActivity, message, Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    Logger.logD("$TAG: Error sending the logs")
                }
            })
            timeLivData.observe(this@ReportProblemActivity, Observer {
                val initialMessage = LocaleUtils.getInstance().getString(R.string.send_report_in_process)
                // Worked example: tick 4 gives 4 % 3 = 1, so two dots; 5 gives three; 3 gives one.
                // The label therefore cycles one, two, three dots, and any other remainder falls
                // to a single dot.
                val point = when(it % 3) {
                    1L -> ".."
                    2L -> "..."
                    else -> "."
                }

                val message =
                    if(LocaleUtils.getInstance().isRtlLocale) "$point $initialMessage"
                    else "$initialMessage $point"

                findViewById<MaterialButton>(R.id.sendButton).text = message
            })
        }
    }

    private fun setupUI() {
        findViewById<TextInputEditText>(R.id.email).apply {
            hint = LocaleUtils.getInstance().getString(R.string.report_email_placeholder)
        }
        findViewById<TextInputEditText>(R.id.reportMessage).apply {
            hint = LocaleUtils.getInstance().getString(R.string.report_description_field)
        }
        // The button text set here is the same idle label that the responseLiveData observer
        // restores after a send.
        findViewById<MaterialButton>(R.id.sendButton).apply {
            text = LocaleUtils.getInstance().getString(R.string.report_problem)
            setOnClickListener {
                Logger.logD("$TAG: Send Report button clicked. Validate email")
                // Only the email is validated before sending; this activity makes no check on the
                // message text, which is read later in the VALID branch.
                reportModel.validateEmail(this@ReportProblemActivity.findViewById<TextInputEditText>(R.id.email).text.toString())
            }
        }
    }

    /**
     * setupUI and setupObserver come after setContentView because both look up views by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_problem)

        setupUI()
        setupObserver()
    }

    /**
     * Returns null, so no RecyclerView is supplied from this screen.
     */
    override fun getScrollView(): RecyclerView? {
        return null
    }
}
