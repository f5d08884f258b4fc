package com.ralvidor.dynpatcher;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * ASM visitor tree that injects {@code remap = false} into every Mixin-related annotation
 * that doesn't explicitly declare it.
 *
 * <p>The visitor covers classes, their methods, and fields.</p>
 */
public class AsmRemapInjector {

    /**
     * Annotation descriptors arrive in JVM form, "L" plus the slash-separated name plus ";", so
     * these constants must keep that form for equals and startsWith to match.
     */
    private static final String MIXIN_DESCRIPTOR         = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String MIXIN_PACKAGE_PREFIX     = "Lorg/spongepowered/asm/mixin/";
    private static final String ENVIRONMENT_DESCRIPTOR   = "Lnet/fabricmc/api/Environment;";
    private static final String ENV_TYPE_DESCRIPTOR      = "Lnet/fabricmc/api/EnvType;";

    private AsmRemapInjector() {}

    /**
     * Evaluates whether the provided class bytes correspond to a Mixin that should be loaded
     * in the current environment (CLIENT or SERVER).
     *
     * @param classBytes The compiled class bytes.
     * @return true if it's a Mixin and either has no Environment or matches the active env.
     */
    public static boolean shouldLoadMixin(byte[] classBytes) {
        return shouldLoadMixin(classBytes, FabricLoader.getInstance().getEnvironmentType());
    }

    /**
     * Delegate using an explicit EnvType.
     */
    public static boolean shouldLoadMixin(byte[] classBytes, EnvType currentEnv) {
        ClassReader reader = new ClassReader(classBytes);
        MixinMetadataVisitor metadataVisitor = new MixinMetadataVisitor();
        
        // SKIP_CODE, SKIP_DEBUG, SKIP_FRAMES: we only care about annotations
        reader.accept(metadataVisitor, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);

        // A class without @Mixin is rejected before its environment is considered, so a plain
        // helper carrying @Environment never counts as a Mixin.
        if (!metadataVisitor.isMixin) {
            return false;
        }

        // If it's a Mixin, check the Environment
        if (metadataVisitor.targetEnv == null) {
            return true; // No @Environment means it loads everywhere
        }

        return metadataVisitor.targetEnv == currentEnv;
    }

    /**
     * Read-only pass over class-level annotations only. Its fields are filled during reader.accept
     * and read afterwards; method and field annotations are not visited.
     */
    private static final class MixinMetadataVisitor extends ClassVisitor {
        boolean isMixin = false;
        EnvType targetEnv = null;

        MixinMetadataVisitor() {
            super(Opcodes.ASM9);
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            // visitAnnotation is called for both runtime-visible and invisible annotations, so
            // @Mixin is found whatever retention it was compiled with.
            if (MIXIN_DESCRIPTOR.equals(descriptor)) {
                isMixin = true;
                return null; // Skip reading Mixin details
            } else if (ENVIRONMENT_DESCRIPTOR.equals(descriptor)) {
                // The lambda writes back into this visitor; targetEnv changes only when the enum
                // visit below accepts a value.
                return new EnvironmentAnnotationVisitor(env -> this.targetEnv = env);
            }
            return null; // Skip all other annotations
        }
    }

    private static final class EnvironmentAnnotationVisitor extends AnnotationVisitor {
        private final Consumer<EnvType> envConsumer;

        EnvironmentAnnotationVisitor(Consumer<EnvType> envConsumer) {
            super(Opcodes.ASM9);
            this.envConsumer = envConsumer;
        }

        @Override
        public void visitEnum(String name, String descriptor, String value) {
            // Only the enum element named value of type EnvType is read; any other element is
            // ignored.
            if ("value".equals(name) && ENV_TYPE_DESCRIPTOR.equals(descriptor)) {
                try {
                    // An unknown constant name throws and is swallowed, leaving targetEnv null, so
                    // the class is treated as loading in every environment.
                    envConsumer.accept(EnvType.valueOf(value));
                } catch (IllegalArgumentException ignored) {
                    // Ignore invalid enums
                }
            }
            super.visitEnum(name, descriptor, value);
        }
    }

