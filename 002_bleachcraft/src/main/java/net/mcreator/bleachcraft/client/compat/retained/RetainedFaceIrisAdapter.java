/*
 * Lets a retained face draw use a custom shader variant under the Iris pipeline, and checks at
 * every step that the variant still matches the live Iris state. compileVariant gates a deferred
 * compiler on a system property, two GL extensions and a pinned pack file hash, then offers it to
 * the owner's construction slot. ownerReady takes that compiler and runs it inside the COMPILE
 * scope, where adaptTransformed and shaderLog rewrite the vertex stage and reject any compile log.
 * It then realizes the program inside REALIZE, where extendLayouts adds the uniform block. For
 * drawing, preparePlan captures an IrisPlan and drawRetained runs draw(), whose static DrawScope
 * lets the selectPipeline and afterSetup hooks swap in the owner's program or veto it. All state
 * is static and is meant for the render thread.
 */
package net.mcreator.bleachcraft.client.compat.retained;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlProgram;
import com.mojang.blaze3d.opengl.GlRenderPipeline;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.opengl.Uniform;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.layer.RenderingWrapper;
import net.irisshaders.iris.layer.WrappedPreparedRenderType;
import net.irisshaders.iris.mixinterface.ModelStorage;
import net.irisshaders.iris.pipeline.IrisPipelines;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.WorldRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.irisshaders.iris.pipeline.programs.ShaderSupplier;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.option.ShaderPackOptions;
import net.irisshaders.iris.shaderpack.option.values.OptionValues;
import net.irisshaders.iris.shadows.ShadowRenderingState;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.irisshaders.iris.vertices.ImmediateState;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.mcreator.bleachcraft.client.render.player.RetainedFaceAudit;
import net.mcreator.bleachcraft.client.render.player.RetainedFaceBridge;
import net.mcreator.bleachcraft.client.render.player.RetainedFaceCore;
import net.mcreator.bleachcraft.mixin.retained.RetainedGlRenderPassAccessor;
import net.mcreator.bleachcraft.mixin.retained.RetainedIrisPipelineAccessor;
import net.mcreator.bleachcraft.mixin.retained.RetainedPreparedWrapperAccessor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL20;

/**
 * Iris backend for the retained face bridge: compiles the retained shader
 * variant per Iris owner and checks owner, program and context before drawing.
 */
public final class RetainedFaceIrisAdapter implements RetainedFaceBridge.Backend {
    /**
     * Read with Boolean.getBoolean in both compileVariant and preparePlan, so clearing the
     * property at runtime stops new plans even for owners that already compiled.
     */
    public static final String ENABLE_PROPERTY = "bleachcraft.retainedFace.enabled";
    /**
     * One name used in three places: it declares the extra bind group, it is the uniform that
     * ownerReady requires to be a Uniform.Ubo, and it is the slot that draw binds the face slice
     * to.
     */
    public static final String BLOCK = "u_BcRetainedFace";
    public static final BindGroupLayout BIND_LAYOUT = BindGroupLayout.builder()
            .withUniform(BLOCK, UniformType.UNIFORM_BUFFER)
            .build();

    /**
     * The only shader key for which compileVariant offers a compiler and for which preparePlan and
     * planCurrent accept a material.
     */
    private static final ShaderKey KEY = ShaderKey.ENTITIES_CUTOUT_DIFFUSE;
    /**
     * File name resolved inside the Iris shaderpacks directory by pinnedPack. It must also equal
     * the current pack name before any hashing happens.
     */
    private static final String PACK = "Solas Shader V3.7b.zip";
    /**
     * Lowercase hex SHA-256 compared with HexFormat output, which is also lowercase, so the
     * comparison is exact string equality.
     */
    private static final String PACK_HASH =
            "b7dfe4c7353d677a92cc4c86b87bc0633f1014305d927ca6a482c303427bf825";
    private static final RetainedFaceIrisAdapter INSTANCE = new RetainedFaceIrisAdapter();
    /**
     * Keyed by object identity rather than equals, one entry per Iris pipeline object. Entries are
     * added in ownerReady and removed in ownerDestroy. The map is not synchronized, so it relies
     * on render-thread access.
     */
    private static final Map<IrisRenderingPipeline, Owner> OWNERS = new IdentityHashMap<>();
    /**
     * Non-null only while ownerReady runs the deferred compiler. That is how the static hooks
     * adaptTransformed and shaderLog tell a retained compile from an ordinary Iris compile.
     */
    private static final RetainedFaceScopedValue<CompileContext> COMPILE = new RetainedFaceScopedValue<>();
    /**
     * Non-null only while ownerReady realizes the linked program, which makes extendLayouts append
     * BIND_LAYOUT for that realization alone.
     */
    private static final RetainedFaceScopedValue<Owner> REALIZE = new RetainedFaceScopedValue<>();
    /**
     * Set only for the span of draw(). The selectPipeline and afterSetup hooks read it, and draw
     * refuses to start while it is already set.
     */
    private static DrawScope drawing;
    /**
     * Shared counter for owner epochs and observed epochs. Pre-increment means the first owner
     * gets epoch 1, and no two owners or observations get the same value.
     */
    private static long nextEpoch;
    /**
     * Together with lastTextureEpoch, this caches what epoch() last saw. A change in either value
     * starts a new observed epoch.
     */
    private static Object lastObservedOwner;
    /**
     * Starts at Integer.MIN_VALUE so the first real texture reload count read by epoch() differs
     * from it and produces a fresh epoch.
     */
    private static int lastTextureEpoch = Integer.MIN_VALUE;
    /**
     * Also bumped by ownerDestroy, so callers of epoch() see a change after an owner dies even if
     * the pipeline and texture count look the same.
     */
    private static long observedEpoch;
    /**
     * Lazily built by ownedPipeline and compared by identity in selectPipeline. While it is null,
     * selectPipeline passes every request through unchanged.
     */
    private static RenderPipeline pipeline;
    private static VertexFormat format;
    /**
     * Each flag is set the first time its hook runs. preparePlan refuses plans until both have
     * been seen, so retained drawing only starts once both hooks are known to fire.
     */
    private static boolean deviceHook, setupHook;
    /**
     * Holds only the first stale diagnosis recorded while QA is on. diagnoseStale returns early
     * once this is set.
     */
    private static Map<String, Object> firstStaleEvidence;

