/*
 * Per-frame snapshot of one Acidwire entity that AcidwireRenderer fills during state capture and
 * reads when it submits. The sampled pose, yaw, clip and clip time drive bone placement. The debug
 * lists hold world-space hitboxes and named anchor points. A separate map stores Geckolib data
 * tickets.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.entity.bawa.BawaBox;
import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class AcidwireRenderState extends EntityRenderState implements GeoRenderState {
    public int entityId;
    public NumericPoseSampler.Pose pose;
    public float poseYaw;
    public String animationClip;
    public double animationSeconds;
    /**
     * Written only in AcidwireRenderer.submit while AcidwireClientAudit.ENABLED is set, as a copy
     * of the entity's pose matrix; otherwise it stays null unless set elsewhere.
     */
    public Matrix4f auditEntityPose;
    public List<BawaBox> debugRegions = List.of();
    public Map<String, Vec3> debugAnchors = Map.of();
    /**
     * Keyed by ticket identity rather than equals, so distinct ticket objects never collide;
     * adding the same ticket twice keeps only the later value.
     */
    private final Map<DataTicket<?>, Object> data = new IdentityHashMap<>();

    @Override
    public <D> void addGeckolibData(DataTicket<D> ticket, D value) {
        data.put(ticket, value);
    }

    public boolean hasGeckolibData(DataTicket<?> ticket) {
        return data.containsKey(ticket);
    }

    /**
     * Hands out the live map itself, so anything a caller changes is seen by later lookups.
     */
    public Map<DataTicket<?>, Object> getDataMap() {
        return data;
    }
}
