/*
 * Suppresses vanilla use, and attack while guarding, for players holding a guard weapon, turning
 * the use key into guard hold or release requests for the server. Interaction events cancel the
 * vanilla action and run update at once, and the client tick runs update every tick. update builds
 * a level-and-player context, judges eligibility and feeds PressState, whose Intent decides
 * whether a WeaponGuardInputPayload goes out, true for HOLD and false for RELEASE. Logout clears
 * the press and all client guard records, and a client-side player leaving the level clears that
 * player's record.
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
import net.mcreator.bleachcraft.network.WeaponGuardInputPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

import org.lwjgl.glfw.GLFW;

/** Client-local exclusive-use suppression for the complete weapon Guard. */
public final class WeaponGuardInputClient {
    /**
     * Single press state for the local player, shared by the interaction and tick handlers.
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
        if (mc.player == null || !hasWeapon(mc.player)) {
            return;
        }
        // When an NPC conversation takes the right click, use passes through untouched.
        if (event.isUseItem() && NpcTalkInput.takesRightClick(mc)) {
            return;
        }
        // With a guard weapon, use is always cancelled; attack only when blocksAttack says so.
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
        if (mc.options == null) {
            return;
        }
        // A null context reads as a context change in PressState, dropping an engaged guard; the
        // context check before sending keeps that release local.
        Context context = mc.player == null || mc.level == null
                ? null
                : new Context(mc.level, mc.player.getUUID());
        boolean eligible = context != null
                && mc.player.isAlive()
                && !mc.player.isSpectator()
                && !mc.player.isPassenger()
                && mc.gui.screen() == null
                && mc.isWindowActive()
                && mc.mouseHandler.isMouseGrabbed()
                && hasWeapon(mc.player)
                // Ein NPC-Gespraech, das den Rechtsklick uebernimmt, hat Vorrang vor der Guard.
                && !NpcTalkInput.takesRightClick(mc);
        // Both the physical key and the configured binding must be down to request HOLD.
        Intent intent = PRESS.update(
                context,
                mc.level == null ? Long.MIN_VALUE : mc.level.getGameTime(),
                eligible,
                physicalUseDown(mc),
                mc.options.keyUse.isDown());
        if (context != null && intent != Intent.NONE) {
            ClientPacketDistributor.sendToServer(new WeaponGuardInputPayload(intent == Intent.HOLD));
        }
    }

    /**
     * Blocks attack while a press is engaged, the use key is down, or the player is shown as
     * guarding.
     */
    public static boolean blocksAttack(Minecraft mc) {
        return mc.player != null
                && hasWeapon(mc.player)
                && (PRESS.engaged
                || (mc.options != null && mc.options.keyUse.isDown())
                || WeaponGuardClient.guarding(mc.player.getUUID()));
    }

    /**
     * A hollow guard always counts; Denreishinki or Daten equipment rules out a weapon; otherwise
     * the drawn slot weapon is checked, falling back to the main hand when none is drawn or the
     * slot is empty.
     */
    private static boolean hasWeapon(Player player) {
        if (WeaponGuardService.hollowGuard(player)) {
            return true;
        }
        if (DenreishinkiClient.isEquipped(player.getUUID())
                || DatenClient.isEquipped(player.getUUID())) {
            return false;
        }
        ItemStack weapon = WeaponSlotClientState.isDrawn(player.getId())
                ? WeaponSlotClientState.getWeapon(player.getId())
                : player.getMainHandItem();
        if (weapon.isEmpty()) {
            weapon = player.getMainHandItem();
        }
        return WeaponGuardService.isGuardWeapon(weapon);
    }

    // Reads the physical key state directly, independent of event suppression.
    private static boolean physicalUseDown(Minecraft mc) {
        InputConstants.Key key = mc.options.keyUse.getKey();
        int value = key.getValue();
        // A negative code means no usable key, so it reads as not down.
        if (value < 0) {
            return false;
        }
        if (key.getType() == InputConstants.Type.MOUSE) {
            return GLFW.glfwGetMouseButton(mc.getWindow().handle(), value) == GLFW.GLFW_PRESS;
        }
        if (key.getType() == InputConstants.Type.SCANCODE) {
            // Scancode bindings are mapped back to a GLFW key code by scanning every code from
            // space to the last key; with no match value stays -1 and the key reads as up.
            int resolved = -1;
            for (int code = GLFW.GLFW_KEY_SPACE; code <= GLFW.GLFW_KEY_LAST; code++) {
                if (GLFW.glfwGetKeyScancode(code) == value) {
                    resolved = code;
                    break;
                }
            }
            value = resolved;
        }
        return value >= 0 && InputConstants.isKeyDown(mc.getWindow(), value);
    }

    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        PRESS.reset();
        WeaponGuardClient.clearAll();
    }

    private static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide() && event.getEntity() instanceof Player player) {
            WeaponGuardClient.clear(player.getUUID());
        }
    }

    enum Intent {
        NONE,
        HOLD,
        RELEASE
    }

    /**
     * Record equality compares level and player id; level is typed Object so PressState needs no
     * game types.
     */
    record Context(Object level, UUID playerId) {}

    /**
     * Inputzustand ohne UI-/MC-Abhängigkeit. Ein Kontextwechsel (Level oder Spieler) gibt eine
     * aktive Guard frei und sperrt eine weiter gehaltene Taste bis zum Loslassen; pro Weltzeit-Tick
     * wird höchstens ein HOLD angefordert.
     */
    static final class PressState {
        private Context context;
        private boolean suppressedUntilRelease;
        private boolean engaged;
        private long lastRequestTick = Long.MIN_VALUE;

        Intent update(
                Context current,
                long tick,
                boolean eligible,
                boolean physicalDown,
                boolean configuredDown) {
            boolean cancel = false;
            // On a context change or a tick earlier than the last request, an engaged guard is
            // marked for release and a key held across the change stays blocked until let go.
            if (!Objects.equals(context, current) || tick < lastRequestTick) {
                cancel = engaged;
                context = current;
                engaged = false;
                lastRequestTick = Long.MIN_VALUE;
                suppressedUntilRelease = physicalDown;
            }

            if (!physicalDown) {
                suppressedUntilRelease = false;
            }

            // Trace: tick 10 eligible with both keys down gives HOLD and engaged; tick 11 still
            // down gives NONE; tick 12 with the key up gives RELEASE.
            if (eligible && physicalDown && configuredDown && !suppressedUntilRelease) {
                if (cancel) {
                    return Intent.RELEASE;
                }
                // Keeps requests to at most one HOLD per world tick, even if the key is let go and
                // pressed again within it.
                if (engaged || tick == lastRequestTick) {
                    return Intent.NONE;
                }
                engaged = true;
                lastRequestTick = tick;
                return Intent.HOLD;
            }

            // A key held while ineligible stays blocked after eligibility returns, until released.
            if (!eligible) {
                suppressedUntilRelease |= physicalDown;
            }
            cancel = cancel || engaged;
            engaged = false;
            return cancel ? Intent.RELEASE : Intent.NONE;
        }

        void reset() {
            // A null context makes the next update with a real context count as a change, so a key
            // still held then stays blocked.
            context = null;
            engaged = false;
            suppressedUntilRelease = false;
            lastRequestTick = Long.MIN_VALUE;
        }
    }
}
