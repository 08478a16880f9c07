/*
 * Checks a configured JSON endpoint for newer releases on one daemon background thread, either
 * repeatedly through start or once through checkNow. Each check fetches the body, picks the
 * highest version_number value in it, stores that value, and passes a CheckResult to the caller's
 * callback on the background thread. latestVersion and lastError are shared with other threads
 * through volatile fields. updateAvailable compares the stored version with the running one part
 * by part.
 */
package de.telratec.scoreboard;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ModrinthUpdateChecker {
    /**
     * Captures the string value of every "version_number" key in the raw body, allowing whitespace
     * around the colon; the body is searched as text and never parsed as JSON.
     */
    private static final Pattern VERSION_NUMBER = Pattern.compile("\\\"version_number\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"");

    /**
     * One client serves every check; connecting gives up after 5 seconds, and redirects are
     * followed except from HTTPS to HTTP, as the NORMAL policy defines.
     */
    private final HttpClient client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();
    /**
     * A single thread runs all checks in order, so a scheduled check and a checkNow call never
     * overlap; the daemon flag lets the JVM exit without waiting for it.
     */
    private final ScheduledExecutorService executor;
    private final String currentVersion;
    /**
     * Volatile because only the checker thread writes it and other threads read it; null until the
     * first successful check, and kept unchanged when a later check fails.
     */
    private volatile String latestVersion;
    /**
     * Null after a successful check, otherwise the text of the most recent failure.
     */
    private volatile String lastError;

    ModrinthUpdateChecker(String currentVersion) {
        this.currentVersion = currentVersion;
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, "VScoreboard-UpdateChecker");
            thread.setDaemon(true);
            return thread;
        };
        this.executor = Executors.newSingleThreadScheduledExecutor(threadFactory);
    }

    void start(UpdateSettings settings, Consumer<CheckResult> callback) {
        if (!settings.enabled()) return;
        // The first check runs at once, then every checkIntervalHours hours, with zero or negative
        // intervals raised to one hour; disabled settings schedule nothing, though checkNow does
        // not look at the flag.
        executor.scheduleAtFixedRate(() -> check(settings, callback), 0L, Math.max(1L, settings.checkIntervalHours()), TimeUnit.HOURS);
    }

    void checkNow(UpdateSettings settings, Consumer<CheckResult> callback) {
        // Queued behind any check already running on the same thread.
        executor.execute(() -> check(settings, callback));
    }

    void shutdown() {
        // Interrupts a running check and drops queued ones; the executor cannot be restarted, so
        // start and checkNow must not be called afterwards.
        executor.shutdownNow();
    }

    String latestVersion() {
        return latestVersion;
    }

    String lastError() {
        return lastError;
    }

    boolean updateAvailable() {
        // Example: latest 1.10 against current 1.9 compares 10 with 9 in the second part, so an
        // update is reported; 1.2 against 1.2.0 compares equal and reports none.
        return latestVersion != null && compareVersions(latestVersion, currentVersion) > 0;
    }

    private void check(UpdateSettings settings, Consumer<CheckResult> callback) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(settings.apiUrl()))
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "application/json")
                .header("User-Agent", "ExampleVendor/VScoreboard/" + currentVersion)
                .GET()
                .build();
            // Blocks the checker thread until the response arrives or the 10 second request
            // timeout ends; errors are caught below, so a failed request does not stop the
            // repeating schedule.
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new IllegalStateException("Modrinth returned HTTP " + response.statusCode());
            }
            String latest = extractLatestVersion(response.body());
            if (latest == null) throw new IllegalStateException("Modrinth response contains no version_number");
            latestVersion = latest;
            lastError = null;
            callback.accept(new CheckResult(currentVersion, latestVersion, updateAvailable(), null));
        } catch (Exception exception) {
            // Exceptions that carry no message are recorded through toString, so lastError is
            // never null after a failure.
            lastError = exception.getMessage() == null ? exception.toString() : exception.getMessage();
            // A failed check always reports no update, even when an earlier check found one, and
            // passes the last successfully fetched version, which may be null.
            callback.accept(new CheckResult(currentVersion, latestVersion, false, lastError));
        }
    }

    /**
     * Only runs of digits are compared, in order, with missing parts counted as 0, so other
     * characters are ignored: 2.0-beta equals 2.0. The sign of the result follows Integer.compare.
     */
    static int compareVersions(String first, String second) {
        List<Integer> left = parts(first);
        List<Integer> right = parts(second);
        int length = Math.max(left.size(), right.size());
        for (int index = 0; index < length; index++) {
            int leftValue = index < left.size() ? left.get(index) : 0;
            int rightValue = index < right.size() ? right.get(index) : 0;
            int comparison = Integer.compare(leftValue, rightValue);
            if (comparison != 0) return comparison;
        }
        return 0;
    }

    /**
     * Keeps the highest version among all matches, not the first one, so the order of entries in
     * the body does not matter; on ties the earlier value stays. Example: 1.4.2, 1.5.0 and 1.4.9
     * give 1.5.0. Null, empty or unmatched input gives null.
     */
    static String extractLatestVersion(String json) {
        Matcher matcher = VERSION_NUMBER.matcher(json == null ? "" : json);
        String latest = null;
        while (matcher.find()) {
            String candidate = matcher.group(1);
            if (latest == null || compareVersions(candidate, latest) > 0) latest = candidate;
        }
        return latest;
    }

    private static List<Integer> parts(String version) {
        List<Integer> values = new ArrayList<>();
        Matcher matcher = Pattern.compile("\\d+").matcher(version == null ? "" : version);
        while (matcher.find()) {
            try {
                values.add(Integer.parseInt(matcher.group()));
            } catch (NumberFormatException ignored) {
                // A digit run too long for an int, such as 99999999999, cannot be parsed and
                // counts as 0.
                values.add(0);
            }
        }
        return values;
    }

    /**
     * Handed to the callback after each check; error is null on success, and updateAvailable is
     * false whenever error is set.
     */
    record CheckResult(String current, String latest, boolean updateAvailable, String error) {
    }
}
