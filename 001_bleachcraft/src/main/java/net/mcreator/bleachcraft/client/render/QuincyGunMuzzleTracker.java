/*
 * Records where the local player's held Quincy gun muzzle was last drawn, one position per hand,
 * so client effects can start from it. createRenderContext filters a render call down to the local
 * player's own held gun, seen in a first- or third-person hand view, and returns null for anything
 * else. recordHitboxBone then takes the first plausible candidate position and stores it with the
 * current game tick in static slots shared by all callers. The getters hand a position back only
 * while it is at most six ticks old, and clear empties both slots.
 */
package net.mcreator.bleachcraft.client.render;

import com.geckolib.constant.dataticket.DataTicket;

import net.mcreator.bleachcraft.combat.QuincyRangedWeaponProfiles;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Captures client-only muzzle locations for Quincy gun effects while a GeckoLib
 * item hitbox bone is being evaluated.
 */
public final class QuincyGunMuzzleTracker {
	/**
	 * Key under which a RenderContext travels with GeckoLib render data between context creation
	 * and the hitbox callback.
	 */
	public static final DataTicket<RenderContext> RENDER_CONTEXT = DataTicket.create(
			"bleachcraft_quincy_gun_render_context", RenderContext.class);

	/**
	 * Example: a muzzle recorded at tick 100 is returned for reads at ticks 100 through 106 and is
	 * null from tick 107 on.
	 */
	private static final int MAX_STALE_TICKS = 6;
	/**
	 * A radius in blocks around the player's eyes; isValidMuzzle compares it squared, against
	 * distanceToSqr.
	 */
	private static final double MAX_CLIENT_MUZZLE_DISTANCE = 9.0D;
	private static final double MAX_CLIENT_MUZZLE_Y_DELTA = 4.5D;

	/**
	 * Last accepted muzzle for each hand; a tick of Long.MIN_VALUE means nothing has been recorded
	 * for that hand.
	 */
	private static Vec3 worldLeftMuzzle;
	private static Vec3 worldRightMuzzle;
	private static long worldLeftTick = Long.MIN_VALUE;
	private static long worldRightTick = Long.MIN_VALUE;

	private QuincyGunMuzzleTracker() {
	}

