/*
 * Drives the sign-up and log-in screens. makeValidation checks the e-mail form and stores its
 * fields; makeEmailAuthorization then registers them, or first uploads a picked profile image.
 * Social sign-ins go through the Google, Facebook and Twitter clients set up by
 * setupSocialNetworks and end in the same RegistrationManager.register call. Each register call
 * here passes one handler that posts the outcome to the registration LiveData, while social
 * sign-in failures post a message to errorUserLiveData. Activity results must be passed to
 * onActivityResult, which routes them by request code.
 */
package com.sollavo.v2.presenters.repository

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.sollavo.core.clients.RegistrationManager
import com.sollavo.core.requests.FilesUploader
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import com.nobexinc.v2.rc.R

import org.json.JSONObject

import java.io.File
import java.io.FileOutputStream
import java.util.regex.Pattern

/**
 * Registration and log-in: validates the e-mail form, uploads the chosen profile image, and
 * registers the user by e-mail or by a social network through RegistrationManager.
 */
class RegistrationRepository(private val activity: Activity) {

    enum class LoginType {
        GOOGLE, FACEBOOK, TWITTER
    }

    enum class ValidationResponse {
        NAME, SURNAME, EMAIL, PASSWORD, REPEAT_PASSWORD
    }

    enum class EmailType {
        REGISTRATION, LOGIN
    }

    val registrationManager: RegistrationManager = RegistrationManager.getInstance(activity)
    /**
     * Written here only through registrationHandler; read it via getRegistrationLiveData.
     */
    val _registrationLiveData = MutableLiveData<Boolean>()
    private val _errorUserLiveData = MutableLiveData<String>()
    /**
     * Holds the decoded picked image, or null if the file could not be decoded.
     */
    private val _imagePathHolder = MutableLiveData<Bitmap?>()

    val errorUserLiveData: LiveData<String>
        get() = _errorUserLiveData
    val imagePathHolder: LiveData<Bitmap?>
        get() = _imagePathHolder

    var mGoogleSignInClient: GoogleSignInClient? = null
    var skipAvailalbe = false

    private var callbackManager: CallbackManager? = null
    private var twitterAuthClient: TwitterAuthClient? = null
    /**
     * Starts as REGISTRATION; it decides which fields makeValidation checks and whether the action
     * sent is "login" or "register".
     */
    private var emailType = EmailType.REGISTRATION
    private var imagePath: String? = null
    /**
     * Set by the last makeValidation call: the form's fields when it passed, null when it failed.
     */
    private var validatedArguments: JSONObject? = null

    /**
     * postValue lets the result arrive from any thread; observers get it on the main thread.
     */
    private val registrationHandler = RegistrationManager.RegistrationHandler { _registrationLiveData.postValue(it) }

    fun getRegistrationLiveData(): LiveData<Boolean> = _registrationLiveData

    private fun getAccountAction() = if (emailType == EmailType.LOGIN) "login" else "register"

    private fun reportSignInFailed(network: String, reason: String?) {
        Logger.logD("$TAG: $network sign-in failed: $reason")
        // The user sees one generic translated message; the network's own reason only goes to the
        // log.
        _errorUserLiveData.postValue(LocaleUtils.getInstance().getString(R.string.registration_sign_in_failed))
    }

    private fun sendAdditionalImage(arguments: JSONObject) {
        imagePath?.let {
            // The form arguments travel with the upload listener; nothing is sent when no image
            // was picked.
            FilesUploader(FilesUploader.Type.IMAGE, RegistrationRepositoryImageUploadListener(this, arguments)).uploadFile(it)
        }
    }

