package com.ralvidor.dynpatcher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Manages a cache of compiled {@code fully-qualified class names (FQCNs)} mapped to 
 * their compiled {@code .class} files in the cache directory.
 *
 * <p>Cache index (keyed by patch path relative to {@code patchesDir}):
 * <pre>{@code
 * {
 *   "modVersion": "x.y.z",
 *   "entries": {
 *     "MyMixin.java": {
 *       "lastModified": 1700000000000,
 *       "contentHash": "e3b0c44298fc1c14...",
 *       "classes": ["com.example.mixin.MyMixin", "com.example.mixin.MyMixin$Helper"]
 *     }
 *   }
 * }
 * }</pre>
 *
 * <p>Cache files are stored at:
 * {@code cacheDir/{packagePath}/{ClassName}.class}
 */
public class CompilationCache {

    // ── Constants ─────────────────────────────────────────────────────────────

    /**
     * Default filename of the cache index JSON file.
     */
    private static final String INDEX_FILENAME = "index.json";

    /**
     * Gson instance configured for pretty-printing output.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Cached type token for {@link IndexData} deserialization.
     */
    private static final Type INDEX_DATA_TYPE = new TypeToken<IndexData>() {
    }.getType();

    // ── Cache data structures ─────────────────────────────────────────────────

    /**
     * Root structure of the JSON file persisted in the cache directory.
     *
     * <p>Example JSON output:
     * <pre>{@code
     * {
     *   "modVersion": "x.y.z",
     *   "entries": {
     *     "MyMixin.java": {
     *       "lastModified": 1700000000000,
     *       "contentHash": "e3b0c44...",
     *       "classes": ["com.example.mixin.MyMixin"]
     *     }
     *   }
     * }
     * }</pre>
     *
     * @see CacheEntry
     * @see CompilationCache#load()
     * @see CompilationCache#flush()
     */
    public static final class IndexData {
        /**
         * The version of the mod when this cache was generated.
         * If this changes on load, the entire cache is cleared.
         */
        public String modVersion;

        /**
         * Map of patch paths (relative to {@code patchesDir}) to {@link CacheEntry}.
         */
        public Map<String, CacheEntry> entries = new HashMap<>();
    }

    /**
     * Cache metadata for a single patch.
     *
     * <p>Example mapping from JSON output:
     * <pre>{@code
     * "MyMixin.java": {
     *   "lastModified": 1700000000000,
     *   "contentHash": "e3b0c44...",
     *   "classes": ["com.example.mixin.MyMixin"]
     * }
     * }</pre>
     *
     * @see IndexData#entries
     * @see CompilationCache#resolve(Path)
     */
    public static final class CacheEntry {
        /**
         * File system last modification timestamp of the patched source file in milliseconds.
         */
        public long lastModified;

        /**
         * SHA-256 hash of the patched source file content, used to check whether the content
         * actually changed when the timestamp differs.
         */
        public String contentHash;

        /**
         * Class names (FQCNs) compiled and cached for this patch,
         * e.g. {@code "com.example.mixin.MyMixin"}.
         */
        public List<String> classes;

        /**
         * Default constructor for Gson deserialization.
         */
        public CacheEntry() {
        }

        /**
         * Creates a new cache entry.
         *
         * @param contentHash  SHA-256 hash of the patched source file content.
         * @param lastModified Timestamp of the patched source file in milliseconds.
         * @param classes      FQCNs generated for this patch.
         */
        public CacheEntry(String contentHash, long lastModified, List<String> classes) {
            this.contentHash = contentHash;
            this.lastModified = lastModified;
            this.classes = classes;
        }
    }

    /**
     * Represents whether a patch is currently stale and requires recompilation.
     *
     * @param classes   List of compiled FQCNs. Null if stale/missing.
     * @param missReason The reason why the cache missed, or null if hit.
     * @param hitReason  The reason why the cache hit, or null if missed.
     * @see #isHit()
     */
    public record ResolveResult(List<String> classes, String missReason, String hitReason) {
        /**
         * @return true if the patch was resolved from cache.
         */
        public boolean isHit() {
            // A hit is defined by a non-null class list alone. resolve never returns a hit with an
            // empty list, because empty entries count as misses.
            return classes != null;
        }
    }

    // ── Mutable state ─────────────────────────────────────────────────────────

    private final Path cacheDir;
    /**
     * Absolute path of the patches directory, used to compute relative keys.
     */
    private final Path patchesDir;
    /**
     * Version of the mod, used to invalidate the cache when the version changes.
     */
    private final String currentModVersion;
    /**
     * Replaced by load(). Until then the index is empty with no version, and every resolve misses.
     */
    private IndexData indexData = new IndexData();

    // ── Constructor ───────────────────────────────────────────────────────────

    /**
     * Creates a compilation cache.
     *
     * @param cacheDir          Directory that holds the {@code index.json} file and all {@code .class} output.
     * @param patchesDir        The patches source directory {@code .java} keys are relative to this directory.
     * @param currentModVersion The active version of the mod.
     */
    public CompilationCache(Path cacheDir, Path patchesDir, String currentModVersion) {
        this.cacheDir = cacheDir;
        // Kept absolute so relativize in toRelativeKey works with the absolute paths it is given;
        // mixing relative and absolute paths would throw.
        this.patchesDir = patchesDir.toAbsolutePath();
        this.currentModVersion = currentModVersion;
    }

