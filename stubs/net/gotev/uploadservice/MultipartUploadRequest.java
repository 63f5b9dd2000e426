/*
 * Stand-in for the upload library net.gotev.uploadservice 2.x (MultipartUploadRequest), with only
 * the calls this app makes. startUpload sends one multipart/form-data POST on a worker thread and
 * reports progress, completion or the error through a broadcast that
 * UploadServiceBroadcastReceiver turns into its callbacks.
 */
package net.gotev.uploadservice;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Builds one multipart/form-data POST from the added parameters and files. On startUpload it
 * validates the URL, then sends the request on a plain new thread rather than inside the real
 * library's UploadService. After an IOException it retries straight away, up to maxRetries extra
 * times. It broadcasts progress, completion or the last error, restricted to the app's own
 * package, and the receiver turns those broadcasts into callbacks.
 */
public class MultipartUploadRequest {
    public static final String BROADCAST_ACTION = "net.gotev.uploadservice.broadcast.status";
    static final String STATUS_PROGRESS = "progress";
    static final String STATUS_COMPLETED = "completed";
    static final String STATUS_ERROR = "error";

    private final Context context;
    private final String url;
    private final ArrayList<String[]> files = new ArrayList<>();
    private final ArrayList<String[]> parameters = new ArrayList<>();
    private final ArrayList<String[]> headers = new ArrayList<>();
    private boolean autoDeleteFiles;
    private int maxRetries;

    public MultipartUploadRequest(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        if (!new File(path).exists())
            throw new FileNotFoundException(path);
        files.add(new String[]{parameterName, path});
        return this;
    }

    public MultipartUploadRequest setAutoDeleteFilesAfterSuccessfulUpload(boolean autoDeleteFiles) {
        this.autoDeleteFiles = autoDeleteFiles;
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[]{name, value});
        return this;
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        headers.add(new String[]{name, value});
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public String startUpload() throws MalformedURLException {
        new URL(url);
        final String uploadId = UUID.randomUUID().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int attempt = 0; ; attempt++) {
                    try {
                        upload(uploadId);
                        return;
                    } catch (IOException e) {
                        if (attempt >= maxRetries) {
                            Intent intent = statusIntent(uploadId, STATUS_ERROR);
                            intent.putExtra("exception", e);
                            context.sendBroadcast(intent);
                            return;
                        }
                    }
                }
            }
        }).start();
        return uploadId;
    }

    private void upload(String uploadId) throws IOException {
        String boundary = "-------" + UUID.randomUUID().toString().replace("-", "");
        ArrayList<byte[]> partHeads = new ArrayList<>();
        long total = 0;
        for (String[] parameter : parameters) {
            byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parameter[0]
                    + "\"\r\n\r\n" + parameter[1] + "\r\n").getBytes("UTF-8");
            partHeads.add(head);
            total += head.length;
        }
        for (String[] file : files) {
            File f = new File(file[1]);
            String contentType = URLConnection.guessContentTypeFromName(f.getName());
            byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file[0]
                    + "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: "
                    + (contentType != null ? contentType : "application/octet-stream") + "\r\n\r\n").getBytes("UTF-8");
            partHeads.add(head);
            total += head.length + f.length() + 2;
        }
        byte[] tail = ("--" + boundary + "--\r\n").getBytes("UTF-8");
        total += tail.length;

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setFixedLengthStreamingMode(total);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        for (String[] header : headers)
            connection.setRequestProperty(header[0], header[1]);

        OutputStream out = connection.getOutputStream();
        long written = 0;
        int lastProgress = -1;
        for (int i = 0; i < partHeads.size(); i++) {
            out.write(partHeads.get(i));
            written += partHeads.get(i).length;
            if (i >= parameters.size()) {
                InputStream in = new FileInputStream(files.get(i - parameters.size())[1]);
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                    written += length;
                    lastProgress = reportProgress(uploadId, (int) (written * 100 / total), lastProgress);
                }
                in.close();
                out.write("\r\n".getBytes("UTF-8"));
                written += 2;
            }
        }
        out.write(tail);
        out.close();
        reportProgress(uploadId, 100, lastProgress);

        int responseCode = connection.getResponseCode();
        InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1)
                body.write(buffer, 0, length);
            in.close();
        }
        connection.disconnect();

        if (autoDeleteFiles && responseCode / 100 == 2) {
            for (String[] file : files)
                new File(file[1]).delete();
        }
        Intent intent = statusIntent(uploadId, STATUS_COMPLETED);
        intent.putExtra("responseCode", responseCode);
        intent.putExtra("body", body.toByteArray());
        context.sendBroadcast(intent);
    }

    private int reportProgress(String uploadId, int progress, int lastProgress) {
        if (progress != lastProgress) {
            Intent intent = statusIntent(uploadId, STATUS_PROGRESS);
            intent.putExtra("progress", progress);
            context.sendBroadcast(intent);
        }
        return progress;
    }

    private Intent statusIntent(String uploadId, String status) {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("id", uploadId);
        intent.putExtra("status", status);
        return intent;
    }
}
