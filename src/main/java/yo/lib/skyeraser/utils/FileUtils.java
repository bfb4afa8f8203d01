/*
 * Provides file and stream helpers: recursive directory deletion, reading a stream or file fully
 * into memory, and copying a stream into a named file. The reading overloads chain: the path
 * version opens a file stream, passes it to the stream version and closes it afterwards.
 * saveToFile reports failure through its boolean result and the log instead of throwing.
 */
package yo.lib.skyeraser.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {
    private static final String LOG_TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * Deletes depth first, because a directory can only be removed once it is empty. The result
     * reflects only the final delete of the given directory; results for the children are ignored.
     * A missing directory gives false, and a plain file is simply deleted, since its listFiles is
     * null.
     */
    public static boolean deleteDirectory(File directory) {
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return directory.delete();
    }

    /**
     * Chunk size for each read in readAsByteArray.
     */
    private static final int READ_BUFFER_SIZE = 1024; // 1 Kb

    /**
     * Reads until read returns -1, so an empty stream yields an empty array. The stream is left
     * open for the caller, who owns it.
     */
    public static byte[] readAsByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[READ_BUFFER_SIZE];
        while (true) {
            int len = inputStream.read(buf);
            if (-1 == len) {
                break;
            }
            byteArrayOutputStream.write(buf, 0, len);
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static byte[] readAsByteArray(String inputPath) throws IOException {
        // The stream is closed even if reading throws.
        FileInputStream fileInputStream = new FileInputStream(inputPath);
        try {
            byte[] result = readAsByteArray(fileInputStream);
            return result;
        } finally {
            fileInputStream.close();
        }
    }

    public static boolean saveToFile(InputStream input, File destination, String fileName) {
        Logger.v("FileUtils", "saveToFile: %s", fileName);
        // Any existing file of that name is deleted first, so the copy replaces it rather than
        // appending to it.
        File outputFile = new File(destination, fileName);
        if (outputFile.exists()) {
            outputFile.delete();
        }
        Logger.v("FileUtils", "saveToFile: path %s", outputFile.getAbsolutePath());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
            byte[] buffer = new byte[1024];
            int len1 = 0;
            // Copies in 1024-byte chunks until the input reports end of stream. The input stream
            // is not closed here.
            while ((len1 = input.read(buffer, 0, buffer.length)) != -1) {
                fos.write(buffer, 0, len1);
            }
            fos.flush();
            Logger.v("FileUtils", "saveToFile: finished");
            return true;
        } catch (IOException ioe) {
            Logger.e("FileUtils", "saveToFile: error " + ioe);
            return false;
        } finally {
            if (fos != null) {
                try {
                    // Close errors are swallowed, so a copy that has already flushed still returns
                    // true.
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
