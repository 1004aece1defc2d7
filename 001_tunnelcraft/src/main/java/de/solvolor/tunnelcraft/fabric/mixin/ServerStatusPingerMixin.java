/*
 * Takes over status pings for addresses that TunnelAddress.from recognizes and fills the class_642
 * entry from a ServerStatusSnapshot. Other addresses return early, and the vanilla ping runs
 * unchanged. For tunnel addresses, the relay ping runs asynchronously. A fresh snapshot is applied
 * and cached, a failed ping falls back to the last cached snapshot, and with no cache the entry is
 * marked unreachable. Each outcome also sets the banned flag and message that ConnectScreenMixin
 * checks before joining.
 */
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

    @Inject(
        method = "method_3003(Lnet/minecraft/class_642;Ljava/lang/Runnable;Ljava/lang/Runnable;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void tunnelcraft$ping(class_642 serverData,
                                  Runnable listUpdater,
                                  Runnable stateUpdater,
                                  CallbackInfo ci) {
        TunnelAddress address = TunnelAddress.from(serverData.field_3761).orElse(null);
        if (address == null) {
            return;
        }
        // Cancelling at HEAD stops the vanilla ping for tunnel addresses. The pinging state set
        // next stays until the future completes.
        ci.cancel();

        serverData.method_55824(class_642.class_9083.field_47881); // pinging
        CompletableFuture<ServerStatusSnapshot> pingFuture = TunnelcraftCommon.get().ping(address);
        // listUpdater and stateUpdater both run after a fresh snapshot, a cached fallback or the
        // unreachable state alike.
        pingFuture.whenComplete((snapshot, throwable) -> {
            if (throwable == null && snapshot != null) {
                applySnapshot(serverData, snapshot);
                // Only fresh snapshots are written to the cache; a cached snapshot reused in the
                // fallback branch is not stored again.
                TunnelcraftCommon.get().statusCache().put(address, snapshot);
            } else {
                TunnelcraftCommon.get().statusCache().get(address).ifPresentOrElse(
                    cached -> applySnapshot(serverData, cached),
                    () -> applyUnreachable(serverData)
                );
            }
            listUpdater.run();
            stateUpdater.run();
        });
    }

    private static void applySnapshot(class_642 serverData, ServerStatusSnapshot snapshot) {
        if (snapshot.banned()) {
            applyBanned(serverData, snapshot);
            return;
        }

        // reachable decides every field below. For example, an online snapshot with 3 of 20
        // players gives "3/20 ▲", class_2927(20, 3, …) with the maximum first, the motd and the
        // measured latency. Offline gives zero counts, the unreachable message and latency -1.
        boolean reachable = snapshot.online();
        serverData.field_3753 = formatStatusLine(snapshot.onlinePlayers(), snapshot.maxPlayers(), reachable);
        serverData.field_41861 = reachable
            ? new class_2926.class_2927(snapshot.maxPlayers(), snapshot.onlinePlayers(), Collections.emptyList())
            : new class_2926.class_2927(0, 0, Collections.emptyList());
        serverData.field_3757 = reachable
            ? class_2561.method_43470(snapshot.motd())
            : class_2561.method_43471("message.tunnelcraft.status.unreachable");
        serverData.field_3758 = reachable ? snapshot.latencyMs() : -1L;
        serverData.field_3760 = class_2561.method_43470("TunnelCraft Relay");
        serverData.field_3756 = class_155.method_31372();
        // The icon is decoded only when the server is reachable; unreachable entries get a null
        // icon.
        serverData.method_49305(reachable ? class_642.method_53885(snapshot.decodeIcon()) : null);
        serverData.method_55824(reachable ? class_642.class_9083.field_47884 : class_642.class_9083.field_47882);
        setIconTooltip(serverData, class_2561.method_43471(reachable ? "tooltip.tunnelcraft.icon.connected" : "tooltip.tunnelcraft.icon.unreachable"));
        TunnelcraftServerDataExtension extension = (TunnelcraftServerDataExtension) serverData;
        // Clearing the ban fields lets an entry that was banned before pass ConnectScreenMixin's
        // check once a non-banned snapshot arrives.
        extension.tunnelcraft$setBanned(false);
        extension.tunnelcraft$setBanMessage(null);
    }

    /**
     * Unlike applySnapshot, this leaves field_3760 and field_3756 as they were before.
     */
    private static void applyUnreachable(class_642 serverData) {
        serverData.field_3753 = formatStatusLine(0, 0, false);
        serverData.field_41861 = new class_2926.class_2927(0, 0, Collections.emptyList());
        serverData.field_3757 = class_2561.method_43471("message.tunnelcraft.status.unreachable");
        serverData.field_3758 = -1L;
        serverData.method_49305(null);
        serverData.method_55824(class_642.class_9083.field_47882);
        setIconTooltip(serverData, class_2561.method_43471("tooltip.tunnelcraft.icon.unreachable"));
        TunnelcraftServerDataExtension extension = (TunnelcraftServerDataExtension) serverData;
        extension.tunnelcraft$setBanned(false);
        extension.tunnelcraft$setBanMessage(null);
    }

    private static void applyBanned(class_642 serverData, ServerStatusSnapshot snapshot) {
        // A null or blank ban reason falls back to a translated detail message. This reason is
        // what ConnectScreenMixin shows when it refuses the join.
        class_2561 reason = snapshot.banReason() == null || snapshot.banReason().isBlank()
            ? class_2561.method_43471("message.tunnelcraft.status.banned_detail")
            : class_2561.method_43470(snapshot.banReason());
        serverData.field_3753 = class_2561.method_43470("[BANNED]").method_27692(class_124.field_1061);
        serverData.field_41861 = new class_2926.class_2927(0, 0, Collections.emptyList());
        serverData.field_3757 = snapshot.motd() != null ? class_2561.method_43470(snapshot.motd()) : class_2561.method_43471("message.tunnelcraft.status.banned");
        serverData.field_3758 = -1L;
        serverData.field_3760 = class_2561.method_43470("TunnelCraft Relay");
        serverData.field_3756 = class_155.method_31372();
        // A banned entry still decodes and shows the snapshot's icon, unlike an unreachable one.
        // Its state is the same field_47882 that an unreachable entry gets.
        serverData.method_49305(class_642.method_53885(snapshot.decodeIcon()));
        serverData.method_55824(class_642.class_9083.field_47882);
        setIconTooltip(serverData, class_2561.method_43471("tooltip.tunnelcraft.icon.banned"));
        TunnelcraftServerDataExtension extension = (TunnelcraftServerDataExtension) serverData;
        extension.tunnelcraft$setBanned(true);
        extension.tunnelcraft$setBanMessage(reason);
    }

    private static void setIconTooltip(class_642 serverData, class_2561 tooltip) {
        ((TunnelcraftServerDataExtension) serverData).tunnelcraft$setIconTooltip(tooltip);
    }

    /**
     * For example, applyUnreachable's (0, 0, false) yields "0/0 ✖" styled with field_1061. Online
     * entries use "▲" and field_1060.
     */
    private static class_2561 formatStatusLine(int onlinePlayers, int maxPlayers, boolean online) {
        String icon = online ? "▲" : "✖";
        class_124 color = online ? class_124.field_1060 : class_124.field_1061;
        String count = onlinePlayers + "/" + maxPlayers;
        return class_2561.method_43470(count + " " + icon).method_27692(color);
    }

}