    /**
     * Snapshot of the current pack, the identity of its OptionValues object, and the admission of
     * two boolean options, taken when an owner is created.
     */
    private static final class OptionSnapshot {
        final ShaderPack pack; final OptionValues values;
        final RetainedFaceOptionAdmission admitted;
        OptionSnapshot(ShaderPack pack) {
            this.pack = pack;
            ShaderPackOptions options = pack == null ? null : pack.getShaderPackOptions();
            values = options == null ? null : options.getOptionValues();
            boolean ownsAdvanced = options != null && options.getOptionSet().isBooleanOption("ADVANCED_MATERIALS");
            boolean ownsColorwheel = options != null && options.getOptionSet().isBooleanOption("SHADOW_COLORWHEEL");
            // values can be null when the pack has no options. The && short-circuit only
            // dereferences it when ownsAdvanced or ownsColorwheel is true, and that requires
            // options to be non-null.
            admitted = new RetainedFaceOptionAdmission(ownsAdvanced,
                    ownsAdvanced && values.getBooleanValueOrDefault("ADVANCED_MATERIALS"),
                    ownsColorwheel,
                    ownsColorwheel && values.getBooleanValueOrDefault("SHADOW_COLORWHEEL"));
        }
        /**
         * A snapshot goes stale if admission was refused, if the current pack is a different
         * object, or if the options hold a different OptionValues object. Otherwise the two option
         * checks are recomputed and compared with the admitted result.
         */
        boolean current() {
            if (!admitted.admitted() || Iris.getCurrentPack().orElse(null) != pack) return false;
            ShaderPackOptions options = pack.getShaderPackOptions();
            if (options.getOptionValues() != values) return false;
            boolean ownsAdvanced = options.getOptionSet().isBooleanOption("ADVANCED_MATERIALS");
            boolean ownsColorwheel = options.getOptionSet().isBooleanOption("SHADOW_COLORWHEEL");
            return admitted.matches(ownsAdvanced,
                    ownsAdvanced && values.getBooleanValueOrDefault("ADVANCED_MATERIALS"),
                    ownsColorwheel,
                    ownsColorwheel && values.getBooleanValueOrDefault("SHADOW_COLORWHEEL"));
        }
    }

    /**
     * Per-Iris-pipeline state that is created once in ownerReady and marked dead once in
     * ownerDestroy.
     */
    private static final class Owner {
        final IrisRenderingPipeline pipeline;
        /**
         * Field initializers run before the constructor body, so epoch is already assigned when
         * lifetime is built from it on the next lines.
         */
        final long epoch = ++nextEpoch;
        final RetainedFaceOwnerEpoch lifetime;
        final OptionSnapshot options;
        /**
         * Holds the compiled supplier only while ownerReady is working on it. It is moved to a
         * local before link checks, so ownerDestroy only deletes a program that was never handed
         * on.
         */
        ShaderSupplier pending;
        /**
         * Non-null only after the program links with an empty log, has no tessellation, and
         * carries the retained UBO. Plans and draws all require it.
         */
        ExtendedShader program;
        RetainedFaceShaderAdapter.Result source;
        String auditLabel;
        boolean dead;
        Owner(IrisRenderingPipeline pipeline) {
            this.pipeline = pipeline;
            lifetime = new RetainedFaceOwnerEpoch(pipeline, epoch);
            options = new OptionSnapshot(Iris.getCurrentPack().orElse(null));
        }
    }

    /** Exact scope for the real Iris variant currently being compiled. */
    public static final class CompileContext {
        /**
         * source is filled by adaptTransformed during the compile. program and shaders hold GL
         * names that failed() deletes.
         */
        final Owner owner; public RetainedFaceShaderAdapter.Result source;
        public int program; public final List<Integer> shaders = new ArrayList<>();
        CompileContext(Owner owner) { this.owner = owner; }
        /**
         * Deletes only positive GL names, then zeroes program and clears the list, so a second
         * call deletes nothing twice.
         */
        public void failed() {
            for (int shader : shaders) if (shader > 0) GlStateManager.glDeleteShader(shader);
            shaders.clear();
            if (program > 0) GlStateManager.glDeleteProgram(program);
            program = 0;
        }
    }

    /** Plan bound to one Iris owner, its epoch token and the original prepared render type. */
    private record IrisPlan(
            Owner owner, RetainedFaceOwnerEpoch.Token token, RenderType material,
            PreparedRenderType original, RenderPipeline ownedPipeline) implements RetainedFaceBridge.Plan { }

    /** State of the draw in flight, checked by the pipeline selection and setup hooks. */
    private static final class DrawScope {
        final IrisPlan plan;
        final RetainedFaceBridge.FirstOutputGuard guard;
        final RenderPipeline pipeline;
        final GlProgram program;
        final RetainedFaceBridge.Ids ids;
        final PreparedRenderType prepared;
        final RenderingWrapper wrapper;
        /**
         * setupSeen must become true during draw's render pass, or draw throws. rejected turns a
         * completed pass into STALE_BEFORE_OUTPUT.
         */
        boolean setupSeen, rejected;
        DrawScope(IrisPlan plan, RetainedFaceBridge.FirstOutputGuard guard,
                RenderPipeline pipeline, GlProgram program,
                PreparedRenderType prepared, RenderingWrapper wrapper) {
            this.plan = plan; this.guard = guard; this.pipeline = pipeline;
            // Snapshots the Iris entity, block entity and item ids at draw start. afterSetup
            // compares them with the ids live at setup time.
            this.program = program; this.ids = readIds(); this.prepared = prepared;
            this.wrapper = wrapper;
        }
    }

    /** Control exception for a binding that became stale before output; carries no stack trace. */
    private static final class StaleBeforeOutput extends RuntimeException {
        /**
         * Suppression is disabled as well as the stack trace, so each throw costs little. draw
         * catches it and maps it to STALE_BEFORE_OUTPUT.
         */
        StaleBeforeOutput() { super("Retained face binding became stale before output", null, false, false); }
    }

    /**
     * Every Iris pipeline handed to ownerReady, ownerDestroy, compileVariant or evidence is cast
     * to this type, so a pipeline without it fails with ClassCastException, except in evidence,
     * where an instanceof check reports no owner instead.
     */
    public interface ConstructingOwner {
        RetainedFaceConstructionSlot<Supplier<ShaderSupplier>> bleachcraft$retainedConstruction();
    }

    private RetainedFaceIrisAdapter() { }

    /**
     * Returns the single shared instance; there is no per-call state.
     */
    public static RetainedFaceBridge.Backend originalReplayBackend() {
        return INSTANCE;
    }

    /** Returns the current vanilla Iris pipeline as a token, or null outside a plain vanilla context. */
    public static Object vanillaContextToken() {
        // Yields the pipeline only when no pack is in use, Iris is not in fallback, and the
        // pipeline class name matches exactly, so a subclass does not match. Shadow, block-entity,
        // bypass, ignore-pass or tessellation rendering must also be off; otherwise the result is
        // null.
        WorldRenderingPipeline pipeline = Iris.getPipelineManager().getPipelineNullable();
        return !Iris.isPackInUseQuick() && !Iris.isFallback() && pipeline != null
                && pipeline.getClass().getName().equals("net.irisshaders.iris.pipeline.VanillaRenderingPipeline")
                && !ShadowRenderingState.areShadowsCurrentlyBeingRendered()
                && !ImmediateState.isRenderingBEs && !ImmediateState.bypass
                && !ImmediateState.temporarilyIgnorePass && !ImmediateState.usingTessellation
                ? pipeline : null;
    }

