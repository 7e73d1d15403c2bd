// Stand-in for the host (net.minecraft.client): the members the mods call; not the real library.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** The camera: where it is, where it looks, and the entity it follows. */
public class Camera {
    private static final Vector3fc FORWARDS = new Vector3f(0.0F, 0.0F, -1.0F);
    private static final Vector3fc LEFT = new Vector3f(-1.0F, 0.0F, 0.0F);

    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private float xRot;
    private float yRot;
    private float fov = 70.0F;
    private boolean initialized;
    private boolean detached;

    public Vec3 position() { return position; }
    public boolean isInitialized() { return initialized; }
    public boolean isDetached() { return detached; }
    public Entity entity() { return entity; }
    public float xRot() { return xRot; }
    public float yRot() { return yRot; }
    public Quaternionf rotation() { return rotation; }
    public Vector3fc forwardVector() { return rotation.transform(new Vector3f(FORWARDS)); }
    public Vector3fc leftVector() { return rotation.transform(new Vector3f(LEFT)); }
    public float getFov() { return fov; }
    /**
     * Always NONE here; the game reports the fluid or powder snow the camera is in.
     */
    public FogType getFluidInCamera() { return FogType.NONE; }

    public boolean isPanoramicMode() { return false; }

    /** Reads environment values (fog, sky) where the camera is. */
    public AttributeProbe attributeProbe() { return new AttributeProbe(); }

    /** The environment at the camera: its entity's level's values at the camera position, the defaults with no entity. */
    public class AttributeProbe {
        public <V> V getValue(net.minecraft.world.attribute.EnvironmentAttribute<V> attribute, float partialTick) {
            return entity == null ? attribute.defaultValue() : entity.level().environmentAttributes().getValue(attribute, position);
        }
    }

    public Vector3fc upVector() { return rotation.transform(new Vector3f(0.0F, 1.0F, 0.0F)); }

    /** Copies where the camera is and how it is turned into the frame's camera state. */
    public void extractRenderState(net.minecraft.client.renderer.state.level.CameraRenderState state, float partialTick) {
        state.pos = position;
        state.orientation = new Quaternionf(rotation);
        state.initialized = initialized;
        state.isPanoramicMode = isPanoramicMode();
        state.viewRotationMatrix = getViewRotationMatrix(new Matrix4f());
    }

    public Matrix4f getViewRotationProjectionMatrix(Matrix4f out) {
        // Fixed 16:9 aspect and fixed clip planes here; the game takes the aspect from the window
        // and the far plane from the render distance.
        return out.setPerspective(fov * ((float) Math.PI / 180F), 16.0F / 9.0F, 0.05F, 1024.0F).mul(getViewRotationMatrix(new Matrix4f()));
    }

    public net.minecraft.client.renderer.culling.Frustum getCullFrustum() {
        return new net.minecraft.client.renderer.culling.Frustum(getViewRotationMatrix(new Matrix4f()),
                new Matrix4f().setPerspective(fov * ((float) Math.PI / 180F), 16.0F / 9.0F, 0.05F, 1024.0F));
    }

    public Matrix4f getViewRotationMatrix(Matrix4f out) { return out.rotation(new Quaternionf(rotation).conjugate()); }
}
