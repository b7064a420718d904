/*
 * Opens HTTP connections for GET, form-style POST and multipart POST requests, and returns each
 * response as a pair of stream and status code. Every request method gets its connection from
 * getHttpConnectionFromURL, sets timeouts, writes any body, and then reads the status. A 204 gives
 * a null stream, 200, 201 and 202 give the normal input stream, and any other code gives the error
 * stream. Any exception thrown along the way is caught and turned into a pair of null and 408, so
 * these methods never throw to the caller. The two multipart methods build their bodies by hand
 * around a fixed boundary, with text fields first and file parts after.
 */
package com.allara.teamwork.base.Utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.allara.teamwork.base.security.SecurityManager;
import com.allara.teamwork.base.ssl.SSLController;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class HttpConnectionHelper {

    /**
     * Default timeouts in milliseconds, 30 seconds each. The multipart methods always use these,
     * while the GET and form POST overloads accept their own values.
     */
    private static int DEFAULT_READ_TIME_OUT = 30000;
    private static int DEFAULT_CONNECT_TIME_OUT = 30000;

    /**
     * Describes one file part for postHttpConnectionWithMultipartData. An entry whose filePath is
     * empty, or names no existing file, adds no part at all.
     */
    public static class MultipartDataEntity {
        public String name;
        /**
         * Sent URL-encoded inside the part's filename attribute, so "my file.png" appears as
         * "my+file.png".
         */
        public String fileName;
        public String contentType;
        public String filePath;
        /**
         * Chooses the decrypting upload path, which reads the file through a cipher from
         * SecurityManager instead of sending its stored bytes unchanged.
         */
        public boolean isFileEncrypted;

        public MultipartDataEntity(String name, String fileName, String contentType, String filePath, boolean isFileEncrypted) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.filePath = filePath;
            this.isFileEncrypted = isFileEncrypted;
        }
    }

    /**
     * GET with the 30-second default timeouts; the three-argument overload does the work.
     */
    public static Pair<InputStream, Integer> getHttpConnection(String urlString) {
        return getHttpConnection(urlString, DEFAULT_READ_TIME_OUT, DEFAULT_CONNECT_TIME_OUT);
    }

    /**
     * Issues a GET by relying on the connection's default method. getResponseCode sends the
     * request and blocks until the status line arrives or a timeout throws. The returned stream is
     * left open for the caller to read and close.
     */
    public static Pair<InputStream, Integer> getHttpConnection(String urlString, int readTimeOut, int connectTimeOut) {
        Pair<InputStream, Integer> pair = null;

        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = getHttpConnectionFromURL(url);
            connection.setReadTimeout(readTimeOut);
            connection.setConnectTimeout(connectTimeOut);
            connection.setDoInput(true);
            int responseCode = connection.getResponseCode();
            InputStream responseStream = null;
            // A 204 carries no body, so null is returned in place of a stream.
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                pair = Pair.create(responseStream, responseCode);
                return pair;
            }
            // Only 200, 201 and 202 count as success. For any other code, such as 404, the body
            // comes from getErrorStream, which is null when the server sent no body.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_ACCEPTED && responseCode != HttpURLConnection.HTTP_CREATED) {
                responseStream = connection.getErrorStream();
            } else {
                responseStream = connection.getInputStream();
            }


            pair = Pair.create(responseStream, responseCode);

        } catch (Exception ex) {
            ex.printStackTrace();
            // Every failure is reported as 408 with a null stream, whether it is a malformed URL,
            // a refused connection or a read timeout.
            pair = Pair.create(null, HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        }
        return pair;

    }

    /**
     * Opens the connection without sending anything. When SSLController supplies an interface,
     * that interface is handed the connection first, so every request helper here picks it up.
     */
    public static HttpURLConnection getHttpConnectionFromURL(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (SSLController.getHttpConnectionSSLInterface() != null) {
            SSLController.getHttpConnectionSSLInterface().wrap(conn);
        }

        return conn;
    }

    public static Pair<InputStream, Integer> postHttpConnection(String urlString, Map<String, String> params) {
        return postHttpConnection(urlString, params, DEFAULT_READ_TIME_OUT, DEFAULT_CONNECT_TIME_OUT);
    }

    /**
     * Sends params as a URL-encoded query-string body in map iteration order. For example, {q="a
     * b", n="1"} becomes "q=a%20b&n=1".
     */
    public static Pair<InputStream, Integer> postHttpConnection(String urlString, Map<String, String> params, int readTimeOut, int connectTimeOut) {
        Pair<InputStream, Integer> pair = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = getHttpConnectionFromURL(url);
            urlConnection.setReadTimeout(readTimeOut);
            urlConnection.setConnectTimeout(connectTimeOut);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // With null or empty params, no output stream is opened and no body is written.
            if ( params != null && params.size() > 0) {
                Uri.Builder builder = new Uri.Builder();

                Iterator<Map.Entry<String, String> > iter = params.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();

                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }

                // Uri.Builder percent-encodes each key and value, and getEncodedQuery joins the
                // pairs with '&'.
                String query = builder.build().getEncodedQuery();
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                // Closing the writer ends the request body; this must happen before
                // getResponseCode reads the reply.
                writer.close();
                os.close();
            }

            // connect does nothing if writing the body has already connected.
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            InputStream responseStream = null;
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                pair = Pair.create(responseStream, responseCode);
                return  pair;
            }
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_ACCEPTED && responseCode != HttpURLConnection.HTTP_CREATED) {
                responseStream = urlConnection.getErrorStream();
            } else {
                responseStream = urlConnection.getInputStream();
            }

            pair = Pair.create(responseStream, responseCode);
        } catch (Exception ex) {
            ex.printStackTrace();
            pair = Pair.create(null, HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        }
        return pair;
    }

    /**
     * Streams text fields and then file parts in one multipart/form-data body using chunked
     * transfer. A null params or data throws inside the try, which yields the null-stream 408
     * pair.
     */
    public static Pair<InputStream, Integer> postHttpConnectionWithMultipartData(String urlString, Map<String, String> params, ArrayList<MultipartDataEntity> data) {
        Pair<InputStream, Integer> pair = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = getHttpConnectionFromURL(url);
            urlConnection.setReadTimeout(DEFAULT_READ_TIME_OUT);
            urlConnection.setConnectTimeout(DEFAULT_CONNECT_TIME_OUT);

            StringBuilder sb = new StringBuilder();
            String boundary = "0xKhTmLbOuNdArY";
            // Each text part is "--boundary", then a Content-Disposition line with the field name,
            // a blank line and the value, with every line ending in CRLF.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The value is turned into UTF-8 bytes and rewrapped as ISO-8859-1 chars, one char
                // per byte, because writeBytes keeps only the low byte of each char. For example,
                // "é" becomes bytes C3 A9, then chars U+00C3 U+00A9, and is written back out as C3
                // A9.
                sb.append("--").append(boundary).append("\r\n").append("Content-Disposition: form-data; ").append("name=\"" + entry.getKey() + "\"").append("\r\n").append("\r\n").append(new String(entry.getValue().getBytes("UTF-8"), "ISO-8859-1")).append("\r\n");
            }

            // The header, method and streaming mode must all be set before connect, because
            // HttpURLConnection rejects these changes once it is connected.
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=" + boundary);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // Chunked mode with 1024-byte chunks lets files of unknown total size stream out
            // without holding the whole body in memory.
            urlConnection.setChunkedStreamingMode(1024);
            urlConnection.connect();

            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(sb.toString());

            for (MultipartDataEntity mde : data) {
                sb = new StringBuilder();
                if (!TextUtils.isEmpty(mde.filePath)) {
                    File file = new File(mde.filePath);
                    if (file.exists()) {
                        // The part header names the field and the file and declares binary
                        // transfer; a blank line then separates it from the raw file bytes.
                        sb.append("--").append(boundary).append("\r\n").append("Content-Disposition: form-data; ").append("name=\"" + mde.name + "\"; filename=\"" + URLEncoder.encode(mde.fileName, "UTF-8") + "\"").append("\r\n").append("Content-Type: " + mde.contentType).append("\r\n").append("Content-Transfer-Encoding: binary").append("\r\n").append("\r\n");
                        wr.writeBytes(sb.toString());

                        if (mde.isFileEncrypted) {
                            // Stored file is encrypted; decrypt it on the fly while uploading
                            FileInputStream original = null;
                            CipherInputStream in = null;
                            try {
                                original = new FileInputStream(file);
                                // Decrypting inside the read loop produces the plaintext in
                                // buffered pieces of at most 1024 bytes and writes each piece
                                // straight into the request.
                                Cipher cipher = SecurityManager.getCipher(SecurityManager.getSecretKey(), Cipher.DECRYPT_MODE);
                                in = new CipherInputStream(original, cipher);
                                BufferedInputStream buffInput = new BufferedInputStream(in);
                                byte[] bytes = new byte[1024];
                                int bytesLen = 0;
                                while ((bytesLen = buffInput.read(bytes, 0, bytes.length)) != -1) {
                                    wr.write(bytes, 0, bytesLen);
                                }
                            } catch (IOException readException) {
                                // Rethrown so that, after finally has closed the streams, the
                                // outer catch turns a failed read into the 408 result.
                                throw readException;
                            } finally {
                                // Each stream is closed in its own try, so the file handle is
                                // still released if closing the cipher stream throws.
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException closeException) {
                                        closeException.printStackTrace();
                                    }
                                }

                                if (original != null) {
                                    try {
                                        original.close();
                                    } catch (IOException ignored) {
                                        ;
                                    }
                                }

                            }
                        } else {
                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(file);

                                BufferedInputStream buffInput = new BufferedInputStream(fis);
                                byte[] bytes = new byte[1024];
                                int bytesLen = 0;
                                while ((bytesLen = buffInput.read(bytes, 0, bytes.length)) != -1) {
                                    wr.write(bytes, 0, bytesLen);
                                }
                            } catch (IOException readException) {
                                throw readException;
                            } finally {

                                if (fis != null) {
                                    try {
                                        fis.close();
                                    } catch (IOException ignored) {
                                        ;
                                    }
                                }

                            }
                        }

                        // This CRLF ends the part, so the next boundary starts on its own line.
                        wr.writeBytes("\r\n");
                    }

                }

            }

            // The boundary with a trailing "--" marks the end of the body. Closing wr finishes the
            // chunked stream before the status is read.
            wr.writeBytes("--" + boundary + "--" + "\r\n");
            wr.flush();
            wr.close();


            int responseCode = urlConnection.getResponseCode();
            InputStream responseStream = null;
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                pair = Pair.create(responseStream, responseCode);

                return  pair;
            }

            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_ACCEPTED && responseCode != HttpURLConnection.HTTP_CREATED) {
                responseStream = urlConnection.getErrorStream();
            } else {
                responseStream = urlConnection.getInputStream();
            }

            pair = Pair.create(responseStream, responseCode);
        } catch (Exception ex) {
            ex.printStackTrace();
            pair = Pair.create(null, HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        }

        return pair;
    }

    /**
     * Sends text fields plus at most one JPEG given as a byte array. The file part always carries
     * filename dummy.jpg and type image/jpeg, whatever field name filefield holds.
     */
    public static Pair<InputStream, Integer> postHttpConnectionWithMultipartImage(String urlString, Map<String, String> params, String filefield, byte[] imageBytes) {
        Pair<InputStream, Integer> pair = null;

        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = getHttpConnectionFromURL(url);
            urlConnection.setReadTimeout(DEFAULT_READ_TIME_OUT);
            urlConnection.setConnectTimeout(DEFAULT_CONNECT_TIME_OUT);
            StringBuffer sb = new StringBuffer();
            String boundary = "0xKhTmLbOuNdArY";
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                sb.append("--").append(boundary).append("\r\n").append("Content-Disposition: form-data; ").append("name=\"" + entry.getKey() + "\"").append("\r\n").append("\r\n").append(new String(entry.getValue().getBytes("UTF-8"), "ISO-8859-1")).append("\r\n");
            }

            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=" + boundary);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // No streaming mode is set here, so the connection may buffer the whole body, image
            // included, before sending it.
            urlConnection.connect();
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(sb.toString());
            // With null imageBytes, only the text fields and the closing boundary are sent.
            if (imageBytes != null) {
                sb = new StringBuffer();
                sb.append("--").append(boundary).append("\r\n").append("Content-Disposition: form-data; name=\"").append(filefield).append("\"; filename=\"").append("dummy.jpg").append("\"").append("\r\n").append("Content-Type: ").append("image/jpeg").append("\r\n").append("Content-Transfer-Encoding: binary").append("\r\n").append("\r\n");
                wr.writeBytes(sb.toString());
                wr.write(imageBytes);
                wr.writeBytes("\r\n");
            }

            wr.writeBytes("--" + boundary + "--" + "\r\n");
            wr.flush();
            wr.close();

            int responseCode = urlConnection.getResponseCode();
            InputStream responseStream = null;
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                pair = Pair.create(responseStream, responseCode);

                return  pair;
            }

            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_ACCEPTED && responseCode != HttpURLConnection.HTTP_CREATED) {
                responseStream = urlConnection.getErrorStream();
            } else {
                responseStream = urlConnection.getInputStream();
            }

            pair = Pair.create(responseStream, responseCode);
        } catch (Exception ex) {
            ex.printStackTrace();
            pair = Pair.create(null, HttpURLConnection.HTTP_CLIENT_TIMEOUT);
        }
        return pair;
    }

}
