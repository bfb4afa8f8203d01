package rs.lib.xml;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.w3c.dom.Document;

import rs.lib.RsSystemContext;
import rs.lib.net.URLLoader;
import rs.lib.task.Task;
import rs.lib.thread.IThreadController;
import rs.lib.thread.RsThreadManager;

/**
 * Loads an XML document from myUrlString on a worker thread and parses it with the DOM parser.
 * The result is handed to doDomComplete() on the thread that started the task (the main thread
 * when that thread has no controller). A failed download or parse finishes the task with the error.
 */
public class XmlLoadTask extends Task {
    protected String myUrlString;

    /**
     * A subclass clears it when the document is not needed; the task then finishes at start
     * without loading and getDom() stays null.
     */
    protected boolean myIsNeed = true;

    private Document myDom;
    private IThreadController myThreadController;
    private volatile Call myCall;

    public XmlLoadTask(String url) {
        myUrlString = url;
    }

    public Document getDom() {
        return myDom;
    }

    @Override
    protected void doStart() {
        if (!myIsNeed) {
            done();
            return;
        }
        myThreadController = RsThreadManager.getCurrentThreadController();
        if (myThreadController == null) myThreadController = RsSystemContext.geti().mainThreadController;

        myCall = URLLoader.getOurClient().newCall(new Request.Builder().url(myUrlString).build());
        final Call call = myCall;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Document dom = null;
                Exception error = null;
                try {
                    dom = load(call);
                } catch (Exception e) {
                    error = e;
                }
                final Document finalDom = dom;
                final Exception finalError = error;
                myThreadController.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        onLoadFinish(finalDom, finalError);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void doCancel() {
        if (myCall != null) myCall.cancel();
    }

    /**
     * Called with the parsed document on the starting thread; the default finishes the task. An
     * override finishes the task itself, by done() or errorFinish().
     */
    protected void doDomComplete(Document dom) {
        done();
    }

    private void onLoadFinish(Document dom, Exception error) {
        myCall = null;
        // cancelled while loading
        if (myIsFinished) return;
        if (error != null) {
            errorFinish(error);
            return;
        }
        myDom = dom;
        doDomComplete(dom);
    }

    private static Document load(Call call) throws Exception {
        Response response = call.execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("Http error: code=" + response.code() + ", url=" + call.request().url());
            }
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(response.body().byteStream());
        } finally {
            response.close();
        }
    }
}
