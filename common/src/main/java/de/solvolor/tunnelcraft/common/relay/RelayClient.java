/*
 * Opens relay sessions over one shared HttpClient; open builds a RelaySession, calls its open
 * method and returns it. The no-argument constructor uses a 10-second connect timeout.
 */
package de.solvolor.tunnelcraft.common.relay;

import java.net.http.HttpClient;
import java.time.Duration;

public final class RelayClient {
    private final HttpClient httpClient;

    public RelayClient() {
        this(HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build());
    }

    public RelayClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public RelaySession open(RelaySessionRequest request, RelayLifecycleListener listener) {
        RelaySession session = new RelaySession(httpClient, request, listener);
        session.open();
        return session;
    }
}
