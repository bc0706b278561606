/*
 * Static helpers that read, write, create, copy, delete and list files, build timestamped names,
 * resolve the app's directories and save bitmaps to the shared image collection. Reading and
 * writing hold an exclusive channel lock through a RandomAccessFile while a separate stream does
 * the I/O, and both hand lock release and closing to tryReleaseLockedFile. Most public methods are
 * static synchronized, so they share the class monitor and run one at a time within the process.
 * Photo helpers chain getAppDirectory, which may create directories, with the file-creation
 * helpers. Failures are logged with Timber and reported as null or false, except
 * createTimeStampedFile and createNotTimeStampedFile, which declare IOException.
 */
package pl.renranor.arcadia.drafter.utility;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import pl.renranor.arcadia.drafter.R;
import pl.renranor.arcadia.drafter.global.Constants;

import timber.log.Timber;

/** File manipulations - reading, writing, etc. */
public class FileUtil {

    /**
     * Returns the file's text with line breaks removed, because readLine strips terminators and
     * lines are appended without separators, e.g. "a\nb" reads as "ab"; returns null for a null
     * file or on IOException, and decodes with the platform default charset.
     */
    public static synchronized String readFile(File file) {
        if (file == null) {
            Timber.e("Null file for reading");
            return null;
        }
        BufferedReader reader;
        FileInputStream in = null;
        StringBuilder sb = new StringBuilder();
        FileLock lock = null;
        RandomAccessFile accessFile = null;

        try {
            // Mode rw is needed because FileChannel.lock() takes an exclusive lock, which a
            // read-only channel cannot hold; rw also creates the file if it is absent, so a
            // missing file reads back as an empty string.
            accessFile = new RandomAccessFile(file, "rw");
            // lock() blocks until no other process holds a conflicting lock, while the class
            // monitor keeps threads of this process from requesting overlapping locks, which
            // FileChannel rejects.
            lock = accessFile.getChannel().lock(); // we lock the file
            in = new FileInputStream(file); // create new file input stream
            reader = new BufferedReader(new InputStreamReader(in)); // inject it to buffered reader
            String line;

            while ((line = reader.readLine()) != null)
                sb.append(line);

            // The finally block still runs after this return, so the stream is closed and the lock
            // released before the caller gets the text.
            return sb.toString();
        }
        catch (IOException ex) {
            Timber.e(ex, "Failed to read from file: %s", file.getAbsolutePath());
            return null;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                    Timber.i("Closed the input stream for file: %s", file.getAbsolutePath());
                } catch (IOException e) {
                    Timber.e(e);
                }
            }

