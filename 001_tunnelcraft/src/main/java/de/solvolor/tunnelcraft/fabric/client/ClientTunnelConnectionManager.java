/*
 * Bridges tunnel addresses to the game client: for each tunnel host it binds a loopback listening
 * socket, opens a relay session, and lets the client connect to that local endpoint in place of
 * the tunnel host. prepare sets up the connection and stores it in pending, resolve later maps the
 * tunnel address to its local endpoint, and cleanup, abort or an address redirect remove and close
 * it again. A per-connection relay listener turns control messages into stored addresses, host
 * redirects with saved-server rewrites, overlay and watchdog progress, premium and ban chat
 * notices, and UDP tunnel setup. The pending map and activeTunnelAddress are concurrent types
 * because they are read and changed both by callers and by the accept task started through
 * runAsync.
 */
package de.solvolor.tunnelcraft.fabric.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.common.network.PacketBridge;
import de.solvolor.tunnelcraft.common.relay.RelayLifecycleListener;
import de.solvolor.tunnelcraft.common.relay.RelaySession;
import de.solvolor.tunnelcraft.common.relay.RelayTextMessage;
import de.solvolor.tunnelcraft.common.status.ServerStatusSnapshot;
import de.solvolor.tunnelcraft.common.util.TunnelLogger;
import de.solvolor.tunnelcraft.fabric.network.TcpWebSocketBridge;
import de.solvolor.tunnelcraft.fabric.network.UdpWebSocketBridge;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_6368;
import net.minecraft.class_639;
import net.minecraft.class_641;
import net.minecraft.class_642;
import net.minecraft.class_9112;

public final class ClientTunnelConnectionManager {

	private final class_310 minecraft = class_310.method_1551();
	/**
	 * Keyed by normalizeKey of the tunnel value, so "Foo.Tunnel" and "foo.tunnel" share one entry
	 * and hold at most one connection.
	 */
	private final Map<String, PreparedTunnelConnection> pending = new ConcurrentHashMap<>();
	/**
	 * Holds the key of the tunnel whose prepare last succeeded, or null; clearActiveAddress clears
	 * it only while it still equals the caller's key.
	 */
	private final AtomicReference<String> activeTunnelAddress = new AtomicReference<>();

	/**
	 * Yields empty both for non-tunnel hosts and for failed setups, because returning null from
	 * Optional.map produces an empty Optional.
	 */
	public Optional<PreparedTunnelConnection> prepare(final class_642 serverData) {
		return TunnelAddress.from(serverData.field_3761).map(address -> {
			final var connection = new PreparedTunnelConnection(serverData, address);
			final var key = normalizeKey(address.value());
			// The new connection replaces any old one under the same key before it binds, and the
			// old one is closed so its socket and relay session end.
			final var existing = this.pending.put(key, connection);
			if (existing != null) {
				existing.close();
			}
			// A failed prepare() has already closed and removed the connection: nothing is active.
			if (!connection.prepare()) {
				return null;
			}
			// Watchdog and active key are only set after the socket is bound and the relay
			// started.
			ClientTunnelJoinWatchdog.get().begin(address);
			this.activeTunnelAddress.set(key);
			return connection;
		});
	}

	/**
	 * Lookup only: the entry stays in pending, and an empty result means the host is not a tunnel
	 * or nothing was prepared for it.
	 */
	public Optional<class_6368> resolve(final class_639 address) {
		return TunnelAddress.from(address.method_2952())
				.flatMap(tunnel -> Optional.ofNullable(this.pending.get(normalizeKey(tunnel.value()))))
				.map(PreparedTunnelConnection::asResolvedAddress);
	}

	/**
	 * Removes and closes the entry, then clears the active key only if it is this tunnel's key.
	 */
	public void abort(final String host) {
		TunnelAddress.from(host).ifPresent(address -> {
			final var key = normalizeKey(address.value());
			final var connection = this.pending.remove(key);
			if (connection != null) {
				connection.close();
			}
			this.clearActiveAddress(key);
		});
	}

