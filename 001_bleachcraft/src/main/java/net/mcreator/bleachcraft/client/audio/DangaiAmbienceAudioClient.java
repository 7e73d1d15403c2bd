/*
 * Drives Dangaí ambience from one client tick listener. Each tick either tears everything down and
 * rerolls the timers, or restarts any loop that has dropped out, clears finished ghost and tense
 * handles, and counts down six independent timers that fire one-shots. Spatial one-shots are
 * placed from the player's position or horizontal facing with the shared RANDOM, while ghost and
 * tense cues play at the listener and are tracked so at most one of each sounds at once. The loop
 * instances also check the dimension and volume in their own tick, so they stop themselves as
 * well.
 */
package net.mcreator.bleachcraft.client.audio;

import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side audio for the Dangaí: two ambience loops (the vanilla
 * soul-sand-valley loop and a custom one) that follow the player, plus
 * randomly timed one-shots placed around or ahead of the player and
 * non-spatial ghost and tense cues. Everything stops when the player leaves
 * the dimension or ambient volume is zero.
 */
public final class DangaiAmbienceAudioClient {
    /**
     * One generator shared by every timer reroll, sound pick and position offset.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Kept so ensureLoops can tell whether a loop needs replacing and teardown can stop it; null
     * means none started since the last teardown.
     */
    private static DangaiLoopSound vanillaLoopSound;
    private static DangaiLoopSound customLoopSound;
    /**
     * Last ghost and tense cues; pruneOneShots clears them once the sound manager no longer
     * reports them active.
     */
    private static SoundInstance activeGhostSound;
    private static SoundInstance activeTenseSound;

    /* Ticks until the next one-shot of each kind. */
    private static int nextWallTick = 70;
    /**
     * These start values, with nextWallTick above, only hold until the first tick outside the
     * Dangaí, since every such tick calls resetTimers and rerolls all six.
     */
    private static int nextPressureTick = 140;
    private static int nextReishiTick = 180;
    private static int nextPanicTick = 360;
    private static int nextGhostTick = 150;
    private static int nextTenseTick = 260;

    private DangaiAmbienceAudioClient() {}

    /**
     * Adds onClientTick to the NeoForge game bus; nothing here plays until this has run.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(DangaiAmbienceAudioClient::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        // Sounds live only while this player is in the Dangaí with ambient
        // volume above zero.
        if (level == null || player == null
            || !BleachDimensions.DANGAI.equals(level.dimension())
            || minecraft.options.getSoundSourceVolume(SoundSource.AMBIENT) <= 0.0F) {
            // Teardown repeats on every tick outside the dimension; the stop helpers skip null
            // handles, so repeats do nothing extra.
            stopAllDangaiSounds(minecraft);
            // Rerolling here sets the delay after entering, e.g. the wall timer becomes 45 +
            // nextInt(70), so 45 to 114 ticks.
            resetTimers();
            return;
        }

        // Loops are kept alive and handles pruned even while paused; only the countdowns below
        // freeze.
        ensureLoops(minecraft, player);
        pruneOneShots(minecraft);
        if (minecraft.isPaused()) {
            return;
        }

        // Pre-decrement means a timer holding 1 fires on this tick; the wall reroll 75 +
        // nextInt(95) gives 75 to 169 ticks.
        if (--nextWallTick <= 0) {
            playWallMovement(level, player);
            nextWallTick = 75 + RANDOM.nextInt(95);
        }
        if (--nextPressureTick <= 0) {
            playPressureSound(level, player);
            nextPressureTick = 160 + RANDOM.nextInt(180);
        }
        if (--nextReishiTick <= 0) {
            playReishiSound(level, player);
            nextReishiTick = 125 + RANDOM.nextInt(150);
        }
        if (--nextPanicTick <= 0) {
            playPanicSound(level, player);
            nextPanicTick = 360 + RANDOM.nextInt(480);
        }
        // When no ghost cue starts, because one is still playing or no sound came back, the retry
        // is sooner: 24 to 51 ticks instead of 130 to 279.
        if (--nextGhostTick <= 0) {
            if (tryPlayGhostSound(minecraft)) {
                nextGhostTick = 130 + RANDOM.nextInt(150);
            } else {
                nextGhostTick = 24 + RANDOM.nextInt(28);
            }
        }
        // Tense cues follow the same scheme: 240 to 499 ticks after one starts, 40 to 99 after a
        // refusal.
        if (--nextTenseTick <= 0) {
            if (tryPlayTenseSound(minecraft)) {
                nextTenseTick = 240 + RANDOM.nextInt(260);
            } else {
                nextTenseTick = 40 + RANDOM.nextInt(60);
            }
        }
    }

    /**
     * A loop is rebuilt when it was never made, has stopped itself in tick, or the sound manager
     * no longer reports it active; each new instance follows the current player.
     */
    private static void ensureLoops(Minecraft minecraft, LocalPlayer player) {
        SoundManager soundManager = minecraft.getSoundManager();
        if (vanillaLoopSound == null || vanillaLoopSound.isStopped() || !soundManager.isActive(vanillaLoopSound)) {
            vanillaLoopSound = new DangaiLoopSound(SoundEvents.AMBIENT_SOUL_SAND_VALLEY_LOOP.value(), player, 0.18F, 0.62F);
            soundManager.play(vanillaLoopSound);
        }
        if (customLoopSound == null || customLoopSound.isStopped() || !soundManager.isActive(customLoopSound)) {
            customLoopSound = new DangaiLoopSound(BleachSounds.DANGAI_AMBIENCE.get(), player, 0.34F, 1.0F);
            soundManager.play(customLoopSound);
        }
    }

