/*
 * Records where a defender's guard weapon blade was last drawn and uses that point to place parry
 * spark bursts. A render-state modifier copies each living entity's id into its render state so
 * that capture can find the owner of a rendered weapon; capture maps the blade centre through the
 * current pose into world space and stores it as an offset from the owner, together with the
 * weapon and the game tick. emit resolves the cue's anchor entity and uses a contact that is at
 * most two ticks old and was made with the same weapon. Otherwise, for players only, it samples
 * the guard animation pose, then passes the point to ParrySparksClient. All contacts are dropped
 * when the client level changes or on logout.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.client.WeaponGuardClient;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponPose;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponShape;
import net.mcreator.bleachcraft.network.WorldEffekseerCueS2CPayload;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Places parry sparks on the defender's blade. The blade centre is captured
 * where the guard weapon was last rendered and stored relative to the entity;
 * without a fresh capture, players fall back to a sampled guard pose.
 */
public final class ParrySparkContactClient {
	/**
	 * Render-state slot holding the entity id, the only way capture can find the owner of a render
	 * state that is not an AvatarRenderState.
	 */
	private static final ContextKey<Integer> ENTITY_ID = new ContextKey<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "parry_blade_entity"));
	/**
	 * Weak keys let entries for entities that are no longer referenced disappear without explicit
	 * removal; each entity keeps one contact, and a newer capture replaces the old one.
	 */
	private static final Map<LivingEntity, Contact> CONTACTS =
			new WeakHashMap<>();
	/**
	 * Level the stored contacts belong to; ensureLevel empties the map whenever it differs.
	 */
	private static ClientLevel currentLevel;

	private ParrySparkContactClient() {}

	public static void register(IEventBus modBus) {
		modBus.addListener(ParrySparkContactClient::registerRenderStates);
		// Passing null clears the map on logout, so no contact carries over into the next world.
		NeoForge.EVENT_BUS.addListener(
				(ClientPlayerNetworkEvent.LoggingOut event) -> ensureLevel(null));
	}

	private static void registerRenderStates(
			RegisterRenderStateModifiersEvent event) {
		Class renderer = LivingEntityRenderer.class;
		// Runs for every living entity render state, so non-avatar states also carry the id that
		// capture reads back.
		BiConsumer<LivingEntity, LivingEntityRenderState> modifier =
				(entity, state) -> state.setRenderData(ENTITY_ID,
						Integer.valueOf(entity.getId()));
		event.registerEntityModifier(renderer, modifier);
	}

	public static void capture(ArmedEntityRenderState state, ItemStack item,
			HumanoidArm arm, PoseStack pose) {
		Minecraft minecraft = Minecraft.getInstance();
		// Only the main arm holding a guard weapon on a visible entity is recorded, and nothing is
		// recorded while a screen is open.
		if (minecraft.level == null || minecraft.gui.screen() != null
				|| state.isInvisible || arm != state.mainArm
				|| !WeaponGuardService.isGuardWeapon(item)) {
			return;
		}
		if (state instanceof AvatarRenderState avatar
				&& HumanoidPlayerRenderer.isPreview(avatar)) {
			return;
		}
		ensureLevel(minecraft.level);

		Integer entityId = state instanceof AvatarRenderState avatar
				? Integer.valueOf(avatar.id)
				: state.getRenderData(ENTITY_ID);
		if (entityId == null
				|| !(minecraft.level.getEntity(entityId)
						instanceof LivingEntity owner)) {
			return;
		}
		Vec3 local = MeleeWeaponShape.bladeCenter(
				item, arm == HumanoidArm.LEFT);
		if (local == null) {
			return;
		}
		Camera camera = minecraft.gameRenderer.mainCamera();
		if (!camera.isInitialized()) {
			return;
		}
		Vector3f transformed = pose.last().pose().transformPosition(
				(float) local.x, (float) local.y, (float) local.z,
				new Vector3f());
		Vec3 point = camera.position()
				.add(transformed.x, transformed.y, transformed.z);
		if (!point.isFinite() || point.distanceToSqr(owner.position()) > 64.0) {
			return;
		}
		// Stored relative to the owner's position at this frame's partial tick, so emit can
		// reattach it to the owner's current position; the item is copied for the later
		// same-weapon check.
		Vec3 relative = point.subtract(owner.getPosition(state.partialTick));
		CONTACTS.put(owner, new Contact(
				relative, item.copy(), minecraft.level.getGameTime()));
	}

	public static void emit(ClientLevel level, WorldEffekseerCueS2CPayload cue) {
		ensureLevel(level);
		Vec3 origin = cue.position();
		if (level.getEntity(cue.anchorEntityId()) instanceof LivingEntity owner) {
			ItemStack weapon = displayedWeapon(owner);
			Contact current = CONTACTS.get(owner);
			long now = level.getGameTime();
			// A contact counts only for the same item and components and only within two ticks,
			// for example a capture at tick 100 serves emits at ticks 100 to 102.
			if (current != null && now >= current.tick
					&& now - current.tick <= 2L
					&& ItemStack.isSameItemSameComponents(
							weapon, current.weapon)) {
				origin = owner.position().add(current.relative);
			} else if (owner instanceof Player
					&& WeaponGuardService.isGuardWeapon(weapon)) {
				Vec3 local = MeleeWeaponShape.bladeCenter(
						weapon, owner.getMainArm() == HumanoidArm.LEFT);
				if (local != null) {
					WeaponGuardClient.Action action =
							WeaponGuardClient.action(owner.getUUID());
					String clip = action == null
							? "katana_block_idle" : action.name();
					// Elapsed action time in seconds at 20 ticks each, never negative; an action
					// started 30 ticks ago samples the clip at 1.5 s, and with no action the idle
					// block clip is sampled at 0.
					double seconds = action == null ? 0.0
							: Math.max(0L, now - action.startGameTime())
									/ 20.0;
					// Rebuilds the blade in world space: translate to the entity, turn by the
					// negated body yaw, then apply the sampled weapon pose with the left-arm flag
					// and pitch.
					Matrix4d transform = new Matrix4d()
							.translate(owner.getX(), owner.getY(), owner.getZ())
							.rotateY(-Math.toRadians(owner.yBodyRot))
							.mul(MeleeWeaponPose.sample(clip, seconds,
									owner.getMainArm() == HumanoidArm.LEFT,
									true, owner.getXRot()));
					Vector3d point = transform.transformPosition(
							local.x, local.y, local.z, new Vector3d());
					origin = new Vec3(point.x, point.y, point.z);
				}
			}
		}
		// Without a usable anchor or blade point, the cue's own position is used; the rotation is
		// converted to degrees and the scale is clamped to 0.1 to 3.
		if (origin.isFinite()) {
			ParrySparksClient.emit(level, origin,
					(float) Math.toDegrees(cue.rotation().y),
					Math.clamp(cue.scaleX(), 0.1F, 3.0F));
		}
	}

	/**
	 * For a player whose weapon slot is drawn, the non-empty slot weapon takes the place of the
	 * main-hand item in the same-weapon check and the guard-weapon check.
	 */
	private static ItemStack displayedWeapon(LivingEntity owner) {
		if (owner instanceof Player
				&& WeaponSlotClientState.isDrawn(owner.getId())) {
			ItemStack virtual = WeaponSlotClientState.getWeapon(owner.getId());
			if (!virtual.isEmpty()) {
				return virtual;
			}
		}
		return owner.getMainHandItem();
	}

	private static void ensureLevel(ClientLevel level) {
		if (currentLevel != level) {
			CONTACTS.clear();
			currentLevel = level;
		}
	}

	private record Contact(Vec3 relative, ItemStack weapon, long tick) {}
}