	/**
	 * Runs when the bridge ends or the local accept fails, so the entry and its status state are
	 * removed, unless the entry already holds a newer connection for the same key.
	 */
	void cleanup(final TunnelAddress address, final PreparedTunnelConnection connection) {
		// The two-argument remove succeeds only while the key still maps to this instance, so a
		// stale connection never evicts its replacement.
		final var key = normalizeKey(address.value());
		final var removed = this.pending.remove(key, connection);
		// Closed even when not removed, since this instance is finished either way.
		connection.close();
		if (removed) {
			this.clearActiveAddress(key);
		}
	}

	public boolean isTunnelActive() {
		return this.activeTunnelAddress.get() != null;
	}

	/**
	 * Unlike clearActiveAddress this ignores which tunnel is active and also clears the premium
	 * roster; getAndSet makes the resets run once even on repeated calls.
	 */
	public void clearActiveTunnel() {
		if (this.activeTunnelAddress.getAndSet(null) != null) {
			ClientRelayStatusOverlay.get().reset();
			ClientTunnelJoinWatchdog.get().cancel();
			ClientPremiumRegistry.get().clearRoster();
		}
	}

	/**
	 * String equality check: with "a.tunnel" active, clearing "b.tunnel" changes nothing and
	 * resets nothing.
	 */
	private void clearActiveAddress(final String value) {
		if (value == null) {
			return;
		}
		if (this.activeTunnelAddress.compareAndSet(value, null)) {
			ClientRelayStatusOverlay.get().reset();
			ClientTunnelJoinWatchdog.get().cancel();
		}
	}

	private void handleAddressRedirect(final class_642 serverData, final String oldAddress, final String newAddress) {
		final var normalizedOld = normalizeHost(oldAddress);
		final var normalizedNew = normalizeHost(newAddress);
		// A redirect without a new address arrives as null, normalizes to "" and stops here, as
		// does one whose hosts differ only in letter case.
		if (normalizedOld.isEmpty() || normalizedNew.isEmpty() || normalizedOld.equals(normalizedNew)) {
			return;
		}

		// The rewrite, teardown and reconnect run as one task handed to minecraft.execute, so they
		// happen in this order.
		this.minecraft.execute(() -> {
			if (serverData != null && hostMatches(serverData.field_3761, oldAddress)) {
				// Only the host changes; a port suffix such as ":25566" is kept.
				serverData.field_3761 = replaceHostPreservingPort(serverData.field_3761, newAddress);
			}

			// Removal uses the normalized old host, matching the key that prepare stored.
			final var connection = this.pending.remove(normalizedOld);
			if (connection != null) {
				connection.close();
			}
			this.clearActiveAddress(normalizedOld);

			this.updateSavedServerList(oldAddress, newAddress);
			// Runs last because it reads serverData.field_3761, which now holds the new host, so
			// the reconnect targets the redirected address.
			this.reconnectToUpdatedAddress(serverData);
		});
	}

	private void updateSavedServerList(final String oldAddress, final String newAddress) {
		if (oldAddress == null || newAddress == null) {
			return;
		}
		// method_2981 is called before entries are read, and method_2987 only when at least one
		// entry's address was rewritten.
		final var serverList = new class_641(this.minecraft);
		serverList.method_2981();
		boolean changed = false;
		for (int i = 0; i < serverList.method_2984(); i++) {
			final var entry = serverList.method_2982(i);
			if (entry != null && hostMatches(entry.field_3761, oldAddress)) {
				entry.field_3761 = replaceHostPreservingPort(entry.field_3761, newAddress);
				changed = true;
			}
		}
		if (changed) {
			serverList.method_2987();
		}
	}

	private void reconnectToUpdatedAddress(final class_642 serverData) {
		if (serverData == null) {
			return;
		}
		this.minecraft.execute(() -> {
			// method_18096(null, false) is called first unless the current screen in field_1755 is
			// already a class_412.
			if (!(this.minecraft.field_1755 instanceof class_412)) {
				this.minecraft.method_18096(null, false);
			}
			// The address is parsed again from the rewritten field, so the port kept by
			// replaceHostPreservingPort carries over.
			final var address = class_639.method_2950(serverData.field_3761);
			class_412.method_36877(this.minecraft.field_1755, this.minecraft, address, serverData, false, (class_9112) null);
		});
	}

