/*
 * Bootstraps the mod on NeoForge. The constructor records the mod and Minecraft versions in the
 * shared common singleton, registers the item register on the mod bus, and subscribes lifecycle
 * handlers to both buses. Common setup initializes server-side state from the config directory.
 * Server start attaches the single static relay manager, server stop shuts it and the common layer
 * down, and each player login queues an advancement sync. Client wiring is added only when
 * reflection reports the client distribution.
 */
package de.solvolor.tunnelcraft.neoforge;

import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.neoforge.client.ClientLifecycle;
import de.solvolor.tunnelcraft.neoforge.command.TunnelcraftCommand;
import de.solvolor.tunnelcraft.neoforge.server.ServerRelayManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("tunnelcraft")
public final class TunnelcraftNeoForge {
   /**
    * One manager per JVM, shared with commands and client code through serverRelayManager(); it is
    * attached on each server start and shut down on each stop.
    */
   private static final ServerRelayManager SERVER_RELAY_MANAGER = new ServerRelayManager();
   private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("tunnelcraft");
   /**
    * Created during class initialization, so the item is queued on ITEMS before the constructor
    * registers ITEMS with the mod bus.
    */
   private static final DeferredItem<?> RELAY_LOGO = PlatformAdapter.registerRelayLogoItem(ITEMS, "tunnelcraft");

   public static ServerRelayManager serverRelayManager() {
      return SERVER_RELAY_MANAGER;
   }

   public TunnelcraftNeoForge(IEventBus modBus, ModContainer container) {
      // Runs in the constructor, before any of the listeners registered below are invoked.
      TunnelcraftCommon.get().setModVersion(container.getModInfo().getVersion().toString());
      applyMinecraftVersionInfo();
      ITEMS.register(modBus);
      modBus.addListener(this::onCommonSetup);
      NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
      NeoForge.EVENT_BUS.addListener(this::onServerStarted);
      NeoForge.EVENT_BUS.addListener(this::onServerStopping);
      NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedIn);
      // On a dedicated server ClientLifecycle is never registered, so no client-only classes are
      // wired there.
      if (isClientDist()) {
         ClientLifecycle.register(modBus);
      }

   }

   private void onCommonSetup(FMLCommonSetupEvent event) {
      Path configDir = FMLPaths.CONFIGDIR.get();
      // Common setup fires on both client and dedicated server, so server state is initialized in
      // either case.
      TunnelcraftCommon.get().initializeServer(configDir);
   }

   private void onRegisterCommands(RegisterCommandsEvent event) {
      TunnelcraftCommand.register(event.getDispatcher(), SERVER_RELAY_MANAGER);
   }

   private void onServerStarted(ServerStartedEvent event) {
      // The relay manager gets the server instance only once it has fully started.
      SERVER_RELAY_MANAGER.attach(event.getServer());
   }

   private void onServerStopping(ServerStoppingEvent event) {
      // The relay manager is shut down before the common layer.
      SERVER_RELAY_MANAGER.shutdown();
      TunnelcraftCommon.get().shutdown();
   }

   private void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
      // Only server-side player entities trigger a sync, keyed by UUID.
      if (event.getEntity() instanceof ServerPlayer player) {
         SERVER_RELAY_MANAGER.requestAdvancementSync(player.getUUID());
      }

   }

   private static boolean isClientDist() {
      // Tries FMLEnvironment first and falls back to FMLLoader only when the first lookup yields
      // null.
      Object dist = readDist("net.neoforged.fml.loading.FMLEnvironment");
      if (dist == null) {
         dist = readDist("net.neoforged.fml.loading.FMLLoader");
      }

      // The dist is compared by name, so a null result becomes "null" and gives false.
      return Dist.CLIENT.name().equals(String.valueOf(dist));
   }

   /**
    * Prefers a public static getDist() and falls back to a public static dist field. If the class
    * or the field is missing, the exception thrown inside the inner catch reaches the outer catch
    * and null is returned.
    */
   private static Object readDist(String className) {
      try {
         Class<?> type = Class.forName(className);

         try {
            Method method = type.getMethod("getDist");
            return method.invoke(null);
         } catch (ReflectiveOperationException ignored) {
            Field field = type.getField("dist");
            return field.get(null);
         }
      } catch (ReflectiveOperationException ex) {
         return null;
      }
   }

   /**
    * Reads the protocol number and version name reflectively from SharedConstants. If
    * getProtocolVersion exists, only the protocol is read and the name stays "unknown". Otherwise
    * both come from the object returned by getCurrentVersion, trying getName and then name. Any
    * reflective failure in the fallbacks records "unknown" and -1.
    */
   private static void applyMinecraftVersionInfo() {
      try {
         Class<?> constants = Class.forName("net.minecraft.SharedConstants");
         int protocol = -1;
         String version = "unknown";

         try {
            Method method = constants.getMethod("getProtocolVersion");
            protocol = ((Number)method.invoke(null)).intValue();
         } catch (ReflectiveOperationException ignored) {
            Object currentVersion = constants.getMethod("getCurrentVersion").invoke(null);
            protocol = ((Number)currentVersion.getClass().getMethod("protocolVersion").invoke(currentVersion)).intValue();

            try {
               version = String.valueOf(currentVersion.getClass().getMethod("getName").invoke(currentVersion));
            } catch (ReflectiveOperationException nameError) {
               version = String.valueOf(currentVersion.getClass().getMethod("name").invoke(currentVersion));
            }
         }

         TunnelcraftCommon.get().setMinecraftVersionInfo(version, protocol);
      } catch (ReflectiveOperationException ignored) {
         TunnelcraftCommon.get().setMinecraftVersionInfo("unknown", -1);
      }

   }
}
