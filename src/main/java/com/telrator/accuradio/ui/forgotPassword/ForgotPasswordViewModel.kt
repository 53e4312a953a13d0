/*
 * Sends a password-change email request through the repository and publishes the response body and
 * a success or failure status as LiveData for the activity to observe.
 */
package com.telrator.accuradio.ui.forgotPassword

import androidx.lifecycle.MutableLiveData
import com.telrator.accuradio.enum_.ResponseStatus
import com.telrator.accuradio.model.GeneralResponse
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.ui.common.BaseViewModel
import com.telrator.accuradio.utils.Utils

class ForgotPasswordViewModel(private val repository: AccuRadioRepository): BaseViewModel(){

    val responseStatus = MutableLiveData<ResponseStatus>()
    val responseData = MutableLiveData<GeneralResponse>()

    fun changePasswordEmail(email: String?) {
        // Null or blank input returns before any request, so nothing is posted.
        if (email.isNullOrBlank()) return
        request {
            val response = repository.changePasswordEmail(Utils.convertToValidEmail(email))
            showSpinner.value = false
            if (response.isSuccessful){
                // A successful HTTP reply with a null body stores null in responseData and sets
                // Failure, because the status check then sees null.
                response.body().let {
                    responseData.value = it
                    if (it?.status == "success") responseStatus.value = ResponseStatus.Success
                    else responseStatus.value = ResponseStatus.Failure
                }

            } else responseStatus.value = ResponseStatus.Failure
        }
    }
}
