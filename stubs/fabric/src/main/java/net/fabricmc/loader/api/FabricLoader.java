// Stand-in for Fabric Loader's FabricLoader: the config folder of the game directory and the mods
// found on the class path through their fabric.mod.json files.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private volatile Path gameDir = Path.of("").toAbsolutePath();
    private volatile List<JsonObject> mods;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Set by a launcher before the entrypoints run; the working folder otherwise. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /**
     * The version is the raw fabric.mod.json string, with 0.0.0 when absent, where Fabric Loader
     * parses it and requires it.
     */
    public Optional<ModContainer> getModContainer(String id) {
        for (JsonObject mod : mods()) {
            if (mod.has("id") && mod.get("id").getAsString().equals(id)) {
                String version = mod.has("version") ? mod.get("version").getAsString() : "0.0.0";
                ModMetadata metadata = new ModMetadata() {
                    @Override
                    public String getId() {
                        return id;
                    }

                    @Override
                    public Version getVersion() {
                        return () -> version;
                    }
                };
                return Optional.of(() -> metadata);
            }
        }
        return Optional.empty();
    }

    /** Every fabric.mod.json on the class path, parsed once. */
    public List<JsonObject> mods() {
        List<JsonObject> found = mods;
        if (found != null) {
            return found;
        }
        List<JsonObject> parsed = new ArrayList<>();
        try {
            // Only fabric.mod.json resources on this class's loader are found; Fabric Loader also
            // loads mod jars from the mods folder.
            Enumeration<URL> urls = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    parsed.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        mods = Collections.unmodifiableList(parsed);
        return mods;
    }
}
