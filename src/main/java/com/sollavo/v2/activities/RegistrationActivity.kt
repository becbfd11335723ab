package com.sollavo.v2.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.models.RegistrationViewModel
import com.sollavo.v2.presenters.repository.RegistrationRepository
import com.nobexinc.v2.rc.R

/**
 * Registration and log-in screen. Answers RESULT_OK once the user is registered; skip, when
 * allowed, closes it without registering.
 */
class RegistrationActivity : TrackableActivity() {

    companion object {
        const val TAG = "REGISTRATION"
        const val SKIP_AVAILABLE_KEY = "com.sollavo.activities.registration.SKIP_AVAILABLE"
    }

    private lateinit var registrationModel: RegistrationViewModel

    private fun text(id: Int) = findViewById<TextInputEditText>(id).text.toString()

    private fun setRegistrationFieldsVisibility(visibility: Int) {
        findViewById<View>(R.id.nameLayout).visibility = visibility
        findViewById<View>(R.id.surnameLayout).visibility = visibility
        findViewById<View>(R.id.repeatPasswordLayout).visibility = visibility
        findViewById<View>(R.id.registrationImage).visibility = visibility
    }

    private fun setSending(sending: Boolean) {
        findViewById<ProgressBar>(R.id.registrationProgress).visibility = if (sending) View.VISIBLE else View.GONE
        findViewById<MaterialButton>(R.id.registerButton).isEnabled = !sending
    }

    private fun setupObservers() {
        registrationModel.apply {
            registrationLiveData.observe(this@RegistrationActivity, Observer {
                setSending(false)
                if (it == true) {
                    Logger.logD("$TAG: User registered")
                    setResult(Activity.RESULT_OK)
                    finish()
                } else {
                    Toast.makeText(this@RegistrationActivity, LocaleUtils.getInstance().getString(R.string.registration_failed), Toast.LENGTH_LONG).show()
                }
            })
            errorUserLiveData.observe(this@RegistrationActivity, Observer {
                Toast.makeText(this@RegistrationActivity, it, Toast.LENGTH_LONG).show()
            })
            skipLiveData.observe(this@RegistrationActivity, Observer {
                findViewById<View>(R.id.skipButton).visibility = if (it) View.VISIBLE else View.GONE
            })
            socialVisibilityLiveData.observe(this@RegistrationActivity, Observer {
                findViewById<View>(R.id.googleButton).visibility = if (it[RegistrationRepository.LoginType.GOOGLE] == true) View.VISIBLE else View.GONE
                findViewById<View>(R.id.facebookButton).visibility = if (it[RegistrationRepository.LoginType.FACEBOOK] == true) View.VISIBLE else View.GONE
                findViewById<View>(R.id.twitterButton).visibility = if (it[RegistrationRepository.LoginType.TWITTER] == true) View.VISIBLE else View.GONE
            })
            // An empty map means every field passed, so the account is sent.
            validationLiveData.observe(this@RegistrationActivity, Observer {
                findViewById<TextInputLayout>(R.id.nameLayout).error = it[RegistrationRepository.ValidationResponse.NAME]
                findViewById<TextInputLayout>(R.id.surnameLayout).error = it[RegistrationRepository.ValidationResponse.SURNAME]
                findViewById<TextInputLayout>(R.id.emailLayout).error = it[RegistrationRepository.ValidationResponse.EMAIL]
                findViewById<TextInputLayout>(R.id.passwordLayout).error = it[RegistrationRepository.ValidationResponse.PASSWORD]
                findViewById<TextInputLayout>(R.id.repeatPasswordLayout).error = it[RegistrationRepository.ValidationResponse.REPEAT_PASSWORD]
                if (it.isEmpty()) {
                    Logger.logD("$TAG: Form valid. Send the account")
                    setSending(true)
                    makeEmailAuthorization()
                }
            })
            emailTypeLiveData.observe(this@RegistrationActivity, Observer {
                val isLogin = it == RegistrationRepository.EmailType.LOGIN
                setRegistrationFieldsVisibility(if (isLogin) View.GONE else View.VISIBLE)
                findViewById<MaterialButton>(R.id.registerButton).text = LocaleUtils.getInstance().getString(
                    if (isLogin) R.string.registration_login else R.string.registration_register)
                findViewById<TextView>(R.id.switchEmailType).text = LocaleUtils.getInstance().getString(
                    if (isLogin) R.string.registration_switch_to_register else R.string.registration_switch_to_login)
            })
            imageLiveData().observe(this@RegistrationActivity, Observer {
                it?.let { bitmap -> findViewById<ImageView>(R.id.registrationImage).setImageBitmap(bitmap) }
            })
            permissionLiveData.observe(this@RegistrationActivity, Observer {
                if (it) {
                    val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    startActivityForResult(pickIntent, RegistrationRepository.PICK_IMAGE_REQUEST)
                }
            })
        }
    }

    private fun setupUI() {
        findViewById<ImageView>(R.id.registrationImage).setOnClickListener {
            registrationModel.checkForReadPermission()
        }
        findViewById<MaterialButton>(R.id.registerButton).setOnClickListener {
            registrationModel.makeValidation(text(R.id.name), text(R.id.surname), text(R.id.email), text(R.id.password), text(R.id.repeatPassword))
        }
        findViewById<TextView>(R.id.switchEmailType).setOnClickListener {
            registrationModel.changeEmailType(
                if (registrationModel.emailTypeLiveData.value == RegistrationRepository.EmailType.LOGIN) RegistrationRepository.EmailType.REGISTRATION
                else RegistrationRepository.EmailType.LOGIN)
        }
        findViewById<View>(R.id.skipButton).setOnClickListener {
            Logger.logD("$TAG: Registration skipped")
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        findViewById<View>(R.id.googleButton).setOnClickListener {
            registrationModel.googleIntent?.let { startActivityForResult(it, RegistrationRepository.GOOGLE_SIGN_IN_REQUEST) }
        }
        findViewById<View>(R.id.facebookButton).setOnClickListener {
            registrationModel.handleFacebookClick(this)
        }
        findViewById<View>(R.id.twitterButton).setOnClickListener {
            registrationModel.handleTwitterClick(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        registrationModel = RegistrationViewModel(RegistrationRepository(this))
        registrationModel.setupSocialNetworks(this)

        setupUI()
        setupObservers()
        registrationModel.setSkipAvailable(intent.getBooleanExtra(SKIP_AVAILABLE_KEY, false))
        registrationModel.checkForButtonsVisibility()
        registrationModel.changeEmailType(RegistrationRepository.EmailType.REGISTRATION)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        registrationModel.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        registrationModel.handlePermissionsResult(requestCode, grantResults)
    }

    override fun onDestroy() {
        registrationModel.destroy()
        super.onDestroy()
    }

    override fun getScrollView(): RecyclerView? {
        return null
    }
}
