package com.ralvidor.dynpatcher;

import com.bawnorton.mixinsquared.MixinSquaredBootstrap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * The central {@link IMixinConfigPlugin} for the dynpatcher system.
 *
 * <p>{@link #onLoad(String)} scans {@code configDir("dynpatcher").resolve("patches")} for Java source files,
 * compiles them in-process via {@link EcjRuntimeCompiler}, caches the bytecode to disk, prepares
 * Mixin config JSONs via {@link MixinConfigGenerator}, adds the cache directory to the launcher class path
 * and queues the configs for registration with Mixin.</p>
 *
 * <p>Supporting classes:</p>
 * <ul>
 *   <li>{@link SourcePreprocessor}    — prepares patch source files for compilation.</li>
 *   <li>{@link EcjRuntimeCompiler}    — compiles all sources in a single invocation.</li>
 *   <li>{@link AsmRemapInjector}      — ASM visitor tree that sets {@code remap = false}.</li>
 *   <li>{@link MixinConfigGenerator}  — writes per-package Mixin config JSON files on disk.</li>
 *   <li>{@link CompilationCache}      — skips recompilation for unchanged source files.</li>
 * </ul>
 */
public class DynamicMixinPlugin implements IMixinConfigPlugin {

    /**
     * Config names that are registered with Mixin in {@link #acceptTargets(Set, Set)}.
     */
    private final List<String> pendingConfigs = new ArrayList<>();

    /**
     * Executed when the Mixin environment loads. Coordinates in-process compilation,
     * evaluates unchanged files against the cache, generates config JSONs for active Mixins,
     * and queues them to be registered with Mixin.
     *
     * @param mixinPackage the package declared in the current Mixin configuration.
     */
    @Override
    public void onLoad(String mixinPackage) {
        try {
            // Failure is only logged, so patch compilation below still runs. Throwable is caught
            // so linkage errors from this library are logged too.
            MixinSquaredBootstrap.init();
        } catch (Throwable t) {
            DynamicPatcher.LOGGER.error("[DynPatcher] Failed to initialize Mixin Squared", t);
        }

        try {
            // All paths are made absolute and normalized.
            final Path configDir = FabricLoader.getInstance().getConfigDir().resolve("dynpatcher").toAbsolutePath().normalize();
            final Path patchesDir = configDir.resolve("patches").toAbsolutePath().normalize();
            final Path cacheDir = configDir.resolve(".cache").toAbsolutePath().normalize();
            final Path configFile = configDir.resolve("config.json").toAbsolutePath().normalize();

            // Creates the layout on first run, so walking the patches directory below cannot fail
            // for lack of it.
            Files.createDirectories(configDir);
            Files.createDirectories(patchesDir);
            Files.createDirectories(cacheDir);

            PatcherConfig patcherConfig = PatcherConfig.loadOrCreate(configFile);

            // Recursively collect all .java files in the patches directory as normalized absolute paths.
            final List<Path> javaFiles;
            try (Stream<Path> walk = Files.walk(patchesDir)) {
                // Paths must be normalized and absolute: relPath, cache keys and the compiler's
                // source map lookup all depend on identical path strings.
                javaFiles = walk.filter(p -> p.toString().endsWith(".java"))
                        .map(p -> p.toAbsolutePath().normalize())
                        .toList();
            }

            // With no sources, the cache is neither loaded nor flushed, so its files are left as
            // they are.
            if (javaFiles.isEmpty()) {
                DynamicPatcher.LOGGER.info("[DynPatcher] No source files found in '{}'.", patchesDir);
                return;
            }

            // Discover our own mod version for cache invalidation.
            final String modVersion = FabricLoader.getInstance()
                    .getModContainer(DynamicPatcher.MOD_ID)
                    .map(c -> c.getMetadata().getVersion().getFriendlyString())
                    .orElse("unknown");

            // Any version change, including a fallback to "unknown", makes load() wipe the cache.
            CompilationCache cache = new CompilationCache(cacheDir, patchesDir, modVersion);
            cache.load();

            List<MixinSource> toCompile = new ArrayList<>();
            List<String> allMixinFqcns = new ArrayList<>();

            // 1. Classify Patches (Cache Check vs. Compilation Queue)
            for (Path javaFile : javaFiles) {
                // Relative to patchesDir with forward slashes, the same form as CompilationCache
                // keys, e.g. "sub/MyMixin.java".
                final String relPath = patchesDir.relativize(javaFile).toString().replace('\\', '/');

                // Disabled patches are skipped before resolve, so their index entries and class
                // files survive until the patch is enabled again.
                if (patcherConfig.isPatchDisabled(relPath)) {
                    DynamicPatcher.LOGGER.info("[DynPatcher] Patch '{}' is disabled in config.json; skipping.", relPath);
                    continue;
                }

                CompilationCache.ResolveResult result = cache.resolve(javaFile);
                if (result.isHit()) {
                    List<String> cachedClasses = result.classes();
                    // Cached bytes already carry remap = false. They are read only to decide which
                    // classes are Mixins for the current environment.
                    List<String> mixins = collectMixinsFromCache(cachedClasses, cacheDir);
                    DynamicPatcher.LOGGER.info("[DynPatcher] Reusing cached class(es) {} for patch '{}' (cache hit: {}).",
                            cachedClasses, relPath, result.hitReason());
                    allMixinFqcns.addAll(mixins);
                } else {
                    DynamicPatcher.LOGGER.info("[DynPatcher] Queueing patch '{}' for compilation (cache miss: {}).",
                            relPath, result.missReason());
                    try {
                        // An unreadable patch is left out without stopping the rest of the batch.
                        toCompile.add(SourcePreprocessor.process(javaFile));
                    } catch (IOException e) {
                        DynamicPatcher.LOGGER.error("[DynPatcher] Could not read patch '{}'; skipping. Reason: {}",
                                relPath, e.getMessage());
                    }
                }
            }

            // 2. Compile Uncached Patches
            if (!toCompile.isEmpty()) {
                DynamicPatcher.LOGGER.info("[DynPatcher] Compiling {} source patch(es)...", toCompile.size());
                try {
                    // A failure here is caught below, so Mixins from cache hits are still
                    // registered.
                    EcjRuntimeCompiler.CompilationResult compilationResult = EcjRuntimeCompiler.compile(toCompile);
                    // Cache results and collect Mixin classes.
                    List<String> mixins = processCompilationResult(compilationResult, toCompile, cache, patchesDir);
                    allMixinFqcns.addAll(mixins);
                } catch (Exception e) {
                    DynamicPatcher.LOGGER.error("[DynPatcher] Compilation failed unexpectedly.", e);
                }
            }

            // Flushing still saves this run's cache changes. The class path is not extended and no
            // config is queued.
            if (allMixinFqcns.isEmpty()) {
                DynamicPatcher.LOGGER.info("[DynPatcher] No active @Mixin classes found.");
                cache.flush();
                return;
            }

            // Add the cache directory to the launcher class path so the compiled classes can be loaded by name.
            FabricLauncherBase.getLauncher().addToClassPath(cacheDir);

            // Group by package and write Mixin config JSONs.
            final Map<String, List<String>> byPackage = MixinConfigGenerator.groupByPackage(allMixinFqcns);
            for (final Map.Entry<String, List<String>> entry : byPackage.entrySet()) {
                final String pkg = entry.getKey();
                final List<String> simpleNames = entry.getValue();

                // A Mixin config names a package, so classes without one cannot be registered.
                if (pkg.isEmpty()) {
                    DynamicPatcher.LOGGER.error("[DynPatcher] Skipping {} Mixin class(es) with no package — this is a bug.",
                            simpleNames.size());
                    continue;
                }

                try {
                    // One config per package. The returned name is what acceptTargets later hands
                    // to Mixin.
                    final String configName = MixinConfigGenerator.generate(cacheDir, pkg, simpleNames);
                    pendingConfigs.add(configName);
                    DynamicPatcher.LOGGER.info("[DynPatcher] Registered Mixin config '{}' ({} class(es)).",
                            configName, simpleNames.size());
                } catch (IOException e) {
                    DynamicPatcher.LOGGER.error("[DynPatcher] Could not write Mixin config for package '{}'.", pkg, e);
                }
            }

            // A failed save is only a warning, because classes and configs are already in place;
            // the next run may recompile.
            try {
                cache.flush();
            } catch (IOException e) {
                DynamicPatcher.LOGGER.warn("[DynPatcher] Failed to save cache index.", e);
            }

        } catch (Exception e) {
            // Catch high-level failures so game bootstrapping isn't aborted.
            DynamicPatcher.LOGGER.error("[DynPatcher] Critical initialization failure.", e);
        }
    }

    /**
     * Registers all dynamically compiled Mixin configs queued by {@link #onLoad(String)} with Mixin.
     *
     * @param myTargets    the set of all target classes containing Mixins defined by this plugin.
     * @param otherTargets the set of target classes defined by other plugins.
     * @see #onLoad(String)
     */
    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
        // Register dynamically compiled Mixin configs with Mixin
        for (String config : pendingConfigs) {
            // onLoad only queues configs; they reach Mixin here.
            Mixins.addConfiguration(config);
        }
        // Cleared so a repeated call does not add the same configs twice.
        pendingConfigs.clear();
    }

    /**
     * Reads the cached class files and collects dynamic Mixin classes based on their active environment.
     *
     * @param fqcns    cached class names of a patch.
     * @param cacheDir path where compiled .class files are stored.
     * @return list of fully-qualified names of Mixins to load in the current environment.
     * @see AsmRemapInjector#shouldLoadMixin(byte[])
     */
    private List<String> collectMixinsFromCache(List<String> fqcns, Path cacheDir) {
        List<String> mixins = new ArrayList<>();
        for (String fqcn : fqcns) {
            // Names containing $ are never registered as Mixins, but they stay cached and on the
            // class path.
            if (fqcn.contains("$")) {
                // Skip nested and inner classes
                continue;
            }
            // Same layout as CompilationCache: dots become slashes under cacheDir.
            Path classFile = cacheDir.resolve(fqcn.replace('.', '/') + ".class");
            try {
                byte[] bytes = Files.readAllBytes(classFile);
                if (AsmRemapInjector.shouldLoadMixin(bytes)) {
                    mixins.add(fqcn);
                }
            } catch (IOException e) {
                // An unreadable file only drops that class from registration; the cache entry
                // itself is not invalidated here.
                DynamicPatcher.LOGGER.warn("[DynPatcher] Could not read cached class '{}': {}", fqcn, e.getMessage());
            }
        }
        return mixins;
    }

    /**
     * Injects {@code remap = false} into the compiled bytes, saves compiled classes to the cache,
     * and tracks the active mixins for registration.
     *
     * @param result     output of the compilation phase.
     * @param sources    preprocessed sources submitted to compilation.
     * @param cache      active source-to-FQCN compilation cache.
     * @param patchesDir root patch source directory.
     * @return list of compiled top-level FQCNs of Mixins to load in the current environment.
     * @see EcjRuntimeCompiler
     * @see CompilationCache
     */
    private List<String> processCompilationResult(
            EcjRuntimeCompiler.CompilationResult result,
            List<MixinSource> sources,
            CompilationCache cache,
            Path patchesDir) {

        List<String> mixinFqcns = new ArrayList<>();

        for (MixinSource source : sources) {
            // This normalized absolute string is the lookup key and must match how the compiler
            // keyed sourceToClasses.
            final Path absPath = source.path().toAbsolutePath().normalize();
            final String relPath = patchesDir.relativize(absPath).toString().replace('\\', '/');

            final List<String> classNames = result.sourceToClasses().get(absPath.toString());
            // Nothing is stored for such a patch, so it misses the cache and is compiled again on
            // the next launch.
            if (classNames == null || classNames.isEmpty()) {
                DynamicPatcher.LOGGER.warn("[DynPatcher] No compiled classes produced for patch '{}'. Check compiler output.", relPath);
                continue;
            }

            // Process bytes (inject remap = false).
            Map<String, byte[]> processedBytes = new HashMap<>();
            List<String> validFqcns = new ArrayList<>();
            for (String fqcn : classNames) {
                byte[] b = result.compiledClasses().get(fqcn);
                // A listed class without bytes is left out of both the cache and the Mixin list.
                if (b == null) continue;

                // Injection happens before caching, so cache hits reuse rewritten bytes without
                // rewriting them again. The Mixin check below reads these rewritten bytes.
                byte[] processed = AsmRemapInjector.injectRemapFalse(b);
                processedBytes.put(fqcn, processed);
                validFqcns.add(fqcn);

                // Only track top-level Mixin classes that apply to the current environment.
                if (!fqcn.contains("$") && AsmRemapInjector.shouldLoadMixin(processed)) {
                    mixinFqcns.add(fqcn);
                }
            }

            try {
                // All valid classes are stored, not only Mixins, so the entry lists everything the
                // patch produced.
                cache.store(source.path(), validFqcns, processedBytes);
                DynamicPatcher.LOGGER.info("[DynPatcher] Successfully compiled and cached patch '{}' -> classes: {}", relPath, validFqcns);
            } catch (IOException e) {
                DynamicPatcher.LOGGER.error("[DynPatcher] Failed to cache compiled classes for patch '{}'.", relPath, e);
            }
        }

        return mixinFqcns;
    }

    /**
     * Re-orders loaded extensions via Mixin Squared.
     *
     * @return always returns {@code null}.
     * @see MixinSquaredBootstrap#reOrderExtensions()
     */
    @Override
    public List<String> getMixins() {
        try {
            MixinSquaredBootstrap.reOrderExtensions();
        } catch (Throwable t) {
            DynamicPatcher.LOGGER.error("[DynPatcher] Failed to re-order extensions from Mixin Squared.", t);
        }
        // null adds no Mixin class names beyond those in this plugin's own config.
        return null;
    }

    /**
     * Supplies a ref-mapper configuration resource name.
     *
     * @return always {@code null}.
     */
    @Override
    public String getRefMapperConfig() {
        return null;
    }

    /**
     * Decides whether a specific target Mixin should be applied.
     *
     * @param targetClassName name of the target class being mixed into.
     * @param mixinClassName  name of the Mixin class.
     * @return {@code true} to apply the Mixin.
     */
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return true;
    }

    /**
     * Executed prior to transformation of a target class.
     * No custom actions are required.
     *
     * @param targetClassName target class name.
     * @param targetClass     target class node.
     * @param mixinClassName  name of the applied Mixin.
     * @param mixinInfo       metadata about the applied Mixin.
     */
    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName,
                         IMixinInfo mixinInfo) {
        // No-op
    }

    /**
     * Executed after transformation of a target class.
     * No custom actions are required.
     *
     * @param targetClassName target class name.
     * @param targetClass     target class node.
     * @param mixinClassName  name of the applied Mixin.
     * @param mixinInfo       metadata about the applied Mixin.
     */
    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName,
                          IMixinInfo mixinInfo) {
        // No-op
    }
}
