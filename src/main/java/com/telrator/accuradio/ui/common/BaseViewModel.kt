/*
 * Base class for view models that run suspend work in viewModelScope and report its progress and
 * outcome through LiveData. request shows the spinner and resets the online flag, then runs the
 * block. An UnknownHostException marks the app offline and runs the optional fallback. Any other
 * Exception is logged to Crashlytics and Logcat, and its message is posted to responseException.
 * The spinner is cleared in every case. getOriginalChannelId is one such request, which stores a
 * successful response body.
 */
package com.telrator.accuradio.ui.common

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.telrator.accuradio.model.OriginalChannelResponse
import com.telrator.accuradio.repository.AccuRadioRepository
import java.net.UnknownHostException
import kotlinx.coroutines.launch

abstract class BaseViewModel : ViewModel() {

  val originalChannelResponse = MutableLiveData<OriginalChannelResponse>()
  private val _isOnline = MutableLiveData(true)
  val isOnline: LiveData<Boolean> get() = _isOnline
  val responseException = MutableLiveData<String?>(null)
  val showSpinner = MutableLiveData(false)

  fun setOnlineTrue() {
    _isOnline.value = true
  }

  /**
   * Runs func with no offline fallback.
   */
  fun request(func: suspend () -> Unit) = request(func, null)

  fun request(
    func: suspend () -> Unit,
    connectionExceptionFun: (suspend () -> Unit)? = null
  ) {

    // LiveData values are assigned directly, so request must be called on the main thread.
    this.showSpinner.value = true

    // Resets a previous offline state, so each new attempt starts as online until it fails again.
    if (_isOnline.value == false) {
      _isOnline.value = true
    }

    viewModelScope.launch {
      try {

        func()

      } catch (e: UnknownHostException) {
        _isOnline.value = false
        connectionExceptionFun?.let { it() }
      } catch (e: Exception) {
        // The class name and message are joined with no separator, and a null message adds the
        // text null.
        val exceptionToLog = this::class.java.name.plus(e.message)
        FirebaseCrashlytics.getInstance().log(exceptionToLog + e.stackTrace.contentToString())
        responseException.value = e.message ?: "something went wrong"
        Log.e(this::class.java.name, e.message ?: "")
      } finally {
        showSpinner.value = false
      }
    }
  }

  fun getOriginalChannelId(repository: AccuRadioRepository,channel_id: String?) {

    // A null or blank id returns before request, so the spinner never shows.
    if (channel_id.isNullOrBlank()) return

    request({
      val response = repository.getOriginalChannelId(channel_id)
      // An unsuccessful response leaves the previous value in place and sets no error.
      if (response.isSuccessful) {
        originalChannelResponse.value = response.body()
      }
    })
  }

}
