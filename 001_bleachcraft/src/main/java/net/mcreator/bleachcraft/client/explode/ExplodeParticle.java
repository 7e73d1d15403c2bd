package net.mcreator.bleachcraft.client.explode;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.world.phys.Vec3;

/** One Explode particle: a spritesheet quad that moves along its own velocity, optionally
 * stays hidden for a start delay, and steps through its sheet as it ages.
 *
 * <ul>
 *   <li>{@link Kind#CLOUD} — 8-frame sheet, two ticks per frame, holding the last frame.</li>
 *   <li>{@link Kind#SPARKLE} — 4-frame looping sheet with a drag-decayed drift and a slight
 *       downward settle.</li>
 *   <li>{@link Kind#MOTE}, {@link Kind#SHARD} — 8-frame sheet spread over the lifetime.</li>
 * </ul>
 *
 * Color is the rgb given at creation; light is always full bright. */
final class ExplodeParticle extends SingleQuadParticle {
    enum Kind { CLOUD, SPARKLE, MOTE, SHARD }

    private static final int LIGHT = 0xF000F0;
    private static SpriteSet cloudSprites, sparkleSprites, moteSprites, shardSprites;

    /** Captures the four sprite sets. The providers return null: these particles are only
     * created through {@link #create}. */
    static void register(net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent event) {
        // These providers return null, so spawning these particle types through the normal
        // particle path produces nothing. Only create() builds them.
        event.registerSpriteSet(net.mcreator.bleachcraft.particle.BleachParticleTypes.EXPLODE_EXPLOSION,
                set -> { cloudSprites = set; return (t, level, x, y, z, dx, dy, dz, rnd) -> null; });
        event.registerSpriteSet(net.mcreator.bleachcraft.particle.BleachParticleTypes.EXPLODE_SPARKLE,
                set -> { sparkleSprites = set; return (t, level, x, y, z, dx, dy, dz, rnd) -> null; });
        event.registerSpriteSet(net.mcreator.bleachcraft.particle.BleachParticleTypes.EXPLODE_MOTE,
                set -> { moteSprites = set; return (t, level, x, y, z, dx, dy, dz, rnd) -> null; });
        event.registerSpriteSet(net.mcreator.bleachcraft.particle.BleachParticleTypes.ZANGETSU_SHARD,
                set -> { shardSprites = set; return (t, level, x, y, z, dx, dy, dz, rnd) -> null; });
    }

    /** The registered sprite set for {@code kind}, or null before registration. */
    static SpriteSet sprites(Kind kind) {
        return switch (kind) {
            case CLOUD -> cloudSprites;
            case SPARKLE -> sparkleSprites;
            case MOTE -> moteSprites;
            case SHARD -> shardSprites;
        };
    }

    /** {@code delay} is a start lag in ticks (hidden until then); {@code frameOffset} shifts
     * the sheet frame of the lifetime-spread kinds. Returns null while the sprite set is
     * not registered. */
    static ExplodeParticle create(ClientLevel level, Kind kind, Vec3 at, Vec3 velocity, double width,
                    int life, int delay, float frameOffset, boolean mirror, int rgb) {
        // This switch repeats sprites(kind). A new Kind must be added to both.
        SpriteSet sprites = switch (kind) {
            case CLOUD -> cloudSprites;
            case SPARKLE -> sparkleSprites;
            case MOTE -> moteSprites;
            case SHARD -> shardSprites;
        };
        if (sprites == null) {
            // No sprite set registered yet: nothing to draw with.
            return null;
        }
        return new ExplodeParticle(level, kind, sprites, at, velocity, width, life, delay, frameOffset, mirror, rgb);
    }

    private final Kind kind;
    private final SpriteSet sprites;
    private final Vec3 origin;
    private final Vec3 velocity;
    private final int delay;
    private final float frameOffset;
    private final boolean mirror;
    private int clock;

