package com.ralvidor.dynpatcher;

import java.nio.file.Path;

/**
 * A Mixin source file after {@link SourcePreprocessor} has processed it.
 *
 * @param path             Absolute or relative path to the original {@code .java} file
 * @param processedSource  Source text ready for ECJ (preprocessed if needed)
 * @param effectivePackage Package used for compilation and Mixin config placement
 * @param wasModified      {@code true} if the source was modified from the original
 */
public record MixinSource(
        Path path,
        String processedSource,
        String effectivePackage,
        boolean wasModified
) {}
