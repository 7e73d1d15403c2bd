/*
 * Turns a garment draw request into GPU-resident vertex and index buffers by running OpenGL 4.3
 * compute passes on the render thread, and returns either an Output or a text refusal. tryPrepare
 * first confirms that the GL owner, device limits and compute programs are ready. It then
 * validates the plan, encodes skin and emission input, reserves a resource slot and uploads data.
 * Skin, emit and, when sorting, key/run/merge/index passes follow, with GL bindings saved and
 * restored around them. The singleton holds the owning device, capabilities, context, level and a
 * generation counter; invalidate and close bump the generation, so earlier Outputs and identity
 * records stop being current. The identity check is repeated before reservation, upload and
 * publication, so a change between steps becomes a refusal.
 */
package net.mcreator.bleachcraft.client.render.garment;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;

import org.lwjgl.opengl.GL;

import static org.lwjgl.glfw.GLFW.glfwGetCurrentContext;
import static org.lwjgl.opengl.GL43C.*;

/**
 * Single shared instance; the methods that touch GL state (admissionAvailable, tryPrepare,
 * invalidate, close) assert the render thread before doing anything.
 */
public final class GarmentGpuBackend implements AutoCloseable {
    public static final GarmentGpuBackend INSTANCE = new GarmentGpuBackend();
    /**
     * Hard caps: 262144 vertices or occurrences, 2048 captures or domains, 16 MiB of input or
     * vertex bytes and 8 MiB of skin output. tryPrepare lowers the byte caps further to the
     * device's storage block size.
     */
    static final int MAX_VERTICES = 1 << 18, MAX_CAPTURES = 1 << 11, MAX_DOMAINS = 1 << 11,
        MAX_OCCURRENCES = 1 << 18, MAX_INPUT_BYTES = 1 << 24, MAX_VERTEX_BYTES = 1 << 24,
        MAX_SKIN_OUTPUT_BYTES = 1 << 23;
    /**
     * The ordinal is passed to the KEYS shader stage as a parameter, so reordering these constants
     * changes what the shader receives.
     */
    public enum Projection { DISTANCE_TO_ORIGIN, ORTHOGRAPHIC_Z }

    public record Request(GarmentGpuDrawPlan plan,List<GarmentGpuSkinEncoding.Domain> domains,
                          List<GarmentGpuEmissionEncoding.Segment> emissions,GarmentGpuEmissionEncoding.Format format,
                          int positionOffsetBytes,Projection projection,boolean fusedMultiplyAdd,
                          GarmentGpuSortPolicy sortPolicy,GarmentGpuDrawOrdering ordering) {
        /**
         * Copies both lists, so later changes by the caller have no effect. SORTED requires a
         * projection and a sort policy; any other ordering must leave both null or construction
         * fails.
         */
        public Request {
            Objects.requireNonNull(plan);
            domains=List.copyOf(domains);
            emissions=List.copyOf(emissions);
            Objects.requireNonNull(format);
            Objects.requireNonNull(ordering);
            if(ordering==GarmentGpuDrawOrdering.SORTED){
                Objects.requireNonNull(projection);
                Objects.requireNonNull(sortPolicy);
            }else if(projection!=null||sortPolicy!=null)throw new IllegalArgumentException(
                "Sequential native Draw has no projection sorter");
        }
        /**
         * Defaults to SORTED, so projection and sortPolicy must be non-null here.
         */
        public Request(GarmentGpuDrawPlan plan,List<GarmentGpuSkinEncoding.Domain> domains,
                       List<GarmentGpuEmissionEncoding.Segment> emissions,GarmentGpuEmissionEncoding.Format format,
                       int positionOffsetBytes,Projection projection,boolean fusedMultiplyAdd,
                       GarmentGpuSortPolicy sortPolicy){
            this(plan,domains,emissions,format,positionOffsetBytes,projection,fusedMultiplyAdd,sortPolicy,
                GarmentGpuDrawOrdering.SORTED);
        }
    }

