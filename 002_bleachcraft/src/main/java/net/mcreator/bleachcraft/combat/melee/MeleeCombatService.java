/*
 * Server-side melee combo engine that keeps one State per player UUID in a shared static map and
 * drives every swing from input to removal. handleInput asks the combo timeline for a swing,
 * snapshots the selected weapon, slot and hand stacks, and queues an Attack. onPlayerTick then
 * advances each queued Attack every game tick: root motion, sounds, hit detection, finishing and
 * removal. Hit detection uses one of five paths: a posed weapon sweep, the Shinso blade, Tigre or
 * Giralda strike windows, or fixed hit frames. Every path funnels into hit(), which picks targets,
 * computes damage and fires on-hit effects. The current animation is published to tracking clients
 * with an increasing sequence number, and cancel() plus the lifecycle handlers reset or drop the
 * state.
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
import net.mcreator.bleachcraft.ability.arrancar.ArrancarFiloDelCero;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaSfx;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreSfx;
import net.mcreator.bleachcraft.ability.deathdealing.LethalDosageHelper;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruMovesServer;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruSfx;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruMovesServer;
import net.mcreator.bleachcraft.ability.kendo.KendoPassives;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraBloodLossHelper;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraProjectileShredder;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraUtils;
import net.mcreator.bleachcraft.ability.shinso.ShinsoMovesServer;
import net.mcreator.bleachcraft.ability.shinso.ShinsoSfx;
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
import net.mcreator.bleachcraft.combat.melee.MeleeProfile.FinalEffect;
import net.mcreator.bleachcraft.combat.melee.MeleeProfile.HitFrame;
import net.mcreator.bleachcraft.combat.mode.BattleInputPolicy;
import net.mcreator.bleachcraft.combat.mode.BattleModeBlockGuard;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.combat.scaling.DamageScaling;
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
import net.mcreator.bleachcraft.party.Allies;
import net.mcreator.bleachcraft.phone.DenreishinkiService;
import net.mcreator.bleachcraft.progression.adaptation.ArrancarAdaptationEffects;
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

public final class MeleeCombatService {
	/**
	 * Identifier of a movement-speed modifier that this class only ever removes: before each new
	 * swing and again in cancel.
	 */
	private static final Identifier SLOW = Identifier.fromNamespaceAndPath("bleachcraft", "melee_combo_slow");
	/**
	 * Gravity modifier applied with ADD_MULTIPLIED_TOTAL at -1, which scales total gravity by zero
	 * while an authored clip controls the player's height.
	 */
	private static final Identifier AUTHORED_GRAVITY = Identifier.fromNamespaceAndPath("bleachcraft", "melee_authored_gravity");
	/**
	 * Per-player combat state. An entry is created on the first accepted input, is kept across
	 * cancels, and is removed on logout or respawn or cleared when the server stops.
	 */
	private static final Map<UUID, State> STATES = new HashMap<>();
	/**
	 * Incremented for every MeleeCombatStatePayload built here, so each payload carries a larger
	 * number than the one before, across all players.
	 */
	private static long sequence;
	/**
	 * Extra reach for Los Lobos. It inflates the sweep bounds and stretches each collision box
	 * outward from its grip in weaponContact.
	 */
	static final double LOS_LOBOS_EDGE_REACH = 0.9;
	/**
	 * Scales a profile's sword reach bonus into blocks of sweep-bound inflation; a bonus of 0.2
	 * adds 1.0 block.
	 */
	static final double SWORD_TIP_REACH_MAX = 5.0;

	private MeleeCombatService() {
	}

	/**
	 * Handles the melee button state for one tick. A released button or an equipped phone or Daten
	 * cancels with a client stop. A blocked Murcielago swing is ignored without cancelling, and a
	 * paused Giralda string is left intact when the player cannot attack.
	 */
	public static void handleInput(ServerPlayer player, boolean active) {
		if (player == null) {
			return;
		}
		if (!active || DenreishinkiService.isEquipped(player) || DatenService.isEquipped(player)) {
			cancel(player, true);
			return;
		}
		MeleeWeaponResolver.Selection selected = MeleeWeaponResolver.resolve(player);
		if (selected != null && selected.profile().family() == MeleeProfile.Family.MURCIELAGO && !MurcielagoMelee.swingAllowed(player)) {
			return;
		}
		if (selected == null || !canAttack(player)) {
			if (selected == null || selected.profile().family() != MeleeProfile.Family.GIRALDA || !GiraldaMelee.pausesString(player)) {
				cancel(player, true);
			}
			return;
		}
		long now = player.level().getGameTime();
		// The state entry is made only after every refusal above has passed, so refused inputs
		// never allocate one.
		State state = STATES.computeIfAbsent(player.getUUID(), ignored -> new State());
		// At most one input is accepted per game tick, however many packets arrive.
		if (state.lastInputTick == now) {
			return;
		}
		state.lastInputTick = now;
		// If the weapon, slot or stacks differ from the running combo's snapshot, everything is
		// cancelled, timeline included, before the new swing is requested.
		if (state.profile != null && !matches(player, state, selected)) {
			cancel(player, true);
		}
		MeleeComboTimeline.Swing swing = state.timeline.request(selected.profile(), now);
		// A null swing means the timeline's gate refused this input.
		if (swing == null) {
			return;
		}
		// Senbonzakura swings come faster at low health.
		if (selected.profile().family() == MeleeProfile.Family.SENBONZAKURA && SenbonzakuraUtils.isLowHealth(player)) {
			state.timeline.hasten(now, 0.8D);
		}
		// A new katana swing first flushes any root motion the older swings still owe up to now,
		// then drops them, so only one katana swing stays live.
		if (selected.profile().family() == MeleeProfile.Family.KATANA) {
			for (Attack old : List.copyOf(state.attacks)) {
				applyAdvance(player, old, (int) (now - old.swing.startTick()));
			}
			state.attacks.clear();
		}
		// These copies form the snapshot that matches() compares every tick. A later change to the
		// live stacks therefore reads as a weapon swap.
		state.profile = selected.profile();
		state.weapon = selected.weapon().copy();
		state.offhand = selected.offhand().copy();
		state.physicalMain = player.getMainHandItem().copy();
		state.physicalOffhand = player.getOffhandItem().copy();
		state.drawn = selected.drawn();
		state.slot = player.getInventory().getSelectedSlot();
		// The assisted aim is flattened to a horizontal unit vector and becomes the swing's fixed
		// forward.
		Vec3 direction = TargetAssistService.meleeDirection(player, MeleeProfiles.playerRange(state.profile), state.profile.halfAngle());
		// The mode bonus is stored as a flat add: a mode multiplier of 1.25 yields 0.25, which
		// hit() adds per frame.
		Attack attack = new Attack(swing, horizontal(direction, player), baseDamage(player, selected), TransformationModeService.applyModeMeleeBonus(player, 1.0F) - 1.0F);
		// These seed the first interpolation step of hitWeapon's sweep.
		attack.previousPosition = player.position();
		attack.previousYaw = player.getYRot();
		// Captured at swing start: authored height travel is only followed for swings begun on the ground.
		attack.airborne = !player.onGround();
		attack.mainLeft = player.getMainArm() == HumanoidArm.LEFT;
		KatanaMelee.Slash startSlash = KatanaMelee.anySlash(swing.animation().name());
		attack.separateStrikes = TigreMelee.isTigre(swing) || GiraldaMelee.isGiralda(swing)
				|| startSlash != null && startSlash.separateHits();
		// A null weapon shape sends this attack to the non-geometry hit paths in onPlayerTick.
		attack.weaponShape = weaponGeometry(state.profile) ? MeleeWeaponShape.resolve(state.weapon, attack.mainLeft) : null;
		// The second hand's shape is posed with the opposite arm. When the offhand is empty, it
		// reuses the main weapon.
		if (state.profile.family() == MeleeProfile.Family.DUAL_WIELD || state.profile.family() == MeleeProfile.Family.LOS_LOBOS) {
			attack.offhandShape = MeleeWeaponShape.resolve(state.offhand.isEmpty() ? state.weapon : state.offhand, !attack.mainLeft);
		}
		state.attacks.add(attack);
		state.latest = attack;
		removeSlow(player);
		// The start impulse adds velocity once, before tick-zero root motion.
		if (state.profile.startImpulse() > 0.0D) {
			impulse(player, attack.forward, state.profile.startImpulse());
		}
		// Runs root motion and one-shot advances for tick zero, so motion starts on the same tick
		// as the input.
		applyAdvance(player, attack, 0);
		// Gravity is updated before the armor grant and the publish, so a height-holding clip is
		// weightless from its first tick.
		updateAuthoredGravity(player, state, now);
		grantAttackArmor(player, state, attack, now);
		publish(player, state, swing.animation(), now);

		ShinsoMelee.onSwingStart(player, swing);
		ShinsoMovesServer.onSwingStart(player, swing.animation().name(), swing.startTick());
		TigreMelee.Start tigreStart = TigreMelee.onSwingStart(player, swing, attack.forward);
		// The Tigre cast id and target feed later hits and movement limits; the Giralda target
		// likewise caps that family's step.
		attack.tigreCast = tigreStart.castId();
		attack.tigreTarget = tigreStart.target();
		attack.giraldaTarget = GiraldaMelee.onSwingStart(player, swing);
		MurcielagoMelee.onSwingStart(player, swing);

		// Sound selection stops at the first branch that matches. Several branches are left empty
		// because those clips are sounded later, from onPlayerTick.
		if (MeleeProfiles.shukei(state.profile)) {
			// The step index is clamped to the last clip. With four clips, step 5 plays index 3.
			player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
					BleachSounds.SENBON_SHUKEI_M1.get(Math.min(swing.stepIndex(), BleachSounds.SENBON_SHUKEI_M1.size() - 1)).get(),
					SoundSource.PLAYERS, 1.0F, 0.97F + player.getRandom().nextFloat() * 0.06F);
		} else if (state.profile.family() == MeleeProfile.Family.SENBONZAKURA) {
			// The shredder gets the absolute stroke number: the profile's first stroke plus the
			// step index. Its end tick is three ticks ahead.
			SenbonzakuraProjectileShredder.start(player, MeleeProfiles.firstStroke(state.profile) + swing.stepIndex(), now + 3L);
			// The roll covers one fewer index than the list holds, and flowerSound shifts it past
			// the previous pick. With 4 sounds and previous 2, a roll of 2 becomes 3 and a roll of
			// 1 stays 1.
			state.flowerSound = flowerSound(state.flowerSound, player.getRandom().nextInt(BleachSounds.SENBON_FLOWER_MELEE.size() - 1));
			boolean chain = MeleeProfiles.kageyoshi(state.profile);
			// Kageyoshi chains play louder and lower-pitched than plain petal swings.
			player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
					BleachSounds.SENBON_FLOWER_MELEE.get(state.flowerSound).get(),
					SoundSource.PLAYERS, chain ? 1.15F : 1.0F, (chain ? 0.82F : 0.92F) + player.getRandom().nextFloat() * (chain ? 0.12F : 0.16F));
		} else if (KatanaMelee.isAnySlash(swing.animation().name())) {
			// Slash sounds play at their authored tick instead.
		} else if (tiburonSwing(swing.animation().name()) >= 0) {
			// Tiburon swings are sounded from the tick instead.
		} else if (TigreMelee.isTigre(swing) && TigreSfx.hasClipCues(swing.animation().name())) {
			// Tigre clips play their own cues.
		} else if (GiraldaMelee.isGiralda(swing) && GiraldaSfx.hasClipCues(swing.animation().name())) {
			// Giralda clips play their own cues.
		} else if (MurcielagoMelee.isMurcielago(swing)) {
			// Murcielago swings get no generic swoosh.
		} else {
			// Pitch climbs 0.04 per combo step, so step 3 plays at 1.12.
			player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
					BleachSounds.SWOOSH.get(), SoundSource.PLAYERS, 0.6F, 1.0F + swing.stepIndex() * 0.04F);
		}
	}

	/**
	 * Vetoes the vanilla left-click attack when an equipped item, the battle-mode policy or the
	 * combo gate applies. The gate check needs a state, so a player without one is judged only on
	 * the first three conditions.
	 */
	public static void onAttackEntity(AttackEntityEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		State state = STATES.get(player.getUUID());
		// Denreishinki, Daten, the battle-mode block and the combo gate keep the vanilla attack from
		// dealing weapon damage on its own.
		if (DenreishinkiService.isEquipped(player) || DatenService.isEquipped(player)
				|| BattleInputPolicy.refusesVanillaAttack(BattleModeBlockGuard.inBattleMode(player), MeleeWeaponResolver.isMeleeUser(player))
				|| state != null && player.level().getGameTime() < state.timeline.nextAllowedTick()) {
			event.setCanceled(true);
		}
	}

	/**
	 * Advances every queued attack of one player by a game tick. It also re-checks that the weapon
	 * snapshot still matches and that the player may still attack; either failure cancels.
	 */
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		State state = STATES.get(player.getUUID());
		if (state == null) {
			return;
		}
		long now = player.level().getGameTime();
		MeleeWeaponResolver.Selection selected = MeleeWeaponResolver.resolve(player);
		// A null profile means the combo was cancelled. The entry stays so that its timeline and
		// armor cooldown persist.
		if (state.profile == null) {
			return;
		}
		if (selected == null || !matches(player, state, selected) || !canAttack(player)) {
			// A paused Giralda string keeps the profile and only drops the queued swings.
			if (selected != null && state.profile.family() == MeleeProfile.Family.GIRALDA
					&& matches(player, state, selected) && GiraldaMelee.pausesString(player)) {
				state.attacks.clear();
				state.latest = null;
				return;
			}
			cancel(player, true);
			return;
		}
		if (state.profile.family() == MeleeProfile.Family.MURCIELAGO && MurcielagoMovesServer.busy(player)) {
			// A running Murcielago move drops the queued swings.
			state.attacks.clear();
			state.latest = null;
			return;
		}
		// Iterates a copy because hit processing can cancel, which clears state.attacks mid-loop.
		for (Attack attack : List.copyOf(state.attacks)) {
			// Ticks are counted from the swing's scheduled start. Queued swings that have not
			// begun yet give negative values and are skipped.
			int ticks = (int) (now - attack.swing.startTick());
			if (ticks < 0) {
				continue;
			}
			// Shinso swings may hold the combo gate and run on their own clip clock.
			if (ShinsoMelee.isShinso(attack.swing)) {
				if (state.latest == attack) {
					ShinsoMelee.delayGate(player, state.timeline, attack.swing);
				}
				ticks = ShinsoMelee.clipTicks(player, attack.swing, ticks);
			}
			applyAdvance(player, attack, ticks);
			KatanaMelee.Slash slash = KatanaMelee.anySlash(attack.swing.animation().name());
			// Sound routing: Hozukimaru cues take priority and Shinso clips with their own cues
			// suppress everything here. Tigre and Giralda replay their cue lists, and a plain
			// katana slash sounds once when it reaches its authored sound tick.
			if (!playHozukiCues(player, attack, ticks)
					&& !ShinsoSfx.hasClipCues(attack.swing.animation().name())) {
				if (TigreMelee.isTigre(attack.swing) && TigreSfx.hasClipCues(attack.swing.animation().name())
						&& player.level() instanceof ServerLevel level) {
					// cuesPlayed is the index of the next cue, so each cue fires once even if
					// several fall due in a single tick.
					attack.cuesPlayed = TigreSfx.playDue(level, player.position().add(0.0D, 1.0D, 0.0D),
							attack.swing.animation().name(), attack.cuesPlayed, ticks, false);
					attack.slashSound = true;
				} else if (GiraldaMelee.isGiralda(attack.swing) && GiraldaSfx.hasClipCues(attack.swing.animation().name())
						&& player.level() instanceof ServerLevel level) {
					attack.cuesPlayed = GiraldaSfx.playDue(level, player.position().add(0.0D, 1.0D, 0.0D),
							attack.swing.animation().name(), attack.cuesPlayed, ticks, false);
					attack.slashSound = true;
				} else if (slash != null && !attack.slashSound && ticks >= slash.soundTick()) {
					attack.slashSound = true;
					DeferredHolder<SoundEvent, SoundEvent> slashSound = BleachSounds.meleeSwing(slash.sound());
					if (slashSound != null) {
						player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
								slashSound.get(), SoundSource.PLAYERS,
								1.0F, 0.98F + player.getRandom().nextFloat() * 0.04F);
					}
				}
			}
			int tiburon = tiburonSwing(attack.swing.animation().name());
			// Even Tiburon indices wait three ticks and odd ones sound at once. tiburon_melee_1
			// (index 0) plays at tick 3, and tiburon_melee_2 (index 1) plays at tick 0.
			if (tiburon >= 0 && !attack.slashSound && ticks >= (tiburon % 2 == 0 ? 3 : 0)) {
				attack.slashSound = true;
				DeferredHolder<SoundEvent, SoundEvent> swingSound = tiburon % 2 == 0 ? BleachSounds.TIBURON_MELEE_1 : BleachSounds.TIBURON_MELEE_2;
				player.level().playSound(null, player.getX(), player.getY(), player.getZ(), swingSound.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
			}
			// Single-hit slashes land damage once but show one hit effect per authored pass on
			// every target already struck.
			if (slash != null && !slash.separateHits()) {
				if (attack.weaponShape != null && !attack.landed.isEmpty()) {
					// Replay the hit effect on every landed target for each pass the clip reaches.
					List<Integer> passes = slash.hitTicks();
					while (attack.passesShown < passes.size() && ticks >= passes.get(attack.passesShown)) {
						for (UUID id : attack.landed) {
							if (player.level() instanceof ServerLevel level && level.getEntity(id) instanceof LivingEntity target && target.isAlive()) {
								katanaHit(player, target, KatanaMelee.anyIndex(slash.clip()));
							}
						}
						attack.passesShown++;
					}
				}
			}
			List<HitFrame> frames = attack.swing.step().hitFrames();
			if (attack.weaponShape != null) {
				// The contact count is recorded so the weapon slot is resent only when this tick
				// added a new contact.
				int contactsBefore = attack.contacted.size();
				hitWeapon(player, state, selected.weapon(), attack, ticks);
				// A hit can kill the player or cancel the combo. Returning here also skips the
				// gravity and armor upkeep at the end of the tick.
				if (!player.isAlive() || state.profile == null || !state.attacks.contains(attack)) {
					return;
				}
				// Durability loss changes the stack's components, which matches() compares.
				// Re-snapshotting stops the next tick from reading that as a weapon swap.
				state.weapon = selected.weapon().copy();
				state.physicalMain = player.getMainHandItem().copy();
				state.physicalOffhand = player.getOffhandItem().copy();
				if (state.drawn && attack.contacted.size() != contactsBefore) {
					BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
				}
			} else if (ShinsoMelee.alongBlade(attack.swing.animation().name())) {
				int contactsBefore = attack.contacted.size();
				hitShinsoBlade(player, state, selected.weapon(), attack, ticks);
				if (!player.isAlive() || state.profile == null || !state.attacks.contains(attack)) {
					return;
				}
				state.weapon = selected.weapon().copy();
				state.physicalMain = player.getMainHandItem().copy();
				state.physicalOffhand = player.getOffhandItem().copy();
				if (state.drawn && attack.contacted.size() != contactsBefore) {
					BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
				}
			} else if (TigreMelee.isTigre(attack.swing)) {
				int contactsBefore = attack.contacted.size();
				hitTigre(player, state, selected.weapon(), attack, ticks);
				if (!player.isAlive() || state.profile == null || !state.attacks.contains(attack)) {
					return;
				}
				state.weapon = selected.weapon().copy();
				state.physicalMain = player.getMainHandItem().copy();
				state.physicalOffhand = player.getOffhandItem().copy();
				if (state.drawn && attack.contacted.size() != contactsBefore) {
					BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
				}
			} else if (GiraldaMelee.isGiralda(attack.swing)) {
				// Giralda hits do not resend the weapon slot after contact, unlike the three sweep
				// paths above.
				hitGiralda(player, state, selected.weapon(), attack, ticks);
				if (!player.isAlive() || state.profile == null || !state.attacks.contains(attack)) {
					return;
				}
				state.weapon = selected.weapon().copy();
				state.physicalMain = player.getMainHandItem().copy();
				state.physicalOffhand = player.getOffhandItem().copy();
			} else {
			// Fixed-frame path: each frame fires once, on the first tick at or after its authored
			// tick, and the last frame is flagged as the final hit.
			for (int i = 0; i < frames.size(); i++) {
				if (!attack.hits[i] && ticks >= frames.get(i).tick()) {
					attack.hits[i] = true;
					// Steps that advance on every hit lunge before each frame's damage instead of
					// taking applyAdvance's one-shot impulse.
					if (attack.swing.step().advanceOnEveryHit()) {
						advanceDistance(player, attack.forward, attack.swing.step().advance());
					}
					hit(player, state, selected.weapon(), attack, frames.get(i), i == frames.size() - 1);
					if (!player.isAlive() || !CombatControlService.canAct(player, CombatAction.MELEE)
							|| state.profile == null || !state.attacks.contains(attack)) {
						return;
					}
					// Enchantments or authoritative damage may replace the equipped item while processing. Keep the
					// state, tracked render and physical stack synchronized beneath overlapping swings as well.
					state.weapon = selected.weapon().copy();
					state.physicalMain = player.getMainHandItem().copy();
					state.physicalOffhand = player.getOffhandItem().copy();
					if (state.drawn) {
						BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
					}
				}
			}
			}
			// Only the newest attack runs finish(). An older overlapping swing ends without
			// triggering recovery or gate changes.
			if (ticks >= attack.swing.animation().durationTicks() && !attack.finished) {
				attack.finished = true;
				if (state.latest == attack) {
					finish(player, state, attack, now);
				}
			}
			// Removal waits for both the clip end and the step's last hit tick, so hit frames
			// authored past the clip still fire.
			if (ticks >= Math.max(attack.swing.animation().durationTicks(), attack.swing.step().lastHitTick()) && attack.finished) {
				state.attacks.remove(attack);
			}
		}
		updateAuthoredGravity(player, state, now);
		// Combat armor granted for a greatsword swing is cleared once the game time passes that
		// swing's end tick.
		if (!state.armorSource.isEmpty() && now >= state.armorUntil) {
			CombatArmorService.clearIfSource(player, state.armorSource);
			state.armorSource = "";
		}
	}

	/**
	 * True while any unfinished attack has a swing window covering the current game tick.
	 */
	public static boolean hasStartedAttack(ServerPlayer player) {
		State state = STATES.get(player.getUUID());
		if (state == null) {
			return false;
		}
		long now = player.level().getGameTime();
		return state.attacks.stream().anyMatch(attack -> !attack.finished && now >= attack.swing.startTick() && now < attack.swing.endTick());
	}

	/**
	 * True while the published animation is still running for an unchanged weapon selection.
	 * Katana combo clips 1 to 5 keep ownership through a recovery tail of 11 ticks when moving or
	 * 13 when still. For example, a clip started at 100 lasting 12 ticks is owned until 112, then
	 * until 125 if the player stands still.
	 */
	public static boolean ownsAuthoredAction(ServerPlayer player) {
		if (player == null || player.level() == null) {
			return false;
		}
		State state = STATES.get(player.getUUID());
		if (state == null || state.action == null || state.profile == null) {
			return false;
		}
		MeleeWeaponResolver.Selection selected = MeleeWeaponResolver.resolve(player);
		if (selected == null || !matches(player, state, selected)) {
			return false;
		}
		long now = player.level().getGameTime();
		long start = state.action.startGameTime();
		if (now < start) {
			return false;
		}
		// A negative duration is treated as zero, so such an action is never owned by its main
		// window.
		long end = start + Math.max(0, state.action.durationTicks());
		if (now < end) {
			return true;
		}
		if (state.profile.family() != MeleeProfile.Family.KATANA) {
			return false;
		}
		int combo = katanaCombo(state.action.name());
		if (combo < 1) {
			return false;
		}
		int recoveryTicks = moving(player) ? 11 : 13;
		return now < end + recoveryTicks;
	}

	/**
	 * Parses the combo number from a katana clip name: "shikai_combo_3" gives 3, while
	 * "shikai_combo_6", "shikai_combo_12" or any other prefix gives -1.
	 */
	private static int katanaCombo(String animation) {
		String prefix = "shikai_combo_";
		if (animation == null || !animation.startsWith(prefix)) {
			return -1;
		}
		String suffix = animation.substring(prefix.length());
		if (suffix.length() != 1 || suffix.charAt(0) < '1' || suffix.charAt(0) > '5') {
			return -1;
		}
		return suffix.charAt(0) - '0';
	}

	/**
	 * Gate for starting or continuing a combo. A movement lock only blocks melee when Giralda's
	 * plant cannot be cut by M1. When the player variables are absent, the transformation checks
	 * are skipped.
	 */
	private static boolean canAttack(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		return player.isAlive() && !player.isSpectator() && !player.isPassenger() && !player.isUsingItem()
				&& CombatControlService.canAct(player, CombatAction.MELEE)
				&& (!CombatControlService.isMovementLocked(player) || GiraldaMovesServer.m1CutsPlant(player))
				&& (vars == null || !vars.LosLobosTransforming
				&& !vars.PanteraTransforming && !vars.TiburonTransforming && !vars.TigreTransforming
				&& !vars.GiraldaTransforming && !vars.MurcielagoTransforming);
	}

	/**
	 * All seven conditions must hold: same profile, same drawn state, same hotbar slot, and
	 * unchanged resolved weapon, resolved offhand and both physical hand stacks.
	 */
	private static boolean matches(ServerPlayer player, State state, MeleeWeaponResolver.Selection selected) {
		return state.profile.id().equals(selected.profile().id())
				&& state.drawn == selected.drawn()
				&& state.slot == player.getInventory().getSelectedSlot()
				&& ItemStack.isSameItemSameComponents(state.weapon, selected.weapon())
				&& ItemStack.isSameItemSameComponents(state.offhand, selected.offhand())
				&& ItemStack.isSameItemSameComponents(state.physicalMain, player.getMainHandItem())
				&& ItemStack.isSameItemSameComponents(state.physicalOffhand, player.getOffhandItem());
	}

	/**
	 * Runs only for finisher swings. Standing still can push the gate back by 8 ticks after steps
	 * 1 and 3, or 7 after other steps, plus the profile's post-combo delay. With an end tick of
	 * 200, step 1 and a delay of 4, the gate becomes 212.
	 */
	private static void finish(ServerPlayer player, State state, Attack attack, long now) {
		if (!attack.swing.finisher()) {
			return;
		}
		MeleeProfile profile = attack.swing.profile();
		if (profile.idleRecoveryAddsDelay() && !moving(player)) {
			int recoveryTicks = attack.swing.stepIndex() == 1 || attack.swing.stepIndex() == 3 ? 8 : 7;
			state.timeline.extendGate(attack.swing.endTick() + recoveryTicks + profile.postComboDelayTicks());
		}
		// The recovery animation is published with the swing's end tick as its start, so clients
		// join it already partway through. It is skipped if that recovery has already run out.
		if (profile.postComboRecovery() != null) {
			MeleeProfile.Animation recovery = profile.postComboRecovery();
			state.recoveryUntil = attack.swing.endTick() + recovery.durationTicks();
			if (now < state.recoveryUntil) {
				publish(player, state, recovery, attack.swing.endTick());
			}
		}
	}

	/**
	 * An index outside KatanaMelee.ALL falls back to full volume. The impact plays at 0.9 times
	 * the slash set's hit volume, at 60 percent of the target's height.
	 */
	private static void katanaHit(ServerPlayer player, LivingEntity target, int slash) {
		float mix = slash >= 0 && slash < KatanaMelee.ALL.size()
				? KatanaMelee.setOf(KatanaMelee.ALL.get(slash)).hitVolume() : 1.0F;
		// Shared impact sound, scaled by the slash set's hit volume.
		target.level().playSound(null, target.getX(), target.getY(0.6D), target.getZ(),
				BleachSounds.KATANA_HIT_IMPACT.get(), SoundSource.PLAYERS,
				0.9F * mix, 0.96F + player.getRandom().nextFloat() * 0.08F);
		// Hit effect for everyone tracking the target.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
				new KatanaHitFxPayload(player.getId(), target.getId(), slash, humanoid(target)));
	}

	// Targets that get the humanoid hit effect.
	static boolean humanoid(LivingEntity target) {
		return target instanceof Player
				|| target instanceof HumanoidRigEntity
				|| target instanceof AbstractIllager
				|| target instanceof Witch
				|| target instanceof AbstractVillager
				|| target instanceof Zombie
				|| target instanceof AbstractSkeleton
				|| target instanceof AbstractPiglin;
	}

	/**
	 * Interrupts the player's combo after a parry. The parried pose comes from the slash set of
	 * the last unfinished slash in the attack list, or the plain katana set when none is running.
	 * The cancel sends no stop, because the parried payload replaces it at once.
	 */
	public static void parried(ServerPlayer player) {
		State state = STATES.get(player.getUUID());
		if (state == null) {
			return;
		}
		KatanaMelee.Set set = KatanaMelee.KATANA;
		for (Attack attack : state.attacks) {
			KatanaMelee.Slash slash = KatanaMelee.anySlash(attack.swing.animation().name());
			if (!attack.finished && slash != null) {
				set = KatanaMelee.setOf(slash);
			}
		}
		cancel(player, false);
		long now = player.level().getGameTime();
		state.action = new MeleeCombatStatePayload(player.getUUID(), set.parried(), now, set.parriedTicks(), 1.0D, ++sequence);
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state.action);
	}

	// Pushes the next allowed swing back by the stun; never shortens a pause already running.
	public static void holdForParry(ServerPlayer player, int stunTicks) {
		State state = STATES.get(player.getUUID());
		if (state == null) {
			return;
		}
		long now = player.level().getGameTime();
		// The stun is stacked on whichever is later, now or the current gate. With now 100, gate
		// 104 and a stun of 10, the next swing opens at 114.
		state.timeline.extendGate(Math.max(now, state.timeline.nextAllowedTick()) + stunTicks);
	}

	/**
	 * Lets cancel() tell whether a parried pose is still on screen.
	 */
	private static boolean parriedPlaying(State state, long now) {
		return state.action != null
				&& KatanaMelee.parriedSet(state.action.name()) != null
				&& now < state.action.startGameTime() + state.action.durationTicks();
	}

	/**
	 * True while any unfinished attack plays a slash clip and a combo is active.
	 */
	public static boolean inKatanaSlash(ServerPlayer player) {
		State state = STATES.get(player.getUUID());
		return state != null && state.profile != null && state.attacks.stream()
				.anyMatch(a -> !a.finished && KatanaMelee.isAnySlash(a.swing.animation().name()));
	}

	/**
	 * The payload is kept as state.action so that late trackers and ownership checks can read it.
	 */
	private static void publish(ServerPlayer player, State state, MeleeProfile.Animation animation, long now) {
		state.action = new MeleeCombatStatePayload(player.getUUID(), animation.name(), now, animation.durationTicks(), animation.speed(), ++sequence);
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state.action);
	}

	/**
	 * Runs each tick and from cancel. Gravity is zeroed while any attack's clip controls height,
	 * and the modifier comes off as soon as none does. Elapsed clip time is ticks times speed over
	 * 20, so 10 ticks at speed 1.5 is 0.75 seconds.
	 */
	private static void updateAuthoredGravity(ServerPlayer player, State state, long now) {
		boolean controlling = false;
		for (Attack attack : state.attacks) {
			ZanpakutoRootMotion.Clip motion = ZanpakutoRootMotion.get(attack.swing.animation().name());
			double elapsed = (now - attack.swing.startTick()) * attack.swing.animation().speed() / 20.0D;
			if (holdsHeight(motion, elapsed, attack.airborne)) {
				controlling = true;
				break;
			}
		}
		AttributeInstance attribute = player.getAttribute(Attributes.GRAVITY);
		if (attribute == null) {
			return;
		}
		if (controlling) {
			if (!attribute.hasModifier(AUTHORED_GRAVITY)) {
				// The modifier is added only when absent, so repeated ticks do not stack it.
				attribute.addTransientModifier(new AttributeModifier(AUTHORED_GRAVITY, -1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			}
		} else {
			attribute.removeModifier(AUTHORED_GRAVITY);
		}
	}

	private static void removeSlow(ServerPlayer player) {
		AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
		if (speed != null) {
			speed.removeModifier(SLOW);
		}
	}

	/**
	 * Greatsword only. The first step grants hyper armor at most once per 300 ticks; later steps
	 * grant armor of 20 for the clip's duration. The source name, such as "greatsword_melee_2",
	 * lets the tick handler and cancel clear only armor this class granted.
	 */
	private static void grantAttackArmor(ServerPlayer player, State state, Attack attack, long now) {
		if (attack.swing.profile().family() != MeleeProfile.Family.GREATSWORD) {
			return;
		}
		int index = attack.swing.stepIndex();
		String source = "greatsword_melee_" + (index + 1);
		if (index == 0) {
			if (now < state.hyperArmorNext) {
				return;
			}
			state.hyperArmorNext = now + 300L;
			CombatArmorService.grantHyperArmor(player, attack.swing.animation().durationTicks(), source);
		} else {
			CombatArmorService.grantArmor(player, attack.swing.animation().durationTicks(), 20.0F, source);
		}
		state.armorSource = source;
		state.armorUntil = attack.swing.endTick();
	}

	/**
	 * Moves the player for the ticks elapsed since the last call, so repeated calls never
	 * double-apply motion. Katana and slash clips follow authored root motion sampled from
	 * motionTick to now, converted to clip seconds. With motionTick 4, ticks 7 and speed 1, the
	 * slice runs from 0.2 to 0.35 seconds.
	 */
	private static void applyAdvance(ServerPlayer player, Attack attack, int ticks) {
		MeleeProfile.Step step = attack.swing.step();
		// Katana and slash clips move by their authored root motion.
		if (attack.swing.profile().family() == MeleeProfile.Family.KATANA
				|| KatanaMelee.isAnySlash(attack.swing.animation().name())) {
			ZanpakutoRootMotion.Clip motion = ZanpakutoRootMotion.get(attack.swing.animation().name());
			if (motion == null) {
				return;
			}
			// Motion is clamped at the clip end, so late ticks add nothing once the whole clip has
			// played.
			int through = Math.min(ticks, attack.swing.animation().durationTicks());
			if (through <= attack.motionTick) {
				return;
			}
			double speed = attack.swing.animation().speed();
			ZanpakutoRootMotion.Vector local = motion.increment(
					attack.motionTick * speed / 20.0D, through * speed / 20.0D, player.getYRot());
			attack.motionTick = through;
			moveAuthored(player, authoredStep(local, attack.airborne));
			return;
		}
		if (TigreMelee.isTigre(attack.swing)) {
			int through = Math.min(ticks, attack.swing.animation().durationTicks());
			if (through <= attack.motionTick) {
				return;
			}
			double distance = TigreMelee.travel(attack.swing.animation().name(),
					attack.motionTick / 20.0D, through / 20.0D);
			attack.motionTick = through;
			// Never step past the limit set by the target.
			distance = Math.min(distance, TigreMelee.stepLimit(player.position(), attack.forward, attack.tigreTarget));
			if (distance > 1.0E-5D) {
				moveAuthored(player, attack.forward.scale(distance));
			}
			return;
		}
		if (GiraldaMelee.isGiralda(attack.swing)) {
			int through = Math.min(ticks, attack.swing.animation().durationTicks());
			if (through <= attack.motionTick) {
				return;
			}
			double distance = GiraldaMelee.travel(attack.swing.animation().name(),
					attack.motionTick / 20.0D, through / 20.0D);
			attack.motionTick = through;
			// Never step past the limit set by the target.
			distance = Math.min(distance, GiraldaMelee.stepLimit(player.position(), attack.forward, attack.giraldaTarget));
			if (distance > 1.0E-5D) {
				moveAuthored(player, attack.forward.scale(distance));
			}
			return;
		}
		// Other families get a single impulse at the step's advance tick. A negative advance tick
		// disables it, as does advancing on every hit.
		if (!step.advanceOnEveryHit() && !attack.advanced && step.advanceTick() >= 0 && ticks >= step.advanceTick()) {
			attack.advanced = true;
			impulse(player, attack.forward, step.advance());
		}
	}

	/**
	 * Swings begun in the air drop the vertical part of authored motion, keeping only horizontal
	 * travel.
	 */
	static Vec3 authoredStep(ZanpakutoRootMotion.Vector local, boolean airborne) {
		return new Vec3(local.x(), airborne ? 0.0D : local.y(), local.z());
	}

	// Authored height is only followed for swings started on the ground.
	static boolean holdsHeight(ZanpakutoRootMotion.Clip motion, double seconds, boolean airborne) {
		return !airborne && motion != null && motion.controlsHeight(seconds);
	}

	/**
	 * Adds velocity rather than moving directly. Setting hurtMarked makes the server push the new
	 * motion to the client.
	 */
	private static void impulse(ServerPlayer player, Vec3 direction, double blocks) {
		if (blocks <= 0.0D || player.isPassenger()) {
			return;
		}
		player.setDeltaMovement(player.getDeltaMovement().add(direction.scale(blocks)));
		player.hurtMarked = true;
	}

	// Game rule, not authored motion: M1 advances by a fixed distance independent of the clip. Wall
	// clearance limits only this input-owned translation; the lunge never pushes through a surface.
	private static void advanceDistance(ServerPlayer player, Vec3 direction, double blocks) {
		if (blocks <= 0.0D || player.isPassenger() || CombatControlService.isMovementLocked(player)) {
			return;
		}
		Vec3 requested = direction.scale(blocks);
		double allowed = 1.0D;
		// Twelve halvings pin the largest clear fraction to within 1/4096 of the request. For a
		// 2-block lunge with a wall 1.3 blocks ahead, the fraction settles near 0.65.
		if (!clearStep(player, requested)) {
			double lower = 0.0D;
			double upper = 1.0D;
			for (int i = 0; i < 12; i++) {
				double middle = (lower + upper) * 0.5D;
				if (clearStep(player, requested.scale(middle))) {
					lower = middle;
				} else {
					upper = middle;
				}
			}
			allowed = lower;
		}
		// Lunges that would move under 0.00001 blocks are dropped.
		if (allowed * blocks <= 1.0E-5D) {
			return;
		}
		// All fields are relative, so this moves the player by the offset and leaves velocity and
		// rotation unchanged.
		player.connection.teleport(new PositionMoveRotation(requested.scale(allowed), Vec3.ZERO, 0.0F, 0.0F), Relative.ALL);
	}

	private static void moveAuthored(ServerPlayer player, Vec3 movement) {
		RootMotionMover.move(player, movement, 0.0D);
	}

	private static boolean clearStep(ServerPlayer player, Vec3 movement) {
		// The box swept toward the target is shrunk slightly, so merely touching a face does not
		// count as a collision.
		AABB destination = player.getBoundingBox().expandTowards(movement).deflate(1.0E-5D);
		return player.level().getWorldBorder().isWithinBounds(destination)
				&& player.level().noCollision(player, destination);
	}

	/**
	 * Most unarmed and Arrancar families use fixed bases scaled by DamageScaling. Senbonzakura
	 * uses its petal damage, and Shukei a flat 13. Other weapons sum their main-hand attack-damage
	 * modifiers on a zero base, floor the result at 1 and scale it. A weapon with a +6 modifier
	 * gives 6 times the scaling.
	 */
	private static float baseDamage(ServerPlayer player, MeleeWeaponResolver.Selection selected) {
		if (selected.profile().family() == MeleeProfile.Family.UNARMED) {
			return 1.0F;
		}
		if (selected.profile().family() == MeleeProfile.Family.PANTERA) {
			return (float) (8.2F * DamageScaling.meleeFor(player));
		}
		if (selected.profile().family() == MeleeProfile.Family.TIGRE) {
			return (float) (5.0D * DamageScaling.meleeFor(player));
		}
		if (selected.profile().family() == MeleeProfile.Family.GIRALDA) {
			return (float) (5.0D * DamageScaling.meleeFor(player));
		}
		if (selected.profile().family() == MeleeProfile.Family.MURCIELAGO) {
			return (float) (5.0D * DamageScaling.meleeFor(player));
		}
		if (MeleeProfiles.shukei(selected.profile())) {
			return 13.0F; // 6.5 hearts
		}
		if (selected.profile().family() == MeleeProfile.Family.SENBONZAKURA) {
			return MeleeProfiles.petalDamage(selected.profile());
		}
		// A throwaway attribute instance with a no-op change callback, used only to combine the
		// weapon's modifiers the way the attribute system does.
		AttributeInstance damage = new AttributeInstance(Attributes.ATTACK_DAMAGE, ignored -> {
		});
		damage.setBaseValue(0.0D);
		selected.weapon().forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
			if (attribute.equals(Attributes.ATTACK_DAMAGE)) {
				damage.addOrUpdateTransientModifier(modifier);
			}
		});
		return (float) (Math.max(1.0F, (float) damage.getValue()) * DamageScaling.meleeFor(player));
	}

	/**
	 * Frame-based hit with no weapon samples: targets are found by range and cone.
	 */
	private static void hit(ServerPlayer player, State state, ItemStack weapon, Attack attack, HitFrame frame, boolean finalHit) {
		hit(player, state, weapon, attack, frame, finalHit, null);
	}

	/**
	 * Resolves one hit against every eligible target. Weapon samples, when given, replace the
	 * range box and cone with posed-weapon contact and limit each target to one contact per
	 * strike.
	 */
	private static void hit(ServerPlayer player, State state, ItemStack weapon, Attack attack, HitFrame frame,
			boolean finalHit, List<MeleeWeaponSweep.Sample> weaponSamples) {
		ServerLevel level = player.level();
		MeleeProfile profile = attack.swing.profile();
		MeleeProfile.Step step = attack.swing.step();
		// Katana strikes along the view; every other family along the direction captured at swing start.
		Vec3 direction = profile.family() == MeleeProfile.Family.KATANA
				? horizontal(player.getLookAngle(), player) : attack.forward;
		// Senbonzakura's fourth step is a lance thrust with its own reach.
		boolean lance = profile.family() == MeleeProfile.Family.SENBONZAKURA && !MeleeProfiles.shukei(profile) && attack.swing.stepIndex() == 3;
		double range = lance ? MeleeProfiles.lanceReach(profile) : MeleeProfiles.playerRange(profile);
		Vec3 eye = player.getEyePosition();
		Vec3 end = eye.add(direction.scale(range));
		// Without samples, the search box is the player's box widened by the range horizontally
		// and 2.5 blocks vertically, then shifted half the range forward.
		AABB box = weaponSamples == null
				? player.getBoundingBox()
						.inflate(range, 2.5D, range)
						.move(direction.scale(range * 0.5D))
				: MeleeWeaponSweep.bounds(weaponSamples);
		if (box == null) {
			return;
		}
		double losReach = profile.family() == MeleeProfile.Family.LOS_LOBOS ? LOS_LOBOS_EDGE_REACH : 0.0D;
		double swordReach = MeleeProfiles.swordReachBonus(profile);
		// Giralda reaches a little further into a target it holds.
		boolean giralda = profile.family() == MeleeProfile.Family.GIRALDA;
		double giraldaReach = giralda ? 0.4D : 0.0D;
		if (weaponSamples != null) {
			// The sample bounds grow by the reach extensions so weaponContact can still see
			// targets they reach. For Los Lobos with no sword bonus, that is 0.95 blocks.
			box = box.inflate(0.05D + losReach + swordReach * SWORD_TIP_REACH_MAX + giraldaReach);
		}
		for (LivingEntity target : CombatGeometry.livingEntities(level, player, box,
				entity -> entity != player && entity.isAlive() && !entity.isSpectator() && TargetAssistService.isHostileTarget(player, entity))) {
			// Re-checked per target because a previous target's hit may have killed the player or
			// cancelled the combo.
			if (!player.isAlive() || !CombatControlService.canAct(player, CombatAction.MELEE)
					|| state.profile == null || !state.attacks.contains(attack)) {
				return;
			}
			// Multipart targets are aimed at a chosen part; others at the nearest point of their
			// box to the eye.
			Vec3 point = CombatGeometry.multipart(target) ? CombatGeometry.aimPoint(target, eye) : CombatGeometry.closestPoint(target, eye);
			if (weaponSamples != null) {
				if (attack.contacted.contains(target.getUUID())) {
					continue;
				}
				point = weaponContact(player, target, weaponSamples, losReach, swordReach,
						giralda && GiraldaMovesServer.holds(player, target) ? giraldaReach : 0.0D);
				if (point == null) {
					continue;
				}
			}
			// Reach is measured on the horizontal plane only.
			Vec3 delta = new Vec3(point.x - eye.x, 0.0D, point.z - eye.z);
			double distance = delta.length();
			// For Los Lobos, a target the centre ray passes through also counts, even outside the
			// cone, unless it lies behind the player.
			boolean losLobosTransformed = profile.family() == MeleeProfile.Family.LOS_LOBOS
					&& delta.dot(direction) >= -0.1D
					&& CombatGeometry.clip(target, eye, end, 1.0D).isPresent();
			// Frame hits need range plus the cone, or a distance of 0.2 blocks or less. A half
			// angle of 60 degrees accepts directions whose dot with forward is at least 0.5.
			boolean inReach = lance ? inLance(delta, direction, target.getBbWidth(), MeleeProfiles.lanceReach(profile), MeleeProfiles.lanceRadius(profile))
					: weaponSamples != null || losLobosTransformed || distance <= MeleeProfiles.playerRange(profile) && (distance <= 0.2D
							|| delta.scale(1.0D / distance).dot(direction) >= Math.cos(Math.toRadians(profile.halfAngle())));
			if (!inReach) {
				continue;
			}
			if (!CombatGeometry.visible(level, player, eye, point)) {
				continue;
			}
			DamageSource source = weapon.isEmpty() ? player.damageSources().playerAttack(player) : weapon.getDamageSource(player);
			if (!Allies.canHarm(player, target) || InvincibilityFrameService.shouldBlockDamage(target, source)) {
				continue;
			}
			// The mode bonus is added once per frame the hit stands for. A combined sweep of three
			// frames with base 6, multiplier 1.2 and bonus 0.25 deals 7.2 plus 0.75, or 7.95.
			float damage = attack.baseDamage * frame.multiplier() + attack.modeBonus * (weaponSamples == null || attack.separateStrikes ? 1 : step.hitFrames().size());
			if (!weapon.isEmpty()) {
				damage = EnchantmentHelper.modifyDamage(level, weapon, target, source, damage);
			}
			// Kendo waza bonus.
			damage += KendoPassives.wazaDamage(player);
			// Zero, negative or non-finite damage skips the target before it is marked as
			// contacted.
			if (damage <= 0.0F || !Float.isFinite(damage)) {
				continue;
			}
			if (weaponSamples != null) {
				// The target is marked before damage, so later samples in the same strike skip it
				// even if the hurt call fails.
				attack.contacted.add(target.getUUID());
			}
			// When a step bypasses hurt cooldown, the target's invulnerability is zeroed just for
			// this hit and restored in the finally block.
			boolean ignoreCooldown = step.bypassHurtCooldown();
			int immunity = target.invulnerableTime;
			float healthBefore = target.getHealth() + target.getAbsorptionAmount();
			// Targets in these breakout states still take damage but do not receive the
			// confirmed-hit callbacks below.
			boolean escape = target instanceof FishboneDEntity brute
					&& (brute.breakoutRoaring() || brute.breakoutProtected())
					|| target instanceof AcidwireEntity wire && wire.breakingOut()
					|| target instanceof BawaBawaEntity snake && snake.ignoresMeleePressure();
			// A guard counts only when the target is guarding and the attacker stands within its
			// frontal arc.
			boolean guard = WeaponGuardService.isGuarding(target)
					&& GuardRules.frontal(target.getLookAngle(), player.position().subtract(target.position()));
			// A frontal guard denies the Filo del Cero bonus and the on-hit effects below.
			if (!guard) {
				damage += ArrancarFiloDelCero.bonusDamage(player);
			}
			// The limb is read before damage, while the contact point still refers to the pre-hit
			// pose.
			int spiderLimb = target instanceof SpiderHollowEntity spider ? spider.nearestLimb(point) : -1;
			// The target keeps its motion: melee hits deal no knockback.
			Vec3 heldMotion = target.getDeltaMovement();
			boolean landed;
			try {
				if (ignoreCooldown) {
					target.invulnerableTime = 0;
				}
				// Damage goes through the adaptation layer. Senbonzakura hits are made
				// unparryable, and slash and Murcielago hits mute the vanilla hurt sound.
				landed = ArrancarAdaptationEffects.hit(player, target, damage, ArrancarAdaptationEffects.Source.M1,
						dealt -> profile.family() == MeleeProfile.Family.SENBONZAKURA
								? ParryService.unparryable(() -> target.hurtServer(level, source, dealt))
								// Slash and Murcielago hits bring their own sounds, so the vanilla hurt sound is muted.
								: (KatanaMelee.isAnySlash(attack.swing.animation().name())
										|| MurcielagoMelee.isMurcielago(attack.swing))
										? AbilityHurtSound.muted(() -> target.hurtServer(level, source, dealt))
										: target.hurtServer(level, source, dealt));
			} finally {
				if (ignoreCooldown) {
					target.invulnerableTime = immunity;
				}
			}
			if (heldMotion != null) {
				target.setDeltaMovement(heldMotion);
				target.hurtMarked = true;
			}
			// Effects below run only for hits the damage call reports as landed.
			if (!landed) {
				continue;
			}
			int slash = KatanaMelee.anyIndex(attack.swing.animation().name());
			if (slash >= 0 && !guard) {
				katanaHit(player, target, slash);
				// A target's first landing counts the passes the clip has already reached.
				if (attack.landed.add(target.getUUID()) && attack.passesShown == 0) {
					List<Integer> passes = KatanaMelee.ALL.get(slash).hitTicks();
					int ticks = (int) (player.level().getGameTime() - attack.swing.startTick());
					while (attack.passesShown < passes.size() && ticks >= passes.get(attack.passesShown)) {
						attack.passesShown++;
					}
					attack.passesShown = Math.max(1, attack.passesShown);
				}
			}
			if (!guard) {
				TigreMelee.onHit(player, attack.tigreCast, attack.swing, target, point);
			}
			if (!guard) {
				GiraldaMelee.onHit(player, attack.swing, attack.strike, target, point);
			}
			if (!guard) {
				MurcielagoMelee.onHit(player, attack.swing, target, point);
			}
			// Air-hold reacts to every landed hit, guarded or not.
			AirHoldService.onMeleeHit(player, target, direction, attack.swing.finisher());
			// Kendo's waza fires only on an unguarded strike that landed.
			if (!guard) {
				KendoPassives.wazaHit(player, target, KendoPassives.contact(player, target));
			}
			if (!guard) {
				ArrancarFiloDelCero.onMeleeHit(player, target);
			}
			if (!guard && target.isAlive()) {
				HyorinmaruMovesServer.onMeleeHit(player, target);
			}
			if (!guard && target.isAlive()) {
				ZangetsuMovesServer.onMeleeHit(player, target);
			}
			if (!guard) {
				HozukimaruMovesServer.onMeleeHit(player, target);
			}
			if (!guard) {
				ShinsoMovesServer.onMeleeHit(player, target);
			}
			if (!guard && MeleeProfiles.shukei(profile) && target.isAlive()) {
				SenbonzakuraBloodLossHelper.addStack(target, player);
			} else if (!guard && profile.family() == MeleeProfile.Family.SENBONZAKURA && target.isAlive()) {
				SenbonzakuraBloodLossHelper.bleedFromPetals(target, player);
			}
			// Confirmed-hit callbacks need a real loss in health plus absorption. From 40 down to
			// 33.5, they receive 6.5.
			if (!guard && !escape && target.isAlive() && target.getHealth() + target.getAbsorptionAmount() < healthBefore) {
				float actualDamage = healthBefore - target.getHealth() - target.getAbsorptionAmount();
				if (target instanceof SpiderHollowEntity spider) {
					spider.onConfirmedMeleeHit(player, attack.swing.startTick(), profile.standardComboLength(), actualDamage, spiderLimb);
				}
				if (target instanceof FishboneDEntity brute) {
					brute.onConfirmedMeleeHit(player, attack.swing.startTick(), profile.standardComboLength(), actualDamage);
				}
				if (target instanceof AcidwireEntity wire) {
					wire.onConfirmedMeleeHit(player, attack.swing.startTick(), profile.standardComboLength(), actualDamage);
				}
				if (target instanceof NeutralHollowEntity duo) {
					duo.onConfirmedMeleeHit(player, attack.swing.startTick(), profile.standardComboLength(), actualDamage);
				}
				if (target instanceof BawaBawaEntity snake) {
					snake.onConfirmedMeleeHit(player, attack.swing.startTick(), profile.standardComboLength(), actualDamage);
				}
			}
			if (!weapon.isEmpty()) {
				// Post-attack enchantment effects and durability, as a vanilla hit applies them.
				EnchantmentHelper.doPostAttackEffectsWithItemSource(level, target, source, weapon);
				if (!player.isAlive() || !CombatControlService.canAct(player, CombatAction.MELEE)
						|| state.profile == null || !state.attacks.contains(attack)) {
					return;
				}
				// Stacks with durability use the stack-level post-hurt; stacks without it go
				// straight to the item.
				if (weapon.hurtEnemy(target, player)) {
					if (weapon.getMaxDamage() > 0) {
						weapon.postHurtEnemy(target, player);
					} else {
						weapon.getItem().postHurtEnemy(weapon, target, player);
					}
				}
			}
			player.setLastHurtMob(target);
			// Each landed target costs 0.1 exhaustion.
			player.causeFoodExhaustion(0.1F);
			// Lethal dosage stacks come only from the final frame of a step authored with that
			// effect, and only in Vollstandig or with the Gift Ball Deluxe active.
			if (finalHit && step.finalEffect() == FinalEffect.STAFF_LETHAL_DOSAGE) {
				BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
				if (vars != null && (vars.Vollstandig || vars.GiftBallDeluxeActive)) {
					LethalDosageHelper.addStacks(target, player, 2);
				}
			}
		}
	}

	// Never repeats the previous sound: a roll at or above it is shifted up by one.
	static int flowerSound(int previous, int roll) {
		// A previous value of -1 means no sound yet, so the roll is returned unchanged.
		if (previous >= 0 && roll >= previous) {
			return roll + 1;
		}
		return roll;
	}

	// Whether a horizontal offset falls inside the lance box in front of the attacker.
	static boolean inLance(Vec3 delta, Vec3 forward, double targetWidth) {
		// Uses the default lance of 5.9 blocks of reach and 0.75 blocks of radius.
		return inLance(delta, forward, targetWidth, 5.9D, 0.75D);
	}

	/**
	 * Projects the offset onto the flattened forward direction (along) and its perpendicular
	 * (across). The target's half-width pads the back edge and the radius. Facing +Z, an offset of
	 * (0.5, 3) with width 0.6 gives along 3 and across 0.5, within 0.75 plus 0.3, so it hits. A
	 * vertical forward direction never hits.
	 */
	static boolean inLance(Vec3 delta2d, Vec3 forward, double targetWidth, double reach, double radius) {
		Vec3 f = new Vec3(forward.x, 0.0D, forward.z);
		if (f.lengthSqr() < 1.0E-9D) {
			return false;
		}
		f = f.normalize();
		double along = delta2d.x * f.x + delta2d.z * f.z;
		double across = Math.abs(delta2d.x * f.z - delta2d.z * f.x);
		return along >= -targetWidth * 0.5D && along <= reach && across <= radius + targetWidth * 0.5D;
	}

	/**
	 * Returns true for any hozuki_ clip that has cues. Setting slashSound also keeps the generic
	 * slash and Tiburon sounds from playing for that attack.
	 */
	private static boolean playHozukiCues(ServerPlayer player, Attack attack, int ticks) {
		String clip = attack.swing.animation().name();
		if (clip == null || !clip.startsWith("hozuki_") || !(player.level() instanceof ServerLevel level)) {
			return false;
		}
		List<HozukimaruSfx.Cue> cues = HozukimaruSfx.cues().clip(clip, null);
		if (cues.isEmpty()) {
			return false;
		}
		while (attack.cuesPlayed < cues.size() && ticks >= cues.get(attack.cuesPlayed).tick()) {
			HozukimaruSfx.play(level, player.position().add(0.0D, 1.0D, 0.0D), cues.get(attack.cuesPlayed), false);
			attack.cuesPlayed++;
		}
		attack.slashSound = true;
		return true;
	}

	private static int tiburonSwing(String clip) {
		// Accepts only "tiburon_melee_" followed by one digit from 1 to 4, giving indices 0 to 3;
		// every other name gives -1.
		if (clip == null || clip.length() != "tiburon_melee_1".length() || !clip.startsWith("tiburon_melee_")) {
			return -1;
		}
		int index = clip.charAt(clip.length() - 1) - '1';
		return index < 0 || index >= 4 ? -1 : index;
	}

