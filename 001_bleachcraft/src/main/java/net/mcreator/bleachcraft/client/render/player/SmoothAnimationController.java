/*
 * Extends the GeckoLib animation controller so callers can queue clip times that are applied right
 * after the base controller updates its state on each pass. There are three kinds of request: a
 * held-action seek, a one-shot action seek that is deduplicated by token and name, and a loop
 * alignment that repeats until it lands outside a transition. In the same pass, the action seek
 * wins over loop alignment. Every pending time is reset to NaN at the end of checkControllerState,
 * so a request must be queued again before each pass it should affect. extractControllerState also
 * copies the current and previous clip names, their times and a cosine blend weight into the
 * player render state, and forces sine easing on transitions.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.EasingType;
import com.geckolib.animation.object.LoopType;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.AnimationTimeline;
import com.geckolib.animation.state.ControllerState;
import com.geckolib.loading.math.MolangQueries;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

/**
 * Animation controller that can realign its timeline to externally supplied clip times and eases transitions.
 */
public final class SmoothAnimationController<T extends GeoAnimatable> extends AnimationController<T>
{
	/**
	 * Long.MIN_VALUE together with the empty name marks that no action has been seen yet, so a
	 * first call with exactly that token and a null or empty name counts as a repeat and is
	 * ignored.
	 */
	private long synchronizedActionToken = Long.MIN_VALUE;

	private String synchronizedActionName = "";

	/**
	 * NaN means no action seek is queued; a finite value is used for one pass and then reset.
	 */
	private double pendingSynchronizedSeconds = Double.NaN;

	private long synchronizedLoopToken = Long.MIN_VALUE;

	private String synchronizedLoopName = "";

	/**
	 * Set by a new loop token or name, and cleared when an alignment completes outside a
	 * transition or when a new action seek arrives.
	 */
	private boolean loopAlignmentActive;

	private double pendingLoopSeconds = Double.NaN;

	public SmoothAnimationController(final String name, final int transitionTicks, final AnimationStateHandler<T> animationStateHandler)
	{
		super(name, transitionTicks, animationStateHandler);
	}

	public void restartAnimation(final RawAnimation animation)
	{
		// Clearing the current raw animation means setAnimation never compares against the
		// animation already playing; a null or stage-less animation skips this and is passed
		// straight through.
		if (animation != null && animation.getStageCount() > 0)
			this.currentRawAnimation = null;

		this.setAnimation(animation);
	}

	/**
	 * Queues a one-time seek to the given clip time, once per distinct action token and name.
	 */
	public void synchronizeActionToSeconds(final long actionToken, final String actionName, final double actionSeconds)
	{
		final String safeActionName = actionName == null ? "" : actionName;
		// Repeated calls with the same token and name leave the earlier request alone, so the seek
		// fires once; changing either value queues it again.
		if (actionToken == this.synchronizedActionToken && safeActionName.equals(this.synchronizedActionName))
			return;

		this.synchronizedActionToken = actionToken;
		this.synchronizedActionName = safeActionName;
		// Negative times clamp to zero (-0.3 becomes 0.0), while NaN or infinite times queue
		// nothing.
		this.pendingSynchronizedSeconds = Double.isFinite(actionSeconds) ? Math.max(0.0D, actionSeconds) : Double.NaN;
		// A new action cancels any loop alignment still in progress.
		this.loopAlignmentActive = false;
		this.pendingLoopSeconds = Double.NaN;
	}

	/** Places a sword layer at the given clip time, taking precedence over any pending loop alignment. */
	public void seekSwordActionToSeconds(final long actionToken, final String actionName, final double actionSeconds)
	{
		this.synchronizeActionToSeconds(actionToken, actionName, actionSeconds);
		// Writing the time again after the deduplicating call makes this seek apply on every call,
		// even for a token that was already seen.
		this.pendingSynchronizedSeconds = Double.isFinite(actionSeconds) ? Math.max(0.0D, actionSeconds) : Double.NaN;
	}

	/**
	 * Realigns a loop to an absolute clip time until the alignment lands outside a transition.
	 */
	public void synchronizeLoopToSeconds(final long loopToken, final String loopName, final double loopSeconds)
	{
		final String safeLoopName = loopName == null ? "" : loopName;
		// Alignment restarts only when the token or name changes; once it completes, further calls
		// with the same loop leave it inactive and queue nothing.
		if (loopToken != this.synchronizedLoopToken || !safeLoopName.equals(this.synchronizedLoopName))
		{
			this.synchronizedLoopToken = loopToken;
			this.synchronizedLoopName = safeLoopName;
			this.loopAlignmentActive = true;
		}

		if (this.loopAlignmentActive)
			this.pendingLoopSeconds = Double.isFinite(loopSeconds) ? Math.max(0.0D, loopSeconds) : Double.NaN;
	}

