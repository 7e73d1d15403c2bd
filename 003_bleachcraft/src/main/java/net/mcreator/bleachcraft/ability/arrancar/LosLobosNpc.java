package net.mcreator.bleachcraft.ability.arrancar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jspecify.annotations.Nullable;

/**
 * Server-side brain for a Los Lobos NPC. Every move goes through {@link LosLobosMovesServer}'s NPC
 * bridges; this class only picks the stance a move needs (Colmillo sword or gun), stages multi-part
 * casts on a per-caster plan drained each server tick, and runs the timed Resurrección release.
 */
public final class LosLobosNpc {

	public static final List<String> IDS = List.of("los_lobos_shot", "los_lobos_wolves", "los_lobos_trigger",
			"los_lobos_carrera", "los_lobos_metralleta", "los_lobos_fanged", "los_lobos_bladedance",
			"los_lobos_chain", "los_lobos_judging", "los_lobos_stance");

	// Ability ids.
	public static final String SHOT = "los_lobos_shot";
	public static final String WOLVES = "los_lobos_wolves";
	public static final String TRIGGER = "los_lobos_trigger";
	public static final String CARRERA = "los_lobos_carrera";
	public static final String METRALLETA = "los_lobos_metralleta";
	public static final String FANGED = "los_lobos_fanged";
	public static final String BLADEDANCE = "los_lobos_bladedance";
	public static final String CHAIN_ID = "los_lobos_chain";
	public static final String JUDGING = "los_lobos_judging";
	public static final String STANCE = "los_lobos_stance";

	/** Ticks a move waits after the stance is switched for it. */
	public static final int STANCE_SWITCH_TICKS = 14;
	/** Shot volley: number of shots and ticks between consecutive shots. */
	public static final int VOLLEY_SHOTS = 4;
	public static final int VOLLEY_EVERY = 10;
	/** Shot reload clip length. */
	public static final int VOLLEY_RELOAD = 15;
	/** Casting lockout for the whole volley: the shots, then the reload clip. */
	public static final int VOLLEY_TICKS = 55;

	/** Ticks the Chain plan stays alive after its last auto-dash. */
	private static final int CHAIN_GAP = 6;

	private LosLobosNpc() {
	}

	/** Runs one Los Lobos move for the NPC. Returns true if it cast or committed to a stance switch. */
	public static boolean use(LivingEntity caster, String id, @Nullable LivingEntity target) {
		if (caster == null || caster instanceof Player || !(caster.level() instanceof ServerLevel level)
				|| !caster.isAlive())
			return false;
		if (id == null || !IDS.contains(id))
			return false;

		// Inactive until the Los Lobos form is released, and while the release or another move runs.
		if (!NpcResurreccion.released(caster, "loslobos") || releasing(caster) || moveActive(caster))
			return false;

		// Aim: a live same-level target, else none.
		LivingEntity aim = target != null && target.isAlive() && !target.isRemoved()
				&& target.level() == caster.level() ? target : null;
		// The aim is pushed even when null, so a lost target clears the previous aim instead of
		// keeping it.
		LosLobosMovesServer.npcAim(caster, aim);

		boolean sword = swordStance(caster);
		// Stance toggle is an explicit action, not a cast.
		if (STANCE.equals(id)) {
			LosLobosMovesServer.npcStance(caster, !sword);
			return true;
		}
		// A move whose stance doesn't match first flips the stance and casts once it is ready.
		boolean needs = needsSword(id);
		if (needs != sword) {
			LosLobosMovesServer.npcStance(caster, needs);
			// The cast fires only if the stance really changed by then; otherwise the step does
			// nothing, yet the NPC stays locked for the switch delay.
			plan(caster, level, STANCE_SWITCH_TICKS, c -> {
				if (swordStance(c) == needs)
					cast(c, id);
			});
			return true; // committed to a switch this tick
		}
		return cast(caster, id);
	}

	/** Sword-stance moves (Colmillo); everything else fires from the Gun stance. */
	public static boolean needsSword(String id) {
		return FANGED.equals(id) || BLADEDANCE.equals(id) || CHAIN_ID.equals(id) || JUDGING.equals(id);
	}

