/*
 * Draws one blood drop as a quad particle whose drop coordinates are offsets from a fixed origin.
 * Each tick it finds the floor with a downward block ray and hands the drop to
 * SenbonzakuraBloodMotion.step, then moves itself to origin plus the drop offset and refreshes
 * size, sprite and orientation from the drop's state. A false return from step removes the
 * particle.
 */
package net.mcreator.bleachcraft.client.vfx;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Quaternionf;

/**
 * Senbonzakura blood drop/splatter particle driven by {@link SenbonzakuraBloodMotion}.
 * Airborne drops face the camera, rolled toward their heading; landed drops lie
 * flat on the floor at their splat angle, drawn from both sides.
 */
public final class SenbonzakuraBloodParticle extends SingleQuadParticle {
    /** How far below a drop to look for floor. */
    private static final double LOOK_DOWN = 6.0;

    private final SpriteSet sprites;
    private final SenbonzakuraBloodMotion.Drop drop;
    private final Vec3 origin;
    private int tick;
    private boolean flat;
    private float angle;
    private Vec3 heading = new Vec3(0, -1, 0);
    private Vec3 oHeading = heading;

    SenbonzakuraBloodParticle(ClientLevel level, SpriteSet sprites, Vec3 origin,
                              SenbonzakuraBloodMotion.Drop drop) {
        super(level, origin.x + drop.x(), origin.y + drop.y(), origin.z + drop.z(), sprites.first());
        this.sprites = sprites;
        this.drop = drop;
        this.origin = origin;
        // The counter starts at the drop's born tick, so step measures airborne and splat ages on
        // the same clock the drop was created with.
        this.tick = drop.born();
        // Vanilla physics and gravity are switched off because SenbonzakuraBloodMotion does all
        // the moving and setPos only places the result.
        this.hasPhysics = false;
        this.gravity = 0;
        this.lifetime = 200;
        // Previous position equals current, so the first frame has nothing to interpolate from.
        this.xo = x;
        this.yo = y;
        this.zo = z;
        refresh();
    }

    @Override
    protected Layer getLayer() {
        return Layer.OPAQUE;
    }

    @Override
    public void tick() {
        // These are saved before stepping so extract can blend the old and new position and
        // heading by partialTick.
        xo = x;
        yo = y;
        zo = z;
        oHeading = heading;
        tick++;
        // The floor is sampled before the step, from the drop's current position. Step returns
        // false once a splat outlives splatLife or an airborne drop passes MAX_FALL.
        if (!SenbonzakuraBloodMotion.step(drop, tick, ground())) {
            remove();
            return;
        }
        setPos(origin.x + drop.x(), origin.y + drop.y(), origin.z + drop.z());
        // After landing, the previous position is copied so the splat appears on the floor at once
        // instead of sliding through the landing tick.
        if (drop.landed()) {
            xo = x;
            yo = y;
            zo = z;
        } else {
            // Airborne drops face along their velocity.
            double vx = drop.vx, vy = drop.vy, vz = drop.vz;
            double l = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // Near-zero velocity keeps the last heading, which avoids a division by zero.
            if (l > 1e-6) heading = new Vec3(vx / l, vy / l, vz / l);
        }
        refresh();
    }

    /** Floor height (relative to origin): airborne → ray down LOOK_DOWN blocks; landed → where it landed. */
    private double ground() {
        // A landed drop's y is already the floor height.
        if (drop.landed()) return drop.y();
        Vec3 at = new Vec3(origin.x + drop.x(), origin.y + drop.y(), origin.z + drop.z());
        BlockHitResult hit = level.clip(new ClipContext(at, at.add(0, -LOOK_DOWN, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY,
                CollisionContext.empty()));
        // Example: with origin y 64 and a hit at 63.0 the floor is -1. A miss gives -1000, so the
        // drop keeps falling until MAX_FALL removes it.
        return hit.getType() == HitResult.Type.BLOCK ? hit.getLocation().y - origin.y : -1000.0;
    }

    private void refresh() {
        flat = drop.landed();
        angle = (float) drop.splatAngle();
        quadSize = (float) SenbonzakuraBloodMotion.size(drop);
        // With 13 frames, passing the frame index against a maximum of SPRITES-1 selects exactly
        // that frame.
        setSprite(sprites.get(SenbonzakuraBloodMotion.sprite(drop, tick), SenbonzakuraBloodMotion.SPRITES - 1));
    }

    @Override
    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        if (flat) {
            // Lay flat at this splat's angle, both faces.
            Quaternionf up = (new Quaternionf()).rotateY(angle).rotateX(-1.5707964F);
            this.extractRotatedQuad(state, camera, up, partialTick);
            Quaternionf down = (new Quaternionf(up)).rotateX(3.1415927F);
            this.extractRotatedQuad(state, camera, down, partialTick);
        } else {
            // Camera-facing, rolled toward the interpolated heading.
            Quaternionf rotation = new Quaternionf(camera.rotation());
            rotation.rotateZ(SenbonzakuraPetalParticle.roll(rotation, oHeading.lerp(heading, partialTick)));
            this.extractRotatedQuad(state, camera, rotation, partialTick);
        }
    }

    @Override
    protected float getU0() {
        return sprite.getU0();
    }

    @Override
    protected float getU1() {
        return sprite.getU1();
    }

    @Override
    public void setPos(double x, double y, double z) {
        // Landed drops sit slightly above the floor.
        super.setPos(x, drop != null && drop.landed() ? y + 0.01 : y, z);
    }
}
