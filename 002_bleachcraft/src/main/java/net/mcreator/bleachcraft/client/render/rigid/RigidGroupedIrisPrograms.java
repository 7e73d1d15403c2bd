/*
 * Builds and tracks capacity-specific variants of the Iris cutout-diffuse entity program for each
 * Iris rendering pipeline, and swaps Iris per-entity capture state around grouped capture and
 * replay. compileVariant parks a pipeline's compiler in its construction slot only when a system
 * property, extension support and a hash-checked pack archive all allow it; ownerReady later takes
 * it, snapshots pack, option values and texture generation into an Owner, and compiles variants
 * for capacities 16, 32 and 64. While compiling, the thread-local scopes COMPILE and REALIZE let
 * the hooks adaptTransformed, shaderLog and extendLayouts change sources, logs and layouts, and
 * outside those scopes they pass input through unchanged. Owners stay in an identity map keyed by
 * pipeline until ownerDestroy marks them dead, and current() rejects an owner once its snapshot no
 * longer matches.
 */
package net.mcreator.bleachcraft.client.render.rigid;

import com.mojang.blaze3d.opengl.GlProgram;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.layer.RenderingWrapper;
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
import net.irisshaders.iris.shadows.ShadowRenderingState;
import net.irisshaders.iris.uniforms.CapturedRenderingState;
import net.irisshaders.iris.vertices.ImmediateState;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.mcreator.bleachcraft.client.compat.retained.RetainedFaceConstructionSlot;
import net.mcreator.bleachcraft.mixin.retained.RetainedIrisPipelineAccessor;
import net.mcreator.bleachcraft.mixin.retained.RetainedPreparedWrapperAccessor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;

public final class RigidGroupedIrisPrograms {
    /**
     * The only Iris shader key compileVariant accepts a compiler for; material() also requires the
     * prepared pipeline to map back to this key.
     */
    private static final ShaderKey KEY = ShaderKey.ENTITIES_CUTOUT_DIFFUSE;
    /**
     * Compared with the current pack name and resolved inside the shaderpacks directory by
     * pinnedPack.
     */
    private static final String PACK = "Solas Shader V3.7b.zip";
    /**
     * Expected SHA-256 of the archive in lowercase hex, the same form HexFormat.of().formatHex
     * produces, so the string comparison in pinnedPack is exact.
     */
    private static final String HASH = "b7dfe4c7353d677a92cc4c86b87bc0633f1014305d927ca6a482c303427bf825";
    /**
     * Identity map, so pipelines are matched by reference rather than by equals; entries are added
     * in ownerReady and removed in ownerDestroy.
     */
    private static final Map<IrisRenderingPipeline, Owner> OWNERS = new IdentityHashMap<>();
    /**
     * Set only while a compiler is building one capacity variant; adaptTransformed, shaderLog and
     * compileContext read it.
     */
    private static final ScopedValue<CompileContext> COMPILE = new ScopedValue<>();
    /**
     * Set only while a pending shader is realized into a program, so extendLayouts appends the
     * grouped layout for that step alone.
     */
    private static final ScopedValue<Owner> REALIZE = new ScopedValue<>();

    private RigidGroupedIrisPrograms() {
    }

    private interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * Thread-local holder that refuses nesting: open throws if this thread already has a value,
     * and the returned Scope clears it on close.
     */
    private static final class ScopedValue<T> {
        final ThreadLocal<T> value = new ThreadLocal<>();

        T get() {
            return this.value.get();
        }

        Scope open(T incoming) {
            if (this.value.get() != null) {
                throw new IllegalStateException("Nested rigid grouped program scope");
            }
            this.value.set(incoming);
            // remove rather than set(null) leaves no thread-local entry behind, and get()
            // afterwards returns null, which the hooks treat as "not compiling".
            return () -> this.value.remove();
        }
    }

    private record Options(boolean advancedDefined, boolean advanced, boolean colorDefined, boolean color) {
        boolean admitted() {
            // ADVANCED_MATERIALS must exist as a boolean option and be off, while
            // SHADOW_COLORWHEEL must be absent or off; for example (true, false, true, false) is
            // admitted but (false, false, false, false) is not.
            return this.advancedDefined && !this.advanced && (!this.colorDefined || !this.color);
        }

