/*
 * Runs Senbonzakura moves for non-player casters on the server. Each request first passes
 * castable. Its id is then normalized and routed: shikai moves go through useNpc, bankai moves
 * through useBankai, and each hands off to its own technique class before commit records a move
 * window. npcPetalStrike picks a melee profile for the caster's current form and schedules each
 * hit frame with KendoScheduler. Every scheduled hit compares the interrupt counter and rechecks
 * the form before strikeHit applies damage. The static STATES map, keyed by caster UUID, is shared
 * by commit, moveActive, interrupt and clearNpc, and interrupt bumps its counter so pending hits
 * are skipped.
 */
package net.mcreator.bleachcraft.ability.senbonzakura;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.ParryService;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.frames.InvincibilityFrameService;
import net.mcreator.bleachcraft.combat.guard.GuardRules;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeProfile;
import net.mcreator.bleachcraft.combat.melee.MeleeProfiles;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Senbonzakura shikai and bankai moves for non-player casters.
 */
public final class SenbonzakuraNpc {

	/** Move ids. */
	public static final String C = "senbonzakura_c";

	public static final String X = "senbonzakura_x";
	public static final String Z = "senbonzakura_z";
	public static final String BANKAI_C = "senbonzakura_bankai_c";
	public static final String BANKAI_X = "senbonzakura_bankai_x";
	public static final String BANKAI_R = "senbonzakura_bankai_r";
	public static final String BANKAI_G = "senbonzakura_bankai_g";
	public static final String BANKAI_Z = "senbonzakura_bankai_z";
	/**
	 * Prefix test in useNpc: any normalized id starting with this goes to useBankai, where an id
	 * it does not list returns false.
	 */
	private static final String BANKAI = "senbonzakura_bankai_";
	/**
	 * Used both as the facing duration and as the committed move window for every shikai move.
	 */
	public static final int CAST_TICKS = 20;
	public static final int BANKAI_RELEASE_TICKS = 190;
	public static final double BANKAI_RELEASE_RADIUS = 16.0D;
	public static final double REASSEMBLE_REACH = 4.0D;
	public static final double HURTLESS = 3.0D;
	/**
	 * Maximum distanceTo, in blocks, at which the shikai X move accepts its target.
	 */
	public static final double THORNS_RANGE = 32.0D;
	public static final double THORNS_LOSE = 48.0D;
	public static final double VORTEX_RADIUS = 14.0D;
	public static final double PETAL_REACH = 4.2D;
	public static final double LANCE_REACH = 5.9D;
	/**
	 * Bankai X range: a given target must be this close, and with no target the look point is
	 * taken this far ahead.
	 */
	public static final double GOKEI_RANGE = 24.0D;
	public static final double GOKEI_SHELL = 3.2D;
	public static final double GOKEI_CRUSH = 2.624D;
	public static final double GOKEI_BLAST = 7.0D;
	public static final int GOKEI_CRUSH_AT = 24;
	public static final double SENKEI_RADIUS = 12.0D;
	public static final int IKKA_LAUNCH = 14;

	public static final int IKKA_HITS = 5;
	public static final double IKKA_RADIUS = 1.8D;
	public static final int FINISH_CHARGE = 16;

	public static final double FINISH_RANGE = 12.0D;
	public static final double FINISH_HALF_WIDTH = 1.1D;
	public static final double SHUKEI_BURST = 5.0D;
	/** Height added above a look point when no target is given. */
	public static final double LOOK_MIDDLE = 0.9D;

	private SenbonzakuraNpc() {}

	/* ===================== class interface ===================== */

	/** Cooldown of a move; bankai moves have their own, everything else uses the shikai cooldowns. */
	public static int cooldownTicks(String id) {
		// Matching uses the normalized id, but the default branch passes the raw id on to the
		// shikai cooldown table.
		return switch (SenbonzakuraSkills.normalize(id)) {
			case BANKAI_C -> 320;
			case BANKAI_X -> 1120;
			case BANKAI_R -> 3000;
			case BANKAI_G -> 2400;
			case BANKAI_Z -> 1800;
			default -> SenbonzakuraMovesServer.cooldownTicks(id);
		};
	}

