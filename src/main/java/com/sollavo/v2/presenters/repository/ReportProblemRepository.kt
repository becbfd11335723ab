/*
 * Collects the device log and sends it, together with the user's email, message and device
 * details, as a problem report through FilesUploader; the outcome is exposed as a Boolean
 * LiveData. sendReport dumps logcat into logs/log.txt and waits until the file is non-empty. After
 * 500 ms it copies that file to serverLogs.log and hands the copy to the uploader. The repository
 * is the uploader's listener, and onSuccess or onFailure deletes both files before posting true or
 * false.
 */
package com.sollavo.v2.presenters.repository

import android.content.Context
import android.os.Build
import android.os.Handler
import android.text.TextUtils

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.requests.FilesUploader
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.Utils
import com.sollavo.v2.common.PreferenceSettings

import io.presage.R

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.Response

class ReportProblemRepository(private val context: Context) : FilesUploader.OnResponseListener {

    /**
     * True after a successful upload, false after an upload failure or when the log cannot be
     * written; postValue allows posting from any thread.
     */
    private val _responseLiveData = MutableLiveData<Boolean>()
    val responseLiveData: LiveData<Boolean> get() = _responseLiveData

    /**
     * Builds the device-detail block appended under the user's message; trimIndent strips the
     * shared indentation, and the first line is the user-id line with no label.
     */
    private fun generateBody(): String {
        val userID = getUserId()
        val wlsPath = AppConfigDataStore.getInstance().appletID
        val appName = context.getString(R.string.app_name)
        val versionName = VERSION_NAME
        val stationName = SollavoDataStore.getInstance().currentStationName
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val androidVersion = Build.VERSION.RELEASE
        val networkType = Utils.getNetworkType()
        val subToken = PreferenceSettings.getInstance().subsToken
        return """
            $userID
            WLS: $wlsPath
            App name: $appName
            Version name: $versionName
            Station name: $stationName
            Manufacturer: $manufacturer
            Model: $model
            Android version: $androidVersion
            Network type: $networkType
            Subscription token: $subToken
            """.trimIndent()
    }

    /**
     * Fills the localized user-id template with clientId, falling back to the fixed text when the
     * client model is null or its id is empty.
     */
    private fun getUserId(): String {
        val clientModel = SollavoDataStore.getInstance().getClientModel(false) ?: return "CANNOT GET USER ID"
        return if (!TextUtils.isEmpty(clientModel.clientId)) {
            String.format(LocaleUtils.getInstance().getString(context, com.nobexinc.v2.rc.R.string.user_id), clientModel.clientId)
        } else {
            "CANNOT GET USER ID"
        }
    }

    /**
     * Copies the file in 1024-byte chunks until read returns 0 or -1, overwriting any earlier
     * serverLogs.log; this copy is the file that gets uploaded.
     */
    @Throws(IOException::class)
    private fun makeACopyOfLogsFile(rootDir: File, finalFile: File): File {
        val inputStream = FileInputStream(finalFile)
        val outputFile = File(rootDir, SERVER_LOGS)
        val outputStream = FileOutputStream(outputFile)
        val buffer = ByteArray(1024)
        var read = inputStream.read(buffer)
        while (read > 0) {
            outputStream.write(buffer, 0, read)
            read = inputStream.read(buffer)
        }
        inputStream.close()
        outputStream.flush()
        outputStream.close()
        return outputFile
    }

    /**
     * Deletes both the dump and its copy, skipping any file or directory that does not exist.
     */
    private fun removeLogFiles() {
        val rootDirectory = File(context.getExternalFilesDir(null), "logs")
        if (rootDirectory.exists()) {
            val logTextFile = File(rootDirectory, "log.txt")
            val serverLogsFile = File(rootDirectory, SERVER_LOGS)
            if (logTextFile.exists()) {
                logTextFile.delete()
            }
            if (serverLogsFile.exists()) {
                serverLogsFile.delete()
            }
        }
    }

    /**
     * Logcat's -d dumps the current buffer and exits, and -f writes it to the given path; exec
     * returns once the process is started, so the file can still be empty afterwards.
     */
    @Throws(IOException::class)
    private fun saveLogToFile(logFile: File) {
        val commands = arrayOf("logcat", "-d", "-f", logFile.absolutePath)
        Runtime.getRuntime().exec(commands)
    }

    override fun onFailure() {
        // Clears the log files first, so a later report starts from fresh files.
        removeLogFiles()
        _responseLiveData.postValue(false)
    }

    override fun onSuccess(response: Response?) {
        removeLogFiles()
        _responseLiveData.postValue(true)
    }

    fun sendReport(email: String, message: String) {
        // Passing this registers the repository for the upload callbacks.
        val filesUploader = FilesUploader(FilesUploader.Type.REPORT, this)
        try {
            val rootDirectory = File(context.getExternalFilesDir(null), "logs")
            if (!rootDirectory.exists()) {
                rootDirectory.mkdirs()
            }
            val logFile = File(rootDirectory, "log.txt")
            logFile.createNewFile()
            // Starts the dump; the loop below spins until logcat has written its first bytes.
            saveLogToFile(logFile)
            // Wait until logcat has written something to the file
            while (logFile.length() == 0L) { }

            // The Handler is bound to the calling thread's Looper, so sendReport must run on a
            // thread that has one; the 500 ms delay lets logcat write more before the copy is
            // made.
            Handler().postDelayed({
                val serverLogFile = makeACopyOfLogsFile(rootDirectory, logFile)
                Logger.logD("REPORT_PROBLEM: Files uploader. Send report")
                filesUploader.sendReport(
                    serverLogFile.absolutePath,
                    email,
                    "$message\n${generateBody()}"
                )
            }, 500L)
        } catch (e: IOException) {
            Logger.logE("REPORTREPOSITORY: Cannot get the local logs")
            // Covers IOException from creating the file or starting logcat, which happens before
            // anything is uploaded.
            _responseLiveData.postValue(false)
        }
    }

    companion object {
        private const val SERVER_LOGS = "serverLogs.log"
        private const val VERSION_NAME = "5.4.15"
    }
}
