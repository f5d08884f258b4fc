/*
 * Checks that groupByPackage splits names at the last dot or slash: "a/b/D" joins "a.b", and "Top"
 * goes under the empty package.
 */
package com.ralvidor.dynpatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MixinConfigGeneratorTest {

    @Test
    void groupByPackageSplitsLastSegment() {
        assertEquals(Map.of("a.b", List.of("C", "D"), "x", List.of("Y"), "", List.of("Top")),
                MixinConfigGenerator.groupByPackage(List.of("a.b.C", "x.Y", "a/b/D", "Top")));
    }
}