    /**
     * Handles are nulled after stopping so the next ensureLoops builds fresh instances rather than
     * reusing stopped ones.
     */
    private static void stopAllDangaiSounds(Minecraft minecraft) {
        stopLoop(minecraft, vanillaLoopSound);
        stopLoop(minecraft, customLoopSound);
        vanillaLoopSound = null;
        customLoopSound = null;
        stopOneShot(minecraft, activeGhostSound);
        stopOneShot(minecraft, activeTenseSound);
        activeGhostSound = null;
        activeTenseSound = null;
    }

    private static void stopLoop(Minecraft minecraft, DangaiLoopSound sound) {
        if (sound == null) {
            return;
        }
        // Marks the instance stopped, so isStopped turns true, before asking the sound manager to
        // stop it.
        sound.stopPlaying();
        if (minecraft != null) {
            minecraft.getSoundManager().stop(sound);
        }
    }

    private static void stopOneShot(Minecraft minecraft, SoundInstance sound) {
        if (sound != null && minecraft != null) {
            minecraft.getSoundManager().stop(sound);
        }
    }

    /**
     * Freeing finished handles lets the try methods start a new cue on their next turn.
     */
    private static void pruneOneShots(Minecraft minecraft) {
        SoundManager soundManager = minecraft.getSoundManager();
        if (activeGhostSound != null && !soundManager.isActive(activeGhostSound)) {
            activeGhostSound = null;
        }
        if (activeTenseSound != null && !soundManager.isActive(activeTenseSound)) {
            activeTenseSound = null;
        }
    }

    private static void resetTimers() {
        nextWallTick = 45 + RANDOM.nextInt(70);
        nextPressureTick = 110 + RANDOM.nextInt(120);
        nextReishiTick = 120 + RANDOM.nextInt(130);
        nextPanicTick = 260 + RANDOM.nextInt(300);
        nextGhostTick = 100 + RANDOM.nextInt(140);
        nextTenseTick = 180 + RANDOM.nextInt(220);
    }

    /**
     * True only when a new ghost cue started; false while the previous one is still active or when
     * playNonSpatial returns null.
     */
    private static boolean tryPlayGhostSound(Minecraft minecraft) {
        if (activeGhostSound != null && minecraft.getSoundManager().isActive(activeGhostSound)) {
            return false;
        }
        // Volume falls in 0.44 to 0.59 and pitch in 0.92 to 1.04.
        activeGhostSound = playNonSpatial(minecraft, pickGhostSound(), 0.44F + RANDOM.nextFloat() * 0.15F, 0.92F + RANDOM.nextFloat() * 0.12F);
        return activeGhostSound != null;
    }