    @Override public RetainedFaceBridge.Schema schema() {
        return RetainedFaceBridge.Schema.IRIS_EYE_V1;
    }
    /**
     * Accepts the vanilla ENTITY format by identity, or any format matching the 56-byte Iris
     * entity layout field for field.
     */
    @Override public boolean replayFormatSupported(VertexFormat format) {
        return format == DefaultVertexFormat.ENTITY || entityLayout(format);
    }

    /**
     * Consumes the compiler offered by compileVariant, at most once, and stage records how far
     * construction got. Whatever the outcome, including an early return or an exception, the
     * finally block publishes stage, error and owner evidence.
     */
    public static void ownerReady(IrisRenderingPipeline ownerHandle) {
        RenderSystem.assertOnRenderThread();
        RetainedFaceBridge.install(INSTANCE);
        RetainedFaceConstructionSlot<Supplier<ShaderSupplier>> construction =
                ((ConstructingOwner) ownerHandle).bleachcraft$retainedConstruction();
        Supplier<ShaderSupplier> compiler = construction.takeForPublication();
        Owner owner = null;
        String stage = "no_deferred_compiler";
        String error = "";
        boolean deferred = compiler != null;
        try {
            // With no compiler, stage stays "no_deferred_compiler" and no Owner is created, but
            // the finally block still records evidence.
            if (compiler == null) return;
            stage = "owner_snapshot_failed";
            if (OWNERS.containsKey(ownerHandle)) { stage = "owner_already_registered"; return; }
            owner = new Owner(ownerHandle);
            // The owner is registered before the option check, so an owner rejected for its
            // options still holds a map entry with a null program. compileVariant then reports
            // owner_already_registered for that handle.
            OWNERS.put(ownerHandle, owner);
            if (!owner.options.current()) {
                stage = "effective_options_rejected";
                RetainedFaceAudit.reject("iris_effective_options");
                return;
            }
            CompileContext variant = new CompileContext(owner);
            stage = "transform_failed";
            // Running the compiler inside COMPILE makes adaptTransformed rewrite the vertex stage
            // and makes shaderLog throw on any non-blank compile log.
            try (RetainedFaceScopedValue.Scope ignored = COMPILE.open(variant)) {
                owner.pending = compiler.get();
                owner.source = variant.source;
                // If the transform hook never ran, no variant source exists, and the result is
                // treated as a failed transform.
                if (owner.source == null) throw new IllegalStateException("Retained transform hook did not run");
                owner.auditLabel = KEY.name() + ":baseline=" + owner.source.baselineSha256()
                        + ":variant=" + owner.source.variantSha256();
            } catch (RuntimeException failure) {
                // If the compiler returned a supplier, its program is deleted. Otherwise any
                // shaders and program recorded in the context are deleted.
                if (owner.pending != null) { GlStateManager.glDeleteProgram(owner.pending.id().getFinally()); owner.pending = null; }
                else variant.failed();
                error = diagnosticError(failure);
                report(failure);
            }
            if (owner.pending == null) { stage = "transform_failed"; return; }
            // Moving the supplier to a local and clearing the field keeps ownerDestroy from
            // deleting a program that this block now owns.
            ShaderSupplier pending = owner.pending; owner.pending = null;
            GlProgram loaded = null;
            try {
                stage = "link_failed";
                // A zero link status means the link failed; up to 32768 characters of the info log
                // go into the exception.
                if (GlStateManager.glGetProgrami(pending.id().program(), GL20.GL_LINK_STATUS) == 0)
                    throw new IllegalStateException("Retained program failed link: "
                            + GlStateManager.glGetProgramInfoLog(pending.id().program(), 32768));
                String warnings = GlStateManager.glGetProgramInfoLog(pending.id().program(), 32768);
                // Any non-blank link log, warnings included, is treated as a failure.
                if (!warnings.isBlank()) throw new IllegalStateException("Retained program link log: " + warnings);
                stage = "realization_failed";
                // Realizing inside REALIZE makes extendLayouts add BIND_LAYOUT, so the realized
                // program can expose BLOCK as a UBO.
                try (RetainedFaceScopedValue.Scope ignored = REALIZE.open(owner)) { loaded = (GlProgram) pending.shader().get(); }
                // Only an ExtendedShader without tessellation whose BLOCK uniform is a Uniform.Ubo
                // is accepted.
                if (!(loaded instanceof ExtendedShader linked) || linked.usesTessellation()
                        || !((Object) loaded.getUniform(BLOCK) instanceof Uniform.Ubo))
                    throw new IllegalStateException("Retained program has no linked retained UBO");
                owner.program = linked;
                ((RetainedIrisPipelineAccessor) ownerHandle).bleachcraft$loadedShaders().add(loaded);
                stage = "ready";
            } catch (RuntimeException failure) {
                // After realization the GlProgram is closed; before it, only the raw program from
                // the supplier is deleted.
                if (loaded != null) loaded.close();
                else GlStateManager.glDeleteProgram(pending.id().getFinally());
                owner.program = null;
                error = diagnosticError(failure);
                report(failure);
            }
        } catch (RuntimeException failure) {
            // Failures outside the two inner handlers are recorded for the finally block's
            // evidence and then rethrown.
            error = diagnosticError(failure);
            throw failure;
        } finally {
            completeOwnerEvidence(construction, deferred, owner, stage, error);
        }
    }

    public static void ownerDestroy(IrisRenderingPipeline ownerHandle) {
        ((ConstructingOwner) ownerHandle).bleachcraft$retainedConstruction().clear();
        Owner owner = OWNERS.remove(ownerHandle);
        if (owner == null || owner.dead) return;
        // Retiring the lifetime makes every token captured by earlier plans fail lifetime.current,
        // which makes those plans stale.
        owner.dead = true; owner.lifetime.retire();
        if (owner.pending != null) {
            GlStateManager.glDeleteProgram(owner.pending.id().getFinally());
            owner.pending = null;
        }
        owner.program = null;
        // Forces epoch() to report a new value from now on, even if the pipeline object and
        // texture count appear unchanged.
        observedEpoch = ++nextEpoch;
    }

