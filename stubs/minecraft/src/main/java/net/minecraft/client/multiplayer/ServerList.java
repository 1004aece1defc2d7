// Stand-in for Minecraft's ServerList: the saved servers, one "name<TAB>address" line each in
// servers.txt of the game directory.
package net.minecraft.client.multiplayer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * An I/O error in load or save escapes as UncheckedIOException in this stub, where Minecraft's
 * ServerList logs it and carries on; a line without a tab is skipped.
 */
public class ServerList {
    private final Path file;
    private final List<ServerData> servers = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
        this.file = minecraft.gameDirectory.resolve("servers.txt");
    }

    public void load() {
        servers.clear();
        try {
            if (!Files.exists(file)) {
                return;
            }
            for (String line : Files.readAllLines(file)) {
                String[] parts = line.split("\t", 2);
                if (parts.length == 2) {
                    servers.add(new ServerData(parts[0], parts[1], ServerData.Type.OTHER));
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void save() {
        List<String> lines = new ArrayList<>();
        for (ServerData server : servers) {
            lines.add(server.name + "\t" + server.ip);
        }
        try {
            Files.write(file, lines);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public int size() {
        return servers.size();
    }

    public ServerData get(int index) {
        return servers.get(index);
    }
}
