/*
 * Runs whole launches end to end. Each test writes patch sources under config/dynpatcher/patches
 * in a temporary game directory and starts the client or the server through KnotClient or
 * KnotServer. It captures what the launch logs to System.err, then checks the class files in the
 * .cache folder, the generated mixin config JSON there, and which configs Mixin holds afterwards.
 * Several launches over one directory test the compilation cache between launches, and the side
 * passed to launch decides which side-marked patches register.
 */
package com.ralvidor.dynpatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.fabricmc.loader.impl.launch.knot.KnotServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Each test launches the stand-in Knot on a temporary game directory, as a player would start the game.
 */
class LaunchTest {

    /**
     * JUnit gives each test its own empty directory, so cache and config state only carries over
     * between launches within one test.
     */
    @TempDir
    Path gameDir;

    @Test
    void entrypointIsCalledThroughFabricModJson() throws Exception {
        // No patches are written, so this only checks that the mod's main entrypoint listed in its
        // fabric.mod.json is created and run.
        String log = launch(false);
        assertTrue(log.contains("[DynPatcher] Mod initialized."), log);
    }

    @Test
    void patchesAreCompiledCachedAndRegistered() throws Exception {
        // Combines a mixin that has a nested class with a plain class that has no Mixin
        // annotation. Both are expected to be compiled and cached, but only the mixin is expected
        // to be listed.
        patch("register/RegisterMixin.java", """
                package com.example.register;
                @org.spongepowered.asm.mixin.Mixin(StringBuilder.class)
                public class RegisterMixin {
                    static class Helper {}
                }
                """);
        patch("register/Plain.java", "package com.example.register;\npublic class Plain {}\n");
        launch(false);

        Path cache = cacheDir();
        assertTrue(Files.exists(cache.resolve("com/example/register/RegisterMixin$Helper.class")));
        assertTrue(Files.exists(cache.resolve("com/example/register/Plain.class")));
        ClassNode mixin = new ClassNode();
        new ClassReader(Files.readAllBytes(cache.resolve("com/example/register/RegisterMixin.class"))).accept(mixin, 0);
        AnnotationNode annotation = mixin.invisibleAnnotations.get(0);
        // The first name and value pair holds the StringBuilder target from the source, so indices
        // 2 to 4 are the second pair, the remap = false added after it.
        assertEquals(List.of("remap", false), annotation.values.subList(2, 4));

        JsonObject config = JsonParser.parseString(
                Files.readString(cache.resolve("dynpatcher.com.example.register.json"))).getAsJsonObject();
        // Neither Plain nor RegisterMixin$Helper appears in the list, only the simple name of the
        // annotated class.
        assertEquals("[\"RegisterMixin\"]", config.get("mixins").toString());
        assertEquals(JavaVersionUtil.getMixinCompatibilityLevel(), config.get("compatibilityLevel").getAsString());
        // The config file is named "dynpatcher." plus the package, and Mixin is expected to read
        // that package back from it.
        assertEquals("com.example.register", heldByMixin("dynpatcher.com.example.register.json"));
    }

    @Test
    void disabledPatchIsNotCompiled() throws Exception {
        patch("off/Disabled.java", "package com.example.off;\n@org.spongepowered.asm.mixin.Mixin(Object.class)\nclass Disabled {}\n");
        // Disabled entries are paths relative to the patches folder, written here with a forward
        // slash.
        Files.writeString(configDir().resolve("config.json"), "{\"disabledPatches\": [\"off/Disabled.java\"]}");
        String log = launch(false);

        assertTrue(log.contains("Patch 'off/Disabled.java' is disabled"), log);
        assertFalse(Files.exists(cacheDir().resolve("com/example/off/Disabled.class")));
        // Null means Mixin holds no config of that name, so the disabled patch was never
        // registered.
        assertNull(heldByMixin("dynpatcher.com.example.off.json"));
    }

