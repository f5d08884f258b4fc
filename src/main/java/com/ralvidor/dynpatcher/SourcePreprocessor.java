/*
 * Reads a Java source file and changes it only as far as needed to compile it as its own unit. It
 * returns a MixinSource with the text, the package to use and whether anything changed. The first
 * pass takes the first package declaration, or prepends one for GENERATED_PACKAGE when none
 * exists. The second pass checks whether any public type is named after the file stem. If none is,
 * it drops "public" from every declaration the type pattern matches. Both passes work by regex on
 * raw text, so a match inside a comment or string literal counts as well.
 */
package com.ralvidor.dynpatcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SourcePreprocessor {

    static final String GENERATED_PACKAGE = "dynpatcher.generated";

    /**
     * MULTILINE lets ^ match at the start of any line, and only the first match is used.
     */
    private static final Pattern PACKAGE_PATTERN =
            Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

    /**
     * Group 1 is the kind keyword and group 2 is the type name. The pattern is not limited to
     * top-level types.
     */
    private static final Pattern PUBLIC_TYPE_PATTERN =
            Pattern.compile("\\bpublic\\s+(class|interface|enum|record|@interface)\\s+(\\w+)");

    private SourcePreprocessor() {}

    public static MixinSource process(Path javaFile) throws IOException {
        String source = Files.readString(javaFile, StandardCharsets.UTF_8);
        String fileName = javaFile.getFileName().toString();
        // For example, "FooMixin.java" gives the stem "FooMixin", and a name without ".java" is
        // used whole.
        String fileStem = fileName.endsWith(".java")
                ? fileName.substring(0, fileName.length() - ".java".length())
                : fileName;

        boolean modified = false;

        // pass 1 — package declaration
        Matcher pkgMatcher = PACKAGE_PATTERN.matcher(source);
        String effectivePackage;
        if (pkgMatcher.find()) {
            effectivePackage = pkgMatcher.group(1);
        } else {
            // Inject a package declaration so the file compiles under a known package.
            source = "package " + GENERATED_PACKAGE + ";\n" + source;
            effectivePackage = GENERATED_PACKAGE;
            modified = true;
            DynamicPatcher.LOGGER.warn(
                    "[DynPatcher] '{}' has no package declaration; placing it in '{}'. " +
                    "Add an explicit package statement to suppress this warning.",
                    fileName, GENERATED_PACKAGE);
        }

        // pass 2 — public type name vs. filename
        Matcher checkMatcher = PUBLIC_TYPE_PATTERN.matcher(source);
        boolean hasMatchingPublicType = false;
        boolean hasAnyPublicType = false;
        // The scan stops at the first public type named after the stem. If one matches, nothing is
        // stripped, even when other public types in the file do not match.
        while (checkMatcher.find()) {
            hasAnyPublicType = true;
            if (fileStem.equals(checkMatcher.group(2))) {
                hasMatchingPublicType = true;
                break;
            }
        }

        // For example, Foo.java declaring "public class Bar" becomes "class Bar".
        if (hasAnyPublicType && !hasMatchingPublicType) {
            // Strip "public " from declarations whose names don't match the filename.
            // A public top-level type must be named after the file stem.
            // Declarations that don't match the pattern are left intact.
            Matcher stripMatcher = PUBLIC_TYPE_PATTERN.matcher(source);
            StringBuilder sb = new StringBuilder();
            while (stripMatcher.find()) {
                String keyword = stripMatcher.group(1);
                String typeName = stripMatcher.group(2);
                // quoteReplacement makes the rebuilt text literal, and any whitespace between
                // keyword and name collapses to one space.
                stripMatcher.appendReplacement(sb, Matcher.quoteReplacement(keyword + " " + typeName));
            }
            stripMatcher.appendTail(sb);
            source = sb.toString();
            modified = true;
            DynamicPatcher.LOGGER.warn(
                    "[DynPatcher] '{}' contains public type declarations that don't match the filename. " +
                    "Stripped 'public' modifier to allow compilation. Rename the file to match the class name to suppress this warning.",
                    fileName);
        }

        // The record keeps the path as given, not normalized.
        return new MixinSource(javaFile, source, effectivePackage, modified);
    }
}
