/*
 * Turns left mouse presses into a client-side press for Quincy ranged weapons and reports it to
 * the server as START, HELD, RELEASE or CANCEL payloads. The mouse handler starts and ends presses
 * and swallows the click, and the tick handler starts presses the mouse event missed. The tick
 * handler also ends a press when eligibility lapses or the button is up, and sends a throttled
 * heartbeat while it stays held. All handlers share one press held in static fields, and
 * resetLocalPress clears it and stops the local charge feedback. register attaches the four
 * handlers to the NeoForge event bus.
 */
package net.mcreator.bleachcraft.client.combat;

import com.mojang.blaze3d.platform.InputConstants;

import net.mcreator.bleachcraft.client.QuincyM1ChargeClient;
import net.mcreator.bleachcraft.client.heilig.LichtRegenMotionClient;
import net.mcreator.bleachcraft.client.heilig.LichtSchildRushClient;
import net.mcreator.bleachcraft.client.heilig.PfeilSturmMotionClient;
import net.mcreator.bleachcraft.client.render.QuincyGunMuzzleTracker;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.combat.QuincyRangedWeaponProfiles;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.network.QuincyM1Payload;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public final class QuincyM1InputClient {
    /**
     * Minimum world ticks between HELD packets: a press started at tick 100 sends HELD at 104, 108
     * and so on while it stays eligible and held.
     */
    private static final int HELD_HEARTBEAT_TICKS = 4;

    private static boolean active;
    /**
     * Left-button state from mouse events, ORed with the attack key in onClientTick so either
     * source keeps a press held.
     */
    private static boolean rawAttackDown;
    private static long pressStartTick;
    private static long lastHeldPacketTick;
    /**
     * World tick at which the last press ended; onClientTick won't begin a new press in that same
     * tick, and the marker goes back to Long.MIN_VALUE once the button is up.
     */
    private static long suppressStartTick = Long.MIN_VALUE;

    private QuincyM1InputClient() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(QuincyM1InputClient::onMouseButton);
        NeoForge.EVENT_BUS.addListener(QuincyM1InputClient::onInteractionKeyMapping);
        NeoForge.EVENT_BUS.addListener(QuincyM1InputClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(QuincyM1InputClient::onClientLogout);
    }

    /**
     * Only the left button matters; a missing player or level drops any local press without
     * telling the server.
     */
    private static void onMouseButton(InputEvent.MouseButton.Pre event) {
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null || minecraft.level == null) {
            resetLocalPress();
            return;
        }

        // Bawa Bawa Mount blockiert Quincy M1 immer, Bow und Gun: kein
        // Start, kein Folge-Press; ein offener Press wird client-seitig aufgeloest.
        if (minecraft.player.getVehicle() instanceof BawaBawaEntity) {
            if (active) {
                // An open press sends CANCEL; with none open only local state is cleared.
                cancelPress(minecraft);
            } else {
                resetLocalPress();
            }
            return;
        }

        if (event.getAction() == InputConstants.PRESS) {
            rawAttackDown = true;
            // Each motion lock, with no screen open and an eligible ranged weapon, swallows the
            // press and notifies that lock instead of starting; the rush is checked first, so one
            // press notifies at most one lock.
            if (LichtSchildRushClient.isRushing() && minecraft.gui.screen() == null
                    && isEligibleRanged(minecraft.player)) {
                LichtSchildRushClient.notifyLocked();
                event.setCanceled(true);
                return;
            }
            if (LichtRegenMotionClient.isLocked() && minecraft.gui.screen() == null
                    && isEligibleRanged(minecraft.player)) {
                LichtRegenMotionClient.notifyLocked();
                event.setCanceled(true);
                return;
            }
            if (PfeilSturmMotionClient.isLocked() && minecraft.gui.screen() == null
                    && isEligibleRanged(minecraft.player)) {
                PfeilSturmMotionClient.notifyLocked();
                event.setCanceled(true);
                return;
            }
            // Otherwise the click passes on unchanged, though onInteractionKeyMapping may still
            // cancel the vanilla attack.
            if (!isInGameEligible(minecraft)) {
                return;
            }
            beginPress(minecraft);
            event.setCanceled(true);
        } else if (event.getAction() == InputConstants.RELEASE) {
            rawAttackDown = false;
            if (active) {
                // A release with a screen open counts as an abort and sends CANCEL rather than
                // RELEASE.
                if (minecraft.gui.screen() == null) {
                    releasePress(minecraft);
                } else {
                    cancelPress(minecraft);
                }
                // Der Release eines aktiven Quincy-M1-Press wird nicht weitergereicht.
                event.setCanceled(true);
            }
        }
    }

    // Unterdrueckt den Vanilla-Angriff, solange ein Press laeuft oder eine Quincy-Fernwaffe nutzbar ist.
    private static void onInteractionKeyMapping(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return;
        }

        // Also cancels with no press active, so an eligible ranged weapon never swings or attacks
        // in vanilla on left click.
        if (active || isEligibleRanged(minecraft.player)) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.options == null || minecraft.player == null || minecraft.level == null) {
            resetLocalPress();
            return;
        }

        KeyMapping attackKey = minecraft.options.keyAttack;
        // && binds tighter than ||, so this is rawAttackDown OR (key bound AND key down).
        boolean attackDown = rawAttackDown || attackKey != null && attackKey.isDown();
        boolean eligible = isInGameEligible(minecraft);

        // An open press is cancelled when eligibility lapses, released when the button is up,
        // otherwise kept alive; the return keeps a new press from starting in this tick.
        if (active) {
            if (!eligible) {
                cancelPress(minecraft);
            } else if (!attackDown) {
                releasePress(minecraft);
            } else {
                sendHeldHeartbeat(minecraft);
            }
            return;
        }

        if (!attackDown) {
            suppressStartTick = Long.MIN_VALUE;
        }

        // Example: a release at tick 200 sets the marker to 200, so a button still read as down
        // that tick starts nothing; at tick 201 a held button starts a new press.
        if (attackDown && eligible && minecraft.level.getGameTime() != suppressStartTick) {
            beginPress(minecraft);
        }
    }

    private static void beginPress(Minecraft minecraft) {
        // Ignores a second start while a press is open; the heartbeat baseline equals the start
        // tick, so the first HELD comes HELD_HEARTBEAT_TICKS later.
        if (minecraft == null || minecraft.player == null || minecraft.level == null || active) {
            return;
        }

        active = true;
        pressStartTick = minecraft.level.getGameTime();
        lastHeldPacketTick = pressStartTick;

        // Lokales Charge-Feedback nur fuer einen echten Quincy-Bogen in der Haupthand.
        if (QuincyBasicCombatService.isQuincyBowStack(minecraft.player.getMainHandItem())) {
            QuincyM1ChargeClient.start(minecraft.player, minecraft.player.getMainHandItem());
        } else {
            QuincyM1ChargeClient.stop();
        }

        // START always reports zero held ticks.
        sendPacket(QuincyM1Payload.Action.START, 0);
    }

    private static void releasePress(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null) {
            resetLocalPress();
            return;
        }

        // Only a Quincy bow gets the local shot effect; the server still gets RELEASE with the
        // held duration for any weapon.
        if (QuincyBasicCombatService.isQuincyBowStack(minecraft.player.getMainHandItem())) {
            QuincyM1ChargeClient.triggerShoot(minecraft.player);
        }
        sendPacket(QuincyM1Payload.Action.RELEASE, heldTicks(minecraft));
        suppressStartTick = minecraft.level == null ? Long.MIN_VALUE : minecraft.level.getGameTime();
        resetLocalPress();
    }

    /**
     * CANCEL goes out only when a player exists, but local state and the same-tick marker are set
     * either way.
     */
    private static void cancelPress(Minecraft minecraft) {
        if (minecraft != null && minecraft.player != null) {
            sendPacket(QuincyM1Payload.Action.CANCEL, heldTicks(minecraft));
        }
        suppressStartTick = minecraft == null || minecraft.level == null
                ? Long.MIN_VALUE
                : minecraft.level.getGameTime();
        resetLocalPress();
    }

    private static void sendHeldHeartbeat(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null) {
            return;
        }

        long now = minecraft.level.getGameTime();
        if (now - lastHeldPacketTick < HELD_HEARTBEAT_TICKS) {
            return;
        }
        lastHeldPacketTick = now;
        sendPacket(QuincyM1Payload.Action.HELD, heldTicks(minecraft));
    }

    /**
     * Muzzle positions are read for the current world tick and are null without a level or without
     * a Quincy gun in either hand.
     */
    private static void sendPacket(QuincyM1Payload.Action action, int heldTicks) {
        // Muendungspositionen werden nur mitgeschickt, wenn eine Quincy-Gun gehalten wird.
        Minecraft minecraft = Minecraft.getInstance();
        long worldTick = minecraft == null || minecraft.level == null
                ? Long.MIN_VALUE
                : minecraft.level.getGameTime();
        boolean gunActive = minecraft != null && minecraft.player != null
                && (QuincyRangedWeaponProfiles.isQuincyGunStack(minecraft.player.getMainHandItem())
                || QuincyRangedWeaponProfiles.isQuincyGunStack(minecraft.player.getOffhandItem()));
        Vec3 rightMuzzle = worldTick == Long.MIN_VALUE || !gunActive
                ? null
                : QuincyGunMuzzleTracker.getWorldRightMuzzle(worldTick);
        Vec3 leftMuzzle = worldTick == Long.MIN_VALUE || !gunActive
                ? null
                : QuincyGunMuzzleTracker.getWorldLeftMuzzle(worldTick);
        ClientPacketDistributor.sendToServer(new QuincyM1Payload(
                action,
                heldTicks,
                rightMuzzle,
                leftMuzzle));
    }

    private static int heldTicks(Minecraft minecraft) {
        // pressStartTick is 0 after a reset, so no open press gives 0; a start at 100 read at 107
        // gives 7, and a clock running backwards clamps to 0.
        if (minecraft == null || minecraft.level == null || pressStartTick <= 0) {
            return 0;
        }
        return (int) Math.max(0L, minecraft.level.getGameTime() - pressStartTick);
    }

    /**
     * Also clears rawAttackDown, so a later tick won't treat the button as held until a new mouse
     * event arrives.
     */
    private static void resetLocalPress() {
        active = false;
        rawAttackDown = false;
        pressStartTick = 0L;
        lastHeldPacketTick = 0L;
        // Ohne Press muss der lokale Charge-Zustand sofort verschwinden.
        QuincyM1ChargeClient.stop();
    }

    /**
     * Needs no open screen, a grabbed mouse, none of the three motion locks, and a usable Quincy
     * ranged weapon.
     */
    private static boolean isInGameEligible(Minecraft minecraft) {
        return minecraft != null
                && minecraft.gui.screen() == null
                && minecraft.mouseHandler.isMouseGrabbed()
                && minecraft.player != null
                && minecraft.level != null
                && !LichtSchildRushClient.isRushing()
                && !LichtRegenMotionClient.isLocked()
                && !PfeilSturmMotionClient.isLocked()
                && isEligibleRanged(minecraft.player);
    }

    private static boolean isEligibleRanged(Player player) {
        return player != null
                && !(player.getVehicle() instanceof BawaBawaEntity)
                && QuincyBasicCombatService.isValidQuincyRangedUserClient(player);
    }

    /**
     * Logout drops the local press without sending CANCEL and clears cached muzzle positions.
     */
    private static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        resetLocalPress();
        QuincyGunMuzzleTracker.clear();
    }
}
