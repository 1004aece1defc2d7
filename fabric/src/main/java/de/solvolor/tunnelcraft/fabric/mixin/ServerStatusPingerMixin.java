/*
 * Replaces the multiplayer list's status ping with a relay status request for tunnel addresses,
 * leaving other addresses to vanilla. A successful snapshot is written into the ServerData fields
 * and cached. On failure the cached snapshot is applied instead, or the entry is marked
 * unreachable. The apply methods also store the ban flag, ban message and icon tooltip on the
 * entry; ConnectScreenMixin reads these to block joins, and the server-list entry mixin reads them
 * for its tooltip.
 */
package de.solvolor.tunnelcraft.fabric.mixin;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.common.status.ServerStatusSnapshot;
import de.solvolor.tunnelcraft.fabric.client.MotdFormatter;
import de.solvolor.tunnelcraft.fabric.client.TunnelcraftServerDataExtension;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.server.network.EventLoopGroupHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerStatusPinger.class)
abstract class ServerStatusPingerMixin {
    @Inject(method = "pingServer(Lnet/minecraft/client/multiplayer/ServerData;Ljava/lang/Runnable;Ljava/lang/Runnable;Lnet/minecraft/server/network/EventLoopGroupHolder;)V", at = @At("HEAD"), cancellable = true)
    private void tunnelcraft$ping(final ServerData serverData, final Runnable listUpdater, final Runnable stateUpdater, final EventLoopGroupHolder eventLoopGroupHolder, final CallbackInfo ci) {
        final TunnelAddress address = TunnelAddress.from(serverData.ip).orElse(null);
        if (address == null) {
            return;
        }
        // Cancelling only after the address parses as a tunnel means vanilla never opens its own
        // ping connection to it.
        ci.cancel();
        // Set at once, so the list shows the ping as in progress while the relay request is
        // pending.
        serverData.setState(ServerData.State.PINGING);
        final CompletableFuture<ServerStatusSnapshot> pingFuture = TunnelcraftCommon.get().ping(address);
        pingFuture.whenComplete((snapshot, throwable) -> {
            if (throwable == null && snapshot != null) {
                final byte[] iconBytes = applySnapshot(serverData, snapshot);
                // The cache keeps the icon text only when an apply method produced icon bytes. An
                // offline snapshot, or one whose icon fails validation, is cached with "", so a
                // later fallback cannot reapply a bad icon.
                TunnelcraftCommon.get().statusCache().put(address, sanitizeSnapshot(snapshot, iconBytes));
            } else {
                // Any failure, including a null snapshot, shows the last cached status for this
                // address, so the entry keeps its last known state. With nothing cached, it
                // becomes unreachable.
                TunnelcraftCommon.get().statusCache().get(address).ifPresentOrElse(
                    cached -> applySnapshot(serverData, cached),
                    () -> applyUnreachable(serverData)
                );
            }
            // Both refresh callbacks run after every outcome, whether success or fallback.
            listUpdater.run();
            stateUpdater.run();
        });
    }

    /**
     * Rebuilding through the builder copies every field unchanged, since each one already passed
     * its clamps; only the icon is set to "".
     */
    private static ServerStatusSnapshot sanitizeSnapshot(final ServerStatusSnapshot snapshot, final byte[] iconBytes) {
        if (snapshot == null) {
            return null;
        }
        if (iconBytes == null || iconBytes.length <= 0) {
            return ServerStatusSnapshot.builder()
                .motd(snapshot.motd())
                .onlinePlayers(snapshot.onlinePlayers())
                .maxPlayers(snapshot.maxPlayers())
                .latencyMs(snapshot.latencyMs())
                .online(snapshot.online())
                .banned(snapshot.banned())
                .banReason(snapshot.banReason())
                .iconBase64("")
                .build();
        }
        return snapshot;
    }