	/**
	 * Owns one tunnel's loopback ServerSocket, relay session, TCP bridge and optional UDP bridge;
	 * used as prepare, then a single acceptClient, then close.
	 */
	public final class PreparedTunnelConnection {

		private final class_642 serverData;
		private final TunnelAddress address;
		/**
		 * Stays null until prepare binds the socket; asResolvedAddress wraps whatever value it
		 * holds.
		 */
		private InetSocketAddress localEndpoint;
		private ServerSocket serverSocket;
		private RelaySession relaySession;
		private CompletableFuture<Void> acceptFuture;
		private TcpWebSocketBridge bridge;
		private UdpWebSocketBridge udpBridge;
		/**
		 * Zero whenever no UDP bridge is running.
		 */
		private int udpPort;

		private PreparedTunnelConnection(final class_642 serverData, final TunnelAddress address) {
			this.serverData = serverData;
			this.address = address;
		}

		boolean prepare() {
			try {
				this.serverSocket = new ServerSocket();
				// Port 0 lets the OS choose a free port, and the loopback bind keeps it reachable
				// from this machine only.
				this.serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
				this.localEndpoint = (InetSocketAddress) this.serverSocket.getLocalSocketAddress();
				// The relay starts before the accept task, so relaySession is already set when
				// acceptClient calls bridge().
				this.startRelay();
				// runAsync with no executor runs on the common ForkJoinPool, where accept blocks
				// until the game client connects.
				this.acceptFuture = CompletableFuture.runAsync(this::acceptClient);
				TunnelLogger.forArea("Client").info("Prepared tunnel {} on {}", this.address.value(), this.localEndpoint);
				return true;
			} catch (final IOException ex) {
				TunnelLogger.forArea("Client").error("Failed to start local tunnel: {}", ex.getMessage());
				// Tears down whatever was set up before the failure, such as a bound socket or a
				// started relay.
				this.close();
				ClientTunnelConnectionManager.this.pending.remove(this.address.value(), this);
				ClientTunnelConnectionManager.this.clearActiveAddress(this.address.value());
				return false;
			}
		}

		private void startRelay() {
			UUID profileId = ClientTunnelConnectionManager.this.minecraft.method_1548().method_44717();
			if (profileId == null) {
				// Offline accounts: derive the same UUID the vanilla server uses, else fall back to a random one
				final var username = ClientTunnelConnectionManager.this.minecraft.method_1548().method_1676();
				if (username != null && !username.isBlank()) {
					// nameUUIDFromBytes is deterministic, so the same name gives the same id every
					// session, while the random fallback differs on each call.
					profileId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
				} else {
					profileId = UUID.randomUUID();
				}
			}
			final var playerName = ClientTunnelConnectionManager.this.minecraft.method_1548().method_1676();
			// The listener is given this connection so that UDP signals from the relay reach
			// configureUdpTunnel.
			this.relaySession = TunnelcraftCommon.get().connectClient(this.address, profileId, playerName, new ClientRelayListener(this.serverData, this.address, profileId, this));
		}

		private void acceptClient() {
			try {
				// Exactly one client is accepted: the finally block closes the listening socket
				// after the first accept or failure.
				final Socket socket = this.serverSocket.accept();
				// Disabling Nagle's algorithm sends small game packets at once instead of batching
				// them.
				socket.setTcpNoDelay(true);
				final PacketBridge packetBridge = this.relaySession.bridge();
				// When the bridge ends it calls cleanup with this instance, which removes the
				// entry only if it was not replaced.
				this.bridge = new TcpWebSocketBridge(socket, this.relaySession, packetBridge, () -> ClientTunnelConnectionManager.this.cleanup(this.address, this), this::handleUdpFromRelay, true);
				this.bridge.start();
			} catch (final IOException ex) {
				TunnelLogger.forArea("Client").error("Failed to accept local tunnel for {}: {}", this.address.value(), ex.getMessage());
				// Closing the socket from close() makes a blocked accept throw SocketException, so
				// teardown also lands here and calls cleanup.
				ClientTunnelConnectionManager.this.cleanup(this.address, this);
			} finally {
				try {
					this.serverSocket.close();
				} catch (final IOException ignored) {
				}
			}
		}

		class_6368 asResolvedAddress() {
			return class_6368.method_36899(this.localEndpoint);
		}

