package net.mcreator.bleachcraft.hollowform;

import com.google.common.collect.MapMaker;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.event.entity.EntityEvent;

/**
 * Overrides a player's eye height while a hollow form is on, lowering it when
 * crouching and ducking it under low ceilings.
 *
 * <p>Every change to the stored height triggers a resize, so heights are only
 * written when they actually change.</p>
 */
public final class HollowFormEyes {
	// Current override per player; weak keys so players that are gone are dropped.
	private static final Map<Player, Float> EYES = new MapMaker().weakKeys().makeMap();

	/** Space kept between the eyes and a ceiling. */
	private static final double CEILING_GAP = 0.25;
	/** Largest drop crouching applies, per unit of scale. */
	private static final float CROUCH_DROP = 0.35F;
	/** Lowest crouched eye height, per unit of scale. */
	static final float CROUCH_FLOOR = 0.15F;

	private HollowFormEyes() {}

	public static void tick(Player player) {
		float target = target(player);
		Float current = EYES.get(player);

		if (Float.isNaN(target)) {
			if (current != null) {
				EYES.remove(player);
				// Resizes so vanilla's eye height returns once the override ends.
				player.refreshDimensions();
			}
			return;
		}

		// Small drift is ignored, since each write forces a resize.
		if (current == null || Math.abs(current - target) > 0.001F) {
			EYES.put(player, target);
			player.refreshDimensions();
		}
	}

	public static void onSize(EntityEvent.Size event) {
		if (!(event.getEntity() instanceof Player player)) return;

		Pose pose = event.getPose();
		// Other poses such as swimming or sleeping keep vanilla dimensions.
		if (pose != Pose.STANDING && pose != Pose.CROUCHING) return;

		Float eye = EYES.get(player);
		if (eye == null) return;

		// Dimensions are immutable — withEyeHeight mints a new one.
		EntityDimensions current = event.getNewSize();
		event.setNewSize(current.withEyeHeight(eye));
	}

	/**
	 * The eye height to force for this player, or NaN when no override applies and
	 * vanilla keeps the height.
	 */
	static float target(Player player) {
		if (player.isSpectator()) return Float.NaN;

		Pose pose = player.getPose();
		// Only standing and crouching are overridden.
		if (pose != Pose.STANDING && pose != Pose.CROUCHING) return Float.NaN;

		HollowForm form = HollowForms.resolve(player);
		if (form == null) return Float.NaN;

		float eye = HollowFormView.eyeHeight(form);
		if (pose == Pose.CROUCHING) eye = crouched(eye, player.getScale());

		float height = player.getBbHeight();
		// Eyes well inside the hitbox need no ceiling check.
		if (eye <= height - 0.1F) return eye;

		// Look for a ceiling between the top of the hitbox and just above the eyes.
		double half = player.getBbWidth() * 0.5;
		AABB headroom = new AABB(
				player.getX() - half, player.getY() + height,
				player.getZ() - half, player.getX() + half,
				player.getY() + eye + CEILING_GAP + 0.05,
				player.getZ() + half);

		double ceiling = Double.POSITIVE_INFINITY;
		for (VoxelShape shape : player.level().getBlockCollisions(player, headroom)) {
			if (!shape.isEmpty()) ceiling = Math.min(ceiling, shape.min(Direction.Axis.Y));
		}

		// Nothing overhead: keep the full eye height.
		if (ceiling == Double.POSITIVE_INFINITY) return eye;

		// Example: ceiling 2.0 above the feet gives ducked 1.75.
		float ducked = (float) (ceiling - player.getY() - CEILING_GAP);
		// Duck under the ceiling, but never below the hitbox top minus 0.18,
		// and never above the unducked eye.
		return Math.max(Math.min(eye, ducked), Math.min(eye, height - 0.18F));
	}

	/**
	 * The crouched eye height: the eye drops by the smaller of the scaled
	 * {@link #CROUCH_DROP} and about a fifth of the eye height, but not below the
	 * scaled {@link #CROUCH_FLOOR} (unless the eye was already lower).
	 */
	static float crouched(float eye, float scale) {
		float drop = Math.min(CROUCH_DROP * scale, eye * 0.21604937F);
		// Example: eye 1.62 at scale 1 drops by min(0.35, 0.35), giving 1.27; eye 0.1 stays 0.1
		// because the floor is capped at the eye.
		return Math.max(eye - drop, Math.min(eye, CROUCH_FLOOR * scale));
	}

	public static void forget(Player player) {
		EYES.remove(player);
	}
}
