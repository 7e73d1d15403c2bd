/*
 * Drives a non-player Pantera NPC through a scripted release and gates its five moves.
 * startRelease freezes the caster, records a Release keyed by UUID and begins the resurrección
 * state, then the server tick pins it in place, removes the held blade at tick 22, sets the
 * released form at tick 56 and finishes at tick 116. While a release runs, incoming damage is
 * cancelled unless the source bypasses invulnerability. The stored blade comes back through clear,
 * or is dropped when the entity is destroyed. Both maps are static and shared across all levels.
 */
package net.mcreator.bleachcraft.ability.arrancar.pantera;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.ability.arrancar.BleedingPreyHelper;
import net.mcreator.bleachcraft.ability.arrancar.NpcResurreccion;
import net.mcreator.bleachcraft.ability.arrancar.PanteraMovesServer;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.world.instance.Instances;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/** Pantera NPC: moves and the scripted release. */
@EventBusSubscriber(modid = "bleachcraft")
public final class PanteraNpc {
    /**
     * The move ids accepted by move; each maps to one PanteraMotion.Move value.
     */
    public static final List<String> IDS = List.of(
            "pantera_pierce", "pantera_garra", "pantera_strike", "pantera_roar", "pantera_desgarron");

    private PanteraNpc() {
    }

    /**
     * Returns null for null or any unlisted id, which callers treat as no such move.
     */
    static PanteraMotion.@Nullable Move move(String id) {
        if (id == null) return null;
        return switch (id) {
            case "pantera_pierce" -> PanteraMotion.Move.PIERCE;
            case "pantera_garra" -> PanteraMotion.Move.GARRA;
            case "pantera_strike" -> PanteraMotion.Move.STRIKE;
            case "pantera_roar" -> PanteraMotion.Move.ROAR;
            case "pantera_desgarron" -> PanteraMotion.Move.DESGARRON;
            default -> null;
        };
    }

    /** Runs one Pantera move for a released NPC caster. */
    public static boolean use(LivingEntity caster, String id, @Nullable LivingEntity target) {
        PanteraMotion.Move move = move(id);
        // Players, client-side levels, dead casters, casters still mid-release and casters without
        // the released pantera form are all refused.
        if (move == null || caster == null || caster instanceof ServerPlayer || !(caster.level() instanceof ServerLevel)
                || !caster.isAlive() || releasing(caster) || !NpcResurreccion.released(caster, "pantera")) return false;
        // Kendo NPCs must also report their kendo move as live.
        if (caster instanceof KendoCaster.Npc npc && !npc.kendoMoveLive()) return false;
        return PanteraMovesServer.useNpc(caster, move, target);
    }

    public static int cooldownTicks(String id) {
        PanteraMotion.Move move = move(id);
        // Values are in ticks: unknown ids get 200, and the default branch covers DESGARRON with
        // 1000, which is 50 seconds at 20 ticks per second.
        if (move == null) return 200;
        return switch (move) {
            case PIERCE -> 360;
            case GARRA -> 240;
            case STRIKE -> 360;
            case ROAR -> 600;
            default -> 1000;
        };
    }

