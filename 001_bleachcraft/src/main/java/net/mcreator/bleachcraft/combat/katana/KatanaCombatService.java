/*
 * Runs katana combat on the server. handleInput turns attack input into a per-player State, and
 * onPlayerTick then drives its timeline. Each tick it lunges the player forward, deals the single
 * hit, chains queued attacks, and drops the state once the combo window lapses. Attack starts and
 * cancels are broadcast to the player and to trackers as KatanaCombatStatePayload. Vanilla melee
 * is suppressed while a katana is usable, a sequence exists, or the current swing has not ended.
 * The static maps keyed by player UUID are cleared by the lifecycle event handlers.
 */
package net.mcreator.bleachcraft.combat.katana;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistService;
import net.mcreator.bleachcraft.daten.DatenService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.KatanaCombatStatePayload;
import net.mcreator.bleachcraft.phone.DenreishinkiService;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class KatanaCombatService {
	/**
	 * Holds a running sequence per player. Its mere presence also cancels vanilla attacks in
	 * onAttackEntity.
	 */
	private static final Map<UUID, State> STATES = new HashMap<>();
	/**
	 * Holds the game tick before which no new sequence may start and vanilla attacks stay blocked.
	 * start sets it to the start tick plus ATTACK_TICKS.
	 */
	private static final Map<UUID, Long> NEXT_ATTACK = new HashMap<>();
	/**
	 * Incremented for every payload sent, whether it starts an attack or cancels one.
	 */
	private static long sequence;

	private KatanaCombatService() {
	}

	public static void handleInput(ServerPlayer player, boolean attack) {
		if (player == null)
			return;
		// A false flag ends any running sequence and tells trackers.
		if (!attack) {
			cancel(player, true);
			return;
		}

		ItemStack weapon = KatanaWeaponPolicy.activeWeapon(player);
		if (weapon.isEmpty() || !canAttack(player)) {
			cancel(player, true);
			return;
		}

		State state = STATES.get(player.getUUID());
		// A changed slot, draw state or weapon components ends the old sequence, and a fresh one
		// is built below.
		if (state != null && !matches(player, state, weapon)) {
			cancel(player, true);
			state = null;
		}

		if (state == null) {
			// This gate applies only when creating a state, so clicks into an existing state can
			// still queue the next combo step.
			if (now(player) < NEXT_ATTACK.getOrDefault(player.getUUID(), Long.MIN_VALUE))
				return;
			// drawn is true when the main hand is empty, meaning the weapon came from the
			// draw-state manager rather than the hand.
			state = new State(weapon, player.getInventory().getSelectedSlot(), player.getMainHandItem().isEmpty());
			STATES.put(player.getUUID(), state);
		}

		// request returns true only when a new attack actually begins. A click in the second half
		// of a swing just queues one.
		if (state.timeline.request(now(player)))
			start(player, state);
	}

	public static void onAttackEntity(AttackEntityEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		// Damage from katana users comes only from hit, so the vanilla left-click attack is
		// cancelled.
		if (KatanaWeaponPolicy.isKatanaUser(player) || STATES.containsKey(player.getUUID())
				|| now(player) < NEXT_ATTACK.getOrDefault(player.getUUID(), Long.MIN_VALUE))
			event.setCanceled(true);
	}

	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;

		State state = STATES.get(player.getUUID());
		if (state == null) {
			// Once the lockout tick has passed, the stale entry is dropped.
			if (now(player) >= NEXT_ATTACK.getOrDefault(player.getUUID(), Long.MIN_VALUE))
				NEXT_ATTACK.remove(player.getUUID());
			return;
		}

		ItemStack weapon = KatanaWeaponPolicy.activeWeapon(player);
		if (weapon.isEmpty() || !matches(player, state, weapon) || !canAttack(player)) {
			cancel(player, true);
			return;
		}

		long now = now(player);
		if (state.timeline.active(now)) {
			advance(player, state.forward, state.timeline.takeAdvance(now));
			if (state.timeline.takeHit(now)) {
				hit(player, weapon, state.drawn);
				// The stored copy is refreshed because hurtEnemy may change the stack's
				// components, such as damage. Otherwise matches would fail next tick and cancel
				// the combo.
				state.weapon = weapon.copy();
			}
		} else if (state.timeline.beginQueued(now)) {
			start(player, state);
		}

		// After 40 ticks without a new start, the state is discarded. Any later attack then begins
		// again at step 1.
		if (now - state.timeline.start() > KatanaAttackTimeline.ATTACK_TICKS + KatanaAttackTimeline.COMBO_RESET_TICKS)
			STATES.remove(player.getUUID());
	}

	private static boolean canAttack(ServerPlayer player) {
		return !DenreishinkiService.isEquipped(player)
				&& !DatenService.isEquipped(player)
				&& CombatControlService.canAct(player, CombatAction.MELEE)
				&& !CombatControlService.isMovementLocked(player)
				&& !player.isUsingItem();
	}

	private static boolean matches(ServerPlayer player, State state, ItemStack weapon) {
		return state.slot == player.getInventory().getSelectedSlot()
				&& state.drawn == player.getMainHandItem().isEmpty()
				&& ItemStack.isSameItemSameComponents(state.weapon, weapon);
	}

	private static void start(ServerPlayer player, State state) {
		NEXT_ATTACK.put(player.getUUID(), state.timeline.start() + KatanaAttackTimeline.ATTACK_TICKS);
		double yaw = Math.toRadians(player.getYRot());
		// This is a horizontal unit vector from the yaw at attack start. The lunge keeps this
		// direction even if the player turns mid-swing.
		state.forward = new Vec3(-Math.sin(yaw), 0D, Math.cos(yaw));
		// The animation name runs from "katana_1" to "katana_4".
		state.action = new KatanaCombatStatePayload(player.getUUID(),
				"katana_" + state.timeline.attack(), state.timeline.start(),
				KatanaAttackTimeline.ATTACK_TICKS, ++sequence);
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state.action);
		// Pitch rises 0.04 per combo step, from 1.04 up to 1.16.
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.SWOOSH.get(), SoundSource.PLAYERS, 0.6F, 1.0F + state.timeline.attack() * 0.04F);
	}

	private static void advance(ServerPlayer player, Vec3 forward, double distance) {
		if (distance <= 0D || player.isPassenger() || CombatControlService.isMovementLocked(player))
			return;
		Vec3 step = forward.scale(distance);
		double safe = 1D;
		if (!clearStep(player, step)) {
			// Binary search for the largest fraction of the step that stays collision-free.
			double low = 0D;
			double high = 1D;
			// Twelve halvings narrow the fraction to within 1/4096. low only ever holds a fraction
			// that tested clear, or 0.
			for (int i = 0; i < 12; i++) {
				double middle = (low + high) * 0.5D;
				if (clearStep(player, step.scale(middle)))
					low = middle;
				else
					high = middle;
			}
			safe = low;
		}
		// Moves under 0.00001 blocks are skipped instead of sending a teleport.
		if (safe * distance < 0.00001D)
			return;
		// Relative.ALL treats the position as a delta and leaves rotation and velocity unchanged,
		// because the deltas are zero.
		player.connection.teleport(new PositionMoveRotation(step.scale(safe), Vec3.ZERO, 0F, 0F), Relative.ALL);
	}

	private static boolean clearStep(ServerPlayer player, Vec3 step) {
		// The tiny deflate keeps a box that merely touches a surface from counting as a collision.
		var swept = player.getBoundingBox().expandTowards(step).deflate(0.00001D);
		return player.level().getWorldBorder().isWithinBounds(swept)
				&& player.level().noCollision(player, swept);
	}

	private static void hit(ServerPlayer player, ItemStack weapon, boolean drawn) {
		ServerLevel level = player.level();
		Vec3 from = player.getEyePosition();
		Vec3 end = from.add(player.getLookAngle().scale(player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE)));
		LivingEntity victim = null;
		double closest = Double.MAX_VALUE;
		// Candidates come from the box swept along the reach ray, inflated by one block, and
		// limited to hostile targets. The nearest visible ray intersection, found with a 0.2
		// margin, becomes the victim.
		for (LivingEntity target : CombatGeometry.livingEntities(level, player,
				player.getBoundingBox().expandTowards(end.subtract(from)).inflate(1.0),
				entity -> TargetAssistService.isHostileTarget(player, entity))) {
			var intersection = CombatGeometry.clip(target, from, end, 0.2D);
			if (intersection.isEmpty() || !CombatGeometry.visible(level, player, from, intersection.get()))
				continue;
			double distance = from.distanceToSqr(intersection.get());
			if (distance < closest) {
				closest = distance;
				victim = target;
			}
		}
		if (victim == null)
			return;

		float baseDamage = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
		// A drawn weapon is not in the main hand, so the player's attribute lacks its modifiers. A
		// detached copy of the attribute gets the weapon's MAINHAND attack-damage modifiers added.
		if (drawn) {
			var effective = new AttributeInstance(Attributes.ATTACK_DAMAGE, ignored -> {
			});
			effective.replaceFrom(player.getAttribute(Attributes.ATTACK_DAMAGE));
			weapon.forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
				if (attribute.equals(Attributes.ATTACK_DAMAGE))
					effective.addOrUpdateTransientModifier(modifier);
			});
			baseDamage = (float) effective.getValue();
		}
		DamageSource source = weapon.getDamageSource(player);
		float damage = EnchantmentHelper.modifyDamage(level, weapon, victim, source,
				baseDamage + weapon.getItem().getAttackDamageBonus(victim, baseDamage, source));
		// NaN, infinite or non-positive damage deals nothing.
		if (damage <= 0F || !Float.isFinite(damage))
			return;

		// On-hit enchantments, durability and exhaustion apply only when the hurt actually landed.
		if (victim.hurtServer(level, source, damage)) {
			EnchantmentHelper.doPostAttackEffectsWithItemSource(level, victim, source, weapon);
			if (weapon.hurtEnemy(victim, player))
				weapon.postHurtEnemy(victim, player);
			player.setLastHurtMob(victim);
			player.causeFoodExhaustion(0.1F);
			// The drawn stack may have changed, such as losing durability, so its slot is re-sent.
			if (drawn)
				BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
		}
	}

	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (!(event.getEntity() instanceof ServerPlayer watcher)
				|| !(event.getTarget() instanceof ServerPlayer player))
			return;
		State state = STATES.get(player.getUUID());
		// A new watcher gets the current action only within attack plus recovery, which is 18
		// ticks from the start.
		if (state != null && state.action != null && state.timeline.retained(now(player)))
			PacketDistributor.sendToPlayer(watcher, state.action);
	}

	private static long now(ServerPlayer player) {
		return player.level().getGameTime();
	}

	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// No sync is sent here, and the lockout is dropped as well.
			cancel(player, false);
			NEXT_ATTACK.remove(player.getUUID());
		}
	}

	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		// Dimension change cancels the sequence but keeps the NEXT_ATTACK lockout.
		if (event.getEntity() instanceof ServerPlayer player) cancel(player, true);
	}

	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			cancel(player, true);
			NEXT_ATTACK.remove(player.getUUID());
		}
	}

	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) cancel(player, true);
	}

	public static void onServerStopped(ServerStoppedEvent event) {
		STATES.clear();
		NEXT_ATTACK.clear();
	}

	private static void cancel(ServerPlayer player, boolean sync) {
		State state = STATES.remove(player.getUUID());
		if (state != null && sync)
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
					new KatanaCombatStatePayload(player.getUUID(), "", now(player), 0, ++sequence));
	}

	/**
	 * Holds the per-player sequence. slot and drawn are fixed at creation, so a changed slot or
	 * draw state ends the sequence through matches. action holds the last start payload, which is
	 * replayed to new trackers.
	 */
	private static final class State {
		final KatanaAttackTimeline timeline = new KatanaAttackTimeline();
		final int slot;
		final boolean drawn;
		ItemStack weapon;
		Vec3 forward = Vec3.ZERO;
		KatanaCombatStatePayload action;

		State(ItemStack weapon, int slot, boolean drawn) {
			this.weapon = weapon.copy();
			this.slot = slot;
			this.drawn = drawn;
		}
	}
}
