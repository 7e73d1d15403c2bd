package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;

import net.mcreator.bleachcraft.client.model.player.HumanoidPlayerAnimatable;
import net.mcreator.bleachcraft.client.movement.PlayerFlightClient;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;

/** Directional cycle selector for the dedicated <b>flight_*</b> clips. */
public final class PlayerFlightLocomotion {
    public static final Identifier RESOURCE = Identifier.fromNamespaceAndPath("bleachcraft", "player_flight");
    /**
     * Length of the exit window, in ticks, during which controller transitions are forced to zero.
     */
    static final int TRANSITION_TICKS = 4;
    /**
     * All flight clips are phase-locked to a 32-tick loop, 1.6 seconds at 20 ticks per second.
     */
    static final double LOOP_TICKS = 32;

    /** Hover plus the eight directional flight clips. */
    enum Direction {
        HOVER("flight_hover"),
        FORWARD("flight_forward"),
        FORWARD_LEFT("flight_forward_left"),
        LEFT("flight_left"),
        BACKWARD_LEFT("flight_backward_left"),
        BACKWARD("flight_backward"),
        BACKWARD_RIGHT("flight_backward_right"),
        RIGHT("flight_right"),
        FORWARD_RIGHT("flight_forward_right");

        final String clip;
        final RawAnimation animation;

        Direction(String clip) {
            this.clip = clip;
            this.animation = RawAnimation.begin().thenLoop(clip);
        }
    }

    /** Flight input captured for one frame. */
    record Input(boolean active, double forward, double left, float bodyYaw, double gameTime) {
        static final Input NONE = new Input(false, 0D, 0D, 0F, 0D);
        /**
         * The forward and left components are also exposed as the x and z parts of the direction.
         */
        double dx() {return forward;}
        double dz() {return left;}
    }

    private Direction direction = Direction.HOVER;
    private long token;
    private boolean playing;
    private double exitBlendUntil = Double.NEGATIVE_INFINITY;

    static Input capture(AbstractClientPlayer player, float bodyYaw, double now, boolean frozen) {
        PlayerFlightClient.FlightInput input = PlayerFlightClient.flightInput(player);
        return frozen || !input.active() ? Input.NONE : new Input(true, input.forward(), input.left(), bodyYaw, now);
    }

    static boolean ownsPose(HumanoidPlayerGeoRenderState state) {
        return state.flightInput.active() && !HumanoidWeaponAnimations.ownsAuthoredAction(state.weaponInput());
    }

    /** Plays the directional loop, phase-locked to the captured game time. */
    PlayState play(AnimationTest<HumanoidPlayerAnimatable> test, Input input) {
        Direction next = select(this.direction, input.forward(), input.left(), input.bodyYaw());
        // Entering flight or changing direction starts a new instance; a steady clip stays phase-locked.
        if (!this.playing || next != this.direction || !test.isCurrentAnimation(next.animation)) this.token++;
        this.direction = next;
        this.playing = true;
        this.exitBlendUntil = Double.NEGATIVE_INFINITY;
        // Zero transition ticks because the cross-fade between poses is done by
        // PlayerFlightPoseBlend rather than by the controller.
        test.controller().setTransitionTicks(0);
        test.controller().setAnimationSpeed(1D);
        test.setAnimation(this.direction.animation);
        if (test.controller() instanceof SmoothAnimationController<?> smooth)
            smooth.synchronizeLoopToSeconds(this.token, this.direction.clip, phaseSeconds(input.gameTime()));
        return PlayState.CONTINUE;
    }

    /** Stops flight playback and starts the exit window. */
    void leave(AnimationTest<HumanoidPlayerAnimatable> test, double now) {
        if (this.playing) {
            this.playing = false;
            this.direction = Direction.HOVER;
            // Only the first call after flight ends opens the window; later calls do not push it
            // further out.
            this.exitBlendUntil = now + TRANSITION_TICKS;
        }
        // During the exit window the next clip snaps in without a controller transition.
        if (now < this.exitBlendUntil) test.controller().setTransitionTicks(0);
    }

    /** Loop phase in seconds for a game time in ticks; 0 for non-finite input. */
    static double phaseSeconds(double ticks) {
        // The double modulo keeps negative times in range, for example -1 ticks gives phase 31
        // ticks, 1.55 seconds.
        return Double.isFinite(ticks) ? ((ticks % LOOP_TICKS) + LOOP_TICKS) % LOOP_TICKS / 20D : 0D;
    }

    /** Maps the input to one of eight 45-degree sectors, or hover when idle or invalid. */
    static Direction select(Direction previous, double forward, double left, float yaw) {
        if (!Double.isFinite(forward) || !Double.isFinite(left) || !Float.isFinite(yaw) || forward == 0D && left == 0D)
            return Direction.HOVER;
        double angle = Math.atan2(left, forward);
        // Rounding to the nearest 45-degree step gives 0..7 in the same order as the enum after
        // HOVER. For example, forward=1, left=1 gives angle pi/4, sector 1, FORWARD_LEFT.
        int sector = Math.floorMod((int) Math.round(angle / (Math.PI / 4D)), 8);
        // The +1 skips HOVER. The previous direction and yaw do not affect the result.
        return Direction.values()[sector + 1];
    }
}
