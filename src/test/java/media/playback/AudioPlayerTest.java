/*
 * Tests AudioPlayer under Robolectric against a one-second WAV whose length the shadow media
 * player is told. Every listener callback is recorded in order in heard. setUp builds a fresh
 * player and listener for each test, and main-looper idling decides when posted callbacks and
 * playback time advance. The tests cover playing to the end, a source that fails to open, and
 * audio focus being refused or lost.
 */
package media.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
  private final List<String> heard = new ArrayList<>();
  private AudioPlayer player;

  /** Writes a one-second 8 kHz mono WAV and tells Robolectric's player how long it plays. */
  public static Uri soundFile(Context context) throws IOException {
    File file = new File(context.getCacheDir(), "beep.wav");
    // The 44-byte header plus 8000 one-byte samples give one second at 8000 Hz mono.
    ByteBuffer wav = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
    // RIFF size is 36 plus the data bytes. The fmt chunk is 16 bytes: PCM, 1 channel, 8000 Hz,
    // byte rate 8000 (8000 × 1 channel × 1 byte), block align 1, 8 bits.
    wav.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
        .put("data".getBytes()).putInt(8000);
    // 8-bit WAV samples are unsigned around 128, so an amplitude of 100 keeps every sample within
    // 28–228.
    for (int i = 0; i < 8000; i++) wav.put((byte) (128 + 100 * Math.sin(i * 0.35)));
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(wav.array());
    }
    Uri uri = Uri.fromFile(file);
    // The shadow player does not decode the file: MediaInfo sets a 1000 ms duration and no
    // preparation delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
    return uri;
  }

  @Before
  public void setUp() throws IOException {
    player = new AudioPlayer(context, soundFile(context));
    player.setListener(new PlaybackListener() {
      @Override public void updateStatus(PlaybackStatus status) { heard.add(status.name()); }
      @Override public void reportPlaying() { heard.add("reportPlaying"); }
      @Override public void reportPaused() { heard.add("reportPaused"); }
      @Override public void reportPlayingPaused() { heard.add("reportPlayingPaused"); }
    });
  }

  @Test
  public void playsToTheEndAndStops() {
    player.play();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("PLAYING", "reportPlaying"), heard);

    // Advancing one second reaches the 1000 ms duration, so playback completes and STOPPED
    // follows.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(List.of("PLAYING", "reportPlaying", "STOPPED"), heard);
    // Completion must also release audio focus.
    assertNotNull(audio.getLastAbandonedAudioFocusRequest());
  }

  @Test
  public void aSourceThatCannotBeOpenedLeavesNoNativePlayer() {
    List<ShadowMediaPlayer> created = new ArrayList<>();
    // Records each shadow player as it is created, so the one made before the failure can be
    // inspected.
    ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created.add(shadow));
    Uri missing = Uri.fromFile(new File(context.getCacheDir(), "missing.wav"));
    ShadowMediaPlayer.addException(DataSource.toDataSource(context, missing), new IOException("no such file"));

    assertThrows(IOException.class, () -> new AudioPlayer(context, missing));
    // The player whose data source threw must already be released to END.
    assertEquals(ShadowMediaPlayer.State.END, created.get(0).getState());
  }

  @Test
  public void refusedFocusPlaysNothingAndLossPausesOnce() {
    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
    player.play();
    // With focus refused, play starts nothing and reports nothing.
    assertEquals(List.of(), heard);

    audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    player.play();
    player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
    player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    shadowOf(Looper.getMainLooper()).idle();
    // The two focus losses yield a single PLAYING_PAUSED and a single reportPaused.
    assertEquals(List.of("PLAYING", "PLAYING_PAUSED", "reportPlaying", "reportPaused"), heard);
  }
}
