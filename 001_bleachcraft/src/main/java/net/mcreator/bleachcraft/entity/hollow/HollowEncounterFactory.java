package net.mcreator.bleachcraft.entity.hollow;

import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/// Creates the Hollow for a chosen tier and variant. A DEMI spider becomes the
/// Hollow Spider entity; everything else is an ordinary procedural Hollow.
public final class HollowEncounterFactory {
    private HollowEncounterFactory() {
    }

    public static Mob create(Level level,
            ProceduralHollowEntity.HollowTier tier,
            ProceduralHollowEntity.HollowVariant variant) {
        // The raw EntityType cast is needed because the registry holder's type does not match the
        // spider's constructor generics.
        return tier == ProceduralHollowEntity.HollowTier.DEMI
                && variant == ProceduralHollowEntity.HollowVariant.SPIDER
                                ? new SpiderHollowEntity(
                                (EntityType) BleachEntities.HOLLOW_SPIDER.get(), level)
                : ProceduralHollowEntity.create(level, tier, variant);
    }
}