	private static boolean cast(LivingEntity caster, String id) {
		if (!(caster.level() instanceof ServerLevel level))
			return false;
		return switch (id) {
			case WOLVES -> LosLobosMovesServer.npcCast(caster, 1);
			case TRIGGER -> LosLobosMovesServer.npcCast(caster, 2);
			case CARRERA -> LosLobosMovesServer.npcCast(caster, 3);
			case METRALLETA -> LosLobosMovesServer.npcCast(caster, 4);
			case BLADEDANCE -> LosLobosMovesServer.npcCast(caster, 7);
			case JUDGING -> LosLobosMovesServer.npcCast(caster, 9);
			case FANGED -> {
				boolean ok = LosLobosMovesServer.npcCast(caster, 5);
				if (ok)
					plan(caster, level, VOLLEY_RELOAD, LosLobosMovesServer::npcRecast);
				yield ok;
			}
			case SHOT -> {
				volley(caster, level);
				yield true;
			}
			// Chain: dash #0, then, if it fired aimed, the remaining auto-dashes at their table ticks.
			case CHAIN_ID -> {
				// Aim is read before the first dash because that dash may change what npcAimed
				// reports.
				boolean aimed = LosLobosMovesServer.npcAimed(caster);
				if (!LosLobosMovesServer.npcChainDash(caster, true))
					yield false;
				if (aimed) {
					for (int i = 1; i < LosLobosMoveMath.CHAIN.DASHES.length; i++) {
						final int step = i;
						// The DASHES table holds tick offsets from the cast; entry 0 is the dash
						// fired right away, so scheduling starts at index 1.
						plan(caster, level, (int) LosLobosMoveMath.CHAIN.DASHES[step], c -> {
							// Only chase while still aimed: if the target is lost mid-chain the
							// remaining dashes are cancelled.
							if (!LosLobosMovesServer.npcAimed(c) || !LosLobosMovesServer.npcChainDash(c, false))
								PLANS.remove(c.getUUID());
						});
					}
					// Empty step a few ticks after the last dash keeps the move active until then.
					plan(caster, level, (int) LosLobosMoveMath.CHAIN.DASHES[LosLobosMoveMath.CHAIN.DASHES.length
							- 1] + CHAIN_GAP, c -> {
							});
				}
				yield true;
			}
			default -> false;
		};
	}

	/**
	 * The Shot volley: four shot clips + shots, one every {@link #VOLLEY_EVERY} ticks, then the
	 * reload clip, then an empty step that ends the lockout.
	 */
	private static void volley(LivingEntity caster, ServerLevel level) {
		for (int s = 0; s < VOLLEY_SHOTS; s++) {
			final int shot = s;
			// Shots land at delays 0, 10, 20 and 30 (s * VOLLEY_EVERY), each with a clip of
			// VOLLEY_EVERY ticks.
			plan(caster, level, s * VOLLEY_EVERY, c -> {
				KendoCaster.playClip(c, "starrk_shoot_" + (shot + 1), VOLLEY_EVERY);
				LosLobosMovesServer.npcShot(c, shot);
			});
		}
		// The reload starts at tick 40, after the last 10-tick shot clip, and runs 15 ticks to
		// tick 55, which is VOLLEY_TICKS.
		plan(caster, level, 40, c -> KendoCaster.playClip(c, "starrk_reload", VOLLEY_RELOAD));
		// An empty step at VOLLEY_TICKS holds moveActive true until the reload clip ends.
		plan(caster, level, VOLLEY_TICKS, c -> {
		});
	}

	/** Server-side cooldowns (ticks). */
	public static int cooldownTicks(String id) {
		// Null maps to the empty string so the switch never throws on a null id; unknown ids fall
		// to 200 ticks.
		return switch (id == null ? "" : id) {
			case SHOT -> 0; // gun
			case WOLVES -> 760; // gun
			case TRIGGER -> 1400; // gun
			case CARRERA -> 880; // gun
			case METRALLETA -> 2400; // gun
			case FANGED -> 680; // sword
			case BLADEDANCE -> 880; // sword
			case CHAIN_ID -> 1080; // sword
			case JUDGING -> 2000; // sword
			case STANCE -> 200;
			default -> 200;
		};
	}

