// Stand-in for Fabric Loader's Mixin service for Knot: enough for Mixin to boot and to read mixin configs
// from the launcher's class loader. It transforms no classes.
package net.fabricmc.loader.impl.launch.knot;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import net.fabricmc.loader.impl.launch.FabricLauncherBase;

import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public class MixinServiceKnot extends MixinServiceAbstract {
    @Override
    public String getName() {
        return "Knot";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return FabricLauncherBase.getLauncher().getTargetClassLoader().getResourceAsStream(name);
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of();
    }

    @Override
    public IClassProvider getClassProvider() {
        // Returns null, unlike Fabric Loader's service, which serves itself as class provider and
        // as bytecode provider, so Mixin here can look up neither classes nor bytecode.
        return null;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return null;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }
}
