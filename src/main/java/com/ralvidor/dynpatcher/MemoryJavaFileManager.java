package com.ralvidor.dynpatcher;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;

/**
 * A file manager that forwards to the compiler's standard file manager but keeps every
 * class file the compiler writes in memory.
 *
 * @see EcjRuntimeCompiler#compile(java.util.List)
 */
public class MemoryJavaFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {

    /**
     * Compiled bytes keyed by binary class name with dots, e.g. {@code "a.b.Outer$Inner"}.
     */
    private final Map<String, byte[]> compiledClasses = new HashMap<>();

    /**
     * Class names keyed by the normalized absolute path string of the source they were compiled from.
     */
    private final Map<String, List<String>> sourceToClasses = new HashMap<>();

    public MemoryJavaFileManager(StandardJavaFileManager fileManager) {
        super(fileManager);
    }

    /**
     * Returns the live map, not a copy, so the caller sees every class the compiler writes
     * afterwards.
     */
    public Map<String, byte[]> getCompiledClasses() {
        return compiledClasses;
    }

    public Map<String, List<String>> getSourceToClasses() {
        return sourceToClasses;
    }

    /**
     * Returns an in-memory class file; its bytes are recorded under {@code className} once the compiler
     * closes the stream, and the class is listed under its source file ({@code sibling}).
     */
    @Override
    public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind,
                                               FileObject sibling) {
        // Keys stay dotted whichever separator arrives: "a/b/Outer$Inner" and "a.b.Outer$Inner"
        // both give "a.b.Outer$Inner".
        final String binaryName = className.replace('/', '.');
        // The path is made absolute and normalized so it matches keys built the same way from the
        // source file. With a null sibling the bytes are still kept but listed under no source. A
        // sibling URI with no installed file system provider makes Paths.get throw.
        final String sourcePath = sibling != null
                ? Paths.get(sibling.toUri()).toAbsolutePath().normalize().toString()
                : null;
        // The URI only names the object; nothing is written to disk.
        URI uri = URI.create("mem:///" + binaryName.replace('.', '/') + kind.extension);
        return new SimpleJavaFileObject(uri, kind) {
            @Override
            public OutputStream openOutputStream() {
                return new ByteArrayOutputStream() {
                    @Override
                    public void close() {
                        // Bytes are recorded only on close. A stream that is never closed leaves
                        // no entry, and writing the same class again replaces its bytes.
                        compiledClasses.put(binaryName, toByteArray());
                        if (sourcePath != null) {
                            List<String> classes = sourceToClasses.computeIfAbsent(sourcePath, k -> new ArrayList<>());
                            // This keeps one entry per class when a class is written more than
                            // once.
                            if (!classes.contains(binaryName)) {
                                classes.add(binaryName);
                            }
                        }
                    }
                };
            }
        };
    }
}
