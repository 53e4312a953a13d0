/*
 * Builds a custom-layout playback notification for a track and delivers it as an extra on a local
 * broadcast, posting it directly only when an existing notification's controls change.
 * setNotification resets two flags, fills a RemoteViews from the track and builds the
 * Notification. It then either broadcasts at once or leaves the broadcast to the cover-image
 * callback, so each build is sent once, whichever finishes last. songPaused, skipVisible and
 * connectionError change button visibility on a notification's view and post it under
 * NOTIFICATION_ID, which cancelNotification also uses.
 */
package com.telrator.accuradio.ui.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.telrator.accuradio.utils.HostSetting
import com.telrator.accuradio.R
import com.telrator.accuradio.communication.SongStatusHelper
import com.telrator.accuradio.model.Track
import com.telrator.accuradio.receiver.MediaButtonIntentReceiver
import com.telrator.accuradio.ui.player.PlayerActivity

class NotificationBuilder(private val context: Context) {

    val CHANNEL_NAME = "AccuRadio"
    val TAG = "NotificationBuilder"
    /**
     * One id for every notify and cancel here, so each post replaces the previous playback
     * notification.
     */
    val NOTIFICATION_ID = 101
    var CHANNEL_ID = "201"
    private var songStatusHelper: SongStatusHelper = SongStatusHelper(context)
    /**
     * Last notification built by setNotification, read by sendBroadcast and connectionError; a
     * failed build keeps the earlier value.
     */
    private var notification: Notification? = null
    /**
     * True once the content view's image is final: at once for ads, or in a Glide callback for
     * covers.
     */
    var isPictureReady = false
    /**
     * Set when setNotification finishes before the image, telling the Glide callback to do the
     * broadcast.
     */
    var needSentNotificationFromPicture = false

