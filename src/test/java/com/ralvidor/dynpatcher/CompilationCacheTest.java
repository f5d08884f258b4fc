/*
 * Checks CompilationCache across separate instances. The setup stores one compiled class for a
 * patch and flushes it to disk. Each test then builds a fresh cache over the same folders, loads
 * it and resolves the patch. It expects a hit or a miss, with a reason, depending on the file's
 * timestamp, the stored bytecode, the mod version and the index file.
 */
package com.ralvidor.dynpatcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompilationCacheTest {

    private static final String FQCN = "com.example.CachedMixin";

    @TempDir
    Path dir;

    private Path cacheDir;
    private Path patchesDir;
    private Path patch;
    private Path classFile;

    /**
     * Runs before every test and writes the entry under mod version 1.0, so each test starts from
     * one flushed class and its index.
     */
    @BeforeEach
    void storePatch() throws Exception {
        cacheDir = Files.createDirectories(dir.resolve(".cache"));
        patchesDir = Files.createDirectories(dir.resolve("patches"));
        patch = Files.writeString(patchesDir.resolve("CachedMixin.java"), "class CachedMixin {}");
        // This is where the tests expect store to have written the bytes, with the dots of the
        // class name turned into folders.
        classFile = cacheDir.resolve("com/example/CachedMixin.class");

        CompilationCache cache = new CompilationCache(cacheDir, patchesDir, "1.0");
        cache.load();
        cache.store(patch, List.of(FQCN), Map.of(FQCN, new byte[]{1, 2, 3}));
        cache.flush();
    }

    private CompilationCache.ResolveResult resolve(String modVersion) {
        CompilationCache cache = new CompilationCache(cacheDir, patchesDir, modVersion);
        cache.load();
        return cache.resolve(patch);
    }

    @Test
    void touchedButUnchangedPatchIsHitByHash() throws Exception {
        // Moves the modification time 5 seconds ahead without changing the content, so a timestamp
        // check alone no longer matches and the hit has to come from the content hash.
        Files.setLastModifiedTime(patch, FileTime.fromMillis(Files.getLastModifiedTime(patch).toMillis() + 5000));
        CompilationCache.ResolveResult result = resolve("1.0");
        assertTrue(result.isHit());
        assertTrue(result.hitReason().contains("hash matched"), result.hitReason());
    }

    @Test
    void missingClassFileIsMiss() throws Exception {
        Files.delete(classFile);
        CompilationCache.ResolveResult result = resolve("1.0");
        assertFalse(result.isHit());
        assertTrue(result.missReason().contains("missing cached bytecode"), result.missReason());
    }

    @Test
    void otherModVersionIsMissAndClearsTheFolder() {
        // A different mod version is expected to miss and also to delete the stored class file.
        assertFalse(resolve("2.0").isHit());
        assertFalse(Files.exists(classFile));
    }

    @Test
    void unreadableIndexIsMissAndClearsTheFolder() throws Exception {
        // Overwrites the index with text that is not valid JSON; loading it is expected to give a
        // miss and an emptied folder.
        Files.writeString(cacheDir.resolve("index.json"), "{ not json");
        assertFalse(resolve("1.0").isHit());
        assertFalse(Files.exists(classFile));
    }
}
