package com.selnezo.companycam.react_bridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import androidx.exifinterface.media.ExifInterface;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetPhotosModuleTest {
  /**
   * The project position. Photos are placed relative to it.
   */
  private static final double LAT = 40.0;
  private static final double LON = -105.0;
  private static final long DAY = 24L * 3600 * 1000;

  /** MediaStore's images table, as Android's media provider answers it. */
  public static class MediaProvider extends ContentProvider {
    /**
     * SQLiteDatabase.create(null) opens an in-memory database, so the rows exist only as long as
     * this provider.
     */
    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
      db = SQLiteDatabase.create(null);
      // Only these three columns exist: the file path, the date taken in ms, and the folder name.
      db.execSQL("CREATE TABLE images (_data TEXT, datetaken INTEGER, bucket_display_name TEXT)");
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      // The uri is ignored, so every query reads the images table. An empty selection becomes
      // null, which means no WHERE clause.
      return db.query("images", projection, selection == null || selection.isEmpty() ? null : selection,
          args, null, null, sort);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      db.insert("images", null, values);
      // The given uri is returned instead of a per-row uri.
      return uri;
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  private MediaProvider media;
  private GetPhotosModule module;
  private final List<Object> resolved = new ArrayList<>();
  private final List<ReadableMap> rejected = new ArrayList<>();

  @Before
  public void setUp() {
    // Registering under MediaStore.AUTHORITY makes the module's media queries reach this provider.
    media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    module = (GetPhotosModule) new CompanyCamPackage().createNativeModules(context).get(1);
  }

  private PromiseImpl promise() {
    // Resolve keeps the result value. Reject keeps the error map, whose "code" is what the tests
    // check.
    return new PromiseImpl(a -> resolved.add(a[0]), a -> rejected.add((ReadableMap) a[0]));
  }

  /** A JPEG in the files folder, with a GPS position when lat is given, listed in MediaStore. */
  private String photo(String name, Double lat, Double lon, long takenAgo) throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    if (lat != null) {
      ExifInterface exif = new ExifInterface(file.getPath());
      exif.setLatLong(lat, lon);
      exif.saveAttributes();
    }
    ContentValues row = new ContentValues();
    row.put("_data", file.getPath());
    // The date taken is now minus takenAgo, so DAY means one day old.
    row.put("datetaken", System.currentTimeMillis() - takenAgo);
    media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    return file.getPath();
  }

  private JavaOnlyMap params(Object days) {
    // days_from_created is either "all" or a number of days. Photos within 500 m are kept, up to
    // 10 of them.
    return JavaOnlyMap.of("latitude", LAT, "longitude", LON, "days_from_created", days,
        "meters_from_project", 500, "max_number_photo_count", 10);
  }

  @Test
  public void photosNearTheProjectComeBackWithTheirCounts() throws Exception {
    // 0.001° north is about 111 m, well inside 500 m. 1° is about 111 km. The photo without GPS
    // counts as searched but not as having a location.
    String near = photo("near.jpg", LAT + 0.001, LON, DAY);
    photo("far.jpg", LAT + 1, LON, 2 * DAY);
    photo("nogps.jpg", null, null, 3 * DAY);

    module.getPhotosNearProjectLocation(params("all"), promise());

    ReadableMap result = (ReadableMap) resolved.get(0);
    assertEquals(3, result.getInt("totalPhotosSearched"));
    assertEquals(2, result.getInt("totalPhotosWithLocation"));
    assertFalse(result.getBoolean("allPhotosLackLocation"));
    ReadableArray photos = result.getArray("photosNearProject");
    assertEquals(1, photos.size());
    ReadableMap found = photos.getMap(0);
    assertEquals(near, found.getString("path"));
    // 0.001° of latitude is about 111.19 m and is reported as 111.
    assertEquals(111, found.getInt("distanceFromProject"));
    assertEquals(LAT + 0.001, found.getDouble("latitude"), 1e-6);
    assertTrue(found.getDouble("createdDate") > 0);
  }

  @Test
  public void anUnreadablePhotoIsSkipped() throws Exception {
    String near = photo("near.jpg", LAT, LON, DAY);
    // The row stays listed after the file is deleted. The photo is still counted as searched but
    // is skipped instead of rejecting the promise, so near and far are the 2 with a location.
    new File(photo("deleted.jpg", LAT, LON, 2 * DAY)).delete();
    photo("far.jpg", LAT + 1, LON, 3 * DAY);

    module.getPhotosNearProjectLocation(params("all"), promise());

    assertTrue(rejected.isEmpty());
    ReadableMap result = (ReadableMap) resolved.get(0);
    assertEquals(3, result.getInt("totalPhotosSearched"));
    assertEquals(2, result.getInt("totalPhotosWithLocation"));
    assertEquals(near, result.getArray("photosNearProject").getMap(0).getString("path"));
  }

  @Test
  public void daysFromCreatedFiltersByDateTaken() throws Exception {
    photo("recent.jpg", LAT, LON, DAY);
    // At 10 days old this photo falls outside the 7-day window and is never searched, so only 1 is
    // counted.
    photo("old.jpg", LAT, LON, 10 * DAY);

    module.getPhotosNearProjectLocation(params(7), promise());

    ReadableMap result = (ReadableMap) resolved.get(0);
    assertEquals(1, result.getInt("totalPhotosSearched"));
    assertEquals(1, result.getArray("photosNearProject").size());
  }

  @Test
  public void missingOrInvalidParametersReject() {
    // meters_from_project is missing here, which gives MISSING_VALUES. "week" is neither a number
    // nor "all", which gives PHOTO_RETRIEVAL_ERROR. Each call has settled before the next, so the
    // rejections line up with the call order.
    JavaOnlyMap missing = JavaOnlyMap.of("latitude", LAT, "longitude", LON,
        "days_from_created", "all", "max_number_photo_count", 10);
    module.getPhotosNearProjectLocation(missing, promise());
    module.getPhotosNearProjectLocation(params("week"), promise());

    assertTrue(resolved.isEmpty());
    assertEquals("MISSING_VALUES", rejected.get(0).getString("code"));
    assertEquals("PHOTO_RETRIEVAL_ERROR", rejected.get(1).getString("code"));
  }

  @Test
  public void hasPhotosWithLocationScansUntilOneHasAPosition() throws Exception {
    photo("nogps.jpg", null, null, DAY);
    // With only the photo without GPS listed, the answer is false. Once a GPS photo is added, the
    // second call answers true.
    module.hasPhotosWithLocation(promise());
    photo("gps.jpg", LAT, LON, DAY);
    module.hasPhotosWithLocation(promise());

    assertEquals(false, resolved.get(0));
    assertEquals(true, resolved.get(1));
  }
}
