package de.solvolor.tunnelcraft.fabric.mixin;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.common.status.ServerStatusSnapshot;
import de.solvolor.tunnelcraft.fabric.client.TunnelcraftServerDataExtension;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_124;
import net.minecraft.class_155;
import net.minecraft.class_2561;
import net.minecraft.class_2926;
import net.minecraft.class_642;
import net.minecraft.class_644;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_644.class)
abstract class ServerStatusPingerMixin {
    @Inject(method = "pingServer(Lnet/minecraft/client/multiplayer/ServerData;Ljava/lang/Runnable;Ljava/lang/Runnable;)V", at = @At("HEAD"), cancellable = true)
    private void tunnelcraft$ping(final class_642 serverData, final Runnable listUpdater, final Runnable stateUpdater, final CallbackInfo ci) {
        // Only tunnel addresses are intercepted. Any other address returns before cancel and takes
        // the normal ping path.
        final TunnelAddress address = TunnelAddress.from(serverData.field_3761).orElse(null);
        if (address == null) {
            return;
        }
        ci.cancel();
        serverData.method_55824(class_642.class_9083.field_47881);
        final CompletableFuture<ServerStatusSnapshot> pingFuture = TunnelcraftCommon.get().ping(address);
        // The callback may run on the thread that completes the future, or right here if it is
        // already done. Both updaters run on every outcome.
        pingFuture.whenComplete((snapshot, throwable) -> {
            if (throwable == null && snapshot != null) {
                final byte[] iconBytes = applySnapshot(serverData, snapshot);
                // The cache gets the snapshot with its icon cleared whenever nothing decodable was
                // applied, so a later fallback never reapplies a broken icon. Offline snapshots
                // are always cached without an icon, since applySnapshot returns null for them.
                TunnelcraftCommon.get().statusCache().put(address, sanitizeSnapshot(snapshot, iconBytes));
            } else {
                // On failure or a null snapshot the last cached status is shown. With no cache
                // entry, the server is marked unreachable.
                TunnelcraftCommon.get().statusCache().get(address).ifPresentOrElse(
                    cached -> applySnapshot(serverData, cached),
                    () -> applyUnreachable(serverData)
                );
            }
            listUpdater.run();
            stateUpdater.run();
        });
    }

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

    /**
     * A ban overrides the online state. Returns the decoded icon, or null when none was applied.
     */
    private static byte[] applySnapshot(final class_642 data, final ServerStatusSnapshot snapshot) {
        if (snapshot.banned()) {
            return applyBanned(data, snapshot);
        }
        final boolean online = snapshot.online();
        // The status line keeps the reported counts even when offline, while field_41861 is
        // zeroed.
        data.field_3753 = formatStatusLine(snapshot.onlinePlayers(), snapshot.maxPlayers(), online);
        data.field_41861 = online
            ? new class_2926.class_2927(snapshot.maxPlayers(), snapshot.onlinePlayers(), Collections.emptyList())
            : new class_2926.class_2927(0, 0, Collections.emptyList());
        data.field_3757 = online ? class_2561.method_43470(snapshot.motd()) : class_2561.method_43471("message.tunnelcraft.status.unreachable");
        data.field_3758 = online ? snapshot.latencyMs() : -1L;
        data.field_3760 = class_2561.method_43470("TunnelCraft Relay");
        data.field_3756 = class_155.method_16673().method_48020();
        // Online without a usable icon leaves the previous icon in place; only the offline path
        // clears it.
        byte[] decodedIcon = online ? safeIcon(snapshot) : null;
        if (decodedIcon != null) {
            data.method_49305(decodedIcon);
        } else if (!online) {
            data.method_49305(null);
        }
        data.method_55824(online ? class_642.class_9083.field_47884 : class_642.class_9083.field_47882);
        setIconTooltip(data, class_2561.method_43471(online ? "tooltip.tunnelcraft.icon.connected" : "tooltip.tunnelcraft.icon.unreachable"));
        // Resets ban state so an entry that was banned earlier can connect again through
        // ConnectScreenMixin.
        final TunnelcraftServerDataExtension extension = (TunnelcraftServerDataExtension) data;
        extension.tunnelcraft$setBanned(false);
        extension.tunnelcraft$setBanMessage(null);
        return decodedIcon;
    }

