package net.hockeyapp.android.d;

import java.io.ByteArrayOutputStream;

/**
 * Stands in for the crash reporter's SDK (crash reports, beta updates, usage tracking), which can't be had here: a multipart body, c() its bytes and b() their length. Nothing
 * here adds parts to it.
 */
public class d {
    private final ByteArrayOutputStream myOut = new ByteArrayOutputStream();

    public long b() {
        return myOut.size();
    }

    public ByteArrayOutputStream c() {
        return myOut;
    }
}
