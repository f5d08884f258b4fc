/*
 * Builds a small class in memory with ASM, runs its bytes through
 * AsmRemapInjector.injectRemapFalse, and reads the result back into a tree to check which
 * annotations gained a remap entry.
 */
package com.ralvidor.dynpatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

class AsmRemapInjectorTest {

    @Test
    void explicitRemapIsKeptAndOtherAnnotationsAreUntouched() {
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, "a/Patch", null, "java/lang/Object", null);
        AnnotationVisitor mixin = writer.visitAnnotation("Lorg/spongepowered/asm/mixin/Mixin;", false);
        mixin.visit("remap", Boolean.TRUE);
        mixin.visitEnd();
        writer.visitAnnotation("Ljava/lang/Deprecated;", true).visitEnd();
        MethodVisitor method = writer.visitMethod(Opcodes.ACC_PRIVATE, "inject", "()V", null, null);
        method.visitAnnotation("Lorg/spongepowered/asm/mixin/injection/Inject;", false).visitEnd();
        method.visitEnd();
        writer.visitEnd();

        ClassNode node = new ClassNode();
        new ClassReader(AsmRemapInjector.injectRemapFalse(writer.toByteArray())).accept(node, 0);

        // ASM keeps annotation values as alternating names and values, so this means the class's
        // Mixin annotation still holds only its explicit remap = true.
        assertEquals(List.of("remap", true), node.invisibleAnnotations.get(0).values);
        assertNull(node.visibleAnnotations.get(0).values);
        // The Inject annotation was written with no values and is expected to come back holding
        // remap = false.
        assertEquals(List.of("remap", false), node.methods.get(0).invisibleAnnotations.get(0).values);
    }
}
