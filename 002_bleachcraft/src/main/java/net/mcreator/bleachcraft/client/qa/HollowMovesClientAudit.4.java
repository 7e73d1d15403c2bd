package net.mcreator.bleachcraft.client.qa;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.FishboneRoarAbility;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.StaticHollowDefinition;
import net.mcreator.bleachcraft.entity.hollow.npc.HollowNpcKit;
import net.mcreator.bleachcraft.entity.hollow.npc.HollowNpcMove;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowFormCombat;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class HollowMovesClientAudit {
	/**
	 * Comma-separated, trimmed, lower-cased, blanks dropped; an unset property yields an empty
	 * list.
	 */
	private static final List<String> ONLY = Arrays.stream(System.getProperty("bleachcraft.hollowMovesOnly", "").split(",")).map(x -> x.trim().toLowerCase(Locale.ROOT))
			.filter(x -> !x.isEmpty()).toList();

	private record FormSpec(
			String id,
			HollowForm form,
			Tier tier,
			String rank,
			String stage,
			int level,
			double height,
			boolean melee,
			List<String> abilities) {

	}

	private static volatile Vec3 origin;
	private static volatile FormSpec current;
	private static volatile boolean hudShown;

	private static int npc(int start) {
		FormSpec fishbone = FORMS.get(0);
		int t = setup(start, fishbone);
		at(t, mc -> server(mc, sp -> {
			sp.setGameMode(GameType.SURVIVAL);
			sp.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 18000, 3, false, false));
			sp.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 18000, 4, false, false));
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			rec("npc", "reikaku_before", vars.Reikaku);
			// The previous value is recorded first; it is then raised to at least 40 and never
			// lowered.
			vars.Reikaku = Math.max(vars.Reikaku, 40.0);
			vars.syncPlayerVariables(sp);
			// Events are keyed by entity type path and prefixed with game time; the hook is
			// cleared at cleanup so later hollows stop recording.
			AbstractStaticHollowEntity.qaEvents = (hollow, event) -> NPC_EVENTS.computeIfAbsent(BuiltInRegistries.ENTITY_TYPE.getKey(hollow.getType()).getPath(), k -> Collections.synchronizedList(new ArrayList<>())).add(
					hollow.level().getGameTime() + " " + event);
		}));
		t += 4;
		// If any "npc=" entry exists, only the listed types run; otherwise every NpcSpec runs.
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

	private record NpcSpec(String type, double ahead, double side) {
	}

	private static volatile boolean npcFight;
	private static final Map<String, List<String>> NPC_EVENTS = Collections.synchronizedMap(new LinkedHashMap<>());
	private static final Map<String, Map<String, Integer>> NPC_MOVING_CLIPS = new LinkedHashMap<>();

	private static int npcOne(int start, NpcSpec n) {
		int s = start;
		// Throws while scheduling if no definition has this registry name, before any step for it
		// runs.
		StaticHollowDefinition definition = Arrays.stream(StaticHollowDefinition.values()).filter(d -> d.registryName().equals(n.type())).findFirst().orElseThrow();
		HollowNpcKit kit = HollowNpcKit.of(definition);
		at(s, mc -> {
			Vec3 o = origin;
			// Steps do nothing until origin has been set.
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
		// Order is opener first, then the kit moves, then the basic attack last.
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
				// Clamps spacing into the move's range: for minRange 2, maxRange 6 and ahead 8,
				// min(5, 8) = 5 and max(3.5, 5) = 5. If maxRange - 1 falls below minRange + 1.5,
				// the lower bound wins.
				double d = Math.max(move.minRange() + 1.5, Math.min(move.maxRange() - 1, n.ahead()));
				// BOSS_DEMON stands 2.5 further out, others 1.0; the camera then sits at half the
				// total distance.
				double half = definition == StaticHollowDefinition.BOSS_DEMON ? 2.5 : 1.0;
				command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
				command(mc, String.format(Locale.ROOT, "tp @e[tag=%s,limit=1] %.2f %.2f %.2f 180 0", "hm_npc", o.x, o.y, o.z + d + half));
				placeNpcCamera(mc, o, n, o.z + (d + half) * 0.5);
			});
			at(ms, mc -> server(mc, sp -> {
				AbstractStaticHollowEntity npc = npcEntity(sp);
				if (npc == null)
					return;
				CombatControlService.clearAll(npc);
				sp.setHealth(sp.getMaxHealth());
				npc.startMove(move, sp);
			}));
			shot(ms + move.hit(), "npc_" + n.type() + "_" + move.id(), "ncam");
			if (move.shots() > 2)
				shot(ms + move.hit() + move.interval() * (move.shots() / 2) + 1, "npc_" + n.type() + "_" + move.id() + "_mid", "ncam");
			if (move.kind() == HollowNpcMove.Kind.ART)
				for (int q = 1; q <= 3; q++) {
					// Quarter points between hit and end, using integer division: hit 10 and ticks
					// 30 give 15, 20 and 25.
					int at = move.hit() + (move.ticks() - move.hit()) * q / 4;
					shot(ms + at, "npc_" + n.type() + "_" + move.id() + "_t" + at, "ncam");
				}
			// Each move gets its full length plus a 14-tick gap before the next one is placed.
			m = ms + move.ticks() + 14;
		}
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
			// This guard starts 3 ticks after the player's attack is requested.
			at(g + 3, mc -> server(mc, sp -> rec("npc", n.type() + ".guard_parry_started", WeaponGuardService.startGuard(npcEntity(sp)))));
			shot(g + 8, "npc_" + n.type() + "_guard_parry", "ncam");
			at(g + 20, mc -> server(mc, sp -> WeaponGuardService.stopGuard(npcEntity(sp))));
			at(g + 40, mc -> server(mc, sp -> {
				CombatControlService.clearAll(npcEntity(sp));
				// This guard starts 10 ticks before the attack at g + 50, so it is already up when
				// the attack arrives.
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
		final int w = m + 4;
		at(w - 3, mc -> {
			Vec3 o = origin;
			if (o == null)
				return;
			command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
			command(mc, String.format(Locale.ROOT, "tp @e[tag=%s,limit=1] %.2f %.2f %.2f 180 0", "hm_npc", o.x + 4, o.y, o.z + 10));
			placeNpcCamera(mc, o, n, o.z + 7);
		});
		// Over 40 ticks the NPC is pushed 0.14 per tick toward the player, 5.6 blocks in total,
		// which is well above the 0.03 sampling threshold.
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
		// Read at w + 42, after the last sample at w + 39.
		at(w + 42, mc -> rec("npc", n.type() + ".walk_test_clips", NPC_MOVING_CLIPS.getOrDefault(n.type() + ".walk_test", Map.of())));
		m = w + 46;
		final int f = m;
		at(f, mc -> {
			Vec3 o = origin;
			if (o == null)
				return;
			command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
			command(mc, String.format(Locale.ROOT, "tp @e[tag=%s,limit=1] %.2f %.2f %.2f 180 0", "hm_npc", o.x, o.y, o.z + 14));
			// AI is switched on only for the fight phase; all earlier steps drive the NPC by
			// teleport and startMove.
			command(mc, "data merge entity @e[tag=hm_npc,limit=1] {NoAI:0b}");
			npcFight = true;
		});
		at(f + 1, mc -> server(mc, sp -> {
			AbstractStaticHollowEntity npc = npcEntity(sp);
			if (npc != null)
				npc.setTarget(sp);
			rec("npc", n.type() + ".fight_start_tick", sp.level().getGameTime());
		}));
		for (int k = 2; k < 300; k++) {
			final int kk = k;
			at(f + k, mc -> server(mc, sp -> {
				AbstractStaticHollowEntity npc = npcEntity(sp);
				if (npc == null)
					return;
				// Every 10 ticks the player is healed and the camera is moved back beside the
				// midpoint of both fighters.
				if (kk % 10 == 0) {
					sp.setHealth(sp.getMaxHealth());
					Vec3 o = origin;
					if (o != null) {
						Vec3 mid = sp.position().add(npc.position()).scale(0.5);
						double side = n.side();
						sp.level().getEntitiesOfClass(ArmorStand.class, sp.getBoundingBox().inflate(120), a -> a.getCustomName() != null && a.getCustomName().getString().equals("hm_ncam")).forEach(a -> {
							Vec3 at = new Vec3(mid.x + side, o.y + side * 0.35, mid.z);
							Vec3 look = mid.add(0, 1.2, 0).subtract(at);
							// Yaw is atan2(-x, z) and pitch atan2(-y, horizontal), which aims the
							// stand at 1.2 above the midpoint.
							a.snapTo(
									at.x,
									at.y,
									at.z,
									(float) Math.toDegrees(Math.atan2(-look.x, look.z)),
									(float) Math.toDegrees(Math.atan2(-look.y, look.horizontalDistance())));
						});
					}
				}
				// Surface gap, i.e. centre distance minus both half widths; an attack is only
				// requested every 15 ticks and when closer than 2.4.
				double gap = sp.distanceTo(npc) - npc.getBbWidth() * 0.5 - sp.getBbWidth() * 0.5;
				if (kk % 15 == 0 && gap < 2.4)
					HollowFormCombat.requestAttack(sp);
			}));
			at(f + k, mc -> sampleMovingClip(mc, n.type()));
		}
		shot(f + 90, "npc_" + n.type() + "_fight_a", "ncam");
		shot(f + 180, "npc_" + n.type() + "_fight_b", "ncam");
		shot(f + 260, "npc_" + n.type() + "_fight_c", "ncam");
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
		// The next free tick: the fight ends at f + 300, plus a short gap.
		return f + 306;
	}

	// Counts the animation clip the nearest matching NPC plays while it is actually moving.
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void sampleMovingClip(Minecraft mc, String type) {
		if (mc.level == null || mc.player == null)
			return;
		// The filter uses type.startsWith(path), so a key such as "<type>.walk_test" still matches
		// its NPC; the first match within 80 blocks is sampled.
		AbstractStaticHollowEntity npc = mc.level.getEntitiesOfClass(AbstractStaticHollowEntity.class, mc.player.getBoundingBox().inflate(80),
				e -> e.isAlive() && type.startsWith(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath())).stream().findFirst().orElse(null);
		// Only ticks where the NPC moved at least 0.03 blocks horizontally are counted, so a
		// standing NPC adds nothing to the tally.
		if (npc == null || Math.hypot(npc.getX() - npc.xo, npc.getZ() - npc.zo) < 0.03)
			return;
		AnimatableManager manager = npc.getAnimatableInstanceCache().getManagerForId(npc.getId());
		AnimationController controller = manager == null ? null : (AnimationController) manager.getAnimationControllers().get(npc.getDefinition().registryName());
		RawAnimation current = controller == null ? null : controller.getCurrentRawAnimation();
		// Unplayed controllers count as "none"; a clip whose controller is not animating bones
		// gets a "(still)" suffix.
		String clip = current == null || current.getAnimationStages().isEmpty() ? "none" :
				current.getAnimationStages().getFirst().animationName() + (controller.isAnimatingBones() ? "" : "(still)");
		NPC_MOVING_CLIPS.computeIfAbsent(type, k -> new LinkedHashMap<>()).merge(clip, 1, Integer::sum);
	}

	private static AbstractStaticHollowEntity npcEntity(ServerPlayer sp) {
		return sp.level().getEntitiesOfClass(AbstractStaticHollowEntity.class, sp.getBoundingBox().inflate(80), e -> e.isAlive() && e.entityTags().contains("hm_npc")).stream().findFirst().orElse(null);
	}

	private static void placeNpcCamera(Minecraft mc, Vec3 o, NpcSpec n, double midZ) {
		final double x = o.x + n.side(), y = o.y + n.side() * 0.35, z = midZ;
		// The old camera stand is killed first so the "limit=1" selectors hit a single stand.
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
	 * Turns the player toward the nearest rendered hollow and levels the pitch; if there is none,
	 * nothing changes.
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

	private static int roar(int start) {
		FormSpec fishbone = FORMS.get(0);
		int t = setup(start, fishbone);
		at(t, mc -> {
			command(mc, "team add hm_qa");
			command(mc, "team join hm_qa Dev");
		});
		// Two casts 60 ticks apart, one level and one tilted 30 degrees up (negative pitch).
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
				command(mc, "tp Dev " + fmt(o.x) + " " + fmt(o.y) + " " + fmt(o.z) + " 180 " + fmt(p));
				// Yaw 180 faces negative z, so the dummy 8 blocks back is straight ahead.
				command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f 0 0", "hm_dummy", o.x, o.y, o.z - 8));
				// Health and motion are reset so the before and after readings compare one cast.
				command(mc, "data merge entity @e[tag=hm_dummy,limit=1] {Health:1000f,Motion:[0d,0d,0d]}");
			});
			at(s + 4, mc -> server(mc, sp -> {
				clearGates(sp);
				fillRei(sp);
				sp.setXRot(p);
				LivingEntity dummy = sp.level().getEntitiesOfClass(LivingEntity.class, sp.getBoundingBox().inflate(20), e -> e.entityTags().contains("hm_dummy")).stream().findFirst().orElse(null);
				Map<String, Object> out = new LinkedHashMap<>();
				out.put("pitch", p);
				out.put("dummy_health_before", dummy == null ? null : dummy.getHealth());
				out.put("cast", FishboneRoarAbility.tryUse(sp));
				rec("roar", label + ".cast", out);
			}));
			view(s + 3, "self");
			shot(s + 12, label + "_self", "self");
			view(s + 14, "side");
			// The HUD is shown only around the side shot at s + 16.
			at(s + 14, mc -> hudShown = true);
			shot(s + 16, label + "_side", "side");
			at(s + 18, mc -> hudShown = false);
			at(s + 40, mc -> server(mc, sp -> {
				LivingEntity dummy = sp.level().getEntitiesOfClass(LivingEntity.class, sp.getBoundingBox().inflate(20), e -> e.entityTags().contains("hm_dummy")).stream().findFirst().orElse(null);
				rec("roar", label + ".dummy_health_after", dummy == null ? null : dummy.getHealth());
				sp.setXRot(0);
			}));
		}
		// The second cast's last step is at t + 110; the extra ticks are left as slack.
		return t + 130;
	}

}
