/*
 * The constructor opens the connection and takes the output stream, which connects, so every
 * header must be set before that point. Parts are written in the order they are called, each after
 * its own boundary line. Text goes through the PrintWriter and file bytes go straight to the same
 * stream, so the flush calls keep them in order. finish must be called exactly once, after the
 * last part, because it closes the writer.
 */
package com.velveza.callbreakmultiplayer.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends a multipart/form-data POST over HttpURLConnection: text fields and file parts are written
 * as they are added, and finish() closes the body and returns the response body.
 */
public class MultipartUploader {

    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream outputStream;
    private final PrintWriter writer;

    public MultipartUploader(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // The current millisecond count between "===" markers; nothing here checks that this text
        // does not appear inside a part.
        boundary = "===" + System.currentTimeMillis() + "===";
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        outputStream = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    public void addFormField(String name, String value) {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        // The flush pushes the text through the charset encoder into outputStream, so it lands
        // ahead of any raw file bytes written later.
        writer.flush();
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        writer.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // Without this flush the part headers could reach the stream after the file bytes that are
        // written to it directly.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        // The file is copied in 4096-byte chunks until read returns -1; an empty file gives a part
        // with no content.
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();

        writer.append(LINE_FEED);
        writer.flush();
    }

    public String finish() throws IOException {
        // The closing boundary ends in two dashes, and closing the writer also closes
        // outputStream, which ends the body.
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        writer.close();

        StringBuilder response = new StringBuilder();
        // Reading sends the request and waits for the reply; a non-2xx status makes getInputStream
        // throw IOException, and lines are joined without separators.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        reader.close();
        connection.disconnect();
        return response.toString();
    }
}
