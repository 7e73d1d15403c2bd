/*
 * Per-frame render state that carries vanilla entity data and GeckoLib's ticket-keyed data
 * together. NeutralHollowRenderer fills in the sampled bone pose and the pose yaw during capture.
 */
package net.mcreator.bleachcraft.client.render.entity;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.IdentityHashMap;
import java.util.Map;

import net.mcreator.bleachcraft.entity.hollow.animation.NumericPoseSampler;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public final class NeutralHollowRenderState extends EntityRenderState implements GeoRenderState {
    public NumericPoseSampler.Pose pose;
    public float poseYaw;
    /**
     * Being an IdentityHashMap, it compares tickets by reference, so a lookup must use the same
     * ticket instance that stored the value.
     */
    private final Map<DataTicket<?>, Object> data = new IdentityHashMap<>();

    @Override
    public <D> void addGeckolibData(final DataTicket<D> ticket, final D value) {
        this.data.put(ticket, value);
    }

    public boolean hasGeckolibData(final DataTicket<?> ticket) {
        return this.data.containsKey(ticket);
    }

    /**
     * This returns the live map, so changes made through it change this state.
     */
    public Map<DataTicket<?>, Object> getDataMap() {
        return this.data;
    }
}
