package net.mcreator.bleachcraft.client.qa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionTree;
import net.mcreator.bleachcraft.client.evolution.hollow.HollowBodyWatcher;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.progression.HollowProgressionService;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Client-driven review sequence for hollow moves.
 *
 * Stages a practice dummy, assigns the move being trialled, triggers it and
 * records caster and target state together with screenshots. Further checks
 * cover evolution, walking and guarding.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class HollowMovesClientAudit {

  private enum Tier {
    DEMI,
    BEAST,
    MENOS,
    ADJUCHAS,
    VASTO,
    ARRANCAR
  }

  private record FormSpec(String id, HollowForm form, Tier tier,
      String rank, String stage, int level, double height, boolean melee,
      List<String> abilities) {}

  /**
   * Concurrent because the server thread writes slots and client steps read them.
   */
  private static final Map<String, Integer> SLOTS = new ConcurrentHashMap<>();
  private static volatile Vec3 origin;
  private static volatile boolean levelAim;
  /**
   * Synchronized because server-side steps add one summary line per trial.
   */
  private static final List<String> LEEWAY_SUMMARY =
      Collections.synchronizedList(new ArrayList<>());

  /**
   * Places the dummy at the move's leeway distance, either straight ahead or
   * offset to the side, fires the move and records whether it hit.
   */
  private static int leewayTrial(int start, FormSpec f, String id, double side) {
    // Steps are timed around the cast tick c: position at c-14, assign at c-8, record at c-2, cast
    // at c, read the result at c+5.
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
      // The slot is stored under "form:move" so the client step at c and the server step at c+5
      // use the same slot; if it is missing, slot 1 is used.
      SLOTS.put(key, (Integer) slot.get("slot"));
    }));
    at(c - 2, mc -> server(mc, sp -> {
      // Yaw 0 faces +Z, where the dummy was placed at origin.z + dz and turned to yaw 180 to face
      // back.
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
    // Menos moves get 100 ticks instead of 70 before the result is read and the next trial starts,
    // and the return value moves by the same amount.
    int length = f.tier() == Tier.MENOS ? 100 : 70;
    at(c + length - 8, mc -> server(mc, sp -> {
      LivingEntity d = dummy(sp);
      // The dummy starts at 1000 health, so any drop below 999.5 counts as a hit; the half point
      // absorbs float rounding without ignoring a real hit.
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
    FormSpec f = FORMS.stream()
        .filter(x -> x.id().equals("beast_mindless")).findFirst().orElseThrow();
    int t = setup(start, f);
    // Single-element arrays let the scheduled lambdas write values that later steps read.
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
      // Progress is wiped so that only the phase-one counts set below decide whether the trial may
      // start.
      p.taskProgress.clear();
      p.completedPhases.clear();
      p.startedTrials.clear();
      p.purchasedNodes.clear();
      p.earnedPoints = 0;
      p.capstoneComplete = false;
      p.readyForMenos = false;
      for (BeastEvolutionTree.Task task : tree.getTasksForPhase(1)) {
        if (task.id.endsWith("_trial")) {
          trialId[0] = task.id;
        } else {
          // Every non-trial task is filled to its required count; the trial task alone stays open.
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
    // These seconds map to ticks 60, 160, 240 and 400 after setup, all before the message dump at
    // t+440.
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
            // Health 1 lets a single lunge kill; the count taken just before is what the result is
            // compared against.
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
        // A kill that is not credited, or credited more than once, fails; a victim still alive
        // fails first, whatever the counter says.
        out.put("verdict", (alive > 0
            ? "FAIL not killed" : after == before[0] + 1 ? "PASS" : "FAIL not counted"));
        rec("credit", label, out);
      }));
      // This runs before the next victim is summoned, so a survivor cannot be counted twice.
      at(c + 34,
          mc -> command(mc, "kill @e[tag=hm_credit]"));
      // Each victim uses 60 ticks (offset+20 to c+40), so four victims end 250 ticks after t.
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
    int s = start + 20;
    String label = "armorchain." + who;
    float[] last = {0F};
    float[] taken = {0F};
    int[] armoredTicks = {0};
    List<String> actions = new ArrayList<>();
    // Synchronized because the NPC hook appends to it while other steps also add to it and copy
    // it.
    List<String> events = Collections.synchronizedList(new ArrayList<>());
    at(s - 16, mc -> {
      Vec3 o = origin;
      if (o == null) {
        return;
      }
      command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0",
          o.x, o.y, o.z));
      // The dummy is moved 30 blocks aside so it is out of the way of the NPC and its attacks.
      command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f",
          "hm_dummy", o.x - 30, o.y, o.z + 6));
    });
    at(s - 10, mc -> server(mc, sp -> {
      Mob npc;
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
      // Survival mode and no Resistance let the NPC's damage register on the player.
      sp.setGameMode(GameType.SURVIVAL);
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
      // The hook is static and global, so it filters to the spawned mob and is reset to null in
      // the final step.
      AbstractStaticHollowEntity.qaEvents = (hollow, event) -> {
        if (hollow == watched) {
          events.add((hollow.level().getGameTime() - t0) + " " + event);
        }
      };
    }));
    // 15 hits 8 ticks apart fill 120 ticks; the final read comes 4 ticks after the last hit.
    for (int k = 0; k < 15; k++) {
      int hitAt = s + k * 8;
      at(hitAt, mc -> server(mc, sp -> {
        for (Entity e : sp.level().getAllEntities()) {
          if (e instanceof LivingEntity npc
              && npc.entityTags().contains("hm_chain") && npc.isAlive()) {
            if (CombatArmorService.hasHyperArmor(npc)) {
              armoredTicks[0]++;
            }
            String action = npc instanceof ProceduralHollowEntity.CustomEntity m
                ? m.getCurrentAction()
                : npc instanceof AbstractStaticHollowEntity h
                    ? (h.isActing() ? "acting" + (h.armoredActing() ? "(armored)" : "") : "")
                    : "";
            // Consecutive repeats are merged, so the list shows changes of action, not one entry
            // per hit.
            if (!action.isEmpty()
                && (actions.isEmpty()
                || !actions.get(actions.size() - 1).equals(action))) {
              actions.add(action);
            }
            // The player is healed to full after every hit, so each gap between hits adds its own
            // loss to the running total.
            taken[0] += Math.max(0F, last[0] - sp.getHealth());
            sp.setHealth(sp.getMaxHealth());
            last[0] = sp.getHealth();
            // Bypass invulnerability so every hit is tested, not just the first.
            npc.invulnerableTime = 0;
            npc.hurtServer(sp.level(), sp.damageSources().playerAttack(sp), 2F);
            // Keep it from drifting off between hits.
            npc.setDeltaMovement(
                0, Math.min(0, npc.getDeltaMovement().y), 0);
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
      // A pass needs both damage to the player and at least one hit landing while the NPC had
      // hyper armor.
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

  private static int evolve(int start) {
    // The first entry of FORMS is the starting form for the evolution run.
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
    // Vasto is applied directly, without a captured transformation, so the next stage starts from
    // that form.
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
    // The wait of 30 ticks comes before the client-resolved form is read.
    at(t + 30, mc -> {
      rec("evolve", "vasto_form", String.valueOf(HollowForms.resolve(mc.player)));
      placeCameras(mc, EVOLVE_VASTO);
    });
    reset(t + 32, EVOLVE_VASTO, Double.NaN);
    // This stage changes only Level to 35 and lets reconcile decide the resulting rank and form.
    return evolveOnce(t + 40, EVOLVE_VASTO, "evolve_vasto_to_arrancar", sp -> {
      BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
      vars.Level = 35D;
      vars.syncPlayerVariables(sp);
      HollowProgressionService.reconcile(sp);
    });
  }

  // Applies one form change and captures the transformation at fixed moments.
  private static int evolveOnce(int start, FormSpec cams, String label,
      Consumer<ServerPlayer> change) {
    final int s = start;
    reset(s, cams, Double.NaN);
    view(s + 2, "side");
    // The watcher runs only while not suppressed; it is re-suppressed 75 ticks after the change.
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
      // Seconds become ticks after s+7: 0.45 s is tick 9 and 1.62 s rounds to tick 32.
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
    // 85 ticks after s+7, which leaves 10 ticks after the last reads before the next stage.
    return s + 7 + 85;
  }

  private static void guardHit(ServerPlayer sp, FormSpec f, String label) {
    LivingEntity d = dummy(sp);
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("guarding", WeaponGuardService.isGuarding(sp));
    out.put("parry_window", WeaponGuardService.isParryWindow(sp));
    float before = sp.getHealth();
    if (d != null) {
      // A 2-point mob attack from the dummy; zero health_lost while guarding shows the guard
      // absorbed it.
      out.put("hurt", sp.hurtServer(sp.level(), sp.damageSources().mobAttack(d), 2));
    }
    // Without a dummy no hit is made, and health_lost stays 0.
    out.put("health_lost", before - sp.getHealth());
    rec(f.id(), label, out);
  }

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
    // Movement keys are held from w-2 to w+80, covering every shot and the mid reading.
    walkKeys(w - 2, w + 80, sprint);
    for (int dt : new int[] {10, 30, 50, 70}) {
      // %02d keeps the tick suffix at two digits, for example t10.
      shot(w + dt, String.format(Locale.ROOT, "%s_%s_t%02d_follow",
          f.id(), label, dt), "follow");
    }
    at(w + 40, mc -> {
      Map<String, Object> out = new LinkedHashMap<>();
      Vec3 o = origin;
      out.put("sprinting", mc.player.isSprinting());
      // Read on the client player, as horizontal distance per tick.
      out.put("speed_blocks_per_tick", mc.player.getDeltaMovement().horizontalDistance());
      if (o != null) {
        out.put("z_travelled", mc.player.getZ() - o.z);
      }
      rec(f.id(), label + ".mid", out);
    });
    return w + 90;
  }

}
