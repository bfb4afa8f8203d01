/*
 * Supplies photo bytes from one entry of a zip file; each openStream call returns a fresh stream
 * over that entry, so the zip file must still be open when it is called.
 */
package yo.lib.skyeraser.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LandscapeZipPhotoProvider extends PhotoProvider {
    private final ZipEntry myZipEnry;
    private final ZipFile myZipFile;

    public LandscapeZipPhotoProvider(ZipEntry zipEntry, ZipFile zipFile) {
        myZipEnry = zipEntry;
        myZipFile = zipFile;
    }

    @Override
    public InputStream openStream() throws IOException {
        return myZipFile.getInputStream(myZipEnry);
    }
}
