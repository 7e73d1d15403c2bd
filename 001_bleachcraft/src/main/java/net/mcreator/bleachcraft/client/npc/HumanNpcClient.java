package net.mcreator.bleachcraft.client.npc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.client.MeleeCombatClient;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.WeaponGuardClient;
import net.mcreator.bleachcraft.client.arrancar.ResurreccionReleaseClient;
import net.mcreator.bleachcraft.client.menu.DialoguePortrait;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.MeleeCombatStatePayload;
import net.mcreator.bleachcraft.network.WeaponGuardStatePayload;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.jspecify.annotations.Nullable;

/// Client half of the human NPC: the puppet lifecycle, the per-tick pose carry, and portrait drawing.
///
/// A [HumanNpcPuppet] is created when the client observes an [HumanNpcEntity] in the world and is
/// registered with the shared puppet registry by entity id, so the shared client effects can drive it.
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class HumanNpcClient {
    /// Yaw used for the dialogue portrait.
    static final float PORTRAIT_YAW = 200f;

    /// Fixed preview id carrying the same high-word tag as the portrait state keys.
    private static final long PORTRAIT_PREVIEW_ID = 0x48554d4e_00000000L;

    /// One puppet per observed NPC entity id.
    private static final Map<Integer, HumanNpcPuppet> PUPPETS = new HashMap<>();

    /**
     * Reiatsu colour used while the puppet's weapon is Bankai Zangetsu, in place of the look's
     * authored colour.
     */
    private static final int TENSA_ZANGETSU_REIATSU = 0x00D0202A;

    /// Counter for the tokens of the locally built effect payloads.
    private static long token = 1L;

    private HumanNpcClient() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(HumanNpcRegistry.STORY_HUMAN.get(), HumanNpcRenderer::new);
    }

    /// The puppet for `npc`, creating it lazily. `null` outside a client level, for a removed
    /// entity, or for an entity without an npc id.
    ///
    /// Runs on the client thread (extract + portrait), so the HashMap needs no synchronisation.
    static @Nullable HumanNpcPuppet puppet(HumanNpcEntity npc) {
        // A puppet needs a client level to be constructed in, and an empty npc id gives no
        // identity to check a reused entity id against.
        if (!(npc.level() instanceof ClientLevel level) || npc.isRemoved() || npc.npcId().isEmpty()) {
            return null;
        }
        HumanNpcPuppet puppet = PUPPETS.get(npc.getId());
        // An entity id alone is not a stable puppet identity: on any mismatch the old puppet and
        // every client store bound to it are retired before a replacement is constructed.
        if (puppet != null
                && (puppet.level() != level
                || !puppet.getUUID().equals(npc.getUUID())
                || !puppet.npcId.equals(npc.npcId())
                || puppet.seed != npc.seed())) {
            // Retires only this exact instance, so the map slot is free for the replacement built
            // just below.
            forget(npc.getId(), puppet);
            puppet = null;
        }
        if (puppet == null) {
            puppet = new HumanNpcPuppet(level, npc);
            PUPPETS.put(npc.getId(), puppet);
            // Resets the entity's reiatsu to the authored colour; syncWeapon below overrides it
            // again if the weapon calls for it.
            NpcLookApplier.applyReiatsu(npc, npc.definition().look());
            // Registered before the replay below, so shared effects driven by entity id already
            // find this puppet.
            HumanoidNpcPuppets.register(npc.getId(), puppet);
            // Full state replay for a first-seen puppet: equipped weapon, pose, and the action the
            // entity is already running.
            syncWeapon(puppet, npc);
            pose(puppet, npc);
            // appliedSequence starts at Integer.MIN_VALUE, so this call always fans out the
            // entity's current action once.
            applyAction(puppet, npc);
        }
        return puppet;
    }

    public static boolean isLostSoulPuppet(@Nullable AbstractClientPlayer player) {
        return player instanceof HumanNpcPuppet puppet && puppet.lostSoul;
    }

    /// Copies the entity's render pose into a puppet without ticking vanilla animation, including
    /// both body and head rotation snapshots.
    static void pose(HumanNpcPuppet puppet, HumanNpcEntity npc) {
        puppet.setPos(npc.getX(), npc.getY(), npc.getZ());
        puppet.xo = npc.xo;
        puppet.yo = npc.yo;
        puppet.zo = npc.zo;
        puppet.xOld = npc.xOld;
        puppet.yOld = npc.yOld;
        puppet.zOld = npc.zOld;
        puppet.setYRot(npc.getYRot());
        puppet.yRotO = npc.yRotO;
        puppet.setXRot(npc.getXRot());
        puppet.xRotO = npc.xRotO;
        puppet.yBodyRot = npc.yBodyRot;
        puppet.yBodyRotO = npc.yBodyRotO;
        puppet.yHeadRot = npc.yHeadRot;
        puppet.yHeadRotO = npc.yHeadRotO;
        puppet.setOnGround(npc.onGround());
        puppet.setSprinting(npc.isSprinting());
        puppet.setDeltaMovement(npc.getDeltaMovement());
        puppet.hurtTime = npc.hurtTime;
        puppet.hurtDuration = npc.hurtDuration;
        puppet.deathTime = npc.deathTime;
        puppet.tickCount = npc.tickCount;
        // An invisible entity hides its puppet too.
        puppet.setInvisible(npc.isInvisible());
    }

    /// Carries the real pose onto each puppet, then runs the vanilla avatar animation step.
    ///
    /// Pausing skips the whole update. Puppets whose entity left the level, changed identity, or
    /// whose client world was replaced are dropped together with their client stores.
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // Removal goes through the iterator because clearStores must not touch PUPPETS while it is
        // being walked.
        Iterator<Map.Entry<Integer, HumanNpcPuppet>> iterator = PUPPETS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, HumanNpcPuppet> entry = iterator.next();
            HumanNpcPuppet puppet = entry.getValue();
            // A null level means no world is loaded, so every puppet is dropped; a different level
            // means the world was replaced.
            if (level == null
                    || puppet.level() != level
                    || !(level.getEntity(entry.getKey()) instanceof HumanNpcEntity npc)
                    || npc.isRemoved()
                    || !npc.getUUID().equals(puppet.getUUID())) {
                iterator.remove();
                clearStores(entry.getKey(), puppet);
                continue;
            }
            // The stale-puppet sweep above still runs while paused; only posing and effect updates
            // wait.
            if (minecraft.isPaused()) {
                continue;
            }
            pose(puppet, npc);
            // Pose is copied first so the vanilla limb-swing step reads this tick's movement.
            puppet.calculateEntityAnimation(false);
            // Weapon and draw state are mirrored before the action, so a melee or guard effect
            // starts with the current weapon.
            syncWeapon(puppet, npc);
            applyAction(puppet, npc);
        }
    }

    /// Mirrors the entity's resurrección, schrift form and equipment onto the puppet and writes the
    /// weapon slot state behind its entity id.
    ///
    /// Runs before [#applyAction] in the same tick. The slot write is skipped when neither the
    /// weapon nor the draw state changed and a slot state already exists. A Pantera release shows
    /// the puppet unarmed unless the entity actually holds an item.
    static void syncWeapon(HumanNpcPuppet puppet, HumanNpcEntity npc) {
        String release = npc.resurreccion();
        // Also true on the first sync, since resurreccionShown starts null and never equals a
        // non-null release.
        boolean released = !release.equals(puppet.resurreccionShown);
        if (released) {
            puppet.resurreccionShown = release;
            NpcLookApplier.applyResurreccion(puppet, release);
        }
        // The schrift form is applied before the unchanged-weapon early return below.
        String form = npc.schriftForm();
        if (!form.equals(puppet.schriftShown == null ? "" : puppet.schriftShown)) {
            NpcLookApplier.applySchriftForm(puppet, form);
        }
        // Stored even when unchanged, so a null field becomes "" after the first sync.
        puppet.schriftShown = form;
        ItemStack held = npc.getMainHandItem();
        // A Pantera release, finished or still playing, shows no fallback weapon; an item in the
        // hand still shows.
        boolean clawed = release.startsWith("pantera")
                || pantherReleasing(npc);
        ItemStack wanted = held.isEmpty()
                ? (clawed ? ItemStack.EMPTY : npc.weapon())
                : held;
        ItemStack offhand = npc.getOffhandItem();
        // A new release forces a weapon rewrite even if the stack is identical, so the reiatsu and
        // slot state are reapplied.
        boolean swapped = released
                || !ItemStack.isSameItemSameComponents(wanted, puppet.weapon)
                || !ItemStack.isSameItemSameComponents(offhand, puppet.offhand);
        // Copied so later changes to the entity's offhand stack do not alter the stored snapshot.
        puppet.offhand = offhand.copy();
        if (swapped) {
            puppet.weapon = wanted.copy();
            // Bankai Zangetsu overrides the authored reiatsu colour. Applied to the entity as well
            // as the puppet.
            int reiatsu = puppet.weapon.is(BleachItems.BANKAI_ZANGETSU.get())
                    ? TENSA_ZANGETSU_REIATSU
                    : npc.definition().look().reiatsuRgb();
            NpcLookApplier.applyReiatsu(npc, reiatsu);
            NpcLookApplier.applyReiatsu(puppet, reiatsu);
        }
        boolean drawn = npc.drawn();
        int shown = drawn ? 1 : 0;
        // hasState covers a slot state that was removed elsewhere while the puppet stayed, forcing
        // a rewrite.
        if (!swapped && puppet.drawnShown == shown && WeaponSlotClientState.hasState(npc.getId())) {
            return;
        }
        puppet.drawnShown = shown;
        // Zangetsu's sheath variant is read from the puppet's appearance variables.
        boolean zangetsu = puppet.weapon.is(BleachItems.SHIKAI_ZANGETSU.get())
                || puppet.weapon.is(BleachItems.BANKAI_ZANGETSU.get());
        if (zangetsu) {
            // Drawn Zangetsu shows no sheath; sheathed it shows the base sheath.
            AppearanceVariables.get(puppet).SheatheType = drawn ? "none" : "base";
        }
        WeaponSlotClientState.accept(npc.getId(), puppet.weapon, puppet.offhand, drawn, 0);
        // Mirror onto the live puppet's equipment slots; sheathed weapons leave the hands empty.
        puppet.setItemSlot(EquipmentSlot.MAINHAND, drawn ? puppet.weapon.copy() : ItemStack.EMPTY);
        puppet.setItemSlot(EquipmentSlot.OFFHAND, drawn ? puppet.offhand.copy() : ItemStack.EMPTY);
    }

    private static boolean pantherReleasing(HumanNpcEntity npc) {
        var run = ResurreccionReleaseClient.run(npc.getUUID());
        return run != null && "pantera".equals(run.release());
    }

    /// Fans the entity's synced action slot onto the client stores, once per `actionSequence`.
    ///
    /// - a kind other than clip, melee or guard leaves every effect stopped;
    /// - a clip plays for the ticks remaining since the slot's start tick, unless it loops;
    /// - melee / guard build their client payloads around the entity uuid and a fresh token.
    static void applyAction(HumanNpcPuppet puppet, HumanNpcEntity npc) {
        // The entity bumps this sequence per action; an equal value means this action was already
        // fanned out.
        int sequence = npc.actionSequence();
        if (sequence == puppet.appliedSequence) {
            return;
        }
        puppet.appliedSequence = sequence;
        // The cast holds because puppets are only created for entities in a ClientLevel.
        ClientLevel level = (ClientLevel) npc.level();
        long now = level.getGameTime();
        int kind = npc.actionKind();
        int id = npc.getId();
        UUID uuid = npc.getUUID();
        // Stop every effect this puppet started whose kind is no longer current.
        if (kind != 2 && puppet.meleeActive) {
            // An empty name with zero ticks acts as the stop message; each payload takes a fresh
            // token.
            MeleeCombatClient.accept(new MeleeCombatStatePayload(uuid, "", now, 0, 1.0, token++));
            puppet.meleeActive = false;
        }
        if (kind != 3 && puppet.guardActive) {
            WeaponGuardClient.accept(new WeaponGuardStatePayload(uuid, "", now, 0, token++, false, false));
            puppet.guardActive = false;
        }
        if (kind != 1 && puppet.clipActive) {
            VisionaryAnimationClient.handleAnimPacket(id, "", 0, false, 1.0F);
            puppet.clipActive = false;
        }
        String name = npc.actionName();
        long start = npc.actionStart();
        int ticks = npc.actionTicks();
        switch (kind) {
            case 1 -> {
                // Clamped at zero so a start tick ahead of the client clock is not read as
                // negative elapsed time.
                long elapsed = Math.max(0L, now - start);
                // At least one tick is passed. Example: ticks 40, start 100, now 130 gives 10
                // remaining; at now 150 it still gives 1.
                int remaining = npc.actionLoop() ? ticks : (int) Math.max(1, ticks - elapsed);
                VisionaryAnimationClient.handleAnimPacket(id, name, remaining, npc.actionLoop(), 1.0F);
                puppet.clipActive = true;
            }
            case 2 -> {
                // Melee and guard get the original start tick rather than the remaining ticks; the
                // client stores receive the timing as it is.
                MeleeCombatClient.accept(new MeleeCombatStatePayload(uuid, name, start, ticks, 1.0, token++));
                puppet.meleeActive = true;
            }
            case 3 -> {
                WeaponGuardClient.accept(new WeaponGuardStatePayload(uuid, name, start, ticks, token++, npc.actionLoop(), true));
                puppet.guardActive = true;
            }
            default -> {
                // No action: the stops above already cleared everything.
            }
        }
    }

    /// Draws the NPC's real model into a screen rectangle — the dialogue portrait. The pose is
    /// copied from the entity without ticking the vanilla animator.
    ///
    /// Re-queries the entity from the level by id instead of accepting a reference.
    ///
    /// Returns `false` when there is no model to show (no level, an empty rectangle, the entity
    /// is gone, or no puppet could be made for it).
    public static boolean drawPortrait(GuiGraphicsExtractor graphics, int entityId, int x0, int y0, int x1, int y1) {
        Minecraft minecraft = Minecraft.getInstance();
        // An empty or inverted rectangle has nothing to draw into.
        if (graphics == null || minecraft.level == null || x1 <= x0 || y1 <= y0) {
            return false;
        }
        net.minecraft.world.entity.Entity entity = minecraft.level.getEntity(entityId);
        if (!(entity instanceof HumanNpcEntity npc) || npc.isRemoved()) {
            return false;
        }
        // May create the puppet here, so a portrait can show before the first tick has seen the
        // entity.
        HumanNpcPuppet puppet = puppet(npc);
        if (puppet == null) {
            return false;
        }
        // Re-posed on every draw, so the portrait follows the entity between ticks without
        // stepping its animation.
        pose(puppet, npc);
        return DialoguePortrait.draw(graphics, puppet, x0, y0, x1, y1,
                0f, PORTRAIT_YAW, PORTRAIT_YAW,
                // Tag the portrait state key with the NPC's entity id under a fixed high-word tag.
                0x48554d4e_00000000L | (entityId & 0xFFFFFFFFL),
                null);
    }

    /// Drops the puppet when its entity leaves the client level.
    @SubscribeEvent
    public static void onLeaveLevel(EntityLeaveLevelEvent event) {
        // Server-side leave events are ignored; only client puppets exist here.
        if (event.getLevel().isClientSide() && event.getEntity() instanceof HumanNpcEntity npc) {
            HumanNpcPuppet puppet = PUPPETS.remove(npc.getId());
            if (puppet != null) {
                clearStores(npc.getId(), puppet);
            }
        }
    }

    /// Clears every puppet-keyed effect store on disconnect, so the previous world's state does not
    /// cross the login boundary.
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Stores are cleared before the map is emptied, since clearStores needs each id and
        // puppet.
        PUPPETS.forEach(HumanNpcClient::clearStores);
        PUPPETS.clear();
    }

    /// Removes one retired puppet instance and its client stores. Some stores are keyed by the
    /// puppet UUID and others by the numeric entity id, so both keys are cleared.
    private static void forget(int id, HumanNpcPuppet puppet) {
        // A newer replacement must not be unregistered by an older instance.
        PUPPETS.remove(id, puppet);
        clearStores(id, puppet);
    }

    private static void clearStores(int id, HumanNpcPuppet puppet) {
        // Passing the instance lets the registry keep a newer puppet already registered under the
        // same id.
        HumanoidNpcPuppets.unregister(id, puppet);
        VisionaryAnimationClient.clear(id);
        // Melee and guard stores are keyed by UUID; the others by entity id.
        MeleeCombatClient.clear(puppet.getUUID());
        WeaponGuardClient.clear(puppet.getUUID());
        HumanoidWeaponAnimations.clearEntity(id);
        WeaponSlotClientState.remove(id);
    }
}
