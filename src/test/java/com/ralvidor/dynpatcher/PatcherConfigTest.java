/*
 * Checks how PatcherConfig.loadOrCreate deals with a missing file, an unparseable one and a filled
 * one, and how isPatchDisabled compares paths.
 */
package com.ralvidor.dynpatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatcherConfigTest {

    @TempDir
    Path dir;

    @Test
    void missingFileIsCreatedWithDefaults() {
        Path file = dir.resolve("dynpatcher/config.json");
        PatcherConfig config = PatcherConfig.loadOrCreate(file);
        assertTrue(config.disabledPatches.isEmpty());
        assertTrue(Files.exists(file));
    }

    @Test
    void unreadableFileGivesDefaultsAndIsKept() throws Exception {
        // The trailing comma and the missing closing brace make this invalid JSON.
        String broken = "{ \"disabledPatches\": [\"sub/OldPatch.java\",]\n";
        Path file = Files.writeString(dir.resolve("config.json"), broken);
        assertEquals(List.of(), PatcherConfig.loadOrCreate(file).disabledPatches);
        // The broken file is expected to stay as written rather than be replaced by defaults.
        assertEquals(broken, Files.readString(file));
    }

    @Test
    void disabledPathIgnoresSeparatorAndCase() throws Exception {
        // After Java and JSON unescaping, the entry reads Sub\OldPatch.java, which has a backslash
        // and capital letters.
        Path file = Files.writeString(dir.resolve("config.json"), "{ \"disabledPatches\": [\"Sub\\\\OldPatch.java\"] }");
        PatcherConfig config = PatcherConfig.loadOrCreate(file);
        assertTrue(config.isPatchDisabled("sub/oldpatch.java"));
        // Matching uses the whole relative path, so the bare file name alone is not disabled.
        assertFalse(config.isPatchDisabled("OldPatch.java"));
    }
}
