/*
 * Decides whether a world NPC's face draw may take the paired eye-mesh path, and counts every
 * outcome when the fight performance audit property is set. Pack loading is tracked through
 * beginPackLoad and endPackLoad, which are meant to be called in matching pairs. The begin call
 * hashes the requested shader pack file and issues a ticket when it matches PACK_SHA256. The end
 * call turns that ticket into a receipt only if the load finished unnested and Iris published a
 * new pack object. admit then needs that receipt to still name Iris's current pack, on top of its
 * texture, pose, material and pipeline checks. All state is static and shared by every caller with
 * no locking.
 */
package net.mcreator.bleachcraft.client.compat;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.bleachcraft.client.render.player.FaceMeshResources;
import net.mcreator.bleachcraft.client.render.player.RetainedFaceAudit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

public final class FaceEyePairingCompat {
	/**
	 * Expected lowercase hex SHA-256 of the shader pack file; it is compared with digest() output
	 * both when a load starts and when it ends.
	 */
	static final String PACK_SHA256 = "b7dfe4c7353d677a92cc4c86b87bc0633f1014305d927ca6a482c303427bf825";
        /**
         * Audit mode is on when the property holds any non-blank value; when it is off, FALLBACKS
         * and SELECTED stay null and every counting method returns before touching them.
         */
        private static final boolean QA = !System.getProperty("bleachcraft.fightPerfAudit", "").isBlank();
        /**
         * One rejection counter per Reason, indexed by ordinal.
         */
        private static final long[] FALLBACKS = QA ? new long[Reason.values().length] : null;
        private static final SelectedCounts SELECTED = QA ? new SelectedCounts() : null;
        private static long shadedDraws;
        private static long emissiveDraws;
        private static long originalShadedDraws;
        private static long originalEmissiveDraws;
        private static long removedVertices;
        private static boolean forceOriginal;
        private static String lastAdmittedShader = "NONE";
        /**
         * Depth of open pack loads; admit rejects with PACK while it is nonzero.
         */
        private static int loading;
	/**
	 * Marks a load that overlapped another, so the outer load's end publishes no receipt.
	 */
	private static boolean nestedLoad;
        private static boolean hookObserved;
        /**
         * Issued only at depth one when the file hash matches; it keeps the pack that was current
         * before loading so the end call can tell that a new pack was published.
         */
        private static Ticket ticket;
        /**
         * Links the current pack object to a verified load; cleared at every begin and end, so
         * admit trusts only the pack recorded here.
         */
        private static Receipt receipt;

	private FaceEyePairingCompat() {
	}

	/**
	 * The order of constants fixes the FALLBACKS indices and the order of keys in the snapshot's
	 * fallbacks map.
	 */
	private enum Reason {
		CONTEXT,
		CONSUMER,
		MATERIAL,
		POSE,
		TEXTURE,
		SHADER,
		PACK,
		OPTIONS,
		SHADOW,
		PIPELINE,
		FORCED
	}

	private record Ticket(Path path, String hash, Object previous) {
	}

	private record Receipt(Path path, Object pack) {
	}

	/**
	 * Holder class, so the Iris lookup and Bridge construction run once, on first use of either
	 * field.
	 */
	private static final class Known {
		static final boolean PRESENT = Bridge.present();
		static final Bridge IRIS = Bridge.create();
	}

        public static void beginPackLoad(String name) {
                receipt = null;
                hookObserved = true;
                // Example: a begin while another load is open raises loading to 2, sets nestedLoad
                // and drops the ticket, so the outer end later returns without a receipt.
                if (++loading != 1) {
                        nestedLoad = true;
                        ticket = null;
                        return;
                }
		nestedLoad = false;
		ticket = null;
		try {
			Bridge iris = Known.IRIS;
			if (iris == null)
				return;
			// Both root and target go through toRealPath, so symlinks and ".." segments cannot
			// place the hashed file outside the shaderpacks directory; a missing file throws and
			// ends in the catch.
			Path root = ((Path) iris.directory.invoke()).toRealPath();
			Path path = root.resolve(name).normalize().toRealPath();
			if (!path.startsWith(root) || !Files.isRegularFile(path))
				return;
			String hash = digest(path);
			if (PACK_SHA256.equals(hash))
				ticket = new Ticket(path, hash, iris.pack());
		} catch (Throwable ignored) {
			ticket = null;
		}
	}