/**
 * Families listed here never build a weapon shape, so their hits use the other paths in
 * onPlayerTick.
 */
private static boolean weaponGeometry(MeleeProfile profile) {
		return profile.family() != MeleeProfile.Family.UNARMED
				&& profile.family() != MeleeProfile.Family.PANTERA
				&& profile.family() != MeleeProfile.Family.SENBONZAKURA
				&& profile.family() != MeleeProfile.Family.HOZUKIMARU
				&& profile.family() != MeleeProfile.Family.SHINSO
				&& profile.family() != MeleeProfile.Family.TIGRE
				&& profile.family() != MeleeProfile.Family.GIRALDA
				&& profile.family() != MeleeProfile.Family.MURCIELAGO;
	}

	/**
	 * Intersects the clip's authored hit window, in seconds, with the time elapsed since the last
	 * check. Everything in that slice lands as one hit whose multiplier is the sum of all the
	 * step's frames.
	 */
	private static void hitShinsoBlade(ServerPlayer player, State state, ItemStack weapon, Attack attack, int ticks) {
		String clip = attack.swing.animation().name();
		double[] clipWindow = ShinsoMelee.window(clip);
		double lower = Math.max(clipWindow[0], attack.collisionTick / 20.0D);
		double upper = Math.min(clipWindow[1], ticks / 20.0D);
		// collisionTick only moves forward, so the same time slice is never swept twice.
		if (ticks / 20.0D > attack.collisionTick / 20.0D) {
			attack.collisionTick = ticks;
		}
		if (upper <= lower) {
			return;
		}
		List<MeleeWeaponSweep.Sample> samples = ShinsoMelee.samples(clip, lower, upper, player.position(), player.yBodyRot,
				ShinsoMovesServer.swingAim(player.getUUID(), clip, attack.swing.startTick()));
		if (samples.isEmpty()) {
			return;
		}
		float total = (float) attack.swing.step().hitFrames().stream().mapToDouble(HitFrame::multiplier).sum();
		hit(player, state, weapon, attack, new HitFrame(attack.swing.step().firstHitTick(), total), true, samples);
	}

	/**
	 * Each strike has its own time window. Moving on to a later strike clears the contact set, so
	 * targets hit by an earlier strike can be hit again.
	 */
	private static void hitTigre(ServerPlayer player, State state, ItemStack weapon, Attack attack, int ticks) {
		String clip = attack.swing.animation().name();
		double lower = attack.collisionTick / 20.0D;
		double upper = ticks / 20.0D;
		if (ticks > attack.collisionTick) {
			attack.collisionTick = ticks;
		}
		List<HitFrame> frames = attack.swing.step().hitFrames();
		// Strikes are sampled along the heading captured at swing start.
		float yaw = TigreMelee.yaw(attack.forward);
		for (int i = 0; i < frames.size(); i++) {
			double[] window = TigreMelee.window(clip, i);
			double lo = Math.max(window[0], lower);
			double hi = Math.min(window[1], upper);
			if (hi <= lo) {
				continue;
			}
			// attack.strike only increases, so revisiting an earlier window does not clear
			// contacts again.
			if (i > attack.strike) {
				attack.strike = i;
				attack.contacted.clear();
			}
			List<MeleeWeaponSweep.Sample> samples = TigreMelee.samples(clip, i, lo, hi, player.position(), yaw);
			if (!samples.isEmpty()) {
				hit(player, state, weapon, attack, frames.get(i), i == frames.size() - 1, samples);
			}
			if (!player.isAlive() || state.profile == null || !state.attacks.contains(attack)) {
				return;
			}
		}
	}

	/**
	 * Works like hitTigre, but the player is also passed to the sampler.
	 */
	private static void hitGiralda(ServerPlayer player, State state, ItemStack weapon, Attack attack, int ticks) {
		String clip = attack.swing.animation().name();
		double lower = attack.collisionTick / 20.0D;
		double upper = ticks / 20.0D;
		if (ticks > attack.collisionTick) {
			attack.collisionTick = ticks;
		}
		List<HitFrame> frames = attack.swing.step().hitFrames();
		// Strikes are sampled along the heading captured at swing start.
		float yaw = GiraldaMelee.yaw(attack.forward);
		for (int i = 0; i < frames.size(); i++) {
			double[] window = GiraldaMelee.window(clip, i);
			double lo = Math.max(window[0], lower);
			double hi = Math.min(window[1], upper);
			if (hi <= lo) {
				continue;
			}
			if (i > attack.strike) {
				attack.strike = i;
				attack.contacted.clear();
			}
			List<MeleeWeaponSweep.Sample> samples = GiraldaMelee.samples(player, clip, i, lo, hi, player.position(), yaw);
			if (!samples.isEmpty()) {
				hit(player, state, weapon, attack, frames.get(i), i == frames.size() - 1, samples);
			}
			if (!player.isAlive() || state.profile == null || !state.attacks.contains(attack)) {
				return;
			}
		}
	}

	private static void hitWeapon(ServerPlayer player, State state, ItemStack weapon, Attack attack, int ticks) {
		// At most one tick of motion is swept per call. With a collision tick of 5 and 6 ticks
		// elapsed, the sweep covers 5 to 6.
		double lower = Math.max(attack.collisionTick, ticks - 1);
		Vec3 previousPosition = attack.previousPosition;
		float previousYaw = attack.previousYaw;
		double previousTick = attack.collisionTick;
		Vec3 currentPosition = player.position();
		float currentYaw = player.getYRot();
		// The previous pose is advanced before the early returns, so the next call always starts
		// from this tick.
		attack.collisionTick = ticks;
		attack.previousPosition = currentPosition;
		attack.previousYaw = currentYaw;
		// The first call, or a call with no new time, records the pose and sweeps nothing.
		if (ticks <= lower || previousPosition == null) {
			return;
		}
		// A teleport, load-in or unusually late frame must not invent a high-speed sweep through
		// every empty block between two unrelated positions.
		if (previousPosition.distanceToSqr(currentPosition) > 64.0D || ticks - previousTick > 1.0D) {
			// The 64 limit is 8 blocks squared. Past it, or after a skipped tick, the sweep starts
			// from the current pose with no interpolation.
			previousPosition = currentPosition;
			previousYaw = currentYaw;
		}
		Vec3 startPosition = previousPosition;
		float startYaw = previousYaw;
		List<MeleeWeaponSweep.Sample> samples = new ArrayList<>();
		for (HitFrame frame : attack.swing.step().hitFrames()) {
			double start = Math.max(lower, MeleeWeaponSweep.strikeStart(frame));
			double end = Math.min(ticks, MeleeWeaponSweep.strikeEnd(frame, attack.swing.animation().durationTicks()));
			if (end <= start) {
				continue;
			}
			samples.addAll(MeleeWeaponSweep.sample(start, end, tick -> {
				// Each sample time blends the body linearly from the previous pose to the current
				// one across the swept interval.
				double actorBlend = Math.clamp((tick - lower) / (ticks - lower), 0.0D, 1.0D);
				Vec3 position = startPosition.lerp(currentPosition, actorBlend);
				// Wrapping takes the short way round: from 350 to 10 degrees, the body turns +20
				// rather than -340.
				double bodyYaw = startYaw + Mth.wrapDegrees(currentYaw - startYaw) * actorBlend;
				Matrix4d actorWorld = new Matrix4d()
						.translate(position.x, position.y, position.z)
						.rotateY(-Math.toRadians(bodyYaw))
						.scale(player.getScale());
				double animationSeconds = tick * attack.swing.animation().speed() / 20.0D;
				// The flag chooses a pose set for katana, Tiburon, Los Lobos and slash clips. The
				// offhand below passes it only for Los Lobos.
				Matrix4d hand = actorWorld.mul(
						MeleeWeaponPose.sample(attack.swing.animation().name(), animationSeconds, attack.mainLeft,
								attack.swing.profile().family() == MeleeProfile.Family.KATANA
										|| attack.swing.profile().family() == MeleeProfile.Family.TIBURON
										|| attack.swing.profile().family() == MeleeProfile.Family.LOS_LOBOS
										|| KatanaMelee.isAnySlash(attack.swing.animation().name())),
						new Matrix4d());
				List<BawaBox> boxes = new ArrayList<>();
				List<Vec3> grips = new ArrayList<>();
				appendWeaponBoxes(boxes, grips, attack.weaponShape, hand);
				if (attack.offhandShape != null) {
					appendWeaponBoxes(boxes, grips, attack.offhandShape, actorWorld.mul(
							MeleeWeaponPose.sample(attack.swing.animation().name(), animationSeconds, !attack.mainLeft,
									attack.swing.profile().family() == MeleeProfile.Family.LOS_LOBOS),
							new Matrix4d()));
				}
				return new MeleeWeaponSweep.Pose(boxes, grips);
			}));
		}
		if (samples.isEmpty()) {
			return;
		}
		KatanaMelee.Slash slashProfile = KatanaMelee.anySlash(attack.swing.animation().name());
		// Separate-hit slashes split the samples by each frame's contact window and hit once per
		// frame. Other swings use the single combined hit below.
		if (slashProfile != null && slashProfile.separateHits()) {
			List<HitFrame> contactFrames = attack.swing.step().hitFrames();
			for (int i = 0; i < contactFrames.size(); i++) {
				HitFrame contactFrame = contactFrames.get(i);
				double contactStart = Math.max(lower, MeleeWeaponSweep.strikeStart(contactFrame));
				double contactEnd = Math.min(ticks, MeleeWeaponSweep.strikeEnd(contactFrame, attack.swing.animation().durationTicks()));
				if (contactEnd <= contactStart) {
					continue;
				}
				if (i > attack.strike) {
					attack.strike = i;
					attack.contacted.clear();
				}
				List<MeleeWeaponSweep.Sample> contactSamples = new ArrayList<>();
				for (MeleeWeaponSweep.Sample sample : samples) {
					// The small tolerance keeps samples that fall exactly on a window edge.
					if (sample.tick() >= contactStart - 1.0E-6D && sample.tick() <= contactEnd + 1.0E-6D) {
						contactSamples.add(sample);
					}
				}
				if (!contactSamples.isEmpty()) {
					hit(player, state, weapon, attack, contactFrame, i == contactFrames.size() - 1, contactSamples);
				}
			}
			return;
		}
		// Otherwise the whole sweep hits once, with the multipliers of all its frames summed.
		float total = (float) attack.swing.step().hitFrames().stream().mapToDouble(HitFrame::multiplier).sum();
		hit(player, state, weapon, attack, new HitFrame(attack.swing.step().firstHitTick(), total), true, samples);
	}

	/**
	 * One grip is added per box, so index i in grips belongs to box i in weaponContact.
	 */
	private static void appendWeaponBoxes(List<BawaBox> boxes, List<Vec3> grips, MeleeWeaponShape.Shape shape, Matrix4d hand) {
		Vector3d grip = hand.transformPosition(0.0D, 0.0D, 0.0D, new Vector3d());
		for (MeleeWeaponShape.Part part : shape.parts()) {
			boxes.add(BawaBox.transformed(part.name(), part.modelBounds(), hand.mul(part.modelToHand(), new Matrix4d())));
			grips.add(new Vec3(grip.x, grip.y, grip.z));
		}
	}

	/**
	 * Returns the first contact point that is visible from both the eye and the grip, or null.
	 * bodyReach widens a plain target's box, which is used for a target Giralda holds.
	 */
	private static Vec3 weaponContact(ServerPlayer player, LivingEntity target, List<MeleeWeaponSweep.Sample> samples, double losReach, double swordReach, double bodyReach) {
		List<BawaBox> targetRegions = CombatGeometry.multipart(target)
				? CombatGeometry.regions(target)
				: List.of(BawaBox.fromAabb(bodyReach > 0.0D ? target.getBoundingBox().inflate(bodyReach) : target.getBoundingBox()));
		for (MeleeWeaponSweep.Sample sample : samples) {
			for (int i = 0; i < sample.pose().boxes().size(); i++) {
				BawaBox collision = MeleeWeaponSweep.contactBox(sample.pose().boxes().get(i));
				if (losReach > 0.0D) {
					collision = MeleeWeaponSweep.extendedFromGrip(collision, sample.pose().grips().get(i), losReach);
				}
				if (swordReach > 0.0D) {
					collision = MeleeWeaponSweep.reachedFromGrip(collision, sample.pose().grips().get(i), player.position(), swordReach);
				}
				for (BawaBox region : targetRegions) {
					if (collision.intersects(region)) {
						Vec3 point = region.closestPoint(collision.center());
						// The contact point must be visible from both the eye and the grip.
						if (CombatGeometry.visible(player.level(), player, player.getEyePosition(), point)
								&& CombatGeometry.visible(player.level(), player, sample.pose().grips().get(i), point)) {
							return point;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Flattens a vector to a horizontal unit vector. When it is nearly vertical, the player's yaw
	 * is used instead, as Minecraft's forward of minus sine and cosine.
	 */
	private static Vec3 horizontal(Vec3 vector, ServerPlayer player) {
		Vec3 flat = new Vec3(vector.x, 0.0D, vector.z);
		if (flat.lengthSqr() > 1.0E-6D) {
			return flat.normalize();
		}
		double yaw = Math.toRadians(player.getYRot());
		return new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
	}

	/**
	 * Treats the player as moving above 0.004 blocks per tick, from either the last position
	 * change or the current velocity.
	 */
	private static boolean moving(ServerPlayer player) {
		double x = player.getX() - player.xo;
		double z = player.getZ() - player.zo;
		return (x * x + z * z) > 1.6E-5D || player.getDeltaMovement().horizontalDistanceSqr() > 1.6E-5D;
	}

	/**
	 * Resets the combo while keeping the state entry. It clears the timeline, attacks, gravity,
	 * slow and armor. When syncStop is set and an action was playing, clients get an empty-named
	 * stop payload.
	 */
	private static void cancel(ServerPlayer player, boolean syncStop) {
		State state = STATES.get(player.getUUID());
		if (state == null) {
			return;
		}
		boolean hadAction = state.action != null;
		// A parried pose that is still playing survives the cancel and is not overwritten on clients.
		boolean keepParried = parriedPlaying(state, player.level().getGameTime());
		state.timeline.cancel();
		state.profile = null;
		state.attacks.clear();
		state.latest = null;
		if (!keepParried) {
			state.action = null;
		}
		state.recoveryUntil = Long.MIN_VALUE;
		removeSlow(player);
		updateAuthoredGravity(player, state, player.level().getGameTime());
		if (!state.armorSource.isEmpty()) {
			CombatArmorService.clearIfSource(player, state.armorSource);
		}
		state.armorSource = "";
		if (syncStop && hadAction && !keepParried) {
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, new MeleeCombatStatePayload(player.getUUID(), "", player.level().getGameTime(), 0, 1.0D, ++sequence));
		}
	}

	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof ServerPlayer target) {
			State state = STATES.get(target.getUUID());
			// A newly tracking player receives the target's action only within its duration plus
			// 26 ticks.
			if (state != null && state.action != null && target.level().getGameTime() - state.action.startGameTime() < state.action.durationTicks() + 26) {
				PacketDistributor.sendToPlayer(player, state.action);
			}
		}
	}

	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// The player is leaving, so no stop is sent before the entry is dropped.
			cancel(player, false);
			STATES.remove(player.getUUID());
		}
	}

	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			cancel(player, true);
		}
	}

	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// The entry is dropped, so the respawned player starts with a fresh timeline and armor
			// cooldown.
			cancel(player, true);
			STATES.remove(player.getUUID());
		}
	}

	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// The entry survives death; respawn removes it.
			cancel(player, true);
		}
	}

	public static void onServerStopped(ServerStoppedEvent event) {
		STATES.clear();
	}

	/**
	 * One queued swing and its per-swing progress through motion, sounds and hits.
	 */
	private static final class Attack {
		final MeleeComboTimeline.Swing swing;
		final Vec3 forward;
		final float baseDamage;
		final float modeBonus;
		/**
		 * One flag per hit frame for the fixed-frame path, set once that frame has fired.
		 */
		final boolean[] hits;
		/**
		 * Targets already struck by the current strike of a sweep; cleared when a later strike
		 * begins.
		 */
		final Set<UUID> contacted = new HashSet<>();
		MeleeWeaponShape.Shape weaponShape;
		MeleeWeaponShape.Shape offhandShape;
		// Fixed when the swing resolves: which hand holds the main weapon.
		boolean mainLeft;
		Vec3 previousPosition;
		float previousYaw;
		/**
		 * Last tick swept by the collision paths.
		 */
		double collisionTick;
		/**
		 * Last tick root motion was applied through.
		 */
		int motionTick;
		boolean advanced;
		boolean finished;
		boolean slashSound;
		/**
		 * Index of the next clip cue to play.
		 */
		int cuesPlayed;
		/**
		 * Targets this slash has landed on, used to replay pass effects.
		 */
		final Set<UUID> landed = new HashSet<>();
		/**
		 * Number of authored slash passes whose effect has been shown.
		 */
		int passesShown;
		/**
		 * Index of the current strike, used to reset contacts.
		 */
		int strike;
		boolean airborne;
		// Each strike is its own hit, so the mode bonus is not multiplied by the frame count.
		boolean separateStrikes;
		/**
		 * -1 until TigreMelee's swing start assigns a cast.
		 */
		int tigreCast = -1;
		LivingEntity tigreTarget;
		LivingEntity giraldaTarget;

		Attack(MeleeComboTimeline.Swing swing, Vec3 forward, float baseDamage, float modeBonus) {
			this.swing = swing;
			this.forward = forward;
			this.baseDamage = baseDamage;
			this.modeBonus = modeBonus;
			this.hits = new boolean[swing.step().hitFrames().size()];
		}
	}

	private static final class State {
		final MeleeComboTimeline timeline = new MeleeComboTimeline();
		final List<Attack> attacks = new ArrayList<>();
		/**
		 * Last tick an input was accepted, for the one-per-tick check.
		 */
		long lastInputTick = Long.MIN_VALUE;
		/**
		 * Earliest tick the first greatsword step may grant hyper armor again.
		 */
		long hyperArmorNext = Long.MIN_VALUE;
		/**
		 * End tick of the armor named by armorSource.
		 */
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
		/**
		 * Index of the last Senbonzakura flower sound, or -1 before the first.
		 */
		int flowerSound = -1;
	}
}
