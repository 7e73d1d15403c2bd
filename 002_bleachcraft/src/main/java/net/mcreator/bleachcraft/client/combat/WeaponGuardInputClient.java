/*
 * Turns right-click on a guard-capable weapon into guard hold and release requests sent to the
 * server. onInteraction cancels use and, while guarding, attack interactions. Both that handler
 * and the client tick call update, which checks eligibility, reads the physical and mapped use-key
 * state, and lets the shared PressState decide whether to send a hold or release payload. Logout
 * and players leaving a client level clear cached guard state. register must be called to attach
 * the four listeners.
 */
package net.mcreator.bleachcraft.client.combat;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Objects;
import java.util.UUID;

import net.mcreator.bleachcraft.client.DenreishinkiClient;
import net.mcreator.bleachcraft.client.WeaponGuardClient;
import net.mcreator.bleachcraft.client.daten.DatenClient;
import net.mcreator.bleachcraft.client.npc.NpcTalkInput;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.combat.mode.BattleInputPolicy;
import net.mcreator.bleachcraft.network.WeaponGuardInputPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.lwjgl.glfw.GLFW;

public final class WeaponGuardInputClient {
    /**
     * This single press tracker is shared by every handler, and its engaged flag also feeds
     * blocksAttack.
     */
    private static final PressState PRESS = new PressState();