	/** Only the bankai Z move can be recast, and only while its finisher is available. */
	public static boolean recast(LivingEntity caster, String id) {
		return BANKAI_Z.equals(SenbonzakuraSkills.normalize(id))
				&& SenbonzakuraHakuteiken.canFinish(caster);
	}

	/** A custom sealed sword is copied and set to Senbonzakura's shikai parts; anything else
	 * yields the stock bladed shikai. */
	public static ItemStack shikaiSword(@Nullable ItemStack sealed) {
		// Only a non-empty stack recognised as custom is converted; null, empty and stock items
		// all fall through to a new stock bladed shikai.
		if (sealed != null && !sealed.isEmpty()
				&& (CustomZanpakutoData.isCustomItem(sealed) || CustomZanpakutoData.isCustomEncoded(sealed))) {
			// The setters below work on a copy, so the caller's sealed stack keeps its own data.
			ItemStack out = sealed.copy();
			CustomZanpakutoData.ensureDefaults(out, "senbonzakura");
			CustomZanpakutoData.setElementId(out, "senbonzakura");
			CustomZanpakutoData.setTier(out, "shikai");
			CustomZanpakutoData.setGuard(out, "shikai", "senbonzakura_guard");
			CustomZanpakutoData.setHandle(out, "shikai", "senbonzakura_handle");
			CustomZanpakutoData.setBlade(out, "shikai", "senbonzakura_blade");
			CustomZanpakutoData.setBladeHidden(out, false);
			// Forced to a single item even if the sealed stack held more.
			out.setCount(1);
			return out;
		}
		return new ItemStack(BleachItems.SHIKAI_SENBONZAKURA_BLADED.get());
	}

	/**
	 * A null caster is false; otherwise true for either stock shikai item (bladed or unbladed) or
	 * a custom stack in the hidden-blade state.
	 */
	public static boolean holdsShikai(LivingEntity caster) {
		if (caster == null) {
			return false;
		}
		ItemStack stack = SenbonzakuraMovesServer.heldSword(caster);
		return !stack.isEmpty()
				&& (stack.getItem() == BleachItems.SHIKAI_SENBONZAKURA_BLADED.get()
						|| stack.getItem() == BleachItems.SHIKAI_SENBONZAKURA_UNBLADED.get()
						|| SenbonzakuraMovesServer.usesCustomHiddenBladeState(stack));
	}

	public static boolean holdsBankai(LivingEntity caster) {
		return caster != null && MeleeWeaponResolver.kageyoshiWeapon(caster.getMainHandItem());
	}

	public static boolean scattered(LivingEntity caster) {
		return SenbonzakuraMovesServer.isScatterActive(caster);
	}

	/* ===================== combat ===================== */

