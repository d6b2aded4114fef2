package media.playback

/** The status that an [AudioPlayer] shows to its listener. */
enum class PlaybackStatus {
    STOPPED, PLAYING, PLAYING_PAUSED
}
