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

/**
 * Server driver for an NPC's Pantera moves and its release, built on the shared {@link PanteraMovesServer} effects.
 *
 * <p>The release holds the caster in place for {@link #RELEASE_TICKS}: zero movement, gravity suspended if it started off the
 * ground. At {@code BLADE_GONE_TICK} the mainhand item is stashed (restored by {@link #clear}), and at {@code FORM_TICK} the
 * released form is set. Meanwhile the caster ignores damage that does not bypass invulnerability.</p>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class PanteraNpc {

    /** The five ability ids this driver answers to. */
    public static final List<String> IDS = List.of("pantera_pierce", "pantera_garra", "pantera_strike", "pantera_roar", "pantera_desgarron");

    /** The mainhand item is taken away at this point of the release. */
    static final int BLADE_GONE_TICK = 22;

    /** The released form is set at this point of the release. */
    static final int FORM_TICK = 56;

    private PanteraNpc() {}

    /**
     * Map a Pantera ability id to its move, or null when it is not one of ours.
     */
    static PanteraMotion.@Nullable Move move(String id) {
        // A null id maps to no move instead of failing in the switch.
        return id == null
            ? null
            : switch (id) {
                case "pantera_pierce" -> PanteraMotion.Move.PIERCE;
                case "pantera_garra" -> PanteraMotion.Move.GARRA;
                case "pantera_strike" -> PanteraMotion.Move.STRIKE;
                case "pantera_roar" -> PanteraMotion.Move.ROAR;
                case "pantera_desgarron" -> PanteraMotion.Move.DESGARRON;
                default -> null;
            };
    }

    /**
     * Start one Pantera move for a released, non-player caster.
     */
    public static boolean use(LivingEntity caster, String id, @Nullable LivingEntity target) {
        var move = move(id);
        if (
            move == null
            || caster == null
            || caster instanceof ServerPlayer
            || !(caster.level() instanceof ServerLevel)
            || !caster.isAlive()
            // Not while the release is running, and only once the form is released
            || releasing(caster) || !NpcResurreccion.released(caster, "pantera")
        ) return false;
        // A kendo NPC whose move is not live answers no move
        if (caster instanceof KendoCaster.Npc npc && !npc.kendoMoveLive()) return false;
        return PanteraMovesServer.useNpc(caster, move, target);
    }

    /**
     * Cooldown in ticks per move; an unknown id gets 200 and DESGARRON falls to the default of
     * 1000.
     */
    public static int cooldownTicks(String id) {
        var move = move(id);
        if (move == null) return 200;
        return switch (move) {
            case PIERCE -> 360;
            case STRIKE -> 360;
            case GARRA -> 240;
            case ROAR -> 600;
            default -> 1000;
        };
    }

    /** Is a move still running on this caster? */
    public static boolean moveActive(LivingEntity caster) {
        return PanteraMovesServer.npcMoveActive(caster);
    }

    /**
     * Interrupt whatever move is running on this caster.
     */
    public static void interrupt(LivingEntity caster) {
        PanteraMovesServer.interruptNpc(caster);
    }

    /**
     * Drop the move and release state of a caster. A running release is ended, a released form is sealed, and the stashed blade
     * is given back if the caster is still alive with an empty main hand.
     */
    public static void clear(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer) return;
        // The release is ended before the moves are cleared and the form sealed, so its gravity
        // and facing holds are undone first.
        var release = RELEASES.remove(caster.getUUID());
        if (release != null) end(release, false);
        PanteraMovesServer.clearNpc(caster);
        // The caster always comes back sealed
        if (release != null || NpcResurreccion.released(caster, "pantera")) NpcResurreccion.seal(caster);
        var blade = SEALED_BLADES.remove(caster.getUUID());
        // The blade is only returned to an empty main hand, so an item picked up since is never
        // overwritten; otherwise the stash is dropped.
        if (blade != null && caster.isAlive() && !caster.isRemoved() && caster.getMainHandItem().isEmpty()) caster.setItemSlot(
            EquipmentSlot.MAINHAND,
            blade
        );
    }

    // --- the release ---

    /** caster UUID → the active release. */
    private static final Map<UUID, Release> RELEASES = new HashMap<>();

    /** Mainhand items stashed during a release, handed back by {@link #clear}. */
    private static final Map<UUID, ItemStack> SEALED_BLADES = new HashMap<>();

    /** Total duration of the release, in ticks. */
    public static final int RELEASE_TICKS = 116;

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

    /** Start this NPC's release, holding the caster in place for the whole transformation. */
    public static boolean startRelease(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer || !(caster.level() instanceof ServerLevel level) || !caster.isAlive()) return false;
        // A second release is refused while one is running, after the form is out, or while a move
        // is still active.
        if (RELEASES.containsKey(caster.getUUID()) || NpcResurreccion.released(caster, "pantera") || PanteraMovesServer.npcMoveActive(caster)) {
            return false;
        }
        // Stop in place before the release begins
        caster.setDeltaMovement(Vec3.ZERO);
        // Marks the zeroed velocity to be sent to clients.
        caster.hurtMarked = true;
        if (caster instanceof Mob mob) mob.getNavigation().stop();
        var release = new Release(caster, level);
        RELEASES.put(caster.getUUID(), release);
        // The release is registered before the effects start so releasing() is already true for
        // anything they trigger.
        NpcResurreccion.begin(caster, "pantera", RELEASE_TICKS);
        PanteraMovesServer.startNpcRelease(caster);
        if (BleachSounds.PANTERA_TRANSFORM.isBound()) {
            level.playSound(
                null,
                caster.getX(),
                caster.getY(),
                caster.getZ(),
                BleachSounds.PANTERA_TRANSFORM.get(),
                SoundSource.HOSTILE,
                1.0F,
                1.0F
            );
        }
        // The current facing is held through the transformation
        if (caster instanceof KendoCaster.Npc npc) npc.holdKendoFacing(release.yaw, RELEASE_TICKS);
        // The first hold runs now so the caster is pinned on the starting tick too, not only from
        // the next server tick.
        hold(release);
        return true;
    }

    public static boolean releasing(LivingEntity caster) {
        return caster != null && RELEASES.containsKey(caster.getUUID());
    }

    /**
     * A released NPC's landed melee hit adds a Bleeding Prey stack to the target, if the target may be hit. Server side only.
     */
    public static void onMeleeHit(LivingEntity caster, LivingEntity target) {
        // Players and the client side never add stacks.
        if (caster == null || target == null || caster instanceof ServerPlayer || caster.level().isClientSide()) return;
        if (NpcResurreccion.released(caster, "pantera") && KendoCaster.mayHit(caster, target)) {
            BleedingPreyHelper.addNpcStack(target, caster, 0);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (RELEASES.isEmpty()) return;
        // The values are copied first because tick removes finished or broken releases from
        // RELEASES, which would otherwise change the map while it is being walked.
        for (var release : List.copyOf(RELEASES.values())) {
            tick(release);
        }
    }

    private static void tick(Release release) {
        var caster = release.caster;
        if (!caster.isAlive() || caster.isRemoved() || caster.level() != release.level) {
            // The two-argument remove drops the entry only if it still maps to this release, so a
            // newer release under the same UUID is left alone.
            RELEASES.remove(caster.getUUID(), release);
            end(release, false);
            return;
        }
        // Elapsed ticks are measured from game time, not counted, so a missed server tick does not
        // delay the stages; a late tick can hit several stages at once.
        long t = release.level.getGameTime() - release.start;
        hold(release);
        // Take the blade out of the hand and stash it
        if (!release.bladeGone && t >= BLADE_GONE_TICK) {
            release.bladeGone = true;
            var held = caster.getMainHandItem();
            // A copy is stored so the stashed stack does not share state with the slot that is
            // emptied next. An empty hand stashes nothing, so clear has nothing to give back.
            if (!held.isEmpty()) SEALED_BLADES.put(caster.getUUID(), held.copy());
            caster.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
        // The released form stands from here on
        if (!release.formStands && t >= FORM_TICK) {
            release.formStands = true;
            NpcResurreccion.set(caster, "pantera", false);
        }
        if (t >= RELEASE_TICKS) {
            RELEASES.remove(caster.getUUID(), release);
            end(release, true);
        }
    }

    private static void hold(Release release) {
        var caster = release.caster;
        // Gravity is only suspended for a caster that started off the ground; end restores it
        // under the same condition.
        if (release.floated) caster.setNoGravity(true);
        if (caster instanceof Mob mob) mob.getNavigation().stop();
        caster.setDeltaMovement(Vec3.ZERO);
        // Clearing fall distance each tick keeps a floated caster from taking fall damage when
        // gravity comes back.
        caster.resetFallDistance();
        caster.hurtMarked = true;
        // Squared distance, so 0.0004 is a drift of 0.02 blocks; smaller drift is tolerated rather
        // than snapping the position every tick.
        if (caster.distanceToSqr(release.anchor) > 0.0004) caster.setPos(release.anchor.x, release.anchor.y, release.anchor.z);
    }

    private static void end(Release release, boolean completed) {
        var caster = release.caster;
        if (release.floated) caster.setNoGravity(false);
        caster.resetFallDistance();
        // Broken before the form was set: cancel the release
        if (!completed && !release.formStands) NpcResurreccion.cancel(caster, "pantera");
        // Interrupted: stop the clip the client is playing
        if (!completed && !caster.isRemoved()) KendoCaster.playClip(caster, "", 0);
        // Release the held facing
        if (!caster.isRemoved() && caster instanceof KendoCaster.Npc npc) npc.holdKendoFacing(caster.getYRot(), 0);
        // Completed without the form set yet: set it now
        if (completed && !release.formStands && caster.isAlive()) NpcResurreccion.set(caster, "pantera", false);
    }

    // --- the caster ignores damage during the release, except damage that bypasses invulnerability ---

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (RELEASES.isEmpty() || event.getEntity() instanceof ServerPlayer) return;
        var release = RELEASES.get(event.getEntity().getUUID());
        // The instance check keeps a different entity that shares the UUID from being shielded by
        // this release.
        if (release == null || release.caster != event.getEntity()) return;
        // Damage tagged to bypass invulnerability still reaches the caster during the release.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        event.setCanceled(true);
    }

    /**
     * Forget the stashed blade of a caster that was removed for good.
     */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide() || SEALED_BLADES.isEmpty()) return;
        // Only removal reasons that destroy the entity drop the stash; unloading keeps it for when
        // the caster returns.
        if (event.getEntity().isRemoved() && event.getEntity().getRemovalReason() != null && event.getEntity().getRemovalReason().shouldDestroy()) {
            SEALED_BLADES.remove(event.getEntity().getUUID());
        }
    }
}
