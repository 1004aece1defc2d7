// Stands in for FML's mod loading: reads META-INF/neoforge.mods.toml from the class path,
// constructs the @Mod class with a mod bus and container, and posts the registry and setup events.
package neoforge.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import minecraft.launcher.MixinHandlers;
import net.minecraft.locale.Language;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    static {
        // The bus logs through log4j-api; its built-in simple logger avoids a missing-backend warning.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private final String modId;
    private final Object mod;
    private final MixinHandlers mixins;

    private ModLoader(String modId, Object mod, MixinHandlers mixins) {
        this.modId = modId;
        this.mod = mod;
        this.mixins = mixins;
    }

    public String modId() {
        return modId;
    }

    public Object mod() {
        return mod;
    }

    public MixinHandlers mixins() {
        return mixins;
    }

    /** Loads the one mod on the class path for the given side, with gameDir as game directory. */
    public static ModLoader load(Dist dist, Path gameDir) throws Exception {
        FMLPaths.setGameDir(gameDir);
        FMLEnvironment.dist = dist;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL toml = loader.getResource(MODS_TOML);
        if (toml == null) {
            throw new IllegalStateException("No " + MODS_TOML + " on the class path: put the mod jar on -cp");
        }
        String text;
        try (InputStream in = toml.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String modId = tomlValue(text, "modId");
        String version = tomlValue(text, "version");
        String mixinConfig = tomlValue(text, "config");
        Language.getInstance().loadNamespace(modId);

        Class<?> modClass = findModClass(loader, toml, modId);
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public ArtifactVersion getVersion() {
                return new DefaultArtifactVersion(version);
            }
        });
        System.out.println("[FML] Loading mod " + modId + " " + version + " (" + modClass.getName() + ") on " + dist);
        // Needs a public constructor taking exactly (IEventBus, ModContainer); FML also accepts
        // constructors with fewer of these, or with a Dist, in any order.
        Object mod = modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        // Posted once here; FML posts a RegisterEvent for each registry.
        modBus.post(new RegisterEvent());
        modBus.post(new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) {
            modBus.post(new FMLClientSetupEvent());
        }
        MixinHandlers mixins = mixinConfig == null ? MixinHandlers.none() : MixinHandlers.read(loader, mixinConfig);
        return new ModLoader(modId, mod, mixins);
    }

    private static String tomlValue(String toml, String key) {
        // A line match, not a TOML parser: it returns the first double-quoted value of the key in
        // any table, so a repeat under a later table is never seen, and a placeholder such as
        // ${file.jarVersion} is kept as written where FML would fill it in.
        Matcher matcher = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Looks through the classes next to the mods.toml for the one annotated @Mod(modId). */
    private static Class<?> findModClass(ClassLoader loader, URL toml, String modId) throws IOException, URISyntaxException {
        for (String name : classNames(toml)) {
            try {
                Class<?> type = Class.forName(name, false, loader);
                Mod annotation = type.getAnnotation(Mod.class);
                if (annotation != null && annotation.value().equals(modId)) {
                    return type;
                }
            } catch (ClassNotFoundException | LinkageError ignored) {
                // not loadable on this side
            }
        }
        throw new IllegalStateException("No @Mod(\"" + modId + "\") class found");
    }

    private static List<String> classNames(URL toml) throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        if ("jar".equals(toml.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) toml.openConnection();
            connection.setUseCaches(false);
            Collections.list(connection.getJarFile().entries()).forEach(entry -> {
                if (entry.getName().endsWith(".class") && !entry.getName().contains("-")) {
                    names.add(entry.getName().replace('/', '.').substring(0, entry.getName().length() - 6));
                }
            });
        } else {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(file -> file.toString().endsWith(".class")).forEach(file -> {
                    String relative = root.relativize(file).toString().replace('\\', '/');
                    names.add(relative.replace('/', '.').substring(0, relative.length() - 6));
                });
            }
        }
        return names;
    }
}
