/*
 * Drives the model's animation from the render frame rather than from GeckoLib's own clock. The
 * controller's predicate reads the Frame stored under FRAME in the render state and plays its
 * clip, stopping when there is no frame or clip. Both the hook that starts a new animation and the
 * hook that advances an existing one then overwrite the timeline time and animation point with the
 * frame's seconds. Clips are built once per name and shared through a concurrent map.
 */
package net.mcreator.bleachcraft.client.heilig;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.util.GeckoLibUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The minimal animatable behind the Blut Vene Anhaben VFX model. Its single
 * controller plays the clip named by the {@link BlutVeneAnhabenVfxRenderer#FRAME}
 * render data and seeks it to that frame's time on every render.
 */
public final class BlutVeneAnhabenVfxObject implements GeoAnimatable {

  private static final Map<String, RawAnimation> CLIPS = new ConcurrentHashMap<>();

  static RawAnimation clip(String name) {
    return CLIPS.computeIfAbsent(name, key -> RawAnimation.begin().thenPlayAndHold(name));
  }

  private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);

  @Override
  public AnimatableInstanceCache getAnimatableInstanceCache() {
    return cache;
  }

  @Override
  public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    controllers.add(new SeekedController());
  }

  /**
   * Forces each new or progressed animation to the time carried in the render
   * frame instead of advancing it by GeckoLib's own clock.
   */
  private static final class SeekedController extends AnimationController<BlutVeneAnhabenVfxObject> {

    SeekedController() {
      // A zero transition length means a change of clip shows the new clip at once, with no blend.
      super(
        "main",
        0,
        test -> {
          BlutVeneAnhabenVfxRenderer.Frame frame = frame(test.renderState());
          return frame != null && frame.clip() != null
            ? test.setAndContinue(clip(frame.clip()))
            : PlayState.STOP;
        }
      );
    }

    @Override
    protected void initializeNewAnimation(
      BlutVeneAnhabenVfxObject object,
      GeoRenderState state,
      GeoModel<BlutVeneAnhabenVfxObject> model,
      double speed,
      int transition
    ) {
      // Seeking after super lets the frame time replace whatever starting point the new animation
      // was given.
      super.initializeNewAnimation(object, state, model, speed, transition);
      seek(state);
    }

    @Override
    protected void progressExistingAnimation(
      BlutVeneAnhabenVfxObject object,
      GeoRenderState state,
      double previousTime,
      double delta
    ) {
      // super is not called, so delta is ignored; time comes only from the frame and may even move
      // backwards between renders.
      seek(state);
    }

    private void seek(GeoRenderState state) {
      BlutVeneAnhabenVfxRenderer.Frame frame = frame(state);
      double target = frame == null ? -1 : frame.seconds();
      // With no timeline, or a missing, NaN, infinite or negative frame time, the seek is skipped
      // and the current animation point stays as it was.
      if (timeline == null || !Double.isFinite(target) || target < 0) return;
      timelineTime = target;
      animationPoint = timeline.createAnimationPoint(target, null, easingOverride);
    }
  }

  private static BlutVeneAnhabenVfxRenderer.Frame frame(GeoRenderState state) {
    return state == null
      ? null
      : state.getGeckolibData(BlutVeneAnhabenVfxRenderer.FRAME);
  }
}
