/*
 * Downloads a URL into memory on a new thread and reports each stage as a URLLoaderEvent. load
 * starts the worker, which dispatches onLoaderStart and runs the request on the statically built
 * OkHttp client. It then copies the body into a byte array, dispatching onLoaderProgress as it
 * goes, and ends with onLoaderComplete or onLoaderIOError. Every event is dispatched with the
 * thread controller captured when the loader was constructed. The bytes are read back with getData
 * after completion.
 */
package rs.lib.net;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import rs.lib.D;
import rs.lib.event.EventDispatcher;
import rs.lib.thread.IThreadController;
import rs.lib.thread.RsThreadManager;
import rs.lib.util.RsUtil;

public class URLLoader extends EventDispatcher {

    private final IThreadController myThreadController;
    private String myUrlString;
    /**
     * Shared by all loaders and by OkHttpUtil. It is built once in the static initializer with
     * 10-second connect, read and write timeouts.
     */
    private static OkHttpClient ourClient;
    private byte[] myData;

    /**
     * Progress counters updated by copy. The total is the response's declared length, which OkHttp
     * reports as -1 when unknown, so listeners may see a negative total.
     */
    private int myLoadedBytes;
    private int myTotalBytes;

    private Runnable myLoadRunnable = new Runnable() {

        @Override
        public void run() {
            dispatchEvent(new URLLoaderEvent("onLoaderStart"), myThreadController);

            Request.Builder builder = new Request.Builder();
            builder.url(myUrlString);
            Request okRequest = builder.build();
            try {
                Response okResponse = ourClient.newCall(okRequest).execute();
                if (okResponse == null) {
                    log("response null!!!");
                    dispatchEvent(new URLLoaderEvent("onLoaderIOError", new IOException("response null!!!")), myThreadController);
                    return;
                }

                handleResponse(okResponse);
            } catch (IOException e) {
                log("error=%s", e);
                dispatchEvent(new URLLoaderEvent("onLoaderIOError", e), myThreadController);
            } catch (Exception e) {
                log("error=%s", e);
                dispatchEvent(new URLLoaderEvent("onLoaderIOError", e), myThreadController);
            }
            // Lowers the running counter that load raised, once the request has finished or
            // failed.
            D.threadRunningCount--;

        }

        private void handleResponse(Response okResponse) {

            InputStream is = null;
            ByteArrayOutputStream output = null;
            try {
                int code = okResponse.code();
                boolean success = okResponse.isSuccessful();
                log("response code=%d, successful=%b", code, success);

                // A non-2xx status closes the body so the connection is released. It then reports
                // onLoaderIOError with the status code in the message.
                if (!success) {
                    okResponse.body().close();
                    onErrorOccured(new Exception("Http error: code="+code));
                    return;
                }

                long contentLength = okResponse.body().contentLength();
                log("response contentLength=%d", contentLength );
                myTotalBytes = (int) contentLength;
                myLoadedBytes = 0;
                is = new BufferedInputStream(okResponse.body().byteStream());

                output = new ByteArrayOutputStream();
                copy(is, output);
                // myData is assigned before onLoaderComplete is dispatched, so a listener can call
                // getData from the completion event.
                myData = output.toByteArray();

                log("reading response data finished");

                dispatchEvent(new URLLoaderEvent("onLoaderComplete"), myThreadController);

            } catch (IOException e) {
                log("handle response error=%s", e);
                dispatchEvent(new URLLoaderEvent("onLoaderIOError", e), myThreadController);
            } finally {
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                if (output != null)
                    try {
                        output.close();
                    } catch (IOException e) {
                    }
            }
        }

        private void log(String p, Object... args) {
        }
    };
    private void onErrorOccured(Exception e) {
        dispatchEvent(new URLLoaderEvent("onLoaderIOError", e), myThreadController);
    }

    public URLLoader() {
        // Captured on the constructing thread; every event of this loader is dispatched with it.
        myThreadController = RsThreadManager.getCurrentThreadController();
    }

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);

        ourClient = builder.build();

    }

    public static OkHttpClient getOurClient() {
        return ourClient;
    }

    /**
     * Returns at once and does not wait for the download. The URL goes into a field the worker
     * reads. The running and total counters are raised before the thread starts, so they appear in
     * the error message if thread creation runs out of memory.
     */
    public void load(String urlStr) {
        myUrlString = urlStr;

        D.threadRunningCount++;
        D.threadTotalCount++;
        try {
            new Thread(myLoadRunnable).start();
        } catch (OutOfMemoryError e) {
            throw new RuntimeException("Looks like too many download threads, running=" + D.threadRunningCount + ", total=" + D.threadTotalCount +
                    "\ncaused by " + RsUtil.formatStackTrace(e));
        }
    }

    public void close() {

    }

    /**
     * Null until a download has completed successfully.
     */
    public byte[] getData() {
        return myData;
    }

    /**
     * Reads in 4 KB chunks and dispatches one progress event per chunk. For example, a 10000-byte
     * body read as 4096, 4096 and 1808 bytes reports 4096, 8192 and 10000 loaded.
     */
    private void copy(InputStream input, OutputStream output) throws IOException {
        int n;
        byte[] buffer = new byte[1024 * 4];

        while (-1 != (n = input.read(buffer))) {

            myLoadedBytes += n;
            output.write(buffer, 0, n);

            dispatchEvent(new URLLoaderEvent("onLoaderProgress", myLoadedBytes, myTotalBytes), myThreadController);
        }
    }


}
