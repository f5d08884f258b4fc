/*
 * Checks SourcePreprocessor.process on files in a temporary folder: a public type named
 * differently from its file loses its public modifier, while a matching one is left untouched.
 */
package com.ralvidor.dynpatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourcePreprocessorTest {

    @TempDir
    Path dir;

    @Test
    void publicTypeNamedApartFromFileIsStripped() throws Exception {
        MixinSource source = SourcePreprocessor.process(
                Files.writeString(dir.resolve("Patch.java"), "package a.b;\npublic class Other {}\n"));
        // Only the modifier is removed, and the package line and all other text keep their exact
        // layout.
        assertEquals("package a.b;\nclass Other {}\n", source.processedSource());
        assertEquals("a.b", source.effectivePackage());
        assertTrue(source.wasModified());
    }

    @Test
    void publicTypeNamedAfterFileIsKept() throws Exception {
        String text = "package a.b;\npublic class Patch {}\n";
        MixinSource source = SourcePreprocessor.process(Files.writeString(dir.resolve("Patch.java"), text));
        assertEquals(text, source.processedSource());
        // Unchanged text is reported as not modified.
        assertFalse(source.wasModified());
    }
}