    // ── Public API ─────────────────────────────────────────────────────────────

    /**
     * Loads the cache index from disk.
     *
     * <p>If the index is absent, unreadable, or from a different mod version, an empty index is used.
     * If it is unreadable or from a different mod version, the cache directory is also wiped.</p>
     *
     * @see #clearCacheDirectory()
     */
    public void load() {
        Path indexFile = cacheDir.resolve(INDEX_FILENAME);
        // Reset first, so a failed or mismatched load leaves an empty index stamped with the
        // current version instead of stale data.
        indexData = new IndexData();
        indexData.modVersion = currentModVersion;

        // No index file is a first run. The directory is not wiped in this case, so stray class
        // files stay until they are overwritten.
        if (!Files.exists(indexFile)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(indexFile)) {
            IndexData loaded = GSON.fromJson(reader, INDEX_DATA_TYPE);
            // An empty file parses to null and is handled like a version change.
            if (loaded != null && currentModVersion.equals(loaded.modVersion)) {
                indexData = loaded;
                // JSON without an entries field leaves the map null. It is replaced so resolve and
                // store can call get and put on it.
                if (indexData.entries == null) {
                    indexData.entries = new HashMap<>();
                }
            } else {
                String oldVer = loaded != null ? loaded.modVersion : "unknown";
                DynamicPatcher.LOGGER.info("[DynPatcher] Mod version changed (cached: '{}', current: '{}'). Clearing compilation cache...",
                        oldVer, currentModVersion);
                // Wipes all cached classes and every other file in the cache directory, so bytes
                // built under another mod version are never reused.
                clearCacheDirectory();
            }
        } catch (Exception e) {
            DynamicPatcher.LOGGER.warn("[DynPatcher] Cache index is unreadable; rebuilding cache. Reason: {}", e.getMessage());
            // Malformed JSON and I/O errors take the same path as a version change.
            clearCacheDirectory();
        }
    }

    /**
     * Checks whether the compiled classes for {@code javaFile} are present and up-to-date.
     *
     * @param javaFile Absolute path to the {@code .java} source file.
     * @return A {@link ResolveResult} detailing whether the cache is stale and requires recompilation.
     */
    public ResolveResult resolve(Path javaFile) {
        String key = toRelativeKey(javaFile);
        CacheEntry entry = indexData.entries.get(key);

        // An entry without classes is a miss, so the patch is recompiled instead of being
        // registered with nothing.
        if (entry == null || entry.classes == null || entry.classes.isEmpty()) {
            return new ResolveResult(null, "no cache entry found", null);
        }

        try {
            long currentMtime = Files.getLastModifiedTime(javaFile).toMillis();
            String hitReason;
            // Cheap check first: equal mtimes skip hashing. A touched but unchanged file costs one
            // hash and is still a hit.
            if (entry.lastModified != currentMtime) {
                // Timestamp mismatch. Fall back to content hash check.
                String currentHash = computeHash(javaFile);
                if (!currentHash.equals(entry.contentHash)) {
                    invalidate(key, entry);
                    return new ResolveResult(null, "source file content was modified", null);
                }
                // Same content, mtime updated. Update mtime in index to avoid hashing again next time.
                entry.lastModified = currentMtime;
                // The refreshed mtime stays in memory until flush() writes the index. The hit
                // reason shows the first 8 of the 64 hex digits.
                hitReason = "timestamp updated, content SHA-256 hash matched (" + currentHash.substring(0, 8) + ")";
            } else {
                hitReason = "timestamp matched (" + currentMtime + ")";
            }

            // Verify all cached class files exist.
            for (String fqcn : entry.classes) {
                // Every listed class, nested ones included, must still be on disk. One missing
                // file drops the whole entry and deletes the others.
                Path cf = classFilePath(fqcn);
                if (!Files.exists(cf)) {
                    invalidate(key, entry);
                    return new ResolveResult(null, "missing cached bytecode for class " + fqcn, null);
                }
            }
            return new ResolveResult(entry.classes, null, hitReason);
        } catch (Exception e) {
            // Any failure, for example the source vanishing after the directory walk, counts as a
            // miss and drops the entry.
            invalidate(key, entry);
            return new ResolveResult(null, "validation error: " + e.getMessage(), null);
        }
    }

