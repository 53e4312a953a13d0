/*
 * Validates a registration form and submits it, reporting every outcome through LiveData rather
 * than return values, except for the Boolean from checkData. checkData runs its checks in a fixed
 * order: email, password, birth year, birth month, then the full date and age. The first failure
 * stores one RegistrationError in validationError and stops. registration does not call checkData;
 * it strips whitespace from the email and then calls the repository inside the base class's
 * request block. Afterwards it turns the spinner off and publishes either the response body or a
 * RequestError.
 */
package com.telrator.accuradio.ui.registration

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.telrator.accuradio.enum_.RegistrationError
import com.telrator.accuradio.enum_.RequestError
import com.telrator.accuradio.model.RegistrationRequest
import com.telrator.accuradio.model.RegistrationResponse
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.ui.common.BaseViewModel
import com.telrator.accuradio.utils.Utils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class RegistrationViewModel(private val repository: AccuRadioRepository): BaseViewModel() {


    val registrationResponse = MutableLiveData<RegistrationResponse>()
    val requestError = MutableLiveData<RequestError>()

    private val _validationError = MutableLiveData<RegistrationError>()
    val validationError: LiveData<RegistrationError> = _validationError

    fun setValidationFlag(data: RegistrationError){
        _validationError.value = data
    }

    fun registration(data: RegistrationRequest) {
        data.email =  Utils.convertToValidEmail(data.email)
        request {
            val response = repository.registration(data)
            showSpinner.value = false
            if (response.isSuccessful) {
                // Only a body whose status is exactly "ok" counts as success; any other status,
                // including a missing body, is reported as PasswordIncorrect.
                if (response.body()?.status == "ok") {
                    registrationResponse.value = response.body()
                } else {
                    requestError.value = RequestError.PasswordIncorrect
                }
            } else {
                requestError.value = RequestError.ConnectionError
            }
        }
    }

    fun checkData(data: RegistrationRequest): Boolean {
        val calendar =  Calendar.getInstance()
        if(!Utils.checkEmail(data.email)){
            setValidationFlag(RegistrationError.email)
            return false
        }
        if(data.password.isNullOrBlank()){
            setValidationFlag(RegistrationError.password)
            return false
        }
        // toIntOrNull gives null for non-numeric text, and null is never in the range, so "abc"
        // fails just as "1900" or next year's number does.
        if(data.birth_year.isNullOrBlank() || (data.birth_year?.toIntOrNull() in 1901..calendar.get(Calendar.YEAR)).not()){
            setValidationFlag(RegistrationError.birthYear)
            return false
        }
        if(data.birth_month.isNullOrBlank() || (data.birth_month == "Month")){
            setValidationFlag(RegistrationError.birthMonth)
            return false
        }
        // The earlier checks already rejected a null year and month, so the two assertions hold;
        // the day is checked only by the parse inside checkDate.
        return checkDate(data.birth_day,data.birth_month!!,data.birth_year!!,calendar.time)
    }

    private fun checkDate(userDay: String?, userMonth: String, userYear: String,date: Date): Boolean {
        // A null day is formatted as the text "null", which then fails to parse and lands in the
        // catch block.
        val dateText = String.format("%s/%s/%s",userDay,userMonth,userYear)
        // SimpleDateFormat is lenient by default, so an overflowing day such as 31/02 rolls into
        // the next month instead of failing.
        val sdf = SimpleDateFormat("dd/MM/yyyy")
        try {
            val birthDate =sdf.parse(dateText)
            // Both instants are truncated to whole days since the epoch (86,400,000 ms per day)
            // before subtracting.
            val diffInDays: Long =  date.time / (1000*60*60*24) - birthDate.time / (1000*60*60*24)
            val diffInYears: Long = diffInDays / 365
            // Years are counted as 365 days: 5,100 days gives 13 and is refused, while a 14th
            // birthday (about 5,113 days) gives 14 and passes; a future date gives a negative
            // count and is refused.
            if(diffInYears <=13){
                setValidationFlag(RegistrationError.birthDay)
                return false
            }
        } catch (e: ParseException) {
            // A day left at "Day", or any date that does not parse, refuses the form.
            e.printStackTrace()
            setValidationFlag(RegistrationError.other)
            return false
        }
        return true
    }

}
