/*
 * Fetches the genre list through the repository inside the base request block and clears
 * showSpinner. It then posts the body of a successful HTTP reply to response, or reports
 * ConnectionError for any unsuccessful one.
 */
package com.telrator.accuradio.ui.main_screens.genres

import androidx.lifecycle.MutableLiveData
import com.telrator.accuradio.enum_.RequestError
import com.telrator.accuradio.model.GenreListResponse
import com.telrator.accuradio.repository.AccuRadioRepository
import com.telrator.accuradio.ui.common.BaseViewModel

class GenresViewModel(private val repository: AccuRadioRepository) : BaseViewModel() {

    val response = MutableLiveData<GenreListResponse>()
    val requestError = MutableLiveData<RequestError>()

    fun getGenres() {
        request {

            val result = repository.getGenresList()
            showSpinner.value = false
            if (result.isSuccessful) {
                // The body can be null even on success, and it is posted unchanged.
                response.value = result.body()
            } else {
                requestError.value = RequestError.ConnectionError
            }
        }
    }
}
