package net.mcreator.bleachcraft.ability.deathdealing;

import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Deathdealing sound cues: a positional mono sound at the site, optionally
 * paired with a stereo twin played to the caster.
 */
public final class DeathdealingSounds {
    private DeathdealingSounds() {
    }

    /**
     * A stereo cue plus its mono twin. The stereo slot is null for mono-only
     * cues.
     */
    public record Pair(Holder<SoundEvent> stereo, Holder<SoundEvent> mono) {
        /**
         * Leaves the stereo slot null; play() then sends the mono sound to everyone, caster
         * included.
         */
        public static Pair mono(Holder<SoundEvent> mono) {
            return new Pair(null, mono);
        }
    }

    public static final Pair ATOMIC_DING = new Pair(
            BleachSounds.DD_ATOMIC_DING, BleachSounds.DD_ATOMIC_DING_MONO);
    public static final Pair ATOMIC_DING_2 = new Pair(
            BleachSounds.DD_ATOMIC_DING_2, BleachSounds.DD_ATOMIC_DING_2_MONO);
    public static final Pair HIRENKYAKU_START = new Pair(
            BleachSounds.DD_HIRENKYAKU_START, BleachSounds.DD_HIRENKYAKU_START_MONO);
    public static final Pair GIFT_BALL_SPAWN_LAYER2 = new Pair(
            BleachSounds.DD_GIFT_BALL_SPAWN_LAYER2,
            BleachSounds.DD_GIFT_BALL_SPAWN_LAYER2_MONO);
    public static final Pair GIFT_RING_ACTIVATE = new Pair(
            BleachSounds.DD_GIFT_RING_ACTIVATE,
            BleachSounds.DD_GIFT_RING_ACTIVATE_MONO);
    public static final Pair GBD_DEATH_EVENT = new Pair(
            BleachSounds.DD_GBD_DEATH_EVENT, BleachSounds.DD_GBD_DEATH_EVENT_MONO);

    // Mono-only cues: no stereo counterpart.
    public static final Pair GIFT_RING_IMPACT =
            Pair.mono(BleachSounds.DD_GIFT_RING_IMPACT);
    public static final Pair GIFT_RING_IMPACT_OVERDRIVE =
            Pair.mono(BleachSounds.DD_GIFT_RING_IMPACT_OVERDRIVE);
    public static final Pair LETHAL_OVERDRIVE_IMPACT =
            Pair.mono(BleachSounds.DD_LETHAL_OVERDRIVE_IMPACT);
    public static final Pair GIFT_BAD_OVERDRIVE_EXPEL =
            Pair.mono(BleachSounds.DD_GIFT_BAD_OVERDRIVE_EXPEL);

    /**
     * The Hirenkyaku ding alternation: even takes use the first ding, odd
     * takes the second.
     */
    public static Pair ding(int take) {
        // Uses the low bit, so negative takes alternate correctly too: -1 maps to the second ding.
        return (take & 1) == 0 ? ATOMIC_DING : ATOMIC_DING_2;
    }

    /**
     * Plays the mono sound at the site. When a caster is given and the stereo
     * twin is bound, the caster is left out of the mono sound and hears the
     * stereo twin at their own position instead.
     */
    public static void play(net.minecraft.server.level.ServerLevel level, net.minecraft.server.level.ServerPlayer caster,
                             net.minecraft.world.phys.Vec3 at, Pair pair, float volume, float pitch) {
        // An unbound mono holder plays nothing at all, even when the stereo twin is bound.
        if (level == null || pair == null || at == null || pair.mono() == null
                || !pair.mono().isBound()) return;
        boolean stereo = caster != null && pair.stereo() != null && pair.stereo().isBound();
        // Passing the caster as emitter excludes that player from the broadcast, so they never
        // hear both mono and stereo copies.
        net.minecraft.world.entity.player.Player emitter = stereo ? caster : null;
        level.playSound(emitter, at.x, at.y, at.z, pair.mono().value(), SoundSource.PLAYERS,
                volume, pitch);
        // Sent at the caster's eyes rather than at the site, so the stereo cue always sounds
        // centred on them.
        if (stereo) caster.connection.send(new ClientboundSoundPacket(pair.stereo(),
                SoundSource.PLAYERS, caster.getX(), caster.getEyeY(), caster.getZ(),
                volume, pitch, level.getRandom().nextLong()));
    }

    /**
     * {@link #play} after a delay; the caster is dropped if they were removed
     * or left the level in the meantime.
     */
    public static void playLater(net.minecraft.server.level.ServerLevel level,
            net.minecraft.server.level.ServerPlayer caster, net.minecraft.world.phys.Vec3 at,
            Pair pair, float volume, float pitch, int delayTicks) {
        // Zero or negative delays play at once instead of going through the scheduler.
        if (delayTicks <= 0) { play(level, caster, at, pair, volume, pitch); return; }
        net.mcreator.bleachcraft.ability.kendo.KendoScheduler.runLater(level, delayTicks,
                () -> play(level,
                        caster != null && !caster.isRemoved() && caster.level() == level ? caster : null,
                        at, pair, volume, pitch));
    }

    /** Seconds to server ticks, rounded. */
    public static int ticks(double seconds) {
        // For example 0.05 s gives 1 tick, 0.025 s gives 1 after rounding half up.
        return (int) Math.round(seconds * 20);
    }
}