	/** True while the NPC is mid-cast: a staged step is still pending or the move server is busy. */
	public static boolean moveActive(LivingEntity caster) {
		if (caster == null)
			return false;
		Plan plan = PLANS.get(caster.getUUID());
		return (plan != null && !plan.steps.isEmpty()) || LosLobosMovesServer.npcBusy(caster);
	}

	/** Drops any staged steps and interrupts the running move. */
	public static void interrupt(LivingEntity caster) {
		if (caster == null || caster instanceof Player)
			return;
		PLANS.remove(caster.getUUID());
		LosLobosMovesServer.npcInterrupt(caster);
	}

	/** Clears all Los Lobos state of the NPC and gives back its own weapon in place of the form weapons. */
	public static void clear(LivingEntity caster) {
		if (caster == null || caster instanceof Player)
			return;
		UUID id = caster.getUUID();
		PLANS.remove(id);
		// The release entry is removed before NpcResurreccion is cancelled, so tickRelease cannot
		// finish this release after the clear.
		Release release = RELEASES.remove(id);
		if (release != null)
			NpcResurreccion.cancel(caster, "loslobos");
		LosLobosMovesServer.npcClear(caster);
		// The release flag is read after npcClear; a finished release or a still-running one both
		// mean the form must be sealed.
		boolean mine = release != null || NpcResurreccion.released(caster, "loslobos");
		if (mine)
			NpcResurreccion.seal(caster);
		ItemStack sealed = SEALED.remove(id);
		if (isFormWeapon(caster.getMainHandItem())) {
			// Human NPCs take back their own configured weapon; others get the main-hand item
			// saved at release start, or nothing.
			ItemStack back = caster instanceof HumanNpcEntity human ? human.weapon() : sealed;
			// A copy is set so that the SEALED or human weapon stack is never the one held in
			// hand.
			caster.setItemSlot(EquipmentSlot.MAINHAND, back == null ? ItemStack.EMPTY : back.copy());
		}
		if (isFormWeapon(caster.getItemBySlot(EquipmentSlot.OFFHAND)))
			caster.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
	}

	public static void onMeleeHit(LivingEntity caster, LivingEntity target) {
	}

	// ── Staged casts ──
	// Multi-part and delayed moves run as a plan: timed steps per caster, drained in tick() against
	// the level's game time. A plan is dropped when its caster is gone, dead or no longer released.

	private record Step(long at, Consumer<LivingEntity> action) {
	}

	private static final class Plan {
		final ResourceKey<Level> dimension;
		final List<Step> steps = new ArrayList<>();

		Plan(ResourceKey<Level> dimension) {
			this.dimension = dimension;
		}
	}

	private static final Map<UUID, Plan> PLANS = new HashMap<>();

	/** Schedules one timed step; a non-positive delay runs it immediately. */
	private static void plan(LivingEntity caster, ServerLevel level, int delay, Consumer<LivingEntity> action) {
		// Zero-delay steps run inline and never create a plan, so a volley's first shot fires on
		// the cast tick itself.
		if (delay <= 0) {
			action.accept(caster);
			return;
		}
		// The plan keeps the dimension of its first step; later steps from another level still
		// resolve the caster there.
		Plan plan = PLANS.computeIfAbsent(caster.getUUID(), k -> new Plan(level.dimension()));
		plan.steps.add(new Step(level.getGameTime() + delay, action));
	}