    /**
     * Offers the deferred compiler for the target key to the owner's construction
     * slot when the feature, GL extensions and pinned pack allow it, and records
     * the outcome.
     */
    public static void compileVariant(IrisRenderingPipeline ownerHandle, ShaderKey key,
            Supplier<ShaderSupplier> compiler) {
        // Other keys return without recording evidence, so observations count only target-key
        // constructions.
        if (key != KEY) return;
        boolean enabled = Boolean.getBoolean(ENABLE_PROPERTY);
        boolean fp64 = GL.getCapabilities().GL_ARB_gpu_shader_fp64;
        boolean gpuShader5 = GL.getCapabilities().GL_ARB_gpu_shader5;
        String actualPack = Iris.getCurrentPackName();
        RetainedFaceConstructionSlot<Supplier<ShaderSupplier>> construction =
                ((ConstructingOwner) ownerHandle).bleachcraft$retainedConstruction();
        LinkedHashMap<String, Object> evidence = new LinkedHashMap<>();
        evidence.put("targetKeySeen", true);
        evidence.put("key", key.name());
        evidence.put("enabled", enabled);
        evidence.put("fp64", fp64);
        evidence.put("gpuShader5", gpuShader5);
        evidence.put("packName", String.valueOf(actualPack));
        evidence.put("expectedPackName", PACK);
        evidence.put("expectedPackSha256", PACK_HASH);
        evidence.put("packPin", "not_checked");
        evidence.put("observedPackSha256", "not_checked");
        evidence.put("offer", "not_attempted");
        evidence.put("error", "");
        // The first failing gate wins. For example, with the property on but fp64 missing, the
        // verdict is "fp64_unavailable" and the pack is never hashed.
        String verdict = !enabled ? "feature_disabled"
                : !fp64 ? "fp64_unavailable"
                : !gpuShader5 ? "gpu_shader5_unavailable"
                : OWNERS.containsKey(ownerHandle) ? "owner_already_registered" : null;
        if (verdict == null) {
            // The pack file is hashed only once every cheaper gate has passed.
            PackPin pin = pinnedPack(actualPack);
            evidence.put("packPin", pin.outcome());
            evidence.put("observedPackSha256", pin.observedSha256());
            evidence.put("error", pin.error());
            if (!pin.admitted()) {
                verdict = pin.outcome();
            } else {
                // The slot may refuse the offer; that is recorded as offer_rejected rather than
                // thrown.
                boolean accepted = construction.offer(compiler);
                evidence.put("offer", accepted ? "accepted" : "rejected");
                verdict = accepted ? "offered" : "offer_rejected";
            }
        }
        evidence.put("gate", verdict);
        construction.observeConstruction(evidence);
    }

    public static CompileContext compileContext() { return COMPILE.get(); }
    public static boolean realizing() { return REALIZE.get() != null; }

    /**
     * Reports construction evidence for the current Iris owner. Only when QA is on does it add the
     * first stale binding and first stale group, and it returns an immutable copy.
     */
    @Override public Map<String, Object> evidence() {
        WorldRenderingPipeline current = Iris.getPipelineManager().getPipelineNullable();
        Map<String, Object> construction = current instanceof ConstructingOwner owner
                ? owner.bleachcraft$retainedConstruction().completedEvidence()
                : Map.of("ready", false, "stage", "no_current_iris_owner");
        if (!RetainedFaceAudit.QA) return construction;
        LinkedHashMap<String, Object> evidence = new LinkedHashMap<>(construction);
        if (firstStaleEvidence != null) evidence.put("firstStaleBinding", firstStaleEvidence);
        Map<String, Object> staleGroup = RetainedFaceCore.firstStaleEvidence();
        if (!staleGroup.isEmpty()) evidence.put("firstStaleGroup", staleGroup);
        return Map.copyOf(evidence);
    }

    /** Hands the owner construction result to the construction slot and logs it. */
    private static void completeOwnerEvidence(
            RetainedFaceConstructionSlot<Supplier<ShaderSupplier>> construction, boolean deferred,
            Owner owner, String stage, String error) {
        LinkedHashMap<String, Object> evidence = new LinkedHashMap<>();
        // Ready means a program was realized and the owner is not dead. An owner rejected for its
        // options is present but not ready.
        evidence.put("ready", owner != null && owner.program != null && !owner.dead);
        evidence.put("stage", stage);
        evidence.put("error", error);
        evidence.put("compilerConsume", deferred ? "consumed" : "empty");
        evidence.put("targetKeyObservations", construction.observations());
        // With no target-key observation, a placeholder states that the key was never seen.
        evidence.put("construction", construction.observations() == 0
                ? Map.of("targetKeySeen", false, "key", KEY.name())
                : construction.construction());
        if (owner != null) {
            evidence.put("ownerEpoch", owner.epoch);
            evidence.put("effectiveOptions", owner.options.admitted.evidence());
            if (owner.source != null) {
                evidence.put("baselineVertexSha256", owner.source.baselineSha256());
                evidence.put("variantVertexSha256", owner.source.variantSha256());
                evidence.put("schema", owner.source.schema());
            }
        } else {
            // With no owner, the options are snapshotted fresh. A failure here is captured instead
            // of thrown, because an exception from this finally path would replace the original
            // outcome of ownerReady.
            try {
                evidence.put("effectiveOptions", new OptionSnapshot(Iris.getCurrentPack().orElse(null))
                        .admitted.evidence());
            } catch (RuntimeException optionFailure) {
                evidence.put("effectiveOptionsError", diagnosticError(optionFailure));
            }
        }
        construction.completeEvidence(evidence);
        System.getLogger("BleachCraft retained face").log(System.Logger.Level.INFO,
                "Retained face owner construction: {0}", construction.completedEvidence());
    }
    /**
     * The class name plus message is cut to 1024 characters. A 3000-character text keeps its first
     * 1024.
     */
    private static String diagnosticError(Exception failure) {
        String text = failure.getClass().getName() + ": " + failure.getMessage();
        return text.length() <= 1024 ? text : text.substring(0, 1024);
    }

    /**
     * Only inside a retained compile does a non-blank compile log abort the variant; outside, the
     * log passes through unchanged.
     */
    public static String shaderLog(String log) {
        if (COMPILE.get() != null && !log.isBlank())
            throw new IllegalStateException("Retained shader compile log: " + log);
        return log;
    }

    /**
     * Outside the COMPILE scope, the sources come back as given. Inside it, geometry and
     * tessellation stages are refused, and only the vertex stage is replaced, in an EnumMap copy
     * so the caller's map is not modified.
     */
    public static Map<PatchShaderType, String> adaptTransformed(Map<PatchShaderType, String> sources) {
        CompileContext context = COMPILE.get();
        if (context == null) return sources;
        for (PatchShaderType stage : List.of(PatchShaderType.GEOMETRY, PatchShaderType.TESS_CONTROL,
                PatchShaderType.TESS_EVAL))
            if (sources.get(stage) != null)
                throw new IllegalArgumentException("Unsupported retained shader stage " + stage);
        Map<PatchShaderType, String> copy = new EnumMap<>(PatchShaderType.class);
        copy.putAll(sources);
        // Setting context.source here is what lets ownerReady confirm that the transform hook ran.
        context.source = RetainedFaceShaderAdapter.adapt(sources.get(PatchShaderType.VERTEX));
        copy.put(PatchShaderType.VERTEX, context.source.vertex());
        return copy;
    }

    /**
     * Adds the retained bind group only during REALIZE and returns an unmodifiable list; otherwise
     * the given list is returned unchanged.
     */
    public static List<BindGroupLayout> extendLayouts(List<BindGroupLayout> layouts) {
        if (!realizing()) return layouts;
        List<BindGroupLayout> updated = new ArrayList<>(layouts);
        updated.add(BIND_LAYOUT);
        return List.copyOf(updated);
    }

