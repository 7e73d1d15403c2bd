// Stand-in for the host (net.minecraft.client.renderer.state.level): the members the mods call; not the real library.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** The camera for one frame: where it is, how it is turned, its projection and culling. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Quaternionf orientation = new Quaternionf();
    public Matrix4f projectionMatrix = new Matrix4f();
    public Matrix4f viewRotationMatrix = new Matrix4f();
    public Frustum cullFrustum;
    public float depthFar = 1024.0F;
    public boolean initialized;
    public boolean isPanoramicMode;
}
