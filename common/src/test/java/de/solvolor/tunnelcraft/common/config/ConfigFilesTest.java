/*
 * Exercises ClientConfig and ServerConfig in a temporary directory. The first load writes a
 * defaults file, values under a floor are raised and saved back, a blank server UUID is filled
 * once, and quoted strings survive a write and a reload.
 */
package de.solvolor.tunnelcraft.common.config;

import de.solvolor.tunnelcraft.common.TunnelcraftCommon;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigFilesTest {

    @TempDir
    Path dir;

    @Test
    void firstLoadWritesDefaultsAndFloorsAreRaisedAndWrittenBack() throws Exception {
        ClientConfig client = new ClientConfig(dir);
        assertTrue(Files.readString(client.file()).contains("relay_url = \"wss://relay.example\""));
        assertEquals(20, client.get().pingIntervalSeconds());

        // The parser skips the line with no '=', so the keys around it still load.
        Files.writeString(client.file(), "ping_interval_seconds = 1\nnot a toml line\nrelay_notifications = false\n");
        client.reload();
        assertEquals(5, client.get().pingIntervalSeconds());
        assertFalse(client.get().relayNotifications());
        assertTrue(Files.readString(client.file()).contains("ping_interval_seconds = 5"));

        Path serverFile = dir.resolve("tunnelcraft-server.toml");
        Files.writeString(serverFile, "status_interval_seconds = 1\n");
        assertEquals(2, new ServerConfig(dir).get().statusIntervalSeconds());
        assertTrue(Files.readString(serverFile).contains("status_interval_seconds = 2"));
    }

    @Test
    void blankServerUuidGetsOneIdThatTheNextLoadKeeps() throws Exception {
        // The second load can return the same UUID only if the first load wrote its generated id
        // to the file.
        Files.writeString(dir.resolve("tunnelcraft-server.toml"), "server_uuid = \"\"\n");
        UUID first = new ServerConfig(dir).get().serverUuid();
        assertEquals(first, new ServerConfig(dir).get().serverUuid());
    }

    @Test
    void assignedAddressAndQuotedStringsSurviveAReload() {
        // Initializing again from the same directory must bring back the address stored before.
        TunnelcraftCommon common = TunnelcraftCommon.get();
        common.initializeServer(dir);
        common.storeAssignedAddress("plpx-ab12cd");
        common.initializeServer(dir);
        assertEquals("plpx-ab12cd", common.assignedServerAddress().orElseThrow().value());

        ServerConfig config = new ServerConfig(dir);
        // Quotes and backslashes, including one right before the closing quote, read back only if
        // the writer escapes them the way SimpleTomlTable expects.
        String tricky = "say \"hi\" C:\\path\\";
        config.update(data -> data.withAssignedAddress(tricky));
        config.reload();
        assertEquals(tricky, config.get().assignedAddress());
    }
}