		/**
		 * Fields are nulled after closing so repeated calls skip the UDP bridge, relay and future.
		 */
		void close() {
			if (this.udpBridge != null) {
				this.udpBridge.close();
				this.udpBridge = null;
			}
			if (this.bridge != null) {
				this.bridge.close();
			}
			if (this.relaySession != null) {
				this.relaySession.close();
				this.relaySession = null;
			}
			if (this.acceptFuture != null) {
				// CompletableFuture.cancel does not interrupt a running task, so the blocked
				// accept is only released by closing the socket below.
				this.acceptFuture.cancel(true);
				this.acceptFuture = null;
			}
			if (this.serverSocket != null && !this.serverSocket.isClosed()) {
				try {
					this.serverSocket.close();
				} catch (final IOException ignored) {
				}
			}
		}

		private void handleUdpFromRelay(final byte[] payload) {
			// Read once into a local so a concurrent null from close or configureUdpTunnel cannot
			// strike between the check and the call.
			final var bridgeRef = this.udpBridge;
			if (bridgeRef != null) {
				bridgeRef.forwardFromRelay(payload);
			}
		}

		/**
		 * Disabling tears down and zeroes the port; a port outside 1 to 65535 is logged and
		 * ignored, leaving any running bridge as it is.
		 */
		void configureUdpTunnel(final boolean enabled, final int port) {
			if (!enabled) {
				if (this.udpBridge != null) {
					this.udpBridge.close();
					this.udpBridge = null;
				}
				this.udpPort = 0;
				return;
			}
			if (port <= 0 || port > 65_535) {
				TunnelLogger.forArea("Client").warn("Invalid UDP tunnel port {}; ignoring", port);
				return;
			}
			// A repeated signal for the running port, such as 19132 twice, returns here without
			// rebinding.
			if (this.udpBridge != null && this.udpPort == port) {
				return;
			}
			if (this.udpBridge != null) {
				this.udpBridge.close();
			}
			this.udpPort = port;
			this.udpBridge = new UdpWebSocketBridge(port, this.relaySession.bridge());
			// On a failed start both fields are reset, so a later signal for the same port tries
			// again.
			if (!this.udpBridge.start()) {
				this.udpBridge = null;
				this.udpPort = 0;
			} else {
				TunnelLogger.forArea("Client").info("UDP tunnel ready on localhost:{} for {}", port, this.address.value());
			}
		}
	}

	/**
	 * One listener per connection; it remembers the last premium state it announced, so chat only
	 * hears about changes.
	 */
	private final class ClientRelayListener implements RelayLifecycleListener {

		private final class_642 serverData;
		private final TunnelAddress address;
		private final UUID profileUuid;
		private final PreparedTunnelConnection connection;
		/**
		 * Starts as inactive with expiry 0, so a first update of inactive/0 announces nothing.
		 */
		private boolean lastPremiumActive;
		private long lastPremiumExpiry;

		private ClientRelayListener(final class_642 serverData, final TunnelAddress address, final UUID profileUuid,
				final PreparedTunnelConnection connection) {
			this.serverData = serverData;
			this.address = address;
			this.profileUuid = profileUuid;
			this.connection = connection;
		}

		@Override
		public void onOpen(final RelaySession session) {
			TunnelLogger.forArea("Client").info("Relay session open for {}", this.address.value());
			ClientRelayStatusOverlay.get().markConnected(this.address);
			ClientTunnelJoinWatchdog.get().progress(this.address);
		}

		@Override
		public void onStatus(final RelaySession session, final ServerStatusSnapshot snapshot) {
			TunnelcraftCommon.get().statusCache().put(this.address, snapshot);
		}

