/*
 * Drives the local player's client-side movement extras from NeoForge events. Movement-input
 * events turn pressed keys into forward/strafe axes, may strip sneak, and send slide input to the
 * server only on a change or a heartbeat. Client ticks detect jump presses, force sprint for
 * auto-run or sideways sprinting, and advance a visual step ramp for each player in the level. The
 * FOV event and the public camera helpers read that shared static state back: FOV is scaled from
 * momentum, and the first-person camera is lifted by the active StepRamp offset.
 */
package net.mcreator.bleachcraft.client.movement;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.IdentityHashMap;
import java.util.Map;

import net.mcreator.bleachcraft.client.weapon.WeaponSheatheClient;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.SubmarineEntity;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.mcreator.bleachcraft.movement.AirWalkHandler;
import net.mcreator.bleachcraft.movement.OmniMovementInput;
import net.mcreator.bleachcraft.movement.SmoothMovementHandler;
import net.mcreator.bleachcraft.network.MovementJumpPayload;
import net.mcreator.bleachcraft.network.SlideInputPayload;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

public final class SmoothMovementClient {
    /**
     * Depth in blocks below the feet that hasNaturalGroundBelow scans before a step ramp may run.
     */
    private static final double NATURAL_STEP_SUPPORT_SCAN = 1.45D;
    /**
     * Number of sendIfChanged calls after which a held slide is sent again even though nothing
     * changed.
     */
    private static final int HELD_RESEND_TICKS = 4;
    /**
     * Registered with no default binding, so auto-run cannot be toggled until the player binds
     * this key.
     */
    private static final KeyMapping AUTO_RUN_TOGGLE = new KeyMapping("key.bleachcraft.auto_run_toggle", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), FlashstepKeyClient.MOVEMENT_CATEGORY);

    /**
     * This and the two axis fields hold the values in the last SlideInputPayload sent, not the
     * latest input; they change only when a packet goes out.
     */
    private static boolean lastWantsSlide;
    /**
     * Jump key state from the previous tick, so a held jump sends one MovementJumpPayload, on the
     * press only.
     */
    private static boolean lastJumpDown;
    /**
     * True while this class itself set the player sprinting, so applyEnhancedSprint takes back
     * only sprint it started.
     */
    private static boolean forcedEnhancedSprint;
    private static float lastForward;
    private static float lastStrafe;
    /**
     * Counts sendIfChanged calls since the last packet and is reset to zero on every send.
     */
    private static int resendTicks;
    /**
     * Keyed by object identity, so a new Player instance for the same entity gets a fresh ramp.
     */
    private static final Map<Player, StepRamp> STEP_RAMPS = new IdentityHashMap<>();
    /**
     * Level the ramps belong to; offsets are only given for players in this level, and a different
     * client level clears every ramp.
     */
    private static ClientLevel rampLevel;

    private SmoothMovementClient() {
    }

    /**
     * Key mappings go on the mod bus; the input, tick and FOV listeners go on the NeoForge game
     * bus.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(SmoothMovementClient::onRegisterKeyMappings);
        NeoForge.EVENT_BUS.addListener(SmoothMovementClient::onMovementInput);
        NeoForge.EVENT_BUS.addListener(SmoothMovementClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(SmoothMovementClient::onComputeFov);
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(AUTO_RUN_TOGGLE);
    }

    /**
     * Every early exit first sends a forced release if the last packet held a slide, so a slide is
     * not left held on the server once input stops flowing.
     */
    private static void onMovementInput(MovementInputUpdateEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        ClientInput input = event.getInput();
        // Riding either of these vehicles suspends movement input handling entirely.
        if (player != null
                && (player.getVehicle() instanceof BawaBawaEntity || player.getVehicle() instanceof SubmarineEntity)) {
            if (lastWantsSlide) {
                sendIfChanged(false, 0.0F, 0.0F, true);
            }
            return;
        }
        if (player == null || minecraft.level == null || minecraft.gui.screen() != null || input == null) {
            if (lastWantsSlide) {
                sendIfChanged(false, 0.0F, 0.0F, true);
            }
            return;
        }

        // Both axes come from the raw key presses and are -1, 0 or 1; opposite keys held together
        // cancel to 0.
        Input keys = input.keyPresses;
        float forward = movementAxis(keys.forward(), keys.backward());
        float strafe = movementAxis(keys.left(), keys.right());
        boolean wantsSlide = false;
        boolean airWalking = AirWalkHandler.shouldSuppressAirWalkSneak(player);

        // Input is rebuilt with only the sneak flag cleared, keeping every other key as pressed.
        if ((wantsSlide || airWalking) && canSuppressSneak(minecraft, player)) {
            input.keyPresses = new Input(
                    keys.forward(),
                    keys.backward(),
                    keys.left(),
                    keys.right(),
                    keys.jump(),
                    false,
                    keys.sprint()
            );
        }

        // Sprint or auto-run with forward or sideways input marks fast movement before the slide
        // prediction and the packet below.
        if (requestsEnhancedSprint(keys, forward, strafe)) {
            SmoothMovementHandler.markLocalFastMovement(player);
        }
        SmoothMovementHandler.handleClientSlidePrediction(player, wantsSlide, forward, strafe);
        sendIfChanged(wantsSlide, forward, strafe, false);
    }


    /**
     * Ramps advance first and on every tick, even with no player, so level changes and pauses are
     * handled before any early return.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        updateVisualStepRamps(minecraft);

        LocalPlayer player = minecraft.player;
        if (player != null
                && (player.getVehicle() instanceof BawaBawaEntity || player.getVehicle() instanceof SubmarineEntity)) {
            if (lastWantsSlide) {
                sendIfChanged(false, 0.0F, 0.0F, true);
            }
            // With the edge cleared, a jump key still held on the first tick after leaving the
            // vehicle counts as a new press.
            lastJumpDown = false;
            forcedEnhancedSprint = false;
            return;
        }

        // Input counts only with a live, non-spectator player, no screen open and the mouse
        // grabbed by the game window.
        boolean allowInput = player != null
                && minecraft.level != null
                && minecraft.gui.screen() == null
                && minecraft.mouseHandler.isMouseGrabbed()
                && player.isAlive()
                && !player.isSpectator();
        // Runs before the input gate is applied, since it does its own screen check and works
        // without a player.
        handleAutoRunToggle(minecraft, player);

        // A jump is reported only on the tick the key goes from up to down, and not while a weapon
        // action lock holds.
        boolean jumpDown = allowInput && minecraft.options.keyJump.isDown() && !WeaponSheatheClient.localActionLocked();
        if (jumpDown && !lastJumpDown) {
            // player cannot be null here, because jumpDown requires allowInput.
            SmoothMovementHandler.handleLocalSlideMomentumJump(player);
            // Send the jump edge to the server together with the sprint intent
            // so the jump path can keep omnidirectional momentum.
            float forward = movementAxis(minecraft.options.keyUp.isDown(), minecraft.options.keyDown.isDown());
            float strafe = movementAxis(minecraft.options.keyLeft.isDown(), minecraft.options.keyRight.isDown());
            // The payload's sprint flag reads the physical sprint key; e.g. sprint with only left
            // held gives forward 0, strafe 1 and true, while sprint with back held gives false.
            boolean wantsOmniSprintJump = allowInput && requestsEnhancedSprint(
                    minecraft.options.keySprint.isDown(), forward, strafe);
            ClientPacketDistributor.sendToServer(
                    new MovementJumpPayload(wantsOmniSprintJump, forward, strafe));
        }

        if (allowInput) {
            applyEnhancedSprint(minecraft, player);
            SmoothMovementHandler.handleLocalSlideAirMomentum(player);
        } else {
            forcedEnhancedSprint = false;
            // Only a missing player or level clears the ramps; other input
            // locks keep the last sample.
            if (player == null || minecraft.level == null) {
                resetVisualStepRamps();
            }
        }

        // Stored last so the next tick compares against this tick's key state.
        lastJumpDown = jumpDown;
    }

    /**
     * Sends when the slide flag flips, an axis moves by more than 0.01, a release is forced, or a
     * held slide has gone HELD_RESEND_TICKS calls without a send; e.g. a steady held slide goes
     * out on every fourth call.
     */
    private static void sendIfChanged(boolean wantsSlide, float forward, float strafe, boolean forceRelease) {
        boolean changed = wantsSlide != lastWantsSlide
                || Math.abs(forward - lastForward) > 0.01F
                || Math.abs(strafe - lastStrafe) > 0.01F;

        // A held slide is re-sent periodically so a single lost packet
        // cannot leave the server with stale input.
        boolean heldState = wantsSlide;
        // Counted on every call, including calls that send nothing.
        resendTicks++;
        boolean heartbeat = heldState && resendTicks >= HELD_RESEND_TICKS;
        if (changed || forceRelease || heartbeat) {
            ClientPacketDistributor.sendToServer(new SlideInputPayload(wantsSlide, forward, strafe));
            lastWantsSlide = wantsSlide;
            lastForward = forward;
            lastStrafe = strafe;
            resendTicks = 0;
        }
    }

    private static boolean requestsEnhancedSprint(Input keys, float forward, float strafe) {
        // Null key presses count as no request; otherwise auto-run stands in for the sprint key.
        return keys != null && requestsEnhancedSprint(keys.sprint() || MovementClientSettings.isAutoRunEnabled(), forward, strafe);
    }

    private static boolean requestsEnhancedSprint(boolean sprintKeyDown, float forward, float strafe) {
        return sprintKeyDown && allowsForwardOrSideInput(forward, strafe);
    }

    /**
     * For the local player the run animation also follows the sprint intent computed from the keys
     * right now; remote players depend on their synchronized sprint flag alone.
     */
    public static boolean isRunAnimationRequested(AbstractClientPlayer player) {
        if (player == null) {
            return false;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (player instanceof LocalPlayer localPlayer && minecraft.player == localPlayer) {
            float forward = movementAxis(minecraft.options.keyUp.isDown(), minecraft.options.keyDown.isDown());
            float strafe = movementAxis(minecraft.options.keyLeft.isDown(), minecraft.options.keyRight.isDown());
            boolean localIntent = requestsEnhancedSprint(minecraft.options.keySprint.isDown()
                                                                 || MovementClientSettings.isAutoRunEnabled(),
                                                         forward,
                                                         strafe)
                    && canApplyEnhancedSprint(minecraft, localPlayer);
            return resolveRunAnimationRequest(player.isSprinting(), true, localIntent);
        }
        // Remote players use only the entity's synchronized sprint flag.
        return resolveRunAnimationRequest(player.isSprinting(), false, false);
    }

    /**
     * Local intent counts only for the local player; e.g. (false, false, true) gives false and
     * (false, true, true) gives true.
     */
    public static boolean resolveRunAnimationRequest(boolean entitySprinting,
                                                     boolean localPlayer,
                                                     boolean localIntent) {
        return entitySprinting || (localPlayer && localIntent);
    }

    /**
     * Drains every queued click, so several presses within one tick toggle auto-run once; while a
     * screen is open nothing is consumed.
     */
    private static void handleAutoRunToggle(Minecraft minecraft, LocalPlayer player) {
        if (minecraft == null || minecraft.gui.screen() != null) {
            return;
        }

        boolean pressed = false;
        while (AUTO_RUN_TOGGLE.consumeClick()) {
            pressed = true;
        }
        if (!pressed) {
            return;
        }

        // The new state is always toggled, but it is announced in chat only when a player exists.
        boolean enabled = MovementClientSettings.toggleAutoRun();
        if (player != null) {
            player.sendSystemMessage(Component.literal("Auto Run " + (enabled ? "ON" : "OFF")));
        }
    }

    /**
     * Forces sprint on each tick that auto-run or the sprint key pairs with forward or side input
     * and the player may sprint; otherwise it clears the recorded omni input and, when allowed,
     * takes back sprint it forced.
     */
    private static void applyEnhancedSprint(Minecraft minecraft, LocalPlayer player) {
        if (minecraft == null || player == null) {
            forcedEnhancedSprint = false;
            return;
        }

        float forward = movementAxis(minecraft.options.keyUp.isDown(), minecraft.options.keyDown.isDown());
        float strafe = movementAxis(minecraft.options.keyLeft.isDown(), minecraft.options.keyRight.isDown());
        boolean physicalSprintKeyDown = minecraft.options.keySprint.isDown();
        boolean shouldForce = requestsEnhancedSprint(
                physicalSprintKeyDown || MovementClientSettings.isAutoRunEnabled(),
                forward,
                strafe)
                && canApplyEnhancedSprint(minecraft, player);

        if (shouldForce) {
            player.setSprinting(true);
            forcedEnhancedSprint = true;
            SmoothMovementHandler.recordOmniSprintInput(player, forward, strafe);
            SmoothMovementHandler.markLocalFastMovement(player);
            return;
        }

        SmoothMovementHandler.clearOmniSprintInput(player);
        if (OmniMovementInput.shouldReleaseForcedSprint(forcedEnhancedSprint, physicalSprintKeyDown)) {
            // Release only sprint state forced by this auto-run/omni-sprint path.
            player.setSprinting(false);
            forcedEnhancedSprint = false;
        } else if (!player.isSprinting()) {
            forcedEnhancedSprint = false;
        }
    }

    private static void onComputeFov(ViewportEvent.ComputeFov event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return;
        }

        // The momentum and bow multipliers stack; a product that is not finite, not positive, or
        // within 0.0001 of 1 leaves FOV untouched.
        float multiplier = getMomentumFovMultiplier(player) * SpiritBowItem.getClientFovMultiplier(player);
        if (!Float.isFinite(multiplier) || multiplier <= 0.0F || Math.abs(multiplier - 1.0F) < 0.0001F) {
            return;
        }

        event.setFOV(event.getFOV() * multiplier);
    }

    /**
     * Maps momentum to a factor from 1.0 to 1.065; e.g. strength 0.56 with no slide gives (0.56 -
     * 0.30) / 0.52 = 0.5, so 1.0325, and the full boost needs 0.82, or 0.72 while the last sent
     * slide flag is set.
     */
    public static float getMomentumFovMultiplier(LocalPlayer player) {
        if (player == null) {
            return 1.0F;
        }
        double speed = SmoothMovementHandler.getMomentumStrength(player);
        double slideBias = lastWantsSlide ? 0.10D : 0.0D;
        double strength = Mth.clamp((speed + slideBias - 0.30D) / 0.52D, 0.0D, 1.0D);
        // Wall-jump bursts keep a minimum FOV boost.
        if (SmoothMovementHandler.isWallJumpBurstActive(player)) {
            // A floor of 0.65 gives a factor of about 1.042.
            strength = Math.max(strength, 0.65D);
        }
        return 1.0F + (float) (strength * 0.065D);
    }

    /**
     * Offsets of 0.001 or less are skipped, so on flat ground the same position object is
     * returned.
     */
    public static Vec3 smoothFirstPersonCamera(Player player, Vec3 targetCameraPos, float partialTicks) {
        if (player == null || targetCameraPos == null) {
            return targetCameraPos;
        }

        double offset = getVisualStepYOffset(player, partialTicks);
        return Math.abs(offset) > 0.001D ? targetCameraPos.add(0.0D, offset, 0.0D) : targetCameraPos;
    }

    /**
     * Zero for players outside the tracked level or without a ramp; the interpolated Y lets the
     * ramp return how far its eased height sits from where the player is drawn.
     */
    public static double getVisualStepYOffset(Player player, float partialTicks) {
        if (player == null || player.level() != rampLevel) {
            return 0.0D;
        }
        StepRamp ramp = STEP_RAMPS.get(player);
        return ramp == null ? 0.0D : ramp.offset(partialTicks, player.getPosition(partialTicks).y);
    }

    /**
     * The next tick's update builds a new ramp, which starts out reset.
     */
    public static void clearVisualStepRamp(Player player) {
        STEP_RAMPS.remove(player);
    }

    /**
     * Called once per client tick: adopts a new level by clearing ramps, freezes while paused,
     * prunes stale players, then feeds each player in the level its movement for this tick.
     */
    private static void updateVisualStepRamps(Minecraft minecraft) {
        if (minecraft.level != rampLevel) {
            resetVisualStepRamps();
            rampLevel = minecraft.level;
        }
        if (rampLevel == null) {
            return;
        }
        if (minecraft.isPaused()) {
            // No simulation advances while paused. Preserve the current frame
            // so resuming continues the ramp rather than manufacturing a jump.
            return;
        }
        // A tracked player is dropped when removed or when the level's entity for its id is now a
        // different object.
        STEP_RAMPS.keySet().removeIf(tracked -> tracked.isRemoved()
                || rampLevel.getEntity(tracked.getId()) != tracked);
        for (Player player : rampLevel.players()) {
            // Horizontal motion is this tick's XZ delta, and yo is last tick's Y, which StepRamp
            // checks against its own stored Y for continuity.
            STEP_RAMPS.computeIfAbsent(player, key -> new StepRamp()).update(
                    player.tickCount,
                    player.yo,
                    player.getY(),
                    player.getX() - player.xo,
                    player.getZ() - player.zo,
                    isStepRampBaseAllowed(player),
                    SmoothMovementHandler.isFreshSmoothStepDownTransition(player));
        }
    }

    /**
     * A ramp may only run while walking on real terrain: not flying, swimming, climbing, riding,
     * air or water walking, with vertical speed at most 0.02, and either on ground or in a
     * supported step-down.
     */
    private static boolean isStepRampBaseAllowed(Player player) {
        if (!player.isAlive() || player.isSpectator() || player.isSleeping() || player.isPassenger()
                || player.isFallFlying() || player.getAbilities().flying || player.isInWater() || player.isInLava()
                || player.onClimbable() || AirWalkHandler.isAirWalking(player)
                || AirWalkHandler.isWaterWalking(player)) {
            return false;
        }
        // Covers a smoothed step-down tick where the player is not flagged on ground but kept the
        // same Y and would collide 0.03 lower.
        boolean supportedDescent = !player.onGround()
                && SmoothMovementHandler.isSmoothStepDownTransitionActive(player)
                && Math.abs(player.getY() - player.yo) < 1.0E-4D
                && !player.level().noCollision(player, player.getBoundingBox().move(0.0D, -0.03D, 0.0D));
        return (player.onGround() || supportedDescent)
                && player.getDeltaMovement().y <= 0.02D
                && hasNaturalGroundBelow(player, NATURAL_STEP_SUPPORT_SCAN);
    }

    /**
     * Looks for any block with a collision shape under the footprint, from just below the feet to
     * scanDown lower, ignoring air-walk platforms.
     */
    private static boolean hasNaturalGroundBelow(Player player, double scanDown) {
        if (player == null || player.level() == null) {
            return false;
        }

        AABB box = player.getBoundingBox();
        // The 0.05 inset keeps a box edge lying exactly on a block boundary from adding the next
        // column; e.g. maxX 11.0 gives floor(10.95) = 10.
        int minX = Mth.floor(box.minX + 0.05D);
        int maxX = Mth.floor(box.maxX - 0.05D);
        int minZ = Mth.floor(box.minZ + 0.05D);
        int maxZ = Mth.floor(box.maxZ - 0.05D);
        // With feet at y 64.0 and scanDown 1.45, startY is 63 and minY is 62, so two layers are
        // scanned from the top down.
        int startY = Mth.floor(box.minY - 0.05D);
        int minY = Mth.floor(box.minY - scanDown);

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = startY; y >= minY; y--) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    pos.set(x, y, z);
                    BlockState state = player.level().getBlockState(pos);
                    if (state.isAir() || AirWalkHandler.isAirWalkPlatformBlock(state)) {
                        continue;
                    }

                    // Non-air blocks without a collision shape do not count as support.
                    if (!state.getCollisionShape(player.level(), pos).isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void resetVisualStepRamps() {
        STEP_RAMPS.clear();
        rampLevel = null;
    }

    /**
     * Sprint is also refused while sneaking by state or by key, using an item, blinded, or at food
     * level 6 or below unless the player may fly.
     */
    private static boolean canApplyEnhancedSprint(Minecraft minecraft, LocalPlayer player) {
        return minecraft.gui.screen() == null
                && player.isAlive()
                && !player.isSpectator()
                && !player.isPassenger()
                && !player.isFallFlying()
                && !player.getAbilities().flying
                && !player.isInWater()
                && !player.isInLava()
                && !player.onClimbable()
                && !player.isShiftKeyDown()
                && !minecraft.options.keyShift.isDown()
                && !player.isUsingItem()
                && !player.hasEffect(MobEffects.BLINDNESS)
                && (player.getFoodData().getFoodLevel() > 6 || player.getAbilities().mayfly);
    }

    /**
     * Backward input always refuses; otherwise forward or either strafe direction qualifies, e.g.
     * (0, -1) is true while (-1, 1) and (0, 0) are false.
     */
    private static boolean allowsForwardOrSideInput(float forward, float strafe) {
        if (forward < -0.01F) {
            return false;
        }
        return forward > 0.01F || Math.abs(strafe) > 0.01F;
    }

    /**
     * Sneak is only stripped during ordinary movement, not while riding, gliding, flying,
     * swimming, in lava or climbing.
     */
    private static boolean canSuppressSneak(Minecraft minecraft, LocalPlayer player) {
        if (minecraft == null || player == null) {
            return false;
        }
        return !player.isPassenger()
                && !player.isFallFlying()
                && !player.getAbilities().flying
                && !player.isInWater()
                && !player.isInLava()
                && !player.onClimbable();
    }

    /**
     * Positive key alone gives 1, negative alone gives -1, and both or neither give 0.
     */
    private static float movementAxis(boolean positive, boolean negative) {
        if (positive == negative) {
            return 0.0F;
        }
        return positive ? 1.0F : -1.0F;
    }
}