    private static void applyUnreachable(final class_642 data) {
        data.field_3753 = formatStatusLine(0, 0, false);
        data.field_41861 = new class_2926.class_2927(0, 0, Collections.emptyList());
        data.field_3757 = class_2561.method_43471("message.tunnelcraft.status.unreachable");
        data.field_3758 = -1L;
        data.method_49305(null);
        data.method_55824(class_642.class_9083.field_47882);
        setIconTooltip(data, class_2561.method_43471("tooltip.tunnelcraft.icon.unreachable"));
        final TunnelcraftServerDataExtension extension = (TunnelcraftServerDataExtension) data;
        extension.tunnelcraft$setBanned(false);
        extension.tunnelcraft$setBanMessage(null);
    }

    /**
     * The reason stored here is what ConnectScreenMixin shows on a join attempt; a blank reason
     * falls back to a translation key. Unlike the online path, an undecodable icon is cleared.
     */
    private static byte[] applyBanned(final class_642 data, final ServerStatusSnapshot snapshot) {
        class_2561 reason = snapshot.banReason() != null && !snapshot.banReason().isBlank()
            ? class_2561.method_43470(snapshot.banReason())
            : class_2561.method_43471("message.tunnelcraft.status.banned_detail");
        data.field_3753 = class_2561.method_43470("[BANNED]").method_27692(class_124.field_1061);
        data.field_41861 = new class_2926.class_2927(0, 0, Collections.emptyList());
        data.field_3757 = snapshot.motd() != null ? class_2561.method_43470(snapshot.motd()) : class_2561.method_43471("message.tunnelcraft.status.banned");
        data.field_3758 = -1L;
        data.field_3760 = class_2561.method_43470("TunnelCraft Relay");
        data.field_3756 = class_155.method_16673().method_48020();
        byte[] decodedIcon = safeIcon(snapshot);
        if (decodedIcon != null) {
            data.method_49305(decodedIcon);
        } else {
            data.method_49305(null);
        }
        data.method_55824(class_642.class_9083.field_47882);
        setIconTooltip(data, class_2561.method_43471("tooltip.tunnelcraft.icon.banned"));
        final TunnelcraftServerDataExtension extension = (TunnelcraftServerDataExtension) data;
        extension.tunnelcraft$setBanned(true);
        extension.tunnelcraft$setBanMessage(reason);
        return decodedIcon;
    }

    private static void setIconTooltip(final class_642 data, final class_2561 tooltip) {
        ((TunnelcraftServerDataExtension) data).tunnelcraft$setIconTooltip(tooltip);
    }

    /**
     * For example, (3, 20, true) gives "3/20 ▲" and (0, 0, false) gives "0/0 ✖".
     */
    private static class_2561 formatStatusLine(final int onlinePlayers, final int maxPlayers, final boolean online) {
        String arrow = online ? "▲" : "✖";
        class_124 colour = online ? class_124.field_1060 : class_124.field_1061;
        String text = onlinePlayers + "/" + maxPlayers + " " + arrow;
        return class_2561.method_43470(text).method_27692(colour);
    }

    /**
     * Returns null rather than an empty array because callers only test for null. Any exception
     * from decoding or from method_53885 also gives null.
     */
    private static byte[] safeIcon(final ServerStatusSnapshot snapshot) {
        try {
            byte[] icon = snapshot.decodeIcon();
            if (icon.length == 0) {
                return null;
            }
            return class_642.method_53885(icon);
        } catch (Exception ex) {
            return null;
        }
    }
}