	/** Casts a shikai move, or hands bankai moves to {@link #useBankai}. */
	public static boolean useNpc(LivingEntity caster, String id, @Nullable LivingEntity target) {
		// The gate runs before bankai routing, so bankai moves need it too: non-player, server
		// level, alive and allowed to use an element move.
		if (!castable(caster, CombatAction.ELEMENT_MOVE)) {
			return false;
		}
		String move = SenbonzakuraSkills.normalize(id);
		if (move.startsWith(BANKAI)) {
			return useBankai(caster, move, target);
		}
		ServerLevel level = (ServerLevel) caster.level();
		// Falls back to the Npc's kendoTarget when no target is given; the result can still be
		// null.
		LivingEntity aimed = aimed(caster, target);
		switch (move) {
			// C toggles the scatter: a scattered caster reassembles, and otherwise the shikai must
			// be in hand to scatter.
			case C -> {
				boolean scattered = scattered(caster);
				if (!scattered && !holdsShikai(caster)) {
					return false;
				}
				KendoCaster.face(caster, yawTo(caster, aimed), CAST_TICKS);
				if (scattered) {
					SenbonzakuraMovesServer.castScatterReassemble(caster);
				} else {
					SenbonzakuraMovesServer.castScatterActivate(caster, true);
				}
			}
			case X -> {
				// inRange is false for a null target, so aimed is non-null past this check.
				if (!holdsShikai(caster) || !inRange(caster, aimed, THORNS_RANGE)) {
					return false;
				}
				float yaw = yawTo(caster, aimed);
				KendoCaster.face(caster, yaw, CAST_TICKS);
				// Aims at the middle of the target's height rather than its feet.
				SenbonzakuraViolentThorns.cast(caster, aimed,
						aimed.position().add(0.0D, aimed.getBbHeight() * 0.5D, 0.0D), yaw);
			}
			case Z -> {
				if (!holdsShikai(caster)) {
					return false;
				}
				KendoCaster.face(caster, yawTo(caster, aimed), CAST_TICKS);
				// Z needs no target; aimed only sets the facing, and yawTo keeps the current yaw
				// when it is null.
				SenbonzakuraSakuraVortex.cast(caster);
			}
			default -> {
				return false;
			}
		}
		// Only branches that reached here open a window; every refusal returns before commit and
		// leaves no move active.
		commit(caster, level, CAST_TICKS);
		return true;
	}

	private static boolean useBankai(LivingEntity caster, String move, @Nullable LivingEntity target) {
		// npcBankai excludes players and a release still in progress, so bankai moves wait until
		// the release ends.
		if (!npcBankai(caster)) {
			return false;
		}
		// While Shukei is active only the Z move is usable.
		if (shukei(caster) && !BANKAI_Z.equals(move)) {
			return false;
		}
		ServerLevel level = (ServerLevel) caster.level();
		// Window length per move, matching the facing or movement-lock time each branch sets.
		int ticks;
		switch (move) {
			case BANKAI_C -> {
				// A failed shroud cast aborts before commit; success holds the caster for 60
				// ticks.
				if (!SenbonzakuraShroud.cast(caster)) {
					return false;
				}
				ticks = 60;
			}
			case BANKAI_X -> {
				// A target is optional here, but one that is given must be valid and within
				// GOKEI_RANGE. Without a target the centre is the block-clipped look point, raised
				// by LOOK_MIDDLE.
				if (target != null && !inRange(caster, target, GOKEI_RANGE)) {
					return false;
				}
				Vec3 center = target != null ? target.getBoundingBox().getCenter()
						: lookPoint(caster, GOKEI_RANGE).add(0.0D, LOOK_MIDDLE, 0.0D);
				if (target != null) {
					KendoCaster.face(caster, yawTo(caster, target), 28);
				}
				SenbonzakuraGokei.start(caster, center);
				// Movement is locked for the same 28 ticks as the move window.
				CombatControlService.lockMovement(caster, caster, 28, "senbonzakura_gokei");
				ticks = 28;
			}
			case BANKAI_R -> {
				// R is refused while Senkei already stands.
				if (senkei(caster)) {
					return false;
				}
				KendoCaster.face(caster, yawTo(caster, aimed(caster, target)), 24);
				if (!SenbonzakuraSenkei.castSenkei(caster)) {
					return false;
				}
				ticks = 24;
			}
			case BANKAI_G -> {
				// The point is only built when there is no target, so castIkkaAt gets either the
				// target or a point 32 blocks ahead, never both.
				Vec3 point = target == null ? lookPoint(caster, 32.0D).add(0.0D, LOOK_MIDDLE, 0.0D) : null;
				if (!SenbonzakuraSenkei.castIkkaAt(caster, target, point)) {
					return false;
				}
				if (target != null) {
					// Facing is applied only after the cast succeeded, and only toward a real
					// target.
					KendoCaster.face(caster, yawTo(caster, target), 28);
				}
				ticks = 28;
			}
			case BANKAI_Z -> {
				// Under Shukei the move finishes; otherwise it starts from Senkei.
				if (shukei(caster)) {
					if (!SenbonzakuraHakuteiken.canFinish(caster)) {
						return false;
					}
					KendoCaster.face(caster, target != null ? yawTo(caster, target) : caster.getYRot(), 16);
					if (!SenbonzakuraHakuteiken.finish(caster)) {
						return false;
					}
					// The break leaves the switch with a 28-tick window and skips the Senkei
					// branch below.
					ticks = 28;
					break;
				}
				// Without Shukei, Hakuteiken can only start while Senkei stands; the start holds a
				// 36-tick window.
				if (!senkei(caster)) {
					return false;
				}
				KendoCaster.face(caster, yawTo(caster, aimed(caster, target)), 36);
				if (!SenbonzakuraHakuteiken.cast(caster)) {
					return false;
				}
				ticks = 36;
			}
			default -> {
				return false;
			}
		}
		commit(caster, level, ticks);
		return true;
	}

