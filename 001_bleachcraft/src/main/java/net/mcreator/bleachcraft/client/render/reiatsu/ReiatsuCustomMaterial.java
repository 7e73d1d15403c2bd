package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderPass;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.SubmitNodeCollector;

public interface ReiatsuCustomMaterial extends SubmitNodeCollector.CustomGeometryRenderer {
	/**
	 * Default uniform buffer capacity; materials with larger blocks can return
	 * LARGE_UNIFORM_CAPACITY from uniformCapacity.
	 */
	int UNIFORM_CAPACITY = 2048;
	int LARGE_UNIFORM_CAPACITY = 8192;

	/**
	 * Each material supplies a pipeline for every pass it takes part in, chosen through
	 * pipeline(Pass).
	 */
	enum Pass {MRT, SURFACE, SURFACE_DEPTH, EMISSION, DEPTH, POLICY, BRIDGE_DEPTH}

	RenderPipeline pipeline(Pass pass);

	boolean prepare();

	/** Name of this material's uniform block. */
	String uniformBlock();

	/** Capacity of this material's uniform buffer; defaults to {@link #UNIFORM_CAPACITY}. */
	default int uniformCapacity() {
		return UNIFORM_CAPACITY;
	}

	/**
	 * Writes this material's block into the buffer for one draw, using the outline, bloom and
	 * viewport values of the context.
	 */
	void writeUniform(ByteBuffer buffer, DrawContext context);

	void bindTextures(RenderPass pass);

	record DrawContext(
			float outlineWidth,
			float outlineIntensity,
			float bloomIntensity,
			boolean forwardDepth,
			int viewportWidth,
			int viewportHeight
	) {
	}

	/**
	 * Defaults to false, so a material takes part as a normal draw unless it overrides this.
	 */
	default boolean occluderOnly() {
		return false;
	}

	/** Whether this material takes part in the capture passes; defaults to true. */
	default boolean captures() {
		return true;
	}

	/** Whether this material writes scene depth; defaults to false. */
	default boolean writesSceneDepth() {
		return false;
	}

	/** Whether this material gets the bridge depth prepass; defaults to true. */
	default boolean bridgeDepthPrepass() {
		return true;
	}
}
