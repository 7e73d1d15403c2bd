/*
 * Runs server-side melee combos for each player. handleInput turns an attack press into a swing
 * requested from the player's combo timeline and records it as an Attack. onPlayerTick then
 * advances every live Attack each tick: it applies root motion or impulses and timed sounds, and
 * resolves hits either by discrete hit frames with a cone or lance test or by sweeping posed
 * weapon boxes between ticks. All per-player data lives in the static STATES map keyed by UUID,
 * and the weapon setup captured at input is compared each tick so that any change cancels the
 * combo. Animation state goes to tracking clients as MeleeCombatStatePayload with a rising
 * sequence number, and the lifecycle handlers cancel or discard state on logout, dimension change,
 * respawn, death and server stop.
 */
package net.mcreator.bleachcraft.combat.melee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.PartyRelations;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarFiloDelCero;
import net.mcreator.bleachcraft.ability.deathdealing.LethalDosageHelper;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruMovesServer;
import net.mcreator.bleachcraft.ability.kendo.KendoPassives;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraBloodLossHelper;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraProjectileShredder;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraUtils;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuMovesServer;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.ParryService;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.AirHoldService;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.guard.GuardRules;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistService;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.daten.DatenService;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.HumanoidRigEntity;
import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.entity.hollow.NeutralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.KatanaHitFxPayload;
import net.mcreator.bleachcraft.network.MeleeCombatStatePayload;
import net.mcreator.bleachcraft.phone.DenreishinkiService;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.illager.AbstractIllager;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * Server-side melee combo sequencing and hit resolution.
 */
public final class MeleeCombatService {
	/**
	 * Identifier of a movement-speed modifier; removeSlow strips any modifier under this id at
	 * each new swing and on every cancel.
	 */
	private static final Identifier SLOW = Identifier.fromNamespaceAndPath("bleachcraft", "melee_combo_slow");
	/**
	 * Gravity modifier of -1 with ADD_MULTIPLIED_TOTAL, which multiplies the final value by zero,
	 * so gravity is cancelled while a grounded clip controls height; only updateAuthoredGravity
	 * adds or removes it.
	 */
	private static final Identifier AUTHORED_GRAVITY = Identifier.fromNamespaceAndPath("bleachcraft", "melee_authored_gravity");
	/**
	 * Per-player combo state keyed by UUID; created lazily on the first accepted input, removed on
	 * logout and respawn, and emptied on server stop.
	 */
	private static final Map<UUID, State> STATES = new HashMap<>();
	/**
	 * Shared counter pre-incremented for every payload this service sends, so each broadcast
	 * carries a larger number than any earlier one.
	 */
	private static long sequence;
	/**
	 * Extra distance in blocks for Los Lobos blades: it inflates the sweep search box in hit and
	 * stretches each blade box along its grip-to-tip axis in weaponContact.
	 */
	static final double LOS_LOBOS_EDGE_REACH = 0.9D;

	private MeleeCombatService() {
	}