    private static boolean tryPlayTenseSound(Minecraft minecraft) {
        if (activeTenseSound != null && minecraft.getSoundManager().isActive(activeTenseSound)) {
            return false;
        }
        activeTenseSound = playNonSpatial(minecraft, pickTenseSound(), 0.38F + RANDOM.nextFloat() * 0.18F, 0.88F + RANDOM.nextFloat() * 0.12F);
        return activeTenseSound != null;
    }

    /**
     * No attenuation, zero coordinates and the final relative flag place the cue at the listener
     * whatever the player's position; it does not loop and has no delay.
     */
    private static SoundInstance playNonSpatial(Minecraft minecraft, SoundEvent sound, float volume, float pitch) {
        if (sound == null) {
            return null;
        }
        SimpleSoundInstance oneShot = new SimpleSoundInstance(sound.location(), SoundSource.AMBIENT, volume, pitch, RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true);
        minecraft.getSoundManager().play(oneShot);
        return oneShot;
    }

    private static SoundEvent pickGhostSound() {
        return switch (RANDOM.nextInt(3)) {
            case 0 -> BleachSounds.DANGAI_GHOST_1.get();
            case 1 -> BleachSounds.DANGAI_GHOST_2.get();
            default -> BleachSounds.DANGAI_GHOST_3.get();
        };
    }

    /**
     * Indices 0 to 6 map to tense 1 to 7 and the default takes 7, so each of the eight cues has a
     * one in eight chance.
     */
    private static SoundEvent pickTenseSound() {
        return switch (RANDOM.nextInt(8)) {
            case 0 -> BleachSounds.DANGAI_TENSE_1.get();
            case 1 -> BleachSounds.DANGAI_TENSE_2.get();
            case 2 -> BleachSounds.DANGAI_TENSE_3.get();
            case 3 -> BleachSounds.DANGAI_TENSE_4.get();
            case 4 -> BleachSounds.DANGAI_TENSE_5.get();
            case 5 -> BleachSounds.DANGAI_TENSE_6_LONG.get();
            case 6 -> BleachSounds.DANGAI_TENSE_7_LONG.get();
            default -> BleachSounds.DANGAI_TENSE_8.get();
        };
    }

    private static void playWallMovement(ClientLevel level, LocalPlayer player) {
        SoundEvent sound = switch (RANDOM.nextInt(4)) {
            case 0 -> SoundEvents.SOUL_SAND_STEP;
            case 1 -> SoundEvents.SOUL_SOIL_STEP;
            case 2 -> SoundEvents.HONEY_BLOCK_STEP;
            default -> SoundEvents.SLIME_BLOCK_STEP;
        };
        // Horizontal radius 8 to 24 blocks at a random angle, 2 to 11 blocks above the player's
        // feet.
        Vec3 pos = offsetAround(player, 8.0D + RANDOM.nextDouble() * 16.0D, 2.0D + RANDOM.nextDouble() * 9.0D);
        level.playLocalSound(pos.x, pos.y, pos.z, sound, SoundSource.AMBIENT, 0.26F + RANDOM.nextFloat() * 0.12F, 0.42F + RANDOM.nextFloat() * 0.18F, false);
    }

    private static void playPressureSound(ClientLevel level, LocalPlayer player) {
        SoundEvent sound = (RANDOM.nextBoolean() ? SoundEvents.AMBIENT_CAVE.value() : SoundEvents.AMBIENT_SOUL_SAND_VALLEY_MOOD.value());
        // 20 to 62 blocks ahead along the horizontal facing, up to 16 to either side, 4 to 14 up.
        Vec3 pos = offsetAhead(player, 20.0D + RANDOM.nextDouble() * 42.0D, range(16.0D), 4.0D + RANDOM.nextDouble() * 10.0D);
        level.playLocalSound(pos.x, pos.y, pos.z, sound, SoundSource.AMBIENT, 0.34F + RANDOM.nextFloat() * 0.16F, 0.44F + RANDOM.nextFloat() * 0.18F, false);
    }

    private static void playReishiSound(ClientLevel level, LocalPlayer player) {
        SoundEvent sound = RANDOM.nextBoolean() ? SoundEvents.PORTAL_AMBIENT : SoundEvents.BEACON_AMBIENT;
        Vec3 pos = offsetAhead(player, 14.0D + RANDOM.nextDouble() * 34.0D, range(12.0D), 2.0D + RANDOM.nextDouble() * 11.0D);
        level.playLocalSound(pos.x, pos.y, pos.z, sound, SoundSource.AMBIENT, 0.10F + RANDOM.nextFloat() * 0.07F, 0.42F + RANDOM.nextFloat() * 0.14F, false);
    }

