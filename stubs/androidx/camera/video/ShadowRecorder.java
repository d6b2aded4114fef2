// Stand-in for the camera and encoder hardware under CameraX's Recorder: a recording writes the scene named by the camera.scene property as an MP4 of JPEG frames and sends the Start and Finalize events a recorder would.
package androidx.camera.video;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;

import androidx.camera.core.ShadowImageCapture;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.ShadowProcessCameraProvider;
import androidx.core.util.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Recorder.class)
public class ShadowRecorder {
  /** System property holding a Finalize error code that the next recordings end with. */
  public static final String ERROR_PROPERTY = "camera.recordingError";

  @RealObject private Recorder realRecorder;
  private Recording active;
  private PendingRecording pending;
  private long startMillis;
  private long nextId;

  @Implementation
  protected Recording start(PendingRecording pendingRecording) {
    pending = pendingRecording;
    active = Recording.from(pendingRecording, nextId++);
    startMillis = SystemClock.uptimeMillis();
    // Only this Start and one Finalize are sent; CameraX's Recorder also sends Status events while
    // recording, and this stub sends none.
    send(VideoRecordEvent.start(pending.getOutputOptions(), stats(0, 0)));
    return active;
  }

  @Implementation
  protected void stop(Recording recording, int error, Throwable cause) {
    if (recording != active) {
      return;
    }
    active = null;
    long durationMillis = SystemClock.uptimeMillis() - startMillis;
    // Only file outputs work here: the cast fails for the MediaStore and file-descriptor outputs
    // that CameraX's Recorder also accepts.
    File file = ((FileOutputOptions) pending.getOutputOptions()).getFile();
    Bitmap frame = bound() ? ShadowImageCapture.scene() : null;
    if (frame == null) {
      finish(stats(0, 0), VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA, file);
      return;
    }
    try {
      writeMp4(file, frame, durationMillis);
    } catch (IOException e) {
      finish(stats(durationMillis, 0), VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED, file);
      return;
    }
    String told = System.getProperty(ERROR_PROPERTY);
    // The error named in the camera.recordingError property replaces the given one; CameraX's
    // Recorder reads no such property.
    finish(stats(durationMillis, file.length()), told == null ? error : Integer.parseInt(told), file);
  }

  private boolean bound() {
    for (UseCase useCase : ShadowProcessCameraProvider.boundUseCases()) {
      if (useCase instanceof VideoCapture && ((VideoCapture<?>) useCase).getOutput() == realRecorder) {
        return true;
      }
    }
    return false;
  }

  private RecordingStats stats(long durationMillis, long bytes) {
    // No audio is recorded: an audio-enabled recording reports a silenced source and the file has
    // no audio track, where CameraX's Recorder captures sound.
    int audio = pending.isAudioEnabled() ? AudioStats.AUDIO_STATE_SOURCE_SILENCED : AudioStats.AUDIO_STATE_DISABLED;
    return RecordingStats.of(durationMillis * 1_000_000L, bytes,
        AudioStats.of(audio, null, AudioStats.AUDIO_AMPLITUDE_NONE, 0));
  }

  private void finish(RecordingStats stats, int error, File file) {
    OutputResults results = OutputResults.of(file.exists() ? Uri.fromFile(file) : Uri.EMPTY);
    send(error == VideoRecordEvent.Finalize.ERROR_NONE
        ? VideoRecordEvent.finalize(pending.getOutputOptions(), stats, results)
        : VideoRecordEvent.finalizeWithError(pending.getOutputOptions(), stats, results, error, null));
  }

  private void send(VideoRecordEvent event) {
    Executor executor = pending.getListenerExecutor();
    Consumer<VideoRecordEvent> listener = pending.getEventListener();
    executor.execute(() -> listener.accept(event));
  }

  /** One JPEG frame of the scene a second (at least one), in an MP4 video track. */
  private static void writeMp4(File file, Bitmap frame, long durationMillis) throws IOException {
    ByteArrayOutputStream jpegBytes = new ByteArrayOutputStream();
    frame.compress(Bitmap.CompressFormat.JPEG, 80, jpegBytes);
    byte[] jpeg = jpegBytes.toByteArray();
    // Where CameraX's Recorder writes an encoded video stream, each frame here is the same JPEG,
    // stored once and named by every stco offset.
    int frames = (int) Math.max(1, (durationMillis + 999) / 1000);
    int w = frame.getWidth();
    int h = frame.getHeight();
    byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), ints(0x200),
        "isommp41".getBytes(StandardCharsets.US_ASCII));
    int jpegOffset = ftyp.length + 8;
    int[] offsets = new int[frames + 1];
    offsets[0] = frames;
    Arrays.fill(offsets, 1, offsets.length, jpegOffset);
    byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
    byte[] sampleEntry = box("jpeg", new byte[6], shorts(1, 0, 0), new byte[12], shorts(w, h),
        ints(0x480000, 0x480000, 0), shorts(1), new byte[32], shorts(24, -1));
    byte[] stbl = box("stbl",
        box("stsd", ints(0, 1), sampleEntry),
        box("stts", ints(0, 1, frames, (int) Math.max(1, durationMillis / frames))),
        box("stsc", ints(0, 1, 1, 1, 1)),
        box("stsz", ints(0, jpeg.length, frames)),
        box("stco", ints(0), ints(offsets)));
    byte[] minf = box("minf", box("vmhd", ints(1, 0, 0)),
        box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
    byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 1000, (int) durationMillis), shorts(0x55c4, 0)),
        box("hdlr", ints(0, 0), "vide".getBytes(StandardCharsets.US_ASCII), new byte[12],
            "Video\0".getBytes(StandardCharsets.US_ASCII)), minf);
    byte[] tkhd = box("tkhd", ints(3, 0, 0, 1, 0, (int) durationMillis, 0, 0, 0, 0), matrix, ints(w << 16, h << 16));
    byte[] moov = box("moov",
        box("mvhd", ints(0, 0, 0, 1000, (int) durationMillis, 0x10000), shorts(0x100, 0), new byte[8],
            matrix, new byte[24], ints(2)),
        box("trak", tkhd, mdia));
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(ftyp);
      out.write(box("mdat", jpeg));
      out.write(moov);
    }
  }

  private static byte[] box(String type, byte[]... parts) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    int size = 8;
    for (byte[] part : parts) {
      size += part.length;
    }
    out.writeInt(size);
    out.write(type.getBytes(StandardCharsets.US_ASCII));
    for (byte[] part : parts) {
      out.write(part);
    }
    return bytes.toByteArray();
  }

  private static byte[] ints(int... values) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int value : values) {
      out.writeInt(value);
    }
    return bytes.toByteArray();
  }

  private static byte[] shorts(int... values) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int value : values) {
      out.writeShort(value);
    }
    return bytes.toByteArray();
  }
}
