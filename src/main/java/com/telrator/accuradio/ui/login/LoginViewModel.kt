/*
 * Signs a user in to the backend with either an email and password or a Facebook account, and
 * publishes the outcome through two LiveData fields the UI can observe. Both login paths call the
 * repository inside the base class's request block and pass the response to loginResponse, which
 * posts either the LoginResponse or a RequestError. The Facebook path starts in the callback's
 * onSuccess, which asks the Graph API for the user's id and email and then calls facebookLogin
 * with them. showSpinner, inherited from the base class, is turned on when a Facebook result
 * arrives and off once a response or error is handled.
 */
package com.telrator.accuradio.ui.login

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.login.LoginResult
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.telrator.accuradio.enum_.RequestError
import com.telrator.accuradio.model.LoginResponse
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.ui.common.BaseViewModel
import com.telrator.accuradio.utils.Utils
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

class LoginViewModel(private val repository: AccuRadioRepository)
    : BaseViewModel() {

    val loginResponse = MutableLiveData<LoginResponse>()
    val requestError = MutableLiveData<RequestError>()

    fun login(email: String?, password: String?) {
        // Null or blank credentials end the call silently, with no spinner change and no error
        // posted.
        if (email.isNullOrBlank() || password.isNullOrBlank()) return
        request {
            val response = repository.login(Utils.convertToValidEmail(email), password)
            showSpinner.value = false
            loginResponse(response)
        }
    }

    fun facebookLogin(fb_id: String?, fb_email: String?) {
        // Only the id is required; a missing email is sent to the repository as null.
        if (fb_id.isNullOrBlank()) return
        request {
            val response = repository.facebookLogin(fb_id, fb_email)
            showSpinner.value = false
            loginResponse(response)
        }
    }

    /**
     * The response ends in one of three outcomes: an HTTP success whose body status is "ok" posts
     * the body; an HTTP success with any other status, including a null body, logs the body and
     * posts PasswordIncorrect; a non-success HTTP code logs the error body and posts
     * ConnectionError.
     */
    private fun loginResponse(response: Response<LoginResponse>) {
        if(response.isSuccessful){
            if(response.body()?.status == ("ok"))
                loginResponse.value=(response.body())
            else {
                FirebaseCrashlytics.getInstance().log(response.body().toString())
                requestError.value=(RequestError.PasswordIncorrect)
            }
        }else {
            FirebaseCrashlytics.getInstance().log("loginResponse custom catcher:"+response.errorBody())
            requestError.value=(RequestError.ConnectionError)
        }

    }

    /**
     * A new callback object is built on each call; onCancel and onError both post FacebookError
     * and hide the spinner.
     */
    fun facebookLogin(): FacebookCallback<LoginResult> {
        return object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                showSpinner.value = true
                val accessToken = AccessToken.getCurrentAccessToken()
                accessToken!=null&&!accessToken.isExpired
                // Fetch the user's profile fields by user id to log in with the backend
                val request = GraphRequest(
                    accessToken,
                    "/" + accessToken?.userId,
                    null,
                    HttpMethod.GET,
                    GraphRequest.Callback { response: GraphResponse ->
                        val jsonObject: JSONObject? = response.jsonObject
                        var fb_email:String?=null
                        var fb_id: String?
                        try {
                            // getString throws JSONException for an absent key, so the has check
                            // leaves fb_email null instead of aborting the login.
                            if (jsonObject!=null&&jsonObject.has("email"))
                                fb_email = jsonObject.getString("email")
                            fb_id = jsonObject?.getString("id")
                            // A failed profile request has no JSON object: the sign-in fails.
                            if (jsonObject == null) onError(FacebookException(response.error?.errorMessage))
                            // When jsonObject is null, this still runs after onError, but fb_id is
                            // null, so facebookLogin returns at once.
                            facebookLogin(fb_id, fb_email)
                        } catch (e: JSONException) {
                            // A response missing "id" lands here, which hides the spinner but
                            // posts no RequestError.
                            showSpinner.value = false
                            e.printStackTrace()
                        }
                    }
                )
                val parameters = Bundle()
                // The fields parameter selects which profile fields the Graph API returns; only id
                // and email are read above.
                parameters.putString("fields", "id,name,email,gender,birthday")
                request.parameters = parameters
                request.executeAsync()
            }

            override fun onCancel() {
                requestError.value = (RequestError.FacebookError)
                showSpinner.value = false
            }

            override fun onError(exception: FacebookException) {
                requestError.value = (RequestError.FacebookError)
                showSpinner.value = false
            }
        }
    }

}
