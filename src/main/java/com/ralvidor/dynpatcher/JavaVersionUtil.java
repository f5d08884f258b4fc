package com.ralvidor.dynpatcher;

import org.eclipse.jdt.internal.compiler.impl.CompilerOptions;

public class JavaVersionUtil {
    private JavaVersionUtil() {}

    /**
     * Determines the Java version to target for compilation.
     * It takes the minimum of the current Runtime version and the maximum
     * version supported by the bundled ECJ compiler.
     */
    public static int getTargetJavaVersion() {
        int runtimeVersion = Runtime.version().feature();
        int ecjMaxVersion = getMaxEcjSupportedVersion();

        // The target never exceeds what either the running JVM or ECJ supports. For example,
        // runtime 21 and ECJ max 17 give 17.
        int target = Math.min(runtimeVersion, ecjMaxVersion);
        DynamicPatcher.LOGGER.debug("[DynPatcher] Computed target Java version: {} (Runtime: {}, ECJ Max: {})", 
                target, runtimeVersion, ecjMaxVersion);
        return target;
    }

    /**
     * Returns the ECJ compiler option string for the target Java version (e.g. "-21").
     */
    public static String getEcjOption() {
        return "-" + getTargetJavaVersion();
    }

    /**
     * Returns the Mixin compatibility level enum name (e.g. "JAVA_21").
     */
    public static String getMixinCompatibilityLevel() {
        return "JAVA_" + getTargetJavaVersion();
    }

    /**
     * Probes the ECJ CompilerOptions class to find the highest supported VERSION_x constant.
     */
    private static int getMaxEcjSupportedVersion() {
        int fallbackVersion = 21; // Fallback when no VERSION_x constant is found
        // Probing downward means the first constant found is the highest. Versions above 30 are
        // never detected.
        for (int v = 30; v >= 8; v--) {
            try {
                CompilerOptions.class.getField("VERSION_" + v);
                return v;
            } catch (NoSuchFieldException ignored) {
                // Try next lower version
            }
        }
        // This applies only when no constant from 8 to 30 exists. The runtime minimum still
        // applies afterwards.
        return fallbackVersion;
    }
}