	static void tick(MinecraftServer server) {
		// Skipping both maps when empty keeps the per-tick cost near zero while no Los Lobos NPC
		// is acting.
		if (PLANS.isEmpty() && RELEASES.isEmpty())
			return;
		// Iterates a copy because tickRelease removes finished or orphaned releases from RELEASES
		// during the loop.
		for (Map.Entry<UUID, Release> e : new ArrayList<>(RELEASES.entrySet()))
			tickRelease(server, e.getKey(), e.getValue());
		if (PLANS.isEmpty())
			return;
		// Iterates a copy because step actions may remove or replace plans (a Chain step removes
		// its own plan when the target is lost).
		for (Map.Entry<UUID, Plan> e : new ArrayList<>(PLANS.entrySet())) {
			UUID id = e.getKey();
			Plan plan = e.getValue();
			ServerLevel level = server.getLevel(plan.dimension);
			LivingEntity caster = level != null && level.getEntity(id) instanceof LivingEntity c && !c.isRemoved()
					? c
					: null;
			// A plan whose caster left its recorded dimension, died or lost the released form is
			// dropped without running its steps.
			if (caster == null || !caster.isAlive() || !NpcResurreccion.released(caster, "loslobos")) {
				PLANS.remove(id, plan);
				continue;
			}
			long now = level.getGameTime();
			// Runs due steps earliest first; stops if a step replaced or removed this plan.
			while (PLANS.get(id) == plan) {
				Step due = null;
				// Steps are not kept sorted; each pass picks the earliest due one, so steps added
				// out of order still run in time order, and equal times run in list order.
				for (Step s : plan.steps)
					if (s.at() <= now && (due == null || s.at() < due.at()))
						due = s;
				if (due == null)
					break;
				plan.steps.remove(due);
				due.action().accept(caster);
			}
			// Plans are only dropped when empty, and moveActive reads the step list, so a trailing
			// empty step keeps the caster locked until its tick.
			if (plan.steps.isEmpty())
				PLANS.remove(id, plan);
		}
	}

	// ── Stance ──

	/** True when the NPC is in the sword (Colmillo) stance. */
	public static boolean swordStance(LivingEntity caster) {
		return NpcResurreccion.swordStance(caster);
	}

	/** Sets the stance flag and puts the matching form weapon in both hands. */
	static void applyStance(LivingEntity caster, boolean sword) {
		NpcResurreccion.set(caster, "loslobos", sword);
		arm(caster, sword);
	}

	private static void arm(LivingEntity caster, boolean sword) {
		caster.setItemSlot(EquipmentSlot.MAINHAND, LosLobosResurreccionServer.createDisplayedWeapon(sword));
		caster.setItemSlot(EquipmentSlot.OFFHAND, LosLobosResurreccionServer.createDisplayedWeapon(sword));
		if (caster instanceof Mob mob) {
			// Zero drop chance keeps the form weapons from dropping as loot when the mob dies.
			mob.setDropChance(EquipmentSlot.MAINHAND, 0f);
			mob.setDropChance(EquipmentSlot.OFFHAND, 0f);
		}
	}

	// ── Release ──
	// Frozen facing for the whole release: start clip, then idle clip, then the final transform clip;
	// the gun is armed at the swap tick and control returns at the end.

	/** Length of the whole release. */
	public static final int RELEASE_TICKS = 100;
	private static final String ANIM_START = "res_starrk_transform_start_cut";
	private static final String ANIM_IDLE = "res_starrk_transform_idle";
	private static final String ANIM_FINAL = "res_starrk_transform";
	/** Length of the start clip. */
	public static final int RELEASE_START_TICKS = 21;
	/** Length of the idle clip that follows it. */
	public static final int RELEASE_IDLE_TICKS = 25;
	/** Tick at which the form weapons are put in hand. */
	public static final int RELEASE_SWAP_TICK = 54;

	/** A running release: where and when it started, the held facing, and which beats have fired. */
	private record Release(ResourceKey<Level> dimension, long start, float yaw, boolean[] beats) {
	}

	private static final Map<UUID, Release> RELEASES = new HashMap<>();
	/** Main-hand weapon held when the release began, given back on clear. */
	private static final Map<UUID, ItemStack> SEALED = new HashMap<>();