    /**
     * Every call marks the device hook as seen. The pipeline is swapped only when the request is
     * the owned retained pipeline of the draw in flight; every other request gets the original
     * back.
     */
    public static GlRenderPipeline selectPipeline(RenderPipeline requested, GlRenderPipeline original) {
        deviceHook = true; DrawScope scope = drawing;
        if (pipeline == null || requested != pipeline || scope == null || scope.plan == null
                || scope.pipeline != requested) return original;
        // The original must describe the same pipeline object; otherwise the binding is stale
        // before any output.
        if (original == null || original.info() != requested) {
            diagnoseStale("RF_STALE_SELECT_BOUNDARY", scope, original, null);
            throw new StaleBeforeOutput();
        }
        // The live owner must be the plan's owner, still alive, and still holding the exact
        // program captured when the draw began.
        if (!normalContext() || currentOwner() != scope.plan.owner || scope.plan.owner.dead
                || scope.program == null || scope.plan.owner.program != scope.program) {
            diagnoseStale("RF_STALE_SELECT_OWNER", scope, original, null);
            throw new StaleBeforeOutput();
        }
        if (!INSTANCE.planCurrent(scope.plan)) {
            diagnoseStale("RF_STALE_SELECT_PLAN", scope, original, null);
            throw new StaleBeforeOutput();
        }
        // Pairs the requested pipeline description with the owner's retained program in place of
        // the program Iris chose.
        return new GlRenderPipeline(requested, scope.program);
    }

    /**
     * Every call marks the setup hook as seen, and the call only acts while a draw is in flight.
     * For drawOriginal, the plan and program are null, so those checks are skipped and the
     * pipeline, id and wrapper checks remain.
     */
    public static boolean afterSetup(RetainedGlRenderPassAccessor pass, boolean ok) {
        setupHook = true; DrawScope scope = drawing;
        if (scope == null) return ok;
        scope.setupSeen = true;
        // An unsuccessful setup inside a retained draw is treated as an error, not silently
        // skipped.
        if (!ok) throw new IllegalStateException("Retained face native setup produced an ordinary no-op");
        GlRenderPipeline actual = pass.bleachcraft$pipeline();
        boolean current = actual != null && actual.info() == scope.pipeline
                && (scope.program == null || actual.program() == scope.program)
                && scope.ids.equals(readIds())
                && ((RetainedPreparedWrapperAccessor) scope.prepared).bleachcraft$wrapper()
                        == scope.wrapper
                && (scope.plan == null || INSTANCE.planCurrent(scope.plan));
        // When the binding has changed, returning false rejects the draw as long as nothing has
        // been output yet. Once output has started, it throws instead.
        if (!current) {
            diagnoseStale("RF_STALE_SETUP_BINDING", scope, actual, null);
            if (scope.guard.outputStarted())
                throw new IllegalStateException("Retained program changed after output");
            scope.rejected = true; return false;
        }
        // The group's first-output guard gets the last word before drawing; a refusal is recorded
        // as a stale rejection.
        if (!scope.guard.beforeDraw()) {
            diagnoseStale("RF_STALE_FIRST_OUTPUT_GUARD", scope, actual, null);
            scope.rejected = true; return false;
        }
        return true;
    }

    /**
     * The first failing condition names the reason and yields an empty plan. The material must
     * resolve to ENTITY_CUTOUT_CULL, and Iris must map it to KEY for this owner.
     */
    @Override public Optional<RetainedFaceBridge.Plan> preparePlan(
            RetainedFaceBridge.Geometry geometry, RenderType material, RetainedFaceBridge.FrameState frame) {
        RenderSystem.assertOnRenderThread(); Owner owner = currentOwner();
        String reason = !Boolean.getBoolean(ENABLE_PROPERTY) ? "iris_feature_disabled"
                : !deviceHook || !setupHook ? "iris_hooks_unobserved"
                : !normalContext() ? "iris_not_normal_world"
                : owner == null || owner.program == null || owner.dead ? "iris_variant_unavailable"
                : !owner.options.current() ? "iris_effective_options"
                : geometry.quadCount() == 0 ? "iris_empty_geometry"
                : frame.original().pipeline() != RenderPipelines.ENTITY_CUTOUT_CULL ? "iris_material_pipeline"
                : IrisPipelines.getPipeline(owner.pipeline, frame.original().pipeline()) != KEY ? "iris_material_key"
                : !entityLayout(IrisVertexFormats.ENTITY) ? "iris_entity_layout" : null;
        if (reason != null) { RetainedFaceAudit.reject(reason); return Optional.empty(); }
        RetainedFaceAudit.shaderState(owner.auditLabel);
        // The token captures the owner epoch together with the current texture reload count, so
        // any later texture reload makes the plan stale.
        return Optional.of(new IrisPlan(owner, owner.lifetime.capture(
                CapturedRenderingState.INSTANCE.getTextureReloadCount()), material,
                frame.original(), ownedPipeline()));
    }

    /**
     * A plan stays current only while the same live owner, program, options, epoch token, texture
     * count and shader key all still hold. A failure is recorded against the draw in flight, if
     * there is one.
     */
    @Override public boolean planCurrent(RetainedFaceBridge.Plan value) {
        if (!(value instanceof IrisPlan plan)) return false;
        Owner owner = currentOwner();
        boolean current = normalContext() && owner == plan.owner && !plan.owner.dead
                && plan.owner.program != null && plan.owner.options.current()
                && plan.owner.lifetime.current(plan.token, owner.pipeline,
                        CapturedRenderingState.INSTANCE.getTextureReloadCount())
                && IrisPipelines.getPipeline(owner.pipeline, plan.original.pipeline()) == KEY;
        if (!current) diagnoseStale("RF_STALE_PLAN_CURRENT", drawing, null, plan);
        return current;
    }

