/*
 * Keeps two static client-side collections of timed visuals and advances both on each unpaused
 * client tick. One holds ring indicators that follow a living caster entity; the other holds fixed
 * mist zones that spawn drifting particles. The zones also tint the fog colour toward pink and
 * pull the fog's far plane in when the camera is inside one. Particle counts follow the player's
 * particle setting through particleScale. MistParticle renders both mist types, fading, growing,
 * swaying and cycling sprites over its life. Both collections are emptied on logout or when the
 * client has no level or player.
 */
package net.mcreator.bleachcraft.client.effect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.particle.BleachParticleTypes;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class SakanadeZoneVisualClient {
    /**
     * Holds one indicator per caster id, so showing another ring for the same caster replaces it;
     * insertion order sets the order in which rings spawn.
     */
    private static final Map<Integer, Indicator> INDICATORS = new LinkedHashMap<>();
    private static final List<MistZone> MIST_ZONES = new ArrayList<>();

    private static final float PINK_RED = 1.00F;
    private static final float PINK_GREEN = 0.40F;
    private static final float PINK_BLUE = 0.70F;

    private SakanadeZoneVisualClient() {
    }

    public static void register(IEventBus modBus) {
        modBus.addListener(SakanadeZoneVisualClient::onRegisterParticleProviders);
        NeoForge.EVENT_BUS.addListener(SakanadeZoneVisualClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(SakanadeZoneVisualClient::onFogColors);
        NeoForge.EVENT_BUS.addListener(SakanadeZoneVisualClient::onRenderFog);
        NeoForge.EVENT_BUS.addListener(SakanadeZoneVisualClient::onClientLogout);
    }

    /**
     * Bad arguments act as a cancel: a negative id, a zero radius or a zero duration removes that
     * caster's indicator instead of adding one. Radius is raised to at least 1 block.
     */
    public static void showIndicator(int casterEntityId, float radius, int durationTicks) {
        if (casterEntityId < 0 || radius <= 0.0F || durationTicks <= 0) {
            INDICATORS.remove(casterEntityId);
            return;
        }
        INDICATORS.put(casterEntityId, new Indicator(casterEntityId, Math.max(1.0F, radius), Math.max(1, durationTicks)));
    }

    public static void addMistZone(double x, double y, double z, float radius, int durationTicks, float density, float strength) {
        // Zones are never merged, so several zones at one spot all spawn particles; density and
        // strength are clamped to 0–1.
        if (radius <= 0.0F || durationTicks <= 0) return;
        MIST_ZONES.add(new MistZone(x, y, z, Math.max(1.0F, radius), Math.max(1, durationTicks), clamp01(density), clamp01(strength)));
    }

    private static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(BleachParticleTypes.SAKANADE_PINK_MIST,
                spriteSet -> new MistParticleFactory(spriteSet, MistParticleStyle.PINK));
        event.registerSpriteSet(BleachParticleTypes.SAKANADE_FAINT_MIST,
                spriteSet -> new MistParticleFactory(spriteSet, MistParticleStyle.FAINT));
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || mc.player == null) {
            clear();
            return;
        }
        // While the game is paused nothing spawns and no countdown runs, so zones and indicators
        // resume where they stopped.
        if (mc.isPaused()) return;
        tickIndicators(mc.level);
        tickMistZones(mc.level, mc.player.getRandom());
    }

    private static void tickIndicators(ClientLevel level) {
        if (INDICATORS.isEmpty()) return;
        Iterator<Map.Entry<Integer, Indicator>> it = INDICATORS.entrySet().iterator();
        while (it.hasNext()) {
            Indicator indicator = it.next().getValue();
            Entity caster = level.getEntity(indicator.entityId);
            // The caster is looked up by id each tick, and the ring is dropped early once the
            // caster is missing from the client level or dead.
            if (caster == null || !caster.isAlive()) {
                it.remove();
                continue;
            }
            spawnIndicatorRing(level, caster, indicator);
            indicator.tickCounter++;
            indicator.ticksLeft--;
            if (indicator.ticksLeft <= 0) it.remove();
        }
    }

    private static void tickMistZones(ClientLevel level, RandomSource random) {
        if (MIST_ZONES.isEmpty()) return;
        Iterator<MistZone> it = MIST_ZONES.iterator();
        while (it.hasNext()) {
            MistZone zone = it.next();
            if (zone.ticksLeft <= 0) {
                it.remove();
                continue;
            }

            float particleScale = particleScale();
            // Density sets 2 to 6 particles per tick at the full setting, halved at the reduced
            // setting. Density 1 gives 6 or 3, and density 0 at reduced gives 1. The minimal
            // setting spawns none, but the zone still counts down.
            int spawnCount = particleScale <= 0.0F ? 0 :
                    Math.max(1, Math.round((2 + zone.density * 4) * particleScale));
            for (int i = 0; i < spawnCount; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0D;
                // The square root spreads points evenly over the disc's area instead of bunching
                // them at the centre.
                double radius = Math.sqrt(random.nextDouble()) * zone.radius;
                double px = zone.x + Math.cos(angle) * radius;
                double pz = zone.z + Math.sin(angle) * radius;
                double py = zone.y + 0.20D + random.nextDouble() * 1.20D;
                // Strength is the chance that a particle is the pink type, and it also raises the
                // upward drift from 0.0015 to 0.0055.
                boolean pink = random.nextFloat() < zone.strength;
                level.addParticle(pink ? BleachParticleTypes.SAKANADE_PINK_MIST
                                : BleachParticleTypes.SAKANADE_FAINT_MIST,
                        px, py, pz,
                        0.0D,
                        0.0015D + 0.004D * zone.strength,
                        0.0D);
            }

            zone.ticksLeft--;
            if (zone.ticksLeft <= 0) it.remove();
        }
    }

    private static float particleScale() {
        ParticleStatus status = Minecraft.getInstance().options.particles().get();
        return switch (status) {
            case ALL -> 1.0F;
            case DECREASED -> 0.5F;
            case MINIMAL -> 0.0F;
        };
    }

    // Draws a rotating arc of the ring each tick; reduced particle settings skip every other point.
    private static void spawnIndicatorRing(ClientLevel level, Entity caster, Indicator indicator) {
        double y = caster.getY() + 0.04D;
        int segments = 64;
        int visibleSegments = 18;
        // The arc start jumps 18 of the 64 segments per tick, so tick counters 0 to 4 start at 0,
        // 18, 36, 54 and 8. At reduced settings only the 9 even positions are drawn, and positions
        // 0, 4, 8, 12 and 16 use the pink type.
        int start = (indicator.tickCounter * visibleSegments) % segments;
        float particleScale = particleScale();
        for (int i = 0; i < visibleSegments; i++) {
            if (particleScale <= 0.0F) break;
            if (particleScale < 1.0F && (i & 1) == 1) continue;
            int index = (start + i) % segments;
            double angle = (Math.PI * 2.0D * index) / segments;
            double x = caster.getX() + Math.cos(angle) * indicator.radius;
            double z = caster.getZ() + Math.sin(angle) * indicator.radius;
            SimpleParticleType particle = (i & 3) == 0 ? BleachParticleTypes.SAKANADE_PINK_MIST
                    : BleachParticleTypes.SAKANADE_FAINT_MIST;
            level.addParticle(particle, x, y, z, 0.0D, 0.001D, 0.0D);
        }
    }

    private static void onFogColors(ViewportEvent.ComputeFogColor event) {
        if (MIST_ZONES.isEmpty()) return;
        float blend = mistBlend(event.getCamera().position());
        if (blend <= 0.0F) return;

        // The strongest zone around the camera decides the blend, and at blend 1 the fog takes
        // exactly the pink constants.
        event.setRed(lerp(event.getRed(), PINK_RED, blend));
        event.setGreen(lerp(event.getGreen(), PINK_GREEN, blend));
        event.setBlue(lerp(event.getBlue(), PINK_BLUE, blend));
    }

    private static void onRenderFog(ViewportEvent.RenderFog event) {
        if (MIST_ZONES.isEmpty()) return;
        float density = mistDensity(event.getCamera().position());
        if (density <= 0.0F) return;

        // Pulls the far plane toward 12 blocks by the density, so a far plane of 192 at density
        // 0.5 becomes 102. The outer min stops a far plane already under 12 from being pushed out.
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), 0.0F));
        event.setFarPlaneDistance(Math.min(event.getFarPlaneDistance(), lerp(event.getFarPlaneDistance(), 12.0F, density)));
    }

    private static float mistBlend(Vec3 eye) {
        float blend = 0.0F;
        for (MistZone zone : MIST_ZONES) {
            // Taking the maximum instead of a sum means overlapping zones do not stack their tint;
            // mistDensity does the same for fog distance.
            blend = Math.max(blend, falloff(eye, zone) * zone.strength);
        }
        return clamp01(blend);
    }

    private static float mistDensity(Vec3 eye) {
        float density = 0.0F;
        for (MistZone zone : MIST_ZONES) {
            density = Math.max(density, falloff(eye, zone) * zone.density);
        }
        return clamp01(density);
    }

    // Smoothstep falloff from the zone centre to its edge.
    private static float falloff(Vec3 eye, MistZone zone) {
        double dx = eye.x - zone.x;
        double dy = eye.y - zone.y;
        double dz = eye.z - zone.z;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance >= zone.radius) return 0.0F;
        // Distance is measured in 3D, so the fog covers a sphere while particles spawn in a flat
        // disc. At the centre t is 1 and the falloff is 1, at half the radius it is 0.5, and at
        // three quarters it is 0.15625.
        float t = (float) (1.0D - distance / zone.radius);
        return t * t * (3.0F - 2.0F * t);
    }

    private static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private static void clear() {
        INDICATORS.clear();
        MIST_ZONES.clear();
    }

    private static float lerp(float start, float end, float amount) {
        return start + (end - start) * clamp01(amount);
    }

    private static float clamp01(float value) {
        return value < 0.0F ? 0.0F : Math.min(value, 1.0F);
    }

    /**
     * Tracks one caster's ring: ticksLeft counts down to removal and tickCounter rotates the
     * visible arc.
     */
    private static final class Indicator {
        private final int entityId;
        private final float radius;
        private int ticksLeft;
        private int tickCounter;

        private Indicator(int entityId, float radius, int ticksLeft) {
            this.entityId = entityId;
            this.radius = radius;
            this.ticksLeft = ticksLeft;
        }
    }

    /**
     * A fixed sphere of mist at a world position, with radius at least 1 and density and strength
     * in 0–1 as set by addMistZone.
     */
    private static final class MistZone {
        private final double x;
        private final double y;
        private final double z;
        private final float radius;
        private final float density;
        private final float strength;
        private int ticksLeft;

        private MistZone(double x, double y, double z, float radius, int ticksLeft, float density, float strength) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            this.ticksLeft = ticksLeft;
            this.density = density;
            this.strength = strength;
        }
    }

    /**
     * Registered once per mist particle type; the style given at registration decides how each
     * particle it creates looks.
     */
    private static final class MistParticleFactory implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;
        private final MistParticleStyle style;

        private MistParticleFactory(SpriteSet spriteSet, MistParticleStyle style) {
            this.spriteSet = spriteSet;
            this.style = style;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double dx, double dy, double dz, RandomSource random) {
            return new MistParticle(level, x, y, z, dx, dy, dz, spriteSet, style, random);
        }
    }

    private enum MistParticleStyle {
        PINK,
        FAINT
    }

    private static final class MistParticle extends SingleQuadParticle {
        private final SpriteSet spriteSet;
        private final MistParticleStyle style;
        private final float baseScale;
        private final float startAlpha;
        private final float swayPhase;

        private MistParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz,
                             SpriteSet spriteSet, MistParticleStyle style, RandomSource random) {
            // The first sprite is picked at random, and tick later swaps it for frames chosen by
            // age.
            super(level, x, y, z, dx, dy, dz, spriteSet.get(random));
            this.spriteSet = spriteSet;
            this.style = style;
            this.hasPhysics = false;
            this.gravity = 0.0F;
            this.swayPhase = this.random.nextFloat() * (float) (Math.PI * 2.0D);

            // PINK particles are smaller, more opaque and shorter-lived (42 to 75 ticks) than
            // FAINT ones (56 to 99 ticks).
            if (style == MistParticleStyle.PINK) {
                this.baseScale = 0.20F + this.random.nextFloat() * 0.28F;
                this.startAlpha = 0.16F + this.random.nextFloat() * 0.12F;
                this.lifetime = 42 + this.random.nextInt(34);
                this.setColor(0.95F + this.random.nextFloat() * 0.05F,
                        0.30F + this.random.nextFloat() * 0.14F,
                        0.62F + this.random.nextFloat() * 0.18F);
            } else {
                this.baseScale = 0.34F + this.random.nextFloat() * 0.44F;
                this.startAlpha = 0.07F + this.random.nextFloat() * 0.06F;
                this.lifetime = 56 + this.random.nextInt(44);
                this.setColor(0.75F + this.random.nextFloat() * 0.12F,
                        0.45F + this.random.nextFloat() * 0.14F,
                        0.86F + this.random.nextFloat() * 0.10F);
            }

            // Adds a small random jitter to the spawn velocity; starting at alpha 0 lets tick fade
            // the particle in.
            this.xd = dx + (this.random.nextDouble() - 0.5D) * 0.006D;
            this.yd = dy + this.random.nextDouble() * 0.003D;
            this.zd = dz + (this.random.nextDouble() - 0.5D) * 0.006D;
            this.quadSize = this.baseScale;
            this.setSize(0.08F, 0.08F);
            this.setAlpha(0.0F);
            this.roll = this.random.nextFloat() * (float) (Math.PI * 2.0D);
            this.oRoll = this.roll;
        }

        @Override
        protected int getLightCoords(float partialTick) {
            // Returns a fixed light value, so the mist looks the same whatever the light where it
            // floats.
            return 0xF000F0;
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }

        @Override
        public void tick() {
            // Previous position and roll are saved before any change so rendering can interpolate
            // between this tick and the last.
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            this.oRoll = this.roll;

            if (this.age++ >= this.lifetime) {
                this.remove();
                return;
            }

            // An age-based wave, offset per particle by swayPhase, nudges the velocity sideways
            // and vertically. The damping after move keeps this drift from building up.
            float wave = this.age * 0.14F + this.swayPhase;
            this.xd += Mth.sin(wave) * 0.0012D;
            this.zd += Mth.cos(wave * 0.82F) * 0.0012D;
            this.yd += Mth.sin(wave * 0.55F) * 0.00045D;
            this.roll += 0.006F + Mth.sin(wave) * 0.003F;
            this.move(this.xd, this.yd, this.zd);
            this.xd *= 0.96D;
            this.yd *= 0.965D;
            this.zd *= 0.96D;

            // Fades in over the first 8 ticks and out over the last 32% of life: with lifetime 50,
            // alpha is full from age 8 to age 34 and then falls to 0. Size grows from 0.72 of
            // baseScale to 1.14 for pink or 1.30 for faint.
            float life = Mth.clamp((float) this.age / (float) this.lifetime, 0.0F, 1.0F);
            float alphaIn = Mth.clamp(this.age / 8.0F, 0.0F, 1.0F);
            float alphaOut = 1.0F - Mth.clamp((life - 0.68F) / 0.32F, 0.0F, 1.0F);
            this.setAlpha(this.startAlpha * alphaIn * alphaOut);
            this.quadSize = this.baseScale * (0.72F + life * (style == MistParticleStyle.PINK ? 0.42F : 0.58F));

            // Every 8 ticks the sprite advances one frame, cycling through three frames of the
            // set.
            if ((this.age & 7) == 0) {
                this.setSprite(this.spriteSet.get((this.age / 8) % 3, 3));
            }
        }
    }
}