    public record Preparation(Output output,String refusal){
        /**
         * Exactly one of output or refusal must be set; both null or both set throws.
         */
        public Preparation { if((output==null)==(refusal==null))
            throw new IllegalArgumentException("Exactly one garment preparation outcome required"); }
        public boolean accepted(){ return output!=null; }
    }
    /**
     * Wraps a reserved slot and is valid only while the backend generation, GL owner, client level
     * and slot state are unchanged since creation.
     */
    public final class Output implements AutoCloseable {
        private final GarmentGpuResources.Slot slot;
        private final GarmentGpuDrawPlan plan;
        private final GarmentGpuDrawOrdering ordering;
        private final long generation;
        private StagedVertexBuffer.ExecuteInfo execution;
        private boolean closed;
        private Output(GarmentGpuResources.Slot slot,GarmentGpuDrawPlan plan,
                       GarmentGpuDrawOrdering ordering){
            // Captures the backend generation at creation; any later invalidate or close
            // increments it, which makes this Output stale.
            this.slot=slot; this.plan=plan; this.ordering=ordering; generation=GarmentGpuBackend.this.generation;
        }
        public GpuBuffer vertices(){ requireCurrent(); return slot.vertices; }
        /**
         * SEQUENTIAL draws straight from the vertex buffer. SORTED uses the compute-written index
         * buffer, choosing SHORT or INT from the plan's index width, with the base vertex and
         * first index of the plan's first segment. The result is stored so ownsExecution can
         * recognise it; each call replaces the stored info, so only the latest one is owned.
         */
        public StagedVertexBuffer.ExecuteInfo executeInfo(){
            requireCurrent();
            execution=ordering==GarmentGpuDrawOrdering.SEQUENTIAL ? GarmentGpuDrawOrdering.sequential(
                slot.vertices,plan.indexCount()) : new StagedVertexBuffer.ExecuteInfo(
                slot.vertices,slot.indices,plan.indexWidth()==GarmentGpuDrawPlan.IndexWidth.SHORT
                    ? IndexType.SHORT : IndexType.INT,plan.baseVertex(0),plan.firstIndex(0),
                plan.indexCount());
            return execution;
        }
        /**
         * Reference comparison: only the exact object returned by the most recent executeInfo call
         * matches.
         */
        boolean ownsExecution(StagedVertexBuffer.ExecuteInfo info){ return execution==info; }
        public boolean current(){
            // The level is compared by reference, so a world change makes the Output stale even if
            // every GL object is unchanged.
            return !closed && generation==GarmentGpuBackend.this.generation && ownerCurrent()
                && level==Minecraft.getInstance().level && !slot.closed && !slot.retired;
        }
        /**
         * Guards every buffer accessor, so stale handles are never handed out.
         */
        private void requireCurrent(){ if(!current())
            throw new IllegalStateException("Stale garment Draw buffers"); }
        @Override public void close(){
            // Idempotent; a second close does nothing.
            if(closed) return;
            RenderSystem.assertOnRenderThread();
            closed=true; execution=null;
            // A slot that the resource pool has already closed has nothing left to release.
            if(slot.closed) return;
            // The owning GL context is gone, so the slot can only be retired, not released.
            if(!ownerCurrent()){
                // Without the owning context the slot's GL objects cannot be touched. The slot is
                // therefore marked retired, whether it ever ran GPU work is folded into
                // untrackedFlight, and the lease is dropped.
                slot.retired=true; slot.untrackedFlight|=slot.used; slot.leased=false; return;
            }
            // Normal release; the failure path in tryPrepare passes true instead.
            slot.release(false);
        }
    }

    private final GarmentGpuResources resources=new GarmentGpuResources();
    /**
     * Built lazily by ensureReady and dropped on invalidate or close.
     */
    private GarmentGpuPrograms programs;
    private Limits limits;
    /**
     * device, capabilities and context are captured on the first ensureReady and together define
     * the GL owner; level is the client world at that time; generation counts invalidations;
     * refusal keeps the latest reason for refusing.
     */
    private Object device,capabilities,level; private long context,generation; private String refusal;
    /**
     * Set only after programs are built and the driver strings pass; cleared by invalidate and
     * close.
     */
    private QIdentity qIdentity;
    /**
     * Compared by reference in certificateCurrent, so rebuilding it, even with equal fields, makes
     * packets bound to the previous record stale.
     */
    private record QIdentity(String profile,long generation,Object device,Object capabilities,long context,
        GarmentGpuPrograms programs,String skinDigest,String emitDigest,String recipe,
        boolean fusedMultiplyAdd,String vendor,String renderer,String version,String language){}
    private GarmentGpuBackend(){}

    public boolean admissionAvailable(){
        RenderSystem.assertOnRenderThread();
        // Turns readiness failures into a stored refusal string instead of throwing.
        try{ return ensureReady(); }catch(IOException|RuntimeException failure){
            refusal=diagnostic(failure); return false; }
    }
    /**
     * Reason left by the last failed readiness check, or null.
     */
    String admissionRefusal(){ return refusal; }