        /**
         * Needs admission plus equality on all four flags, so any change to either option after
         * the snapshot makes the owner stale.
         */
        boolean matches(boolean ad, boolean a, boolean cd, boolean c) {
            return this.admitted() && ad == this.advancedDefined && a == this.advanced && cd == this.colorDefined
                    && c == this.color;
        }
    }

    public interface ConstructingOwner {
        RetainedFaceConstructionSlot<IntFunction<ShaderSupplier>> bleachcraft$rigidConstruction();
    }

    /**
     * Per-capacity compile state; capacity and proof steer the source rewrite, and source, program
     * and shaders are public so outside compile hooks can record into them.
     */
    public static final class CompileContext {
        final Owner owner;
        public final int capacity;
        public int program;
        public final List<Integer> shaders = new ArrayList<>();
        public RigidGroupedProgramSources.Result source;
        public final boolean proof;

        CompileContext(Owner owner, int capacity, boolean proof) {
            this.owner = owner;
            this.capacity = capacity;
            this.proof = proof;
        }

        /**
         * Deletes each recorded shader id above zero, then the program, and resets program to 0 so
         * a second call deletes nothing; compile calls it only when no ShaderSupplier was
         * returned.
         */
        void failed() {
            for (int id : this.shaders) {
                if (id > 0) {
                    GlStateManager.glDeleteShader(id);
                }
            }
            this.shaders.clear();
            if (this.program > 0) {
                GlStateManager.glDeleteProgram(this.program);
            }
            this.program = 0;
        }
    }

    /**
     * Snapshot of the environment a pipeline's programs were built for, plus the compiled programs
     * keyed by capacity.
     */
    static final class Owner {
        final IrisRenderingPipeline pipeline;
        /**
         * Held by reference; current() compares it with the live pack using !=, so reloading the
         * same archive still counts as a different pack.
         */
        final Object pack = Iris.getCurrentPack().orElse(null);
        final Object values;
        final Options options;
        /**
         * Texture reload count at construction; any later reload makes current() false.
         */
        final int textureGeneration = CapturedRenderingState.INSTANCE.getTextureReloadCount();
        final Map<Integer, ExtendedShader> programs = new HashMap<>();
        final Map<Integer, ExtendedShader> proofPrograms = new HashMap<>();
        final IntFunction<ShaderSupplier> compiler;
        /**
         * Set before the proof compile begins, so a failed proof compile is not retried for this
         * owner.
         */
        boolean proofAttempted;
        /**
         * Set by ownerDestroy so callers still holding this Owner see current() return false.
         */
        boolean dead;

        Owner(IrisRenderingPipeline pipeline, IntFunction<ShaderSupplier> compiler) {
            this.pipeline = pipeline;
            this.compiler = compiler;
            ShaderPack shaderPack = Iris.getCurrentPack().orElse(null);
            ShaderPackOptions settings = shaderPack == null ? null : shaderPack.getShaderPackOptions();
            this.values = settings == null ? null : settings.getOptionValues();
            // Each flag is true only if the option set declares that boolean option; the value is
            // read only when the option is declared, and settings is non-null there because the
            // flag already required it.
            boolean advanced = settings != null && settings.getOptionSet().isBooleanOption("ADVANCED_MATERIALS");
            boolean color = settings != null && settings.getOptionSet().isBooleanOption("SHADOW_COLORWHEEL");
            this.options = new Options(
                    advanced,
                    advanced && settings.getOptionValues().getBooleanValueOrDefault("ADVANCED_MATERIALS"),
                    color,
                    color && settings.getOptionValues().getBooleanValueOrDefault("SHADOW_COLORWHEEL")
            );
        }

        /** True while the same pack, option values and texture generation are still in effect. */
        boolean current() {
            ShaderPack shaderPack = Iris.getCurrentPack().orElse(null);
            // Cheap checks first: a destroyed owner, a swapped or missing pack, a refused snapshot
            // or a texture reload each fail before options are read.
            if (this.dead
                    || this.pack != shaderPack
                    || shaderPack == null
                    || !this.options.admitted()
                    || this.textureGeneration != CapturedRenderingState.INSTANCE.getTextureReloadCount()) {
                return false;
            }
            ShaderPackOptions settings = shaderPack.getShaderPackOptions();
            boolean advanced = settings.getOptionSet().isBooleanOption("ADVANCED_MATERIALS");
            boolean color = settings.getOptionSet().isBooleanOption("SHADOW_COLORWHEEL");
            // Option values are compared by reference, so a new values object makes the owner
            // stale even when its contents are equal, and the four flags must then still match
            // exactly.
            return settings.getOptionValues() == this.values
                    && this.options.matches(
                    advanced,
                    advanced && settings.getOptionValues().getBooleanValueOrDefault("ADVANCED_MATERIALS"),
                    color,
                    color && settings.getOptionValues().getBooleanValueOrDefault("SHADOW_COLORWHEEL")
            );
        }
    }

