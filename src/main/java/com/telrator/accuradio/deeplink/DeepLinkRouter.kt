/*
 * Sends an incoming deep link to the right screen once a user id is stored: it asks
 * DeepLinkViewModel to look up the link, then reacts to whichever LiveData answers first. Errors,
 * offline state and non-brand results open the navigator's default screen, brand results open it
 * with the brand's id and name, and channel results open the player and log an analytics event.
 * Without a stored id it starts the login screen and only recreates itself once login has stored
 * one.
 */
package com.telrator.accuradio.deeplink

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.ViewModel
import com.google.android.gms.analytics.HitBuilders
import com.telrator.accuradio.AccuRadioApplication
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import com.telrator.accuradio.repository.AccuRadioRepositoryImpl
import com.telrator.accuradio.ui.NavigatorActivity
import com.telrator.accuradio.ui.common.BaseActivity
import com.telrator.accuradio.ui.common.ParamEnum
import com.telrator.accuradio.ui.login.LoginActivity

/**
 * Routes an incoming deep link to the player for channel links, to the navigator's Genres tab for
 * brand links, or to the navigator's default screen otherwise.
 */
class DeepLinkRouter : BaseActivity() {

    private val viewModel by lazy {
        // The factory ignores modelClass and always builds a DeepLinkViewModel with its own
        // url-encoded Retrofit client. Being lazy, this happens on first use in onCreate, after
        // the user id check, so no client is built while login is pending.
        ViewModelProviders.of(
            this,
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@DeepLinkRouter)
                    val retrofit = AccuRadioRetrofit.getUrlEncodedRetrofitInstance(sharedPreferences)
                    val repository = AccuRadioRepositoryImpl(retrofit)
                    return DeepLinkViewModel(repository) as T
                }
            }
        ).get(DeepLinkViewModel::class.java)
    }

    var FIRST_ARTIST: String? = null

    var USERID: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FIRST_ARTIST = null
        USERID = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("user_id", null)

        // Without a stored user id the link is not looked up and no observers are registered here;
        // only the login screen is started, and onActivityResult routes the link after it.
        if (USERID == null) {
            val intent = Intent(applicationContext, LoginActivity::class.java)
            startActivityForResult(intent, 0)
            return
        }

        // The lookup starts before the observers below are registered; LiveData gives each new
        // active observer its latest value, so a result set before then is still delivered.
        viewModel.getDeepLinkInformation(intent.data?.toString(), USERID)

        with(viewModel) {
            responseException.observe(this@DeepLinkRouter, Observer {
                // Blank or null error messages are ignored here, so only a real error reroutes to
                // the default screen.
                if (!it.isNullOrBlank()) {
                    defaultOpen()
                }
            })

            response.observe(this@DeepLinkRouter, Observer {
                // Only the category "brand" picks brandOpen; any other category, or a null
                // response, goes to defaultOpen.
                if (it?.category == "brand") brandOpen(it.channel_id, it.name) else defaultOpen()
            })

            isOnline.observe(this@DeepLinkRouter, Observer {
                if (it == false) {
                    defaultOpen()
                }
            })

            channelResponse.observe(this@DeepLinkRouter, Observer {
                // The id comes from the nested _id.oid, the title falls back to an empty string
                // while the second name argument stays nullable, and subobject is read from the
                // current value of the link lookup result.
                openPlayer(
                    it._id?.oid,
                    ParamEnum.home,
                    it.name ?: "",
                    it.name,
                    it.original_id,
                    it.ando,
                    null,
                    false,
                    response.value?.subobject
                )
                val tracker = (application as AccuRadioApplication).defaultTracker
                // The label uses toString on a nullable name, so a missing name is sent as the
                // text "null".
                tracker?.send(
                    HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("player_launch")
                        .setLabel(it.name.toString())
                        .build()
                )
            })
        }
    }

    /** Back from the login screen: routes the link once a user id is stored, else leaves. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request and result codes are ignored; only whether login stored a user id decides.
        // recreate reruns onCreate, which now finds the id and looks up the link.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("user_id", null) != null) recreate() else finish()
    }

    /** Opens the navigator on the Genres tab with the brand's channels. */
    fun brandOpen(param: String, name: String) {
        val intent = Intent(applicationContext, NavigatorActivity::class.java)
        // CLEAR_TOP makes an existing NavigatorActivity in the task come forward with the
        // activities above it removed, instead of stacking a second copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("param", param)
        intent.putExtra("name", name)
        startActivity(intent)
    }

    fun defaultOpen() {
        val intent = Intent(applicationContext, NavigatorActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The fixed value "default" is what separates this route from brandOpen, which puts the
        // brand id under the same "param" key.
        intent.putExtra("param", "default")
        startActivity(intent)
    }
}
