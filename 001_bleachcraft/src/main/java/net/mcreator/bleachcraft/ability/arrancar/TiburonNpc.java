package net.mcreator.bleachcraft.ability.arrancar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.RandomZanpakutoGrant;
import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jspecify.annotations.Nullable;

/**
 * Server-side Tiburon hookup for NPC casters. NPC ability ids map to Tiburon skill ids:
 *
 *   la_gota     -> tiburon_c
 *   ola_azul    -> tiburon_x
 *   trident     -> tiburon_z
 *   tsunami     -> tiburon_g
 *   cascada     -> tiburon_r
 */
public final class TiburonNpc {
    /**
     * NPC ability ids. The skill method maps each one to its Tiburon skill id; any other id maps
     * to "".
     */
    public static final List<String> IDS = List.of(
            "tiburon_la_gota", "tiburon_ola_azul", "tiburon_trident", "tiburon_tsunami", "tiburon_cascada");

    private static final String RELEASE_CLIP = "tiburon_transform";
    // Release beats: the blade swaps to the Resurreccion weapon first, the stance
    // stands a little later.
    private static final int WEAPON_SWAP_TICK = 7;
    /**
     * Measured in ticks from the start of the release. Both must stay below RELEASE_TICKS, or the
     * swap never happens before the window ends.
     */
    private static final int VISUAL_SWAP_TICK = 10;

    /** One in-flight release window per caster: pinned anchor + tick-stamped swaps. */
    private static final class Release {
        final LivingEntity caster;
        final ServerLevel level;
        final Vec3 anchor;
        final long start;
        final boolean floating;
        boolean swapped;
        boolean standing;

        Release(LivingEntity caster, ServerLevel level) {
            this.caster = caster;
            this.level = level;
            this.anchor = caster.position();
            this.start = level.getGameTime();
            // Captured once, at the start. Only casters that began mid-air are put on NoGravity
            // and later restored.
            this.floating = !caster.onGround();
        }
    }

    private static final Map<UUID, Release> RELEASES = new HashMap<>();
    /** The item each caster held when its release started; restored by {@link #clear}. */
    private static final Map<UUID, ItemStack> SEALED = new HashMap<>();
    // Length of the release window in ticks.
    public static final int RELEASE_TICKS = 90;

    private TiburonNpc() {}

    private static String skill(String id) {
        if (id == null) return "";
        return switch (id) {
            case "tiburon_la_gota" -> "tiburon_c";
            case "tiburon_ola_azul" -> "tiburon_x";
            case "tiburon_trident" -> "tiburon_z";
            case "tiburon_tsunami" -> "tiburon_g";
            case "tiburon_cascada" -> "tiburon_r";
            default -> "";
        };
    }

    /** Cast a Tiburon ability for an NPC. */
    public static boolean use(LivingEntity caster, String id, @Nullable LivingEntity target) {
        String skill = skill(id);
        return !skill.isEmpty() && TiburonMovesServer.useNpc(caster, skill, target);
    }

    public static int cooldownTicks(String id) {
        int t = TiburonMovesServer.cooldownTicks(skill(id));
        // Ids with no positive cooldown, including unknown ids, fall back to 200 ticks.
        return t > 0 ? t : 200;
    }

    public static boolean moveActive(LivingEntity caster) {
        return TiburonMovesServer.npcMoveActive(caster);
    }

    public static void interrupt(LivingEntity caster) {
        TiburonMovesServer.interruptNpc(caster);
    }

    public static void clear(LivingEntity caster) {
        // Players are never handled here.
        if (caster == null || caster instanceof ServerPlayer) return;
        TiburonMovesServer.clearNpc(caster);
        Release release = RELEASES.get(caster.getUUID());
        // If an active release is interrupted, it also cancels the NPC's release state, not just
        // the window.
        if (release != null) end(release, false); // interrupted: cancel the anchor + window
        // This is checked before sealing, so a caster that released earlier but is not mid-window
        // is still sealed back.
        boolean tiburon = release != null || NpcResurreccion.released(caster, "tiburon");
        ItemStack sealed = SEALED.remove(caster.getUUID());
        // Swap the Resurreccion weapon back to the stashed item, or a fresh sealed blade.
        if (!caster.isRemoved() && caster.getMainHandItem().is(BleachItems.TIBURON_RES_WEAPON.get())) {
            // Only a caster still holding the Resurreccion weapon gets the blade swapped, so any
            // other held item is left alone.
            caster.setItemSlot(EquipmentSlot.MAINHAND, sealed != null && !sealed.isEmpty() ? sealed : sealedBlade());
        }
        if (tiburon) NpcResurreccion.seal(caster);
    }

