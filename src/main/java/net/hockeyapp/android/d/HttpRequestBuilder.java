/*
 * Builds an HttpURLConnection step by step: fluent setters record the method, headers, a text body
 * or a form body, and build() applies them in order. build() opens the connection, sets timeouts,
 * the request method and headers, then writes the text body and any multipart payload. It returns
 * the connection for the caller to read the response. IO failures inside build() and an
 * unsupported charset inside form() are rethrown as unchecked RuntimeExceptions.
 */
package net.hockeyapp.android.d;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpRequestBuilder {
    private final String url;
    private String method;
    private final Map<String, String> headers;
    private String body;
    /**
     * 120 000 ms, so two minutes, used as both the connect timeout and the read timeout in
     * build().
     */
    private int timeout = 120 * 1000;
    private d multipart;

    public HttpRequestBuilder(String url) {
        this.url = url;

        headers = new HashMap<>();
    }

    public HttpRequestBuilder method(String method) {
        this.method = method;

        return this;
    }

    public HttpRequestBuilder body(String body) {
        this.body = body;

        return this;
    }

    /**
     * Replaces any earlier body with the UTF-8 URL-encoded parameters and sets the form content
     * type header.
     */
    public HttpRequestBuilder form(Map<String, String> parameters) {
        try {
            String body = encode(parameters, "UTF-8");

            setHeader("Content-Type", "application/x-www-form-urlencoded");

            body(body);

            return this;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public HttpRequestBuilder setHeader(String name, String value) {
        headers.put(name, value);

        return this;
    }

    public HttpURLConnection build() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);

            // On GINGERBREAD and older the connection is asked to close after the request rather
            // than be kept alive.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
                connection.setRequestProperty("Connection", "close");
            }

            if (!TextUtils.isEmpty(method)) {
                connection.setRequestMethod(method);

                // Output is enabled for any non-empty body, and also for POST and PUT when the
                // body is empty, for example a multipart-only upload.
                if (!TextUtils.isEmpty(body)
                        || method.equalsIgnoreCase("POST")
                        || method.equalsIgnoreCase("PUT")
                        ) {
                    connection.setDoOutput(true);
                }
            }

            // Headers must be applied here, before getOutputStream below, because
            // HttpURLConnection rejects new request properties once the output stream has been
            // opened.
            for (String name : headers.keySet()) {
                String value = headers.get(name);

                connection.setRequestProperty(name, value);
            }

            if (!TextUtils.isEmpty(body)) {
                OutputStream stream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));

                writer.write(body);
                writer.flush();
                writer.close();
            }

            if (multipart != null) {
                // The multipart Content-Length comes from multipart.b(), and the bytes written
                // come from multipart.c().
                connection.setRequestProperty("Content-Length", String.valueOf(multipart.b()));
                final BufferedOutputStream bos = new BufferedOutputStream(connection.getOutputStream());
                bos.write(multipart.c().toByteArray());
                bos.flush();
                bos.close();
            }

            return connection;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * URL-encodes each key and value and joins the pairs with "&"; for example {"q": "a b"}
     * becomes "q=a+b". Pairs follow the map's iteration order, which HashMap does not fix, and
     * URLEncoder.encode throws NullPointerException on a null value.
     */
    private static String encode(Map<String, String> parameters, String charset) throws UnsupportedEncodingException {
        List<String> parts = new ArrayList<>();

        for (String key : parameters.keySet()) {
            String value = parameters.get(key);

            parts.add(URLEncoder.encode(key, charset) + "=" + URLEncoder.encode(value, charset));
        }

        return TextUtils.join("&", parts);
    }
}
