/*
 * Turns compiled class names into Mixin JSON config files, one per package. groupByPackage splits
 * each name into package and simple name. generate then writes one config for a package's names
 * into the cache directory and returns the file name it chose. The compatibility level in the JSON
 * comes from JavaVersionUtil, so it follows the same target version used for compilation.
 */
package com.ralvidor.dynpatcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MixinConfigGenerator {

    private MixinConfigGenerator() {}

    /**
     * Groups fully-qualified class names by their package.
     */
    public static Map<String, List<String>> groupByPackage(Collection<String> fqcns) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        
        for (String fqcn : fqcns) {
            // Internal names such as "a/b/C" become "a.b.C", so both spellings land under the same
            // package key.
            String normalized = fqcn.replace('/', '.');
            int lastDot = normalized.lastIndexOf('.');
            
            // A name with no dot goes under the empty package "" and keeps its whole text as the
            // simple name.
            String pkg = lastDot == -1 ? "" : normalized.substring(0, lastDot);
            String simpleName = lastDot == -1 ? normalized : normalized.substring(lastDot + 1);
            
            // The LinkedHashMap keeps packages in first-seen order, and a repeated name is added
            // twice.
            result.computeIfAbsent(pkg, k -> new ArrayList<>()).add(simpleName);
        }
        
        return result;
    }

    public static String generate(Path cacheDir, String pkg, List<String> simpleNames) throws IOException {
        // For example, package "com.x.mixin" gives "dynpatcher.com.x.mixin.json".
        String configName = "dynpatcher." + pkg + ".json";
        Files.writeString(cacheDir.resolve(configName), buildJson(pkg, simpleNames));
        return configName;
    }

    private static String buildJson(String pkg, List<String> simpleNames) {
        // Each quoted name is joined with a comma and newline, so the JSON lists one mixin per
        // line.
        String classList = simpleNames.stream()
                .map(name -> "\"" + name + "\"")
                .collect(Collectors.joining(",\n    "));

        String compatLevel = JavaVersionUtil.getMixinCompatibilityLevel();

        return "{\n"
                + "  \"required\": true,\n"
                + "  \"package\": \"" + pkg + "\",\n"
                + "  \"compatibilityLevel\": \"" + compatLevel + "\",\n"
                + "  \"mixins\": [\n"
                + "    " + classList + "\n"
                + "  ],\n"
                + "  \"injectors\": { \"defaultRequire\": 1 }\n"
                + "}";
    }
}
