package net.mcreator.bleachcraft.client.qa;

import com.geckolib.animatable.GeoAnimatable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.progression.HollowProgressionService;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class HollowMovesClientAudit {

	private static final String OUTPUT = System.getProperty("bleachcraft.hollowMovesAudit", "");

	private enum Tier {
		DEMI,
		BEAST,
		MENOS,
		ADJUCHAS,
		VASTO,
		ARRANCAR
	}

	private record FormSpec(String id, HollowForm form, Tier tier, String rank, String stage, int level,
			double height, boolean melee, List<String> abilities) {}

	/**
	 * Written from event and scheduled callbacks, so access is synchronized. FEEL_FRAMES relies on
	 * explicit synchronized blocks instead.
	 */
	private static final Map<String, Object> REPORT = Collections.synchronizedMap(new LinkedHashMap<>());
	private static final Map<String, Integer> SLOTS = new ConcurrentHashMap<>();
	/**
	 * Each scheduled step reads this once and does nothing while it is null.
	 */
	private static volatile Vec3 origin;
	private static int ticks;
	private static boolean walkSprint;

	private static final List<Map<String, Object>> FEEL_FRAMES = new ArrayList<>();
	private static CameraType feelCamera;

	/**
	 * Graba la camara fotograma a fotograma mientras cada sujeto de
	 * bleachcraft.hollowFeelSubjects camina y luego corre, en primera y en
	 * tercera persona.
	 */
	private static int feel(int start) {
		int t = start;
		// Rampa de piedra por escalones delante del origen, un fill por altura.
		at(t, mc -> {
			Vec3 o = origin;
			if (o == null) return;
			// Layer k fills a 9-wide slab at height y+k from z-13-3k to z-40. k=0 starts at z-13
			// and k=3 at z-22, so the ramp climbs one block every three blocks toward -z, ahead of
			// a player at yaw 180.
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
		String[] subjects = System.getProperty(
				"bleachcraft.hollowFeelSubjects",
				"human,fishbone,beast_mindless,adjuchas_default,menos").split(",");
		for (String subject : subjects) {
			FormSpec f = FORMS.stream()
					.filter(x -> x.id().equals(subject)).findFirst().orElse(null);
			// An id with no FormSpec, such as the default "human", becomes a plain Human with an
			// empty rank and gets a fixed 30 ticks instead of setup's timing.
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
			for (String cam : new String[]{"fp", "tp"}) {
				String label = subject + "_" + cam;
				int s = t;
				at(s, mc -> {
					Vec3 o = origin;
					if (o == null) return;
					command(mc, String.format(Locale.ROOT,
							"tp @e[tag=%s] %.2f %.2f %.2f", "hm_dummy",
							o.x + 40, o.y, o.z));
					command(mc, String.format(Locale.ROOT,
							"tp Dev %.2f %.2f %.2f 180 8", o.x, o.y, o.z));
					feelCamera = cam.equals("fp")
							? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK;
				});
				// Old frames are cleared before the label is set, so nothing from the teleport
				// tick is kept.
				at(s + 10, mc -> {
					synchronized (FEEL_FRAMES) {
						FEEL_FRAMES.clear();
					}
					feelLabel = label;
				});
				// Keys are held for 90 ticks, with sprint switching on 40 ticks in. Frames are
				// saved 22 ticks after release so the stop is captured, and each camera pass takes
				// 130 ticks.
				walkKeys(s + 12, s + 102, false);
				// A mitad del paseo se pasa a correr.
				at(s + 52, mc -> walkSprint = true);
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
			at(t, mc -> feelCamera = null);
		}
		return t + 10;
	}

	private static volatile String feelLabel;

	/** Un fotograma de camara por cada calculo de angulos mientras feelLabel esta activo. */
	@SubscribeEvent
	public static void feelFrame(ViewportEvent.ComputeCameraAngles event) {
		String label = feelLabel;
		// Frames are recorded only when the audit property is set and a walk is active.
		if (OUTPUT.isEmpty() || label == null) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null) return;
		float pt = (float) event.getPartialTick();
		Vec3 cam = event.getCamera().position();
		Vec3 feet = mc.player.getPosition(pt);
		Map<String, Object> f = new LinkedHashMap<>();
		f.put("tick", ticks);
		// The partial tick is kept to three decimals, so 0.12345 becomes 0.123.
		f.put("pt", Math.round(pt * 1000.0F) / 1000.0);
		f.put("cam", new double[]{r4(cam.x), r4(cam.y), r4(cam.z)});
		f.put("feet", new double[]{r4(feet.x), r4(feet.y), r4(feet.z)});
		f.put("eye", r4(mc.player.getEyeHeight()));
		f.put("yaw", r4(event.getYaw()));
		f.put("pitch", r4(event.getPitch()));
		f.put("ground", mc.player.onGround());
		// Horizontal blocks moved since the previous tick.
		f.put("speed", r4(Math.hypot(mc.player.getX() - mc.player.xo,
				mc.player.getZ() - mc.player.zo)));
		f.put("sprint", mc.player.isSprinting());
		f.put("scale", r4(mc.player.getScale()));
		synchronized (FEEL_FRAMES) {
			FEEL_FRAMES.add(f);
		}
	}

	private static double r4(double v) {
		// Rounds to four decimals, so 1.23456 becomes 1.2346.
		return Math.round(v * 10000.0) / 10000.0;
	}

	private static int pairs(int start) {
		// Every pair capture uses the first FORMS entry.
		FormSpec fishbone = FORMS.get(0);
		int t = setup(start, fishbone);
		// Supervivencia con resistencia y regeneracion altas durante las capturas.
		at(t, mc -> server(mc, sp -> {
			sp.setGameMode(GameType.SURVIVAL);
			// 12000 ticks at amplifier 4, level V. In vanilla, Resistance V cancels all damage.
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
				// When tracked, this position is replaced by the second teleport to x+40.
				command(mc, "tp Dev " + fmt(o.x) + " " + fmt(o.y) + " " + fmt(o.z) + " 180 0");
				if (tracked) {
					// Jugador y dummy apartados; dos ejemplares sin IA, uno de
					// ellos andando, y una camara fija mirandolos.
					command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 180 0",
							o.x + 40, o.y, o.z));
					command(mc, String.format(Locale.ROOT,
							"tp @e[tag=%s] %.2f %.2f %.2f", "hm_dummy", o.x + 44, o.y, o.z));
					command(mc, String.format(Locale.ROOT,
							"summon bleachcraft:%s %.2f %.2f %.2f {Tags:[\"hm_pair\",\"hm_walk\"],NoAI:1b,Rotation:[0f,0f]}",
							type, o.x - 3.5, o.y, o.z - 12));
					command(mc, String.format(Locale.ROOT,
							"summon bleachcraft:%s %.2f %.2f %.2f {Tags:[\"hm_pair\"],NoAI:1b,Rotation:[0f,0f]}",
							type, o.x + 3.5, o.y, o.z - 9));
					// Any earlier camera stand is removed first, so the name selector finds only
					// the new one.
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
					// For 70 ticks from s+10, every hm_pair mob is turned to yaw 0, facing +z, and
					// the hm_walk one is moved 0.10 blocks per tick. That is 7 blocks in total,
					// from z-12 to z-5. The search box is 80 around the player, who stands at
					// x+40, so mobs near x±3.5 are still inside it.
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
			view(s + 2, tracked ? "pcam" : "wide");
			// 40 samples from s+30 to s+69 cover the three shots. The pair is killed at s+72, and
			// each type takes 80 ticks.
			for (int k = 0; k < 40; k++) {
				int kk = k;
				at(s + 30 + k, mc -> recordPair(mc, type, kk));
			}
			String cam = tracked ? "pcam" : "wide";
			shot(s + 40, "pair_" + type + "_a", cam);
			shot(s + 44, "pair_" + type + "_b", cam);
			shot(s + 48, "pair_" + type + "_c", cam);
			at(s + 72, mc -> command(mc, "kill @e[tag=hm_pair]"));
			t = s + 80;
		}
		return t;
	}

	private static String fmt(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	private static final String[] PAIR_TYPES = {
			"hollow_demi_mindless", "hollow_scorpion", "hollow_adjucha_horned",
			"hollow_cyclops", "hollow_fishbone_d", "hollow_spider" };

	/** Tipos que se graban sin IA, con camara fija y un ejemplar andando. */
	private static final java.util.Set<String> TRACKED = java.util.Set.of(
			"hollow_demi_mindless", "hollow_scorpion",
			"hollow_adjucha_horned", "hollow_cyclops");

	private static void recordPair(Minecraft mc, String type, int k) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Entity e : mc.level.entitiesForRendering()) {
			// Matches on the registry path only, so any loaded entity of that type is listed, not
			// just the pair.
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
					// A failing animation lookup is stored in the row, so the other entities are
					// still recorded.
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
					row.put(method, String.valueOf(
							e.getClass().getMethod(method).invoke(e)));
				} catch (ReflectiveOperationException ignored) {
				}
			rows.add(row);
		}
		// The two-digit suffix, 00 to 39, keeps the per-tick keys in order as strings.
		rec("pairs", type + "_" + String.format(Locale.ROOT, "%02d", k), rows);
	}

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

	private static int ceros(int start) {
		int t = start;
		List<FormSpec> bodies = new ArrayList<>();
		// Menos and Adjuchas forms are taken in FORMS order, followed by the two Vasto specs.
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
		// c is the cast tick. Reset runs at start+2, the slot at c-8, aim from c-2 to c+44, and
		// the method returns c+56 = start+72.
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
			int at = findSlot(vars, "cero");
			slot.put("found_in", at);
			// When cero is not on the hotbar, it is placed in slot 1 and synced. SLOTS keeps the
			// slot used so the outcome at c+5 reads the same one, and it falls back to 1 if the
			// key is absent.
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
				// Aims at 55% of the dummy's height. Pitch uses -dy because positive pitch looks
				// down. Yaw is atan2(-dx, dz), so a target straight along +z gives 0 and one along
				// +x gives -90.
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

	private record NpcSpec(String type, double ahead, double side) {}

	private static final String NPC_TAG = "hm_npc";
	private static volatile boolean npcFight;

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
	private static final Map<String, List<String>> NPC_EVENTS =
			Collections.synchronizedMap(new LinkedHashMap<>());
	private static final Map<String, Map<String, Integer>> NPC_MOVING_CLIPS =
			new LinkedHashMap<>();

	private static final String RING_TAG = "hm_ring";
	private static final String RB_TAG = "hm_rb";

}