    private ExplodeParticle(ClientLevel level, Kind kind, SpriteSet sprites, Vec3 at, Vec3 velocity, double width,
                    int life, int delay, float frameOffset, boolean mirror, int rgb) {
        super(level, at.x, at.y, at.z, sprites.first());
        this.kind = kind;
        this.sprites = sprites;
        this.origin = at;
        this.velocity = velocity;
        this.delay = Math.max(0, delay);
        this.frameOffset = frameOffset;
        this.mirror = mirror;
        // lifetime counts from spawn, so life=16 with delay=1 removes the particle at clock 17,
        // after 16 visible ticks.
        this.lifetime = life + this.delay;   // the delay counts against the particle's life
        // quadSize is a half extent, so the given width is the full quad width.
        this.quadSize = (float) (width / 2.0);
        this.hasPhysics = false;             // position is computed in refresh()
        this.gravity = 0.0F;
        this.xd = 0.0;
        this.yd = 0.0;
        this.zd = 0.0;
        setColor(((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F);
        // Calling refresh() here sets the first sprite, position and alpha before the first tick.
        // A delayed particle starts hidden.
        refresh();
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    @Override
    protected int getLightCoords(float a) {
        return LIGHT;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // clock starts at 0 and is incremented before refresh, so age 0 is only seen from the
        // constructor when there is no delay, or at tick clock == delay.
        if (++this.clock >= this.lifetime) {
            this.remove();
            return;
        }
        refresh();
    }

    private void refresh() {
        int age = clock - delay;             // sheet progress starts at birth, not spawn
        if (age < 0) {
            this.setAlpha(0.0F);             // born later: hidden until the start-lag passes
            return;
        }
        int lifeAfterBirth = lifetime - delay;
        Vec3 p;
        switch (kind) {
            case CLOUD -> {
                p = origin.add(velocity.scale(age));
                // Two ticks per frame, holding the last of sheet frames 0..7.
                int frame = Math.min(7, age / 2);
                // With the last frame held: ages 0–1 show frame 0, and age 14 and later show frame
                // 7.
                setSprite(this.sprites.get(frame, 7));
            }
            case SPARKLE -> {
                // Velocity-decayed drift: position = origin + v0 * (1-drag^t)/k, the closed sum.
                double t = age;
                double drag = 0.86;
                // This is the closed form of summing v·drag^i. As t grows it approaches v/0.14,
                // about 7.1 times the initial velocity. The settle is 0.004·t², so it drops 0.256
                // blocks at t=8.
                p = origin.add(velocity.scale((1.0 - Math.pow(drag, t)) / 0.14))
                                .add(0.0, -0.004 * t * t, 0.0);          // a slight downward settle
                // Two ticks per frame, looping the 4-frame sheet.
                int frame = (age / 2) % 4;
                setSprite(this.sprites.get(frame, 3));
            }
            // MOTE and SHARD spread their 8-frame sheet over the lifetime.
            default -> {
                p = origin.add(velocity.scale(age));
                // lifeAfterBirth is clamped to at least 1 to avoid dividing by zero. For example,
                // with life 16 and age 6 the frame is floor(3 + frameOffset). A negative
                // frameOffset can produce a negative frame.
                int frame = Math.min(7, (int) Math.floor(age / (double) Math.max(1, lifeAfterBirth) * 8.0 + frameOffset));
                this.setSprite(this.sprites.get(frame, 7));
            }
        }
        // Born this tick: sync the trailing position so the particle doesn't interpolate
        // in from the spawn origin on its first rendered frame.
        if (age == 0) {
            this.xo = p.x;
            this.yo = p.y;
            this.zo = p.z;
        }
        this.setPos(p.x, p.y, p.z);
        this.setAlpha(1.0F);
    }

    // Mirrored particles swap their U range so repeated sheets don't tile visibly.
    @Override
    protected float getU0() {
        // Swapping U0 and U1 flips the quad horizontally without needing a second texture.
        return this.mirror ? this.sprite.getU1() : this.sprite.getU0();
    }

    @Override
    protected float getU1() {
        return this.mirror ? this.sprite.getU0() : this.sprite.getU1();
    }
}
