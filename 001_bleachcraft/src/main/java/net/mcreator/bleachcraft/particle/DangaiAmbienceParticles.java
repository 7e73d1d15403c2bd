/*
 * Supplies client-side rendering for five dangai ambience particle types: a listener on the mod
 * event bus binds each registered type to a provider that carries its sprite set and a Style. The
 * provider builds a SeamParticle for the seam style and a DriftingParticle for the other four,
 * passing the spawn velocity through. Both particle classes ignore block collision and gravity,
 * start fully transparent, and set their alpha each tick from a fade-in and fade-out envelope over
 * a randomized lifetime. DriftingParticle branches on its Style for size, colour, sway and
 * damping, while SeamParticle draws a tall quad that barely moves.
 */
package net.mcreator.bleachcraft.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

public final class DangaiAmbienceParticles {
    /**
     * Packed light with block light and sky light both at 15, the same value vanilla uses for full
     * brightness, so a particle that returns it glows whatever the surrounding light.
     */
    private static final int AMBIENT_LIGHT = 0xF000F0;

    private DangaiAmbienceParticles() {
    }

    /**
     * Must receive the mod event bus, because RegisterParticleProvidersEvent is a mod-bus client
     * event. The five types must also already be registered through
     * BleachParticleTypes.PARTICLE_TYPES.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(DangaiAmbienceParticles::onRegisterParticleProviders);
    }

    /**
     * The raw ParticleType casts only loosen the generics expected by registerSpriteSet. Each
     * lambda receives the sprite set loaded for that type's id and fixes the Style for every later
     * spawn of that type.
     */
    private static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet((ParticleType) BleachParticleTypes.DANGAI_MOTE,
                spriteSet -> new Factory(spriteSet, Style.MOTE));
        event.registerSpriteSet((ParticleType) BleachParticleTypes.DANGAI_ASH,
                spriteSet -> new Factory(spriteSet, Style.ASH));
        event.registerSpriteSet((ParticleType) BleachParticleTypes.DANGAI_WISP,
                spriteSet -> new Factory(spriteSet, Style.WISP));
        event.registerSpriteSet((ParticleType) BleachParticleTypes.DANGAI_REISHI_SEAM,
                spriteSet -> new Factory(spriteSet, Style.SEAM));
        event.registerSpriteSet((ParticleType) BleachParticleTypes.DANGAI_FIREFLY,
                spriteSet -> new Factory(spriteSet, Style.FIREFLY));
    }

    private enum Style {
        MOTE,
        ASH,
        WISP,
        SEAM,
        FIREFLY
    }

    /**
     * Because the style is fixed per type, every DANGAI_REISHI_SEAM spawn becomes a SeamParticle
     * and the other four types become DriftingParticle with their own style.
     */
    private record Factory(SpriteSet spriteSet, Style style) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                double xSpeed, double ySpeed, double zSpeed, RandomSource random) {
            if (style == Style.SEAM) {
                return new SeamParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet, random);
            }
            return new DriftingParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet, style, random);
        }
    }

    private static class DriftingParticle extends SingleQuadParticle {
        private final SpriteSet spriteSet;
        private final Style style;
        private final float baseScale;
        private final float startAlpha;
        private final float swayPhase;
        private final float swayStrength;

        private DriftingParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
                double zSpeed, SpriteSet spriteSet, Style style, RandomSource random) {
            // The first sprite is a random pick from the set; only FIREFLY swaps it later, in
            // tick.
            super(level, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet.get(random));
            this.spriteSet = spriteSet;
            this.style = style;
            // With hasPhysics false, move skips block collision, and zero gravity leaves vertical
            // motion entirely to yd and its damping.
            this.hasPhysics = false;
            this.gravity = 0.0F;
            // A random phase in [0, 2π) so particles spawned together sway out of step.
            this.swayPhase = this.random.nextFloat() * (float)Math.PI * 2.0F;

            // Ash ranges traced from the random terms: scale 0.022 to 0.052, peak alpha 0.18 to
            // 0.31, lifetime 110 to 179 ticks. yd is lowered by an extra 0.010 to 0.024, so ash
            // always starts sinking relative to the spawn velocity.
            if (style == Style.ASH) {
                this.baseScale = 0.022F + this.random.nextFloat() * 0.030F;
                this.startAlpha = 0.18F + this.random.nextFloat() * 0.13F;
                this.lifetime = 110 + this.random.nextInt(70);
                this.xd = xSpeed + (this.random.nextDouble() - 0.5D) * 0.006D;
                this.yd = ySpeed - 0.010D - this.random.nextDouble() * 0.014D;
                this.zd = zSpeed + (this.random.nextDouble() - 0.5D) * 0.006D;
                this.swayStrength = 0.0012F + this.random.nextFloat() * 0.0014F;
                this.setColor(0.22F + this.random.nextFloat() * 0.10F,
                        0.18F + this.random.nextFloat() * 0.07F,
                        0.30F + this.random.nextFloat() * 0.13F);
            } else if (style == Style.FIREFLY) {
                // Fireflies are larger and far more opaque than ash: scale 0.055 to 0.11, peak
                // alpha 0.55 to 0.80, lifetime 90 to 169 ticks, with a violet tint whose blue
                // channel lies between 0.88 and 1.0.
                this.baseScale = 0.055F + this.random.nextFloat() * 0.055F;
                this.startAlpha = 0.55F + this.random.nextFloat() * 0.25F;
                this.lifetime = 90 + this.random.nextInt(80);
                this.xd = xSpeed + (this.random.nextDouble() - 0.5D) * 0.010D;
                this.yd = ySpeed + (this.random.nextDouble() - 0.5D) * 0.006D;
                this.zd = zSpeed + (this.random.nextDouble() - 0.5D) * 0.010D;
                this.swayStrength = 0.0020F + this.random.nextFloat() * 0.0028F;
                this.setColor(0.50F + this.random.nextFloat() * 0.18F,
                        0.20F + this.random.nextFloat() * 0.10F,
                        0.88F + this.random.nextFloat() * 0.12F);
            } else if (style == Style.WISP) {
                // Wisps are large (0.58 to 1.20 before the growth factor in tick) and very faint
                // (0.045 to 0.10 alpha). Instead of adding jitter, they scale the given velocity,
                // keeping 72 percent horizontally and 38 percent vertically.
                this.baseScale = 0.58F + this.random.nextFloat() * 0.62F;
                this.startAlpha = 0.045F + this.random.nextFloat() * 0.055F;
                this.lifetime = 130 + this.random.nextInt(80);
                this.xd = xSpeed * 0.72D;
                this.yd = ySpeed * 0.38D;
                this.zd = zSpeed * 0.72D;
                this.swayStrength = 0.0010F + this.random.nextFloat() * 0.0012F;
                // A random starting roll, with oRoll matched to it so the first frame does not
                // interpolate a spin from zero.
                this.roll = this.random.nextFloat() * (float)Math.PI * 2.0F;
                this.oRoll = this.roll;
                this.setColor(0.22F + this.random.nextFloat() * 0.10F,
                        0.08F + this.random.nextFloat() * 0.05F,
                        0.34F + this.random.nextFloat() * 0.16F);
            } else {
                // This branch is MOTE, since Factory never sends SEAM here. Scale is 0.026 to
                // 0.068, peak alpha 0.24 to 0.42, lifetime 130 to 219 ticks.
                this.baseScale = 0.026F + this.random.nextFloat() * 0.042F;
                this.startAlpha = 0.24F + this.random.nextFloat() * 0.18F;
                this.lifetime = 130 + this.random.nextInt(90);
                this.xd = xSpeed + (this.random.nextDouble() - 0.5D) * 0.008D;
                this.yd = ySpeed + (this.random.nextDouble() - 0.5D) * 0.006D;
                this.zd = zSpeed + (this.random.nextDouble() - 0.5D) * 0.008D;
                this.swayStrength = 0.0012F + this.random.nextFloat() * 0.0020F;
                // One random value drives all three channels, so motes vary only in brightness
                // along one dark purple line, from (0.055, 0.025, 0.085) to (0.135, 0.065, 0.235).
                float purple = this.random.nextFloat();
                this.setColor(0.055F + purple * 0.08F,
                        0.025F + purple * 0.04F,
                        0.085F + purple * 0.15F);
            }

            this.quadSize = baseScale;
            // Alpha starts at zero and only tick raises it, so no particle pops in at full
            // opacity.
            this.setAlpha(0.0F);
            // The collision box stays at 0.08 whatever the drawn size, which tick changes on its
            // own.
            this.setSize(0.08F, 0.08F);
        }

        @Override
        protected int getLightCoords(float partialTick) {
            // Ash and wisps take the world light at their position and darken in shadow; motes and
            // fireflies always render at full brightness.
            return style == Style.ASH || style == Style.WISP
                    ? super.getLightCoords(partialTick)
                    : AMBIENT_LIGHT;
        }

        @Override
        protected Layer getLayer() {
            // The translucent layer is needed because alpha is set to fractional values every
            // tick.
            return Layer.TRANSLUCENT;
        }

        @Override
        public void tick() {
            // The previous position and roll are saved first so rendering can interpolate between
            // the last tick and this one.
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            this.oRoll = this.roll;

            // The check uses age before the increment, so the particle moves on ticks where age
            // reaches 1 through lifetime and is removed on the call after that.
            if (this.age++ >= this.lifetime) {
                this.remove();
                return;
            }

            // Sway pushes x by sin(time) and z by cos at 0.83 of that rate, each scaled by
            // swayStrength. The different rates on the two axes keep the horizontal path from
            // following a fixed circle.
            float time = this.age * 0.13F + this.swayPhase;
            this.xd += Mth.sin(time) * swayStrength;
            this.zd += Mth.cos(time * 0.83F) * swayStrength;
            if (style == Style.WISP) {
                this.roll += 0.006F + Mth.sin(time) * 0.003F;
                this.yd += Mth.sin(time * 0.55F) * 0.0008D;
            }
            this.move(this.xd, this.yd, this.zd);
            // Damping after the move keeps the sway pushes from piling up into ever-growing speed.
            // Ash keeps more vertical speed (0.985 against 0.972), so its fall lasts longer.
            this.xd *= 0.975D;
            this.yd *= style == Style.ASH ? 0.985D : 0.972D;
            this.zd *= 0.975D;

            // Envelope example: lifetime 150 at age 120 gives life 0.8, fadeIn 1 (past 16 ticks)
            // and fadeOut 1 - 0.08/0.28 ≈ 0.71. Fading starts at 72 percent of the lifetime and
            // reaches zero at the end.
            float life = Mth.clamp((float)this.age / (float)this.lifetime, 0.0F, 1.0F);
            float fadeIn = Mth.clamp((float)this.age / 16.0F, 0.0F, 1.0F);
            float fadeOut = 1.0F - Mth.clamp((life - 0.72F) / 0.28F, 0.0F, 1.0F);
            // Only fireflies pulse, between 0.56 and 1.0, and the same pulse also scales their
            // size below.
            float pulse = style == Style.FIREFLY
                    ? 0.78F + Mth.sin(this.age * 0.32F + this.swayPhase) * 0.22F
                    : 1.0F;
            this.setAlpha(startAlpha * fadeIn * fadeOut * pulse);
            // Wisps grow from 0.64 to 1.19 of their base scale over their life. The other styles
            // use 0.84 + pulse * 0.16, which stays exactly at base scale when pulse is 1.
            this.quadSize = baseScale * (style == Style.WISP
                    ? 0.64F + life * 0.55F
                    : 0.84F + pulse * 0.16F);

            // On every fourth tick (age & 3 == 0) a firefly asks the sprite set for a frame with
            // (age / 4) % 3 against a maximum of 3, cycling through three positions.
            if (style == Style.FIREFLY && (this.age & 3) == 0) {
                this.setSprite(spriteSet.get((this.age / 4) % 3, 3));
            }
        }
    }

    private static class SeamParticle extends SingleQuadParticle {
        private final float baseScale;
        private final float startAlpha;

        private SeamParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
                double zSpeed, SpriteSet spriteSet, RandomSource random) {
            super(level, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet.get(random));
            this.hasPhysics = false;
            this.gravity = 0.0F;
            // Scale runs from 5.5 to 13.5, and setSize below gives the box that same height on a
            // 0.12 width, far taller than the drifting styles.
            this.baseScale = 5.5F + this.random.nextFloat() * 8.0F;
            this.startAlpha = 0.18F + this.random.nextFloat() * 0.16F;
            // Lifetime is 56 to 109 ticks.
            this.lifetime = 56 + this.random.nextInt(54);
            // Only 12 percent of the horizontal spawn velocity is kept, and yd is zeroed and never
            // changed afterwards, so seams neither rise nor fall.
            this.xd = xSpeed * 0.12D;
            this.yd = 0.0D;
            this.zd = zSpeed * 0.12D;
            this.quadSize = baseScale;
            this.setSize(0.12F, baseScale);
            this.setAlpha(0.0F);
            this.setColor(0.55F + this.random.nextFloat() * 0.16F,
                    0.16F + this.random.nextFloat() * 0.08F,
                    0.82F + this.random.nextFloat() * 0.16F);
        }

        @Override
        protected int getLightCoords(float partialTick) {
            // Seams always render at full brightness, whatever the world light.
            return AMBIENT_LIGHT;
        }

        @Override
        protected Layer getLayer() {
            return Layer.TRANSLUCENT;
        }

        @Override
        public void tick() {
            this.xo = this.x;
            this.yo = this.y;
            this.zo = this.z;
            if (this.age++ >= this.lifetime) {
                this.remove();
                return;
            }
            this.move(this.xd, this.yd, this.zd);
            // Horizontal speed decays by 6 percent per tick, so a seam settles close to where it
            // spawned.
            this.xd *= 0.94D;
            this.zd *= 0.94D;

            float life = Mth.clamp((float)this.age / (float)this.lifetime, 0.0F, 1.0F);
            // Fades in over the first 18 percent of life and out over the last 45 percent. With
            // lifetime 100 at age 80, life is 0.8, so fadeOut is 1 - 0.25/0.45 ≈ 0.44.
            float fadeIn = Mth.clamp(life / 0.18F, 0.0F, 1.0F);
            float fadeOut = 1.0F - Mth.clamp((life - 0.55F) / 0.45F, 0.0F, 1.0F);
            this.setAlpha(startAlpha * fadeIn * fadeOut);
        }
    }
}
