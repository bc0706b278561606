/*
 * Creates, finds, renames and deletes the app's project (.proj) and JPEG files through the Android
 * MediaStore instead of direct file paths. The create methods can first look up an entry with the
 * same display name through the find methods and delete it, then insert a new entry under a
 * shared-storage folder and return its content Uri for the caller to write into. The lookups match
 * on display name only, so two entries with the same name in different folders cannot be told
 * apart; the first row returned wins. Older photos are migrated by finding them by file name and
 * re-encoding them as new JPEG entries.
 */
package pl.renranor.arcadia.drafter.utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.global.Constants;

import timber.log.Timber;

public class ScopedStorageUtil {

    /**
     * With overwrite set, an entry named projectName + ".proj" is deleted first, so repeated saves
     * under one name replace the entry rather than letting the MediaStore add a second one with an
     * altered name.
     */
    public static Uri createNewProjectFile(Context context, Constants.AppDirectory dir, String projectName, boolean overwrite) {
        if (overwrite) {
            Uri existingFileUri = findProjectFile(context, projectName + ".proj");
            if (existingFileUri != null) {
                try {
                    context.getContentResolver().delete(existingFileUri, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        String subDir = context.getString(R.string.dir_projects_name);
        // Every directory value other than Temporary goes to the projects subfolder.
        if (dir == Constants.AppDirectory.Temporary) {
            subDir = context.getString(R.string.dir_temporary_name);
        }

        ContentResolver resolver = context.getContentResolver();
        Uri contentUri = MediaStore.Files.getContentUri("external_primary");
        ContentValues contentValues = new ContentValues();
        // Example: Documents/<root>/<subDir>, where <root> and <subDir> come from string
        // resources.
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + File.separator + context.getText(R.string.dir_root) + File.separator + subDir);
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, projectName + ".proj");
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "proj/proj");

        // The entry exists once inserted; the caller opens an output stream on this Uri to fill
        // it.
        return resolver.insert(contentUri, contentValues);
    }

    /**
     * Mirrors createNewProjectFile for photos: fileName + ".jpg" under Pictures/<root>/<pictures
     * folder> in the Images collection.
     */
    public static Uri createNewImageFile(Context context, String fileName, boolean overwrite) {
        if (overwrite) {
            Uri existingFileUri = findImageFile(context, fileName + ".jpg");
            if (existingFileUri != null) {
                try {
                    context.getContentResolver().delete(existingFileUri, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        ContentResolver resolver = context.getContentResolver();
        Uri contentUri = MediaStore.Images.Media.getContentUri("external_primary");
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + context.getText(R.string.dir_root) + File.separator + context.getString(R.string.dir_pictures_name));
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName + ".jpg");
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

        return resolver.insert(contentUri, contentValues);
    }

    public static Uri findProjectFile(Context context, String fileName) {
        try {
            String[] mediaStoreColumns = { MediaStore.MediaColumns._ID };
            Uri contentUri = MediaStore.Files.getContentUri("external");

            // LIKE treats '%' and '_' in fileName as wildcards, so a name containing them may
            // match other entries.
            Cursor cursor = context.getContentResolver()
                    .query(contentUri, mediaStoreColumns, MediaStore.MediaColumns.DISPLAY_NAME +
                            " LIKE ?", new String[] { fileName }, null);

            // When the query finds no row, moveToFirst returns false and the cursor is left
            // unpositioned, so the count check below is what decides the result.
            cursor.moveToFirst();

            if (cursor.getCount() > 0) { // we have the file
                // Only the first matching row's _ID is used.
                long id = cursor.getLong(cursor.getColumnIndex(mediaStoreColumns[0]));
                cursor.close();
                // Example: id 42 gives "<files content uri>/42".
                return Uri.parse(contentUri.toString() + "/" + id);
            }

            cursor.close();
            return null;
        } catch (Exception e) {
            Timber.e("Failed to find project file: %s", fileName);
            return null;
        }
    }

    /**
     * Same lookup as findProjectFile, but the caller passes the whole name, extension included.
     */
    public static Uri findFile(Context context, String fileName) {
        try {
            String[] mediaStoreColumns = { MediaStore.MediaColumns._ID };
            Uri contentUri = MediaStore.Files.getContentUri("external");

            Cursor cursor = context.getContentResolver()
                    .query(contentUri, mediaStoreColumns, MediaStore.MediaColumns.DISPLAY_NAME +
                            " LIKE ?", new String[] { fileName }, null);

            cursor.moveToFirst();

            if (cursor.getCount() > 0) { // we have the file
                long id = cursor.getLong(cursor.getColumnIndex(mediaStoreColumns[0]));
                cursor.close();
                return Uri.parse(contentUri.toString() + "/" + id);
            }

            cursor.close();
            return null;
        } catch (Exception e) {
            Timber.e("Failed to find image file: %s", fileName);
            return null;
        }
    }

    /**
     * Searches only the Images collection, so entries outside it are not found here.
     */
    public static Uri findImageFile(Context context, String fileName) {
        try {
            String[] mediaStoreColumns = { MediaStore.MediaColumns._ID };
            Uri contentUri = MediaStore.Images.Media.getContentUri("external");

            Cursor cursor = context.getContentResolver()
                    .query(contentUri, mediaStoreColumns, MediaStore.MediaColumns.DISPLAY_NAME +
                            " LIKE ?", new String[] { fileName }, null);

            cursor.moveToFirst();

            if (cursor.getCount() > 0) { // we have the file
                long id = cursor.getLong(cursor.getColumnIndex(mediaStoreColumns[0]));
                cursor.close();
                return Uri.parse(contentUri.toString() + "/" + id);
            }

            cursor.close();
            return null;
        } catch (Exception e) {
            Timber.e("Failed to find image file: %s", fileName);
            return null;
        }
    }

    /**
     * Only the display name changes; the folder and content stay as they were.
     */
    public static void renameFile(Context context, Uri fileUri, String newDisplayName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, newDisplayName);
        context.getContentResolver().update(fileUri, contentValues, null, null);
    }

    /**
     * Unlike the find methods, this lets resolver exceptions reach the caller.
     */
    public static void removeFile(Context context, Uri fileUri) throws Exception{
        context.getContentResolver().delete(fileUri, null, null);
    }

    /**
     * Names are given without extension; ".proj" is appended before each lookup. An empty list
     * returns true.
     */
    public static boolean removeProjectFiles(Context context, List<String> projectFileNames) {
        boolean allDeleted = true;

        for (String fileName : projectFileNames) {
            try {
                Uri fileUri = ScopedStorageUtil.findProjectFile(context, fileName + ".proj");
                if (fileUri == null) {
                    // A missing file marks the result false but the loop keeps going with the
                    // remaining names.
                    allDeleted = false;
                    continue;
                }
                ScopedStorageUtil.removeFile(context, fileUri);
            } catch (Exception exception) {
                // The first exception stops the loop at once, so later names in the list are not
                // attempted.
                return false;
            }
        }

        return allDeleted;
    }

    /**
     * ImageDecoder needs API level 28 or higher.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) throws IOException {
        return ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.getContentResolver(), uri));
    }

    /**
     * Paths without ".jpg" are not looked up and give null.
     */
    public static Uri getOldVersionImageFile(Context context, String photoPath) {
        if (photoPath.contains(".jpg")) {
            // For "a/b/photo.jpg" this yields "photo.jpg"; with no '/', lastIndexOf gives -1, so
            // the whole path is kept.
            String fileName = photoPath.substring(photoPath.lastIndexOf("/")+1);
            return ScopedStorageUtil.findFile(context, fileName);
        }

        return null;
    }

    /**
     * Re-encodes the old image instead of copying its bytes, so the result is always a JPEG entry
     * named newFileName + ".jpg".
     */
    public static Uri copyOldFile(Context context, Uri oldFileUri, String newFileName) {
        if (oldFileUri != null) {
            try {
                Bitmap bitmap = ScopedStorageUtil.getBitmapFromUri(context, oldFileUri);
                // Passing true deletes any existing entry with the same name before the new one is
                // inserted.
                Uri newFileUri = ScopedStorageUtil.createNewImageFile(context, newFileName, true);
                try (FileOutputStream os = (FileOutputStream) context.getContentResolver().openOutputStream(newFileUri)) {
                    // Quality 100 is the highest JPEG setting; closing the stream in
                    // try-with-resources finishes the write before the Uri is returned.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                }
                return newFileUri;
            } catch (Exception e) {
                // Decode, insert or write failures all collapse to null.
                return null;
            }
        }

        return null;
    }

}
