/*
 * Runs a scripted QA pass over the hollow forms inside the singleplayer client, and only when the
 * output property is set. On the first client tick that has a world, a player and an integrated
 * server, the user's settings are saved and plan() fills a table of events keyed by audit tick,
 * plus a table of camera names. Each later client tick runs that tick's events, switches the view
 * to the camera in effect, steers the player and holds or releases the movement keys. Events reach
 * the server through server() and command(), which queue work on the integrated server thread.
 * Findings go into shared report maps keyed by form. Once the planned end has passed and no
 * screenshot is still being written, finish() restores the settings, writes report.json and stops
 * the client.
 */
package net.mcreator.bleachcraft.client.qa;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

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
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectScreen;
import net.mcreator.bleachcraft.client.evolution.hollow.HollowBodyWatcher;
import net.mcreator.bleachcraft.client.hollowform.HollowFormAnimator;
import net.mcreator.bleachcraft.client.hollowform.HollowFormClient;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.cooldown.AbilityUseResult;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.grab.ControlledGrabService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.mcreator.bleachcraft.entity.StaticHollowDefinition;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.mcreator.bleachcraft.entity.hollow.npc.HollowNpcKit;
import net.mcreator.bleachcraft.entity.hollow.npc.HollowNpcMove;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowFormCombat;
import net.mcreator.bleachcraft.hollowform.HollowFormView;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.network.BattleHotbarUseSlotPayload;
import net.mcreator.bleachcraft.progression.HollowProgressionService;
import net.mcreator.bleachcraft.story.quest.QuestNpcMarkerPayload;
import net.mcreator.bleachcraft.story.quest.QuestNpcMarkers;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService;
import net.minecraft.client.CameraType;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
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
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client-side QA run of the hollow forms' moves. It plays a timed plan of setups, combos,
 * ability casts, walks and guards, takes screenshots from fixed cameras and writes
 * {@code report.json} before stopping the client.
 * Enabled by passing {@code -Dbleachcraft.hollowMovesAudit=<dir>} to the client.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class HollowMovesClientAudit {
	/**
	 * Output folder for the report and screenshots. While it is empty, every event handler in this
	 * class returns at once, so the audit does nothing unless the property is given.
	 */
	private static final String OUTPUT = System.getProperty("bleachcraft.hollowMovesAudit", "");

	/** Case-insensitive {@code form[.kind]} / kind filter; empty runs everything. */
	private static final List<String> ONLY = Arrays.stream(System.getProperty("bleachcraft.hollowMovesOnly", "").split(","))
			.map(s -> s.trim().toLowerCase(java.util.Locale.ROOT)).filter(s -> !s.isEmpty()).toList();

	/** Per-form step kinds that {@link #ONLY} can name. */
	private static final List<String> KINDS = List.of("m1", "abilities", "walk", "guard");

	/** Flat-world mode. Set {@code -Dbleachcraft.hollowMovesFlat=true}. */
	private static final boolean FLAT = Boolean.getBoolean("bleachcraft.hollowMovesFlat");

	/** Creates the flat world from the title screen instead of waiting for one to be opened. */
	private static final boolean CREATE_FLAT = Boolean.getBoolean("bleachcraft.hollowMovesCreateFlat");

	/**
	 * Level name handed to the world creator when the flat world is made from the title screen.
	 */
	private static final String FLAT_WORLD = "HollowMovesQaFlat";

	/** Title-screen ticks counted before the flat world is created. */
	private static int menuTicks;

	/** Layer the platform is built on. */
	private static volatile int floorY = 160;

	/**
	 * Set when the flat world is requested, so createFlatWorld runs only once even though tick()
	 * keeps firing while that world loads.
	 */
	private static boolean flatRequested;

	/** Tag on the training dummy. */
	private static final String DUMMY = "hm_dummy";
	/** Tag on every camera the audit summons. */
	private static final String CAM_TAG = "hm_cam";
	/** All cameras, in a fixed order. */
	private static final String[] CAMS = {"side", "front", "behind", "wide", "close", "follow"};

	/** Dummy distance that moves the dummy out of the way. */
	private static final double ASIDE = Double.NaN;

	private static final int DEMI_LEVEL = 4;

	// -- authored movesets we are here to verify ------------------------------

	private enum Tier {
		/**
		 * The tier picks the unlock path in setup(), the per-tier checks in diagnose() and the
		 * cooldown domain in domain(). Beast also passes combo timing through the Beast reduction,
		 * and Menos gets longer cast windows and larger dummy distances.
		 */
		DEMI, BEAST, MENOS, ADJUCHAS, VASTO, ARRANCAR
	}

	/** One authored hollow body: the form, how to unlock it, its height and its moves. */
	private record FormSpec(String id, HollowForm form, Tier tier, String rank, String stage, int level, double height,
							boolean melee, List<String> abilities) {
	}

	/**
	 * plan() plays these rows in list order. Rank and stage feed the unlockhollow commands, level
	 * is written into the player's Level, height places every camera, melee false drops the m1
	 * combos, and abilities are cast in the order listed. A null stage, as for Menos, skips the
	 * setevolution command.
	 */
	private static final List<FormSpec> FORMS = List.of(
			//                id                    form                            tier         rank          stage              lvl  h     melee abilities
			new FormSpec("fishbone", HollowForm.FISHBONE, Tier.DEMI, "demi", "fishbone", 4, 2.6, true, List.of("fishbone_roar", "fishbone_rending_bite")),
			new FormSpec("spider", HollowForm.SPIDER, Tier.DEMI, "demi", "spider", 4, 2.4, true, List.of("spider_web_snare", "spider_venom_thread")),
			new FormSpec("beast_mindless", HollowForm.BEAST_MINDLESS, Tier.BEAST, "beast", "mindless", 14, 3.0, true,
					List.of("beast_mindless_lunge", "beast_mindless_crushing_grab", "beast_mindless_ravenous_slam")),
			new FormSpec("beast_scorpion", HollowForm.BEAST_SCORPION, Tier.BEAST, "beast", "scorpion", 14, 3.0, true,
					List.of("beast_scorpion_venom_shot", "beast_scorpion_venom_pin", "beast_scorpion_pincer_execution")),
			new FormSpec("beast_mosquito", HollowForm.BEAST_MOSQUITO, Tier.BEAST, "beast", "mosquito", 14, 3.0, true,
					List.of("beast_mosquito_siphon", "beast_mosquito_blood_scent_needle", "beast_mosquito_swarm_pierce")),
			new FormSpec("beast_cyclops", HollowForm.BEAST_CYCLOPS, Tier.BEAST, "beast", "cyclops", 14, 3.2, true,
					List.of("beast_cyclops_eye_burst", "beast_cyclops_ocular_lock", "beast_cyclops_focused_cero")),
			new FormSpec("menos", HollowForm.MENOS, Tier.MENOS, "menos", null, 21, 19.0, true,
					List.of("menos_stomp_rush", "menos_cero_barrage", "menos_hollow_horde")),
			new FormSpec("adjuchas_default", HollowForm.ADJUCHAS_DEFAULT, Tier.ADJUCHAS, "adjuchas", "adjuchas", 29, 4.0, true,
					List.of("cero", "adjuchas_pressure_roar", "adjuchas_savage_crush")),
			new FormSpec("adjuchas_horned", HollowForm.ADJUCHAS_HORNED, Tier.ADJUCHAS, "adjuchas", "adjuchas_horned", 29, 4.2, true,
					List.of("cero", "horned_echo_call", "horned_cero_barrage")),
			new FormSpec("adjuchas_tentacles", HollowForm.ADJUCHAS_TENTACLES, Tier.ADJUCHAS, "adjuchas", "adjuchas_tentacles", 29, 4.0, true,
					List.of("cero", "tentacle_ground_bind", "tentacle_maw_pull")),
			new FormSpec("adjuchas_panther", HollowForm.ADJUCHAS_PANTHER, Tier.ADJUCHAS, "adjuchas", "adjuchas_panther", 29, 3.4, true,
					List.of("cero", "panther_roar", "panther_lunge")),
			new FormSpec("adjuchas_fishbone", HollowForm.ADJUCHAS_FISHBONE, Tier.ADJUCHAS, "adjuchas", "adjuchas_fishbone", 29, 3.6, false,
					List.of("cero", "fishbone_bone_cero", "fishbone_rending_bite")));

	// -- the plan -------------------------------------------------------------

	private static final TreeMap<Integer, List<Consumer<Minecraft>>> EVENTS = new TreeMap<>();
	/**
	 * Camera name per audit tick. The active camera is the entry at or before the current tick, so
	 * a view lasts until the next one. Two views set for the same tick keep only the last.
	 */
	private static final TreeMap<Integer, String> VIEW = new TreeMap<>();
	/**
	 * Top-level report fields, written from both the client and the server thread, and copied
	 * under this map's lock when the report is serialized.
	 */
	private static final Map<String, Object> REPORT = Collections.synchronizedMap(new LinkedHashMap<>());
	/** Per-form observations, written from both the client and the server thread. */
	private static final Map<String, Map<String, Object>> FORM_REPORT = Collections.synchronizedMap(new LinkedHashMap<>());
	/**
	 * Filled by capture(), by chat() and by the screenshot callback, which capture() posts back
	 * onto the client thread.
	 */
	private static final List<Map<String, Object>> SHOT_LOG = new ArrayList<>();
	private static final List<Map<String, Object>> MESSAGES = new ArrayList<>();
	private static final List<String> SCREENSHOTS = new ArrayList<>();
	/** Hotbar slot each cast uses, keyed by form and ability; filled on the server thread. */
	private static final Map<String, Integer> SLOTS = new ConcurrentHashMap<>();

	/**
	 * Centre of the arena's standing block, set by arena() on the server thread. Every step that
	 * places entities reads it first and skips its work while it is still null.
	 */
	private static volatile Vec3 origin;
	/**
	 * Form whose setup last started. follow() sizes the follow camera from its height and uses 2.5
	 * before any setup has run.
	 */
	private static volatile FormSpec current;

	/**
	 * Audit tick counter. It advances once per client tick, and only while a world, a player and
	 * an integrated server exist. All times given to at(), view() and shot() are in these ticks,
	 * not in game time.
	 */
	private static int ticks;
	/**
	 * Screenshots requested but not yet reported back by the screenshot callback. finish() waits
	 * for this to reach zero.
	 */
	private static int pending;
	/**
	 * Counts ticks past the planned end on which no screenshot was pending. Finishing needs more
	 * than 30 of them.
	 */
	private static int settle;
	/**
	 * Planned end tick, set by plan(). It stays zero until then, which keeps both the finish check
	 * and the timeout in tick() from triggering.
	 */
	private static int end;
	private static int shotCount;
	/**
	 * Forward-key window, covering ticks from walkFrom up to but not including walkUntil. -1 means
	 * no window. Only one window exists at a time, so each walkKeys() call replaces the previous
	 * one when its start tick runs.
	 */
	private static int walkFrom = -1;
	private static int walkUntil = -1;
	/**
	 * Besides walkKeys(), the feel steps set this directly to add sprinting partway through a
	 * walk, and clear it afterwards.
	 */
	private static boolean walkSprint;
	/**
	 * Once true, tick() and chat() return at once, so finish() runs a single time.
	 */
	private static boolean finished;

	// -- restoration ----------------------------------------------------------

	private static boolean started;
	/**
	 * Settings captured before the audit changes them. Each stays null until it is saved, and
	 * finish() restores only the non-null ones, so a run that ends early leaves unsaved settings
	 * as they are.
	 */
	private static Integer savedFov;
	private static Integer savedRenderDistance;
	private static CloudStatus savedClouds;
	private static Boolean savedPauseOnLostFocus;
	private static Double savedMasterVolume;
	private static CameraType savedCamera;

	/**
	 * HUD visibility at start. finish() toggles the HUD only if its current state differs from
	 * this.
	 */
	private static Boolean savedHudHidden;
	/** Whether the HUD should be visible in the frames being drawn. */
	private static volatile boolean hudShown;

	private HollowMovesClientAudit() {
	}

	// =========================================================================
	// Plan construction
	// =========================================================================

	private static void plan() {
		// Fixed opening: client settings at tick 10, arena at 40, cameras at 60. The per-form
		// steps start at tick 100.
		at(10, HollowMovesClientAudit::prepareClient);
		at(40, HollowMovesClientAudit::arena);
		// summonCameras throws if the server has not set the origin by now. The throw reaches
		// tick()'s catch and ends the run as failed.
		at(60, HollowMovesClientAudit::summonCameras);
		// Side is the camera from tick 0, so every tick has a view before any step sets its own.
		view(0, "side");

		// t is the schedule cursor. Each step builder takes the first tick it may use and returns
		// the first free tick after its work, which lays the steps end to end with no overlap.
		int t = 100;
		List<String> planned = new ArrayList<>();
		for (FormSpec f : FORMS) {
			// The m1 combos need both a melee body and the filter's consent. With an empty filter,
			// want() accepts every kind.
			boolean m1 = f.melee() && want(f.id(), "m1");
			boolean abilities = want(f.id(), "abilities");
			boolean walk = want(f.id(), "walk");
			// The Menos body is not given a guard step.
			boolean guard = f.form() != HollowForm.MENOS && want(f.id(), "guard");
			// A form with no wanted kind gets no setup either, so its whole block of ticks is left
			// out of the plan.
			if (!m1 && !abilities && !walk && !guard) {
				continue;
			}
			// Records the kinds that passed the filter, for example "spider abilities guard" when
			// the m1 and walk kinds were filtered out.
			planned.add(f.id() + (m1 ? " m1" : "") + (abilities ? " abilities" : "") + (walk ? " walk" : "") + (guard ? " guard" : ""));

			t = setup(t, f);
			if (m1) {
				// m1 runs twice: first standing at the dummy under the side camera, then walking
				// with the dummy moved aside, under the follow camera.
				t = combo(t, f, "m1", "side", false);
				t = combo(t, f, "m1_walking", "follow", true);
			}
			if (abilities) {
				t = abilities(t, f);
			}
			if (walk) {
				t = walk(t, f, false);
				t = walk(t, f, true);
			}
			if (guard) {
				t = guard(t, f);
			}
		}
		// The extra scenarios run only when their own name is in the filter. An empty filter runs
		// every form step but none of these.
		if (ONLY.contains("turn")) {
			planned.add("turn");
			t = turn(t);
		}
		if (ONLY.contains("cero")) {
			planned.add("cero");
			t = ceros(t);
		}
		if (ONLY.contains("npc")) {
			planned.add("npc");
			t = npc(t);
		}
		if (ONLY.contains("feel")) {
			planned.add("feel");
			t = feel(t);
		}
		if (ONLY.contains("pairs")) {
			planned.add("pairs");
			t = pairs(t);
		}
		if (ONLY.contains("roar")) {
			planned.add("roar");
			t = roar(t);
		}
		if (ONLY.contains("leeway")) {
			planned.add("leeway");
			t = leeway(t);
		}
		if (ONLY.contains("trial")) {
			planned.add("trial");
			t = trialAutoStart(t);
		}
		if (ONLY.contains("guide")) {
			planned.add("guide");
			// The guide probe needs no setup: a single server read 40 ticks after the cursor, with
			// 10 ticks left after it.
			int g = t + 40;
			at(g, mc -> server(mc, sp -> {
				Map<String, Object> out = new LinkedHashMap<>();
				var fac = Factions.ofPlayer(sp);
				out.put("faction", String.valueOf(fac.main()));
				QuestNpcMarkerPayload view = QuestNpcMarkers.resolve(sp);
				out.put("guide", view.guide().stream().map(l -> l.npcName() + ": " + l.questTitle()).toList());
				out.put("marks", String.valueOf(view.marks()));
				out.put("through_the_shadow_available", QuestService.available(sp, "quincy_trainee/through_the_shadow"));
				rec("guide", "probe", out);
			}));
			t = g + 10;
		}
		if (ONLY.contains("evolve")) {
			planned.add("evolve");
			t = evolve(t);
		}
		// The filter and the planned list are stored before any step runs, so they reach
		// report.json even when the run fails.
		REPORT.put("only", ONLY);
		REPORT.put("planned", planned);
		// Leaves ten spare ticks after the last step. tick() only considers finishing once this
		// tick has passed.
		end = t + 10;
		REPORT.put("planned_end_tick", end);
	}

	/**
	 * Decides whether one step kind of one form is scheduled. The filter "fishbone" gives fishbone
	 * every kind and the other forms nothing. "walk" gives every form only its walk.
	 * "fishbone,walk" gives fishbone only its walk and skips the other forms. "spider.guard"
	 * matches one step exactly. "turn" alone matches no per-form step at all.
	 */
	private static boolean want(String form, String kind) {
		if (ONLY.isEmpty() || ONLY.contains(form + "." + kind)) {
			return true;
		}
		// anyForm and anyKind look at the whole filter, not just this form. That is what lets
		// "fishbone,walk" narrow the fishbone to its walk.
		boolean formNamed = ONLY.contains(form);
		boolean anyForm = FORMS.stream().anyMatch(f -> ONLY.contains(f.id()));
		boolean anyKind = ONLY.stream().anyMatch(KINDS::contains);
		// A bare form name implies its every kind; a bare kind implies every form,
		// unless some form is also named.
		if (formNamed && !anyKind) {
			return true;
		}
		return ONLY.contains(kind) && (!anyForm || formNamed);
	}

	/** Puts the character into the form, completes its evolution and turns on battle mode. */
	private static int setup(int start, FormSpec f) {
		// All the work at tick s is queued to the server in registration order: the kill, the
		// state read with the level write, then the unlock commands. The level is therefore
		// already set when the unlock commands run.
		int s = start;
		// Clears mobs left over from earlier steps, sparing players, cameras and the dummy.
		at(s, mc -> {
			// Set first, so the follow camera sizes itself to this form from this tick on.
			current = f;
			Vec3 o = origin;
			if (o == null) {
				return;
			}
			// The kill box starts 50 blocks west, 2 below the floor and 40 north of the origin,
			// and spans 100 by 40 by 160 blocks. That covers the whole platform. The selector
			// spares players, armor-stand cameras and the dummy.
			command(mc, String.format(java.util.Locale.ROOT,
					"kill @e[type=!minecraft:player,type=!minecraft:armor_stand,tag=!%s,x=%.1f,y=%d,z=%.1f,dx=100,dy=40,dz=160]",
					DUMMY, o.x - 50, floorY - 2, o.z - 40));
		});
		at(s, mc -> server(mc, sp -> {
			// The state before any change is recorded, so the report can show what the unlock
			// commands started from.
			rec(f.id(), "state_before_setup", characterState(sp));
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			// Level is written and synced here, ahead of the unlock commands queued after this
			// step.
			vars.Level = f.level();
			vars.syncPlayerVariables(sp);
		}));
		at(s, mc -> command(mc, "unlockhollow Dev " + f.rank()));
		if (f.stage() != null) {
			at(s, mc -> command(mc, "unlockhollow setevolution " + f.stage() + " Dev"));
		}
		// Four ticks later the tier's evolution is completed on the server. Demi needs no
		// completion, and the empty default case covers it.
		at(s + 4, mc -> server(mc, sp -> {
			Map<String, Object> out = new LinkedHashMap<>();
			switch (f.tier()) {
				case BEAST -> {
					run(sp, "unlockhollow evolution beast complete Dev");
					// Phases 2 and 3 are reported complete to the form service straight after the
					// command. The two hasCompletedPhase reads then show whether the evolution
					// service agrees.
					BeastHollowFormService.onEvolutionPhaseCompleted(sp, f.form().formType, 2);
					BeastHollowFormService.onEvolutionPhaseCompleted(sp, f.form().formType, 3);
					out.put("beast_phase_2", BeastEvolutionService.hasCompletedPhase(sp, f.form().formType, 2));
					out.put("beast_phase_3", BeastEvolutionService.hasCompletedPhase(sp, f.form().formType, 3));
				}
				case MENOS -> out.put("menos", completeMenos(sp));
				case ADJUCHAS -> {
					run(sp, "unlockhollow evolution adjuchas complete Dev");
					out.put("adjuchas_supported", AdjuchasEvolutionService.isSupportedAdjuchas(sp));
				}
				default -> {
				}
			}
			// Level is applied again after the tier completion and synced together with battle
			// mode below.
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			vars.Level = f.level();
			// Battle mode is toggled only while it is off, because toggling it while on would
			// switch it off.
			if (!vars.BattleMode) {
				WeaponDrawService.toggleBattleMode(sp);
			}
			out.put("battle_mode_after_toggle", vars.BattleMode);
			// Forced if the toggle did not take, and recorded as such.
			if (!vars.BattleMode) {
				vars.BattleMode = true;
				out.put("battle_mode_forced", true);
			}
			vars.syncPlayerVariables(sp);
			rec(f.id(), "setup", out);
		}));
		// Twenty ticks after the completion, the resolved form is compared with the one expected.
		// A mismatch is logged as a warning, and the steps planned for this form still run.
		at(s + 24, mc -> server(mc, sp -> {
			Map<String, Object> state = characterState(sp);
			HollowForm resolved = HollowForms.resolve(sp);
			state.put("form_ok", resolved == f.form());
			rec(f.id(), "state_after_setup", state);
			if (resolved != f.form()) {
				BleachcraftMod.LOGGER.warn("Hollow moves audit: {} resolved to {}", f.id(), resolved);
			}
		}));
		// Cameras need the body height, so they are placed once the form is set.
		at(s + 26, mc -> {
			// Cameras are re-placed for this body's height and dummy distance. The clip names
			// recorded next are the ones the client animator loaded for this form, or "no
			// sampler".
			placeCameras(mc, f);
			NumericPoseSampler sampler = HollowFormAnimator.sampler(f.form());
			// The clip names the client sampler actually loaded for this form.
			rec(f.id(), "client_clips", sampler == null ? "no sampler"
					: sampler.clipNames());
			rec(f.id(), "client_form", String.valueOf(HollowForms.resolve(mc.player)));
		});
		// The setup ends with the player on the origin and the dummy at melee distance. It takes
		// 50 ticks in all.
		reset(s + 30, f, m1Distance(f));
		return s + 50;
	}

	// =========================================================================
	// Steps
	// =========================================================================

	/** One full combo run, timed from where each step actually lands. */
	private static int combo(int start, FormSpec f, String label, String camera, boolean walking) {
		// m is the tick of the first standing press. The dummy is reset 14 ticks before it, the
		// server timing is read 10 before, the view is set 6 before, and the walking keys go down
		// 2 before.
		int m = start + 16;
		// A walking combo uses two steps and makes its first press ten ticks into the walk, so the
		// player is already moving when it lands.
		int steps = walking ? 2 : 3;
		int first = walking ? m + 10 : m;

		// A walking run passes NaN, which sends the dummy aside so it is not in the walking path.
		reset(m - 14, f, walking ? Double.NaN : m1Distance(f));
		view(m - 6, camera);
		if (walking) {
			walkKeys(m - 2, m + 60, false);
		}

		// Timing is read from the form's combo steps on the server, so a retimed move
		// moves the schedule with it.
		at(m - 10, mc -> server(mc, sp -> {
			// The combo's steps come from the form itself. beast is computed once, so only Beast
			// bodies pass through the timing reduction.
			var combo = f.form().combo;
			int[] tk = new int[steps];
			int[] hit = new int[steps];
			boolean beast = f.tier() == Tier.BEAST;
			List<Map<String, Object>> plan = new ArrayList<>();
			for (int i = 0; i < steps; i++) {
				// If the combo has fewer entries than the steps asked for, the modulo starts again
				// from its first entry.
				var step = combo.get(i % combo.size());
				int t = step.ticks();
				// Beast evolution can shorten melee timing.
				if (beast) {
					t = BeastEvolutionService.reduceMeleeTiming(sp, t);
				}
				// Each step lasts at least 4 ticks and hits at least 1 tick in. For example, 10
				// ticks with a hit fraction of 0.45 give round(4.5) = 5 as the hit tick.
				tk[i] = Math.max(4, t);
				hit[i] = Math.max(1, Math.round(tk[i] * (float) step.hit()));
				Map<String, Object> p = new LinkedHashMap<>();
				p.put("clip", step.clip());
				p.put("ticks", tk[i]);
				p.put("hit_tick", hit[i]);
				plan.add(p);
			}
			rec(f.id(), label + ".steps", plan);
			// The press schedule is built back on the client thread. Its first press is at m or
			// later, ten or more ticks after this read, so its events land on future ticks as long
			// as the server answers within that margin. tick() only ever looks up the current
			// tick.
			mc.execute(() -> scheduleCombo(f, label, camera, first, tk, hit));
		}));

		// Nominal length, before any Beast reduction.
		int nominal = 0;
		for (int i = 0; i < steps; i++) {
			nominal += f.form().combo.get(i % f.form().combo.size()).ticks();
		}
		// Covers the lead-in, the unreduced step ticks and 30 spare, with a floor of 40 ticks (70
		// when walking). For example, standing steps of 10, 12 and 14 ticks give max(40, 0 + 36 +
		// 30) = 66.
		int length = Math.max(walking ? 70 : 40, first - m + nominal + 30);
		// The dummy is read six ticks before the step ends, after the last hit.
		at(m + length - 6, mc -> server(mc, sp -> rec(f.id(), label + ".dummy", dummyState(sp))));
		return m + length;
	}

	/**
	 * Called on the client thread once the server has sent the real step timing. It adds events
	 * for ticks that have not yet run.
	 */
	private static void scheduleCombo(FormSpec f, String label, String camera, int first, int[] tk, int[] hit) {
		// Later presses land two ticks before each step starts, as a player mashes.
		int[] starts = new int[tk.length];
		// Steps start back to back. With first = 116 and steps of 10, 12 and 14 ticks, they start
		// at 116, 126 and 138, and the presses land at 116, 124 and 136.
		starts[0] = first;
		for (int i = 1; i < tk.length; i++) {
			starts[i] = starts[i - 1] + tk[i - 1];
		}
		List<Map<String, Object>> timeline = new ArrayList<>();
		for (int i = 0; i < tk.length; i++) {
			// Only the first press lands on its step's start. Each later one comes two ticks
			// early, while the previous step is still playing.
			int press = i == 0 ? starts[0] : starts[i] - 2;
			int index = i;
			at(press, mc -> server(mc, sp -> {
				HollowFormCombat.requestAttack(sp);
				rec(f.id(), label + ".press_" + index + "_server_time", sp.level().getGameTime());
			}));

			// The camera change is applied two ticks early and settles.
			int hitAt = starts[i] + hit[i];
			// Every hit gets three shots: two ticks before the hit, on it, and three after. shot()
			// also switches the view two ticks before each of them.
			String base = String.format(java.util.Locale.ROOT, "%s_%s_step%d", f.id(), label, i);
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

	private static int abilities(int start, FormSpec f) {
		int a = start;
		// Only the Fishbone runs the three Roar probes before its regular casts.
		if (f.form() == HollowForm.FISHBONE) {
			a = roarAsFound(a, f);
			a = roarDirect(a, f);
			a = roarGhostWeapon(a, f);
		}
		// Hands are emptied before the regular casts, and the casts then run in the form's listed
		// order.
		a = emptyHands(a, f);
		for (String id : f.abilities()) {
			a = cast(a, f, id);
		}
		return a;
	}

	/** One targeted cast, snapshotting everything that decides whether it can happen. */
	private static int cast(int start, FormSpec f, String id) {
		// Timing around the press at c: reset at c-14, slot prepared at c-8, diagnosis at c-2,
		// packet at c, outcome at c+5, messages gathered at c+16.
		int c = start + 16;
		String label = "ability." + id;
		// The key joins form and ability. It ties the slot chosen on the server to the packet
		// sendSlot sends on the client, which falls back to slot 1 if the server step has not run
		// yet.
		String key = f.id() + ":" + id;

		reset(c - 14, f, abilityDistance(f));
		at(c - 8, mc -> server(mc, sp -> {
			clearGates(sp);
			fillRei(sp);
			var slot = assignSlot(sp, id, f.abilities());
			// SLOTS is a concurrent map because this write happens on the server thread and
			// sendSlot reads it on the client thread.
			SLOTS.put(key, (int) slot.get("slot"));
			rec(f.id(), label + ".slot", slot);
		}));
		at(c - 2, mc -> server(mc, sp -> rec(f.id(), label + ".before",
				diagnose(sp, f, id, SLOTS.getOrDefault(key, 1)))));
		// The cast is started by the same packet a hotbar key press sends, so it goes through the
		// server's normal hotbar handling.
		at(c, mc -> sendSlot(mc, f, label, key));
		at(c + 5, mc -> server(mc, sp -> rec(f.id(), label + ".after",
				outcome(sp, f, id, SLOTS.getOrDefault(key, 1)))));
		at(c + 16, mc -> rec(f.id(), label + ".messages", messages(c - 2, c + 16)));

		String base = f.id() + "_" + id;
		shot(c + 4, base + "_t04_side", "side");
		shot(c + 10, base + "_t10_side", "side");
		shot(c + 18, base + "_t18_wide", "wide");
		shot(c + 30, base + "_t30_front", "front");
		// Menos casts get 100 ticks before the next step, other tiers get 70.
		int length = f.tier() == Tier.MENOS ? 100 : 70;
		at(c + length - 8, mc -> server(mc, sp -> rec(f.id(), label + ".dummy", dummyState(sp))));
		return c + length;
	}

	/** Casts the Roar from whatever slot it is found on, falling back to slot 1. */
	private static int roarAsFound(int start, FormSpec f) {
		int a = start + 16;
		String label = "roar_probe.as_found";
		String key = f.id() + ":as_found";
		reset(a - 14, f, abilityDistance(f));
		at(a - 8, mc -> server(mc, sp -> {
			// Unlike cast(), this probe neither clears gates, refills Reiryoku nor assigns a slot.
			// A Roar missing from the hotbar leaves the press on slot 1, so the result reflects
			// the hotbar as it stands.
			int slot = findSlot(BleachcraftModVariables.get(sp), "fishbone_roar");
			rec(f.id(), label + ".on_hotbar", slot > 0);
			SLOTS.put(key, slot > 0 ? slot : 1);
		}));
		at(a - 2, mc -> server(mc, sp -> {
			rec(f.id(), label + ".before", diagnose(sp, f, "fishbone_roar", SLOTS.getOrDefault(key, 1)));
			rec(f.id(), label + ".predicted_exit", predictRoar(sp));
		}));
		at(a, mc -> sendSlot(mc, f, label, key));
		at(a + 5, mc -> server(mc, sp -> rec(f.id(), label + ".after", outcome(sp, f, "fishbone_roar",
				SLOTS.getOrDefault(key, 1)))));
		at(a + 16, mc -> rec(f.id(), label + ".messages", messages(a - 2, a + 16)));
		shot(a + 4, f.id() + "_roar_as_found_t04_side", "side");
		shot(a + 12, f.id() + "_roar_as_found_t12_side", "side");
		shot(a + 22, f.id() + "_roar_as_found_t22_front", "front");
		return a + 40;
	}

	/** Calls the Roar directly on the server, bypassing the hotbar packet. */
	private static int roarDirect(int start, FormSpec f) {
		int a = start + 16;
		String label = "roar_probe.direct";
		reset(a - 14, f, abilityDistance(f));
		// Gates are cleared and Reiryoku filled six ticks before the call, but no slot is
		// prepared, because no packet is sent.
		at(a - 6, mc -> server(mc, sp -> {
			clearGates(sp);
			fillRei(sp);
		}));
		at(a, mc -> server(mc, sp -> {
			rec(f.id(), label + ".before", diagnose(sp, f, "fishbone_roar", -1));
			rec(f.id(), label + ".predicted_exit", predictRoar(sp));
			double rei = BleachcraftModVariables.get(sp).CurrentReiryoku;
			// tryUse runs on the server thread inside this step, so the two Reiryoku reads bracket
			// exactly this one call.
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

	/**
	 * Set only when this audit marked a weapon as drawn. The cleanup at a+5 then clears only that
	 * injected entry, and a weapon that was genuinely drawn stays as it was.
	 */
	private static volatile boolean ghostInjected;

	/**
	 * Casts the Roar while {@code WeaponDrawStateManager} reports a drawn weapon the hands
	 * do not hold; the injected entry is cleared again after the cast.
	 */
	private static int roarGhostWeapon(int start, FormSpec f) {
		int a = start + 16;
		String label = "roar_probe.ghost_weapon";
		String key = f.id() + ":ghost";
		reset(a - 14, f, abilityDistance(f));
		at(a - 8, mc -> server(mc, sp -> {
			clearGates(sp);
			fillRei(sp);
			var slot = assignSlot(sp, "fishbone_roar", f.abilities());
			SLOTS.put(key, (int) slot.get("slot"));
			ghostInjected = false;
			// The injected entry names an iron sword in the selected slot, while the player's
			// actual hand is not changed.
			if (!WeaponDrawStateManager.isDrawn(sp.getUUID())) {
				WeaponDrawStateManager.setDrawn(sp.getUUID(),
						new ItemStack(Items.IRON_SWORD), sp.getInventory().getSelectedSlot());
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
			if (ghostInjected) {
				WeaponDrawStateManager.setSheathed(sp.getUUID());
				ghostInjected = false;
			}
			rec(f.id(), label + ".main_hand_after_clear", String.valueOf(sp.getMainHandItem()));
		}));
		at(a + 16, mc -> rec(f.id(), label + ".messages", messages(a - 2, a + 16)));
		shot(a + 4, f.id() + "_roar_ghost_weapon_t04_side", "side");
		return a + 30;
	}

	/** Sheathes any drawn weapon and moves the off-hand item into the inventory. */
	private static int emptyHands(int start, FormSpec f) {
		// The snapshot is taken four ticks in, and the read-back 30 ticks later, after the sheathe
		// transition.
		int e = start + 4;
		at(e, mc -> server(mc, sp -> {
			Map<String, Object> out = new LinkedHashMap<>();
			var vars = BleachcraftModVariables.get(sp);
			out.put("main_hand", String.valueOf(sp.getMainHandItem()));
			out.put("off_hand", String.valueOf(sp.getOffhandItem()));
			out.put("weapon_sheathed", vars.WeaponSheathed);
			out.put("drawn", WeaponDrawStateManager.isDrawn(sp.getUUID()));
			// If the variables say the weapon is out, the regular weapon toggle is used. If they
			// say sheathed but the draw manager still holds an entry, only that entry is cleared.
			if (!vars.WeaponSheathed) {
				WeaponDrawService.toggleWeapon(sp);
				out.put("action", "sheathed through the weapon key");
			} else if (WeaponDrawStateManager.isDrawn(sp.getUUID())) {
				// Sheathed in the variables but still drawn in the manager.
				WeaponDrawStateManager.setSheathed(sp.getUUID());
				out.put("action", "cleared a drawn weapon left in WeaponDrawStateManager");
			}
			var off = sp.getOffhandItem();
			if (!off.isEmpty()) {
				// The off-hand stack is copied before its slot is emptied. The recorded value is
				// whether the inventory accepted the copy.
				ItemStack moved = off.copy();
				sp.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
				out.put("off_hand_to_inventory", sp.getInventory().add(moved));
			}
			rec(f.id(), "empty_hands.before", out);
		}));
		// Read back once the sheathe transition has had time to finish.
		at(e + 30, mc -> server(mc, sp -> {
			Map<String, Object> out = new LinkedHashMap<>();
			out.put("main_hand", String.valueOf(sp.getMainHandItem()));
			out.put("off_hand", String.valueOf(sp.getOffhandItem()));
			out.put("sheathe_transition", WeaponSheatheTransitionService.isActive(sp));
			rec(f.id(), "empty_hands.after", out);
		}));
		// 34 ticks in all: 4 of lead-in and 30 before the read-back, then 4 more.
		return e + 34;
	}

	/** Block, then parry, then confirm the guard releases cleanly. */
	private static int guard(int start, FormSpec f) {
		// Timeline: guard up at g, hit at g+20, guard down at g+34, up again at g+44, hit two
		// ticks later at g+46, down at g+64. The step returns g+76.
		int g = start + 16;
		reset(g - 14, f, m1Distance(f));
		view(g - 6, "side");
		// startGuard's return value is recorded, so a refused guard shows in the report next to
		// the hits that follow.
		at(g, mc -> server(mc, sp -> rec(f.id(), "guard.start", WeaponGuardService.startGuard(sp))));
		shot(g + 3, f.id() + "_guard_raise", "side");
		shot(g + 12, f.id() + "_guard_hold", "side");
		shot(g + 14, f.id() + "_guard_hold_front", "front");

		// A hit well after the guard went up tests the block.
		at(g + 20, mc -> server(mc, sp -> guardHit(sp, f, "guard.block")));
		shot(g + 22, f.id() + "_guard_block_hit", "side");
		// Between the two tests the guard is released for ten ticks, so the restart at g+44 begins
		// a fresh guard.
		at(g + 34, mc -> server(mc, sp -> WeaponGuardService.stopGuard(sp)));

		// A hit two ticks after raising the guard again tests the parry window.
		at(g + 44, mc -> server(mc, sp -> rec(f.id(), "guard.restart", WeaponGuardService.startGuard(sp))));
		at(g + 46, mc -> server(mc, sp -> guardHit(sp, f, "guard.parry")));
		shot(g + 48, f.id() + "_guard_parry", "side");
		shot(g + 53, f.id() + "_guard_parry_follow", "side");
		at(g + 64, mc -> server(mc, sp -> WeaponGuardService.stopGuard(sp)));
		return g + 76;
	}

	/** Yaw the player's head is pinned to while the body stays at 0; NaN when not pinned. */
	private static volatile double turnOffset = Double.NaN;

	/**
	 * For each of five forms: setup, three pinned head yaws of 14 ticks each, then a 40-tick sweep
	 * and a sprint. Each form adds 138 ticks after its setup.
	 */
	private static int turn(int start) {
		int t = start;
		for (String id : new String[] { "fishbone", "beast_mindless", "beast_cyclops", "adjuchas_default", "adjuchas_horned" }) {
			// orElseThrow runs while plan() builds the schedule, so an id missing from FORMS ends
			// the run as failed through tick()'s catch.
			FormSpec f = FORMS.stream().filter(x -> x.id().equals(id)).findFirst().orElseThrow();
			t = setup(t, f);
			reset(t, f, Double.NaN);
			for (double off : new double[] { 0, 45, -45 }) {
				int s = t;
				// Set during the Post tick of s. holdTurn applies it from the next tick's Pre
				// event onward, and tick() stops calling aim() while it is set.
				at(s, mc -> turnOffset = off);
				view(s + 1, "front");
				shot(s + 10, "turn_" + id + "_" + (int) off, "front");
				at(s + 11, mc -> {
					HollowForm form = HollowForms.resolve(mc.player);
					Map<String, Object> out = new LinkedHashMap<>();
					out.put("offset", off);
					// wrapDegrees folds the difference into -180..180. A head at 45 against a body
					// at 0 reads 45, and 350 against 0 reads -10.
					out.put("head_minus_body", r4(Mth.wrapDegrees(mc.player.yHeadRot - mc.player.yBodyRot)));
					// The head bone's rotation in the sampled pose, as the model draws it.
					if (form != null) {
						String head = HollowFormView.of(form).headBone();
						// The pose is sampled at partial tick 1. If the pose lacks the form's head
						// bone, head_bone_in_pose is false and no rotation is written.
						NumericPoseSampler.Pose pose = HollowFormAnimator.pose(mc.player, form, 1f);
						NumericPoseSampler.BonePose bone = pose == null ? null : pose.bones().get(head);
						out.put("head_bone", head);
						out.put("head_bone_in_pose", bone != null);
						if (bone != null) {
							// Bone rotations are read as radians, converted to degrees and rounded
							// to four places.
							out.put("head_bone_rot_deg", new double[] { r4(Math.toDegrees(bone.rotation().x)),
									r4(Math.toDegrees(bone.rotation().y)), r4(Math.toDegrees(bone.rotation().z)) });
						}
					}
					rec("turn", id + "_" + (int) off, out);
				});
				t = s + 14;
			}
			// Pinning ends before the sweep, so holdTurn stops overriding the rotation that
			// holdSweep sets.
			at(t, mc -> turnOffset = Double.NaN);
			// Then a 90-degree sweep, logging head, entity body and drawn body yaw each tick.
			int w = t + 4;
			reset(w - 2, f, Double.NaN);
			view(w, "wide");
			// The sweep stores the audit tick it began on, so holdSweep can time its easing. While
			// it is set, tick() does not run aim().
			at(w, mc -> sweepStart = ticks);
			for (int k = 0; k < 40; k++) {
				int kk = k;
				at(w + k, mc -> {
					Map<String, Object> row = new LinkedHashMap<>();
					row.put("head", r4(mc.player.yHeadRot));
					row.put("entity_body", r4(mc.player.yBodyRot));
					row.put("drawn_body", r4(HollowFormAnimator.bodyYaw(mc.player, Float.NaN)));
					rec("sweep_" + id, String.format(java.util.Locale.ROOT, "%02d", kk), row);
				});
			}
			shot(w + 5, "sweep_" + id + "_a", "wide");
			shot(w + 10, "sweep_" + id + "_b", "wide");
			shot(w + 20, "sweep_" + id + "_c", "wide");
			// After 40 rows the sweep is cleared, and aim() takes over the rotation again.
			at(w + 40, mc -> sweepStart = -1);
			// Then a short sprint.
			reset(w + 42, f, Double.NaN);
			view(w + 44, "follow");
			// A 40-tick sprint with the dummy aside, shot three times two ticks apart under the
			// follow camera.
			walkKeys(w + 46, w + 86, true);
			shot(w + 70, "sprint_" + id + "_a", "follow");
			shot(w + 72, "sprint_" + id + "_b", "follow");
			shot(w + 74, "sprint_" + id + "_c", "follow");
			t = w + 92;
		}
		return t + 4;
	}

	/** -1 while the sweep is not running, otherwise the tick it began on. */
	private static volatile int sweepStart = -1;

	/** Eases the player's yaw from 0 to 90 degrees over ten ticks while the sweep runs. */
	@SubscribeEvent
	public static void holdSweep(ClientTickEvent.Pre event) {
		int start = sweepStart;
		Minecraft mc = Minecraft.getInstance();
		if (OUTPUT.isEmpty() || start < 0 || mc.player == null) {
			return;
		}
		// Smoothstep.
		double u = Math.min(1.0, (ticks - start) / 10.0);
		// Smoothstep over ten ticks. u = 0.2 gives 0.104, so yaw 9.36 after two ticks; u = 0.5
		// gives 0.5, so yaw 45 after five; from ten ticks on, the yaw stays at 90.
		double e = u * u * (3 - 2 * u);
		float yaw = (float) (90.0 * e);
		// The previous yaw is set to the current one first, so rendered frames interpolate from
		// the last yaw to the new one.
		mc.player.yRotO = mc.player.getYRot();
		mc.player.setYRot(yaw);
		mc.player.setYHeadRot(yaw);
	}

	/** Pins yaw and head to {@link #turnOffset} with the body at 0 and the pitch level. */
	@SubscribeEvent
	public static void holdTurn(ClientTickEvent.Pre event) {
		// Both the current and the previous head, body and pitch values are pinned, so
		// interpolated frames show no motion between ticks.
		double off = turnOffset;
		Minecraft mc = Minecraft.getInstance();
		if (OUTPUT.isEmpty() || Double.isNaN(off) || mc.player == null) {
			return;
		}
		float yaw = (float) off;
		mc.player.setYRot(yaw);
		mc.player.yRotO = yaw;
		mc.player.setYHeadRot(yaw);
		mc.player.yHeadRotO = yaw;
		mc.player.setYBodyRot(0);
		mc.player.yBodyRotO = 0;
		mc.player.setXRot(0);
		mc.player.xRotO = 0;
	}

	/** Camera frames recorded per rendered frame during a feel walk. */
	private static final List<Map<String, Object>> FEEL_FRAMES = new ArrayList<>();
	/**
	 * While set, camera() ignores the stand cameras and views from the player in this camera mode.
	 */
	private static CameraType feelCamera;

	/**
	 * feel: walks, then sprints, each subject up a flight of steps in first and third person,
	 * recording the camera and the feet on every rendered frame.
	 */
	private static int feel(int start) {
		int t = start;
		// Stone steps ahead of the origin, one block higher every three blocks.
		at(t, mc -> {
			// The steps are built once for all subjects, ten ticks before the first one.
			Vec3 o = origin;
			if (o == null) {
				return;
			}
			// Layer k sits k blocks above the origin and runs from 13 + 3k to 40 blocks north, 4
			// blocks to each side. Walking north from the origin, the player meets a one-block
			// rise every three blocks, four in all.
			for (int k = 0; k < 4; k++) {
				command(mc, String.format(java.util.Locale.ROOT, "fill %d %d %d %d %d %d minecraft:stone",
						(int) Math.floor(o.x) - 4, (int) Math.floor(o.y) + k, (int) Math.floor(o.z) - 13 - 3 * k,
						(int) Math.floor(o.x) + 4, (int) Math.floor(o.y) + k, (int) Math.floor(o.z) - 40));
			}
		});
		t += 10;
		// Subjects that are not form ids, such as the default "human", do not run setup. They get
		// Race Human and an empty Rank instead.
		String[] subjects = System.getProperty("bleachcraft.hollowFeelSubjects",
				"human,fishbone,beast_mindless,adjuchas_default,menos").split(",");
		for (String subject : subjects) {
			FormSpec f = FORMS.stream().filter(x -> x.id().equals(subject)).findFirst().orElse(null);
			if (f == null) {
				at(t, mc -> server(mc, sp -> {
					var vars = BleachcraftModVariables.get(sp);
					vars.Race = "Human";
					vars.Rank = "";
					vars.syncPlayerVariables(sp);
				}));
				// The non-form path takes 30 ticks, where a form setup takes 50.
				t += 30;
			} else {
				t = setup(t, f);
			}
			for (String cam : new String[] { "fp", "tp" }) {
				// Each subject is recorded twice, in first person and then in third person from
				// behind, each under its own report key.
				String label = subject + "_" + cam;
				int s = t;
				at(s, mc -> {
					Vec3 o = origin;
					if (o == null) {
						return;
					}
					command(mc, String.format(java.util.Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f",
							DUMMY, o.x + 40, o.y, o.z));
					// The player faces north (yaw 180) at pitch 8, toward the steps. The dummy
					// goes 40 blocks east, out of the path.
					command(mc, String.format(java.util.Locale.ROOT, "tp Dev %.2f %.2f %.2f 180 8", o.x, o.y, o.z));
					feelCamera = cam.equals("fp") ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK;
				});
				at(s + 10, mc -> {
					// Recording starts two ticks before the walk: old frames are cleared, and the
					// label that feelFrame checks is set.
					synchronized (FEEL_FRAMES) {
						FEEL_FRAMES.clear();
					}
					feelLabel = label;
				});
				// Walking runs from s+12 to s+102, and sprinting is added from s+52. Recording
				// stops at s+124, so the frames after the keys are released are kept too.
				walkKeys(s + 12, s + 102, false);
				at(s + 52, mc -> walkSprint = true);
				// The frames are copied into the report under the lock, then cleared. Each camera
				// mode takes 130 ticks.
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
			// Dropping the feel camera after each subject hands the view back to the stand
			// cameras.
			at(t, mc -> feelCamera = null);
		}
		return t + 10;
	}

	/** Label of the feel walk being recorded, or null. */
	private static volatile String feelLabel;

	/**
	 * Runs each time camera angles are computed for a rendered frame, so one tick can add several
	 * rows that differ only in pt.
	 */
	@SubscribeEvent
	public static void feelFrame(ViewportEvent.ComputeCameraAngles event) {
		String label = feelLabel;
		if (OUTPUT.isEmpty() || label == null) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) {
			return;
		}
		// The feet position is interpolated with the same partial tick the camera uses, so both
		// columns describe the same frame.
		float pt = (float) event.getPartialTick();
		Vec3 cam = event.getCamera().position();
		Vec3 feet = mc.player.getPosition(pt);
		Map<String, Object> f = new LinkedHashMap<>();
		f.put("tick", ticks);
		// Partial tick rounded to three places: 0.12345 gives 0.123.
		f.put("pt", Math.round(pt * 1000) / 1000.0);
		f.put("cam", new double[] { r4(cam.x), r4(cam.y), r4(cam.z) });
		f.put("feet", new double[] { r4(feet.x), r4(feet.y), r4(feet.z) });
		f.put("eye", r4(mc.player.getEyeHeight()));
		f.put("yaw", r4(event.getYaw()));
		f.put("pitch", r4(event.getPitch()));
		f.put("ground", mc.player.onGround());
		// Per-tick horizontal displacement.
		f.put("speed", r4(Math.hypot(mc.player.getX() - mc.player.xo, mc.player.getZ() - mc.player.zo)));
		// The speed entry above compares the current position with the previous tick's, so it is a
		// per-tick distance even though it is sampled per frame.
		f.put("sprint", mc.player.isSprinting());
		f.put("scale", r4(mc.player.getScale()));
		synchronized (FEEL_FRAMES) {
			FEEL_FRAMES.add(f);
		}
	}

	/**
	 * Rounds to four decimals: 1.234567 gives 1.2346.
	 */
	private static double r4(double v) {
		return Math.round(v * 10000) / 10000.0;
	}

	/** pairs: hollow types summoned two at a time. */
	private static final String[] PAIR_TYPES = { "hollow_demi_mindless", "hollow_scorpion", "hollow_adjucha_horned",
			"hollow_cyclops", "hollow_fishbone_d", "hollow_spider" };

	/**
	 * pairs: two hollows of each type side by side, recording what their animation
	 * controllers play. Tracked types stand frozen, one walked forward each tick, under a
	 * dedicated camera; the rest are left free.
	 */
	private static int pairs(int start) {
		// Runs under the fishbone setup. The player is switched to survival with strong resistance
		// and regeneration for 12000 ticks. Each type then takes 80 ticks.
		FormSpec fishbone = FORMS.get(0);
		int t = setup(start, fishbone);
		at(t, mc -> server(mc, sp -> {
			sp.setGameMode(GameType.SURVIVAL);
			sp.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 12000, 4, false, false));
			sp.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 12000, 4, false, false));
		}));
		t += 4;
		for (String type : PAIR_TYPES) {
			int s = t;
			// Tracked types are summoned with AI off and driven by this schedule. The others are
			// summoned with their AI and left alone.
			boolean tracked = TRACKED.contains(type);
			at(s, mc -> {
				Vec3 o = origin;
				if (o == null) {
					return;
				}
				// The player is first moved back to the origin. A tracked type then moves the
				// player 40 blocks east and the dummy 44 blocks east.
				command(mc, "tp Dev " + fmt(o.x) + " " + fmt(o.y) + " " + fmt(o.z) + " 180 0");
				// The walker stands 3.5 west and 12 north, and its partner 3.5 east and 9 north. A
				// marker stand 3.5 up and 6 south of the origin looks at a point 1.4 up and 9
				// north.
				if (tracked) {
					command(mc, String.format(java.util.Locale.ROOT, "tp Dev %.2f %.2f %.2f 180 0", o.x + 40, o.y, o.z));
					command(mc, String.format(java.util.Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f", DUMMY, o.x + 44, o.y, o.z));
					command(mc, String.format(java.util.Locale.ROOT,
							"summon bleachcraft:%s %.2f %.2f %.2f {Tags:[\"hm_pair\",\"hm_walk\"],NoAI:1b,Rotation:[0f,0f]}",
							type, o.x - 3.5, o.y, o.z - 12));
					command(mc, String.format(java.util.Locale.ROOT,
							"summon bleachcraft:%s %.2f %.2f %.2f {Tags:[\"hm_pair\"],NoAI:1b,Rotation:[0f,0f]}",
							type, o.x + 3.5, o.y, o.z - 9));
					// The previous pair camera is killed first, so the name selector in the next
					// commands finds only the new stand.
					command(mc, "kill @e[name=hm_pcam]");
					command(mc, String.format(java.util.Locale.ROOT,
							"summon minecraft:armor_stand %.2f %.2f %.2f {CustomName:\"hm_pcam\",Invisible:1b,NoGravity:1b,Marker:1b}",
							o.x, o.y + 3.5, o.z + 6));
					command(mc, String.format(java.util.Locale.ROOT, "tp @e[name=hm_pcam,limit=1] %.2f %.2f %.2f facing %.2f %.2f %.2f",
							o.x, o.y + 3.5, o.z + 6, o.x, o.y + 1.4, o.z - 9));
				} else {
					// Untracked types get two hollows, 3 blocks either side of the origin and 14
					// north.
					for (int k = 0; k < 2; k++) {
						command(mc, String.format(java.util.Locale.ROOT,
								"summon bleachcraft:%s %.2f %.2f %.2f {Tags:[\"hm_pair\"]}",
								type, o.x + (k == 0 ? -3 : 3), o.y, o.z - 14));
					}
				}
			});
			// Tracked pairs are held facing south each tick; the "hm_walk" one is moved forward.
			if (tracked) {
				// For 70 ticks every pair hollow is turned to yaw 0. The one tagged hm_walk also
				// moves 0.1 block south per tick, 7 blocks in all, so its walk clip can be checked
				// without AI.
				for (int k = 0; k < 70; k++) {
					at(s + 10 + k, mc -> server(mc, sp -> {
						for (Mob e : sp.level().getEntitiesOfClass(Mob.class, sp.getBoundingBox().inflate(80),
								mob -> mob.entityTags().contains("hm_pair"))) {
							e.setYRot(0);
							e.setYHeadRot(0);
							e.setYBodyRot(0);
							if (e.entityTags().contains("hm_walk")) {
								e.setPos(e.getX(), e.getY(), e.getZ() + 0.1);
							}
						}
					}));
				}
			}
			// "pcam" resolves through camera() to the stand named hm_pcam, the same name lookup
			// the regular cameras use.
			view(s + 2, tracked ? "pcam" : "wide");
			for (int k = 0; k < 40; k++) {
				int kk = k;
				// Forty rows, one per tick from s+30, of what the client draws for this type.
				at(s + 30 + k, mc -> recordPair(mc, type, kk));
			}
			String cam = tracked ? "pcam" : "wide";
			shot(s + 40, "pair_" + type + "_a", cam);
			shot(s + 44, "pair_" + type + "_b", cam);
			shot(s + 48, "pair_" + type + "_c", cam);
			// Both hollows are killed by tag before the next type. Each type takes 80 ticks.
			at(s + 72, mc -> command(mc, "kill @e[tag=hm_pair]"));
			t = s + 80;
		}
		return t;
	}

	/** pairs: the types summoned frozen under the dedicated camera. */
	private static final Set<String> TRACKED = Set.of(
			"hollow_demi_mindless", "hollow_scorpion", "hollow_adjucha_horned", "hollow_cyclops");

	private static String fmt(double v) {
		return String.format(java.util.Locale.ROOT, "%.2f", v);
	}

	private static void recordPair(Minecraft mc, String type, int k) {
		List<Map<String, Object>> rows = new ArrayList<>();
		// Reads the client's own entities, so the rows show the client-side animation state rather
		// than the server's.
		for (Entity e : mc.level.entitiesForRendering()) {
			if (!BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath().equals(type))
				continue;
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("id", e.getId());
			row.put("x", Math.round(e.getX() * 100) / 100.0);
			row.put("z", Math.round(e.getZ() * 100) / 100.0);
			row.put("moved", Math.round(Math.hypot(e.getX() - e.xOld, e.getZ() - e.zOld) * 1000) / 1000.0);
			if (e instanceof GeoAnimatable geo) {
				try {
					// The manager is looked up by the entity's hashCode. The identity hash
					// recorded below shows whether two entities got the same manager object.
					AnimatableManager<GeoAnimatable> manager = geo.getAnimatableInstanceCache().getManagerForId(e.hashCode());
					List<String> ctl = new ArrayList<>();
					for (AnimationController<GeoAnimatable> ctrl : manager.getAnimationControllers().values()) {
						ctl.add(ctrl.getName() + "=" + ctrl.getCurrentRawAnimation() + "@"
								+ Math.round(ctrl.getCurrentAnimationTime() * 100) / 100.0);
					}
					row.put("controllers", ctl);
					// Identity of the manager, to tell whether two entities share one.
					row.put("manager", System.identityHashCode(manager));
				} catch (RuntimeException exception) {
					// A failing controller read is stored as text in the row instead of stopping
					// the sample.
					row.put("controllers_error", exception.toString());
				}
			}
			// Optional clip accessors, read by reflection where an entity has them.
			for (String method : new String[] { "animationClip", "currentClip" }) {
				// An entity without one of these methods throws NoSuchMethodException. That is
				// ignored, and the key is simply left out of the row.
				try {
					Object v = e.getClass().getMethod(method).invoke(e);
					row.put(method, String.valueOf(v));
				} catch (ReflectiveOperationException ignored) {
				}
			}
			rows.add(row);
		}
		rec("pairs", type + "_" + String.format(java.util.Locale.ROOT, "%02d", k), rows);
	}

	/** cero: the bodies beyond Adjuchas that cast Cero. */
	private static final FormSpec CERO_VASTO_WATER = new FormSpec("vasto_water", HollowForm.VASTO_WATER, Tier.VASTO,
			"vasto", "vasto_water", 34, 3.6, false, List.of("cero"));
	private static final FormSpec CERO_VASTO_WHITE = new FormSpec("vasto_white", HollowForm.VASTO_WHITE, Tier.VASTO,
			"vasto", "vasto_white", 34, 3.6, false, List.of("cero"));
	/** The Arrancar has no hollow form; it is reached through Level and the progression reconcile. */
	private static final FormSpec CERO_ARRANCAR = new FormSpec("arrancar", null, Tier.ARRANCAR, "arrancar", null, 41, 2.0, false,
			List.of("cero"));

	/**
	 * Bodies are taken in FORMS order, Menos first and then the Adjuchas forms, followed by the
	 * two Vasto bodies. Each gets a setup and one cero cast, and the Arrancar comes last.
	 */
	private static int ceros(int start) {
		int t = start;
		List<FormSpec> bodies = new ArrayList<>();
		for (FormSpec f : FORMS) {
			if (f.tier() == Tier.MENOS || f.tier() == Tier.ADJUCHAS) {
				bodies.add(f);
			}
		}
		bodies.add(CERO_VASTO_WATER);
		bodies.add(CERO_VASTO_WHITE);
		for (FormSpec f : bodies) {
			t = setup(t, f);
			t = ceroCast(t, f);
		}
		// The Arrancar is reached by raising Level and letting the progression reconcile.
		at(t, mc -> server(mc, sp -> {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			// Level 35 plus the progression reconcile moves the player to Arrancar. The state is
			// read 20 ticks later, the cameras are placed for a 2.0-block body at t+22, and the
			// cast starts at t+26.
			vars.Level = 35.0;
			vars.syncPlayerVariables(sp);
			HollowProgressionService.reconcile(sp);
		}));
		at(t + 20, mc -> server(mc, sp ->
				rec("arrancar", "state", characterState(sp))));
		at(t + 22, mc -> placeCameras(mc, CERO_ARRANCAR));
		t = ceroCast(t + 26, CERO_ARRANCAR);
		return t;
	}

	private static int ceroCast(int start, FormSpec f) {
		int c = start + 16;
		String key = f.id() + ":cero";
		// The dummy stands 9 blocks ahead for every cero, whatever the body's height.
		reset(c - 14, f, 9.0);
		at(c - 8, mc -> server(mc, sp -> {
			clearGates(sp);
			fillRei(sp);
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			var slot = new LinkedHashMap<String, Object>();
			slot.put("hotbar", hotbar(vars));
			// A cero already on the hotbar is used where it is. If there is none, it overwrites
			// slot 1, and that slot is synced before the press.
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

		// Keep the server-side aim on the dummy's chest through the whole cast.
		for (int k = -2; k <= 44; k++) {
			// Runs on 47 server ticks, from two before the press to 44 after, so the aim holds
			// through charge and fire.
			at(c + k, mc -> server(mc, sp -> {
				LivingEntity dummy = dummy(sp);
				if (dummy == null) {
					return;
				}
				// Aims from the eye at 55% of the dummy's height. Pitch is atan2(-dy, horizontal)
				// and yaw is atan2(-dx, dz). A target 9 blocks ahead on +z and 1 block below the
				// eye gives yaw 0 and pitch about 6.3, which looks down.
				Vec3 to = dummy.position().add(0, dummy.getBbHeight() * 0.55, 0).subtract(sp.getEyePosition());
				sp.setXRot((float) Math.toDegrees(Math.atan2(-to.y, to.horizontalDistance())));
				sp.setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
				sp.setYHeadRot(sp.getYRot());
			}));
		}
		at(c, mc -> sendSlot(mc, f, "cero", key));
		// The aim as each side sees it.
		for (int k : new int[] { -1, 9, 20 }) {
			// Aim is sampled on both sides, one tick before the press and at 9 and 20 after. The
			// server read is queued from the same client tick.
			at(c + k, mc -> {
				rec(f.id(), "cero.aim_client_t" + k, String.format(java.util.Locale.ROOT,
						"xRot %.1f yRot %.1f eyeY-y %.2f",
						mc.player.getXRot(), mc.player.getYRot(), mc.player.getEyeY() - mc.player.getY()));
				server(mc, sp -> rec(f.id(), "cero.aim_server_t" + k, String.format(java.util.Locale.ROOT,
						"xRot %.1f yRot %.1f eyeY-y %.2f look %.2f %.2f %.2f",
						sp.getXRot(), sp.getYRot(), sp.getEyeY() - sp.getY(),
						sp.getLookAngle().x, sp.getLookAngle().y, sp.getLookAngle().z)));
			});
		}
		// Lists the cero entities near the player at 4, 12 and 24 ticks after the press, by the
		// first eight characters of each UUID, marking any already removed.
		for (int k : new int[] { 4, 12, 24 }) {
			at(c + k, mc -> server(mc, sp -> {
				List<CeroEntity> ceros = sp.level().getEntitiesOfClass(CeroEntity.class, sp.getBoundingBox().inflate(40));
				rec(f.id(), "cero.entities_t" + k, ceros.stream().map(e -> e.getStringUUID().substring(0, 8)
						+ (e.isRemoved() ? " removed" : "")).toList());
			}));
		}
		// For a Menos cero, domain() uses the Arrancar cooldown domain, not the Menos one.
		at(c + 5, mc -> server(mc, sp -> rec(f.id(), "cero.after", outcome(sp, f, "cero", SLOTS.getOrDefault(key, 1)))));
		shot(c + 6, f.id() + "_cero_charge", "side");
		shot(c + 14, f.id() + "_cero_fire", "side");
		shot(c + 26, f.id() + "_cero_late", "wide");
		at(c + 44, mc -> server(mc, sp -> rec(f.id(), "cero.dummy_after", dummyState(sp))));
		at(c + 46, mc -> rec(f.id(), "cero.messages", messages(c - 2, c + 46)));
		// A cero cast takes 72 ticks in all: 16 of lead-in and 56 after the press.
		return c + 56;
	}

	// -------------------------------------------------------------------------
	// npc: each hollow NPC's moves, guard, walk and a free fight against the player.
	// -------------------------------------------------------------------------

	/** An NPC type, how far ahead of the player it is spawned, and how far to the side its camera stands. */
	private record NpcSpec(String type, double ahead, double side) {
	}

	/**
	 * Played in this order. ahead also caps each move's test distance in npcOne. side sets the
	 * camera's sideways offset and its height, which is 0.35 of that offset.
	 */
	private static final List<NpcSpec> NPCS = List.of(
			new NpcSpec("hollow_demi_mindless", 6.0, 9.0),
			new NpcSpec("hollow_scorpion", 7.0, 10.0),
			new NpcSpec("hollow_mosquito", 6.0, 9.0),
			new NpcSpec("hollow_cyclops", 7.0, 11.0),
			new NpcSpec("hollow_adjucha_horned", 8.0, 13.0),
			new NpcSpec("hollow_adjucha_tentacles", 8.0, 13.0),
			new NpcSpec("hollow_boss_demon", 10.0, 18.0));

	/**
	 * Every NPC step finds its subject by this tag, and the previous subject is killed by the same
	 * tag before the next one spawns.
	 */
	private static final String NPC_TAG = "hm_npc";

	/** True while an NPC fights the player freely; the player is then turned to face it. */
	private static volatile boolean npcFight;

	/**
	 * Filled by the hook that npc() installs, keyed by entity type path. Each entry is the game
	 * time followed by the event text.
	 */
	private static final Map<String, List<String>> NPC_EVENTS = Collections.synchronizedMap(new LinkedHashMap<>());
	/** Every distinct clip seen on each hollow while it moved, keyed by hollow type. */
	private static final Map<String, Map<String, Integer>> NPC_MOVING_CLIPS = new LinkedHashMap<>();

	private static int npc(int start) {
		FormSpec fishbone = FORMS.get(0);
		int t = setup(start, fishbone);

		at(t, mc -> server(mc, sp -> {
			// Survival with resistance and regeneration for 18000 ticks, long enough to cover the
			// free fights.
			sp.setGameMode(GameType.SURVIVAL);
			sp.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 18000, 3, false, false));
			sp.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 18000, 4, false, false));
			var vars = BleachcraftModVariables.get(sp);
			rec("npc", "reikaku_before", vars.Reikaku);
			// Reikaku is raised to at least 40 and never lowered. The earlier value is recorded
			// first.
			vars.Reikaku = Math.max(vars.Reikaku, 40);
			vars.syncPlayerVariables(sp);
			// Collects the NPCs' own event log by type.
			AbstractStaticHollowEntity.qaEvents = (hollow, event) -> NPC_EVENTS
					.computeIfAbsent(BuiltInRegistries.ENTITY_TYPE.getKey(hollow.getType()).getPath(),
							k -> Collections.synchronizedList(new ArrayList<>()))
					.add(hollow.level().getGameTime() + " " + event);
		}));
		t += 4;

		for (NpcSpec n : NPCS) {
			t = npcOne(t, n);
		}

		at(t, mc -> server(mc, sp -> {
			// After the last NPC, the hook is removed and every effect is cleared from the player.
			AbstractStaticHollowEntity.qaEvents = null;
			sp.removeAllEffects();
		}));
		return t + 4;
	}

	private static int npcOne(int start, NpcSpec n) {
		int s = start;
		// The definition is found by registry name while the plan is built, so an unknown type
		// ends the run as failed through tick()'s catch.
		StaticHollowDefinition definition = Arrays.stream(StaticHollowDefinition.values())
				.filter(d -> d.registryName().equals(n.type())).findFirst().orElseThrow();
		HollowNpcKit kit = HollowNpcKit.of(definition);
		at(s, mc -> {
			Vec3 o = origin;
			if (o == null) {
				return;
			}
			// The previous NPC is killed. The player stands on the origin facing south, the dummy
			// goes 40 blocks west, and the NPC spawns ahead facing north with AI off.
			command(mc, "kill @e[tag=" + NPC_TAG + "]");
			command(mc, String.format(java.util.Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
			command(mc, String.format(java.util.Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f", DUMMY, o.x - 40, o.y, o.z));
			command(mc, String.format(java.util.Locale.ROOT,
					"summon bleachcraft:%s %.2f %.2f %.2f {Tags:[\"%s\"],NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}",
					n.type(), o.x, o.y, o.z + n.ahead(), NPC_TAG));
			placeNpcCamera(mc, o, n, o.z + n.ahead() * 0.5);
		});
		view(s + 2, "ncam");

		// Records the kit's move ids, opener, whether it has a guard and the NPC's health, so a
		// missing spawn shows as found false.
		at(s + 6, mc -> server(mc, sp -> {
			AbstractStaticHollowEntity npc = npcEntity(sp);
			Map<String, Object> out = new LinkedHashMap<>();
			out.put("found", npc != null);
			out.put("moves", kit.moves().stream().map(m -> m.id()).toList());
			out.put("opener", kit.opener() == null ? null : kit.opener().id());
			out.put("guard", kit.guard() != null);
			if (npc != null) {
				out.put("health", npc.getHealth());
			}
			rec("npc", n.type() + ".setup", out);
		}));

		// Each move started directly, with the player placed inside the move's range.
		int m = s + 12;
		// Order of play: the opener first, then the kit's moves, then the basic move last.
		List<HollowNpcMove> moves = new ArrayList<>(kit.moves());
		if (kit.opener() != null) {
			moves.add(0, kit.opener());
		}
		if (kit.basic() != null) {
			moves.add(kit.basic());
		}
		for (HollowNpcMove move : moves) {
			int ms = m;
			at(ms - 2, mc -> {
				Vec3 o = origin;
				if (o == null) {
					return;
				}
				// The test distance sits 1.5 past the move's minimum range and 1 short of its
				// maximum, else at ahead. With min 2, max 5 and ahead 6: max(3.5, min(4, 6)) = 4.
				// If min + 1.5 exceeds max - 1, the minimum side wins.
				double d = Math.max(move.minRange() + 1.5, Math.min(move.maxRange() - 1.0, n.ahead()));
				// Half the body depth, larger for the boss.
				double half = definition == StaticHollowDefinition.BOSS_DEMON ? 2.5 : 1.0;
				command(mc, String.format(java.util.Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
				// The NPC's centre is placed d + half ahead, so d measures from the front of its
				// body. The camera is centred between the two.
				command(mc, String.format(java.util.Locale.ROOT, "tp @e[tag=%s,limit=1] %.2f %.2f %.2f 180 0",
						NPC_TAG, o.x, o.y, o.z + d + half));
				placeNpcCamera(mc, o, n, o.z + (d + half) * 0.5);
			});
			at(ms, mc -> server(mc, sp -> {
				AbstractStaticHollowEntity npc = npcEntity(sp);
				if (npc == null) {
					return;
				}
				// Control effects on the NPC are cleared and the player is healed before each
				// move, so earlier moves do not carry over.
				CombatControlService.clearAll(npc);
				sp.setHealth(sp.getMaxHealth());
				npc.startMove(move, sp);
			}));
			// The first shot lands on the move's hit tick, counted from the tick the move started.
			shot(ms + move.hit(), "npc_" + n.type() + "_" + move.id(), "ncam");
			// Multi-shot moves are also shot in the middle of the volley.
			if (move.shots() > 2) {
				// With 5 shots at interval 4 and hit 10, the middle shot is 10 + 4 × 2 + 1 = 19
				// ticks in.
				shot(ms + move.hit() + move.interval() * (move.shots() / 2) + 1,
						"npc_" + n.type() + "_" + move.id() + "_mid", "ncam");
			}
			// The next move starts 14 ticks after this move's length.
			m = ms + move.ticks() + 14;
		}

		// Guard: the player attacks the NPC while it parries, then while it blocks.
		if (kit.guard() != null) {
			int g = m;
			// For the guard test the NPC stands 3.2 blocks ahead, with the camera 1.6 ahead.
			at(g - 4, mc -> {
				Vec3 o = origin;
				if (o == null) {
					return;
				}
				command(mc, String.format(java.util.Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
				command(mc, String.format(java.util.Locale.ROOT, "tp @e[tag=%s,limit=1] %.2f %.2f %.2f 180 0",
						NPC_TAG, o.x, o.y, o.z + 3.2));
				placeNpcCamera(mc, o, n, o.z + 1.6);
			});
			// The player's attack is requested at g and the NPC's guard starts three ticks later.
			// The second guard starts at g+40, and the player attacks it at g+50.
			at(g, mc -> server(mc, sp -> {
				clearGates(sp);
				HollowFormCombat.requestAttack(sp);
			}));
			at(g + 3, mc -> server(mc, sp ->
					rec("npc", n.type() + ".guard_parry_started", WeaponGuardService.startGuard(npcEntity(sp)))));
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

		// Walk test: the NoAI body is moved each tick while the client's animation clip is sampled.
		int w = m + 4;
		at(w - 3, mc -> {
			Vec3 o = origin;
			if (o == null) {
				return;
			}
			command(mc, String.format(java.util.Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
			command(mc, String.format(java.util.Locale.ROOT, "tp @e[tag=%s,limit=1] %.2f %.2f %.2f 180 0",
					NPC_TAG, o.x + 4, o.y, o.z + 10));
			placeNpcCamera(mc, o, n, o.z + 7);
		});
		// Forty ticks of sampling while the NPC moves, with the server move and the client sample
		// queued from the same client tick.
		for (int k = 0; k < 40; k++) {
			at(w + k, mc -> {
				server(mc, sp -> {
					AbstractStaticHollowEntity npc = npcEntity(sp);
					if (npc == null) {
						return;
					}
					// 0.14 block north per tick for 40 ticks, 5.6 blocks in all: from 10 ahead of
					// the player to 4.4 ahead, diagonally offset 4 blocks east.
					npc.setPos(npc.getX(), npc.getY(), npc.getZ() - 0.14);
				});
				sampleMovingClip(mc, n.type() + ".walk_test");
			});
		}
		shot(w + 30, "npc_" + n.type() + "_walk_after_moves", "ncam");
		at(w + 42, mc -> rec("npc", n.type() + ".walk_test_clips",
				NPC_MOVING_CLIPS.getOrDefault(n.type() + ".walk_test", Map.of())));
		m = w + 46;

		// Free fight: AI on, targeting the player, who attacks every 15 ticks when close.
		int f = m;
		// The NPC starts 14 blocks ahead for the fight.
		at(f, mc -> {
			Vec3 o = origin;
			if (o == null) {
				return;
			}
			command(mc, String.format(java.util.Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
			command(mc, String.format(java.util.Locale.ROOT, "tp @e[tag=%s,limit=1] %.2f %.2f %.2f 180 0",
					NPC_TAG, o.x, o.y, o.z + 14));
			// AI is switched back on through an NBT merge. The target is set on the next tick, on
			// the server.
			command(mc, "data merge entity @e[tag=" + NPC_TAG + ",limit=1] {NoAI:0b}");
			// While set, tick() turns the player toward the nearest hollow NPC each tick instead
			// of running aim().
			npcFight = true;
		});
		at(f + 1, mc -> server(mc, sp -> {
			AbstractStaticHollowEntity npc = npcEntity(sp);
			if (npc != null) {
				npc.setTarget(sp);
			}
			rec("npc", n.type() + ".fight_start_tick", sp.level().getGameTime());
		}));
		// 298 fight ticks, from f+2 to f+299, each with a server step and a client clip sample.
		for (int k = 2; k < 300; k++) {
			int kk = k;
			at(f + k, mc -> server(mc, sp -> {
				AbstractStaticHollowEntity npc = npcEntity(sp);
				if (npc == null) {
					return;
				}
				// Every ten ticks: heal the player and move the camera beside the midpoint of the two.
				if (kk % 10 == 0) {
					// Every ten ticks the player is healed and the NPC camera is moved beside the
					// midpoint between player and NPC.
					sp.setHealth(sp.getMaxHealth());
					Vec3 o = origin;
					if (o != null) {
						Vec3 mid = sp.position().add(npc.position()).scale(0.5);
						final double side = n.side();
						sp.level().getEntitiesOfClass(ArmorStand.class,
								sp.getBoundingBox().inflate(120), a -> a.getCustomName() != null
										&& a.getCustomName().getString().equals("hm_ncam"))
								.forEach(a -> {
									// The camera stands side blocks east of the midpoint, 0.35 ×
									// side above the floor, and looks at the midpoint 1.2 blocks
									// up.
									Vec3 at = new Vec3(mid.x + side, o.y + side * 0.35, mid.z);
									Vec3 look = mid.add(0, 1.2, 0).subtract(at);
									a.snapTo(at.x, at.y, at.z, (float) Math.toDegrees(Math.atan2(-look.x, look.z)),
											(float) Math.toDegrees(Math.atan2(-look.y, look.horizontalDistance())));
								});
					}
				}
				// The gap is measured between hitbox edges: centre distance minus half of each
				// width. A centre distance of 4 with widths 2 and 0.6 gives 4 - 1 - 0.3 = 2.7, so
				// there is no attack on that tick.
				double gap = sp.distanceTo(npc) - npc.getBbWidth() * 0.5 - sp.getBbWidth() * 0.5;
				if (kk % 15 == 0 && gap < 2.4) {
					HollowFormCombat.requestAttack(sp);
				}
			}));
			at(f + k, mc -> sampleMovingClip(mc, n.type()));
		}
		shot(f + 90, "npc_" + n.type() + "_fight_a", "ncam");
		shot(f + 180, "npc_" + n.type() + "_fight_b", "ncam");
		shot(f + 260, "npc_" + n.type() + "_fight_c", "ncam");
		// The fight ends at f+300: facing is released, health, events and clip counts are
		// recorded, and the NPC is killed. Each NPC's block returns f+306.
		at(f + 300, mc -> {
			npcFight = false;
			server(mc, sp -> {
				AbstractStaticHollowEntity npc = npcEntity(sp);
				rec("npc", n.type() + ".npc_health_after_fight", npc == null ? null : npc.getHealth());
				rec("npc", n.type() + ".events", NPC_EVENTS.getOrDefault(n.type(), List.of()));
			});
			rec("npc", n.type() + ".client_clips_while_moving",
					NPC_MOVING_CLIPS.getOrDefault(n.type(), Map.of()));
			command(mc, "kill @e[tag=" + NPC_TAG + "]");
		});
		return f + 306;
	}

	/** Counts the clip the client plays on the nearest live hollow NPC while it is moving. */
	private static void sampleMovingClip(Minecraft mc, String type) {
		if (mc.level == null || mc.player == null) {
			return;
		}
		AbstractStaticHollowEntity npc = mc.level.getEntitiesOfClass(AbstractStaticHollowEntity.class,
				mc.player.getBoundingBox().inflate(80), e -> e.isAlive()).stream().findFirst().orElse(null);
		// NPCs that moved less than 0.03 block this tick are skipped, so the counts cover only the
		// ticks spent moving. The NPC sampled is the first live one found within 80 blocks.
		if (npc == null || Math.hypot(npc.getX() - npc.xo, npc.getZ() - npc.zo) < 0.03) {
			return;
		}
		AnimatableManager<GeoAnimatable> manager = npc.getAnimatableInstanceCache().getManagerForId(npc.getId());
		// The controller is looked up under the definition's registry name. A missing manager or
		// controller leads to "none".
		AnimationController<GeoAnimatable> controller = manager == null ? null
				: manager.getAnimationControllers().get(npc.getDefinition().registryName());
		RawAnimation current = controller == null ? null : controller.getCurrentRawAnimation();
		// The clip is the first stage's animation name, with "(still)" added when the controller
		// is not animating bones, or "none" when nothing is playing.
		String clip = current == null || current.getAnimationStages().isEmpty() ? "none"
				: current.getAnimationStages().getFirst().animationName() + (controller.isAnimatingBones() ? "" : "(still)");
		NPC_MOVING_CLIPS.computeIfAbsent(type, k -> new LinkedHashMap<>()).merge(clip, 1, Integer::sum);
	}

	/**
	 * Returns null when no live hollow carrying the NPC tag is within 80 blocks of the player.
	 */
	private static AbstractStaticHollowEntity npcEntity(ServerPlayer sp) {
		return sp.level().getEntitiesOfClass(AbstractStaticHollowEntity.class,
				sp.getBoundingBox().inflate(80), e -> e.isAlive() && e.entityTags().contains(NPC_TAG)).stream().findFirst().orElse(null);
	}

	/** A dedicated camera stand beside the player and the NPC, looking at the midpoint. */
	private static void placeNpcCamera(Minecraft mc, Vec3 o, NpcSpec n, double mid) {
		// With side 9 the stand is 9 blocks east and 3.15 blocks up, looking at the point 1.2
		// blocks above the floor at the given z.
		double x = o.x + n.side();
		double y = o.y + n.side() * 0.35;
		double z = mid;
		command(mc, "kill @e[name=hm_ncam]");
		command(mc, String.format(java.util.Locale.ROOT,
				"summon minecraft:armor_stand %.2f %.2f %.2f {CustomName:\"hm_ncam\",Invisible:1b,NoGravity:1b,Marker:1b}",
				x, y, z));
		command(mc, String.format(java.util.Locale.ROOT, "tp @e[name=hm_ncam,limit=1] %.2f %.2f %.2f facing %.2f %.2f %.2f",
				x, y, z, o.x, o.y + 1.2, mid));
	}

	/** Turns the player toward the nearest hollow NPC. */
	private static void faceNpc(Minecraft mc) {
		// Picks the nearest hollow NPC by squared distance among the client's rendered entities.
		// Body and head yaw are set along with the view yaw, and pitch is levelled.
		Entity best = null;
		double bestD = Double.MAX_VALUE;
		for (Entity e : mc.level.entitiesForRendering()) {
			if (!(e instanceof AbstractStaticHollowEntity)) {
				continue;
			}
			double d = e.distanceToSqr(mc.player);
			if (d < bestD) {
				bestD = d;
				best = e;
			}
		}
		if (best == null) {
			return;
		}
		double dx = best.getX() - mc.player.getX();
		double dz = best.getZ() - mc.player.getZ();
		float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
		mc.player.setYRot(yaw);
		mc.player.setXRot(0);
		mc.player.yBodyRot = yaw;
		mc.player.yHeadRot = yaw;
	}

	/** roar: the Fishbone Roar cast level and 30 degrees up, against the dummy. */
	private static int roar(int start) {
		FormSpec fishbone = FORMS.get(0);
		int t = setup(start, fishbone);
		at(t, mc -> {
			// The player is put on a team named hm_qa for both casts.
			command(mc, "team add hm_qa");
			command(mc, "team join hm_qa Dev");
		});
		// Two casts 60 ticks apart: level at t+10, and at pitch -30, which looks up, at t+70.
		int[] at = { t + 10, t + 70 };
		float[] pitch = { 0, -30 };
		for (int i = 0; i < 2; i++) {
			int s = at[i];
			float p = pitch[i];
			String label = i == 0 ? "roar_level" : "roar_up30";
			at(s, mc -> {
				Vec3 o = origin;
				if (o == null) {
					return;
				}
				command(mc, "tp Dev " + fmt(o.x) + " " + fmt(o.y) + " " + fmt(o.z) + " 180 " + fmt(p));
				command(mc, String.format(java.util.Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f 0 0",
						DUMMY, o.x, o.y, o.z - 8));
				// The dummy is put 8 blocks north, facing the player, and given 1000 health with
				// its motion zeroed before each cast.
				command(mc, "data merge entity @e[tag=" + DUMMY + ",limit=1] {Health:1000f,Motion:[0d,0d,0d]}");
			});
			at(s + 4, mc -> server(mc, sp -> {
				clearGates(sp);
				fillRei(sp);
				// The server-side pitch is set just before tryUse, so the cast uses this pitch and
				// not the client's.
				sp.setXRot(p);
				LivingEntity dummy = sp.level().getEntitiesOfClass(LivingEntity.class, sp.getBoundingBox().inflate(20),
						e -> e.entityTags().contains(DUMMY)).stream().findFirst().orElse(null);
				Map<String, Object> out = new LinkedHashMap<>();
				out.put("pitch", p);
				out.put("dummy_health_before", dummy == null ? null : dummy.getHealth());
				out.put("cast", FishboneRoarAbility.tryUse(sp));
				rec("roar", label + ".cast", out);
			}));
			// No stand is named hm_self, so camera() falls back to the player viewed in third
			// person from the front.
			view(s + 3, "self");
			shot(s + 12, label + "_self", "self");
			view(s + 14, "side");
			// The HUD is shown for the side shot only.
			at(s + 14, mc -> hudShown = true);
			shot(s + 16, label + "_side", "side");
			at(s + 18, mc -> hudShown = false);
			at(s + 40, mc -> server(mc, sp -> {
				LivingEntity dummy = sp.level().getEntitiesOfClass(LivingEntity.class, sp.getBoundingBox().inflate(20),
						e -> e.entityTags().contains(DUMMY)).stream().findFirst().orElse(null);
				rec("roar", label + ".dummy_health_after", dummy == null ? null : dummy.getHealth());
				sp.setXRot(0);
			}));
		}
		// The step takes 130 ticks: the second cast at t+70, plus its shots and dummy read.
		return t + 130;
	}

	/** Distance ahead of the caster at which each ability is expected to hit the dummy. */
	private static final Map<String, Double> LEEWAY = Map.ofEntries(
			Map.entry("fishbone_rending_bite", 8.0), Map.entry("spider_venom_thread", 7.0),
			Map.entry("spider_web_snare", 6.0), Map.entry("beast_mindless_lunge", 6.0),
			Map.entry("beast_mindless_crushing_grab", 3.6), Map.entry("beast_mindless_ravenous_slam", 3.8),
			Map.entry("beast_scorpion_venom_shot", 10.0), Map.entry("beast_scorpion_venom_pin", 10.0),
			Map.entry("beast_scorpion_pincer_execution", 4.6), Map.entry("beast_mosquito_siphon", 5.2),
			Map.entry("beast_mosquito_blood_scent_needle", 10.0), Map.entry("beast_mosquito_swarm_pierce", 7.0),
			Map.entry("beast_cyclops_eye_burst", 10.0), Map.entry("beast_cyclops_ocular_lock", 10.0),
			Map.entry("beast_cyclops_focused_cero", 10.0), Map.entry("menos_cero_barrage", 16.0),
			Map.entry("cero", 10.0), Map.entry("adjuchas_savage_crush", 6.0),
			Map.entry("horned_cero_barrage", 10.0), Map.entry("tentacle_maw_pull", 8.0),
			Map.entry("panther_lunge", 6.0), Map.entry("fishbone_bone_cero", 10.0));

	/** While set, the client aims straight ahead and level instead of at the dummy. */
	private static volatile boolean levelAim;

	/** One PASS/FAIL line per leeway trial. */
	private static final List<String> LEEWAY_SUMMARY = Collections.synchronizedList(new ArrayList<>());

	/**
	 * leeway: each ability fired level and straight ahead at a dummy placed at its expected
	 * range, then again with the dummy 1.4 blocks to the side.
	 */
	private static int leeway(int start) {
		int t = start;
		// The form filter works as in want(): if any form is named, only named forms run,
		// otherwise all of them do.
		boolean anyForm = FORMS.stream().anyMatch(f -> ONLY.contains(f.id()));
		for (FormSpec f : FORMS) {
			if (anyForm && !ONLY.contains(f.id())) {
				continue;
			}
			// Only abilities with an expected range are tested. A form with none is skipped
			// entirely, setup included.
			List<String> moves = f.abilities().stream().filter(LEEWAY::containsKey).toList();
			if (moves.isEmpty()) {
				continue;
			}
			t = setup(t, f);
			t = emptyHands(t, f);
			for (String id : moves) {
				t = leewayTrial(t, f, id, 0);
				// Each ability is tried twice, dead ahead and then 1.4 blocks east.
				t = leewayTrial(t, f, id, 1.4);
			}
		}
		at(t, mc -> {
			levelAim = false;
			REPORT.put("leeway_summary", List.copyOf(LEEWAY_SUMMARY));
		});
		return t + 2;
	}

	private static int leewayTrial(int start, FormSpec f, String id, double side) {
		int c = start + 16;
		double dz = LEEWAY.get(id);
		String label = "leeway." + id + (side == 0 ? ".ahead" : ".aside");
		String key = f.id() + ":" + id;

		at(c - 14, mc -> {
			// levelAim is set at the first trial and stays set until the leeway step ends.
			levelAim = true;
			Vec3 o = origin;
			if (o == null) {
				return;
			}
			command(mc, String.format(java.util.Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
			// The dummy is placed dz blocks south and side blocks east, facing north, with its
			// effects cleared, health 1000 and motion zeroed.
			command(mc, String.format(java.util.Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f 180 0",
					DUMMY, o.x + side, o.y, o.z + dz));
			command(mc, "effect clear @e[tag=" + DUMMY + "]");
			command(mc, "data merge entity @e[tag=" + DUMMY + ",limit=1] {Health:1000f,Motion:[0d,0d,0d]}");
		});
		at(c - 8, mc -> server(mc, sp -> {
			clearGates(sp);
			fillRei(sp);
			var slot = assignSlot(sp, id, f.abilities());
			SLOTS.put(key, (int) slot.get("slot"));
		}));
		at(c - 2, mc -> server(mc, sp -> {
			// The server-side rotation is zeroed two ticks before the press, so the server aims
			// level and south just as levelAim makes the client do.
			sp.setYRot(0);
			sp.setXRot(0);
			sp.setYHeadRot(0);
			Map<String, Object> before = new LinkedHashMap<>();
			before.put("eye_height", sp.getEyeHeight());
			before.put("dummy", dummyState(sp));
			rec(f.id(), label + ".before", before);
		}));
		at(c, mc -> sendSlot(mc, f, label, key));
		at(c + 5, mc -> server(mc, sp -> {
			rec(f.id(), label + ".after", outcome(sp, f, id, SLOTS.getOrDefault(key, 1)));
		}));
		shot(c + 10, f.id() + "_" + id + (side == 0 ? "_leeway_ahead" : "_leeway_aside"), "side");
		int length = f.tier() == Tier.MENOS ? 100 : 70;
		at(c + length - 8, mc -> server(mc, sp -> {
			LivingEntity d = dummy(sp);
			// The dummy starts each trial at 1000 health, so losing more than half a point counts
			// as a hit.
			boolean hit = d != null && d.getHealth() < 999.5f;
			rec(f.id(), label + ".hit", hit);
			rec(f.id(), label + ".dummy", dummyState(sp));
			Vec3 o = origin;
			if (o != null) {
				rec(f.id(), label + ".caster_offset", String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f",
						sp.getX() - o.x, sp.getY() - o.y, sp.getZ() - o.z));
			}
			// One line per trial, for example "PASS fishbone fishbone_rending_bite at 8.0 ahead:
			// health 992.0 at 0.00 0.00 8.00".
			LEEWAY_SUMMARY.add(String.format(java.util.Locale.ROOT, "%s %s %s at %.1f%s: %s",
					hit ? "PASS" : "FAIL", f.id(), id, dz, side == 0 ? " ahead" : " +1.4 aside",
					dummyState(sp)));
		}));
		return c + length;
	}

	/**
	 * trial: resets the Beast evolution progress, completes every phase-1 task except the
	 * trial, and watches whether the trial starts on its own.
	 */
	private static int trialAutoStart(int start) {
		FormSpec f = FORMS.stream().filter(x -> x.id().equals("beast_mindless")).findFirst().orElseThrow();
		int t = setup(start, f);
		// One-element arrays let the later lambdas read values that the first server step fills
		// in.
		String[] trialId = { "" };
		long[] readyAt = { 0L };
		at(t, mc -> server(mc, sp -> {
			BeastEvolutionProgress progress = BeastEvolutionCapability.get(sp);
			BeastEvolutionTree tree = BeastEvolutionService.getActiveTree(sp);
			Map<String, Object> out = new LinkedHashMap<>();
			if (progress == null || tree == null) {
				out.put("error", "no Beast progress or tree");
				rec("trial", "setup", out);
				return;
			}
			// Clears every kind of Beast progress, so phase 1 is the active phase again.
			progress.taskProgress.clear();
			progress.completedPhases.clear();
			progress.startedTrials.clear();
			progress.purchasedNodes.clear();
			progress.earnedPoints = 0;
			progress.capstoneComplete = false;
			progress.readyForMenos = false;
			for (BeastEvolutionTree.Task task : tree.getTasksForPhase(1)) {
				// Tasks whose id ends in _trial are left at zero, and the last such task seen is
				// the one watched. Every other phase-1 task is set to its full count.
				if (task.id.endsWith("_trial")) {
					trialId[0] = task.id;
					continue;
				}
				progress.setTaskCount(task.id, task.count);
			}
			progress.markDirty();
			readyAt[0] = sp.level().getGameTime();
			out.put("trial_task", trialId[0]);
			out.put("active_phase", BeastEvolutionService.getActivePhase(progress));
			out.put("player_ticks_alive", sp.tickCount);
			rec("trial", "setup", out);
		}));
		// Checks at 3, 8, 12 and 20 seconds, that is 60, 160, 240 and 400 ticks after the reset.
		for (int seconds : new int[] { 3, 8, 12, 20 }) {
			at(t + seconds * 20, mc -> server(mc, sp -> {
				BeastEvolutionProgress progress = BeastEvolutionCapability.get(sp);
				Map<String, Object> out = new LinkedHashMap<>();
				out.put("seconds_since_ready", (sp.level().getGameTime() - readyAt[0]) / 20.0);
				out.put("started", progress != null && progress.startedTrials.contains(trialId[0]));
				out.put("trial_count", progress == null ? -1 : progress.getTaskCount(trialId[0]));
				rec("trial", "at_" + seconds + "s", out);
			}));
		}
		shot(t + 80, "trial_countdown", "side");
		// Chat gathered over the whole 440-tick window. The step returns 40 ticks later.
		at(t + 440, mc -> rec("trial", "messages", messages(t, t + 440)));
		return t + 480;
	}

	/**
	 * Supplies only the height and camera placement for the second cutscene: no stage and no
	 * abilities.
	 */
	private static final FormSpec EVOLVE_VASTO = new FormSpec("vasto_white", HollowForm.VASTO_WHITE, Tier.ADJUCHAS,
			"vasto", null, 34, 3.6, false, List.of());

	/** evolve: the evolution cutscene from Demi to Beast and from Vasto Lorde to Arrancar. */
	private static int evolve(int start) {
		FormSpec fishbone = FORMS.get(0);
		int t = setup(start, fishbone);
		// The first change writes rank, level 14 and the hollow form type directly, without the
		// unlock commands.
		t = evolveOnce(t, fishbone, "evolve_demi_to_beast", sp -> {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			vars.Rank = "Beast Hollow";
			vars.Level = 14.0;
			vars.syncPlayerVariables(sp);
			AppearanceVariables appearance = AppearanceVariables.get(sp);
			appearance.HollowFormType = "beast_mindless";
			appearance.syncAppearance(sp);
		});
		// The Vasto Lorde state is applied outside a cutscene window. The client's resolved form
		// is read 30 ticks later, when the cameras are also placed.
		at(t, mc -> server(mc, sp -> {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			vars.Rank = "Vasto Lorde";
			vars.Level = EVOLVE_VASTO.level();
			vars.syncPlayerVariables(sp);
			AppearanceVariables appearance = AppearanceVariables.get(sp);
			appearance.HollowFormType = "vasto_white";
			appearance.syncAppearance(sp);
		}));
		at(t + 30, mc -> {
			rec("evolve", "vasto_form", String.valueOf(HollowForms.resolve(mc.player)));
			placeCameras(mc, EVOLVE_VASTO);
		});
		reset(t + 32, EVOLVE_VASTO, Double.NaN);
		// The second change only raises Level to 35 and reconciles, leaving the rank change to the
		// progression service.
		return evolveOnce(t + 40, EVOLVE_VASTO, "evolve_vasto_to_arrancar", sp -> {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			vars.Level = 35.0;
			vars.syncPlayerVariables(sp);
			HollowProgressionService.reconcile(sp);
		});
	}

	/** Lets the body watcher react to one change and shoots the cutscene's moments. */
	private static int evolveOnce(int start, FormSpec cams, String label, Consumer<ServerPlayer> change) {
		int s = start;
		reset(s, cams, Double.NaN);
		view(s + 2, "side");
		// The body watcher is unsuppressed two ticks before the change. prepareClient keeps it
		// suppressed for the rest of the run.
		at(s + 4, mc -> HollowBodyWatcher.suppressed = false);
		at(s + 6, mc -> server(mc, sp -> {
			change.accept(sp);
			rec(label, "after_change", characterState(sp));
			rec(label, "rank_after", BleachcraftModVariables.get(sp).Rank);
		}));
		// Seconds after the change.
		double[] moments = { 0.45, 0.85, 1.3, 1.62, 1.85, 2.25, 3.0 };
		String[] names = { "charge", "closing", "closed", "strain", "reveal", "burst", "after" };
		for (int i = 0; i < moments.length; i++) {
			// Each shot lands at s + 7 + round(seconds × 20): 0.45 s gives 9, 1.62 s gives 32, 3.0
			// s gives 60. The reveal shot uses the wide camera.
			shot(s + 7 + (int) Math.round(moments[i] * 20.0), label + "_" + names[i], i == 4 ? "wide" : "side");
		}
		// Whether the watcher is busy 1.5 seconds after the change.
		at(s + 7 + 30, mc -> rec(label, "watcher_busy_mid", HollowBodyWatcher.busy()));
		at(s + 7 + 75, mc -> {
			rec(label, "client_form_after", String.valueOf(HollowForms.resolve(mc.player)));
			rec(label, "camera_after", String.valueOf(mc.options.getCameraType()));
			// The client's form and camera mode are read 75 ticks after the change, and the
			// watcher is suppressed again.
			HollowBodyWatcher.suppressed = true;
		});
		return s + 7 + 85;
	}

	/** Has the dummy hit the player for 2 damage and records what the guard did with it. */
	private static void guardHit(ServerPlayer sp, FormSpec f, String label) {
		LivingEntity d = dummy(sp);
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("guarding", WeaponGuardService.isGuarding(sp));
		out.put("parry_window", WeaponGuardService.isParryWindow(sp));
		float before = sp.getHealth();
		if (d != null) {
			// A mob-attack source from the dummy deals 2 damage through hurtServer. Without a
			// dummy no hit is made, and only the health difference is recorded.
			out.put("hurt", sp.hurtServer(sp.level(), sp.damageSources().mobAttack(d), 2.0F));
		}
		out.put("health_lost", before - sp.getHealth());
		rec(f.id(), label, out);
	}

	private static int walk(int start, FormSpec f, boolean sprint) {
		int w = start + 16;
		String label = sprint ? "sprint" : "walk";
		// The dummy is moved aside so the walk path is clear.
		reset(w - 14, f, Double.NaN);
		at(w - 10, mc -> server(mc, sp -> {
			Map<String, Object> out = new LinkedHashMap<>();
			out.put("food", sp.getFoodData().getFoodLevel());
			out.put("movement_speed", sp.getAttributeValue(Attributes.MOVEMENT_SPEED));
			rec(f.id(), label + ".before", out);
		}));
		view(w - 4, "follow");
		// Forward is held from w-2 to w+80, with sprint added only for the sprint run.
		walkKeys(w - 2, w + 80, sprint);
		for (int dt : new int[] { 10, 30, 50, 70 }) {
			shot(w + dt, String.format(java.util.Locale.ROOT, "%s_%s_t%02d_follow", f.id(), label, dt), "follow");
		}
		// The player faces yaw 0 (south), so z_travelled is the distance covered along +z by tick
		// w+40.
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
		// Each walk takes 90 ticks after its 16-tick lead-in.
		return w + 90;
	}

	/** Holds the forward key (and sprint, if asked) from {@code from} until {@code until}. */
	private static void walkKeys(int from, int until, boolean sprint) {
		// The window is set when the from tick runs, and tick() holds the keys only on ticks from
		// its start up to but not including its end.
		at(from, mc -> {
			walkFrom = from;
			walkUntil = until;
			walkSprint = sprint;
		});
	}

	private static void prepareClient(Minecraft mc) {
		// FOV and render distance are saved before being set to 70 and 8. The watcher is
		// suppressed until evolveOnce or finish releases it.
		savedFov = mc.options.fov().get();
		savedRenderDistance = mc.options.renderDistance().get();
		mc.options.fov().set(70);
		mc.options.renderDistance().set(8);
		HollowBodyWatcher.suppressed = true;
		Map<String, Object> settings = new LinkedHashMap<>();
		settings.put("fov_before", savedFov);
		settings.put("render_distance_before", savedRenderDistance);
		// savedClouds was captured on the first audit tick, before this step runs at tick 10.
		settings.put("clouds_before", String.valueOf(savedClouds));
		REPORT.put("client_settings", settings);
	}

	private static void createFlatWorld(Minecraft mc) {
		REPORT.put("flat_world_created", FLAT_WORLD);
		// A flat-preset world with a random seed. The screen open at the time is passed along to
		// the world creator.
		mc.createWorldOpenFlows().createFreshLevel(FLAT_WORLD,
				new LevelSettings("Hollow Moves QA (flat)", GameType.SURVIVAL, LevelSettings.DifficultySettings.DEFAULT,
						true, WorldDataConfiguration.DEFAULT),
				WorldOptions.defaultWithRandomSeed(),
				registries -> registries.lookupOrThrow(Registries.WORLD_PRESET)
						.getOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
				mc.gui.screen());
	}

	/** Closes the character selection on both sides so the audit can start. */
	private static void passCharacterSelect(Minecraft mc) {
		// Records which screen was open at login before closing the character flow.
		REPORT.put("login_screen", mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getSimpleName());
		server(mc, sp -> {
			// The server-side close and hold release are queued, while the client hold and screen
			// are dropped immediately.
			CharacterFlowService.close(sp);
			CharacterFlowService.releaseHold(sp);
		});
		CharacterFlowClient.dropHold();
		mc.gui.setScreen(null);
	}

	/** Freezes time and weather, builds a grass platform, and spawns the villager dummy. */
	private static void arena(Minecraft mc) {
		// Time and weather are frozen and mob spawning is switched off, using both spellings of
		// each rule.
		command(mc, "time set noon");
		command(mc, "weather clear");
		command(mc, "gamerule advance_time false");
		command(mc, "gamerule doDaylightCycle false");
		command(mc, "gamerule advance_weather false");
		command(mc, "gamerule doWeatherCycle false");
		command(mc, "gamerule doMobSpawning false");
		command(mc, "gamerule spawn_mobs false");
		command(mc, "kill @e[type=minecraft:armor_stand,tag=" + CAM_TAG + "]");
		command(mc, "kill @e[tag=" + DUMMY + "]");
		command(mc, "gamemode survival Dev");
		// Resistance and saturation keep the player alive and fed through the run.
		command(mc, "effect give Dev minecraft:resistance 100000 4 true");
		command(mc, "effect give Dev minecraft:saturation 100000 4 true");
		server(mc, sp -> {
			REPORT.put("character_at_start", characterState(sp));
			// In flat mode the floor is the top solid block of the player's column, the heightmap
			// value minus one. Otherwise floorY keeps 160.
			if (FLAT) {
				floorY = sp.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
						(int) Math.floor(sp.getX()), (int) Math.floor(sp.getZ())) - 1;
				REPORT.put("flat_world", true);
				REPORT.put("floor_y", floorY);
			}
			// The origin is the centre of the block above the floor, at the player's column.
			Vec3 o = new Vec3(Math.floor(sp.getX()) + 0.5, floorY + 1, Math.floor(sp.getZ()) + 0.5);
			MinecraftServer server = sp.level().getServer();
			int x = (int) Math.floor(o.x);
			int z = (int) Math.floor(o.z);
			ServerLevel level = sp.level();
			BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
			BlockState air = Blocks.AIR.defaultBlockState();
			BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
			// Grass floor with 24 blocks of air above it.
			for (int bx = x - 30; bx <= x + 30; bx++) {
				// Platform spans 30 blocks either side in x and from 25 north to 100 south. Flag 2
				// sends the changes to clients without neighbour updates.
				for (int bz = z - 25; bz <= z + 100; bz++) {
					level.setBlock(at.set(bx, floorY, bz), grass, 2);
					for (int by = floorY + 1; by <= floorY + 24; by++) {
						// Only non-air blocks in the 24 layers above the floor are replaced, to
						// clear the space above it.
						if (!level.getBlockState(at.set(bx, by, bz)).isAir()) {
							level.setBlock(at, air, 2);
						}
					}
				}
			}
			boolean floor = true;
			// Checks the four corners, the centre and the point 14 blocks south: each must be
			// grass with air above. Any miss marks the platform as not built.
			for (int[] c : new int[][] { { x - 30, z - 25 }, { x + 30, z - 25 }, { x - 30, z + 100 }, { x + 30, z + 100 },
					{ x, z }, { x, z + 14 } }) {
				floor &= sp.level().getBlockState(new BlockPos(c[0], floorY, c[1])).is(Blocks.GRASS_BLOCK)
						&& sp.level().getBlockState(new BlockPos(c[0], floorY + 1, c[1])).isAir();
			}
			REPORT.put("platform_built", floor);
			if (!floor) {
				// On a failed check, the centre and far-corner blocks, the level's height range
				// and the player position are recorded.
				REPORT.put("platform_probe", List.of(
						String.valueOf(sp.level().getBlockState(new BlockPos(x, floorY, z))),
						String.valueOf(sp.level().getBlockState(new BlockPos(x, floorY + 1, z))),
						String.valueOf(sp.level().getBlockState(new BlockPos(x + 30, floorY, z + 100))),
						sp.level().getMinY() + ".." + sp.level().getMaxY(),
						String.valueOf(sp.position())));
			}
			// The player is put on the origin facing yaw 0 (south) with level pitch.
			sp.teleportTo(sp.level(), o.x, o.y, o.z, Set.of(), 0.0F, 0.0F, false);
			sp.level().getGameRules().set(BleachcraftGameRules.DISABLE_VANILLA_MOBS.get(), false, server);
			// The dummy is a villager with AI off, silent, persistent and tagged, with 1000
			// maximum and current health.
			Villager dummy = EntityTypes.VILLAGER.create(sp.level(), EntitySpawnReason.COMMAND);
			if (dummy != null) {
				dummy.setNoAi(true);
				dummy.setSilent(true);
				dummy.setPersistenceRequired();
				dummy.addTag(DUMMY);
				dummy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
				dummy.setHealth(1000.0F);
				// The dummy stands 4 blocks south, facing north toward the player.
				dummy.snapTo(o.x, o.y, o.z + 4.0, 180.0F, 0.0F);
				REPORT.put("dummy_spawned", sp.level().addFreshEntity(dummy));
			}
			// The origin is published last. Steps that read it before then skip their work.
			origin = o;
		});
	}

	private static void summonCameras(Minecraft mc) {
		Vec3 o = origin;
		if (o == null) {
			throw new IllegalStateException("The arena was not built");
		}
		// All six stands spawn at the same spot, 6 blocks east and 2 up. placeCameras moves each
		// one by its hm_<name> tag.
		for (String cam : CAMS) {
			String name = "hm_" + cam;
			command(mc, String.format(java.util.Locale.ROOT,
					"summon armor_stand %.2f %.2f %.2f {Invisible:1b,NoGravity:1b,Marker:1b,CustomName:\"%s\",CustomNameVisible:0b,Tags:[\"%s\",\"%s\"]}",
					o.x + 6.0, o.y + 2.0, o.z, name, CAM_TAG, name));
		}
	}

	/** Moves every camera to its place for a body of this height; offsets are from the origin. */
	private static void placeCameras(Minecraft mc, FormSpec f) {
		Vec3 o = origin;
		if (o == null) {
			return;
		}
		// For the fishbone (height 2.6, dz 7): side = max(6, 6.24) = 6.24, so the side camera
		// stands at 6.24, 1.43, 2.8 looking at 0, 1.17, 2.8. The wide camera stands max(14, 9.36)
		// = 14 blocks out. For the Menos (height 19, dz 16) side is 45.6, and wide is min(70,
		// 68.4) = 68.4.
		double h = f.height();
		double dz = abilityDistance(f);
		double side = Math.max(6.0, 2.4 * h);
		// name, position, look-at point
		Object[][] cams = {
				{ "side", new double[] { side, 0.55 * h, 0.4 * dz }, new double[] { 0.0, 0.45 * h, 0.4 * dz } },
				{ "front", new double[] { 1.0, 0.6 * h, dz + Math.max(5.0, 1.8 * h) }, new double[] { 0.0, 0.5 * h, 0.0 } },
				{ "behind", new double[] { -1.0, 0.8 * h + 1.0, -Math.max(5.0, 2.0 * h) }, new double[] { 0.0, 0.5 * h, dz } },
				{ "wide", new double[] { Math.min(70.0, Math.max(14.0, 3.6 * h)), Math.max(6.0, 1.4 * h), 0.5 * dz },
						new double[] { 0.0, 0.4 * h, 0.5 * dz } },
				{ "close", new double[] { Math.max(3.5, 1.4 * h), 0.5 * h, 1.5 }, new double[] { 0.0, 0.5 * h, 0.5 } },
				{ "follow", new double[] { side, 0.55 * h, 0.0 }, new double[] { 0.0, 0.45 * h, 0.0 } } };
		for (Object[] cam : cams) {
			double[] at = (double[]) cam[1];
			double[] look = (double[]) cam[2];
			command(mc, String.format(java.util.Locale.ROOT, "tp @e[tag=hm_%s,limit=1] %.2f %.2f %.2f facing %.2f %.2f %.2f",
					cam[0], o.x + at[0], o.y + at[1], o.z + at[2], o.x + look[0], o.y + look[1], o.z + look[2]));
		}
	}

	private static double m1Distance(FormSpec f) {
		// Menos melee uses a fixed 8 blocks regardless of reach.
		if (f.tier() == Tier.MENOS) {
			return 8.0;
		}
		// 70% of reach, clamped to 1.8..3.2, plus 0.3. A reach of 3 gives 2.1 + 0.3 = 2.4, and a
		// reach of 6 gives 3.2 + 0.3 = 3.5.
		return Math.max(1.8, Math.min(3.2, f.form().reach * 0.7)) + 0.3;
	}

	private static double abilityDistance(FormSpec f) {
		return f.tier() == Tier.MENOS ? 16.0 : 7.0;
	}

	/**
	 * Puts the player back on the origin and the dummy {@code dz} ahead of it, healed;
	 * a NaN {@code dz} moves the dummy out of the way.
	 */
	private static void reset(int tick, FormSpec f, double dz) {
		at(tick, mc -> {
			Vec3 o = origin;
			if (o == null) {
				return;
			}
			// NaN sends the dummy 30 blocks west and 6 south, out of the path ahead of the player.
			boolean aside = Double.isNaN(dz);
			command(mc, String.format(java.util.Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
			command(mc, String.format(java.util.Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f 180 0",
					DUMMY, o.x + (aside ? -30 : 0), o.y, o.z + (aside ? 6.0 : dz)));
			command(mc, "effect clear @e[tag=" + DUMMY + "]");
			command(mc, "data merge entity @e[tag=" + DUMMY + ",limit=1] {Health:1000f,Motion:[0d,0d,0d]}");
		});
	}

	/** Clears cooldowns, buffers, cast gates and combat control on the player. */
	private static void clearGates(ServerPlayer sp) {
		// Resets hotbar cooldowns and syncs them, clears the buffered hotbar use and the cast
		// gates, and clears control effects, so each cast starts from a clean state.
		BattleHotbarCooldownService.resetAndSync(sp);
		BattleHotbarGlobalBuffer.clear(sp);
		AbilityCastGateService.clear(sp);
		CombatControlService.clearAll(sp);
	}

	private static void fillRei(ServerPlayer sp) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		// 10000 Reiryoku, synced to the client.
		vars.CurrentReiryoku = 10000.0;
		vars.syncPlayerVariables(sp);
	}

	/** Marks all three Menos phases and the capstone complete. */
	private static String completeMenos(ServerPlayer sp) {
		MenosEvolutionService.initializeIfNeeded(sp);
		MenosEvolutionProgress progress = MenosEvolutionCapability.get(sp);
		if (progress == null) {
			return "no Menos evolution data";
		}
		progress.initialized = true;
		for (int phase = 1; phase <= 3; phase++) {
			progress.completedPhases.add("phase_" + phase);
		}
		// Points are raised to at least 6 and never lowered. The capstone is marked complete, and
		// readyForAdjuchas is set false.
		progress.earnedPoints = Math.max(progress.earnedPoints, 6);
		progress.capstoneComplete = true;
		progress.readyForAdjuchas = false;
		progress.markDirty();
		MenosEvolutionService.sanitizeHotbar(sp);
		MenosEvolutionService.sync(sp);
		return "phases " + progress.completedPhases + " capstone " + progress.capstoneComplete;
	}

	/** Runs a command on the server thread directly, without output. */
	private static void run(ServerPlayer sp, String command) {
		MinecraftServer server = sp.level().getServer();
		// Runs the command synchronously with suppressed output. Callers are already on the server
		// thread, unlike command(), which queues.
		server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), command);
	}

	/**
	 * Finds the ability on the hotbar; if it is not there, puts it on the highest of slots
	 * 5..2 that does not hold one of the body's own moves (slot 5 if all do).
	 */
	private static Map<String, Object> assignSlot(ServerPlayer sp, String id, List<String> bodyMoves) {
		Map<String, Object> out = new LinkedHashMap<>();
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		out.put("hotbar_before", hotbar(vars));
		// An ability already on the hotbar keeps its slot. Otherwise slots 5 down to 2 are scanned
		// for the first one not holding a move from the body's own list. With slot 5 holding a
		// body move and slot 4 holding something else, slot 4 is used; if slots 5..2 all hold body
		// moves, slot 5 is overwritten.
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
			vars.syncPlayerVariables(sp);
			forced = true;
		}
		out.put("slot", slot);
		out.put("forced", forced);
		return out;
	}

	/** Everything that decides whether a hotbar cast of {@code id} can start. */
	private static Map<String, Object> diagnose(ServerPlayer sp, FormSpec f, String id, int slot) {
		// Builds on characterState and adds every gate a hotbar cast passes through. A slot of -1,
		// as roarDirect passes, skips the slot value and slot cooldown.
		Map<String, Object> d = characterState(sp);
		d.put("ability", id);
		d.put("slot", slot);
		if (slot > 0) {
			d.put("slot_value", move(BleachcraftModVariables.get(sp), slot));
		}
		d.put("can_act_generic_ability", CombatControlService.canAct(sp, CombatAction.GENERIC_ABILITY));
		d.put("ability_lock_until", CombatControlService.getAbilityLockUntil(sp));
		CompoundTag nbt = sp.getPersistentData();
		d.put("nbt_bc_ability_lock", nbt.getBooleanOr("bc_ability_lock", false));
		d.put("nbt_bc_cc_managed_ability_lock", nbt.getBooleanOr("bc_cc_managed_ability_lock", false));
		d.put("hard_cc", CombatControlService.isHardCc(sp));
		d.put("sheathe_transition", WeaponSheatheTransitionService.isActive(sp));
		d.put("grabbed", ControlledGrabService.isHeld(sp));
		d.put("guarding", WeaponGuardService.isGuarding(sp));
		d.put("hotbar_buffered", BattleHotbarGlobalBuffer.isBuffered(sp));
		String domain = domain(f, id);
		if (slot > 0) {
			d.put("slot_cooldown_remaining", BattleHotbarCooldownService.remainingTicks(sp, domain, slot));
		}
		// The gate is checked with the same hotbar key and domain the cast would use. A denial is
		// recorded as its reason followed by the remaining ticks.
		AbilityUseResult gate = AbilityCastGateService.checkStart(sp, AbilityCastKeys.hotbar(domain, id));
		d.put("cast_gate", gate.isAllowed() ? "allowed" : gate.getDenyReason() + " " + gate.getRemainingTicks());
		switch (f.tier()) {
			case DEMI -> {
				d.put("demi_ability", DemiHollowAbilityDispatcher.isDemiHollowAbility(id));
				d.put("can_assign", DemiHollowAbilityDispatcher.canAssign(sp, id));
			}
			case BEAST -> {
				d.put("implemented", BeastHollowSignatureAbility.isImplementedAbilityId(id));
				d.put("eligible", BeastHollowSignatureAbility.isEligible(sp, id));
			}
			case MENOS -> d.put("can_assign", MenosEvolutionAbility.canAssign(sp, id));
			case ADJUCHAS -> {
				d.put("supported_adjuchas", AdjuchasEvolutionService.isSupportedAdjuchas(sp));
				d.put("can_assign", AdjuchasEvolutionAbility.canAssign(sp, id));
			}
			default -> {
			}
		}
		return d;
	}

	private static Map<String, Object> outcome(ServerPlayer sp, FormSpec f, String id, int slot) {
		Map<String, Object> out = new LinkedHashMap<>();
		// Sampled five ticks after the press, alongside the cooldown, Reiryoku, ability lock and
		// dummy health.
		out.put("game_time", sp.level().getGameTime());
		out.put("try_use_true", BattleHotbarGlobalBuffer.isBuffered(sp));
		out.put("slot_cooldown_remaining", BattleHotbarCooldownService.remainingTicks(sp, domain(f, id), slot));
		out.put("rei_after", BleachcraftModVariables.get(sp).CurrentReiryoku);
		out.put("ability_lock_until", CombatControlService.getAbilityLockUntil(sp));
		out.put("main_hand", String.valueOf(sp.getMainHandItem()));
		out.put("dummy", dummyState(sp));
		return out;
	}

	/** Which of the Fishbone Roar's checks a cast would stop at right now. */
	private static String predictRoar(ServerPlayer sp) {
		// Returns the first failing check in this order: level type, eligibility, the
		// generic-ability control check, empty hands, then Reiryoku of at least 4.
		if (!(sp.level() instanceof ServerLevel)) {
			return "not a server level";
		}
		if (!FishboneRoarAbility.isEligible(sp)) {
			return "isEligible false (not a Fishbone Demi-Hollow): silent";
		}
		if (!CombatControlService.canAct(sp, CombatAction.GENERIC_ABILITY)) {
			return "canAct(GENERIC_ABILITY) false: silent";
		}
		if (sp.getMainHandItem().isEmpty() && sp.getOffhandItem().isEmpty()) {
			if (BleachcraftModVariables.get(sp).CurrentReiryoku < 4.0) {
				return "Reiryoku below 4.0: action-bar \"Not enough Reiryoku\"";
			}
			return "passes every check (casts)";
		}
		return "hands not empty (main " + sp.getMainHandItem() + ", off "
				+ sp.getOffhandItem() + "): action-bar \"Fishbone Roar requires empty hands.\"";
	}

	/** Hotbar cooldown domain the ability is cast under. */
	private static String domain(FormSpec f, String id) {
		// A cero cast by the Menos body uses the Arrancar hotbar domain. Demi abilities each get
		// their own domain named after the ability.
		if ("cero".equals(id) && f.tier() == Tier.MENOS) {
			return "arrancar_hotbar";
		}
		return switch (f.tier()) {
			case DEMI -> id + "_hotbar";
			case BEAST -> "beast_hollow_signature_hotbar";
			case MENOS -> "menos_evolution_hotbar";
			case ADJUCHAS -> "adjuchas_evolution_hotbar";
			case VASTO, ARRANCAR -> "arrancar_hotbar";
		};
	}

	private static Map<String, Object> characterState(ServerPlayer sp) {
		Map<String, Object> s = new LinkedHashMap<>();
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		// One snapshot of the player's progression, weapon draw state, hands, hotbar and Reiryoku,
		// shared by setup, diagnose and the scenario probes.
		s.put("game_time", sp.level().getGameTime());
		s.put("race", vars.Race);
		s.put("rank", vars.Rank);
		s.put("level", vars.Level);
		s.put("form", String.valueOf(HollowForms.resolve(sp)));
		AppearanceVariables appearance = AppearanceVariables.get(sp);
		s.put("hollow_form_type", appearance == null ? null : appearance.HollowFormType);
		s.put("battle_mode", vars.BattleMode);
		s.put("weapon_sheathed", vars.WeaponSheathed);
		s.put("drawn_in_manager", WeaponDrawStateManager.isDrawn(sp.getUUID()));
		s.put("drawn_slot", WeaponDrawStateManager.getDrawnSlot(sp.getUUID()));
		s.put("drawn_weapon", String.valueOf(WeaponDrawStateManager.getDrawnWeapon(sp.getUUID())));
		s.put("selected_slot", sp.getInventory().getSelectedSlot());
		s.put("main_hand", String.valueOf(sp.getMainHandItem()));
		s.put("off_hand", String.valueOf(sp.getOffhandItem()));
		s.put("hotbar", hotbar(vars));
		s.put("rei", vars.CurrentReiryoku);
		s.put("max_health", sp.getMaxHealth());
		return s;
	}

	private static List<String> hotbar(BleachcraftModVariables.PlayerVariables vars) {
		List<String> out = new ArrayList<>();
		// Five entries for slots 1 to 5, with null moves shown as empty strings.
		for (int slot = 1; slot <= 5; slot++) {
			out.add(move(vars, slot));
		}
		return out;
	}

	/** Hotbar slot (1..5) holding the ability, or -1. */
	private static int findSlot(BleachcraftModVariables.PlayerVariables vars, String id) {
		for (int slot = 1; slot <= 5; slot++) {
			// Both sides are normalized, so "Fishbone Roar" on the hotbar matches the id
			// fishbone_roar.
			if (normalize(move(vars, slot)).equals(normalize(id))) {
				return slot;
			}
		}
		return -1;
	}

	private static String move(BleachcraftModVariables.PlayerVariables vars, int slot) {
		String value = switch (slot) {
			case 1 -> vars.Move1;
			case 2 -> vars.Move2;
			case 3 -> vars.Move3;
			case 4 -> vars.Move4;
			case 5 -> vars.Move5;
			default -> "";
		};
		// Slots outside 1..5 and null values read as an empty string.
		return value == null ? "" : value;
	}

	private static void setMove(BleachcraftModVariables.PlayerVariables vars, int slot, String id) {
		// Slots outside 1..5 are ignored. Callers sync the variables themselves afterwards.
		switch (slot) {
			case 1 -> vars.Move1 = id;
			case 2 -> vars.Move2 = id;
			case 3 -> vars.Move3 = id;
			case 4 -> vars.Move4 = id;
			case 5 -> vars.Move5 = id;
			default -> {
			}
		}
	}

	/** Lower case, without quotes or a namespace, spaces as underscores. */
	private static String normalize(String raw) {
		if (raw == null) {
			return "";
		}
		// Quotes are removed and the text is trimmed and lower-cased: "\"Bleachcraft:Fishbone
		// Roar\"" becomes "fishbone roar" and then "fishbone_roar".
		String value = raw.replace("\"", "").trim().toLowerCase(java.util.Locale.ROOT);
		int colon = value.indexOf(':');
		// A namespace is dropped only when something follows the colon, so "abc:" keeps its colon.
		if (colon >= 0 && colon < value.length() - 1) {
			value = value.substring(colon + 1);
		}
		return value.replace(' ', '_');
	}

	private static LivingEntity dummy(ServerPlayer sp) {
		// The first tagged entity within 80 blocks of the player, or null.
		List<LivingEntity> found = sp.level().getEntitiesOfClass(LivingEntity.class, sp.getBoundingBox().inflate(80),
				e -> e.entityTags().contains(DUMMY));
		return found.isEmpty() ? null : found.getFirst();
	}

	private static String dummyState(ServerPlayer sp) {
		LivingEntity dummy = dummy(sp);
		Vec3 o = origin;
		if (dummy == null || o == null) {
			return "no dummy";
		}
		// Position is given relative to the origin, so a dummy 7 blocks ahead reads "at 0.00 0.00
		// 7.00".
		Vec3 off = dummy.position().subtract(o);
		return String.format(java.util.Locale.ROOT, "health %.1f at %.2f %.2f %.2f",
				dummy.getHealth(), off.x, off.y, off.z);
	}

	/** Sends the hotbar-use packet for the slot recorded under {@code key}, as the hotbar key does. */
	private static void sendSlot(Minecraft mc, FormSpec f, String label, String key) {
		int slot = SLOTS.getOrDefault(key, 1);
		// The slot comes from SLOTS, written by the server step that prepared the cast, or
		// defaults to 1.
		ClientPacketDistributor.sendToServer(new BattleHotbarUseSlotPayload(slot));
		Map<String, Object> sent = new LinkedHashMap<>();
		sent.put("tick", ticks);
		sent.put("client_game_time", mc.level.getGameTime());
		sent.put("slot", slot);
		rec(f.id(), label + ".sent", sent);
	}

	/** System messages received between two audit ticks, inclusive. */
	private static List<Map<String, Object>> messages(int from, int to) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> message : MESSAGES) {
			// Filters by audit tick, inclusive at both ends, as stamped by chat().
			int tick = (Integer) message.get("tick");
			if (tick >= from && tick <= to) {
				out.add(message);
			}
		}
		return out;
	}

	@SubscribeEvent
	public static void chat(ClientChatReceivedEvent.System event) {
		// Only messages received between the plan's start and finish are kept.
		if (OUTPUT.isEmpty() || finished || !started) {
			return;
		}
		Map<String, Object> message = new LinkedHashMap<>();
		message.put("tick", ticks);
		message.put("overlay", event.isOverlay());
		message.put("text", event.getMessage().getString());
		MESSAGES.add(message);
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		// Runs after every client tick. Any throw inside the audit block ends the run through
		// finish() with the failure.
		if (OUTPUT.isEmpty() || finished) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		// In create-flat mode, the title screen must have been open for more than 40 ticks, with
		// no overlay, before the world is requested once.
		if (CREATE_FLAT && !flatRequested && mc.level == null && mc.gui.overlay() == null && mc.gui.screen() != null
				&& ++menuTicks > 40) {
			flatRequested = true;
			createFlatWorld(mc);
			return;
		}
		if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) {
			return;
		}
		try {
			// On the first ready tick the remaining settings are saved, master volume is muted,
			// the output folder is created and the plan is built. The first events then run from
			// audit tick 1.
			if (ticks++ == 0) {
				savedHudHidden = mc.gui.hud.isHidden();
				savedClouds = mc.options.cloudStatus().get();
				savedPauseOnLostFocus = mc.options.pauseOnLostFocus;
				savedMasterVolume = mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).get();
				mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(0.0);
				savedCamera = mc.options.getCameraType();
				Files.createDirectories(Path.of(OUTPUT));
				if (FLAT) {
					passCharacterSelect(mc);
				}
				plan();
				started = true;
			}
			// In flat mode the character select screen is closed again whenever it reappears.
			if (FLAT && mc.gui.screen() instanceof CharacterSelectScreen) {
				passCharacterSelect(mc);
			}
			mc.options.pauseOnLostFocus = false;
			// Any open screen is closed every tick, so menus never cover a shot.
			mc.gui.setScreen(null);
			// isHidden equal to hudShown means the HUD is in the wrong state, so toggling it fixes
			// the mismatch in either direction.
			if (mc.gui.hud.isHidden() == hudShown) {
				mc.gui.hud.toggle();
			}
			if (mc.options.cloudStatus().get() != CloudStatus.OFF) {
				mc.options.cloudStatus().set(CloudStatus.OFF);
			}
			int t = ticks;
			// Events run in the order they were registered for this tick.
			List<Consumer<Minecraft>> now = EVENTS.get(t);
			if (now != null) {
				// Copied, because an event may schedule more work on the same tick.
				for (Consumer<Minecraft> e : List.copyOf(now)) {
					e.accept(mc);
				}
			}
			// The camera is reapplied every tick, so a stand that moved, or one summoned later, is
			// picked up.
			Map.Entry<Integer, String> entry = VIEW.floorEntry(t);
			camera(mc, entry == null ? "side" : entry.getValue());
			// Facing has a fixed precedence: the NPC fight first, then leaving the rotation to the
			// sweep or turn handlers, and aim() otherwise.
			if (npcFight) {
				faceNpc(mc);
			} else if (sweepStart < 0 && Double.isNaN(turnOffset)) {
				aim(mc);
			}
			// The keys are written every tick, so they are released on the first tick outside the
			// window.
			boolean walking = walkFrom >= 0 && t >= walkFrom && t < walkUntil;
			mc.options.keyUp.setDown(walking);
			mc.options.keySprint.setDown(walking && walkSprint);
			// Finishes once the plan is over and every screenshot has been written.
			if (end > 0 && t > end && pending == 0 && ++settle > 30) {
				// Finishing happens only after the planned end, with no screenshot pending on more
				// than 30 such ticks.
				finish(mc, null);
			}
			// Twelve hundred ticks after the planned end, the run is ended as failed even if
			// screenshots are still pending.
			if (end > 0 && t > end + 1200) {
				throw new IllegalStateException("Audit timeout");
			}
		} catch (Throwable x) {
			// Any failure, including the timeout, is passed to finish(), which still restores
			// settings and writes the report.
			finish(mc, x);
		}
	}

	/** Faces south, pitched toward the nearest villager ahead, or level while {@link #levelAim} holds. */
	private static void aim(Minecraft mc) {
		// levelAim wins: yaw, body, head and pitch are all zeroed.
		if (levelAim) {
			mc.player.setYRot(0);
			mc.player.setXRot(0);
			mc.player.yBodyRot = 0;
			mc.player.yHeadRot = 0;
			return;
		}
		float pitch = 0;
		Villager target = null;
		double best = Double.MAX_VALUE;
		// Only villagers within 4 blocks sideways and more than 0.5 block ahead count, and the
		// nearest by dz wins.
		for (Villager v : mc.level.getEntitiesOfClass(Villager.class, mc.player.getBoundingBox().inflate(40))) {
			double dx = v.getX() - mc.player.getX();
			double dz = v.getZ() - mc.player.getZ();
			if (Math.abs(dx) < 4.0 && dz > 0.5 && dz < best) {
				best = dz;
				target = v;
			}
		}
		if (target != null) {
			// Pitches toward the villager's mid-height, clamped to -30..70 degrees. An eye 1 block
			// above the target's middle at dz 4 gives atan2(1, 4), about 14 degrees down.
			double dy = mc.player.getEyeY() - (target.getY() + target.getBbHeight() * 0.5);
			pitch = (float) Math.max(-30.0, Math.min(70.0, Math.toDegrees(Math.atan2(dy, best))));
		}
		mc.player.setYRot(0);
		mc.player.setXRot(pitch);
		mc.player.yBodyRot = 0;
		mc.player.yHeadRot = 0;
	}

	/** Views through the named camera stand, or the player's own camera if there is none. */
	private static void camera(Minecraft mc, String name) {
		// During a feel walk the stand cameras are ignored entirely.
		if (feelCamera != null) {
			mc.setCameraEntity(mc.player);
			mc.options.setCameraType(feelCamera);
			return;
		}
		// Stands are matched by custom name hm_<name>, which also covers the separately summoned
		// pcam and ncam stands.
		ArmorStand stand = stand(mc, "hm_" + name);
		if (stand != null) {
			if ("follow".equals(name)) {
				follow(mc, stand);
			}
			mc.setCameraEntity(stand);
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			return;
		}
		mc.setCameraEntity(mc.player);
		mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
	}

	private static ArmorStand stand(Minecraft mc, String tag) {
		// The first armor stand within 120 blocks carrying the exact custom name, or null.
		AABB around = mc.player.getBoundingBox().inflate(120.0);
		for (ArmorStand stand : mc.level.getEntitiesOfClass(ArmorStand.class, around)) {
			if (stand.getCustomName() != null && stand.getCustomName().getString().equals(tag)) {
				return stand;
			}
		}
		return null;
	}

	/** Keeps the follow camera beside the player. */
	private static void follow(Minecraft mc, ArmorStand stand) {
		FormSpec f = current;
		// Uses the same offsets as the follow entry in placeCameras, but measured from the
		// player's current position, so the camera travels with a walk.
		double h = f == null ? 2.5 : f.height();
		double side = Math.max(6.0, 2.4 * h);
		Vec3 body = mc.player.position();
		Vec3 at = body.add(side, 0.55 * h, 0.0);
		Vec3 look = body.add(0.0, 0.45 * h, 0.0).subtract(at);
		float yaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
		float pitch = (float) Math.toDegrees(Math.atan2(-look.y, look.horizontalDistance()));
		// Yaw and pitch point from the camera to the body's middle, using atan2 as in the other
		// aim code.
		stand.snapTo(at.x, at.y, at.z, yaw, pitch);
		// Setting the previous position to the new one stops the stand from interpolating between
		// ticks.
		stand.setOldPosAndRot();
	}

	/** Switches to the camera two ticks early, then takes the screenshot. */
	private static void shot(int tick, String name, String camera) {
		// The view set here stays in effect after the shot, until a later view entry replaces it.
		view(tick - 2, camera);
		at(tick, mc -> capture(mc, name, camera));
	}

	private static void capture(Minecraft mc, String name, String camera) {
		shotCount++;
		// Incremented before the screenshot is requested. The callback decrements it on the client
		// thread.
		pending++;
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("name", name);
		info.put("tick", ticks);
		long time = mc.level.getGameTime();
		info.put("client_game_time", time);
		info.put("camera", camera);
		HollowForm form = HollowForms.resolve(mc.player);
		info.put("form", String.valueOf(form));
		HollowFormClient.Action action = HollowFormClient.action(mc.player.getId());
		if (action != null) {
			info.put("action_clip", String.valueOf(action.clip()));
			info.put("action_age", time - action.startTick());
			info.put("action_ticks", action.ticks());
			if (form != null && action.clip() != null) {
				NumericPoseSampler sampler = HollowFormAnimator.sampler(form);
				info.put("action_clip_in_model", sampler != null && sampler.clipNames().contains(action.clip()));
			}
		}
		Vec3 o = origin;
		if (o != null) {
			Vec3 off = mc.player.position().subtract(o);
			info.put("player_offset", String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", off.x, off.y, off.z));
		}
		info.put("sprinting", mc.player.isSprinting());
		SHOT_LOG.add(info);
		// The callback's message is logged into the screenshot list, so failed writes show up in
		// the report.
		Screenshot.grab(Path.of(OUTPUT).toFile(), name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
				message -> mc.execute(() -> {
					SCREENSHOTS.add(name + ": " + message.getString());
					pending--;
				}));
	}

	private static void at(int tick, Consumer<Minecraft> work) {
		// Work registered for a tick that has already run is never executed, because tick() looks
		// up only the current tick.
		EVENTS.computeIfAbsent(tick, k -> new ArrayList<>()).add(work);
	}

	private static void view(int tick, String camera) {
		// A later view for the same tick replaces the earlier one.
		VIEW.put(tick, camera);
	}

	private static void rec(String form, String key, Object value) {
		// Each form's map is synchronized on creation, because both threads record into it.
		FORM_REPORT.computeIfAbsent(form, k -> Collections.synchronizedMap(new LinkedHashMap<>())).put(key, value);
	}

	/** Runs work with the server-side player on the server thread; errors go into the report. */
	private static void server(Minecraft mc, Consumer<ServerPlayer> work) {
		IntegratedServer server = mc.getSingleplayerServer();
		// The player's UUID is read on the client thread. The server step looks the player up by
		// it and skips the work if the player is not there.
		UUID id = mc.player.getUUID();
		server.execute(() -> {
			ServerPlayer sp = server.getPlayerList().getPlayer(id);
			// A throwing step is logged and recorded under the game time it failed at. It does not
			// stop the run, unlike a throw on the client side.
			if (sp == null) {
				return;
			}
			try {
				work.accept(sp);
			} catch (RuntimeException exception) {
				BleachcraftMod.LOGGER.error("Hollow moves audit (server step)", exception);
				REPORT.put("server_error_" + sp.level().getGameTime(), exception.toString());
			}
		});
	}

	private static void command(Minecraft mc, String command) {
		IntegratedServer server = mc.getSingleplayerServer();
		// Queued on the server with suppressed output, so a failing command leaves no chat message
		// and no report entry.
		server.execute(() -> server.getCommands()
				.performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), command));
	}

	/** Restores the client settings, writes the report, moves the screenshots and stops the client. */
	private static void finish(Minecraft mc, Throwable failure) {
		// Marked finished first, so no further tick or chat event adds to the report while it is
		// written.
		finished = true;
		mc.options.keyUp.setDown(false);
		mc.options.keySprint.setDown(false);
		HollowBodyWatcher.suppressed = false;
		mc.setCameraEntity(mc.player);
		if (savedCamera != null) {
			mc.options.setCameraType(savedCamera);
		}
		if (savedFov != null) {
			mc.options.fov().set(savedFov);
		}
		if (savedRenderDistance != null) {
			mc.options.renderDistance().set(savedRenderDistance);
		}
		if (savedClouds != null) {
			mc.options.cloudStatus().set(savedClouds);
		}
		if (savedPauseOnLostFocus != null) {
			mc.options.pauseOnLostFocus = savedPauseOnLostFocus;
		}
		if (savedMasterVolume != null) {
			mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(savedMasterVolume);
		}
		if (savedHudHidden != null && mc.gui.hud.isHidden() != savedHudHidden) {
			mc.gui.hud.toggle();
		}
		// Status is "done" without a failure, otherwise "failed" with the failure text, which is
		// also logged.
		REPORT.put("status", failure == null ? "done" : "failed");
		if (failure != null) {
			REPORT.put("failure", failure.toString());
			BleachcraftMod.LOGGER.error("Hollow moves audit", failure);
		}
		REPORT.put("ticks", ticks);
		REPORT.put("shots", shotCount);
		REPORT.put("pending_screenshots", pending);
		try {
			Path out = Path.of(OUTPUT);
			Files.createDirectories(out);
			String json;
			// REPORT and then FORM_REPORT are locked while everything is copied, and each form map
			// is copied under its own lock, so server-thread writes cannot change them mid-copy.
			synchronized (REPORT) {
				synchronized (FORM_REPORT) {
					Map<String, Object> all = new LinkedHashMap<>(REPORT);
					Map<String, Object> forms = new LinkedHashMap<>();
					for (Map.Entry<String, Map<String, Object>> entry : FORM_REPORT.entrySet()) {
						synchronized (entry.getValue()) {
							forms.put(entry.getKey(), new LinkedHashMap<>(entry.getValue()));
						}
					}
					all.put("forms", forms);
					all.put("shot_log", SHOT_LOG);
					all.put("messages", MESSAGES);
					all.put("screenshots", SCREENSHOTS);
					// Special floating-point values are allowed, so NaN or infinite values in the
					// report are written out rather than failing the serialization.
					json = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(all);
				}
			}
			Files.writeString(out.resolve("report.json"), json);
			Path screens = Files.createDirectories(out.resolve("screens"));
			// PNG files are gathered from both the screenshots subfolder and the output folder
			// itself into screens, replacing files with the same name.
			for (Path folder : new Path[] { out.resolve("screenshots"), out }) {
				if (!Files.isDirectory(folder)) {
					continue;
				}
				try (Stream<Path> files = Files.list(folder)) {
					for (Path png : files.filter(p -> p.getFileName().toString().endsWith(".png")).toList()) {
						Files.move(png, screens.resolve(png.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		} catch (Exception e) {
			BleachcraftMod.LOGGER.error("Hollow moves audit report", e);
		}
		// The client is stopped even if writing the report failed.
		mc.stop();
	}
}
