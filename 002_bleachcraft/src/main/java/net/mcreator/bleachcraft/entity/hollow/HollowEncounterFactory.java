package net.mcreator.bleachcraft.entity.hollow;

import net.mcreator.bleachcraft.entity.HollowAdjuchaMaskedEntity;
import net.mcreator.bleachcraft.entity.HollowAdjuchaPantherEntity;
import net.mcreator.bleachcraft.entity.HollowVastoLordeEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Single construction point for hollows: adjuchas route through the masked/panther
 *  subclasses, vasto through the white/water subclasses, the demi SPIDER through
 *  {@link SpiderHollowEntity}, and everything else through
 *  {@link ProceduralHollowEntity#create}. */
public final class HollowEncounterFactory {
    private HollowEncounterFactory() {}

    /** Default adjuchas picks masked or panther 50/50; vasto with {@code VASTO_WHITE}
     *  forces white, {@code VASTO_WATER} forces water, anything else rolls it;
     *  {@code DEMI/SPIDER} spawns {@link SpiderHollowEntity}; all other pairs delegate
     *  to {@link ProceduralHollowEntity#create}. */
    public static Mob create(Level level, ProceduralHollowEntity.HollowTier tier, ProceduralHollowEntity.HollowVariant variant) {
        // Only the default adjuchas variant is split into masked and panther. Any other adjuchas
        // variant falls through to the procedural path.
        if (tier == ProceduralHollowEntity.HollowTier.ADJUCHAS
                && variant == ProceduralHollowEntity.HollowVariant.ADJUCHAS_DEFAULT) {
            return level.getRandom().nextBoolean()
                    ? new HollowAdjuchaMaskedEntity(BleachEntities.HOLLOW_ADJUCHA_MASKED.get(), level)
                    : new HollowAdjuchaPantherEntity(BleachEntities.HOLLOW_ADJUCHA_PANTHER.get(), level);
        }
        // Every vasto variant returns here and never reaches the procedural path. Variants other
        // than white and water pass null, so the subclass is rolled.
        if (tier == ProceduralHollowEntity.HollowTier.VASTO) {
            return vasto(level,
                    variant == ProceduralHollowEntity.HollowVariant.VASTO_WHITE ? Boolean.TRUE :
                            variant == ProceduralHollowEntity.HollowVariant.VASTO_WATER ? Boolean.FALSE : null);
        }
        // Both tier and variant must match. A SPIDER variant under any other tier is built
        // procedurally.
        if (tier == ProceduralHollowEntity.HollowTier.DEMI && variant == ProceduralHollowEntity.HollowVariant.SPIDER)
            return new SpiderHollowEntity(BleachEntities.HOLLOW_SPIDER.get(), level);
        return ProceduralHollowEntity.create(level, tier, variant);
    }

    /** Builds the white or water vasto lorde; {@code white == null} rolls 50/50. */
    public static Mob vasto(Level level, @Nullable Boolean white) {
        // A null choice draws from the level's random source, so repeated calls with null may
        // return either subclass.
        boolean w = white != null ? white : level.getRandom().nextBoolean();
        return w ? new HollowVastoLordeEntity.White(BleachEntities.HOLLOW_VASTO_WHITE.get(), level)
                 : new HollowVastoLordeEntity.Water(BleachEntities.HOLLOW_VASTO_WATER.get(), level);
    }
}
