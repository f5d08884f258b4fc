// Stand-in for Fabric Loader's Knot launcher, the host's part that starts a game (Minecraft is not rebuilt).
// It finds mods by the fabric.mod.json files on the class path, boots Mixin with the services beside it,
// registers each mod's mixin configs and runs their config plugins' lifecycle as Mixin would, logs the configs
// that Mixin then holds, and calls the mods' "main" entrypoints. Mixins are not applied to classes.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.transformer.Config;

public final class Knot extends FabricLauncherBase implements FabricLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("FabricLoader");

    /** A mod found on the class path: its fabric.mod.json and the folder or jar that holds it. */
    private record Mod(JsonObject json, Path root) implements ModContainer {
        @Override
        public ModMetadata getMetadata() {
            return () -> () -> json.get("version").getAsString();
        }

        @Override
        public List<Path> getRootPaths() {
            return List.of(root);
        }
    }

    /** The class loader that {@link #addToClassPath} extends. */
    private static final class TargetClassLoader extends URLClassLoader {
        TargetClassLoader() {
            super(new URL[0], Knot.class.getClassLoader());
        }

        void add(URL url) {
            addURL(url);
        }
    }

    private final EnvType envType;
    private final Path gameDir;
    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private final TargetClassLoader classLoader = new TargetClassLoader();

    private Knot(EnvType envType, Path gameDir) {
        this.envType = envType;
        this.gameDir = gameDir;
    }

    /** Launches one side with {@code --gameDir DIR} (default: the working directory). */
    static void launch(EnvType envType, String[] args) throws Exception {
        Path gameDir = Path.of("");
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--gameDir".equals(args[i])) {
                gameDir = Path.of(args[++i]);
            }
        }
        Knot knot = new Knot(envType, gameDir.toAbsolutePath().normalize());
        setLauncher(knot);
        LOGGER.info("Launching {} side in '{}'", envType, knot.gameDir);

        knot.findMods();
        MixinBootstrap.init();
        for (Mod mod : knot.mods.values()) {
            for (String config : strings(mod.json().get("mixins"))) {
                knot.loadMixinConfig(config);
            }
        }
        LOGGER.info("Mixin configs held by Mixin: {}", Mixins.getConfigs().stream().map(Config::getName).toList());

        for (Mod mod : knot.mods.values()) {
            JsonObject entrypoints = mod.json().getAsJsonObject("entrypoints");
            // Treats each main entry as a class name to instantiate; Fabric Loader also accepts
            // object entries with adapter and value, on which getAsString throws here.
            for (String entrypoint : strings(entrypoints == null ? null : entrypoints.get("main"))) {
                ((ModInitializer) knot.newInstance(entrypoint)).onInitialize();
            }
        }
    }

    private void findMods() throws Exception {
        for (URL url : Collections.list(classLoader.getResources("fabric.mod.json"))) {
            Path root = "jar".equals(url.getProtocol())
                    ? Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI())
                    : Path.of(url.toURI()).getParent();
            JsonObject json;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            String id = json.get("id").getAsString();
            mods.put(id, new Mod(json, root));
            LOGGER.info("Found mod '{}' {} in '{}'", id, json.get("version").getAsString(), root);
        }
    }

    /** Registers a mod's mixin config with Mixin, then runs its plugin as Mixin does when it selects the config. */
    private void loadMixinConfig(String name) throws Exception {
        Mixins.addConfiguration(name);
        JsonObject config;
        try (InputStream in = classLoader.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("Mixin config '" + name + "' is not on the class path");
            }
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        if (config.has("plugin")) {
            IMixinConfigPlugin plugin = (IMixinConfigPlugin) newInstance(config.get("plugin").getAsString());
            plugin.onLoad(config.get("package").getAsString());
            plugin.getMixins();
            // Passes two empty sets and ignores what getMixins returns, whereas Mixin passes the
            // config's own and other configs' targets and adds the classes getMixins lists.
            plugin.acceptTargets(new HashSet<>(), new HashSet<>());
        }
    }

    private Object newInstance(String className) throws Exception {
        return Class.forName(className, true, classLoader).getDeclaredConstructor().newInstance();
    }

    private static List<String> strings(JsonElement element) {
        List<String> values = new ArrayList<>();
        if (element instanceof JsonArray array) {
            array.forEach(e -> values.add(e.getAsString()));
        } else if (element != null) {
            values.add(element.getAsString());
        }
        return values;
    }

    @Override
    public void addToClassPath(Path path, String... allowedPrefixes) {
        try {
            // Ignores allowedPrefixes, whereas Fabric Loader limits what may be loaded from the
            // added path to those prefixes.
            classLoader.add(path.toUri().toURL());
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot add '" + path + "' to the class path", e);
        }
    }

    @Override
    public ClassLoader getTargetClassLoader() {
        return classLoader;
    }

    @Override
    public Path getConfigDir() {
        // Only resolves the folder, unlike Fabric Loader, which creates a missing config directory
        // before returning it.
        return gameDir.resolve("config");
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    @Override
    public EnvType getEnvironmentType() {
        return envType;
    }
}
