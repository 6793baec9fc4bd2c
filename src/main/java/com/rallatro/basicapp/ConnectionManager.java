package com.rallatro.basicapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs one HTTP call off the main thread and reports its parsed JSON body, or a ServiceException,
 * on the main thread.
 */
public class ConnectionManager {

    private static final String HEADER_UPDATE_KEY = "update";
    private static final int CONNECTION_FAILED = -1004;
    private static final int TIMEOUT = 30000;

    public interface onConnectionCompleteListener {
        void onConnectionComplete(JsonElement response, boolean update, ServiceException error);
    }

    private final Handler mHandler;

    public ConnectionManager(Context context) {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void createGetConnection(HashMap<String, String> headers, String uri, onConnectionCompleteListener listener) {
        start("GET", headers, uri, null, null, listener);
    }

    public void createPostConnection(HashMap<String, String> headers, String uri, String jsonBody, onConnectionCompleteListener listener) {
        start("POST", headers, uri, jsonBody.getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/json; charset=utf-8", listener);
    }

    public void createPutConnection(String uri, byte[] data, onConnectionCompleteListener listener) {
        start("PUT", null, uri, data, "image/jpeg", listener);
    }

    private void start(final String method, final HashMap<String, String> headers, final String uri, final byte[] body,
                       final String contentType, final onConnectionCompleteListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JsonElement response = null;
                boolean update = false;
                ServiceException error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                    connection.setRequestMethod(method);
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", contentType);
                        OutputStream out = connection.getOutputStream();
                        out.write(body);
                        out.close();
                    }
                    int status = connection.getResponseCode();
                    update = "true".equals(connection.getHeaderField(HEADER_UPDATE_KEY));
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    String text = in == null ? "" : read(in);
                    connection.disconnect();
                    if (status < 200 || status > 299) {
                        error = new ServiceException(text, status);
                    } else if (!text.trim().isEmpty()) {
                        response = new JsonParser().parse(text);
                    } else if (!"PUT".equals(method)) {
                        error = new ServiceException("Empty response", CONNECTION_FAILED);
                    }
                } catch (Exception e) {
                    error = new ServiceException(String.valueOf(e.getMessage()), CONNECTION_FAILED);
                }
                final JsonElement finalResponse = response;
                final boolean finalUpdate = update;
                final ServiceException finalError = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnectionComplete(finalResponse, finalUpdate, finalError);
                    }
                });
            }
        }).start();
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