    /**
     * Counts a rejection on every call while QA is on, but builds evidence only for the first
     * stale event. firstFailedPredicate names the first condition that explains the failure.
     */
    private static void diagnoseStale(String stage, DrawScope scope, GlRenderPipeline actual, IrisPlan explicitPlan) {
        if (!RetainedFaceAudit.QA) return;
        RetainedFaceAudit.reject(stage);
        if (firstStaleEvidence != null) return;
        IrisPlan plan = explicitPlan != null ? explicitPlan : scope == null ? null : scope.plan;
        Owner owner = currentOwner();
        LinkedHashMap<String, Object> evidence = new LinkedHashMap<>();
        evidence.put("stage", stage);
        boolean normal = normalContext();
        evidence.put("normalContext", normal);
        // Default predicate by stage. The plan, scope, select-owner and select-boundary branches
        // below replace it for their own stages.
        String predicate = "RF_STALE_DRAW_PLAN_FRAME".equals(stage) ? "frame_identity"
                : "RF_STALE_DRAW_FRESH".equals(stage) ? "fresh_pipeline_identity"
                : "RF_STALE_FIRST_OUTPUT_GUARD".equals(stage) ? "group_current" : "owner_or_plan";
        // identityHashCode of null is 0, so a missing owner shows as 0.
        evidence.put("currentOwnerIdentity", System.identityHashCode(owner));
        evidence.put("currentTextureGeneration",
                CapturedRenderingState.INSTANCE.getTextureReloadCount());
        evidence.put("isRenderingLevel", ImmediateState.isRenderingLevel);
        evidence.put("isRenderingBEs", ImmediateState.isRenderingBEs);
        evidence.put("bypass", ImmediateState.bypass);
        evidence.put("skipExtension", ImmediateState.skipExtension.get());
        evidence.put("temporarilyIgnorePass", ImmediateState.temporarilyIgnorePass);
        evidence.put("usingTessellation", ImmediateState.usingTessellation);
        evidence.put("shadow", ShadowRenderingState.areShadowsCurrentlyBeingRendered());
        if (plan != null) {
            boolean currentOptions = plan.owner.options.current();
            boolean currentLifetime = plan.owner.lifetime.current(plan.token,
                    owner == null ? null : owner.pipeline,
                    CapturedRenderingState.INSTANCE.getTextureReloadCount());
            ShaderKey currentKey = owner == null ? null
                    : IrisPipelines.getPipeline(owner.pipeline, plan.original.pipeline());
            evidence.put("expectedOwnerIdentity", System.identityHashCode(plan.owner));
            evidence.put("ownerCurrent", owner == plan.owner);
            evidence.put("ownerDead", plan.owner.dead);
            evidence.put("ownerProgramPresent", plan.owner.program != null);
            evidence.put("optionsCurrent", currentOptions);
            evidence.put("expectedOwnerEpoch", plan.token.generation());
            evidence.put("expectedTextureGeneration", plan.token.textureGeneration());
            evidence.put("ownerTokenCurrent", currentLifetime);
            evidence.put("expectedShaderKey", KEY.name());
            evidence.put("actualShaderKey", currentKey == null ? "null" : currentKey.name());
            // Mirrors the order in planCurrent. For example, a normal context with the same live
            // owner and program but changed options yields "effective_options".
            if ("RF_STALE_PLAN_CURRENT".equals(stage)) predicate = !normal ? "normal_context"
                    : owner != plan.owner ? "owner_identity"
                    : plan.owner.dead ? "owner_dead"
                    : plan.owner.program == null ? "owner_program_missing"
                    : !currentOptions ? "effective_options"
                    : !currentLifetime ? "owner_texture_token" : "shader_key";
        }
        if (scope != null) {
            evidence.put("actualBindingObserved", actual != null);
            evidence.put("outputStarted", scope.guard.outputStarted());
            evidence.put("expectedPipelineIdentity", System.identityHashCode(scope.pipeline));
            evidence.put("expectedPipeline", scope.pipeline.getLocation().toString());
            evidence.put("actualPipelineIdentity", System.identityHashCode(
                    actual == null ? null : actual.info()));
            evidence.put("actualPipeline", actual == null ? "null" : actual.info().getLocation().toString());
            evidence.put("pipelineCurrent", actual != null && actual.info() == scope.pipeline);
            evidence.put("expectedProgramIdentity", System.identityHashCode(scope.program));
            evidence.put("actualProgramIdentity", System.identityHashCode(
                    actual == null ? null : actual.program()));
            evidence.put("expectedProgramId", scope.program == null ? -1 : scope.program.getProgramId());
            evidence.put("actualProgramId", actual == null || actual.program() == null
                    ? -1 : actual.program().getProgramId());
            evidence.put("programCurrent", actual != null && (scope.program == null
                    || actual.program() == scope.program));
            evidence.put("idsCurrent", scope.ids.equals(readIds()));
            evidence.put("expectedEntityId", scope.ids.entity());
            evidence.put("expectedBlockEntityId", scope.ids.blockEntity());
            evidence.put("expectedItemId", scope.ids.item());
            RetainedFaceBridge.Ids current = readIds();
            evidence.put("actualEntityId", current.entity());
            evidence.put("actualBlockEntityId", current.blockEntity());
            evidence.put("actualItemId", current.item());
            evidence.put("wrapperCurrent", ((RetainedPreparedWrapperAccessor) scope.prepared)
                    .bleachcraft$wrapper() == scope.wrapper);
            // Follows the order of afterSetup's check. When every binding part still matches, the
            // remaining cause must be the plan itself, so it yields "plan_current".
            if ("RF_STALE_SETUP_BINDING".equals(stage)) predicate = actual == null
                    ? "actual_pipeline_missing"
                    : actual.info() != scope.pipeline ? "pipeline_identity"
                    : scope.program != null && actual.program() != scope.program
                    ? "program_identity" : !scope.ids.equals(readIds()) ? "captured_ids"
                    : ((RetainedPreparedWrapperAccessor) scope.prepared).bleachcraft$wrapper()
                            != scope.wrapper ? "prepared_wrapper" : "plan_current";
        }
        // Mirrors the order in selectPipeline. If owner, liveness and program all look right, the
        // captured program differs from the owner's current one, so the predicate is
        // captured_program_identity; if no program was captured, it is captured_program_missing.
        if ("RF_STALE_SELECT_OWNER".equals(stage)) predicate = !normal ? "normal_context"
                : owner == null ? "owner_missing"
                : plan != null && owner != plan.owner ? "owner_identity"
                : owner.dead ? "owner_dead"
                : scope != null && scope.program != null ? "captured_program_identity"
                : "captured_program_missing";
        // The boundary stage fails only on a missing or different original pipeline.
        if ("RF_STALE_SELECT_BOUNDARY".equals(stage)) predicate = actual == null
                ? "actual_pipeline_missing" : "pipeline_identity";
        evidence.put("firstFailedPredicate", predicate);
        firstStaleEvidence = Map.copyOf(evidence);
    }

    /**
     * A new epoch starts when the Iris pipeline object or the texture reload count changes. For
     * example, a count going from 3 to 4 with the same pipeline produces a fresh epoch once and
     * then repeats it.
     */
    @Override public long epoch() {
        Object pipeline = Iris.getPipelineManager().getPipelineNullable();
        int textureEpoch = CapturedRenderingState.INSTANCE.getTextureReloadCount();
        if (pipeline != lastObservedOwner || textureEpoch != lastTextureEpoch) {
            lastObservedOwner = pipeline; lastTextureEpoch = textureEpoch; observedEpoch = ++nextEpoch;
        }
        return observedEpoch;
    }