		/**
		 * Dispatches on the message type string; unknown types are ignored.
		 */
		@Override
		public void onControlMessage(final RelaySession session, final RelayTextMessage message) {
			switch (message.type()) {
				case "set_address_reply" -> {
					if (message.payload().has("address")) {
						TunnelcraftCommon.get().storeAssignedAddress(message.payload().get("address").getAsString());
					}
				}
				case "address_redirect" -> {
					final String newAddress = message.payload().has("address") ? message.payload().get("address").getAsString() : null;
					// Without old_address the redirect applies to this listener's own tunnel
					// address.
					final String oldAddress = message.payload().has("old_address") ? message.payload().get("old_address").getAsString() : this.address.value();
					ClientTunnelConnectionManager.this.handleAddressRedirect(this.serverData, oldAddress, newAddress);
				}
				case "player_metrics" -> this.handlePlayerMetrics(message.payload());
				case "client_registered" -> this.handleClientRegistered(message.payload());
				case "player_status" -> this.handlePlayerStatus(message.payload());
				case "premium_roster" -> this.handlePremiumRoster(message.payload());
				case "udp_tunnel" -> this.handleUdpSignal(message.payload());
				default -> {
				}
			}
		}

		@Override
		public void onError(final RelaySession session, final Throwable throwable) {
			TunnelLogger.forArea("Client").error("Relay error for {}: {}", this.address.value(), throwable.getMessage());
			this.serverData.field_3753 = class_2561.method_43469("message.tunnelcraft.relay_error", throwable.getMessage());
			ClientRelayStatusOverlay.get().markReconnecting(throwable.getMessage());
			ClientTunnelJoinWatchdog.get().fail(throwable == null ? "relay" : throwable.getMessage());
		}

		@Override
		public void onClosed(final RelaySession session, final int code, final String reason) {
			// Marks the overlay as reconnecting and fails the watchdog with the close reason;
			// pending is not changed here.
			ClientRelayStatusOverlay.get().markReconnecting(reason);
			ClientTunnelJoinWatchdog.get().fail(reason);
		}

		private void handlePlayerMetrics(final JsonObject payload) {
			if (payload == null) {
				return;
			}
			// A missing tunnelId counts as this tunnel; other ids are skipped, compared without
			// regard to case.
			final var tunnelId = payload.has("tunnelId") ? payload.get("tunnelId").getAsString() : this.address.value();
			if (tunnelId == null || !tunnelId.equalsIgnoreCase(this.address.value())) {
				return;
			}
			// Counters may be nested under "stats" or sit at top level;
			// {"stats":{"downstream_bytes":10}} calls markLoading(10, 0, 0, 0).
			final var stats = payload.has("stats") && payload.get("stats").isJsonObject()
					? payload.get("stats").getAsJsonObject()
					: payload;

			final long downstream = stats.has("downstream_bytes") ? stats.get("downstream_bytes").getAsLong() : 0L;
			final long upstream = stats.has("upstream_bytes") ? stats.get("upstream_bytes").getAsLong() : 0L;
			final long uptime = stats.has("uptime_ms") ? stats.get("uptime_ms").getAsLong() : 0L;
			final long lastActivity = stats.has("last_activity_ms") ? stats.get("last_activity_ms").getAsLong() : 0L;
			ClientRelayStatusOverlay.get().markLoading(downstream, upstream, uptime, lastActivity);
			ClientTunnelJoinWatchdog.get().progress(this.address);
		}

		private void handleClientRegistered(final JsonObject payload) {
			if (payload == null) {
				return;
			}
			if (payload.has("premium") && payload.get("premium").isJsonObject()) {
				final var premiumJson = payload.getAsJsonObject("premium");
				final boolean active = premiumJson.has("active") && premiumJson.get("active").getAsBoolean();
				final long expiresAt = this.getOptionalLong(premiumJson, "expiresAt");
				this.updateSelfPremium(active, expiresAt);
			}
			if (payload.has("banned") && payload.get("banned").getAsBoolean()) {
				final String reason = payload.has("ban_message") ? payload.get("ban_message").getAsString() : "relay";
				final long until = this.getOptionalLong(payload, "ban_expires_at");
				this.announceBan(true, reason, until);
			}
			// A missing or non-positive udp_port leaves any running UDP bridge untouched rather
			// than disabling it.
			final int udpPort = payload.has("udp_port") ? payload.get("udp_port").getAsInt() : 0;
			if (udpPort > 0) {
				final var prepared = this.connection;
				if (prepared != null) {
					prepared.configureUdpTunnel(true, udpPort);
				}
			}
		}

