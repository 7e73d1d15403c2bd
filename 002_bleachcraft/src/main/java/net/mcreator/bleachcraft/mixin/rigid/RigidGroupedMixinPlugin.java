/*
 * Decides once, when the mixin config loads, which rendering mixins are applied. It reads mod
 * versions from the FML loading list and reads JVM system properties, then folds both into boolean
 * flags. shouldApplyMixin maps each mixin class name suffix to one flag or a combination of flags.
 * Off the client dist, or with no loader or mod list, every flag stays false, so every mixin is
 * skipped.
 */
package net.mcreator.bleachcraft.mixin.rigid;

import java.util.List;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.moddiscovery.ModInfo;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class RigidGroupedMixinPlugin implements IMixinConfigPlugin {
	private boolean common;
	private boolean iris;
	private boolean retained;
	private boolean retainedOff;
	private boolean retainedOffIris;
	private boolean proof;
	private boolean admissionLifecycle;

	@Override
	public void onLoad(String mixinPackage) {
		// getCurrentOrNull can return null. Returning early here leaves every flag false, so
		// shouldApplyMixin rejects every mixin.
		FMLLoader loader = FMLLoader.getCurrentOrNull();
		if (loader == null || loader.getDist() != Dist.CLIENT || loader.getLoadingModList() == null)
			return;
		List<ModInfo> mods = loader.getLoadingModList().getMods();
		// Gives the version string of the first mod with this id, or null if that mod is absent.
		// Null never equals the expected strings in the checks below.
		String minecraft = mods.stream().filter(mod -> mod.getModId().equals("minecraft")).map(mod -> mod.getVersion().toString()).findFirst().orElse(null);
		String neoforge = mods.stream().filter(mod -> mod.getModId().equals("neoforge")).map(mod -> mod.getVersion().toString()).findFirst().orElse(null);
		String irisVersion = mods.stream().filter(mod -> mod.getModId().equals("iris")).map(mod -> mod.getVersion().toString()).findFirst().orElse(null);
		String sodium = mods.stream().filter(mod -> mod.getModId().equals("sodium")).map(mod -> mod.getVersion().toString()).findFirst().orElse(null);
		// Passes true for client because the dist was already checked to be CLIENT above.
		boolean engine = supportsEngine(true, minecraft, neoforge);
		boolean optional = supportsIris(true, irisVersion, sodium, minecraft, neoforge);
		// Boolean.getBoolean is true only when the system property is set to "true", ignoring
		// case; an unset property counts as false.
		this.common = Boolean.getBoolean("bleachcraft.rigidGrouped.enabled") && engine;
		// Admission lifecycle needs one exact neoforge build, a narrower test than the two builds
		// supportsEngine accepts.
		this.admissionLifecycle = this.common && "26.2.0.76".equals(neoforge);
		this.iris = this.common && optional;
		// Unlike the other retained flags, this one does not depend on common or engine directly,
		// though optional already implies engine support.
		this.retained = Boolean.getBoolean("bleachcraft.retainedFace.enabled") && optional;
		this.retainedOff = Boolean.getBoolean("bleachcraft.retainedFace.offEnabled") && engine;
		this.retainedOffIris = this.retainedOff && optional;
		this.proof = this.common && Boolean.getBoolean("bleachcraft.fightPerfRigidGroupedProof");
	}

	public static boolean supportsEngine(boolean client, String minecraft, String neoforge) {
		// Null is mapped to "" because Set.of sets throw NullPointerException from contains(null).
		return client && "26.2".equals(minecraft) && Set.of("26.2.0.76", "26.2.0.7-beta").contains(neoforge == null ? "" : neoforge);
	}

	public static boolean supportsIris(boolean client, String iris, String sodium, String minecraft, String neoforge) {
		// Iris support always implies engine support, so every flag built from optional also
		// implies engine.
		return supportsEngine(client, minecraft, neoforge) && "1.11.4+mc26.2".equals(iris) && "0.9.2+mc26.2".equals(sodium);
	}

	@Override
	public boolean shouldApplyMixin(String target, String mixin) {
		// Checks run in order and the first matching suffix wins; any mixin not named here falls
		// back to common.
		if (mixin.endsWith(".RigidGroupedProgramLifetimeMixin") || mixin.endsWith(".RigidGroupedDeviceLifetimeMixin"))
			return this.admissionLifecycle;
		if (mixin.endsWith(".RigidGroupedGlProgramMixin") || mixin.endsWith(".RigidGroupedProofRenderTypeMixin"))
			return this.proof;
		// This accessor serves three features, so it applies if any one of them is enabled.
		if (mixin.endsWith(".RetainedGlRenderPassAccessor"))
			return this.common || this.retained || this.retainedOff;
		if (mixin.endsWith(".RetainedIrisPipelineAccessor") || mixin.endsWith(".RetainedPreparedWrapperAccessor"))
			return this.iris || this.retained || this.retainedOffIris;
		if (mixin.endsWith(".RigidGroupedIrisPipelineMixin") || mixin.endsWith(".RigidGroupedShaderCreatorMixin") || mixin.endsWith(".RigidGroupedExtendedShaderMixin"))
			return this.iris;
		return this.common;
	}

	@Override public String getRefMapperConfig() { return null; }
	/**
	 * Returning null adds no mixins beyond those listed in the config.
	 */
	@Override public List<String> getMixins() { return null; }
	@Override public void acceptTargets(Set<String> mine, Set<String> others) {}
	@Override public void preApply(String name, ClassNode node, String mixin, IMixinInfo info) {}
	@Override public void postApply(String name, ClassNode node, String mixin, IMixinInfo info) {}
}
