/*
 * Uploads one file to a server in fragments of at most 512 KiB, each sent as its own multipart
 * POST. doUpload first computes the file's CRC32 and byte size from a ContentResolver stream,
 * checks the queue's stop flag and, in Wi-Fi-only mode, network availability. It then asks the
 * server, by partial or sync request, for the target URL and the offset already stored. It loops,
 * sending one fragment per 206 reply, and reports start, progress, success, cancel, pause or
 * errors through UploadQueueS callbacks. The uploadedBytes field carries the offset between
 * upload, the loop and progress.
 */
package com.talrovel.z.upload;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.talrovel.Application;
import com.talrovel.enums.BackupTransferType;
import com.talrovel.helpers.StringHelper;
import com.talrovel.managers.BackupMediaManager;
import com.talrovel.managers.RequestManager;
import com.talrovel.managers.SessionManager;
import com.talrovel.upload.FileToUpload;
import com.talrovel.upload.PostUploadPartialRequest;
import com.talrovel.upload.PostUploadSyncRequest;
import com.talrovel.upload.UploadPartialModel;
import com.talrovel.upload.Uploader;
import com.talrovel.utils.HttpUtils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.zip.CRC32;

/**
 * Klasa Uploader - wysylanie pliku w czesciach na serwer.
 * <p>
 * Umozliwia wyslanie pliku we fragmentach.
 *
 */
public class UploaderS {

    /**
     * ERROR_TRY_REPEAT goes with a null info reply, 410, and any unlisted status, including the -1
     * and 504 that upload returns on exceptions; ERROR_GENERAL goes with 408, 409 and 500.
     */
    public static int ERROR_TRY_REPEAT = -2;
    public static int ERROR_FULL_QUEUE = -3;
    public static int ERROR_GENERAL = -1;
    private static final String TAG = "Uploader";

    private UploadQueueS queue;
    private Context context;
    private final String HYPHEN = "--";
    private final String RN = "\r\n";
    /**
     * Offset after the last built fragment; doUpload sets it from the server's chunk, upload
     * advances it, and the loop copies it back into the file after every send.
     */
    private long uploadedBytes = 0;
    /**
     * 524288 bytes: the upper bound of one fragment and the buffer size of the stream upload
     * opens.
     */
    private static final int chunk = 512 * 1024;
    public static int MAX_REPEAT = 3;

    public UploaderS(Context context, UploadQueueS queue) {
        this.context = context;
        this.queue = queue;
    }

    /**
     * getInputStream already returns a BufferedInputStream, so this adds a second buffer of the
     * same size on top.
     */
    public static BufferedInputStream getBufferedInputStream(Uri uri, int bufferSiz) throws FileNotFoundException {
        InputStream fis = getInputStream(uri, bufferSiz);
        return new BufferedInputStream(fis, bufferSiz);
    }

    public static InputStream getInputStream(Uri uri) throws FileNotFoundException {
        return getInputStream(uri, -1);
    }

    /**
     * Blocking server call; a null result makes doUpload report ERROR_TRY_REPEAT.
     */
    private static UploadPartialModel getPartialInfo(FileToUpload fileToUpload) {
        PostUploadPartialRequest request = new PostUploadPartialRequest(fileToUpload, null);
        UploadPartialModel response = RequestManager.getInstance().doSyncRequest(request);
        return response;
    }

    /**
     * Same as getPartialInfo but with the sync request, chosen when uploadType is not 1.
     */
    private static UploadPartialModel getSynchroInfo(FileToUpload fileToUpload) {
        PostUploadSyncRequest request = new PostUploadSyncRequest(fileToUpload, null);
        UploadPartialModel response = RequestManager.getInstance().doSyncRequest(request);

        return response;
    }

    /**
     * Prosty progress upladu
     */
    private int progress(FileToUpload fileToUpload) {
        if (uploadedBytes == 0)
            return 0;
        // Multiplies in long before the int cast, so large sizes do not overflow: 1048576 of
        // 4194304 bytes gives 25.
        return (int) (uploadedBytes * 100 / fileToUpload.size);
    }

    private boolean setCrcAndSize(FileToUpload fileToUpload) {
        // CRC and size are computed only once per file; if getFileCrc stopped early, crc stays
        // null and the next call recomputes both.
        if (fileToUpload.crc != null)
            return true;

        InputStream inputStream = null;

        boolean result = false;

        try {
            // The size is counted from the bytes actually read while the CRC is computed.
            fileToUpload.size = 0;
            // FilterInputStream.read(byte[]) delegates to this three-argument read, so every block
            // getFileCrc reads is also counted into the size.
            inputStream = new FilterInputStream(getInputStream(Uri.parse(fileToUpload.uriString))) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    if (n > 0)
                        fileToUpload.size += n;
                    return n;
                }
            };