        public static void endPackLoad(boolean success) {
                receipt = null;
                // An end with no matching begin is ignored, so loading never goes negative.
                if (loading <= 0)
			return;
		// Inner ends only step the depth down and mark the load as nested.
		if (--loading != 0) {
			nestedLoad = true;
			return;
		}
		Ticket finished = ticket;
		ticket = null;
		// A non-null ticket is only created while Known.IRIS is non-null, so iris below is set.
		if (!success || nestedLoad || finished == null)
			return;
		try {
			Bridge iris = Known.IRIS;
			Object pack = iris.pack();
			// The file is hashed a second time, so a file that changed during loading fails the
			// before/after comparison.
			if (!supportedPublication(success, nestedLoad, finished.previous(), pack, finished.hash(),
					digest(finished.path()), iris.optionsSupported(pack), (boolean) iris.fallback.invoke()))
				return;
			receipt = new Receipt(finished.path(), pack);
		} catch (Throwable ignored) {
                        receipt = null;
                }
        }

	/**
	 * Every condition must hold; published != previous compares object identity, so a reload that
	 * yields the same pack object gives no receipt. Example: both hashes equal PACK_SHA256 but
	 * Iris reports fallback, so the result is false.
	 */
	static boolean supportedPublication(boolean success, boolean nested, Object previous, Object published,
			String before, String after, boolean options, boolean fallback) {
		return success && !nested && published != null && published != previous && !fallback && options
				&& PACK_SHA256.equals(before) && before.equals(after);
	}

	/**
	 * ADVANCED_MATERIALS must be defined and off; SHADOW_COLORWHEEL may be undefined, but when
	 * defined it must be off. Example: (true, false, true, true) returns false.
	 */
	static boolean supportedOptions(boolean advancedDefined, boolean advanced, boolean colorwheelDefined,
			boolean colorwheel) {
		return advancedDefined && !advanced && (!colorwheelDefined || !colorwheel);
	}

