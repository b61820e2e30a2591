package com.norlano.totalcarcare.photoUtils;

/**
 * Taking a profile picture with the camera. ProfileFragment only declares a field of this type:
 * its photo comes from the gallery (GalleryPhoto), so the class has no members.
 */
public class CameraPhoto {
}
