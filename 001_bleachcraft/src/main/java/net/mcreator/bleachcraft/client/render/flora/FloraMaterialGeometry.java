package net.mcreator.bleachcraft.client.render.flora;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

final class FloraMaterialGeometry {
	/**
	 * Keyed by model variant plus "_distant" for far models.
	 */
	private static final Map<String, Selection> CACHE = new HashMap<>();

	private FloraMaterialGeometry() {}

	static void clear() {
		CACHE.clear();
	}

	static boolean usePackedGeometry() {
		// Switch for the packed-geometry fast path.
		return true;
	}

	/**
	 * Returns the diffuse/glow pair for this state; original is the baked model GeckoLib resolved
	 * for the pass.
	 */
	static Pair select(BioluminescentFloraModel model, BioluminescentFloraRenderState state, BakedGeoModel original) {
		var variant = state.modelVariant + (state.distant ? "_distant" : "");
		var cached = CACHE.get(variant);
		// A hit counts only if it was built from this exact baked model instance; a rebaked model
		// forces the checks to run again.
		if (cached != null && cached.fallback.original == original) return cached.current();
		// The split diffuse/glow models are only used when the active resources
		// are byte-identical to the bundled ones.
		var resources = Minecraft.getInstance().getResourceManager();
		String geoVariant = "geckolib/models/flora/" + variant;
		String textureVariant = "textures/block/flora/" + state.variant;
		// Reads and compares every file, so this runs only on a cache miss.
		boolean stock = matchesBundledResources(resources, geoVariant, textureVariant);
		var fallback = new Pair(original, original, original);
		// If the resources are not stock, the optimized pair degenerates to the original for both
		// diffuse and glow.
		var optimized = new Pair(original, stock ? model.getBakedModel(id("flora/" + variant + "_diffuse")) : original,
				stock ? model.getBakedModel(id("flora/" + variant + "_glow")) : original);
		var selection = new Selection(stock, optimized, fallback,
				id(textureVariant + "_diffuse.png"), id(textureVariant + "_glowmask.png"));
		CACHE.put(variant, selection);
		return selection.current();
	}

	private record Selection(boolean stock, Pair optimized, Pair fallback,
			Identifier diffuseTexture, Identifier glowTexture) {
		/**
		 * Texture state is checked on every call rather than cached, so a sampler change takes
		 * effect without a reload.
		 */
		Pair current() {
			if (!stock) return fallback;
			var textures = Minecraft.getInstance().getTextureManager();
			return nearestUnmipped(textures.getTexture(diffuseTexture))
					&& nearestUnmipped(textures.getTexture(glowTexture)) ? optimized : fallback;
		}
	}

	static boolean nearestUnmipped(AbstractTexture texture) {
		try {
			return nearestUnmipped(texture.getSampler(), texture.getTexture().getMipLevels());
		} catch (IllegalStateException notUploaded) {
			return false;
		}
	}

	static boolean nearestUnmipped(GpuSampler sampler, int mipLevels) {
		// Only pure nearest sampling with a single mip level and no anisotropy qualifies.
		return sampler.getMinFilter() == FilterMode.NEAREST
				&& sampler.getMagFilter() == FilterMode.NEAREST
				&& sampler.getMaxAnisotropy() <= 1
				&& mipLevels == 1;
	}

	static boolean matchesBundledResources(ResourceManager resources,
			String geoVariant, String textureVariant) {
		// Every file must match and neither texture may have an .mcmeta file; the first failure
		// short-circuits the check to false.
		return matchesBundled(resources, geoVariant + ".geo.json")
				&& matchesBundled(resources, geoVariant + "_diffuse.geo.json")
				&& matchesBundled(resources, geoVariant + "_glow.geo.json")
				&& matchesBundled(resources, textureVariant + "_diffuse.png")
				&& matchesBundled(resources, textureVariant + "_glowmask.png")
				// The bundled textures have no metadata; an active pack must not add any.
				&& resources.getResource(id(textureVariant + "_diffuse.png.mcmeta")).isEmpty()
				&& resources.getResource(id(textureVariant + "_glowmask.png.mcmeta")).isEmpty();
	}

	static boolean matchesBundled(ResourceManager resources, String path) {
		// The bundled copy comes from the mod's own classpath; the active copy comes from whatever
		// resource packs now win.
		try (var bundled = FloraMaterialGeometry.class.getResourceAsStream("/assets/bleachcraft/" + path)) {
			var active = resources.getResource(id(path));
			// A file missing on either side counts as a mismatch.
			if (bundled == null || active.isEmpty()) return false;
			try (var replacement = active.get().open()) {
				// Compares whole file contents, so any byte difference means a pack replaced the
				// file.
				return Arrays.equals(bundled.readAllBytes(), replacement.readAllBytes());
			}
		} catch (IOException ignored) {
			// A read failure falls back to the original model rather than failing the render.
			return false;
		}
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}

	/**
	 * Holds the original model plus one View for the diffuse pass and one for the glow pass.
	 */
	static final class Pair {
		final BakedGeoModel original;
		final View diffuse;
		final View glow;

		Pair(BakedGeoModel original, BakedGeoModel diffuse, BakedGeoModel glow) {
			this.original = original;
			this.diffuse = new View(original, diffuse);
			this.glow = new View(original, glow);
		}
	}

	static final class View {
		private final BakedGeoModel original, model;
		private final FloraPackedBoneModel packed;
		private final GeoBone[] sources, targets;

		View(BakedGeoModel original, BakedGeoModel model) {
			this.original = original;
			Map<String, GeoBone> sourceBones = original.boneLookup().get();
			Map<String, GeoBone> targetBones = model.boneLookup().get();
			boolean compatible = !model.isMissingno() && sourceBones.keySet().equals(targetBones.keySet());
			this.model = compatible ? model : original;
			this.packed = this.model == original ? null : FloraPackedBoneModel.tryPack(this.model);
			if (this.model == original) {
				this.sources = this.targets = new GeoBone[0];
				return;
			}
			this.targets = targetBones.values().toArray(GeoBone[]::new);
			// sources[i] is the original bone with the same name as targets[i], pairing them for
			// the snapshot copy.
			this.sources = Arrays.stream(targets).map(bone -> sourceBones.get(bone.name())).toArray(GeoBone[]::new);
		}

		void render(RenderPassInfo<BioluminescentFloraRenderState> pass, VertexConsumer buffer,
				int packedLight, int packedOverlay, int color) {
			// Bone render tasks and position listeners rely on the original model's
			// own bone handling, so draw the original model in those cases.
			if (!pass.getBoneRenderTasks().isEmpty()) {
				original.render(pass, buffer, packedLight, packedOverlay, color);
				return;
			}
			for (var source : sources) {
				if (source.positionListeners != null) {
					original.render(pass, buffer, packedLight, packedOverlay, color);
					return;
				}
			}
			for (int i = 0; i < targets.length; i++) targets[i].frameSnapshot = sources[i].frameSnapshot;
			try {
				if (packed != null && FloraMaterialGeometry.usePackedGeometry()) {
					packed.render(pass, buffer, packedLight, packedOverlay, color);
				} else {
					model.render(pass, buffer, packedLight, packedOverlay, color);
				}
			} finally {
				// Clearing the borrowed snapshots in finally means a later frame cannot reuse
				// stale poses, even after an exception.
				for (var bone : targets) bone.frameSnapshot = null;
			}
		}
	}
}