    public Preparation tryPrepare(Request request){
        RenderSystem.assertOnRenderThread(); Objects.requireNonNull(request);
        GarmentGpuResources.Slot slot=null; Output output=null;
        try{
            // Falls back to a generic reason when ensureReady returns false without setting one,
            // for example when qIdentity is null.
            if(!ensureReady()) return refused(refusal==null?"Garment compute unavailable":refusal);
            // Snapshot of the identity; every later certificateCurrent call compares against this
            // exact record.
            QIdentity certificateOwner=qIdentity;
            validatePlan(request);
            // Each byte limit is the smaller of the fixed cap and the device storage block size.
            // With a 128 MiB block the input limit stays 16 MiB; with a 4 MiB block both input and
            // skin output drop to 4 MiB.
            var skin=GarmentGpuSkinEncoding.encode(request.domains,new GarmentGpuSkinEncoding.Limits(MAX_VERTICES,
                MAX_OCCURRENCES,Math.min((long)MAX_INPUT_BYTES,limits.storageBytes),
                Math.min((long)MAX_SKIN_OUTPUT_BYTES,limits.storageBytes),limits.groupsX),request.fusedMultiplyAdd);
            skin.bindCertificate(certificateOwner);
            var emission=GarmentGpuEmissionEncoding.encode(request.emissions,skin,request.format,
                request.plan.vertexCount(),new GarmentGpuEmissionEncoding.Limits(MAX_CAPTURES,MAX_VERTICES,
                    Math.min((long)MAX_INPUT_BYTES,limits.storageBytes),Math.min((long)MAX_VERTEX_BYTES,
                    limits.storageBytes),limits.groupsX),request.fusedMultiplyAdd);
            // Only emits a proof event; it has no effect on the result.
            admissionDiagnostic(request,skin,emission);
            if(emission.admissionRefusal()!=null) return refused(emission.admissionRefusal());
            // First of three identity checks; this one also confirms the skin packet was bound to
            // the snapshot.
            if(!skin.certificateBoundTo(certificateOwner)
                || !certificateCurrent(certificateOwner,request.fusedMultiplyAdd))
                return refused("Garment Q identity changed before reservation");
            // SORTED needs 8 bytes per quad in each pair buffer, for example 1000 quads need 8000
            // bytes; SEQUENTIAL reserves a 4-byte placeholder. Overflow throws
            // ArithmeticException, which the RuntimeException branch turns into a refusal.
            int pairs=request.ordering==GarmentGpuDrawOrdering.SORTED
                ? Math.multiplyExact(request.plan.quadCount(),8) : 4;
            // Scratch must hold the largest single upload: skin input, emission input or any CPU
            // slice.
            int scratch=Math.max(skin.inputBytes(),emission.inputBytes());
            for(var segment:request.plan.segments()) if(segment instanceof
                GarmentGpuDrawPlan.CpuSlice cpu) scratch=Math.max(scratch,cpu.bytes().remaining());
            // atLeastWord raises every size to at least 4 bytes, so an empty section never asks
            // for a zero-length buffer; SEQUENTIAL gets a 4-byte index buffer because it draws
            // without indices.
            var sizes=new GarmentGpuResources.Sizes(atLeastWord(skin.inputBytes()),
                atLeastWord(skin.outputBytes()),atLeastWord(emission.inputBytes()),
                atLeastWord(request.plan.vertexBytes()),atLeastWord(pairs),request.ordering
                == GarmentGpuDrawOrdering.SORTED ? atLeastWord(request.plan.indexBytes())
                : 4,atLeastWord(scratch));
            // Returns null when no lease is free or the sizes exceed device allocation or storage
            // limits.
            slot=resources.reserve(sizes,limits.allocationBytes,limits.storageBytes);
            if(slot==null) return refused("Garment finite buffer leases busy or capacity exceeded");
            // Bindings are saved here and restored on close, even when a later step throws.
            try(State ignored=new State()){
                if(!certificateCurrent(certificateOwner,request.fusedMultiplyAdd))
                    throw new IllegalStateException("Garment Q identity changed before upload");
                // Orders these uploads after any earlier shader writes to the same buffers.
                glMemoryBarrier(GL_BUFFER_UPDATE_BARRIER_BIT);
                slot.upload(slot.skinInput,0,skin.input());
                slot.upload(slot.emissionInput,0,emission.input());
                // CPU slices go straight into the vertex buffer at firstVertex times stride;
                // firstVertex 100 with a 32-byte stride lands at byte 3200.
                for(var segment:request.plan.segments()) if(segment instanceof
                    GarmentGpuDrawPlan.CpuSlice cpu) slot.upload(slot.vertices,Math.multiplyExact(
                    cpu.firstVertex(),request.plan.vertexStride()),cpu.bytes());
                // Handle of the pair buffer holding the sorted pairs, or 0 for SEQUENTIAL.
                int finalPairs=dispatch(request,skin,emission,slot);
                if(!certificateCurrent(certificateOwner,request.fusedMultiplyAdd))
                    throw new IllegalStateException("Garment Q identity changed before output publication");
                // The Output is created only after the final identity check and is published only
                // if no GL error follows.
                output=new Output(slot,request.plan,request.ordering);
                if(GarmentGpuProof.active()) GarmentGpuProof.dispatched(request,skin,emission,output,
                    ((GlBuffer)slot.skinOutput).handle(),((GlBuffer)slot.vertices).handle(),finalPairs,
                    ((GlBuffer)slot.indices).handle());
                // Earlier GL errors were rejected in validatePlan, so any error here comes from
                // this preparation; throwing releases the slot and refuses.
                int error=glGetError();
                if(error!=GL_NO_ERROR) throw new IllegalStateException("Garment producer GL error "+error);
            }
            return new Preparation(output,null);
        }catch(IOException|IllegalArgumentException|IllegalStateException failure){
            // Any failure after reservation returns the slot through the failure path before
            // refusing.
            if(slot!=null) releaseFailed(slot,failure);
            return refused(diagnostic(failure));
        }catch(RuntimeException failure){
            if(slot!=null) releaseFailed(slot,failure);
            return refused(diagnostic(failure));
        }catch(Error failure){
            // Errors still release the slot but then propagate instead of becoming a refusal.
            if(slot!=null) releaseFailed(slot,failure);
            throw failure;
        }
    }
    /**
     * A failure during release is attached to the original failure as suppressed, so the first
     * cause is kept.
     */
    private void releaseFailed(GarmentGpuResources.Slot slot,Throwable failure){
        try{ slot.release(true); }catch(RuntimeException|Error retirement){
            failure.addSuppressed(retirement);
        }
    }
    private static int atLeastWord(int bytes){ return Math.max(4,bytes); }
    private static Preparation refused(String reason){ return new Preparation(null,reason); }
    /**
     * Gives class name plus message cut to 4096 characters, or "IllegalStateException: no detail"
     * when there is no message.
     */
    private static String diagnostic(Throwable failure){
        String message=failure.getMessage(); return failure.getClass().getSimpleName()+": "
            +(message==null?"no detail":message.substring(0,Math.min(4096,message.length())));
    }
    /**
     * Segments must tile the vertex range in order with no gap or overlap. Each GpuRange takes the
     * next emission in order and must match its capture, start at descriptor vertex 0, share its
     * first vertex and cover the capture's topology size. For CPU 0..10 then GPU 10..30, the
     * emission must start at 10 with 20 topology vertices. At least one GPU range is required and
     * no emission may be left over.
     */
    static void validateCoverage(Request request){
        int first=0,emitted=0;
        for(var segment:request.plan.segments()){
            if(segment.firstVertex()!=first) throw new IllegalArgumentException(
                "Gap/overlap in original Draw plan");
            first=Math.addExact(first,segment.vertexCount());
            if(segment instanceof GarmentGpuDrawPlan.GpuRange gpu){
                if(emitted>=request.emissions.size()) throw new IllegalArgumentException(
                    "Missing captured GPU range"); var emission=request.emissions.get(emitted++);
                if(gpu.descriptor()!=emission.capture() || gpu.descriptorFirstVertex()!=0
                    || gpu.firstVertex()!=emission.firstVertex()
                    || gpu.vertexCount()!=emission.capture().topology().vertices().size())
                    throw new IllegalArgumentException("GPU plan/capture range identity mismatch");
            }
        }
        if(first!=request.plan.vertexCount() || emitted==0 || emitted!=request.emissions.size())
            throw new IllegalArgumentException("Incomplete original Draw emission coverage");
    }
    private void validatePlan(Request request){
        // Little-endian only, the stride must equal the emission format stride, positions at
        // offset 0, and between 1 and MAX_VERTICES vertices within the byte and count caps.
        validateCoverage(request); validateCpuPositions(request.plan); var plan=request.plan;
        if(ByteOrder.nativeOrder()!=ByteOrder.LITTLE_ENDIAN
            || plan.vertexStride()!=request.format.strideBytes()
            || request.positionOffsetBytes!=0 || plan.vertexCount()==0
            || plan.vertexCount()>MAX_VERTICES || plan.vertexBytes()>MAX_VERTEX_BYTES
            || request.domains.size()>MAX_DOMAINS
            || request.emissions.size()>MAX_CAPTURES)
            throw new IllegalArgumentException("Unsupported garment native Draw format/capacity");
        // The JOML settings must be readable and fast math off, and the request's FMA flag must
        // equal JOML's runtime flag, so CPU and shader arithmetic follow one policy.
        if(!JomlPolicy.KNOWN || JomlPolicy.FAST_MATH || request.fusedMultiplyAdd!=JomlPolicy.FMA) throw new
            IllegalArgumentException("Unsupported or mismatched actual JOML arithmetic policy");
        // The ordering implied by the plan's original prepared pipeline must equal the requested
        // ordering.
        if(!(plan.originalPrepared() instanceof PreparedRenderType prepared)
            || GarmentGpuDrawOrdering.pipeline(prepared.pipeline())
            !=request.ordering) throw new
            IllegalArgumentException("Original prepared pipeline/ordering mismatch");
        validateSortBounds(plan,limits.groupsX);
        // Changing programs during active, unpaused transform feedback is rejected, so this is
        // checked before any dispatch.
        if(glGetInteger(GL_TRANSFORM_FEEDBACK_BUFFER_ACTIVE)!=0
            && glGetInteger(GL_TRANSFORM_FEEDBACK_BUFFER_PAUSED)==0)
            throw new IllegalStateException("Active unpaused transform feedback cannot accept compute program changes");
        // Clears the way for the post-dispatch glGetError check by refusing when an error is
        // already pending.
        int error=glGetError();
        if(error!=GL_NO_ERROR) throw new IllegalStateException(
            "Pending GL error before garment production "+error);
    }
    static void validateCpuPositions(GarmentGpuDrawPlan plan){
        for(var segment:plan.segments()) if(segment instanceof GarmentGpuDrawPlan.CpuSlice cpu
            && !cpu.finitePositions()) throw new IllegalArgumentException(
            "Nonfinite original Draw CPU Position words");
    }
    /**
     * Runs only when proof mode is active; admittedDrawVertices is 0 whenever emission refused
     * admission.
     */
    private static void admissionDiagnostic(Request request,
                                            GarmentGpuSkinEncoding.Packet skin,
                                            GarmentGpuEmissionEncoding.Packet emission){
        if(!GarmentGpuProof.active()) return;
        long cpu=0; for(var segment:request.plan.segments()) if(
            segment instanceof GarmentGpuDrawPlan.CpuSlice slice) cpu+=slice.vertexCount();
        GarmentGpuProof.event("prepared_skin_q_admission",Map.ofEntries(
            Map.entry("profile","GLSL430-Q-revision03"),
            Map.entry("cpuVertices",cpu),Map.entry("gpuVertices",emission.vertexCount()),
            Map.entry("occurrences",skin.occurrenceCount()),Map.entry("prepared",skin.preparedCount()),
            Map.entry("states",skin.stateCount()),Map.entry("bindings",skin.bindingCount()),
            Map.entry("colliderSteps",skin.colliderSteps()),
            Map.entry("workspaceBytes",skin.certificateWorkspaceBytes()),
            Map.entry("certifiedGpuVertices",emission.certifiedVertices()),
            Map.entry("admittedDrawVertices",emission.admissionRefusal()==null?request.plan.vertexCount():0),
            Map.entry("refusal",emission.admissionRefusal()==null?"":emission.admissionRefusal())));
    }
    /**
     * Each sort pass must fit the device X group count at 256 items per group. For 1000 quads with
     * SHORT indices there are 3000 index items, so 4 and 12 groups. nextPower is the smallest
     * power of two that is at least 256 and at least q, 1024 here; twice it, vertexCount times
     * stride words and 2q must each fit in an unsigned 32-bit value.
     */
    static void validateSortBounds(GarmentGpuDrawPlan plan,int maxGroupsX){
        int q=plan.quadCount(),indexItems=Math.multiplyExact(q,
            plan.indexWidth()==GarmentGpuDrawPlan.IndexWidth.SHORT?3:6);
        if(groups(q,256)>maxGroupsX||groups(indexItems,256)>maxGroupsX)
            throw new IllegalArgumentException("Garment sort exceeds device X dispatch count");
        // Shader-side counters are 32-bit unsigned.
        long nextPower=256; while(nextPower<q) nextPower=Math.multiplyExact(nextPower,2);
        if(nextPower*2>Integer.toUnsignedLong(-1) || (long)plan.vertexCount()
            *(plan.vertexStride()/4)>Integer.toUnsignedLong(-1)
            || (long)q*2>Integer.toUnsignedLong(-1))
            throw new IllegalArgumentException("Garment sort uint overflow");
    }
    /**
     * Ceiling division done in long so items near Integer.MAX_VALUE cannot overflow; 257 items at
     * 256 give 2 groups, 0 items give 0.
     */
    static int groups(int items,int localSize){
        return (int)(((long)items+localSize-1)/localSize);
    }
    private int dispatch(Request request,GarmentGpuSkinEncoding.Packet skin,
                          GarmentGpuEmissionEncoding.Packet emission,GarmentGpuResources.Slot slot){
        // Set before any dispatch so a retired slot records that GPU work may be in flight.
        slot.used=true;
        if(skin.dispatchGroupsX()!=0){
            // Skin pass reads binding 0 and writes skin output at binding 1; skipped when it has
            // no groups.
            programs.use(GarmentGpuPrograms.Stage.SKIN); bind(0,slot.skinInput); bind(1,slot.skinOutput);
            glDispatchCompute(skin.dispatchGroupsX(),1,1); storageBarrier();
        }
        if(emission.dispatchGroupsX()!=0){
            // Emit pass reads emission input and skin output and fills the vertex buffer at
            // binding 2; the barrier makes those writes visible to later passes.
            programs.use(GarmentGpuPrograms.Stage.EMIT); bind(0,slot.emissionInput); bind(1,slot.skinOutput);
            bind(2,slot.vertices); glDispatchCompute(emission.dispatchGroupsX(),1,1); storageBarrier();
        }
        if(request.ordering==GarmentGpuDrawOrdering.SEQUENTIAL){
            // Without sorting, the vertex buffer only has to be visible to vertex attribute fetch.
            glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT|GL_VERTEX_ATTRIB_ARRAY_BARRIER_BIT);
            return 0;
        }
        // Stride in 32-bit words is passed; the skin input buffer's handle is passed as the oracle
        // argument.
        return sort(programs,request.plan.quadCount(),request.plan.vertexStride()/4,
            request.projection,request.fusedMultiplyAdd,request.sortPolicy,false,
            ((GlBuffer)slot.vertices).handle(),((GlBuffer)slot.pairA).handle(),((GlBuffer)slot.pairB).handle(),
            ((GlBuffer)slot.skinInput).handle(),((GlBuffer)slot.indices).handle(),
            request.plan.indexWidth().bytes);
    }
    static int sort(GarmentGpuPrograms programs,int q,int strideWords,Projection projection,
                    boolean fma,GarmentGpuSortPolicy sortPolicy,boolean rawKeys,int vertices,
                    int pairA,int pairB,int oracle,int indices,int indexWidth){
        // With no quads nothing is dispatched and pairA is returned unchanged.
        if(q==0) return pairA;
        programs.use(GarmentGpuPrograms.Stage.KEYS,q,strideWords,0,projection.ordinal(),fma?1:0,
            rawKeys?1:0,sortPolicy.shaderId);
        // KEYS fills pairA from the vertices, with the oracle at binding 2; RUNS then uses pairA
        // and pairB, leaving pairB as current.
        bindName(0,vertices); bindName(1,pairA); bindName(2,oracle); glDispatchCompute(groups(q,256),1,1);
        storageBarrier(); programs.use(GarmentGpuPrograms.Stage.RUNS,q);
        bindName(0,pairA); bindName(1,pairB); glDispatchCompute(groups(q,256),1,1); storageBarrier();
        // Ping-pong merge passes, doubling the sorted run width each time.
        int current=pairB,other=pairA;
        // Each merge binds current at 0 and other at 1, then swaps, so the binding-1 buffer is
        // current next. For 1000 quads widths 256 and 512 run and pairB ends current; with 256 or
        // fewer quads no merge runs.
        for(int width=256; width<q; width=Math.multiplyExact(width,2)){
            programs.use(GarmentGpuPrograms.Stage.MERGE,q,width);
            bindName(0,current); bindName(1,other); glDispatchCompute(groups(q,256),1,1); storageBarrier();
            int swap=current; current=other; other=swap;
        }
        // INDICES turns the final pairs into 3 items per quad for 2-byte indices and 6 otherwise;
        // the barrier includes the element array bit so the draw reads the new indices.
        programs.use(GarmentGpuPrograms.Stage.INDICES,q,indexWidth,0,0); bindName(0,current);
        bindName(1,indices); glDispatchCompute(groups(Math.multiplyExact(q,indexWidth==2?3:6),256),
            1,1); glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT|GL_VERTEX_ATTRIB_ARRAY_BARRIER_BIT
            |GL_ELEMENT_ARRAY_BARRIER_BIT);
        return current;
    }

    static void bindName(int binding,int name){
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER,binding,name);
    }

    /**
     * Proof-only access; requires proof mode and a ready backend.
     */
    GarmentGpuPrograms proofPrograms() throws IOException{
        if(!GarmentGpuProof.active() || !ensureReady())
            throw new IllegalStateException("Garment proof programs unavailable");
        return programs;
    }

    /**
     * Makes shader storage writes visible to the next dispatch.
     */
    private static void storageBarrier(){ glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT); }
    /**
     * Assumes the OpenGL buffer implementation; any other GpuBuffer type fails the cast.
     */
    private static void bind(int binding,GpuBuffer buffer){
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER,binding,((GlBuffer)buffer).handle());
    }

    /**
     * Checks run in order: a current context with GL 4.3; the captured owner still current;
     * first-call capture of owner, level and limits; invalidation on a level change; resource
     * polling; limits; then a one-time program build. A refusal left from an earlier call blocks
     * the build until invalidate or close clears it.
     */
    private boolean ensureReady() throws IOException{
        long currentContext=glfwGetCurrentContext();
        if(currentContext==0 || !GL.getCapabilities().OpenGL43){
            refusal="OpenGL 4.3 context required"; return false;
        }
        if(device!=null && !ownerCurrent()){
            refusal="Previous garment GL owner was not closed before device/context replacement";
            return false;
        }
        if(device==null){
            // Limits are queried before any field is assigned, so a failing query leaves the
            // backend uncaptured.
            var queriedLimits=Limits.query(); var currentDevice=RenderSystem.getDevice();
            var currentCapabilities=GL.getCapabilities();
            device=currentDevice; capabilities=currentCapabilities; context=currentContext;
            level=Minecraft.getInstance().level; limits=queriedLimits;
        }
        else if(level!=Minecraft.getInstance().level){ invalidate("level changed");
            level=Minecraft.getInstance().level; }
        // Runs on every readiness check, after any level-change invalidation.
        resources.poll();
        if(!limits.supported()){ refusal="Insufficient garment compute/storage/device limits"; return false; }
        if(programs==null){
            if(refusal!=null) return false;
            try{
                programs=new GarmentGpuPrograms();
                String vendor=glGetString(GL_VENDOR),renderer=glGetString(GL_RENDERER),
                    version=glGetString(GL_VERSION),language=glGetString(GL_SHADING_LANGUAGE_VERSION);
                // The shading language must report 4.30 or newer and the driver strings must be
                // non-blank; failure keeps the programs object but leaves qIdentity null, so
                // readiness stays false.
                if(!qLanguageSupported(language)||!nonempty(vendor)||!nonempty(renderer)
                    ||!nonempty(version)||!JomlPolicy.KNOWN
                    ||JomlPolicy.FAST_MATH)
                    throw new IllegalStateException("Unknown or unsupported GLSL430 Q capability/arithmetic identity");
                // Records the generation, owner, program object, stage digests and driver strings
                // at build time.
                qIdentity=new QIdentity("GLSL430-Q-revision03",generation,device,
                    capabilities,context,programs,GarmentGpuPrograms.Stage.SKIN.sha256,
                    GarmentGpuPrograms.Stage.EMIT.sha256,
                    "raw-resource-UTF8-glShaderSource-no-injected-options",
                    JomlPolicy.FMA,vendor,renderer,version,language);
            }
            catch(IOException|RuntimeException failure){
                refusal=diagnostic(failure); return false;
            }
        }
        return qIdentity!=null;
    }
    private static boolean nonempty(String value){ return value!=null&&!value.isBlank(); }
    static boolean qLanguageSupported(String value){
        if(!nonempty(value)) return false;
        // "4.30 vendor" gives 4 and 30; a one-digit minor is padded, so "4.3" reads as 4.30 and
        // "4.5" as 4.50. A third component such as "4.60.0" does not match and returns false.
        var match=Pattern.compile("^(\\d+)\\.(\\d+)(?:\\s|$).*").matcher(value.trim());
        if(!match.matches()) return false;
        try{
            int major=Integer.parseInt(match.group(1)); String minorText=match.group(2);
            int minor=Integer.parseInt(minorText.length()==1?minorText+"0":minorText);
            return major>4||(major==4&&minor>=30);
        }catch(NumberFormatException invalid){
            return false;
        }
    }
    /**
     * True only for the exact current record, with owner, generation, program, device,
     * capabilities, context and JOML policy all unchanged since it was built.
     */
    private boolean certificateCurrent(QIdentity identity,boolean fma){
        return identity!=null&&identity==qIdentity&&ownerCurrent()&&generation==identity.generation&&
            programs==identity.programs&&device==identity.device&&
            capabilities==identity.capabilities&&context==identity.context&&
            JomlPolicy.KNOWN&&!JomlPolicy.FAST_MATH&&fma==JomlPolicy.FMA&&
            fma==identity.fusedMultiplyAdd();
    }
    /**
     * Owner means the captured context is current on this thread and the device and capabilities
     * objects are the same instances.
     */
    private boolean ownerCurrent(){
        return device!=null&&context!=0L&&context==glfwGetCurrentContext()&&
            device==RenderSystem.getDevice()&&capabilities==GL.getCapabilities();
    }
    public void invalidate(String reason){
        RenderSystem.assertOnRenderThread(); Objects.requireNonNull(reason);
        // Generation goes up first, so existing Outputs go stale even when GL cleanup is not
        // possible.
        GarmentGpuProof.invalidated(reason); qIdentity=null; generation++;
        if(device==null){ refusal=null; return; }
        // Without the owner nothing GL-side is freed; ensureReady will keep refusing on the owner
        // check.
        if(!ownerCurrent()){ refusal="Garment invalidated after its GL owner disappeared"; return; }
        resources.invalidate();
        if(programs!=null){ programs.close(); programs=null; }
        // Clearing refusal lets the next ensureReady rebuild programs.
        refusal=null;
    }
    @Override public void close(){
        RenderSystem.assertOnRenderThread();
        // Outputs go stale before the owner check, so even a throwing close invalidates them.
        GarmentGpuProof.invalidated("backend close"); qIdentity=null; generation++;
        if(device!=null&&!ownerCurrent()) throw new IllegalStateException(
            "Close garment resources before replacing their owning GL device/context");
        resources.close();
        if(programs!=null) programs.close();
        // Drops every captured owner field, so the next ensureReady captures a fresh device and
        // context.
        programs=null; limits=null; device=null; capabilities=null; level=null; context=0; refusal=null;
    }

    private record Limits(long storageBytes,long allocationBytes,int groupsX,int sizeX,int invocations,
                          int sharedBytes,int bindings,int computeBlocks,int combinedBlocks){
        /**
         * Index 0 selects the X dimension of the compute count and size limits.
         */
        static Limits query(){
            return new Limits(glGetInteger64(GL_MAX_SHADER_STORAGE_BLOCK_SIZE),
                RenderSystem.getDevice().getDeviceInfo().limits().maxMemoryAllocationSize(),
                glGetIntegeri(GL_MAX_COMPUTE_WORK_GROUP_COUNT,0),
                glGetIntegeri(GL_MAX_COMPUTE_WORK_GROUP_SIZE,0),
                glGetInteger(GL_MAX_COMPUTE_WORK_GROUP_INVOCATIONS),
                glGetInteger(GL_MAX_COMPUTE_SHARED_MEMORY_SIZE),
                glGetInteger(GL_MAX_SHADER_STORAGE_BUFFER_BINDINGS),
                glGetInteger(GL_MAX_COMPUTE_SHADER_STORAGE_BLOCKS),
                glGetInteger(GL_MAX_COMBINED_SHADER_STORAGE_BLOCKS));
        }
        /**
         * Minimums needed by the passes: a 256-wide work group, 3 storage bindings and blocks,
         * 3072 bytes of shared memory and 4096 bytes of storage and allocation.
         */
        boolean supported(){ return storageBytes>=4096 && allocationBytes>=4096 && groupsX>0 &&
            sizeX>=256 && invocations>=256 && sharedBytes>=3072 && bindings>=3 && computeBlocks>=3 &&
            combinedBlocks>=3; }
    }
    // JOML arithmetic settings read reflectively; unknown if they cannot be read.
    private static final class JomlPolicy {
        static final boolean KNOWN,FAST_MATH,FMA;
        static {
            // Defaults mean "unknown, fast math on", so a failed lookup makes both readiness and
            // validatePlan reject.
            boolean known=false,fast=true,fma=false;
            try{
                fast=Class.forName("org.joml.Options").getField("FASTMATH")
                    .getBoolean(null);
                fma=Class.forName("org.joml.Runtime")
                    .getField("HAS_Math_fma").getBoolean(null); known=true;
            }catch(ReflectiveOperationException|RuntimeException ignored){}
            KNOWN=known; FAST_MATH=fast; FMA=fma;
        }
    }

    // Saves the GL bindings touched by the compute passes and restores them on close.
    static final class State implements AutoCloseable {
        /**
         * Captured when the State is constructed, before any compute binding or program change.
         */
        final int program=glGetInteger(GL_CURRENT_PROGRAM),storage=glGetInteger(
            GL_SHADER_STORAGE_BUFFER_BINDING),array=glGetInteger(GL_ARRAY_BUFFER_BINDING),
            uniform=glGetInteger(GL_UNIFORM_BUFFER_BINDING),copyRead=glGetInteger(
            GL_COPY_READ_BUFFER),copyWrite=glGetInteger(GL_COPY_WRITE_BUFFER);
        /**
         * Only storage bindings 0 to 2 are saved, the ones the compute passes bind.
         */
        final int[] buffers=new int[3];
        final long[] starts=new long[3];
        final long[] sizes=new long[3];
        State(){
            for(int i=0; i<buffers.length; i++){
                buffers[i]=glGetIntegeri(GL_SHADER_STORAGE_BUFFER_BINDING,i);
                starts[i]=glGetInteger64i(GL_SHADER_STORAGE_BUFFER_START,i);
                sizes[i]=glGetInteger64i(GL_SHADER_STORAGE_BUFFER_SIZE,i);
            }
        }
        @Override public void close(){
            // A binding with a buffer and non-zero size is restored as a range; otherwise the
            // whole buffer, or no buffer, is rebound.
            for(int i=0; i<buffers.length; i++) if(buffers[i]!=0 && sizes[i]!=0)
                glBindBufferRange(GL_SHADER_STORAGE_BUFFER,i,buffers[i],starts[i],sizes[i]);
            else glBindBufferBase(GL_SHADER_STORAGE_BUFFER,i,buffers[i]);
            glBindBuffer(GL_SHADER_STORAGE_BUFFER,storage); glBindBuffer(GL_ARRAY_BUFFER,array);
            glBindBuffer(GL_UNIFORM_BUFFER,uniform); glBindBuffer(GL_COPY_READ_BUFFER,copyRead);
            glBindBuffer(GL_COPY_WRITE_BUFFER,copyWrite); glUseProgram(program);
            // In proof mode the restored state is checked against this snapshot.
            if(GarmentGpuProof.active()) GarmentGpuProof.verifyRestored(this);
        }
    }
}
