package net.mcreator.bleachcraft.client.render.entity.yume;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.MeleeCombatClient;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.WeaponGuardClient;
import net.mcreator.bleachcraft.client.menu.DialoguePortrait;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.client.render.sheathe.SheathedWeaponRenderLayer;
import net.mcreator.bleachcraft.client.render.sheathe.SheathedWeaponRenderSnapshot;
import net.mcreator.bleachcraft.client.render.sheathe.SheathedWeaponSnapshotExtractor;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.entity.yume.YumeClips;
import net.mcreator.bleachcraft.entity.yume.YumeEntity;
import net.mcreator.bleachcraft.network.MeleeCombatStatePayload;
import net.mcreator.bleachcraft.network.WeaponGuardStatePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.jspecify.annotations.Nullable;

/**
 * Client mirror of {@link YumeEntity}: keeps one {@link YumePuppet} per Yume entity, updates it on
 * client tick and drops it on {@code EntityLeaveLevelEvent} and {@code LoggingOut}.
 *
 * <p>Action kinds: 1 = animation clip, 2 = melee, 3 = weapon guard.</p>
 */
public final class YumeClient {
    /** Portrait framing, with a small three-quarter tilt away from straight-on. */
    static final float PORTRAIT_YAW = 180.0F + 18.0F;
    /**
     * Head yaw for the portrait, 4 degrees off straight-on, which is less than the body's 18.
     */
    static final float PORTRAIT_HEAD_YAW = 180.0F + 4.0F;
    /** High bits of the portrait preview id; the entity id fills the low bits. */
    private static final long PORTRAIT_PREVIEW_ID = 0x59554d4500000000L;

    /**
     * Keyed by the numeric entity id. This is client-thread state and is cleared on leave, on
     * logout, or when the tick check finds the entry stale.
     */
    private static final Map<Integer, YumePuppet> PUPPETS = new HashMap<>();
    /**
     * Starts at 1 and only ever increments, so each payload gets a fresh token that later clears
     * and starts can be ordered by.
     */
    private static long token = 1L;
    private static boolean registered;

    private YumeClient() {}

    /**
     * Idempotent. Each renderer construction calls it, but the listeners must be added only once.
     */
    static void ensureRegistered() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(YumeClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(YumeClient::onLeaveLevel);
        NeoForge.EVENT_BUS.addListener(YumeClient::onLogout);
    }

    /** The client puppet for a Yume entity, created on first use. */
    static @Nullable YumePuppet puppet(YumeEntity yume) {
        if (!(yume.level() instanceof ClientLevel level) || yume.isRemoved()) return null;
        YumePuppet puppet = PUPPETS.get(yume.getId());
        // Numeric entity ids can be reused. A stale cache entry would make old animation and
        // held-item state drive a different Yume body.
        if (puppet != null && (puppet.level() != level || !puppet.getUUID().equals(yume.getUUID()))) {
            forget(yume.getId(), puppet);
            puppet = null;
        }
        if (puppet == null) {
            puppet = new YumePuppet(level, yume);
            PUPPETS.put(yume.getId(), puppet);
            // Every puppet put into the cache must also be registered here. clearStores undoes
            // both.
            HumanoidNpcPuppets.register(yume.getId(), puppet);
            syncWeaponSlot(puppet, yume);
            // Posing and applying the action before the first frame stops a new puppet from
            // rendering in a default pose.
            pose(puppet, yume);
            applyAction(puppet, yume);
        }
        return puppet;
    }

