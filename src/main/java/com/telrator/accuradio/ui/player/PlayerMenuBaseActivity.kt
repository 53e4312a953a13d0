/*
 * Builds the player's options menu and handles its actions: toggling the channel favorite, opening
 * the banned songs or banned artists list, closing the player, and choosing a sleep timer.
 * onCreateOptionsMenu creates the song helper, inflates and stores the menu, registers LiveData
 * observers on the shared PlayerViewModel, and then requests the channel's favorite status. Those
 * observers keep isChannelFavorite, the toggle title and the heart tint in step with the view
 * model. Subclasses supply isChannelFavorite and USERID, and may override customMenuSettings,
 * setTimer and cancelTimer, which do nothing here.
 */
package com.telrator.accuradio.ui.player

import android.content.Intent
import android.os.Handler
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.telrator.accuradio.AccuRadioApplication
import com.telrator.accuradio.R
import com.telrator.accuradio.communication.SongStatusHelper
import com.telrator.accuradio.framework.client.AccuRadioRetrofit
import com.telrator.accuradio.model.FavoriteStatusResponse
import com.telrator.accuradio.repository.AccuRadioRepositoryImpl
import com.telrator.accuradio.service.MusicService
import com.telrator.accuradio.ui.bannedContent.BannedContentActivity
import com.telrator.accuradio.ui.common.BaseActivity
import com.telrator.accuradio.ui.common.TimerDialog
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture

