/*
 * Turns a relay's WebSocket address into an HTTP base address and times HTTP calls against it to
 * estimate latency, download and upload speed. Each measurement sends one asynchronous request
 * through a shared client with a 5-second connect timeout and finishes its future when the
 * response arrives. Timing starts before the request is sent, so connection setup counts toward
 * each result. The response status code is not checked.
 */
package de.solvolor.tunnelcraft.common.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

public final class SpeedtestHttp {
    private static final int MIN_BYTES = 16 * 1024;
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    private static final HttpClient CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .build();

    private SpeedtestHttp() {
    }

    public static URI toHttpBase(URI relayUri) {
        Objects.requireNonNull(relayUri, "relayUri");
        String scheme = relayUri.getScheme();
        String httpScheme = "http";
        if ("wss".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            httpScheme = "https";
        }
        if ("ws".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme)) {
            return URI.create(httpScheme + "://" + relayUri.getAuthority());
        }
        return relayUri;
    }

    public static CompletableFuture<Long> pingMs(URI httpBase) {
        long start = System.nanoTime();
        // Resolving an absolute path replaces any path on the base address.
        HttpRequest req = HttpRequest.newBuilder(httpBase.resolve("/health"))
            .timeout(Duration.ofSeconds(6))
            .GET()
            .build();
        return CLIENT.sendAsync(req, HttpResponse.BodyHandlers.discarding())
            .thenApply(resp -> Duration.ofNanos(System.nanoTime() - start).toMillis());
    }

    public static CompletableFuture<Double> downloadMbps(URI httpBase, int bytes) {
        // The size is clamped to between 16 KiB and 16 MiB, and the clamped value is sent as the
        // "size" query parameter.
        int size = clamp(bytes, MIN_BYTES, MAX_BYTES);
        URI uri = httpBase.resolve("/speedtest/download?size=" + size);
        long start = System.nanoTime();
        HttpRequest req = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(30))
            .GET()
            .build();
        return CLIENT.sendAsync(req, HttpResponse.BodyHandlers.ofByteArray())
            .thenApply(resp -> {
                long elapsedNanos = System.nanoTime() - start;
                // The whole body is buffered before this runs. Example: 1,048,576 bytes in 0.5 s
                // is 2,097,152 bytes/s, which gives 16.78 Mbps.
                return bytesPerSecondToMbps(size / (elapsedNanos / 1_000_000_000.0));
            });
    }

    public static CompletableFuture<Double> uploadMbps(URI httpBase, int bytes) {
        int size = clamp(bytes, MIN_BYTES, MAX_BYTES);
        // The payload is all zero bytes, because only its length matters for the timing.
        byte[] data = new byte[size];
        long start = System.nanoTime();
        HttpRequest req = HttpRequest.newBuilder(httpBase.resolve("/speedtest/upload"))
            .timeout(Duration.ofSeconds(30))
            .POST(HttpRequest.BodyPublishers.ofByteArray(data))
            .header("Content-Type", "application/octet-stream")
            .build();
        return CLIENT.sendAsync(req, HttpResponse.BodyHandlers.discarding())
            .thenApply(resp -> {
                long elapsedNanos = System.nanoTime() - start;
                return bytesPerSecondToMbps(size / (elapsedNanos / 1_000_000_000.0));
            });
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double bytesPerSecondToMbps(double bytesPerSecond) {
        // Decimal megabits: bytes per second times 8, divided by one million.
        return (bytesPerSecond * 8.0) / 1_000_000.0;
    }
}
