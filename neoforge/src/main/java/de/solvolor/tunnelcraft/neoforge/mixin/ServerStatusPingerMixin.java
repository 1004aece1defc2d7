/*
 * Intercepts the client's server-list ping so that entries whose address parses as a TunnelAddress
 * are pinged through TunnelcraftCommon instead of the vanilla connection, while other addresses
 * fall through unchanged. The result is applied to the ServerData on the client thread. A live
 * snapshot fills the entry and is cached, and a failed ping falls back to the cached snapshot or
 * to an unreachable state. Each apply helper sets the status line, players, MOTD, ping, icon,
 * state, tooltip and ban fields, so an entry that moves between banned, reachable and unreachable
 * keeps no stale values.
 */
package de.solvolor.tunnelcraft.neoforge.mixin;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.common.status.ServerStatusSnapshot;
import de.solvolor.tunnelcraft.neoforge.client.MotdFormatter;
import de.solvolor.tunnelcraft.neoforge.client.TunnelcraftServerDataExtension;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.network.EventLoopGroupHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerStatusPinger.class, remap = false)
abstract class ServerStatusPingerMixin {

    /**
     * Injected at the head and cancellable, so it runs before any vanilla ping work and can
     * suppress it.
     */
    @Inject(method = "pingServer(Lnet/minecraft/client/multiplayer/ServerData;Ljava/lang/Runnable;Ljava/lang/Runnable;Lnet/minecraft/server/network/EventLoopGroupHolder;)V", at = @At("HEAD"), cancellable = true)
    private void tunnelcraft$ping(
        ServerData serverData,
        Runnable listUpdater,
        Runnable stateUpdater,
        EventLoopGroupHolder eventLoopGroupHolder,
        CallbackInfo ci
    ) {
        TunnelAddress address = TunnelAddress.from(serverData.ip).orElse(null);
        if (address == null) {
            return;
        }

        // Vanilla is cancelled only once the address is known to be a tunnel address.
        ci.cancel();
        serverData.setState(ServerData.State.PINGING);
        CompletableFuture<ServerStatusSnapshot> pingFuture = TunnelcraftCommon.get().ping(address);
        // The future may complete on any thread, so ServerData and the screen callbacks are
        // touched only inside Minecraft.execute on the client thread.
        pingFuture.whenComplete((snapshot, throwable) -> Minecraft.getInstance().execute(() -> {
            if (throwable == null && snapshot != null) {
                byte[] iconBytes = applySnapshot(serverData, snapshot);
                // Only a successful ping updates the cache, and the stored copy drops its icon
                // when it did not decode and validate.
                TunnelcraftCommon.get().statusCache().put(address, sanitizeSnapshot(snapshot, iconBytes));
            } else {
                TunnelcraftCommon.get().statusCache().get(address).ifPresentOrElse(
                    cached -> applySnapshot(serverData, cached),
                    () -> applyUnreachable(serverData)
                );
            }
            // Runs after success and fallback alike, so the list redraws with whatever was
            // applied.
            listUpdater.run();
            stateUpdater.run();
        }));
    }

