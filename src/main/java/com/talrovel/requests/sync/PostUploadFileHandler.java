/*
 * Uploads one chunk of a file as a single multipart/form-data POST over HttpURLConnection.
 * makeRequest opens the source, either a path on disk or the stream UploadFile gives from a Uri.
 * It skips to the offset reported by UploadFile.getChunk, reads at most CHUNK_SIZE bytes, computes
 * the exact body length for fixed-length streaming, writes one part and returns the HTTP status.
 * mUploadedBytes records the bytes sent in this call; it is reset to 0 at the start and on any I/O
 * failure, so it is read after makeRequest. When the offset equals the file size, an empty closing
 * part is sent.
 */
package com.talrovel.requests.sync;

import android.net.Uri;

import com.talrovel.Application;
import com.talrovel.helpers.StringHelper;
import com.talrovel.models.UploadFile;
import com.talrovel.utils.Logs;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;

@Deprecated
public class PostUploadFileHandler {
    /**
     * Max size of a chunk sent in one request (512 kB).
     */
    public static final int CHUNK_SIZE = 1024 * 512;

    /**
     * Returned instead of an HTTP status when connecting or reading times out.
     */
    public static final int RESPONSE_CODE_SOCKET_EXCEPTION = -100;

    /**
     * Number of uploaded bytes within this request.
     */
    private int mUploadedBytes;

    /**
     * Getter for uploaded bytes.
     *
     * @return number of uploaded bytes
     */
    public int getUploadedBytes() {
        return mUploadedBytes;
    }

    /**
     * Executes file upload to the given URL.
     *
     * @param uploadFile file to upload
     * @param url        URL address
     * @return HTTP status code
     */
    public int makeRequest(UploadFile uploadFile, String url) {
        // Stays -1 when the source stream cannot be opened or another IOException occurs.
        int responseCode = -1;
        DataOutputStream dos = null;
        String twoHyphens = "--";
        // The same boundary must appear in the Content-Type header and in the delimiters written
        // to the body.
        String boundary = "****";
        String lineEnd = "\r\n";

        String mResponseMessage = "";

        mUploadedBytes = 0;

        HttpURLConnection urlConnection = null;
        try {
            URL locationUrl = new URL(url);

            urlConnection = (HttpURLConnection) locationUrl.openConnection();

            // 30 seconds each for connecting and for waiting on the reply.
            urlConnection.setConnectTimeout(30 * 1000);
            urlConnection.setReadTimeout(30 * 1000);

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            BufferedInputStream bf;
            if (uploadFile.getFileFullPath() == null) {
                // A null stream returns -1 before anything is sent; finally still disconnects.
                bf = uploadFile.getBufferedInputStreamFromUri();

                if (bf == null) {
                    return -1;
                }
            } else {
                File file = new File(uploadFile.getFileFullPath());

                Uri uri = Uri.fromFile(file);

                FileInputStream fz = (FileInputStream) Application.getInstance().getBaseContext().getContentResolver().openInputStream(uri);

                bf = new BufferedInputStream(fz, CHUNK_SIZE);
            }

            String nameDisposition = "Content-Disposition: form-data; name=\"files[]\";filename=\"" + StringHelper.escapeFileName(uploadFile.getName()) + "\"" + lineEnd;

            int totalReadBytes;
            // available() is taken before the skip, so it sizes the buffer from the whole source;
            // for example, a 600 kB file gives min(614400, 524288) = 524288.
            int chunkLen = Math.min(bf.available(), CHUNK_SIZE);

            byte[] buffer = new byte[chunkLen];
            long readBytes = uploadFile.getChunk();

            // An offset equal to the size means no data is left, so only the closing part is sent.
            boolean lastChunk = readBytes == uploadFile.getFileSize();

            bf.skip(readBytes);

            if (!lastChunk) {
                totalReadBytes = bf.read(buffer, 0, chunkLen);

            } else {
                totalReadBytes = 0;

            }

            // End of stream at a non-final offset is treated as an I/O failure.
            if (totalReadBytes == -1) {
                throw new IOException("Couldn't read bytes from input stream!");
            } else {
                byte[] finalBuffer = new byte[0];
                // A short read is trimmed: with chunkLen 524288 and 76288 bytes left, finalBuffer
                // gets 76288 bytes and chunkLen shrinks, so the length and range below match.
                if (lastChunk || chunkLen == totalReadBytes) {
                    finalBuffer = buffer;
                } else {
                    finalBuffer = new byte[totalReadBytes];
                    System.arraycopy(buffer, 0, finalBuffer, 0, totalReadBytes);
                    chunkLen = totalReadBytes;
                }
                mUploadedBytes = totalReadBytes;

                buffer = finalBuffer;

            }

            // Counts every byte written below (opening delimiter, disposition line, blank line,
            // data, closing delimiter) and must match them exactly for fixed-length streaming; a
            // 100-byte chunk with a 60-byte disposition line gives 2+4+2+60+2 + 100 + 2+2+4+2+2 =
            // 182.
            int requestLength = twoHyphens.getBytes().length + boundary.getBytes().length + lineEnd.getBytes().length
                    + nameDisposition.getBytes().length + lineEnd.getBytes().length;

            if (!lastChunk) {
                requestLength += chunkLen;
            }

            requestLength += lineEnd.getBytes().length + twoHyphens.getBytes().length + boundary.getBytes().length + twoHyphens.getBytes().length + lineEnd.getBytes().length;

            urlConnection.setFixedLengthStreamingMode(requestLength);
            urlConnection.setRequestProperty("Content-Length", String.valueOf(requestLength));
            // The range runs from this chunk's start to its end; for example, offset 524288 with
            // 76288 bytes gives 524288-600576, and for the closing part both ends equal the
            // offset.
            urlConnection.setRequestProperty("File-Range", readBytes + "-" + (lastChunk ? readBytes : readBytes + chunkLen));

            dos = new DataOutputStream(urlConnection.getOutputStream());

            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.write(nameDisposition.getBytes(Charset.forName("UTF-8")));
            dos.writeBytes(lineEnd);

            if (!lastChunk) {
                dos.write(buffer);
            }

            bf.close();

            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Completes the request and blocks until the server's status line arrives.
            responseCode = urlConnection.getResponseCode();
            mResponseMessage = urlConnection.getResponseMessage();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            mResponseMessage = "SocketTimeoutException";
            Logs.d(mResponseMessage);
            responseCode = RESPONSE_CODE_SOCKET_EXCEPTION;
            // On failure getUploadedBytes reports 0, so nothing counts as sent.
            mUploadedBytes = 0;
        } catch (IOException e) {
            e.printStackTrace();
            mUploadedBytes = 0;
        } finally {
            if (dos != null) {
                try {
                    dos.flush();
                    dos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        Logs.d("Upload; responseCode: " + responseCode + "; mResponseMessage: " + mResponseMessage);

        return responseCode;
    }
}