    /**
     * Stores compiled class bytes for a source file on disk and updates the cache index.
     *
     * @param javaFile        Absolute path to the patch source file.
     * @param fqcns           Fully-qualified class names in the compilation output.
     * @param processedBytes  Bytes mapped to FQCNs yielded by {@link AsmRemapInjector#injectRemapFalse(byte[])}.
     * @throws IOException If file system writes fail.
     */
    public void store(Path javaFile, List<String> fqcns, Map<String, byte[]> processedBytes) throws IOException {
        String key = toRelativeKey(javaFile);

        // Clean up old class files if this patch previously compiled to other class names
        CacheEntry old = indexData.entries.get(key);
        // Old class files are deleted first, so names this patch no longer produces do not linger;
        // names produced again are rewritten below.
        if (old != null && old.classes != null) {
            for (String oldFqcn : old.classes) {
                Files.deleteIfExists(classFilePath(oldFqcn));
            }
        }

        for (String fqcn : fqcns) {
            byte[] b = processedBytes.get(fqcn);
            // A name with no bytes is skipped here but is still recorded in the entry, so the next
            // resolve finds its file missing and reports a miss.
            if (b == null) continue;
            Path dest = classFilePath(fqcn);
            // Creates the package directories, e.g. cacheDir/com/example/mixin for
            // com.example.mixin.MyMixin.
            Files.createDirectories(dest.getParent());
            Files.write(dest, b);
        }

        try {
            long mtime = Files.getLastModifiedTime(javaFile).toMillis();
            String hash = computeHash(javaFile);
            // The list is copied, so later changes to the caller's list do not alter the index.
            indexData.entries.put(key, new CacheEntry(hash, mtime, new ArrayList<>(fqcns)));
        } catch (Exception e) {
            // If the source cannot be stat'ed or hashed, the class files stay written but the
            // index keeps the previous entry, or none.
            DynamicPatcher.LOGGER.warn("[DynPatcher] Could not record cache entry for '{}': {}", key, e.getMessage());
        }
    }

    /**
     * Flushes the in-memory index to {@code cacheDir/index.json}.
     *
     * @throws IOException If writing to the file system fails.
     */
    public void flush() throws IOException {
        // Always stamps the current version, so the next load accepts this index.
        indexData.modVersion = currentModVersion;
        // Overwrites the whole index. Entries of patches not resolved this run are written back
        // unchanged.
        try (Writer writer = Files.newBufferedWriter(cacheDir.resolve(INDEX_FILENAME))) {
            GSON.toJson(indexData, writer);
        }
    }

    // ── Private helpers ────────────────────────────────────────────────────────

    /**
     * Clears all contents of the cache directory except for the directory itself.
     */
    private void clearCacheDirectory() {
        // A missing directory means there is nothing to clear; this is not an error.
        if (!Files.exists(cacheDir)) return;
        try (Stream<Path> stream = Files.walk(cacheDir)) {
            // Reverse order visits children before their parents, so each directory is already
            // empty when deleted. The root itself is kept.
            stream.sorted(Comparator.reverseOrder())
                    .filter(path -> !path.equals(cacheDir))
                    .forEach(path -> {
                        try {
                            // Single failures are ignored, so one undeletable file does not stop
                            // the rest from being removed.
                            Files.delete(path);
                        } catch (IOException ignored) {
                        }
                    });
        } catch (IOException e) {
            DynamicPatcher.LOGGER.warn("[DynPatcher] Failed to fully clear cache directory: {}", e.getMessage());
        }
    }

    /**
     * Drops a cache entry and attempts to delete its compiled class files.
     *
     * @param key   Relative path key of the patch.
     * @param entry The {@link CacheEntry} metadata.
     */
    private void invalidate(String key, CacheEntry entry) {
        // The key is removed first, which guarantees a miss next time even if deleting the files
        // fails.
        indexData.entries.remove(key);
        if (entry != null && entry.classes != null) {
            for (String fqcn : entry.classes) {
                try {
                    Files.deleteIfExists(classFilePath(fqcn));
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Resolves the on-disk cache path of a fully-qualified class name.
     *
     * @param fqcn Fully-qualified class name (e.g., {@code "com.example.mixin.MyMixin"}).
     * @return Path to the cached {@code .class} file.
     */
    private Path classFilePath(String fqcn) {
        // Example: com.example.mixin.MyMixin$Helper maps to
        // cacheDir/com/example/mixin/MyMixin$Helper.class; the $ is kept.
        return cacheDir.resolve(fqcn.replace('.', '/') + ".class");
    }

    /**
     * Returns a stable relative key for a patch file used in the cache index JSON.
     *
     * @param javaFile Absolute or relative path to the patch Java file.
     * @return Relative path string using forward-slashes.
     */
    private String toRelativeKey(Path javaFile) {
        // Example: patchesDir /cfg/patches and file /cfg/patches/sub/MyMixin.java give
        // "sub/MyMixin.java". Backslashes become slashes, so keys are the same on every platform.
        return patchesDir.relativize(javaFile.toAbsolutePath().normalize())
                .toString()
                .replace('\\', '/');
    }

    // ── Hashing ────────────────────────────────────────────────────────────────

    /**
     * Computes the SHA-256 hex string of the file contents.
     *
     * @param file Path to the patch Java file.
     * @return 64-character hex-encoded SHA-256 hash.
     * @throws Exception If reading the file or initializing SHA-256 fails.
     */
    private static String computeHash(Path file) throws Exception {
        byte[] content = Files.readAllBytes(file);
        // SHA-256 always yields 32 bytes, so the result is 64 hex characters.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(content);
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // %02x prints a byte as unsigned with a leading zero: byte -1 gives "ff" and byte 10
            // gives "0a".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