	/** Begins the Resurrección for the NPC. Refuses while another release or move owns it. */
	public static boolean startRelease(LivingEntity caster) {
		if (caster == null || caster instanceof Player || !(caster.level() instanceof ServerLevel level)
				|| !caster.isAlive())
			return false;
		// Also refuses while NpcResurreccion already has a release, so two releases cannot
		// overlap.
		if (RELEASES.containsKey(caster.getUUID()) || !NpcResurreccion.release(caster).isEmpty()
				|| moveActive(caster))
			return false;
		long now = level.getGameTime();
		float yaw = caster.getYRot();
		// Frozen facing at the cast position.
		caster.setYBodyRot(yaw);
		caster.setYHeadRot(yaw);
		// Horizontal motion is zeroed but downward motion is kept, so a caster in the air still
		// falls; hurtMarked pushes the new velocity to clients.
		caster.setDeltaMovement(0, Math.min(0, caster.getDeltaMovement().y), 0);
		caster.hurtMarked = true;
		// The pre-release weapon is copied before arm() replaces the hands at the swap tick.
		SEALED.put(caster.getUUID(), caster.getMainHandItem().copy());
		// The four beat flags make each beat fire once even if ticks are skipped; only three are
		// used.
		RELEASES.put(caster.getUUID(), new Release(level.dimension(), now, yaw, new boolean[4]));
		NpcResurreccion.begin(caster, "loslobos", RELEASE_TICKS);
		KendoCaster.playClip(caster, ANIM_START, RELEASE_START_TICKS);
		CasterControl.plant(caster, RELEASE_TICKS, "loslobos_resurreccion_transform");
		if (caster instanceof KendoCaster.Npc npc)
			npc.holdKendoFacing(yaw, RELEASE_TICKS);
		if (BleachSounds.LOS_LOBOS_TRANSFORM.isBound())
			level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
					BleachSounds.LOS_LOBOS_TRANSFORM.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
		return true;
	}

	/** True while the NPC's release animation is running. */
	public static boolean releasing(LivingEntity caster) {
		return caster != null && RELEASES.containsKey(caster.getUUID());
	}

	/** Cancels incoming damage during the release, except damage that bypasses invulnerability. */
	static boolean absorbReleaseHit(LivingIncomingDamageEvent event) {
		if (RELEASES.isEmpty() || event == null || event.getEntity() == null)
			return false;
		if (!RELEASES.containsKey(event.getEntity().getUUID())
				|| event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY))
			return false;
		event.setCanceled(true);
		return true;
	}

	private static void tickRelease(MinecraftServer server, UUID id, Release release) {
		ServerLevel level = server.getLevel(release.dimension());
		LivingEntity caster = level != null && level.getEntity(id) instanceof LivingEntity e && !e.isRemoved()
				? e
				: null;
		// A caster that is gone or dead drops the release; the form is cancelled only if the
		// entity can still be found.
		if (caster == null || !caster.isAlive()) {
			RELEASES.remove(id);
			if (caster != null)
				NpcResurreccion.cancel(caster, "loslobos");
			return;
		}
		long age = level.getGameTime() - release.start();
		// Freeze in place.
		caster.setDeltaMovement(0, Math.min(0, caster.getDeltaMovement().y), 0);
		// Resetting fall distance stops a fall during the frozen release from causing fall damage
		// on landing.
		caster.resetFallDistance();
		boolean[] beats = release.beats();
		if (!beats[0] && age >= RELEASE_START_TICKS) {
			beats[0] = true;
			KendoCaster.playClip(caster, ANIM_IDLE, RELEASE_IDLE_TICKS);
		}
		if (!beats[1] && age >= RELEASE_START_TICKS + RELEASE_IDLE_TICKS) {
			beats[1] = true;
			// The final clip fills the rest of the release: 100 - 21 - 25 = 54 ticks, from tick 46
			// to 100.
			KendoCaster.playClip(caster, ANIM_FINAL, RELEASE_TICKS - RELEASE_START_TICKS - RELEASE_IDLE_TICKS);
		}
		if (!beats[2] && age >= RELEASE_SWAP_TICK) {
			beats[2] = true;
			arm(caster, false);
		}
		if (age >= RELEASE_TICKS) {
			RELEASES.remove(id);
			// If the swap beat never fired, the gun is still armed before control returns.
			if (!beats[2])
				arm(caster, false);
			// The release always ends in the gun stance (sword false).
			NpcResurreccion.set(caster, "loslobos", false);
			CasterControl.release(caster);
			if (caster instanceof KendoCaster.Npc npc)
				npc.holdKendoFacing(caster.getYRot(), 0);
		}
	}

	/** True for the Los Lobos gun or Colmillo sword form weapons. */
	static boolean isFormWeapon(ItemStack stack) {
		return stack != null && !stack.isEmpty() && (stack.is(BleachItems.RESURRECCION_LOS_LOBOS_GUN.get())
				|| stack.is(BleachItems.COLMILLO_LOS_LOBOS_SWORD.get()));
	}
}
