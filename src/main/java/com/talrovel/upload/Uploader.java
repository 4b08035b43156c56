/*
 * Uploads a local content URI to a server in 512 KiB multipart POST requests, resuming from an
 * offset the server reports. doUpload first fills in the file's CRC and size and checks the queue
 * stop flag and the Wi-Fi-only setting. It then asks the server for the upload URL and the byte
 * count it already holds. While the server answers 206 it calls upload once per chunk, reporting
 * progress, success, cancel, pause or error back to the UploadQueue. The instance field
 * uploadedBytes carries the offset between doUpload, upload and progress.
 */
package com.talrovel.upload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;

import com.talrovel.Application;
import com.talrovel.enums.BackupTransferType;
import com.talrovel.helpers.StringHelper;
import com.talrovel.managers.BackupMediaManager;
import com.talrovel.managers.RequestManager;
import com.talrovel.managers.SessionManager;
import com.talrovel.utils.HttpUtils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.zip.CRC32;

public class Uploader {
    private static final String TAG = "Uploader";
    public static int ERROR_GENERAL = -1;
    public static int ERROR_TRY_REPEAT = -2;
    public static int ERROR_FULL_QUEUE = -3;
    public static int MAX_REPEAT = 3;
    /**
     * 1 * 512 * 1024 = 524288 bytes; used both as the payload size of each request and as the read
     * buffer size of the input stream.
     */
    private static final int chunk = 1 * 512 * 1024;//512KB
    private final String HYPHEN = "--";
    private final String RN = "\r\n";
    /**
     * Byte offset after the last chunk sent; set from the server's count in doUpload, advanced in
     * upload, and copied back to the file after each request.
     */
    private long uploadedBytes = 0;
    private UploadQueue queue;
    private Context context;

    public Uploader(Context context, UploadQueue queue) {
        this.context = context;
        this.queue = queue;
    }

    private static UploadPartialModel getPartialInfo(final FileToUpload file) {
        PostUploadPartialRequest request = new PostUploadPartialRequest(file, null);
        return RequestManager.getInstance().doSyncRequest(request);
    }

    private static UploadPartialModel getSynchroInfo(final FileToUpload file) {
        PostUploadSyncRequest request = new PostUploadSyncRequest(file, null);
        return RequestManager.getInstance().doSyncRequest(request);
    }

    private int progress(FileToUpload file) {
        // Returns 0 before anything is sent or when the size is unknown, which also avoids
        // dividing by zero.
        if (uploadedBytes == 0 || file.size <= 0) {
            return 0;
        }
        // Multiplies in long before dividing, e.g. 262144 * 100 / 1048576 = 25.
        long percent = uploadedBytes * 100L / file.size;
        return (int) percent;
    }