    /**
     * Called for each Iris shader key; every other key and every failed gate return without
     * touching the pipeline's slot.
     */
    public static void compileVariant(IrisRenderingPipeline owner, ShaderKey key, IntFunction<ShaderSupplier> compiler) {
        // The gates run in cost order: key identity, the bleachcraft.rigidGrouped.enabled system
        // property, extension support, and last pinnedPack, which hashes the whole archive.
        if (key != KEY
                || !Boolean.getBoolean("bleachcraft.rigidGrouped.enabled")
                || !RigidGroupedPrograms.extensions()
                || !pinnedPack()) {
            return;
        }
        ((ConstructingOwner)owner).bleachcraft$rigidConstruction().offer(compiler);
    }

    public static void ownerReady(IrisRenderingPipeline pipeline) {
        // OWNERS and the GL calls in compile are used without locking, so this asserts the render
        // thread.
        RenderSystem.assertOnRenderThread();
        RetainedFaceConstructionSlot<IntFunction<ShaderSupplier>> carrier =
                ((ConstructingOwner)pipeline).bleachcraft$rigidConstruction();
        // A null compiler means nothing was offered for this pipeline, and no owner is built.
        IntFunction<ShaderSupplier> compiler = carrier.takeForPublication();
        // An already registered pipeline keeps its first owner and programs rather than being
        // compiled again.
        if (compiler == null || OWNERS.containsKey(pipeline)) {
            return;
        }
        Owner owner = new Owner(pipeline, compiler);
        // An owner whose snapshot is not admitted is dropped unregistered, so owner() returns null
        // for this pipeline and no grouped program is used.
        if (!owner.current()) {
            return;
        }
        OWNERS.put(pipeline, owner);
        compile(owner, false);
    }

    private static void compile(Owner owner, boolean proof) {
        IrisRenderingPipeline pipeline = owner.pipeline;
        // Each capacity is tried independently; if 32 fails, 16 and 64 are still compiled and
        // stored, and the failure is only logged.
        for (int capacity : new int[] { 16, 32, 64 }) {
            CompileContext context = new CompileContext(owner, capacity, proof);
            ShaderSupplier pending = null;
            GlProgram realized = null;
            try {
                // compiler.apply runs inside COMPILE, so adaptTransformed rewrites the vertex
                // stage and a non-blank shader log throws from shaderLog.
                try (Scope ignored = COMPILE.open(context)) {
                    pending = owner.compiler.apply(capacity);
                }
                // 35714 = GL_LINK_STATUS
                if (context.source == null
                        || GlStateManager.glGetProgrami(pending.id().program(), 35714) == 0
                        || !GlStateManager.glGetProgramInfoLog(pending.id().program(), 32768).isBlank()) {
                    throw new IllegalStateException("Rigid grouped Iris variant did not link cleanly");
                }
                // Realization runs inside REALIZE so extendLayouts appends
                // RigidGroupedPrograms.LAYOUT to this program's bind group layouts.
                try (Scope ignored = REALIZE.open(owner)) {
                    realized = pending.shader().get();
                }
                RigidGroupedPrograms.ownAdmission(realized, capacity, true, proof);
                // The realized program must be an ExtendedShader without tessellation that
                // RigidGroupedPrograms admits at this capacity; otherwise the catch below closes
                // it.
                if (!(realized instanceof ExtendedShader extended)
                        || extended.usesTessellation()
                        || !RigidGroupedPrograms.admit(extended, capacity, true)) {
                    throw new IllegalStateException("Rigid grouped Iris linked layout refused");
                }
                if (proof && !RigidGroupedGpuProof.linked(extended.getProgramId())) {
                    throw new IllegalStateException("Rigid grouped proof TF layout missing");
                }
                (proof ? owner.proofPrograms : owner.programs).put(capacity, extended);
                ((RetainedIrisPipelineAccessor)pipeline).bleachcraft$loadedShaders().add(extended);
                // Maps the capacity-specific grouped pipeline onto the same Iris program choice as
                // ENTITY_CUTOUT.
                IrisPipelines.copyPipeline(
                        RenderPipelines.ENTITY_CUTOUT,
                        RigidGroupedPrograms.pipeline(capacity, true, proof)
                );
                // For proof builds the baseline and variant source hashes are recorded against the
                // program id.
                if (proof) {
                    RigidGroupedGpuProof.program(
                            extended.getProgramId(),
                            context.source.baselineSha256(),
                            context.source.variantSha256()
                    );
                }
            } catch (RuntimeException failure) {
                // Cleanup depends on how far the attempt got: a realized program is closed whole,
                // a pending one has only its program id deleted, and otherwise the context deletes
                // whatever ids it recorded.
                if (realized != null) {
                    realized.close();
                } else if (pending != null) {
                    GlStateManager.glDeleteProgram(pending.id().getFinally());
                } else {
                    context.failed();
                }
                System.getLogger("BleachCraft rigid grouped").log(
                        System.Logger.Level.WARNING,
                        "Rigid grouped C" + capacity + " unavailable; original groups remain available",
                        failure
                );
            }
        }
    }