    /**
     * Copies the picked image into the app's cache, where the uploader can read it as a file.
     */
    private fun saveImage(data: Intent?) {
        val uri = data?.data ?: return
        // A fixed file name, so each pick overwrites the last one.
        val file = File(activity.cacheDir, PROFILE_IMAGE_FILE)
        // If the stream cannot be opened the method returns before imagePath changes, keeping any
        // earlier pick.
        activity.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(file).use { output -> input.copyTo(output) }
        } ?: return
        imagePath = file.absolutePath
        // setValue is used, so this must run on the main thread, as activity results do.
        _imagePathHolder.value = BitmapFactory.decodeFile(file.absolutePath)
    }

    private fun handleGoogleResult(data: Intent?) {
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        // A failed task reports the error; a successful one with no account returns silently.
        if (!task.isSuccessful) {
            reportSignInFailed("Google", task.exception?.message)
            return
        }
        val account = task.result ?: return
        // Missing account fields go as empty strings; the action follows the current emailType.
        registrationManager.register(
            "google",
            account.email ?: "",
            account.idToken ?: "",
            account.givenName ?: "",
            account.familyName ?: "",
            account.photoUrl?.toString() ?: "",
            getAccountAction(),
            registrationHandler
        )
    }

    /**
     * Every social network is offered once its sign-in client is set up.
     */
    fun checkForButtonsVisibility(): Map<LoginType, Boolean> {
        return mapOf(
            LoginType.GOOGLE to (mGoogleSignInClient != null),
            LoginType.FACEBOOK to (callbackManager != null),
            LoginType.TWITTER to (twitterAuthClient != null)
        )
    }

    /**
     * Must run before the buttons are used: until then checkForButtonsVisibility reports false for
     * all three and a Twitter click does nothing.
     */
    fun setupSocialNetworks(context: Context) {
        // Asks for the e-mail so the account result carries it.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
        mGoogleSignInClient = GoogleSignIn.getClient(context, options)
        callbackManager = CallbackManager.Factory.create().also {
            LoginManager.getInstance().registerCallback(it, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    // Only the access token is sent; the name, e-mail and photo fields stay empty.
                    registrationManager.register("facebook", "", result.accessToken.token, "", "", "", getAccountAction(), registrationHandler)
                }

                override fun onCancel() {
                    // A cancel is logged only; the user sees no message.
                    Logger.logD("$TAG: Facebook sign-in cancelled")
                }

                override fun onError(error: FacebookException) {
                    reportSignInFailed("Facebook", error.message)
                }
            })
        }
        twitterAuthClient = TwitterAuthClient()
    }

    fun handleFacebookClick(activity: Activity) {
        // The result comes back through onActivityResult, which hands it to callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("email", "public_profile"))
    }

    fun handleTwitterClick(activity: Activity) {
        twitterAuthClient?.authorize(activity, object : Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) {
                val session = result.data
                // The Twitter user id is sent in the token position and the user name in the
                // first-name position.
                registrationManager.register("twitter", "", session.userId.toString(), session.userName, "", "", getAccountAction(), registrationHandler)
            }

            override fun failure(exception: TwitterException) {
                reportSignInFailed("Twitter", exception.message)
            }
        })
    }

    /**
     * Registers the last validated form; a chosen profile image is uploaded first.
     */
    fun makeEmailAuthorization() {
        // Nothing happens until a makeValidation call has passed.
        val arguments = validatedArguments ?: return
        // Log-in never uploads, even when an image was picked earlier.
        if (imagePath != null && emailType == EmailType.REGISTRATION) {
            sendAdditionalImage(arguments)
        } else {
            registrationManager.register(
                "email",
                arguments.optString("email"),
                arguments.optString("token"),
                arguments.optString("first_name"),
                arguments.optString("last_name"),
                "",
                arguments.optString("accountAction"),
                registrationHandler
            )
        }
    }

    /**
     * Returns the fields that fail with their messages; an empty map means the form is valid. Log-in
     * checks only the e-mail and the password.
     */
    fun makeValidation(name: String, seName: String, email: String, password: String, repeatPassword: String): Map<ValidationResponse, String> {
        // Keeps the fields in checking order, so the first entry is the first failing field of the
        // form.
        val errors = LinkedHashMap<ValidationResponse, String>()
        val locale = LocaleUtils.getInstance()
        if (emailType == EmailType.REGISTRATION) {
            // Trimmed, so a name of only spaces counts as empty.
            if (TextUtils.isEmpty(name.trim())) {
                errors[ValidationResponse.NAME] = locale.getString(R.string.registration_name_empty)
            }
            if (TextUtils.isEmpty(seName.trim())) {
                errors[ValidationResponse.SURNAME] = locale.getString(R.string.registration_surname_empty)
            }
        }
        if (TextUtils.isEmpty(email)) {
            errors[ValidationResponse.EMAIL] = locale.getString(R.string.email_cant_be_empty)
        } else if (!EMAIL_PATTERN.matcher(email).matches()) {
            errors[ValidationResponse.EMAIL] = locale.getString(R.string.email_not_valid)
        }
        if (TextUtils.isEmpty(password)) {
            errors[ValidationResponse.PASSWORD] = locale.getString(R.string.registration_password_empty)
        } else if (emailType == EmailType.REGISTRATION && password != repeatPassword) {
            errors[ValidationResponse.REPEAT_PASSWORD] = locale.getString(R.string.registration_passwords_differ)
        }
        // Each call replaces the stored form, so a failed check also cancels an earlier valid one.
        validatedArguments = if (errors.isEmpty()) {
            JSONObject().apply {
                put("accountAction", getAccountAction())
                put("email", email)
                // The password travels under "token", which makeEmailAuthorization passes on as
                // the token.
                put("token", password)
                put("first_name", name.trim())
                put("last_name", seName.trim())
            }
        } else {
            null
        }
        return errors
    }

    fun setEmailLoginTypeChanged(newType: EmailType): EmailType {
        emailType = newType
        return emailType
    }

    /**
     * True when the images may be read; otherwise the permission is asked for and the answer comes
     * to handlePermissionsResult.
     */
    fun checkForReadPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), READ_PERMISSION_REQUEST)
        return false
    }

    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        // False for another request code or for an empty result, as when the request was
        // cancelled.
        return requestCode == READ_PERMISSION_REQUEST && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
    }

    fun destroy() {
        // Drops the Facebook callback registered in setupSocialNetworks.
        callbackManager?.let { LoginManager.getInstance().unregisterCallback(it) }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // The picked image is kept only on RESULT_OK; a Google result is read whatever the
            // result code, and a failure shows up in its task.
            PICK_IMAGE_REQUEST -> if (resultCode == Activity.RESULT_OK) saveImage(data)
            GOOGLE_SIGN_IN_REQUEST -> handleGoogleResult(data)
            else -> {
                callbackManager?.onActivityResult(requestCode, resultCode, data)
                // Any other code goes to both the Facebook and Twitter clients.
                twitterAuthClient?.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    companion object {
        const val TAG = "RegistrationRepository"
        /**
         * The screen must start the image picker and the Google sign-in with these codes for
         * onActivityResult to route them.
         */
        const val PICK_IMAGE_REQUEST = 153
        const val GOOGLE_SIGN_IN_REQUEST = 154
        const val READ_PERMISSION_REQUEST = 155
        private const val PROFILE_IMAGE_FILE = "profile_image"
        private val EMAIL_PATTERN = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}")
    }
}