    fun setNotification(track: Track?) {
        // Both flags are cleared first, so a null track leaves no broadcast pending for an earlier
        // build's cover callback.
        isPictureReady = false
        needSentNotificationFromPicture = false
        if (track == null) {
            return
        }
        try {

            songStatusHelper.setChannelChange(false)
            val intent = Intent(context, PlayerActivity::class.java)
            val pendingIntent = TaskStackBuilder.create(context).run {
                addParentStack(PlayerActivity::class.java)
                addNextIntent(intent)
                // A mutability flag is required for PendingIntents from API 31. Tapping opens
                // PlayerActivity over its parent stack.
                getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE)
            }
            val contentView = buildContentView(track)
            this.notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val notificationChannel =
                    NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
                notificationManager.createNotificationChannel(notificationChannel)
                // The custom view goes in only as the expanded view, which is why later methods
                // check bigContentView first.
                Notification.Builder(context, CHANNEL_ID)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.notification_logo)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setCustomBigContentView(contentView)
                    .build()

            } else {
                // Below API 26 there is no channel: the one-argument constructor, and setContent,
                // which API 21-23 have in place of setCustomContentView.
                Notification.Builder(context)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.notification_logo)
                    .setContent(contentView)
                    .setPriority(Notification.PRIORITY_LOW)
                    .build()
            }
            // If the image is already final (an ad, or a cover Glide delivered straight from cache
            // during the into call), broadcast now; otherwise the flag makes the Glide callback
            // send it. Example: a music track with an uncached cover sets
            // needSentNotificationFromPicture here, and onResourceReady later calls sendBroadcast.
            if (isPictureReady) {
                sendBroadcast()
            } else
                needSentNotificationFromPicture = true

        } catch (e: java.lang.Exception) {
            // A failure before the assignment leaves notification at its previous value.
            // needSentNotificationFromPicture stays false, so the cover callback sends nothing.
            Log.e("NOTIFICATION_BUILDER", "something wrong")
        }


    }


    fun cancelNotification() {
        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(NOTIFICATION_ID)
    }

    fun songPaused(notification: Notification?, isPlaying: Boolean, track: Track? = null) {
        if (notification != null) {
            // The controls change on the notification's own view, which keeps its texts, image
            // and intents.
            val contentView = notification.bigContentView ?: notification.contentView
            // Worked cases: playing a non-ad track shows pause and hides resume; playing with a
            // null track hides both; not playing hides pause and shows resume.
            contentView.setViewVisibility(
                R.id.pausePlayback, when (isPlaying) {
                    true -> if (track?.isAd == false) View.VISIBLE else View.GONE
                    false -> View.GONE
                }
            )
            contentView.setViewVisibility(
                R.id.resumePlayback,
                if (isPlaying) View.GONE else View.VISIBLE
            )

            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            try {
                notificationManager.notify(NOTIFICATION_ID, notification)
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: "")
            }
        }
    }

    fun connectionError() {
        // The placeholder track goes through the normal build first. That notification is then
        // posted with both play controls hidden.
        setNotification(
            Track(
                title = "Connection error",
                track_artist = "Please launch the app"
            )
        )
        // Still null only if no build has ever succeeded. After an earlier success, a failed
        // placeholder build leaves the previous track's notification, which is then posted with
        // its controls hidden.
        val notif = notification ?: return
        (notif.bigContentView ?: notif.contentView).apply {
            setViewVisibility(R.id.pausePlayback, View.GONE)
            setViewVisibility(
                R.id.resumePlayback,
                View.GONE
            )
        }
        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        try {
            notificationManager.notify(NOTIFICATION_ID, notif)
        } catch (e: Exception) {
            Log.e(TAG, e.message ?: "")
        }
    }

    fun skipVisible(notification: Notification?, enableSkipButton: Boolean) {
        // The ad check reads the current song from SongStatusHelper, not the notification, so an
        // ad's skip button stays GONE as buildContentView left it.
        val isAd = songStatusHelper.getSong()?.isAd == true
        if (isAd) return
        if (notification != null) {
            val contentView = notification.bigContentView ?: notification.contentView
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
            // when skipping is disabled.
            contentView.setViewVisibility(
                R.id.skipPlayback,
                if (enableSkipButton) View.VISIBLE else View.INVISIBLE
            )
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            try {
                notificationManager.notify(NOTIFICATION_ID, notification)
            } catch (e: Exception) {
                Log.e(TAG, e.message ?: "")
            }
        }
    }

    /**
     * Creates a fresh RemoteViews on each call, so visibility changes made by songPaused or
     * skipVisible on an older notification do not carry over.
     */
    private fun buildContentView(track: Track): RemoteViews? {
        val contentView = RemoteViews(context.packageName, R.layout.notification_layout)
        // Ads get a fixed logo and no controls, so their image is final at once. Other tracks get
        // text, three wired buttons and an asynchronous cover load.
        when (track.isAd) {
            true -> {
                contentView.setViewVisibility(
                    R.id.pausePlayback,
                    View.GONE
                )
                contentView.setViewVisibility(
                    R.id.resumePlayback,
                    View.GONE
                )
                contentView.setViewVisibility(
                    R.id.skipPlayback,
                    View.GONE
                )
                contentView.setTextViewText(R.id.notificationTitle, "")
                contentView.setTextViewText(R.id.notificationArtist, "Music will resume shortly...")
                contentView.setTextViewText(R.id.channel, songStatusHelper.getCurrentChannel())
                contentView.setImageViewResource(R.id.songImage, R.drawable.accuradio_dark_logo)
                // Marked ready here so setNotification broadcasts immediately; no Glide load
                // starts for ads.
                isPictureReady = true
                // Resume is wired even though it is hidden, because songPaused shows it when
                // playback stops.
                val resumeIntent = Intent(
                    context,
                    MediaButtonIntentReceiver::class.java
                )
                resumeIntent.action =
                    "com.telrator.accuradio.playercommand.RESUME_PLAYBACK"
                // All four PendingIntents share request code 0 and the same receiver but stay
                // distinct because their actions differ. Both branches' RESUME_PLAYBACK intents
                // resolve to one PendingIntent, refreshed by FLAG_UPDATE_CURRENT.
                val playbackResume = PendingIntent.getBroadcast(
                    context,
                    0,
                    resumeIntent,
                    FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE
                )
                contentView.setOnClickPendingIntent(
                    R.id.resumePlayback,
                    playbackResume
                )
            }
            else -> {
                // The load starts before the texts and buttons are set. The bitmap arrives later
                // through the target and is written onto this same view.
                setImage("https://www.music-host.example/static/images/covers155${track.album?.cdcover}",contentView)
                // Skip starts visible for music; skipVisible may hide it later. Pause and resume
                // keep the layout's default visibility until songPaused sets them.
                contentView.setViewVisibility(R.id.skipPlayback, View.VISIBLE)
                val skipIntent = Intent(
                    context,
                    MediaButtonIntentReceiver::class.java
                )
                skipIntent.action =
                    "com.telrator.accuradio.playercommand.SKIP_PLAYBACK"
                val playbackSkip = PendingIntent.getBroadcast(
                    context,
                    0,
                    skipIntent,
                    FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE
                )
                contentView.setOnClickPendingIntent(R.id.skipPlayback, playbackSkip)
                val playbackIntent = Intent(
                    context,
                    MediaButtonIntentReceiver::class.java
                )
                playbackIntent.action =
                    "com.telrator.accuradio.playercommand.RESUME_PLAYBACK"
                val playbackResume = PendingIntent.getBroadcast(
                    context,
                    0,
                    playbackIntent,
                    FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE
                )
                contentView.setOnClickPendingIntent(
                    R.id.resumePlayback,
                    playbackResume
                )
                val playbackStop = Intent(
                    context,
                    MediaButtonIntentReceiver::class.java
                )
                playbackStop.action =
                    "com.telrator.accuradio.playercommand.STOP_PLAYBACK"
                val pendingStopIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    playbackStop,
                    FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE
                )
                // The pause button sends the STOP_PLAYBACK action to the receiver.
                contentView.setOnClickPendingIntent(R.id.pausePlayback, pendingStopIntent)
                contentView.setTextViewText(R.id.notificationTitle, track.title)
                contentView.setTextViewText(R.id.notificationArtist, track.track_artist)
                contentView.setTextViewText(R.id.channel, songStatusHelper.getCurrentChannel())
            }
        }
        return contentView
    }


    /**
     * Loads the resolved URL with a placeholder and an error image. Both callbacks mark the image
     * final and broadcast only if setNotification has already finished.
     */
    private fun setImage(imageUrl: String, contentView: RemoteViews){
        Log.d(TAG, "LoadBlurredImage called: $imageUrl")
        val options = RequestOptions()
            .placeholder(R.drawable.no_image)
        Glide.with(context)
            .load(HostSetting.resolve(imageUrl))
            .centerCrop()
            .apply(options)
            .error(R.drawable.emptyart)
            .into(object : SimpleTarget<Drawable>() {

                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    // The bitmap goes onto the RemoteViews passed in, the same object handed to
                    // the notification builder.
                    val bitmap = (resource as BitmapDrawable).bitmap
                    contentView.setImageViewBitmap(R.id.songImage, bitmap)
                    isPictureReady = true
                    if(needSentNotificationFromPicture)
                        sendBroadcast()
                }

                // A cover that fails to load shows the error image; the notification still goes out.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    contentView.setImageViewResource(R.id.songImage, R.drawable.emptyart)
                    isPictureReady = true
                    if(needSentNotificationFromPicture)
                        sendBroadcast()
                }
            })
    }

    /**
     * Sends the current notification as a Parcelable extra on an in-process LocalBroadcastManager
     * broadcast. It then clears both flags so the same build is not sent twice.
     */
    private fun sendBroadcast() {
        val broadcastManager = LocalBroadcastManager.getInstance(context)
        val broadCastIntent = Intent("com.telrator.accuradio.playercommand.BIG_PIC_NOTIFICATION")
        broadCastIntent.putExtra("notification", notification)
        broadcastManager.sendBroadcast(broadCastIntent)
        isPictureReady = false
        needSentNotificationFromPicture = false
    }

}