    /**
     * Without proof mode this returns the normal program, or null if that capacity failed; with
     * proof mode the first call compiles every proof variant once, and the result may be null.
     */
    static GlProgram program(Owner owner, int capacity) {
        if (!RigidGroupedGpuProof.armed()) {
            return owner.programs.get(capacity);
        }
        if (!owner.proofAttempted) {
            owner.proofAttempted = true;
            compile(owner, true);
        }
        return owner.proofPrograms.get(capacity);
    }

    /**
     * The construction slot is cleared even when no owner exists, so a compiler offered but never
     * published is dropped.
     */
    public static void ownerDestroy(IrisRenderingPipeline pipeline) {
        ((ConstructingOwner)pipeline).bleachcraft$rigidConstruction().clear();
        Owner owner = OWNERS.remove(pipeline);
        if (owner != null) {
            owner.dead = true;
            // Admissions for every program are invalidated before the maps are cleared.
            owner.programs.values().forEach(RigidGroupedPrograms::invalidateAdmission);
            owner.proofPrograms.values().forEach(RigidGroupedPrograms::invalidateAdmission);
            owner.programs.clear();
            owner.proofPrograms.clear();
        }
    }

    /**
     * Returns null outside a compile, which callers can use to detect a grouped build.
     */
    public static CompileContext compileContext() {
        return COMPILE.get();
    }

    /**
     * Inside a grouped compile any non-blank log aborts the build through compile's catch; outside
     * one the log is returned unchanged.
     */
    public static String shaderLog(String log) {
        if (COMPILE.get() != null && !log.isBlank()) {
            throw new IllegalStateException("Rigid grouped compile log: " + log);
        }
        return log;
    }

    public static Map<PatchShaderType, String> adaptTransformed(Map<PatchShaderType, String> original) {
        CompileContext context = COMPILE.get();
        if (context == null) {
            return original;
        }
        // Only vertex and fragment stages are supported; a geometry or tessellation source aborts
        // the build.
        for (PatchShaderType stage : List.of(
                PatchShaderType.GEOMETRY,
                PatchShaderType.TESS_CONTROL,
                PatchShaderType.TESS_EVAL
        )) {
            if (original.get(stage) != null) {
                throw new IllegalArgumentException("Rigid grouped unsupported shader stage " + stage);
            }
        }
        // The rewritten stages go into a copy, so the caller's map is left as it was.
        EnumMap<PatchShaderType, String> copy = new EnumMap<>(PatchShaderType.class);
        copy.putAll(original);
        // Storing the result in the context is what lets compile's source null check pass, and the
        // proof build later reads its hashes.
        context.source = RigidGroupedProgramSources.adapt(
                original.get(PatchShaderType.VERTEX),
                context.capacity,
                context.proof
        );
        copy.put(PatchShaderType.VERTEX, context.source.vertex());
        return copy;
    }

