/*
 * Carries a per-frame snapshot of a spider hollow for rendering: pose, yaw, animation clip and
 * time, the missing-limb mask, and optional hitbox debug shapes. It also serves as GeckoLib's
 * render state, keeping GeckoLib data in its own map.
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

public final class SpiderHollowRenderState extends EntityRenderState implements GeoRenderState {
	public int entityId;
	public int missingMask;
	public NumericPoseSampler.Pose pose;
	public float poseYaw;
	public String animationClip;
	public double animationSeconds;
	public Matrix4f auditEntityPose;
	/**
	 * Debug collections default to empty and are filled only while hitbox debugging is on.
	 */
	public List<BawaBox> debugRegions = List.of();
	public Map<String, Vec3> debugAnchors = Map.of();
	/**
	 * An identity map keys by ticket instance rather than by equals.
	 */
	private final Map<DataTicket<?>, Object> data = new IdentityHashMap<>();

	@Override
	public <D> void addGeckolibData(DataTicket<D> ticket, D value) {
		this.data.put(ticket, value);
	}

	public boolean hasGeckolibData(DataTicket<?> ticket) {
		return this.data.containsKey(ticket);
	}

	public Map<DataTicket<?>, Object> getDataMap() {
		return this.data;
	}
}
