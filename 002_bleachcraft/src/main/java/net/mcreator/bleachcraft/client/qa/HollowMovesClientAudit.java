/*
 * Runs an automated client-side capture pass whenever a report directory is given as a system
 * property. A tick counter advances on every client tick. A plan built once on the first tick
 * schedules work for each of those ticks: it stages each hollow form in turn and then runs
 * whichever extra scenarios were asked for. A scheduled step runs either on the client thread or,
 * through server(), as a task on the integrated server. The steps share static state: the arena
 * origin, the form being staged, the hotbar slots chosen for casts and the report maps. Steps
 * write results with rec(). shot() switches to one of the armor-stand cameras two ticks early and
 * then grabs a screenshot. After the planned end, finish() restores the saved client options,
 * writes report.json, gathers the PNG files and stops the client.
 */
package net.mcreator.bleachcraft.client.qa;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.hollow.AdjuchasEvolutionAbility;
import net.mcreator.bleachcraft.ability.hollow.BeastHollowFormService;
import net.mcreator.bleachcraft.ability.hollow.BeastHollowSignatureAbility;
import net.mcreator.bleachcraft.ability.hollow.DemiHollowAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.FishboneRoarAbility;
import net.mcreator.bleachcraft.ability.hollow.MenosEvolutionAbility;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.evolution.hollow.HollowBodyWatcher;
import net.mcreator.bleachcraft.client.hollowform.HollowFormAnimator;
import net.mcreator.bleachcraft.client.vfx.TerrainRebuildClient;
import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.cooldown.AbilityUseResult;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.grab.ControlledGrabService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.combat.terrain.TerrainRebuildService;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.mcreator.bleachcraft.entity.HollowDemiMindlessEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.StaticHollowDefinition;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.mcreator.bleachcraft.entity.hollow.npc.HollowNpcKit;
import net.mcreator.bleachcraft.entity.hollow.npc.HollowNpcMove;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowFormCombat;
import net.mcreator.bleachcraft.hollowform.HollowFormView;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.progression.HollowProgressionService;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKit;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKits;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService;
import net.minecraft.client.CameraType;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-side audit that stages each hollow form in turn and records its melee
 * combo, abilities, walking and guard through scheduled tick events.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class HollowMovesClientAudit {
	/**
	 * Set true and false by the fight phase of npcOne; while true, the client tick turns the
	 * player toward the nearest static hollow instead of calling aim().
	 */
	private static volatile boolean npcFight;

	/**
	 * Directory for the report and screenshots; every event handler here returns at once while it
	 * is empty, so nothing runs unless the property is set.
	 */
	private static final String OUTPUT = System.getProperty("bleachcraft.hollowMovesAudit", "");
	/**
	 * Comma-separated filter, trimmed and lowercased with blank entries dropped; for example "
	 * Spider.Walk , ,turn" becomes [spider.walk, turn]. Entries can be form ids, form.kind pairs,
	 * bare kinds, scenario names such as "turn", or "npc=<type>".
	 */
	private static final List<String> ONLY = Arrays.stream(
					System.getProperty("bleachcraft.hollowMovesOnly", "").split(","))
			.map(value -> value.trim().toLowerCase(Locale.ROOT)).filter(value -> !value.isEmpty()).toList();
	/**
	 * The per-form capture kinds that want() treats as kind filters; any other entry in ONLY is
	 * never read as a kind.
	 */
	private static final List<String> KINDS = List.of("m1", "abilities", "walk", "guard");

	/**
	 * On a flat world the floor height comes from the heightmap instead of the fixed default, and
	 * the character-select flow is closed automatically.
	 */
	private static final boolean FLAT = Boolean.getBoolean("bleachcraft.hollowMovesFlat");
	/**
	 * While a menu screen is open with no level loaded, the tick handler waits a little over 40
	 * ticks and then asks once for a new flat world.
	 */
	private static final boolean CREATE_FLAT = Boolean.getBoolean("bleachcraft.hollowMovesCreateFlat");
	private static final String FLAT_WORLD = "HollowMovesQaFlat";
	/**
	 * Height of the grass platform the arena is built on; the arena origin stands one block above
	 * it. Only replaced by a heightmap reading when FLAT is set.
	 */
	private static volatile int floorY = 160;
	/**
	 * Ensures the flat world is requested only once, even though the tick handler keeps running
	 * while the world loads.
	 */
	private static boolean flatRequested;
	/**
	 * Counts ticks spent on a menu screen before the flat world is requested.
	 */
	private static int menuTicks;

	private static final String DUMMY = "hm_dummy";
	private static final String CAM_TAG = "hm_cam";
	/**
	 * Each name becomes an armor stand tagged and named "hm_" plus the name. placeCameras moves
	 * every stand to its spot, and follow() moves the "follow" stand on each tick it is in use.
	 */
	private static final String[] CAMS = {"side", "front", "behind", "wide", "close", "follow"};

	private static final double ASIDE = 0.0 / 0.0;

	/**
	 * Level given to both Demi forms in FORMS.
	 */
	private static final int DEMI_LEVEL = 4;

	/**
	 * Chooses the tier-specific branch in setup() and diagnose(), the cooldown domain in domain(),
	 * and longer cast windows for MENOS.
	 */
	private enum Tier {
		DEMI, BEAST, MENOS, ADJUCHAS, VASTO, ARRANCAR
	}

	/**
	 * id is both the report key and the name matched by ONLY. rank and stage feed the unlockhollow
	 * commands in setup(), and a null stage skips the setevolution command. level is written into
	 * the player variables. height scales the camera spots. melee false skips the M1 combo.
	 * abilities lists the hotbar ids that are cast in order.
	 */
	private record FormSpec(String id, HollowForm form, Tier tier, String rank, String stage, int level, double height, boolean melee, List<String> abilities) {
	}

	/**
	 * List order is run order in plan(); several scenarios take FORMS.get(0), the fishbone entry,
	 * as their base form.
	 */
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
	 * Work keyed by client tick. at() appends to a tick's list, and tick() runs that list when the
	 * counter reaches it, in the order the work was added. Only touched on the client thread,
	 * which is why scheduleCombo hops back through mc.execute before adding entries.
	 */
	private static final TreeMap<Integer, List<Consumer<Minecraft>>> EVENTS = new TreeMap<>();
	/**
	 * Camera name keyed by tick. tick() uses floorEntry, so a view stays active until a later
	 * entry replaces it, and "side" applies before any entry.
	 */
	private static final TreeMap<Integer, String> VIEW = new TreeMap<>();
	/**
	 * Synchronized because both client-thread steps and server tasks write top-level entries such
	 * as server_error_ keys.
	 */
	private static final Map<String, Object> REPORT = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
	/**
	 * Per-form result maps, written by rec() from both threads; finish() locks this map and each
	 * inner map while copying them.
	 */
	private static final Map<String, Map<String, Object>> FORM_REPORT = java.util.Collections.synchronizedMap(new LinkedHashMap<>());
	/**
	 * One entry per grabbed screenshot with the player's form, action clip and offset at that
	 * moment; written only on the client thread.
	 */
	private static final List<Map<String, Object>> SHOT_LOG = new ArrayList<>();
	private static final List<Map<String, Object>> MESSAGES = new ArrayList<>();
	private static final List<String> SCREENSHOTS = new ArrayList<>();
	/**
	 * Carries the hotbar slot chosen in a server task to the later client-side sendSlot call. Keys
	 * are "formId:abilityId" or a probe-specific suffix; readers fall back to slot 1 when no entry
	 * exists.
	 */
	private static final Map<String, Integer> SLOTS = new java.util.concurrent.ConcurrentHashMap<>();
	/**
	 * Set last in arena(), on the server thread; it stays null until then, and every scheduled
	 * teleport or placement returns early while it is null.
	 */
	private static volatile Vec3 origin;
	/**
	 * Form currently staged, set at the start of setup(); follow() reads it to size the follow
	 * camera and uses a 2.5-block height while it is null.
	 */
	private static volatile FormSpec current;
	/**
	 * True only between roarGhostWeapon injecting a drawn sword and its cleanup step, so the
	 * cleanup sheathes only what was injected.
	 */
	private static volatile boolean ghostInjected;

	/**
	 * Client tick counter that every schedule refers to. It is distinct from game time and only
	 * advances once a level, a player and an integrated server exist.
	 */
	private static int ticks;
	/**
	 * Screenshots requested but not yet reported back by the grab callback; finish() is only
	 * allowed while this is zero.
	 */
	private static int pending;
	/**
	 * Counts ticks after the planned end during which no screenshot was pending; the run finishes
	 * once it passes 30.
	 */
	private static int settle;
	/**
	 * Planned end tick plus 10. It stays 0 until plan() runs, and at 0 both the normal finish and
	 * the timeout checks stay disabled.
	 */
	private static int end;
	private static int shotCount;
	/**
	 * Walk window read by tick(): the forward key is held while walkFrom <= ticks < walkUntil, and
	 * -1 means no window has been set.
	 */
	private static int walkFrom = -1;
	private static int walkUntil = -1;
	private static boolean walkSprint;

	/**
	 * Once true, every handler here returns immediately, so finish() runs at most once per client
	 * session.
	 */
	private static boolean finished;
	/**
	 * Becomes true after plan() has run; chat lines are only logged from then on.
	 */
	private static boolean started;
	/**
	 * Saved client options restored by finish(); a null value means the option was never captured
	 * and is left alone.
	 */
	private static Integer savedFov;
	private static Integer savedRenderDistance;
	private static net.minecraft.client.CloudStatus savedClouds;
	private static Boolean savedPauseOnLostFocus;
	private static Double savedMasterVolume;
	private static CameraType savedCamera;
	private static Boolean savedHudHidden;
	/**
	 * While true, tick() keeps the HUD visible; otherwise it keeps the HUD hidden.
	 */
	private static volatile boolean hudShown;

	private HollowMovesClientAudit() {
	}

	/**
	 * Called once, on the first counted tick. Preparation runs at ticks 10, 40 and 60, and form
	 * blocks start at tick 100. Each helper takes a start tick and returns the tick after its last
	 * step, so the blocks chain back to back and the total length follows from the returns.
	 */
	private static void plan() {
		at(10, HollowMovesClientAudit::prepareClient);
		at(40, HollowMovesClientAudit::arena);
		at(60, HollowMovesClientAudit::summonCameras);
		view(0, "side");

		// Running cursor passed through every helper; forms whose blocks are skipped add no time.
		int t = 100;
		List<String> planned = new ArrayList<>();
		for (FormSpec f : FORMS) {
			boolean m1 = f.melee() && want(f.id(), "m1");
			boolean abilities = want(f.id(), "abilities");
			boolean walk = want(f.id(), "walk");
			// Guard captures are never planned for the Menos form, whatever ONLY says.
			boolean guard = f.form() != HollowForm.MENOS && want(f.id(), "guard");
			// A form with no selected kind is not set up at all, so its progression commands never
			// run.
			if (!m1 && !abilities && !walk && !guard) continue;
			planned.add(f.id() + (m1 ? " m1" : "") + (abilities ? " abilities" : "") + (walk ? " walk" : "") + (guard ? " guard" : ""));
			// Setup comes first so the rank, evolution and battle mode are in place before any
			// capture.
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
			// The NPC fight stages the player as the default adjuchas form; orElseThrow fails the
			// plan if that entry is missing from FORMS.
			FormSpec as = FORMS.stream().filter(f -> f.form() == HollowForm.ADJUCHAS_DEFAULT).findFirst().orElseThrow();
			t = setup(t, as);
			t = npcFight(t, as);
		}
		// Scenarios run only when named in ONLY. With an empty filter every form capture runs, but
		// none of these do.
		if (ONLY.contains("turn")) { planned.add("turn"); t = turn(t); }
		if (ONLY.contains("cero")) { planned.add("cero"); t = ceros(t); }
		// Either a bare "npc" or any "npc=<type>" entry plans the NPC scenario; npc() then limits
		// itself to the types named.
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
		// Runs the armor chain twice: first against a procedural Menos, then against the registry
		// entity with the given path.
		if (ONLY.contains("armorchain")) { planned.add("armorchain"); t = armorChain(t, "menos"); t = armorChain(t, "hollow_adjucha_tentacles"); }
		if (ONLY.contains("guide")) {
			planned.add("guide");
			// The probe runs 40 ticks in, on the server, and records faction, quest-guide lines,
			// marker state and one quest's availability under the "guide" key.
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
		// Stores the filter and the list of planned blocks so a report shows what was requested
		// even if the run fails.
		REPORT.put("only", ONLY);
		REPORT.put("planned", planned);
		// The extra 10 ticks let the last scheduled steps finish before the settle countdown can
		// start.
		end = t + 10;
		REPORT.put("planned_end_tick", end);
	}

	/**
	 * Decides whether one kind of one form is captured. For ONLY=[spider, walk]: spider.walk is
	 * true, fishbone.walk is false because a form is named and it is not fishbone, and spider.m1
	 * is false because a kind is named and it is not m1. ONLY=[guard] selects every form's guard.
	 * ONLY=[turn] selects nothing here.
	 */
	private static boolean want(String form, String kind) {
		// An empty filter selects everything, and an exact "form.kind" entry selects that pair
		// regardless of the other entries.
		if (ONLY.isEmpty() || ONLY.contains(form + "." + kind)) return true;
		boolean formNamed = ONLY.contains(form);
		boolean anyForm = FORMS.stream().anyMatch(f -> ONLY.contains(f.id()));
		boolean anyKind = ONLY.stream().anyMatch(KINDS::contains);
		// a bare form name with no kind selects every kind of that form
		if (formNamed && !anyKind) return true;
		// A listed kind applies to every form unless some form is listed, in which case it applies
		// only to the listed forms.
		return ONLY.contains(kind) && (!anyForm || formNamed);
	}

	/**
	 * Spawns an adjuchas NPC beside the player and records its targeting, AI and
	 * combat state at fixed ticks, then removes it.
	 */
	private static int npcFight(int start, FormSpec f) {
		// The block is 240 ticks long. Spawning happens 16 ticks in, after a reset at tick 2 has
		// moved the dummy out of the lane.
		int s = start + 16;
		String label = "npcfight";
		reset(s - 14, f, Double.NaN);
		at(s, mc -> server(mc, sp -> {
			// The player is healed first so later player_health readings start from the maximum.
			sp.setHealth(sp.getMaxHealth());
			ProceduralHollowEntity.CustomEntity npc = ProceduralHollowEntity.create(sp.level(), ProceduralHollowEntity.HollowTier.ADJUCHAS, ProceduralHollowEntity.HollowVariant.ADJUCHAS_DEFAULT);
			// Placed 8 blocks along +z, the direction the player faces after a reset.
			npc.setPos(sp.getX(), sp.getY(), sp.getZ() + 8.0);
			npc.addTag("hm_npcfight");
			// Persistence keeps the mob from despawning during the 230 ticks it is sampled.
			npc.setPersistenceRequired();
			sp.level().addFreshEntity(npc);
			rec(f.id(), label + ".spawned", npc.isAlive());
			rec(f.id(), label + ".health_before", sp.getHealth());
		}));
		// Five samples at fixed offsets after the spawn, each a full scan of the level's entities
		// for the tagged NPC.
		for (int t : new int[]{20, 60, 100, 160, 220}) {
			at(s + t, mc -> server(mc, sp -> {
				java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
				for (net.minecraft.world.entity.Entity e : sp.level().getAllEntities()) {
					if (e instanceof ProceduralHollowEntity.CustomEntity npc && npc.entityTags().contains("hm_npcfight")) {
						LivingEntity target = npc.getTarget();
						// Target is recorded as none, PLAYER for this player, or the short type
						// name of any other entity.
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
				// "gone" means no tagged NPC was found alive in the scan, for example after it
				// died.
				if (out.isEmpty()) out.put("npc", "gone");
				out.put("player_health", sp.getHealth());
				LivingEntity last = sp.getLastHurtByMob();
				out.put("player_last_hurt_by", last == null ? "none" : last.getType().toShortString());
				rec(f.id(), label + ".t" + t, out);
			}));
		}
		shot(s + 60, f.id() + "_npcfight_t60_side", "side");
		shot(s + 140, f.id() + "_npcfight_t140_wide", "wide");
		// Removes the NPC 10 ticks before the block ends.
		at(s + 230, mc -> command(mc, "kill @e[tag=hm_npcfight]"));
		return s + 240;
	}

	/**
	 * Builds the form on the player. At s it clears stray mobs, records the state, sets Level and
	 * unlocks the rank and stage. At s+4 it completes the tier's evolution and enables battle
	 * mode, and at s+24 it checks the resolved form. At s+26 it places the cameras, and at s+30 it
	 * resets to melee distance. Returns s+50.
	 */
	private static int setup(int start, FormSpec f) {
		int s = start;
		// command() and server() both queue tasks on the integrated server, so the steps scheduled
		// here for one tick reach the server in the order they are added.
		at(s, mc -> {
			current = f;
			Vec3 o = origin;
			// clear leftover mobs around the arena, keeping players, armor stands and the dummy
			if (o != null) command(mc, String.format(Locale.ROOT,
					"kill @e[type=!minecraft:player,type=!minecraft:armor_stand,tag=!%s,x=%.1f,y=%d,z=%.1f,dx=100,dy=40,dz=160]",
					DUMMY, o.x - 50, floorY - 2, o.z - 40));
		});
		// Level is set and synced before the unlock commands queued after it run on the server.
		at(s, mc -> server(mc, sp -> {
			rec(f.id(), "state_before_setup", characterState(sp));
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			vars.Level = f.level();
			vars.syncPlayerVariables(sp);
		}));
		at(s, mc -> command(mc, "unlockhollow Dev " + f.rank()));
		// Forms with a null stage, such as Menos, get only the rank unlock.
		if (f.stage() != null) at(s, mc -> command(mc, "unlockhollow setevolution " + f.stage() + " Dev"));
		at(s + 4, mc -> server(mc, sp -> {
			Map<String, Object> out = new LinkedHashMap<>();
			switch (f.tier()) {
				case BEAST -> {
					run(sp, "unlockhollow evolution beast complete Dev");
					// The form service is told that phases 2 and 3 are complete; the evolution
					// service is then asked whether it holds them, and both answers are reported.
					BeastHollowFormService.onEvolutionPhaseCompleted(sp, f.form().formType, 2);
					BeastHollowFormService.onEvolutionPhaseCompleted(sp, f.form().formType, 3);
					out.put("beast_phase_2", BeastEvolutionService.hasCompletedPhase(sp, f.form().formType, 2));
					out.put("beast_phase_3", BeastEvolutionService.hasCompletedPhase(sp, f.form().formType, 3));
				}
				// completeMenos returns a status string, which becomes the report entry.
				case MENOS -> out.put("menos", completeMenos(sp));
				case ADJUCHAS -> {
					run(sp, "unlockhollow evolution adjuchas complete Dev");
					out.put("adjuchas_supported", net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService.isSupportedAdjuchas(sp));
				}
				default -> { }
			}
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			// Level is written again after the evolution commands so the synced value is the
			// spec's level.
			vars.Level = f.level();
			// battle mode goes through the real toggle first and is only forced if that did not set it
			if (!vars.BattleMode) WeaponDrawService.toggleBattleMode(sp);
			// Records the value after the real toggle, so the report shows whether forcing was
			// needed.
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
			// Compares the form resolved on the server with the spec; the client's view is
			// recorded separately two ticks later.
			state.put("form_ok", resolved == f.form());
			rec(f.id(), "state_after_setup", state);
			if (resolved != f.form()) {
				// The mismatch is also logged so it shows up without opening the report.
				BleachcraftMod.LOGGER.warn("Hollow moves audit: {} resolved to {}", f.id(), resolved);
			}
		}));
		at(s + 26, mc -> {
			placeCameras(mc, f);
			// Lists the clip names of the client animation sampler for this form, or "no sampler"
			// when none exists.
			NumericPoseSampler sampler = HollowFormAnimator.sampler(f.form());
			rec(f.id(), "client_clips", sampler == null ? "no sampler" : sampler.clipNames());
			rec(f.id(), "client_form", String.valueOf(HollowForms.resolve(mc.player)));
		});
		// Leaves the player and dummy at melee distance so the next block starts from the standard
		// position.
		reset(s + 30, f, m1Distance(f));
		return s + 50;
	}

	/**
	 * Standing combos press three steps, starting at m. Walking combos press two steps starting at
	 * m+10, with the dummy moved aside and the forward key held from m-2 to m+60. Step timings
	 * come from the server at m-10, so presses are scheduled only once those are known.
	 */
	private static int combo(int start, FormSpec f, String label, String camera, boolean walking) {
		int m = start + 16;
		int steps = walking ? 2 : 3;
		// The 10-tick delay lets the walk get going before the first walking press.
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
				// The index wraps, so a two-step combo with three presses uses its first step
				// again.
				HollowForm.Step step = combo.get(i % combo.size());
				int t = step.ticks();
				if (beast) t = BeastEvolutionService.reduceMeleeTiming(sp, t);
				// Each step lasts at least 4 ticks and hits at least 1 tick in. For example, 12
				// ticks with a hit fraction of 0.5 gives a hit at tick 6; 2 ticks becomes 4 with a
				// hit at tick 2.
				tk[i] = Math.max(4, t);
				hit[i] = Math.max(1, Math.round(tk[i] * step.hit()));
				Map<String, Object> p = new LinkedHashMap<>();
				p.put("clip", step.clip());
				p.put("ticks", tk[i]);
				p.put("hit_tick", hit[i]);
				plan.add(p);
			}
			rec(f.id(), label + ".steps", plan);
			// The callback runs on the server thread, and EVENTS is only touched on the client
			// thread, so scheduling is handed back through mc.execute. The 10-tick lead keeps the
			// first press in the future.
			mc.execute(() -> scheduleCombo(f, label, camera, first, tk, hit));
		}));
		// The block length uses the spec's unreduced step ticks. Example: standing steps of 10, 10
		// and 14 give max(40, 0 + 34 + 30) = 64 ticks; walking steps of 10 and 10 give max(70, 10
		// + 20 + 30) = 70.
		int nominal = 0;
		for (int i = 0; i < steps; i++) nominal += f.form().combo.get(i % f.form().combo.size()).ticks();
		int length = Math.max(walking ? 70 : 40, (first - m) + nominal + 30);
		// Dummy state is recorded six ticks before the block ends, after the last hit has had time
		// to land.
		at(m + length - 6, mc -> server(mc, sp -> rec(f.id(), label + ".dummy", dummyState(sp))));
		return m + length;
	}

	/**
	 * Schedules one attack press per combo step and a tell/hit/after shot around
	 * each step's hit tick, recording the resulting timeline.
	 */
	private static void scheduleCombo(FormSpec f, String label, String camera, int first, int[] tk, int[] hit) {
		// Step starts add up the effective durations. With first=116 and tk={12,12,16}, the starts
		// are 116, 128 and 140. The presses are 116, 126 and 138. With hit={6,6,8}, the hit ticks
		// are 122, 134 and 148.
		int[] starts = new int[tk.length];
		starts[0] = first;
		for (int i = 1; i < tk.length; i++) starts[i] = starts[i - 1] + tk[i - 1];
		List<Map<String, Object>> timeline = new ArrayList<>();
		for (int i = 0; i < tk.length; i++) {
			// later steps are pressed two ticks before the previous step ends
			int press = i == 0 ? starts[0] : starts[i] - 2;
			int index = i;
			// The press goes through HollowFormCombat on the server, and the server's game time is
			// recorded so it can be compared with the planned tick.
			at(press, mc -> server(mc, sp -> {
				HollowFormCombat.requestAttack(sp);
				rec(f.id(), label + ".press_" + index + "_server_time", sp.level().getGameTime());
			}));
			int hitAt = starts[i] + hit[i];
			String base = String.format(Locale.ROOT, "%s_%s_step%d", f.id(), label, i);
			// Three shots per step, two ticks before, at and three ticks after the hit. Each shot
			// also switches the view two ticks earlier.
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

    /**
     * Abilities are cast one after another from the returned cursor; the Fishbone roar probes run
     * first and only for that form.
     */
    private static int abilities(int start, FormSpec f) {
        int a = start;
        if (f.form() == HollowForm.FISHBONE) {
            // The roar is probed three ways: as found on the hotbar, called directly, and with a
            // temporary drawn weapon injected.
            a = roarAsFound(a, f);
            a = roarDirect(a, f);
            a = roarGhostWeapon(a, f);
        }
        // Hands are emptied before any cast, and the state before and after is recorded.
        a = emptyHands(a, f);
        for (String id : f.abilities()) a = cast(a, f, id);
        return a;
    }

    private static int cast(int start, FormSpec f, String id) {
        // Cast timeline around c. At c-14 the player and dummy are reset to ability distance. At
        // c-8 the gates are cleared, reiryoku is filled and a slot is assigned. At c-2 the gates
        // are diagnosed, and at c the client sends the hotbar packet. At c+5 the outcome is read,
        // and at c+16 the chat lines from c-2 to c+16 are collected.
        int c = start + 16;
        String label = "ability." + id;
        String key = f.id() + ":" + id;
        reset(c - 14, f, abilityDistance(f));
        at(c - 8, mc -> server(mc, sp -> {
            clearGates(sp);
            fillRei(sp);
            Map<String, Object> slotInfo = assignSlot(sp, id, f.abilities());
            // The chosen slot goes into SLOTS under this form and ability, so the client-side
            // sendSlot two steps later uses the same slot.
            SLOTS.put(key, (Integer) slotInfo.get("slot"));
            rec(f.id(), label + ".slot", slotInfo);
        }));
        at(c - 2, mc -> server(mc, sp ->
                rec(f.id(), label + ".before", diagnose(sp, f, id, SLOTS.getOrDefault(key, 1)))));
        at(c, mc -> sendSlot(mc, f, label, key));
        at(c + 5, mc -> server(mc, sp ->
                rec(f.id(), label + ".after", outcome(sp, f, id, SLOTS.getOrDefault(key, 1)))));
        // Chat capture runs on the client thread; the window covers the diagnosis through the end
        // of the fast effects.
        at(c + 16, mc -> rec(f.id(), label + ".messages", messages(c - 2, c + 16)));

        String base = f.id() + "_" + id;
        // Side shots at 4 and 10 ticks, wide at 18 and front at 30 after the send.
        shot(c + 4, base + "_t04_side", "side");
        shot(c + 10, base + "_t10_side", "side");
        shot(c + 18, base + "_t18_wide", "wide");
        shot(c + 30, base + "_t30_front", "front");

        // Menos casts get a longer window than the other tiers.
        int length = f.tier() == Tier.MENOS ? 100 : 70;
        // A Menos cero gets two later shots, inside the longer Menos window.
        if (f.tier() == Tier.MENOS && "cero".equals(id)) {
            shot(c + 42, base + "_t42_wide", "wide");
            shot(c + 54, base + "_t54_side", "side");
        }
        if ("menos_hollow_horde".equals(id)) {
            // A tagged foe is spawned so the summons have something other than the caster to target.
            at(c - 3, mc -> server(mc, sp -> {
                // The foe is 14 blocks to the side and 22 ahead, away from the dummy lane.
                HollowDemiMindlessEntity foe = new HollowDemiMindlessEntity(
                        BleachEntities.HOLLOW_DEMI_MINDLESS.get(), sp.level());
                foe.setPos(sp.getX() + 14.0, sp.getY(), sp.getZ() + 22.0);
                foe.addTag("hm_horde_foe");
                foe.setPersistenceRequired();
                sp.level().addFreshEntity(foe);
                // The caster is healed before the cast, so the later caster_health samples show
                // only damage taken during the horde.
                sp.setHealth(sp.getMaxHealth());
                rec(f.id(), label + ".caster_health_before", sp.getHealth());
            }));
            // Summon loyalty is sampled at more than one moment.
            for (int t : new int[]{40, 90}) {
                final int sampleAt = t;
                at(c + t, mc -> server(mc, sp -> {
                    java.util.List<String> aimed = new java.util.ArrayList<>();
                    for (Entity e : sp.level().getAllEntities()) {
                        // Summons are found by the persistent string bc_menos_horde_owner equal to
                        // the caster's UUID; the empty default means untagged mobs never match.
                        if (e instanceof Mob m && sp.getUUID().toString().equals(
                                m.getPersistentData().getStringOr("bc_menos_horde_owner", ""))) {
                            LivingEntity goal = m.getTarget();
                            // Each target is CASTER, none, or the registry path marked "(foe)" for
                            // the tagged foe.
                            aimed.add(goal == null ? "none" : goal == sp ? "CASTER"
                                    : BuiltInRegistries.ENTITY_TYPE.getKey(goal.getType()).getPath()
                                    + (goal.entityTags().contains("hm_horde_foe") ? "(foe)" : ""));
                        }
                    }
                    rec(f.id(), label + ".summon_targets_t" + sampleAt, aimed);
                    rec(f.id(), label + ".caster_health_t" + sampleAt, sp.getHealth());
                    DamageSource last = sp.getLastDamageSource();
                    LivingEntity hitBy = sp.getLastHurtByMob();
                    // The last damage line gives the message id and the source entity's type,
                    // marked foe or summon, plus the last mob that hurt the caster.
                    rec(f.id(), label + ".caster_last_hurt_t" + sampleAt,
                            (last == null ? "none" : last.getMsgId() + " from "
                                    + (last.getEntity() == null ? "-"
                                        : last.getEntity().getType().toShortString() + (last.getEntity().entityTags().contains("hm_horde_foe") ? "(foe)" : "")
                                                + (last.getEntity().getPersistentData().contains("bc_menos_horde_owner") ? "(summon)" : "")))
                                    + (hitBy == null ? "" : " last mob " + hitBy.getType().toShortString()));
                    // The verdict is FAIL when no summons were found, FAIL when any summon targets
                    // the caster, and PASS otherwise.
                    rec(f.id(), label + ".loyal_t" + sampleAt,
                            aimed.isEmpty() ? "FAIL no summons" : aimed.contains("CASTER") ? "FAIL" : "PASS");
                }));
            }
            // The foe is removed at c+96, inside the 100-tick Menos window.
            at(c + 96, mc -> command(mc, "kill @e[tag=hm_horde_foe]"));
        }
        // Position and yaw are sampled one tick after each offset: c+1, c+21, c+41 and c+61.
        for (int t : new int[]{0, 20, 40, 60}) {
            final int sampleAt = t;
            at(c + sampleAt + 1, mc -> server(mc, sp ->
                    rec(f.id(), label + ".pos_t" + sampleAt,
                            String.format(Locale.ROOT, "%.2f %.2f %.2f yaw %.1f", sp.getX(), sp.getY(),
                                    sp.getZ(), sp.getYRot()))));
        }
        // Final dummy state, eight ticks before the block ends.
        at(c + length - 8, mc -> server(mc, sp ->
                rec(f.id(), label + ".dummy", dummyState(sp))));
        return c + length;
    }

    /** Casts the roar from whatever slot it already occupies, without assigning one. */
    private static int roarAsFound(int start, FormSpec f) {
        // Same cast timeline as cast(), but the slot is taken from the hotbar as it stands rather
        // than assigned, and gates and reiryoku are not reset.
        int a = start + 16;
        String label = "roar_probe.as_found";
        String key = f.id() + ":as_found";
        reset(a - 14, f, abilityDistance(f));
        at(a - 8, mc -> server(mc, sp -> {
            // findSlot returns -1 when the roar is absent, so only a positive result counts as on
            // the hotbar.
            int slot = findSlot(BleachcraftModVariables.get(sp), "fishbone_roar");
            rec(f.id(), label + ".on_hotbar", slot > 0);
            SLOTS.put(key, slot > 0 ? slot : 1);   // fall back to slot 1 when the roar is not on the hotbar
        }));
        at(a - 2, mc -> server(mc, sp -> {
            rec(f.id(), label + ".before", diagnose(sp, f, "fishbone_roar", SLOTS.getOrDefault(key, 1)));
            // The first failing roar check, as predicted from the same state, is recorded next to
            // the diagnosis for comparison.
            rec(f.id(), label + ".predicted_exit", predictRoar(sp));
        }));
        at(a, mc -> sendSlot(mc, f, label, key));
        at(a + 5, mc -> server(mc, sp -> rec(f.id(), label + ".after",
                outcome(sp, f, "fishbone_roar", SLOTS.getOrDefault(key, 1)))));
        at(a + 16, mc -> rec(f.id(), label + ".messages", messages(a - 2, a + 16)));
        shot(a + 4, f.id() + "_roar_as_found_t04_side", "side");
        shot(a + 12, f.id() + "_roar_as_found_t12_side", "side");
        shot(a + 22, f.id() + "_roar_as_found_t22_front", "front");
        return a + 40;
    }

    /** Calls the roar ability directly on the server, bypassing the hotbar. */
    private static int roarDirect(int start, FormSpec f) {
        // No slot is involved, so diagnose gets -1 and skips every slot-specific field.
        int a = start + 16;
        String label = "roar_probe.direct";
        reset(a - 14, f, abilityDistance(f));
        at(a - 6, mc -> server(mc, sp -> {
            clearGates(sp);
            fillRei(sp);
        }));
        at(a, mc -> server(mc, sp -> {
            rec(f.id(), label + ".before", diagnose(sp, f, "fishbone_roar", -1));
            rec(f.id(), label + ".predicted_exit", predictRoar(sp));
            double rei = BleachcraftModVariables.get(sp).CurrentReiryoku;
            // tryUse runs on the server thread in the same task, so the reiryoku readings just
            // before and after bracket exactly this call.
            boolean result = FishboneRoarAbility.tryUse(sp);
            rec(f.id(), label + ".try_use", result);
            rec(f.id(), label + ".rei_before", rei);
            rec(f.id(), label + ".rei_after", BleachcraftModVariables.get(sp).CurrentReiryoku);
        }));
        at(a + 14, mc -> rec(f.id(), label + ".messages", messages(a - 1, a + 14)));
        shot(a + 4, f.id() + "_roar_direct_t04_side", "side");
        shot(a + 12, f.id() + "_roar_direct_t12_front", "front");
        return a + 40;
    }

    /** Casts the roar while a temporary iron sword is marked as drawn, then clears it again. */
    private static int roarGhostWeapon(int start, FormSpec f) {
        // Same timeline as cast(), with a drawn-weapon state injected at a-8 and cleared right
        // after the outcome at a+5.
        int a = start + 16;
        String label = "roar_probe.ghost_weapon";
        String key = f.id() + ":ghost";
        reset(a - 14, f, abilityDistance(f));
        at(a - 8, mc -> server(mc, sp -> {
            clearGates(sp);
            fillRei(sp);
            Map<String, Object> slotInfo = assignSlot(sp, "fishbone_roar", f.abilities());
            SLOTS.put(key, (Integer) slotInfo.get("slot"));
            ghostInjected = false;
            // Injection happens only when no weapon is already drawn, so an existing drawn state
            // is neither replaced nor sheathed afterwards.
            if (!WeaponDrawStateManager.isDrawn(sp.getUUID())) {
                WeaponDrawStateManager.setDrawn(sp.getUUID(), new ItemStack(Items.IRON_SWORD),
                        sp.getInventory().getSelectedSlot());
                ghostInjected = true;
            }
            rec(f.id(), label + ".injected", ghostInjected);
        }));
        at(a - 2, mc -> server(mc, sp -> {
            rec(f.id(), label + ".before", diagnose(sp, f, "fishbone_roar", SLOTS.getOrDefault(key, 1)));
            rec(f.id(), label + ".predicted_exit", predictRoar(sp));
        }));
        at(a, mc -> sendSlot(mc, f, label, key));
        at(a + 5, mc -> server(mc, sp -> {
            rec(f.id(), label + ".after", outcome(sp, f, "fishbone_roar", SLOTS.getOrDefault(key, 1)));
            // Only a weapon injected in this block is sheathed.
            if (ghostInjected) {
                WeaponDrawStateManager.setSheathed(sp.getUUID());
                ghostInjected = false;
            }
            rec(f.id(), label + ".main_hand_after_clear", String.valueOf(sp.getMainHandItem()));
        }));
        at(a + 16, mc -> rec(f.id(), label + ".messages", messages(a - 2, a + 16)));
        shot(a + 4, f.id() + "_roar_ghost_weapon_t04_side", "side");
        // This probe ends 10 ticks sooner than the other two roar probes.
        return a + 30;
    }

    /** Sheathes any drawn weapon and moves the off-hand item into the inventory. */
    private static int emptyHands(int start, FormSpec f) {
        // The first check runs 4 ticks in; the result is read 30 ticks later, when a sheathe
        // transition could still be active.
        int e = start + 4;
        at(e, mc -> server(mc, sp -> {
            Map<String, Object> out = new LinkedHashMap<>();
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
            out.put("main_hand", String.valueOf(sp.getMainHandItem()));
            out.put("off_hand", String.valueOf(sp.getOffhandItem()));
            out.put("weapon_sheathed", vars.WeaponSheathed);
            out.put("drawn", WeaponDrawStateManager.isDrawn(sp.getUUID()));
            // An unsheathed weapon goes through the normal weapon toggle. If the variables say
            // sheathed but the draw manager still reports a drawn weapon, that state is cleared
            // directly.
            if (!vars.WeaponSheathed) {
                WeaponDrawService.toggleWeapon(sp);
                out.put("action", "sheathed through the weapon key");
            } else if (WeaponDrawStateManager.isDrawn(sp.getUUID())) {
                WeaponDrawStateManager.setSheathed(sp.getUUID());
                out.put("action", "cleared a drawn weapon left in WeaponDrawStateManager");
            }
            ItemStack off = sp.getOffhandItem();
            if (!off.isEmpty()) {
                // The copy is what gets added to the inventory after the off-hand slot is emptied;
                // the report records whether the add succeeded.
                ItemStack moved = off.copy();
                sp.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                out.put("off_hand_to_inventory", sp.getInventory().add(moved));
            }
            rec(f.id(), "empty_hands.before", out);
        }));
        at(e + 30, mc -> server(mc, sp -> {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("main_hand", String.valueOf(sp.getMainHandItem()));
            out.put("off_hand", String.valueOf(sp.getOffhandItem()));
            out.put("sheathe_transition", WeaponSheatheTransitionService.isActive(sp));
            rec(f.id(), "empty_hands.after", out);
        }));
        return e + 34;
    }

    /** Raises the guard, takes a blocked hit, then a parry hit after re-raising. */
    private static int guard(int start, FormSpec f) {
        // Guard timeline. Raise at g, blocked hit at g+20, drop at g+34, raise again at g+44 and a
        // second hit at g+46. That second hit is labelled parry, and guardHit records whether a
        // parry window was open when it landed.
        int g = start + 16;
        reset(g - 14, f, m1Distance(f));
        view(g - 6, "side");
        // startGuard's return value is reported for each raise.
        at(g, mc -> server(mc, sp -> rec(f.id(), "guard.start", WeaponGuardService.startGuard(sp))));
        shot(g + 3, f.id() + "_guard_raise", "side");
        shot(g + 12, f.id() + "_guard_hold", "side");
        shot(g + 14, f.id() + "_guard_hold_front", "front");
        at(g + 20, mc -> server(mc, sp -> guardHit(sp, f, "guard.block")));
        shot(g + 22, f.id() + "_guard_block_hit", "side");
        // Dropping the guard for ten ticks before raising it again separates the block and parry
        // cases.
        at(g + 34, mc -> server(mc, sp -> WeaponGuardService.stopGuard(sp)));
        at(g + 44, mc -> server(mc, sp -> rec(f.id(), "guard.restart", WeaponGuardService.startGuard(sp))));
        at(g + 46, mc -> server(mc, sp -> guardHit(sp, f, "guard.parry")));
        shot(g + 48, f.id() + "_guard_parry", "side");
        shot(g + 53, f.id() + "_guard_parry_follow", "side");
        at(g + 64, mc -> server(mc, sp -> WeaponGuardService.stopGuard(sp)));
        return g + 76;
    }

    /**
     * Yaw that holdTurn pins the head to. NaN means no hold, and tick() skips aim() while a value
     * is set.
     */
    private static volatile double turnOffset = Double.NaN;

    /**
     * For each listed form: holds the head at fixed yaw offsets and records the head bone, then sweeps
     * the yaw and records body/head rotation per tick, then sprints.
     */
    private static int turn(int start) {
        // For each listed form there are three 14-tick head holds (0, 45 and -45 degrees), then a
        // 40-tick yaw sweep with a row per tick, then a 40-tick sprint on the follow camera; each
        // form ends 92 ticks after the sweep starts.
        int t = start;
        for (String id : new String[]{"fishbone", "beast_mindless", "beast_cyclops", "adjuchas_default",
                "adjuchas_horned"}) {
            FormSpec f = FORMS.stream().filter(x -> x.id().equals(id)).findFirst().orElseThrow();
            t = setup(t, f);
            reset(t, f, Double.NaN);
            for (double off : new double[]{0.0, 45.0, -45.0}) {
                int s = t;
                // holdTurn applies this offset on every pre-tick until it is set back to NaN.
                at(s, mc -> turnOffset = off);
                view(s + 1, "front");
                shot(s + 10, "turn_" + id + "_" + (int) off, "front");
                at(s + 11, mc -> {
                    HollowForm form = HollowForms.resolve(mc.player);
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("offset", off);
                    // Head-minus-body yaw is wrapped into -180..180, so a 45 degree hold should
                    // read about 45 when the body stays at 0.
                    out.put("head_minus_body", r4(Mth.wrapDegrees(mc.player.yHeadRot - mc.player.yBodyRot)));
                    if (form != null) {
                        String head = HollowFormView.of(form).headBone();
                        // Samples the client pose at partial tick 1.0 and reads the rotation of
                        // the form's head bone, if the pose contains it.
                        NumericPoseSampler.Pose pose = HollowFormAnimator.pose(mc.player, form, 1.0F);
                        NumericPoseSampler.BonePose bone = pose == null ? null
                                : pose.bones().get(head);
                        out.put("head_bone", head);
                        out.put("head_bone_in_pose", bone != null);
                        if (bone != null) {
                            out.put("head_bone_rot_deg",
                                    new double[]{r4(Math.toDegrees(bone.rotation().x)),
                                            r4(Math.toDegrees(bone.rotation().y)), r4(Math.toDegrees(bone.rotation().z))});
                        }
                    }
                    rec("turn", id + "_" + (int) off, out);
                });
                // Each offset hold lasts 14 ticks, and its record is taken one tick after its
                // shot.
                t = s + 14;
            }
            at(t, mc -> turnOffset = Double.NaN);
            int w = t + 4;
            reset(w - 2, f, Double.NaN);
            view(w, "wide");
            // holdSweep reads sweepStart from this tick on and eases the yaw over the next 10
            // ticks; it stops when the value is set back to -1 at w+40.
            at(w, mc -> sweepStart = ticks);
            for (int k = 0; k < 40; k++) {
                int kk = k;
                at(w + k, mc -> {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("head", r4(mc.player.yHeadRot));
                    row.put("entity_body", r4(mc.player.yBodyRot));
                    row.put("drawn_body", r4(HollowFormAnimator.bodyYaw(mc.player, Float.NaN)));
                    // Zero-padded keys (00 to 39) keep the rows readable in tick order.
                    rec("sweep_" + id, String.format(Locale.ROOT, "%02d", kk), row);
                });
            }
            shot(w + 5, "sweep_" + id + "_a", "wide");
            shot(w + 10, "sweep_" + id + "_b", "wide");
            shot(w + 20, "sweep_" + id + "_c", "wide");
            at(w + 40, mc -> sweepStart = -1);
            reset(w + 42, f, Double.NaN);
            view(w + 44, "follow");
            // Sprint is held from w+46 to w+86 with the follow camera.
            walkKeys(w + 46, w + 86, true);
            shot(w + 70, "sprint_" + id + "_a", "follow");
            shot(w + 72, "sprint_" + id + "_b", "follow");
            shot(w + 74, "sprint_" + id + "_c", "follow");
            t = w + 92;
        }
        return t + 4;
    }

    /**
     * Client tick at which the current sweep began, or -1 when no sweep is running.
     */
    private static volatile int sweepStart = -1;

    /**
     * Report suffix for the feel capture that is recording; feelFrame records nothing while it is
     * null.
     */
    private static volatile String feelLabel;

    /** While a sweep runs, eases the player's yaw from 0 to 90 degrees over 10 ticks (smoothstep). */
    @SubscribeEvent
    public static void holdSweep(ClientTickEvent.Pre event) {
        // Runs on the pre-tick, before tick() runs the scheduled work. Worked values: 2 ticks in,
        // u=0.2 and e=0.104, so the yaw is 9.4 degrees; 5 ticks in, u=0.5 gives 45 degrees; from
        // 10 ticks on, the yaw stays at 90.
        int start = sweepStart;
        Minecraft mc = Minecraft.getInstance();
        if (!OUTPUT.isEmpty() && start >= 0 && mc.player != null) {
            double u = Math.min(1.0, (ticks - start) / 10.0);
            double e = u * u * (3.0 - 2.0 * u);
            float yaw = (float) (90.0 * e);
            // The previous yaw is set to the current one before the change, so the rendered frame
            // interpolates from last tick's yaw to the new value.
            mc.player.yRotO = mc.player.getYRot();
            mc.player.setYRot(yaw);
            mc.player.setYHeadRot(yaw);
        }
    }

    /** While a turn offset is set, pins the head to that yaw with the body facing 0 and level pitch. */
    @SubscribeEvent
    public static void holdTurn(ClientTickEvent.Pre event) {
        // Both the current and previous yaw, head, body and pitch values are set, so interpolation
        // between ticks shows no movement.
        double off = turnOffset;
        Minecraft mc = Minecraft.getInstance();
        if (!OUTPUT.isEmpty() && !Double.isNaN(off) && mc.player != null) {
            float yaw = (float) off;
            mc.player.setYRot(yaw);
            mc.player.yRotO = yaw;
            mc.player.setYHeadRot(yaw);
            mc.player.yHeadRotO = yaw;
            mc.player.setYBodyRot(0.0F);
            mc.player.yBodyRotO = 0.0F;
            mc.player.setXRot(0.0F);
            mc.player.xRotO = 0.0F;
        }
    }

    /**
     * Frames for the running feel capture; every access holds this list's monitor.
     */
    private static final List<Map<String, Object>> FEEL_FRAMES = new ArrayList<>();

    /**
     * When set, camera() puts the view on the player in this perspective instead of on an armor
     * stand.
     */
    private static CameraType feelCamera;

	/**
	 * Graba la camara fotograma a fotograma mientras cada sujeto de
	 * bleachcraft.hollowFeelSubjects camina y luego corre, en primera y en
	 * tercera persona.
	 */
	private static int feel(int start) {
		// Builds the stone ramp, then captures each subject in two passes of 130 ticks each.
		// Subjects that match a form are staged with setup(); any other name, including the
		// default "human", resets the player to a plain human in 30 ticks.
		int t = start;
		// Rampa de piedra por escalones delante del origen, un fill por altura.
		at(t, mc -> {
			Vec3 o = origin;
			if (o == null) return;
			// Step k is a 9-wide stone layer at height o.y+k running from z-13-3k to z-40, so k=0
			// starts 13 blocks ahead and k=3 starts 22 blocks ahead, 3 blocks up.
			for (int k = 0; k < 4; k++) {
				command(mc, String.format(Locale.ROOT,
						"fill %d %d %d %d %d %d minecraft:stone",
						(int) Math.floor(o.x) - 4, (int) Math.floor(o.y) + k,
						(int) Math.floor(o.z) - 13 - 3 * k,
						(int) Math.floor(o.x) + 4, (int) Math.floor(o.y) + k,
						(int) Math.floor(o.z) - 40));
			}
		});
		t += 10;
		// Subjects come from a system property, with a built-in default list.
		String[] subjects = System.getProperty(
				"bleachcraft.hollowFeelSubjects",
				"human,fishbone,beast_mindless,adjuchas_default,menos").split(",");
		for (String subject : subjects) {
			FormSpec f = FORMS.stream()
					.filter(x -> x.id().equals(subject)).findFirst().orElse(null);
			if (f == null) {
				// Sujeto sin forma: jugador humano de base.
				at(t, mc -> server(mc, sp -> {
					BleachcraftModVariables.PlayerVariables vars =
							BleachcraftModVariables.get(sp);
					vars.Race = "Human";
					vars.Rank = "";
					vars.syncPlayerVariables(sp);
				}));
				t += 30;
			} else
				t = setup(t, f);
			// Each subject is captured twice, first person and then third person from behind.
			for (String cam : new String[]{"fp", "tp"}) {
				String label = subject + "_" + cam;
				int s = t;
				at(s, mc -> {
					Vec3 o = origin;
					if (o == null) return;
					// The dummy is moved 40 blocks to the side so it stays out of the walk path.
					command(mc, String.format(Locale.ROOT,
							"tp @e[tag=%s] %.2f %.2f %.2f", "hm_dummy",
							o.x + 40, o.y, o.z));
					// Yaw 180 faces -z, toward the ramp, with a slight downward pitch.
					command(mc, String.format(Locale.ROOT,
							"tp Dev %.2f %.2f %.2f 180 8", o.x, o.y, o.z));
					feelCamera = cam.equals("fp")
							? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK;
				});
				// Frames are cleared and recording starts 10 ticks after the teleport, so the
				// teleport frames are left out.
				at(s + 10, mc -> {
					synchronized (FEEL_FRAMES) {
						FEEL_FRAMES.clear();
					}
					feelLabel = label;
				});
				// Walking runs from s+12 to s+102. walkKeys resets the sprint flag at s+12, and
				// the flag is set again at s+52 for the second half.
				walkKeys(s + 12, s + 102, false);
				// A mitad del paseo se pasa a correr.
				at(s + 52, mc -> walkSprint = true);
				// At s+124 recording stops and a copy of the frames is stored under
				// feel_<subject>_<fp|tp>.
				at(s + 124, mc -> {
					feelLabel = null;
					synchronized (FEEL_FRAMES) {
						REPORT.put("feel_" + label, new ArrayList<>(FEEL_FRAMES));
						FEEL_FRAMES.clear();
					}
					walkSprint = false;
				});
				t = s + 130;
			}
			// Once both passes are done, views go back to the armor-stand cameras.
			at(t, mc -> feelCamera = null);
		}
		return t + 10;
	}

	/** Un fotograma de camara por cada calculo de angulos mientras feelLabel esta activo. */
	@SubscribeEvent
	public static void feelFrame(ViewportEvent.ComputeCameraAngles event) {
		// Fires on each computed camera angle rather than once per tick, so several frames can
		// share a tick value. The partial tick is kept to 3 decimals.
		String label = feelLabel;
		if (OUTPUT.isEmpty() || label == null) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) return;
		float pt = (float) event.getPartialTick();
		Vec3 cam = event.getCamera().position();
		Vec3 feet = mc.player.getPosition(pt);
		Map<String, Object> f = new LinkedHashMap<>();
		f.put("tick", ticks);
		f.put("pt", Math.round(pt * 1000.0F) / 1000.0);
		f.put("cam", new double[]{r4(cam.x), r4(cam.y), r4(cam.z)});
		f.put("feet", new double[]{r4(feet.x), r4(feet.y), r4(feet.z)});
		f.put("eye", r4(mc.player.getEyeHeight()));
		f.put("yaw", r4(event.getYaw()));
		f.put("pitch", r4(event.getPitch()));
		f.put("ground", mc.player.onGround());
		// Horizontal distance moved since the previous tick's position.
		f.put("speed", r4(Math.hypot(mc.player.getX() - mc.player.xo,
				mc.player.getZ() - mc.player.zo)));
		f.put("sprint", mc.player.isSprinting());
		f.put("scale", r4(mc.player.getScale()));
		synchronized (FEEL_FRAMES) {
			FEEL_FRAMES.add(f);
		}
	}

	/**
	 * Rounds to 4 decimals, half up: 12.345678 becomes 12.3457 and -0.00004 becomes -0.0.
	 */
	private static double r4(double v) {
		return Math.round(v * 10000.0) / 10000.0;
	}

	/**
	 * Staged as fishbone. Each type then gets an 80-tick block: spawn at s, per-tick client
	 * records from s+30 to s+69, three shots and removal at s+72.
	 */
	private static int pairs(int start) {
		FormSpec fishbone = FORMS.get(0);
		int t = setup(start, fishbone);
		// Supervivencia con resistencia y regeneracion altas durante las capturas.
		at(t, mc -> server(mc, sp -> {
			// Survival with Resistance V and Regeneration V for 12000 ticks, so the player can be
			// hurt but not killed by the spawned pairs.
			sp.setGameMode(GameType.SURVIVAL);
			sp.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 12000, 4, false, false));
			sp.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 12000, 4, false, false));
		}));
		t += 4;
		for (String type : PAIR_TYPES) {
			int s = t;
			boolean tracked = TRACKED.contains(type);
			at(s, mc -> {
				Vec3 o = origin;
				if (o == null) return;
				// Resets the player to the origin; tracked types immediately move the player and
				// dummy further off.
				command(mc, "tp Dev " + fmt(o.x) + " " + fmt(o.y) + " " + fmt(o.z) + " 180 0");
				if (tracked) {
					// Jugador y dummy apartados; dos ejemplares sin IA, uno de
					// ellos andando, y una camara fija mirandolos.
					command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 180 0",
							o.x + 40, o.y, o.z));
					command(mc, String.format(Locale.ROOT,
							"tp @e[tag=%s] %.2f %.2f %.2f", "hm_dummy", o.x + 44, o.y, o.z));
					// Two copies with AI disabled, 3.5 blocks either side of the lane; only the
					// one tagged hm_walk is moved later.
					command(mc, String.format(Locale.ROOT,
							"summon bleachcraft:%s %.2f %.2f %.2f {Tags:[\"hm_pair\",\"hm_walk\"],NoAI:1b,Rotation:[0f,0f]}",
							type, o.x - 3.5, o.y, o.z - 12));
					command(mc, String.format(Locale.ROOT,
							"summon bleachcraft:%s %.2f %.2f %.2f {Tags:[\"hm_pair\"],NoAI:1b,Rotation:[0f,0f]}",
							type, o.x + 3.5, o.y, o.z - 9));
					// The fixed camera stand is rebuilt for each tracked type, 6 blocks behind the
					// origin and 3.5 up, aimed at the pair.
					command(mc, "kill @e[name=hm_pcam]");
					command(mc, String.format(Locale.ROOT,
							"summon minecraft:armor_stand %.2f %.2f %.2f {CustomName:\"hm_pcam\",Invisible:1b,NoGravity:1b,Marker:1b}",
							o.x, o.y + 3.5, o.z + 6));
					command(mc, String.format(Locale.ROOT,
							"tp @e[name=hm_pcam,limit=1] %.2f %.2f %.2f facing %.2f %.2f %.2f",
							o.x, o.y + 3.5, o.z + 6, o.x, o.y + 1.4, o.z - 9));
				} else {
					// Dos ejemplares con IA, uno a cada lado.
					for (int k = 0; k < 2; k++) command(mc, String.format(Locale.ROOT,
							"summon bleachcraft:%s %.2f %.2f %.2f {Tags:[\"hm_pair\"]}",
							type, o.x + (k == 0 ? -3 : 3), o.y, o.z - 14));
				}
			});
			// Mantiene la orientacion y hace avanzar al ejemplar hm_walk.
			if (tracked)
				for (int k = 0; k < 70; k++) {
					// For 70 ticks from s+10 the server forces every pair mob to yaw 0 and pushes
					// the walker 0.10 blocks along +z per tick, 7 blocks in all.
					at(s + 10 + k, mc -> server(mc, sp -> {
						for (net.minecraft.world.entity.Mob e : sp.level().getEntitiesOfClass(
								net.minecraft.world.entity.Mob.class,
								sp.getBoundingBox().inflate(80),
								m -> m.entityTags().contains("hm_pair"))) {
							e.setYRot(0);
							e.setYHeadRot(0);
							e.setYBodyRot(0);
							if (e.entityTags().contains("hm_walk"))
								e.setPos(e.getX(), e.getY(), e.getZ() + 0.10);
						}
					}));
				}
			// view names resolve to stands named "hm_" plus the name, so "pcam" selects the stand
			// summoned above.
			view(s + 2, tracked ? "pcam" : "wide");
			for (int k = 0; k < 40; k++) {
				int kk = k;
				at(s + 30 + k, mc -> recordPair(mc, type, kk));
			}
			String cam = tracked ? "pcam" : "wide";
			shot(s + 40, "pair_" + type + "_a", cam);
			shot(s + 44, "pair_" + type + "_b", cam);
			shot(s + 48, "pair_" + type + "_c", cam);
			// Removal at s+72 comes after the 40 record ticks and the last shot.
			at(s + 72, mc -> command(mc, "kill @e[tag=hm_pair]"));
			t = s + 80;
		}
		return t;
	}

	/**
	 * Two decimals with the root locale, so command coordinates always use a dot as the decimal
	 * separator.
	 */
	private static String fmt(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	/**
	 * Types captured by pairs(), in order; those also listed in TRACKED get the fixed-camera
	 * setup.
	 */
	private static final String[] PAIR_TYPES = {
			"hollow_demi_mindless", "hollow_scorpion", "hollow_adjucha_horned",
			"hollow_cyclops", "hollow_fishbone_d", "hollow_spider" };

	/** Tipos que se graban sin IA, con camara fija y un ejemplar andando. */
	private static final java.util.Set<String> TRACKED = java.util.Set.of(
			"hollow_demi_mindless", "hollow_scorpion",
			"hollow_adjucha_horned", "hollow_cyclops");

	/**
	 * One row per rendered client entity of the type: position, distance moved since the last
	 * tick, GeckoLib controller states and any optional clip accessors. Rows are stored under
	 * pairs/<type>_<kk>.
	 */
	private static void recordPair(Minecraft mc, String type, int k) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Entity e : mc.level.entitiesForRendering()) {
			if (!BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath()
					.equals(type))
				continue;
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("id", e.getId());
			row.put("x", Math.round(e.getX() * 100.0) / 100.0);
			row.put("z", Math.round(e.getZ() * 100.0) / 100.0);
			row.put("moved", Math.round(Math.hypot(
					e.getX() - e.xOld, e.getZ() - e.zOld) * 1000.0) / 1000.0);
			if (e instanceof GeoAnimatable geo)
				try {
					// The identity hash of each manager is recorded so the report shows whether
					// two entities share one manager.
					var manager = geo.getAnimatableInstanceCache().getManagerForId(e.hashCode());
					List<String> ctl = new ArrayList<>();
					for (var c : manager.getAnimationControllers().values())
						ctl.add(c.getName() + "=" + c.getCurrentRawAnimation()
								+ "@" + Math.round(
								c.getCurrentAnimationTime() * 100.0) / 100.0);
					row.put("controllers", ctl);
					row.put("manager", System.identityHashCode(manager));
				} catch (RuntimeException exception) {
					row.put("controllers_error", exception.toString());
				}
			// Accesores de clip opcionales; las entidades que no los tienen se saltan.
			for (String method : new String[]{"animationClip", "currentClip"})
				try {
					// getMethod finds only public no-argument methods; the returned value is
					// stored as text.
					row.put(method, String.valueOf(
							e.getClass().getMethod(method).invoke(e)));
				} catch (ReflectiveOperationException ignored) {
				}
			rows.add(row);
		}
		rec("pairs", type + "_" + String.format(Locale.ROOT, "%02d", k), rows);
	}

	/**
	 * Vasto specs used only by ceros(); they are not in FORMS, so form filters and the main loop
	 * never see them.
	 */
	private static final FormSpec CERO_VASTO_WATER =
			new FormSpec("vasto_water", HollowForm.VASTO_WATER, Tier.VASTO,
					"vasto", "vasto_water", 34, 3.6, false, List.of("cero"));

	private static final FormSpec CERO_VASTO_WHITE =
			new FormSpec("vasto_white", HollowForm.VASTO_WHITE, Tier.VASTO,
					"vasto", "vasto_white", 34, 3.6, false, List.of("cero"));

	/** Arrancar sin forma hollow, nivel 41. */
	private static final FormSpec CERO_ARRANCAR =
			new FormSpec("arrancar", null, Tier.ARRANCAR, "arrancar", null, 41, 2.0,
					false, List.of("cero"));

	/**
	 * Every Menos and Adjuchas form in FORMS, then both Vasto specs, are each set up and cast one
	 * cero. The Arrancar case is staged differently, without setup().
	 */
	private static int ceros(int start) {
		int t = start;
		List<FormSpec> bodies = new ArrayList<>();
		for (FormSpec f : FORMS)
			if (f.tier() == Tier.MENOS || f.tier() == Tier.ADJUCHAS) bodies.add(f);
		bodies.add(CERO_VASTO_WATER);
		bodies.add(CERO_VASTO_WHITE);
		for (FormSpec f : bodies) {
			t = setup(t, f);
			t = ceroCast(t, f);
		}
		// Level 35 y reconcile antes del cero como Arrancar.
		at(t, mc -> server(mc, sp -> {
			BleachcraftModVariables.PlayerVariables vars =
					BleachcraftModVariables.get(sp);
			vars.Level = 35;
			vars.syncPlayerVariables(sp);
			HollowProgressionService.reconcile(sp);
		}));
		at(t + 20, mc -> server(mc,
				sp -> rec("arrancar", "state", characterState(sp))));
		at(t + 22, mc -> placeCameras(mc, CERO_ARRANCAR));
		t = ceroCast(t + 26, CERO_ARRANCAR);
		return t;
	}

	/** Un cero de la forma contra el dummy, con slot, punteria, entidades y resultado registrados. */
	private static int ceroCast(int start, FormSpec f) {
		// Cero timeline. The dummy is placed 9 blocks ahead at c-14, the slot is chosen at c-8 and
		// the state recorded at c-2. The slot is sent at c, with aim, entity and result readings
		// spread across the next 46 ticks. Returns c+56.
		int c = start + 16;
		String key = f.id() + ":cero";
		reset(c - 14, f, 9);
		at(c - 8, mc -> server(mc, sp -> {
			clearGates(sp);
			fillRei(sp);
			BleachcraftModVariables.PlayerVariables vars =
					BleachcraftModVariables.get(sp);
			Map<String, Object> slot = new LinkedHashMap<>();
			slot.put("hotbar", hotbar(vars));
			// Uses cero's current slot if it is on the hotbar; otherwise slot 1 is overwritten and
			// synced.
			int at = findSlot(vars, "cero");
			slot.put("found_in", at);
			if (at < 0) {
				setMove(vars, 1, "cero");
				vars.syncPlayerVariables(sp);
				at = 1;
			}
			slot.put("slot", at);
			SLOTS.put(key, at);
			rec(f.id(), "cero.slot", slot);
		}));
		at(c - 2, mc -> server(mc, sp -> {
			Map<String, Object> before = new LinkedHashMap<>();
			before.put("form", String.valueOf(HollowForms.resolve(sp)));
			before.put("rank_index", HollowForms.rankIndex(sp));
			before.put("rei", BleachcraftModVariables.get(sp).CurrentReiryoku);
			before.put("dummy", dummyState(sp));
			rec(f.id(), "cero.before", before);
		}));
		// Apunta al dummy en cada tick alrededor del disparo.
		for (int k = -2; k <= 44; k++) {
			at(c + k, mc -> server(mc, sp -> {
				LivingEntity dummy = dummy(sp);
				if (dummy == null) return;
				Vec3 to = dummy.position().add(0, dummy.getBbHeight() * 0.55, 0)
						.subtract(sp.getEyePosition());
				sp.setXRot((float) Math.toDegrees(Math.atan2(
						-to.y, to.horizontalDistance())));
				sp.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
				sp.setYHeadRot(sp.getYRot());
			}));
		}
		at(c, mc -> sendSlot(mc, f, "cero", key));
		// Rotacion en cliente y en servidor, para comparar la punteria.
		for (int k : new int[]{-1, 9, 20}) {
			at(c + k, mc -> {
				rec(f.id(), "cero.aim_client_t" + k, String.format(Locale.ROOT,
						"xRot %.1f yRot %.1f eyeY-y %.2f",
						mc.player.getXRot(), mc.player.getYRot(),
						mc.player.getEyeY() - mc.player.getY()));
				server(mc, sp -> rec(f.id(), "cero.aim_server_t" + k,
						String.format(Locale.ROOT,
								"xRot %.1f yRot %.1f eyeY-y %.2f look %.2f %.2f %.2f",
								sp.getXRot(), sp.getYRot(),
								sp.getEyeY() - sp.getY(),
								sp.getLookAngle().x, sp.getLookAngle().y,
								sp.getLookAngle().z)));
			});
		}
		// Entidades de cero cercanas en varios ticks.
		for (int k : new int[]{4, 12, 24}) {
			// Cero entities within 40 blocks, listed by the first 8 characters of their UUID and
			// marked when removed.
			at(c + k, mc -> server(mc, sp -> {
				List<CeroEntity> ceros = sp.level().getEntitiesOfClass(
						CeroEntity.class, sp.getBoundingBox().inflate(40));
				rec(f.id(), "cero.entities_t" + k, ceros.stream().map(e ->
						e.getStringUUID().substring(0, 8)
								+ (e.isRemoved() ? " removed" : "")).toList());
			}));
		}
		at(c + 5, mc -> server(mc,
				sp -> rec(f.id(), "cero.after",
						outcome(sp, f, "cero", SLOTS.getOrDefault(key, 1)))));
		shot(c + 6, f.id() + "_cero_charge", "side");
		shot(c + 14, f.id() + "_cero_fire", "side");
		shot(c + 26, f.id() + "_cero_late", "wide");
		at(c + 44, mc -> server(mc, sp -> rec(f.id(), "cero.dummy_after", dummyState(sp))));
		at(c + 46, mc -> rec(f.id(), "cero.messages", messages(c - 2, c + 46)));
		return c + 56;
	}

	/**
	 * type is the registry path. ahead is the spawn distance along +z. side is the camera's x
	 * offset, and its height above the floor is 0.35 times side.
	 */
	private record NpcSpec(String type, double ahead, double side) {}

	private static final String NPC_TAG = "hm_npc";

	/**
	 * Run order for npc(); "npc=<type>" entries in ONLY limit the run to the named types.
	 */
	private static final List<NpcSpec> NPCS = List.of(
			new NpcSpec("hollow_demi_mindless", 6, 9),
			new NpcSpec("hollow_scorpion", 7, 10),
			new NpcSpec("hollow_mosquito", 6, 9),
			new NpcSpec("hollow_cyclops", 7, 11),
			new NpcSpec("hollow_adjucha_horned", 8, 13),
			new NpcSpec("hollow_adjucha_tentacles", 8, 13),
			new NpcSpec("hollow_adjucha_masked", 7, 11),
			new NpcSpec("hollow_adjucha_panther", 7, 11),
			new NpcSpec("hollow_vasto_water", 6, 9),
			new NpcSpec("hollow_vasto_white", 6, 9),
			new NpcSpec("hollow_boss_demon", 10, 18));

	/**
	 * Events from the static-hollow hook, keyed by registry path with the game time prefixed;
	 * filled from the server thread, hence the synchronized map and lists.
	 */
	private static final Map<String, List<String>> NPC_EVENTS =
			Collections.synchronizedMap(new LinkedHashMap<>());

	/**
	 * Counts of clip names seen while an NPC was moving, per label; written and read on the client
	 * thread.
	 */
	private static final Map<String, Map<String, Integer>> NPC_MOVING_CLIPS =
			new LinkedHashMap<>();

	private static final String RING_TAG = "hm_ring";

	private static final String RB_TAG = "hm_rb";

	/**
	 * Staged as fishbone. The player gets Resistance IV and Regeneration V for 18000 ticks and
	 * Reikaku of at least 40, the hook is installed, and each selected NPC runs through npcOne.
	 * The hook and all effects are cleared afterwards.
	 */
	private static int npc(int start) {
		FormSpec fishbone = FORMS.get(0);
		int t = setup(start, fishbone);
		at(t, mc -> server(mc, sp -> {
			sp.setGameMode(GameType.SURVIVAL);
			sp.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 18000, 3, false, false));
			sp.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 18000, 4, false, false));
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			rec("npc", "reikaku_before", vars.Reikaku);
			// The earlier Reikaku is recorded first; the value only ever goes up here.
			vars.Reikaku = Math.max(vars.Reikaku, 40.0);
			vars.syncPlayerVariables(sp);
			// Installs a static hook on AbstractStaticHollowEntity that lasts until the cleanup
			// step sets it back to null.
			AbstractStaticHollowEntity.qaEvents = (hollow, event) -> NPC_EVENTS.computeIfAbsent(BuiltInRegistries.ENTITY_TYPE.getKey(hollow.getType()).getPath(), k -> Collections.synchronizedList(new ArrayList<>())).add(
					hollow.level().getGameTime() + " " + event);
		}));
		t += 4;
		boolean picked = ONLY.stream().anyMatch(o -> o.startsWith("npc="));
		for (NpcSpec n : NPCS) {
			if (picked && !ONLY.contains("npc=" + n.type()))
				continue;
			t = npcOne(t, n);
		}
		final int cleanup = t;
		at(cleanup, mc -> server(mc, sp -> {
			AbstractStaticHollowEntity.qaEvents = null;
			sp.removeAllEffects();
		}));
		return t + 4;
	}

	private static int npcOne(int start, NpcSpec n) {
		int s = start;
		// Fails the plan if no definition has this registry name.
		StaticHollowDefinition definition = Arrays.stream(StaticHollowDefinition.values()).filter(d -> d.registryName().equals(n.type())).findFirst().orElseThrow();
		HollowNpcKit kit = HollowNpcKit.of(definition);
		// Any earlier NPC is removed, the player goes to the origin facing +z, and the NPC is
		// summoned without AI, facing back toward the player.
		at(s, mc -> {
			Vec3 o = origin;
			if (o == null)
				return;
			command(mc, "kill @e[tag=hm_npc]");
			command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
			command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f", "hm_dummy", o.x - 40, o.y, o.z));
			command(mc, String.format(
					Locale.ROOT,
					"summon bleachcraft:%s %.2f %.2f %.2f {Tags:[\"%s\"],NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}",
					n.type(),
					o.x,
					o.y,
					o.z + n.ahead(),
					"hm_npc"));
			placeNpcCamera(mc, o, n, o.z + n.ahead() * 0.5);
		});
		view(s + 2, "ncam");
		at(s + 6, mc -> server(mc, sp -> {
			AbstractStaticHollowEntity npc = npcEntity(sp);
			Map<String, Object> out = new LinkedHashMap<>();
			out.put("found", npc != null);
			out.put("moves", kit.moves().stream().map(m -> m.id()).toList());
			out.put("opener", kit.opener() == null ? null : kit.opener().id());
			out.put("guard", kit.guard() != null);
			if (npc != null)
				out.put("health", npc.getHealth());
			rec("npc", n.type() + ".setup", out);
		}));
		int m = s + 12;
		// Order: the opener first, then the kit's moves, then the basic move last; missing openers
		// or basics are left out.
		List<HollowNpcMove> moves = new ArrayList<>(kit.moves());
		if (kit.opener() != null)
			moves.add(0, kit.opener());
		if (kit.basic() != null)
			moves.add(kit.basic());
		for (HollowNpcMove move : moves) {
			final int ms = m;
			at(ms - 2, mc -> {
				Vec3 o = origin;
				if (o == null)
					return;
				// Distance is the spawn distance clamped to [minRange+1.5, maxRange-1], with the
				// lower bound winning if they cross. For minRange 2, maxRange 6 and ahead 8 this
				// gives min(5,8)=5, then max(3.5,5)=5.
				double d = Math.max(move.minRange() + 1.5, Math.min(move.maxRange() - 1, n.ahead()));
				// BOSS_DEMON stands 2.5 blocks beyond that distance, every other type 1.0.
				double half = definition == StaticHollowDefinition.BOSS_DEMON ? 2.5 : 1.0;
				command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
				command(mc, String.format(Locale.ROOT, "tp @e[tag=%s,limit=1] %.2f %.2f %.2f 180 0", "hm_npc", o.x, o.y, o.z + d + half));
				placeNpcCamera(mc, o, n, o.z + (d + half) * 0.5);
			});
			at(ms, mc -> server(mc, sp -> {
				AbstractStaticHollowEntity npc = npcEntity(sp);
				if (npc == null)
					return;
				// Control state is cleared and the player healed before each move, so no state
				// left by the previous move carries over.
				CombatControlService.clearAll(npc);
				sp.setHealth(sp.getMaxHealth());
				npc.startMove(move, sp);
			}));
			shot(ms + move.hit(), "npc_" + n.type() + "_" + move.id(), "ncam");
			// Moves firing more than two shots get an extra picture near the middle: hit 10,
			// interval 4 and 5 shots gives 10+4*2+1 = 19 ticks in.
			if (move.shots() > 2)
				shot(ms + move.hit() + move.interval() * (move.shots() / 2) + 1, "npc_" + n.type() + "_" + move.id() + "_mid", "ncam");
			if (move.kind() == HollowNpcMove.Kind.ART)
				for (int q = 1; q <= 3; q++) {
					// ART moves also get shots a quarter, half and three quarters of the way from
					// hit to end: with hit 10 and 50 ticks, at 20, 30 and 40.
					int at = move.hit() + (move.ticks() - move.hit()) * q / 4;
					shot(ms + at, "npc_" + n.type() + "_" + move.id() + "_t" + at, "ncam");
				}
			// Each move is allowed its full length plus 14 ticks before the next starts.
			m = ms + move.ticks() + 14;
		}
		// With a guard, the NPC stands 3.2 blocks ahead. The player attacks at g and the NPC
		// raises its guard three ticks later (the parry case). It drops at g+20, is raised again
		// at g+40 and takes a second attack at g+50 (the block case), then drops at g+70.
		if (kit.guard() != null) {
			final int g = m;
			at(g - 4, mc -> {
				Vec3 o = origin;
				if (o == null)
					return;
				command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
				command(mc, String.format(Locale.ROOT, "tp @e[tag=%s,limit=1] %.2f %.2f %.2f 180 0", "hm_npc", o.x, o.y, o.z + 3.2));
				placeNpcCamera(mc, o, n, o.z + 1.6);
			});
			at(g, mc -> server(mc, sp -> {
				clearGates(sp);
				HollowFormCombat.requestAttack(sp);
			}));
			at(g + 3, mc -> server(mc, sp -> rec("npc", n.type() + ".guard_parry_started", WeaponGuardService.startGuard(npcEntity(sp)))));
			shot(g + 8, "npc_" + n.type() + "_guard_parry", "ncam");
			at(g + 20, mc -> server(mc, sp -> WeaponGuardService.stopGuard(npcEntity(sp))));
			at(g + 40, mc -> server(mc, sp -> {
				CombatControlService.clearAll(npcEntity(sp));
				rec("npc", n.type() + ".guard_block_started", WeaponGuardService.startGuard(npcEntity(sp)));
			}));
			shot(g + 50, "npc_" + n.type() + "_guard_hold", "ncam");
			at(g + 50, mc -> server(mc, sp -> {
				clearGates(sp);
				HollowFormCombat.requestAttack(sp);
			}));
			shot(g + 57, "npc_" + n.type() + "_guard_block", "ncam");
			at(g + 70, mc -> server(mc, sp -> WeaponGuardService.stopGuard(npcEntity(sp))));
			m = g + 76;
		}
		// Walk test: the NPC starts 4 to the side and 10 ahead and is pulled 0.14 blocks toward
		// the player for 40 ticks, 5.6 blocks in all. Each tick the client clip is sampled under
		// "<type>.walk_test", and the sampler matches it because the label starts with the
		// registry path.
		final int w = m + 4;
		at(w - 3, mc -> {
			Vec3 o = origin;
			if (o == null)
				return;
			command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
			command(mc, String.format(Locale.ROOT, "tp @e[tag=%s,limit=1] %.2f %.2f %.2f 180 0", "hm_npc", o.x + 4, o.y, o.z + 10));
			placeNpcCamera(mc, o, n, o.z + 7);
		});
		for (int k = 0; k < 40; k++) {
			at(w + k, mc -> {
				server(mc, sp -> {
					AbstractStaticHollowEntity npc = npcEntity(sp);
					if (npc == null)
						return;
					npc.setPos(npc.getX(), npc.getY(), npc.getZ() - 0.14);
				});
				sampleMovingClip(mc, n.type() + ".walk_test");
			});
		}
		shot(w + 30, "npc_" + n.type() + "_walk_after_moves", "ncam");
		at(w + 42, mc -> rec("npc", n.type() + ".walk_test_clips", NPC_MOVING_CLIPS.getOrDefault(n.type() + ".walk_test", Map.of())));
		m = w + 46;
		final int f = m;
		// Fight: the NPC is moved 14 ahead and its AI turned on, and npcFight makes the client
		// keep facing it.
		at(f, mc -> {
			Vec3 o = origin;
			if (o == null)
				return;
			command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
			command(mc, String.format(Locale.ROOT, "tp @e[tag=%s,limit=1] %.2f %.2f %.2f 180 0", "hm_npc", o.x, o.y, o.z + 14));
			command(mc, "data merge entity @e[tag=hm_npc,limit=1] {NoAI:0b}");
			npcFight = true;
		});
		at(f + 1, mc -> server(mc, sp -> {
			AbstractStaticHollowEntity npc = npcEntity(sp);
			if (npc != null)
				npc.setTarget(sp);
			rec("npc", n.type() + ".fight_start_tick", sp.level().getGameTime());
		}));
		// For ticks 2 to 299 of the fight the NPC is given the player as target only once, at f+1;
		// these steps only heal, reposition the camera and attack.
		for (int k = 2; k < 300; k++) {
			final int kk = k;
			at(f + k, mc -> server(mc, sp -> {
				AbstractStaticHollowEntity npc = npcEntity(sp);
				if (npc == null)
					return;
				// Every 10 ticks the player is healed and the camera moves beside the midpoint of
				// player and NPC, side blocks out and 0.35*side up, looking at the midpoint 1.2
				// blocks up.
				if (kk % 10 == 0) {
					sp.setHealth(sp.getMaxHealth());
					Vec3 o = origin;
					if (o != null) {
						Vec3 mid = sp.position().add(npc.position()).scale(0.5);
						double side = n.side();
						sp.level().getEntitiesOfClass(ArmorStand.class, sp.getBoundingBox().inflate(120), a -> a.getCustomName() != null && a.getCustomName().getString().equals("hm_ncam")).forEach(a -> {
							Vec3 at = new Vec3(mid.x + side, o.y + side * 0.35, mid.z);
							Vec3 look = mid.add(0, 1.2, 0).subtract(at);
							a.snapTo(
									at.x,
									at.y,
									at.z,
									(float) Math.toDegrees(Math.atan2(-look.x, look.z)),
									(float) Math.toDegrees(Math.atan2(-look.y, look.horizontalDistance())));
						});
					}
				}
				// Gap is the centre distance minus both half widths. For example 4.0 - 1.0 - 0.3 =
				// 2.7 for a 2.0-wide NPC, so no attack is made; below 2.4 the player attacks every
				// 15 ticks.
				double gap = sp.distanceTo(npc) - npc.getBbWidth() * 0.5 - sp.getBbWidth() * 0.5;
				if (kk % 15 == 0 && gap < 2.4)
					HollowFormCombat.requestAttack(sp);
			}));
			at(f + k, mc -> sampleMovingClip(mc, n.type()));
		}
		shot(f + 90, "npc_" + n.type() + "_fight_a", "ncam");
		shot(f + 180, "npc_" + n.type() + "_fight_b", "ncam");
		shot(f + 260, "npc_" + n.type() + "_fight_c", "ncam");
		// At f+300 the fight ends: facing stops, NPC health, events and moving-clip counts are
		// recorded, and the NPC is removed.
		at(f + 300, mc -> {
			npcFight = false;
			server(mc, sp -> {
				AbstractStaticHollowEntity npc = npcEntity(sp);
				rec("npc", n.type() + ".npc_health_after_fight", npc == null ? null : npc.getHealth());
				rec("npc", n.type() + ".events", NPC_EVENTS.getOrDefault(n.type(), List.of()));
			});
			rec("npc", n.type() + ".client_clips_while_moving", NPC_MOVING_CLIPS.getOrDefault(n.type(), Map.of()));
			command(mc, "kill @e[tag=hm_npc]");
		});
		return f + 306;
	}

	// Counts the animation clip the nearest matching NPC plays while it is actually moving.
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void sampleMovingClip(Minecraft mc, String type) {
		// Only called on the client thread; returns quietly before a level and player exist.
		if (mc.level == null || mc.player == null)
			return;
		AbstractStaticHollowEntity npc = mc.level.getEntitiesOfClass(AbstractStaticHollowEntity.class, mc.player.getBoundingBox().inflate(80),
				e -> e.isAlive() && type.startsWith(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath())).stream().findFirst().orElse(null);
		// An NPC that moved less than 0.03 blocks horizontally since the last tick is not sampled,
		// so the counts reflect only moving ticks.
		if (npc == null || Math.hypot(npc.getX() - npc.xo, npc.getZ() - npc.zo) < 0.03)
			return;
		AnimatableManager manager = npc.getAnimatableInstanceCache().getManagerForId(npc.getId());
		// The controller is looked up under the definition's registry name; any missing link gives
		// the clip "none".
		AnimationController controller = manager == null ? null : (AnimationController) manager.getAnimationControllers().get(npc.getDefinition().registryName());
		RawAnimation current = controller == null ? null : controller.getCurrentRawAnimation();
		// The clip is the first stage's animation name, marked "(still)" when the controller is
		// not animating bones.
		String clip = current == null || current.getAnimationStages().isEmpty() ? "none" :
				current.getAnimationStages().getFirst().animationName() + (controller.isAnimatingBones() ? "" : "(still)");
		NPC_MOVING_CLIPS.computeIfAbsent(type, k -> new LinkedHashMap<>()).merge(clip, 1, Integer::sum);
	}

	/**
	 * First living hm_npc within 80 blocks of the player, or null.
	 */
	private static AbstractStaticHollowEntity npcEntity(ServerPlayer sp) {
		return sp.level().getEntitiesOfClass(AbstractStaticHollowEntity.class, sp.getBoundingBox().inflate(80), e -> e.isAlive() && e.entityTags().contains("hm_npc")).stream().findFirst().orElse(null);
	}

	/**
	 * The camera stand is removed and summoned again each call, then turned to face a point 1.2
	 * blocks up at midZ. For side 9 it sits 9 blocks out and 3.15 up.
	 */
	private static void placeNpcCamera(Minecraft mc, Vec3 o, NpcSpec n, double midZ) {
		final double x = o.x + n.side(), y = o.y + n.side() * 0.35, z = midZ;
		command(mc, "kill @e[name=hm_ncam]");
		command(mc, String.format(
				Locale.ROOT,
				"summon minecraft:armor_stand %.2f %.2f %.2f {CustomName:\"hm_ncam\",Invisible:1b,NoGravity:1b,Marker:1b}",
				x,
				y,
				z));
		command(mc, String.format(Locale.ROOT, "tp @e[name=hm_ncam,limit=1] %.2f %.2f %.2f facing %.2f %.2f %.2f", x, y, z, o.x, o.y + 1.2, midZ));
	}

	/**
	 * Turns the client player toward the nearest rendered static hollow by squared distance, with
	 * level pitch; yaw = atan2(-dx, dz), so an NPC straight along +z gives 0.
	 */
	private static void faceNpc(Minecraft mc) {
		Entity best = null;
		double bestD = Double.MAX_VALUE;
		for (Entity e : mc.level.entitiesForRendering()) {
			if (!(e instanceof AbstractStaticHollowEntity))
				continue;
			double d = e.distanceToSqr(mc.player);
			if (d < bestD) {
				bestD = d;
				best = e;
			}
		}
		if (best == null)
			return;
		double dx = best.getX() - mc.player.getX();
		double dz = best.getZ() - mc.player.getZ();
		float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
		mc.player.setYRot(yaw);
		mc.player.setXRot(0);
		mc.player.yBodyRot = yaw;
		mc.player.yHeadRot = yaw;
	}

	/**
	 * Two direct roar casts as fishbone, one level and one looking 30 degrees up, 60 ticks apart;
	 * each records the dummy's health before the cast and 36 ticks after it.
	 */
	private static int roar(int start) {
		FormSpec fishbone = FORMS.get(0);
		int t = setup(start, fishbone);
		at(t, mc -> {
			command(mc, "team add hm_qa");
			command(mc, "team join hm_qa Dev");
		});
		final int[] at = { t + 10, t + 70 };
		final float[] pitch = { 0F, -30F };
		for (int i = 0; i < 2; i++) {
			final int s = at[i];
			final float p = pitch[i];
			final String label = i == 0 ? "roar_level" : "roar_up30";
			at(s, mc -> {
				Vec3 o = origin;
				if (o == null)
					return;
				// Yaw 180 faces -z, where the dummy is placed 8 blocks away at full health.
				command(mc, "tp Dev " + fmt(o.x) + " " + fmt(o.y) + " " + fmt(o.z) + " 180 " + fmt(p));
				command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f 0 0", "hm_dummy", o.x, o.y, o.z - 8));
				command(mc, "data merge entity @e[tag=hm_dummy,limit=1] {Health:1000f,Motion:[0d,0d,0d]}");
			});
			at(s + 4, mc -> server(mc, sp -> {
				clearGates(sp);
				fillRei(sp);
				// The server pitch is set in the same task right before tryUse, so the cast sees
				// it.
				sp.setXRot(p);
				LivingEntity dummy = sp.level().getEntitiesOfClass(LivingEntity.class, sp.getBoundingBox().inflate(20), e -> e.entityTags().contains("hm_dummy")).stream().findFirst().orElse(null);
				Map<String, Object> out = new LinkedHashMap<>();
				out.put("pitch", p);
				out.put("dummy_health_before", dummy == null ? null : dummy.getHealth());
				out.put("cast", FishboneRoarAbility.tryUse(sp));
				rec("roar", label + ".cast", out);
			}));
			// No stand is named hm_self, so camera() falls back to the player in third-person
			// front view for this shot.
			view(s + 3, "self");
			shot(s + 12, label + "_self", "self");
			view(s + 14, "side");
			// The HUD is shown only from s+14 to s+18, around the side shot at s+16.
			at(s + 14, mc -> hudShown = true);
			shot(s + 16, label + "_side", "side");
			at(s + 18, mc -> hudShown = false);
			at(s + 40, mc -> server(mc, sp -> {
				LivingEntity dummy = sp.level().getEntitiesOfClass(LivingEntity.class, sp.getBoundingBox().inflate(20), e -> e.entityTags().contains("hm_dummy")).stream().findFirst().orElse(null);
				rec("roar", label + ".dummy_health_after", dummy == null ? null : dummy.getHealth());
				sp.setXRot(0);
			}));
		}
		return t + 130;
	}

	/**
	 * As the default adjuchas, casts the pressure roar twice, facing -z and then +x, 70 ticks
	 * apart, against a fresh ring of 16 villagers, and reports which ones lost health.
	 */
	private static int roarRing(int start) {
		FormSpec adj = FORMS.stream().filter(f -> f.form() == HollowForm.ADJUCHAS_DEFAULT).findFirst().orElseThrow();
		int t = setup(start, adj);
		float[] yaws = {180.0F, -90.0F};
		for (int c = 0; c < yaws.length; c++) {
			int s = t + 10 + c * 70;
			float yaw = yaws[c];
			String label = "cast_yaw" + (int) yaw;
			String key = adj.id() + ":ring";
			at(s, mc -> {
				Vec3 o = origin;
				if (o == null)
					return;
				// The previous ring is removed before each cast, so each result counts only its
				// own ring.
				command(mc, "kill @e[tag=hm_ring]");
				command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f", "hm_dummy", o.x - 40.0, o.y,
						o.z));
				command(mc, "tp Dev " + fmt(o.x) + " " + fmt(o.y) + " " + fmt(o.z) + " " + fmt(yaw) + " 0");
			});
			at(s + 2, mc -> server(mc, sp -> {
				Vec3 o = origin;
				// Eight villagers every 45 degrees at radius 4.0 and at 6.5. i=0 sits at -z and
				// i=2 at +x, because x = sin(a)*dist and z = -cos(a)*dist.
				for (double dist : new double[]{4.0, 6.5})
					for (int i = 0; i < 8; i++) {
						double a = Math.toRadians(i * 45);
						Villager v = EntityTypes.VILLAGER.create(sp.level(), EntitySpawnReason.COMMAND);
						if (v != null) {
							v.setNoAi(true);
							v.setSilent(true);
							v.setPersistenceRequired();
							v.addTag("hm_ring");
							v.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
							v.setHealth(1000.0F);
							v.snapTo(o.x + Math.sin(a) * dist, o.y, o.z - Math.cos(a) * dist, 0.0F, 0.0F);
							sp.level().addFreshEntity(v);
						}
					}
			}));
			at(s + 8, mc -> server(mc, sp -> {
				clearGates(sp);
				fillRei(sp);
				// Yaw is set on the server in the step before the slot is sent, so the cast uses
				// this facing.
				sp.setYRot(yaw);
				sp.setYHeadRot(yaw);
				sp.yBodyRot = yaw;
				Map<String, Object> slot = assignSlot(sp, "adjuchas_pressure_roar", adj.abilities());
				SLOTS.put(key, (Integer) slot.get("slot"));
				rec("roarring", label + ".slot", slot);
			}));
			at(s + 12, mc -> sendSlot(mc, adj, "roarring." + label, key));
			view(s + 10, "wide");
			shot(s + 26, "roarring_" + label + "_t14", "wide");
			shot(s + 32, "roarring_" + label + "_t20", "wide");
			at(s + 40, mc -> server(mc, sp -> {
				Map<String, Object> out = new LinkedHashMap<>();
				out.put("caster", fmt(sp.getX()) + "," + fmt(sp.getZ()) + " yaw " + fmt(sp.getYRot()));
				int hit = 0;
				int total = 0;
				for (Villager v : sp.level().getEntitiesOfClass(Villager.class, sp.getBoundingBox().inflate(12.0),
						e -> e.entityTags().contains("hm_ring"))) {
					double dx = v.getX() - sp.getX();
					double dz = v.getZ() - sp.getZ();
					// Bearing relative to the caster's yaw, wrapped into [-180, 180): -270 becomes
					// 90 and 190 becomes -170.
					double bearing = Math.toDegrees(Math.atan2(-dx, dz)) - sp.getYRot();
					// wrap into [-180, 180)
					bearing = (bearing % 360 + 540) % 360 - 180;
					float lost = 1000.0F - v.getHealth();
					total++;
					if (lost > 0.0F)
						hit++;
					// Keys look like d4.0_bearing+090; the value is health lost from the 1000 set
					// at spawn.
					out.put(String.format(Locale.ROOT, "d%.1f_bearing%+04d", Math.sqrt(dx * dx + dz * dz), Math.round(bearing)), lost);
				}
				out.put("hit", hit + "/" + total);
				rec("roarring", label + ".result", out);
			}));
		}
		// The total covers the 10-tick lead, both 70-tick casts and a 10-tick tail.
		return t + 10 + yaws.length * 70 + 10;
	}

	/**
	 * type is a summon id, or "enemy:<kit id>" for human enemies spawned through their kit. x and
	 * z are offsets from the origin, and radius is the hole size. fights marks the bodies that
	 * target the player and share one hole.
	 */
	private record RbBody(String type, double x, double z, double radius, boolean fights) {
	}

	/**
	 * The list index is the hm_rb_<index> tag that rbSpec uses to map an entity back to its entry.
	 */
	private static final List<RbBody> RB_BODIES = List.of(
			new RbBody("minecraft:villager", -20, 30, 3.5, false),
			new RbBody("enemy:eleventh_duelist", -10, 30, 3.5, false),
			new RbBody("bleachcraft:hollow_demi_mindless", 0, 30, 3.5, false),
			new RbBody("bleachcraft:hollow_adjucha_horned", 10, 30, 3.5, false),
			new RbBody("bleachcraft:hollow_adjucha_tentacles", 20, 30, 3.5, false),
			new RbBody("bleachcraft:hollow_spider", -18, 46, 4.5, false),
			new RbBody("bleachcraft:hollow_menos", 0, 48, 5.5, false),
			new RbBody("bleachcraft:hollow_acidwire", 18, 46, 4.5, false),
			new RbBody("enemy:eleventh_berserker", -3, 70, 7, true),
			new RbBody("bleachcraft:hollow_demi_mindless", 3, 70, 7, true),
			new RbBody("bleachcraft:hollow_adjucha_horned", 0, 74, 7, true));

	/**
	 * The shared hole under the fighting bodies is dug one block beyond this point along z.
	 */
	private static final double RB_FIGHT_X = 0, RB_FIGHT_Z = 70;

	/**
	 * Entity id to label, filled on the server at t+100 and read by the client sampling;
	 * concurrent because both threads use it.
	 */
	private static final Map<Integer, String> RB_IDS = new ConcurrentHashMap<>();

	/**
	 * Largest amount per label by which a body's box sat below the drawn floor on the client.
	 */
	private static final Map<String, Double> RB_SINK = new ConcurrentHashMap<>();

	/**
	 * Largest gap per label between a body's feet and a drawn floor lying within 1.5 blocks below.
	 */
	private static final Map<String, Double> RB_HOVER = new ConcurrentHashMap<>();

	/**
	 * Server-side heights every 3 ticks per label, with the lowest value and a count of ticks
	 * spent inside blocks.
	 */
	private static final Map<String, Map<String, Object>> RB_TRACK = new ConcurrentHashMap<>();

	/**
	 * Destruction and rebuilding are enabled with a 5-second delay, and bodies are spawned and
	 * holes dug under them at t+12. Client draw sampling runs from t+110 to t+260 and server
	 * tracking from t+14 to t+300. A pass/fail summary follows at t+310, after which the delay is
	 * set to 30 seconds.
	 */
	private static int rebuildRide(int start) {
		int t = start;
		// The camera stand sits 9 up, 16 blocks short of this row, and looks at it 2 blocks below
		// the origin height.
		double row = 34;
		at(t, mc -> server(mc, sp -> {
			ServerLevel level = sp.level();
			MinecraftServer server = level.getServer();
			rec("rebuild", "delay_before", CombatImpactConfig.REBUILD_DELAY_SECONDS.get());
			level.getGameRules().set(BleachcraftGameRules.COMBAT_DESTRUCTION.get(), true, server);
			level.getGameRules().set(BleachcraftGameRules.COMBAT_DESTRUCTION_REBUILD.get(), true, server);
			CombatImpactConfig.TERRAIN_DESTRUCTION.set(true);
			CombatImpactConfig.REBUILD_DELAY_SECONDS.set(5);
		}));
		at(t + 1, mc -> {
			Vec3 o = origin;
			if (o == null)
				return;
			command(mc, "kill @e[tag=hm_rb]");
			command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f", "hm_dummy", o.x - 40.0, o.y, o.z));
			command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 180 0", o.x + RB_FIGHT_X, o.y, o.z + RB_FIGHT_Z - 2.0));
			for (int i = 0; i < RB_BODIES.size(); i++) {
				RbBody b = RB_BODIES.get(i);
				if (b.type().startsWith("enemy:"))
					continue;
				// Each body gets the shared hm_rb tag and its own hm_rb_<index> tag.
				command(mc, String.format(Locale.ROOT, "summon %s %.2f %.2f %.2f {Tags:[\"%s\",\"%s_%d\"],PersistenceRequired:1b,Rotation:[180f,0f]}",
						b.type(), o.x + b.x(), o.y, o.z + b.z(), "hm_rb", "hm_rb", i));
			}
			command(mc, "kill @e[name=hm_rbcam]");
			double cx = o.x, cy = o.y + 9, cz = o.z + row - 16;
			command(mc, String.format(Locale.ROOT, "summon minecraft:armor_stand %.2f %.2f %.2f {CustomName:\"hm_rbcam\",Invisible:1b,NoGravity:1b,Marker:1b}",
					cx, cy, cz));
			command(mc, String.format(Locale.ROOT, "tp @e[name=hm_rbcam,limit=1] %.2f %.2f %.2f facing %.2f %.2f %.2f",
					cx, cy, cz, o.x, o.y - 2, o.z + row));
		});
		at(t + 2, mc -> server(mc, sp -> {
			ServerLevel level = sp.level();
			for (int i = 0; i < RB_BODIES.size(); i++) {
				RbBody b = RB_BODIES.get(i);
				if (!b.type().startsWith("enemy:"))
					continue;
				// The kit id is the text after "enemy:"; an unknown kit spawns nothing and records
				// false.
				ShinigamiKit kit = ShinigamiKits.byId(b.type().substring(6));
				Vec3 at = origin.add(b.x(), 0, b.z());
				HumanNpcEntity npc = kit == null ? null : RaceNpcs.spawnEnemy(level, kit, at, 180.0F, 7L + i);
				if (npc != null) {
					npc.addTag("hm_rb");
					npc.addTag("hm_rb_" + i);
				}
				rec("rebuild", "spawn_" + i, npc != null);
			}
			sp.setGameMode(GameType.SURVIVAL);
			sp.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 1200, 4, false, false));
		}));
		at(t + 5, mc -> server(mc, sp -> {
			for (LivingEntity e : rbBodies(sp)) {
				RbBody b = rbSpec(e);
				if (b != null && b.fights()) {
					if (e instanceof Mob mob)
						mob.setTarget(sp);
				} else {
					// Non-fighting mobs lose every goal and target and get Slowness level 256, so
					// they stay where their holes are dug; an untagged body goes down this path
					// too.
					if (e instanceof Mob mob) {
						mob.goalSelector.removeAllGoals(g -> true);
						mob.targetSelector.removeAllGoals(g -> true);
						mob.setTarget(null);
					}
					e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 1200, 255, false, false));
				}
				e.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 1200, 4, false, false));
			}
			rec("rebuild", "bodies_found", rbBodies(sp).size());
		}));
		view(t + 6, "rbcam");
		at(t + 12, mc -> server(mc, sp -> {
			Vec3 o = origin;
			ServerLevel level = sp.level();
			long seq = level.getGameTime();
			boolean fightDug = false;
			for (int i = 0; i < RB_BODIES.size(); i++) {
				RbBody b = RB_BODIES.get(i);
				// Only the first fighting body digs; the others are skipped because they share
				// that hole.
				if (b.fights() && fightDug)
					continue;
				fightDug |= b.fights();
				Vec3 ground = b.fights() ? new Vec3(o.x + RB_FIGHT_X, o.y, o.z + RB_FIGHT_Z + 1) : new Vec3(o.x + b.x(), o.y, o.z + b.z());
				// Each dig gets its own id and sequence number, seq+i, from one game time.
				CombatTerrainDestructionService.Result r = MoveDestruction.slam(level, sp, "qa_rebuild_" + i,
						seq + i, ground, b.radius(), 3, 0, 0.0);
				rec("rebuild", "dig_" + i, r.status());
			}
		}));
		shot(t + 60, "rebuild_holes", "rbcam");
		at(t + 100, mc -> server(mc, sp -> {
			for (LivingEntity e : rbBodies(sp))
				RB_IDS.put(e.getId(), e.entityTags().stream().filter(g -> g.startsWith("hm_rb_")).findFirst().orElse("?") + " "
						+ BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath());
			RB_IDS.put(sp.getId(), "player");
		}));
		// On every tick from t+110 to t+260 the client compares each labelled body with the drawn
		// floor half a tick ahead of game time.
		for (int k = t + 110; k <= t + 260; k++)
			at(k, mc -> {
				double now = mc.level.getGameTime() + 0.5;
				for (Map.Entry<Integer, String> id : RB_IDS.entrySet()) {
					Entity e = mc.level.getEntity(id.getKey());
					if (e == null)
						continue;
					AABB box = e.getBoundingBox();
					double floor = TerrainRebuildClient.drawnFloor(box, now);
					// NaN means no drawn floor, counted as no sink. A floor at 70.3 under feet at
					// 70.0 gives a sink of 0.3, which fails the 0.15 limit. Any collision of the
					// slightly shrunken box raises the sink to at least 0.02.
					double sink = Double.isNaN(floor) ? 0 : floor - box.minY;
					if (!mc.level.noCollision(e, box.deflate(0.02)))
						sink = Math.max(sink, 0.02);
					RB_SINK.merge(id.getValue(), Math.max(0, sink), Math::max);
					if (!Double.isNaN(floor) && floor < box.minY + 1.5)
						RB_HOVER.merge(id.getValue(), Math.max(0, box.minY - floor), Math::max);
				}
			});
		for (int k = t + 14; k <= t + 300; k += 3) {
			int tick = k - t;
			at(k, mc -> server(mc, sp -> {
				ArrayList<LivingEntity> tracked = new ArrayList<>(rbBodies(sp));
				tracked.add(sp);
				for (LivingEntity e : tracked) {
					// Tagged bodies use "hm_rb_<index> <path>" and the player uses "player
					// player".
					String key = e.entityTags().stream().filter(g -> g.startsWith("hm_rb_")).findFirst().orElse(e == sp ? "player" : "?") + " "
							+ BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
					Map<String, Object> m = RB_TRACK.computeIfAbsent(key, x -> Collections.synchronizedMap(new LinkedHashMap<>()));
					boolean embedded = !sp.level().noCollision(e, e.getBoundingBox().deflate(0.02));
					double y = e.getY() - origin.y;
					m.put("t" + tick, String.format(Locale.ROOT, "%.2f%s", y, embedded ? " IN_BLOCKS" : ""));
					// The lowest value starts at 0.0, so it only records dips below the origin
					// height.
					m.put("lowest", Math.min((Double) m.getOrDefault("lowest", 0.0), y));
					if (embedded)
						m.put("embedded_ticks", (Integer) m.getOrDefault("embedded_ticks", 0) + 1);
				}
			}));
		}
		for (int k = t + 150; k <= t + 240; k += 15)
			shot(k, String.format(Locale.ROOT, "rebuild_rise_t%03d", k - t), "rbcam");
		shot(t + 305, "rebuild_after", "rbcam");
		at(t + 310, mc -> server(mc, sp -> {
			List<String> summary = new ArrayList<>();
			for (LivingEntity e : rbBodies(sp)) {
				boolean embedded = !sp.level().noCollision(e, e.getBoundingBox().deflate(0.02));
				double y = e.getY() - origin.y;
				RbBody b = rbSpec(e);
				// Fighting bodies pass above -0.1 blocks; all others must end within 0.1 of the
				// origin height. Both must be alive and not inside blocks.
				boolean pass = e.isAlive() && !embedded
						&& (b != null && b.fights() ? y > -0.1 : Math.abs(y) < 0.1);
				summary.add((pass ? "PASS " : "FAIL ")
						+ BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath()
						+ String.format(Locale.ROOT, " end %.2f%s alive %s", y, embedded ? " IN_BLOCKS" : "", e.isAlive()));
			}
			List<String> drawn = new ArrayList<>();
			for (Map.Entry<String, Double> e : new TreeMap<>(RB_SINK).entrySet())
				drawn.add(String.format(Locale.ROOT, "%s %s max sink %.2f",
						e.getValue() <= 0.15 ? "PASS" : "FAIL", e.getKey(), e.getValue()));
			rec("rebuild", "drawn_sink", drawn);
			rec("rebuild", "drawn_hover", new TreeMap<>(RB_HOVER));
			rec("rebuild", "summary", summary);
			rec("rebuild", "track", new LinkedHashMap<>(RB_TRACK));
			rec("rebuild", "pending_after", TerrainRebuildService.pending(sp.level()));
			CombatImpactConfig.REBUILD_DELAY_SECONDS.set(30);
		}));
		at(t + 312, mc -> command(mc, "kill @e[tag=hm_rb]"));
		return t + 316;
	}

	/**
	 * Maps a body back to its list entry through its index tag; returns null for entities without
	 * one, such as the player.
	 */
	private static RbBody rbSpec(LivingEntity e) {
		for (int i = 0; i < RB_BODIES.size(); i++)
			if (e.entityTags().contains("hm_rb_" + i))
				return RB_BODIES.get(i);
		return null;
	}

	/**
	 * Every living entity tagged hm_rb within 80 blocks of the player.
	 */
	private static List<LivingEntity> rbBodies(ServerPlayer sp) {
		return sp.level().getEntitiesOfClass(LivingEntity.class, sp.getBoundingBox().inflate(80),
				e -> e.entityTags().contains("hm_rb"));
	}

	/**
	 * Dummy distance for each ability's leeway trial; abilities without an entry are skipped by
	 * leeway().
	 */
	private static final Map<String, Double> LEEWAY = Map.ofEntries(
			Map.entry("fishbone_rending_bite", 8.0), Map.entry("spider_venom_thread", 7.0), Map.entry("spider_web_snare", 6.0),
			Map.entry("beast_mindless_lunge", 6.0), Map.entry("beast_mindless_crushing_grab", 3.6),
			Map.entry("beast_mindless_ravenous_slam", 3.8),
			Map.entry("beast_scorpion_venom_shot", 10.0), Map.entry("beast_scorpion_venom_pin", 10.0),
			Map.entry("beast_scorpion_pincer_execution", 4.6),
			Map.entry("beast_mosquito_siphon", 5.2), Map.entry("beast_mosquito_blood_scent_needle", 10.0),
			Map.entry("beast_mosquito_swarm_pierce", 7.0), Map.entry("beast_cyclops_eye_burst", 10.0),
			Map.entry("beast_cyclops_ocular_lock", 10.0), Map.entry("beast_cyclops_focused_cero", 10.0),
			Map.entry("menos_cero_barrage", 16.0),
			Map.entry("cero", 10.0),
			Map.entry("adjuchas_savage_crush", 6.0), Map.entry("horned_cero_barrage", 10.0),
			Map.entry("tentacle_maw_pull", 8.0), Map.entry("panther_lunge", 6.0),
			Map.entry("fishbone_bone_cero", 10.0));

	/**
	 * While true, aim() holds the client at yaw 0 and level pitch instead of pitching toward a
	 * villager.
	 */
	private static volatile boolean levelAim;

	/**
	 * One PASS/FAIL line per trial, copied into the report when the leeway block ends.
	 */
	private static final List<String> LEEWAY_SUMMARY = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Filters forms itself rather than through want(): when ONLY names any form, only those forms
	 * run. Each form with leeway entries is set up, its hands emptied, and each move is tried
	 * straight ahead and again 1.4 blocks aside.
	 */
	private static int leeway(int start) {
		int t = start;
		boolean anyForm = FORMS.stream().anyMatch(f -> ONLY.contains(f.id()));
		for (FormSpec f : FORMS) {
			if (anyForm && !ONLY.contains(f.id()))
				continue;
			List<String> moves = f.abilities().stream().filter(LEEWAY::containsKey).toList();
			if (moves.isEmpty())
				continue;
			t = setup(t, f);
			t = emptyHands(t, f);
			for (String id : moves) {
				t = leewayTrial(t, f, id, 0.0);
				t = leewayTrial(t, f, id, 1.4);
			}
		}
		at(t, mc -> {
			levelAim = false;
			REPORT.put("leeway_summary", List.copyOf(LEEWAY_SUMMARY));
		});
		return t + 2;
	}

  /**
   * Places the dummy at the move's leeway distance, either straight ahead or
   * offset to the side, fires the move and records whether it hit.
   */
  private static int leewayTrial(int start, FormSpec f, String id, double side) {
    // Level aim is switched on at the first teleport and stays on until leeway() ends.
    int c = start + 16;
    double dz = LEEWAY.get(id);
    String label = "leeway." + id + (side == 0 ? ".ahead" : ".aside");
    String key = f.id() + ":" + id;
    at(c - 14, mc -> {
      levelAim = true;
      Vec3 o = origin;
      if (o == null) {
        return;
      }
      command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0",
          o.x, o.y, o.z));
      command(mc, String.format(Locale.ROOT,
          "tp @e[tag=%s] %.2f %.2f %.2f 180 0", "hm_dummy",
          o.x + side, o.y, o.z + dz));
      command(mc, "effect clear @e[tag=hm_dummy]");
      command(mc, "data merge entity @e[tag=hm_dummy,limit=1] {Health:1000f,Motion:[0d,0d,0d]}");
    });
    at(c - 8, mc -> server(mc, sp -> {
      clearGates(sp);
      fillRei(sp);
      Map<String, Object> slot = assignSlot(sp, id, f.abilities());
      SLOTS.put(key, (Integer) slot.get("slot"));
    }));
    at(c - 2, mc -> server(mc, sp -> {
      // Yaw and pitch are zeroed on the server as well, because levelAim steers only the client.
      sp.setYRot(0F);
      sp.setXRot(0F);
      sp.setYHeadRot(0F);
      Map<String, Object> before = new LinkedHashMap<>();
      before.put("eye_height", sp.getEyeHeight());
      before.put("dummy", dummyState(sp));
      rec(f.id(), label + ".before", before);
    }));
    at(c, mc -> sendSlot(mc, f, label, key));
    at(c + 5, mc -> server(mc,
        sp -> rec(f.id(), label + ".after",
            outcome(sp, f, id, SLOTS.getOrDefault(key, 1)))));
    shot(c + 10, f.id() + "_" + id
        + (side == 0 ? "_leeway_ahead" : "_leeway_aside"), "side");
    int length = f.tier() == Tier.MENOS ? 100 : 70;
    at(c + length - 8, mc -> server(mc, sp -> {
      LivingEntity d = dummy(sp);
      // A hit means the dummy lost at least 0.5 of the 1000 health it was reset to.
      boolean hit = d != null && d.getHealth() < 999.5F;
      rec(f.id(), label + ".hit", hit);
      rec(f.id(), label + ".dummy", dummyState(sp));
      Vec3 o = origin;
      if (o != null) {
        rec(f.id(), label + ".caster_offset", String.format(
            Locale.ROOT, "%.2f %.2f %.2f", sp.getX() - o.x,
            sp.getY() - o.y, sp.getZ() - o.z));
      }
      LEEWAY_SUMMARY.add(String.format(Locale.ROOT,
          "%s %s %s at %.1f%s: %s", hit ? "PASS" : "FAIL", f.id(), id, dz,
          side == 0 ? " ahead" : " +1.4 aside", dummyState(sp)));
    }));
    return c + length;
  }

  /**
   * Completes every phase-one task except the trial and checks over time
   * whether the Beast trial starts on its own.
   */
  private static int trialAutoStart(int start) {
    // Four fixed samples at 3, 8, 12 and 20 seconds after the reset, then chat from t to t+440;
    // returns t+480.
    FormSpec f = FORMS.stream()
        .filter(x -> x.id().equals("beast_mindless")).findFirst().orElseThrow();
    int t = setup(start, f);
    // One-element arrays act as mutable holders shared by the lambdas; they are written and read
    // only in server tasks.
    String[] trialId = {""};
    long[] readyAt = {0};
    at(t, mc -> server(mc, sp -> {
      BeastEvolutionProgress p = BeastEvolutionCapability.get(sp);
      BeastEvolutionTree tree = BeastEvolutionService.getActiveTree(sp);
      Map<String, Object> out = new LinkedHashMap<>();
      if (p == null || tree == null) {
        out.put("error", "no Beast progress or tree");
        rec("trial", "setup", out);
        return;
      }
      p.taskProgress.clear();
      p.completedPhases.clear();
      p.startedTrials.clear();
      p.purchasedNodes.clear();
      p.earnedPoints = 0;
      p.capstoneComplete = false;
      p.readyForMenos = false;
      // Every phase-one task except the trial is set to its full count. If several task ids end in
      // "_trial", the last one in the list is the one watched.
      for (BeastEvolutionTree.Task task : tree.getTasksForPhase(1)) {
        if (task.id.endsWith("_trial")) {
          trialId[0] = task.id;
        } else {
          p.setTaskCount(task.id, task.count);
        }
      }
      p.markDirty();
      readyAt[0] = sp.level().getGameTime();
      out.put("trial_task", trialId[0]);
      out.put("active_phase", BeastEvolutionService.getActivePhase(p));
      out.put("player_ticks_alive", sp.tickCount);
      rec("trial", "setup", out);
    }));
    for (int seconds: new int[] {3, 8, 12, 20}) {
      at(t + seconds * 20, mc -> server(mc, sp -> {
        BeastEvolutionProgress p = BeastEvolutionCapability.get(sp);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("seconds_since_ready",
            (sp.level().getGameTime() - readyAt[0]) / 20D);
        out.put("started", p != null && p.startedTrials.contains(trialId[0]));
        out.put("trial_count", p == null ? -1 : p.getTaskCount(trialId[0]));
        rec("trial", "at_" + seconds + "s", out);
      }));
    }
    shot(t + 80, "trial_countdown", "side");
    at(t + 440, mc -> rec("trial", "messages", messages(t, t + 440)));
    return t + 480;
  }

  /**
   * Finishes each Hollow type with the Beast lunge and checks that the
   * signature-finish task is credited exactly once per kill.
   */
  private static int signatureCredit(int start) {
    // Each of the four victims takes 60 ticks: summon at c-14, set up at c-8, cast at c, verdict
    // at c+30 and removal at c+34.
    FormSpec f = FORMS.stream()
        .filter(x -> x.id().equals("beast_mindless")).findFirst().orElseThrow();
    int t = setup(start, f);
    String[] finishId = {""};
    at(t, mc -> server(mc, sp -> {
      BeastEvolutionProgress p = BeastEvolutionCapability.get(sp);
      BeastEvolutionTree tree = BeastEvolutionService.getActiveTree(sp);
      Map<String, Object> out = new LinkedHashMap<>();
      if (p == null || tree == null) {
        out.put("error", "no Beast progress or tree");
        rec("credit", "setup", out);
        return;
      }
      p.taskProgress.clear();
      p.completedPhases.clear();
      p.startedTrials.clear();
      p.purchasedNodes.clear();
      p.earnedPoints = 0;
      p.capstoneComplete = false;
      p.readyForMenos = false;
      for (BeastEvolutionTree.Task task : tree.getTasksForPhase(1)) {
        // The last phase-one task whose type is signature_finish supplies the counted id.
        if ("signature_finish".equals(task.type)) {
          finishId[0] = task.id;
        }
      }
      p.markDirty();
      out.put("finish_task", finishId[0]);
      out.put("active_phase", BeastEvolutionService.getActivePhase(p));
      rec("credit", "setup", out);
    }));
    String id = "beast_mindless_lunge";
    String key = f.id() + ":" + id;
    int offset = t + 10;
    for (String victim: new String[] {"hollow_demi_mindless", "hollow_fishbone_d",
        "hollow_acidwire", "hollow_scorpion"}) {
      int c = offset + 20;
      String label = "credit." + victim;
      int[] before = {0};
      reset(c - 18, f, Double.NaN);
      at(c - 14, mc -> {
        Vec3 o = origin;
        if (o == null) {
          return;
        }
        // Victims are summoned without AI, 3 blocks ahead and facing the player.
        command(mc, String.format(Locale.ROOT,
            "summon bleachcraft:%s %.2f %.2f %.2f {NoAI:1b,Rotation:[180f,0f],Tags:[\"hm_credit\"]}",
            victim, o.x, o.y, o.z + 3.0));
      });
      at(c - 8, mc -> server(mc, sp -> {
        clearGates(sp);
        fillRei(sp);
        SLOTS.put(key, (Integer) assignSlot(sp, id, f.abilities()).get("slot"));
        BeastEvolutionProgress p = BeastEvolutionCapability.get(sp);
        before[0] = p == null ? -1 : p.getTaskCount(finishId[0]);
        int found = 0;
        for (Entity e: sp.level().getAllEntities()) {
          if (e instanceof LivingEntity living
              && living.entityTags().contains("hm_credit")) {
            // Health is set to 1 so the lunge's hit is the kill being credited.
            living.setHealth(1F);
            found++;
          }
        }
        rec("credit", label + ".spawned", found);
      }));
      at(c, mc -> sendSlot(mc, f, label, key));
      at(c + 30, mc -> server(mc, sp -> {
        BeastEvolutionProgress p = BeastEvolutionCapability.get(sp);
        int after = p == null ? -1 : p.getTaskCount(finishId[0]);
        int alive = 0;
        for (Entity e: sp.level().getAllEntities()) {
          if (e instanceof LivingEntity living
              && living.entityTags().contains("hm_credit") && living.isAlive()) {
            alive++;
          }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("before", before[0]);
        out.put("after", after);
        out.put("victim_alive", alive);
        // Verdict: FAIL if any victim is still alive, PASS if the count rose by exactly one, FAIL
        // otherwise.
        out.put("verdict", (alive > 0
            ? "FAIL not killed" : after == before[0] + 1 ? "PASS" : "FAIL not counted"));
        rec("credit", label, out);
      }));
      at(c + 34,
          mc -> command(mc, "kill @e[tag=hm_credit]"));
      offset = c + 40;
    }
    return offset;
  }

  /**
   * Spawns a hostile NPC of the given kind next to the player and hits it every
   * eight ticks, recording whether it held hyper armor, which actions it ran and
   * how much damage the player took.
   */
  private static int armorChain(int start, String who) {
    // Timeline: positions are set at s-16 and the NPC spawns at s-10. Fifteen hits follow every 8
    // ticks from s to s+112, the verdict comes at s+124 and removal at s+126; returns s+136.
    int s = start + 20;
    String label = "armorchain." + who;
    float[] last = {0F};
    float[] taken = {0F};
    int[] armoredTicks = {0};
    List<String> actions = new ArrayList<>();
    List<String> events = Collections.synchronizedList(new ArrayList<>());
    at(s - 16, mc -> {
      Vec3 o = origin;
      if (o == null) {
        return;
      }
      command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0",
          o.x, o.y, o.z));
      command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f",
          "hm_dummy", o.x - 30, o.y, o.z + 6));
    });
    at(s - 10, mc -> server(mc, sp -> {
      Mob npc;
      // "menos" builds a procedural Menos; any other value is looked up as a registry path in the
      // mod's namespace, and a non-mob result records an error.
      if (who.equals("menos")) {
        npc = ProceduralHollowEntity.create(sp.level(),
            ProceduralHollowEntity.HollowTier.MENOS,
            ProceduralHollowEntity.HollowVariant.GILLIAN);
      } else {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
            .getValue(Identifier.fromNamespaceAndPath("bleachcraft", who));
        Entity created = type.create(sp.level(), EntitySpawnReason.COMMAND);
        npc = created instanceof Mob m ? m : null;
      }
      if (npc == null) {
        rec("armorchain", label + ".error", "no npc");
        return;
      }
      sp.setGameMode(GameType.SURVIVAL);
      // Resistance is removed so the damage the player takes shows up in the readings.
      sp.removeEffect(MobEffects.RESISTANCE);
      BleachcraftModVariables.PlayerVariables vars =
          BleachcraftModVariables.get(sp);
      vars.Reikaku = Math.max(vars.Reikaku, 40);
      vars.syncPlayerVariables(sp);
      npc.setPos(sp.getX(), sp.getY(), sp.getZ() + 4);
      npc.setYRot(180F);
      npc.addTag("hm_chain");
      npc.setPersistenceRequired();
      sp.level().addFreshEntity(npc);
      npc.setTarget(sp);
      sp.setHealth(sp.getMaxHealth());
      last[0] = sp.getHealth();
      long t0 = sp.level().getGameTime();
      Mob watched = npc;
      // The hook records only events from this NPC, timed in ticks from the spawn, and is cleared
      // at the verdict.
      AbstractStaticHollowEntity.qaEvents = (hollow, event) -> {
        if (hollow == watched) {
          events.add((hollow.level().getGameTime() - t0) + " " + event);
        }
      };
    }));
    for (int k = 0; k < 15; k++) {
      int hitAt = s + k * 8;
      at(hitAt, mc -> server(mc, sp -> {
        for (Entity e : sp.level().getAllEntities()) {
          if (e instanceof LivingEntity npc
              && npc.entityTags().contains("hm_chain") && npc.isAlive()) {
            if (CombatArmorService.hasHyperArmor(npc)) {
              armoredTicks[0]++;
            }
            // Action comes from the procedural entity's current action or the static hollow's
            // acting flag; consecutive repeats are logged once.
            String action = npc instanceof ProceduralHollowEntity.CustomEntity m
                ? m.getCurrentAction()
                : npc instanceof AbstractStaticHollowEntity h
                    ? (h.isActing() ? "acting" + (h.armoredActing() ? "(armored)" : "") : "")
                    : "";
            if (!action.isEmpty()
                && (actions.isEmpty()
                || !actions.get(actions.size() - 1).equals(action))) {
              actions.add(action);
            }
            // Damage is measured since the last reading and the player is then healed: a reading
            // of 14 after 20 adds 6 to the total.
            taken[0] += Math.max(0F, last[0] - sp.getHealth());
            sp.setHealth(sp.getMaxHealth());
            last[0] = sp.getHealth();
            // Bypass invulnerability so every hit is tested, not just the first.
            npc.invulnerableTime = 0;
            npc.hurtServer(sp.level(), sp.damageSources().playerAttack(sp), 2F);
            // Keep it from drifting off between hits.
            npc.setDeltaMovement(
                0, Math.min(0, npc.getDeltaMovement().y), 0);
            // Flags the velocity change for sending to clients.
            npc.hurtMarked = true;
            events.add("dist " + String.format(Locale.ROOT, "%.2f",
                npc.distanceTo(sp)));
          }
        }
      }));
    }
    int end = s + 15 * 8 + 4;
    at(end, mc -> server(mc, sp -> {
      taken[0] += Math.max(0F, last[0] - sp.getHealth());
      Map<String, Object> out = new LinkedHashMap<>();
      out.put("armored_at_m1", armoredTicks[0]);
      out.put("actions", actions);
      out.put("player_damage_taken", taken[0]);
      out.put("npc_events", new ArrayList<>(events));
      AbstractStaticHollowEntity.qaEvents = null;
      // PASS needs both some damage to the player and at least one hit landing while hyper armor
      // was up.
      out.put("verdict", taken[0] > 0 && armoredTicks[0] > 0 ? "PASS" : "FAIL");
      rec("armorchain", label, out);
    }));
    shot(s + 40, "armorchain_" + who + "_t40", "side");
    at(end + 2, mc -> command(mc, "kill @e[tag=hm_chain]"));
    return end + 12;
  }

  /** Form and camera spec for the Vasto stage of the evolution run. */
  private static final FormSpec EVOLVE_VASTO = new FormSpec(
      "vasto_white", HollowForm.VASTO_WHITE, Tier.ADJUCHAS, "vasto", null,
      34, 3.6, false, List.of());

  /**
   * Staged as fishbone. It is captured evolving into a beast, then switched straight to the Vasto
   * spec without a capture, then captured evolving to an arrancar through level 35 and reconcile.
   */
  private static int evolve(int start) {
    FormSpec fishbone = FORMS.get(0);
    int t = setup(start, fishbone);
    t = evolveOnce(t, fishbone, "evolve_demi_to_beast", sp -> {
      BleachcraftModVariables.PlayerVariables vars =
          BleachcraftModVariables.get(sp);
      vars.Rank = "Beast Hollow";
      vars.Level = 14D;
      vars.syncPlayerVariables(sp);
      AppearanceVariables appearance = AppearanceVariables.get(sp);
      appearance.HollowFormType = "beast_mindless";
      appearance.syncAppearance(sp);
    });
    // The switch to Vasto is applied directly; its client form and cameras are checked 30 ticks
    // later.
    at(t, mc -> server(mc, sp -> {
      BleachcraftModVariables.PlayerVariables vars =
          BleachcraftModVariables.get(sp);
      vars.Rank = "Vasto Lorde";
      vars.Level = EVOLVE_VASTO.level();
      vars.syncPlayerVariables(sp);
      AppearanceVariables appearance = AppearanceVariables.get(sp);
      appearance.HollowFormType = EVOLVE_VASTO.id();
      appearance.syncAppearance(sp);
    }));
    at(t + 30, mc -> {
      rec("evolve", "vasto_form", String.valueOf(HollowForms.resolve(mc.player)));
      placeCameras(mc, EVOLVE_VASTO);
    });
    reset(t + 32, EVOLVE_VASTO, Double.NaN);
    return evolveOnce(t + 40, EVOLVE_VASTO, "evolve_vasto_to_arrancar", sp -> {
      BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
      vars.Level = 35D;
      vars.syncPlayerVariables(sp);
      HollowProgressionService.reconcile(sp);
    });
  }

  // Applies one form change and captures the transformation at fixed moments.
  private static int evolveOnce(int start, FormSpec spec, String label,
      Consumer<ServerPlayer> change) {
    // The change is applied at s+6, after the body watcher is unsuppressed at s+4 so it can react.
    // The watcher is suppressed again at s+82, and the block returns s+92.
    final int s = start;
    reset(s, spec, Double.NaN);
    view(s + 2, "side");
    at(s + 4, mc -> HollowBodyWatcher.suppressed = false);

    at(s + 6, mc -> server(mc, sp -> {
      change.accept(sp);
      rec(label, "after_change", characterState(sp));
      rec(label, "rank_after", BleachcraftModVariables.get(sp).Rank);
    }));
    // Screenshot moments in seconds after the change.
    double[] moments = {0.45, 0.85, 1.30, 1.62, 1.85, 2.25, 3.0};
    String[] names = {"charge", "closing", "closed", "strain", "reveal",
        "burst", "after"};
    for (int i = 0; i < moments.length; i++) {
      // Seconds become ticks after the change: 0.45 gives s+16 and 1.62 gives s+39; only the
      // reveal shot, at 1.85 s, uses the wide camera.
      shot(s + 7 + (int) Math.round(moments[i] * 20), label + "_" + names[i],
          i == 4 ? "wide" : "side");
    }
    at(s + 7 + 30, mc -> rec(label, "watcher_busy_mid",
        HollowBodyWatcher.busy()));
    at(s + 7 + 75, mc -> {
      rec(label, "client_form_after", String.valueOf(HollowForms.resolve(mc.player)));
      rec(label, "camera_after", String.valueOf(mc.options.getCameraType()));
      HollowBodyWatcher.suppressed = true;
    });
    return s + 7 + 85;
  }

  /**
   * The dummy is made the source of a 2-point mob attack on the player; with no dummy nothing
   * hits, and health_lost reads 0.
   */
  private static void guardHit(ServerPlayer sp, FormSpec f, String label) {
    LivingEntity d = dummy(sp);
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("guarding", WeaponGuardService.isGuarding(sp));
    out.put("parry_window", WeaponGuardService.isParryWindow(sp));
    float before = sp.getHealth();
    if (d != null) {
      out.put("hurt", sp.hurtServer(sp.level(), sp.damageSources().mobAttack(d), 2));
    }
    out.put("health_lost", before - sp.getHealth());
    rec(f.id(), label, out);
  }

  /**
   * Food and movement speed are recorded before moving. Keys are held from w-2 to w+80 with four
   * follow shots, and speed plus distance travelled along z are read at w+40; returns w+90.
   */
  private static int walk(int start, FormSpec f, boolean sprint) {
    int w = start + 16;
    String label = sprint ? "sprint" : "walk";
    reset(w - 14, f, Double.NaN);
    at(w - 10, mc -> server(mc, sp -> {
      Map<String, Object> out = new LinkedHashMap<>();
      out.put("food", sp.getFoodData().getFoodLevel());
      out.put("movement_speed", sp.getAttributeValue(Attributes.MOVEMENT_SPEED));
      rec(f.id(), label + ".before", out);
    }));
    view(w - 4, "follow");
    walkKeys(w - 2, w + 80, sprint);
    for (int dt : new int[] {10, 30, 50, 70}) {
      shot(w + dt, String.format(Locale.ROOT, "%s_%s_t%02d_follow",
          f.id(), label, dt), "follow");
    }
    at(w + 40, mc -> {
      Map<String, Object> out = new LinkedHashMap<>();
      Vec3 o = origin;
      out.put("sprinting", mc.player.isSprinting());
      out.put("speed_blocks_per_tick", mc.player.getDeltaMovement().horizontalDistance());
      if (o != null) {
        out.put("z_travelled", mc.player.getZ() - o.z);
      }
      rec(f.id(), label + ".mid", out);
    });
    return w + 90;
  }

	/**
	 * Only stores the window when its own tick arrives; tick() turns it into key presses. A later
	 * call replaces the window and resets the sprint flag.
	 */
	private static void walkKeys(int tick, int untilTick, boolean sprint) {
		at(tick, mc -> {
			walkFrom = tick;
			walkUntil = untilTick;
			walkSprint = sprint;
		});
	}

	/* --------------------------------------------------- character + flat world */

	private static void prepareClient(Minecraft mc) {
		// Runs at tick 10. The saved FOV and render distance are restored by finish(); the cloud
		// setting was already captured on the first tick.
		savedFov = mc.options.fov().get();
		savedRenderDistance = mc.options.renderDistance().get();

		mc.options.fov().set(70);
		mc.options.renderDistance().set(8);

		// The body watcher stays suppressed for the whole run except inside evolveOnce and after
		// finish().
		HollowBodyWatcher.suppressed = true;

		Map<String, Object> settings = new LinkedHashMap<>();
		settings.put("fov_before", savedFov);
		settings.put("render_distance_before", savedRenderDistance);
		settings.put("clouds_before", String.valueOf(savedClouds));
		REPORT.put("client_settings", settings);
	}

	/**
	 * Asks once for a new survival flat world with a random seed, passing the current screen
	 * along.
	 */
	private static void createFlatWorld(Minecraft mc) {
		REPORT.put("flat_world_created", "HollowMovesQaFlat");

		mc.createWorldOpenFlows().createFreshLevel("HollowMovesQaFlat",
				new LevelSettings("Hollow Moves QA (flat)", GameType.SURVIVAL, LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT),
				WorldOptions.defaultWithRandomSeed(),
				registries -> registries
						.lookupOrThrow(Registries.WORLD_PRESET)
						.getOrThrow(WorldPresets.FLAT)
						.value()
						.createWorldDimensions(),
				mc.gui.screen());

	}

	/** Closes the character-select flow on both sides and drops the open screen. */
	private static void passCharacterSelect(Minecraft mc) {
		// The screen class is recorded before anything changes. The server closes the flow and
		// releases its hold, the client drops its hold, and the screen is cleared.
		REPORT.put("login_screen", mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getSimpleName());

		server(mc, sp -> {
			CharacterFlowService.close(sp);
			CharacterFlowService.releaseHold(sp);
		});
		CharacterFlowClient.dropHold();

		mc.gui.setScreen(null);

	}

	/* ------------------------------------------------------------- world + arena */

	private static void arena(Minecraft mc) {
		// Time and weather are frozen and mob spawning is turned off; each setting is issued under
		// two rule names, and with output suppressed a name the server does not accept produces no
		// chat line.
		command(mc, "time set noon");
		command(mc, "weather clear");
		command(mc, "gamerule advance_time false");
		command(mc, "gamerule doDaylightCycle false");
		command(mc, "gamerule advance_weather false");
		command(mc, "gamerule doWeatherCycle false");
		command(mc, "gamerule doMobSpawning false");
		command(mc, "gamerule spawn_mobs false");

		// Removes cameras and a dummy left in the world before new ones are made.
		command(mc, "kill @e[type=minecraft:armor_stand,tag=hm_cam]");
		command(mc, "kill @e[tag=hm_dummy]");

		command(mc, "gamemode survival Dev");
		// Resistance V and Saturation V for 100000 ticks keep the player alive and fed through
		// long runs.
		command(mc, "effect give Dev minecraft:resistance 100000 4 true");
		command(mc, "effect give Dev minecraft:saturation 100000 4 true");

		server(mc, sp -> {
			REPORT.put("character_at_start", characterState(sp));

			if (FLAT) {
				// The heightmap gives the first free height, so the floor is the block below it.
				floorY = sp.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(sp.getX()), (int) Math.floor(sp.getZ())) - 1;
				REPORT.put("flat_world", true);
				REPORT.put("floor_y", floorY);
			}

			/* One cleared grass platform, 61 blocks wide x 126 deep, with 24 blocks of air above it. */
			Vec3 arenaOrigin = new Vec3(Math.floor(sp.getX()) + 0.5, floorY + 1, Math.floor(sp.getZ()) + 0.5);

			MinecraftServer server = sp.level().getServer();
			int x = (int) Math.floor(arenaOrigin.x);
			int z = (int) Math.floor(arenaOrigin.z);
			ServerLevel level = sp.level();
			BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
			BlockState air = Blocks.AIR.defaultBlockState();

			BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
			for (int bx = x - 30; bx <= x + 30; bx++) {
				for (int bz = z - 25; bz <= z + 100; bz++) {
					// Flag 2 sends the change to clients; air above is only written where a block
					// exists.
					level.setBlock(at.set(bx, floorY, bz), grass, 2);

					for (int by = floorY + 1; by <= floorY + 24; by++) {
						if (!level.getBlockState(at.set(bx, by, bz)).isAir()) {
							level.setBlock(at, air, 2);
						}
					}
				}
			}

			boolean floor = true;
			// Checks the four corners, the origin and a point 14 ahead; a failure adds probe
			// values to the report.
			for (int[] c : new int[][] { { x - 30, z - 25 }, { x + 30, z - 25 }, { x - 30, z + 100 }, { x + 30, z + 100 }, { x, z }, { x, z + 14 } }) {
				floor &= sp.level().getBlockState(new BlockPos(c[0], floorY, c[1])).is(Blocks.GRASS_BLOCK)
						&& sp.level().getBlockState(new BlockPos(c[0], floorY + 1, c[1])).isAir();
			}
			REPORT.put("platform_built", floor);

			if (!floor) {
				REPORT.put("platform_probe", List.of(
						String.valueOf(sp.level().getBlockState(new BlockPos(x, floorY, z))),
						String.valueOf(sp.level().getBlockState(new BlockPos(x, floorY + 1, z))),
						String.valueOf(sp.level().getBlockState(new BlockPos(x + 30, floorY, z + 100))),
						sp.level().getMinY() + ".." + sp.level().getMaxY(),
						String.valueOf(sp.position())));
			}

			sp.teleportTo(sp.level(), arenaOrigin.x, arenaOrigin.y, arenaOrigin.z, Set.of(), 0F, 0F, false);

			// The vanilla-mob rule is turned off before the villager dummy is spawned.
			sp.level().getGameRules().set(BleachcraftGameRules.DISABLE_VANILLA_MOBS.get(), false, server);

			Villager dummy = EntityTypes.VILLAGER.create(sp.level(), EntitySpawnReason.COMMAND);
			if (dummy != null) {
				dummy.setNoAi(true);
				dummy.setSilent(true);
				dummy.setPersistenceRequired();
				dummy.addTag("hm_dummy");

				// The dummy's maximum health is raised to 1000 so it survives every test; resets
				// fill it back to 1000.
				dummy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
				dummy.setHealth(1000.0F);

				// 4 blocks ahead of the origin, facing the player.
				dummy.snapTo(arenaOrigin.x, arenaOrigin.y, arenaOrigin.z + 4, 180F, 0F);
				REPORT.put("dummy_spawned", sp.level().addFreshEntity(dummy));
			}

			// Set last, so steps waiting on the origin see a finished arena.
			origin = arenaOrigin;
		});
	}

	/**
	 * Runs at tick 60. A missing origin throws, which tick() turns into a failed finish.
	 */
	private static void summonCameras(Minecraft mc) {
		Vec3 at = origin;
		if (at == null) {
			throw new IllegalStateException("The arena was not built");
		}
		for (String cam : CAMS) {
			// All six stands start at one spot; placeCameras and follow move them later.
			String name = "hm_" + cam;
			/* Each stand carries the shared camera tag and its own name as a tag. */
			command(mc, String.format(Locale.ROOT,
					"summon armor_stand %.2f %.2f %.2f {Invisible:1b,NoGravity:1b,Marker:1b,CustomName:\"%s\",CustomNameVisible:0b,Tags:[\"%s\",\"%s\"]}",
					at.x + 6.0, at.y + 2.0, at.z, name, "hm_cam", name));
		}
	}

	/** The six spots, scaled to the form's size and to the ability distance. */
	private static void placeCameras(Minecraft mc, FormSpec spec) {
		// Spots scale with form height h and ability distance dz. Fishbone (h 2.6, dz 7) gets side
		// = max(6, 6.24) = 6.24, so the side camera stands at (6.24, 1.43, 2.8). Menos (h 19) gets
		// a wide camera at min(70, 68.4) = 68.4 out and 26.6 up.
		Vec3 at = origin;
		if (at == null) {
			return;
		}
		double h = spec.height();
		double dz = abilityDistance(spec);
		double side = Math.max(6.0, 2.4 * h);

		/* { cam, position, look-at }, both as offsets from the origin. */
		Object[][] cams = {
				{ "side", new double[] { side, 0.55 * h, 0.4 * dz }, new double[] { 0, 0.45 * h, 0.4 * dz } },
				{ "front", new double[] { 1.0, 0.6 * h, dz + Math.max(5.0, 1.8 * h) }, new double[] { 0, 0.5 * h, 0 } },
				{ "behind", new double[] { -1.0, 0.8 * h + 1.0, -Math.max(5.0, 2.0 * h) }, new double[] { 0, 0.5 * h, dz } },
				{ "wide", new double[] { Math.min(70.0, Math.max(14.0, 3.6 * h)), Math.max(6.0, 1.4 * h), 0.5 * dz }, new double[] { 0, 0.4 * h, 0.5 * dz } },
				{ "close", new double[] { Math.max(3.5, 1.4 * h), 0.5 * h, 1.5 }, new double[] { 0, 0.5 * h, 0.5 } },
				{ "follow", new double[] { side, 0.55 * h, 0 }, new double[] { 0, 0.45 * h, 0 } }
		};

		// Stands are selected by their hm_<name> tag; the follow spot set here is replaced each
		// tick that camera is in use.
		for (Object[] c : cams) {
			double[] p = (double[]) c[1];
			double[] look = (double[]) c[2];
			command(mc, String.format(Locale.ROOT, "tp @e[tag=hm_%s,limit=1] %.2f %.2f %.2f facing %.2f %.2f %.2f",
					c[0], at.x + p[0], at.y + p[1], at.z + p[2], at.x + look[0], at.y + look[1], at.z + look[2]));
		}
	}

	/* --------------------------------------------------------- gates (server side) */

	/** Distance to stand from the dummy for an M1, derived from the form's reach. */
	private static double m1Distance(FormSpec spec) {
		// Menos stands 8 blocks away. Others use 0.7 of reach clamped to [1.8, 3.2] plus 0.3:
		// reach 3.0 gives 2.4 and reach 2.0 gives 2.1.
		if (spec.tier() == Tier.MENOS) {
			return 8.0;
		}
		return Math.max(1.8, Math.min(3.2, spec.form().reach * 0.7)) + 0.3;
	}

	/** Distance to stand from the dummy for an ability. */
	private static double abilityDistance(FormSpec spec) {
		// Also sets how far forward placeCameras aims.
		return spec.tier() == Tier.MENOS ? 16.0 : 7.0;
	}

	/** Reset between shots: player back to the origin, dummy back in place, cleared and healed. */
	private static void reset(int tick, FormSpec spec, double dz) {
		// The player faces +z at the origin and the dummy faces back. NaN moves the dummy to 30
		// blocks aside and 6 ahead. Effects are cleared, health set to 1000 and motion stopped.
		at(tick, mc -> {
			Vec3 at = HollowMovesClientAudit.origin;
			if (at == null) {
				return;
			}
			/* NaN puts the dummy off to the side, clear of the lane. */
			boolean aside = Double.isNaN(dz);
			command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", at.x, at.y, at.z));
			command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f 180 0",
					"hm_dummy", at.x + (aside ? -30 : 0), at.y, at.z + (aside ? 6.0 : dz)));
			command(mc, "effect clear @e[tag=hm_dummy]");
			command(mc, "data merge entity @e[tag=hm_dummy,limit=1] {Health:1000f,Motion:[0d,0d,0d]}");

		});
	}

	/**
	 * Cooldowns, the hotbar buffer, the cast gate and control locks are all cleared so each cast
	 * starts unblocked.
	 */
	private static void clearGates(ServerPlayer player) {
		BattleHotbarCooldownService.resetAndSync(player);
		BattleHotbarGlobalBuffer.clear(player);
		AbilityCastGateService.clear(player);
		CombatControlService.clearAll(player);
	}

	/**
	 * Reiryoku of 10000 keeps costs from blocking any cast.
	 */
	private static void fillRei(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		vars.CurrentReiryoku = 10000.0;
		vars.syncPlayerVariables(player);
	}

	/**
	 * Marks the Menos path complete: initialized, all three phases, at least six earned points
	 * and the capstone, then sanitizes the hotbar and syncs.
	 */
	private static String completeMenos(ServerPlayer player) {
		// Returns a status line for the setup report, or a message when no Menos data exists.
		MenosEvolutionService.initializeIfNeeded(player);
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(player);
		if (progress == null) {
			return "no Menos evolution data";
		}

		progress.initialized = true;
		for (int i = 1; i <= 3; i++) {
			progress.completedPhases.add("phase_" + i);
		}
		progress.earnedPoints = Math.max(progress.earnedPoints, 6);
		progress.capstoneComplete = true;
		progress.readyForAdjuchas = false;
		progress.markDirty();

		MenosEvolutionService.sanitizeHotbar(player);
		MenosEvolutionService.sync(player);

		return "phases " + progress.completedPhases + " capstone " + progress.capstoneComplete;
	}

	/* --------------------------------------------------------------- the server */

	/** Runs a command on the integrated server with its output suppressed. */
	private static void run(ServerPlayer sp, String command) {
		// Unlike command(), runs at once on the calling server thread, so the following lines of
		// the same task see its effects.
		MinecraftServer server = sp.level().getServer();
		server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), command);
	}

	/**
	 * The slot the ability fires from: its own if it is already on the hotbar, otherwise the
	 * highest of slots 5..2 that holds no body move (5 if all do), which is then overwritten.
	 */
	private static Map<String, Object> assignSlot(ServerPlayer player, String id, List<String> bodyMoves) {
		// Example: casting fishbone_rending_bite for the fishbone form when it is not on the
		// hotbar and slot 5 is empty puts it in slot 5. If slot 5 held fishbone_roar instead, slot
		// 4 would be used. Matching is done on normalized names.
		Map<String, Object> out = new LinkedHashMap<>();
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		out.put("hotbar_before", hotbar(vars));

		int slot = findSlot(vars, id);
		boolean forced = false;
		if (slot < 0) {
			slot = 5;
			for (int candidate = 5; candidate >= 2; candidate--) {
				String value = normalize(move(vars, candidate));
				if (!bodyMoves.contains(value)) {
					slot = candidate;
					break;
				}
			}
			setMove(vars, slot, id);
			vars.syncPlayerVariables(player);
			forced = true;
		}

		out.put("slot", slot);
		out.put("forced", forced);
		return out;
	}

	/** Every gate the ability has to pass, as seen from the server. */
	private static Map<String, Object> diagnose(ServerPlayer player, FormSpec spec, String id, int slot) {
		// Extends characterState with every gate; a slot of 0 or less skips the slot value and
		// cooldown.
		Map<String, Object> d = characterState(player);
		d.put("ability", id);
		d.put("slot", slot);
		if (slot > 0) {
			d.put("slot_value", move(BleachcraftModVariables.get(player), slot));
		}

		d.put("can_act_generic_ability", CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY));
		d.put("ability_lock_until", CombatControlService.getAbilityLockUntil(player));
		CompoundTag nbt = player.getPersistentData();
		d.put("nbt_bc_ability_lock", nbt.getBooleanOr("bc_ability_lock", false));
		d.put("nbt_bc_cc_managed_ability_lock", nbt.getBooleanOr("bc_cc_managed_ability_lock", false));
		d.put("hard_cc", CombatControlService.isHardCc(player));
		d.put("sheathe_transition", WeaponSheatheTransitionService.isActive(player));
		d.put("grabbed", ControlledGrabService.isHeld(player));
		d.put("guarding", WeaponGuardService.isGuarding(player));
		d.put("hotbar_buffered", BattleHotbarGlobalBuffer.isBuffered(player));

		String domain = domain(spec, id);
		if (slot > 0) {
			d.put("slot_cooldown_remaining", BattleHotbarCooldownService.remainingTicks(player, domain, slot));
		}
		AbilityUseResult gate = AbilityCastGateService.checkStart(player, AbilityCastKeys.hotbar(domain, id));
		// Denials record the reason and remaining ticks.
		d.put("cast_gate", gate.isAllowed() ? "allowed" : gate.getDenyReason() + " " + gate.getRemainingTicks());

		switch (spec.tier()) {
			case DEMI -> {
				d.put("demi_ability", DemiHollowAbilityDispatcher.isDemiHollowAbility(id));
				d.put("can_assign", DemiHollowAbilityDispatcher.canAssign(player, id));
			}
			case BEAST -> {
				d.put("implemented", BeastHollowSignatureAbility.isImplementedAbilityId(id));
				d.put("eligible", BeastHollowSignatureAbility.isEligible(player, id));
			}
			case MENOS -> d.put("can_assign", MenosEvolutionAbility.canAssign(player, id));
			case ADJUCHAS -> {
				d.put("supported_adjuchas", AdjuchasEvolutionService.isSupportedAdjuchas(player));
				d.put("can_assign", AdjuchasEvolutionAbility.canAssign(player, id));
			}
			default -> {
			}
		}
		return d;
	}

	/** What the cast left behind on the player and the dummy. */
	private static Map<String, Object> outcome(ServerPlayer player, FormSpec spec, String id, int slot) {
		// Read five ticks after the send; the key try_use_true holds whether the global hotbar
		// buffer is still set.
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("game_time", player.level().getGameTime());
		out.put("try_use_true", BattleHotbarGlobalBuffer.isBuffered(player));
		out.put("slot_cooldown_remaining", BattleHotbarCooldownService.remainingTicks(player, domain(spec, id), slot));
		out.put("rei_after", BleachcraftModVariables.get(player).CurrentReiryoku);
		out.put("ability_lock_until", CombatControlService.getAbilityLockUntil(player));
		out.put("main_hand", String.valueOf(player.getMainHandItem()));
		out.put("dummy", dummyState(player));
		return out;
	}

	/** Walks the Fishbone Roar checks in order and names the first one that stops the cast. */
	private static String predictRoar(ServerPlayer player) {
		// Returns the first failing check in this order; reaching the end means empty hands and
		// reiryoku of at least 4.0.
		if (!(player.level() instanceof ServerLevel)) {
			return "not a server level";
		}
		if (!FishboneRoarAbility.isEligible(player)) {
			return "isEligible false (not a Fishbone Demi-Hollow): silent";
		}
		if (!CombatControlService.canAct(player, CombatAction.GENERIC_ABILITY)) {
			return "canAct(GENERIC_ABILITY) false: silent";
		}
		if (player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()) {
			if (BleachcraftModVariables.get(player).CurrentReiryoku < 4.0) {
				return "Reiryoku below 4.0: action-bar \"Not enough Reiryoku\"";
			}
			return "passes every check (casts)";
		}
		return "hands not empty (main " + String.valueOf(player.getMainHandItem()) + ", off "
				+ String.valueOf(player.getOffhandItem()) + "): action-bar \"Fishbone Roar requires empty hands.\"";
	}

	/** The hotbar cooldown domain the ability is keyed under. */
	private static String domain(FormSpec spec, String id) {
		// A cero under the Menos tier uses the arrancar domain; a Demi ability such as
		// spider_web_snare uses spider_web_snare_hotbar.
		if ("cero".equals(id) && spec.tier() == Tier.MENOS) {
			return "arrancar_hotbar";
		}
		return switch (spec.tier()) {
			case DEMI -> id + "_hotbar";
			case BEAST -> "beast_hollow_signature_hotbar";
			case MENOS -> "menos_evolution_hotbar";
			case ADJUCHAS -> "adjuchas_evolution_hotbar";
			case VASTO, ARRANCAR -> "arrancar_hotbar";
		};
	}

	/**
	 * Returns a new map on each call, which callers extend with their own fields.
	 */
	private static java.util.Map<String, Object> characterState(ServerPlayer sp) {
		java.util.Map<String, Object> s = new LinkedHashMap<>();
		BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(sp);
		s.put("game_time", sp.level().getGameTime());
		s.put("race", v.Race);
		s.put("rank", v.Rank);
		s.put("level", v.Level);
		s.put("form", String.valueOf(net.mcreator.bleachcraft.hollowform.HollowForms.resolve(sp)));
		net.mcreator.bleachcraft.data.AppearanceVariables appearance =
			net.mcreator.bleachcraft.data.AppearanceVariables.get(sp);
		s.put("hollow_form_type", appearance == null ? null : appearance.HollowFormType);
		s.put("battle_mode", v.BattleMode);
		s.put("weapon_sheathed", v.WeaponSheathed);
		s.put("drawn_in_manager", net.mcreator.bleachcraft.WeaponDrawStateManager.isDrawn(sp.getUUID()));
		s.put("drawn_slot", net.mcreator.bleachcraft.WeaponDrawStateManager.getDrawnSlot(sp.getUUID()));
		s.put("drawn_weapon", String.valueOf(net.mcreator.bleachcraft.WeaponDrawStateManager.getDrawnWeapon(sp.getUUID())));
		s.put("selected_slot", sp.getInventory().getSelectedSlot());
		s.put("main_hand", String.valueOf(sp.getMainHandItem()));
		s.put("off_hand", String.valueOf(sp.getOffhandItem()));
		s.put("hotbar", hotbar(v));
		s.put("rei", v.CurrentReiryoku);
		s.put("max_health", sp.getMaxHealth());
		return s;
	}

	/**
	 * Slots 1 to 5, with an empty string for unset slots.
	 */
	private static java.util.List<String> hotbar(BleachcraftModVariables.PlayerVariables v) {
		java.util.List<String> out = new ArrayList<>();
		for (int slot = 1; slot <= 5; slot++) out.add(move(v, slot));
		return out;
	}

	/**
	 * First slot whose normalized move equals the normalized id, or -1.
	 */
	private static int findSlot(BleachcraftModVariables.PlayerVariables v, String id) {
		for (int slot = 1; slot <= 5; slot++)
			if (normalize(move(v, slot)).equals(normalize(id))) return slot;
		return -1;
	}

	/**
	 * Slots outside 1 to 5 give an empty string, as do null values.
	 */
	private static String move(BleachcraftModVariables.PlayerVariables v, int slot) {
		String value = switch (slot) {
			case 1 -> v.Move1;
			case 2 -> v.Move2;
			case 3 -> v.Move3;
			case 4 -> v.Move4;
			case 5 -> v.Move5;
			default -> "";
		};
		return value == null ? "" : value;
	}

	/**
	 * Slots outside 1 to 5 are ignored.
	 */
	private static void setMove(BleachcraftModVariables.PlayerVariables v, int slot, String id) {
		switch (slot) {
			case 1 -> v.Move1 = id;
			case 2 -> v.Move2 = id;
			case 3 -> v.Move3 = id;
			case 4 -> v.Move4 = id;
			case 5 -> v.Move5 = id;
			default -> {}
		}
	}

	/**
	 * Quotes are stripped, the text lowercased, any namespace removed and spaces replaced:
	 * "\"x:Fishbone Roar\"" becomes fishbone_roar. A trailing colon, as in "abc:", is kept.
	 */
	private static String normalize(String raw) {
		if (raw == null) return "";
		String value = raw.replace("\"", "").trim().toLowerCase(Locale.ROOT);
		int colon = value.indexOf(':');
		if (colon >= 0 && colon < value.length() - 1) value = value.substring(colon + 1);
		return value.replace(' ', '_');
	}

	/**
	 * First entity tagged hm_dummy within 80 blocks of the player; the aside spot is within that
	 * range.
	 */
	private static LivingEntity dummy(ServerPlayer sp) {
		java.util.List<LivingEntity> found = sp.level().getEntitiesOfClass(LivingEntity.class,
			sp.getBoundingBox().inflate(80.0), e -> e.entityTags().contains("hm_dummy"));
		return found.isEmpty() ? null : found.getFirst();
	}

	/**
	 * Health plus the position offset from the origin, or "no dummy" when either is missing.
	 */
	private static String dummyState(ServerPlayer sp) {
		LivingEntity dummy = dummy(sp);
		Vec3 o = origin;
		if (dummy == null || o == null) return "no dummy";
		Vec3 off = dummy.position().subtract(o);
		return String.format(java.util.Locale.ROOT, "health %.1f at %.2f %.2f %.2f",
			dummy.getHealth(), off.x, off.y, off.z);
	}

	/**
	 * Sends the hotbar use packet from the client, so the cast reaches the server through its
	 * network handler; the slot defaults to 1.
	 */
	private static void sendSlot(Minecraft mc, FormSpec f, String label, String key) {
		int slot = SLOTS.getOrDefault(key, 1);
		net.neoforged.neoforge.client.network.ClientPacketDistributor.sendToServer(
			new net.mcreator.bleachcraft.network.BattleHotbarUseSlotPayload(slot));
		java.util.Map<String, Object> sent = new LinkedHashMap<>();
		sent.put("tick", ticks);
		sent.put("client_game_time", mc.level.getGameTime());
		sent.put("slot", slot);
		rec(f.id(), label + ".sent", sent);
	}

	/**
	 * Chat lines whose stamped tick falls in [from, to], both ends included.
	 */
	private static List<java.util.Map<String, Object>> messages(int from, int to) {
		List<java.util.Map<String, Object>> out = new ArrayList<>();
		for (var m : MESSAGES) if (((int) m.get("tick")) >= from && ((int) m.get("tick")) <= to) out.add(m);
		return out;
	}

	@SubscribeEvent
	public static void chat(net.neoforged.neoforge.client.event.ClientChatReceivedEvent.System event) {
		// Logged only after plan() and before finish(); overlay is true for action-bar messages.
		if (OUTPUT.isEmpty() || finished || !started) return;
		java.util.Map<String, Object> message = new LinkedHashMap<>();
		message.put("tick", ticks);
		message.put("overlay", event.isOverlay());
		message.put("text", event.getMessage().getString());
		MESSAGES.add(message);
	}

	/**
	 * Runs after each client tick. Handles flat-world creation, waits for a level, player and
	 * integrated server, plans on the first pass, then every tick forces the screen, HUD and
	 * clouds, runs that tick's events, applies camera, aim and keys, and checks for finish or
	 * timeout.
	 */
	@SubscribeEvent
	public static void tick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
		if (OUTPUT.isEmpty() || finished) return;
		Minecraft mc = Minecraft.getInstance();

		if (CREATE_FLAT && !flatRequested && mc.level == null && mc.gui.overlay() == null && mc.gui.screen() != null
				&& ++menuTicks > 40) {
			flatRequested = true;
			createFlatWorld(mc);
			return;
		}

		if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) return;
		try {
			// Post-increment means the first pass runs events for tick 1; VIEW's tick-0 entry
			// still applies through floorEntry.
			if (ticks++ == 0) {
				savedHudHidden = mc.gui.hud.isHidden();
				savedClouds = mc.options.cloudStatus().get();
				savedPauseOnLostFocus = mc.options.pauseOnLostFocus;
				savedMasterVolume = mc.options.getSoundSourceOptionInstance(net.minecraft.sounds.SoundSource.MASTER).get();
				// Master volume is muted for the run and restored by finish().
				mc.options.getSoundSourceOptionInstance(net.minecraft.sounds.SoundSource.MASTER).set(0.0);
				savedCamera = mc.options.getCameraType();
				Files.createDirectories(java.nio.file.Path.of(OUTPUT));
				if (FLAT) passCharacterSelect(mc);
				plan();
				started = true;
			}
			if (FLAT && mc.gui.screen() instanceof net.mcreator.bleachcraft.client.characterflow.CharacterSelectScreen) {
				passCharacterSelect(mc);
			}
			mc.options.pauseOnLostFocus = false;
			// Any open screen is closed each tick so captures show the world.
			mc.gui.setScreen(null);

			// Toggles whenever the hidden state equals hudShown, which hides the HUD except while
			// hudShown is set.
			if (mc.gui.hud.isHidden() == hudShown) mc.gui.hud.toggle();
			if (mc.options.cloudStatus().get() != CloudStatus.OFF) mc.options.cloudStatus().set(CloudStatus.OFF);

			int t = ticks;
			List<Consumer<Minecraft>> now = EVENTS.get(t);
			// Runs a copy, so work that schedules more entries for this same tick cannot disturb
			// the loop.
			if (now != null) for (Consumer<Minecraft> e : List.copyOf(now)) e.accept(mc);
			java.util.Map.Entry<Integer, String> entry = VIEW.floorEntry(t);
			camera(mc, entry == null ? "side" : entry.getValue());
			// Face the NPC during fights; otherwise aim at the nearest villager ahead,
			// unless a sweep or a turn is steering the player.
			if (npcFight) faceNpc(mc);
			else if (sweepStart < 0 && Double.isNaN(turnOffset)) aim(mc);
			// The forward key is held only inside the walk window, and sprint only when walkSprint
			// is also set.
			boolean walking = walkFrom >= 0 && t >= walkFrom && t < walkUntil;
			mc.options.keyUp.setDown(walking);
			mc.options.keySprint.setDown(walking && walkSprint);
			if (end > 0 && t > end && pending == 0 && ++settle > 30) finish(mc, null);
			// 1200 ticks past the planned end, one minute at 20 ticks a second, the run is ended
			// as a failure.
			if (end > 0 && t > end + 1200) throw new IllegalStateException("Audit timeout");
		} catch (Throwable x) {
			finish(mc, x);
		}
	}

	/**
	 * Yaw is always 0 (facing +z). The pitch looks at the nearest villager ahead with dx under 4
	 * and dz over 0.5: an eye 0.645 above the villager's middle at dz 4 gives 9.2 degrees down.
	 * Results are clamped to -30..70.
	 */
	private static void aim(Minecraft mc) {
		if (levelAim) {
			mc.player.setYRot(0.0F);
			mc.player.setXRot(0.0F);
			mc.player.yBodyRot = 0.0F;
			mc.player.yHeadRot = 0.0F;
			return;
		}
		float pitch = 0.0F;
		Villager target = null;
		double best = Double.MAX_VALUE;
		for (Villager v : mc.level.getEntitiesOfClass(Villager.class, mc.player.getBoundingBox().inflate(40.0))) {
			double dx = v.getX() - mc.player.getX();
			double dz = v.getZ() - mc.player.getZ();
			if (Math.abs(dx) < 4.0D && dz > 0.5D && dz < best) { best = dz; target = v; }
		}
		if (target != null) {
			double dy = mc.player.getEyeY() - (target.getY() + target.getBbHeight() * 0.5D);
			pitch = (float) Math.max(-30.0D, Math.min(70.0D, Math.toDegrees(Math.atan2(dy, best))));
		}
		mc.player.setYRot(0.0F);
		mc.player.setXRot(pitch);
		mc.player.yBodyRot = 0.0F;
		mc.player.yHeadRot = 0.0F;
	}

	/**
	 * A feel camera takes priority; otherwise the named stand is used in first person, and with no
	 * such stand the player is shown in third-person front view.
	 */
	private static void camera(Minecraft mc, String name) {
		if (feelCamera != null) {
			mc.setCameraEntity(mc.player);
			mc.options.setCameraType(feelCamera);
			return;
		}
		ArmorStand stand = stand(mc, "hm_" + name);
		if (stand != null) {
			if ("follow".equals(name)) follow(mc, stand);
			mc.setCameraEntity(stand);
			mc.options.setCameraType(CameraType.FIRST_PERSON);
		} else {
			mc.setCameraEntity(mc.player);
			mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
		}
	}

	/**
	 * First armor stand within 120 blocks whose custom name matches.
	 */
	private static ArmorStand stand(Minecraft mc, String tag) {
		net.minecraft.world.phys.AABB around = mc.player.getBoundingBox().inflate(120.0);
		for (ArmorStand stand : mc.level.getEntitiesOfClass(ArmorStand.class, around)) {
			if (stand.getCustomName() != null && stand.getCustomName().getString().equals(tag)) return stand;
		}
		return null;
	}

	/** Places the camera stand beside the player, at a distance scaled to the form's height. */
	private static void follow(Minecraft mc, ArmorStand stand) {
		// For h = 3 the stand sits 7.2 blocks to +x and 1.65 up; setOldPosAndRot removes
		// interpolation from the stand's previous spot.
		FormSpec f = current;
		double h = f == null ? 2.5D : f.height();
		double side = Math.max(6.0D, 2.4D * h);
		Vec3 body = mc.player.position();
		Vec3 at = body.add(side, 0.55D * h, 0.0D);
		Vec3 look = body.add(0.0D, 0.45D * h, 0.0D).subtract(at);
		float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
		float pitch = (float) Math.toDegrees(Math.atan2(-look.y, look.horizontalDistance()));
		stand.snapTo(at.x, at.y, at.z, yaw, pitch);
		stand.setOldPosAndRot();
	}

	/**
	 * The view switches two ticks before the grab so the camera has settled.
	 */
	private static void shot(int tick, String name, String camera) {
		view(tick - 2, camera);
		at(tick, mc -> capture(mc, name, camera));
	}

	private static void capture(Minecraft mc, String name, String camera) {
		shotCount++;
		// pending goes up before the grab and down in its callback on the client thread, so
		// finish() waits for every file.
		pending++;
		java.util.Map<String, Object> info = new LinkedHashMap<>();
		info.put("name", name);
		info.put("tick", ticks);
		long time = mc.level.getGameTime();
		info.put("client_game_time", time);
		info.put("camera", camera);
		net.mcreator.bleachcraft.hollowform.HollowForm form = net.mcreator.bleachcraft.hollowform.HollowForms.resolve(mc.player);
		info.put("form", String.valueOf(form));
		net.mcreator.bleachcraft.client.hollowform.HollowFormClient.Action action =
				net.mcreator.bleachcraft.client.hollowform.HollowFormClient.action(mc.player.getId());
		if (action != null) {
			info.put("action_clip", String.valueOf(action.clip()));
			info.put("action_age", time - action.startTick());
			info.put("action_ticks", action.ticks());
			if (form != null && action.clip() != null) {
				net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler sampler =
						net.mcreator.bleachcraft.client.hollowform.HollowFormAnimator.sampler(form);
				// Records whether the playing action clip exists in the form's sampler.
				info.put("action_clip_in_model", sampler != null && sampler.clipNames().contains(action.clip()));
			}
		}
		Vec3 originPos = origin;
		if (originPos != null) {
			Vec3 off = mc.player.position().subtract(originPos);
			info.put("player_offset", String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", off.x, off.y, off.z));
		}
		info.put("sprinting", mc.player.isSprinting());

		SHOT_LOG.add(info);
		net.minecraft.client.Screenshot.grab(java.nio.file.Path.of(OUTPUT).toFile(), name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
			message -> mc.execute(() -> {
				SCREENSHOTS.add(name + ": " + message.getString());
				pending--;
			}));
	}

	/**
	 * Several calls for one tick run in call order.
	 */
	private static void at(int tick, Consumer<Minecraft> work) {
		EVENTS.computeIfAbsent(tick, k -> new ArrayList<>()).add(work);
	}

	/**
	 * A later call for the same tick replaces the earlier view.
	 */
	private static void view(int tick, String camera) {
		VIEW.put(tick, camera);
	}

	/**
	 * Inner maps are created lazily and synchronized; a repeated key overwrites.
	 */
	private static void rec(String form, String key, Object value) {
		FORM_REPORT.computeIfAbsent(form, k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>())).put(key, value);
	}

	/**
	 * The player is looked up by UUID on the server thread when the task runs. A missing player
	 * skips the work, and a RuntimeException is logged and recorded under its game time without
	 * stopping the run.
	 */
	private static void server(Minecraft mc, Consumer<ServerPlayer> work) {
		IntegratedServer server = mc.getSingleplayerServer();
		java.util.UUID id = mc.player.getUUID();
		server.execute(() -> {
			ServerPlayer sp = server.getPlayerList().getPlayer(id);
			if (sp == null) return;
			try {
				work.accept(sp);
			} catch (RuntimeException exception) {
				BleachcraftMod.LOGGER.error("Hollow moves audit (server step)", exception);
				REPORT.put("server_error_" + sp.level().getGameTime(), exception.toString());
			}
		});
	}

	/**
	 * Queued, not immediate; its order relative to server() tasks follows the order they were
	 * queued.
	 */
	private static void command(Minecraft mc, String command) {
		IntegratedServer server = mc.getSingleplayerServer();
		server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), command));
	}

	/**
	 * Releases keys, unsuppresses the watcher and restores every captured option. It then writes
	 * the report while holding REPORT, FORM_REPORT and each inner map, so no server task can
	 * change them during the copy.
	 */
	private static void finish(Minecraft mc, Throwable failure) {
		finished = true;
		mc.options.keyUp.setDown(false);
		mc.options.keySprint.setDown(false);
		net.mcreator.bleachcraft.client.evolution.hollow.HollowBodyWatcher.suppressed = false;
		mc.setCameraEntity(mc.player);
		if (savedCamera != null) mc.options.setCameraType(savedCamera);
		if (savedFov != null) mc.options.fov().set(savedFov);
		if (savedRenderDistance != null) mc.options.renderDistance().set(savedRenderDistance);
		if (savedClouds != null) mc.options.cloudStatus().set(savedClouds);
		if (savedPauseOnLostFocus != null) mc.options.pauseOnLostFocus = savedPauseOnLostFocus;
		if (savedMasterVolume != null) mc.options.getSoundSourceOptionInstance(net.minecraft.sounds.SoundSource.MASTER).set(savedMasterVolume);

		if (savedHudHidden != null && mc.gui.hud.isHidden() != savedHudHidden) mc.gui.hud.toggle();
		REPORT.put("status", failure == null ? "done" : "failed");
		if (failure != null) {
			REPORT.put("failure", failure.toString());
			BleachcraftMod.LOGGER.error("Hollow moves audit", failure);
		}
		REPORT.put("ticks", ticks);
		REPORT.put("shots", shotCount);
		REPORT.put("pending_screenshots", pending);
		try {
			java.nio.file.Path out = java.nio.file.Path.of(OUTPUT);
			Files.createDirectories(out);
			String json;
			synchronized (REPORT) {
				synchronized (FORM_REPORT) {
					java.util.Map<String, Object> all = new LinkedHashMap<>(REPORT);
					java.util.Map<String, Object> forms = new LinkedHashMap<>();
					for (var entry : FORM_REPORT.entrySet()) {
						synchronized (entry.getValue()) { forms.put(entry.getKey(), new LinkedHashMap<>(entry.getValue())); }
					}
					all.put("forms", forms);
					all.put("shot_log", SHOT_LOG);
					all.put("messages", MESSAGES);
					all.put("screenshots", SCREENSHOTS);
					// Special floating-point values such as NaN are written rather than rejected.
					json = new com.google.gson.GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(all);
				}
			}
			Files.writeString(out.resolve("report.json"), json);
			java.nio.file.Path screens = Files.createDirectories(out.resolve("screens"));
			// PNG files found in OUTPUT/screenshots or in OUTPUT itself are moved into screens,
			// replacing any file with the same name.
			for (java.nio.file.Path folder : new java.nio.file.Path[] {out.resolve("screenshots"), out}) {
				if (Files.isDirectory(folder)) try (java.util.stream.Stream<java.nio.file.Path> files = Files.list(folder)) {
					for (java.nio.file.Path png : files.filter(p -> p.getFileName().toString().endsWith(".png")).toList()) {
						Files.move(png, screens.resolve(png.getFileName().toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		} catch (Exception e) {
			BleachcraftMod.LOGGER.error("Hollow moves audit report", e);
		}
		// The client stops even when writing the report failed.
		mc.stop();
	}
}