	/* ===================== bankai shell ===================== */

	/** Starts the bankai release from the held shikai, or from a shikai built out of the held item. */
	public static boolean startNpcBankai(LivingEntity caster) {
		// Refused while a window is open or a release runs (moveActive covers both), and when
		// bankai already stands.
		if (!castable(caster, CombatAction.ELEMENT_MOVE) || moveActive(caster) || npcBankai(caster)) {
			return false;
		}
		// The held item is read after clearShikai has run, so any change it makes to that item is
		// in the copy.
		clearShikai(caster);
		ItemStack held = caster.getMainHandItem();
		// A held shikai is copied as is; otherwise shikaiSword converts a custom item or yields
		// the stock bladed shikai.
		ItemStack shikai = holdsShikai(caster)
				? held.copy()
				: shikaiSword(held);
		return SenbonzakuraBankaiServer.startNpcRelease(caster, shikai);
	}

	public static boolean npcBankaiReleasing(LivingEntity caster) {
		return SenbonzakuraBankaiServer.npcReleasing(caster);
	}

	/** True for a non-player caster whose bankai stands or who holds the bankai weapon,
	 * once the release is over. */
	public static boolean npcBankai(LivingEntity caster) {
		if (caster == null || caster instanceof ServerPlayer
				|| SenbonzakuraBankaiServer.npcReleasing(caster)) {
			return false;
		}
		return SenbonzakuraBankaiServer.npcStands(caster) || holdsBankai(caster);
	}

	public static boolean shukei(LivingEntity caster) {
		return SenbonzakuraHakuteiken.active(caster);
	}

	public static boolean senkei(LivingEntity caster) {
		return caster != null && SenbonzakuraSenkei.stands(caster);
	}

