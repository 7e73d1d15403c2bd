package net.mcreator.bleachcraft.client.vfx;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Remembers where the Los Lobos gun's muzzle was last drawn in each hand, so effects can
 * start from it.
 *
 * The pose handed to {@link #observeGun} is in view space; the muzzle is stored as an offset
 * from the holder's feet together with the time it was drawn.
 */
public final class LosLobosMuzzles {
	private LosLobosMuzzles() {}

	/** The muzzle, in the gun model's own units. */
	static final Vector3f MUZZLE = new Vector3f(-0.9953125f, 0.6f, 0.0546875f);

	/** How many ticks a drawn muzzle stays usable. */
	static final double FRESH = 1.5;

	/** Accepted range for the scale of a gun drawn in a hand; anything else is ignored. */
	private static final double MIN_UNIT = 0.18;
	private static final double MAX_UNIT = 0.50;
	/** Farthest a muzzle may be from the chest of a holder 1.8 blocks tall. */
	private static final double REACH = 2.6;

	private record Hand(int entityId, int side) {}

	private record Drawn(Vec3 offset, double time) {}

	/**
	 * The active hand is per thread, so a render thread's begin/end pair never sees another
	 * thread's hand.
	 */
	private static final ThreadLocal<Hand> HAND = new ThreadLocal<>();
	/**
	 * Keyed by entity id; slot 0 is the right hand, slot 1 the left.
	 */
	private static final Map<Integer, Drawn[]> DRAWN = new HashMap<>();

	/** Called where the hand is drawn, before the arm model goes in. */
	public static void beginHand(int entityId, HumanoidArm arm, ItemStack stack) {
		// Cleared first so a non-gun item never leaves the previous hand active.
		HAND.remove();
		if (stack == null || stack.isEmpty() || !stack.is(BleachItems.RESURRECCION_LOS_LOBOS_GUN.get()))
			return;
		HAND.set(new Hand(entityId, arm == HumanoidArm.RIGHT ? 0 : 1));
	}

	public static void endHand() {
		HAND.remove();
	}

	/**
	 * Records the muzzle of the gun drawn with this pose, if a hand is active, the pose has a
	 * plausible hand scale and the muzzle lies within reach of the holder.
	 */
	public static void observeGun(Matrix4f pose) {
		Hand h = HAND.get();
		Minecraft mc = Minecraft.getInstance();
		if (h == null || pose == null || mc.level == null) return;

		// Length of the model x axis after the pose gives the drawn scale; first-person and GUI
		// draws fall outside the accepted range and are skipped.
		double unit = pose.transformDirection(new Vector3f(1, 0, 0)).length();
		if (unit < MIN_UNIT || unit > MAX_UNIT) return;

		Entity holder = mc.level.getEntity(h.entityId());
		if (holder == null) return;

		float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		Vector3f v = pose.transformPosition(new Vector3f(MUZZLE));
		// The pose is relative to the camera, so adding the camera position gives the world
		// position.
		Vec3 at = mc.gameRenderer.mainCamera().position().add(v.x(), v.y(), v.z());

		// reach grows with the holder's height, never below the base value
		Vec3 feet = holder.getPosition(pt);
		Vec3 chest = feet.add(0.0, holder.getBbHeight() * 0.6, 0.0);
		// A holder 3.6 blocks tall gets 2.6 * 2 = 5.2 blocks; shorter holders keep 2.6.
		double reach = REACH * Math.max(1.0, holder.getBbHeight() / 1.8);
		if (at.distanceToSqr(chest) > reach * reach) return;

		// Stored relative to the feet so the muzzle follows the holder between draws.
		DRAWN.computeIfAbsent(h.entityId(), k -> new Drawn[2])[h.side()]
				= new Drawn(at.subtract(feet), mc.level.getGameTime() + pt);
	}

	/**
	 * Where a muzzle is, if any hand drew one on it fresh enough to still be there.
	 * side is "left" or anything else for the right hand.
	 */
	public static Vec3 at(Entity holder, String side, double now, float pt) {
		if (holder == null) return null;
		Drawn[] d = DRAWN.get(holder.getId());
		Drawn hand = d == null ? null : d["left".equals(side) ? 1 : 0];
		// symmetric, so a time far ahead of now (the clock jumped back) also counts as stale
		if (hand == null || now - hand.time() > FRESH || hand.time() - now > FRESH) return null;
		return holder.getPosition(pt).add(hand.offset());
	}

	public static void clear() {
		DRAWN.clear();
	}

	/** Drops holders with no muzzle drawn in the last 40 ticks. */
	public static void prune(double now) {
		DRAWN.values().removeIf(both -> {
			// A holder is kept while either hand drew within 40 ticks.
			for (Drawn d : both) if (d != null && now - d.time() < 40.0) return false;
			return true;
		});
	}
}
