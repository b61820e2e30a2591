package com.norlano.totalcarcare.photoUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Reads a picture file into a Bitmap scaled down near a requested size:
 * ImageLoader.init().from(path).requestSize(w, h).getBitmap().
 */
public class ImageLoader {

    String path;
    int width;
    int height;

    public static ImageLoader init() {
        return new ImageLoader();
    }

    public ImageLoader from(String path) {
        this.path = path;
        return this;
    }

    public ImageLoader requestSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * Decodes the file, halving its size while both sides stay at least the requested ones.
     * Throws FileNotFoundException when there is no such file or it is not a picture.
     */
    public Bitmap getBitmap() throws FileNotFoundException {
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException("Image introuvable : " + path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new FileNotFoundException("Fichier non lisible comme image : " + path);
        }

        int inSampleSize = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (inSampleSize * 2) >= width && options.outHeight / (inSampleSize * 2) >= height) {
                inSampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new FileNotFoundException("Fichier non lisible comme image : " + path);
        }
        return bitmap;
    }
}