    private static void playPanicSound(ClientLevel level, LocalPlayer player) {
        SoundEvent sound = switch (RANDOM.nextInt(5)) {
            case 0 -> SoundEvents.ENDERMAN_STARE;
            case 1 -> SoundEvents.ENDERMAN_AMBIENT;
            case 2 -> SoundEvents.PHANTOM_AMBIENT;
            case 3 -> SoundEvents.GHAST_AMBIENT;
            default -> SoundEvents.GHAST_WARN;
        };
        // A negative forward distance, -18 to -44, puts these sounds behind the player, up to 18
        // to either side and 1.2 to 8.2 up.
        Vec3 pos = offsetAhead(player, -18.0D - RANDOM.nextDouble() * 26.0D, range(18.0D), 1.2D + RANDOM.nextDouble() * 7.0D);
        level.playLocalSound(pos.x, pos.y, pos.z, sound, SoundSource.AMBIENT, 0.13F + RANDOM.nextFloat() * 0.10F, 0.34F + RANDOM.nextFloat() * 0.18F, false);
    }

    private static Vec3 offsetAround(LocalPlayer player, double radius, double yOffset) {
        // Uniform angle in [0, 2π), so the point lies anywhere on the circle around the player.
        double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
        return new Vec3(player.getX() + Math.cos(angle) * radius, player.getY() + yOffset, player.getZ() + Math.sin(angle) * radius);
    }

    private static Vec3 offsetAhead(LocalPlayer player, double forwardDistance, double lateralDistance, double yOffset) {
        Vec3 forward = horizontalLook(player);
        // Forward rotated 90 degrees in the XZ plane, (x, z) to (-z, x); it stays unit length
        // because forward is a unit horizontal vector.
        Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
        return new Vec3(
                player.getX() + forward.x * forwardDistance + side.x * lateralDistance,
                player.getY() + yOffset,
                player.getZ() + forward.z * forwardDistance + side.z * lateralDistance
        );
    }

    private static Vec3 horizontalLook(LocalPlayer player) {
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        // Looking almost straight up or down leaves a near-zero horizontal part that cannot be
        // normalized, so yaw is used instead: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
        if (horizontal.lengthSqr() > 1.0E-5D) {
            return horizontal.normalize();
        }
        double yaw = Math.toRadians(player.getYRot());
        return new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
    }

    private static double range(double halfRange) {
        // Uniform in [-halfRange, halfRange): nextDouble 0.75 with halfRange 16 gives 0.25 × 2 ×
        // 16 = 8.
        return (RANDOM.nextDouble() - 0.5D) * 2.0D * halfRange;
    }

    /**
     * A looping, non-attenuated ambience instance that moves with the player and ends itself when
     * the player leaves or ambient volume drops to zero.
     */
    private static class DangaiLoopSound extends AbstractTickableSoundInstance {
        private DangaiLoopSound(SoundEvent sound, LocalPlayer player, float volume, float pitch) {
            super(sound, SoundSource.AMBIENT, RandomSource.create());
            this.looping = true;
            this.delay = 0;
            this.volume = volume;
            this.pitch = pitch;
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.relative = true;
            updatePosition(player);
        }

        @Override
        public void tick() {
            Minecraft minecraft = Minecraft.getInstance();
            // Same conditions as in onClientTick, so the loop stops here even before the listener
            // tears it down; ensureLoops then sees isStopped.
            if (minecraft == null
                || minecraft.level == null
                || minecraft.player == null
                || !BleachDimensions.DANGAI.equals(minecraft.level.dimension())
                || minecraft.options.getSoundSourceVolume(SoundSource.AMBIENT) <= 0.0F) {
                stop();
                return;
            }
            updatePosition(minecraft.player);
        }

        private void updatePosition(LocalPlayer player) {
            this.x = player.getX();
            this.y = player.getY();
            this.z = player.getZ();
        }

        private void stopPlaying() {
            this.stop();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }
}