            // Runs after the stream is closed; its result is ignored here, so a failed release
            // does not change what is returned.
            tryReleaseLockedFile(lock, accessFile);
        }
    }

    /**
     * Reads the whole stream with line terminators dropped, as readFile does, and closes the
     * stream in every case, so callers must not reuse it; a null stream fails with
     * NullPointerException before the try.
     */
    public static synchronized String readFromInputStream(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;

        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException e) {
            Timber.e(e, "Failed to read from input stream");
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }

    /** Writes a string to a file, lock is used for file.
     * Note : remember to backup the content of the file.
     * @param file file object
     * @param content will be written to the file(see params : @param truncate)
     * @param truncate if true, the file is emptied before writing, otherwise bytes will be
     * added to the end of the file
     * @return true if everything went fine */
    public static synchronized boolean writeToFile(File file, String content, boolean truncate) {
        // A null file returns false without touching storage.
        if (file == null) {
            Timber.e("Null file for writing");
            return false;
        }
        boolean result;
        boolean released;
        RandomAccessFile accessFile = null;
        FileOutputStream out = null;
        FileLock lock = null;

        try {
            accessFile = new RandomAccessFile(file,"rw");
            // The lock is taken before truncating, so both truncation and the write happen while
            // the exclusive lock is held.
            lock = accessFile.getChannel().lock(); // lock the file

            FileChannel channel = accessFile.getChannel();

            if(truncate) {
                // Truncation goes through the locked channel; the stream below opens in append
                // mode, so with truncate false the content lands after the existing bytes, and
                // with truncate true it starts at offset zero.
                channel.truncate(0);
                Timber.i("Truncated the file: %s", file.getAbsolutePath());
            }

            out = new FileOutputStream(file, true);
            // getBytes uses the platform default charset, the same one readFile decodes with.
            out.write(content.getBytes());
            result = true;
        }
        catch (IOException ex) {
            Timber.e(ex, "Failed to write to file: %s", file.getAbsolutePath());
            result = false;
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                    Timber.i("Closed the output stream for file: %s", file.getAbsolutePath());
                } catch (IOException e) {
                    Timber.e(e);
                }
            }

            // Released only after the stream is closed, so the lock covers the whole write.
            released = tryReleaseLockedFile(lock, accessFile);
        }

        // Success needs both the write and the cleanup: a write that worked followed by a failed
        // lock release or close still returns false.
        return released ? result : false;
    }

    /** Releases (only if exists) a locked file and its access file */
    private static synchronized boolean tryReleaseLockedFile(FileLock lock, RandomAccessFile access) {
        // Starts true and turns false on any failure, yet both steps are always attempted; a null
        // lock or access counts as nothing to release.
        boolean result = true;

        if (lock != null) {
            try {
                // The lock is released while its channel is still open; closing the
                // RandomAccessFile next also closes that channel.
                lock.release();
                Timber.i("Released the file lock");
            } catch (IOException ex) {
                Timber.e(ex, "Releasing the lock after file writing failed");
                result = false;
            }
        }

        if (access != null) {
            try {
                access.close();
                Timber.i("Closed random access file");
            } catch (IOException ex) {
                Timber.e(ex, "Random access file closing failed");
                result = false;
            }
        }

        return result;
    }

    /** Tries to create a new file for writing.
     * @return true if the file already exists or there was no problem when creating a new one.
     * Otherwise false is returned. */
    public static synchronized boolean createFile(File file) {
        // An existing path returns true even if it is a directory; a null file throws
        // NullPointerException here.
        if (file.exists()) return true;

        try {
            // createNewFile returns true when it made the file and false when the path already
            // existed; both count as success, and only an IOException gives false.
            boolean existed = file.createNewFile();

            if (!existed)
                Timber.e("Non-existent file miraculously appeared: %s", file.getAbsolutePath());
            else
                Timber.i("Created new file: %s", file.getAbsolutePath());

            return true;
        } catch (IOException ex) {
            Timber.e(ex, "Failed to create a new file: %s", file.getAbsolutePath());
            return false;
        }
    }

    /** Returns a file's name that contains timestamp. */
    public static synchronized String getTimestampedName(String fileName, String extension, String dirPath) {
        // Whitespace is removed and the timestamp joined with an underscore, e.g. "My Draft",
        // ".json", "/d" gives "/d/MyDraft_" followed by the yyyy-MM-dd_HH-mm-ss stamp and ".json";
        // the extension needs its own leading dot.
        String timeStamp = getFullTimeStamp();
        String convertedName = String.format("%s_%s", fileName.replaceAll("\\s",""), timeStamp);
        return dirPath + File.separator + convertedName + extension;
    }

    /**  Returns a file's name that contains timestamp. */
    public static synchronized String getTimestampedName(String fileName, String extension) {
        // Same as the three-argument form, without the directory prefix.
        String timeStamp = getFullTimeStamp();
        String convertedName = String.format("%s_%s", fileName.replaceAll("\\s",""), timeStamp);
        return convertedName + extension;
    }

    /**  Returns a file's name that contains timestamp. */
    public static synchronized String getTimestampedName(String fileName) {
        // Returns only the stripped name and the timestamp, with no extension or directory.
        String timeStamp = getFullTimeStamp();
        return String.format("%s_%s", fileName.replaceAll("\\s",""), timeStamp);
    }


    /** Tries to create a new file (with unique name) located inside the given directory.
     * Returns null if cannot obtain the file. */
    public static synchronized File createTimeStampedFile(String fileName, String extension, File directory)
        throws IOException {

        /* create unique name for a new file and create file object */
        String timeStamp = getFullTimeStamp();
        // The stamp has one-second resolution, so two calls with the same name within the same
        // second map to the same path.
        String convertedName = String.format("%s_%s", fileName.replaceAll("\\s",""), timeStamp);
        String filePath = directory.getAbsolutePath()+
                File.separator+convertedName+extension;
        File newFile = new File(filePath);

        /* check file uniqueness, create file and return it */
        if(newFile.exists()) {
            // That second call ends here with null instead of overwriting the first file.
            Timber.e("Unique timestamped file already exists: %s", filePath);
            return null;
        }
        else {
            // createNewFile checks and creates atomically, so a file made by someone else after
            // the exists check gives false and so null.
            boolean existed = newFile.createNewFile();

            if(!existed) {
                Timber.e("Non-existent file miraculously appeared: %s", filePath);
                return null;
            }
            else {
                Timber.i("Created image file: %s", filePath);
                return newFile;
            }
        }
    }

    /** Tries to create a file whose name has no time stamp, replacing an existing one */
    public static synchronized File createNotTimeStampedFile(String fileName, String extension, File directory)
            throws IOException {

        // The name is used as given, with no whitespace removal or timestamp, so repeated calls
        // reuse one path.
        String filePath = directory.getAbsolutePath()+
                File.separator+fileName+extension;
        File newFile = new File(filePath);

        if(newFile.exists()) {
            Timber.e("Unique timestamped file already exists: %s", filePath);

            // An existing file is deleted and then recreated empty, so earlier content is
            // discarded; a failed delete returns null.
            boolean isDeleted = newFile.delete();
            if(!isDeleted)
                return null;
            else newFile = new File(filePath);
        }

        boolean created = newFile.createNewFile();

        if(!created) {
            Timber.e("Non-existent file miraculously appeared: %s", filePath);
            return null;
        }
        else {
            Timber.i("Created image file: %s", filePath);
            return newFile;
        }
    }

    /** Returns a copy of a file, placed in the given directory under the given name
     * with the source file's extension.
     * @return file may be null */
    public static synchronized File copyFile(File source, String destName, File destDir) {
        File dest;
        FileInputStream fromFis = null;
        FileOutputStream toFos = null;
        FileChannel fromChannel = null;
        FileChannel toChannel;

        try {
            String extension = getFileExtension(source);
            // The destination is destDir, separator, destName and the source's extension, e.g.
            // source "a.png", name "b", dir "/x" gives "/x/b.png"; a source without a dot gets no
            // extension.
            destName = destDir.getAbsolutePath() + File.separator + destName + extension;
            dest = new File(destName);
            fromFis = new FileInputStream(source);
            // FileOutputStream creates the destination or truncates an existing one.
            toFos = new FileOutputStream(dest);
            fromChannel = fromFis.getChannel();
            toChannel = toFos.getChannel();

            long size = fromChannel.size();

            // A single transferTo call copies from offset zero through the size read above.
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
            Timber.i("Transferred to: %s #bytes = %d", destName, size);
        }
        catch(IOException ex) {
            Timber.e(ex);
            dest = null;
        }
        finally {
            // Closing both streams also closes their channels.
            if(fromFis != null) try { fromFis.close(); } catch (IOException ex) { Timber.e(ex); }
            if(toFos != null) try { toFos.close(); } catch (IOException ex) { Timber.e(ex); }
        }

        // Null means an IOException occurred somewhere in the copy.
        return dest;
    }

    /**
     * Same copy as above, but destName is a full path used as given, with no directory or
     * extension added.
     */
    public static synchronized File copyFile(File source, String destName) {
        File dest;
        FileInputStream fromFis = null;
        FileOutputStream toFos = null;
        FileChannel fromChannel = null;
        FileChannel toChannel;

        try {
            dest = new File(destName);
            fromFis = new FileInputStream(source);
            toFos = new FileOutputStream(dest);
            fromChannel = fromFis.getChannel();
            toChannel = toFos.getChannel();

            long size = fromChannel.size();

            fromChannel.transferTo(0, fromChannel.size(), toChannel);
            Timber.i("Transferred to: %s #bytes = %d", destName, size);
        }
        catch(IOException ex) {
            Timber.e(ex);
            dest = null;
        }
        finally {
            if(fromFis != null) try { fromFis.close(); } catch (IOException ex) { Timber.e(ex); }
            if(toFos != null) try { toFos.close(); } catch (IOException ex) { Timber.e(ex); }
        }

        return dest;
    }

    /** Tries to delete selected file, if err occurs false is returned */
    public static synchronized boolean deleteFile(File file) {
        // Returns false for null, for a failed delete, or when a SecurityException denies access;
        // File.delete does not remove a non-empty directory.
        if (file == null) {
            Timber.e("Null file for deleting");
            return false;
        }
        try {
            boolean deleted = file.delete();

            if(deleted) {
                return true;
            }
            else {
                Timber.e("Failed to delete file: %s", file.getAbsolutePath());
                return false;
            }
        } catch(SecurityException ex) {
            Timber.e(ex);
            return false;
        }
    }

    /** Returns true if all files were deleted, false if only some or all were not deleted */
    public static synchronized boolean deleteFiles(List<File> files) {
        // Every file is attempted even after a failure; an empty list returns true.
        boolean result = true;

        for(File file: files) {
            if(!deleteFile(file)) result = false;
        }

        return result;
    }

    /** Returns blank string if cannot obtain extension */
    public static synchronized String getFileExtension(File file) {
        String fileName = file.getName();

        String ext;
        try {
           // The extension keeps its dot and starts at the last dot, e.g. "plan.v2.png" gives
           // ".png", "README" gives "", and ".cfg" is taken entirely as an extension.
           int dotPos = fileName.lastIndexOf(".");
           if(dotPos == -1)
               ext = "";
           else
               ext = fileName.substring(dotPos);
        }
        catch(Exception ex) {
          Timber.e(ex);
           ext = "";
        }
        return ext;
    }

    /**
     * Remember that extension should start with a dot
     * @return never null(empty if no files found etc), only files with correct extension are returned
     */
    public static synchronized List<File> getFileListFromDir(File path, String extension) {
        List<File> myFiles = new ArrayList<>();
        // listFiles returns null when the path is not a directory or cannot be read, which yields
        // an empty list.
        File[] files = path.listFiles();

        if(files == null) {
            Timber.i("No files in dir: %s", path.getAbsolutePath());
            return myFiles;
        }

        Timber.i("Total #files = %d in: %s", files.length, path);

        for (File file : files) {
            // Matching is exact and case-sensitive, so ".png" does not match "photo.PNG".
            if (FileUtil.getFileExtension(file).equals(extension)) myFiles.add(file);
        }

        Timber.i("#filtered files = %d/%d in: %s",
                myFiles.size(), files.length, path);
        return myFiles;
    }

    /**
     * @return returns true if the directory(at least parent directories) exist, ALSO CREATES dirs on the path,
     * false if cannot create(wrong input dir name, not writable)
     */
    public static synchronized boolean ensureDirExistence(File dir) {
        // A path that exists as a regular file returns false and nothing is created.
        if(dir.exists()) return dir.isDirectory();

        // mkdirs creates any missing parent directories as well.
        boolean res = dir.mkdirs();
        if(!res) {
            Timber.e("Failed to create parent directories");
            return false;
        }
        Timber.i("Created new directory (with parents): %s", dir.getAbsolutePath());
        return true;
    }

    /**
     * Creates an empty, uniquely timestamped photo file in the pictures directory; null if the
     * directory cannot be resolved, the name repeats within the same second, or creation fails.
     */
    public static synchronized File getNewPhotoFile(String baseFileName, Context context) {
        File imgDir = getAppDirectory(Constants.AppDirectory.Pictures, context, true);
        if(imgDir == null) return null;

        String photoExt = context.getString(R.string.photo_file_extension);
        File file;

        try {
            file = FileUtil.createTimeStampedFile(baseFileName, photoExt, imgDir);
        } catch (IOException ex) {
            Timber.e(ex);
            file = null;
        }

        return file;
    }

    /**
     * Like getNewPhotoFile but with a fixed name, so each call deletes the previous file of that
     * name and creates it again empty.
     */
    public static synchronized File getNewTmpPhotoFile(String baseFileName, Context context) {
        File imgDir = getAppDirectory(Constants.AppDirectory.Pictures, context, true);
        if(imgDir == null) return null;

        String photoExt = context.getString(R.string.photo_file_extension);
        File file;

        try {
            file = FileUtil.createNotTimeStampedFile(baseFileName, photoExt, imgDir);
        } catch (IOException ex) {
            Timber.e(ex);
            file = null;
        }

        return file;
    }

    /**
     * Only builds the path; no file is created, though getAppDirectory may create the directory,
     * and whitespace is stripped from the name before the extension is added.
     */
    public static synchronized String getTmpPhotoPath(String baseFileName, Context context) {
        File imgDir = getAppDirectory(Constants.AppDirectory.Pictures, context, true);
        if(imgDir == null) return null;

        String photoExt = context.getString(R.string.photo_file_extension);
        String convertedName = String.format("%s", baseFileName.replaceAll("\\s",""));

        return imgDir.getAbsolutePath()+File.separator+convertedName+photoExt;
    }

    /**
     * Returns a needed directory path. In this method's body the application PATH policy is applied.
     * On Android 10+ the pictures directory is returned relative to the shared storage.
     * Warning : this method will create a dir if cannot obtain!
     */

    public static synchronized File getAppDirectory(Constants.AppDirectory dirType, Context context, boolean onExternal) {
        String dirPath;
        String arcPS = File.separator;

        // On Android 10 and later the pictures type returns a relative path, the Pictures folder
        // plus the root name, without checking or creating anything and whatever onExternal is; it
        // matches the RELATIVE_PATH that saveImageToExternalStorage sets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && dirType == Constants.AppDirectory.Pictures) {
            dirPath = Environment.DIRECTORY_PICTURES + arcPS + context.getText(R.string.dir_root);
            return new File(dirPath);
        }

        // Other types, and pictures on older releases, are built as base, root, subfolder, where
        // the base is the external storage root if onExternal and mounted, otherwise the app's
        // private files directory.
        if (onExternal) {
            if (!isExtMediaMounted()) {
                Timber.e("Failed to obtain external media");
                return null;
            }
            else {
                File tmp = Environment.getExternalStorageDirectory();
                if (tmp != null)
                    dirPath = tmp.getAbsolutePath();
                else
                    return null;
            }
        }
        else {
            dirPath = context.getFilesDir().getAbsolutePath();
        }

        // Slashes in the root string become the platform separator, so the root may name nested
        // folders.
        String root = context.getString(R.string.dir_root).replace('/', arcPS.charAt(0));
        dirPath = dirPath + arcPS + root;

        // Root adds no subfolder; for example, Projects with onExternal false resolves to
        // filesDir, then the root name, then the projects folder name.
        switch (dirType) {
            case Root:break;
            case Projects:
                dirPath += arcPS + context.getString(R.string.dir_projects_name);
                break;
            case Pictures:
                dirPath += arcPS + context.getString(R.string.dir_pictures_name);
                break;
            case Temporary:
                dirPath += arcPS + context.getString(R.string.dir_temporary_name);
                break;
            default:
                // Reached only by enum constants that have no case here.
                Timber.e("Bad app dir type = %d", dirType.ordinal());
                return null;
        }

        File dir = new File(dirPath);

        // The directory and its parents are created here if missing, so this call can change
        // storage; null when that fails or a regular file occupies the path.
        if (!ensureDirExistence(dir))
            return null;

        return dir;
    }

    private static boolean isExtMediaMounted() {
        // Any state other than mounted, including read-only mounting, counts as unavailable.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Timber.e("External storage is not mounted, state = %s", Environment.getExternalStorageState());
            return false;
        }
        else return true;
    }

    /** Returns a very meaningful timestamp :) */
    private static String getFullTimeStamp() {
        // Locale.US keeps the digits ASCII whatever the device locale; the one-second resolution
        // is what limits createTimeStampedFile to one file per name per second.
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
                .format(new Date());
    }

    /**
     * Not synchronized, unlike most methods here. Inserts a MediaStore image row named fileName
     * plus ".jpg" and writes the bitmap into it as a quality-100 JPEG; on Android 10 and later it
     * targets the primary external volume and the relative folder getAppDirectory returns for
     * pictures.
     */
    public static boolean saveImageToExternalStorage(Context appContext, String fileName, Bitmap bitmap) {
        try {
            ContentResolver resolver = appContext.getContentResolver();
            Uri imagesUri;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                imagesUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else {
                imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }

            ContentValues values = new ContentValues();
            // The relative path column exists from Android 10 on
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES
                                + File.separator + appContext.getText(R.string.dir_root));
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            // insert can return a null Uri and openOutputStream a null stream; requireNonNull
            // turns either into an exception that the catch below handles.
            Uri uri = resolver.insert(imagesUri, values);
            try (OutputStream out = resolver.openOutputStream(Objects.requireNonNull(uri))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, Objects.requireNonNull(out));
            }

            return true;
        } catch (Exception ex) {
            // Every failure, including those null checks, shows a long toast with the exception
            // text and returns false; nothing is logged.
            Toast.makeText(appContext, "Image not saved:\n" + ex, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private FileUtil(){}
}
