/*
 * Sets up client-side behaviour. Client setup initializes the common layer from the config
 * directory, and per-tick listeners run the join watchdog and the timeout reconnect handler.
 * Controls for notifications, the stats overlay, speedtests, address display, custom address
 * requests and UDP tunneling are Brigadier client commands under /tunnelcraft, with short aliases.
 * Notification, stats and speedtest controls are also caught as typed chat messages. Address
 * requests and UDP act on the shared server relay manager and need an integrated server.
 */
package de.solvolor.tunnelcraft.neoforge.client;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import de.solvolor.tunnelcraft.common.TunnelAddress;
import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import de.solvolor.tunnelcraft.neoforge.TunnelcraftNeoForge;

import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientLifecycle {
   /**
    * The single connection manager, exposed through connections(); showAddress reads the active
    * tunnel from it when this client is not hosting.
    */
   private static final ClientTunnelConnectionManager CONNECTION_MANAGER = new ClientTunnelConnectionManager();
   /**
    * Matches case-insensitively. Accepts forms such as "/tunnelcraft stats show full true",
    * "...full=false" and "...full = TRUE".
    */
   private static final Pattern STATS_FULL_PATTERN = Pattern.compile("^/tunnelcraft\\s+stats\\s+show\\s+full\\s*(?:=\\s*)?(true|false)\\s*$", Pattern.CASE_INSENSITIVE);

   private ClientLifecycle() {
   }

   public static void register(IEventBus modBus) {
      modBus.addListener(ClientLifecycle::onClientSetup);
      NeoForge.EVENT_BUS.addListener(ClientLifecycle::onClientChat);
      NeoForge.EVENT_BUS.addListener(ClientLifecycle::onRegisterClientCommands);
      // Both method references bind to the singleton instances returned by get() at registration
      // time.
      NeoForge.EVENT_BUS.addListener(ClientTunnelJoinWatchdog.get()::onClientTick);
      NeoForge.EVENT_BUS.addListener(ClientTimeoutReconnectHandler.get()::onClientTick);
   }

   private static void onClientSetup(FMLClientSetupEvent event) {
      Path configDir = FMLPaths.CONFIGDIR.get();
      // Only client setup calls this; server-side initialization happens separately in common
      // setup.
      TunnelcraftCommon.get().initializeClient(configDir);
   }

   public static ClientTunnelConnectionManager connections() {
      return CONNECTION_MANAGER;
   }

   /**
    * Each recognised command is cancelled so the text goes no further, and is then handled
    * locally. Matching works on the trimmed message and ignores case. Inner whitespace must be
    * exactly one space, except within the stats pattern. Example: "/TunnelCraft Notifications"
    * toggles, and "/tunnelcraft stats show full=TRUE" matches the pattern and sets full mode. Any
    * other message is left untouched.
    */
   private static void onClientChat(ClientChatEvent event) {
      String message = event.getMessage();
      if (message != null) {
         String trimmed = message.trim();
         if ("/tunnelcraft notifications".equalsIgnoreCase(trimmed)) {
            event.setCanceled(true);
            // The bare form toggles: it reads the current setting and stores the opposite.
            boolean enabled = !TunnelcraftCommon.get().relayNotificationsEnabled();
            setNotificationsEnabled(enabled);
         } else if ("/tunnelcraft notifications on".equalsIgnoreCase(trimmed)) {
            event.setCanceled(true);
            setNotificationsEnabled(true);
         } else if ("/tunnelcraft notifications off".equalsIgnoreCase(trimmed)) {
            event.setCanceled(true);
            setNotificationsEnabled(false);
         } else {
            // The two stats forms can't both match, because the plain toggle requires the exact
            // string "/tunnelcraft stats".
            Matcher statsFullMatcher = STATS_FULL_PATTERN.matcher(trimmed);
            if (statsFullMatcher.matches()) {
               event.setCanceled(true);
               // group(1) holds true or false in any letter case; parseBoolean yields true only
               // for true.
               boolean full = Boolean.parseBoolean(statsFullMatcher.group(1).toLowerCase(Locale.ROOT));
               setStatsMode(full);
            } else if ("/tunnelcraft stats".equalsIgnoreCase(trimmed)) {
               event.setCanceled(true);
               toggleStatsPanel();
            } else if ("/tunnelcraft speedtest".equalsIgnoreCase(trimmed)) {
               event.setCanceled(true);
               ClientSpeedtestRunner.run();
            }
         }
      }
   }

   /**
    * Builds one /tunnelcraft tree plus the tcnotifications, tcstats and tcspeedtest aliases. Under
    * stats, both "full <bool>" and "full = <bool>" lead to setStatsMode. The top-level show
    * literal prints the address and is separate from "stats show". Address requests take a
    * single-word name under both the address and adress literals. udp takes a port from 1 to
    * 65535, and Brigadier rejects values outside that range before enableUdp runs.
    */
   private static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
      event.getDispatcher().register(Commands.literal("tunnelcraft").then(Commands.literal("notifications").executes((context) -> {
                  boolean enabled = !TunnelcraftCommon.get().relayNotificationsEnabled();
                  setNotificationsEnabled(enabled);
                  return 1;
               }).then(Commands.literal("on").executes((context) -> {
                  setNotificationsEnabled(true);
                  return 1;
               })).then(Commands.literal("off").executes((context) -> {
                  setNotificationsEnabled(false);
                  return 1;
               }))).then(Commands.literal("stats").executes((context) -> toggleStatsPanel()).then(Commands.literal("show").then(Commands.literal("full").then(Commands.argument("enabled", BoolArgumentType.bool()).executes((context) -> {
                     boolean enabled = BoolArgumentType.getBool(context, "enabled");
                     return setStatsMode(enabled);
                  })).then(Commands.literal("=").then(Commands.argument("enabled", BoolArgumentType.bool()).executes((context) -> {
                     boolean enabled = BoolArgumentType.getBool(context, "enabled");
                     return setStatsMode(enabled);
                  })))))).then(Commands.literal("speedtest").executes((context) -> {
                  ClientSpeedtestRunner.run();
                  return 1;
               })).then(Commands.literal("show").executes((context) -> showAddress())).then(Commands.literal("address").then(Commands.literal("request").then(Commands.argument("name", StringArgumentType.word()).executes((context) -> {
                     String name = StringArgumentType.getString(context, "name");
                     return requestAddress(name);
                  })))).then(Commands.literal("adress").then(Commands.literal("request").then(Commands.argument("name", StringArgumentType.word()).executes((context) -> {
                     String name = StringArgumentType.getString(context, "name");
                     return requestAddress(name);
                  })))).then(Commands.literal("udp").then(Commands.argument("port", IntegerArgumentType.integer(1, 65535)).executes((context) -> {
                  int port = IntegerArgumentType.getInteger(context, "port");
                  return enableUdp(port);
               }))));
      // Alias that mirrors the notifications subtree.
      event.getDispatcher().register(Commands.literal("tcnotifications").executes((context) -> {
         boolean enabled = !TunnelcraftCommon.get().relayNotificationsEnabled();
         setNotificationsEnabled(enabled);
         return 1;
      }).then(Commands.literal("on").executes((context) -> {
         setNotificationsEnabled(true);
         return 1;
      })).then(Commands.literal("off").executes((context) -> {
         setNotificationsEnabled(false);
         return 1;
      })));
      // Alias that mirrors the stats subtree.
      event.getDispatcher().register(Commands.literal("tcstats").executes((context) -> toggleStatsPanel()).then(Commands.literal("show").then(Commands.literal("full").then(Commands.argument("enabled", BoolArgumentType.bool()).executes((context) -> {
               boolean enabled = BoolArgumentType.getBool(context, "enabled");
               return setStatsMode(enabled);
            })).then(Commands.literal("=").then(Commands.argument("enabled", BoolArgumentType.bool()).executes((context) -> {
               boolean enabled = BoolArgumentType.getBool(context, "enabled");
               return setStatsMode(enabled);
            }))))));
      event.getDispatcher().register(Commands.literal("tcspeedtest").executes((context) -> {
         ClientSpeedtestRunner.run();
         return 1;
      }));
   }

   /**
    * Toggles the overlay, then reads the full flag back from it so the feedback reports the
    * current mode. Always returns 1.
    */
   private static int toggleStatsPanel() {
      boolean enabled = ClientRelayStatusOverlay.get().toggleStatsPanel();
      boolean full = ClientRelayStatusOverlay.get().isStatsPanelFullEnabled();
      sendStatsFeedback(enabled, full);
      return 1;
   }

   /**
    * Choosing a mode also makes the panel visible, so the feedback always says enabled.
    */
   private static int setStatsMode(boolean full) {
      ClientRelayStatusOverlay.get().setStatsPanelEnabled(true, full);
      sendStatsFeedback(true, full);
      return 1;
   }

   /**
    * No message is sent without a local player. When the panel is enabled, the full state is
    * appended after a space. For example, enabled with full=false sends the enabled text followed
    * by the full-disabled text.
    */
   private static void sendStatsFeedback(boolean enabled, boolean full) {
      if (Minecraft.getInstance().player != null) {
         Component feedback = Component.translatable(enabled ? "commands.tunnelcraft.stats.enabled" : "commands.tunnelcraft.stats.disabled");
         if (enabled) {
            feedback = feedback.copy()
               .append(Component.literal(" "))
               .append(Component.translatable(full ? "commands.tunnelcraft.stats.full.enabled" : "commands.tunnelcraft.stats.full.disabled"));
         }

         Minecraft.getInstance().player.sendSystemMessage(feedback);
      }

   }

   /**
    * The setting is stored even when no player exists; only the feedback needs one.
    */
   private static void setNotificationsEnabled(boolean enabled) {
      TunnelcraftCommon.get().setRelayNotificationsEnabled(enabled);
      if (Minecraft.getInstance().player != null) {
         Component feedback = Component.translatable(enabled ? "commands.tunnelcraft.notifications.enabled" : "commands.tunnelcraft.notifications.disabled");
         Minecraft.getInstance().player.sendSystemMessage(feedback);
      }

   }

   /**
    * A host reads the relay manager's address and always returns 1, showing the unassigned text
    * when no address is set. Other clients read the active tunnel from the connection manager;
    * with none they get the unassigned message and result 0.
    */
   private static int showAddress() {
      if (isLocalHost()) {
         Component value = TunnelcraftNeoForge.serverRelayManager()
            .currentAddress()
            .map(Component::literal)
            .orElseGet(() -> Component.translatable("commands.tunnelcraft.address.unassigned"));
         sendClientMessage(Component.translatable("commands.tunnelcraft.address.show", value));
         return 1;
      } else {
         return CONNECTION_MANAGER.activeTunnelAddress()
            .map(TunnelAddress::value)
            .map(address -> {
               sendClientMessage(Component.translatable("commands.tunnelcraft.address.show", Component.literal(address)));
               return 1;
            })
            .orElseGet(() -> {
               sendClientMessage(Component.translatable("commands.tunnelcraft.address.unassigned"));
               return 0;
            });
      }
   }

   /**
    * Needs the host's own ServerPlayer on the integrated server. Remote clients, or a missing
    * player, get the server-offline message and 0.
    */
   private static int requestAddress(String name) {
      ServerPlayer player = localServerPlayer();
      if (player == null) {
         sendClientMessage(Component.translatable("message.tunnelcraft.address_error.server_offline"));
         return 0;
      } else {
         TunnelcraftNeoForge.serverRelayManager().requestCustomAddress(player, name);
         return 1;
      }
   }

   /**
    * Uses the same host-only check as requestAddress. The relay manager receives the port with the
    * host's UUID and profile name, and its boolean result picks the message and the return code.
    */
   private static int enableUdp(int port) {
      ServerPlayer player = localServerPlayer();
      if (player == null) {
         sendClientMessage(Component.literal("UDP tunneling can only be enabled by the LAN host."));
         return 0;
      } else {
         boolean ok = TunnelcraftNeoForge.serverRelayManager().enableUdpTunnel(port, player.getUUID(), profileName(player));
         if (ok) {
            sendClientMessage(Component.literal("UDP tunneling enabled for port " + port));
            return 1;
         } else {
            sendClientMessage(Component.literal("Unable to enable UDP tunneling right now."));
            return 0;
         }
      }
   }

   /**
    * True whenever this client runs an integrated server.
    */
   private static boolean isLocalHost() {
      return Minecraft.getInstance().getSingleplayerServer() != null;
   }

   private static ServerPlayer localServerPlayer() {
      Minecraft minecraft = Minecraft.getInstance();
      IntegratedServer singleplayerServer = minecraft.getSingleplayerServer();
      // Looks up the local player's UUID in the integrated server's player list. Returns null when
      // not hosting or when there is no client player.
      return singleplayerServer != null && minecraft.player != null ? singleplayerServer.getPlayerList().getPlayer(minecraft.player.getUUID()) : null;
   }

   /**
    * Tries name() first; a blank or empty result falls through to getName(), which itself yields
    * "" on failure.
    */
   private static String profileName(ServerPlayer player) {
      Object profile = player.getGameProfile();
      String name = invoke(profile, "name");
      return name != null && !name.isBlank() ? name : invoke(profile, "getName");
   }

   /**
    * A null target, missing method, failed call or non-String result all become the empty string,
    * never null.
    */
   private static String invoke(Object target, String methodName) {
      if (target == null) {
         return "";
      } else {
         try {
            Object value = target.getClass().getMethod(methodName).invoke(target);
            return value instanceof String string ? string : "";
         } catch (ReflectiveOperationException ex) {
            return "";
         }
      }
   }

   private static void sendClientMessage(Component message) {
      if (Minecraft.getInstance().player != null) {
         Minecraft.getInstance().player.sendSystemMessage(message);
      }

   }
}
