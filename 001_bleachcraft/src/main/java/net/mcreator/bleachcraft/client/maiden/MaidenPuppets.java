package net.mcreator.bleachcraft.client.maiden;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.menu.DialoguePortrait;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.story.maiden.MaidenClips;
import net.mcreator.bleachcraft.story.maiden.MaidenEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.jspecify.annotations.Nullable;

/** Keeps the maidens' client-side bodies in step with their entities. */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class MaidenPuppets {

    /** Her yaw in the portrait. */
    static final float PORTRAIT_YAW = 200f;

    /** The portrait key base for maidens; her entity id fills the low bits. */
    private static final long PORTRAIT_PREVIEW_ID = 0x4D41_4944_4E00_0000L;

    /**
     * Keyed by entity id; each puppet also lives in other stores under that id, which must be
     * cleared with it.
     */
    private static final Map<Integer, MaidenPuppet> PUPPETS = new HashMap<>();

    private MaidenPuppets() {
    }

    /** The body for an entity, built on first sight from her own look. */
    static @Nullable MaidenPuppet puppet(MaidenEntity maiden) {
        // Bodies exist only on the client and never for a removed entity.
        if (!(maiden.level() instanceof ClientLevel level) || maiden.isRemoved()) return null;
        MaidenPuppet puppet = PUPPETS.get(maiden.getId());
        // A body from another level, entity or maiden is dropped and rebuilt.
        if (puppet != null && (puppet.level() != level
                || !puppet.getUUID().equals(maiden.getUUID()) || puppet.maiden != maiden.maiden())) {
            forget(maiden.getId(), puppet);
            puppet = null;
        }
        if (puppet == null) {
            puppet = new MaidenPuppet(level, maiden);
            PUPPETS.put(maiden.getId(), puppet);
            // Registered under her id in the shared humanoid store, so the humanoid renderer finds her.
            HumanoidNpcPuppets.register(maiden.getId(), puppet);
            syncWeaponSlot(puppet, maiden);
            pose(puppet, maiden);
            // She can already be mid-clip when she arrives.
            applyClip(puppet, maiden);
        }
        return puppet;
    }

    /** Copies her position, rotation and state onto the body. */
    static void pose(MaidenPuppet puppet, MaidenEntity maiden) {
        puppet.setPos(maiden.getX(), maiden.getY(), maiden.getZ());
        puppet.xo = maiden.xo;
        puppet.yo = maiden.yo;
        puppet.zo = maiden.zo;
        puppet.xOld = maiden.xOld;
        puppet.yOld = maiden.yOld;
        puppet.zOld = maiden.zOld;
        // The full set: body yaw and head yaw are copied too, not left to follow.
        puppet.setYRot(maiden.getYRot());
        puppet.yRotO = maiden.yRotO;
        puppet.setXRot(maiden.getXRot());
        puppet.xRotO = maiden.xRotO;
        puppet.yBodyRot = maiden.yBodyRot;
        puppet.yBodyRotO = maiden.yBodyRotO;
        puppet.yHeadRot = maiden.yHeadRot;
        puppet.yHeadRotO = maiden.yHeadRotO;
        puppet.setOnGround(true);
        puppet.setDeltaMovement(maiden.getDeltaMovement());
        // No combat, no corpse: the body never flinches.
        puppet.hurtTime = 0;
        puppet.hurtDuration = 0;
        puppet.deathTime = 0;
        // A shared tickCount keeps looping animations in step with her.
        puppet.tickCount = maiden.tickCount;
        puppet.setInvisible(maiden.isInvisible());
    }

    // ── tick ──────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // An explicit iterator so stale entries can be removed mid-loop.
        Iterator<Map.Entry<Integer, MaidenPuppet>> entries = PUPPETS.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Integer, MaidenPuppet> entry = entries.next();
            MaidenPuppet puppet = entry.getValue();
            // A body whose entity is gone, replaced or in another level loses every store bound to its id.
            if (level == null || puppet.level() != level
                    || !(level.getEntity(entry.getKey()) instanceof MaidenEntity maiden)
                    || maiden.isRemoved() || !maiden.getUUID().equals(puppet.getUUID())) {
                // Removed before clearing stores, so no later pass sees a half-cleared entry.
                entries.remove();
                clearStores(entry.getKey(), puppet);
                continue;
            }
            // Nothing moves while the game is paused.
            if (minecraft.isPaused()) continue;
            pose(puppet, maiden);
            // The body's limb animation, which nothing else ticks.
            puppet.calculateEntityAnimation(false);
            syncWeaponSlot(puppet, maiden);
            applyClip(puppet, maiden);
            // Runs after applyClip so a fresh cue is stored before the hold check looks at it.
            keepHeldClip(puppet, maiden, level.getGameTime());
        }
    }

    /** Fills the weapon slot store with her sheathed weapon if it has nothing for her yet. */
    static void syncWeaponSlot(MaidenPuppet puppet, MaidenEntity maiden) {
        // An existing state is never overwritten, so the weapon store keeps whatever it was sent
        // for her.
        if (!WeaponSlotClientState.hasState(maiden.getId())) {
            WeaponSlotClientState.accept(maiden.getId(), puppet.sheathed(), ItemStack.EMPTY, false, 0);
        }
    }

    /** Reapplies her clip when her sequence moves. */
    static void applyClip(MaidenPuppet puppet, MaidenEntity maiden) {
        int sequence = maiden.clipSequence();
        // Equal sequences mean a repeat of the clip already applied; MIN_VALUE makes the first
        // call always apply.
        if (sequence == puppet.appliedSequence) return;
        puppet.appliedSequence = sequence;
        store(puppet, maiden, maiden.level().getGameTime());
    }

    private static void store(MaidenPuppet puppet, MaidenEntity maiden, long now) {
        String clip = maiden.clip();
        if (clip.isEmpty()) {
            // An empty clip clears whatever was playing.
            VisionaryAnimationClient.handleAnimPacket(maiden.getId(), "", 0, false, 1.0f);
            return;
        }
        // Catch up to where the clip would be by now, then play it; held and looping clips run long.
        String shown = MaidenClips.catchUp(clip, Math.max(0L, now - maiden.clipStart()));
        boolean held = MaidenClips.loops(shown) || MaidenClips.HOLDS.containsKey(shown);
        VisionaryAnimationClient.handleAnimPacket(maiden.getId(), shown,
                held ? 72_000 : MaidenClips.TICKS.getOrDefault(shown, 20), MaidenClips.loops(shown), 1.0f);
    }

    /** Reapplies a looping hold when the body is no longer showing it. */
    private static void keepHeldClip(MaidenPuppet puppet, MaidenEntity maiden, long now) {
        String clip = maiden.clip();
        String hold = MaidenClips.HOLDS.getOrDefault(clip, clip);
        // A clip not in HOLDS is its own hold; only looping holds are kept alive.
        if (!MaidenClips.loops(hold) || now < puppet.restoreAt) return;
        HumanoidWeaponAnimations.Action shown = HumanoidWeaponAnimations.capture(puppet).action();
        boolean current = shown != null && (shown.name().equals(clip) || shown.name().equals(hold));
        if (current) return;
        // Retries at most every 5 ticks, so a clip that does not stick is not re-sent every tick.
        puppet.restoreAt = now + 5;
        store(puppet, maiden, now);
    }

    // ── the portrait ──────────────────────────────────────────────────────────

    /** Paints a maiden's own body into a menu box. */
    public static boolean drawPortrait(GuiGraphicsExtractor graphics, int entityId,
            int x0, int y0, int x1, int y1) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // An empty or inverted box draws nothing.
        if (graphics == null || level == null || x1 <= x0 || y1 <= y0) return false;
        // Drawn only for a maiden still in the level.
        if (!(level.getEntity(entityId) instanceof MaidenEntity maiden) || maiden.isRemoved()) return false;
        MaidenPuppet puppet = puppet(maiden);
        if (puppet == null) return false;
        pose(puppet, maiden);
        return DialoguePortrait.draw(graphics, puppet, x0, y0, x1, y1,
                0f, PORTRAIT_YAW, 200f, PORTRAIT_PREVIEW_ID | (entityId & 0xFFFFFFFFL), null);
    }

    // ── lifecycle ─────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide() && event.getEntity() instanceof MaidenEntity maiden) {
            // Removing by id alone here, since the entity itself is leaving.
            MaidenPuppet puppet = PUPPETS.remove(maiden.getId());
            if (puppet != null) clearStores(maiden.getId(), puppet);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Each store is cleared before the table empties, so no id outlives the session.
        PUPPETS.forEach(MaidenPuppets::clearStores);
        PUPPETS.clear();
    }

    /** Drops a puppet from the table only if this same instance is still current, and clears its stores. */
    private static void forget(int id, MaidenPuppet puppet) {
        // Two-argument remove leaves a different puppet already under this id in place.
        PUPPETS.remove(id, puppet);
        clearStores(id, puppet);
    }

    private static void clearStores(int id, MaidenPuppet puppet) {
        HumanoidNpcPuppets.unregister(id, puppet);
        VisionaryAnimationClient.clear(id);
        // Her animations are keyed by her id in the shared stores — drop them as a unit.
        HumanoidWeaponAnimations.clearEntity(id);
        WeaponSlotClientState.remove(id);
    }

}
