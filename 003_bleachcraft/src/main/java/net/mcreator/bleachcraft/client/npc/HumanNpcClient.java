/*
 * Mirrors each story human NPC entity onto a player-shaped puppet, so player rendering, animation,
 * weapon and combat-state code can draw the NPC like a player. Puppets live in a map keyed by
 * entity id. puppet() creates one on demand, or replaces one that no longer matches its entity,
 * then runs the first weapon sync, pose and action. The client tick repeats pose, limb animation,
 * weapon sync and action on every unpaused tick. The tick sweep, leave-level, logout and forget
 * paths all end in clearStores, so no store keyed by the puppet's id or UUID outlives it.
 */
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.jspecify.annotations.Nullable;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class HumanNpcClient {
    /**
     * Yaw in degrees that drawPortrait passes as both angle arguments, so every NPC portrait shows
     * the same fixed turn.
     */
    static final float PORTRAIT_YAW = 200.0f;

    /**
     * drawPortrait ORs this base with the low 32 bits of the entity id to make a distinct preview
     * id per NPC, e.g. id 5 gives 0x48554d4e00000005.
     */
    private static final long PORTRAIT_PREVIEW_ID = 0x48554d4e00000000L;

  
    /**
     * Returns the NPC id for puppets and null for any other player, so player-render code can tell
     * puppets from real players.
     */
    @Nullable
    public static String puppetNpcId(Player player) {
      return player instanceof HumanNpcPuppet p ? p.npcId : null;
    }

    /**
     * An entry is evicted and rebuilt in puppet() once it stops matching its entity.
     */
    private static final Map<Integer, HumanNpcPuppet> PUPPETS = new HashMap<>();
    /**
     * Reiatsu colour used instead of the look's colour while the puppet holds bankai Zangetsu.
     */
    private static final int TENSA_ZANGETSU_REIATSU = 0xD0202A;
    /**
     * One counter shared by all puppets; it is incremented for every melee or guard payload built
     * in applyAction.
     */
    private static long token = 1;

    private HumanNpcClient() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
      event.registerEntityRenderer(HumanNpcRegistry.STORY_HUMAN.get(), HumanNpcRenderer::new);
    }

    

    /**
     * Returns null off a ClientLevel, for removed entities or for an empty npc id. A cached puppet
     * is reused only if level, UUID, npc id and seed all still match. Otherwise it is evicted with
     * its stores, so a different entity holding the same id starts from clean state.
     */
    @Nullable
    static HumanNpcPuppet puppet(HumanNpcEntity npc) {
      if (!(npc.level() instanceof ClientLevel level) || npc.isRemoved() || npc.npcId().isEmpty())
        return null;
      HumanNpcPuppet puppet = PUPPETS.get(npc.getId());
      if (puppet != null
          && (puppet.level() != level || !puppet.getUUID().equals(npc.getUUID())
              || !puppet.npcId.equals(npc.npcId()) || puppet.seed != npc.seed())) {
        forget(npc.getId(), puppet);
        puppet = null;
      }
      if (puppet == null) {
        puppet = new HumanNpcPuppet(level, npc);
        PUPPETS.put(npc.getId(), puppet);
        // Gives the entity itself the look's reiatsu colour when its puppet is first built.
        NpcLookApplier.applyReiatsu(npc, npc.definition().look());
        HumanoidNpcPuppets.register(npc.getId(), puppet);
        // Weapon, pose and action are synced here, so a new puppet matches its entity on the first
        // frame without waiting for a tick.
        syncWeapon(puppet, npc);
        pose(puppet, npc);
        applyAction(puppet, npc);
      }
      return puppet;
    }

    /**
     * False for null and for real players.
     */
    public static boolean isLostSoulPuppet(@Nullable AbstractClientPlayer player) {
      return player instanceof HumanNpcPuppet puppet && puppet.lostSoul;
    }

   

    /**
     * Copies both current and previous positions and rotations, so the renderer's partial-tick
     * interpolation between old and new values matches the entity. tickCount and the hurt and
     * death timers are copied so time-driven animations stay in step.
     */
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
      puppet.setInvisible(npc.isInvisible());
    }

    /**
     * Per client tick: keeps each puppet in step with its entity (pose, animation,
     * weapon, action) unless the game is paused, and tears down puppets whose
     * entity left the client. The teardown sweep also runs while paused.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
      Minecraft minecraft = Minecraft.getInstance();
      ClientLevel level = minecraft.level;
      Iterator<Map.Entry<Integer, HumanNpcPuppet>> it = PUPPETS.entrySet().iterator();
      while (it.hasNext()) {
        var next = it.next();
        HumanNpcPuppet puppet = next.getValue();
        // An entry survives only if there is a client level, it is the puppet's level, and the id
        // still maps to a live HumanNpcEntity with the same UUID. Anything else, including a null
        // level after leaving a world, removes it.
        if (level != null && puppet.level() == level
            && level.getEntity(next.getKey()) instanceof HumanNpcEntity npc && !npc.isRemoved()
            && npc.getUUID().equals(puppet.getUUID())) {
          if (minecraft.isPaused())
            continue;
          pose(puppet, npc);
          // Limb swing is derived from the movement just copied by pose, so this has to run after
          // pose.
          puppet.calculateEntityAnimation(false);
          syncWeapon(puppet, npc);
          applyAction(puppet, npc);
        } else {
          // Removed through the iterator before its stores are cleared, since the map is being
          // iterated.
          it.remove();
          clearStores(next.getKey(), puppet);
        }
      }
    }

    /**
     * Mirrors the entity's resurreccion, Schrift form and weapons onto the puppet,
     * repaints the reiatsu for the bankai Zangetsu, and fills the puppet's hand
     * slots plus the shared slot store. Weapons are compared by item and
     * components, not reference, since synced stacks arrive as new instances.
     */
    static void syncWeapon(HumanNpcPuppet puppet, HumanNpcEntity npc) {
      String resurreccion = npc.resurreccion();
      // True whenever the resurreccion string differs from the one shown, including a change back.
      boolean released = !resurreccion.equals(puppet.resurreccionShown);
      if (released) {
        puppet.resurreccionShown = resurreccion;
        NpcLookApplier.applyResurreccion(puppet, resurreccion);
      }
      String schriftForm = npc.schriftForm();
      // A null schriftShown counts as "", so an empty form on a fresh puppet does not call
      // applySchriftForm.
      if (!schriftForm.equals(puppet.schriftShown == null ? "" : puppet.schriftShown))
        NpcLookApplier.applySchriftForm(puppet, schriftForm);
      puppet.schriftShown = schriftForm;
      ItemStack synced = npc.getMainHandItem();
      boolean panther = resurreccion.startsWith("pantera") || pantherReleasing(npc);
      // Uses the synced main hand when it is non-empty. Otherwise it is empty during a pantera
      // form or release, else the NPC's default weapon. Example: empty main hand with resurreccion
      // "pantera…" gives EMPTY.
      ItemStack wanted = !synced.isEmpty() ? synced : panther ? ItemStack.EMPTY : npc.weapon();
      ItemStack offhandSynced = npc.getOffhandItem();
      // A release alone forces a change, so the reiatsu is repainted after every form switch even
      // when the weapon is the same.
      boolean changed = released
          || !ItemStack.isSameItemSameComponents(wanted, puppet.weapon)
          || !ItemStack.isSameItemSameComponents(offhandSynced, puppet.offhand);
      // The off-hand copy is refreshed on every call, whether or not anything changed.
      puppet.offhand = offhandSynced.copy();
      if (changed) {
        puppet.weapon = wanted.copy();
        int reiatsu = puppet.weapon.is(BleachItems.BANKAI_ZANGETSU.get())
            ? TENSA_ZANGETSU_REIATSU
            : npc.definition().look().reiatsuRgb();
        NpcLookApplier.applyReiatsu(npc, reiatsu);
        NpcLookApplier.applyReiatsu(puppet, reiatsu);
      }
      boolean drawn = npc.drawn();
      int drawnFlag = drawn ? 1 : 0;
      // Skips the slot push only if the weapons and drawn state are unchanged and the slot store
      // still holds state. After clearStores removes that state, the next call pushes it again.
      if (!changed && puppet.drawnShown == drawnFlag
          && WeaponSlotClientState.hasState(npc.getId()))
        return;
      puppet.drawnShown = drawnFlag;
      boolean zangetsu = puppet.weapon.is(BleachItems.SHIKAI_ZANGETSU.get())
          || puppet.weapon.is(BleachItems.BANKAI_ZANGETSU.get());
      // Zangetsu shows no sheath while drawn and its base sheath while put away.
      if (zangetsu)
        AppearanceVariables.get(puppet).SheatheType = drawn ? "none" : "base";
      WeaponSlotClientState.accept(npc.getId(), puppet.weapon, puppet.offhand, drawn, 0);
      // Hands get fresh copies when drawn and stay empty when sheathed, so equipment never shares
      // the stack kept in puppet.weapon.
      puppet.setItemSlot(EquipmentSlot.MAINHAND, drawn ? puppet.weapon.copy() : ItemStack.EMPTY);
      puppet.setItemSlot(EquipmentSlot.OFFHAND, drawn ? puppet.offhand.copy() : ItemStack.EMPTY);
    }

    /** Whether a Pantera resurreccion release is currently running for this NPC. */
    private static boolean pantherReleasing(HumanNpcEntity npc) {
      ResurreccionReleaseClient.Run run = ResurreccionReleaseClient.run(npc.getUUID());
      return run != null && "pantera".equals(run.release());
    }

    /**
     * Edge-detected on the entity's action sequence, so re-applying the same
     * action is a no-op. First ends whatever the previous action left running,
     * then starts the new one: kind 1 plays an animation clip, kind 2 the melee
     * state, kind 3 the weapon guard. A non-looping clip is shortened by the
     * ticks already elapsed since its start.
     */
    static void applyAction(HumanNpcPuppet puppet, HumanNpcEntity npc) {
      int sequence = npc.actionSequence();
      // Nothing is re-sent until the entity's action sequence moves on.
      if (sequence == puppet.appliedSequence)
        return;
      puppet.appliedSequence = sequence;
      // Holds because puppets are only built for entities on a ClientLevel, and the tick reads
      // entities from one.
      ClientLevel level = (ClientLevel) npc.level();
      long now = level.getGameTime();
      int kind = npc.actionKind();
      int id = npc.getId();
      UUID uuid = npc.getUUID();
      // An ending is sent only when the new kind differs. A new action of the same kind is sent
      // directly without one.
      if (kind != 2 && puppet.meleeActive) {
        MeleeCombatClient
            .accept(new MeleeCombatStatePayload(uuid, "", now, 0, 1.0, token++));
        puppet.meleeActive = false;
      }
      if (kind != 3 && puppet.guardActive) {
        WeaponGuardClient.accept(new WeaponGuardStatePayload(uuid, "", now, 0, token++, false, false));
        puppet.guardActive = false;
      }
      if (kind != 1 && puppet.clipActive) {
        VisionaryAnimationClient.handleAnimPacket(id, "", 0, false, 1.0f);
        puppet.clipActive = false;
      }
      String name = npc.actionName();
      long start = npc.actionStart();
      int ticks = npc.actionTicks();
      switch (kind) {
        case 1 -> {
          // Example: 40 ticks started 15 ago gives 25. If 40 or more have passed it still plays
          // for 1 tick. Looping clips keep their full length.
          long elapsed = Math.max(0, now - start);
          int remaining = npc.actionLoop() ? ticks : (int) Math.max(1, ticks - elapsed);
          VisionaryAnimationClient.handleAnimPacket(id, name, remaining, npc.actionLoop(), 1.0f);
          puppet.clipActive = true;
        }
        case 2 -> {
          // Melee and guard receive the original start and length, not the remaining time.
          MeleeCombatClient
              .accept(new MeleeCombatStatePayload(uuid, name, start, ticks, 1.0, token++));
          puppet.meleeActive = true;
        }
        case 3 -> {
          WeaponGuardClient.accept(new WeaponGuardStatePayload(
              uuid, name, start, ticks, token++, npc.actionLoop(), true));
          puppet.guardActive = true;
        }
        // Kind 0 or any unknown kind only ends whatever was running before.
        default -> {
        }
      }
    }

    /**
     * Draws the dialogue portrait of the NPC with this entity id through its puppet.
     * 
     * @return whether it drew — false for non-NPC or unloaded ids, so the menu's
     *         own preview fallbacks stay in use.
     */
    public static boolean drawPortrait(GuiGraphicsExtractor graphics, int entityId, int x0, int y0, int x1, int y1) {
      Minecraft minecraft = Minecraft.getInstance();
      ClientLevel level = minecraft.level;
      if (graphics == null || level == null || x1 <= x0 || y1 <= y0
          || !(level.getEntity(entityId) instanceof HumanNpcEntity npc) || npc.isRemoved())
        return false;
      // May build the puppet here if the tick has not yet made one.
      HumanNpcPuppet puppet = puppet(npc);
      if (puppet == null)
        return false;
      // Re-posed before drawing so the portrait uses the entity's latest pose even when the tick
      // skipped posing while paused.
      pose(puppet, npc);
      return DialoguePortrait.draw(graphics, puppet, x0, y0, x1, y1, 0.0f,
          PORTRAIT_YAW, PORTRAIT_YAW,
          PORTRAIT_PREVIEW_ID | (entityId & 0xFFFFFFFFL), null);
    }

    @SubscribeEvent
    public static void onLeaveLevel(EntityLeaveLevelEvent event) {
      // Server-side leave events and other entity types are ignored.
      if (!event.getLevel().isClientSide() || !(event.getEntity() instanceof HumanNpcEntity npc))
        return;
      // Removes by id alone, whatever puppet instance is stored.
      HumanNpcPuppet puppet = PUPPETS.remove(npc.getId());
      if (puppet != null)
        clearStores(npc.getId(), puppet);
    }

    /** On disconnect, drop every puppet wholesale. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
      // Stores are cleared for each entry before the map is emptied.
      PUPPETS.forEach(HumanNpcClient::clearStores);
      PUPPETS.clear();
    }

    /** Identity-checked eviction of a stale puppet. */
    private static void forget(int id, HumanNpcPuppet puppet) {
      // Two-argument remove deletes the entry only if it still maps to this exact puppet.
      PUPPETS.remove(id, puppet);
      clearStores(id, puppet);
    }

    /**
     * Purges every client store keyed by this puppet's entity id or UUID: animation,
     * melee and guard state, weapon animations and the weapon slot store.
     */
    private static void clearStores(int id, HumanNpcPuppet puppet) {
      // The puppet is needed for its UUID, which keys the melee and guard stores.
      HumanoidNpcPuppets.unregister(id, puppet);
      VisionaryAnimationClient.clear(id);
      MeleeCombatClient.clear(puppet.getUUID());
      WeaponGuardClient.clear(puppet.getUUID());
      HumanoidWeaponAnimations.clearEntity(id);
      WeaponSlotClientState.remove(id);
    }
}
