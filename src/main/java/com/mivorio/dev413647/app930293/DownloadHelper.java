package com.mivorio.dev413647.app930293;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a file over HTTP, reporting progress and polling for cancellation through a
 * ProgressListener.
 */
public final class DownloadHelper {

    public interface ProgressListener {
        /**
         * The number of bytes between two progress reports; asked once setTotalBytes is told.
         */
        int getUpdateThreshold();

        /**
         * Returns true when the download is cancelled.
         */
        boolean onProgress(long progressBytes);

        /**
         * The length the server announced, or 0 when it announced none.
         */
        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Downloads fromUri into toFile. The body is written beside toFile, with ".part" added to its
     * name, and becomes toFile only once complete, so a failed or cancelled download leaves no file
     * at toFile.
     *
     * @param acceptHeader          the Accept header, or null for none
     * @param unacceptableMimeTypes content types refused as an error, or null
     * @return true when the file is complete, false when the listener cancelled the download
     * @throws IOException with a readable message when the server answers other than 2xx, sends a
     *                     refused content type, or the transfer fails
     */
    public static boolean download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        File partFile = new File(toFile.getPath() + ".part");
        boolean complete = false;
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("Unable to download " + fromUri + ": the server answered " + code + " " + connection.getResponseMessage());

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String refused : unacceptableMimeTypes)
                    if (refused.equalsIgnoreCase(mimeType))
                        throw new IOException("Unable to download " + fromUri + ": the server sent " + mimeType + ", which is not accepted");
            }

            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int threshold = listener.getUpdateThreshold();

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= threshold) {
                        reported = bytes;
                        if (listener.onProgress(bytes))
                            return false;
                    }
                }
                // A last report at the end, which also catches a cancel of a file smaller than a step.
                if (listener.onProgress(bytes))
                    return false;
            } finally {
                out.close();
                in.close();
            }

            if (!partFile.renameTo(toFile))
                throw new IOException("Unable to write " + toFile);
            complete = true;
            return true;
        } finally {
            connection.disconnect();
            if (!complete)
                partFile.delete();
        }
    }
}
