package net.mcreator.bleachcraft.client.qa;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.mcreator.bleachcraft.client.vfx.TerrainRebuildClient;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.combat.terrain.CombatTerrainDestructionService;
import net.mcreator.bleachcraft.combat.terrain.MoveDestruction;
import net.mcreator.bleachcraft.combat.terrain.TerrainRebuildService;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKit;
import net.mcreator.bleachcraft.story.npc.human.ShinigamiKits;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class HollowMovesClientAudit {
	private static final Map<String, Object> REPORT = Collections.synchronizedMap(new LinkedHashMap<>());
	/**
	 * Comma-separated, trimmed and lower-cased with empties dropped, so an unset property gives an
	 * empty list.
	 */
	private static final List<String> ONLY = Arrays
			.stream(System.getProperty("bleachcraft.hollowMovesOnly", "").split(",")).map(String::trim)
			.map(s -> s.toLowerCase(Locale.ROOT)).filter(s -> !s.isEmpty()).toList();

	private record FormSpec(String id, HollowForm form, Tier tier, String rank, String stage, int level, double height,
			boolean melee, List<String> abilities) {
	}

	private static final Map<String, Integer> SLOTS = new ConcurrentHashMap<>();
	private static volatile Vec3 origin;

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
				command(mc, "kill @e[tag=hm_ring]");
				command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f", "hm_dummy", o.x - 40.0, o.y,
						o.z));
				command(mc, "tp Dev " + fmt(o.x) + " " + fmt(o.y) + " " + fmt(o.z) + " " + fmt(yaw) + " 0");
			});
			at(s + 2, mc -> server(mc, sp -> {
				Vec3 o = origin;
				for (double dist : new double[]{4.0, 6.5})
					for (int i = 0; i < 8; i++) {
						double a = Math.toRadians(i * 45);
						Villager v = EntityTypes.VILLAGER.create(sp.level(), EntitySpawnReason.COMMAND);
						if (v != null) {
							v.setNoAi(true);
							v.setSilent(true);
							v.setPersistenceRequired();
							v.addTag("hm_ring");
							// Health is set as well, so every villager starts at exactly 1000 and
							// lost = 1000 - health reads as damage taken.
							v.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
							v.setHealth(1000.0F);
							// The minus cos puts a = 0 on the -z side of origin, and i * 45 gives
							// eight evenly spaced spots on each ring.
							v.snapTo(o.x + Math.sin(a) * dist, o.y, o.z - Math.cos(a) * dist, 0.0F, 0.0F);
							sp.level().addFreshEntity(v);
						}
					}
			}));
			at(s + 8, mc -> server(mc, sp -> {
				clearGates(sp);
				fillRei(sp);
				sp.setYRot(yaw);
				sp.setYHeadRot(yaw);
				sp.yBodyRot = yaw;
				Map<String, Object> slot = assignSlot(sp, "adjuchas_pressure_roar", adj.abilities());
				// This is stored at s + 8 under "<id>:ring" so that sendSlot can read it at s +
				// 12.
				SLOTS.put(key, (Integer) slot.get("slot"));
				rec("roarring", label + ".slot", slot);
			}));
			at(s + 12, mc -> sendSlot(mc, adj, "roarring." + label, key));
			view(s + 10, "wide");
			// Labels are relative to the cast sent at s + 12: 26 - 12 = 14 and 32 - 12 = 20.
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
					// Bearing relative to the caster's facing, in the same convention as Minecraft
					// yaw (0 faces +z), so 0 means straight ahead. With yaw 180, the villager at a
					// = 0 sits at dz = -dist, atan2(0, -dist) is 180, and 180 - 180 gives 0.
					double bearing = Math.toDegrees(Math.atan2(-dx, dz)) - sp.getYRot();
					// wrap into [-180, 180)
					bearing = (bearing % 360 + 540) % 360 - 180;
					float lost = 1000.0F - v.getHealth();
					total++;
					if (lost > 0.0F)
						hit++;
					// Keys look like d4.0_bearing+045: %+04d always shows the sign and pads to
					// three digits.
					out.put(String.format(Locale.ROOT, "d%.1f_bearing%+04d", Math.sqrt(dx * dx + dz * dz), Math.round(bearing)), lost);
				}
				out.put("hit", hit + "/" + total);
				rec("roarring", label + ".result", out);
			}));
		}
		// Two casts 70 ticks apart, plus 10 ticks before and after: t + 10 + 140 + 10 = t + 160.
		return t + 10 + yaws.length * 70 + 10;
	}

	private record RbBody(String type, double x, double z, double radius, boolean fights) {
	}

	/**
	 * A body's list index is its identity through the hm_rb_<i> tag. Types starting with "enemy:"
	 * are spawned through ShinigamiKits at t + 2, not by summon. Bodies with fights set attack the
	 * player and share one dig.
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
	private static final double RB_FIGHT_X = 0, RB_FIGHT_Z = 70;
	/**
	 * Filled on the server at t + 100 and read by the client sampler from t + 110 on. Keys are
	 * entity ids because the client looks entities up by id.
	 */
	private static final Map<Integer, String> RB_IDS = new ConcurrentHashMap<>();
	private static final Map<String, Double> RB_SINK = new ConcurrentHashMap<>();
	private static final Map<String, Double> RB_HOVER = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, Object>> RB_TRACK = new ConcurrentHashMap<>();

	/**
	 * Timeline relative to start: config at t, spawns at t + 1 and t + 2, digs at t + 12, client
	 * floor sampling from t + 110 to t + 260, server tracking every 3 ticks to t + 300, and
	 * results at t + 310. Returns t + 316.
	 */
	private static int rebuildRide(int start) {
		int t = start;
		double row = 34;
		at(t, mc -> server(mc, sp -> {
			ServerLevel level = sp.level();
			MinecraftServer server = level.getServer();
			rec("rebuild", "delay_before", CombatImpactConfig.REBUILD_DELAY_SECONDS.get());
			level.getGameRules().set(BleachcraftGameRules.COMBAT_DESTRUCTION.get(), true, server);
			level.getGameRules().set(BleachcraftGameRules.COMBAT_DESTRUCTION_REBUILD.get(), true, server);
			CombatImpactConfig.TERRAIN_DESTRUCTION.set(true);
			// The 5 s delay puts the rebuild about 100 ticks after the t + 12 digs, near t + 112,
			// inside the client sampling window that starts at t + 110.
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
				// Each body gets the tags hm_rb and hm_rb_<index>. rbSpec maps the index tag back
				// to its RB_BODIES entry, so the list order must stay fixed.
				command(mc, String.format(Locale.ROOT, "summon %s %.2f %.2f %.2f {Tags:[\"%s\",\"%s_%d\"],PersistenceRequired:1b,Rotation:[180f,0f]}",
						b.type(), o.x + b.x(), o.y, o.z + b.z(), "hm_rb", "hm_rb", i));
			}
			command(mc, "kill @e[name=hm_rbcam]");
			// The camera sits 9 blocks up and 16 blocks short of the row. With row 34 that is z +
			// 18, looking at z + 34 two blocks below origin.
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
				// substring(6) drops the "enemy:" prefix to get the kit id. An unknown id spawns
				// nothing and records false.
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
					if (e instanceof Mob mob) {
						mob.goalSelector.removeAllGoals(g -> true);
						mob.targetSelector.removeAllGoals(g -> true);
						mob.setTarget(null);
					}
					// Non-fighters lose every goal and get Slowness 255 so they stay over their
					// hole. Every body gets Resistance amplifier 4 for 1200 ticks, which lasts
					// past the results at t + 310.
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
				if (b.fights() && fightDug)
					continue;
				fightDug |= b.fights();
				// All fighting bodies share one slam at the fight spot, one block past RB_FIGHT_Z.
				// fightDug skips the later fighting entries so that area is dug once, and seq + i
				// keeps each slam's sequence distinct.
				Vec3 ground = b.fights() ? new Vec3(o.x + RB_FIGHT_X, o.y, o.z + RB_FIGHT_Z + 1) : new Vec3(o.x + b.x(), o.y, o.z + b.z());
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
		for (int k = t + 110; k <= t + 260; k++)
			at(k, mc -> {
				// A NaN floor means nothing is drawn under the box and counts as zero sink.
				double now = mc.level.getGameTime() + 0.5;
				for (Map.Entry<Integer, String> id : RB_IDS.entrySet()) {
					Entity e = mc.level.getEntity(id.getKey());
					if (e == null)
						continue;
					AABB box = e.getBoundingBox();
					double floor = TerrainRebuildClient.drawnFloor(box, now);
					double sink = Double.isNaN(floor) ? 0 : floor - box.minY;
					// Deflating by 0.02 keeps a box that only rests on a block face from counting
					// as inside blocks.
					if (!mc.level.noCollision(e, box.deflate(0.02)))
						sink = Math.max(sink, 0.02);
					// A box inside blocks counts as at least 0.02 sink even when no drawn floor is
					// found. Each label keeps its worst sample, and PASS later allows at most
					// 0.15.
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
					String key = e.entityTags().stream().filter(g -> g.startsWith("hm_rb_")).findFirst().orElse(e == sp ? "player" : "?") + " "
							+ BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
					Map<String, Object> m = RB_TRACK.computeIfAbsent(key, x -> Collections.synchronizedMap(new LinkedHashMap<>()));
					boolean embedded = !sp.level().noCollision(e, e.getBoundingBox().deflate(0.02));
					double y = e.getY() - origin.y;
					m.put("t" + tick, String.format(Locale.ROOT, "%.2f%s", y, embedded ? " IN_BLOCKS" : ""));
					// Starts from 0.0, so lowest never reports above the origin height.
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
				// Fighting bodies move, so they only need to end above -0.1. The others must
				// finish within 0.1 of the origin height, and any body that is dead or inside
				// blocks fails.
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

	private static RbBody rbSpec(LivingEntity e) {
		for (int i = 0; i < RB_BODIES.size(); i++)
			if (e.entityTags().contains("hm_rb_" + i))
				return RB_BODIES.get(i);
		return null;
	}

	private static List<LivingEntity> rbBodies(ServerPlayer sp) {
		return sp.level().getEntitiesOfClass(LivingEntity.class, sp.getBoundingBox().inflate(80),
				e -> e.entityTags().contains("hm_rb"));
	}

	/**
	 * Only abilities with an entry here are trialled by leeway, in the form's ability order.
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
	private static volatile boolean levelAim;
	private static final List<String> LEEWAY_SUMMARY = Collections.synchronizedList(new ArrayList<>());

	private static int leeway(int start) {
		int t = start;
		// When no ONLY entry names a form, every form runs. Entries that name no form don't narrow
		// the forms.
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
				// Each listed move runs twice, at 0.0 and at 1.4.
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

}
