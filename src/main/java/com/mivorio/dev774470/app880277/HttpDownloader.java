package com.mivorio.dev774470.app880277;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads one URI to a file with a GET, reporting progress to a listener that may stop it.
 */
public final class HttpDownloader {

    public interface ProgressListener {
        /**
         * Bytes between two onProgress calls.
         */
        int getReportInterval();

        /**
         * The bytes read so far; returning true stops the download.
         */
        boolean onProgress(long progress);

        /**
         * The length the server gave, or -1 when it gave none.
         */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * An answer that is not a success, or whose type is one of unacceptableMimeTypes, is refused
     * with an IOException before the file is written. A download that the listener stops leaves no
     * file behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setRequestMethod("GET");
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);

            // The type is compared without its parameters: "text/html; charset=utf-8" is text/html.
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                type = type.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(type))
                    throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }

            listener.setTotalBytes(connection.getContentLengthLong());

            boolean stopped = false;
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = new BufferedOutputStream(new FileOutputStream(toFile));
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = -1;
                long nextReport = listener.getReportInterval();
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    bytes += len;
                    if (bytes >= nextReport) {
                        nextReport = bytes + listener.getReportInterval();
                        reported = bytes;
                        if (listener.onProgress(bytes)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // The end is reported unless the last interval's report already gave it.
                if (!stopped && bytes != reported)
                    stopped = listener.onProgress(bytes);
            } finally {
                in.close();
                out.close();
            }
            if (stopped)
                toFile.delete();
        } finally {
            connection.disconnect();
        }
    }
}
