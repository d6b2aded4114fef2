package media.playback

/** Hears an [AudioPlayer]: each status as it changes, and on the main thread, each report. */
interface PlaybackListener {
    fun updateStatus(status: PlaybackStatus)
    fun reportPlaying()
    fun reportPaused()
    fun reportPlayingPaused()
}
