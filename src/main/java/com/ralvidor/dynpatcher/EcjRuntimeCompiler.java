package com.ralvidor.dynpatcher;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.eclipse.jdt.internal.compiler.tool.EclipseCompiler;

/**
 * Compiles a set of in-memory Java source files to bytecode using the
 * Eclipse Compiler for Java (ECJ).
 *
 * <p>The compiler is loaded from an isolated {@link URLClassLoader} whose parent is the
 * platform class loader, so ECJ's {@code org.eclipse.jdt.internal.*} classes are resolved
 * from ECJ's own jar rather than from the application class graph.</p>
 */
public class EcjRuntimeCompiler {

    private EcjRuntimeCompiler() {}

    /**
     * Both maps are taken from the in-memory file manager after the task runs, so they hold
     * whatever it collected, even when compilation failed.
     */
    public record CompilationResult(
            Map<String, byte[]> compiledClasses,
            Map<String, List<String>> sourceToClasses
    ) {}

    /**
     * Compiles the given {@link MixinSource} entries to bytecode.
     *
     * <p>Uses an isolated {@link URLClassLoader} so ECJ's {@code org.eclipse.jdt.internal.*}
     * classes are resolved against ECJ's own jar.</p>
     *
     * @throws Exception if loading or running the compiler fails
     */
    public static CompilationResult compile(List<MixinSource> sources) throws Exception {
        // The jar is located through the EclipseCompiler class visible here, so the isolated
        // loader loads the same ECJ jar.
        URL ecjUrl = EclipseCompiler.class.getProtectionDomain().getCodeSource().getLocation();
        // A fresh loader is created on every call and closed when the method returns.
        try (URLClassLoader isolatedLoader = new URLClassLoader(
                new URL[]{ecjUrl},
                ClassLoader.getPlatformClassLoader())) {

            Class<?> compilerClass = isolatedLoader.loadClass("org.eclipse.jdt.internal.compiler.tool.EclipseCompiler");
            // The cast works because javax.tools is loaded through the platform loader, which is
            // the parent of both loaders, so JavaCompiler is the same class on both sides.
            JavaCompiler compiler = (JavaCompiler) compilerClass.getDeclaredConstructor().newInstance();

            StandardJavaFileManager standardManager = compiler.getStandardFileManager(null, null, null);
            MemoryJavaFileManager memoryManager = new MemoryJavaFileManager(standardManager);

            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();

            String javaOption = JavaVersionUtil.getEcjOption();
            List<String> options = Arrays.asList(
                    javaOption,
                    "-proc:none",
                    "-classpath", buildClasspath()
            );

            DynamicPatcher.LOGGER.info("[DynPatcher] Compiling with ECJ options: {}", options);

            JavaCompiler.CompilationTask task = compiler.getTask(
                    null,
                    memoryManager,
                    diagnostics,
                    options,
                    null,
                    buildSourceObjects(sources)
            );

            // A failed compile does not throw. The result is still returned, so callers must not
            // assume every source produced classes.
            boolean success = task.call();
            reportDiagnostics(diagnostics, success);

            return new CompilationResult(
                    memoryManager.getCompiledClasses(),
                    memoryManager.getSourceToClasses()
            );
        }
    }

    private static List<JavaFileObject> buildSourceObjects(List<MixinSource> sources) {
        List<JavaFileObject> objects = new ArrayList<>(sources.size());
        for (MixinSource source : sources) {
            // Use a normalized absolute URI as the file identity.
            URI uri = source.path().toAbsolutePath().normalize().toUri();
            String content = source.processedSource();
            objects.add(new SimpleJavaFileObject(uri, JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return content;
                }
            });
        }
        return objects;
    }

    private static void reportDiagnostics(DiagnosticCollector<JavaFileObject> diagnostics, boolean success) {
        for (Diagnostic<? extends JavaFileObject> diag : diagnostics.getDiagnostics()) {
            switch (diag.getKind()) {
                case ERROR -> {
                    // Diagnostics not tied to a file have no source and are logged without a
                    // location.
                    String location = diag.getSource() != null
                            ? " at line " + diag.getLineNumber() + " in " + new File(diag.getSource().toUri()).getName()
                            : "";
                    DynamicPatcher.LOGGER.error("[DynPatcher] Compiler error{}: {}", location, diag.getMessage(null));
                }
                // NOTE and OTHER diagnostics are dropped.
                case WARNING, MANDATORY_WARNING ->
                        DynamicPatcher.LOGGER.warn("[DynPatcher] Compiler warning: {}", diag.getMessage(null));
            }
        }
        if (!success) {
            DynamicPatcher.LOGGER.error("[DynPatcher] Compilation completed with errors.");
        }
    }

    /**
     * Builds the compilation classpath from the running JVM classpath plus all paths
     * exposed by currently-loaded Fabric mods. Entries are deduplicated while keeping
     * their insertion order.
     */
    private static String buildClasspath() {
        // Insertion-ordered set; JVM classpath entries come first.
        Set<String> paths = new LinkedHashSet<>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));

        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            for (Path root : mod.getRootPaths()) {
                try {
                    URI uri = root.toUri();
                    // For a root such as jar:file:/mods/a.jar!/, the text before "!/"
                    // ("file:/mods/a.jar") is the outer jar's URI. Roots with other schemes are
                    // ignored.
                    if ("jar".equals(uri.getScheme())) {
                        String spec = uri.getRawSchemeSpecificPart();
                        int bang = spec.indexOf("!/");
                        paths.add(Paths.get(new URI(bang != -1 ? spec.substring(0, bang) : spec)).toAbsolutePath().toString());
                    } else if ("file".equals(uri.getScheme())) {
                        paths.add(root.toAbsolutePath().toString());
                    }
                } catch (Exception ignored) {}
            }
        }

        return String.join(File.pathSeparator, paths);
    }

}
