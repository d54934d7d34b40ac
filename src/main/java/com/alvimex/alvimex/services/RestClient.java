/*
 * Sends one HTTP request built from collected parameters, headers and files, and keeps the status,
 * message and body for the caller to read afterwards. Callers fill it through addParam, addHeader
 * and addImageParam, then call Execute, which blocks until the response has been read. GET puts
 * the parameters in the query string, while POST and PUT send them form-encoded. Any file
 * parameter switches a non-GET request to a multipart body. ExecuteRequest records the outcome and
 * maps timeouts and other I/O failures to special response codes.
 */
package com.alvimex.alvimex.services;

import android.content.ContentValues;
import android.graphics.Bitmap;

import com.alvimex.alvimex.utility.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class RestClient {

    public enum RequestMethod {
        GET, POST, DELETE, PUT
    }

    private static final String TAG = "RestClient";
    private ContentValues params;
    /**
     * Each value is either JPEG bytes from a bitmap or a file path string; Execute streams the two
     * kinds differently.
     */
    private ContentValues imageParams;
    private ContentValues headers;
    private boolean isLoading;
    String url;

    /**
     * After Execute this holds the HTTP status, Error.TimeOut after a socket timeout, or -1 after
     * any other I/O failure.
     */
    int responseCode;
    String message;

    String responseString;
    public Callbacks callbacks;

    public RestClient(String url) {
        this.url = url;
        params = new ContentValues();
        imageParams = new ContentValues();
        headers = new ContentValues();
    }

    public void addParam(String name, String value) {
        // Null values are skipped, and ContentValues keeps one value per name, so a repeated name
        // replaces the earlier value.
        if (value != null)
            params.put(name, value);
    }

    public void setCallbackListener(Callbacks listener) {
        callbacks = listener;
    }

    /**
     * A bitmap takes priority over a path when both are given. The bitmap is encoded here as JPEG
     * at quality 100, while a path is only stored and its file is read during Execute. With both
     * null, nothing is added.
     */
    public void addImageParam(String name, Bitmap value, String videoPath) {
        if (value != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            value.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bb = bos.toByteArray();
            imageParams.put(name, bb);
        } else if (videoPath != null) {
            imageParams.put(name, videoPath);
        }

    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public boolean isRequestLoading() {
        return isLoading;
    }

    public String getResponse() {
        return responseString;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getErrorMessage() {
        return message;
    }

    public void Execute(RequestMethod method) throws Exception {

        // Only ExecuteRequest clears this, so it stays true if an exception escapes before the
        // response is read.
        isLoading = true;
        URL url = null;
        HttpURLConnection connection = null;
        switch (method) {
            case GET: {
                if (params != null && params.size() > 0) {
                    //add parameters
                    url = new URL(this.url + "?" + getPostDataString(params));
                } else {
                    url = new URL(this.url);
                }
                connection = (HttpURLConnection) url.openConnection();
                // Only GET sets 30-second connect and read timeouts; the other methods keep the
                // connection defaults.
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);
                log("GET: " + url.toString());
                break;
            }

            case POST: {
                url = new URL(this.url);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                break;
            }
            case PUT: {
                url = new URL(this.url);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                break;
            }
            case DELETE: {
                url = new URL(this.url);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("DELETE");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                break;
            }
        }

        if (connection != null) {
            //add header
            for (Map.Entry<String, Object> entry : headers.valueSet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue().toString());
            }
            // Headers are applied before any body is written, because request properties can no
            // longer be changed once the output stream is open.
            if (method != RequestMethod.GET) {
                //add parameters
                if (imageParams.size() > 0) {
                    // This holds the whole Content-Type value, not just the boundary token; the
                    // same token separates each part below.
                    String boundary = "multipart/form-data;boundary=" + "XXXXdbasHDBHDBVHFBJBAHISBQEXXXXXXXUBIBasckjsabcsabdXXXX";
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);

                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setRequestProperty("Content-Type", boundary);
                    // Chunked mode sends the body in 1024-byte chunks instead of buffering all of
                    // it to work out a Content-Length, which matters for large files.
                    connection.setChunkedStreamingMode(1024);
                    DataOutputStream request = new DataOutputStream(connection.getOutputStream());

                    // Plain parameters go first as text fields, each framed by a boundary line and
                    // a blank line after its header.
                    for (Map.Entry<String, Object> entry : params.valueSet()) {
                        request.writeBytes("--" + "XXXXdbasHDBHDBVHFBJBAHISBQEXXXXXXXUBIBasckjsabcsabdXXXX" + "\r\n");
                        request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n");
                        request.writeBytes(entry.getValue().toString() + "\r\n");
                    }
                    for (Map.Entry<String, Object> entry : imageParams.valueSet()) {
                        request.writeBytes("--" + "XXXXdbasHDBHDBVHFBJBAHISBQEXXXXXXXUBIBasckjsabcsabdXXXX" + "\r\n");
                        request.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"image.jpg\"\r\n");
                        request.writeBytes("Content-Type: image/jpeg\r\n\r\n");
                        String videoPath = null;
                        if (entry.getValue() instanceof byte[]) {
                            byte[] bb = (byte[]) entry.getValue();
                            request.write(bb);
                        } else if (entry.getValue() instanceof String) {
                            videoPath = ((String) entry.getValue());
                        }
                        // The file is copied 1 KB at a time and flushed after each chunk, so
                        // progress reports follow the bytes handed to the stream.
                        if (videoPath != null) {
                            byte[] bufferVideo = new byte[1024];
                            int lengthVideo;
                            File fileVideo = new File(videoPath);
                            BufferedInputStream bisVideo = new BufferedInputStream(new FileInputStream(fileVideo));
                            int uploaded = 0;
                            while ((lengthVideo = bisVideo.read(bufferVideo)) != -1) {
                                request.write(bufferVideo, 0, lengthVideo);
                                request.flush();
                                uploaded = uploaded + lengthVideo;
                                if (callbacks != null) {
                                    // uploaded is cumulative: a 2500-byte file reports 1024, 2048,
                                    // then 2500. A file longer than Integer.MAX_VALUE bytes makes
                                    // parseInt throw NumberFormatException.
                                    int total = Integer.parseInt(fileVideo.length() + "");
                                    callbacks.onProgressChange(uploaded, total);
                                }
                            }
                            bisVideo.close();
                        }
                        request.writeBytes("\r\n");
                    }

                    // The boundary with a trailing "--" ends the multipart body.
                    request.writeBytes("--" + "XXXXdbasHDBHDBVHFBJBAHISBQEXXXXXXXUBIBasckjsabcsabdXXXX" + "--\r\n");

                    request.flush();
                    request.close();
                } else {
                    if (method == RequestMethod.DELETE) {
                        // A DELETE without file parameters writes no body; ExecuteRequest still
                        // asks this connection for its response.
                        connection.disconnect();
                    } else {
                        // For example, a single parameter q with value "a b" is written as q=a+b.
                        String queryString = getPostDataString(params);
                        log(connection.getRequestMethod() + ": " + url.toString() + " params:" + queryString);
                        OutputStream outputStream = connection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                        writer.write(queryString);
                        writer.flush();
                        writer.close();
                        outputStream.close();
                    }
                }
            }
        }

        ExecuteRequest(connection);

    }

    private void ExecuteRequest(HttpURLConnection urlConnection) {

        try {
            // getResponseCode sends the request if it hasn't gone out yet and blocks until the
            // status line arrives.
            responseCode = urlConnection.getResponseCode();
            message = urlConnection.getResponseMessage();
            // For 4xx and 5xx statuses getInputStream would throw, so the body comes from the
            // error stream, which is null when the server sent none.
            if (responseCode >= 400) {
                InputStream errorStream = urlConnection.getErrorStream();
                responseString = errorStream != null ? ConvertToString(errorStream) : null;
            } else {
                responseString = ConvertToString(urlConnection.getInputStream());
            }
        } catch (SocketTimeoutException e) {
            // This catch must stay above the IOException one, since SocketTimeoutException is a
            // subclass of IOException.
            responseCode = Error.TimeOut;
            e.printStackTrace();
        } catch (IOException e) {
            responseCode = -1;
            e.printStackTrace();
        }
        isLoading = false;

        log("rseponseCode:" + responseCode + " responseMessage:" + message + " Response String\n" + responseString);
    }

    /**
     * Joins lines with their breaks dropped, so "a\nb" becomes "ab". On a read error it returns
     * the text read so far. Decoding uses the platform default charset.
     */
    public String ConvertToString(InputStream stream) {
        InputStreamReader inputStreamReader = new InputStreamReader(stream);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        String result = "";
        String receiveString;

        try {

            while ((receiveString = reader.readLine()) != null) {
                result = result + receiveString;
            }

        } catch (IOException ioException) {
            ioException.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        return result;
    }

    //*******Make Parameter string*********//
    private String getPostDataString(ContentValues params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Object> entry : params.valueSet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
        }
        return result.toString();
    }

    private static void log(String response) {
        Logger.d(TAG, response);
    }


    /**
     * uploaded is the bytes of the current file written so far, and total is that file's length.
     */
    public interface Callbacks {
        void onProgressChange(int uploaded, int total);
    }
}