    /**
     * Outside REALIZE the list is returned as is; inside it the grouped layout is appended after
     * the existing ones.
     */
    public static List<BindGroupLayout> extendLayouts(List<BindGroupLayout> original) {
        if (REALIZE.get() == null) {
            return original;
        }
        ArrayList<BindGroupLayout> copy = new ArrayList<>(original);
        copy.add(RigidGroupedPrograms.LAYOUT);
        // List.copyOf makes the returned layouts unmodifiable.
        return List.copyOf(copy);
    }

    static boolean active() {
        return Iris.getPipelineManager().getPipelineNullable() instanceof IrisRenderingPipeline;
    }

    static Owner owner() {
        WorldRenderingPipeline active = Iris.getPipelineManager().getPipelineNullable();
        // Null when the active pipeline is not an Iris one or when it never got an owner.
        return active instanceof IrisRenderingPipeline p ? OWNERS.get(p) : null;
    }

    /**
     * True only for ordinary level rendering through a live Iris pipeline that is rendering the
     * world and overriding shaders, with no block entity, bypass, skipped extension, ignored pass,
     * tessellation or shadow pass in progress.
     */
    static boolean normal() {
        WorldRenderingPipeline active = Iris.getPipelineManager().getPipelineNullable();
        return active instanceof IrisRenderingPipeline p
                && !((RetainedIrisPipelineAccessor)p).bleachcraft$destroyed()
                && ((RetainedIrisPipelineAccessor)p).bleachcraft$renderingWorld()
                && p.shouldOverrideShaders()
                && ImmediateState.isRenderingLevel
                && !ImmediateState.isRenderingBEs
                && !ImmediateState.bypass
                && !ImmediateState.skipExtension.get()
                && !ImmediateState.temporarilyIgnorePass
                && !ImmediateState.usingTessellation
                && !ShadowRenderingState.areShadowsCurrentlyBeingRendered();
    }

    /**
     * A prepared render type qualifies only if it is ENTITY_CUTOUT, rendering is normal, this
     * owner belongs to the active pipeline and is still current, and Iris maps the pipeline to
     * KEY.
     */
    static boolean material(Owner owner, PreparedRenderType prepared) {
        return prepared.pipeline() == RenderPipelines.ENTITY_CUTOUT
                && normal()
                && owner == owner()
                && owner.current()
                && IrisPipelines.getPipeline(owner.pipeline, prepared.pipeline()) == KEY;
    }

    static RenderingWrapper wrapper(PreparedRenderType prepared) {
        return ((RetainedPreparedWrapperAccessor)(Object)prepared).bleachcraft$wrapper();
    }

    /**
     * Applies the ids stored on a submit, records them, and returns a scope that restores the
     * previous ids and extended-format flag on close.
     */
    static RigidGroupContracts.CaptureScope capture(CustomFeatureRenderer.Submit submit) {
        ModelStorage stored = (ModelStorage)(Object)submit;
        // Block entity submits are refused before any state changes.
        if (stored.iris$wasBE()) {
            throw new IllegalArgumentException("Rigid grouped block entity context");
        }
        RigidGroupContracts.IrisIds old = ids();
        boolean extended = ImmediateState.renderWithExtendedVertexFormat;
        RigidGroupedGpuProof.context("capture_before", old, extended);
        // If setting the stored ids throws, the previous ids and flag are put back before
        // rethrowing, so a failed capture leaves no altered state.
        try {
            stored.iris$set();
        } catch (RuntimeException failure) {
            restore(old);
            ImmediateState.renderWithExtendedVertexFormat = extended;
            throw failure;
        }
        RigidGroupContracts.IrisIds captured = ids();
        RigidGroupedGpuProof.context(
                "ModelStorage_set_returned",
                captured,
                ImmediateState.renderWithExtendedVertexFormat
        );
        return new RigidGroupContracts.CaptureScope() {
            @Override
            public RigidGroupContracts.IrisIds ids() {
                return captured;
            }

            @Override
            public void close() {
                restore(old);
                ImmediateState.renderWithExtendedVertexFormat = extended;
                RigidGroupedGpuProof.context(
                        "capture_restored",
                        RigidGroupedIrisPrograms.ids(),
                        ImmediateState.renderWithExtendedVertexFormat
                );
            }
        };
    }

