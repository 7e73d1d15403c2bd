package net.mcreator.bleachcraft.client.ginto;

import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.mcreator.bleachcraft.client.vfx.GeckoMaterialLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Bone-attached props and anchors for players mid-cast: collected per player through
 * {@link GintoClient#extractProps}, then rendered one material layer at a time.
 */
public final class GintoProps {

    private GintoProps() {
    }

    /** What a prop's frame provider sees: body type, view, bone pose and partial tick. */
    public record Context(boolean female, boolean firstPerson, Matrix4fc pose, float partial) {
    }

    /** Builds extra props from the resolved anchor positions. */
    @FunctionalInterface
    public interface Linker {
        /** {@code points} maps anchor keys to their resolved positions. */
        List<Prop> link(Map<String, Vector3f> points, Context ctx);
    }

    /** A bone-attached model with its own state holder and frame provider. */
    public record Prop(String bone, GintoModel model, GintoVfxObject object,
                       Function<Context, GintoVfxRenderer.Frame> frame) {
    }

    /** A named point on a bone, at a rest offset in pixels. */
    public record Anchor(String key, String bone, Vector3fc restPx) {
    }

    /** One player's props, anchors and linkers for a frame. */
    public record Batch(List<Prop> props, List<Anchor> anchors, List<Linker> linkers,
                        float partial) {
        public boolean isEmpty() {
            // Linkers don't count here, so a batch with only linkers is treated as empty and
            // dropped by extract. Linkers only build from resolved anchors anyway.
            return props.isEmpty() && anchors.isEmpty();
        }
    }

    /** The player's props and anchors this frame, or null when there are none. */
    public static Batch extract(AbstractClientPlayer player, float partial) {
        Batch batch = GintoClient.extractProps(player, partial);
        // A missing batch and an empty one both come back as null, so callers need only a null
        // check.
        return batch == null || batch.isEmpty() ? null : batch;
    }

    /**
     * Renders a prop once per effective material layer, each pass on its own copy of the
     * current pose. A null frame skips the prop.
     */
    public static void render(Prop prop, Context ctx, PoseStack pose,
                              SubmitNodeCollector collector, CameraRenderState camera) {
        GintoVfxRenderer.Frame frame = prop.frame().apply(ctx);
        if (frame == null) {
            return;
        }
        // The EnumSet removes duplicates. Two base layers that resolve to the same effective mode
        // render once, and passes run in the enum's declaration order.
        Set<GeckoMaterialLayers.Mode> layers = EnumSet.noneOf(GeckoMaterialLayers.Mode.class);
        for (GeckoMaterialLayers.Mode base : prop.model().layers()) {
            layers.add(GintoVfxRenderer.effective(base, frame.reiatsuAs()));
        }
        for (GeckoMaterialLayers.Mode layer : layers) {
            GintoVfxRenderer renderer = GintoClient.renderer(prop.model(), layer);
            GeoRenderState renderState = renderer.createRenderState(prop.object(), frame);
            // The result is reassigned because fillRenderState may return a different state object
            // than the one passed in.
            renderState = renderer.fillRenderState(prop.object(), frame, renderState, ctx.partial());
            // Each pass gets a fresh stack seeded with the caller's current pose. Pushes or pops
            // inside the renderer can't unbalance the caller's stack, and the passes can't alter
            // each other's starting transform.
            PoseStack props = new PoseStack();
            props.last().set(pose.last());
            renderer.performRenderPass(renderState, props, collector, camera);
        }
    }

    /** Collects props, anchors and linkers for one batch. */
    static final class Builder {
        final List<Prop> props = new ArrayList<>();
        final List<Anchor> anchors = new ArrayList<>();
        final List<Linker> linkers = new ArrayList<>();

        void prop(String bone, GintoModel model, GintoVfxObject state, Function<Context, GintoVfxRenderer.Frame> frame) {
            props.add(new Prop(bone, model, state, frame));
        }

        void anchor(String key, String bone, Vector3fc restPx) {
            anchors.add(new Anchor(key, bone, restPx));
        }

        void linker(Linker linker) {
            linkers.add(linker);
        }

        Batch build(float partial) {
            // List.copyOf snapshots the lists, so later builder calls don't change a built batch.
            // It also throws on a null element.
            return new Batch(List.copyOf(props), List.copyOf(anchors), List.copyOf(linkers), partial);
        }
    }
}
