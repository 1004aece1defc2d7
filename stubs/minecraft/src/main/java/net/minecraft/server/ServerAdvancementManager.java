// Stand-in for Minecraft's ServerAdvancementManager: the advancements read from the
// data/<namespace>/advancement/**.json files on the class path.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
    private final Map<String, AdvancementHolder> advancements = new ConcurrentHashMap<>();

    public Collection<AdvancementHolder> getAllAdvancements() {
        return List.copyOf(advancements.values());
    }

    /** Reads every data/NAMESPACE/advancement/PATH.json on the class path as NAMESPACE:PATH. */
    public void load(String namespace) {
        String folder = "data/" + namespace + "/advancement/";
        try {
            // Scans every class-path root, not data packs; each path is then opened by name, so
            // where roots share a path the first class-path copy is the one read.
            for (URL url : Collections.list(ServerAdvancementManager.class.getClassLoader().getResources(folder))) {
                for (String path : listJson(url, folder)) {
                    read(namespace, folder, path);
                }
            }
        } catch (IOException | URISyntaxException ex) {
            throw new IllegalStateException("Unable to read advancements of " + namespace, ex);
        }
    }

    private static List<String> listJson(URL url, String folder) throws IOException, URISyntaxException {
        List<String> paths = new ArrayList<>();
        if ("jar".equals(url.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            connection.setUseCaches(false);
            for (JarEntry entry : Collections.list(connection.getJarFile().entries())) {
                if (entry.getName().startsWith(folder) && entry.getName().endsWith(".json")) {
                    paths.add(entry.getName().substring(folder.length(), entry.getName().length() - 5));
                }
            }
        } else {
            Path root = Path.of(url.toURI());
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(file -> file.toString().endsWith(".json")).forEach(file -> {
                    String relative = root.relativize(file).toString().replace('\\', '/');
                    paths.add(relative.substring(0, relative.length() - 5));
                });
            }
        }
        return paths;
    }

    private void read(String namespace, String folder, String path) throws IOException {
        try (InputStream in = ServerAdvancementManager.class.getClassLoader().getResourceAsStream(folder + path + ".json")) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only the criteria names are kept, unlike Minecraft, which also reads parent,
            // display, rewards and requirements; a file without criteria gives an empty set.
            JsonObject criteria = json.has("criteria") ? json.getAsJsonObject("criteria") : new JsonObject();
            Identifier id = new Identifier(namespace, path);
            advancements.put(id.toString(), new AdvancementHolder(id, new Advancement(criteria.keySet())));
        }
    }
}
