package net.mcreator.bleachcraft.ability.arrancar.hollow;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.AbilityUtils;
import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath.Move;
import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoKit;
import net.mcreator.bleachcraft.ability.explode.ExplodeUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.control.CasterControl;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.melee.RootMotionMover;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.HollowArtsPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jspecify.annotations.Nullable;

/**
 * Server authority for the Hollow Arts set — Sonido, Bala, Cero, Cero Escalonado, Gran Rey Cero,
 * Cero Oscuras and Hierro — plus the NPC versions.
 *
 * <p>The client plays the visuals; this class decides start, target, damage and stop. Each press is
 * one {@link Run} whose clip time advances a server tick at a time.</p>
 *
 * <p>Player and NPC casters share this path. A player aims with the crosshair, an NPC aims with its
 * target.</p>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowArtsServer {
	/**
	 * Cast ids start at 1 and rise for the life of the server; every cue of one press carries the
	 * same id so receivers can match cast, aim, hit and end packets.
	 */
	private static final AtomicInteger CAST_IDS = new AtomicInteger(1);

	/**
	 * Live runs, walked once per server tick. Entries leave only through the tick's finished list
	 * or the clear and interrupt paths, so any new removal path must also call abort or finish.
	 */
	private static final List<Run> RUNS = new ArrayList<>();
	/**
	 * At most one open Escalonado chain per caster UUID, for players and NPCs alike; a second
	 * chain for the same UUID replaces the first.
	 */
	private static final Map<UUID, Chain> CHAINS = new HashMap<>();

	public static final String DOMAIN = "arrancar_hotbar";

	/** Result of trying to start a cast. */
	public record CastResult(boolean cast, int cooldownTicks, int guardTicks) {
		static final CastResult FAIL = new CastResult(false, 0, 0);
	}

	static final double NPC_SONIDO_PAST = 2.0;
	static final double NPC_SONIDO_MIN = 2.0;

	/** One timed sound cue. */
	private record SoundCue(int at, String name, boolean fromAim, float volume) {}

	/**
	 * Filled lazily on first use. Two threads racing here only build the same map twice; the
	 * volatile write publishes whichever finishes last.
	 */
	private static volatile Map<String, List<SoundCue>> SOUND_CUES;

	private HollowArtsServer() {}

	/** Cue map, read once from the sound json. */
	private static Map<String, List<SoundCue>> soundCues() {
		Map<String, List<SoundCue>> cues = SOUND_CUES;
		if (cues != null) return cues;
		// A missing or broken json still stores an empty or partial map, so the read is tried only
		// once and later lookups just find no cues.
		cues = new HashMap<>();
		try (InputStream in = HollowArtsServer.class
				.getResourceAsStream("/assets/bleachcraft/hollow_arts_sfx.json")) {
			if (in != null) {
				JsonObject json = JsonParser.parseReader(
						new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
				for (Map.Entry<String, JsonElement> move : json.getAsJsonObject("cues").entrySet())
					cues.put(move.getKey(), soundCueList(move.getValue().getAsJsonArray()));
				// The special Cero list sits at the top level of the json, not under "cues", and
				// is keyed apart from the CERO move name.
				cues.put("cero_special", soundCueList(json.getAsJsonArray("cero_special")));
				for (Map.Entry<String, JsonElement> hit : json.getAsJsonObject("hits").entrySet()) {
					JsonArray sfx = hit.getValue().getAsJsonArray();
					// A hit entry is a two-element array of sound name then volume, stored as a
					// single cue at tick 0 under "hit:" plus the move name.
					cues.put("hit:" + hit.getKey(), List.of(
							new SoundCue(0, sfx.get(0).getAsString(), false, sfx.get(1).getAsFloat())));
				}
			}
		} catch (Exception exception) {
			BleachcraftMod.LOGGER.warn("Hollow Arts sound cues unreadable: {}", exception.toString());
		}
		SOUND_CUES = cues;
		return cues;
	}

	private static List<SoundCue> soundCueList(JsonArray array) {
		List<SoundCue> list = new ArrayList<>();
		for (JsonElement element : array) {
			JsonArray cue = element.getAsJsonArray();
			// Cue time is rounded from a double, so 3.6 in the json plays at tick 4; the third
			// field marks a cue played at the aim point only when it reads exactly "aim".
			list.add(new SoundCue((int) Math.round(cue.get(0).getAsDouble()), cue.get(1).getAsString(),
					"aim".equals(cue.get(2).getAsString()), cue.get(3).getAsFloat()));
		}
		return list;
	}

	// =====================================================================
	//  START
	// =====================================================================

	/** The player has unlocked Spiritual Mastery. */
	public static boolean hasMastery(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
		// Unlock entries are matched loosely, so a stored value such as "\"Spiritual_Mastery\" "
		// still counts.
		return v != null && csvContains(v.ArrancarKidoUnlocked, "spiritual_mastery");
	}

	/** True when the player has an open Cero Escalonado chain. */
	public static boolean chainOpen(ServerPlayer player) {
		// Only player chains are asked for here; an NPC's UUID never belongs to a player, so it
		// never answers true for one.
		return player != null && CHAINS.containsKey(player.getUUID());
	}

	/**
	 * Tries to start a Hollow Art. Spends Reiryoku before anything is sent, so a failed cast costs
	 * nothing.
	 *
	 * <p>{@code special} widens Cero.</p>
	 */
	public static CastResult tryCast(ServerPlayer player, int hotbarSlot, String id, boolean special) {
		// The caster's current yaw is taken before any aim work; every move except Escalonado
		// three fires along it.
		if (player == null || !(player.level() instanceof ServerLevel level)) return CastResult.FAIL;
		boolean mastered = hasMastery(player);
		float yaw = player.getYRot();
		return switch (id) {
			case "sonido_burst" -> {
				Vec3 landing = sonidoArrival(level, player, yaw);
				// A landing within one block of the feet means the first quarter-block steps were
				// all blocked, so the press is refused.
				if (landing.distanceTo(player.position()) < 1.0) {
					// There is nowhere to land — refuse before taking the Reiryoku.
					sendActionBar(player, "No room to Sonido.");
					yield CastResult.FAIL;
				}
				// Reiryoku is spent only after every refusal check, so a rejected press costs
				// nothing.
				if (!spend(player, Move.SONIDO, "Sonido")) yield CastResult.FAIL;
				start(player, Move.SONIDO, yaw, landing, null, hotbarSlot, 0);
				// The guard ticks returned are the clip length, matching the ability lock set in
				// start.
				yield new CastResult(true, HollowArtsBeats.cooldownTicks(id, false, mastered),
						HollowArtsBeats.clipTicks(Move.SONIDO));
			}
			case "bala" -> {
				Aim aim = aim(player, 24.0, 0.694);
				if (!spend(player, Move.BALA, "Bala")) yield CastResult.FAIL;
				start(player, Move.BALA, yaw, aim.point, aim.entity, hotbarSlot, 0);
				yield new CastResult(true, HollowArtsBeats.cooldownTicks(id, false, mastered),
						HollowArtsBeats.clipTicks(Move.BALA));
			}
			case "cero" -> {
				Aim aim = aim(player, 24.0, 0.694);
				if (!spend(player, Move.CERO, "Cero")) yield CastResult.FAIL;
				Run run = start(player, Move.CERO, yaw, aim.point, aim.entity, hotbarSlot,
						special ? 4 : 0);
				// Set after start because the run is already in RUNS; it is read from the next
				// server tick on, before any Cero beat.
				run.wide = special;
				yield new CastResult(true, HollowArtsBeats.cooldownTicks(id, special, mastered),
						HollowArtsBeats.clipTicks(Move.CERO));
			}
			case "cero_escalonado" -> escalonado(level, player, hotbarSlot, mastered);
			case "cero_oscuras" -> {
				// Oscuras reaches twice as far as Cero and aims lower on a plain target body,
				// 0.472 of its height instead of 0.694.
				Aim aim = aim(player, 48.0, 0.4722222222222222);
				if (!spend(player, Move.OSCURAS, "Cero Oscuras")) yield CastResult.FAIL;
				start(player, Move.OSCURAS, yaw, aim.point, aim.entity, hotbarSlot, 0);
				yield new CastResult(true, HollowArtsBeats.cooldownTicks(id, false, mastered),
						HollowArtsBeats.clipTicks(Move.OSCURAS));
			}
			case "gran_rey_cero" -> {
				Aim aim = aim(player, 30.0, 0.694);
				if (!spend(player, Move.GRAN_REY, "Gran Rey Cero")) yield CastResult.FAIL;
				start(player, Move.GRAN_REY, yaw, aim.point, aim.entity, hotbarSlot, 0);
				yield new CastResult(true, HollowArtsBeats.cooldownTicks(id, false, mastered),
						HollowArtsBeats.clipTicks(Move.GRAN_REY));
			}
			case "hierro_endurecer" -> {
				if (!spend(player, Move.HIERRO, "Hierro")) yield CastResult.FAIL;
				// The 160 sent as the cast value is separate from the run length of 171 in
				// Run.length.
				Run run = start(player, Move.HIERRO, yaw, null, null, hotbarSlot, 160);
				run.reduction = HollowArtsBeats.hierroReduction(mastered);
				yield new CastResult(true, HollowArtsBeats.cooldownTicks(id, false, mastered),
						HollowArtsBeats.clipTicks(Move.HIERRO));
			}
			default -> CastResult.FAIL;
		};
	}

	/**
	 * Cero Escalonado — one slot, three steps. Steps one and two fire a shot; a hit opens the next
	 * step, and step three dives on the target.
	 */
	private static CastResult escalonado(ServerLevel level, ServerPlayer player, int hotbarSlot, boolean mastered) {
		Chain chain = CHAINS.get(player.getUUID());
		// No chain means step one; otherwise the next step comes from the chain state, and 0 means
		// no step is open, so the press is refused.
		int open = chain == null ? 1 : HollowArtsBeats.escalonStep(chain.step, chain.resolved, chain.hitTarget != null);
		if (open == 0) return CastResult.FAIL;

		float yaw = player.getYRot();
		int guard = HollowArtsBeats.clipTicks(
				open == 1 ? Move.ESCALON_1 : open == 2 ? Move.ESCALON_2 : Move.ESCALON_3);

		if (open == 3) {
			LivingEntity target = living(level, chain.hitTarget);
			// Step three needs the same live target the previous step hit, within 24 blocks;
			// failing either ends the chain, and endChain starts the slot cooldown.
			if (target == null || target.distanceTo(player) > 24.0) {
				endChain(player, chain);
				sendActionBar(player, "The target is out of reach.");
				return CastResult.FAIL;
			}
			Vec3 feet = target.position();
			// Step three faces the target rather than the crosshair, and the hover spot is derived
			// from that yaw.
			yaw = HollowArtsBeats.yawTo(player.position(), feet, yaw);
			Vec3 hover = HollowArtsBeats.escalonHover(feet, yaw);
			if (!ArrancarKendoKit.canOccupy(level, player, hover)) {
				// No room above the target — do not dash, do not take the Reiryoku.
				endChain(player, chain);
				sendActionBar(player, "No room above the target.");
				return CastResult.FAIL;
			}
			// A failed spend here leaves the chain open, so the player can press again before it
			// lapses.
			if (!spend(player, Move.ESCALON_3, "Cero Escalonado")) return CastResult.FAIL;
			Run run = start(player, Move.ESCALON_3, yaw, feet, target, hotbarSlot, 0);
			run.hover = hover;
			// Step three closes the chain at once; the dive run plays on by itself, and endChain
			// starts the single slot cooldown now.
			chain.step = 3;
			endChain(player, chain);
			// Cooldown 0 is returned on every step because the chain cooldown is applied only in
			// endChain.
			return new CastResult(true, 0, guard);
		}

		Aim aim = aim(player, 24.0, 0.694);
		Move move = open == 1 ? Move.ESCALON_1 : Move.ESCALON_2;
		if (!spend(player, move, "Cero Escalonado")) return CastResult.FAIL;
		// A new chain is created only after the spend succeeds, so a refused first press leaves no
		// chain behind.
		if (chain == null) {
			chain = new Chain(hotbarSlot, mastered);
			CHAINS.put(player.getUUID(), chain);
		}
		chain.step = open;
		// Resolution is reset for the new step; the shot's land beat in escalonShot sets it again.
		chain.resolved = false;
		chain.hitTarget = null;
		chain.slot = hotbarSlot;
		// The lapse timer is measured from each press, not from the chain's first press.
		chain.lastPress = level.getGameTime();
		start(player, move, yaw, aim.point, aim.entity, hotbarSlot, 0);
		// The slot cooldown starts when the chain ends.
		return new CastResult(true, 0, guard);
	}

	/**
	 * An open Escalonado chain. It ends on a missed step or when the next press comes too late.
	 *
	 * <p>An NPC chain is stepped by the server once {@code nextAt} is reached.</p>
	 */
	private static final class Chain {
		/**
		 * Step last cast, 1 to 3. Resolved is set once that step's shot has landed or missed, and
		 * hitTarget holds the struck target only on a hit.
		 */
		int step;
		int slot;
		long lastPress;
		final boolean mastery;
		boolean resolved;
		UUID hitTarget;
		final boolean npc;
		final ResourceKey<Level> dimension;
		/**
		 * Used only by NPC chains: the game time at which the server casts the next step, or -1
		 * while none is scheduled.
		 */
		long nextAt = -1L;

		Chain(int slot, boolean mastery) {
			this.slot = slot;
			this.mastery = mastery;
			this.npc = false;
			this.dimension = null;
		}

		/**
		 * An NPC chain keeps its dimension so the tick can find the caster without a player
		 * lookup; it never counts as mastered.
		 */
		Chain(ResourceKey<Level> dimension) {
			this.mastery = false;
			this.npc = true;
			this.dimension = dimension;
		}
	}

	private static void endChain(LivingEntity caster, Chain chain) {
		// Removal acts as the guard: a chain already ended earlier in the same tick does not start
		// a second cooldown.
		if (CHAINS.remove(caster.getUUID()) == null) return;
		// The chain holds one slot the whole time.
		if (caster instanceof ServerPlayer player)
			BattleHotbarCooldownService.start(player, DOMAIN, chain.slot,
					HollowArtsBeats.cooldownTicks("cero_escalonado", false, chain.mastery));
	}

	private static boolean spend(ServerPlayer player, Move move, String name) {
		double cost = HollowArtsBeats.cost(move);
		if (AbilityUtils.spendRei(player, cost)) return true;
		// The cost is shown truncated, so 12.9 reads as 12.
		sendActionBar(player, name + " needs " + (int) cost + " Reiryoku.");
		return false;
	}

	// =====================================================================
	//  RUNS
	// =====================================================================

	private static final class Run {
		final UUID caster;
		final ResourceKey<Level> dimension;
		final int castId;
		final int slot;

		final Move move;
		final long startTick;
		final Vec3 feet;
		float yaw;
		Vec3 aim;
		UUID targetId;
		boolean aimed;

		/**
		 * Last clip tick processed, or -1 before the first. The tick loop catches up from here, so
		 * a lagged server still runs every beat in order.
		 */
		int lastTick = -1;
		/**
		 * Beat ticks already handled, so a once-only beat does not fire twice.
		 */
		final Set<Integer> done = new HashSet<>();
		/**
		 * Oscuras entity UUIDs already struck by the front, so each body takes its damage once.
		 */
		final Set<UUID> struck = new HashSet<>();

		boolean wide;                     // Cero: special proc
		final Vec3[] from = new Vec3[3];  // Bala per-shot, Gran Rey slot 0, Oscuras slot 0
		final Vec3[] dir = new Vec3[3];
		final double[] travel = new double[3];
		final boolean[] resolved = new boolean[3];
		double length;                    // Oscuras beam length
		boolean metGround;

		LivingEntity stepHit;             // Escalonado step damage target
		Vec3 stepDir;
		Vec3 hover;
		double reduction;
		/**
		 * Game time of the last Hierro hit cue, starting at Long.MIN_VALUE so the first hit always
		 * cues.
		 */
		long lastHierroHit = Long.MIN_VALUE;
		final boolean npc;
		UUID npcTarget;
		/**
		 * Set when an NPC run is cut after loosing; it then plays out with no aiming or live
		 * checks.
		 */
		boolean cut;

		Run(LivingEntity caster, Move move, float yaw, Vec3 aim, LivingEntity target, int slot) {
			// Every non-player caster takes the NPC path, whatever its type.
			this.npc = !(caster instanceof ServerPlayer);
			this.caster = caster.getUUID();
			this.dimension = caster.level().dimension();
			// The cast id is drawn on construction, before the run is added to RUNS.
			this.castId = CAST_IDS.getAndIncrement();
			this.slot = slot;
			this.move = move;
			this.startTick = caster.level().getGameTime();
			this.feet = caster.position();
			this.yaw = yaw;
			this.aim = aim;
			this.targetId = target == null ? null : target.getUUID();
		}

		boolean once(int t) { return done.add(t); }

		Vec3 fist(double ticks, boolean right, double reach) {
			return HollowArtsBeats.fistWorld(move, ticks, right, reach, feet, yaw);
		}

		int length() {
			return switch (move) {
				// Hierro runs 171 ticks instead of its clip length so the guard outlasts the
				// animation.
				case HIERRO -> 171;
				default -> HollowArtsBeats.clipTicks(move);
			};
		}
	}

	/**
	 * The run is added to RUNS before any locks or packets, so the next server tick picks it up
	 * even if a later step here throws.
	 */
	private static Run start(LivingEntity player, Move move, float yaw, Vec3 aim, LivingEntity target, int slot, int value) {
		Run run = new Run(player, move, yaw, aim, target, slot);
		RUNS.add(run);
		int clip = HollowArtsBeats.clipTicks(move);
		// Abilities are locked for the clip.
		CombatControlService.lockAbilities(player, clip);
		// Sonido and Hierro keep their own facing.
		if (move != Move.SONIDO && move != Move.HIERRO)
			face(player, yaw, clip);
		switch (move) {
			case HIERRO -> CasterControl.plant(player, 12, "hollow_hierro");
			case ESCALON_1, ESCALON_2 -> CasterControl.root(player, HollowArtsBeats.aimFire(move), "hollow_" + move.clip);
			case ESCALON_3 -> {
				// Held in place for the leap and the dive.
				CombatControlService.lockMovement(player, player, 22, "hollow_escalonado");
				// The freeze is set twice in a row; the second call's values are the ones that
				// remain.
				CasterControl.freeze(player, 0, 0);
				CasterControl.freeze(player, 32, 32);
			}
			case BALA, GRAN_REY -> CasterControl.root(player, clip, "hollow_" + move.clip);
			case SONIDO -> CasterControl.freeze(player, 11, 0);
			case CERO, OSCURAS -> CasterControl.root(player, HollowArtsBeats.aimFire(move), "hollow_" + move.clip);
			default -> {}
		}
		if (run.npc)
			KendoCaster.playClip(player, move.clip, clip);
		else
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, move.clip, clip, false, 1.0F);
		// A missing aim is sent as NaN.
		Vec3 cueAim = aim == null ? NONE : aim;
		cue(player, HollowArtsPayload.cast(player.getId(), run.castId, move.ordinal(),
				run.startTick, run.feet, yaw, cueAim, target == null ? -1 : target.getId(), value, rgb(player)));
		return run;
	}

	private static final Vec3 NONE = new Vec3(Double.NaN, Double.NaN, Double.NaN);

	// =====================================================================
	//  TICK
	// =====================================================================

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// Chains are stepped before runs, so an NPC step started this tick also runs its tick 0 in
		// this same pass.
		if (!CHAINS.isEmpty()) lapseChains(event);
		if (RUNS.isEmpty()) return;
		List<Run> finished = new ArrayList<>();
		// The loop walks a copy, because strikes and damage events can clear or cut runs mid-loop;
		// the contains check skips runs already removed that way.
		for (Run run : new ArrayList<>(RUNS)) {
			if (!RUNS.contains(run)) continue;
			ServerLevel level = event.getServer().getLevel(run.dimension);
			LivingEntity caster = caster(event.getServer(), level, run);
			// A caster that died, left or changed dimension ends the run with an end cue and its
			// holds released.
			if (level == null || caster == null || !caster.isAlive() || caster.level() != level) {
				abort(level, caster, run);
				finished.add(run);
				continue;
			}

			// Clip time is recomputed from game time each tick, so several beats run in one pass
			// after a stall.
			int now = (int) (level.getGameTime() - run.startTick);
			if (now <= run.lastTick) continue;
			// An NPC whose kendo move stopped is cut once, while still inside its clip; a run that
			// has not loosed is aborted instead.
			if (run.npc && !run.cut && run.lastTick + 1 < HollowArtsBeats.clipTicks(run.move)) {
				if (!npcLive(caster) && !cutNpc(level, caster, run)) { finished.add(run); continue; }
			}
			boolean over = false;
			try {
				// The loop also stops if a hit in this pass removed the run, for example through
				// clearNpc from a damage hook.
				for (int t = Math.max(0, run.lastTick + 1); t <= now && !over && RUNS.contains(run); t++) {
					run.lastTick = t;
					if (run.npc && !run.cut) aimNpc(level, caster, run, t);
					over = switch (run.move) {
						case CERO -> cero(level, caster, run, t);
						case BALA -> bala(level, caster, run, t);
						case SONIDO -> sonido(level, caster, run, t);
						case ESCALON_1, ESCALON_2 -> escalonShot(level, caster, run, t);
						case ESCALON_3 -> escalonDive(level, caster, run, t);
						case OSCURAS -> oscuras(level, caster, run, t);
						case GRAN_REY -> granRey(level, caster, run, t);
						case HIERRO -> t >= run.length();
					};
					// Sounds play after the move's beat for the same tick, so a sound at a fire
					// beat can use the freshly updated aim.
					sounds(level, caster, run, t);
				}
				if (over) { finish(caster, run); finished.add(run); }
			} catch (RuntimeException exception) {
				// A run must never take the server with it; cut it cleanly.
				abort(level, caster, run);
				finished.add(run);
				BleachcraftMod.LOGGER.warn("Hollow Arts {} failed at tick {}", run.move, run.lastTick, exception);
			}
		}
		// One removal pass after the loop keeps the copy-and-contains scheme consistent.
		RUNS.removeAll(finished);
	}

	/**
	 * Ends player Cero Escalonado chains that missed or waited too long between presses; NPC chains
	 * are stepped instead.
	 */
	private static void lapseChains(ServerTickEvent.Post event) {
		// Copy first: ending a chain removes it from the map mid-iteration.
		for (var entry : new ArrayList<>(CHAINS.entrySet())) {
			Chain chain = entry.getValue();
			if (chain.npc) {
				stepNpcChain(event.getServer(), entry.getKey(), chain);
				continue;
			}
			ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
			// A player who has left has their chain dropped without a cooldown.
			if (player == null) { CHAINS.remove(entry.getKey()); continue; }
			// A step that landed with no hit ends the chain at once, rather than waiting for the
			// lapse timer.
			boolean whiffed = chain.step < 3 && chain.resolved && chain.hitTarget == null;
			if (whiffed || HollowArtsBeats.escalonLapsed(chain.lastPress, player.level().getGameTime()))
				endChain(player, chain);
		}
	}

	private static LivingEntity caster(MinecraftServer server, ServerLevel level, Run run) {
		if (!run.npc) return server.getPlayerList().getPlayer(run.caster);
		// Players are found by UUID across the whole server; NPCs only in the run's own dimension.
		return level == null ? null
				: level.getEntity(run.caster) instanceof LivingEntity living && !living.isRemoved() ? living : null;
	}

	private static void abort(ServerLevel level, LivingEntity caster, Run run) {
		if (caster == null) return;
		// With the level gone, the end cue is stamped from the caster's own level instead.
		long tick = level != null ? level.getGameTime() : caster.level().getGameTime();
		cue(caster, HollowArtsPayload.end(caster.getId(), run.castId, run.move.ordinal(), tick));
		CasterControl.release(caster);
		if (run.npc) holdNpcFacing(caster, caster.getYRot(), 0);
		finish(caster, run);
	}

	/**
	 * Runs through both the normal end and abort, so the dive cannot leave gravity off in either
	 * case.
	 */
	private static void finish(LivingEntity caster, Run run) {
		if (caster == null) return;
		// The dive turns gravity off; give it back.
		if (run.move == Move.ESCALON_3) {
			caster.setNoGravity(false);
			caster.resetFallDistance();
		}
	}

	// =====================================================================
	//  TARGETING
	// =====================================================================

	/**
	 * The crosshair track ends at the fire beat, so the last aim there is the one the beam carries.
	 */
	private static void fire(LivingEntity caster, Run run) {
		// The aim locks once; later calls for the same run do nothing, and the plant hold is not
		// applied twice.
		if (run.aimed) return;
		run.aimed = true;
		aimNow(caster, run, HollowArtsBeats.aimFire(run.move));
		// Plant the caster for the move's hold after firing.
		int hold = HollowArtsBeats.aimHold(run.move);
		if (hold > 0) CasterControl.plant(caster, hold, "hollow_" + run.move.clip);
	}

	private static void aimNow(LivingEntity caster, Run run, int t) {
		LivingEntity npcTarget = run.npc && caster.level() instanceof ServerLevel level
				? living(level, run.npcTarget) : null;
		Aim aim = switch (run.move) {
			case CERO -> aim(caster, 24.0, 0.694, npcTarget);
			case BALA -> aim(caster, 24.0, 0.694, npcTarget);
			case GRAN_REY -> aim(caster, 30.0, 0.694, npcTarget);
			case OSCURAS -> aim(caster, 48.0, 0.4722222222222222, npcTarget);
			default -> aim(caster, 24.0, 0.694, npcTarget);
		};
		// A player keeps their live yaw; an NPC turns toward the aimed body, or keeps its yaw when
		// no body was found.
		run.yaw = caster instanceof ServerPlayer ? caster.getYRot()
				: aim.entity == null ? caster.getYRot()
				: HollowArtsBeats.yawTo(caster.position(), aim.point, caster.getYRot());
		run.aim = aim.point;
		run.targetId = aim.entity == null ? null : aim.entity.getUUID();
		// Facing is held for the rest of the clip and at least one tick; for example a 40-tick
		// clip aimed at tick 14 holds 26.
		face(caster, run.yaw, Math.max(1, HollowArtsBeats.clipTicks(run.move) - t));
		cue(caster, HollowArtsPayload.aim(caster.getId(), run.castId, run.move.ordinal(),
				run.startTick + t, run.feet, run.yaw, run.aim, aim.entity == null ? -1 : aim.entity.getId()));
	}

	// =====================================================================
	//  SONIDO
	// =====================================================================

	/**
	 * Sonido — teleport to the arrival at the burst beat, then ease forward. Nothing is struck.
	 */
	private static boolean sonido(ServerLevel level, LivingEntity caster, Run run, int t) {
		Vec3 direction = HollowArtsBeats.forward(run.yaw);
		// The distance from the start to the arrival drives the forward ease.
		double distance = horizontalDistance(run.feet, run.aim);
		// Tick 4 is the burst beat; once guards against the catch-up loop meeting tick 4 again.
		if (t == 4 && run.once(t)) {
			// A blocked arrival falls back to a free spot along the facing.
			Vec3 arrival = run.aim;
			if (!ArrancarKendoKit.canOccupy(level, caster, arrival))
				arrival = sonidoArrival(level, caster, run.yaw, run.npc ? distance : 8.3);
			caster.teleportTo(level, arrival.x, arrival.y, arrival.z,
					EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0.0F, 0.0F, false);
			caster.setDeltaMovement(Vec3.ZERO);
			caster.resetFallDistance();
			caster.hurtMarked = true;
		}
		// Ease forward by the change in the travel curve each tick.
		else if (t > 5 && t <= 11) {
			double step = HollowArtsBeats.sonidoForward(t, distance)
					- HollowArtsBeats.sonidoForward(t - 1, distance);
			// Steps below 1e-6 are skipped so a flat curve does not send empty moves.
			if (step > 1.0E-6) {
				if (caster instanceof ServerPlayer player)
					RootMotionMover.move(player, direction.scale(step), 0.6);
				else
					ArrancarKendoKit.move(caster, direction.scale(step), 0.6);
			}
			caster.resetFallDistance();
		}
		return t >= run.length();
	}

	// =====================================================================
	//  BALA
	// =====================================================================

	/**
	 * Bala — each shot flies from its fist at its fire beat and stops on the first body or block. No
	 * terrain is destroyed.
	 */
	private static boolean bala(ServerLevel level, LivingEntity caster, Run run, int t) {
		boolean pending = false;
		for (int shot = 0; shot < HollowArtsBeats.BALA_FIRE.length; shot++) {
			// Each shot fires on its own beat and re-aims then, so later shots follow the
			// crosshair or the NPC's target.
			if (t == HollowArtsBeats.BALA_FIRE[shot] && run.from[shot] == null) {
				run.aimed = true;
				aimNow(caster, run, t);
				Vec3 muzzle = run.fist(t, HollowArtsBeats.BALA_RIGHT[shot], 0.0);
				Vec3 toward = run.aim.subtract(muzzle);
				run.from[shot] = muzzle;
				// A muzzle on top of the aim point falls back to the flat facing, avoiding a
				// zero-length normalize.
				run.dir[shot] = toward.lengthSqr() < 1.0E-6 ? HollowArtsBeats.forward(run.yaw) : toward.normalize();
			}
			if (run.from[shot] == null || run.resolved[shot]) {
				// A shot not yet fired keeps the run pending; a resolved shot does not.
				pending |= run.from[shot] == null;
				continue;
			}
			// The shot covers no distance on its fire tick; travel starts the next tick.
			if (t <= HollowArtsBeats.BALA_FIRE[shot]) {
				pending = true;
				continue;
			}
			// Each tick sweeps only the segment between the previous and current travel, so a fast
			// bolt cannot skip a body.
			double before = HollowArtsBeats.balaTravel(HollowArtsBeats.BALA_FIRE[shot], t - 1);
			double after = HollowArtsBeats.balaTravel(HollowArtsBeats.BALA_FIRE[shot], t);
			Vec3 a = run.from[shot].add(run.dir[shot].scale(before));
			Vec3 b = run.from[shot].add(run.dir[shot].scale(after));
			Hit hit = firstHit(level, caster, a, b, 0.15, null);
			if (hit != null) {
				run.resolved[shot] = true;
				if (hit.entity != null) {
					strike(level, caster, hit.entity, 2.0F);
					shove(hit.entity, run.dir[shot], 0.35);
				}
				cue(caster, HollowArtsPayload.hit(caster.getId(), run.castId, run.move.ordinal(),
						run.startTick + t, hit.point, hit.entity == null ? -1 : hit.entity.getId(), shot));
				hitSound(level, run, hit.point);
			} else if (after >= 24.0) {
				run.resolved[shot] = true;
			} else {
				pending = true;
			}
		}
		// The run outlives its clip until every shot has fired and resolved.
		return t >= run.length() && !pending;
	}

	// =====================================================================
	//  CERO
	// =====================================================================

	/**
	 * Cero — charged at the fist, then fired at the aim. The beam stops on the first block.
	 */
	private static boolean cero(ServerLevel level, LivingEntity caster, Run run, int t) {
		if (t == 14) fire(caster, run);
		// Ticks 14 to 39 are the held beam; the progress goes from 0 at 14 to 1 at 39.
		if (t >= 14 && t <= 39) {
			// Terrain damage along the beam while it is held.
			Vec3 fist = run.fist(14.0, true, 0.2);
			Vec3 toward = run.aim.subtract(fist);
			Vec3 charge = toward.lengthSqr() < 1.0E-6 ? HollowArtsBeats.forward(run.yaw) : toward.normalize();
			MoveDestruction.beamHold(level, caster, "hollow_cero",
					run.startTick * 64L,
					(t - 14) / (double) (39 - 14),
					fist, charge,
					Math.max(1.0, toward.length() + 1.0),
					run.wide ? 2.0 : 1.0,
					run.wide ? 4.5 : 2.5,
					run.wide ? 5.0 : 3.0);
		}
		if (HollowArtsBeats.ceroWindow(t) && run.once(t)) {
			Vec3 fist = run.fist(14.0, true, 0.2);
			Vec3 toward = run.aim.subtract(fist);
			// The beam reaches one block past the aim, and at least one block.
			double distance = Math.max(1.0, toward.length() + 1.0);
			Vec3 direction = toward.lengthSqr() < 1.0E-6 ? HollowArtsBeats.forward(run.yaw) : toward.normalize();
			Vec3 hit = blockEnd(level, caster, fist, fist.add(direction.scale(distance)));
			// The wide Cero sweeps a radius four times larger, 2.6 against 0.65.
			double radius = run.wide ? 2.6 : 0.65;
			for (LivingEntity entity : alongBeam(level, caster, fist, hit, radius))
				strike(level, caster, entity, 6.0F);
		}
		return t >= run.length();
	}

	/**
	 * Gran Rey Cero — a shot that travels from the fist and bursts on the first body or block, or at
	 * full range.
	 */
	private static boolean granRey(ServerLevel level, LivingEntity caster, Run run, int t) {
		// Gran Rey fires on tick 48 with the aim locked by fire, then flies at one block per tick
		// up to 30 blocks.
		if (t == 48 && run.from[0] == null) {
			fire(caster, run);
			Vec3 fist = run.fist(t, true, 0.3);
			Vec3 toward = run.aim.subtract(fist);
			run.from[0] = fist;
			run.dir[0] = toward.lengthSqr() < 1.0E-6 ? HollowArtsBeats.forward(run.yaw) : toward.normalize();
		}
		if (run.from[0] != null && !run.resolved[0] && t > 48) {
			// 20.0 / 20.0 is 1 block per tick; tick 60 puts the front at 12 blocks.
			double before = Math.min(30.0, (t - 1 - 48) * 20.0 / 20.0);
			double after = Math.min(30.0, (t - 48) * 20.0 / 20.0);
			Vec3 a = run.from[0].add(run.dir[0].scale(before));
			Vec3 b = run.from[0].add(run.dir[0].scale(after));
			Hit hit = firstHit(level, caster, a, b, 1.0, null);
			Vec3 stop = hit != null ? hit.point
					: after >= 30.0 ? b : null;
			if (hit != null && hit.entity != null) {
				double along = hit.entity.getBoundingBox().getCenter()
						.subtract(run.from[0]).dot(run.dir[0]);
				// A body whose centre is still ahead of the front waits for it; one already passed
				// bursts at its centre.
				if (along > after && along < 30.0) stop = null;
				else if (along > before) stop = run.from[0].add(run.dir[0].scale(along));
			}
			if (stop != null) {
				run.resolved[0] = true;
				// Every body within 5.5 of the burst takes 30 damage, including the one that
				// stopped the shot.
				for (LivingEntity entity : around(level, caster, stop, 5.5))
					strike(level, caster, entity, 30.0F);
				MoveDestruction.impact(level, caster, "hollow_gran_rey",
						run.startTick * 64L, stop, 5.0, 3, 1);
				cue(caster, HollowArtsPayload.hit(caster.getId(), run.castId, run.move.ordinal(),
						run.startTick + t, stop,
						hit != null && hit.entity != null ? hit.entity.getId() : -1, 0));
				hitSound(level, run, stop);
			}
		}
		// Like Bala, the run does not end before its shot resolves.
		return t >= run.length() && (run.from[0] == null || run.resolved[0]);
	}

	// =====================================================================
	//  CERO OSCURAS
	// =====================================================================

	/**
	 * Cero Oscuras — a front that grows from the fist to the first block, or to full range. Everything
	 * the front passes is struck once; where it meets ground, a pool strikes around the end.
	 */
	private static boolean oscuras(ServerLevel level, LivingEntity caster, Run run, int t) {
		if (t == 85 && run.from[0] == null) {
			fire(caster, run);
			Vec3 fist = run.fist(t, true, 0.36);
			Vec3 toward = run.aim.subtract(fist);
			Vec3 direction = toward.lengthSqr() < 1.0E-6 ? HollowArtsBeats.forward(run.yaw) : toward.normalize();
			Vec3 reach = fist.add(direction.scale(48.0));
			// The beam's length is fixed once at the fire beat from one block trace; blocks placed
			// later do not shorten it.
			BlockHitResult block = level.clip(new ClipContext(fist, reach,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
			run.from[0] = fist;
			run.dir[0] = direction;
			run.metGround = block.getType() != HitResult.Type.MISS;
			run.length = run.metGround
					? fist.distanceTo(block.getLocation()) : 48.0;
		}
		// Ticks 85 to 111 grow the front; anything swept by the segment from the fist to the front
		// is hit once through struck.
		if (run.from[0] != null && t >= 85 && t <= 111) {
			double front = HollowArtsBeats.oscurasFront(t, run.length);
			Vec3 tip = run.from[0].add(run.dir[0].scale(front));
			for (LivingEntity entity : alongBeam(level, caster, run.from[0], tip, 1.3))
				if (run.struck.add(entity.getUUID()))
					strike(level, caster, entity, 26.0F);
			// The end resolves only once, when the front first reaches its full length.
			if (front >= run.length - 1.0E-6 && !run.resolved[0]) {
				run.resolved[0] = true;
				if (run.metGround) {
					// The pool is kept apart from struck, so a body already hit by the front also
					// takes the pool damage.
					Set<UUID> pooled = new HashSet<>();
					for (LivingEntity entity : around(level, caster, tip, 3.8))
						if (pooled.add(entity.getUUID()))
							strike(level, caster, entity, 8.0F);
					hitSound(level, run, tip);
				}
				cue(caster, HollowArtsPayload.hit(caster.getId(), run.castId, run.move.ordinal(),
						run.startTick + t, tip, -1, run.metGround ? 1 : 0));
			}
			// Terrain is only destroyed where the beam met ground.
			if (run.metGround && front >= run.length - 1.0E-6) {
				// The tick the front landed, assuming it grows at 75 blocks per 20 ticks; a
				// 15-block beam lands at 85 + 4 - 1 = 88.
				int landedAt = 85
						+ (int) Math.ceil(run.length * 20.0 / 75.0) - 1;
				MoveDestruction.beamHold(level, caster, "hollow_oscuras",
						run.startTick * 64L,
						(t - landedAt) / (double) Math.max(1, 111 - landedAt),
						run.from[0], run.dir[0], run.length + 1.0, 1.5, 4.0, 6.0);
			}
		}
		return t >= run.length();
	}

	// =====================================================================
	//  CERO ESCALONADO
	// =====================================================================

	/** Escalonado one or two — a shot. A hit shoves the foe back and opens the next step. */
	private static boolean escalonShot(ServerLevel level, LivingEntity caster, Run run, int t) {
		boolean first = run.move == Move.ESCALON_1;
		// Step one fires on tick 4 and lands on tick 5; step two fires on tick 5 and lands on tick
		// 7.
		int fire = first ? 4 : 5;
		int land = first ? 5 : 7;
		if (t == fire && run.once(t)) {
			fire(caster, run);
			Vec3 fist = run.fist(t, first, 0.2);
			Vec3 toward = run.aim.subtract(fist);
			Vec3 beam = toward.lengthSqr() < 1.0E-6 ? HollowArtsBeats.forward(run.yaw) : toward.normalize();
			// The hit is decided at fire time but its damage waits for the land beat; the shot
			// reaches at most 26 blocks.
			double distance = Math.min(26.0, Math.max(1.0, toward.length() + 1.0));
			Hit hit = firstHit(level, caster, fist, fist.add(beam.scale(distance)),
					first ? 0.3 : 0.45, null);
			run.stepHit = hit == null ? null : hit.entity;
			// The shove follows the flat beam direction, ignoring pitch.
			run.stepDir = new Vec3(beam.x, 0.0, beam.z);
		}
		if (t == land && run.once(t)) {
			LivingEntity entity = run.stepHit != null && run.stepHit.isAlive() ? run.stepHit : null;
			boolean hit = entity != null
					&& strike(level, caster, entity, HollowArtsBeats.ESCALON_DAMAGE[first ? 0 : 1]);
			Chain chain = CHAINS.get(run.caster);
			// Only the chain step matching this run is resolved, so a run left over from an older
			// step cannot touch a newer chain.
			if (chain != null && chain.step == (first ? 1 : 2)) {
				chain.resolved = true;
				chain.hitTarget = hit ? entity.getUUID() : null;
				if (!hit) endChain(caster, chain);
				else if (chain.npc) chain.nextAt = run.startTick + npcEscalonGap(run.move);
			}
			// Only the second step sends a hit cue.
			if (!first && hit)
				cue(caster, HollowArtsPayload.hit(caster.getId(), run.castId, run.move.ordinal(),
						run.startTick + t, entity.position(), entity.getId(), 0));
			if (!hit) run.stepHit = null;
		}
		// Knocked back along the beam over the beats following the main hit.
		int shoveSpan = first ? 2 : 3;
		// The shove is split evenly over 2 or 3 ticks after the land beat.
		if (run.stepHit != null && t >= land && t < land + shoveSpan && run.stepDir.lengthSqr() > 1.0E-6)
			shove(run.stepHit, run.stepDir.normalize(),
					HollowArtsBeats.ESCALON_SHOVE[first ? 0 : 1] / shoveSpan);
		return t >= run.length();
	}

	// =====================================================================
	//  CERO ESCALONADO 3
	// =====================================================================

	/** Leap to altitude, freeze, straight fist drive on the target. */
	private static boolean escalonDive(ServerLevel level, LivingEntity caster, Run run, int t) {
		if (t == 2 && run.once(t)) {
			// Gravity stays off from tick 2 to 21 and is reset each tick in case something else
			// turns it back on.
			caster.setNoGravity(true);
			caster.teleportTo(level, run.hover.x, run.hover.y, run.hover.z,
					EnumSet.of(Relative.X_ROT, Relative.Y_ROT), 0.0F, 0.0F, false);
			face(caster, run.yaw, HollowArtsBeats.clipTicks(run.move) - t);
		}
		if (t >= 2 && t < 22) {
			caster.setNoGravity(true);
			caster.setDeltaMovement(Vec3.ZERO);
			caster.hurtMarked = true;
		}
		// The dive strikes at tick 14 around the target's feet as they stood at the press, not
		// where the target is now.
		if (t == 14 && run.once(t)) {
			for (LivingEntity entity : around(level, caster, run.aim, 2.3))
				strike(level, caster, entity, HollowArtsBeats.ESCALON_DAMAGE[2]);
			MoveDestruction.impact(level, caster, "hollow_escalon_dive",
					run.startTick * 64L, run.aim,
					2.5, 2);
		}
		// Gravity returns on tick 22; finish sets it again in case the run stops early.
		if (t == 22 && run.once(t))
			caster.setNoGravity(false);
		if (t >= 2)
			caster.resetFallDistance();
		return t >= run.length();
	}

	// =====================================================================
	//  HIERRO
	// =====================================================================

	/**
	 * Hierro — damage taken while it is active is reduced. Knockback and status are left untouched.
	 */
	@SubscribeEvent
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		// Runs only on damage that actually lands, and does nothing while no run is active.
		if (event == null || event.getAmount() <= 0.0F || RUNS.isEmpty()) return;
		LivingEntity victim = event.getEntity();
		if (victim == null || victim.level().isClientSide()) return;
		long now = victim.level().getGameTime();
		for (Run run : RUNS) {
			// Only the victim's own Hierro applies; the first active match reduces the damage and
			// returns, so reductions never stack.
			if (run.move != Move.HIERRO || !run.caster.equals(victim.getUUID())) continue;
			int t = (int) (now - run.startTick);
			if (!HollowArtsBeats.hierroActive(t)) continue;
			// A reduction of 0.4 turns 10 damage into 6.
			event.setAmount((float) (event.getAmount() * (1.0 - run.reduction)));
			// One cue and sound per tick.
			if (run.lastHierroHit != now) {
				run.lastHierroHit = now;
				var source = event.getSource();
				Entity attacker = source.getEntity();
				Vec3 hit = hitPoint(victim, source);
				cue(victim, HollowArtsPayload.hit(victim.getId(), run.castId, run.move.ordinal(), now,
						hit, attacker == null ? -1 : attacker.getId(), 0));
				if (victim.level() instanceof ServerLevel level) hitSound(level, run, hit);
			}
			return;
		}
	}

	/** Where the damage landed on the body, falling back to the chest. */
	private static Vec3 hitPoint(LivingEntity victim, DamageSource source) {
		// The fallback sits at 62% of body height on the victim's body.
		Vec3 fallback = victim.position().add(0.0, victim.getBbHeight() * 0.62, 0.0);
		// Prefer the direct entity's eye or position over the source position.
		Vec3 origin = source.getSourcePosition();
		Entity direct = source.getDirectEntity();
		if (direct != null) origin = direct instanceof LivingEntity l ? l.getEyePosition() : direct.position();
		if (origin == null) return fallback;
		var box = victim.getBoundingBox();
		if (box.contains(origin)) return fallback;   // source inside the body
		// The point is where the line from the source toward the chest enters the box.
		return box.clip(origin, fallback).orElse(fallback);
	}

	/** Drops this player's runs and chain. */
	public static void clearRuntimeState(ServerPlayer player) {
		if (player == null) return;
		// The loop walks a copy so abort can run while RUNS changes; each run is removed before
		// abort sends its end cue.
		for (Run run : new ArrayList<>(RUNS)) {
			if (!run.caster.equals(player.getUUID())) continue;
			RUNS.remove(run);
			abort(player.level() instanceof ServerLevel l ? l : null, player, run);
		}
		CHAINS.remove(player.getUUID());
	}

	// =====================================================================
	//  NPC — same authority as the player path
	// =====================================================================

	/** How far an NPC's Sonido reaches toward a foe that many blocks away. */
	static double npcSonidoLand(double distance) {
		// The NPC's Sonido lands 2 blocks past the foe, between 2 and 8.3 blocks; a foe 3 blocks
		// away gives 5.
		return Math.min(8.3, Math.max(NPC_SONIDO_MIN,
				distance + NPC_SONIDO_PAST));
	}

	/** Ticks between the start of the previous Escalonado step and the next NPC cast. */
	static int npcEscalonGap(Move step) {
		// The gap comes from the clip offsets of the next step: after step one it is step two's
		// offset, after step two the difference to step three.
		return step == Move.ESCALON_1
				? Move.ESCALON_2.labOffset
				: Move.ESCALON_3.labOffset - Move.ESCALON_2.labOffset;
	}

	/**
	 * Start a Hollow Art for an NPC. Nothing is spent here. Returns false when the cast cannot start.
	 *
	 * <p>The caster is turned to its target first.</p>
	 */
	static boolean useNpc(LivingEntity caster, String id, @Nullable LivingEntity target) {
		if (caster == null || caster instanceof ServerPlayer
				|| !(caster.level() instanceof ServerLevel level) || !caster.isAlive()) return false;
		// An NPC runs one Hollow Art at a time; an open chain counts as active.
		if (!npcLive(caster) || npcMoveActive(caster)) return false;
		if (target != null && (target == caster || !target.isAlive() || target.isRemoved()
				|| target.level() != level || !valid(caster, target))) target = null;
		// Facing comes from the target, not the aim point.
		float yaw = target != null ? turnNpc(caster, centerOf(target), 2)
				: caster.getYRot();
		UUID targetId = target == null ? null : target.getUUID();
		switch (id) {
			case "cero" -> { Aim aim = aim(caster, 24.0, 0.694, target);
				start(caster, Move.CERO, yaw, aim.point, aim.entity, 0, 0).npcTarget = targetId; }
			case "bala" -> { Aim aim = aim(caster, 24.0, 0.694, target);
				start(caster, Move.BALA, yaw, aim.point, aim.entity, 0, 0).npcTarget = targetId; }
			case "sonido_burst" -> {
				double land = target == null ? 8.3
						: npcSonidoLand(horizontalDistance(caster.position(), target.position()));
				Vec3 landing = sonidoArrival(level, caster, yaw, land);
				// No room to move.
				if (landing.distanceTo(caster.position()) < 1.0) return false;
				start(caster, Move.SONIDO, yaw, landing, null, 0, 0);
			}
			case "cero_escalonado" -> {
				Aim aim = aim(caster, 24.0, 0.694, target);
				// NPC chains skip the spend and the cooldown and are advanced by the server tick,
				// not by presses.
				Chain chain = new Chain(level.dimension());
				chain.step = 1;
				chain.lastPress = level.getGameTime();
				CHAINS.put(caster.getUUID(), chain);
				start(caster, Move.ESCALON_1, yaw, aim.point, aim.entity, 0, 0).npcTarget = targetId;
			}
			case "gran_rey_cero" -> { Aim aim = aim(caster, 30.0, 0.694, target);
				start(caster, Move.GRAN_REY, yaw, aim.point, aim.entity, 0, 0).npcTarget = targetId; }
			case "cero_oscuras" -> { Aim aim = aim(caster, 48.0, 0.4722222222222222, target);
				start(caster, Move.OSCURAS, yaw, aim.point, aim.entity, 0, 0).npcTarget = targetId; }
			case "hierro_endurecer" -> {
				Run run = start(caster, Move.HIERRO, yaw, null, null, 0, 160);
				run.reduction = HollowArtsBeats.hierroReduction(false);
			}
			default -> { return false; }
		}
		return true;
	}

	/**
	 * Open the next Escalonado step once its time has come — or end the chain on a miss or a lapse.
	 * Step 3 resolves its hover from the target's current position.
	 */
	private static void stepNpcChain(MinecraftServer server, UUID id, Chain chain) {
		ServerLevel level = server.getLevel(chain.dimension);
		LivingEntity caster = level == null ? null
				: level.getEntity(id) instanceof LivingEntity living && living.isAlive() && !living.isRemoved()
				? living : null;
		if (caster == null) { CHAINS.remove(id); return; }
		long now = level.getGameTime();
		// An NPC chain lapses 60 ticks after its last step began.
		boolean lapsed = now - chain.lastPress > 60L;
		boolean whiffed = chain.step < 3 && chain.resolved && chain.hitTarget == null;
		if (lapsed || whiffed) { endChain(caster, chain); return; }
		// The chain waits until the current step has landed a hit and its scheduled time has come.
		if (!chain.resolved || chain.nextAt < 0 || now < chain.nextAt) return;

		int open = HollowArtsBeats.escalonStep(chain.step, chain.resolved, chain.hitTarget != null);
		LivingEntity target = living(level, chain.hitTarget);
		// No live target in reach ends the chain.
		if (!npcLive(caster) || open < 2 || target == null || !valid(caster, target)
				|| target.distanceTo(caster) > 24.0) { endChain(caster, chain); return; }
		chain.nextAt = -1L;

		if (open == 3) {
			Vec3 feet = target.position();
			float yaw = HollowArtsBeats.yawTo(caster.position(), feet, caster.getYRot());
			Vec3 hover = HollowArtsBeats.escalonHover(feet, yaw);
			if (!ArrancarKendoKit.canOccupy(level, caster, hover)) { endChain(caster, chain); return; }
			Run run = start(caster, Move.ESCALON_3, yaw, feet, target, 0, 0);
			run.hover = hover;
			chain.step = 3;
			endChain(caster, chain);
			return;
		}
		float yaw = turnNpc(caster, centerOf(target), 2);
		Aim aim = aim(caster, 24.0, 0.694, target);
		chain.step = open;
		chain.resolved = false;
		chain.hitTarget = null;
		chain.lastPress = now;
		// Only step two is started here; step three took the branch above.
		start(caster, Move.ESCALON_2, yaw, aim.point, aim.entity, 0, 0).npcTarget = target.getUUID();
	}

	/** True unless the caster is a kendo NPC whose move is no longer live. */
	static boolean npcLive(LivingEntity caster) {
		// Non-kendo entities always count as live.
		return !(caster instanceof KendoCaster.Npc npc)
				|| caster instanceof ServerPlayer || npc.kendoMoveLive();
	}

	/** True while this NPC has an open chain or an uncut run still inside its clip. */
	static boolean npcMoveActive(LivingEntity caster) {
		if (caster == null) return false;
		UUID id = caster.getUUID();
		Chain chain = CHAINS.get(id);
		if (chain != null && chain.npc) return true;
		long now = caster.level().getGameTime();
		for (Run run : RUNS) {
			if (run.npc && !run.cut && run.caster.equals(id)
					&& now - run.startTick < HollowArtsBeats.clipTicks(run.move)) return true;
		}
		return false;
	}

	/**
	 * Cut this NPC's in-flight casts and drop its Escalonado chain. Runs that cannot be cut cleanly are
	 * aborted and removed.
	 */
	static void interruptNpc(LivingEntity caster) {
		if (caster == null || caster instanceof ServerPlayer) return;
		if (!(caster.level() instanceof ServerLevel level)) return;
		long now = level.getGameTime();
		for (Run run : new ArrayList<>(RUNS)) {
			if (!run.npc || run.cut || !run.caster.equals(caster.getUUID())) continue;
			if (now - run.startTick >= HollowArtsBeats.clipTicks(run.move)) continue;
			// A run that cannot be cut has already been aborted inside cutNpc; here it is only
			// removed from RUNS.
			if (!cutNpc(level, caster, run)) RUNS.remove(run);
		}
		Chain chain = CHAINS.get(caster.getUUID());
		if (chain != null && chain.npc) CHAINS.remove(caster.getUUID());
	}

	/** Aborts every run of this NPC and drops its chain. */
	static void clearNpc(LivingEntity caster) {
		if (caster == null || caster instanceof ServerPlayer) return;
		ServerLevel level = caster.level() instanceof ServerLevel l ? l : null;
		for (Run run : new ArrayList<>(RUNS)) {
			if (!run.caster.equals(caster.getUUID())) continue;
			RUNS.remove(run);
			abort(level, caster, run);
		}
		CHAINS.remove(caster.getUUID());
	}

	/**
	 * Cut one NPC run: a run that has already loosed keeps playing without holding the caster; any
	 * other is aborted.
	 */
	private static boolean cutNpc(ServerLevel level, LivingEntity caster, Run run) {
		Chain chain = CHAINS.get(run.caster);
		// Any cut ends the NPC's chain, even when the run goes on.
		if (chain != null && chain.npc) CHAINS.remove(run.caster);
		if (!loosed(run)) {
			abort(level, caster, run);
			return false;
		}
		run.cut = true;
		CasterControl.release(caster);
		// Release the caster but let the run play out.
		holdNpcFacing(caster, caster.getYRot(), 0);
		return true;
	}

	/** True once the run has released what it casts. */
	private static boolean loosed(Run run) {
		return switch (run.move) {
			// The beats after which each move counts as released; Cero, Bala, Sonido, Oscuras and
			// the dive are always aborted when cut.
			case HIERRO -> run.lastTick >= 11;
			case ESCALON_1 -> run.lastTick >= 4;
			case ESCALON_2 -> run.lastTick >= 5;
			case GRAN_REY -> run.from[0] != null;
			default -> false;
		};
	}

	/**
	 * Keep an NPC turned to its target until the fire beat; moves that aim through keep turning until
	 * the last Bala shot.
	 */
	private static void aimNpc(ServerLevel level, LivingEntity caster, Run run, int t) {
		int freeze = HollowArtsBeats.aimFire(run.move);
		if (freeze < 0 || run.npcTarget == null) return;
		// Bala keeps tracking until its last shot's beat, even after the first aim.
		boolean tracks = HollowArtsBeats.aimsThrough(run.move)
				&& t < HollowArtsBeats.BALA_FIRE[HollowArtsBeats.BALA_FIRE.length - 1];
		if (!tracks && (run.aimed || t >= freeze)) return;
		LivingEntity target = living(level, run.npcTarget);
		if (target == null || !valid(caster, target)) return;
		turnNpc(caster, centerOf(target), 2);
	}

	/** Turn the body to face a point; the pitch is clamped to ±80°. */
	private static float turnNpc(LivingEntity caster, Vec3 at, int ticks) {
		Vec3 eye = caster.getEyePosition();
		Vec3 toward = at.subtract(eye);
		double flat = Math.sqrt(toward.x * toward.x + toward.z * toward.z);
		// Yaw follows the game's convention: atan2(-x, z), so +Z is 0°.
		float yaw = flat < 1.0E-6 ? caster.getYRot() : (float) Math.toDegrees(Math.atan2(-toward.x, toward.z));
		caster.setXRot(Mth.clamp(
				(float) -Math.toDegrees(Math.atan2(toward.y, Math.max(1.0E-4, flat))), -80.0F, 80.0F));
		face(caster, yaw, ticks);
		return yaw;
	}

	/** Hold a kendo NPC's facing for a number of ticks. */
	private static void holdNpcFacing(LivingEntity caster, float yaw, int ticks) {
		if (caster instanceof ServerPlayer || !(caster instanceof KendoCaster.Npc npc)) return;
		npc.holdKendoFacing(yaw, Math.max(0, ticks));
	}

	// =====================================================================
	//  TARGETING
	// =====================================================================

	private record Aim(Vec3 point, LivingEntity entity) {}

	/** Player path: the crosshair target, or the first block along the look. */
	private static Aim aim(ServerPlayer player, double range, double heightFraction) {
		LivingEntity entity = crosshairTarget(player, range, 1.0);
		if (entity != null) {
			Vec3 aim = CombatGeometry.multipart(entity)
					? CombatGeometry.aimPoint(entity, player.getEyePosition())
					: entity.position().add(0.0, entity.getBbHeight() * heightFraction, 0.0);
			return new Aim(aim, entity);
		}
		Vec3 eye = player.getEyePosition();
		Vec3 end = eye.add(safeLook(player).scale(range));
		return new Aim(blockEnd(player.level(), player, eye, end), null);
	}

	/**
	 * NPC path: aims at the target when it is in range; otherwise along the line to it, or along the
	 * caster's look when there is no target, stopping at blocks.
	 */
	private static Aim aim(LivingEntity caster, double range, double heightFraction, @Nullable LivingEntity target) {
		if (caster instanceof ServerPlayer player) return aim(player, range, heightFraction);
		ServerLevel level = (ServerLevel) caster.level();
		Vec3 eye = caster.getEyePosition();
		if (target != null && target.isAlive() && target.level() == level && valid(caster, target)) {
			Vec3 aim = CombatGeometry.multipart(target)
					? CombatGeometry.aimPoint(target, eye)
					: target.position().add(0.0, target.getBbHeight() * heightFraction, 0.0);
			// Out of range, the aim is cut to range along the line to the target and carries no
			// entity, so nothing is treated as locked on.
			if (aim.distanceTo(eye) <= range) return new Aim(aim, target);
			Vec3 direction = aim.subtract(eye);
			if (direction.lengthSqr() > 1.0E-6)
				return new Aim(blockEnd(level, caster, eye, eye.add(direction.normalize().scale(range))), null);
		}
		Vec3 end = eye.add(safeLook(caster).scale(range));
		return new Aim(blockEnd(level, caster, eye, end), null);
	}

	/**
	 * Where Sonido lands: the farthest free spot along the facing, stepping up at most one block and
	 * stopping at the first wall.
	 */
	static Vec3 sonidoArrival(ServerLevel level, LivingEntity player, float yaw) {
		return sonidoArrival(level, player, yaw, 8.3);
	}

	/** Same, with an explicit reach. */
	static Vec3 sonidoArrival(ServerLevel level, LivingEntity player, float yaw, double cap) {
		Vec3 start = player.position();
		Vec3 forward = HollowArtsBeats.forward(yaw);
		Vec3 best = start;
		double baseY = start.y;
		// Walk in quarter blocks; a blocked spot tries a half or one block up, else the path ends.
		for (double distance = 0.25; distance <= cap + 1.0E-6; distance += 0.25) {
			Vec3 centre = new Vec3(start.x + forward.x * distance, baseY, start.z + forward.z * distance);
			if (!ArrancarKendoKit.canOccupy(level, player, centre)) {
				Vec3 stepped = null;
				for (double rise : new double[]{0.5, 1.0}) {
					Vec3 test = centre.add(0.0, rise, 0.0);
					if (ArrancarKendoKit.canOccupy(level, player, test)) { stepped = test; break; }
				}
				if (stepped == null) break;
				centre = stepped;
				// After a step up, the rest of the path stays at the new height.
				baseY = stepped.y;
			}
			best = centre;
		}
		return best;
	}

	private static LivingEntity crosshairTarget(ServerPlayer caster, double range, double radius) {
		ServerLevel level = caster.level();
		Vec3 eye = caster.getEyePosition(1.0F);
		Vec3 look = safeLook(caster);
		Vec3 end = eye.add(look.scale(range));
		AABB search = new AABB(eye, end).inflate(radius);
		LivingEntity best = null;
		double bestForward = Double.MAX_VALUE;
		for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, search, candidate -> valid(caster, candidate))) {
			Vec3 point = CombatGeometry.multipart(entity)
					? CombatGeometry.clip(entity, eye, end, radius).orElse(null)
					: centerOf(entity);
			if (point == null) continue;
			double forward = point.subtract(eye).dot(look);
			// Bodies behind the eye or past the range are skipped; the nearest along the look
			// wins.
			if (forward < 0.0 || forward > range) continue;
			Vec3 projected = eye.add(look.scale(forward));
			double maxOffset = Math.max(radius, entity.getBbWidth() * 0.5 + 0.4);
			// Nearest visible body close to the crosshair line.
			if (point.distanceTo(projected) <= maxOffset
					&& CombatGeometry.visible(level, caster, eye, point)
					&& forward < bestForward) {
				bestForward = forward;
				best = entity;
			}
		}
		return best;
	}

	private record Hit(Vec3 point, LivingEntity entity) {}

	/** First solid block up to {@code to}, then the nearest victim inside {@code radius} along the ray. */
	private static Hit firstHit(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to, double radius, Set<UUID> ignore) {
		BlockHitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, caster));
		Vec3 limit = block.getType() == HitResult.Type.MISS ? null : block.getLocation();
		LivingEntity best = null;
		Vec3 bestPoint = null;
		double bestDistance = Double.MAX_VALUE;
		// The search box stops at the blocking block, so nothing behind a wall is considered.
		AABB search = new AABB(from, limit == null ? to : limit).inflate(radius + 1.0);
		for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, search, candidate -> valid(caster, candidate))) {
			if (ignore != null && ignore.contains(entity.getUUID())) continue;
			// A start inside the body counts as a hit at the start.
			Optional<Vec3> point = entity.getBoundingBox().contains(from)
					? Optional.of(from)
					: CombatGeometry.clip(entity, from, limit == null ? to : limit, radius);
			if (point.isEmpty()) continue;
			double distance = from.distanceToSqr(point.get());
			if (distance < bestDistance) {
				bestDistance = distance;
				best = entity;
				bestPoint = point.get();
			}
		}
		if (best != null) return new Hit(bestPoint, best);
		// With no body, the block hit is returned; null means the segment was clear.
		return limit == null ? null : new Hit(limit, null);
	}

	/** Every valid body within {@code radius} of the segment and visible from its start. */
	private static List<LivingEntity> alongBeam(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to, double radius) {
		List<LivingEntity> result = new ArrayList<>();
		// A zero-length segment hits nothing.
		if (from.distanceToSqr(to) < 1.0E-6) return result;
		AABB search = new AABB(from, to).inflate(radius + 1.0);
		for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, search, candidate -> valid(caster, candidate))) {
			Optional<Vec3> point = entity.getBoundingBox().contains(from)
					? Optional.of(from)
					: CombatGeometry.clip(entity, from, to, radius);
			if (point.isEmpty()) continue;
			// A wall between the mouth and the body eats the shot.
			if (!CombatGeometry.visible(level, caster, from, point.get())) continue;
			result.add(entity);
		}
		return result;
	}

	private static List<LivingEntity> around(ServerLevel level, LivingEntity caster, Vec3 center, double radius) {
		List<LivingEntity> result = new ArrayList<>();
		AABB search = new AABB(center, center).inflate(radius + 1.0);
		for (LivingEntity entity : CombatGeometry.livingEntities(level, caster, search, candidate -> valid(caster, candidate)))
			if (CombatGeometry.intersectsSphere(entity, center, radius)) result.add(entity);
		return result;
	}

	// =====================================================================
	//  HELPERS
	// =====================================================================

	private static Vec3 blockEnd(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to) {
		BlockHitResult block = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, caster));
		return block.getType() == HitResult.Type.MISS ? to : block.getLocation();
	}

	private static boolean strike(ServerLevel level, LivingEntity caster, LivingEntity target, float damage) {
		if (target == null || !target.isAlive() || !valid(caster, target)) return false;
		// Every hit lands regardless of the invulnerability window.
		target.invulnerableTime = 0;
		// Keep the target's motion; knockback is applied separately.
		Vec3 motion = target.getDeltaMovement();
		boolean hit = caster instanceof ServerPlayer player
				? target.hurtServer(level, player.damageSources().playerAttack(player), damage)
				: target.hurtServer(level, KendoCaster.damageSource(caster),
						damage * npcDamageScale(caster));
		// Restoring the earlier motion cancels vanilla knockback from the hurt call.
		target.setDeltaMovement(motion);
		target.hurtMarked = true;
		return hit;
	}

	/** Damage scale for NPC casters; players deal full damage. */
	static float npcDamageScale(LivingEntity caster) {
		return caster instanceof KendoCaster.Npc npc && !(caster instanceof ServerPlayer)
				? npc.abilityDamageScale() : 1.0F;
	}

	private static void shove(LivingEntity target, Vec3 direction, double distance) {
		if (target == null || !target.isAlive()) return;
		Vec3 horizontal = new Vec3(direction.x, 0.0, direction.z);
		if (horizontal.lengthSqr() < 1.0E-6) return;
		// The flat push is done by displacement, so its distance is in blocks, not velocity.
		ArrancarKendoKit.displace(target, horizontal.normalize().scale(distance));
	}

	/** Reuse the explosion target rules so a move never hits its own side: self, allies, spectators. */
	private static boolean valid(LivingEntity caster, LivingEntity target) {
		if (target == null || target == caster) return false;
		if (!target.isAlive() || target.isSpectator()) return false;
		if (target instanceof ArmorStand stand && stand.isMarker()) return false;
		if (ExplodeUtils.isSameTeamOrSelf(caster, target)) return false;
		if (!KendoCaster.mayHit(caster, target)) return false;
		// Creative players are never struck.
		if (target instanceof ServerPlayer player && player.isCreative()) return false;
		return true;
	}

	private static LivingEntity living(ServerLevel level, UUID id) {
		if (id == null) return null;
		var entity = level.getEntity(id);
		return entity instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	/** The caster's reiatsu colour. */
	private static int rgb(LivingEntity caster) {
		try {
			if (caster instanceof ServerPlayer player)
				return AppearanceVariables.get(player)
						.getReiatsuVisualProfile().primaryColor().rgb() & 0x00FFFFFF;
			if (caster instanceof HumanNpcEntity npc) {
				int rgb = npc.definition().look().reiatsuRgb();
				// An NPC colour of -1 falls back to the default reiatsu colour.
				return rgb == -1 ? 0xFF2A3A : rgb & 0x00FFFFFF;
			}
		} catch (RuntimeException ignored) {}
		return 0xFF2A3A;
	}

	/** Snap yaw, head and body to the given yaw, and hold it on an NPC. */
	private static void face(LivingEntity player, float yaw, int holdTicks) {
		player.setYRot(yaw);
		player.setYHeadRot(yaw);
		player.setYBodyRot(yaw);
		holdNpcFacing(player, yaw, holdTicks);
	}

	private static double horizontalDistance(Vec3 a, Vec3 b) {
		double x = b.x - a.x;
		double z = b.z - a.z;
		return Math.sqrt(x * x + z * z);
	}

	private static Vec3 centerOf(LivingEntity entity) {
		return entity.position().add(0.0, entity.getBbHeight() * 0.52, 0.0);
	}

	private static Vec3 safeLook(LivingEntity player) {
		Vec3 look = player.getLookAngle();
		return look.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
	}

	/** Play the move's cues for this tick. */
	private static void sounds(ServerLevel level, LivingEntity caster, Run run, int t) {
		// The special Cero has its own cue list.
		List<SoundCue> cues = soundCues().get(
				run.move == Move.CERO && run.wide ? "cero_special" : run.move.name());
		if (cues == null) return;
		for (SoundCue cue : cues) {
			if (cue.at() != t) continue;
			// A cue marked for the aim falls back to the caster's chest height when there is no
			// aim, as with Hierro.
			Vec3 at = cue.fromAim() && run.aim != null ? run.aim : caster.position().add(0.0, 1.2, 0.0);
			playSound(level, at, cue.name(), cue.volume());
		}
	}

	/** Play the move's hit sounds at the impact point. */
	private static void hitSound(ServerLevel level, Run run, Vec3 at) {
		List<SoundCue> cues = soundCues().get("hit:" + run.move.name());
		if (cues == null || at == null) return;
		for (SoundCue cue : cues) playSound(level, at, cue.name(), cue.volume());
	}

	private static void playSound(ServerLevel level, Vec3 at, String id, float volume) {
		// Unknown or unbound sound ids are skipped silently.
		DeferredHolder<SoundEvent, SoundEvent> holder = BleachSounds.HOLLOW_ARTS_SOUNDS.get(id);
		if (holder != null && holder.isBound())
			level.playSound(null, at.x, at.y, at.z, holder.get(),
					SoundSource.PLAYERS, volume, 1.0F);
	}

	private static void cue(LivingEntity caster, HollowArtsPayload payload) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, payload);
	}

	private static void sendActionBar(ServerPlayer player, String message) {
		if (player != null && message != null && !message.isEmpty())
			player.sendSystemMessage(Component.literal(message), true);
	}

	/** True when a comma-separated entry, unquoted, trimmed and lower-cased, equals the id. */
	static boolean csvContains(String source, String value) {
		if (source == null || value == null) return false;
		// Quotes are stripped before splitting, so quoted entries still match.
		for (String part : source.replace("\"", "").split(","))
			if (part.trim().toLowerCase(Locale.ROOT).equals(value)) return true;
		return false;
	}
}
