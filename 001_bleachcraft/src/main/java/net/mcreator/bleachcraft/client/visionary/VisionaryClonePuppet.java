package net.mcreator.bleachcraft.client.visionary;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderSnapshot;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.entity.VisionaryCloneEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/// The client copy of a clone body: a player puppet that takes the owner's [AppearanceVariables],
/// race/rank/clan data, worn armour and skin, and is posed from the clone entity each tick.
final class VisionaryClonePuppet extends RemotePlayer {
    /**
     * Keyed by clone entity id; the stored puppet reuses that id, and entries are dropped once the
     * id points at something else.
     */
    private static final Map<Integer, VisionaryClonePuppet> PUPPETS = new HashMap<>();

    /// Minimum ticks between two look refreshes.
    private static final int REFRESH_TICKS = 20;

    /**
     * Entity id of the owner, resolved again on every look refresh because the owner may appear
     * later than the clone.
     */
    private final int ownerId;
    /**
     * Stays null until an owner skin is found; getSkin then keeps asking until one is stored.
     */
    private PlayerSkin skin;

    /**
     * Sentinel for never refreshed, so the first refresh is not held back by the throttle.
     */
    private long refreshedAt = Long.MIN_VALUE;

    /// Set once the owner's look has been copied and held; later refreshes are skipped.
    private boolean lookHeld;

    /**
     * The puppet shares the clone's UUID and id, which lets tickAll and of tell a replaced clone
     * apart from the same one.
     */
    private VisionaryClonePuppet(ClientLevel level, VisionaryCloneEntity clone, String name) {
        super(level, new GameProfile(clone.getUUID(), name));
        setId(clone.getId());
        this.ownerId = clone.ownerEntityId();
    }

    /// The puppet for a live clone, built on first sight and rebuilt when the level or UUID
    /// behind the id changes.
    static @Nullable VisionaryClonePuppet of(VisionaryCloneEntity clone) {
        // Server-side or removed clones get no puppet, so callers must handle null.
        if (!(clone.level() instanceof ClientLevel level) || clone.isRemoved()) {
            return null;
        }
        VisionaryClonePuppet puppet = PUPPETS.get(clone.getId());
        // A reused id in a new level, or with a new UUID, belongs to a different clone, so the old
        // puppet and its caches are dropped.
        if (puppet != null && (puppet.level() != level || !puppet.getUUID().equals(clone.getUUID()))) {
            forget(clone.getId(), puppet);
            puppet = null;
        }
        if (puppet == null) {
            AbstractClientPlayer owner = ownerLook(level, clone.ownerEntityId());
            // The owner's profile name is used when it resolves; otherwise a fixed name stands in
            // and is never updated.
            String name = owner != null ? owner.getGameProfile().name() : "Visionary";
            puppet = new VisionaryClonePuppet(level, clone, name);
            PUPPETS.put(clone.getId(), puppet);
            HumanoidNpcPuppets.register(clone.getId(), puppet);
        }
        // Runs on every call, but refreshLook returns early once the look has been held.
        puppet.refreshLook(level);
        return puppet;
    }

    /// Mirror per-frame pose state so the body animates like a real player despite never ticking.
    void pose(VisionaryCloneEntity clone) {
        // Both current and previous positions and rotations are copied so the player renderer
        // interpolates between the clone's frames.
        setPos(clone.getX(), clone.getY(), clone.getZ());
        xo = clone.xo;
        yo = clone.yo;
        zo = clone.zo;
        xOld = clone.xOld;
        yOld = clone.yOld;
        zOld = clone.zOld;
        setYRot(clone.getYRot());
        yRotO = clone.yRotO;
        setXRot(clone.getXRot());
        xRotO = clone.xRotO;
        yBodyRot = clone.yBodyRot;
        yBodyRotO = clone.yBodyRotO;
        yHeadRot = clone.yHeadRot;
        yHeadRotO = clone.yHeadRotO;
        setOnGround(clone.onGround());
        setSprinting(clone.isSprinting());
        setDeltaMovement(clone.getDeltaMovement());
        hurtTime = clone.hurtTime;
        hurtDuration = clone.hurtDuration;
        // Held at zero so the puppet never plays the death tilt, whatever the clone's state.
        deathTime = 0;
        // The walk cycle and idle motion are timed by tickCount, so it follows the clone rather
        // than the puppet, which never ticks.
        tickCount = clone.tickCount;
    }

