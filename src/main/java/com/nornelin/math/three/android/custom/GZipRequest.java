package com.nornelin.math.three.android.custom;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * A string request that asks for a gzip body. The map given to the constructor goes out as the
 * request headers (the token and app id travel there), and the reply is unzipped when the server
 * zipped it. Callers that post a form override getParams; by default it is the same map.
 */
public class GZipRequest extends Request<String> {

    private static final String TAG = "GZipRequest";
    private final Response.Listener<String> listener;
    private final Map<String, String> map;

    public GZipRequest(int method, String url, Map<String, String> map, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.map = map;
        this.listener = listener;
    }

    /**
     * A copy of the constructor map plus Accept-Encoding, so the caller's map is left unchanged.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (map != null) headers.putAll(map);
        headers.put("Accept-Encoding", "gzip");
        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        return map;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
            String body = new String(unzip(response), charset);
            return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            Log.e(TAG, "parseNetworkResponse " + e.toString());
            return Response.error(new VolleyError(response));
        }
    }

    /**
     * An error body that came zipped is unzipped too, because Helpers.toastVolleyMessage reads
     * networkResponse.data as JSON text.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        NetworkResponse response = volleyError.networkResponse;
        if (response != null && isGzip(response)) {
            try {
                return new VolleyError(new NetworkResponse(response.statusCode, unzip(response),
                        response.notModified, response.networkTimeMs, response.allHeaders));
            } catch (IOException e) {
                Log.e(TAG, "parseNetworkError " + e.toString());
            }
        }
        return volleyError;
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null) listener.onResponse(response);
    }

    /**
     * Gzip is told by the Content-Encoding header or, failing that, by the gzip magic bytes 1f 8b.
     */
    private static boolean isGzip(NetworkResponse response) {
        if (response.data == null || response.data.length == 0) return false;
        if (response.headers != null) {
            for (Map.Entry<String, String> header : response.headers.entrySet()) {
                if ("Content-Encoding".equalsIgnoreCase(header.getKey()) && header.getValue() != null
                        && header.getValue().toLowerCase().contains("gzip"))
                    return true;
            }
        }
        return response.data.length >= 2 && (response.data[0] & 0xff) == 0x1f && (response.data[1] & 0xff) == 0x8b;
    }

    private static byte[] unzip(NetworkResponse response) throws IOException {
        if (!isGzip(response)) return response.data != null ? response.data : new byte[0];
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(response.data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