abstract class PlayerMenuBaseActivity : BaseActivity(),
    CustomSetting, SleepTimer {

    /**
     * Stays null until onCreateOptionsMenu runs, and setObserverListeners does nothing while it is
     * null.
     */
    var menu: Menu? = null
    /**
     * Not assigned in this class, so a subclass must set it before the close-player item is
     * chosen, or lateinit access throws.
     */
    lateinit var mLocalBroadcastManager: LocalBroadcastManager

    /**
     * Shared by both banned-content launches, so a result cannot tell the songs list from the
     * artists list by request code alone.
     */
    val REQUEST_CODE_CONTENT_ACTIVITY = 100
    var scheduledFuture: ScheduledFuture<*>? = null
    var scheduler: ScheduledExecutorService? = null


    /**
     * Created on first access, and the provider keeps one instance for this activity across
     * configuration changes. The factory ignores modelClass and always builds a PlayerViewModel
     * over a URL-encoded Retrofit client that is configured from the default shared preferences.
     */
    val playerViewModel: PlayerViewModel by lazy {
        ViewModelProviders.of(this,
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    PlayerViewModel(
                        AccuRadioRepositoryImpl(
                            AccuRadioRetrofit.getUrlEncodedRetrofitInstance(
                                PreferenceManager.getDefaultSharedPreferences(this@PlayerMenuBaseActivity)
                            )
                        )
                    ) as T
            }
        ).get(PlayerViewModel::class.java)
    }

    /**
     * When run, ends this activity and removes its task from the recents list.
     */
    val runnable = Runnable {
        finishAndRemoveTask()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Must run before any menu action, because songHelper is lateinit and the favorite, close
        // and sleep-timer paths all read it.
        songHelper = SongStatusHelper(this)
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.player, menu)
        this.menu = menu
        customMenuSettings()
        setObserverListeners()
        // Looked up in the activity layout and called null-safely, because the layout may not
        // contain a back view.
        val backBtn: ImageView? = findViewById(R.id.back)
        backBtn?.setOnClickListener { onBackPressed() }
        // The reply arrives through the favoriteStatusResponse observer that setObserverListeners
        // registered just above.
        checkChannelFavorite()
        return true
    }

    abstract var isChannelFavorite: Boolean

    private lateinit var songHelper: SongStatusHelper

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.favorite, R.id.toggle_favorite -> {
                // While an ad plays, the item returns false and nothing changes.
                if (playerViewModel.isAd()) {
                    false
                } else {
                    setFavorite()
                    true
                }
            }
            R.id.menu_banned_songs -> {
                if (playerViewModel.isAd()) {
                    false
                } else {
                    val intent = Intent(this, BannedContentActivity::class.java)
                    // The "param" extra picks which list the screen shows, and "coid" carries the
                    // current channel id.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    intent.putExtra("param", "songs")
                    intent.putExtra("coid", playerViewModel.channel_id)
                    startActivityForResult(intent, REQUEST_CODE_CONTENT_ACTIVITY)
                    true
                }
            }
            R.id.menu_banned_artists -> {
                if (playerViewModel.isAd()) {
                    false
                } else {
                    val intent = Intent(this, BannedContentActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    intent.putExtra("param", "artists")
                    intent.putExtra("coid", playerViewModel.channel_id)
                    startActivityForResult(intent, REQUEST_CODE_CONTENT_ACTIVITY)
                    true
                }
            }
            R.id.menu_close_player -> {
                // Closing broadcasts a command to local receivers, stops the music service, and
                // cancels both this activity's timer and the application-wide timer.
                mLocalBroadcastManager.sendBroadcast(
                    Intent("com.telrator.accuradio.playercommand.CLOSE_PLAYER")
                )

                stopService(Intent(this, MusicService::class.java))
                cancelTimer()
                (this.application as AccuRadioApplication).cancelTimer()

                // Clear the stored song and channel state shortly after the player is told to close
                Handler().postDelayed({
                    // Clears the stored song state and channel information after 500 ms on the
                    // main looper, and only then finishes the activity.
                    songHelper.run {
                        clear()
                        clearChannelInformation()
                    }

                    finish()
                }, 500)
                true
            }
            R.id.menu_sleep_timer -> {
                sleepTimerView()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    abstract var USERID: String?

    fun sleepTimerView() {
        // Each pair holds a duration in minutes and its label. The -100 entry serves as the cancel
        // choice, because the callback cancels for any value that is not positive.
        val items = listOf(
            Pair(15, "15 mins"),
            Pair(30, "30 mins"),
            Pair(60, "1 hour"),
            Pair(120, "2 hours"),
            Pair(-100, "Cancel timer")
        )

        // Finds the option to highlight. For example, a stored 60 matches index 2. A negative
        // stored value, or one not in the list, leaves -1, so no option is highlighted.
        val sleepTimerValue = songHelper.getSleepTimerValue()
        var checkedItem = -1
        if (sleepTimerValue >= 0) {
            for (i in items.indices) {
                items.getOrNull(i)?.run {
                    if(first == sleepTimerValue){
                        checkedItem = i
                    }
                }
            }
        }

        TimerDialog(layoutInflater, this).create()
            .setTitle(getString(R.string.set_sleep_timer))
            .setButtons(items) {
                // A positive value starts a timer of that many minutes. Anything else cancels both
                // the local timer and the application timer.
                when {
                    (it > 0) -> {
                        setTimer(it)
                    }
                    else -> {
                        cancelTimer()
                        (this.application as AccuRadioApplication).cancelTimer()
                    }
                }
            }
            .setHighlightedButton(checkedItem)
            .show()
    }

    /**
     * Empty hooks for subclasses to override.
     */
    override fun customMenuSettings() {}

    override fun setTimer(time: Int) {}

    override fun cancelTimer() {}


    fun setObserverListeners() {
        // The nullable property is copied into a local so that the null check can smart-cast it
        // inside the observer lambdas.
        val menu = menu
        if (menu != null) {
            val favoriteToggleItem = menu.findItem(R.id.toggle_favorite)

            playerViewModel.favoriteStatusResponse.observe(
                this,
                Observer<FavoriteStatusResponse> { response ->
                    isChannelFavorite = response?.is_favorite ?: false

                    favoriteToggleItem.setTitle(
                        if (response?.is_favorite == true) {
                            getString(R.string.remove_favorite)
                        } else {
                            getString(R.string.add_favorite)
                        }
                    )


                    // Both the title and the tint are updated, so the toggle item and the heart
                    // icon stay consistent. The favorite item is assumed to have an icon.
                    menu.findItem(R.id.favorite).icon.setTint(
                        ContextCompat.getColor(
                            this@PlayerMenuBaseActivity,
                            if (response?.is_favorite == true) {
                                R.color.state_activated
                            } else {
                                R.color.heart_not_active
                            }
                        )
                    )

                }
            )

            // The ban flag is checked only once, here, so a change to it later does not re-enable
            // or disable the items.
            if(songHelper.getBanFlag()){
                menu.findItem(R.id.toggle_favorite)?.isEnabled = false
                menu.findItem(R.id.favorite)?.isEnabled = false
            }

            // Receives the result of addFavorite or removeFavorite. A null result is skipped; true
            // marks the channel added and false marks it removed.
            playerViewModel.isFavorite.observe(this, Observer<Boolean> { result ->
                if (result == null) return@Observer

                val msg: String
                if (result == true) {
                    msg = getString(R.string.favorite_added)
                    isChannelFavorite = true
                    favoriteToggleItem.setTitle(
                        getString(R.string.remove_favorite)
                    )
                    menu.findItem(R.id.favorite).icon.setTint(
                        ContextCompat.getColor(
                            this@PlayerMenuBaseActivity,
                            R.color.state_activated
                        )
                    )
                } else {
                    msg = getString(R.string.favorite_removed)
                    isChannelFavorite = false
                    favoriteToggleItem.setTitle(
                        getString(R.string.add_favorite)
                    )

                    menu.findItem(R.id.favorite).icon.setTint(
                        ContextCompat.getColor(
                            this@PlayerMenuBaseActivity,
                            R.color.heart_not_active
                        )
                    )
                }
                // Tells the user which way the toggle went.
                showAlert(msg)
            })
        }
    }

    private fun setFavorite() {
        // Chooses the action from the cached flag. The flag itself is updated only when the
        // isFavorite observer delivers the server's result.
        if (isChannelFavorite == true) {
            playerViewModel.removeFavorite(USERID, playerViewModel.channel_id)
        } else {
            playerViewModel.addFavorite(USERID, playerViewModel.channel_id)
        }
    }

    fun checkChannelFavorite() {
        // The reply is handled by the favoriteStatusResponse observer, so the menu must already be
        // set up for the UI to update.
        playerViewModel.getFavoriteStatus(USERID, playerViewModel.channel_id)
    }

}
