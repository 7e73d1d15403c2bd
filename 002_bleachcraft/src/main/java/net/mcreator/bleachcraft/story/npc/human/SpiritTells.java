/*
 * Pure geometry for drawing an NPC's tells, with static methods and no shared state. shape
 * projects a tell's shape kind and its sizes a and b onto a world-space TelegraphShape, anchored
 * at either the caster position or the aimed point. pitch gives the tilt for target-point tells so
 * they lean toward the viewer's eye. leadPoint places a point ahead of a partner but stops it
 * short of walls. yawFrom turns a flat direction into Minecraft yaw.
 */
package net.mcreator.bleachcraft.story.npc.human;

import net.mcreator.bleachcraft.combat.telegraph.TelegraphShape;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 征兆描画の純幾何。tell の形をワールド座標の {@link TelegraphShape} へ射影する。
 */
public final class SpiritTells {

	private SpiritTells() {
	}

	public static TelegraphShape shape(ShinigamiKit.Tell tell, Vec3 self, Vec3 at, float yaw) {
		return switch (tell.shape()) {
			case CIRCLE_SELF -> TelegraphShape.circle(self, tell.a());
			case RING_SELF -> TelegraphShape.ring(self, tell.a(), tell.b());
			case CIRCLE_TARGET -> TelegraphShape.circle(at, tell.a());
			// The LANE case passes self, a, 0 and b. This case anchors at the target instead and
			// passes a, -a and a*2, so the only size that matters is a.
			case SQUARE_TARGET -> TelegraphShape.lane(at, yaw, tell.a(), -tell.a(), tell.a() * 2);
			case LANE -> TelegraphShape.lane(self, yaw, tell.a(), 0, tell.b());
			case CONE -> TelegraphShape.cone(self, yaw, tell.a(), tell.b());
		};
	}

	/** 落下点狙いの tell を目線から来る方向へ寝かせる角。それ以外は 0 */
	public static float pitch(ShinigamiKit.Tell tell, Vec3 eye, Vec3 at) {
		if (tell.shape() != ShinigamiKit.Tell.Shape.CIRCLE_TARGET && tell.shape() != ShinigamiKit.Tell.Shape.SQUARE_TARGET) return 0;
		// The angle is the negated atan2 of the height difference over the horizontal distance, in
		// degrees. The horizontal distance is floored at 0.5 so a point almost straight below
		// stays finite. For an eye 3 above and 4 away, atan2(-3, 4) is -36.87, which gives 36.87.
		// At 0 horizontal distance, atan2(-3, 0.5) gives 80.5.
		return (float) Math.toDegrees(-Math.atan2(at.y - eye.y, Math.max(0.5, Math.hypot(at.x - eye.x, at.z - eye.z))));
	}

	/** 相手の前方の射影点。壁に当たれば手前で止め、余地が無ければ相手の足元に留まる */
	public static Vec3 leadPoint(ServerLevel level, LivingEntity partner, Vec3 offset) {
		Vec3 at = partner.position();
		// A near-zero offset returns the feet position without casting a ray.
		if (offset.lengthSqr() < 1.0E-6) return at;
		// The ray starts 0.9 above the feet and ignores fluids.
		Vec3 from = at.add(0, 0.9, 0);
		BlockHitResult hit = level.clip(new ClipContext(from, from.add(offset), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, partner));
		if (hit.getType() == HitResult.Type.MISS) return at.add(offset);
		// 当たった所の手前に留める
		double along = hit.getLocation().distanceTo(from) - 0.5;
		return along <= 0 ? at : at.add(offset.normalize().scale(Math.min(along, offset.length())));
	}

	/** 2点間の XZ の向きを MC の yaw（+Z が 0）で返す */
	public static float yawFrom(Vec3 from, Vec3 to) {
		// atan2(dz, dx) measures from +X, and subtracting 90 moves zero onto +Z. A target straight
		// along +Z gives 90 - 90 = 0. One along +X gives -90.
		return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * 180 / Math.PI - 90);
	}
}
