/*
 * Finds photos in the device's image store that were taken near a given location, for calls coming
 * from React Native through a promise. getPhotosNearProjectLocation checks the incoming map and
 * turns days_from_created into an Int or "all". It then calls fetchRecentPhotosByLocation, which
 * queries MediaStore and reads EXIF GPS from each file path, and packs the four returned values
 * into one result map. hasPhotosWithLocation uses its own query to report whether any image has
 * GPS tags. Files whose EXIF cannot be read are skipped in both scans.
 */
package com.selnezo.companycam.react_bridges

import android.content.Context
import android.database.Cursor
import android.location.Location
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import java.util.Calendar

class GetPhotosModule (private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * React Native uses this returned string as the module's name when JavaScript looks it up.
     */
    override fun getName() : String {
        return "GetPhotosModule"
    }

    @ReactMethod
    fun getPhotosNearProjectLocation(projectPhotoParams: ReadableMap, promise: Promise) {
        // All five keys must be present before anything is read; if any is missing, the promise is
        // rejected with MISSING_VALUES and no query runs.
        if (projectPhotoParams.hasKey("latitude") && projectPhotoParams.hasKey("longitude") && projectPhotoParams.hasKey("days_from_created") && projectPhotoParams.hasKey("meters_from_project") && projectPhotoParams.hasKey("max_number_photo_count")) {
            try {
                val latitude = projectPhotoParams.getDouble("latitude")
                val longitude = projectPhotoParams.getDouble("longitude")
                // Read as a dynamic value because days_from_created may be either the string "all"
                // or a number.
                val daysFromCreatedDynamic = projectPhotoParams.getDynamic("days_from_created")
                val daysFromCreated: Any = when {
                    daysFromCreatedDynamic.isNull -> {
                        throw IllegalArgumentException("days_from_created must not be null")
                    }
                    daysFromCreatedDynamic.type == ReadableType.String && daysFromCreatedDynamic.asString() == "all" -> {
                        "all"
                    }
                    daysFromCreatedDynamic.type == ReadableType.Number -> {
                        // A JavaScript number reaches the bridge as a double, and asInt converts
                        // it, so 30 becomes the Int 30.
                        daysFromCreatedDynamic.asInt()
                    }
                    else -> {
                        throw IllegalArgumentException("days_from_created must be either the string 'all' or an integer")
                    }
                }
                val metersFromProject = projectPhotoParams.getInt("meters_from_project")
                val maxNumberPhotoCount = projectPhotoParams.getInt("max_number_photo_count")
                // The four values come out of CameraRollData in the order it was built: matches,
                // photos visited, photos with GPS, and the no-location flag.
                val (photosNearProject, totalPhotosSearched, totalPhotosWithLocation, allPhotosLackLocation) = fetchRecentPhotosByLocation(reactContext, latitude, longitude, daysFromCreated, metersFromProject, maxNumberPhotoCount, promise)
                val resultMap = Arguments.createMap()
                val photosArray = Arguments.createArray()
                for (photoMap in photosNearProject) {
                    photosArray.pushMap(photoMap)
                }
                resultMap.putArray("photosNearProject", photosArray)
                resultMap.putInt("totalPhotosSearched", totalPhotosSearched)
                resultMap.putInt("totalPhotosWithLocation", totalPhotosWithLocation)
                resultMap.putBoolean("allPhotosLackLocation", allPhotosLackLocation)

                promise.resolve(resultMap)
            } catch (exception: Throwable) {
                promise.reject("PHOTO_RETRIEVAL_ERROR", exception)
            }
        } else {
            promise.reject("MISSING_VALUES", "Missing or invalid parameter values provided for upload photos onboard")
        }
    }

    /**
     * Builds a date filter, walks the matching images newest first, and collects those whose EXIF
     * position lies within metersFromProject. It stops once maxNumberPhotoCount matches are held.
     * The counters only cover rows visited before the loop ends.
     */
    private fun fetchRecentPhotosByLocation(
        context: Context,
        latitude: Double,
        longitude: Double,
        daysFromCreated: Any,
        metersFromProject: Int,
        maxNumberPhotoCount: Int,
        promise: Promise
    ) : CameraRollData<List<WritableMap>, Int, Int, Boolean> {
        val calendar = Calendar.getInstance()
        var dateFilter : String
        var dateArg : Array<String>
        var totalPhotosSearched = 0
        var totalPhotosWithLocation = 0
        // This stays true until a scanned photo has EXIF coordinates, so it is also true when no
        // photo was scanned at all.
        var allPhotosLackLocation = true
        when (daysFromCreated) {
            is Int -> {
                // Moves the calendar back from now, so 30 keeps photos whose datetaken in
                // milliseconds is at or after the moment 30 days ago.
                calendar.add(Calendar.DAY_OF_YEAR, -daysFromCreated)
                dateFilter = "datetaken >= ?"
                dateArg = arrayOf(calendar.timeInMillis.toString())
            }
            is String -> {
                // The comparison ignores case, so "ALL" is also accepted here.
                if (daysFromCreated.lowercase() == "all") {
                    // The "all" case adds no date condition, so any image in the store can be
                    // visited.
                    dateFilter = ""
                    dateArg = arrayOf()
                } else {
                    throw IllegalArgumentException("Invalid value for daysFromCreated. Use an integer or 'all'.")
                }
            }
            else -> {
                throw IllegalArgumentException("Invalid type for daysFromCreated. Use Int or String.")
            }
        }

        val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        // Sorting newest first means that the cap keeps the most recent nearby photos.
        val sortOrder = "${MediaStore.Images.Media.DATE_TAKEN} DESC"

        val queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        val photosNearProject = mutableListOf<WritableMap>()

        try {
            val cursor: Cursor? = context.contentResolver.query(queryUri, projection, dateFilter, dateArg, sortOrder)
            cursor?.use {
                val dataColumnIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                val dateTakenColumnIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN)

                // The cap is checked before each row is taken. With maxNumberPhotoCount 0 no row
                // is visited, the counts stay 0, and allPhotosLackLocation stays true.
                while (it.moveToNext() && photosNearProject.size < maxNumberPhotoCount) {
                    totalPhotosSearched++
                    val imagePath = it.getString(dataColumnIndex)
                    val createdDate = it.getLong(dateTakenColumnIndex)

                    try {
                        val exif = ExifInterface(imagePath)
                        // latLong is null unless the file carries usable GPS latitude and
                        // longitude, so such photos add nothing to the location count.
                        val latLong = exif.latLong
                        if (latLong != null) {
                            totalPhotosWithLocation++
                            allPhotosLackLocation = false
                            val (imageLatitude, imageLongitude) = latLong
                            val distanceBetween = FloatArray(1)
                            // The distance in meters is written into distanceBetween[0]. For
                            // example, a photo about 150.0 m away passes a limit of 150 but fails
                            // a limit of 149.
                            Location.distanceBetween(imageLatitude, imageLongitude, latitude, longitude, distanceBetween)
                            if (distanceBetween[0] <= metersFromProject) {
                                val photoMap = Arguments.createMap()
                                photoMap.putString("path", imagePath)
                                // Converting to Int drops the fraction, so 149.8 m is reported as
                                // 149.
                                photoMap.putInt("distanceFromProject", distanceBetween[0].toInt())
                                photoMap.putDouble("latitude", imageLatitude)
                                photoMap.putDouble("longitude", imageLongitude)
                                // Stored as a double because bridge maps have no long type; the
                                // value is datetaken in milliseconds.
                                photoMap.putDouble("createdDate", createdDate.toDouble())

                                photosNearProject.add(photoMap)
                            }
                        }
                    } catch (exception: Exception) {
                        // An unreadable photo is skipped; the scan goes on with the next one
                        continue
                    }
                }
            }
        } catch (exception: Exception) {
            // When the query fails, the promise is rejected here, and the method still returns
            // whatever was gathered up to that point.
            promise.reject("ContentResolver error on retrieval", exception)
        }

        return CameraRollData(photosNearProject, totalPhotosSearched, totalPhotosWithLocation, allPhotosLackLocation)
    }

    @ReactMethod
    fun hasPhotosWithLocation(promise: Promise) {
        try {
            val hasPhotoWithLocation = scanForPhotoWithLocation()
            promise.resolve(hasPhotoWithLocation)
        } catch (exception: Exception) {
            // Any exception, including a failed query, rejects the promise with SCAN_ERROR.
            promise.reject("SCAN_ERROR", "Error scanning photos", exception)
        }
    }

    /**
     * Queries every image with no filter or ordering and returns true at the first file that has
     * both GPS tags. It returns false when no image has them or when the query gives back no
     * cursor.
     */
    private fun scanForPhotoWithLocation(): Boolean {
        val projection = arrayOf(MediaStore.Images.Media.DATA)
        val queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        var cursor: Cursor? = null
        try {
            cursor = reactApplicationContext.contentResolver.query(queryUri, projection, null, null, null)
            cursor?.use {
                while (it.moveToNext()) {
                    val dataColumnIndex = it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    val imagePath = it.getString(dataColumnIndex)

                    try {
                        val exif = ExifInterface(imagePath)
                        val latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE)
                        val longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE)
                        // A photo counts once it has both a GPS latitude and longitude
                        if (latitude != null && longitude != null) {
                            return true
                        }
                    } catch (e: Exception) {
                        // Unreadable files are skipped
                        continue
                    }
                }
            }
        } finally {
            cursor?.close()
        }
        return false
    }
}
