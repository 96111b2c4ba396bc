package jp.norvevio.pids.companion.mixin;

import org.mtr.core.data.Siding;
import org.mtr.core.data.Vehicle;
import org.mtr.libraries.it.unimi.dsi.fastutil.objects.ObjectArraySet;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = Siding.class, remap = false)
public interface SidingVehiclesAccessor {
    @Accessor("vehicles")
    ObjectArraySet<Vehicle> gurigrui$getVehicles();
}
