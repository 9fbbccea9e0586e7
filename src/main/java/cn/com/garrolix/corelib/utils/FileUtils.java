/*
 * Static java.io helpers for sizing a file, guessing a MIME type from its extension, unpacking a
 * zip, creating an empty file in place of an old one, and writing UTF-8 text. The only shared
 * state is the fixed extension table, and any failure to create a directory or file is thrown as
 * IOException rather than returned.
 */
package cn.com.garrolix.corelib.utils;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {
    /**
     * Checked before the platform's MimeTypeMap, so these two entries win over the system's
     * mapping; the keys are lower-case because lookups lower-case the extension.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("mp4", "video/mp4");
    }

    private FileUtils() {
    }

    /**
     * @return the size in bytes, 0 for a missing file
     */
    public static long calculateFileSize(File file) {
        // A directory and a path that does not exist both give 0, since isFile() is false for
        // them.
        return file != null && file.isFile() ? file.length() : 0L;
    }

    /**
     * The MIME type from the file name's extension, "application/octet-stream" if unknown.
     */
    public static String getFileMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Takes the text after the last dot, so "Photo.JPG" gives "jpg" and image/jpeg, while
        // "README" (no dot) and "notes." (dot at the end) both give "" and skip the platform
        // lookup, ending at application/octet-stream.
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        String type = MIME_TYPES.get(extension);
        if (type == null && extension.length() > 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * Unpacks the zip file into destDir.
     */
    public static void unzipFile(File zipFile, String destDir) throws IOException {
        File dest = new File(destDir);
        if (!dest.exists() && !dest.mkdirs()) {
            throw new IOException("cannot create " + destDir);
        }
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            // One buffer is reused for every entry, and each entry is copied in full before the
            // next one starts.
            byte[] buffer = new byte[8192];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names are resolved against dest as given, so "img/a.png" lands in
                // destDir/img/a.png.
                File target = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                // A zip need not list a directory entry before its files, so parent folders are
                // made here as well.
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                InputStream in = zip.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                try {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Creates dir if needed and returns the (new, empty) file name inside it; an existing file of
     * that name is replaced.
     */
    public static File createFile(String dir, String name) throws IOException {
        File directory = new File(dir);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(directory, name);
        // Deleting first lets createNewFile succeed and yields an empty file even when an older
        // file of that name existed.
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot replace " + file.getAbsolutePath());
        }
        if (!file.createNewFile()) {
            throw new IOException("cannot create " + file.getAbsolutePath());
        }
        return file;
    }

    /**
     * @return true when the external storage is mounted writable
     */
    public static boolean isSDCardEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Writes content (UTF-8) to the file at path, appended or replacing it.
     */
    public static void writeFile(String path, String content, boolean append) throws IOException {
        // append true adds to the end of an existing file and false truncates it; closing the
        // writer also closes the FileOutputStream.
        Writer writer = new OutputStreamWriter(new FileOutputStream(path, append), "UTF-8");
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }
}
