// Stands in for Fabric Loader's start-up: finds the fabric.mod.json on the class path, loads the
// mod's language file, calls its "main" entrypoints and, on the client, its "client" entrypoints,
// and reads its mixin config so a launcher can call the mod's own mixin handlers.
package fabric.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import minecraft.launcher.MixinHandlers;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.locale.Language;

public final class FabricModLoader {
    private final String modId;
    private final MixinHandlers mixins;

    private FabricModLoader(String modId, MixinHandlers mixins) {
        this.modId = modId;
        this.mixins = mixins;
    }

    public String modId() {
        return modId;
    }

    public MixinHandlers mixins() {
        return mixins;
    }

    /** Loads the one mod on the class path, with gameDir as game directory. */
    public static FabricModLoader load(boolean client, Path gameDir) throws Exception {
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(gameDir);
        List<JsonObject> mods = loader.mods();
        if (mods.isEmpty()) {
            throw new IllegalStateException("No fabric.mod.json on the class path: put the mod jar on -cp");
        }
        JsonObject mod = mods.get(0);
        String modId = mod.get("id").getAsString();
        System.out.println("[Fabric] Loading mod " + modId + " " + mod.get("version").getAsString() + (client ? " on the client" : " on the server"));
        Language.getInstance().loadNamespace(modId);

        ClassLoader classes = Thread.currentThread().getContextClassLoader();
        for (String name : entrypoints(mod, "main")) {
            ModInitializer initializer = (ModInitializer) Class.forName(name, true, classes).getConstructor().newInstance();
            initializer.onInitialize();
        }
        if (client) {
            for (String name : entrypoints(mod, "client")) {
                ClientModInitializer initializer = (ClientModInitializer) Class.forName(name, true, classes).getConstructor().newInstance();
                initializer.onInitializeClient();
            }
        }
        JsonArray configs = mod.has("mixins") ? mod.getAsJsonArray("mixins") : new JsonArray();
        MixinHandlers mixins = configs.isEmpty() ? MixinHandlers.none() : MixinHandlers.read(classes, configName(configs.get(0)));
        return new FabricModLoader(modId, mixins);
    }

    /** An entry is either a class name or an object with a "value" class name. */
    private static List<String> entrypoints(JsonObject mod, String key) {
        JsonObject all = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
        JsonArray list = all.has(key) ? all.getAsJsonArray(key) : new JsonArray();
        return list.asList().stream()
                .map(entry -> entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString())
                .toList();
    }

    private static String configName(JsonElement entry) {
        return entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString();
    }
}