    private void refreshLook(ClientLevel level) {
        if (lookHeld) {
            return; // already copied and held
        }
        long now = level.getGameTime();
        // Within 20 game ticks of the last refresh nothing is done; for example, a refresh at 100
        // allows the next one at 120.
        if (now - refreshedAt < REFRESH_TICKS && refreshedAt != Long.MIN_VALUE) {
            return;
        }
        AbstractClientPlayer owner = ownerLook(level, ownerId);
        // refreshedAt is left unchanged here, so a missing owner is retried on the very next call.
        if (owner == null) {
            return; // try again once the owner can be resolved
        }
        refreshedAt = now;
        // Appearance, race data and armour are all copied before the snapshot below, which
        // captures this puppet as it then stands.
        AppearanceVariables.get(this).copyFrom(AppearanceVariables.get(owner));
        BleachcraftModVariables.PlayerVariables mine = BleachcraftModVariables.get(this);
        BleachcraftModVariables.PlayerVariables theirs = BleachcraftModVariables.get(owner);
        // Either side may lack variables; race, rank, clan and gear stages are then left as they
        // were.
        if (mine != null && theirs != null) {
            mine.Race = theirs.Race;
            mine.Rank = theirs.Rank;
            mine.Clan = theirs.Clan;
            mine.GearDamageStages = theirs.GearDamageStages;
        }

        // Mirror the owner's worn armour, copying only slots that differ.
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack worn = owner.getItemBySlot(slot);
            if (!ItemStack.matches(getItemBySlot(slot), worn)) {
                // A copy, so later changes to the owner's stack do not reach the puppet.
                setItemSlot(slot, worn.copy());
            }
        }

        skin = owner.getSkin();
        HumanoidNpcPuppets.holdLook(getId(), this, HumanoidPlayerRenderSnapshot.capture(this));
        // After this the look is frozen; later owner changes do not show on this puppet.
        lookHeld = true;
    }

    @Override
    public PlayerSkin getSkin() {
        // Fetch the owner's skin only while none is stored; fall back to the default skin.
        AbstractClientPlayer owner = skin == null && level() instanceof ClientLevel client
                ? ownerLook(client, ownerId) : null;
        if (owner != null) {
            skin = owner.getSkin();
        }
        return skin != null ? skin : DefaultPlayerSkin.getDefaultSkin();
    }

    /// The owner as the `AbstractClientPlayer` currently shown for it, resolved through
    /// HumanoidNpcPuppets; never another clone puppet.
    private static @Nullable AbstractClientPlayer ownerLook(ClientLevel level, int ownerId) {
        Entity shown = HumanoidNpcPuppets.resolve(level.getEntity(ownerId), ownerId);
        // A puppet is never returned as an owner, so one clone cannot take its look from another
        // clone's puppet.
        return shown instanceof AbstractClientPlayer player && !(shown instanceof VisionaryClonePuppet)
                ? player : null;
    }

    @Override
    public boolean isSpectator() {
        return false;
    }

    @Override
    public boolean isCreative() {
        return false;
    }

    @Override
    public boolean shouldShowName() {
        return false;
    }

    /// Poses live puppets and drops those whose clone is gone, replaced or in another level.
    static void tickAll() {
        if (PUPPETS.isEmpty()) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        Iterator<Map.Entry<Integer, VisionaryClonePuppet>> it = PUPPETS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, VisionaryClonePuppet> e = it.next();
            VisionaryClonePuppet puppet = e.getValue();
            if (level == null || puppet.level() != level
                    || !(level.getEntity(e.getKey()) instanceof VisionaryCloneEntity clone)
                    || clone.isRemoved() || !clone.getUUID().equals(puppet.getUUID())) {
                // Removed through the iterator before clearStores, which keeps the loop off the
                // map while it is being changed.
                it.remove();
                clearStores(e.getKey(), puppet);
                continue;
            }

            // Hold the pose while the game is paused.
            if (Minecraft.getInstance().isPaused()) {
                continue;
            }
            puppet.pose(clone);
            puppet.calculateEntityAnimation(false);
        }
    }

    /// Drops every puppet together with its per-id state.
    static void clearAll() {
        // clearStores is run for each entry first, then the map is emptied.
        PUPPETS.forEach(VisionaryClonePuppet::clearStores);
        PUPPETS.clear();
    }

    /// Drops a puppet that no longer matches its clone.
    private static void forget(int id, VisionaryClonePuppet puppet) {
        // The two-argument remove only drops the entry while it still maps to this puppet.
        PUPPETS.remove(id, puppet);
        clearStores(id, puppet);
    }

    /// Clears every per-id cache so a reused id starts clean.
    private static void clearStores(int id, VisionaryClonePuppet puppet) {
        HumanoidNpcPuppets.unregister(id, puppet);
        // Resets the alpha to full so a later figure on the same id does not start faded.
        HumanoidNpcPuppets.setFigureAlpha(id, 1F);
        VisionaryAnimationClient.clear(id);
        HumanoidWeaponAnimations.clearEntity(id);
    }
}
