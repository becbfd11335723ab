/*
 * Once a profile image upload finishes, this listener registers the user by email through the
 * repository's registration manager. On success it reads the response body as the image URL and
 * takes the remaining fields from the arguments JSON. The registration outcome is then posted to
 * the repository's registration LiveData. A failed upload is only logged and starts no
 * registration.
 */
package com.sollavo.v2.presenters.repository

import com.sollavo.core.clients.RegistrationManager
import com.sollavo.core.requests.FilesUploader
import com.sollavo.core.utils.Logger

import okhttp3.Response

import org.json.JSONObject

class RegistrationRepositoryImageUploadListener(
    private val repository: RegistrationRepository,
    private val arguments: JSONObject
) : FilesUploader.OnResponseListener {

    /**
     * Forwards the registration outcome, which may be null, to the repository's LiveData;
     * postValue lets this run on any thread.
     */
    class RegistrationHandler(private val listener: RegistrationRepositoryImageUploadListener) : RegistrationManager.RegistrationHandler {
        override fun onCompletion(success: Boolean?) {
            listener.repository._registrationLiveData.postValue(success)
        }
    }

    override fun onFailure() {
        Logger.logD("RegistrationRepository: FAILED to uploaded user profile image")
    }

    override fun onSuccess(response: Response) {
        // The whole body text is taken as the image URL; a missing body gives "".
        val imageUrl = response.body()?.string() ?: ""
        // optString yields "" for a missing key, so absent fields reach register as empty strings.
        val action = arguments.optString("accountAction")
        Logger.logD("RegistrationRepository: Image uploaded successfully")
        repository.registrationManager.register(
            "email",
            arguments.optString("email"),
            arguments.optString("token"),
            arguments.optString("first_name"),
            arguments.optString("last_name"),
            imageUrl,
            action,
            RegistrationHandler(this)
        )
    }
}
