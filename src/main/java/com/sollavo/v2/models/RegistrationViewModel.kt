/*
 * A thin layer between the registration screens and RegistrationRepository. Each action is
 * forwarded to the repository. When the repository returns a result at once, that result is stored
 * in a private MutableLiveData and exposed as read-only LiveData. Registration status, user errors
 * and the picked image are the repository's own LiveData, passed through unchanged. The setters
 * use LiveData.setValue, so every method that writes a value must run on the main thread.
 */
package com.sollavo.v2.models

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.sollavo.v2.presenters.repository.RegistrationRepository

class RegistrationViewModel(private val registrationRepository: RegistrationRepository) {

    private val _skipLiveData = MutableLiveData<Boolean>()
    private val _permissionLiveData = MutableLiveData<Boolean>()
    private val _socialVisibilityLiveData = MutableLiveData<Map<RegistrationRepository.LoginType, Boolean>>()
    private val _validationLiveData = MutableLiveData<Map<RegistrationRepository.ValidationResponse, String>>()
    private val _emailTypeLiveData = MutableLiveData<RegistrationRepository.EmailType>()

    /**
     * This getter reads the repository's LiveData again on every access, so observers follow
     * whatever object the repository returns.
     */
    val registrationLiveData: LiveData<Boolean>
        get() = registrationRepository.getRegistrationLiveData()
    val errorUserLiveData: LiveData<String>
        get() = registrationRepository.errorUserLiveData
    val skipLiveData: LiveData<Boolean>
        get() = _skipLiveData
    val socialVisibilityLiveData: LiveData<Map<RegistrationRepository.LoginType, Boolean>>
        get() = _socialVisibilityLiveData

    val validationLiveData: LiveData<Map<RegistrationRepository.ValidationResponse, String>>
        get() = _validationLiveData

    val emailTypeLiveData: LiveData<RegistrationRepository.EmailType>
        get() = _emailTypeLiveData

    /**
     * This is null whenever the repository has no Google sign-in client.
     */
    val googleIntent :Intent?
        get() = registrationRepository.mGoogleSignInClient?.signInIntent

    val permissionLiveData: LiveData<Boolean>
        get() = _permissionLiveData

    /**
     * The result maps each login type to whether its button should be visible.
     */
    fun checkForButtonsVisibility() {
        _socialVisibilityLiveData.value = registrationRepository.checkForButtonsVisibility()
    }

    fun setupSocialNetworks(context: Context) {
        registrationRepository.setupSocialNetworks(context)
    }

    /**
     * The flag is stored in the repository and also emitted, so repository logic and observers see
     * the same value.
     */
    fun setSkipAvailable(isAvailable: Boolean) {
        registrationRepository.skipAvailalbe = isAvailable
        _skipLiveData.value = isAvailable
    }

    fun handleFacebookClick(activity: Activity) {
        registrationRepository.handleFacebookClick(activity)
    }

    fun handleTwitterClick(activity: Activity) {
        registrationRepository.handleTwitterClick(activity)
    }

    fun makeEmailAuthorization() {
        registrationRepository.makeEmailAuthorization()
    }

    /**
     * The repository turns the five inputs into a map from validation outcome to string. That map
     * replaces the previous value, so observers always get the latest full result.
     */
    fun makeValidation(name: String, seName: String, email: String, password: String, repeatPassword: String) {
        _validationLiveData.value = registrationRepository.makeValidation(name, seName, email, password, repeatPassword)
    }

    fun imageLiveData(): LiveData<Bitmap?> {
        return registrationRepository.imagePathHolder
    }

    fun changeEmailType(newType: RegistrationRepository.EmailType) {
        // The value emitted is the one the repository returns for the new type, which may differ
        // from the type requested.
        _emailTypeLiveData.value = registrationRepository.setEmailLoginTypeChanged(newType)
    }

    fun checkForReadPermission() {
        _permissionLiveData.value = registrationRepository.checkForReadPermission()
    }

    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        // The repository's verdict on the permission request result replaces any earlier
        // permission value.
        _permissionLiveData.value  = registrationRepository.handlePermissionsResult(requestCode, grantResults)
    }

    fun destroy() {
        registrationRepository.destroy()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        registrationRepository.onActivityResult(requestCode, resultCode, data)
    }

}
