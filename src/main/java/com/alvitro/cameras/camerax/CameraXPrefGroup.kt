/*
 * Groups the camera settings into one mutable data class, so a whole set can be copied with copy()
 * or compared with equals(). Every property has a default, so CameraXPrefGroup() yields a full
 * set: high photo resolution, HD video, 4:3 aspect, back camera, flash off.
 */
package com.alvitro.cameras.camerax

import com.alvitro.enums.AspectMode
import com.alvitro.enums.CameraImplementation
import com.alvitro.enums.FacingMode
import com.alvitro.enums.FlashMode
import com.alvitro.enums.ResolutionMode
import com.alvitro.enums.VideoResolutionMode

data class CameraXPrefGroup(
    var resolutionMode : ResolutionMode = ResolutionMode.HIGH,
    var videoResolutionMode : VideoResolutionMode = VideoResolutionMode.HD,
    var aspectMode : AspectMode = AspectMode.ASPECT4X3,
    var facingMode : FacingMode = FacingMode.BACK,
    var flashMode : FlashMode = FlashMode.OFF,
    var cameraImplementation: CameraImplementation = CameraImplementation.PHOTO,
    var videoBitrate: Int = 3_000_000,
    var videoMaxLenSec: Double = 20.0,
    var fastcamEnabled: Boolean = false,
    var previewOnlyMode: Boolean = true,
    var topOffsetForContainMode: Int = 0,
)
