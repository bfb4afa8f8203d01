/*
 * Common source of photo bytes; each subclass decides where openStream reads from.
 */
package yo.lib.skyeraser.core.utils;

import java.io.IOException;
import java.io.InputStream;

public abstract class PhotoProvider {
    public abstract InputStream openStream() throws IOException;
}