	public static RenderContext createRenderContext(ItemStack stack, ItemDisplayContext transformType,
			ItemOwner itemOwner) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.player == null || minecraft.level == null)
			return null;
		if (stack == null || stack.isEmpty() || !QuincyRangedWeaponProfiles.isQuincyGunStack(stack))
			return null;
		if (!isHandPerspective(transformType))
			return null;

		LocalPlayer player = minecraft.player;
		// An owner that is a different living entity rejects the render; a null owner, or one that
		// is not a living entity, passes.
		LivingEntity owner = itemOwner == null ? null : itemOwner.asLivingEntity();
		if (owner != null && owner != player)
			return null;
		// The rendered stack must equal the main-hand or off-hand stack in both item and
		// components.
		if (!matchesLocalHeldGun(player, stack))
			return null;

		Vec3 basePosition = resolveBasePosition(minecraft, player, transformType, itemOwner);
		// The hand comes from transformType.leftHand(), and renderTick is the level's game time
		// when the context is made.
		return new RenderContext(player, transformType.leftHand(), minecraft.level.getGameTime(), basePosition);
	}

	public static void recordHitboxBone(RenderContext renderContext, Vec3 worldPosition, Vec3 modelPosition,
			Vec3 rootPosition) {
		if (renderContext == null || renderContext.player == null || renderContext.player.level() == null)
			return;
		Minecraft minecraft = Minecraft.getInstance();
		// Drops the record if the client player changed after the context was built.
		if (minecraft == null || minecraft.player != renderContext.player || minecraft.level == null)
			return;

		// Candidates are tried in order (world, then root, then model), and the first one that is
		// finite and near the eyes wins.
		Vec3 worldMuzzle = firstValidMuzzle(renderContext, worldPosition, rootPosition, modelPosition);
		if (worldMuzzle == null)
			return;

		// The stored tick is read from the level now, not from renderContext.renderTick.
		long worldTick = minecraft.level.getGameTime();
		if (renderContext.leftHand) {
			worldLeftMuzzle = worldMuzzle;
			worldLeftTick = worldTick;
		} else {
			worldRightMuzzle = worldMuzzle;
			worldRightTick = worldTick;
		}
	}

	public static Vec3 getWorldLeftMuzzle(long worldTick) {
		return isFresh(worldLeftTick, worldTick) ? worldLeftMuzzle : null;
	}

	public static Vec3 getWorldRightMuzzle(long worldTick) {
		return isFresh(worldRightTick, worldTick) ? worldRightMuzzle : null;
	}

	/**
	 * After this, both getters return null until a new bone is recorded.
	 */
	public static void clear() {
		worldLeftMuzzle = null;
		worldRightMuzzle = null;
		worldLeftTick = Long.MIN_VALUE;
		worldRightTick = Long.MIN_VALUE;
	}

	private static boolean isHandPerspective(ItemDisplayContext transformType) {
		return transformType == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
				|| transformType == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
				|| transformType == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
				|| transformType == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
	}

	private static boolean matchesLocalHeldGun(LocalPlayer player, ItemStack renderedStack) {
		return stackMatches(player.getMainHandItem(), renderedStack)
				|| stackMatches(player.getOffhandItem(), renderedStack);
	}

	private static boolean stackMatches(ItemStack heldStack, ItemStack renderedStack) {
		return heldStack != null
				&& !heldStack.isEmpty()
				&& ItemStack.isSameItemSameComponents(heldStack, renderedStack);
	}

	private static Vec3 resolveBasePosition(Minecraft minecraft, LocalPlayer player,
			ItemDisplayContext transformType, ItemOwner itemOwner) {
		// In first person an initialized camera gives the base position; otherwise the owner's
		// position is used, then the player's.
		if (transformType != null && transformType.firstPerson()
				&& minecraft.gameRenderer != null && minecraft.gameRenderer.mainCamera() != null) {
			Camera camera = minecraft.gameRenderer.mainCamera();
			if (camera.isInitialized())
				return camera.position();
		}
		if (itemOwner != null && itemOwner.position() != null)
			return itemOwner.position();
		return player.position();
	}

	private static Vec3 firstValidMuzzle(RenderContext renderContext, Vec3... candidates) {
		for (Vec3 candidate : candidates) {
			if (isValidMuzzle(renderContext, candidate))
				return candidate;
		}
		return null;
	}

	private static boolean isValidMuzzle(RenderContext renderContext, Vec3 candidate) {
		if (candidate == null || !candidate.isFinite())
			return false;

		Vec3 eyePosition = renderContext.player.getEyePosition();
		// Both limits must hold: with the eyes at y 64, a candidate at y 69 is 5 above, over the
		// 4.5 limit, so it fails even when within 9 blocks.
		return candidate.distanceToSqr(eyePosition) <= MAX_CLIENT_MUZZLE_DISTANCE * MAX_CLIENT_MUZZLE_DISTANCE
				&& Math.abs(candidate.y - eyePosition.y) <= MAX_CLIENT_MUZZLE_Y_DELTA;
	}

	private static boolean isFresh(long muzzleTick, long worldTick) {
		// The sentinel test comes first, so worldTick - Long.MIN_VALUE, which would overflow, is
		// never evaluated; a worldTick earlier than the record also counts as stale.
		return muzzleTick != Long.MIN_VALUE
				&& worldTick >= muzzleTick
				&& worldTick - muzzleTick <= MAX_STALE_TICKS;
	}

	/**
	 * An immutable snapshot that only createRenderContext can build; player is read inside the
	 * tracker and not exposed.
	 */
	public static final class RenderContext {
		private final LocalPlayer player;
		private final boolean leftHand;
		private final long renderTick;
		private final Vec3 basePosition;

		private RenderContext(LocalPlayer player, boolean leftHand, long renderTick, Vec3 basePosition) {
			this.player = player;
			this.leftHand = leftHand;
			this.renderTick = renderTick;
			this.basePosition = basePosition;
		}

		public boolean leftHand() {
			return leftHand;
		}

		public long renderTick() {
			return renderTick;
		}

		public Vec3 basePosition() {
			return basePosition;
		}
	}
}
