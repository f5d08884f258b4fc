package com.ralvidor.dynpatcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson maps public fields directly to JSON keys.
 */
public class PatcherConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Relative paths of patches that are disabled.
     * Compared case-insensitively; {@code \} and {@code /} are treated as equivalent.
     */
    public List<String> disabledPatches = new ArrayList<>();

    public boolean isPatchDisabled(String relativePath) {
        // A null list, such as one set by an explicit JSON null, means nothing is disabled.
        if (disabledPatches == null) return false;
        // "Foo\Bar.java" matches "foo/bar.java".
        String normalized = relativePath.replace('\\', '/');
        for (String disabled : disabledPatches) {
            if (disabled.replace('\\', '/').equalsIgnoreCase(normalized)) return true;
        }
        return false;
    }

    /**
     * Reads the config from {@code configFile}, or creates it with defaults
     * if it does not exist. A file that cannot be read is left as it is, and defaults are used.
     */
    public static PatcherConfig loadOrCreate(Path configFile) {
        if (Files.exists(configFile)) {
            try (Reader reader = Files.newBufferedReader(configFile)) {
                // Gson returns null for an empty file. Execution then falls through, and defaults
                // are written over it.
                PatcherConfig config = GSON.fromJson(reader, PatcherConfig.class);
                if (config != null) {
                    // An explicit null is replaced so later code sees a non-null list.
                    if (config.disabledPatches == null) {
                        config.disabledPatches = new ArrayList<>();
                    }
                    return config;
                }
            } catch (Exception e) {
                DynamicPatcher.LOGGER.warn("[DynPatcher] Failed to read config.json; using defaults. Reason: {}", e.getMessage());
                // A file that fails to parse is not rewritten, so its contents survive for the
                // user to correct.
                return new PatcherConfig();
            }
        }

        PatcherConfig defaultConfig = new PatcherConfig();
        try {
            Files.createDirectories(configFile.getParent());
            try (Writer writer = Files.newBufferedWriter(configFile)) {
                GSON.toJson(defaultConfig, writer);
            }
        } catch (IOException e) {
            // A failed write is only logged, and the defaults are still returned.
            DynamicPatcher.LOGGER.warn("[DynPatcher] Could not create default config.json: {}", e.getMessage());
        }
        return defaultConfig;
    }
}
