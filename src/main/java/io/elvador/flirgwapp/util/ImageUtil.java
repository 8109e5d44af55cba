/*
 * Loads bitmaps from a file path or a content URI and turns them upright using the rotation
 * recorded for the image. For URIs, getBitmap decodes the stream and asks getImageRotationDegrees.
 * That method reads the media store's orientation column and, when this yields no row, falls back
 * to the EXIF tag of the file path that getAbsolutePath resolves. A failure to read the image
 * returns null, and an IOException while reading the rotation leaves it at 0.
 */
package io.elvador.flirgwapp.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {
    private static final String TAG = "ImageUtil";

    public static Bitmap toBitmap(String path) {
        // decodeFile returns null for a missing or undecodable file, so null comes back before any
        // EXIF read.
        Bitmap b=BitmapFactory.decodeFile(path);
        if (b == null) return null;

        try {
            ExifInterface exif = new ExifInterface(path);
            // Only the three plain rotations change the matrix; any other orientation, mirrored
            // ones included, leaves it as identity and the image unrotated.
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            }
            else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            }
            else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap scaleToWidth(Bitmap bitmap, int newWidth) {
        // Keeps the aspect ratio with integer division, e.g. 4000x3000 scaled to width 800 gives
        // 3000*800/4000 = 600.
        int newHeight = bitmap.getHeight() * newWidth / bitmap.getWidth();
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    }

    final static private String COLON_SEPARATOR = ":";
    final static private String IMAGE = "image";
    public static Bitmap getBitmap(Context context, Uri uri) {
        Bitmap b = null;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            b = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        int imageRotation = ImageUtil.getImageRotationDegrees(context, uri);
        // Folds the value into 0, 90, 180 or 270, e.g. -270 gives 270, while both 450 and 100 give
        // 90.
        imageRotation = Math.abs(imageRotation) % 360/90*90;
        if (imageRotation > 0 && b != null) {
            Matrix matrix = new Matrix();
            matrix.setRotate(imageRotation);
            Bitmap rotBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            // The source bitmap is recycled only after a rotated copy exists and b points to it.
            if (rotBitmap != null) {
                b.recycle();
                b = rotBitmap;
            }
        }
        return b;
    }

    public static int getImageRotationDegrees(Context context, Uri uri) {
        int rotationDegrees = 0;
        boolean error = false;
        try {
            String []mediaColumns = { MediaStore.Images.Media.ORIENTATION };
            ContentResolver contentResolver = context.getContentResolver();
            Cursor myCursor = contentResolver.query(uri, mediaColumns, null, null, null);
            // A null cursor, a missing column or an empty result all set error and fall back to
            // the file's EXIF tag.
            if (myCursor == null) {
                error = true;
            } else {
                // Get columns
                if (myCursor.getColumnCount() > 0 && myCursor.moveToFirst()) {
                    rotationDegrees = myCursor.getInt(myCursor.getColumnIndex(mediaColumns[0]));
                } else {
                    error = true;
                }
                myCursor.close();
            }
            if (error) {
                String filePath = getAbsolutePath(context, uri);
                ExifInterface exifReader = new ExifInterface(filePath);
                int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three rotations count; mirrored orientations fall through to 0.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotationDegrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotationDegrees = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotationDegrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        rotationDegrees = 0;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error determining rotation for image" + uri, e);
        }
        return rotationDegrees;
    }

    private static String getAbsolutePath(Context context, Uri uri) {
        // Stays the URI's own path when the URI is not a document URI or not an image document, or
        // when the media store has no matching row.
        String filePath = uri.getPath();

        // Resolve image document URIs to a file path through the media store
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String wholeID = DocumentsContract.getDocumentId(uri);

            // Split at colon, use second item in the array
            String[] split = TextUtils.split(wholeID, COLON_SEPARATOR);
            // A document id such as image:42 splits into the type image and the row id 42, which
            // is then looked up by _ID in external images for its DATA column.
            if (IMAGE.equalsIgnoreCase(split[0])) {
                String id = split[1];
                String[] column = {MediaStore.Images.Media.DATA};

                // where id is equal to
                String sel = MediaStore.Images.Media._ID + "=?";

                Cursor cursor = context.getContentResolver().
                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null);

                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(column[0]);

                    if (cursor.moveToFirst()) {
                        filePath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
            }
        }

        return filePath;
    }
}