		private void handlePlayerStatus(final JsonObject payload) {
			if (payload == null) {
				return;
			}
			// A missing status becomes "" and falls to the default branch, which does nothing.
			final var status = payload.has("status") ? payload.get("status").getAsString() : "";
			switch (status) {
				case "premium" -> {
					final boolean active = payload.has("premiumActive") && payload.get("premiumActive").getAsBoolean();
					final long expiresAt = this.getOptionalLong(payload, "premiumExpiresAt");
					this.updateSelfPremium(active, expiresAt);
				}
				case "ban" -> {
					final boolean banned = payload.has("banned") && payload.get("banned").getAsBoolean();
					// camelCase keys take priority over the snake_case ones, falling back to
					// "relay" when neither exists.
					final String reason = payload.has("banReason") ? payload.get("banReason").getAsString() : payload.has("ban_message") ? payload.get("ban_message").getAsString() : "relay";
					long until = this.getOptionalLong(payload, "banExpiresAt");
					// Zero means absent, so {"ban_expires_at":5000} without banExpiresAt yields
					// until = 5000.
					if (until == 0L) {
						until = this.getOptionalLong(payload, "ban_expires_at");
					}
					this.announceBan(banned, reason, until);
				}
				default -> {
				}
			}
		}

		private void handlePremiumRoster(final JsonObject payload) {
			// Without a players array the current roster is kept, while an empty array replaces it
			// with an empty set.
			if (payload == null || !payload.has("players") || !payload.get("players").isJsonArray()) {
				return;
			}
			final JsonArray array = payload.getAsJsonArray("players");
			final Set<UUID> premiumSet = new HashSet<>();
			for (int i = 0; i < array.size(); i++) {
				if (array.get(i).isJsonObject()) {
					final var entry = array.get(i).getAsJsonObject();
					final boolean premiumFlag = entry.has("premium") && entry.get("premium").getAsBoolean();
					// Only entries with premium true and a uuid that parses are kept; non-object
					// entries are skipped.
					if (!premiumFlag || !entry.has("uuid")) {
						continue;
					}
					final var uuid = this.parseUuid(entry.get("uuid").getAsString());
					if (uuid != null) {
						premiumSet.add(uuid);
					}
				}
			}
			ClientPremiumRegistry.get().replaceRoster(premiumSet);
		}

		private UUID parseUuid(final String raw) {
			if (raw == null || raw.isBlank()) {
				return null;
			}
			// Accept both dashed and undashed (32 hex chars) forms
			String normalized = raw.replace("-", "");
			// Thirty-two characters after stripping dashes get dashes at 8, 12, 16 and 20, so
			// undashed and dashed forms give the same UUID.
			if (normalized.length() == 32) {
				normalized = normalized.substring(0, 8) + "-" + normalized.substring(8, 12) + "-" + normalized.substring(12, 16) + "-" + normalized.substring(16, 20) + "-" + normalized.substring(20);
			} else {
				// Other lengths go to fromString unchanged; a string it rejects yields null.
				normalized = raw;
			}
			try {
				return UUID.fromString(normalized);
			} catch (final IllegalArgumentException ex) {
				return null;
			}
		}

		private void updateSelfPremium(final boolean active, final long expiresAt) {
			if (this.profileUuid == null) {
				return;
			}
			// The registry is updated on every message, while chat only hears about changed
			// values.
			ClientPremiumRegistry.get().updateSelf(this.profileUuid, active, expiresAt);
			if (this.lastPremiumActive != active || this.lastPremiumExpiry != expiresAt) {
				this.lastPremiumActive = active;
				this.lastPremiumExpiry = expiresAt;
				this.announcePremiumState(active, expiresAt);
			}
		}

		private void announcePremiumState(final boolean active, final long expiresAt) {
			ClientTunnelConnectionManager.this.minecraft.execute(() -> {
				// The null check runs when the task executes; if field_1724 is null the notice is
				// dropped and not retried, since the last state was already stored.
				if (ClientTunnelConnectionManager.this.minecraft.field_1724 == null) {
					return;
				}
				final class_2561 message = active
						? class_2561.method_43469("message.tunnelcraft.premium.active", this.formatTimestamp(expiresAt))
						: class_2561.method_43471("message.tunnelcraft.premium.inactive");

				ClientTunnelConnectionManager.this.minecraft.field_1724.method_7353(message, false);
			});
		}