    /**
     * NPC-side transform: stashes the held item, plays the release clip, locks the
     * facing and starts the release window that {@link #tickReleases} drives.
     * Returns {@code false} when the caster can't release right now (null, a player,
     * not in a server level, dead or removed, already releasing, already released,
     * or mid-cast).
     */
    public static boolean startRelease(LivingEntity caster) {
        if (caster == null || caster instanceof ServerPlayer || !(caster.level() instanceof ServerLevel level)
                || !caster.isAlive() || caster.isRemoved()) return false;
        // One release window per caster at a time.
        if (RELEASES.containsKey(caster.getUUID())) return false;
        // Already released: never stack a second one.
        if (!NpcResurreccion.release(caster).isEmpty()) return false;
        if (TiburonMovesServer.npcMoveActive(caster)) return false; // mid-cast: stay sealed this round
        caster.setDeltaMovement(Vec3.ZERO);
        caster.hurtMarked = true;
        // Stash the held item unless it already is the Resurreccion weapon.
        ItemStack held = caster.getMainHandItem();
        if (!held.isEmpty() && !held.is(BleachItems.TIBURON_RES_WEAPON.get()))
            SEALED.put(caster.getUUID(), held.copy());
        RELEASES.put(caster.getUUID(),
                new Release(caster, level));
        NpcResurreccion.begin(caster, "tiburon", RELEASE_TICKS);
        KendoCaster.playClip(caster, RELEASE_CLIP, RELEASE_TICKS);
        KendoCaster.face(caster, caster.getYRot(), RELEASE_TICKS);
        if (BleachSounds.TIBURON_TRANSFORM.isBound())
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                    BleachSounds.TIBURON_TRANSFORM.get(), SoundSource.PLAYERS, 1.2f, 1.0f);
        return true;
    }

    /** True while the caster is mid Resurreccion release (server-side hold window). */
    public static boolean releasing(LivingEntity caster) {
        return caster != null && RELEASES.containsKey(caster.getUUID());
    }

    /** Melee hit hook; nothing to do for Tiburon. */
    public static void onMeleeHit(LivingEntity caster, LivingEntity target) {
    }

    /**
     * Sealed Tiburon arrancar blade with its sealed colors, used when no stashed
     * item is available to hand back.
     */
    public static ItemStack sealedBlade() {
        ItemStack stack = RandomZanpakutoGrant.createArrancarBlade("tiburon");
        // If creating the blade fails, the empty stack is returned as is, without colors.
        if (stack.isEmpty()) return stack;
        String root = "sealed";
        // 0 sets the color link mask to 0 under the "sealed" root before the fixed handle and
        // guard colors are applied.
        CustomZanpakutoData.setColorLinkMask(stack, root, 0);
        CustomZanpakutoData.setHandleColor(stack, root, 0x6A3D9A);
        CustomZanpakutoData.setGuardColor(stack, root, 0xB8BCC4);
        return stack;
    }

    /** Per-server-tick upkeep for active releases: re-anchor, hold still, swap the
        blade and stand the stance at their fixed ticks, and end the window. */
    static void tickReleases() {
        if (RELEASES.isEmpty()) return;
        // The snapshot lets tick call end, which removes from RELEASES while this loop runs.
        List<Release> release = List.copyOf(RELEASES.values());
        for (Release r : release) tick(r);
    }

    private static void tick(Release r) {
        LivingEntity caster = r.caster;
        // A caster that died, was removed, or changed level ends the release as interrupted.
        if (!caster.isAlive() || caster.isRemoved() || caster.level() != r.level) {
            end(r, false);
            return;
        }
        long t = r.level.getGameTime() - r.start;
        // Pin in three dimensions: a caster that started mid-air is held on NoGravity
        // so it keeps its altitude.
        if (r.floating) caster.setNoGravity(true);
        caster.setDeltaMovement(Vec3.ZERO);
        caster.resetFallDistance();
        caster.hurtMarked = true;
        // Unlike the player hold, this uses setPos instead of a teleport. The threshold is the
        // same: 0.02 blocks squared.
        if (caster.distanceToSqr(r.anchor) > 0.0004) caster.setPos(r.anchor);
        if (!r.swapped && t >= WEAPON_SWAP_TICK) {
            r.swapped = true;
            caster.setItemSlot(EquipmentSlot.MAINHAND, TiburonResurreccionServer.createDisplayedWeapon());
        }
        if (!r.standing && t >= VISUAL_SWAP_TICK) {
            r.standing = true;
            NpcResurreccion.set(caster, "tiburon", false);
        }
        // Reaching RELEASE_TICKS ends the window as completed, so the NPC's release state is not
        // cancelled.
        if (t >= RELEASE_TICKS) end(r, true);
    }

    private static void end(Release r, boolean completed) {
        // An interrupted release also cancels the NPC's release state.
        LivingEntity caster = r.caster;
        // The two-argument remove only drops this Release instance.
        RELEASES.remove(caster.getUUID(), r);
        if (!completed) NpcResurreccion.cancel(caster, "tiburon");
        // A removed caster skips the gravity and facing restore.
        if (caster.isRemoved()) return;
        if (r.floating) caster.setNoGravity(false);
        // Passing a duration of 0 releases the facing lock set when the release started.
        KendoCaster.face(caster, caster.getYRot(), 0);
    }

    /**
     * Cancels incoming damage to a caster inside its release window. Returns
     * {@code true} when the hit was cancelled.
     */
    static boolean absorbReleaseHit(LivingIncomingDamageEvent event) {
        if (RELEASES.isEmpty() || event == null) return false;
        Release r = RELEASES.get(event.getEntity().getUUID());
        // The identity check ignores a different entity instance that happens to share the UUID.
        if (r == null || r.caster != event.getEntity()) return false;
        // Damage that bypasses invulnerability still goes through.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        event.setCanceled(true);
        return true;
    }
}