    /**
     * Snapshot of the entity, block entity and item currently recorded in Iris capture state.
     */
    static RigidGroupContracts.IrisIds ids() {
        CapturedRenderingState state = CapturedRenderingState.INSTANCE;
        return new RigidGroupContracts.IrisIds(
                state.getCurrentRenderedEntity(),
                state.getCurrentRenderedBlockEntity(),
                state.getCurrentRenderedItem()
        );
    }

    /**
     * Applies previously captured ids and forces the extended vertex format on for the replay;
     * closing the scope restores the earlier ids and flag.
     */
    static RigidGroupContracts.CaptureScope replay(RigidGroupContracts.IrisIds captured) {
        RigidGroupContracts.IrisIds old = ids();
        boolean extended = ImmediateState.renderWithExtendedVertexFormat;
        RigidGroupedGpuProof.context("replay_before", old, extended);
        restore(captured);
        ImmediateState.renderWithExtendedVertexFormat = true;
        RigidGroupedGpuProof.context(
                "replay_ids_applied",
                ids(),
                ImmediateState.renderWithExtendedVertexFormat
        );
        return new RigidGroupContracts.CaptureScope() {
            @Override
            public RigidGroupContracts.IrisIds ids() {
                return captured;
            }

            @Override
            public void close() {
                restore(old);
                ImmediateState.renderWithExtendedVertexFormat = extended;
                RigidGroupedGpuProof.context(
                        "replay_restored",
                        RigidGroupedIrisPrograms.ids(),
                        ImmediateState.renderWithExtendedVertexFormat
                );
            }
        };
    }

    /**
     * With a level being rendered, the extension not skipped and a pack in use, vanilla or Iris
     * ENTITY input is replayed as IrisVertexFormats.ENTITY if the layout matches; otherwise only
     * vanilla ENTITY is accepted and returned as is.
     */
    static VertexFormat replayFormat(VertexFormat original) {
        if (!ImmediateState.skipExtension.get()
                && ImmediateState.isRenderingLevel
                && Iris.isPackInUseQuick()) {
            if ((!original.equals(DefaultVertexFormat.ENTITY) && !original.equals(IrisVertexFormats.ENTITY))
                    || !entitySchema()) {
                throw new IllegalArgumentException("Unsupported rigid Iris replay schema");
            }
            return IrisVertexFormats.ENTITY;
        }
        if (!original.equals(DefaultVertexFormat.ENTITY)) {
            throw new IllegalArgumentException("Unsupported rigid vanilla replay schema");
        }
        return original;
    }

    private static void restore(RigidGroupContracts.IrisIds ids) {
        CapturedRenderingState state = CapturedRenderingState.INSTANCE;
        state.setCurrentEntity(ids.entityId());
        state.setCurrentBlockEntity(ids.blockEntityId());
        state.setCurrentRenderedItem(ids.itemId());
    }

    /**
     * The Iris entity format must be 56 bytes per vertex with exactly nine elements and step rate
     * 0, and each element must equal the one at the same index in the grouped format.
     */
    static boolean entitySchema() {
        VertexFormat expected = RigidGroupedPrograms.format();
        VertexFormat actual = IrisVertexFormats.ENTITY;
        if (actual.getVertexSize() != 56
                || actual.getElements().size() != 9
                || actual.getStepRate() != 0) {
            return false;
        }
        for (int i = 0; i < 9; i++) {
            if (!actual.getElements().get(i).equals(expected.getElements().get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Only the exact shader pack archive, verified by its SHA-256, is supported. */
    private static boolean pinnedPack() {
        // The name check runs first, so the archive is only opened and hashed when the pack name
        // matches.
        if (!PACK.equals(Iris.getCurrentPackName())) {
            return false;
        }
        // Any failure, such as a missing file or an unavailable digest, counts as an unpinned pack
        // rather than being thrown.
        try (InputStream in = Files.newInputStream(Iris.getShaderpacksDirectory().resolve(PACK))) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            // read returns -1 at end of stream; zero-length reads are skipped and the loop keeps
            // reading in 64 KiB chunks.
            for (int count; (count = in.read(buffer)) >= 0; ) {
                if (count > 0) {
                    digest.update(buffer, 0, count);
                }
            }
            return HASH.equals(HexFormat.of().formatHex(digest.digest()));
        } catch (Exception failure) {
            return false;
        }
    }
}