    public static boolean moveActive(LivingEntity caster) { return PanteraMovesServer.npcMoveActive(caster); }
    public static void interrupt(LivingEntity caster) { PanteraMovesServer.interruptNpc(caster); }
    /**
     * Tears down all state held for the caster: the release ends as not completed, NPC move state
     * is cleared, the resurrección is sealed if a release was running or the form is up, and the
     * stored blade is returned.
     */
    public static void clear(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer) return;
        Release release = RELEASES.remove(caster.getUUID());
        if (release != null) end(release, false);
        PanteraMovesServer.clearNpc(caster);
        if (release != null || NpcResurreccion.released(caster, "pantera")) NpcResurreccion.seal(caster);
        ItemStack blade = SEALED_BLADES.remove(caster.getUUID());
        // The blade goes back only to a living, present caster with an empty main hand, so an item
        // it picked up meanwhile is not overwritten; otherwise the removed copy is discarded.
        if (blade != null && caster.isAlive() && !caster.isRemoved() && caster.getMainHandItem().isEmpty()) {
            caster.setItemSlot(EquipmentSlot.MAINHAND, blade);
        }
    }

    /** Tick of the release at which the held blade is stored away. */
    static final int BLADE_GONE_TICK = 22;
    /** Tick of the release at which the released form is set. */
    static final int FORM_TICK = 56;

    /**
     * Per-caster state of a running release: anchor and yaw fix where and how it stands, floated
     * records whether it started airborne, and the two flags make each timed step fire once.
     */
    private static final class Release {
        final LivingEntity caster;
        final ServerLevel level;
        final long start;
        final Vec3 anchor;
        final float yaw;
        final boolean floated;
        boolean bladeGone;
        boolean formStands;

        Release(LivingEntity caster, ServerLevel level) {
            this.caster = caster;
            this.level = level;
            this.start = level.getGameTime();
            this.anchor = caster.position();
            this.yaw = caster.getYRot();
            this.floated = !caster.onGround();
        }
    }

    /**
     * Entries are added by startRelease and removed by tick, on completion or by clear.
     */
    private static final Map<UUID, Release> RELEASES = new HashMap<>();
    /**
     * Copies of blades taken at BLADE_GONE_TICK, held until clear returns them or
     * onEntityLeaveLevel drops them.
     */
    private static final Map<UUID, ItemStack> SEALED_BLADES = new HashMap<>();
    public static final int RELEASE_TICKS = 116;

    public static boolean startRelease(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer
                || !(caster.level() instanceof ServerLevel level) || !caster.isAlive()) return false;
        // A second release is refused while one is recorded, once the form is already released, or
        // while a move is still playing.
        if (RELEASES.containsKey(caster.getUUID()) || NpcResurreccion.released(caster, "pantera")
                || PanteraMovesServer.npcMoveActive(caster)) return false;
        // Stop the caster before the release starts.
        caster.setDeltaMovement(Vec3.ZERO);
        // Marks the entity so the zeroed velocity is sent to clients.
        caster.hurtMarked = true;
        if (caster instanceof Mob m) m.getNavigation().stop();
        Release release = new Release(caster, level);
        RELEASES.put(caster.getUUID(), release);
        NpcResurreccion.begin(caster, "pantera", RELEASE_TICKS);
        PanteraMovesServer.startNpcRelease(caster);
        if (BleachSounds.PANTERA_TRANSFORM.isBound())
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    BleachSounds.PANTERA_TRANSFORM.get(), SoundSource.HOSTILE, 1.0f, 1.0f);
        if (caster instanceof KendoCaster.Npc npc) npc.holdKendoFacing(release.yaw, RELEASE_TICKS);
        // Pins the caster right away so it cannot drift before the first server tick of the
        // release.
        hold(release);
        return true;
    }

    public static boolean releasing(LivingEntity caster) {
        return caster != null && RELEASES.containsKey(caster.getUUID());
    }

    /** A released Pantera NPC adds a bleeding prey stack on each allowed melee hit. */
    public static void onMeleeHit(LivingEntity caster, LivingEntity target) {
        // Only server-side NPC hits count; players and client copies are skipped.
        if (caster == null || target == null || caster instanceof ServerPlayer || caster.level().isClientSide()) return;
        if (!NpcResurreccion.released(caster, "pantera") || !KendoCaster.mayHit(caster, target)) return;
        BleedingPreyHelper.addNpcStack(target, caster, 0);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (RELEASES.isEmpty()) return;
        // The values are copied because tick removes finished entries from RELEASES during the
        // loop.
        for (Release release : List.copyOf(RELEASES.values())) Instances.as(release.caster, () -> tick(release));
    }

    private static void tick(Release release) {
        LivingEntity caster = release.caster;
        // A caster that died, was removed or changed level aborts the release; the two-argument
        // remove deletes only this exact Release, not a newer one under the same UUID.
        if (!caster.isAlive() || caster.isRemoved() || caster.level() != release.level) {
            RELEASES.remove(caster.getUUID(), release);
            end(release, false);
            return;
        }
        // For example, start 1000 and game time 1056 gives t = 56, which sets the form, and game
        // time 1116 gives t = 116, which ends the release.
        long t = release.level.getGameTime() - release.start;
        hold(release);
        if (!release.bladeGone && t >= BLADE_GONE_TICK) {
            release.bladeGone = true;
            ItemStack held = caster.getMainHandItem();
            // An empty hand stores nothing, so clear later has no blade to return.
            if (!held.isEmpty()) SEALED_BLADES.put(caster.getUUID(), held.copy());
            caster.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
        if (!release.formStands && t >= FORM_TICK) {
            release.formStands = true;
            NpcResurreccion.set(caster, "pantera", false);
        }
        // The >= comparisons mean a late tick still fires each step; the flags above guarantee
        // blade and form steps run before the end in the same call.
        if (t >= RELEASE_TICKS) {
            RELEASES.remove(caster.getUUID(), release);
            end(release, true);
        }
    }

    private static void hold(Release release) {
        LivingEntity caster = release.caster;
        // Gravity is switched off only for casters that began airborne, so they hang in place
        // instead of falling.
        if (release.floated) caster.setNoGravity(true);
        if (caster instanceof Mob m) {
            m.getNavigation().stop();
        }
        caster.setDeltaMovement(Vec3.ZERO);
        caster.resetFallDistance();
        caster.hurtMarked = true;
        // The position is reset only after drifting more than 0.02 blocks, since 0.0004 is that
        // distance squared.
        if (caster.distanceToSqr(release.anchor) > 0.0004) {
            caster.setPos(release.anchor.x, release.anchor.y, release.anchor.z);
        }
    }

    /**
     * completed is true only when the timeline reached RELEASE_TICKS.
     */
    private static void end(Release release, boolean completed) {
        LivingEntity caster = release.caster;
        if (release.floated) caster.setNoGravity(false);
        caster.resetFallDistance();
        // An abort before FORM_TICK cancels the resurrección; after FORM_TICK the form is left
        // standing.
        if (!completed && !release.formStands) NpcResurreccion.cancel(caster, "pantera");
        if (!completed && !caster.isRemoved()) KendoCaster.playClip(caster, "", 0);
        if (!caster.isRemoved() && caster instanceof KendoCaster.Npc npc) {
            // The facing hold from startRelease is re-issued with the current yaw and a duration
            // of 0.
            npc.holdKendoFacing(caster.getYRot(), 0);
        }
        if (completed && !release.formStands && caster.isAlive()) NpcResurreccion.set(caster, "pantera", false);
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (RELEASES.isEmpty() || event.getEntity() instanceof ServerPlayer) return;
        Release release = RELEASES.get(event.getEntity().getUUID());
        // The identity check ignores a different entity object sharing the UUID; damage tagged to
        // bypass invulnerability still gets through.
        if (release != null && release.caster == event.getEntity()
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Only removals whose reason destroys the entity drop the stored blade; other removals,
        // such as unloading or changing dimension, keep it so clear can return it later.
        if (event.getLevel().isClientSide() || SEALED_BLADES.isEmpty() || !event.getEntity().isRemoved()) return;
        if (event.getEntity().getRemovalReason() != null && event.getEntity().getRemovalReason().shouldDestroy())
            SEALED_BLADES.remove(event.getEntity().getUUID());
    }
}