	public static int npcPetalStrike(LivingEntity caster, @Nullable LivingEntity target, int index) {
		// A return of 0 means no swing happened: the gate failed, there is no form, or the index
		// is outside the combo.
		if (!castable(caster, CombatAction.MELEE)) {
			return 0;
		}
		// Null when the caster is neither in Shukei, nor in bankai, nor scattered, and then no
		// profile applies.
		String form = strikeProfile(caster);
		MeleeProfile profile = form == null ? null : MeleeProfiles.get(form);
		if (profile == null || index < 0 || index >= profile.comboLength()) {
			return 0;
		}

		ServerLevel level = (ServerLevel) caster.level();
		MeleeProfile.Step step = profile.step(index);
		// Only the step's first animation is played.
		MeleeProfile.Animation clip = step.animation(0);
		// Snapshot facing: the swing stays locked to this direction, so a later retarget cannot turn it.
		float yaw = yawTo(caster, target);
		// Pitch 0 gives a horizontal unit vector, which the cone and lane tests in strikeHit rely
		// on.
		Vec3 forward = Vec3.directionFromRotation(0.0F, yaw);
		KendoCaster.playClip(caster, clip.name(), clip.durationTicks());
		KendoCaster.face(caster, yaw, clip.durationTicks());
		boolean white = MeleeProfiles.shukei(profile);
		// Shukei swings skip the shredder. Other swings pass stroke number firstStroke + index and
		// a game time 3 ticks ahead.
		if (!white) {
			SenbonzakuraProjectileShredder.start(caster,
					MeleeProfiles.firstStroke(profile) + index, level.getGameTime() + 3L);
		}
		// The window covers whichever is longer, the clip or the last hit tick, so moveActive
		// stays true until the final hit can fire. For example, a 10-tick clip with a hit at tick
		// 14 commits 14.
		State state = commit(caster, level, Math.max(clip.durationTicks(), step.lastHitTick()));
		strikeSound(level, caster, state, profile, index);
		// Captured before scheduling; interrupt increments state.drops, so callbacks that run
		// later compare unequal and do nothing.
		int drops = state.drops;
		// The lane test applies only to the fourth step (index 3) of a non-Shukei profile.
		boolean lance = !white && index == 3;
		List<MeleeProfile.HitFrame> frames = step.hitFrames();
		for (int i = 0; i < frames.size(); i++) {
			final MeleeProfile.HitFrame frame = frames.get(i);
			// Marks the frame that applies the step's knockback.
			final boolean last = i == frames.size() - 1;
			// The callback also needs the caster alive, in the same level and in the same form,
			// and for a KendoCaster.Npc its kendo move must still be live.
			KendoScheduler.runLater(level, frame.tick(), () -> {
				// An interrupt drops the remaining hits of this swing.
				if (state.drops == drops && swinging(caster, level, form)) {
					strikeHit(level, caster, profile, step, lance, forward, frame, last);
				}
			});
		}
		// Returns the clip length, which can be shorter than the committed window.
		return clip.durationTicks();
	}

	/* ===================== combat controls ===================== */

	public static boolean moveActive(LivingEntity caster) {
		if (caster == null) {
			return false;
		}
		if (SenbonzakuraBankaiServer.npcReleasing(caster)) {
			return true;
		}
		State state = STATES.get(caster.getUUID());
		// The window is over once game time reaches until; a window ending exactly now counts as
		// inactive.
		return state != null && caster.level().getGameTime() < state.until;
	}

	public static boolean petalsOut(LivingEntity caster) {
		return caster != null && (SenbonzakuraViolentThorns.active(caster.getUUID())
				|| SenbonzakuraSakuraVortex.active(caster.getUUID()));
	}

	/**
	 * Cancels the running move of a non-player caster: pending hits are dropped, the move
	 * window ends now, and the shredder, thorns and vortex stop.
	 */
	public static void interrupt(LivingEntity caster) {
		if (caster == null || caster instanceof ServerPlayer) {
			return;
		}
		State state = STATES.get(caster.getUUID());
		if (state != null) {
			// The counter cancels scheduled hits, and min ends the window now without ever
			// lengthening it.
			state.drops++;
			state.until = Math.min(state.until, caster.level().getGameTime());
		}
		SenbonzakuraProjectileShredder.clear(caster.getUUID());
		SenbonzakuraViolentThorns.end(caster);
		SenbonzakuraSakuraVortex.end(caster);
	}

	/** Full cleanup of a non-player caster: the interrupt plus every shikai and bankai state it holds. */
	public static void clearNpc(LivingEntity caster) {
		if (caster == null || caster instanceof ServerPlayer) {
			return;
		}
		// Interrupts first so pending hits are cancelled before the state slot is removed.
		interrupt(caster);
		STATES.remove(caster.getUUID());
		// Bankai and technique state is cleared only on the server side; the scatter flag below is
		// removed on either side.
		if (!caster.level().isClientSide()) {
			SenbonzakuraShroud.clear(caster.getUUID());
			SenbonzakuraGokei.clear(caster.getUUID());
			SenbonzakuraSenkei.end(caster);
			SenbonzakuraHakuteiken.clear(caster);
			SenbonzakuraBankaiServer.clearNpc(caster);
			SenbonzakuraMovesServer.restoreBladeIfShikai(caster);
		}
		caster.getPersistentData().remove("bc_senbon_scatter_active");
	}

