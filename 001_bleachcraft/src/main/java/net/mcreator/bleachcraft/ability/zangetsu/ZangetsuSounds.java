/*
 * Gathers the sound pairs used by the Zangetsu attacks as shared constants and plays them through
 * DeathdealingSounds, fixing the pitch and narrowing the caster to a server player. Each pair is
 * built once when the class loads and is reused on every play.
 */
package net.mcreator.bleachcraft.ability.zangetsu;

import net.mcreator.bleachcraft.ability.deathdealing.DeathdealingSounds;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The named sounds behind the Zangetsu attacks, each a full and a mono variant.
 */
public final class ZangetsuSounds {

    /**
     * Each attack pair joins a ZG_ registry sound with its _MONO counterpart, always in the order
     * full first, then mono.
     */
    public static final DeathdealingSounds.Pair GETSUGA_TENSHO = new DeathdealingSounds.Pair(
            BleachSounds.ZG_GETSUGA_TENSHO, BleachSounds.ZG_GETSUGA_TENSHO_MONO);
    public static final DeathdealingSounds.Pair COUNTER_STANCE = new DeathdealingSounds.Pair(
            BleachSounds.ZG_COUNTER_STANCE, BleachSounds.ZG_COUNTER_STANCE_MONO);
    public static final DeathdealingSounds.Pair COUNTER_SLASH = new DeathdealingSounds.Pair(
            BleachSounds.ZG_COUNTER_SLASH, BleachSounds.ZG_COUNTER_SLASH_MONO);
    public static final DeathdealingSounds.Pair GETSUGA_CLEAVE = new DeathdealingSounds.Pair(
            BleachSounds.ZG_GETSUGA_CLEAVE, BleachSounds.ZG_GETSUGA_CLEAVE_MONO);
    public static final DeathdealingSounds.Pair BLACK_GETSUGA = new DeathdealingSounds.Pair(
            BleachSounds.ZG_BLACK_GETSUGA, BleachSounds.ZG_BLACK_GETSUGA_MONO);
    public static final DeathdealingSounds.Pair BLITZ_SLASH = new DeathdealingSounds.Pair(
            BleachSounds.ZG_BLITZ_SLASH, BleachSounds.ZG_BLITZ_SLASH_MONO);
    public static final DeathdealingSounds.Pair GETSUGA_BLAST = new DeathdealingSounds.Pair(
            BleachSounds.ZG_GETSUGA_BLAST, BleachSounds.ZG_GETSUGA_BLAST_MONO);
    public static final DeathdealingSounds.Pair POINT_BLANK = new DeathdealingSounds.Pair(
            BleachSounds.ZG_POINT_BLANK, BleachSounds.ZG_POINT_BLANK_MONO);

    /**
     * The shunpo, parry and impact cues use general mod sounds rather than Zangetsu ones. Each is
     * built through Pair.mono from a single registry sound instead of a full and mono pair.
     */
    public static final DeathdealingSounds.Pair SHUNPO = DeathdealingSounds.Pair.mono(BleachSounds.FLASHSTEP);
    public static final DeathdealingSounds.Pair PARRY = DeathdealingSounds.Pair.mono(BleachSounds.COMBAT_PARRY);
    public static final DeathdealingSounds.Pair IMPACT = DeathdealingSounds.Pair.mono(BleachSounds.KATANA_HIT_IMPACT);

    private ZangetsuSounds() {
    }

    /**
     * Plays the sound at {@code at}; the caster is passed on only when it is a server player, otherwise null.
     */
    public static void play(ServerLevel level, LivingEntity caster, Vec3 at, DeathdealingSounds.Pair sound,
            float volume) {
        // Pitch is always 1, and only the volume comes from the caller. A caster that is null, or
        // any living entity that is not a server player, reaches DeathdealingSounds.play as null,
        // while the level, position and sound pass through unchanged.
        DeathdealingSounds.play(level, caster instanceof ServerPlayer player ? player : null, at, sound, volume, 1f);
    }
}
