/*
 * Each execute call opens an HttpURLConnection on a new thread, reads the whole body as text and
 * posts at most one result to the Callback through a Handler on the main looper, so callbacks may
 * touch views. Once a connection is open, it is disconnected whether the call succeeds, fails on
 * status or throws.
 */
package task;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

// Fetches a url's body off the main thread and answers on it
public class JsonDownloader {

    /**
     * Both methods run on the main thread; onFailed receives "HTTP <code>" or the IOException
     * message, which may be null.
     */
    public interface Callback {
        void onDownloaded(String content);

        void onFailed(String content);
    }

    private final Callback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public JsonDownloader(Callback callback) {
        this.callback = callback;
    }

    public void execute(String url) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    int responseCode = connection.getResponseCode();
                    // Any status but 200 fails; for example, a 404 posts "HTTP 404" without
                    // reading the body.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        mainHandler.post(() -> callback.onFailed("HTTP " + responseCode));
                        return;
                    }
                    StringBuilder content = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Lines are rejoined with '\n', so a non-empty body always ends in a
                            // newline whatever its original line endings were.
                            content.append(line).append('\n');
                        }
                    }
                    mainHandler.post(() -> callback.onDownloaded(content.toString()));
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // Covers a malformed URL as well as connection and read errors.
                mainHandler.post(() -> callback.onFailed(e.getMessage()));
            }
        }).start();
    }
}