    private static byte[] applySnapshot(final ServerData data, final ServerStatusSnapshot snapshot) {
        // A ban overrides the online flag: a banned snapshot goes to applyBanned whatever its
        // online value.
        if (snapshot.banned()) {
            return applyBanned(data, snapshot);
        }
        final boolean online = snapshot.online();
        // The status line keeps the reported counts even when offline, while players is
        // zeroed.
        data.status = formatStatusLine(snapshot.onlinePlayers(), snapshot.maxPlayers(), online);
        // ServerStatus.Players takes the maximum first and the online count second.
        data.players = online
            ? new ServerStatus.Players(snapshot.maxPlayers(), snapshot.onlinePlayers(), Collections.emptyList())
            : new ServerStatus.Players(0, 0, Collections.emptyList());
        data.motd = online ? MotdFormatter.parse(snapshot.motd()) : Component.translatable("message.tunnelcraft.status.unreachable");
        // A relay latency of -1 (unknown) is passed through unchanged as the ping.
        data.ping = online ? snapshot.latencyMs() : -1L;
        data.version = Component.literal("TunnelCraft Relay");
        data.protocol = SharedConstants.getCurrentVersion().protocolVersion();
        // Online with a valid icon sets the icon; online without one leaves the previous icon in
        // place; offline clears it.
        byte[] decodedIcon = online ? safeIcon(snapshot) : null;
        if (decodedIcon != null) {
            data.setIconBytes(decodedIcon);
        } else if (!online) {
            data.setIconBytes(null);
        }
        data.setState(online ? ServerData.State.SUCCESSFUL : ServerData.State.UNREACHABLE);
        setIconTooltip(data, Component.translatable(online ? "tooltip.tunnelcraft.icon.connected" : "tooltip.tunnelcraft.icon.unreachable"));
        final TunnelcraftServerDataExtension extension = (TunnelcraftServerDataExtension) data;
        // Clears ban state left by an earlier ping, so a server no longer reported as banned can
        // be joined again.
        extension.tunnelcraft$setBanned(false);
        extension.tunnelcraft$setBanMessage(null);
        return decodedIcon;
    }

    private static void applyUnreachable(final ServerData data) {
        data.status = formatStatusLine(0, 0, false);
        data.players = new ServerStatus.Players(0, 0, Collections.emptyList());
        data.motd = Component.translatable("message.tunnelcraft.status.unreachable");
        data.ping = -1L;
        data.setIconBytes(null);
        data.setState(ServerData.State.UNREACHABLE);
        setIconTooltip(data, Component.translatable("tooltip.tunnelcraft.icon.unreachable"));
        final TunnelcraftServerDataExtension extension = (TunnelcraftServerDataExtension) data;
        extension.tunnelcraft$setBanned(false);
        extension.tunnelcraft$setBanMessage(null);
    }

    private static byte[] applyBanned(final ServerData data, final ServerStatusSnapshot snapshot) {
        // This reason becomes the message ConnectScreenMixin shows when it blocks the join.
        Component reason = snapshot.banReason() != null && !snapshot.banReason().isBlank()
            ? Component.literal(snapshot.banReason())
            : Component.translatable("message.tunnelcraft.status.banned_detail");
        data.status = Component.literal("[BANNED]").withStyle(ChatFormatting.RED);
        data.players = new ServerStatus.Players(0, 0, Collections.emptyList());
        // The motd is shown as plain literal text, without the MotdFormatter parsing used for
        // online servers.
        data.motd = snapshot.motd() != null ? Component.literal(snapshot.motd()) : Component.translatable("message.tunnelcraft.status.banned");
        data.ping = -1L;
        data.version = Component.literal("TunnelCraft Relay");
        data.protocol = SharedConstants.getCurrentVersion().protocolVersion();
        byte[] decodedIcon = safeIcon(snapshot);
        // Passed on even when null, the same call applyUnreachable uses to clear the icon, so an
        // invalid icon here removes the old one.
        data.setIconBytes(decodedIcon);
        // Marked UNREACHABLE even though the relay answered.
        data.setState(ServerData.State.UNREACHABLE);
        setIconTooltip(data, Component.translatable("tooltip.tunnelcraft.icon.banned"));
        final TunnelcraftServerDataExtension extension = (TunnelcraftServerDataExtension) data;
        extension.tunnelcraft$setBanned(true);
        extension.tunnelcraft$setBanMessage(reason);
        return decodedIcon;
    }

    private static void setIconTooltip(final ServerData data, final Component tooltip) {
        ((TunnelcraftServerDataExtension) data).tunnelcraft$setIconTooltip(tooltip);
    }

    /**
     * For example, 3 of 20 online gives a green "3/20 ▲", and an unreachable entry gives a red
     * "0/0 ✖".
     */
    private static Component formatStatusLine(final int onlinePlayers, final int maxPlayers, final boolean online) {
        String arrow = online ? "▲" : "✖";
        ChatFormatting colour = online ? ChatFormatting.GREEN : ChatFormatting.RED;
        String text = onlinePlayers + "/" + maxPlayers + " " + arrow;
        return Component.literal(text).withStyle(colour);
    }

    /**
     * Returns null rather than an empty array because callers only test for null. Any exception
     * from decoding or from validateIcon also gives null.
     */
    private static byte[] safeIcon(final ServerStatusSnapshot snapshot) {
        try {
            byte[] icon = snapshot.decodeIcon();
            // An empty array covers both a missing icon and malformed Base64, since decodeIcon
            // throws for neither.
            if (icon.length == 0) {
                return null;
            }
            return ServerData.validateIcon(icon);
        } catch (Exception ex) {
            return null;
        }
    }
}