	/** Ends the shikai state: interrupts, restores the blade and drops the scatter flag. */
	private static void clearShikai(LivingEntity caster) {
		// Unlike clearNpc, this keeps the STATES slot and any bankai state.
		interrupt(caster);
		SenbonzakuraMovesServer.restoreBladeIfShikai(caster);
		caster.getPersistentData().remove("bc_senbon_scatter_active");
	}

	/** Applies one hit frame of a strike to every valid target in its cone or lane. */
	private static void strikeHit(ServerLevel level, LivingEntity caster, MeleeProfile profile, MeleeProfile.Step step,
			boolean lance, Vec3 forward, MeleeProfile.HitFrame frame, boolean last) {
		boolean white = MeleeProfiles.shukei(profile);
		double reach = lance ? MeleeProfiles.lanceReach(profile) : profile.range();
		double cos = Math.cos(Math.toRadians(profile.halfAngle()));
		Vec3 eye = caster.getEyePosition();
		// The box spans reach horizontally and 2.5 vertically, shifted half the reach forward so
		// it reaches ahead of the caster.
		AABB search = caster.getBoundingBox().inflate(reach, 2.5D, reach).move(forward.scale(reach * 0.5D));
		float base = white ? 13.0F : MeleeProfiles.petalDamage(profile);
		// Shukei uses a flat base of 13. For example, a frame multiplier of 0.5 with a damage
		// scale of 1 deals 6.5.
		float damage = base * frame.multiplier() * SenbonzakuraMovesServer.npcDamageScale(caster);
		DamageSource source = KendoCaster.damageSource(caster);
		for (LivingEntity target : CombatGeometry.livingEntities(level, caster, search,
				entity -> SenbonzakuraMovesServer.isValidTarget(caster, entity))) {
			// Multipart targets are aimed via aimPoint; others use the point on the target closest
			// to the eye.
			Vec3 point = CombatGeometry.multipart(target) ? CombatGeometry.aimPoint(target, eye)
					: CombatGeometry.closestPoint(target, eye);
			// Y is dropped, so the reach and angle tests are horizontal only.
			Vec3 horizontal = new Vec3(point.x - eye.x, 0.0D, point.z - eye.z);
			double distance = horizontal.length();
			// The lance tests a lane, every other strike a cone.
			boolean inside;
			if (lance) {
				inside = inLane(horizontal, forward, target.getBbWidth(), reach,
						MeleeProfiles.lanceRadius(profile));
			} else {
				// The cone needs distance within reach, and then either a distance of 0.2 or less
				// or a dot with forward of at least cos(halfAngle). A 60° half angle gives 0.5.
				inside = distance <= reach && (distance <= 0.2D
						|| horizontal.scale(1.0D / distance).dot(forward) >= cos);
			}
			if (!inside) {
				continue;
			}
			if (!CombatGeometry.visible(level, caster, eye, point)
					|| InvincibilityFrameService.shouldBlockDamage(target, source)) {
				continue;
			}

			// Guarding is read before the hit and needs the caster in front of the target. It only
			// suppresses bleeding; damage is still attempted.
			boolean guarding = WeaponGuardService.isGuarding(target)
					&& GuardRules.frontal(target.getLookAngle(), caster.position().subtract(target.position()));
			// Steps that bypass the hurt cooldown clear it only around this hit.
			int immunity = target.invulnerableTime;
			boolean landed;
			try {
				// finally restores the saved immunity even if hurtServer throws.
				if (step.bypassHurtCooldown()) {
					target.invulnerableTime = 0;
				}
				landed = ParryService.unparryable(() -> target.hurtServer(level, source, damage));
			} finally {
				if (step.bypassHurtCooldown()) {
					target.invulnerableTime = immunity;
				}
			}
			// A hit that did not land applies no bleeding and no knockback.
			if (!landed) {
				continue;
			}
			if (!guarding && target.isAlive()) {
				if (white) {
					SenbonzakuraBloodLossHelper.addStack(target, caster);
				} else {
					SenbonzakuraBloodLossHelper.bleedFromPetals(target, caster);
				}
			}
			// The last hit frame of a step carries its knockback.
			if (last && step.finalKnockback() > 0.0D && !CombatArmorService.blocksKnockback(target, caster)) {
				// Pushes along the locked swing direction plus 0.15 upward; hurtMarked has the
				// server send the new velocity to clients.
				target.setDeltaMovement(target.getDeltaMovement()
						.add(forward.scale(step.finalKnockback()))
						.add(0.0D, 0.15D, 0.0D));
				target.hurtMarked = true;
			}
		}
	}

