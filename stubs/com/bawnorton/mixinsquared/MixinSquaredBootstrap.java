// Stand-in for MixinSquared's bootstrap (com.bawnorton.mixinsquared), which is not served here. MixinSquared
// applies mixins to other mods' mixins; this stand-in only lets the plugin make its two calls.
package com.bawnorton.mixinsquared;

public final class MixinSquaredBootstrap {
    private MixinSquaredBootstrap() {}

    public static void init() {
    }

    public static void reOrderExtensions() {
    }
}
