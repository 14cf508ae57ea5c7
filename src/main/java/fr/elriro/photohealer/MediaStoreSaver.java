package fr.elriro.photohealer;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Saves a picture as a JPEG file that the gallery lists. */
public class MediaStoreSaver {
    private static final String TAG = "MediaStoreSaver";

    /**
     * @param flags 1 writes the bitmap to folder/name.jpg, 2 adds that file to MediaStore
     * @return false when the file could not be written
     */
    public static boolean save(Bitmap bitmap, String folder, String name, Context context, byte flags) {
        final File file = new File(folder, name + ".jpg");
        if ((flags & 1) != 0) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } catch (IOException e) {
                Log.e(TAG, "Cannot write " + file, e);
                return false;
            }
        }
        if ((flags & 2) != 0) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return true;
    }
}