	/** Lane test: {@code horizontal} is the offset to the target with Y zeroed; the lane runs
	 * {@code reach} blocks along the horizontal {@code forward} and is {@code radius} wide on each
	 * side, widened by half the target's width. */
	static boolean inLane(Vec3 horizontal, Vec3 forward, double width, double reach, double radius) {
		Vec3 f = new Vec3(forward.x, 0.0D, forward.z);
		// A forward vector with no horizontal length has no lane, so nothing is inside.
		if (f.lengthSqr() < 1.0e-9) {
			return false;
		}
		f = f.normalize();
		// along is the projection onto forward, and across is the perpendicular distance from the
		// 2D cross product.
		double along = horizontal.x * f.x + horizontal.z * f.z;
		double across = Math.abs(horizontal.x * f.z - horizontal.z * f.x);
		// The lane starts half a target width behind the eye. For example, with forward (0,0,1),
		// offset (1,0,3), width 0.6, reach 5.9 and radius 1: along is 3, across is 1 and the limit
		// is 1.3, so the target is inside.
		return along >= -width * 0.5D && along <= reach && across <= radius + width * 0.5D;
	}

	/** Plays the swing sound: the Shukei track for the combo index, otherwise a flower sound. */
	private static void strikeSound(ServerLevel level, LivingEntity caster, State state,
			MeleeProfile profile, int index) {
		if (MeleeProfiles.shukei(profile)) {
			// Index past the last Shukei track reuses the last one.
			level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
					BleachSounds.SENBON_SHUKEI_M1.get(
							Math.min(index, BleachSounds.SENBON_SHUKEI_M1.size() - 1)).get(),
					SoundSource.PLAYERS, 1.0F, 0.97F + caster.getRandom().nextFloat() * 0.06F);
			return;
		}
		boolean bankai = MeleeProfiles.kageyoshi(profile);
		int count = BleachSounds.SENBON_FLOWER_MELEE.size();
		// Pick a flower sound different from the previous one.
		int roll = caster.getRandom().nextInt(count - 1);
		state.flower = state.flower >= 0 && roll >= state.flower ? roll + 1 : roll;
		level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
				BleachSounds.SENBON_FLOWER_MELEE.get(state.flower).get(), SoundSource.PLAYERS,
				bankai ? 1.15F : 1.0F,
				(bankai ? 0.82F : 0.92F) + caster.getRandom().nextFloat() * (bankai ? 0.12F : 0.16F));
	}

	/* ===================== gates ===================== */

	private static boolean castable(LivingEntity caster, CombatAction act) {
		return caster != null && !(caster instanceof ServerPlayer)
				&& caster.level() instanceof ServerLevel
				&& caster.isAlive() && !caster.isRemoved()
				&& CombatControlService.canAct(caster, act);
	}

	/** The melee profile for the caster's current form: Shukei first, then bankai, then scattered petals. */
	private static @Nullable String strikeProfile(LivingEntity caster) {
		// Order matters: Shukei wins over bankai, and bankai over scattered petals.
		if (shukei(caster)) {
			return "bleachcraft:senbonzakura_shukei";
		}
		if (npcBankai(caster)) {
			return "bleachcraft:senbonzakura_kageyoshi";
		}
		return scattered(caster) ? "bleachcraft:senbonzakura_petals" : null;
	}

	private static boolean swinging(LivingEntity caster, ServerLevel level, String form) {
		// A form change since the swing began, such as leaving Shukei, cancels the remaining hits.
		return caster.isAlive() && !caster.isRemoved() && caster.level() == level
				&& form.equals(strikeProfile(caster))
				&& (!(caster instanceof KendoCaster.Npc npc) || npc.kendoMoveLive());
	}

	private static @Nullable LivingEntity aimed(LivingEntity caster, @Nullable LivingEntity target) {
		return target != null ? target
				: caster instanceof KendoCaster.Npc npc ? npc.kendoTarget() : null;
	}

	private static boolean inRange(LivingEntity caster, @Nullable LivingEntity target, double range) {
		// False for a null, removed or invalid target, or one in another level or beyond range.
		return target != null && !target.isRemoved() && target.level() == caster.level()
				&& SenbonzakuraMovesServer.isValidTarget(caster, target)
				&& caster.distanceTo(target) <= range;
	}

	/** Where the caster looks, stopped at the first block hit. */
	static Vec3 lookPoint(LivingEntity caster, double range) {
		Vec3 eye = caster.getEyePosition();
		// Clips against block colliders only, ignoring fluids; a miss returns the full-range end
		// point.
		Vec3 end = eye.add(caster.getLookAngle().scale(range));
		BlockHitResult hit = caster.level().clip(new ClipContext(
				eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
		return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
	}

	private static float yawTo(LivingEntity caster, @Nullable LivingEntity target) {
		// A null target or the caster itself keeps the current yaw.
		if (target == null || target == caster) {
			return caster.getYRot();
		}
		double dx = target.getX() - caster.getX();
		double dz = target.getZ() - caster.getZ();
		// Too close horizontally for a meaningful bearing: keep the current heading.
		if (dx * dx + dz * dz < 1.0e-6D) {
			return caster.getYRot();
		}
		// Uses Minecraft's yaw convention. A target straight along +Z gives 0; one along +X (dx 5,
		// dz 0) gives atan2(-5, 0), which is -90.
		return (float) Math.toDegrees(Math.atan2(-dx, dz));
	}

	/* ===================== state ===================== */

	/** Per-caster move state: end of the move window, interrupt counter and last flower sound. */
	private static final class State {
		/**
		 * Game time at which the move window closes.
		 */
		long until;
		/**
		 * Interrupt counter; scheduled hits run only if it is unchanged.
		 */
		int drops;
		/**
		 * Index of the last flower sound, or -1 before any.
		 */
		int flower = -1;
	}

	/**
	 * Shared by every caster; slots leave only through clearNpc or the pruning in commit.
	 */
	private static final Map<UUID, State> STATES = new HashMap<>();
	private static final int FORGET = 600;

	/** Attach-or-open the caster's slot for [ticks]: extends [until], never narrows it.
	 * Opening a slot also drops slots that ended more than {@link #FORGET} ticks ago. */
	private static State commit(LivingEntity caster, ServerLevel level, int ticks) {
		long now = level.getGameTime();
		State state = STATES.get(caster.getUUID());
		if (state == null) {
			// Pruning runs only when a new slot is created. With FORGET 600, a slot that ended at
			// 1000 is dropped once now is 1601.
			STATES.values().removeIf(s -> now > s.until + FORGET);
			state = new State();
			STATES.put(caster.getUUID(), state);
		}
		// For example, with until 120, now 100 and ticks 10, the window stays at 120.
		state.until = Math.max(state.until, now + ticks);
		return state;
	}
}
