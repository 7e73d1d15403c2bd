/*
 * Adds a per-level index field to ClientLevel and exposes it through the SoulsLightIndex.Owner
 * interface, so code holding a client level can reach that level's index.
 */
package net.mcreator.bleachcraft.mixin;

import javax.annotation.Nullable;

import net.mcreator.bleachcraft.client.souls.SoulsLightIndex;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Gives every {@link ClientLevel} its own lazily-built {@link SoulsLightIndex}.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelSoulsLightIndexMixin implements SoulsLightIndex.Owner {

    @Unique
    @Nullable
    private SoulsLightIndex bleachcraft$soulsLights;

    @Override
    @Nullable
    public SoulsLightIndex bleachcraft$soulsLightIndex(boolean create) {
        // With create false and no index built yet, this returns null rather than allocating one.
        if (bleachcraft$soulsLights == null && create) bleachcraft$soulsLights = new SoulsLightIndex();
        return bleachcraft$soulsLights;
    }
}
