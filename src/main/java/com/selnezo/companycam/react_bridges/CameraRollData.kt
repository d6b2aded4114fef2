package com.selnezo.companycam.react_bridges

/** The photos found near a project, the rows searched, the rows with a position, and whether none had one. */
data class CameraRollData<A, B, C, D>(
    val photosNearProject: A,
    val totalPhotosSearched: B,
    val totalPhotosWithLocation: C,
    val allPhotosLackLocation: D
)