    /**
     * Returns true without reading when a CRC is already set, so a resumed file is hashed only
     * once; returns false if the stream can't be opened or read.
     */
    private boolean setCrcAndSize(FileToUpload file) {
        if (file.crc != null) {
            return true;
        }

        InputStream is = null;
        try {
            // A one-element array lets the anonymous stream below add to the count.
            final long[] total = {0};
            is = new FilterInputStream(getInputStream(Uri.parse(file.uriString))) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // getFileCrc calls read(byte[]), which FilterInputStream routes to this
                    // three-argument read, so every byte hashed is also counted.
                    int n = super.read(b, off, len);
                    if (n > 0) {
                        total[0] += n;
                    }
                    return n;
                }
            };
            file.crc = getFileCrc(is);
            // The size is what was actually read from the content URI, replacing any value stored
            // before.
            file.size = total[0];
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Reports its outcome only through queue callbacks; each path ends in one of error, cancel,
     * pause or success, and the loop may report progress several times first.
     */
    public void doUpload(FileToUpload file) {
        if (!setCrcAndSize(file)) {
            queue.callbackError(file, ERROR_TRY_REPEAT, "Error reading file");
            Log.e(TAG, "Error reading file");
            return;
        }

        if (queue.isStop()) {
            queue.callbackCancel(file);
            return;
        }

        SessionManager sessionManager = SessionManager.getInstance();
        // When the session allows transfers over Wi-Fi only and no Wi-Fi network is available, the
        // file is paused rather than failed.
        if (sessionManager.getBackupTransferType() == BackupTransferType.TRANSFER_OVER_WIFI &&
                !BackupMediaManager.getInstance().checkIfNetworkIsAvailable(ConnectivityManager.TYPE_WIFI)){
            queue.callbackPause(file);
            return;
        }

        UploadPartialModel dummy = new UploadPartialModel();
        dummy.url = file.uploadUrl;
        dummy.chunk = file.uploadedBytes;
        dummy.uploadCompleted = false;

        UploadPartialModel synchro = null;
        // uploadType 1 asks with a partial request and any other value with a sync request; both
        // return the URL to post to and how many bytes the server already holds.
        if (file.uploadType == 1) {
            synchro = getPartialInfo(file);
        } else {
            synchro = getSynchroInfo(file);
        }

        if (synchro == null) {
            queue.callbackError(file, ERROR_TRY_REPEAT, "Error partial request");
            Log.e(TAG, "Error partial request");
            return;
        }

        file.uploadUrl = synchro.url;
        // The server's count overrides the file's stored offset, so resumption starts where the
        // server says.
        uploadedBytes = synchro.chunk;
        file.uploadedBytes = synchro.chunk;

        // The server already has the whole file, so success is reported without sending anything.
        if (synchro.uploadCompleted) {
            queue.callbackSuccess(file);
            return;
        }

        queue.callbackStart(file);

        // Starting at 206 makes the first pass of the loop send the first chunk.
        int responseCode = 206;
        while (true) {
            // Checked before every chunk, so cancellation takes effect between requests, not
            // during one.
            if (file.canceled || queue.isStop()) {
                queue.callbackCancel(file);
                break;
            }

            switch (responseCode) {
                case 200:
                    queue.callbackSuccess(file);
                    return;
                // 206 means the server expects more; after each chunk the file's offset is synced
                // to uploadedBytes so a later resume begins there.
                case 206:
                    queue.callbackProgress(file.id, progress(file));
                    responseCode = upload(file, synchro);
                    file.uploadedBytes = uploadedBytes;
                    break;
                case 409:
                    queue.callbackError(file, ERROR_GENERAL, "Http conflict");
                    file.uploadedBytes = 0;
                    return;
                case 410:
                    queue.callbackError(file, ERROR_TRY_REPEAT, "Http gone");
                    return;
                case 408:
                    queue.callbackError(file, ERROR_GENERAL, "Http time out");
                    return;
                case 500:
                    queue.callbackError(file, ERROR_GENERAL, "Http internal");
                    return;
                // This also catches 504 and -1, which upload returns for a timeout or any other
                // exception, so both are reported as retryable.
                default:
                    queue.callbackError(file, ERROR_TRY_REPEAT, "Http unknow error");
                    return;
            }
        }
    }

