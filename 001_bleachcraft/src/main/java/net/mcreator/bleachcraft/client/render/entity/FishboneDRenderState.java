/*
 * Per-frame snapshot of one entity for rendering: the sampled pose and its yaw, the entity id, the
 * animation clip and time, and a GeckoLib data map. addGeckolibData stores values; hasGeckolibData
 * and getDataMap read them back.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.IdentityHashMap;
import java.util.Map;

import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public final class FishboneDRenderState extends EntityRenderState implements GeoRenderState {
    public NumericPoseSampler.Pose pose;
    public float poseYaw;
    /** Snapshot fields passed on to the client guard audit together with the pose. */
    public int entityId;
    public String animationClip;
    public double animationSeconds;

    /**
     * Tickets are matched by reference, not equals; adding the same ticket again overwrites the
     * earlier value.
     */
    private final Map<DataTicket<?>, Object> data = new IdentityHashMap<>();

    @Override
    public <D> void addGeckolibData(DataTicket<D> ticket, D value) {
        data.put(ticket, value);
    }

    public boolean hasGeckolibData(DataTicket<?> ticket) {
        return data.containsKey(ticket);
    }

    public Map<DataTicket<?>, Object> getDataMap() {
        return data;
    }
}