	/**
	 * Handles one attack-input report. A release, an equipped Denreishinki or Daten, no resolvable
	 * weapon, or a player who cannot attack all cancel the combo with a sync. Otherwise at most
	 * one input per game tick is accepted, a changed weapon setup cancels the old combo first, and
	 * the timeline decides whether a swing starts; if it does, the snapshot is refreshed, an
	 * Attack is built and motion, gravity, armor, broadcast and sound follow.
	 */
	public static void handleInput(ServerPlayer player, boolean attack) {
		if (player == null) return;
		if (!attack || DenreishinkiService.isEquipped(player) || DatenService.isEquipped(player)) {
			cancel(player, true);
			return;
		}
		MeleeWeaponResolver.Selection resolved = MeleeWeaponResolver.resolve(player);
		if (resolved == null || !canAttack(player)) {
			cancel(player, true);
			return;
		}
		long tick = player.level().getGameTime();
		State state = STATES.computeIfAbsent(player.getUUID(), value -> new State());
		// Duplicate reports in the same game tick are ignored, so one tick can start at most one
		// swing.
		if (state.lastInputTick == tick) return;
		state.lastInputTick = tick;
		// A held profile that no longer matches the resolved weapon, slot or held stacks is
		// cancelled before the request, which also resets the timeline.
		if (state.profile != null && !matches(player, state, resolved)) cancel(player, true);
		// A null swing means the timeline grants nothing at this tick; the input is dropped
		// without touching the attacks already in flight.
		MeleeComboTimeline.Swing swing = state.timeline.request(resolved.profile(), tick);
		if (swing == null) return;
		if (resolved.profile().family() == MeleeProfile.Family.SENBONZAKURA && SenbonzakuraUtils.isLowHealth(player))
			state.timeline.hasten(tick, 0.8D);
		// A new katana swing replaces any attack still in flight, applying its pending root motion first.
		if (resolved.profile().family() == MeleeProfile.Family.KATANA) {
			// Each outgoing attack is advanced by its own elapsed time (tick minus its start), and
			// applyAdvance caps that at the clip length before the list is cleared.
			for (Attack outgoing : List.copyOf(state.attacks))
				applyAdvance(player, outgoing, (int) (tick - outgoing.swing.startTick()));
			state.attacks.clear();
		}
		// This snapshot of profile, resolved stacks, physically held stacks, drawn flag and hotbar
		// slot is what matches compares every tick; copies are stored so later changes to the live
		// stacks show up as mismatches.
		state.profile = resolved.profile();
		state.weapon = resolved.weapon().copy();
		state.offhand = resolved.offhand().copy();
		state.physicalMain = player.getMainHandItem().copy();
		state.physicalOffhand = player.getOffhandItem().copy();
		state.drawn = resolved.drawn();
		state.slot = player.getInventory().getSelectedSlot();
		// The strike direction comes from target assist within the profile's range and half-angle,
		// then is flattened to the horizontal plane.
		Vec3 forward = TargetAssistService.meleeDirection(player, state.profile.range(), state.profile.halfAngle());
		// modeBonus is the mode multiplier applied to 1.0, minus 1: if the mode returned 1.25 the
		// bonus is 0.25, and hit adds it as flat damage instead of scaling the base.
		Attack active = new Attack(swing, horizontal(forward, player), baseDamage(player, resolved),
				TransformationModeService.applyModeMeleeBonus(player, 1.0F) - 1.0F);
		// Start position and yaw seed the first weapon sweep in hitWeapon; airborne is fixed here
		// and decides whether root motion may move the player vertically and whether gravity can
		// be held.
		active.previousPosition = player.position();
		active.previousYaw = player.getYRot();
		active.airborne = !player.onGround();
		active.mainLeft = player.getMainArm() == HumanoidArm.LEFT;
		// Only families other than unarmed, Pantera and Senbonzakura get a weapon shape; a null
		// shape sends this attack down the hit-frame path in onPlayerTick instead of the swept
		// path.
		active.weaponShape = weaponGeometry(state.profile) ? MeleeWeaponShape.resolve(state.weapon, active.mainLeft) : null;
		// Dual wield and Los Lobos also sweep a blade on the opposite arm, reusing the main
		// weapon's shape when the offhand is empty.
		if (state.profile.family() == MeleeProfile.Family.DUAL_WIELD || state.profile.family() == MeleeProfile.Family.LOS_LOBOS)
			active.offhandShape = MeleeWeaponShape.resolve(state.offhand.isEmpty() ? state.weapon : state.offhand, !active.mainLeft);
		state.attacks.add(active);
		state.latest = active;
		// Order at swing start: clear the slow, add any start impulse, apply tick-zero root
		// motion, then re-evaluate gravity hold, grant greatsword armor and broadcast the clip
		// starting at this tick.
		removeSlow(player);
		if (state.profile.startImpulse() > 0.0D) impulse(player, active.forward, state.profile.startImpulse());
		applyAdvance(player, active, 0);
		updateAuthoredGravity(player, state, tick);
		grantAttackArmor(player, state, active, tick);
		publish(player, state, swing.animation(), tick);
		// Shukei picks a voice by combo step, clamped to the last variant so later steps reuse it.
		if (MeleeProfiles.shukei(state.profile))
			player.level().playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.SENBON_SHUKEI_M1.get(Math.min(swing.stepIndex(), BleachSounds.SENBON_SHUKEI_M1.size() - 1)).get(),
					SoundSource.PLAYERS, 1F, 0.97F + player.getRandom().nextFloat() * 0.06F);
		else if (state.profile.family() == MeleeProfile.Family.SENBONZAKURA) {
			// The projectile shredder is started with the profile's first stroke offset by this
			// step, beginning three ticks after the swing.
			SenbonzakuraProjectileShredder.start(player, MeleeProfiles.firstStroke(state.profile) + swing.stepIndex(), tick + 3L);
			// Pick a petal sound other than the one played last, so a variant never repeats twice in a row.
			state.flowerSound = flowerSound(state.flowerSound,
					player.getRandom().nextInt(BleachSounds.SENBON_FLOWER_MELEE.size() - 1));
			// The bankai variant plays louder and lower: pitch 0.82 to 0.94 against 0.92 to 1.08
			// otherwise.
			boolean bankai = MeleeProfiles.kageyoshi(state.profile);
			player.level().playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.SENBON_FLOWER_MELEE.get(state.flowerSound).get(),
					SoundSource.PLAYERS, bankai ? 1.15F : 1F, (bankai ? 0.82F : 0.92F) + player.getRandom().nextFloat() * (bankai ? 0.12F : 0.16F));
		}
		else if (!KatanaMelee.isAnySlash(swing.animation().name()) && tiburonSwing(swing.animation().name()) < 0)
			player.level().playSound(null, player.getX(), player.getY(), player.getZ(), BleachSounds.SWOOSH.get(), SoundSource.PLAYERS, 0.6F,
					1.0F + swing.stepIndex() * 0.04F);
	}

	/**
	 * Cancels the vanilla attack for Denreishinki or Daten users, for anyone the resolver treats
	 * as a melee user, and for anyone still before the timeline's next allowed tick, leaving melee
	 * damage to this service's hit resolution.
	 */
	public static void onAttackEntity(AttackEntityEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		State state = STATES.get(player.getUUID());
		if (DenreishinkiService.isEquipped(player) || DatenService.isEquipped(player) || MeleeWeaponResolver.isMeleeUser(player)
				|| state != null && player.level().getGameTime() < state.timeline.nextAllowedTick())
			event.setCanceled(true);
	}

	/**
	 * Per-tick driver: without state or profile nothing happens; a changed weapon setup or a
	 * player who can no longer attack cancels. It then walks a snapshot of the attacks, since hits
	 * and finishing can remove entries, and finally updates gravity hold and expires greatsword
	 * armor.
	 */
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		State state = STATES.get(player.getUUID());
		if (state == null) return;
		long tick = player.level().getGameTime();
		MeleeWeaponResolver.Selection resolved = MeleeWeaponResolver.resolve(player);
		if (state.profile == null) return;
		if (resolved == null || !matches(player, state, resolved) || !canAttack(player)) {
			cancel(player, true);
			return;
		}
		for (Attack active : List.copyOf(state.attacks)) {
			int elapsed = (int) (tick - active.swing.startTick());
			// Attacks whose start tick is still ahead are skipped until they begin.
			if (elapsed < 0) continue;
			applyAdvance(player, active, elapsed);
			KatanaMelee.Slash slashInfo = KatanaMelee.anySlash(active.swing.animation().name());
			// Slash sounds fire once, on the first tick at or after the slash's sound tick;
			// slashSound blocks replays on later ticks.
			if (slashInfo != null && !active.slashSound && elapsed >= slashInfo.soundTick()) {
				active.slashSound = true;
				DeferredHolder<SoundEvent, SoundEvent> rawSound = BleachSounds.meleeSwing(slashInfo.sound());
				if (rawSound != null)
					player.level().playSound(null, player.getX(), player.getY(), player.getZ(), rawSound.get(), SoundSource.PLAYERS, 1F,
							0.98F + player.getRandom().nextFloat() * 0.04F);
			}
			int tiburon = tiburonSwing(active.swing.animation().name());
			// tiburonSwing returns 0 to 3 for clips ending in 1 to 4, so even indices are strokes
			// 1 and 3.
			if (tiburon >= 0 && !active.slashSound && elapsed >= (tiburon % 2 == 0 ? 3 : 0)) {
				// Strokes 1 and 3 play the first Tiburon sound three ticks in; strokes 2 and 4 play the second at once
				active.slashSound = true;
				DeferredHolder<SoundEvent, SoundEvent> sound = tiburon % 2 == 0 ? BleachSounds.TIBURON_MELEE_1 : BleachSounds.TIBURON_MELEE_2;
				player.level().playSound(null, player.getX(), player.getY(), player.getZ(), sound.get(), SoundSource.PLAYERS, 1F, 1F);
			}
			// Multi-pass slashes replay the hit effect on every landed target as each later pass is reached.
			if (slashInfo != null && !slashInfo.separateHits() && active.weaponShape != null && !active.landed.isEmpty()) {
				List<Integer> passes = slashInfo.hitTicks();
				// passesShown counts hit ticks already shown; the loop catches up several passes
				// at once if ticks were skipped, and hit seeds it on the first landing.
				while (active.passesShown < passes.size() && elapsed >= passes.get(active.passesShown)) {
					// Targets are looked up by UUID on each pass; those no longer present or dead
					// are skipped.
					for (UUID id : active.landed)
						if (player.level() instanceof ServerLevel server && server.getEntity(id) instanceof LivingEntity target && target.isAlive())
							katanaHit(player, target, KatanaMelee.anyIndex(slashInfo.clip()));
					active.passesShown++;
				}
			}
			List<MeleeProfile.HitFrame> frames = active.swing.step().hitFrames();
			// Attacks with a weapon shape resolve by sweeping the posed weapon between the last
			// tick and now; the rest use the discrete hit frames below.
			if (active.weaponShape != null) {
				// The frame count before the sweep lets the drawn-weapon slot sync go out only on
				// ticks that actually added a contact.
				int contactsBefore = active.contacted.size();
				hitWeapon(player, state, resolved.weapon(), active, elapsed);
				// Hit effects can kill the player, cancel the combo or drop this attack; returning
				// here avoids writing into state that cancel has already reset.
				if (!player.isAlive() || state.profile == null || !state.attacks.contains(active)) return;
				// The snapshot is refreshed after hitting because the weapon's components can
				// change during the hit, which would otherwise make the next matches check cancel
				// the combo.
				state.weapon = resolved.weapon().copy();
				state.physicalMain = player.getMainHandItem().copy();
				state.physicalOffhand = player.getOffhandItem().copy();
				if (state.drawn && active.contacted.size() != contactsBefore) BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
			} else for (int i = 0; i < frames.size(); i++) {
				// Each hit frame fires once when elapsed reaches its tick; frames passed over
				// during a gap all fire on the same tick, in order.
				if (!active.hits[i] && elapsed >= frames.get(i).tick()) {
					active.hits[i] = true;
					// Steps that advance on every hit move the player a collision-checked distance
					// per frame instead of taking the single impulse in applyAdvance.
					if (active.swing.step().advanceOnEveryHit())
						advanceDistance(player, active.forward, active.swing.step().advance());
					// Only the last frame is flagged, so final effects such as lethal dosage
					// stacks apply once per step.
					hit(player, state, resolved.weapon(), active, frames.get(i), i == frames.size() - 1);
					// Unlike the swept path, this path also stops when a hit left the player
					// unable to melee.
					if (!player.isAlive() || !CombatControlService.canAct(player, CombatAction.MELEE) || state.profile == null || !state.attacks.contains(active)) return;
					state.weapon = resolved.weapon().copy();
					state.physicalMain = player.getMainHandItem().copy();
					state.physicalOffhand = player.getOffhandItem().copy();
					if (state.drawn) BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
				}
			}
			// Reaching the clip end marks the attack finished once; only the latest attack runs
			// finish, so an overlapped older swing cannot apply combo recovery.
			if (elapsed >= active.swing.animation().durationTicks() && !active.finished) {
				active.finished = true;
				if (state.latest == active) finish(player, state, active, tick);
			}
			// An attack stays listed until both its clip and its last hit tick have passed, so hit
			// frames placed after the animation ends still resolve.
			if (elapsed >= Math.max(active.swing.animation().durationTicks(), active.swing.step().lastHitTick()) && active.finished)
				state.attacks.remove(active);
		}
		updateAuthoredGravity(player, state, tick);
		// Armor granted at a greatsword swing start is cleared by its recorded source once the
		// swing's end tick is reached.
		if (!state.armorSource.isEmpty() && tick >= state.armorUntil) {
			CombatArmorService.clearIfSource(player, state.armorSource);
			state.armorSource = "";
		}
	}

	/**
	 * True while some unfinished attack is between its swing's start tick (inclusive) and end tick
	 * (exclusive); a swing whose start lies ahead does not count.
	 */
	public static boolean hasStartedAttack(ServerPlayer player) {
		State state = STATES.get(player.getUUID());
		if (state == null) return false;
		long tick = player.level().getGameTime();
		return state.attacks.stream().anyMatch(attack -> !attack.finished && tick >= attack.swing.startTick() && tick < attack.swing.endTick());
	}

	/**
	 * Reports whether the last broadcast clip still governs the player: it must exist, belong to a
	 * still-matching weapon setup and have started. It holds until start plus duration, with a
	 * negative duration counted as zero.
	 */
	public static boolean ownsAuthoredAction(ServerPlayer player) {
		if (player == null || player.level() == null) return false;
		State state = STATES.get(player.getUUID());
		if (state == null || state.action == null || state.profile == null) return false;
		MeleeWeaponResolver.Selection resolved = MeleeWeaponResolver.resolve(player);
		if (resolved == null || !matches(player, state, resolved)) return false;
		long tick = player.level().getGameTime();
		long start = state.action.startGameTime();
		if (tick < start) return false;
		long end = start + Math.max(0, state.action.durationTicks());
		if (tick < end) return true;
		// Katana combo clips stay owned for a short recovery after they end; other profiles stop at the clip's end.
		if (state.profile.family() != MeleeProfile.Family.KATANA) return false;
		if (katanaCombo(state.action.name()) < 1) return false;
		// Standing recovery is 13 ticks and moving 11: a clip starting at tick 100 lasting 20
		// stays owned through tick 132 when standing still.
		int recoveryTicks = moving(player) ? 11 : 13;
		return tick < end + recoveryTicks;
	}
	/**
	 * Parses shikai_combo_1 to shikai_combo_5 into 1 to 5; null, other names and longer suffixes
	 * give -1.
	 */
	private static int katanaCombo(String animation) {
		String prefix = "shikai_combo_";
		if (animation == null || !animation.startsWith(prefix)) return -1;
		String suffix = animation.substring(prefix.length());
		return suffix.length() == 1 && suffix.charAt(0) >= '1' && suffix.charAt(0) <= '5' ? suffix.charAt(0) - '0' : -1;
	}

	/**
	 * Requires a living, non-spectating, unmounted player not using an item, allowed to melee and
	 * not movement locked; missing player variables count as not transforming, while any Los
	 * Lobos, Pantera or Tiburon transforming flag blocks attacks.
	 */
	private static boolean canAttack(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		return player.isAlive() && !player.isSpectator() && !player.isPassenger() && !player.isUsingItem()
				&& CombatControlService.canAct(player, CombatAction.MELEE)
				&& !CombatControlService.isMovementLocked(player)
				&& (vars == null || (!vars.LosLobosTransforming && !vars.PanteraTransforming && !vars.TiburonTransforming));
	}

	/**
	 * Stacks are compared by item and components only, not count, so a stack that merely changed
	 * size still matches.
	 */
	private static boolean matches(ServerPlayer player, State state, MeleeWeaponResolver.Selection resolved) {
		return state.profile.id().equals(resolved.profile().id()) && state.drawn == resolved.drawn()
				&& state.slot == player.getInventory().getSelectedSlot()
				&& ItemStack.isSameItemSameComponents(state.weapon, resolved.weapon())
				&& ItemStack.isSameItemSameComponents(state.offhand, resolved.offhand())
				&& ItemStack.isSameItemSameComponents(state.physicalMain, player.getMainHandItem())
				&& ItemStack.isSameItemSameComponents(state.physicalOffhand, player.getOffhandItem());
	}

	/**
	 * Only finisher swings apply recovery. Where idle recovery adds delay and the player stands
	 * still, the next swing is gated to end plus 8 ticks after step index 1 or 3, or 7 otherwise,
	 * plus the post-combo delay: step 3 ending at tick 200 with delay 5 gates to 213. A post-combo
	 * recovery clip is broadcast from the swing's end if its window has not already passed.
	 */
	private static void finish(ServerPlayer player, State state, Attack active, long tick) {
		if (!active.swing.finisher()) return;
		MeleeProfile profile = active.swing.profile();
		if (profile.idleRecoveryAddsDelay() && !moving(player)) {
			int recovery = active.swing.stepIndex() == 1 || active.swing.stepIndex() == 3 ? 8 : 7;
			state.timeline.extendGate(active.swing.endTick() + recovery + profile.postComboDelayTicks());
		}
		if (profile.postComboRecovery() != null) {
			MeleeProfile.Animation recovery = profile.postComboRecovery();
			state.recoveryUntil = active.swing.endTick() + recovery.durationTicks();
			if (tick < state.recoveryUntil) publish(player, state, recovery, active.swing.endTick());
		}
	}

	/**
	 * Plays the impact at 60% of the target's height, scaled by the slash set's hit volume when
	 * the index is valid (1 otherwise), and tells tracking clients which slash hit and whether to
	 * use the humanoid effect.
	 */
	private static void katanaHit(ServerPlayer player, LivingEntity target, int slash) {
		float volume = slash >= 0 && slash < KatanaMelee.ALL.size() ? KatanaMelee.setOf(KatanaMelee.ALL.get(slash)).hitVolume() : 1F;
		target.level().playSound(null, target.getX(), target.getY(0.6D), target.getZ(), BleachSounds.KATANA_HIT_IMPACT.get(),
				SoundSource.PLAYERS, 0.9F * volume, 0.96F + player.getRandom().nextFloat() * 0.08F);
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
				new KatanaHitFxPayload(player.getId(), target.getId(), slash, humanoid(target)));
	}
	/** Targets that receive the humanoid variant of the katana hit effect. */
	static boolean humanoid(LivingEntity target) {
		return target instanceof Player || target instanceof HumanoidRigEntity
				|| target instanceof AbstractIllager
				|| target instanceof Witch
				|| target instanceof AbstractVillager
				|| target instanceof Zombie
				|| target instanceof AbstractSkeleton
				|| target instanceof AbstractPiglin;
	}
	/**
	 * The slash set of the last unfinished slashing attack picks the parried clip, with the katana
	 * set as default. The combo is cancelled without the empty stop message, and the parried clip
	 * is broadcast in its place.
	 */
	public static void parried(ServerPlayer player) {
		State state = STATES.get(player.getUUID());
		if (state == null) return;
		KatanaMelee.Set set = KatanaMelee.KATANA;
		for (Attack attack : state.attacks)
			if (!attack.finished) {
				KatanaMelee.Slash slash = KatanaMelee.anySlash(attack.swing.animation().name());
				if (slash != null) set = KatanaMelee.setOf(slash);
			}
		cancel(player, false);
		long tick = player.level().getGameTime();
		state.action = new MeleeCombatStatePayload(player.getUUID(), set.parried(), tick, set.parriedTicks(), 1D, ++sequence);
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state.action);
	}

	/**
	 * True while any unfinished attack plays a slash clip from any katana set.
	 */
	public static boolean inKatanaSlash(ServerPlayer player) {
		State state = STATES.get(player.getUUID());
		return state != null && state.profile != null && state.attacks.stream().anyMatch(attack ->
				!attack.finished && KatanaMelee.isAnySlash(attack.swing.animation().name()));
	}

	/**
	 * Stores the payload as the current action, read by ownsAuthoredAction and by late trackers,
	 * then sends it with a fresh sequence number.
	 */
	private static void publish(ServerPlayer player, State state, MeleeProfile.Animation animation, long tick) {
		state.action = new MeleeCombatStatePayload(player.getUUID(), animation.name(), tick,
				animation.durationTicks(), animation.speed(), ++sequence);
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state.action);
	}

	/**
	 * Holds gravity at zero while any attack that started on the ground is at a point its clip
	 * marks as height-controlled. Clip time is ticks since start times speed over 20: 10 ticks at
	 * speed 1.5 is 0.75 seconds. With no such attack the modifier is removed, and the hasModifier
	 * check stops it from being added twice.
	 */
	private static void updateAuthoredGravity(ServerPlayer player, State state, long tick) {
		boolean controlled = false;
		for (Attack active : state.attacks) {
			ZanpakutoRootMotion.Clip motion = ZanpakutoRootMotion.get(active.swing.animation().name());
			double seconds = (tick - active.swing.startTick()) * active.swing.animation().speed() / 20.0D;
			if (holdsHeight(motion, seconds, active.airborne)) {
				controlled = true;
				break;
			}
		}
		AttributeInstance gravity = player.getAttribute(Attributes.GRAVITY);
		if (gravity == null) return;
		if (controlled) {
			if (!gravity.hasModifier(AUTHORED_GRAVITY))
				gravity.addTransientModifier(new AttributeModifier(AUTHORED_GRAVITY, -1D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		} else gravity.removeModifier(AUTHORED_GRAVITY);
	}

	private static void removeSlow(ServerPlayer player) {
		AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
		if (attribute != null) attribute.removeModifier(SLOW);
	}

	/**
	 * Greatsword only. The first step grants hyper armor for the clip length at most once per 300
	 * ticks; later steps grant armor valued 20. The source, such as greatsword_melee_2 for step
	 * index 1, and the swing end tick are recorded so onPlayerTick and cancel can clear this
	 * grant.
	 */
	private static void grantAttackArmor(ServerPlayer player, State state, Attack active, long tick) {
		if (active.swing.profile().family() != MeleeProfile.Family.GREATSWORD) return;
		int index = active.swing.stepIndex();
		String source = "greatsword_melee_" + (index + 1);
		if (index == 0) {
			if (tick < state.hyperArmorNext) return;
			state.hyperArmorNext = tick + 300L;
			CombatArmorService.grantHyperArmor(player, active.swing.animation().durationTicks(), source);
		} else CombatArmorService.grantArmor(player, active.swing.animation().durationTicks(), 20.0F, source);
		state.armorSource = source;
		state.armorUntil = active.swing.endTick();
	}

	/**
	 * Katana profiles and slash clips follow authored root motion, applied incrementally from
	 * motionTick up to elapsed capped at the clip length, so repeated calls never replay movement.
	 * Other steps get one impulse once elapsed reaches the step's advance tick, unless that tick
	 * is negative or the step advances per hit.
	 */
	private static void applyAdvance(ServerPlayer player, Attack active, int elapsed) {
		MeleeProfile.Step step = active.swing.step();
		if (active.swing.profile().family() == MeleeProfile.Family.KATANA || KatanaMelee.isAnySlash(active.swing.animation().name())) {
			ZanpakutoRootMotion.Clip motion = ZanpakutoRootMotion.get(active.swing.animation().name());
			if (motion == null) return;
			int through = Math.min(elapsed, active.swing.animation().durationTicks());
			if (through <= active.motionTick) return;
			// Apply only the root-motion delta between the last applied tick and now, scaled by clip speed.
			double clipSpeed = active.swing.animation().speed();
			ZanpakutoRootMotion.Vector delta = motion.increment(active.motionTick * clipSpeed / 20.0D,
					through * clipSpeed / 20.0D, player.getYRot());
			// Recording progress here makes the next call continue from this tick; with speed 1,
			// going from tick 4 to 6 applies the segment between 0.2 and 0.3 seconds.
			active.motionTick = through;
			moveAuthored(player, authoredStep(delta, active.airborne));
			return;
		}
		if (step.advanceOnEveryHit() || active.advanced || step.advanceTick() < 0 || elapsed < step.advanceTick()) return;
		active.advanced = true;
		impulse(player, active.forward, step.advance());
	}

	/**
	 * Airborne attacks drop the vertical part of root motion, keeping only horizontal movement.
	 */
	static Vec3 authoredStep(ZanpakutoRootMotion.Vector delta, boolean airborne) {
		return new Vec3(delta.x(), airborne ? 0.0D : delta.y(), delta.z());
	}

	/**
	 * Only grounded starts with a root-motion clip can hold height; airborne starts keep normal
	 * gravity.
	 */
	static boolean holdsHeight(ZanpakutoRootMotion.Clip motion, double seconds, boolean airborne) {
		return !airborne && motion != null && motion.controlsHeight(seconds);
	}

	/**
	 * Adds speed times forward to the velocity and sets hurtMarked so the new velocity is sent to
	 * the client; zero or negative speed and riding players are ignored.
	 */
	private static void impulse(ServerPlayer player, Vec3 forward, double speed) {
		if (speed <= 0.0D || player.isPassenger()) return;
		player.setDeltaMovement(player.getDeltaMovement().add(forward.scale(speed)));
		player.hurtMarked = true;
	}

	/** Moves forward by the largest collision-free part of the requested distance. */
	private static void advanceDistance(ServerPlayer player, Vec3 forward, double distance) {
		if (distance <= 0.0D || player.isPassenger() || CombatControlService.isMovementLocked(player)) return;
		// If the full step is blocked, twelve bisection rounds find the clear fraction to within
		// 1/4096: a 2-block step blocked at 1.3 blocks settles just under 0.65.
		Vec3 requested = forward.scale(distance);
		double fraction = clearStep(player, requested) ? 1.0D : 0.0D;
		if (fraction == 0.0D) {
			double low = 0.0D, high = 1.0D;
			for (int iteration = 0; iteration < 12; iteration++) {
				double midpoint = (low + high) * 0.5D;
				if (clearStep(player, requested.scale(midpoint))) low = midpoint;
				else high = midpoint;
			}
			fraction = low;
		}
		// Moves of 1e-5 blocks or less are skipped; the teleport is fully relative, adding the
		// offset to position while velocity and rotation are unchanged.
		if (fraction * distance > 1.0E-5D)
			player.connection.teleport(new PositionMoveRotation(requested.scale(fraction), Vec3.ZERO, 0.0F, 0.0F), Relative.ALL);
	}

	private static void moveAuthored(ServerPlayer player, Vec3 requested) {
		RootMotionMover.move(player, requested, 0D);
	}

	/**
	 * Sweeps the bounding box along the step, shrunk by 1e-5 so touching surfaces do not count,
	 * and requires it inside the world border and free of collisions.
	 */
	private static boolean clearStep(ServerPlayer player, Vec3 step) {
		AABB swept = player.getBoundingBox().expandTowards(step).deflate(1.0E-5D);
		return player.level().getWorldBorder().isWithinBounds(swept) && player.level().noCollision(player, swept);
	}

	/**
	 * Unarmed and Pantera deal 1, Shukei 13 and Senbonzakura its petal damage. Other weapons use
	 * only their own main-hand attack damage modifiers on a base of 0, so the player's attributes
	 * are excluded; results below 1 are raised to 1.
	 */
	private static float baseDamage(ServerPlayer player, MeleeWeaponResolver.Selection resolved) {
		if (resolved.profile().family() == MeleeProfile.Family.UNARMED || resolved.profile().family() == MeleeProfile.Family.PANTERA) return 1F;
		if (MeleeProfiles.shukei(resolved.profile())) return 13F;
		// Senbonzakura uses its petal damage; other weapons use their main-hand attack damage modifiers.
		if (resolved.profile().family() == MeleeProfile.Family.SENBONZAKURA) return MeleeProfiles.petalDamage(resolved.profile());
		// A standalone attribute instance with a no-op callback evaluates the modifiers without
		// touching the player's attributes.
		AttributeInstance effective = new AttributeInstance(Attributes.ATTACK_DAMAGE, instance -> {});
		effective.setBaseValue(0.0D);
		resolved.weapon().forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
			if (attribute.equals(Attributes.ATTACK_DAMAGE)) effective.addOrUpdateTransientModifier(modifier);
		});
		return Math.max(1F, (float) effective.getValue());
	}

	/**
	 * Frame-based hit with no weapon samples, which uses the box-plus-cone or lance search.
	 */
	private static void hit(ServerPlayer player, State state, ItemStack weapon, Attack active, MeleeProfile.HitFrame frame, boolean last) {
		hit(player, state, weapon, active, frame, last, null);
	}

	/**
	 * Resolves one hit against each hostile living entity found. Without samples it searches a box
	 * inflated by reach (2.5 vertically) and shifted half the reach forward, then filters by range
	 * and half-angle or by the lance. With samples it searches the sweep bounds and needs a
	 * visible blade contact, striking each target once per contact set. Guarded hits skip the
	 * on-hit bonuses.
	 */
	private static void hit(ServerPlayer player, State state, ItemStack weapon, Attack active, MeleeProfile.HitFrame frame, boolean last, List<MeleeWeaponSweep.Sample> weaponSamples) {
		ServerLevel level = player.level();
		MeleeProfile profile = active.swing.profile();
		MeleeProfile.Step step = active.swing.step();
		// Katana strikes use the current look direction at each frame; other families keep the
		// direction fixed at swing start.
		Vec3 strikeForward = profile.family() == MeleeProfile.Family.KATANA ? horizontal(player.getLookAngle(), player) : active.forward;
		// The lance is Senbonzakura's step index 3 outside Shukei, tested with its own reach and
		// radius.
		boolean lance = profile.family() == MeleeProfile.Family.SENBONZAKURA && !MeleeProfiles.shukei(profile) && active.swing.stepIndex() == 3;
		double reach = lance ? MeleeProfiles.lanceReach(profile) : profile.range();
		Vec3 eye = player.getEyePosition();
		Vec3 end = eye.add(strikeForward.scale(reach));
		AABB search = weaponSamples == null ? player.getBoundingBox().inflate(reach, 2.5D, reach).move(strikeForward.scale(reach * 0.5D))
				: MeleeWeaponSweep.bounds(weaponSamples);
		if (search == null) return;
		// Los Lobos blades reach a little past their modelled edge.
		double edgeReach = profile.family() == MeleeProfile.Family.LOS_LOBOS ? LOS_LOBOS_EDGE_REACH : 0.0D;
		if (weaponSamples != null) search = search.inflate(0.05D + edgeReach);
		for (LivingEntity target : CombatGeometry.livingEntities(level, player, search,
				entity -> entity != player && entity.isAlive() && !entity.isSpectator() && TargetAssistService.isHostileTarget(player, entity))) {
			// Effects on an earlier target can end the combo, so this check runs before each
			// target.
			if (!player.isAlive() || !CombatControlService.canAct(player, CombatAction.MELEE) || state.profile == null || !state.attacks.contains(active))
				return;
			// Multipart targets are aimed at their aim point and others at their closest point to
			// the eye; swept hits replace this with the blade contact point.
			Vec3 point = CombatGeometry.multipart(target) ? CombatGeometry.aimPoint(target, eye) : CombatGeometry.closestPoint(target, eye);
			if (weaponSamples != null) {
				if (active.contacted.contains(target.getUUID())) continue;
				point = weaponContact(player, target, weaponSamples, edgeReach);
				if (point == null) continue;
			}
			Vec3 horizontal = new Vec3(point.x - eye.x, 0.0D, point.z - eye.z);
			double distance = horizontal.length();
			// Los Lobos also hits anything its 1-block-wide segment from eye to reach end clips,
			// provided the target is not behind (dot at least -0.1); this bypasses the range and
			// angle test.
			boolean capsule = profile.family() == MeleeProfile.Family.LOS_LOBOS && horizontal.dot(strikeForward) >= -0.1D && CombatGeometry.clip(target, eye, end, 1.0D).isPresent();
			// Cone test for frame hits: targets beyond range, or more than 0.2 blocks away and
			// outside the half-angle, are skipped, while anything within 0.2 blocks passes. With
			// half-angle 60 a target needs a normalized dot of at least 0.5.
			if (lance ? !inLance(horizontal, strikeForward, target.getBbWidth(), MeleeProfiles.lanceReach(profile), MeleeProfiles.lanceRadius(profile)) :
					weaponSamples == null && !capsule && (distance > profile.range() || distance > 0.2D
					&& horizontal.scale(1.0D / distance).dot(strikeForward) < Math.cos(Math.toRadians(profile.halfAngle())))) continue;
			if (!CombatGeometry.visible(level, player, eye, point)) continue;
			DamageSource source = weapon.isEmpty() ? player.damageSources().playerAttack(player) : weapon.getDamageSource(player);
			if (PartyRelations.shouldBlockHostilePlayerInteraction(source, target)
					|| InvincibilityFrameService.shouldBlockDamage(target, source)) continue;
			// With weapon samples the mode bonus is multiplied by the step's frame count; on the
			// combined sweep, which sums the frame multipliers, base 8, frames 0.5 and 0.7 and
			// bonus 0.25 give 8 × 1.2 + 0.25 × 2 = 10.1.
			float damage = active.baseDamage * frame.multiplier() + active.modeBonus * (weaponSamples == null ? 1 : step.hitFrames().size());
			if (!weapon.isEmpty()) damage = EnchantmentHelper.modifyDamage(level, weapon, target, source, damage);
			damage += KendoPassives.wazaDamage(player);
			if (damage <= 0.0F || !Float.isFinite(damage)) continue;
			// Contact is recorded before hurting, so a swept target is struck once per contact set
			// even if the hurt is rejected.
			if (weaponSamples != null) active.contacted.add(target.getUUID());
			// The cooldown and combined health plus absorption are saved so the cooldown can be
			// restored and the real loss measured afterwards.
			int immunity = target.invulnerableTime;
			float healthBefore = target.getHealth() + target.getAbsorptionAmount();
			// Targets breaking out or ignoring melee pressure still take damage but skip the
			// confirmed-hit callbacks below.
			boolean breakingOut = target instanceof FishboneDEntity fish && (fish.breakoutRoaring() || fish.breakoutProtected())
					|| target instanceof AcidwireEntity acid && acid.breakingOut()
					|| target instanceof BawaBawaEntity bawa && bawa.ignoresMeleePressure();
			// A guarding target counts as guarded only when GuardRules.frontal accepts the
			// attacker's position relative to its look direction.
			boolean guarded = WeaponGuardService.isGuarding(target)
					&& GuardRules.frontal(target.getLookAngle(), player.position().subtract(target.position()));
			// Guarded hits get no Filo del Cero bonus.
			if (!guarded) damage += ArrancarFiloDelCero.bonusDamage(player);
			// The nearest spider limb is taken from the contact point before the hit.
			int spiderLimb = target instanceof SpiderHollowEntity spider ? spider.nearestLimb(point) : -1;
			// The target's motion from before the hit is restored afterwards.
			Vec3 heldMotion = target.getDeltaMovement();
			boolean landed;
			try {
				// Bypassing steps zero the hurt cooldown for this hurt call only; the finally
				// block restores the saved value even if hurt throws.
				if (step.bypassHurtCooldown()) target.invulnerableTime = 0;
				// Senbonzakura hits cannot be parried; katana slashes mute the hurt sound.
				float dealt = damage;
				// dealt is an effectively final copy of damage for use inside the lambdas.
				landed = profile.family() == MeleeProfile.Family.SENBONZAKURA
						? ParryService.unparryable(() -> target.hurtServer(level, source, dealt))
						: KatanaMelee.isAnySlash(active.swing.animation().name())
								? AbilityHurtSound.muted(() -> target.hurtServer(level, source, dealt))
								: target.hurtServer(level, source, damage);
			} finally {
				if (step.bypassHurtCooldown()) target.invulnerableTime = immunity;
			}
			if (heldMotion != null) {
				// hurtMarked sends the restored velocity to clients, replacing any knockback the
				// hurt applied.
				target.setDeltaMovement(heldMotion);
				target.hurtMarked = true;
			}
			// A rejected hurt ends this target's processing, skipping every on-hit effect.
			if (!landed) continue;
			int katanaSlash = KatanaMelee.anyIndex(active.swing.animation().name());
			// Guarded slash hits get no impact effect and are not added to landed, so no later
			// passes replay on them.
			if (katanaSlash >= 0 && !guarded) {
				katanaHit(player, target, katanaSlash);
				// On the first landing, count passes already reached so they are not replayed later.
				if (active.landed.add(target.getUUID()) && active.passesShown == 0) {
					List<Integer> passes = KatanaMelee.ALL.get(katanaSlash).hitTicks();
					int elapsedNow = (int) (player.level().getGameTime() - active.swing.startTick());
					while (active.passesShown < passes.size() && elapsedNow >= passes.get(active.passesShown)) active.passesShown++;
					// At least one pass counts as shown because katanaHit just played it: passes
					// at 4, 8 and 12 with a first landing at elapsed 9 give passesShown 2, so only
					// the tick-12 pass replays.
					active.passesShown = Math.max(1, active.passesShown);
				}
			}
			// Air hold reacts to every landed hit, guarded or not.
			AirHoldService.onMeleeHit(player, target, strikeForward, active.swing.finisher());
			if (!guarded) KendoPassives.wazaHit(player, target, KendoPassives.contact(player, target));
			if (!guarded) ArrancarFiloDelCero.onMeleeHit(player, target);
			if (!guarded && target.isAlive()) HyorinmaruMovesServer.onMeleeHit(player, target);
			if (!guarded && target.isAlive()) ZangetsuMovesServer.onMeleeHit(player, target);
			// Shukei adds a blood-loss stack; other Senbonzakura forms bleed from petals.
			if (!guarded && MeleeProfiles.shukei(profile) && target.isAlive()) SenbonzakuraBloodLossHelper.addStack(target, player);
			else if (!guarded && profile.family() == MeleeProfile.Family.SENBONZAKURA && target.isAlive()) SenbonzakuraBloodLossHelper.bleedFromPetals(target, player);
			// Only unguarded hits on living targets whose combined health actually dropped count
			// as confirmed.
			if (!guarded && !breakingOut && target.isAlive() && target.getHealth() + target.getAbsorptionAmount() < healthBefore) {
				// Report the health actually lost, including absorption, to hollows that react to confirmed melee hits.
				float actualDamage = healthBefore - target.getHealth() - target.getAbsorptionAmount();
				if (target instanceof SpiderHollowEntity spider) spider.onConfirmedMeleeHit(player, active.swing.startTick(), profile.standardComboLength(), actualDamage, spiderLimb);
				if (target instanceof FishboneDEntity fish) fish.onConfirmedMeleeHit(player, active.swing.startTick(), profile.standardComboLength(), actualDamage);
				if (target instanceof AcidwireEntity acid) acid.onConfirmedMeleeHit(player, active.swing.startTick(), profile.standardComboLength(), actualDamage);
				if (target instanceof NeutralHollowEntity duo) duo.onConfirmedMeleeHit(player, active.swing.startTick(), profile.standardComboLength(), actualDamage);
				if (target instanceof BawaBawaEntity bawa) bawa.onConfirmedMeleeHit(player, active.swing.startTick(), profile.standardComboLength(), actualDamage);
			}
			// With a weapon, enchantment post-attack effects run first, then the stack's
			// postHurtEnemy if it is damageable or the item's own postHurtEnemy otherwise.
			if (!weapon.isEmpty()) {
				EnchantmentHelper.doPostAttackEffectsWithItemSource(level, target, source, weapon);
				// Enchantment effects can end the combo, so the check repeats before the weapon is
				// used again.
				if (!player.isAlive() || !CombatControlService.canAct(player, CombatAction.MELEE) || state.profile == null || !state.attacks.contains(active)) return;
				if (weapon.hurtEnemy(target, player))
					if (weapon.getMaxDamage() > 0) weapon.postHurtEnemy(target, player);
					else weapon.getItem().postHurtEnemy(weapon, target, player);
			}
			player.setLastHurtMob(target);
			player.causeFoodExhaustion(0.1F);
			// Staff steps with this final effect add two lethal dosage stacks on their last frame,
			// only while Vollstandig or GiftBallDeluxeActive is set.
			if (last && step.finalEffect() == MeleeProfile.FinalEffect.STAFF_LETHAL_DOSAGE) {
				BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
				if (vars != null && (vars.Vollstandig || vars.GiftBallDeluxeActive)) LethalDosageHelper.addStacks(target, player, 2);
			}
		}
	}

	/** Maps a roll over all but one variant onto a variant other than the last one played. */
	static int flowerSound(int last, int roll) {
		// With four variants the roll covers 0 to 2: after variant 2, rolls 0, 1, 2 map to 0, 1,
		// 3. A negative last passes the roll through unchanged.
		return last >= 0 && roll >= last ? roll + 1 : roll;
	}
	/**
	 * Default lance of reach 5.9 and radius 0.75.
	 */
	static boolean inLance(Vec3 horizontal, Vec3 forward, double width) {
		return inLance(horizontal, forward, width, 5.9D, 0.75D);
	}
	/**
	 * Projects the target offset onto the flat forward: it must lie from half the target width
	 * behind to reach ahead, and within radius plus half the width sideways. With width 0.6 and
	 * radius 0.75 the side limit is 1.05; a vertical forward always fails.
	 */
	static boolean inLance(Vec3 horizontal, Vec3 forward, double width, double reach, double radius) {
		Vec3 f = new Vec3(forward.x, 0.0D, forward.z);
		if (f.lengthSqr() < 1.0E-9D) return false;
		f = f.normalize();
		double along = horizontal.x * f.x + horizontal.z * f.z;
		double across = Math.abs(horizontal.x * f.z - horizontal.z * f.x);
		return along >= -width * 0.5D && along <= reach && across <= radius + width * 0.5D;
	}

	/**
	 * Accepts only tiburon_melee_1 to tiburon_melee_4, returning 0 to 3; longer names sharing the
	 * prefix and other clips give -1.
	 */
	private static int tiburonSwing(String clip) {
		if (clip == null || clip.length() != "tiburon_melee_1".length() || !clip.startsWith("tiburon_melee_")) return -1;
		int n = clip.charAt(clip.length() - 1) - '1';
		return n >= 0 && n < 4 ? n : -1;
	}

	private static boolean weaponGeometry(MeleeProfile profile) {
		return profile.family() != MeleeProfile.Family.UNARMED
				&& profile.family() != MeleeProfile.Family.PANTERA
				&& profile.family() != MeleeProfile.Family.SENBONZAKURA;
	}

	/**
	 * Sweeps weapon poses across the window since the last collision tick. Position and yaw are
	 * interpolated between then and now, yaw along the shortest turn, and each pose is placed in
	 * the world scaled by player size. Samples are taken only inside each frame's strike window.
	 * Separate-hit slashes resolve each stroke with its own samples; everything else resolves once
	 * with summed multipliers.
	 */
	private static void hitWeapon(ServerPlayer player, State state, ItemStack weapon, Attack active, int elapsed) {
		// from is the later of the last collision tick and one tick back, so each call covers at
		// most one tick of motion.
		double from = Math.max(active.collisionTick, elapsed - 1);
		Vec3 previous = active.previousPosition;
		float previousYaw = active.previousYaw;
		double previousTick = active.collisionTick;
		Vec3 position = player.position();
		float yaw = player.getYRot();
		// Tracking fields are updated before the early returns so a skipped call still sets the
		// start point for the next one.
		active.collisionTick = elapsed;
		active.previousPosition = position;
		active.previousYaw = yaw;
		// At elapsed 0 or a repeated tick the window is empty and nothing is swept.
		if (elapsed <= from || previous == null) return;
		// A large jump or a skipped tick restarts the sweep from the current position.
		if (previous.distanceToSqr(position) > 64.0D || elapsed - previousTick > 1.0D) {
			previous = position;
			previousYaw = yaw;
		}
		Vec3 startPosition = previous;
		float startYaw = previousYaw;

		List<MeleeWeaponSweep.Sample> samples = new ArrayList<>();
		for (MeleeProfile.HitFrame frame : active.swing.step().hitFrames()) {
			double start = Math.max(from, MeleeWeaponSweep.strikeStart(frame));
			double end = Math.min(elapsed, MeleeWeaponSweep.strikeEnd(frame, active.swing.animation().durationTicks()));
			if (end <= start) continue;
			samples.addAll(MeleeWeaponSweep.sample(start, end, tick -> {
				// alpha maps each sample tick to 0..1 across the window, blending start and
				// current position and yaw.
				double alpha = Math.clamp((tick - from) / (elapsed - from), 0.0D, 1.0D);
				Vec3 origin = startPosition.lerp(position, alpha);
				double facing = startYaw + Mth.wrapDegrees(yaw - startYaw) * alpha;
				Matrix4d world = new Matrix4d().translate(origin.x, origin.y, origin.z)
						.rotateY(-Math.toRadians(facing)).scale(player.getScale());
				// Pose time is converted to seconds at the clip's speed, the same scale root
				// motion uses.
				double seconds = tick * active.swing.animation().speed() / 20.0D;
				boolean losLobos = active.swing.profile().family() == MeleeProfile.Family.LOS_LOBOS;
				Matrix4d hand = world.mul(MeleeWeaponPose.sample(active.swing.animation().name(), seconds,
						active.mainLeft, active.swing.profile().family() == MeleeProfile.Family.KATANA
						|| active.swing.profile().family() == MeleeProfile.Family.TIBURON || losLobos
						|| KatanaMelee.isAnySlash(active.swing.animation().name())), new Matrix4d());
				List<BawaBox> boxes = new ArrayList<>();
				List<Vec3> grips = new ArrayList<>();
				appendWeaponBoxes(boxes, grips, active.weaponShape, hand);
				if (active.offhandShape != null) appendWeaponBoxes(boxes, grips, active.offhandShape,
						world.mul(MeleeWeaponPose.sample(active.swing.animation().name(), seconds, !active.mainLeft, losLobos), new Matrix4d()));
				return new MeleeWeaponSweep.Pose(boxes, grips);
			}));
		}
		if (samples.isEmpty()) return;
		// Slashes with separate hits sweep and resolve each stroke on its own.
		KatanaMelee.Slash strikes = KatanaMelee.anySlash(active.swing.animation().name());
		if (strikes != null && strikes.separateHits()) {
			List<MeleeProfile.HitFrame> frames = active.swing.step().hitFrames();
			for (int index = 0; index < frames.size(); index++) {
				MeleeProfile.HitFrame frame = frames.get(index);
				double start = Math.max(from, MeleeWeaponSweep.strikeStart(frame));
				double end = Math.min(elapsed, MeleeWeaponSweep.strikeEnd(frame, active.swing.animation().durationTicks()));
				if (end <= start) continue;
				// a new stroke clears the contact set so it can land on targets the previous stroke struck
				if (index > active.strike) {
					active.strike = index;
					active.contacted.clear();
				}
				// sweep only THIS stroke's motion, not the cumulative prefix
				List<MeleeWeaponSweep.Sample> own = new ArrayList<>();
				// Samples within 1e-6 of the stroke's bounds are kept to absorb floating-point
				// drift.
				for (MeleeWeaponSweep.Sample sample : samples)
					if (sample.tick() >= start - 1.0E-6D && sample.tick() <= end + 1.0E-6D) own.add(sample);
				if (own.isEmpty()) continue;
				hit(player, state, weapon, active, frame, index == frames.size() - 1, own);
			}
			return;
		}
		// The merged hit sums every frame multiplier, so 0.5 and 0.7 give 1.2 and one contact
		// deals the step's full damage; it is flagged last so final effects apply.
		float multiplier = (float) active.swing.step().hitFrames().stream().mapToDouble(MeleeProfile.HitFrame::multiplier).sum();
		hit(player, state, weapon, active, new MeleeProfile.HitFrame(active.swing.step().firstHitTick(), multiplier), true, samples);
	}

	/**
	 * Adds one world-space box per shape part, moved by the hand matrix times the part's
	 * model-to-hand transform, and a grip at the hand origin at the same index; weaponContact
	 * relies on this pairing.
	 */
	private static void appendWeaponBoxes(List<BawaBox> boxes, List<Vec3> grips,
			MeleeWeaponShape.Shape shape, Matrix4d hand) {
		Vector3d grip = hand.transformPosition(0D, 0D, 0D, new Vector3d());
		for (MeleeWeaponShape.Part part : shape.parts()) {
			boxes.add(BawaBox.transformed(part.name(), part.modelBounds(), hand.mul(part.modelToHand(), new Matrix4d())));
			grips.add(new Vec3(grip.x, grip.y, grip.z));
		}
	}

	/**
	 * Tests each sampled blade box, passed through contactBox and optionally extended, against the
	 * target's regions: its parts if multipart, else its bounding box. The first intersecting
	 * region whose point nearest the blade centre is visible from both the eye and the grip is the
	 * contact; null means none.
	 */
	private static Vec3 weaponContact(ServerPlayer player, LivingEntity target, List<MeleeWeaponSweep.Sample> samples, double edgeReach) {
		List<BawaBox> regions = CombatGeometry.multipart(target) ? CombatGeometry.regions(target)
				: List.of(BawaBox.fromAabb(target.getBoundingBox()));
		for (MeleeWeaponSweep.Sample sample : samples)
			for (int index = 0; index < sample.pose().boxes().size(); index++) {
				BawaBox original = sample.pose().boxes().get(index);
				BawaBox blade = MeleeWeaponSweep.contactBox(original);
				// extend the blade along its own grip-to-tip axis
				if (edgeReach > 0.0D) blade = MeleeWeaponSweep.extendedFromGrip(blade, sample.pose().grips().get(index), edgeReach);
				for (BawaBox region : regions) {
					if (!blade.intersects(region)) continue;
					Vec3 point = region.closestPoint(blade.center());
					if (CombatGeometry.visible(player.level(), player, player.getEyePosition(), point)
							&& CombatGeometry.visible(player.level(), player, sample.pose().grips().get(index), point))
						return point;
				}
			}
		return null;
	}

	/**
	 * Flattens a direction to the horizontal plane; near-vertical vectors fall back to the yaw
	 * facing, so yaw 90 gives (-1, 0, 0).
	 */
	private static Vec3 horizontal(Vec3 vector, ServerPlayer player) {
		Vec3 result = new Vec3(vector.x, 0.0D, vector.z);
		if (result.lengthSqr() > 1.0E-6D) return result.normalize();
		double yaw = Math.toRadians(player.getYRot());
		return new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
	}

	/**
	 * Counts as moving when the position change since last tick or the horizontal velocity exceeds
	 * 0.004 blocks (1.6e-5 squared).
	 */
	private static boolean moving(ServerPlayer player) {
		double dx = player.getX() - player.xo;
		double dz = player.getZ() - player.zo;
		return dx * dx + dz * dz > 1.6E-5D || player.getDeltaMovement().horizontalDistanceSqr() > 1.6E-5D;
	}

	/**
	 * Resets the timeline and drops the attacks, profile and current action, then removes slow and
	 * gravity hold and clears greatsword armor. The stack snapshot and slot are kept, but a null
	 * profile makes onPlayerTick stop early until the next swing. With sync and a prior action,
	 * clients get an empty clip name with zero duration.
	 */
	private static void cancel(ServerPlayer player, boolean sync) {
		State state = STATES.get(player.getUUID());
		if (state == null) return;
		boolean hadAction = state.action != null;
		state.timeline.cancel();
		state.profile = null;
		state.attacks.clear();
		state.latest = null;
		state.action = null;
		state.recoveryUntil = Long.MIN_VALUE;
		removeSlow(player);
		updateAuthoredGravity(player, state, player.level().getGameTime());
		if (!state.armorSource.isEmpty()) CombatArmorService.clearIfSource(player, state.armorSource);
		state.armorSource = "";
		if (sync && hadAction) PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
				new MeleeCombatStatePayload(player.getUUID(), "", player.level().getGameTime(), 0, 1D, ++sequence));
	}

	/**
	 * A new watcher gets the current action if it started less than its duration plus 26 ticks
	 * ago.
	 */
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (!(event.getEntity() instanceof ServerPlayer watcher) || !(event.getTarget() instanceof ServerPlayer player)) return;
		State state = STATES.get(player.getUUID());
		if (state != null && state.action != null && player.level().getGameTime() - state.action.startGameTime()
				< state.action.durationTicks() + 26) PacketDistributor.sendToPlayer(watcher, state.action);
	}

	/**
	 * Logout cancels without a sync, since the player is leaving, and drops the state entirely.
	 */
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			cancel(player, false);
			STATES.remove(player.getUUID());
		}
	}

	/**
	 * Dimension change cancels with a sync but keeps the state for the next input.
	 */
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) cancel(player, true);
	}

	/**
	 * Respawn cancels with a sync and drops the state, so the next input starts fresh.
	 */
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			cancel(player, true);
			STATES.remove(player.getUUID());
		}
	}

	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) cancel(player, true);
	}
	public static void onServerStopped(ServerStoppedEvent event) {
		STATES.clear();
	}

	/**
	 * One swing in flight. Direction, base damage and mode bonus are fixed at start; hits tracks
	 * fired frames, contacted the targets struck by the current sweep stroke and landed the slash
	 * targets for pass replays. collisionTick, previousPosition and previousYaw carry the sweep
	 * window between ticks, and motionTick the root motion applied so far.
	 */
	private static final class Attack {
		final MeleeComboTimeline.Swing swing;
		final Vec3 forward;
		final float baseDamage;
		final float modeBonus;
		final boolean[] hits;
		final Set<UUID> contacted = new HashSet<>();
		MeleeWeaponShape.Shape weaponShape;
		MeleeWeaponShape.Shape offhandShape;
		boolean mainLeft;
		Vec3 previousPosition;
		float previousYaw;
		double collisionTick;
		int motionTick;
		boolean advanced;
		boolean finished;
		boolean slashSound;
		final Set<UUID> landed = new HashSet<>();
		int passesShown;
		int strike;
		boolean airborne;

		Attack(MeleeComboTimeline.Swing swing, Vec3 forward, float baseDamage, float modeBonus) {
			this.swing = swing;
			this.forward = forward;
			this.baseDamage = baseDamage;
			this.modeBonus = modeBonus;
			hits = new boolean[swing.step().hitFrames().size()];
		}
	}

	/**
	 * Per-player record. lastInputTick and hyperArmorNext start at the minimum long so the first
	 * input and first hyper armor are never blocked; latest is the newest attack, the only one
	 * allowed to finish; action is the last broadcast payload; flowerSound -1 means no petal sound
	 * yet.
	 */
	private static final class State {
		final MeleeComboTimeline timeline = new MeleeComboTimeline();
		final List<Attack> attacks = new ArrayList<>();
		long lastInputTick = Long.MIN_VALUE;
		long hyperArmorNext = Long.MIN_VALUE;
		long armorUntil;
		long recoveryUntil = Long.MIN_VALUE;
		MeleeProfile profile;
		ItemStack weapon = ItemStack.EMPTY;
		ItemStack offhand = ItemStack.EMPTY;
		ItemStack physicalMain = ItemStack.EMPTY;
		ItemStack physicalOffhand = ItemStack.EMPTY;
		int slot;
		boolean drawn;
		Attack latest;
		String armorSource = "";
		MeleeCombatStatePayload action;
		int flowerSound = -1;
	}
}
