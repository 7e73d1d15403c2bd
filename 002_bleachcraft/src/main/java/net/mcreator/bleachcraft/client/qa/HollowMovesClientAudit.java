package net.mcreator.bleachcraft.client.qa;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.BeastHollowFormService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.client.hollowform.HollowFormAnimator;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowFormCombat;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Client-side audit that stages each hollow form in turn and records its melee
 * combo, abilities, walking and guard through scheduled tick events.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class HollowMovesClientAudit {
	private static volatile boolean npcFight;

	private static final String OUTPUT = System.getProperty("bleachcraft.hollowMovesAudit", "");
	/**
	 * The list is split on commas, trimmed, lowercased and emptied of blanks. An unset property
	 * gives an empty list, which selects every form pass.
	 */
	private static final List<String> ONLY = Arrays.stream(
					System.getProperty("bleachcraft.hollowMovesOnly", "").split(","))
			.map(value -> value.trim().toLowerCase(Locale.ROOT)).filter(value -> !value.isEmpty()).toList();
	private static final List<String> KINDS = List.of("m1", "abilities", "walk", "guard");

	/**
	 * Boolean.getBoolean is true only when the property equals "true", ignoring case.
	 */
	private static final boolean FLAT = Boolean.getBoolean("bleachcraft.hollowMovesFlat");
	private static final boolean CREATE_FLAT = Boolean.getBoolean("bleachcraft.hollowMovesCreateFlat");
	private static final String FLAT_WORLD = "HollowMovesQaFlat";
	private static volatile int floorY = 160;
	private static boolean flatRequested;
	private static int menuTicks;

	private static final String DUMMY = "hm_dummy";
	private static final String CAM_TAG = "hm_cam";
	private static final String[] CAMS = {"side", "front", "behind", "wide", "close", "follow"};

	/**
	 * Evaluates to NaN, which never equals itself, so any check against it must use Double.isNaN;
	 * npcFight and the walking combo pass Double.NaN to reset where the standing passes pass
	 * m1Distance.
	 */
	private static final double ASIDE = 0.0 / 0.0;

	private static final int DEMI_LEVEL = 4;

	private enum Tier {
		DEMI, BEAST, MENOS, ADJUCHAS, VASTO, ARRANCAR
	}

	private record FormSpec(String id, HollowForm form, Tier tier, String rank, String stage, int level, double height, boolean melee, List<String> abilities) {
	}

	private static final List<FormSpec> FORMS = List.of(
			new FormSpec("fishbone", HollowForm.FISHBONE, Tier.DEMI, "demi", "fishbone", DEMI_LEVEL, 2.6, true, List.of("fishbone_roar", "fishbone_rending_bite")),
			new FormSpec("spider", HollowForm.SPIDER, Tier.DEMI, "demi", "spider", DEMI_LEVEL, 2.4, true, List.of("spider_web_snare", "spider_venom_thread")),
			new FormSpec("beast_mindless", HollowForm.BEAST_MINDLESS, Tier.BEAST, "beast", "mindless", 14, 3.0, true, List.of("beast_mindless_lunge", "beast_mindless_crushing_grab", "beast_mindless_ravenous_slam")),
			new FormSpec("beast_scorpion", HollowForm.BEAST_SCORPION, Tier.BEAST, "beast", "scorpion", 14, 3.0, true, List.of("beast_scorpion_venom_shot", "beast_scorpion_venom_pin", "beast_scorpion_pincer_execution")),
			new FormSpec("beast_mosquito", HollowForm.BEAST_MOSQUITO, Tier.BEAST, "beast", "mosquito", 14, 3.0, true, List.of("beast_mosquito_siphon", "beast_mosquito_blood_scent_needle", "beast_mosquito_swarm_pierce")),
			new FormSpec("beast_cyclops", HollowForm.BEAST_CYCLOPS, Tier.BEAST, "beast", "cyclops", 14, 3.2, true, List.of("beast_cyclops_eye_burst", "beast_cyclops_ocular_lock", "beast_cyclops_focused_cero")),
			new FormSpec("menos", HollowForm.MENOS, Tier.MENOS, "menos", null, 21, 19.0, true, List.of("cero", "menos_stomp_rush", "menos_cero_barrage", "menos_hollow_horde")),
			new FormSpec("adjuchas_default", HollowForm.ADJUCHAS_DEFAULT, Tier.ADJUCHAS, "adjuchas", "adjuchas", 29, 4.0, true, List.of("cero", "adjuchas_pressure_roar", "adjuchas_savage_crush")),
			new FormSpec("adjuchas_horned", HollowForm.ADJUCHAS_HORNED, Tier.ADJUCHAS, "adjuchas", "adjuchas_horned", 29, 4.2, true, List.of("cero", "horned_echo_call", "horned_cero_barrage")),
			new FormSpec("adjuchas_tentacles", HollowForm.ADJUCHAS_TENTACLES, Tier.ADJUCHAS, "adjuchas", "adjuchas_tentacles", 29, 4.0, true, List.of("cero", "tentacle_ground_bind", "tentacle_maw_pull")),
			new FormSpec("adjuchas_panther", HollowForm.ADJUCHAS_PANTHER, Tier.ADJUCHAS, "adjuchas", "adjuchas_panther", 29, 3.4, true, List.of("cero", "panther_roar", "panther_lunge")),
			// no melee combo for this form: only its abilities, walk and guard are captured
			new FormSpec("adjuchas_fishbone", HollowForm.ADJUCHAS_FISHBONE, Tier.ADJUCHAS, "adjuchas", "adjuchas_fishbone", 29, 3.6, false, List.of("cero", "fishbone_bone_cero", "fishbone_rending_bite")));

	/**
	 * Keyed by tick, so scheduled events are visited in ascending tick order.
	 */
	private static final TreeMap<Integer, List<Consumer<Minecraft>>> EVENTS = new TreeMap<>();
	private static final TreeMap<Integer, String> VIEW = new TreeMap<>();
	private static final Map<String, Object> REPORT = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
	private static final Map<String, Map<String, Object>> FORM_REPORT = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
	private static final List<Map<String, Object>> SHOT_LOG = new ArrayList<>();
	private static final List<Map<String, Object>> MESSAGES = new ArrayList<>();
	private static final List<String> SCREENSHOTS = new ArrayList<>();
	private static final Map<String, Integer> SLOTS = new java.util.concurrent.ConcurrentHashMap<>();
	private static volatile Vec3 origin;
	private static volatile FormSpec current;
	private static volatile boolean ghostInjected;

	private static int ticks;
	private static int pending;
	private static int settle;
	private static int end;
	private static int shotCount;
	private static int walkFrom = -1;
	private static int walkUntil = -1;
	private static boolean walkSprint;

	private static boolean finished;
	private static boolean started;
	private static Integer savedFov;
	private static Integer savedRenderDistance;
	private static net.minecraft.client.CloudStatus savedClouds;
	private static Boolean savedPauseOnLostFocus;
	private static Double savedMasterVolume;
	private static CameraType savedCamera;
	private static Boolean savedHudHidden;
	private static volatile boolean hudShown;

	private HollowMovesClientAudit() {
	}

	private static void plan() {
		at(10, HollowMovesClientAudit::prepareClient);
		at(40, HollowMovesClientAudit::arena);
		at(60, HollowMovesClientAudit::summonCameras);
		view(0, "side");

		// Form passes begin at tick 100, after client preparation (10), arena (40) and cameras
		// (60).
		int t = 100;
		List<String> planned = new ArrayList<>();
		for (FormSpec f : FORMS) {
			// Forms with melee=false skip both the standing and the walking combo.
			boolean m1 = f.melee() && want(f.id(), "m1");
			boolean abilities = want(f.id(), "abilities");
			boolean walk = want(f.id(), "walk");
			// Menos is never given a guard pass, whatever ONLY says.
			boolean guard = f.form() != HollowForm.MENOS && want(f.id(), "guard");
			if (!m1 && !abilities && !walk && !guard) continue;
			planned.add(f.id() + (m1 ? " m1" : "") + (abilities ? " abilities" : "") + (walk ? " walk" : "") + (guard ? " guard" : ""));
			t = setup(t, f);
			if (m1) {
				// standing combo from the side, then the same combo while walking with the follow camera
				t = combo(t, f, "m1", "side", false);
				t = combo(t, f, "m1_walking", "follow", true);
			}
			if (abilities) t = abilities(t, f);
			if (walk) {
				t = walk(t, f, false);
				t = walk(t, f, true);
			}
			if (guard) t = guard(t, f);
		}
		// full NPC fight against a spawned adjuchas, staged as the default adjuchas form
		if (ONLY.contains("npcfight")) {
			planned.add("npcfight");
			// orElseThrow cannot fail while FORMS holds an ADJUCHAS_DEFAULT entry.
			FormSpec as = FORMS.stream().filter(f -> f.form() == HollowForm.ADJUCHAS_DEFAULT).findFirst().orElseThrow();
			t = setup(t, as);
			t = npcFight(t, as);
		}
		if (ONLY.contains("turn")) { planned.add("turn"); t = turn(t); }
		if (ONLY.contains("cero")) { planned.add("cero"); t = ceros(t); }
		// Either a bare "npc" or any "npc=..." entry enables this pass.
		if (ONLY.contains("npc") || ONLY.stream().anyMatch(o -> o.startsWith("npc="))) {
			planned.add("npc");
			t = npc(t);
		}
		if (ONLY.contains("feel")) { planned.add("feel"); t = feel(t); }
		if (ONLY.contains("pairs")) { planned.add("pairs"); t = pairs(t); }
		if (ONLY.contains("roar")) { planned.add("roar"); t = roar(t); }
		if (ONLY.contains("roarring")) { planned.add("roarring"); t = roarRing(t); }
		if (ONLY.contains("leeway")) { planned.add("leeway"); t = leeway(t); }
		if (ONLY.contains("trial")) { planned.add("trial"); t = trialAutoStart(t); }
		if (ONLY.contains("credit")) { planned.add("credit"); t = signatureCredit(t); }
		if (ONLY.contains("armorchain")) { planned.add("armorchain"); t = armorChain(t, "menos"); t = armorChain(t, "hollow_adjucha_tentacles"); }
		if (ONLY.contains("guide")) {
			planned.add("guide");
			int g = t + 40;
			at(g, mc -> server(mc, sp -> {
				java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
				out.put("faction", String.valueOf(net.mcreator.bleachcraft.faction.Factions.ofPlayer(sp).main()));
				var view = net.mcreator.bleachcraft.story.quest.QuestNpcMarkers.resolve(sp);
				out.put("guide", view.guide().stream().map(l -> l.npcName() + ": " + l.questTitle()).toList());
				out.put("marks", String.valueOf(view.marks()));
				out.put("through_the_shadow_available", net.mcreator.bleachcraft.story.quest.QuestService.available(sp, "quincy_trainee/through_the_shadow"));
				rec("guide", "probe", out);
			}));
			t = g + 10;
		}
		if (ONLY.contains("rebuild")) {
			planned.add("rebuild");
			t = rebuildRide(t);
		}
		if (ONLY.contains("evolve")) {
			planned.add("evolve");
			t = evolve(t);
		}
		REPORT.put("only", ONLY);
		REPORT.put("planned", planned);
		// The run ends 10 ticks after the last scheduled pass.
		end = t + 10;
		REPORT.put("planned_end_tick", end);
	}

	/**
	 * With ONLY empty every kind of every form runs. ["spider"] selects all spider kinds; ["walk"]
	 * selects walk on every form; ["spider","walk"] selects only spider walk. A list naming only
	 * extra passes such as ["npcfight"] selects no form kind at all.
	 */
	private static boolean want(String form, String kind) {
		if (ONLY.isEmpty() || ONLY.contains(form + "." + kind)) return true;
		boolean formNamed = ONLY.contains(form);
		boolean anyForm = FORMS.stream().anyMatch(f -> ONLY.contains(f.id()));
		boolean anyKind = ONLY.stream().anyMatch(KINDS::contains);
		// a bare form name with no kind selects every kind of that form
		if (formNamed && !anyKind) return true;
		return ONLY.contains(kind) && (!anyForm || formNamed);
	}

	/**
	 * Spawns an adjuchas NPC beside the player and records its targeting, AI and
	 * combat state at fixed ticks, then removes it.
	 */
	private static int npcFight(int start, FormSpec f) {
		int s = start + 16;
		String label = "npcfight";
		reset(s - 14, f, Double.NaN);
		at(s, mc -> server(mc, sp -> {
			// Health is refilled before the spawn so the later player_health samples start from
			// full.
			sp.setHealth(sp.getMaxHealth());
			ProceduralHollowEntity.CustomEntity npc = ProceduralHollowEntity.create(sp.level(), ProceduralHollowEntity.HollowTier.ADJUCHAS, ProceduralHollowEntity.HollowVariant.ADJUCHAS_DEFAULT);
			// The NPC is placed 8 blocks along +Z from the player.
			npc.setPos(sp.getX(), sp.getY(), sp.getZ() + 8.0);
			npc.addTag("hm_npcfight");
			npc.setPersistenceRequired();
			sp.level().addFreshEntity(npc);
			rec(f.id(), label + ".spawned", npc.isAlive());
			rec(f.id(), label + ".health_before", sp.getHealth());
		}));
		for (int t : new int[]{20, 60, 100, 160, 220}) {
			at(s + t, mc -> server(mc, sp -> {
				java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
				for (net.minecraft.world.entity.Entity e : sp.level().getAllEntities()) {
					if (e instanceof ProceduralHollowEntity.CustomEntity npc && npc.entityTags().contains("hm_npcfight")) {
						LivingEntity target = npc.getTarget();
						out.put("target", target == null ? "none" : target == sp ? "PLAYER" : target.getType().toShortString());
						out.put("distance", String.format(java.util.Locale.ROOT, "%.2f", npc.distanceTo(sp)));
						out.put("action", npc.getCurrentAction());
						out.put("aggressive", npc.isAggressive());
						out.put("no_ai", npc.isNoAi());
						out.put("nav_done", npc.getNavigation().isDone());
						out.put("attack_damage", npc.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE));
						out.put("can_attack_player", npc.canAttack(sp));
						out.put("hollow_npc_rules", CombatGeometry.canTarget(npc, sp));
					}
				}
				// This is empty only when no entity tagged hm_npcfight was found, so "gone" means
				// it died or was removed before this sample.
				if (out.isEmpty()) out.put("npc", "gone");
				out.put("player_health", sp.getHealth());
				LivingEntity last = sp.getLastHurtByMob();
				out.put("player_last_hurt_by", last == null ? "none" : last.getType().toShortString());
				rec(f.id(), label + ".t" + t, out);
			}));
		}
		shot(s + 60, f.id() + "_npcfight_t60_side", "side");
		shot(s + 140, f.id() + "_npcfight_t140_wide", "wide");
		// The kill at +230 comes after the last sample at +220. The pass returns at +240, which is
		// start+256.
		at(s + 230, mc -> command(mc, "kill @e[tag=hm_npcfight]"));
		return s + 240;
	}

	private static int setup(int start, FormSpec f) {
		int s = start;
		at(s, mc -> {
			current = f;
			Vec3 o = origin;
			// clear leftover mobs around the arena, keeping players, armor stands and the dummy
			if (o != null) command(mc, String.format(Locale.ROOT,
					"kill @e[type=!minecraft:player,type=!minecraft:armor_stand,tag=!%s,x=%.1f,y=%d,z=%.1f,dx=100,dy=40,dz=160]",
					DUMMY, o.x - 50, floorY - 2, o.z - 40));
		});
		at(s, mc -> server(mc, sp -> {
			rec(f.id(), "state_before_setup", characterState(sp));
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			vars.Level = f.level();
			vars.syncPlayerVariables(sp);
		}));
		at(s, mc -> command(mc, "unlockhollow Dev " + f.rank()));
		if (f.stage() != null) at(s, mc -> command(mc, "unlockhollow setevolution " + f.stage() + " Dev"));
		at(s + 4, mc -> server(mc, sp -> {
			Map<String, Object> out = new LinkedHashMap<>();
			switch (f.tier()) {
				case BEAST -> {
					run(sp, "unlockhollow evolution beast complete Dev");
					BeastHollowFormService.onEvolutionPhaseCompleted(sp, f.form().formType, 2);
					BeastHollowFormService.onEvolutionPhaseCompleted(sp, f.form().formType, 3);
					out.put("beast_phase_2", BeastEvolutionService.hasCompletedPhase(sp, f.form().formType, 2));
					out.put("beast_phase_3", BeastEvolutionService.hasCompletedPhase(sp, f.form().formType, 3));
				}
				case MENOS -> out.put("menos", completeMenos(sp));
				case ADJUCHAS -> {
					run(sp, "unlockhollow evolution adjuchas complete Dev");
					out.put("adjuchas_supported", net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService.isSupportedAdjuchas(sp));
				}
				default -> { }
			}
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			// Level is set again after the tier's evolution steps so the value synced below is
			// always the spec's level.
			vars.Level = f.level();
			// battle mode goes through the real toggle first and is only forced if that did not set it
			if (!vars.BattleMode) WeaponDrawService.toggleBattleMode(sp);
			out.put("battle_mode_after_toggle", vars.BattleMode);
			if (!vars.BattleMode) {
				vars.BattleMode = true;
				out.put("battle_mode_forced", true);
			}
			vars.syncPlayerVariables(sp);
			rec(f.id(), "setup", out);
		}));
		at(s + 24, mc -> server(mc, sp -> {
			java.util.Map<String, Object> state = characterState(sp);
			HollowForm resolved = HollowForms.resolve(sp);
			state.put("form_ok", resolved == f.form());
			rec(f.id(), "state_after_setup", state);
			// A mismatch is only logged; the form's moves are still captured and form_ok records
			// the failure.
			if (resolved != f.form()) {
				BleachcraftMod.LOGGER.warn("Hollow moves audit: {} resolved to {}", f.id(), resolved);
			}
		}));
		at(s + 26, mc -> {
			placeCameras(mc, f);
			NumericPoseSampler sampler = HollowFormAnimator.sampler(f.form());
			rec(f.id(), "client_clips", sampler == null ? "no sampler" : sampler.clipNames());
			rec(f.id(), "client_form", String.valueOf(HollowForms.resolve(mc.player)));
		});
		// Setup occupies 50 ticks: commands at s, evolution at s+4, checks at s+24, cameras at
		// s+26, reset at s+30.
		reset(s + 30, f, m1Distance(f));
		return s + 50;
	}

	private static int combo(int start, FormSpec f, String label, String camera, boolean walking) {
		int m = start + 16;
		int steps = walking ? 2 : 3;
		// When walking, the first press waits 10 ticks so the walk keys held from m-2 have the
		// player moving before the combo starts.
		int first = walking ? m + 10 : m;
		reset(m - 14, f, walking ? Double.NaN : m1Distance(f));
		view(m - 6, camera);
		if (walking) {
			walkKeys(m - 2, m + 60, false);
		}
		at(m - 10, mc -> server(mc, sp -> {
			List<HollowForm.Step> combo = f.form().combo;
			int[] tk = new int[steps];
			int[] hit = new int[steps];
			// step durations are computed on the server, where beast forms have their melee timing reduced
			boolean beast = f.tier() == Tier.BEAST;
			List<Map<String, Object>> plan = new ArrayList<>();
			for (int i = 0; i < steps; i++) {
				// The index wraps, so a combo shorter than the step count repeats from its first
				// step.
				HollowForm.Step step = combo.get(i % combo.size());
				int t = step.ticks();
				if (beast) t = BeastEvolutionService.reduceMeleeTiming(sp, t);
				// Each step lasts at least 4 ticks and hits no earlier than its first tick. A
				// 3-tick step with hit 0.1 becomes 4 ticks with its hit at round(0.4)=0, raised to
				// 1.
				tk[i] = Math.max(4, t);
				hit[i] = Math.max(1, Math.round(tk[i] * step.hit()));
				Map<String, Object> p = new LinkedHashMap<>();
				p.put("clip", step.clip());
				p.put("ticks", tk[i]);
				p.put("hit_tick", hit[i]);
				plan.add(p);
			}
			rec(f.id(), label + ".steps", plan);
			// The plan is computed inside the server callback, but the tick events are added back
			// on the client thread through mc.execute, because EVENTS is a plain TreeMap while
			// only the report maps are synchronized.
			mc.execute(() -> scheduleCombo(f, label, camera, first, tk, hit));
		}));
		int nominal = 0;
		for (int i = 0; i < steps; i++) nominal += f.form().combo.get(i % f.form().combo.size()).ticks();
		// Length uses the raw step ticks, not the server-reduced and clamped ones. Standing with
		// three 12-tick steps gives max(40, 0+36+30) = 66; walking with two gives max(70,
		// 10+24+30) = 70.
		int length = Math.max(walking ? 70 : 40, (first - m) + nominal + 30);
		at(m + length - 6, mc -> server(mc, sp -> rec(f.id(), label + ".dummy", dummyState(sp))));
		return m + length;
	}

	/**
	 * Schedules one attack press per combo step and a tell/hit/after shot around
	 * each step's hit tick, recording the resulting timeline.
	 */
	private static void scheduleCombo(FormSpec f, String label, String camera, int first, int[] tk, int[] hit) {
		int[] starts = new int[tk.length];
		starts[0] = first;
		// Steps run back to back. With first=100 and tk={12,10,14}, starts are 100, 112, 122 and
		// presses are 100, 110, 120.
		for (int i = 1; i < tk.length; i++) starts[i] = starts[i - 1] + tk[i - 1];
		List<Map<String, Object>> timeline = new ArrayList<>();
		for (int i = 0; i < tk.length; i++) {
			// later steps are pressed two ticks before the previous step ends
			int press = i == 0 ? starts[0] : starts[i] - 2;
			int index = i;
			at(press, mc -> server(mc, sp -> {
				HollowFormCombat.requestAttack(sp);
				rec(f.id(), label + ".press_" + index + "_server_time", sp.level().getGameTime());
			}));
			int hitAt = starts[i] + hit[i];
			String base = String.format(Locale.ROOT, "%s_%s_step%d", f.id(), label, i);
			// Three shots bracket each hit: two ticks before, on it, and three ticks after.
			shot(hitAt - 2, base + "_tell", camera);
			shot(hitAt, base + "_hit", camera);
			shot(hitAt + 3, base + "_after", camera);
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("step", i);
			entry.put("press_tick", press);
			entry.put("start_tick", starts[i]);
			entry.put("hit_tick", hitAt);
			timeline.add(entry);
		}
		rec(f.id(), label + ".timeline", timeline);
	}
}
