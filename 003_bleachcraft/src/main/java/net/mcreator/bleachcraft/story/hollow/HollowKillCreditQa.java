/*
 * Runs a server-side test, one tick at a time, that works through a fixed list of cases. For each
 * case it spawns a hollow, lowers it to at most 2 health and kills it with a hotbar move or a
 * plain attack. It then checks how each evolution task counter of the active phase changed against
 * what the case expects. start creates the single Runner and onServerTick advances it. Each Runner
 * stage sets due to schedule the next one. Every event is appended as one JSON line to
 * kill-credit.jsonl, and a summary goes to done.txt when the queue empties or stop.txt appears.
 */
package net.mcreator.bleachcraft.story.hollow;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.BeastHollowSignatureAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.VastoEvolutionAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionTree;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.hollowform.HollowFormCombat;
import net.mcreator.bleachcraft.network.BattleHotbarUseSlotPayload;
import net.mcreator.bleachcraft.network.LoadoutAssignPayload;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Kill-credit QA run: spawns a hollow at 2 HP, kills it with a chosen move (or a
 * plain attack) and checks which evolution counters of the active phase moved.
 *
 * <p>Enabled by the {@code bleachcraft.hollowKillCreditQa} system property, which
 * names the output directory.</p>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowKillCreditQa {
	/**
	 * An empty value disables the whole run, because enabled() tests only for emptiness, and the
	 * value doubles as the output directory.
	 */
	static final String OUT = System.getProperty("bleachcraft.hollowKillCreditQa", "");
	static final String FILE = "kill-credit.jsonl";

	/**
	 * Only start assigns this, and only while it is still null, so at most one run happens per
	 * server lifetime.
	 */
	@Nullable
	private static Runner runner;
	/**
	 * Keeps done.txt to a single write, since onServerTick keeps firing after the runner is over.
	 */
	private static boolean doneWritten;

	private HollowKillCreditQa() {
	}

	public static boolean enabled() {
		return !OUT.isEmpty();
	}

	public static void prepare(ServerPlayer player) {
		HollowChainQa.prepare(player);
	}

	/**
	 * Does nothing when disabled or already started; the Runner constructor truncates the log file
	 * and records the case plan.
	 */
	public static void start(ServerPlayer player) {
		if (!enabled() || runner != null)
			return;
		runner = new Runner(player);
		BleachcraftMod.LOGGER.info("[hollow-kill-credit-qa] start for {}", player.getGameProfile().name());
	}

	/**
	 * True only once the queue has emptied or a stop file ended the run.
	 */
	public static boolean done() {
		return runner != null && runner.over;
	}

	/**
	 * PASS counts true entries and FAIL counts false ones, followed by the map in completion
	 * order; for example, two cases with one failure give "cases 2, PASS 1, FAIL 1
	 * {A1_lagota_adjuchas_fresh=true, A2_lagota_adjuchas_reloaded=false}".
	 */
	public static String summary() {
		Runner r = runner;
		return r == null ? "not started"
				: "cases " + r.results.size() + ", PASS " + r.results.values().stream().filter(v -> v).count()
						+ ", FAIL " + r.results.values().stream().filter(v -> !v).count() + " " + r.results;
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		Runner r = runner;
		if (!enabled() || r == null)
			return;
		MinecraftServer server = event.getServer();
		// The player is looked up by UUID every tick; while they are offline the runner does not
		// advance, but stop and done handling still run.
		ServerPlayer player = server.getPlayerList().getPlayer(r.id);
		// The stop file is checked only on ticks divisible by 100, about every five seconds at 20
		// ticks per second.
		if (!r.over && server.getTickCount() % 100 == 0 && Files.exists(Path.of(OUT).resolve("stop.txt"))) {
			r.record("{\"event\":\"stopped\"}");
			r.over = true;
		}
		if (!r.over && player != null) {
			try {
				r.tick(player, server.getTickCount());
			} catch (RuntimeException exception) {
				// The case name is left empty when the exception happened between cases, for
				// example while the platform was being built.
				r.record("{\"event\":\"exception\",\"case\":" + HollowChainQa.json(r.current == null ? "" : r.current.name)
						+ ",\"error\":" + HollowChainQa.json(String.valueOf(exception)) + "}");
				BleachcraftMod.LOGGER.warn("[hollow-kill-credit-qa]", exception);
				// Fail the running case so the queue moves on.
				if (r.current != null)
					r.judge(player, false, "exception");
			}
		}
		// Runs on the first tick after over is set, whether the queue emptied, a stop file was
		// seen or the player came back.
		if (r.over && !doneWritten) {
			doneWritten = true;
			write("done.txt", summary() + "\n", false);
			BleachcraftMod.LOGGER.info("[hollow-kill-credit-qa] done: {}", summary());
		}
	}

	/**
	 * Creates the directory on each call. Append mode creates the file if it is missing, and
	 * non-append mode replaces its contents. IO failures are only logged, so a failed write never
	 * stops the run.
	 */
	static void write(String file, String text, boolean append) {
		try {
			Path dir = Path.of(OUT);
			Files.createDirectories(dir);
			if (append)
				Files.writeString(dir.resolve(file), text, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
			else
				Files.writeString(dir.resolve(file), text, StandardCharsets.UTF_8);
		} catch (IOException exception) {
			BleachcraftMod.LOGGER.warn("[hollow-kill-credit-qa] write {}", file, exception);
		}
	}

	// ---- the matrix ---------------------------------------------------------

	record Case(String name, String lineage, int phase, ProceduralHollowEntity.HollowTier prey, String move, boolean roundTrip,
			Map<String, Integer> expect) {
	}

	/**
	 * The runner consumes cases in list order. setup reissues setevolution only when the lineage
	 * changes, so cases are grouped by lineage and the command runs once per group. Expect keys
	 * are task ids, and any counter of the active phase that is absent from expect must stay at a
	 * change of 0.
	 */
	static List<Case> cases() {
		String gota = "vasto_water_la_gota";
		String siphon = "beast_mosquito_siphon";
		String needle = "beast_mosquito_blood_scent_needle";
		String swarm = "beast_mosquito_swarm_pierce";
		List<Case> out = new ArrayList<>();
		// La Gota on an Adjuchas, freshly spawned and after a save/load round trip.
		out.add(new Case("A1_lagota_adjuchas_fresh", "vasto_water", 2, ProceduralHollowEntity.HollowTier.ADJUCHAS, gota,
				false, Map.of("p2_gota", 1, "p2_menos", 1)));
		// Identical to A1 except for roundTrip, so a difference between the two isolates the
		// save/load path.
		out.add(new Case("A2_lagota_adjuchas_reloaded", "vasto_water", 2, ProceduralHollowEntity.HollowTier.ADJUCHAS, gota,
				true, Map.of("p2_gota", 1, "p2_menos", 1)));
		// Mosquito moves and plain-attack controls on a Gillian at phases 3 and 4.
		out.add(new Case("B1_p3_needle_gillian", "mosquito", 3, ProceduralHollowEntity.HollowTier.MENOS, needle, false,
				Map.of("mosquito_p3_trial", 1, "mosquito_p3_metabolize", 1)));
		// An empty move selects the plain-attack path in fight; the control shows which counters a
		// kill moves without any move.
		out.add(new Case("B2_p3_m1_gillian_control", "mosquito", 3, ProceduralHollowEntity.HollowTier.MENOS, "", false,
				Map.of("mosquito_p3_trial", 1)));
		out.add(new Case("B3_p4_siphon_gillian", "mosquito", 4, ProceduralHollowEntity.HollowTier.MENOS, siphon, false,
				Map.of("mosquito_p4_metabolize", 1)));
		out.add(new Case("B4_p4_needle_gillian", "mosquito", 4, ProceduralHollowEntity.HollowTier.MENOS, needle, false,
				Map.of("mosquito_p4_metabolize", 1)));
		out.add(new Case("B5_p4_swarm_gillian", "mosquito", 4, ProceduralHollowEntity.HollowTier.MENOS, swarm, false,
				Map.of("mosquito_p4_metabolize", 1)));
		// The empty expectation means every counter of phase 4 must stay unchanged.
		out.add(new Case("B6_p4_m1_gillian_control", "mosquito", 4, ProceduralHollowEntity.HollowTier.MENOS, "", false,
				Map.of()));
		// Optional comma-separated list of case names to run. Empty property = full matrix.
		String only = System.getProperty("bleachcraft.hollowKillCreditQaOnly", "");
		// Names are matched exactly after splitting on commas, without trimming, so
		// "A1_lagota_adjuchas_fresh,B6_p4_m1_gillian_control" runs those two cases in matrix
		// order, while a space after a comma makes the next name miss.
		if (!only.isEmpty())
			out.removeIf(c -> !List.of(only.split(",")).contains(c.name));
		return out;
	}

	/**
	 * Steps through each case in stages: 0 is setup, 1 is spawned, 2 is fight and 3 is settle.
	 * tick returns at once while the server tick is below due, so each stage sets due to pace the
	 * next.
	 */
	static final class Runner {
		final UUID id;
		final String name;
		final List<Case> queue;
		/**
		 * Keyed by case name and kept in completion order for the summary.
		 */
		final Map<String, Boolean> results = new LinkedHashMap<>();
		@Nullable
		Case current;
		/**
		 * The lineage applied most recently; it starts empty so the first case always issues
		 * setevolution.
		 */
		String lineage = "";
		boolean over;
		long due;
		int stage;
		long stageAt;
		long castAt;
		@Nullable
		LivingEntity target;
		/**
		 * Counter snapshot taken just before the fight, compared in settle.
		 */
		Map<String, Integer> before = Map.of();
		String missionsBefore = "";
		/**
		 * Casts or swings made for the current case, reset when a case is dequeued and capped at
		 * 12 in fight.
		 */
		int attempts;
		/**
		 * Centre of the stone platform, null until the first tick builds it.
		 */
		net.minecraft.world.phys.@Nullable Vec3 base;

		Runner(ServerPlayer player) {
			this.id = player.getUUID();
			this.name = player.getGameProfile().name();
			this.queue = new ArrayList<>(cases());
			// Truncates the log so each run starts with a fresh file.
			write(FILE, "", false);
			record("{\"event\":\"plan\",\"cases\":" + HollowChainQa.json(queue.stream().map(Case::name).toList().toString()) + "}");
		}

		void record(String line) {
			write(FILE, line + "\n", true);
		}

		/**
		 * Each pass pauses for any open dialogue, then builds the platform once, then dequeues a
		 * case if none is running, and finally dispatches on stage.
		 */
		void tick(ServerPlayer player, long now) {
			if (now < due)
				return;
			// Runs before every stage, so the player survives hits taken while standing next to
			// the target.
			keepAlive(player);
			if (Dialogues.active(player)) {
				// Close any open dialogue and look again shortly.
				Dialogues.qaReply(player, 0);
				due = now + 10;
				return;
			}
			if (base == null) {
				// Built on the first eligible tick, with a 20-tick wait before the first case.
				platform(player);
				due = now + 20;
				return;
			}
			if (current == null) {
				if (queue.isEmpty()) {
					over = true;
					return;
				}
				// Per-case state is reset here, so a judged case never leaks attempts or a target
				// into the next one.
				current = queue.removeFirst();
				stage = 0;
				attempts = 0;
				target = null;
			}
			Case c = current;
			switch (stage) {
				case 0 -> setup(player, c, now);
				case 1 -> spawned(player, c, now);
				case 2 -> fight(player, c, now);
				// Covers stage 3 and any higher value.
				default -> settle(player, c, now);
			}
		}

		/**
		 * Fills a 31 by 31 stone layer at y 200, from x-15 to x+15 and z-15 to z+15 around the
		 * player's column, then puts the player on its centre one block above.
		 */
		void platform(ServerPlayer player) {
			MinecraftServer server = player.level().getServer();
			int x = player.getBlockX();
			int z = player.getBlockZ();
			int y = 200;
			HollowChainQa.command(server, "fill " + (x - 15) + " " + y + " " + (z - 15) + " " + (x + 15) + " " + y + " "
					+ (z + 15) + " minecraft:stone");
			base = new net.minecraft.world.phys.Vec3(x + 0.5, y + 1, z + 0.5);
			player.teleportTo(player.level(), base.x, base.y, base.z, java.util.Set.of(), 0.0F, 0.0F, false);
			record("{\"event\":\"platform\",\"at\":" + HollowChainQa.json(x + " " + y + " " + z) + "}");
		}

		void setup(ServerPlayer player, Case c, long now) {
			// On a lineage change setup only issues the command and waits 40 ticks; a later tick
			// calls setup again with a matching lineage and carries on to the spawn.
			if (!c.lineage.equals(lineage)) {
				lineage = c.lineage;
				HollowChainQa.command(player.level().getServer(), "unlockhollow setevolution " + c.lineage + " "
						+ this.name);
				record("{\"event\":\"setevolution\",\"stage\":" + HollowChainQa.json(c.lineage) + ",\"rank\":"
						+ HollowChainQa.json(BleachcraftModVariables.get(player).Rank) + "}");
				due = now + 40;
				return;
			}
			String phaseNote;
			if (c.lineage.equals("vasto_water")) {
				VastoEvolutionService.initializeIfNeeded(player);
				// Grants phases 1 through phase-1; for phase 2 only phase 1 is granted, so the
				// logged active phase should read 2.
				for (int p = 1; p < c.phase; p++)
					VastoEvolutionService.grantStoryPhase(player, p);
				VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
				phaseNote = "\"variant\":" + HollowChainQa.json(VastoEvolutionService.getCurrentVariant(player)) + ",\"initialized\":"
						+ VastoEvolutionService.isActualInitializedVasto(player) + ",\"phase\":"
						+ VastoEvolutionService.getActivePhase(progress) + ",\"canUse\":"
						+ (c.move.isEmpty() || VastoEvolutionService.canUseBranchAbility(player, c.move));
			} else {
				// Phases are written straight into completedPhases as phase_1 up to phase_(n-1),
				// for example phase_1 to phase_3 for phase 4, then marked dirty and synced.
				BeastEvolutionService.initializeIfNeeded(player);
				BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
				for (int p = 1; p < c.phase; p++)
					progress.completedPhases.add("phase_" + p);
				progress.markDirty();
				BeastEvolutionService.sync(player);
				phaseNote = "\"variant\":" + HollowChainQa.json(progress.variant) + ",\"visible\":"
						+ BeastEvolutionService.isEvolutionVisible(player) + ",\"phase\":"
						+ BeastEvolutionService.getActivePhase(progress);
			}
			record("{\"event\":\"setup\",\"case\":" + HollowChainQa.json(c.name) + "," + phaseNote + ",\"rank\":"
					+ HollowChainQa.json(BleachcraftModVariables.get(player).Rank) + "}");
			ServerLevel level = player.level();
			// The player is returned to the platform centre at the start of every case.
			player.teleportTo(level, base.x, base.y, base.z, java.util.Set.of(), 0.0F, 0.0F, false);
			// Menos prey spawns as a Gillian, anything else as the default Adjuchas.
			ProceduralHollowEntity.HollowVariant variant = c.prey == ProceduralHollowEntity.HollowTier.MENOS
					? ProceduralHollowEntity.HollowVariant.GILLIAN
					: ProceduralHollowEntity.HollowVariant.ADJUCHAS_DEFAULT;
			LivingEntity made = ProceduralHollowEntity.create(level, c.prey, variant);
			// Places the target 9 blocks along +z with yaw 180.
			made.snapTo(base.x, base.y, base.z + 9.0D, 180.0F, 0.0F);
			// Without AI the target stays in place, so face can line up the player before each
			// attempt.
			if (made instanceof Mob mob)
				mob.setNoAi(true);
			// After a failed spawn judge clears current, so the next tick dequeues the following
			// case.
			if (!level.addFreshEntity(made)) {
				record("{\"event\":\"spawn_failed\",\"case\":" + HollowChainQa.json(c.name) + "}");
				judge(player, false, "spawn failed");
				return;
			}
			target = made;
			stage = 1;
			stageAt = now;
			due = now + 10;
		}

		void spawned(ServerPlayer player, Case c, long now) {
			LivingEntity t = target;
			ServerLevel level = player.level();
			// Saves the target to a tag and discards it. It then builds a new entity of the same
			// type with the LOAD reason, loads the tag into it and adds it to the level.
			if (c.roundTrip) {
				String tierBefore = tierOf(t);
				TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
				t.saveWithoutId(output);
				CompoundTag tag = output.buildResult();
				t.discard();
				Entity restored = t.getType().create(level, EntitySpawnReason.LOAD);
				// Read the factory's own tier before the load re-applies the tag.
				String fresh = restored instanceof ProceduralHollowEntity.CustomEntity h ? h.getTier().name() : "?";
				restored.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
				boolean added = level.addFreshEntity(restored);
				if (!added) {
					// Retry with a fresh UUID in case the old one is still taken.
					restored.setUUID(java.util.UUID.randomUUID());
					added = level.addFreshEntity(restored);
				}
				String tierAfter = tierOf((LivingEntity) restored);
				// Both the tier before reload and the case's prey must equal the tier after; for
				// prey ADJUCHAS, ADJUCHAS before and MENOS after gives kept false.
				boolean kept = tierBefore.equals(tierAfter) && c.prey.name().equals(tierAfter);
				record("{\"event\":\"round_trip\",\"case\":" + HollowChainQa.json(c.name) + ",\"saved\":"
						+ HollowChainQa.json(tag.getStringOr("HollowTier", "-")) + ",\"tierBefore\":" + HollowChainQa.json(tierBefore)
						+ ",\"factoryTier\":" + HollowChainQa.json(fresh) + ",\"tierAfter\":" + HollowChainQa.json(tierAfter)
						+ ",\"added\":" + added + ",\"kept\":" + kept + "}");
				if (!kept || !added) {
					judge(player, false, "tier after reload " + tierAfter);
					restored.discard();
					return;
				}
				t = (LivingEntity) restored;
				target = t;
			}
			// Uses min so a target whose maximum is below 2 keeps its maximum; one with 40 maximum
			// drops to 2.
			t.setHealth(Math.min(t.getMaxHealth(), 2.0F));
			// The snapshot comes after the round trip and health change, so only the kill itself
			// should move the counters.
			before = counters(player, c);
			missionsBefore = missions(player);
			record("{\"event\":\"before\",\"case\":" + HollowChainQa.json(c.name) + ",\"tier\":"
					+ HollowChainQa.json(tierOf(t)) + ",\"health\":" + t.getHealth() + "/" + t.getMaxHealth()
					+ ",\"counters\":" + HollowChainQa.json(before.toString()) + ",\"missions\":"
					+ HollowChainQa.json(missionsBefore) + "}");
			stage = 2;
			stageAt = now;
			due = now + 2;
		}

		void fight(ServerPlayer player, Case c, long now) {
			LivingEntity t = target;
			// A dead or removed target moves on to settle, which reads the counters 6 ticks later.
			if (!t.isAlive() || t.isRemoved()) {
				stage = 3;
				stageAt = now;
				due = now + 6;
				return;
			}
			// After a cast, watch for the death every 2 ticks until the next cast is due.
			if (!c.move.isEmpty() && attempts > 0 && now < castAt + 40) {
				due = now + 2;
				return;
			}
			// Twelve attempts means up to 12 casts about 40 ticks apart, or 12 swings 8 ticks
			// apart.
			if (attempts >= 12) {
				record("{\"event\":\"kill_failed\",\"case\":" + HollowChainQa.json(c.name) + ",\"health\":" + t.getHealth() + "}");
				t.discard();
				judge(player, false, "target survived " + attempts + " attempts");
				return;
			}
			attempts++;
			if (c.move.isEmpty()) {
				// Half of each hitbox width plus 0.9 leaves a 0.9-block gap between the two boxes.
				face(player, t, player.getBbWidth() * 0.5D + t.getBbWidth() * 0.5D + 0.9D);
				HollowFormCombat.requestAttack(player);
				due = now + 8;
				return;
			}
			// Vasto moves are cast from a fixed range, everything else from close by.
			double distance = c.lineage.equals("vasto_water") ? 6.0D
					: player.getBbWidth() * 0.5D + t.getBbWidth() * 0.5D + 1.5D;
			face(player, t, distance);
			int slot = assign(player, c.move);
			if (slot == 0) {
				judge(player, false, "could not assign " + c.move);
				t.discard();
				return;
			}
			// Cooldowns and reiryoku are reset before every cast, so a repeat attempt is not
			// blocked by the one before it.
			clearCooldowns(player);
			BattleHotbarUseSlotPayload.use(player, slot);
			record("{\"event\":\"cast\",\"case\":" + HollowChainQa.json(c.name) + ",\"move\":" + HollowChainQa.json(c.move)
					+ ",\"slot\":" + slot + ",\"attempt\":" + attempts + ",\"d\":" + (Math.round(player.distanceTo(t) * 10.0F) / 10.0D) + "}");
			castAt = now;
			due = now + 2;
		}

		void settle(ServerPlayer player, Case c, long now) {
			LivingEntity t = target;
			// Credit counts only when the last damage source names this player as its entity.
			DamageSource cause = t.getLastDamageSource();
			boolean mine = cause != null && cause.getEntity() == player;
			Map<String, Integer> after = counters(player, c);
			StringBuilder wrong = new StringBuilder();
			// Every counter of the active phase is compared, and one missing from expect must
			// change by 0; for B3, a metabolize change of 2 logs "mosquito_p4_metabolize moved 2
			// (want 1)".
			for (Map.Entry<String, Integer> e : after.entrySet()) {
				int delta = e.getValue() - before.getOrDefault(e.getKey(), 0);
				int want = c.expect.getOrDefault(e.getKey(), 0);
				if (delta != want)
					wrong.append(e.getKey()).append(" moved ").append(delta).append(" (want ").append(want).append("); ");
			}
			// Catches a wrong active phase, because its task ids would not include the expected
			// keys.
			for (String key : c.expect.keySet())
				if (!after.containsKey(key))
					wrong.append(key).append(" not in the active phase; ");
			record("{\"event\":\"after\",\"case\":" + HollowChainQa.json(c.name) + ",\"cause\":"
					+ HollowChainQa.json(cause == null ? "none" : cause.getMsgId()) + ",\"byPlayer\":" + mine
					+ ",\"counters\":" + HollowChainQa.json(after.toString()) + ",\"missions\":"
					+ HollowChainQa.json(missions(player)) + "}");
			// A pass needs both no counter mismatches and the player's blow; the reason is empty
			// on a pass.
			judge(player, wrong.isEmpty() && mine, wrong.isEmpty() ? (mine ? "" : "not the player's blow") : wrong.toString().trim());
			due = now + 10;
		}

		/**
		 * Does nothing when no case is running; otherwise it stores the result and clears current
		 * and target, so the next tick dequeues.
		 */
		void judge(ServerPlayer player, boolean pass, String why) {
			Case c = current;
			if (c == null)
				return;
			results.put(c.name, pass);
			record("{\"event\":\"result\",\"case\":" + HollowChainQa.json(c.name) + ",\"result\":\""
					+ (pass ? "PASS" : "FAIL") + "\",\"why\":" + HollowChainQa.json(why) + "}");
			current = null;
			target = null;
		}

		// ---- readers ---------------------------------------------------------

		static Map<String, Integer> counters(ServerPlayer player, Case c) {
			// Reads the task counts of the active phase only, keyed by task id in tree order;
			// without a capability or tree the map is empty, and settle then reports every
			// expected key as missing.
			Map<String, Integer> out = new LinkedHashMap<>();
			if (c.lineage.equals("vasto_water")) {
				VastoEvolutionProgress progress = VastoEvolutionCapability.get(player);
				VastoEvolutionTree tree = VastoEvolutionService.getTree(player);
				if (progress == null || tree == null)
					return out;
				for (VastoEvolutionTree.Task task : tree.getTasksForPhase(VastoEvolutionService.getActivePhase(progress)))
					out.put(task.id, progress.getTaskCount(task.id));
			} else {
				BeastEvolutionProgress progress = BeastEvolutionCapability.get(player);
				BeastEvolutionTree tree = BeastEvolutionService.getActiveTree(player);
				if (progress == null || tree == null)
					return out;
				for (BeastEvolutionTree.Task task : tree.getTasksForPhase(BeastEvolutionService.getActivePhase(progress)))
					out.put(task.id, progress.getTaskCount(task.id));
			}
			return out;
		}

		/**
		 * Lists each active quest that HollowMissionData knows as "id: step=progress/count ...;",
		 * skips unknown quests and trims the trailing space.
		 */
		static String missions(ServerPlayer player) {
			StringBuilder out = new StringBuilder();
			for (String quest : QuestService.log(player).active()) {
				HollowMissionData.Mission m = HollowMissionData.mission(quest);
				if (m == null)
					continue;
				out.append(m.id()).append(':');
				for (HollowMissionData.Step s : m.steps())
					out.append(' ').append(s.id()).append('=').append(QuestService.progress(player, m.id(), s.id())).append('/').append(s.count());
				out.append("; ");
			}
			return out.toString().trim();
		}

		/**
		 * Gives the tier enum name for procedural hollows and the entity type's description id for
		 * anything else.
		 */
		static String tierOf(LivingEntity t) {
			return t instanceof ProceduralHollowEntity.CustomEntity h ? h.getTier().name() : t.getType().getDescriptionId();
		}

		/** Finds {@code move} in the hotbar slots, or assigns it to slot 3; returns the slot, or 0 if that failed. */
		static int assign(ServerPlayer player, String move) {
			// Without player variables the method returns 0 at once. Battle mode is switched on
			// first if needed. Slots are matched case-insensitively after trimming, with null read
			// as empty, and the first match wins.
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			if (vars == null)
				return 0;
			if (!vars.BattleMode)
				WeaponDrawService.toggleBattleMode(player);
			String[] slots = {vars.Move1, vars.Move2, vars.Move3, vars.Move4, vars.Move5, vars.Move6, vars.Move7, vars.Move8, vars.Move9};
			for (int i = 0; i < slots.length; i++)
				if (move.equalsIgnoreCase(slots[i] == null ? "" : slots[i].trim()))
					return i + 1;
			net.mcreator.bleachcraft.network.LoadoutAssignPayload.apply(player,
					new net.mcreator.bleachcraft.network.LoadoutAssignPayload(move, 3));
			// The variables are read again after the payload is applied, and slot 3 counts only if
			// it now holds the move.
			String now3 = BleachcraftModVariables.get(player).Move3;
			return move.equalsIgnoreCase(now3 == null ? "" : now3.trim()) ? 3 : 0;
		}

		/**
		 * Clears both dispatchers whatever the lineage and fills reiryoku to its maximum.
		 */
		static void clearCooldowns(ServerPlayer player) {
			BeastHollowSignatureAbilityDispatcher.clearAllCooldowns(player);
			VastoEvolutionAbilityDispatcher.clearAllCooldowns(player);
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			if (vars != null)
				vars.CurrentReiryoku = vars.MaxReiryoku;
		}

		static void face(ServerPlayer player, Entity t, double distance) {
			ServerLevel level = player.level();
			// The horizontal direction from the target to the player; when the two stand on the
			// same column it falls back to -z.
			Vec3 away = player.position().subtract(t.position()).multiply(1.0D, 0.0D, 1.0D);
			away = away.lengthSqr() < 0.001D ? new Vec3(0.0D, 0.0D, -1.0D) : away.normalize();
			// With the player at z 0 and the target at z 9 on the same x, the direction is
			// (0,0,-1), so distance 6 puts the player at z 3.
			Vec3 at = t.position().add(away.scale(distance));
			player.teleportTo(level, at.x, t.getY(), at.z, java.util.Set.of(), player.getYRot(), 0.0F, false);
			// Look at the target's middle, no higher than just above the player's eyes.
			player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
					new Vec3(t.getX(), Math.min(t.getBoundingBox().getCenter().y, player.getEyeY() + 0.5D), t.getZ()));
		}

		/**
		 * Adds resistance and regeneration at amplifier 3 for 2400 ticks, as ambient effects
		 * without particles, only once resistance has lapsed. Health below 35% of the maximum is
		 * reset to full.
		 */
		static void keepAlive(ServerPlayer player) {
			if (!player.hasEffect(MobEffects.RESISTANCE)) {
				player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 2400, 3, true, false));
				player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 2400, 3, true, false));
			}
			if (player.getHealth() < player.getMaxHealth() * 0.35F)
				player.setHealth(player.getMaxHealth());
		}
	}
}