    /**
     * Lets the group write its Iris ids into the shared rendering state, reads them back, and then
     * restores the previous ids in finally. Block-entity groups are rejected.
     */
    @Override public RetainedFaceBridge.Ids capturedIds(CustomFeatureRenderer.Submit group) {
        CapturedRenderingState state = CapturedRenderingState.INSTANCE;
        RetainedFaceBridge.Ids previous = readIds();
        try {
            ModelStorage storage = (ModelStorage) (Object) group;
            if (storage.iris$wasBE()) throw new IllegalArgumentException("Block entity retained face context");
            storage.iris$set(); return readIds();
        } finally { setIds(state, previous); }
    }

    /**
     * Installs the expected ids and turns on the extended vertex format. The returned scope
     * restores both previous values, so it must be closed after replay.
     */
    @Override public RetainedFaceBridge.Scope enterReplay(RetainedFaceBridge.Ids expected) {
        CapturedRenderingState state = CapturedRenderingState.INSTANCE;
        RetainedFaceBridge.Ids previous = readIds();
        boolean previousReplay = ImmediateState.renderWithExtendedVertexFormat;
        setIds(state, expected); ImmediateState.renderWithExtendedVertexFormat = true;
        return () -> { ImmediateState.renderWithExtendedVertexFormat = previousReplay; setIds(state, previous); };
    }

    @Override public VertexFormat retainedFormat() { return ownedFormat(); }
    @Override public VertexFormat currentReplayFormat(RenderType material) {
        return material.format();
    }
    @Override public boolean isShadowPass() {
        return ShadowRenderingState.areShadowsCurrentlyBeingRendered();
    }
    @Override public RetainedFaceBridge.Ids currentIds() { return readIds(); }

    /**
     * Re-prepares the material to pick up its current pipeline, target and textures, while keeping
     * the frame's dynamic transforms and scissor. The original's render wrapper is carried over to
     * the new prepared type.
     */
    @Override public PreparedRenderType refreshOriginal(RenderType material,
            RetainedFaceBridge.FrameState frame) {
        PreparedRenderType prepared = material.prepare();
        PreparedRenderType original = new PreparedRenderType(prepared.pipeline(),
                prepared.outputTarget(), frame.original().dynamicTransforms(),
                frame.original().scissorState(), prepared.textures());
        RenderingWrapper wrapper = ((RetainedPreparedWrapperAccessor) prepared).bleachcraft$wrapper();
        ((WrappedPreparedRenderType) original).setRenderWrapper(wrapper);
        return original;
    }

    @Override public RetainedFaceBridge.DrawResult drawRetained(RetainedFaceBridge.Plan value,
            RetainedFaceBridge.DrawBuffers buffers, GpuBufferSlice face,
            RetainedFaceBridge.FrameState frame, RetainedFaceBridge.FirstOutputGuard guard) {
        IrisPlan plan = (IrisPlan) value;
        // The plan must still be current, and the frame must carry the very prepared type the plan
        // captured.
        if (!planCurrent(plan) || frame.original() != plan.original) {
            diagnoseStale("RF_STALE_DRAW_PLAN_FRAME", null, null, plan);
            return stale(guard);
        }
        PreparedRenderType fresh = refreshOriginal(plan.material, frame);
        // Checked again after the refresh, and the refreshed material must still use
        // ENTITY_CUTOUT_CULL.
        if (!planCurrent(plan) || fresh.pipeline() != RenderPipelines.ENTITY_CUTOUT_CULL) {
            diagnoseStale("RF_STALE_DRAW_FRESH", null, null, plan);
            return stale(guard);
        }
        return draw(fresh, plan.ownedPipeline, buffers, face, plan, guard);
    }

    /**
     * Before any output, staleness is reported so the caller can fall back. After output has
     * started, it throws, since the group is already partly drawn.
     */
    private static RetainedFaceBridge.DrawResult stale(RetainedFaceBridge.FirstOutputGuard guard) {
        if (guard.outputStarted())
            throw new IllegalStateException("Retained face state changed after group output");
        return RetainedFaceBridge.DrawResult.STALE_BEFORE_OUTPUT;
    }

    @Override public RetainedFaceBridge.DrawResult drawOriginal(PreparedRenderType prepared,
            RetainedFaceBridge.DrawBuffers buffers, RetainedFaceBridge.FirstOutputGuard guard) {
        return draw(prepared, prepared.pipeline(), buffers, null, null, guard);
    }