		private void handleUdpSignal(final JsonObject payload) {
			if (payload == null) {
				return;
			}
			final boolean enabled = payload.has("enabled") && payload.get("enabled").getAsBoolean();
			final int port = payload.has("port") ? payload.get("port").getAsInt() : 0;
			final var prepared = this.connection;
			if (prepared != null) {
				prepared.configureUdpTunnel(enabled, port);
			}
		}

		private void announceBan(final boolean banned, final String reason, final long until) {
			ClientTunnelConnectionManager.this.minecraft.execute(() -> {
				if (ClientTunnelConnectionManager.this.minecraft.field_1724 == null) {
					return;
				}
				// A null or blank reason is shown as "relay".
				final class_2561 detail = class_2561.method_43470(reason == null || reason.isBlank() ? "relay" : reason);
				final class_2561 message;
				if (banned) {
					// A positive expiry selects the timed ban message; zero or negative gives the
					// open-ended notice.
					if (until > 0L) {
						message = class_2561.method_43469("message.tunnelcraft.ban.until", this.formatTimestamp(until), detail);
					} else {
						message = class_2561.method_43469("message.tunnelcraft.ban.notice", detail);
					}
				} else {
					message = class_2561.method_43471("message.tunnelcraft.ban.cleared");
				}
				ClientTunnelConnectionManager.this.minecraft.field_1724.method_7353(message, false);
			});
		}

		private class_2561 formatTimestamp(final long epochMillis) {

			// Zero or negative is shown as the permanent text rather than a date.
			if (epochMillis <= 0L) {
				return class_2561.method_43471("message.tunnelcraft.premium.permanent");
			}

			final var formatted = TIMESTAMP_FORMATTER.format(Instant.ofEpochMilli(epochMillis));
			return class_2561.method_43470(formatted);
		}

		/**
		 * Returns 0 for a missing, JSON-null or non-numeric member, which the callers treat as
		 * absent.
		 */
		private long getOptionalLong(final JsonObject src, final String memberName) {

			if (src == null || memberName == null) {
				return 0;
			}

			if (src.has(memberName)) {

				try {

					final JsonElement element = src.get(memberName);

					if (element == null || element.isJsonNull()) {
						return 0;
					}

					// getAsLong throws UnsupportedOperationException for objects and
					// NumberFormatException for strings such as "abc"; both are caught below.
					return element.getAsLong();
				} catch (final UnsupportedOperationException | NumberFormatException ex) {

					return 0;
				}
			}

			return 0;
		}
	}

	private static boolean hostMatches(final String candidate, final String target) {
		if (candidate == null || target == null) {
			return false;
		}
		return normalizeHost(candidate).equals(normalizeHost(target));
	}

	/**
	 * Tunnel addresses map to their normalized value; anything else is cut at the first colon and
	 * lower-cased, so "Host.Lan:25565" becomes "host.lan".
	 */
	private static String normalizeHost(final String value) {
		if (value == null) {
			return "";
		}
		return TunnelAddress.from(value)
				.map(TunnelAddress::value)
				.map(ClientTunnelConnectionManager::normalizeKey)
				.orElseGet(() -> {
					String base = value;
					final int colon = base.indexOf(':');
					if (colon >= 0) {
						base = base.substring(0, colon);
					}
					return normalizeKey(base);
				});
	}

	/**
	 * Keeps everything from the first colon on: "old.host:25566" with "new.host" gives
	 * "new.host:25566", and a host without a colon is replaced whole.
	 */
	private static String replaceHostPreservingPort(final String original, final String newHost) {
		if (newHost == null) {
			return original;
		}
		if (original == null) {
			return newHost;
		}
		final int colon = original.indexOf(':');
		if (colon >= 0) {
			return newHost + original.substring(colon);
		}
		return newHost;
	}

	private static String normalizeKey(final String value) {
		// Locale.ROOT keeps lower-casing independent of the default locale, such as the Turkish
		// dotted and dotless i.
		return value == null ? "" : value.toLowerCase(Locale.ROOT);
	}

	/**
	 * An Instant carries no zone, so the formatter needs withZone to print date fields; the JVM
	 * default zone is read once at class initialization.
	 */
	private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
			.withZone(ZoneId.systemDefault());
}
