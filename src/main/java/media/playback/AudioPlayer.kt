/*
 * Plays one audio source through MediaPlayer, which is prepared synchronously at construction, and
 * starts only while audio focus is held. play() requests focus, using an AudioFocusRequest on API
 * 26+ and the listener-based call before that. Focus loss pauses the player and gives focus back,
 * and so does reaching the end of the track. Each real state change is reported to the optional
 * listener, with the report calls posted to the main thread.
 */
package media.playback

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AudioPlayer(context: Context, uri: Uri) : AudioManager.OnAudioFocusChangeListener {
    private val player: MediaPlayer = MediaPlayer()
    private val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Set only on API 26+ while a request is outstanding; abandonAudioFocus clears it.
     */
    private var focusRequest: AudioFocusRequest? = null
    private val audioAttributes: AudioAttributes
    private var state: PlaybackState = PlaybackState.STOPPED
    var listener: PlaybackListener? = null

    /**
     * Runs when the track ends: focus is returned and the state drops to STOPPED.
     */
    private val onPlaybackComplete = fun(mediaPlayer: MediaPlayer) {
        abandonAudioFocus()
        setState(state = PlaybackState.STOPPED)
    }

    init {
        try {
            player.setDataSource(context, uri)
            audioAttributes = AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
            player.setAudioAttributes(audioAttributes)
            player.setOnCompletionListener(onPlaybackComplete)
            // Blocking prepare, so construction waits until the source is ready and any failure
            // propagates out of the constructor.
            player.prepare()
        } catch (e: Exception) {
            // A source that cannot be opened leaves no native player behind.
            player.release()
            throw e
        }
    }

    /**
     * Gives up audio focus and the native player, with its decoder. The player can't play again.
     */
    fun release() {
        abandonAudioFocus()
        player.release()
    }

    fun play() {
        // Locks the same monitor as the @Synchronized abandonAudioFocus, so replacing focusRequest
        // can't interleave with an abandon triggered from a focus callback.
        val res: Int = synchronized(this) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A second play() first drops the earlier request, so only one request is
                // outstanding.
                focusRequest?.let { abandonAudioFocus() }
                focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(this)
                    .setWillPauseWhenDucked(true)
                    .setAudioAttributes(audioAttributes)
                    .build()
                audioManager.requestAudioFocus(focusRequest!!)
            } else {
                audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN)
            }
        }

        // Any result other than GRANTED leaves the player idle and the state unchanged.
        if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            player.start()
            setState(PlaybackState.PLAYING)
        }
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                abandonAudioFocus()
                player.pause()
                setState(PlaybackState.PAUSED)
            }
        }
    }

    @Synchronized
    private fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest!!)
                focusRequest = null
            }
        } else {
            // Before API 26 the listener itself identifies the request, so abandoning needs no
            // stored state.
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(this)
        }
    }

    private fun setState(state: PlaybackState) {
        // Repeated states are dropped, so the listener hears each transition once.
        if (this.state != state) {
            this.state = state

            listener?.let {
                when (state) {
                    PlaybackState.PAUSED -> {
                        it.updateStatus(PlaybackStatus.PLAYING_PAUSED)
                        CoroutineScope(Dispatchers.Main).launch { it.reportPaused() }
                    }
                    PlaybackState.PLAYING -> {
                        it.updateStatus(PlaybackStatus.PLAYING)
                        CoroutineScope(Dispatchers.Main).launch { it.reportPlaying() }
                    }
                    // STOPPED only updates the status; no report call is posted.
                    PlaybackState.STOPPED -> {
                        it.updateStatus(PlaybackStatus.STOPPED)
                    }
                    // STANDBY reuses the PLAYING_PAUSED status but posts reportPlayingPaused
                    // rather than reportPaused.
                    PlaybackState.STANDBY -> {
                        it.updateStatus(PlaybackStatus.PLAYING_PAUSED)
                        CoroutineScope(Dispatchers.Main).launch { it.reportPlayingPaused() }
                    }
                }
            }
        }
    }

}