    /**
     * Shared by retained and original draws. The DrawScope is published in the static drawing
     * field, so the pipeline hooks can check and swap the binding during this one pass.
     */
    private static RetainedFaceBridge.DrawResult draw(PreparedRenderType prepared,
            RenderPipeline renderPipeline, RetainedFaceBridge.DrawBuffers buffers,
            GpuBufferSlice face, IrisPlan plan, RetainedFaceBridge.FirstOutputGuard guard) {
        // The hooks read one static scope, so a second draw during this one would overwrite it;
        // nesting is refused.
        if (drawing != null) throw new IllegalStateException("Nested retained face draw");
        RenderingWrapper wrapper = ((RetainedPreparedWrapperAccessor) prepared).bleachcraft$wrapper();
        DrawScope scope = new DrawScope(plan, guard, renderPipeline,
                plan == null ? null : plan.owner.program, prepared, wrapper);
        drawing = scope;
        try {
            // Wrapper setup runs before the pass is opened. Wrapper clear runs in finally, and
            // drawing is reset even if clear throws.
            if (wrapper != null) wrapper.setup();
            RenderTarget target = prepared.outputTarget().getRenderTarget();
            // Global output texture overrides take precedence over the target's own views. Depth
            // is bound only when the target uses depth.
            GpuTextureView color = RenderSystem.outputColorTextureOverride != null
                    ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
            GpuTextureView depth = target.useDepth ? RenderSystem.outputDepthTextureOverride != null
                    ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView() : null;
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "BleachCraft retained face", color, Optional.empty(), depth, OptionalDouble.empty())) {
                pass.setPipeline(renderPipeline);
                ScissorState scissor = prepared.scissorState();
                if (scissor.enabled()) pass.enableScissor(scissor.x(), scissor.y(),
                        scissor.width(), scissor.height());
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", prepared.dynamicTransforms());
                // Only the retained path passes a face slice, so only it binds the retained
                // uniform block.
                if (face != null) pass.setUniform(BLOCK, face);
                pass.setVertexBuffer(0, buffers.vertices().slice());
                for (PreparedRenderType.Texture texture : prepared.textures())
                    pass.bindTexture(texture.name(), texture.textureView(), texture.sampler());
                pass.setIndexBuffer(buffers.indices(), buffers.indexType());
                pass.drawIndexed(buffers.indexCount(), 1, buffers.firstIndex(), buffers.baseVertex(), 0);
            }
            // afterSetup must have run during the pass. If it did not, the checks it carries never
            // took place, and the draw is treated as an error.
            if (!scope.setupSeen) throw new IllegalStateException("Retained face setup guard was bypassed");
            return scope.rejected ? RetainedFaceBridge.DrawResult.STALE_BEFORE_OUTPUT
                    : RetainedFaceBridge.DrawResult.DRAWN;
        } catch (StaleBeforeOutput stale) {
            if (guard.outputStarted()) throw new IllegalStateException(
                    "Stale retained binding after output", stale);
            return RetainedFaceBridge.DrawResult.STALE_BEFORE_OUTPUT;
        } finally {
            try { if (wrapper != null) wrapper.clear(); } finally { drawing = null; }
        }
    }

    /**
     * Builds the nine Iris entity attributes, four RGB32 corners and two RGBA32 quad UV pairs: 15
     * elements and 56 + 4*12 + 2*16 = 136 bytes. The result is cached after the first success.
     */
    public static VertexFormat ownedFormat() {
        if (format != null) return format;
        if (!entityLayout(IrisVertexFormats.ENTITY))
            throw new IllegalStateException("Unsupported Iris ENTITY fetch schema");
        VertexFormat.Builder builder = VertexFormat.builder(0);
        for (VertexFormatElement element : IrisVertexFormats.ENTITY.getElements())
            builder.addAttribute(element.name(), element.format());
        for (int i = 0; i < 4; i++) builder.addAttribute("BcCorner" + i, GpuFormat.RGB32_FLOAT);
        format = builder.addAttribute("BcQuadUv01", GpuFormat.RGBA32_FLOAT)
                .addAttribute("BcQuadUv23", GpuFormat.RGBA32_FLOAT).build();
        // Guards the count and size that the bridge relies on; a mismatch throws before the format
        // is used.
        if (format.getElements().size() != 15 || format.getVertexSize() != 136)
            throw new IllegalStateException("Retained vertex schema does not match the bridge");
        return format;
    }

    /**
     * Cached derivative of ENTITY_CUTOUT_CULL with its own location, the retained vertex format
     * and the extra bind group. Iris is asked to treat it as a copy of the source pipeline, so its
     * shader-key lookup matches.
     */
    private static RenderPipeline ownedPipeline() {
        if (pipeline == null) {
            pipeline = RenderPipelines.ENTITY_CUTOUT_CULL.toBuilder()
                    .withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/retained_face"))
                    .withVertexBinding(0, ownedFormat()).withBindGroupLayout(BIND_LAYOUT).build();
            IrisPipelines.copyPipeline(RenderPipelines.ENTITY_CUTOUT_CULL, pipeline);
        }
        return pipeline;
    }

    /**
     * Exact match of names, offsets and formats. Position takes 12 bytes, Color 4, UV0 8, UV1 4,
     * UV2 4, Normal 4, iris_Entity 8, mc_midTexCoord 8 and at_tangent 4, for 56 bytes in all. A
     * null format returns false.
     */
    public static boolean entityLayout(VertexFormat value) {
        String[] names = {"Position", "Color", "UV0", "UV1", "UV2", "Normal", "iris_Entity", "mc_midTexCoord", "at_tangent"};
        int[] offsets = {0, 12, 16, 24, 28, 32, 36, 44, 52};
        GpuFormat[] formats = {GpuFormat.RGB32_FLOAT, GpuFormat.RGBA8_UNORM, GpuFormat.RG32_FLOAT,
                GpuFormat.RG16_SINT, GpuFormat.RG16_SINT, GpuFormat.RGBA8_SNORM, GpuFormat.RGBA16_UINT,
                GpuFormat.RG32_FLOAT, GpuFormat.RGBA8_SNORM};
        if (value == null || value.getVertexSize() != 56 || value.getStepRate() != 0
                || value.getElements().size() != names.length) return false;
        for (int i = 0; i < names.length; i++) {
            VertexFormatElement element = value.getElements().get(i);
            if (!element.name().equals(names[i]) || element.offset() != offsets[i]
                    || element.format() != formats[i]) return false;
        }
        return true;
    }

    /**
     * Null when there is no pipeline, when the pipeline is not an Iris rendering pipeline, or when
     * it was never registered.
     */
    private static Owner currentOwner() {
        WorldRenderingPipeline current = Iris.getPipelineManager().getPipelineNullable();
        return current instanceof IrisRenderingPipeline owner ? OWNERS.get(owner) : null;
    }

    /**
     * True only while a live Iris pipeline is rendering the world with shader overrides, outside
     * shadows, block entities, bypass, skipped extensions, ignored passes and tessellation.
     */
    private static boolean normalContext() {
        WorldRenderingPipeline active = Iris.getPipelineManager().getPipelineNullable();
        return active instanceof IrisRenderingPipeline owner
                && !((RetainedIrisPipelineAccessor) owner).bleachcraft$destroyed()
                && ((RetainedIrisPipelineAccessor) owner).bleachcraft$renderingWorld()
                && owner.shouldOverrideShaders() && ImmediateState.isRenderingLevel
                && !ImmediateState.isRenderingBEs && !ImmediateState.bypass
                && !ImmediateState.skipExtension.get() && !ImmediateState.temporarilyIgnorePass
                && !ImmediateState.usingTessellation && !ShadowRenderingState.areShadowsCurrentlyBeingRendered();
    }

    private static RetainedFaceBridge.Ids readIds() {
        CapturedRenderingState state = CapturedRenderingState.INSTANCE;
        return new RetainedFaceBridge.Ids(state.getCurrentRenderedEntity(),
                state.getCurrentRenderedBlockEntity(), state.getCurrentRenderedItem());
    }

    /**
     * All three ids are written together so a restore leaves no mix of old and new values.
     */
    private static void setIds(CapturedRenderingState state, RetainedFaceBridge.Ids value) {
        state.setCurrentEntity(value.entity()); state.setCurrentBlockEntity(value.blockEntity());
        state.setCurrentRenderedItem(value.item());
    }

    private record PackPin(boolean admitted, String outcome, String observedSha256, String error) { }

    /**
     * A wrong name returns without any file access. Otherwise the file is streamed through SHA-256
     * in 64 KiB reads until read returns -1, and zero-length reads are skipped.
     */
    private static PackPin pinnedPack(String packName) {
        if (!PACK.equals(packName))
            return new PackPin(false, "pack_name_mismatch", "not_checked", "");
        try {
            Path path = Iris.getShaderpacksDirectory().resolve(PACK).normalize();
            try (InputStream input = Files.newInputStream(path)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[65536];
                for (int read; (read = input.read(buffer)) >= 0;) if (read > 0) digest.update(buffer, 0, read);
                String observed = HexFormat.of().formatHex(digest.digest());
                boolean admitted = PACK_HASH.equals(observed);
                return new PackPin(admitted, admitted ? "matched" : "pack_hash_mismatch", observed, "");
            }
        } catch (Exception failure) {
            report(failure);
            return new PackPin(false, "pack_io_error", "unavailable", diagnosticError(failure));
        }
    }

    /**
     * Logs at WARNING with the full exception. Callers use it for failures that only disable the
     * retained variant.
     */
    private static void report(Exception failure) {
        System.getLogger("BleachCraft retained face").log(System.Logger.Level.WARNING,
                "Retained face GPU variant rejected; original rendering remains available", failure);
    }
}
