package com.zalrelor.yardmagic.core.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends one multipart/form-data POST: header fields, then form fields and files in the order they
 * are added, and finish() reads the reply. Headers must be added before the first field or file,
 * since the body is opened then.
 */
public class MultipartUtility {

    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    private OutputStream outputStream;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        boundary = "===" + System.currentTimeMillis() + "===";
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    public void addHeaderField(String name, String value) {
        httpConn.setRequestProperty(name, value);
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_FEED);
        write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED);
        write("Content-Type: text/plain; charset=" + charset + LINE_FEED);
        write(LINE_FEED);
        write(value + LINE_FEED);
    }

    /**
     * Sends the file's bytes as a part named fieldName, with the file's name.
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        write("--" + boundary + LINE_FEED);
        write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED);
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        write("Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + LINE_FEED);
        write("Content-Transfer-Encoding: binary" + LINE_FEED);
        write(LINE_FEED);
        OutputStream out = body();
        FileInputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        } finally {
            inputStream.close();
        }
        write(LINE_FEED);
    }

    /**
     * Closes the body and returns the reply's text, read from the error stream when the status is
     * not a success.
     */
    public String finish() throws IOException {
        write("--" + boundary + "--" + LINE_FEED);
        outputStream.close();
        try {
            int status = httpConn.getResponseCode();
            InputStream in = status >= 200 && status < 300 ? httpConn.getInputStream() : httpConn.getErrorStream();
            if (in == null) {
                return "";
            }
            StringBuilder response = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            return response.toString().trim();
        } finally {
            httpConn.disconnect();
        }
    }

    /**
     * Writes the bitmap as a JPEG into a new file in the app's cache directory, for upload. Returns
     * null when the file cannot be written.
     */
    public static File createFileFromBitmap(Bitmap bitmap, Context context) {
        try {
            File file = File.createTempFile("image", ".jpg", context.getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    private OutputStream body() throws IOException {
        if (outputStream == null) {
            outputStream = httpConn.getOutputStream();
        }
        return outputStream;
    }

    private void write(String text) throws IOException {
        body().write(text.getBytes(charset));
    }
}