    /**
     * Sends one multipart request holding the chunk that starts at file.uploadedBytes and returns
     * the HTTP status, 504 on socket timeout or -1 on any other exception; only synchro.url is
     * read.
     */
    private int upload(FileToUpload file, UploadPartialModel synchro) {
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        BufferedInputStream fileInputStream = null;

        // The current time makes the boundary differ between requests.
        String boundary = "***" + System.currentTimeMillis() + "***";
        String twoHyphens = "--";
        String lineEnd = "\r\n";

        try {
            String url = synchro.url;
            URL dest = new URL(url);
            conn = (HttpURLConnection) dest.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            String userAgent = HttpUtils.getUserAgent();
            conn.setRequestProperty("User-agent", userAgent);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            // The stream is reopened for every chunk and skipped forward to the offset, so no
            // stream stays open between requests.
            fileInputStream = getBufferedInputStream(Uri.parse(file.uriString), chunk);

            String bodyStart = twoHyphens + boundary + lineEnd;
            String bodyEnd = twoHyphens + boundary + twoHyphens + lineEnd;
            String disposition =
                    "Content-Disposition: form-data; name=\"files[]\";filename=\"" +
                            StringHelper.escapeFileName(file.getName()) + "\"" + lineEnd;

            // The buffer is one chunk of 512 KiB, so one request never carries more than one chunk.
            int bytesAvailable = chunk;
            byte[] buffer = new byte[bytesAvailable];
            // When the offset already equals the size, an empty part is sent with a range such as
            // "1200000-1200000" instead of reading past the end.
            boolean eof = (file.uploadedBytes == file.size);
            skipFully(fileInputStream, file.uploadedBytes);

            // A -1 here means the stream ended before the expected size, which is treated as a
            // failure.
            int bytesRead = (eof ? 0 : fileInputStream.read(buffer, 0, bytesAvailable));
            if (bytesRead == -1) {
                throw new IOException("Couldn't read bytes from input stream!");
            }
            byte[] newBuffer = (eof ? new byte[0] : buffer);
            // A short read, such as the last chunk of a file, is copied into an exact-size array
            // so only bytes actually read are sent.
            if ((!eof) && (bytesAvailable != bytesRead)) {
                newBuffer = new byte[bytesRead];
                System.arraycopy(buffer, 0, newBuffer, 0, bytesRead);
                bytesAvailable = bytesRead;
            }

            // Advanced by the bytes actually read, e.g. offset 1048576 plus 151424 gives 1200000
            // for a 1200000-byte file.
            uploadedBytes = file.uploadedBytes + bytesRead;
            // This length must match the bytes written below, because fixed-length streaming mode
            // requires exactly the declared count.
            int fileSize = (bodyStart.getBytes().length +
                    disposition.getBytes().length + lineEnd.getBytes().length);
            if (!eof) {
                fileSize += bytesAvailable;
            }
            fileSize += lineEnd.getBytes().length + bodyEnd.getBytes().length;
            conn.setFixedLengthStreamingMode(fileSize);
            conn.setRequestProperty("Content-Length", String.valueOf(fileSize));
            // The range end is the start plus the bytes sent, e.g. "1048576-1200000" for the last
            // chunk above.
            conn.setRequestProperty("File-Range", file.uploadedBytes + "-" +
                    (eof ? file.uploadedBytes : file.uploadedBytes + bytesAvailable));

            OutputStream os = conn.getOutputStream();
            dos = new DataOutputStream(os);
            dos.writeBytes(bodyStart);
            dos.write(disposition.getBytes(Charset.forName("UTF-8")));
            dos.writeBytes(lineEnd);
            if (!eof) {
                dos.write(newBuffer);
            }
            dos.writeBytes(lineEnd);
            dos.writeBytes(bodyEnd);

            // Reading the status completes the request and waits for the server's reply.
            int serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = conn.getResponseMessage();
            Log.w(TAG, "== Upload code: " + serverResponseCode +
                    ", msg: " + serverResponseMessage);

            return serverResponseCode;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // A timeout maps to 504, which doUpload reports as retryable through its default case.
            return 504;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (dos != null) {
                try {
                    dos.flush();
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Loops because skip may skip fewer bytes than asked; when it skips none, reading one byte
     * tells a stalled stream from its end, and the end throws. Asking for 1000 when skip returns
     * 600 and then 400 finishes in two passes.
     */
    public static void skipFully(InputStream is, long count) throws IOException {
        while (count > 0) {
            long skipped = is.skip(count);
            if (skipped <= 0) {
                if (is.read() == -1) {
                    throw new IOException("Couldn't skip to the upload offset!");
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    /**
     * Returns null without a hash if the queue stops mid-read; the hex string has no leading
     * zeros, e.g. a CRC of 0xABCD gives "abcd".
     */
    public String getFileCrc(InputStream is) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buf = new byte[65536];
        int length = 0;

        while ((length = is.read(buf)) > 0) {
            if (queue.isStop()) {
                return null;
            }
            crc.update(buf, 0, length);
        }

        return Long.toHexString(crc.getValue());
    }

    /**
     * Wraps the already buffered stream from getInputStream in a second buffer of the same size.
     */
    public static BufferedInputStream getBufferedInputStream(Uri uri, int chunk) throws FileNotFoundException {
        InputStream inputStream = getInputStream(uri, chunk);
        return new BufferedInputStream(inputStream, chunk);

    }

    public static InputStream getInputStream(Uri uri) throws FileNotFoundException {
        return getInputStream(uri, -1);
    }

    /**
     * Opens the URI through the application's content resolver; a chunk of zero or less uses
     * BufferedInputStream's default buffer size.
     */
    public static InputStream getInputStream(Uri uri, int chunk) throws FileNotFoundException {
        if (uri == null) {
            throw new IllegalArgumentException("Upload. No uriString.");
        }
        Context context = Application.getInstance().getApplicationContext();
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        if (chunk > 0) {
            return new BufferedInputStream(inputStream, chunk);
        }
        return new BufferedInputStream(inputStream);
    }
}