    private static ServerStatusSnapshot sanitizeSnapshot(ServerStatusSnapshot snapshot, byte[] iconBytes) {
        if (snapshot == null) {
            return null;
        }
        // A usable icon keeps the snapshot as is; otherwise a copy with empty iconBase64 is built
        // from only the fields listed here. Unreachable snapshots always take this path because
        // applySnapshot returns null for them.
        if (iconBytes != null && iconBytes.length > 0) {
            return snapshot;
        }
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

    private static byte[] applySnapshot(ServerData serverData, ServerStatusSnapshot snapshot) {
        // The ban state takes precedence over the online state.
        if (snapshot.banned()) {
            return applyBanned(serverData, snapshot);
        }
        boolean reachable = snapshot.online();
        // The counts come from the snapshot even when unreachable, so 5 of 20 offline shows a red
        // "5/20 ✖" while players is zeroed.
        serverData.status = formatStatusLine(snapshot.onlinePlayers(), snapshot.maxPlayers(), reachable);
        serverData.players = reachable
            ? new ServerStatus.Players(snapshot.maxPlayers(), snapshot.onlinePlayers(), Collections.emptyList())
            : new ServerStatus.Players(0, 0, Collections.emptyList());
        serverData.motd = reachable ? MotdFormatter.parse(snapshot.motd()) : Component.translatable("message.tunnelcraft.status.unreachable");
        serverData.ping = reachable ? snapshot.latencyMs() : -1L;
        serverData.version = Component.literal("TunnelCraft Relay");
        // The protocol is set to the running client's own, so the entry always matches the client
        // version.
        serverData.protocol = SharedConstants.getCurrentVersion().protocolVersion();
        byte[] icon = reachable ? safeIcon(snapshot) : null;
        // A reachable snapshot without a valid icon keeps the entry's current icon; only an
        // unreachable one clears it.
        if (icon != null) {
            serverData.setIconBytes(icon);
        } else if (!reachable) {
            serverData.setIconBytes(null);
        }
        serverData.setState(reachable ? ServerData.State.SUCCESSFUL : ServerData.State.UNREACHABLE);
        setIconTooltip(serverData, Component.translatable(reachable ? "tooltip.tunnelcraft.icon.connected" : "tooltip.tunnelcraft.icon.unreachable"));
        // The cast goes through Object because ServerData does not declare the extension interface
        // at compile time.
        TunnelcraftServerDataExtension extension = (TunnelcraftServerDataExtension) (Object) serverData;
        // Clears the ban fields in case an earlier ping marked this entry banned.
        extension.tunnelcraft$setBanned(false);
        extension.tunnelcraft$setBanMessage(null);
        return icon;
    }

    private static void applyUnreachable(ServerData serverData) {
        serverData.status = formatStatusLine(0, 0, false);
        serverData.players = new ServerStatus.Players(0, 0, Collections.emptyList());
        serverData.motd = Component.translatable("message.tunnelcraft.status.unreachable");
        serverData.ping = -1L;
        serverData.setIconBytes(null);
        serverData.setState(ServerData.State.UNREACHABLE);
        setIconTooltip(serverData, Component.translatable("tooltip.tunnelcraft.icon.unreachable"));
        TunnelcraftServerDataExtension extension = (TunnelcraftServerDataExtension) (Object) serverData;
        extension.tunnelcraft$setBanned(false);
        extension.tunnelcraft$setBanMessage(null);
    }

    private static byte[] applyBanned(ServerData serverData, ServerStatusSnapshot snapshot) {
        // A null or blank reason falls back to the translated detail message.
        Component reason = snapshot.banReason() != null && !snapshot.banReason().isBlank()
            ? Component.literal(snapshot.banReason())
            : Component.translatable("message.tunnelcraft.status.banned_detail");
        // Banned entries show a red [BANNED] status with the UNREACHABLE state, zero players and
        // no latency.
        serverData.status = Component.literal("[BANNED]").withStyle(ChatFormatting.RED);
        serverData.players = new ServerStatus.Players(0, 0, Collections.emptyList());
        serverData.motd = snapshot.motd() != null
            ? MotdFormatter.parse(snapshot.motd())
            : Component.translatable("message.tunnelcraft.status.banned");
        serverData.ping = -1L;
        serverData.version = Component.literal("TunnelCraft Relay");
        serverData.protocol = SharedConstants.getCurrentVersion().protocolVersion();
        byte[] icon = safeIcon(snapshot);
        // Set even when null, so a banned entry without a valid icon loses its previous one.
        serverData.setIconBytes(icon);
        serverData.setState(ServerData.State.UNREACHABLE);
        setIconTooltip(serverData, Component.translatable("tooltip.tunnelcraft.icon.banned"));
        TunnelcraftServerDataExtension extension = (TunnelcraftServerDataExtension) (Object) serverData;
        extension.tunnelcraft$setBanned(true);
        extension.tunnelcraft$setBanMessage(reason);
        return icon;
    }

    private static void setIconTooltip(ServerData serverData, Component tooltip) {
        ((TunnelcraftServerDataExtension) (Object) serverData).tunnelcraft$setIconTooltip(tooltip);
    }

    private static Component formatStatusLine(int onlinePlayers, int maxPlayers, boolean online) {
        // For example, 3 of 20 players online gives a green "3/20 ▲".
        final String icon = online ? "▲" : "✖";
        final ChatFormatting color = online ? ChatFormatting.GREEN : ChatFormatting.RED;
        final String count = onlinePlayers + "/" + maxPlayers;
        return Component.literal(count + " " + icon).withStyle(color);
    }

    private static byte[] safeIcon(ServerStatusSnapshot snapshot) {
        try {
            // Any exception from decoding or validation, or an empty decoded icon, yields null;
            // otherwise validateIcon's result is returned.
            byte[] icon = snapshot.decodeIcon();
            if (icon.length == 0) {
                return null;
            }
            return ServerData.validateIcon(icon);
        } catch (Exception ignored) {
            return null;
        }
    }
}