	public void seekHeldActionToSeconds(final double actionSeconds)
	{
		this.seekHeldActionToSeconds(actionSeconds, false);
	}

	/**
	 * Places a held action at an absolute sampled time. When anchored, the time is measured from the first
	 * animation stage instead of from the start of the transition.
	 */
	public void seekHeldActionToSeconds(final double actionSeconds, final boolean absolute)
	{
		this.pendingHeldSeconds = Double.isFinite(actionSeconds) ? Math.max(0.0D, actionSeconds) : Double.NaN;
		// When absolute is false, the transition length is subtracted from the time before stages
		// are walked.
		this.pendingHeldAnchored = absolute;
	}
	private double pendingHeldSeconds = Double.NaN;
	private boolean pendingHeldAnchored;

	@Override
	protected boolean checkControllerState(final T animatable, final GeoRenderState renderState, final AnimatableManager<T> animatableManager, final GeoModel<T> model)
	{
		final boolean needsAnimation = super.checkControllerState(animatable, renderState, animatableManager, model);
		// The held seek runs first; when heldFrame returns null because the time is still inside
		// the transition, the base controller's time and point are kept.
		if (needsAnimation && this.timeline != null && Double.isFinite(this.pendingHeldSeconds))
		{
			final SynchronizedFrame held = heldFrame(this.timeline, this.pendingHeldSeconds, this.easingOverride, this.pendingHeldAnchored);
			if (held != null)
			{
				this.timelineTime = held.timelineTime();
				this.animationPoint = held.animationPoint();
			}
		}
		this.pendingHeldSeconds = Double.NaN;
		// An action seek overrides any held result, and its stage is found from the timeline time
		// that the held seek may have just set.
		if (needsAnimation && this.timeline != null && Double.isFinite(this.pendingSynchronizedSeconds))
		{
			final SynchronizedFrame synchronizedFrame = synchronizedFrame(this.timeline, this.timelineTime, this.pendingSynchronizedSeconds, this.easingOverride);
			this.timelineTime = synchronizedFrame.timelineTime();
			this.animationPoint = synchronizedFrame.animationPoint();
		}
		else if (needsAnimation && this.timeline != null && this.loopAlignmentActive && Double.isFinite(this.pendingLoopSeconds))
		{
			final LoopAlignmentFrame alignedFrame = alignedLoopFrame(this.timeline, this.timelineTime, this.pendingLoopSeconds, this.easingOverride);
			this.timelineTime = alignedFrame.timelineTime();
			this.animationPoint = alignedFrame.animationPoint();
			// Alignment stays active, and is retried on the next queued call, while the timeline
			// is still in a transition.
			this.loopAlignmentActive = !alignedFrame.complete();
		}
		// Both queues are cleared even when no animation was needed, so stale times never carry
		// over.
		this.pendingSynchronizedSeconds = Double.NaN;
		this.pendingLoopSeconds = Double.NaN;
		return needsAnimation;
	}

	/** Moves the current animation stage to the given clip time, clamped to the clip's length. */
	static SynchronizedFrame synchronizedFrame(final AnimationTimeline timeline, final double timelineTime, final double animationSeconds, final EasingType easing)
	{
		final AnimationTimeline.Stage stage = timeline.getAnimationStage(timelineTime);
		// The time is clamped to the clip length: with a 1.5 s clip, a request for 2.0 s lands at
		// the stage start plus 1.5.
		final double localTime = Math.clamp(animationSeconds, 0.0D, stage.animation().length());
		return new SynchronizedFrame(stage.startTime() + localTime, AnimationPoint.createFor(stage.animation(), easing, stage.loopType(), localTime));
	}

	record SynchronizedFrame(double timelineTime, AnimationPoint animationPoint) {}

	/** Samples a held pose at a time measured from the start of the transition. */
	static SynchronizedFrame heldFrame(final AnimationTimeline timeline, final double seconds, final EasingType easing)
	{
		return heldFrame(timeline, seconds, easing, false);
	}

