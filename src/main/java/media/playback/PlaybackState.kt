package media.playback

/** The state of an [AudioPlayer]. */
enum class PlaybackState {
    STOPPED, PLAYING, PAUSED, STANDBY
}