    private WeaponGuardInputClient() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(WeaponGuardInputClient::onInteraction);
        NeoForge.EVENT_BUS.addListener(WeaponGuardInputClient::onTick);
        NeoForge.EVENT_BUS.addListener(WeaponGuardInputClient::onLogout);
        NeoForge.EVENT_BUS.addListener(WeaponGuardInputClient::onEntityLeave);
    }

    private static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !hasWeapon(mc.player)) return;
        if (event.isUseItem() && NpcTalkInput.takesRightClick(mc)) return;
        // Cancelling without a swing stops the vanilla use or attack. Calling update here sends
        // the hold in the same frame, and PressState's same-tick check keeps the following tick
        // call from sending it again.
        if (event.isUseItem() || (event.isAttack() && blocksAttack(mc))) {
            event.setSwingHand(false);
            event.setCanceled(true);
            update(mc);
        }
    }

    private static void onTick(ClientTickEvent.Post event) {
        update(Minecraft.getInstance());
    }

    private static void update(Minecraft mc) {
        if (mc.options == null) return;
        Context context = mc.player == null || mc.level == null ? null :
                new Context(mc.level, mc.player.getUUID());
        // Guarding needs a living, non-spectating player not riding anything, no open screen, a
        // focused window with the mouse captured, a guard weapon, and no NPC dialogue claiming
        // right-click.
        boolean eligible = context != null && mc.player.isAlive() && !mc.player.isSpectator()
                && !mc.player.isPassenger() && mc.gui.screen() == null && mc.isWindowActive()
                && mc.mouseHandler.isMouseGrabbed() && hasWeapon(mc.player)
                && !NpcTalkInput.takesRightClick(mc);
        // With no level the tick is Long.MIN_VALUE, the same value PressState resets to.
        Intent intent = PRESS.update(context, mc.level == null ? Long.MIN_VALUE : mc.level.getGameTime(),
                eligible, physicalUseDown(mc), mc.options.keyUse.isDown());
        // HOLD sends true and RELEASE sends false. Nothing is sent without a player and level,
        // even when PressState returns RELEASE.
        if (context != null && intent != Intent.NONE) {
            ClientPacketDistributor.sendToServer(new WeaponGuardInputPayload(intent == Intent.HOLD),
                    new CustomPacketPayload[0]);
        }
    }

    /**
     * Attack is held back while a press is engaged, while the mapped use key is down, or while
     * WeaponGuardClient reports this player guarding, but only when hasWeapon holds.
     */
    public static boolean blocksAttack(Minecraft mc) {
        return mc.player != null && hasWeapon(mc.player) && (PRESS.engaged
                || (mc.options != null && mc.options.keyUse.isDown())
                || WeaponGuardClient.guarding(mc.player.getUUID()));
    }

    private static boolean hasWeapon(Player player) {
        if (!BattleInputPolicy.combatInput(player)) return false;
        // A hollow guard always claims the right click; an equipped Denreishinki or Daten yields it.
        if (WeaponGuardService.hollowGuard(player)) return true;
        if (DenreishinkiClient.isEquipped(player.getUUID())) return false;
        if (DatenClient.isEquipped(player.getUUID())) return false;
        // Prefers the drawn slot weapon, falling back to the main hand when nothing is drawn or
        // the drawn stack is empty.
        ItemStack weapon = WeaponSlotClientState.isDrawn(player.getId())
                ? WeaponSlotClientState.getWeapon(player.getId())
                : player.getMainHandItem();
        if (weapon.isEmpty()) weapon = player.getMainHandItem();
        if (WeaponGuardService.isGuardWeapon(weapon)) return true;
        MeleeWeaponResolver.Selection selected = MeleeWeaponResolver.resolve(
                player, weapon, player.getOffhandItem());
        // Otherwise the resolver chooses from the weapon and the off-hand item. The guard counts
        // only if the selection guards and, when a weapon stack exists, the selection is the same
        // item, so picking a different item does not grant the guard.
        return WeaponGuardService.guardsWith(selected)
                && (weapon.isEmpty() || ItemStack.isSameItem(weapon, selected.weapon()));
    }

    /** Reads the physical state of the use key directly from GLFW rather than the key mapping. */
    private static boolean physicalUseDown(Minecraft mc) {
        InputConstants.Key key = mc.options.keyUse.getKey();
        int value = key.getValue();
        // A negative key value reads as not pressed.
        if (value < 0) return false;
        if (key.getType() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(mc.getWindow().handle(), value) == GLFW.GLFW_PRESS;
        }
        if (key.getType() == InputConstants.Type.SCANCODE) {
            // Map the scancode back to a key code by scanning the GLFW key range.
            int found = -1;
            for (int code = GLFW.GLFW_KEY_SPACE;
                 code <= GLFW.GLFW_KEY_MENU; code++) {
                if (GLFW.glfwGetKeyScancode(code) == value) {
                    found = code;
                    break;
                }
            }
            // If no code in that range matches, found stays -1 and the final check returns false.
            value = found;
        }
        return value >= 0 && InputConstants.isKeyDown(mc.getWindow(), value);
    }

    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing both lets the next session start without a stale engaged press or cached
        // guards.
        PRESS.reset();
        WeaponGuardClient.clearAll();
    }

    private static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Only client-side levels are handled, and only the leaving player's cached guard is
        // dropped.
        if (event.getLevel().isClientSide()
                && event.getEntity() instanceof Player player) {
            WeaponGuardClient.clear(player.getUUID());
        }
    }

    /**
     * Equality of this pair decides when PressState resets: a different level or player UUID
     * counts as a new context.
     */
    record Context(Object level, UUID playerId) {}

    enum Intent { NONE, HOLD, RELEASE }

    /** Turns the use-key state into hold and release requests. A press that began while
     *  ineligible or in another context is ignored until the key is physically released. */
    static final class PressState {
        private Context context;
        private boolean suppressedUntilRelease;
        private boolean engaged;
        private long lastRequestTick = Long.MIN_VALUE;

        /**
         * A context change or a tick going backwards resets the tracker, releasing any engaged
         * hold and suppressing a key that is still held. Example: with the key held across a world
         * switch, this returns RELEASE once, then NONE until the key is let go and pressed again.
         * HOLD is returned only on the first eligible tick of a press.
         */
        Intent update(Context current, long tick, boolean eligible,
                boolean physicalDown, boolean configuredDown) {
            boolean cancel = false;
            if (!Objects.equals(context, current) || tick < lastRequestTick) {
                cancel = engaged;
                context = current;
                engaged = false;
                lastRequestTick = Long.MIN_VALUE;
                suppressedUntilRelease = physicalDown;
            }
            // Letting the key go physically is the only thing that lifts the suppression.
            if (!physicalDown) suppressedUntilRelease = false;
            if (eligible && physicalDown && configuredDown && !suppressedUntilRelease) {
                if (cancel) return Intent.RELEASE;
                if (engaged || tick == lastRequestTick) return Intent.NONE;
                engaged = true;
                lastRequestTick = tick;
                return Intent.HOLD;
            }
            // A press that starts or continues while ineligible stays suppressed, so becoming
            // eligible mid-press, such as closing a screen with the key held, does not start a
            // guard.
            if (!eligible) suppressedUntilRelease |= physicalDown;
            // Any engaged hold ends here with a single RELEASE.
            cancel |= engaged;
            engaged = false;
            return cancel ? Intent.RELEASE : Intent.NONE;
        }

        /**
         * Returns to the initial state with no context, so the next update with a real context is
         * treated as a change.
         */
        void reset() {
            context = null;
            engaged = false;
            suppressedUntilRelease = false;
            lastRequestTick = Long.MIN_VALUE;
        }
    }
}