	/**
	 * Reads the file in 64 KiB chunks instead of all at once and returns lowercase hex, the same
	 * format as PACK_SHA256.
	 */
	private static String digest(Path path) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream stream = Files.newInputStream(path)) {
			byte[] bytes = new byte[65_536];
			int count;
			while ((count = stream.read(bytes)) >= 0)
				if (count != 0)
					digest.update(bytes, 0, count);
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	// Decides whether a face draw may use the paired eye mesh; in QA mode each rejection is counted by reason.
	public static boolean admit(boolean ownedWorldNpc, boolean emissive, Identifier texture, RenderType material,
			PoseStack.Pose pose, VertexConsumer consumer) {
                if (!ownedWorldNpc)
                        return reject(Reason.CONTEXT);
                if (QA && forceOriginal)
                        return reject(Reason.FORCED);
                // The exact class is compared, so subclasses and wrapping consumers are rejected.
                if (consumer.getClass() != BufferBuilder.class)
                        return reject(Reason.CONSUMER);
		if (material.primitiveTopology() != PrimitiveTopology.QUADS || material.sortOnUpload())
			return reject(Reason.MATERIAL);
		if (!positiveAffine(pose))
			return reject(Reason.POSE);
		// Any exception while inspecting the texture or calling into Iris is counted as SHADER.
		try {
			AbstractTexture actual = Minecraft.getInstance().getTextureManager().getTexture(texture);
			GpuSampler sampler = actual.getSampler();
			// Requires one mip level, nearest filtering for both minify and magnify, no
			// anisotropy, and a max LOD set to exactly 0.
			if (actual.getTexture().getMipLevels() != 1 || sampler.getMinFilter() != FilterMode.NEAREST
					|| sampler.getMagFilter() != FilterMode.NEAREST || sampler.getMaxAnisotropy() > 1
					|| sampler.getMaxLod().isEmpty() || sampler.getMaxLod().getAsDouble() != 0D)
				return reject(Reason.TEXTURE);
			Bridge iris = Known.IRIS;
			// With no bridge, an installed Iris that failed verification rejects as SHADER; with
			// Iris absent, the vanilla rule admits only the ENTITY vertex format.
			if (iris == null)
				return Known.PRESENT ? reject(Reason.SHADER) : material.format() == DefaultVertexFormat.ENTITY
						? admitted("OFF") : reject(Reason.MATERIAL);
			// Shadow-pass draws never take the paired mesh.
			if ((boolean) iris.shadow.invoke(iris.api))
				return reject(Reason.SHADOW);
			boolean active = (boolean) iris.active.invoke();
			Object pipeline = (Object) iris.pipeline.invoke((Object) iris.manager.invoke());
			// With no pack in use, an Iris pipeline other than the vanilla one is rejected;
			// otherwise the vanilla format rule applies and "OFF" is recorded.
			if (!active) {
				if (pipeline != null
						&& !pipeline.getClass().getName().equals("net.irisshaders.iris.pipeline.VanillaRenderingPipeline"))
					return reject(Reason.PIPELINE);
				return material.format() == DefaultVertexFormat.ENTITY ? admitted("OFF") : reject(Reason.MATERIAL);
			}
                        Receipt bound = receipt;
                        Object pack = iris.pack();
                        // No load may be open, the receipt must name the very pack object now
                        // current, and Iris must not have fallen back.
                        if (loading != 0 || bound == null || bound.pack() != pack || (boolean) iris.fallback.invoke())
                                return reject(Reason.PACK);
                        // Options are read again on each draw, so changing them after loading
                        // stops admission.
                        if (!iris.optionsSupported(pack))
                                return reject(Reason.OPTIONS);
                        if (!iris.renderingPipeline.isInstance(pipeline) || !(boolean) iris.override.invoke(pipeline))
                                return reject(Reason.PIPELINE);
                        if (!IrisImmediateVertexCompat.faceEligible(consumer))
                                return reject(Reason.CONSUMER);
			Object materialPipeline = (Object) iris.material.invoke(material);
			// String.valueOf turns a null key into "null", which matches no supported key.
			String key = String.valueOf((Object) iris.key.invoke(pipeline, materialPipeline));
			return supportedMaterialKey(emissive, key) ? admitted("SOLAS") : reject(Reason.MATERIAL);
                } catch (Throwable ignored) {
                        return reject(Reason.SHADER);
                }
        }

        /**
         * Accepts only finite matrices whose 3x3 part keeps orientation and whose bottom row is
         * (0, 0, 0, 1). Example: a mirroring scale of (-1, 1, 1) gives determinant -1, and a zero
         * scale gives 0, so both are rejected.
         */
        static boolean positiveAffine(PoseStack.Pose pose) {
                Matrix4f matrix = pose.pose();
                float determinant = matrix.determinant3x3();
                return matrix.isFinite() && Float.isFinite(determinant) && determinant > 0F
                                && matrix.m03() == 0F && matrix.m13() == 0F && matrix.m23() == 0F
                                && matrix.m33() == 1F;
        }

        /**
         * Emissive draws need ENTITIES_EYES_TRANS; shaded draws accept either cutout key.
         */
        static boolean supportedMaterialKey(boolean emissive, String key) {
                return emissive ? "ENTITIES_EYES_TRANS".equals(key)
                                : "ENTITIES_CUTOUT_DIFFUSE".equals(key) || "ENTITIES_CUTOUT".equals(key);
        }

        /**
         * Always returns false, so callers can return its result directly.
         */
        private static boolean reject(Reason reason) {
                if (QA)
                        FALLBACKS[reason.ordinal()]++;
                return false;
        }

        private static boolean admitted(String shader) {
                if (QA)
                        lastAdmittedShader = shader;
                return true;
        }

        /**
         * With a null actor, SELECTED.record never matches, so only the global counters change.
         */
        public static void emitted(boolean emissive, int removed) {
                emitted(null, emissive, removed);
        }

        /**
         * Counts a draw that used the paired mesh, together with the vertices it dropped.
         */
        public static void emitted(UUID actor, boolean emissive, int removed) {
                if (QA) {
                        if (emissive)
                                emissiveDraws++;
                        else
                                shadedDraws++;
                        removedVertices += removed;
                        SELECTED.record(actor, emissive, true, removed);
                }
        }

        public static void originalEmitted(boolean emissive) {
                originalEmitted(null, emissive);
        }

        /**
         * Counts a draw that kept the original mesh; per-actor removed vertices are left
         * unchanged.
         */
        public static void originalEmitted(UUID actor, boolean emissive) {
                if (QA) {
                        if (emissive)
                                originalEmissiveDraws++;
                        else
                                originalShadedDraws++;
                        SELECTED.record(actor, emissive, false, 0);
                }
        }

        /**
         * Outside audit mode this yields null, so later counting never matches a selected actor.
         */
        public static UUID qaCaptureActor(UUID actor) {
                return QA ? actor : null;
        }

        public static void qaSelectActor(UUID actor) {
                if (QA)
                        SELECTED.select(actor);
        }

        /**
         * Also passes the flag to RetainedFaceAudit, so both paths see the same setting.
         */
        public static void qaForceOriginal(boolean value) {
                if (QA) {
                        forceOriginal = value;
                        RetainedFaceAudit.forceOriginal(value);
                }
        }

        /**
         * Leaves the selected actor, forceOriginal, hookObserved, loading and the receipt
         * unchanged.
         */
        public static void qaReset() {
                if (!QA)
                        return;
                shadedDraws = emissiveDraws = originalShadedDraws = originalEmissiveDraws = removedVertices = 0L;
                lastAdmittedShader = "NONE";
                SELECTED.clearCounts();
                Arrays.fill(FALLBACKS, 0L);
        }

        /**
         * Map.copyOf gives an unmodifiable map that does not keep insertion order and rejects null
         * values, so absent actors are stored as empty strings.
         */
        public static Map<String, Object> qaSnapshot() {
                if (!QA)
                        return Map.of();
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("shadedDraws", shadedDraws);
                result.put("emissiveDraws", emissiveDraws);
                result.put("originalShadedDraws", originalShadedDraws);
                result.put("originalEmissiveDraws", originalEmissiveDraws);
                result.put("removedVertices", removedVertices);
                result.put("forceOriginal", forceOriginal);
                result.put("selectedActor", SELECTED.actor == null ? "" : SELECTED.actor.toString());
                result.put("selectedCapturedActor", SELECTED.lastCaptured == null ? ""
                                : SELECTED.lastCaptured.toString());
                result.put("selectedShadedDraws", SELECTED.shaded);
                result.put("selectedEmissiveDraws", SELECTED.emissive);
                result.put("selectedOriginalShadedDraws", SELECTED.originalShaded);
                result.put("selectedOriginalEmissiveDraws", SELECTED.originalEmissive);
                result.put("selectedRemovedVertices", SELECTED.removed);
                result.put("hookObserved", hookObserved);
                result.put("packBound", receipt != null);
                result.put("loading", loading);
                result.put("resourceGeneration", FaceMeshResources.eyePairGeneration());
                result.put("resourceReady", FaceMeshResources.eyePairGenerationReady());
                result.put("lastAdmittedShader", lastAdmittedShader);
                result.put("admissionContract", "rukia-ordinary-world-npc-normal-nearest-mip1-lod0-v1");
                Map<String, Long> reasons = new LinkedHashMap<>();
                for (Reason reason : Reason.values())
                        reasons.put(reason.name(), FALLBACKS[reason.ordinal()]);
                result.put("fallbacks", reasons);
                return Map.copyOf(result);
        }

        /**
         * Counters for the single actor chosen through qaSelectActor.
         */
        static final class SelectedCounts {
                UUID actor;
                UUID lastCaptured;
                long shaded;
                long emissive;
                long originalShaded;
                long originalEmissive;
                long removed;

                /**
                 * Selecting an actor, even the same one again, zeroes its counts.
                 */
                void select(UUID selected) {
                        actor = selected;
                        clearCounts();
                }

                void clearCounts() {
                        lastCaptured = null;
                        shaded = emissive = originalShaded = originalEmissive = removed = 0L;
                }

                /**
                 * Calls for other actors, or with a null captured id, are ignored; removed
                 * vertices only add up for paired draws.
                 */
                void record(UUID captured, boolean glow, boolean paired, int removedVertices) {
                        if (actor == null || !actor.equals(captured))
                                return;
                        lastCaptured = captured;
                        if (paired) {
                                if (glow)
                                        emissive++;
                                else
                                        shaded++;
                                removed += removedVertices;
                        } else if (glow)
                                originalEmissive++;
                        else
                                originalShaded++;
                }
        }

	// Reflective access to Iris internals; construction fails unless the expected Iris build and classes are present.
	private static final class Bridge {
		final Object api;
		final Class<?> renderingPipeline;
		final MethodHandle directory;
		final MethodHandle currentPack;
		final MethodHandle fallback;
		final MethodHandle active;
		final MethodHandle manager;
		final MethodHandle pipeline;
		final MethodHandle shadow;
		final MethodHandle options;
		final MethodHandle optionSet;
		final MethodHandle values;
		final MethodHandle defined;
		final MethodHandle booleanValue;
		final MethodHandle override;
		final MethodHandle material;
		final MethodHandle key;

		/**
		 * Any mismatch, whether version string, class-file hash, missing class or missing method,
		 * throws, and create() turns that into a null bridge.
		 */
		Bridge() throws Throwable {
			Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
			if (!"1.11.4+mc26.2".equals(iris.getMethod("getVersion").invoke(null)))
				throw new IllegalStateException("Unsupported Iris");
			// Hashing the class-file bytes refuses an Iris build that reports the same version
			// string but has different code.
			requireClass(iris, "8056f6f84efebd10f5367bff0ace4d7659641445552bf051d6f0ed56055560a7");
			Class<?> apiType = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
			api = apiType.getMethod("getInstance").invoke(null);

			Class<?> pack = Class.forName("net.irisshaders.iris.shaderpack.ShaderPack");
			Class<?> packOptions = Class.forName("net.irisshaders.iris.shaderpack.option.ShaderPackOptions");
			Class<?> set = Class.forName("net.irisshaders.iris.shaderpack.option.OptionSet");
			Class<?> value = Class.forName("net.irisshaders.iris.shaderpack.option.values.OptionValues");
			Class<?> managerType = Class.forName("net.irisshaders.iris.pipeline.PipelineManager");
			renderingPipeline = Class.forName("net.irisshaders.iris.pipeline.IrisRenderingPipeline");
			Class<?> materialType = Class
					.forName("net.irisshaders.iris.mixinterface.RenderTypeInterface");
			Class<?> pipelineMap = Class.forName("net.irisshaders.iris.pipeline.IrisPipelines");
			requireClass(pipelineMap, "5deda319234ec2e7a82a5ebba84bcee7866c812fdc4136b9c957887770dc8235");
			requireResource(iris.getClassLoader(), "net/irisshaders/iris/mixin/entity_render_context/MixinCustomFeatureRenderer.class", "f90ed9c233fa5266511cb236eeee7fe3d060143b638755212798b4c8f65c5f94");
			// Loaded without initialization, only so that its class file can be hashed.
			Class<?> faceCompat = Class.forName("net.mcreator.bleachcraft.shadercompat.FaceEmissiveCompatibility",
					false, FaceEyePairingCompat.class.getClassLoader());
			requireClass(faceCompat, "a1d551f5f877bd55cb2ae429e9f6822d0f023e0ddcee1fda7d20a00a791ea919");
			requireResource(faceCompat.getClassLoader(), "net/mcreator/bleachcraft/shadercompat/mixin/FaceEmissivePipelineMixin.class", "052d38741edec93107cad89f85497dc53bf94aa9bc985303208b87241a22a3eb");

			directory = handle(iris, "getShaderpacksDirectory");
			currentPack = handle(iris, "getCurrentPack");
			fallback = handle(iris, "isFallback");
			active = handle(iris, "isPackInUseQuick");
			manager = handle(iris, "getPipelineManager");
			pipeline = handle(managerType, "getPipelineNullable");
			shadow = handle(apiType, "isRenderingShadowPass");
			options = handle(pack, "getShaderPackOptions");
			optionSet = handle(packOptions, "getOptionSet");
			values = handle(packOptions, "getOptionValues");
			defined = handle(set, "isBooleanOption", String.class);
			booleanValue = handle(value, "getBooleanValueOrDefault", String.class);
			override = handle(renderingPipeline, "shouldOverrideShaders");
			material = handle(materialType, "iris$getPipeline");
			key = handle(pipelineMap, "getPipeline", renderingPipeline, RenderPipeline.class);
		}

		/**
		 * Unwraps the Optional to null, so the identity comparisons with stored packs work.
		 */
		Object pack() throws Throwable {
			return ((Optional<?>) currentPack.invoke()).orElse(null);
		}

		boolean optionsSupported(Object pack) throws Throwable {
			Object settings = options.invoke(pack);
			Object set = optionSet.invoke(settings);
			Object effective = values.invoke(settings);
			boolean advancedDefined = (boolean) defined.invoke(set, "ADVANCED_MATERIALS");
			boolean colorwheelDefined = (boolean) defined.invoke(set, "SHADOW_COLORWHEEL");
			// The && short-circuits, so an option's value is only read when the option set defines
			// it.
			return FaceEyePairingCompat.supportedOptions(advancedDefined,
					advancedDefined && (boolean) booleanValue.invoke(effective, "ADVANCED_MATERIALS"), colorwheelDefined,
					colorwheelDefined && (boolean) booleanValue.invoke(effective, "SHADOW_COLORWHEEL"));
		}

		/**
		 * Only checks whether the class can be loaded, without initializing it, which lets admit
		 * tell an absent Iris from one that failed verification.
		 */
		static boolean present() {
			try {
				Class.forName("net.irisshaders.iris.Iris", false, FaceEyePairingCompat.class.getClassLoader());
				return true;
			} catch (ClassNotFoundException ignored) {
				return false;
			}
		}

		static Bridge create() {
			try {
				return new Bridge();
			} catch (Throwable ignored) {
				return null;
			}
		}

		private static MethodHandle handle(Class<?> type, String name, Class<?>... args) throws Exception {
			// publicLookup with getMethod resolves only public methods, and any lookup failure
			// aborts Bridge construction.
			return MethodHandles.publicLookup().unreflect(type.getMethod(name, args));
		}

		private static void requireClass(Class<?> type, String expected) throws Exception {
			requireResource(type.getClassLoader(), type.getName().replace('.', '/') + ".class", expected);
		}

		private static void requireResource(ClassLoader loader, String path, String expected) throws Exception {
			try (InputStream input = loader.getResourceAsStream(path)) {
				// A missing resource is treated the same as a hash mismatch.
				if (input == null || !expected.equals(HexFormat.of()
						.formatHex(MessageDigest.getInstance("SHA-256").digest(input.readAllBytes()))))
					throw new IllegalStateException("Unsupported Iris class");
			}
		}
	}
}
