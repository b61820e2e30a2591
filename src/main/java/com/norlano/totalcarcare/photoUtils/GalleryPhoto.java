package com.norlano.totalcarcare.photoUtils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Picks a picture from the gallery: openGalleryIntent() starts the picker, then the picked URI
 * given to setPhotoUri() is turned into the picture's file path by getPath().
 */
public class GalleryPhoto {

    Context context;
    Uri photoUri;

    public GalleryPhoto(Context context) {
        this.context = context;
    }

    public Intent openGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        return intent;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    /**
     * The file path of the picked picture, or null when it has none.
     */
    public String getPath() {
        if (photoUri == null) {
            return null;
        }
        if ("file".equals(photoUri.getScheme())) {
            return photoUri.getPath();
        }
        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(photoUri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
