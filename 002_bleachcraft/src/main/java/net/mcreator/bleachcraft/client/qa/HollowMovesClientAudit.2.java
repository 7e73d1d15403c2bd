package net.mcreator.bleachcraft.client.qa;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.hollow.FishboneRoarAbility;
import net.mcreator.bleachcraft.client.hollowform.HollowFormAnimator;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.entity.HollowDemiMindlessEntity;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.mcreator.bleachcraft.hollowform.HollowForm;
import net.mcreator.bleachcraft.hollowform.HollowFormView;
import net.mcreator.bleachcraft.hollowform.HollowForms;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * In-client harness for the Hollow Form move audit. Every action is scheduled on a fixed client tick
 * and records its own measurement, so a run replays the same sequence each time. Active only when the
 * {@code bleachcraft.hollowMovesAudit} system property is set.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class HollowMovesClientAudit {
    private static final String OUTPUT = System.getProperty("bleachcraft.hollowMovesAudit", "");

    private enum Tier { DEMI, BEAST, MENOS, ADJUCHAS, VASTO, ARRANCAR }

    /** A form under test, with the abilities it is expected to cast. */
    private record FormSpec(String id, HollowForm form, Tier tier, String rank, String stage,
                            int level, double height, boolean melee, List<String> abilities) {}

    /**
     * A slot is written by one scheduled action and read by later ones under the key
     * "form:ability". Readers fall back to slot 1.
     */
    private static final Map<String, Integer> SLOTS = new ConcurrentHashMap<>();
    private static volatile boolean ghostInjected;
    private static int ticks;

    /**
     * Each probe takes a start tick and returns the first free tick after its window, so the
     * probes chain without overlapping.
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
        a = emptyHands(a, f);
        for (String id : f.abilities()) a = cast(a, f, id);
        return a;
    }

    private static int cast(int start, FormSpec f, String id) {
        // The 16-tick lead sets the order of the setup actions before the cast. With start = 100:
        // reset at 102, gates and slot at 108, foe spawn at 113, the "before" record at 114, the
        // cast at 116 and the "after" record at 121.
        int c = start + 16;
        String label = "ability." + id;
        String key = f.id() + ":" + id;
        reset(c - 14, f, abilityDistance(f));
        at(c - 8, mc -> server(mc, sp -> {
            clearGates(sp);
            fillRei(sp);
            Map<String, Object> slotInfo = assignSlot(sp, id, f.abilities());
            SLOTS.put(key, (Integer) slotInfo.get("slot"));
            rec(f.id(), label + ".slot", slotInfo);
        }));
        at(c - 2, mc -> server(mc, sp ->
                rec(f.id(), label + ".before", diagnose(sp, f, id, SLOTS.getOrDefault(key, 1)))));
        at(c, mc -> sendSlot(mc, f, label, key));
        at(c + 5, mc -> server(mc, sp ->
                rec(f.id(), label + ".after", outcome(sp, f, id, SLOTS.getOrDefault(key, 1)))));
        at(c + 16, mc -> rec(f.id(), label + ".messages", messages(c - 2, c + 16)));

        String base = f.id() + "_" + id;
        shot(c + 4, base + "_t04_side", "side");
        shot(c + 10, base + "_t10_side", "side");
        shot(c + 18, base + "_t18_wide", "wide");
        shot(c + 30, base + "_t30_front", "front");

        // Menos casts get a longer window than the other tiers.
        int length = f.tier() == Tier.MENOS ? 100 : 70;
        if (f.tier() == Tier.MENOS && "cero".equals(id)) {
            shot(c + 42, base + "_t42_wide", "wide");
            shot(c + 54, base + "_t54_side", "side");
        }
        if ("menos_hollow_horde".equals(id)) {
            // A tagged foe is spawned so the summons have something other than the caster to target.
            at(c - 3, mc -> server(mc, sp -> {
                HollowDemiMindlessEntity foe = new HollowDemiMindlessEntity(
                        BleachEntities.HOLLOW_DEMI_MINDLESS.get(), sp.level());
                foe.setPos(sp.getX() + 14.0, sp.getY(), sp.getZ() + 22.0);
                foe.addTag("hm_horde_foe");
                foe.setPersistenceRequired();
                sp.level().addFreshEntity(foe);
                // Caster health is refilled here, so later caster_health samples show only damage
                // taken after the cast.
                sp.setHealth(sp.getMaxHealth());
                rec(f.id(), label + ".caster_health_before", sp.getHealth());
            }));
            // Summon loyalty is sampled at more than one moment.
            for (int t : new int[]{40, 90}) {
                final int sampleAt = t;
                at(c + t, mc -> server(mc, sp -> {
                    java.util.List<String> aimed = new java.util.ArrayList<>();
                    for (Entity e : sp.level().getAllEntities()) {
                        // Owners are matched by UUID string. Mobs without the tag read as "" and
                        // never match.
                        if (e instanceof Mob m && sp.getUUID().toString().equals(
                                m.getPersistentData().getStringOr("bc_menos_horde_owner", ""))) {
                            LivingEntity goal = m.getTarget();
                            aimed.add(goal == null ? "none" : goal == sp ? "CASTER"
                                    : BuiltInRegistries.ENTITY_TYPE.getKey(goal.getType()).getPath()
                                    + (goal.entityTags().contains("hm_horde_foe") ? "(foe)" : ""));
                        }
                    }
                    rec(f.id(), label + ".summon_targets_t" + sampleAt, aimed);
                    rec(f.id(), label + ".caster_health_t" + sampleAt, sp.getHealth());
                    DamageSource last = sp.getLastDamageSource();
                    LivingEntity hitBy = sp.getLastHurtByMob();
                    rec(f.id(), label + ".caster_last_hurt_t" + sampleAt,
                            (last == null ? "none" : last.getMsgId() + " from "
                                    + (last.getEntity() == null ? "-"
                                        : last.getEntity().getType().toShortString() + (last.getEntity().entityTags().contains("hm_horde_foe") ? "(foe)" : "")
                                                + (last.getEntity().getPersistentData().contains("bc_menos_horde_owner") ? "(summon)" : "")))
                                    + (hitBy == null ? "" : " last mob " + hitBy.getType().toShortString()));
                    // The check fails when no summons are found or when any summon targets the
                    // caster.
                    rec(f.id(), label + ".loyal_t" + sampleAt,
                            aimed.isEmpty() ? "FAIL no summons" : aimed.contains("CASTER") ? "FAIL" : "PASS");
                }));
            }
            // Removing the tagged foe keeps it out of the next step's targeting.
            at(c + 96, mc -> command(mc, "kill @e[tag=hm_horde_foe]"));
        }
        // Positions are sampled one tick after each offset: c + 1, 21, 41 and 61.
        for (int t : new int[]{0, 20, 40, 60}) {
            final int sampleAt = t;
            at(c + sampleAt + 1, mc -> server(mc, sp ->
                    rec(f.id(), label + ".pos_t" + sampleAt,
                            String.format(Locale.ROOT, "%.2f %.2f %.2f yaw %.1f", sp.getX(), sp.getY(),
                                    sp.getZ(), sp.getYRot()))));
        }
        at(c + length - 8, mc -> server(mc, sp ->
                rec(f.id(), label + ".dummy", dummyState(sp))));
        return c + length;
    }

    /** Casts the roar from whatever slot it already occupies, without assigning one. */
    private static int roarAsFound(int start, FormSpec f) {
        // The same 16-tick lead as in cast applies. This probe reads the existing slot instead of
        // assigning one.
        int a = start + 16;
        String label = "roar_probe.as_found";
        String key = f.id() + ":as_found";
        reset(a - 14, f, abilityDistance(f));
        at(a - 8, mc -> server(mc, sp -> {
            int slot = findSlot(BleachcraftModVariables.get(sp), "fishbone_roar");
            rec(f.id(), label + ".on_hotbar", slot > 0);
            SLOTS.put(key, slot > 0 ? slot : 1);   // fall back to slot 1 when the roar is not on the hotbar
        }));
        at(a - 2, mc -> server(mc, sp -> {
            rec(f.id(), label + ".before", diagnose(sp, f, "fishbone_roar", SLOTS.getOrDefault(key, 1)));
            // The predicted exit is recorded before the cast, so it can be compared with the
            // "after" record.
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
        int a = start + 16;
        String label = "roar_probe.direct";
        reset(a - 14, f, abilityDistance(f));
        at(a - 6, mc -> server(mc, sp -> {
            clearGates(sp);
            fillRei(sp);
        }));
        at(a, mc -> server(mc, sp -> {
            // The slot is -1 because this probe never goes through the hotbar.
            rec(f.id(), label + ".before", diagnose(sp, f, "fishbone_roar", -1));
            rec(f.id(), label + ".predicted_exit", predictRoar(sp));
            // Reiryoku is read before tryUse, so the before and after records show what the call
            // consumed.
            double rei = BleachcraftModVariables.get(sp).CurrentReiryoku;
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
        int a = start + 16;
        String label = "roar_probe.ghost_weapon";
        String key = f.id() + ":ghost";
        reset(a - 14, f, abilityDistance(f));
        at(a - 8, mc -> server(mc, sp -> {
            clearGates(sp);
            fillRei(sp);
            Map<String, Object> slotInfo = assignSlot(sp, "fishbone_roar", f.abilities());
            SLOTS.put(key, (Integer) slotInfo.get("slot"));
            // The flag is cleared first, so a stale value from an earlier run cannot sheathe a
            // weapon this run did not inject.
            ghostInjected = false;
            // A drawn state is injected only when none exists, so a weapon the player really drew
            // is left drawn afterwards.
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
            // Only the injected state is cleared.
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
        int e = start + 4;
        at(e, mc -> server(mc, sp -> {
            Map<String, Object> out = new LinkedHashMap<>();
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
            out.put("main_hand", String.valueOf(sp.getMainHandItem()));
            out.put("off_hand", String.valueOf(sp.getOffhandItem()));
            out.put("weapon_sheathed", vars.WeaponSheathed);
            out.put("drawn", WeaponDrawStateManager.isDrawn(sp.getUUID()));
            // The weapon key is used when the player variables say unsheathed. A drawn entry that
            // outlives a sheathed flag is cleared directly.
            if (!vars.WeaponSheathed) {
                WeaponDrawService.toggleWeapon(sp);
                out.put("action", "sheathed through the weapon key");
            } else if (WeaponDrawStateManager.isDrawn(sp.getUUID())) {
                WeaponDrawStateManager.setSheathed(sp.getUUID());
                out.put("action", "cleared a drawn weapon left in WeaponDrawStateManager");
            }
            ItemStack off = sp.getOffhandItem();
            if (!off.isEmpty()) {
                // The item is copied before the slot is emptied. The recorded add result shows
                // whether it fit in the inventory.
                ItemStack moved = off.copy();
                sp.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                out.put("off_hand_to_inventory", sp.getInventory().add(moved));
            }
            rec(f.id(), "empty_hands.before", out);
        }));
        // The after-record waits 30 ticks so any sheathe transition has time to show as active or
        // finished.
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
        // The block hit comes 20 ticks after the first raise. The parry hit comes 2 ticks after
        // re-raising.
        int g = start + 16;
        reset(g - 14, f, m1Distance(f));
        view(g - 6, "side");
        at(g, mc -> server(mc, sp -> rec(f.id(), "guard.start", WeaponGuardService.startGuard(sp))));
        shot(g + 3, f.id() + "_guard_raise", "side");
        shot(g + 12, f.id() + "_guard_hold", "side");
        shot(g + 14, f.id() + "_guard_hold_front", "front");
        at(g + 20, mc -> server(mc, sp -> guardHit(sp, f, "guard.block")));
        shot(g + 22, f.id() + "_guard_block_hit", "side");
        at(g + 34, mc -> server(mc, sp -> WeaponGuardService.stopGuard(sp)));
        at(g + 44, mc -> server(mc, sp -> rec(f.id(), "guard.restart", WeaponGuardService.startGuard(sp))));
        at(g + 46, mc -> server(mc, sp -> guardHit(sp, f, "guard.parry")));
        shot(g + 48, f.id() + "_guard_parry", "side");
        shot(g + 53, f.id() + "_guard_parry_follow", "side");
        at(g + 64, mc -> server(mc, sp -> WeaponGuardService.stopGuard(sp)));
        return g + 76;
    }

    /**
     * NaN means no head offset is being held.
     */
    private static volatile double turnOffset = Double.NaN;

    /**
     * For each listed form: holds the head at fixed yaw offsets and records the head bone, then sweeps
     * the yaw and records body/head rotation per tick, then sprints.
     */
    private static int turn(int start) {
        // Each form takes 138 ticks after setup: three 14-tick offset holds, a 4-tick gap, and
        // then a 92-tick sweep-and-sprint block.
        int t = start;
        for (String id : new String[]{"fishbone", "beast_mindless", "beast_cyclops", "adjuchas_default",
                "adjuchas_horned"}) {
            // An id missing from FORMS throws while the schedule is being built.
            FormSpec f = FORMS.stream().filter(x -> x.id().equals(id)).findFirst().orElseThrow();
            t = setup(t, f);
            reset(t, f, Double.NaN);
            for (double off : new double[]{0.0, 45.0, -45.0}) {
                int s = t;
                at(s, mc -> turnOffset = off);
                view(s + 1, "front");
                // The shot at s + 10 and the record at s + 11 leave the pinned pose ten ticks to
                // settle.
                shot(s + 10, "turn_" + id + "_" + (int) off, "front");
                at(s + 11, mc -> {
                    HollowForm form = HollowForms.resolve(mc.player);
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("offset", off);
                    // Wrapping keeps the difference in -180 to 180. For example, a head at 45 and
                    // a body at 0 records 45.
                    out.put("head_minus_body", r4(Mth.wrapDegrees(mc.player.yHeadRot - mc.player.yBodyRot)));
                    if (form != null) {
                        String head = HollowFormView.of(form).headBone();
                        NumericPoseSampler.Pose pose = HollowFormAnimator.pose(mc.player, form, 1.0F);
                        // A missing pose or missing head bone is recorded as head_bone_in_pose
                        // false instead of failing.
                        NumericPoseSampler.BonePose bone = pose == null ? null
                                : (NumericPoseSampler.BonePose) pose.bones().get(head);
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
                t = s + 14;
            }
            // The offset is cleared four ticks before the sweep starts, so the two tick handlers
            // never pin the yaw at the same time.
            at(t, mc -> turnOffset = Double.NaN);
            int w = t + 4;
            reset(w - 2, f, Double.NaN);
            view(w, "wide");
            // sweepStart takes the same tick counter that holdSweep subtracts from, so the easing
            // measures ticks since this point.
            at(w, mc -> sweepStart = ticks);
            for (int k = 0; k < 40; k++) {
                int kk = k;
                at(w + k, mc -> {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("head", r4(mc.player.yHeadRot));
                    row.put("entity_body", r4(mc.player.yBodyRot));
                    row.put("drawn_body", r4(HollowFormAnimator.bodyYaw(mc.player, Float.NaN)));
                    rec("sweep_" + id, String.format(Locale.ROOT, "%02d", kk), row);
                });
            }
            shot(w + 5, "sweep_" + id + "_a", "wide");
            shot(w + 10, "sweep_" + id + "_b", "wide");
            shot(w + 20, "sweep_" + id + "_c", "wide");
            at(w + 40, mc -> sweepStart = -1);
            reset(w + 42, f, Double.NaN);
            view(w + 44, "follow");
            walkKeys(w + 46, w + 86, true);
            shot(w + 70, "sprint_" + id + "_a", "follow");
            shot(w + 72, "sprint_" + id + "_b", "follow");
            shot(w + 74, "sprint_" + id + "_c", "follow");
            t = w + 92;
        }
        return t + 4;
    }

    private static volatile int sweepStart = -1;
    private static volatile String feelLabel;

    /** While a sweep runs, eases the player's yaw from 0 to 90 degrees over 10 ticks (smoothstep). */
    @SubscribeEvent
    public static void holdSweep(ClientTickEvent.Pre event) {
        // The volatile field is read once, so the check and the elapsed-tick maths use the same
        // value even if the schedule changes it mid-tick.
        int start = sweepStart;
        Minecraft mc = Minecraft.getInstance();
        // Both tick handlers do nothing unless the system property is set and a player exists.
        if (!OUTPUT.isEmpty() && start >= 0 && mc.player != null) {
            // The easing is clamped at u = 1, so the yaw reaches 90 degrees ten ticks after the
            // sweep starts and stays there until sweepStart returns to -1. For example, at 2 ticks
            // in, u = 0.2 and e = 0.104, giving 9.36 degrees; at 5 ticks in, e = 0.5, giving 45
            // degrees.
            double u = Math.min(1.0, (ticks - start) / 10.0);
            double e = u * u * (3.0 - 2.0 * u);
            float yaw = (float) (90.0 * e);
            // The previous yaw is stored before the new one is set, so frame interpolation follows
            // the easing curve instead of jumping.
            mc.player.yRotO = mc.player.getYRot();
            mc.player.setYRot(yaw);
            mc.player.setYHeadRot(yaw);
        }
    }

    /** While a turn offset is set, pins the head to that yaw with the body facing 0 and level pitch. */
    @SubscribeEvent
    public static void holdTurn(ClientTickEvent.Pre event) {
        double off = turnOffset;
        Minecraft mc = Minecraft.getInstance();
        // Current and previous rotations are both pinned, so partial-tick interpolation has
        // nothing to blend. With the body held at 0, the recorded head-minus-body value equals the
        // offset.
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

    private static final List<Map<String, Object>> FEEL_FRAMES = new ArrayList<>();
    private static CameraType feelCamera;
}