    @Test
    void unchangedPatchIsReusedAndChangedPatchRecompiled() throws Exception {
        Path file = patch("CachedMixin.java", "package com.example.cache;\n@org.spongepowered.asm.mixin.Mixin(Object.class)\npublic class CachedMixin {}\n");
        launch(false);
        // The second launch on the same game directory is expected to take the class from the
        // cache without compiling again.
        String second = launch(false);
        assertTrue(second.contains("Reusing cached class(es) [com.example.cache.CachedMixin]"), second);
        assertFalse(second.contains("Compiling"), second);

        // Appending a line changes the content. The 5-second bump then makes sure the timestamp
        // differs from the cached one, even where the file system records times coarsely.
        Files.writeString(file, Files.readString(file) + "// changed\n");
        Files.setLastModifiedTime(file, FileTime.fromMillis(Files.getLastModifiedTime(file).toMillis() + 5000));
        String third = launch(false);
        assertTrue(third.contains("cache miss: source file content was modified"), third);
        assertTrue(third.contains("Successfully compiled and cached patch 'CachedMixin.java'"), third);
        assertEquals("com.example.cache", heldByMixin("dynpatcher.com.example.cache.json"));
    }

    @Test
    void fileWithoutPackageIsCompiledIntoGeneratedPackage() throws Exception {
        // The file has no package and is named apart from its class. It is expected to land in
        // dynpatcher.generated, which gives a config name with "dynpatcher." twice.
        patch("loose.java", "@org.spongepowered.asm.mixin.Mixin(Object.class)\npublic class LooseMixin {}\n");
        launch(false);

        assertTrue(Files.exists(cacheDir().resolve("dynpatcher/generated/LooseMixin.class")));
        assertEquals("dynpatcher.generated", heldByMixin("dynpatcher.dynpatcher.generated.json"));
    }

    @Test
    void serverPatchIsRegisteredOnTheServerOnly() throws Exception {
        patch("ServerMixin.java", """
                package com.example.server;
                @net.fabricmc.api.Environment(net.fabricmc.api.EnvType.SERVER)
                @org.spongepowered.asm.mixin.Mixin(Object.class)
                public class ServerMixin {}
                """);
        // The client launch still compiles and caches the server-only class but is expected not to
        // register its config.
        launch(false);
        assertTrue(Files.exists(cacheDir().resolve("com/example/server/ServerMixin.class")));
        assertNull(heldByMixin("dynpatcher.com.example.server.json"));

        // The server launch reuses the same directory and is expected to register the config it
        // skipped before.
        launch(true);
        assertEquals("com.example.server", heldByMixin("dynpatcher.com.example.server.json"));
    }

    @Test
    void brokenPatchYieldsNoClassesAndTheOthersRegister() throws Exception {
        patch("Broken.java", """
                package com.example.broken;
                @org.spongepowered.asm.mixin.Mixin(Object.class)
                public class Broken {
                    void run() { undefined(); }
                }
                """);
        patch("Good.java", "package com.example.good;\n@org.spongepowered.asm.mixin.Mixin(Object.class)\npublic class Good {}\n");
        String log = launch(false);

        assertTrue(log.contains("Compiler error at line 4 in Broken.java"), log);
        // No folder exists for the broken package, so none of its classes reached the cache.
        assertFalse(Files.exists(cacheDir().resolve("com/example/broken")));
        assertNull(heldByMixin("dynpatcher.com.example.broken.json"));
        // The failure of one patch is expected not to stop the other patch from registering.
        assertEquals("com.example.good", heldByMixin("dynpatcher.com.example.good.json"));
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private Path configDir() {
        return gameDir.resolve("config/dynpatcher");
    }

    private Path cacheDir() {
        return configDir().resolve(".cache");
    }

    /**
     * Creates parent folders first, so a path such as "register/Plain.java" can be written into a
     * nested folder.
     */
    private Path patch(String relPath, String source) throws Exception {
        Path file = configDir().resolve("patches").resolve(relPath);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, source);
    }

    /** Launches one side on {@link #gameDir} and returns what it logged. */
    private String launch(boolean server) throws Exception {
        // The launch's log is expected on System.err, so the stream is swapped for a buffer. It is
        // restored in finally even when the launch throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            String[] args = {"--gameDir", gameDir.toString()};
            if (server) {
                KnotServer.main(args);
            } else {
                KnotClient.main(args);
            }
        } finally {
            System.setErr(err);
        }
        // Replays the captured text to the real stderr so it still shows in the test output.
        err.print(log.toString(StandardCharsets.UTF_8));
        return log.toString(StandardCharsets.UTF_8);
    }

    /** The package of the named config as Mixin read it, or null when Mixin doesn't hold it. */
    private static String heldByMixin(String configName) {
        // Matches on the config name and returns the mixin package as Mixin parsed it, not as the
        // JSON file states it.
        return Mixins.getConfigs().stream()
                .filter(config -> config.getName().equals(configName))
                .map(config -> config.getConfig().getMixinPackage())
                .findFirst().orElse(null);
    }
}