            fileToUpload.crc = getFileCrc(inputStream);

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // False on any exception, but doUpload ignores the result and continues.
        return result;
    }

    /**
     * Sends the single fragment that starts at fileToUpload.uploadedBytes and returns the HTTP
     * status, 504 on socket timeout or -1 on any other exception.
     */
    private int upload(FileToUpload fileToUpload, UploadPartialModel request) {

        HttpURLConnection conn = null;
        DataOutputStream dos = null;

        BufferedInputStream filestr = null;
        int code = 0;

        try {

            String boundary = "***" + System.currentTimeMillis() + "***";

            String url = request.url;
            URL uri = new URL(url);

            conn = (HttpURLConnection) uri.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-agent", HttpUtils.getUserAgent());
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            filestr = getBufferedInputStream(Uri.parse(fileToUpload.uriString), chunk);


            String twoHyphens = "--";
            String lineEnd = "\r\n";
            String curLine;
            String nextLine = twoHyphens + boundary + lineEnd;
            String tail = twoHyphens + boundary + "--" + lineEnd;
            String fileName = StringHelper.escapeFileName(fileToUpload.getName());
            curLine = "Content-Disposition: form-data; name=\"files[]\";filename=\"" + fileName + "\"" + lineEnd;

            // Capped at chunk and at what the stream reports available before the skip.
            int bufferSize = Math.min(filestr.available(), chunk);
            byte[] buffer = new byte[bufferSize]; // fixed memory
            int copySize = 0;

            // When the offset already equals the size, no bytes are read and an empty part is sent
            // with a range such as "500-500".
            boolean end = fileToUpload.uploadedBytes == fileToUpload.size;
            long partialUploadedBytes = fileToUpload.uploadedBytes;
            Uploader.skipFully(filestr, partialUploadedBytes);

            //read body to buffer
            if (!end) {
                copySize = filestr.read(buffer, 0, bufferSize);
            }

            // -1 means the stream ended before the offset, although the offset is still below the
            // size.
            if (copySize == -1) {
                throw new IOException("Couldn't read bytes from input stream!");
            }

            byte[] trimmed = new byte[0];
            if (!end) {
                // Trims to the bytes actually read so the body matches Content-Length: a
                // 524288-byte buffer filled with 100000 bytes becomes a 100000-byte array.
                if (bufferSize != copySize) {
                    trimmed = new byte[copySize];
                    System.arraycopy(buffer, 0, trimmed, 0, copySize);
                    buffer = trimmed;
                }
            } else {
                buffer = trimmed;
            }

            // Advanced before the server answers; doUpload stores it even if the send fails.
            uploadedBytes = partialUploadedBytes + copySize;

            //calculate contentLength
            int contentLength = curLine.getBytes().length + lineEnd.getBytes().length + nextLine.getBytes().length;
            if (!end) {
                contentLength += buffer.length;
            }
            contentLength += lineEnd.getBytes().length + tail.getBytes().length;

            conn.setFixedLengthStreamingMode(contentLength);
            conn.setRequestProperty("Content-Length", String.valueOf(contentLength));
            //calculate range
            long rangeEnd = end ? partialUploadedBytes : (partialUploadedBytes + buffer.length);
            conn.setRequestProperty("File-Range", partialUploadedBytes + "-" + rangeEnd);

            // writeBytes emits one byte per char, enough for the ASCII boundary lines; the
            // disposition line is encoded as UTF-8 so accented file names survive.
            dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(nextLine);
            //fileName with accent
            dos.write(curLine.getBytes(Charset.forName("UTF-8")));
            dos.writeBytes(lineEnd);
            if (!end) {
                dos.write(buffer);
            }
            dos.writeBytes(lineEnd);
            dos.writeBytes(tail);

            // Reading the status sends the request and waits for the reply.
            code = conn.getResponseCode();
            Log.w(TAG, "== Upload code: " + code + ", msg: " + conn.getResponseMessage());

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            code = 504;
        } catch (Exception e) {
            e.printStackTrace();
            code = -1;
        } finally {
            // Closes the file stream, flushes and closes the body, then drops the connection, each
            // guarded so one failure does not skip the rest.
            if (filestr != null) {
                try {
                    filestr.close();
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

        return code;
    }

    public void doUpload(FileToUpload fileToUpload) {
        // Also fixes fileToUpload.size, which the end check and progress in later steps rely on.
        setCrcAndSize(fileToUpload);

        if (queue.isStop()) {
            queue.callbackCancel(fileToUpload);
            return;
        }
        // Only in Wi-Fi-only mode; no network pauses the file instead of failing it.
        if (SessionManager.getInstance().getBackupTransferType() == BackupTransferType.TRANSFER_OVER_WIFI) {
            if (!BackupMediaManager.getInstance().checkIfNetworkIsAvailable(1)) {
                queue.callbackPause(fileToUpload);
                return;
            }
        }

        //=== get model ===//
        UploadPartialModel request = new UploadPartialModel();
        request.url = fileToUpload.uploadUrl;
        request.chunk = fileToUpload.uploadedBytes;
        request.uploadCompleted = false;
        UploadPartialModel response = null;
        if (fileToUpload.uploadType == 1) {
            response = getPartialInfo(fileToUpload);
        } else {
            response = getSynchroInfo(fileToUpload);
        }

        if (response == null) {
            queue.callbackError(fileToUpload, ERROR_TRY_REPEAT, "Error partial request");
            Log.e(TAG, "Error partial request");
            return;
        }

        // Resumes from the server's offset and URL, not the local ones.
        fileToUpload.uploadUrl = response.url;
        this.uploadedBytes = fileToUpload.uploadedBytes = response.chunk;

        // The server already holds the whole file, so nothing is sent.
        if (response.uploadCompleted) {
            queue.callbackSuccess(fileToUpload);
            return;
        }

        queue.callbackStart(fileToUpload);

        boolean end = false;
        // Starting at 206 makes the first pass send a fragment.
        int code = 206; //tego uzywamy w petli
        while (!end) {
            // Checked before every step, so a cancel stops the upload between fragments.
            if (fileToUpload.canceled || queue.isStop()) {
                end = true;
                queue.callbackCancel(fileToUpload);
                break;
            }

            switch (code) {

                case 200:
                    end = true;
                    queue.callbackSuccess(fileToUpload);
                    break;

                case 206:
                    queue.callbackProgress(fileToUpload.id, progress(fileToUpload));

                    // Each fragment goes to the URL from the server's info reply.
                    code = upload(fileToUpload, response);
                    fileToUpload.uploadedBytes = uploadedBytes;
                    break;

                case 408:
                    end = true;
                    queue.callbackError(fileToUpload, ERROR_GENERAL, "Http time out");
                    break;
                //Conflict
                case 409:
                    end = true;
                    queue.callbackError(fileToUpload, ERROR_GENERAL, "Http conflict");
                    // Resets the offset so a later attempt starts from byte 0.
                    fileToUpload.uploadedBytes = 0;
                    break;
                //Gone. Try to repeat
                case 410:
                    end = true;
                    queue.callbackError(fileToUpload, ERROR_TRY_REPEAT, "Http gone");
                    break;

                case 500:
                    end = true;
                    queue.callbackError(fileToUpload, ERROR_GENERAL, "Http internal");
                    break;

                default:
                    end = true;
                    queue.callbackError(fileToUpload, ERROR_TRY_REPEAT, "Http unknow error");
                    break;
            }

        }
    }

    /**
     * Reads in 64 KiB blocks and returns null if the queue stops midway; the hex has no leading
     * zeros, so CRC 0x0000abcd gives "abcd".
     */
    public String getFileCrc(InputStream inputStream) throws IOException {
        CRC32 crc = new CRC32();
        byte[] bytes = new byte[1024 * 64];

        int cnt;

        // Stops on -1 at stream end, and also on a read of 0.
        while ((cnt = inputStream.read(bytes)) > 0) {
            if (queue.isStop()) {
                return null;
            }

            crc.update(bytes, 0, cnt);
        }

        return Long.toHexString(crc.getValue());
    }

    /**
     * Zwraca input stream wczytanego pliku.
     *
     * @param uri      plik do wczytania.
     * @param bufferSz buffer size.
     */
    public static InputStream getInputStream(Uri uri, int bufferSz) throws FileNotFoundException {
        InputStream inputStream;

        // Thrown as IllegalArgumentException, which setCrcAndSize and upload catch with their
        // general handlers.
        if (uri == null)
            throw new IllegalArgumentException("Upload. No uriString.");

        ContentResolver resolver = Application.getInstance().getApplicationContext().getContentResolver();

        inputStream = resolver.openInputStream(uri);
        // A size of 0 or less, as getInputStream(Uri) passes with -1, uses BufferedInputStream's
        // default buffer size.
        if (bufferSz > 0)
            return new BufferedInputStream(inputStream, bufferSz);
        else
            return new BufferedInputStream(inputStream);
    }
}
