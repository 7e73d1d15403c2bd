/*
 * Keeps one client-side player puppet per story NPC, keyed by entity id, and drives how that NPC
 * is drawn. The renderer or dialogue portrait creates the puppet on first request, and it is
 * rebuilt whenever its level, UUID, npc id or seed stops matching the NPC. Each client tick copies
 * the NPC's pose, weapon state and current action onto every live puppet and prunes puppets whose
 * NPC is gone. Per-entity stores (animation clips, melee, guard, weapon slots, sheathe, renderer
 * caches) are filled through the puppet. clearStores wipes them together whenever a puppet is
 * dropped by pruning, identity mismatch, leaving the level or logout.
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
import net.mcreator.bleachcraft.client.qa.HumanoidWorkAudit;
import net.mcreator.bleachcraft.client.render.player.HumanoidNpcPuppets;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderer;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.client.weapon.WeaponSheatheClient;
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

/** Client lifecycle and singular render-state extraction for each story NPC. */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class HumanNpcClient {
    /**
     * Used as both yaw arguments when drawing the dialogue portrait. It is package-visible so
     * other classes in this package can share the same viewing angle.
     */
    static final float PORTRAIT_YAW = 200.0F;
    /**
     * Only the high 32 bits are set. drawPortrait ORs the entity id, masked to an unsigned 32-bit
     * value, into the low half so each NPC gets its own preview id. For example, entity id 5 sets
     * only the low bits to 5, and a negative id is masked rather than sign-extended into the high
     * half.
     */
    private static final long PORTRAIT_PREVIEW_ID = 0x48554d4e00000000L;

    /** Story NPC id of a puppet, or null for any other player. */
    public static @Nullable String puppetNpcId(Player player) {
        return player instanceof HumanNpcPuppet puppet ? puppet.npcId : null;
    }

    /**
     * Entries leave the map through tick pruning, onLeaveLevel, onLogout or forget. Every removal
     * is paired with clearStores so the id- and UUID-keyed stores never outlive their puppet.
     */
    private static final Map<Integer, HumanNpcPuppet> PUPPETS = new HashMap<>();
    /**
     * Reiatsu colour that replaces the definition's colour while the puppet holds the bankai
     * Zangetsu item.
     */
    private static final int TENSA_ZANGETSU_REIATSU = 13639722;
    /**
     * Shared counter that is read and advanced with token++ for each synthetic melee or guard
     * payload, so every payload carries a fresh value starting at 1. It is never reset, including
     * on logout.
     */
    private static long token = 1L;

    private HumanNpcClient() {
    }

    /** Reports the resident puppet count to the work audit while it is active. */
    public static void auditResidents() {
        if (HumanoidWorkAudit.active())
            HumanoidWorkAudit.resident(HumanoidWorkAudit.Resident.PUPPET, PUPPETS.size());
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Every story human entity is drawn by HumanNpcRenderer, which draws through the puppet
        // returned by puppet().
        event.registerEntityRenderer(HumanNpcRegistry.STORY_HUMAN.get(), HumanNpcRenderer::new);
    }

    /**
     * Returns null for a non-client level, a removed NPC or an empty npc id. A cached puppet is
     * reused only if level, UUID, npc id and seed all match. Otherwise it is forgotten with its
     * stores cleared and then rebuilt, so a new entity that receives a recycled numeric id, or a
     * reseeded NPC, never inherits stale state.
     */
    static @Nullable HumanNpcPuppet puppet(HumanNpcEntity npc) {
        if (!(npc.level() instanceof ClientLevel level) || npc.isRemoved() || npc.npcId().isEmpty())
            return null;
        HumanNpcPuppet puppet = PUPPETS.get(npc.getId());
        if (puppet != null
                && (puppet.level() != level
                        || !puppet.getUUID().equals(npc.getUUID())
                        || !puppet.npcId.equals(npc.npcId())
                        || puppet.seed != npc.seed())) {
            forget(npc.getId(), puppet);
            puppet = null;
        }
        if (puppet == null) {
            // A new puppet gets its reiatsu, silhouette, ink flag, weapon, pose and action right
            // away, so its first rendered frame is complete instead of waiting for the next client
            // tick.
            puppet = new HumanNpcPuppet(level, npc);
            PUPPETS.put(npc.getId(), puppet);
            HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.STATE_CREATED);
            NpcLookApplier.applyReiatsu(npc, npc.definition().look());
            HumanoidNpcPuppets.register(npc.getId(), puppet);
            HumanoidNpcPuppets.setSilhouette(npc.getId(), npc.definition().look().silhouette());
            // Only the Shadow NPC wears ink.
            HumanoidNpcPuppets.setInkWear(npc.getId(), "shadow".equals(npc.npcId()));
            syncWeapon(puppet, npc);
            pose(puppet, npc);
            applyAction(puppet, npc);
        } else {
            HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.STATE_REUSED);
        }
        return puppet;
    }

    /** True for puppets of lost-soul NPCs. */
    public static boolean isLostSoulPuppet(@Nullable AbstractClientPlayer player) {
        return player instanceof HumanNpcPuppet puppet && puppet.lostSoul;
    }

    /**
     * Copies both the current and the previous positions and rotations so partial-tick
     * interpolation on the puppet matches the NPC. Hurt, death and tick counters are mirrored so
     * hurt flashes, death poses and age-driven animation stay in step. Sprinting is written only
     * when the value differs.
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
        if (puppet.isSprinting() != npc.isSprinting())
            puppet.setSprinting(npc.isSprinting());
        puppet.setDeltaMovement(npc.getDeltaMovement());
        puppet.hurtTime = npc.hurtTime;
        puppet.hurtDuration = npc.hurtDuration;
        puppet.deathTime = npc.deathTime;
        puppet.tickCount = npc.tickCount;
        puppet.setInvisible(npc.isInvisible());
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The audit handle is 0 when auditing is off. The finally block always reports the
        // resident count and exits the handle, even if a puppet update throws.
        long audit = HumanoidWorkAudit.active() ? HumanoidWorkAudit.enterBatch(HumanoidWorkAudit.Scope.PUPPET_TICK_BATCH) : 0L;
        try {
            HumanoidWorkAudit.resident(HumanoidWorkAudit.Resident.PUPPET, PUPPETS.size());
            var mc = Minecraft.getInstance();
            var level = mc.level;
            Iterator<Map.Entry<Integer, HumanNpcPuppet>> entries = PUPPETS.entrySet().iterator();
            while (entries.hasNext()) {
                var entry = entries.next();
                HumanNpcPuppet puppet = entry.getValue();
                HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.PUPPET_VISITED);
                // A puppet is pruned when there is no level, the level changed, the id no longer
                // resolves to a HumanNpcEntity, the NPC is removed, or the UUID differs.
                // Iterator.remove is used so removing during iteration does not throw
                // ConcurrentModificationException.
                if (level == null
                        || puppet.level() != level
                        || !(level.getEntity(entry.getKey()) instanceof HumanNpcEntity npc)
                        || npc.isRemoved()
                        || !npc.getUUID().equals(puppet.getUUID())) {
                    entries.remove();
                    HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.PUPPET_REMOVED);
                    clearStores(entry.getKey(), puppet);
                    continue;
                }
                // While the game is paused, pruning still runs but puppets are not re-posed or
                // animated.
                if (mc.isPaused()) {
                    HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.PUPPET_PAUSED);
                    continue;
                }
                pose(puppet, npc);
                // Advances limb-swing animation from the position deltas that pose just copied.
                puppet.calculateEntityAnimation(false);
                syncWeapon(puppet, npc);
                applyAction(puppet, npc);
                HumanoidWorkAudit.count(HumanoidWorkAudit.Counter.PUPPET_UPDATED);
            }
        } finally {
            HumanoidWorkAudit.resident(HumanoidWorkAudit.Resident.PUPPET, PUPPETS.size());
            HumanoidWorkAudit.exit(audit);
        }
    }

    /**
     * Pushes look and weapon changes onto the puppet only when they differ from what it last
     * showed. Those last-shown values are the release and Schrift strings plus copied main-hand
     * and offhand stacks, compared with isSameItemSameComponents. The drawn flag then decides
     * which stacks sit in the puppet's equipment slots.
     */
    static void syncWeapon(HumanNpcPuppet puppet, HumanNpcEntity npc) {
        // Apply a changed Resurrección release to the puppet's look.
        String release = npc.resurreccion();
        // On the first call resurreccionShown is unset, so equals returns false and the release is
        // applied and counted as a swap.
        boolean released = !release.equals(puppet.resurreccionShown);
        if (released) {
            puppet.resurreccionShown = release;
            NpcLookApplier.applyResurreccion(puppet, release);
        }
        // Apply a changed Schrift form to the puppet's look.
        String form = npc.schriftForm();
        // A missing schriftShown counts as an empty form, so an NPC with no form never triggers
        // applySchriftForm on its first sync.
        if (!form.equals(puppet.schriftShown == null ? "" : puppet.schriftShown))
            NpcLookApplier.applySchriftForm(puppet, form);
        puppet.schriftShown = form;
        ItemStack held = npc.getMainHandItem();
        // A Pantera release (settled or still playing) fights with bare claws.
        boolean clawed = release.startsWith("pantera") || pantherReleasing(npc);
        // An empty hand falls back to the NPC's own weapon unless it is clawed.
        ItemStack wanted = held.isEmpty() ? (clawed ? ItemStack.EMPTY : npc.weapon()) : held;
        ItemStack offhand = npc.getOffhandItem();
        // A swap is triggered by a release change or by a different main-hand or offhand stack.
        // For example, an empty-handed, unclawed NPC wants npc.weapon(); if that matches
        // puppet.weapon and the offhand is unchanged, no reiatsu is reapplied.
        boolean swapped = released
                || !ItemStack.isSameItemSameComponents(wanted, puppet.weapon)
                || !ItemStack.isSameItemSameComponents(offhand, puppet.offhand);
        puppet.offhand = offhand.copy();
        if (swapped) {
            puppet.weapon = wanted.copy();
            int reiatsu = puppet.weapon.is(BleachItems.BANKAI_ZANGETSU.get())
                    ? TENSA_ZANGETSU_REIATSU
                    : npc.definition().look().reiatsuRgb();
            NpcLookApplier.applyReiatsu(npc, reiatsu);
            NpcLookApplier.applyReiatsu(puppet, reiatsu);
        }
        boolean drawn = npc.drawn();
        int shown = drawn ? 1 : 0;
        // Skips republishing when nothing swapped, the drawn state is unchanged and the slot store
        // still holds this id. If the store lost its entry, the slots are rebuilt even without a
        // change.
        if (!swapped && puppet.drawnShown == shown && WeaponSlotClientState.hasState(npc.getId()))
            return;
        puppet.drawnShown = shown;
        // Zangetsu shows a sheathe only while it is not drawn.
        boolean zangetsu = puppet.weapon.is(BleachItems.SHIKAI_ZANGETSU.get())
                || puppet.weapon.is(BleachItems.BANKAI_ZANGETSU.get());
        if (zangetsu)
            AppearanceVariables.get(puppet).SheatheType = drawn ? "none" : "base";
        WeaponSlotClientState.accept(npc.getId(), puppet.weapon, puppet.offhand, drawn, 0);
        // When the weapon is sheathed both hands are emptied, so it appears only through the
        // published slot state.
        puppet.setItemSlot(EquipmentSlot.MAINHAND, drawn ? puppet.weapon.copy() : ItemStack.EMPTY);
        puppet.setItemSlot(EquipmentSlot.OFFHAND, drawn ? puppet.offhand.copy() : ItemStack.EMPTY);
    }

    /** True while a Pantera release is playing for this NPC. */
    private static boolean pantherReleasing(HumanNpcEntity npc) {
        var run = ResurreccionReleaseClient.run(npc.getUUID());
        return run != null && "pantera".equals(run.release());
    }

    /**
     * Acts once per new action sequence number. It first stops any running melee, guard or clip
     * whose kind differs from the new kind by sending an empty-name payload, then starts the new
     * action. An unknown kind therefore stops everything and starts nothing, while a repeat of the
     * same kind simply replaces the earlier one.
     */
    static void applyAction(HumanNpcPuppet puppet, HumanNpcEntity npc) {
        int sequence = npc.actionSequence();
        if (sequence == puppet.appliedSequence)
            return;
        puppet.appliedSequence = sequence;
        // Both callers reach this only with an NPC already found in a ClientLevel.
        ClientLevel level = (ClientLevel) npc.level();
        long now = level.getGameTime();
        int kind = npc.actionKind();
        int id = npc.getId();
        UUID uuid = npc.getUUID();
        // Action kinds: 1 = animation clip, 2 = melee, 3 = guard.
        if (kind != 2 && puppet.meleeActive) {
            MeleeCombatClient.accept(new MeleeCombatStatePayload(uuid, "", now, 0, 1.0D, token++));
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
                // One-shot Hozuki and Shinso clips play from their original start tick;
                // other clips play for the remaining ticks.
                if ((HumanoidWeaponAnimations.isHozukiClip(name)
                        || HumanoidWeaponAnimations.isShinsoClip(name))
                        && !npc.actionLoop()) {
                    VisionaryAnimationClient.handleAnimPacket(id, name, ticks, false, npc.actionSpeed(), start);
                    puppet.clipActive = true;
                } else {
                    // Example: ticks 40 started at tick 100. At now 130, elapsed is 30 and
                    // remaining is 10; at now 150 the remaining time is clamped to 1. A start in
                    // the future gives elapsed 0, and looping clips always get the full 40.
                    long elapsed = Math.max(0L, now - start);
                    int remaining = npc.actionLoop() ? ticks : (int) Math.max(1L, ticks - elapsed);
                    VisionaryAnimationClient.handleAnimPacket(id, name, remaining, npc.actionLoop(), npc.actionSpeed());
                    puppet.clipActive = true;
                }
            }
            case 2 ->
                {
                MeleeCombatClient.accept(new MeleeCombatStatePayload(uuid, name, start, ticks, 1.0D, token++));
                puppet.meleeActive = true;
            }
            case 3 ->
                {
                WeaponGuardClient.accept(new WeaponGuardStatePayload(
                        uuid, name, start, ticks, token++, npc.actionLoop(), true));
                puppet.guardActive = true;
            }
            default -> { }
        }
    }

    /** Draw the resident's full-body portrait into the supplied dialogue-frame rectangle. */
    public static boolean drawPortrait(GuiGraphicsExtractor graphics, int entityId,
            int x0, int y0, int x1, int y1) {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        // Returns false for null graphics, no level, or an empty or inverted rectangle.
        if (graphics == null || level == null || x1 <= x0 || y1 <= y0)
            return false;
        if (!(level.getEntity(entityId) instanceof HumanNpcEntity npc) || npc.isRemoved())
            return false;
        HumanNpcPuppet puppet = puppet(npc);
        if (puppet == null)
            return false;
        // Re-posed here so the portrait matches the NPC's current position and rotation even while
        // ticks are paused.
        pose(puppet, npc);
        return DialoguePortrait.draw(graphics, puppet, x0, y0, x1, y1, 0.0f, PORTRAIT_YAW,
                PORTRAIT_YAW, PORTRAIT_PREVIEW_ID | (entityId & 0xffffffffL), null);
    }

    @SubscribeEvent
    public static void onLeaveLevel(EntityLeaveLevelEvent event) {
        // Only client-side departures of story humans matter, because puppets exist only on the
        // client.
        if (!event.getLevel().isClientSide() || !(event.getEntity() instanceof HumanNpcEntity npc))
            return;
        HumanNpcPuppet puppet = PUPPETS.remove(npc.getId());
        if (puppet != null)
            clearStores(npc.getId(), puppet);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // The stores of every puppet are cleared before the map itself is emptied.
        PUPPETS.forEach(HumanNpcClient::clearStores);
        PUPPETS.clear();
    }

    /**
     * The two-argument remove drops the entry only if it still maps to this exact puppet.
     */
    private static void forget(int id, HumanNpcPuppet puppet) {
        PUPPETS.remove(id, puppet);
        clearStores(id, puppet);
    }

    /**
     * Id-keyed stores are cleared by entity id and UUID-keyed stores by the puppet's UUID. The
     * puppet's UUID equals the NPC's, because puppet() rebuilds any puppet whose UUID differs.
     */
    private static void clearStores(int id, HumanNpcPuppet puppet) {
        HumanoidNpcPuppets.unregister(id, puppet);
        VisionaryAnimationClient.clear(id);
        MeleeCombatClient.clear(puppet.getUUID());
        WeaponGuardClient.clear(puppet.getUUID());
        HumanoidWeaponAnimations.clearEntity(id);
        WeaponSlotClientState.remove(id);
        HumanoidPlayerRenderer.forgetPuppet(puppet.getUUID());
        WeaponSheatheClient.forget(puppet.getUUID());
    }
}
