/*
 * Decides once at load time which retained-face mixins apply, then gates each mixin by the suffix
 * of its class name. The full path needs the system property bleachcraft.retainedFace.enabled plus
 * exact Iris, Sodium, Minecraft and NeoForge versions. The off path needs
 * bleachcraft.retainedFace.offEnabled plus the Minecraft and NeoForge versions only. Outside the
 * client distribution, or with no loader or mod list, every flag stays false and only the targets
 * of shouldApplyMixin decide nothing, so no routed mixin applies.
 */
package net.mcreator.bleachcraft.mixin.retained;

import java.util.List;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Decides which retained-face mixins apply, based on system properties and the loaded Iris, Sodium,
 * Minecraft and NeoForge versions.
 */
public final class RetainedIrisMixinPlugin implements IMixinConfigPlugin {
	/**
	 * True only for the full path: the property is set and all four versions match.
	 */
	private boolean enabled;
	/**
	 * True when either path is on; it gates the mixins both paths share.
	 */
	private boolean common;
	private boolean off;
	/**
	 * Example: offEnabled is set and enabled is not, but Iris and Sodium versions match, so this
	 * is true and RetainedGlCommandEncoderMixin still applies.
	 */
	private boolean optionalReplay;

	@Override
	public void onLoad(String mixinPackage) {
		FMLLoader loader = FMLLoader.getCurrentOrNull();
		// This early return leaves all four flags false.
		if (loader == null || loader.getDist() != Dist.CLIENT || loader.getLoadingModList() == null) return;
		List<ModInfo> mods = loader.getLoadingModList().getMods();
		// client is passed as true because the distribution was checked above; a missing mod gives
		// null, which the equals checks reject, and Boolean.getBoolean below is true only for the
		// property value "true", ignoring case.
		boolean supported = supports(true,
				mods.stream().filter(mod -> mod.getModId().equals("iris")).map(mod -> mod.getVersion().toString()).findFirst().orElse(null),
				mods.stream().filter(mod -> mod.getModId().equals("sodium")).map(mod -> mod.getVersion().toString()).findFirst().orElse(null),
				mods.stream().filter(mod -> mod.getModId().equals("minecraft")).map(mod -> mod.getVersion().toString()).findFirst().orElse(null),
				mods.stream().filter(mod -> mod.getModId().equals("neoforge")).map(mod -> mod.getVersion().toString()).findFirst().orElse(null));
		enabled = Boolean.getBoolean("bleachcraft.retainedFace.enabled") && supported;
		off = Boolean.getBoolean("bleachcraft.retainedFace.offEnabled") && supportsEngine(true,
				mods.stream().filter(mod -> mod.getModId().equals("minecraft")).map(mod -> mod.getVersion().toString()).findFirst().orElse(null),
				mods.stream().filter(mod -> mod.getModId().equals("neoforge")).map(mod -> mod.getVersion().toString()).findFirst().orElse(null));
		common = enabled || off;
		// Because enabled already implies supported, this equals enabled || (off && supported).
		optionalReplay = supported && (enabled || off);
	}

	public static boolean supports(boolean client, String iris, String sodium, String minecraft, String neoforge) {
		return client
				&& "1.11.4+mc26.2".equals(iris)
				&& "0.9.2+mc26.2".equals(sodium)
				&& "26.2".equals(minecraft)
				&& Set.of("26.2.0.76", "26.2.0.7-beta").contains(neoforge == null ? "" : neoforge);
	}

	public static boolean supportsEngine(boolean client, String minecraft, String neoforge) {
		return client
				&& "26.2".equals(minecraft)
				&& Set.of("26.2.0.76", "26.2.0.7-beta").contains(neoforge == null ? "" : neoforge);
	}

	/**
	 * Checks run in order, and the leading dot keeps one suffix from matching a longer name:
	 * ".RetainedGlCommandEncoderMixin" does not match RetainedOffGlCommandEncoderMixin. Any name
	 * not listed, such as RetainedExtendedShaderMixin, falls through to enabled.
	 */
	public static boolean route(String mixin, boolean common, boolean off, boolean optional, boolean enabled) {
		if (mixin.endsWith(".RetainedFaceCustomFeatureRendererMixin")
				|| mixin.endsWith(".RetainedFaceRenderTypeFeatureRendererMixin")
				|| mixin.endsWith(".RetainedFaceBufferBuilderMixin")
				|| mixin.endsWith(".RetainedGlRenderPassAccessor"))
			return common;
		if (mixin.endsWith(".RetainedOffShaderManagerMixin")
				|| mixin.endsWith(".RetainedOffGlCommandEncoderMixin")
				|| mixin.endsWith(".RetainedOffGlDeviceMixin"))
			return off;
		if (mixin.endsWith(".RetainedGlCommandEncoderMixin")) return optional;
		return enabled;
	}

	@Override
	public boolean shouldApplyMixin(String target, String mixin) {
		// The target class is ignored; only the mixin's name decides.
		return route(mixin, common, off, optionalReplay, enabled);
	}

	/**
	 * Returning null here keeps Mixin's default refmap and adds no extra mixins.
	 */
	@Override public String getRefMapperConfig() { return null; }
	@Override public List<String> getMixins() { return null; }
	@Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
	@Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
	@Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