    /**
     * Reads {@code originalBytes} and returns a modified copy with {@code remap = false}
     * injected into every Mixin annotation that does not already explicitly set it.
     *
     * @param originalBytes The compiled class bytes to analyze and rewrite.
     * @return Rewritten class bytes.
     */
    public static byte[] injectRemapFalse(byte[] originalBytes) {
        ClassReader reader = new ClassReader(originalBytes);
        // Flag 0 means no max-stack or frame recomputation. Only annotation values change, so
        // existing frames and maxima stay valid and no classes need loading for supertype lookups.
        ClassWriter writer = new ClassWriter(0);
        // Reader flags 0 keep code, debug info and frames, so the output differs from the input
        // only in the injected values.
        reader.accept(new RemapInjectorVisitor(writer), 0);
        return writer.toByteArray();
    }

    // ── Inner visitors ────────────────────────────────────────────────────────

    private static final class RemapInjectorVisitor extends ClassVisitor {

        /**
         * Every event is forwarded to the delegate writer; only annotation visitors are swapped
         * for injecting wrappers.
         */
        RemapInjectorVisitor(ClassVisitor delegate) {
            super(Opcodes.ASM9, delegate);
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            return wrapAnnotation(super.visitAnnotation(descriptor, visible), descriptor);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor,
                                         String signature, String[] exceptions) {
            // Each method is wrapped so its own Mixin-package annotations also get remap = false.
            return new RemapAnnotationMethodVisitor(
                    super.visitMethod(access, name, descriptor, signature, exceptions));
        }

        @Override
        public FieldVisitor visitField(int access, String name, String descriptor,
                                       String signature, Object value) {
            return new RemapAnnotationFieldVisitor(
                    super.visitField(access, name, descriptor, signature, value));
        }
    }

    private static final class RemapAnnotationMethodVisitor extends MethodVisitor {

        RemapAnnotationMethodVisitor(MethodVisitor delegate) {
            super(Opcodes.ASM9, delegate);
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            return wrapAnnotation(super.visitAnnotation(descriptor, visible), descriptor);
        }
    }

    private static final class RemapAnnotationFieldVisitor extends FieldVisitor {

        RemapAnnotationFieldVisitor(FieldVisitor delegate) {
            super(Opcodes.ASM9, delegate);
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            return wrapAnnotation(super.visitAnnotation(descriptor, visible), descriptor);
        }
    }

    // ── Shared helpers ────────────────────────────────────────────────────────

    private static AnnotationVisitor wrapAnnotation(AnnotationVisitor original, String descriptor) {
        // Annotations outside the Mixin package, such as Fabric's @Environment, pass through
        // untouched. Annotations nested inside another annotation's values never reach here and
        // are forwarded unchanged.
        if (!descriptor.startsWith(MIXIN_PACKAGE_PREFIX)) {
            return original;
        }
        return new RemapInjectingAnnotationVisitor(original);
    }

    /**
     * Wraps an {@link AnnotationVisitor} and injects {@code remap = false} if and only if
     * {@code remap} was not already visited in the annotation.
     * 
     * <p>For example, when processing a {@code @Mixin} annotation:</p>
     * <pre>{@code
     * @Mixin(Player.class)
     * }</pre>
     * The compiled annotation does not contain a {@code remap} value. 
     * {@link RemapInjectingAnnotationVisitor} intercepts {@link AnnotationVisitor#visitEnd()}, 
     * and because no {@code remap} value was visited, it synthesizes and injects:
     * <pre>{@code
     * @Mixin(value = Player.class, remap = false)
     * }</pre>
     * If the developer had explicitly set {@code remap}, the call to 
     * {@link RemapInjectingAnnotationVisitor#visit(String, Object)} with name "remap" sets the 
     * {@code hasRemap} flag to true, and the injection is skipped to honor the developer's choice.
     */
    private static final class RemapInjectingAnnotationVisitor extends AnnotationVisitor {

        private boolean hasRemap = false;

        RemapInjectingAnnotationVisitor(AnnotationVisitor delegate) {
            super(Opcodes.ASM9, delegate);
        }

        @Override
        public void visit(String name, Object value) {
            // remap is a plain boolean element, which ASM reports through this method, so this is
            // where an explicit value shows up.
            if ("remap".equals(name)) {
                hasRemap = true;
            }
            super.visit(name, value);
        }

        @Override
        public void visitEnd() {
            if (!hasRemap) {
                // Appended last, after all original values, and only when none was seen, so remap
                // never appears twice.
                super.visit("remap", Boolean.FALSE);
            }
            super.visitEnd();
        }
    }
}
