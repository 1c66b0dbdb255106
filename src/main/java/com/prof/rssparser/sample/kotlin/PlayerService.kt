/*
 * Plays an article's audio through one reused MediaPlayer while running as a foreground media
 * service with a MediaSessionCompat and a media-style notification. Clients bind through
 * LocalBinder and call playCommand, pausePlayback, resumeCommand or stopPlaybackAndForeground.
 * playCommand picks a source and starts prepareAsync, and onPrepared later starts playback. Player
 * and session events go out as ordered broadcasts on one action string, each with an "action"
 * extra. The isPrepared and paused flags decide whether start, pause and isPlaying may be called.
 * onCreate must run before buildNotification, because the session and notification actions are
 * lateinit and set there.
 */
package com.prof.rssparser.sample.kotlin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.KeyEvent
import androidx.media.session.MediaButtonReceiver
import app.rss.model.Article
import app.news.feed.isFileDownloaded
import app.news.feed.localFileName
import com.relax.d2021y.riversoundsforsleep.R
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import app.news.feed.MainActivity
import java.io.File
import java.io.IOException

/**
 * The service registers itself as the prepared, error and completion listener in playCommand, so
 * those callbacks come back into this class.
 */
class PlayerService : MediaBrowserServiceCompat(), MediaPlayer.OnPreparedListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    lateinit var mSession: MediaSessionCompat
    /**
     * True only from onPrepared until stop, error, completion or destroy. It gates resumeCommand,
     * pausePlayback and isMediaPlayerPlaying, so MediaPlayer is not started, paused or queried
     * while unprepared.
     */
    @JvmField
    var isPrepared = false
    /**
     * When true, onPrepared leaves a freshly prepared track unstarted. resumeCommand is the only
     * place here that sets it back to false.
     */
    var autoStartDisabled = false
    /**
     * MediaSessionCallback.onPlay passes this value to playCommand, where a parameter of the same
     * name shadows it.
     */
    var looping = false
    /**
     * Set by pausePlayback, so the next playCommand resumes the current track instead of loading a
     * new one. It is cleared by that resume, by onError and by stopMediaPlayer.
     */
    var paused = false
    /**
     * startForeground and every notify call use this same id, so each rebuild replaces the single
     * service notification.
     */
    private val NOTIFICATION_ID = 1983
    @JvmField
    var mediaPlayer: MediaPlayer = MediaPlayer()
    val binder = LocalBinder()
    val logTag = "ZDNPLX_MEDIA"
    /**
     * buildNotification reads this for both the session metadata title and the notification title,
     * so it should be set before the notification is rebuilt.
     */
    var currentTitle = ""

    /**
     * These five actions are built once in onCreate. Each wraps a media button PendingIntent, so a
     * tap returns to the service as ACTION_MEDIA_BUTTON in onStartCommand.
     */
    lateinit var mPlayAction: NotificationCompat.Action
    lateinit var mPauseAction: NotificationCompat.Action
    lateinit var mStopAction: NotificationCompat.Action
    lateinit var mNextAction: NotificationCompat.Action
    lateinit var mPrevAction: NotificationCompat.Action

    override fun onCreate() {
        super.onCreate()

        Log.d(logTag, "onCreate")

        // Notification channels exist only from API 26; the id "CHANNEL_1" must match the one
        // buildNotification passes to NotificationCompat.Builder.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
            // Create the NotificationChannel and register it with the system
            val notificationChannel = NotificationChannel(
                "CHANNEL_1",
                "Chanel_Name_1",
                NotificationManager.IMPORTANCE_LOW
            )
            notificationChannel.description = "Chanel_Description_1"
            val notificationManager: NotificationManager =
                getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(notificationChannel)
        }


        // Transport controls and media buttons reach this session and are handled by
        // MediaSessionCallback, as allowed by the flags set next.
        mSession = MediaSessionCompat(this, "MusicService")
        mSession.setCallback(MediaSessionCallback())
        mSession.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS or
                    MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
        )

        // Publish the session token to the browser service
        val token: MediaSessionCompat.Token = mSession.sessionToken
            ?: throw IllegalArgumentException("Session token may not be null")
        // The browser service accepts its token only once, so a second assignment is turned into
        // an explicit error here.
        if (sessionToken != null) {
            throw IllegalStateException("The session token has already been set")
        }
        sessionToken = token


        mPlayAction = NotificationCompat.Action(
            R.drawable.ic_play_arrow_white_24dp,
            "Play",
            MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY)
        )

        mPauseAction = NotificationCompat.Action(
            R.drawable.ic_pause_white_24dp,
            "Pause",
            MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE)
        )

        mStopAction = NotificationCompat.Action(
            R.drawable.ic_stop_white_24dp,
            "Stop",
            MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_STOP)
        )

        mNextAction = NotificationCompat.Action(
            R.drawable.ic_skip_next_white_24dp,
            "Next",
            MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
        )

        mPrevAction = NotificationCompat.Action(
            R.drawable.ic_skip_previous_white_24dp,
            "Previous",
            MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
        )

        // The session starts in STATE_NONE at position 0 and speed 0. It advertises play, pause,
        // stop, next and previous as the controls it accepts.
        val stateBuilder = PlaybackStateCompat.Builder().setState(
            PlaybackStateCompat.STATE_NONE, 0L,
            0f).setActions(PlaybackStateCompat.ACTION_PLAY or
                    PlaybackStateCompat.ACTION_PAUSE or
                    PlaybackStateCompat.ACTION_STOP or
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
            .build()
        mSession.setPlaybackState(stateBuilder)

        Log.d(
            logTag, "onCreate: MusicService creating MediaSession, " +
                    "and MediaNotificationManager"
        )
        }


    /**
     * Browsing clients get an empty list of children, so they can connect but see no items.
     */
    override fun onLoadChildren(
        parentId: String,
        result: Result<List<MediaBrowserCompat.MediaItem>>
    ) {
        result.sendResult(arrayListOf())
    }

    /**
     * Every caller gets the same root "root". clientPackageName and clientUid are not checked.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        return BrowserRoot("root", null)
    }

    override fun onBind(intent: Intent): IBinder? {
        // Every bind gets the LocalBinder, so in-process callers reach this service object
        // directly.
        return binder
    }

    inner class LocalBinder : Binder() {
        /**
         * Gives bound callers the running service instance so they can call its play and pause
         * methods.
         */
        val service get() = this@PlayerService
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(logTag, "onStartCommand")
        // Every start request first promotes the service to the foreground, before a media key is
        // handled.
        startForeground(NOTIFICATION_ID, buildNotification())

        // Forward media button presses to the session
        if (intent != null && Intent.ACTION_MEDIA_BUTTON == intent.action && intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
            // A media key forwarded by MediaButtonReceiver arrives here and is passed to the
            // session, which calls the matching MediaSessionCallback method.
            val keyEvent = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            mSession.controller.dispatchMediaButtonEvent(keyEvent)
        }

        // START_STICKY lets the system recreate the service with a null intent, which is why the
        // intent is null-checked above.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        Log.d(logTag, "onDestroy PlayerService")
        // Free the resources
        isPrepared = false
        mediaPlayer.release()
        mSession.release()
    }


    /**
     * reset returns the player to the idle state and both flags are cleared. Returning true marks
     * the error as handled, so MediaPlayer does not go on to call onCompletion.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        Log.d(logTag, "MediaPlayer onError what=$what extra=$extra")
        isPrepared = false
        paused = false
        mp.reset()

        return true
    }

    override fun onPrepared(player: MediaPlayer) {
        Log.d(logTag, "MediaPlayer onPrepared")
        isPrepared = true
        // Start playing once prepared unless auto start is disabled.
        if (!player.isPlaying) {
            if (!autoStartDisabled) {
                Log.d(logTag, "MediaPlayer onPrepared player.start()")
                player.start()
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Rebuilt after start, so isMediaPlayerPlaying is now true and the notification
                // shows Pause instead of Play.
                notificationManager.notify(NOTIFICATION_ID, buildNotification())
            }
        }
    }

    /** Called when media player is done playing current track.  */
    override fun onCompletion(player: MediaPlayer?) {
        Log.d(logTag, "onCompletion")

        // The media player finished playing the current track.
        player?.stop()
        // The player is now stopped, so pause, resume and isPlaying checks are skipped until a new
        // prepare.
        isPrepared = false

        val intent = Intent("com.rss.player.PLAYER_ACTION_INFORMATION")
        intent.putExtra("action", "PLAYER_ACTION_TRACK_FINISHED")
        // Listeners learn that the track ended through the same ordered broadcast and extra key
        // that broadcastAction uses.
        sendOrderedBroadcast(intent, null)

    }


    /*
     * Resumes playback when paused; otherwise prepares the given article, preferring the
     * downloaded file in dirPath over its media link.
     */
    fun playCommand(
        article: Article?, dirPath: String, looping: Boolean
    ) {
        // The session must be active to receive media buttons and transport controls.
        mSession.isActive = true


        // Check if player is paused, if yes, set player.start()
        if (paused) {
            Log.d(logTag, "playCommand after paused")
            mediaPlayer.start()
            // Playing again: the list shows the VU meter and AdManager.reset offers an ad only while not paused.
            paused = false
        } else {
            // Without a guid or an audio link there is nothing to load, so the foreground state
            // and its notification are dropped here.
            if (article?.guid == null || article.audio == null) {
                stopForeground(true)
            } else {
                var uriLink: String?

                if (isFileDownloaded(dirPath, article.guid!!)) {
                    uriLink = File(dirPath, localFileName(article.guid!!)).absolutePath
                } else {
                    uriLink = article.audio
                }


                val uri = Uri.parse(uriLink)
                Log.d(logTag, "playCommand uriLink =$uri")

                // reset is needed because setDataSource only works on an idle player, and the
                // player may still hold the last track.
                mediaPlayer.reset()

                // Set platform audio stream used for playback
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)

                // Tell the MediaPlayer what URL to buffer and playback
                try {
                    // A failing source is logged and not prepared, as an idle player refuses that,
                    // and the resulting error reaches onError.
                    mediaPlayer.setDataSource(applicationContext, uri)
                } catch (e: IOException) {
                    Log.d(
                        logTag,
                        "initMediaPlayer mMediaPlayer.setDataSource" + e.message
                    )
                    // onError resets the player and clears the flags. The notification is then
                    // refreshed and the method returns without preparing.
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
                    startForeground(NOTIFICATION_ID, buildNotification())
                    return
                }

                // Prepared, error and completion callbacks used to respond to player events.
                mediaPlayer.setOnPreparedListener(this)
                // The error listener also receives failures that happen during the asynchronous
                // prepare.
                mediaPlayer.setOnErrorListener(this)
                mediaPlayer.setOnCompletionListener(this)

                // Starts buffering and returns; we need to wait for the prepared
                // listener before playing.
                mediaPlayer.prepareAsync()

                // Looping is set after prepareAsync; MediaPlayer accepts it while the player is
                // still preparing.
                mediaPlayer.setLooping(looping)

                // Keeps the CPU on while playing.
                mediaPlayer.setWakeMode(
                    applicationContext,
                    PowerManager.PARTIAL_WAKE_LOCK
                )
            }
        }
        startForeground(NOTIFICATION_ID, buildNotification())
    }

    /**
     * Does nothing unless a track is prepared. It also re-enables auto start for the next prepared
     * track.
     */
    fun resumeCommand() {
        // If the player has already been prepared then start playing again
        if (isPrepared) {
            Log.d(logTag, "resumeCommand MediaPlayer")
            mediaPlayer.start()
            startForeground(NOTIFICATION_ID, buildNotification())
            autoStartDisabled = false
        }
    }

    /**
     * Returns false without asking the player when it is unprepared, which buildNotification
     * relies on while choosing Play or Pause.
     */
    fun isMediaPlayerPlaying(): Boolean {
        if (!isPrepared) {
            Log.d(logTag, "isMediaPlayerPlaying isMediaPlayerReady = false ")
            return false
        }
        return mediaPlayer.isPlaying()
    }


    /*------------------------------------------------------------------------------
  --  Build the service notification
  --
  ------------------------------------------------------------------------------*/
    fun buildNotification(): Notification {

        // Create the metadata for the current track
        val metadata = MediaMetadataCompat.Builder()
            .putString(
                MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle
            )
            .putString(
                MediaMetadataCompat.METADATA_KEY_ARTIST, getString(R.string.app_name)
            )
            .build()

        // Set the session's metadata
        mSession.setMetadata(metadata)

        val notificationIntent = Intent(applicationContext, MainActivity::class.java)
        // Tapping the notification opens MainActivity. With request code 0 and
        // FLAG_UPDATE_CURRENT, each rebuild updates the same PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, 0,
            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
        )

        val mediaStyle = MediaStyle()
        mediaStyle.setMediaSession(sessionToken)
        // The indexes follow the order of addAction below: previous is 0, stop is 1, play or pause
        // is 2, next is 3. The compact view therefore shows stop, play/pause and next.
        mediaStyle.setShowActionsInCompactView(1, 2, 3)
        mediaStyle.setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(
            this,
            PlaybackStateCompat.ACTION_STOP
        ))

        // The drawable is looked up by name at run time. The null check on the decoded bitmap
        // below covers the case where no bitmap is produced.
        val placeholderId: Int = resources.getIdentifier(
            "placeholder",
            "drawable",
            packageName
        );

        val builder = NotificationCompat.Builder(applicationContext, "CHANNEL_1")
        // The style is attached only once per builder; setStyle links it back to the builder.
        builder.setStyle(mediaStyle)
        builder.setContentTitle(currentTitle)
        builder.setContentText(getString(R.string.app_name))
        builder.setSmallIcon(R.drawable.ic_stat_play)
        var largeIcon = BitmapFactory.decodeResource(resources, placeholderId)
        // Before API 27 the large icon is scaled down to the notification's maximum size
        if (largeIcon != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            // The compat dimension limits are read through the builder's own context.
            val builderResources = builder.mContext.resources
            val maxWidth = builderResources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width)
            val maxHeight = builderResources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height)
            if (largeIcon.width > maxWidth || largeIcon.height > maxHeight) {
                // The smaller ratio keeps the aspect ratio, and Math.max(1, …) avoids dividing by
                // zero. For example, a 512x256 icon with 128x128 limits gives min(0.25, 0.5) =
                // 0.25, so the icon becomes 128x64.
                val scale = Math.min(
                    maxWidth.toDouble() / Math.max(1, largeIcon.width),
                    maxHeight.toDouble() / Math.max(1, largeIcon.height)
                )
                largeIcon = Bitmap.createScaledBitmap(
                    largeIcon, Math.ceil(largeIcon.width * scale).toInt(),
                    Math.ceil(largeIcon.height * scale).toInt(), true
                )
            }
        }
        builder.setLargeIcon(largeIcon)
        builder.setContentIntent(pendingIntent)
        // Swiping the notification away sends ACTION_STOP, which ends up in
        // MediaSessionCallback.onStop.
        builder.setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(
            this@PlayerService,
            PlaybackStateCompat.ACTION_STOP
        ))
        // High priority only affects devices before API 26; from then on the LOW importance of
        // "CHANNEL_1" applies.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.addAction(mPrevAction)
        builder.addAction(mStopAction)
        // This is the only action that changes between rebuilds, and it depends on whether the
        // player is currently playing.
        builder.addAction(if (isMediaPlayerPlaying()) mPauseAction else mPlayAction)
        builder.addAction(mNextAction)

        return builder.build()
    }

    /**
     * Return to normal state (as a service) but allow the notification to be swiped away.
     */
    fun pausePlayback() {
        // Pause the track in the media player
        if (isPrepared) {
            // Setting paused makes the next playCommand resume this track. stopForeground(false)
            // keeps the refreshed notification but lets the user dismiss it.
            paused = true
            mediaPlayer.pause()

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(NOTIFICATION_ID, buildNotification())
            stopForeground(false)
        }
    }

    /**
     * Handles transport controls from the media session.
     */
    inner class MediaSessionCallback : MediaSessionCompat.Callback() {
        override fun onPlay() {
            Log.d(
                logTag, "MediaSessionCallback onPlay"
            )
            // The empty Article and empty dirPath only resume a paused track. Otherwise the result
            // depends on whether a default Article has a guid and audio link.
            playCommand(Article(), "", looping)
            broadcastAction(this@PlayerService, "PLAYER_ACTION_PLAY")
        }

        override fun onPause() {
            Log.d(
                logTag, "MediaSessionCallback onPause"
            )
            // Pause the current player session.
            pausePlayback()

            broadcastAction(this@PlayerService, "PLAYER_ACTION_PAUSE")
        }

        /**
         * Skipping only sends a broadcast; the receivers choose the next track and call back into
         * the service.
         */
        override fun onSkipToNext() {
            Log.d(
                logTag, "MediaSessionCallback onSkipToNext"
            )
            broadcastAction(this@PlayerService, "PLAYER_ACTION_NEXT")
        }

        override fun onSkipToPrevious() {
            Log.d(
                logTag, "MediaSessionCallback onSkipToPrevious"
            )
            broadcastAction(this@PlayerService, "PLAYER_ACTION_PREVIOUS")
        }

        override fun onStop() {
            Log.d(
                logTag, "MediaSessionCallback onStop"
            )
            // Playback is stopped and the notification removed before listeners are told about the
            // stop.
            stopPlaybackAndForeground()
            broadcastAction(this@PlayerService, "PLAYER_ACTION_STOP")
        }

    }

    /**
     * stop leaves MediaPlayer in the stopped state. Clearing both flags means only a new
     * playCommand, which calls reset, can play again.
     */
    fun stopMediaPlayer() {
        mediaPlayer.stop()
        paused = false
        isPrepared = false
    }

    fun stopPlaybackAndForeground() {
        // Stop the player
        stopMediaPlayer()

        // Leave the foreground state and remove the notification
        stopForeground(true);

    }


    companion object {
        const val DEFAULT_INDEX = 0
        /**
         * Uses the same action string and "action" extra key as onCompletion, so one receiver can
         * handle every player event. An ordered broadcast sent with no permission reaches any
         * registered receiver, one receiver at a time.
         */
        fun broadcastAction(service: PlayerService, action: String) {
            val intent = Intent("com.rss.player.PLAYER_ACTION_INFORMATION")
            intent.putExtra("action", action)
            service.sendOrderedBroadcast(intent, null)
        }
    }

}