    /** Copy the entity's body state onto the puppet, so the player renderer draws it. */
    static void pose(YumePuppet puppet, YumeEntity yume) {
        puppet.setPos(yume.getX(), yume.getY(), yume.getZ());
        // Previous-tick values are what interpolation reads for the fractional frame.
        puppet.xo = yume.xo;
        puppet.yo = yume.yo;
        puppet.zo = yume.zo;
        puppet.xOld = yume.xOld;
        puppet.yOld = yume.yOld;
        puppet.zOld = yume.zOld;
        puppet.setYRot(yume.getYRot());
        puppet.yRotO = yume.yRotO;
        puppet.setXRot(yume.getXRot());
        puppet.xRotO = yume.xRotO;
        puppet.yBodyRot = yume.yBodyRot;
        puppet.yBodyRotO = yume.yBodyRotO;
        puppet.yHeadRot = yume.yHeadRot;
        puppet.yHeadRotO = yume.yHeadRotO;
        puppet.setOnGround(yume.onGround());
        puppet.setSprinting(yume.isSprinting());
        puppet.setDeltaMovement(yume.getDeltaMovement());
        // A defeated Yume gets no hurt timers.
        boolean defeated = yume.syncedPhase() == YumeEntity.Phase.DEFEATED;
        puppet.hurtTime = defeated ? 0 : yume.hurtTime;
        puppet.hurtDuration = defeated ? 0 : yume.hurtDuration;
        puppet.deathTime = 0;
        puppet.tickCount = yume.tickCount;
        puppet.setInvisible(yume.isInvisible());
        puppet.holdLike(yume);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        Iterator<Map.Entry<Integer, YumePuppet>> it = PUPPETS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, YumePuppet> entry = it.next();
            YumePuppet puppet = entry.getValue();
            // A puppet is dropped if there is no level, the level has changed, the entity is
            // missing or removed, or the id now belongs to another UUID. This runs even while
            // paused, so stale entries never outlive their entity.
            if (level == null || puppet.level() != level
                    || !(level.getEntity(entry.getKey()) instanceof YumeEntity yume)
                    || yume.isRemoved() || !yume.getUUID().equals(puppet.getUUID())) {
                it.remove();
                // Drop the puppet's animation and held-state entries along with it.
                clearStores(entry.getKey(), puppet);
                continue;
            }
            // While paused the puppet is left frozen, but cleanup above still happens.
            if (mc.isPaused()) continue;
            pose(puppet, yume);
            // This advances the limb-swing animation from the copied movement. It runs after pose,
            // so it reads this tick's position.
            puppet.calculateEntityAnimation(false);
            syncWeaponSlot(puppet, yume);
            applyAction(puppet, yume);
            // Keep held looping clips alive even if an action edge was missed.
            keepHeldClip(puppet, yume, level.getGameTime());
        }
    }

    /** Put the base Zanpakuto into the shared weapon slot state if none is known for this entity. */
    static void syncWeaponSlot(YumePuppet puppet, YumeEntity yume) {
        if (!WeaponSlotClientState.hasState(yume.getId())) {
            // An existing entry is never overwritten, so a weapon state sent by the server wins
            // over this default.
            WeaponSlotClientState.accept(yume.getId(), puppet.zanpakuto, ItemStack.EMPTY, true, 0);
        }
    }

    /**
     * Per-tick check for a looping animation clip: if neither the client animation store nor the
     * rendered action shows that loop (or its hold clip), restart it from the synced anchor, at most
     * every 5 ticks. {@link #applyAction} only starts a clip once, on the {@code actionSequence} edge,
     * so this covers a late join or a missed edge.
     */
    private static void keepHeldClip(YumePuppet puppet, YumeEntity yume, long now) {
        if (yume.actionKind() != 1 || !yume.actionLoop()) {
            // Reset so the next held clip's restore is logged once again.
            puppet.restoredSequence = Integer.MIN_VALUE;
            return;
        }
        String name = yume.actionName();
        String holdName = YumeClips.HOLDS.get(name);
        int entityId = yume.getId();
        // The held loop is the current action; make sure the weapon guard layer is not also claiming this body.
        if (WeaponGuardClient.action(yume.getUUID()) != null) {
            WeaponGuardClient.clear(yume.getUUID());
        }
        VisionaryAnimationClient.Entry stored =
                VisionaryAnimationClient.getActiveState(entityId, now);
        boolean storeLooksRight = stored != null
                && (stored.animationName.equals(name)
                || (holdName != null && stored.animationName.equals(holdName)));
        HumanoidWeaponAnimations.Action shown = storeLooksRight
                ? HumanoidWeaponAnimations.capture(puppet).action() : null;
        boolean renderLooksRight = shown != null
                && (shown.name().equals(name)
                || (holdName != null && shown.name().equals(holdName)));
        if (storeLooksRight && renderLooksRight) {
            return;
        }
        // Throttle: at most one restore every 5 ticks. restoreAt starts at Long.MIN_VALUE, so the
        // first restore is immediate.
        if (now < puppet.restoreAt) return;
        puppet.restoreAt = now + 5L;
        // Log once per action sequence.
        if (puppet.restoredSequence != yume.actionSequence()) {
            puppet.restoredSequence = yume.actionSequence();
            BleachcraftMod.LOGGER.info(
                    "[Yume] held clip {} restored: store={} shown={} (tick {}, {} ticks after it began)",
                    name, stored == null ? "-" : stored.animationName,
                    shown == null ? "-" : shown.name(),
                    now, now - yume.actionStart());
        }
        // Never sample a time before the clip's intro ticks.
        long holdAge = Math.max(Math.max(0L, now - yume.actionStart()),
                YumeClips.INTRO_TICKS.getOrDefault(name, 0));
        VisionaryAnimationClient.handleAnimPacket(entityId,
                YumeClips.catchUp(name, holdAge), yume.actionTicks(), true, yume.actionSpeed());
        puppet.clipActive = true;
    }

    /**
     * Render Yume into a dialogue portrait cell. Resolves the live entity, gets its puppet through
     * the same {@link #puppet} path as the world renderer, and returns {@code false} when Yume is not
     * present in the client level.
     */
    public static boolean drawPortrait(GuiGraphicsExtractor graphics, int entityId, int x0, int y0,
            int x1, int y1, float scale) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // An empty or inverted cell rectangle, or a missing level, is treated as nothing to draw.
        if (graphics == null || level == null || x1 <= x0 || y1 <= y0)
            return false;
        if (!(level.getEntity(entityId) instanceof YumeEntity yume) || yume.isRemoved()) return false;
        ensureRegistered();
        YumePuppet puppet = puppet(yume);
        if (puppet == null) return false;
        // Posed again here because the portrait can be drawn between ticks or when the world
        // renderer has not posed the puppet.
        pose(puppet, yume);
        return DialoguePortrait.draw(graphics, puppet, x0, y0, x1, y1, scale,
                PORTRAIT_YAW, PORTRAIT_HEAD_YAW, PORTRAIT_PREVIEW_ID | (entityId & 0xffffffffL), avatar ->
                SheathedWeaponRenderLayer.setPreviewSnapshot(avatar, SheathedWeaponSnapshotExtractor.capturePreview(
                        puppet, new SheathedWeaponSnapshotExtractor.PreviewOverride(
                                puppet.zanpakuto, ItemStack.EMPTY, yume.bladeLost(),
                                "base", "waist",
                                rgb(YumePuppet.SHEATHE_BASE_RGB),
                                rgb(YumePuppet.SHEATHE_HIGHLIGHT_RGB),
                                rgb(YumePuppet.SHEATHE_WRAP_RGB),
                                "Shinigami", "", List.of(),
                                SheathedWeaponRenderSnapshot.Suppression.NONE))));
    }

    private static int rgb(int[] color) {
        // Each component is masked to 0..255 before packing. This is the inverse of
        // YumePuppet.rgb.
        return ((color[0] & 0xff) << 16) | ((color[1] & 0xff) << 8) | (color[2] & 0xff);
    }

    /** Apply the synced action to the puppet once per action sequence. */
    static void applyAction(YumePuppet puppet, YumeEntity yume) {
        int sequence = yume.actionSequence();
        // Edge-triggered. A sequence number that has not changed applies nothing, even if the
        // action's fields have changed.
        if (sequence == puppet.appliedSequence) return;
        puppet.appliedSequence = sequence;

        ClientLevel level = (ClientLevel) yume.level();
        long now = level.getGameTime();
        int kind = yume.actionKind();
        int entityId = yume.getId();
        UUID uuid = yume.getUUID();
        // Cancel the previous layer explicitly, so an interrupted action leaves no melee/guard state behind.
        if (kind != 2 && puppet.meleeActive) {
            // An empty name with 0 ticks is sent as the cancel for the melee layer. It carries a
            // new token so it replaces the earlier start.
            MeleeCombatClient.accept(new MeleeCombatStatePayload(uuid, "", now, 0, 1.0, token++));
            puppet.meleeActive = false;
        }
        if (kind != 3 && puppet.guardActive) {
            WeaponGuardClient.accept(new WeaponGuardStatePayload(uuid, "", now, 0, token++, false, false));
            puppet.guardActive = false;
        }
        // Stop a clip left over from a previous animation action.
        if (kind != 1 && puppet.clipActive) {
            VisionaryAnimationClient.handleAnimPacket(entityId, "", 0, false, 1.0F);
            puppet.clipActive = false;
        }

        String name = yume.actionName();
        long start = yume.actionStart();
        int ticks = yume.actionTicks();
        switch (kind) {
            case 1 -> {
                long age = Math.max(0L, now - start);
                // A looping clip keeps its full length; a one-shot plays only what is left of it.
                int remaining = yume.actionLoop() ? ticks : (int) Math.max(1L, ticks - age);
                boolean loop = yume.actionLoop();
                VisionaryAnimationClient.handleAnimPacket(
                        entityId, YumeClips.catchUp(name, age), remaining, loop, yume.actionSpeed());
                puppet.clipActive = true;
            }
            case 2 -> {
                MeleeCombatClient.accept(new MeleeCombatStatePayload(
                        uuid, name, start, ticks, yume.actionSpeed(), token++));
                puppet.meleeActive = true;
            }
            case 3 -> {
                WeaponGuardClient.accept(new WeaponGuardStatePayload(
                        uuid, name, start, ticks, token++, yume.actionLoop(), true));
                puppet.guardActive = true;
            }
            // Unknown kinds, including 0, only cancel earlier layers.
            default -> {
            }
        }
    }

    private static void onLeaveLevel(EntityLeaveLevelEvent event) {
        // Server-side leave events carry the same entity class, so they are ignored here.
        if (!event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof YumeEntity yume) {
            YumePuppet puppet = PUPPETS.remove(yume.getId());
            if (puppet != null) clearStores(yume.getId(), puppet);
        }
    }

    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Forget the old world's entity ids and UUIDs; the weapon/animation entries are keyed by them.
        PUPPETS.forEach(YumeClient::clearStores);
        PUPPETS.clear();
    }

    private static void forget(int entityId, YumePuppet puppet) {
        // Removes only if this exact puppet is still mapped, so a newer puppet under the same id
        // is left alone.
        PUPPETS.remove(entityId, puppet);
        clearStores(entityId, puppet);
    }

    private static void clearStores(int entityId, YumePuppet puppet) {
        HumanoidNpcPuppets.unregister(entityId, puppet);
        // Stores keyed by entity id and stores keyed by UUID are both cleared, because the layers
        // use different keys.
        VisionaryAnimationClient.clear(entityId);
        MeleeCombatClient.clear(puppet.getUUID());
        WeaponGuardClient.clear(puppet.getUUID());
        HumanoidWeaponAnimations.clearEntity(entityId);
        WeaponSlotClientState.remove(entityId);
    }

}
