/*
 * Immutable value records and backend interfaces passed between rigid capture, planning and
 * drawing. Record constructors copy lists and arrays and validate ranges, throwing
 * IllegalArgumentException, so every instance already meets limits such as four-vertex quads, 1 to
 * 7 bones, non-empty draws and native indices below 64. Backend and Reservation declare the
 * enable, reserve, capture-scope, staging and dispatch operations that the execution layer calls.
 */
package net.mcreator.bleachcraft.client.render.rigid;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Value types and backend interfaces shared by the rigid group renderer.
 */
public final class RigidGroupContracts {
	/**
	 * Bounds OwnedDrawToken.nativeIndex to 0 through 63.
	 */
	private static final int NATIVE_RECORD_COUNT = 64;

	private RigidGroupContracts() {}

	public record Vertex(float x, float y, float z, float u, float v) {}

	/** An immutable Gecko quad of exactly four vertices. */
	public record Quad(int cubeIndex, int boneIndex, List<Vertex> vertices,
			float normalX, float normalY, float normalZ) {
		public Quad {
			// The size is checked on the copy, so later edits to the caller's list cannot break
			// the four-vertex rule.
			vertices = List.copyOf(vertices);
			if (vertices.size() != 4)
				throw new IllegalArgumentException("Gecko quad requires four vertices");
		}
	}

	/** Static, animation-independent source cube. */
	public record Cube(int boneIndex, float pivotX, float pivotY, float pivotZ,
			float quaternionX, float quaternionY, float quaternionZ, float quaternionW,
			boolean rotated, boolean flatX, boolean flatY, boolean flatZ) {}

	/**
	 * generation is the capture counter the template was built under; residentBytes is its byte
	 * estimate.
	 */
	public record Template(String resourceKey, long generation, List<Cube> cubes,
			List<Quad> quads, int boneCount, int residentBytes) {
		public Template {
			resourceKey = Objects.requireNonNull(resourceKey);
			cubes = List.copyOf(cubes);
			quads = List.copyOf(quads);
			// Same 1 to 7 bone limit capture enforces; byte counts must not be negative.
			if (boneCount < 1 || boneCount > 7 || residentBytes < 0)
				throw new IllegalArgumentException("Unsupported rigid template");
		}
	}

	/** Column-major skinning matrices. Normals stay three independent columns plus padding. */
	public record BonePose(float[] position, float[] normal, boolean trustedNormals) {
		/**
		 * Both matrices must hold exactly 16 floats; arrays are cloned on entry and on each read,
		 * so the record cannot be mutated through them.
		 */
		public BonePose {
			if (position.length != 16 || normal.length != 16)
				throw new IllegalArgumentException("A palette entry requires two mat4 values");
			position = position.clone();
			normal = normal.clone();
		}

		@Override public float[] position() { return position.clone(); }

		@Override public float[] normal() { return normal.clone(); }
	}

	/** Iris entity, block entity and item ids for a draw. */
	public record IrisIds(int entityId, int blockEntityId, int itemId) {}

	/** One original GeckoLib cut that is eligible to join a resident rigid group. */
	public record Actor(List<BonePose> bones, int color, int packedLight,
			int overlay, IrisIds irisIds) {
		/**
		 * Bones are copied into an immutable list and Iris ids are required.
		 */
		public Actor {
			bones = List.copyOf(bones);
			irisIds = Objects.requireNonNull(irisIds);
		}
	}

	/** Native-owned draw identity. */
	public record OwnedDrawToken(long hostGroup, int nativeIndex, int drawIdentity,
			int preparedIdentity, int memberKind) {
		public OwnedDrawToken {
			// memberKind must be 0 through 3; kinds 1 and 2 count as representative.
			if (nativeIndex < 0 || nativeIndex >= NATIVE_RECORD_COUNT || memberKind < 0 || memberKind > 3)
				throw new IllegalArgumentException("Invalid native draw token");
		}

		public boolean representativeKind() { return memberKind == 1 || memberKind == 2; }
	}

	public record PreparedDraw(PreparedRenderType prepared, Template template,
			List<Actor> actors, OwnedDrawToken token) {
		/**
		 * A prepared draw must carry at least one actor.
		 */
		public PreparedDraw {
			prepared = Objects.requireNonNull(prepared);
			template = Objects.requireNonNull(template);
			actors = List.copyOf(actors);
			token = Objects.requireNonNull(token);
			if (actors.isEmpty())
				throw new IllegalArgumentException("Empty prepared draw");
		}
	}

	public record OriginalDraw(PreparedRenderType prepared, MeshData mesh, OwnedDrawToken token) {
		public OriginalDraw {
			prepared = Objects.requireNonNull(prepared);
			mesh = Objects.requireNonNull(mesh);
			token = Objects.requireNonNull(token);
		}
	}

	public record Preflight(List<Template> templates, int submitCount,
			int maximumOriginalDraws, int maximumReplayBytes, BooleanSupplier generationsCurrent) {
		/**
		 * submitCount must be at least 1, and maximumOriginalDraws between 1 and submitCount, e.g.
		 * 3 submits allow 1 to 3 original draws.
		 */
		public Preflight {
			templates = List.copyOf(templates);
			generationsCurrent = Objects.requireNonNull(generationsCurrent);
			if (submitCount < 1 || maximumOriginalDraws < 1
					|| maximumOriginalDraws > submitCount || maximumReplayBytes < 0)
				throw new IllegalArgumentException("Invalid group preflight");
		}
	}

	/**
	 * close is redeclared without a checked exception, so try-with-resources needs no catch.
	 */
	public interface CaptureScope extends AutoCloseable {
		RigidGroupContracts.IrisIds ids();

		@Override void close();
	}

	/**
	 * STALE_BEFORE_OUTPUT means a draw was refused before anything reached host output.
	 */
	public enum DrawResult { DRAWN, STALE_BEFORE_OUTPUT }

	public interface Backend {
		boolean enabled();

		Reservation reserve(Preflight preflight);

		CaptureScope openCaptureScope(CustomFeatureRenderer.Submit submit);

		CaptureScope openReplayScope(IrisIds ids);

		VertexFormat replayFormat(RenderType renderType);
	}

	/**
	 * close is redeclared without a checked exception as well.
	 */
	public interface Reservation extends AutoCloseable {
		boolean acceptPreparedDraws(List<PreparedDraw> draws);

		DrawResult stageResident(List<PreparedDraw> draws);

		void stageReplay(List<OriginalDraw> originals);

		DrawResult dispatch(int member);

		void hostOutput();

		void poison();

		@Override void close();
	}
}
