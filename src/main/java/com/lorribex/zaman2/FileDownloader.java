/*
 * Downloads one source URI to a local file per start intent on the IntentService worker thread and
 * reports start, finish, cancel and error by broadcast. Cancellation crosses threads through two
 * volatile fields. The worker records currentUri while it transfers, and onStartCommand, which
 * runs on the main thread before the intent is queued, sets cancelRequested when a CANCEL names
 * that URI. The copy loop checks the flag between reads. CANCEL intents are still queued and reach
 * onHandleIntent, which ignores them.
 */
package com.lorribex.zaman2;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH, one transfer at a time on the worker thread, and
 * reports it with the broadcasts com.lorribex.zaman2.FileDownloader.broadcast.DOWNLOADING,
 * DOWNLOADED, CANCELLED and ERROR (with ERROR_MESSAGE), each carrying FROM_URI and TO_PATH. The
 * action com.lorribex.zaman2.FileDownloader.action.CANCEL with FROM_URI stops that transfer.
 */
public class FileDownloader extends IntentService {
    /**
     * Set only while a transfer runs, so a CANCEL that arrives before the transfer starts or after
     * it ends finds no match and is dropped.
     */
    private volatile String currentUri;
    /**
     * Reset at the start of each transfer, so a cancel meant for an earlier transfer cannot stop
     * the next one.
     */
    private volatile boolean cancelRequested;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The action is the prefix plus name; for example, DOWNLOADED gives
     * com.lorribex.zaman2.FileDownloader.broadcast.DOWNLOADED, with both URI and path attached.
     */
    private static Intent result(String name, String fromUri, String toPath) {
        Intent bcast = new Intent("com.lorribex.zaman2.FileDownloader.broadcast." + name);
        bcast.addCategory("android.intent.category.DEFAULT");
        bcast.putExtra("com.lorribex.zaman2.extra.FROM_URI", fromUri);
        bcast.putExtra("com.lorribex.zaman2.extra.TO_PATH", toPath);
        return bcast;
    }

    /**
     * Runs on the main thread, so a CANCEL reaches the transfer that the worker is running now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.lorribex.zaman2.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.lorribex.zaman2.extra.FROM_URI");
            // Only the running transfer can be cancelled. A CANCEL for a queued download that has
            // not started is ignored, and that download runs later.
            if (fromUri != null && fromUri.equals(currentUri)) {
                cancelRequested = true;
            }
        }
        // The super call queues every intent for onHandleIntent, CANCEL intents included.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // By the time a CANCEL is handled here, the transfer it targeted has already ended, so
        // nothing is left to do.
        if (intent == null || "com.lorribex.zaman2.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.lorribex.zaman2.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.lorribex.zaman2.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.lorribex.zaman2.extra.AUTOPLAY", false);
        File file = new File(toPath);
        // Without OVERWRITE a file already there counts as downloaded.
        if (!intent.getBooleanExtra("com.lorribex.zaman2.extra.OVERWRITE", false) && file.exists()) {
            // No DOWNLOADING broadcast comes first, and AUTOPLAY is attached only to DOWNLOADED
            // broadcasts.
            sendBroadcast(result("DOWNLOADED", fromUri, toPath).putExtra("com.lorribex.zaman2.extra.AUTOPLAY", autoplay));
            return;
        }
        // The flag is cleared before currentUri is published, so a CANCEL matched just after
        // publication is never wiped out by the reset.
        cancelRequested = false;
        currentUri = fromUri;
        HttpURLConnection connection = null;
        // Records that the target file has been opened for writing, which decides whether an error
        // deletes it.
        boolean writing = false;
        try {
            // A malformed URI throws MalformedURLException, which is an IOException and so ends in
            // ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.lorribex.zaman2.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode performs the request, and any final status other than 200 fails
            // before the file is touched.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.lorribex.zaman2.extra.UNACCEPTABLE_MIME_TYPES");
            // Compares the media type without parameters and in lower case; for example,
            // Text/HTML; charset=utf-8 becomes text/html. Refused entries must be lower case to
            // match.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            // Sent only after the headers pass both checks, so receivers never see DOWNLOADING for
            // a refused response.
            sendBroadcast(result("DOWNLOADING", fromUri, toPath));
            writing = true;
            // FileOutputStream truncates any existing file, so from here an older copy is lost
            // whatever the outcome.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // The flag is tested before each read, so a cancel takes effect once the read in
                // progress returns.
                for (int n; !cancelRequested && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Checked after try-with-resources has closed both streams, so the file is closed
            // before it is deleted.
            if (cancelRequested) {
                // A cancelled transfer leaves no file at toPath, even when a file existed there
                // before and OVERWRITE was set.
                file.delete();
                sendBroadcast(result("CANCELLED", fromUri, toPath));
            } else {
                sendBroadcast(result("DOWNLOADED", fromUri, toPath).putExtra("com.lorribex.zaman2.extra.AUTOPLAY", autoplay));
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partial file is removed; one left from before the transfer is kept.
            if (writing) {
                file.delete();
            }
            // ERROR_MESSAGE is the exception's toString, for example java.io.IOException: HTTP 404
            // for followed by the URI.
            sendBroadcast(result("ERROR", fromUri, toPath).putExtra("com.lorribex.zaman2.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            // Cleared in every outcome, so a later CANCEL for this URI cannot hit the next
            // transfer.
            currentUri = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
