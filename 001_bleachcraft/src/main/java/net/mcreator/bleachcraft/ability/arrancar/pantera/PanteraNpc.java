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
 * The NPC side of the Pantera moves. Concrete moves in {@link #IDS} are cast
 * through {@link PanteraMovesServer} once the arrancar is released.
 *
 * <p>The Resurrección transformation: {@link #startRelease} pins the arrancar
 * for {@link #RELEASE_TICKS} ticks, makes it invulnerable to ordinary damage,
 * tucks away its held blade at {@link #BLADE_GONE_TICK} and lets the released
 * form stand at {@link #FORM_TICK}.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class PanteraNpc {

    /**
     * These must stay in step with the ids handled by move().
     */
    public static final List<String> IDS = List.of(
            "pantera_pierce", "pantera_garra", "pantera_strike", "pantera_roar", "pantera_desgarron");

    /** The held blade is removed from the hand. */
    static final int BLADE_GONE_TICK = 22;
    /** The released form stands. */
    static final int FORM_TICK = 56;
    /** Length of the release window. */
    public static final int RELEASE_TICKS = 116;

    /**
     * One running transformation, keyed by the caster's UUID in RELEASES.
     */
    private static final class Release {
        final LivingEntity caster;
        final ServerLevel level;
        final long start;
        final Vec3 anchor;
        final float yaw;
        /** Airborne mobs are marked NoGravity for the window; ground mobs only pinned. */
        final boolean floated;
        boolean bladeGone;
        boolean formStands;

        Release(LivingEntity caster, ServerLevel level) {
            this.caster = caster;
            this.level = level;
            this.start = level.getGameTime();
            this.anchor = caster.position();
            this.yaw = caster.getYRot();
            // Taken once at the start, so a mob that lands during the window stays NoGravity until
            // end.
            this.floated = !caster.onGround();
        }
    }

    /**
     * Plain HashMaps, touched only from server-thread events and calls.
     */
    private static final Map<UUID, Release> RELEASES = new HashMap<>();
    /** The held blade removed during the release — given back on clear. */
    private static final Map<UUID, ItemStack> SEALED_BLADES = new HashMap<>();

    private PanteraNpc() {}

    /** Skill id → concrete move, null for unknown ids. */
    static PanteraMotion.@Nullable Move move(@Nullable String id) {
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

    /** Cast a concrete Pantera move. */
    public static boolean use(LivingEntity caster, String id, @Nullable LivingEntity target) {
        PanteraMotion.Move move = move(id);
        if (move == null) return false;
        // Players are never driven here; only server-side living NPCs cast.
        if (caster == null || caster instanceof ServerPlayer
                || !(caster.level() instanceof ServerLevel) || !caster.isAlive()) return false;
        // No moves during the transformation window, even though the form stands before it ends.
        if (releasing(caster)) return false;
        // Resurrección gates the whole kit
        if (!NpcResurreccion.released(caster, "pantera")) return false;
        // a Kendo caster must have its Kendo move live
        if (caster instanceof KendoCaster.Npc npc && !npc.kendoMoveLive()) return false;
        return PanteraMovesServer.useNpc(caster, move, target);
    }

    /** Per-move NPC cooldown in ticks. */
    public static int cooldownTicks(String id) {
        PanteraMotion.Move move = move(id);
        // Unknown ids get 200 ticks. DESGARRON and any later move fall to 1000.
        if (move == null) return 200;
        return switch (move) {
            case PIERCE -> 360;
            case GARRA -> 240;
            case STRIKE -> 360;
            case ROAR -> 600;
            default -> 1000;
        };
    }

    /** True while a Pantera move owns this arrancar. */
    public static boolean moveActive(LivingEntity caster) {
        return PanteraMovesServer.npcMoveActive(caster);
    }

    /** Drop the arrancar out of whatever Pantera move it owns. */
    public static void interrupt(LivingEntity caster) {
        PanteraMovesServer.interruptNpc(caster);
    }

    /** Ends any release and move, seals the arrancar and gives back a tucked blade. */
    public static void clear(@Nullable LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer) return;
        // Removed before end runs, so the tick loop cannot end this release a second time.
        Release release = RELEASES.remove(caster.getUUID());
        if (release != null) end(release, false);
        PanteraMovesServer.clearNpc(caster);
        // Seals even when no window was running, as long as the form had been released.
        if (release != null || NpcResurreccion.released(caster, "pantera")) {
            NpcResurreccion.seal(caster);
        }
        ItemStack blade = SEALED_BLADES.remove(caster.getUUID());
        // A blade is given back only into an empty main hand of a living, present caster;
        // otherwise it is dropped from the map and lost.
        if (blade != null && caster.isAlive() && !caster.isRemoved() && caster.getMainHandItem().isEmpty()) {
            caster.setItemSlot(EquipmentSlot.MAINHAND, blade);
        }
    }

    /**
     * Start the Resurrección transformation on the arrancar. Refused while a
     * release or a move is already running or the arrancar is already released.
     */
    public static boolean startRelease(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer || !(caster.level() instanceof ServerLevel level)
                || !caster.isAlive()) return false;
        // Refused while a release runs, after release, or while a move owns the caster, so begin
        // is never stacked.
        if (RELEASES.containsKey(caster.getUUID())
                || NpcResurreccion.released(caster, "pantera")
                || PanteraMovesServer.npcMoveActive(caster)) return false;
        // zero the momentum before the hold begins
        caster.setDeltaMovement(Vec3.ZERO);
        // Sends the zeroed velocity to clients.
        caster.hurtMarked = true;
        if (caster instanceof Mob mob) mob.getNavigation().stop();
        Release release = new Release(caster, level);
        RELEASES.put(caster.getUUID(), release);
        NpcResurreccion.begin(caster, "pantera", RELEASE_TICKS);
        PanteraMovesServer.startNpcRelease(caster);
        if (BleachSounds.PANTERA_TRANSFORM.isBound()) {
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    BleachSounds.PANTERA_TRANSFORM.get(), SoundSource.HOSTILE, 1.2f, 1.0f);
        }
        // keep the starting facing for the whole window
        if (caster instanceof KendoCaster.Npc npc) {
            npc.holdKendoFacing(release.yaw, RELEASE_TICKS);
        }
        // Pins the caster on the same tick as the start, not waiting for the first server tick.
        hold(release);
        return true;
    }

    /** True while this arrancar's transformation window runs. */
    public static boolean releasing(@Nullable LivingEntity caster) {
        return caster != null && RELEASES.containsKey(caster.getUUID());
    }

    /** A melee hit of the released form adds one Bleeding stack to the target. */
    public static void onMeleeHit(LivingEntity caster, LivingEntity target) {
        if (caster == null || target == null || caster instanceof ServerPlayer
                || caster.level().isClientSide()) return;
        if (!NpcResurreccion.released(caster, "pantera")) return;
        if (!KendoCaster.mayHit(caster, target)) return;
        BleedingPreyHelper.addNpcStack(target, caster, 0);
    }

    /** Advances every running release window. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (RELEASES.isEmpty()) return;
        // Iterates a copy because tick removes finished releases from RELEASES.
        for (Release release : List.copyOf(RELEASES.values())) tick(release);
    }

    private static void tick(Release release) {
        LivingEntity caster = release.caster;
        // Also ends the window if the caster changed dimension, since anchor and start belong to
        // the old level.
        if (!caster.isAlive() || caster.isRemoved() || caster.level() != release.level) {
            // The two-argument remove drops only this exact release, not a newer one stored under
            // the same UUID.
            RELEASES.remove(caster.getUUID(), release);
            end(release, false);
            return;
        }
        // Ticks since the start, counted in game time of the level the release began in.
        long t = release.level.getGameTime() - release.start;
        hold(release);
        if (!release.bladeGone && t >= BLADE_GONE_TICK) {
            release.bladeGone = true;
            ItemStack held = caster.getMainHandItem();
            // A copy is stored because the slot is emptied right after. An empty hand records
            // nothing.
            if (!held.isEmpty()) SEALED_BLADES.put(caster.getUUID(), held.copy());
            caster.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
        if (!release.formStands && t >= FORM_TICK) {
            release.formStands = true;
            NpcResurreccion.set(caster, "pantera", false);
        }
        // At 116 ticks the window closes as completed.
        if (t >= RELEASE_TICKS) {
            RELEASES.remove(caster.getUUID(), release);
            end(release, true);
        }
    }

    /** Pin the caster at its anchor for the window. */
    private static void hold(Release release) {
        LivingEntity caster = release.caster;
        if (release.floated) caster.setNoGravity(true);
        if (caster instanceof Mob mob) mob.getNavigation().stop();
        caster.setDeltaMovement(Vec3.ZERO);
        caster.resetFallDistance(); // landing after the window must not read as a fall
        caster.hurtMarked = true;
        // Snaps back only past 0.02 blocks (0.02² = 4.0E-4), so tiny drift is not repositioned
        // every tick.
        if (caster.distanceToSqr(release.anchor) > 4.0E-4) {
            caster.setPos(release.anchor.x, release.anchor.y, release.anchor.z);
        }
    }

    private static void end(Release release, boolean completed) {
        LivingEntity caster = release.caster;
        if (release.floated) caster.setNoGravity(false);
        caster.resetFallDistance();
        // Once the form stands, an early end keeps the released state instead of cancelling it.
        if (!completed && !release.formStands) {
            // cut short before the form stood: cancel the release
            NpcResurreccion.cancel(caster, "pantera");
        }
        if (!completed && !caster.isRemoved()) {
            // An empty clip id with length 0 is passed for an interrupted window.
            KendoCaster.playClip(caster, "", 0);
        }
        // release the held facing
        if (!caster.isRemoved() && caster instanceof KendoCaster.Npc npc) {
            // A hold of 0 ticks at the current yaw ends the facing lock taken at start.
            npc.holdKendoFacing(caster.getYRot(), 0);
        }
        // a completed window always ends with the form standing
        if (completed && !release.formStands && caster.isAlive()) {
            NpcResurreccion.set(caster, "pantera", false);
        }
    }

    /**
     * The transformation's invulnerability: damage to a releasing arrancar is
     * cancelled unless the source bypasses invulnerability.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (RELEASES.isEmpty() || event.getEntity() instanceof ServerPlayer) return;
        Release release = RELEASES.get(event.getEntity().getUUID());
        // Checks identity as well, so a different entity with the same UUID is not shielded.
        if (release == null || release.caster != event.getEntity()) return;
        // Damage tagged as bypassing invulnerability, for example /kill, still applies.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        event.setCanceled(true);
    }

    /** Forgets the tucked blade of an arrancar that is removed for good. */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide() || SEALED_BLADES.isEmpty()) return;
        // Only destroying removals drop the blade; unloads and dimension changes keep it for a
        // later clear.
        if (!event.getEntity().isRemoved() || event.getEntity().getRemovalReason() == null
                || !event.getEntity().getRemovalReason().shouldDestroy()) return;
        SEALED_BLADES.remove(event.getEntity().getUUID());
    }
}