	static SynchronizedFrame heldFrame(final AnimationTimeline timeline, final double seconds, final EasingType easing, final boolean absolute)
	{
		// Seconds are converted to ticks at 20 per second for comparison with the transition
		// length. With a 5-tick transition, 0.2 s is 4 ticks and returns null; 0.5 s is 10 ticks
		// and, when not absolute, leaves 0.25 s to place.
		final double handoffTicks = seconds * 20.0D;
		if (handoffTicks < timeline.getTransitionLength())
			return null;

		double remaining = absolute ? Math.max(0.0D, seconds) : Math.max(0.0D, seconds - timeline.getTransitionLength() / 20.0D);
		AnimationTimeline.Stage finalActionStage = null;
		for (final AnimationTimeline.Stage stage : timeline.stages())
		{
			if (stage.isTransition())
				continue;

			finalActionStage = stage;
			final double length = stage.animation().length();
			// A stage's own loop type is used unless it is null or DEFAULT, in which case the
			// animation's type decides.
			final LoopType loopType = stage.loopType() != null && stage.loopType() != LoopType.DEFAULT ? stage.loopType() : stage.animation().loopType();
			final boolean loop = loopType == LoopType.LOOP;
			// A play-once stage that the remaining time fully covers is skipped and its length
			// deducted. For example, with a 1.0 s once stage and a 0.8 s loop, 2.3 s leaves 1.3 s,
			// which wraps to 0.5 s in the loop.
			if (!loop && remaining >= length)
			{
				remaining -= length;
				continue;
			}

			// A zero-length looping stage avoids the modulo and resolves to time zero.
			final double localTime = loop && length > 0.0D ? remaining % length : Math.min(remaining, length);
			return new SynchronizedFrame(stage.startTime() + localTime, AnimationPoint.createFor(stage.animation(), easing, stage.loopType(), localTime));
		}

		// A timeline made only of transitions yields no frame.
		if (finalActionStage == null)
			return null;

		// Time that runs past every play-once stage holds the last action stage at its end.
		final double localTime = finalActionStage.animation().length();
		return new SynchronizedFrame(finalActionStage.startTime() + localTime, AnimationPoint.createFor(finalActionStage.animation(), easing, finalActionStage.loopType(), localTime));
	}

	/**
	 * Aligns the current animation stage to the given clip time. While the timeline is still inside a
	 * transition, the timeline time is kept and the alignment is reported as incomplete.
	 */
	static LoopAlignmentFrame alignedLoopFrame(final AnimationTimeline timeline, final double timelineTime, final double loopSeconds, final EasingType easing)
	{
		final AnimationTimeline.Stage currentStage = timeline.getStage(timelineTime);
		final AnimationTimeline.Stage animationStage = timeline.getAnimationStage(timelineTime);
		final double localTime = Math.clamp(loopSeconds, 0.0D, animationStage.animation().length());
		final AnimationPoint animationPoint = AnimationPoint.createFor(animationStage.animation(), easing, animationStage.loopType(), localTime);
		// During a transition the timeline time is left as it is, but the sampled point is still
		// returned, and the result is marked incomplete.
		if (currentStage.isTransition())
			return new LoopAlignmentFrame(timelineTime, animationPoint, false);

		return new LoopAlignmentFrame(animationStage.startTime() + localTime, animationPoint, true);
	}

	record LoopAlignmentFrame(double timelineTime, AnimationPoint animationPoint, boolean complete) {}

	@Override
	public ControllerState extractControllerState(final T animatable, final GeoRenderState renderState, final AnimatableManager<T> animatableManager, final MolangQueries.Actor<T> actor, final GeoModel<T> model)
	{
		final ControllerState state = super.extractControllerState(animatable, renderState, animatableManager, actor, model);
		// Blend data is written only for the humanoid player render state; other states just get
		// the easing change.
		if (state != null && state.animationPoint() != null && renderState instanceof final HumanoidPlayerGeoRenderState geoState)
		{
			geoState.locomotionClip = state.animationPoint().animation().name();
			geoState.locomotionSeconds = state.animationPoint().animTime();
			// The previous-clip fields are reset on every pass, so they are only filled while a
			// transition with a previous point is running.
			geoState.previousLocomotionClip = "";
			geoState.previousLocomotionSeconds = 0.0D;
			geoState.locomotionBlend = 1.0F;
			if (state.transitionTime() >= 0.0D && state.transitionTicks() > 0 && state.prevAnimationPoint() != null)
			{
				// Progress is the transition time in seconds over the transition length converted
				// from ticks. With 10 ticks (0.5 s) and 0.25 s elapsed, progress is 0.5 and the
				// blend is 0.5 - 0.5·cos(π/2) = 0.5, rising to 1.0 at the end.
				final double progress = Math.min(1.0D, state.transitionTime() / (state.transitionTicks() / 20.0D));
				geoState.previousLocomotionClip = state.prevAnimationPoint().animation().name();
				geoState.previousLocomotionSeconds = state.prevAnimationPoint().animTime();
				geoState.locomotionBlend = (float) (0.5D - 0.5D * Math.cos(Math.PI * progress));
			}
		}
		return smoothTransition(state);
	}

	static ControllerState smoothTransition(final ControllerState state)
	{
		// Null states and states outside a transition pass through; any other state is copied with
		// every field kept except easing.
		if (state == null || state.transitionTime() < 0.0D)
			return state;

		return new ControllerState(
				state.animationPoint(),
				state.prevAnimationPoint(),
				state.transitionTime(),
				state.transitionTicks(),
				state.additive(),
				EasingType.EASE_IN_OUT_SINE,
				state.renderState(),
				state.queryValues()
		);
	}
}
