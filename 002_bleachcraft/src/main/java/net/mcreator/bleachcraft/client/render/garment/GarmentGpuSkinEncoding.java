/*
 * Packs lease domains of skin occurrences into one native-order word buffer for a compute
 * dispatch, and computes an interval enclosure on the host of the work that buffer describes.
 * encode checks every occurrence and sizes the buffer against the caller's Limits. It then groups
 * occurrences into cache chains and writes the shared state, binding and prepared records before
 * the header and the per-occurrence records that point at them. Finally it re-reads the prepared
 * references and lets Admission finish its bounds. Inside Admission an arithmetic failure becomes
 * a stored refusal string instead of an exception. Packet maps each occurrence to its output
 * record and decodes 8-word output records from a caller-supplied buffer.
 */
package net.mcreator.bleachcraft.client.render.garment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Encoder for the Skin compute input layout, with an interval-arithmetic host check of the prepared work.
 * Capacity failures throw {@link CapacityExceededException}; malformed input throws {@link IllegalArgumentException}.
 */
public final class GarmentGpuSkinEncoding {
    /**
     * These are the header's first two words; validatePreparedAbi rejects any buffer whose magic
     * or version differs.
     */
    public static final int MAGIC = 0x47534B31, VERSION = 3;
    /**
     * Sizes are in 4-byte words. OCCURRENCE_WORDS must equal what encode writes per occurrence: 8
     * ints, a 3-float point, 1 motion float, 8 host words and 1 prepared reference, giving 21. The
     * prepared reference is word 20, which validatePreparedAbi reads at byte 80.
     */
    public static final int HEADER_WORDS = 16, OCCURRENCE_WORDS = 21, CHAIN_WORDS = 4;
    /**
     * These are the prepared-reference sentinels: PREPARED_NONE marks an occurrence with no
     * preparation, and PREPARED_EARLY marks an early SHOULDER preparation. Any nonnegative value
     * indexes the prepared table, whose records are PREPARED_WORDS long.
     */
    public static final int PREPARED_WORDS = 16, PREPARED_NONE = -1, PREPARED_EARLY = -2;
    /**
     * STATE_WORDS and BINDING_WORDS are the fixed headers in front of each state's and each
     * binding's arrays. COLLIDER_WORDS is three points plus three ints, and RULE_WORDS is twelve
     * rule floats plus two frame ints. OUTPUT_WORDS is one output record: seven floats and a flags
     * int.
     */
    public static final int STATE_WORDS = 16, BINDING_WORDS = 16, COLLIDER_WORDS = 12, RULE_WORDS = 14, OUTPUT_WORDS = 8;
    /**
     * This is the work-group width; dispatch groups are the chain count divided by it, rounded up.
     */
    public static final int LOCAL_SIZE_X = 64;
    /**
     * These are bit flags for the output flags word; outputValue turns bit SUCCESSFUL into the
     * Value's boolean.
     */
    public static final int SUCCESSFUL = 1, REUSED = 2, HOST_OVERRIDE = 4, REST_FALLBACK = 8, CACHE_STORED = 16;
    private GarmentGpuSkinEncoding() {}

    /**
     * Thrown for every size, count or workspace overflow, including long overflow inside the add
     * and multiply helpers, so callers can tell oversize input from malformed input.
     */
    public static final class CapacityExceededException extends RuntimeException { public CapacityExceededException() { super("Garment Skin encoding capacity exceeded"); } }
    /**
     * A zero limit admits only packets in which that quantity is zero. The header alone is 64
     * bytes, so any maxInputBytes below 64 rejects every packet.
     */
    public record Limits(int maxOccurrences,int maxChains,long maxInputBytes,long maxOutputBytes,int maxDispatchGroupsX) {
        public Limits { if (maxOccurrences<0||maxChains<0||maxInputBytes<0||maxOutputBytes<0||maxDispatchGroupsX<0) throw new IllegalArgumentException("Negative Skin encoding limit"); }
    }
    public record Domain(GarmentGpuSkinLease lease, List<GarmentGpuSkinLease.Occurrence> occurrences) {
        /**
         * The occurrence list is copied, so later changes to the caller's list do not reach a
         * packet; List.copyOf also rejects a null list or null elements.
         */
        public Domain { lease = Objects.requireNonNull(lease); occurrences = List.copyOf(occurrences); }
    }
    /**
     * firstOutput is the global output index of the domain's first occurrence, and count is the
     * number of occurrences in that domain.
     */
    public record DomainRange(int firstOutput, int count) {}

    public static final class Packet {
        private final ByteBuffer input; private final int occurrences,chains,states,bindings,prepared;
        /**
         * domainOwners is keyed by lease identity, matching the identity test encode uses to
         * reject repeated leases.
         */
        private final List<DomainRange> domains; private final IdentityHashMap<GarmentGpuSkinLease,DomainRange> domainOwners;
        private final Admission admission;
        private Packet(ByteBuffer i,int o,int c,int s,int b,List<DomainRange> d,List<Domain> owners,int prepared,Admission admission){
            // asReadOnlyBuffer does not keep the byte order, so native order is set again; without
            // it, reads on a little-endian host would be byte-swapped.
            input=i.asReadOnlyBuffer().order(ByteOrder.nativeOrder()); occurrences=o; chains=c; states=s; bindings=b; domains=List.copyOf(d); this.prepared=prepared; this.admission=admission;
            // This relies on owners and d being parallel lists: the j-th domain's lease maps to
            // the j-th range.
            domainOwners=new IdentityHashMap<>(); for(int j=0;j<owners.size();j++)domainOwners.put(owners.get(j).lease(),d.get(j));
        }
        /**
         * Each call returns a fresh view, so a caller that moves its position or limit does not
         * disturb other readers or inputBytes.
         */
        public ByteBuffer input(){return input.asReadOnlyBuffer().order(ByteOrder.nativeOrder());}
        public int occurrenceCount(){return occurrences;} public int chainCount(){return chains;} public int stateCount(){return states;}
        public int bindingCount(){return bindings;} public int preparedCount(){return prepared;}
        /**
         * admissionRefusal is null unless some admission step failed. The workspace figure is the
         * byte size that encode computed for Admission's arrays.
         */
        public String admissionRefusal(){return admission.refusal;} public long certificateWorkspaceBytes(){return admission.workspaceBytes;}
        /**
         * colliderSteps counts every collider call made by finish, including calls that return
         * early.
         */
        public int colliderSteps(){return admission.colliderSteps;} Admission admission(){return admission;}
        /**
         * A packet's certificate can be bound to only one owner, and certificateBoundTo compares
         * by identity, so an equal but distinct object does not match.
         */
        void bindCertificate(Object owner){admission.bind(owner);}
        boolean certificateBoundTo(Object owner){return owner!=null&&admission.identity==owner;}
        /**
         * inputBytes stays the full encoded size because the stored view is never moved.
         * outputBytes is occurrences × 32 bytes, which encode has already kept within
         * Integer.MAX_VALUE.
         */
        public int inputBytes(){return input.remaining();} public int outputBytes(){return Math.multiplyExact(occurrences,Integer.BYTES*OUTPUT_WORDS);}
        /**
         * The division is done in long so that chains+63 cannot overflow an int. For example, 65
         * chains give 2 groups and 0 chains give 0.
         */
        public int dispatchGroupsX(){return (int)((chains+LOCAL_SIZE_X-1L)/LOCAL_SIZE_X);} public List<DomainRange> domains(){return domains;}
        /**
         * Example: domains of 3 and 5 occurrences get ranges (0,3) and (3,5), so ordinal 2 of the
         * second domain maps to output 5. An occurrence whose lease is not in this packet, or
         * whose ordinal is outside its domain's count, throws.
         */
        public int outputOrdinal(GarmentGpuSkinLease.Occurrence o){
            DomainRange r=domainOwners.get(Objects.requireNonNull(o).lease());
            if(r==null||o.ordinal()<0||o.ordinal()>=r.count())throw invalid("Occurrence is outside this Skin packet");
            return r.firstOutput()+o.ordinal();
        }
        /** Output value/flags of one output record; records start at the buffer's position. */
        public GarmentGpuSkinLease.Value outputValue(ByteBuffer output,int ordinal){
            // Reads use absolute gets on a duplicate, so the caller's buffer position is left
            // unchanged. The seven floats sit at byte offsets 0 to 24 and the flags int at 28, of
            // which only bit 0 is kept.
            int p=outputIndex(output,ordinal); ByteBuffer b=output.duplicate().order(ByteOrder.nativeOrder());
            return new GarmentGpuSkinLease.Value(b.getFloat(p),b.getFloat(p+4),b.getFloat(p+8),b.getFloat(p+12),
                    b.getFloat(p+16),b.getFloat(p+20),b.getFloat(p+24),(b.getInt(p+28)&1)!=0);
        }
        public int outputFlags(ByteBuffer output,int ordinal){
            // Returns the whole flags word, whereas outputValue keeps only bit 0.
            return output.duplicate().order(ByteOrder.nativeOrder()).getInt(outputIndex(output,ordinal)+28);
        }
        private int outputIndex(ByteBuffer output,int ordinal){
            // ordinal must lie in [0, occurrenceCount). The whole output region, not just this
            // record, must remain after the buffer position. Example: at position 0, ordinal 3
            // starts at byte 96.
            Objects.checkIndex(ordinal,occurrences);
            if(output.remaining()<outputBytes())throw new IllegalArgumentException("Truncated Skin output");
            return Math.addExact(output.position(),Math.multiplyExact(ordinal,Integer.BYTES*OUTPUT_WORDS));
        }
    }

    /**
     * Steps run in a fixed order: check and count, size check, chain assembly, writing the
     * variable region, then header and records, then the prepared-reference check and admission.
     * fusedMultiplyAdd goes into header word 10 and must equal each active prepared record's own
     * flag. On a mismatch the packet is still built but carries a refusal.
     */
    public static Packet encode(List<Domain> domains, Limits limits, boolean fusedMultiplyAdd){
        domains=Objects.requireNonNull(domains); limits=Objects.requireNonNull(limits);
        long occurrences=0,words; IdentityHashMap<GarmentGpuSkinLease,Boolean> leases=new IdentityHashMap<>();
        // Leases must be distinct by identity, and each domain must hold exactly lease.size()
        // occurrences. The running total is checked against maxOccurrences after each domain, so
        // an oversize list fails before any later work.
        for(Domain d:domains){if(leases.put(d.lease,Boolean.TRUE)!=null)throw invalid("Repeated Skin lease domain"); occurrences=add(occurrences,d.occurrences.size()); if(occurrences>limits.maxOccurrences)throw new CapacityExceededException(); if(d.occurrences.size()!=d.lease.size())throw invalid("Incomplete Skin lease prefix");}
        // Each output record is 32 bytes. The Integer.MAX_VALUE test keeps outputBytes() and
        // int-sized buffers valid.
        long outputBytes=multiply(occurrences,Integer.BYTES*OUTPUT_WORDS); if(outputBytes>limits.maxOutputBytes||outputBytes>Integer.MAX_VALUE)throw new CapacityExceededException();
        List<GarmentGpuSkinLease.State> states=new ArrayList<>(); List<GarmentGpuSkinLease.Binding> bindings=new ArrayList<>();
        IdentityHashMap<GarmentGpuSkinLease.State,Integer> stateOffsets=new IdentityHashMap<>(); IdentityHashMap<GarmentGpuSkinLease.Binding,Integer> bindingOffsets=new IdentityHashMap<>();
        List<GarmentGpuSkinLease.Prepared> prepared=new ArrayList<>(); IdentityHashMap<GarmentGpuSkinLease.Prepared,Integer> preparedIndex=new IdentityHashMap<>();
        long variable=0,chainHeads=0;
        // Within a domain, occurrence i must carry ordinal i and that domain's lease. This
        // ordering lets the chain pass and Admission.finish use ordinals as positions.
        for(Domain d:domains)for(int i=0;i<d.occurrences.size();i++){GarmentGpuSkinLease.Occurrence o=d.occurrences.get(i); if(o.lease()!=d.lease||o.ordinal()!=i)throw invalid("Cross-domain or unordered Skin occurrence"); var in=o.input(); validate(in);
            // Only ACTIVE preparations get a table slot, numbered by identity in first-seen order.
            // EARLY ones are encoded as a sentinel and need no slot.
            if(in.prepared()!=null&&in.prepared().mode()==GarmentGpuSkinLease.Prepared.Mode.ACTIVE&&!preparedIndex.containsKey(in.prepared())){preparedIndex.put(in.prepared(),prepared.size());prepared.add(in.prepared());}
            // This head test must match the one in the chain pass below; the drift check compares
            // the two counts.
            if(o.cacheLink()==null||o.cacheLink().previousOrdinal()==-1)chainHeads=add(chainHeads,1);
            // The offsets stored here are placeholders; the real word offsets are stored when the
            // variable region is written. States and bindings are shared by identity, so each is
            // counted and written once, however many occurrences use it.
            if(in.state()!=null&&!stateOffsets.containsKey(in.state())){stateOffsets.put(in.state(),0);states.add(in.state());variable=add(variable,stateSize(in.state()));}
            if(in.binding()!=null&&!bindingOffsets.containsKey(in.binding())){bindingOffsets.put(in.binding(),0);bindings.add(in.binding());variable=add(variable,bindingSize(in.binding()));}
        }
        // Each occurrence takes its record plus one chain member word.
        words=add(HEADER_WORDS,add(multiply(occurrences,OCCURRENCE_WORDS+1),add(multiply(chainHeads,CHAIN_WORDS),add(variable,multiply(prepared.size(),PREPARED_WORDS)))));
        // Dispatch groups use the same rounded-up division as Packet.dispatchGroupsX.
        long inputBytes=multiply(words,Integer.BYTES),dispatch=(chainHeads+LOCAL_SIZE_X-1L)/LOCAL_SIZE_X;
        if(chainHeads>limits.maxChains||inputBytes>limits.maxInputBytes||inputBytes>Integer.MAX_VALUE||dispatch>limits.maxDispatchGroupsX)throw new CapacityExceededException();
        long colliders=0; for(GarmentGpuSkinLease.State s:states)colliders=add(colliders,s.colliders().size());
        // This figure equals the size of Admission's arrays. Per occurrence: 24 floats plus 4 ints
        // (112 bytes). Per prepared record: 18 floats plus 4 ints (88). Per state: 32 longs (256).
        // Per collider: 16 longs (128). Anything above 16 MiB counts as a capacity failure.
        long certificateBytes=add(add(multiply(occurrences,112),multiply(prepared.size(),88)),add(multiply(states.size(),256),multiply(colliders,128)));
        if(certificateBytes>16777216L)throw new CapacityExceededException();
        Admission admission=new Admission((int)occurrences,prepared,preparedIndex,states,certificateBytes);
        // A mismatch does not throw; it is recorded as the packet's refusal, and only the first
        // refusal is kept.
        for(GarmentGpuSkinLease.Prepared p:prepared)if(p.fusedMultiplyAdd()!=fusedMultiplyAdd)admission.refuse("prepared immutable-process FMA policy mismatch");
        List<List<Integer>> chainMembers=new ArrayList<>(); List<Integer> chainDomain=new ArrayList<>(); List<Boolean> chainCacheable=new ArrayList<>(); List<DomainRange> ranges=new ArrayList<>();
        // Output indices are assigned by domain, then by ordinal, the same order in which
        // occurrence records are written below.
        int output=0; for(int di=0;di<domains.size();di++){Domain d=domains.get(di); ranges.add(new DomainRange(output,d.occurrences.size())); Map<Integer,Integer> firstChain=new HashMap<>(),lastOrdinal=new HashMap<>();
            // A head starts a new chain. A linked head makes the chain cacheable; it must name
            // itself as firstOrdinal, and each firstOrdinal may head only one chain. An unlinked
            // occurrence always forms a single-member chain that is not cacheable.
            for(GarmentGpuSkinLease.Occurrence o:d.occurrences){GarmentGpuSkinLease.CacheLink c=o.cacheLink(); int chain; if(c==null||c.previousOrdinal()==-1){if(chainMembers.size()==limits.maxChains)throw new CapacityExceededException(); chain=chainMembers.size();chainMembers.add(new ArrayList<>());chainDomain.add(di);chainCacheable.add(c!=null);if(c!=null&&(c.firstOrdinal()!=o.ordinal()||firstChain.put(c.firstOrdinal(),chain)!=null))throw invalid("Invalid Skin chain head");}
                else{Integer x=firstChain.get(c.firstOrdinal()); if(x==null||!Objects.equals(lastOrdinal.get(c.firstOrdinal()),c.previousOrdinal()))throw invalid("Missing Skin chain dependency");chain=x;}
                // Chain members are stored as global output indices, not ordinals.
                if(c!=null)lastOrdinal.put(c.firstOrdinal(),o.ordinal()); chainMembers.get(chain).add(output++); }
        }
        // Both passes use the same head test, so a difference is an internal inconsistency rather
        // than bad input.
        if(chainMembers.size()!=chainHeads)throw new IllegalStateException("Skin chain count drift");

        // The buffer is allocated at exactly the counted size, so any overrun during writing
        // throws instead of growing it.
        ByteBuffer rom=ByteBuffer.allocate((int)inputBytes).order(ByteOrder.nativeOrder()); Writer w=new Writer(rom);
        // Layout in words: the 16-word header, the occurrence table at oBase, 4-word chain records
        // at cBase, and one member word per occurrence at mBase. After those comes the variable
        // region at sBase, holding states, then bindings, then the prepared table, which therefore
        // ends the buffer.
        int oBase=HEADER_WORDS,cBase=oBase+(int)occurrences*OCCURRENCE_WORDS,mBase=cBase+chainMembers.size()*CHAIN_WORDS,sBase=mBase+(int)occurrences;
        // The variable region is written first so that the header and occurrence records can hold
        // its real offsets. sBase is at least 16, so no real state or binding offset is 0, and 0
        // can mean absent.
        w.position(sBase);
        for(GarmentGpuSkinLease.State s:states){stateOffsets.put(s,w.position());writeState(w,s);}
        // writeBinding also feeds each binding's collider values to the admission certificate, so
        // this loop must run after Admission is constructed.
        for(GarmentGpuSkinLease.Binding b:bindings){bindingOffsets.put(b,w.position());writeBinding(w,b,admission);}
        int preparedBase=w.position(); for(GarmentGpuSkinLease.Prepared p:prepared)w.words(p.words());
        // The written size must equal the earlier count exactly; a mismatch means stateSize or
        // bindingSize disagrees with writeState or writeBinding.
        if(w.position()!=words)throw new IllegalStateException("Skin ABI word count drift");
        // validatePreparedAbi reads these words back at fixed byte offsets: total words at 8,
        // occurrence count at 12, oBase at 20, preparedBase at 56 and prepared count at 60.
        w.position(0); w.ints(MAGIC,VERSION,(int)words,(int)occurrences,chainMembers.size(),oBase,cBase,mBase,states.size(),bindings.size(),fusedMultiplyAdd?1:0,4,8,8,preparedBase,prepared.size());
        // Records are visited in the same domain-then-ordinal order used for output indices, so
        // occurrence record k describes output k.
        output=0; for(int di=0;di<domains.size();di++)for(GarmentGpuSkinLease.Occurrence o:domains.get(di).occurrences){var in=o.input();w.position(oBase+(output++)*OCCURRENCE_WORDS);
            // The state and binding fields hold absolute word offsets into the buffer, or 0 when
            // absent; the eighth int is the domain index.
            w.ints(in.kind().ordinal(),in.state()==null?0:stateOffsets.get(in.state()),in.binding()==null?0:bindingOffsets.get(in.binding()),in.cacheable()?1:0,in.skinGeneration(),in.bindingGeneration(),o.ordinal(),di);w.point(in.point());w.floats(in.shapeMotion());
            // Occurrences without a host override get eight zero words, so every record keeps its
            // 21-word size.
            var host=in.hostCached(); if(host==null)w.ints(0,0,0,0,0,0,0,0);else{w.floats(host.x(),host.y(),host.z(),host.qx(),host.qy(),host.qz(),host.qw());w.ints(host.successful()?1:0);}
            // The reference is -1 with no preparation, -2 for EARLY, and otherwise the ACTIVE
            // record's table index.
            w.ints(in.prepared()==null?PREPARED_NONE:in.prepared().mode()==GarmentGpuSkinLease.Prepared.Mode.EARLY?PREPARED_EARLY:preparedIndex.get(in.prepared()));}
        // Each chain record holds the word where its member list starts, the member count, the
        // domain index and the cacheable flag. Member lists are packed back to back from mBase in
        // chain order.
        int cursor=mBase; for(int i=0;i<chainMembers.size();i++){w.position(cBase+i*CHAIN_WORDS);w.ints(cursor,chainMembers.get(i).size(),chainDomain.get(i),chainCacheable.get(i)?1:0);w.position(cursor);for(int o:chainMembers.get(i))w.ints(o);cursor+=chainMembers.get(i).size();}
        // The position is reset so that validation reads from word 0. The check reuses
        // admission.preparedWork as its owner table. finish runs last because it needs the binding
        // data gathered while writing.
        rom.position(0).limit((int)inputBytes); validatePreparedAbi(rom,admission.preparedWork); admission.finish(domains);
        return new Packet(rom,(int)occurrences,chainMembers.size(),states.size(),bindings.size(),ranges,domains,prepared.size(),admission);
    }

    private static void validate(GarmentGpuSkinLease.Input in){
        Objects.requireNonNull(in);Objects.requireNonNull(in.kind());Objects.requireNonNull(in.point());
        // A HOST_CACHED kind and a hostCached value must appear together; neither may appear
        // without the other.
        if((in.kind()==GarmentGpuSkinLease.Kind.HOST_CACHED)!=(in.hostCached()!=null))throw invalid("Skin host override kind mismatch");
        boolean bound=in.kind()==GarmentGpuSkinLease.Kind.BOUND,shoulder=in.kind()==GarmentGpuSkinLease.Kind.SHOULDER;GarmentGpuSkinLease.Prepared p=in.prepared();
        // BOUND and SHOULDER inputs need a preparation made for the same kind and the same state
        // object, and for BOUND also the same binding. A REFUSED preparation throws its own
        // refusal text, and EARLY is allowed only for SHOULDER. An active SHOULDER record needs
        // words 10 to 15 bit-for-bit zero, so even -0.0 is rejected. Other kinds must carry no
        // preparation.
        if(bound||shoulder){if(p==null)throw invalid("Missing original-owner preparation");if(p.kind()!=in.kind()||p.state()!=in.state()||(bound&&p.binding()!=in.binding()))throw invalid("Prepared kind/owner mismatch");if(p.mode()==GarmentGpuSkinLease.Prepared.Mode.REFUSED)throw invalid(p.refusal());if(p.mode()==GarmentGpuSkinLease.Prepared.Mode.EARLY&&!shoulder)throw invalid("Invalid prepared early sentinel");if(shoulder&&p.mode()==GarmentGpuSkinLease.Prepared.Mode.ACTIVE)for(int i=10;i<16;i++)if(Float.floatToRawIntBits(p.words().get(i))!=0)throw invalid("Nonzero shoulder padding");}else if(p!=null)throw invalid("Unexpected rigid/host preparation");
        // BOUND inputs and cacheable inputs both need a binding, and a cacheable input's skin and
        // binding generations must be equal.
        if(bound||shoulder){if(in.state()==null)throw invalid("Missing Skin state");}if(bound||in.cacheable()){if(in.binding()==null)throw invalid("Missing Skin binding");}if(in.cacheable()&&in.skinGeneration()!=in.bindingGeneration())throw invalid("Stale cacheable Skin");
        // Each lattice array needs columns×rows×3 words, and per collider, frames need 34 words,
        // bounds 6 and armSetup 9. Example: a 4×3 lattice needs 36 words in each of lattice,
        // around and down.
        if(in.state()!=null){var s=in.state();if(s.columns()<2||s.rows()<2)throw invalid("Invalid Skin lattice dimensions");long nodes=multiply(multiply(s.columns(),s.rows()),3);int c=s.colliders().size();size(s.lattice(),nodes);size(s.around(),nodes);size(s.down(),nodes);size(s.frames(),multiply(c,34));size(s.bounds(),multiply(c,6));size(s.armSetup(),multiply(c,9));Objects.requireNonNull(s.rules());for(var x:s.colliders()){Objects.requireNonNull(x);Objects.requireNonNull(x.min());Objects.requireNonNull(x.max());Objects.requireNonNull(x.pivot());}
            // The binding's cell is floor(u) and floor(v). The column is capped at columns-1 for
            // closed lattices and columns-2 otherwise, and the row at rows-2. Only negative
            // results are rejected. Example: on an open 4-column lattice, u = 5.7 gives column 2,
            // while u = -0.2 gives -1 and throws.
            if(bound){var b=in.binding();int column=Math.min((int)Math.floor(b.u()),s.closed()?s.columns()-1:s.columns()-2),row=Math.min((int)Math.floor(b.v()),s.rows()-2);if(column<0||row<0)throw invalid("Skin binding indexes before lattice");if(b.allowed().size()!=c)throw invalid("Skin collider count mismatch");}}
        // Face masks may use only the low six bits. The per-collider arrays must match the length
        // of allowed, with four words per collider in placeOut and pointOut.
        if(in.binding()!=null){var b=in.binding();int count=b.allowed().size();if(b.id()<0||b.legAllowed().size()!=count)throw invalid("Invalid Skin binding metadata");size(b.restTurn(),4);size(b.margin(),count);size(b.legMargin(),count);size(b.placeOut(),4L*count);size(b.pointOut(),4L*count);for(int allowed:b.allowed())if((allowed&~0x3F)!=0)throw invalid("Invalid Skin face mask");for(int allowed:b.legAllowed())if((allowed&~0x3F)!=0)throw invalid("Invalid Skin leg face mask");}
    }
    /**
     * This is the word count writeState produces: the header and rules, the six arrays, and 12
     * words per collider.
     */
    private static long stateSize(GarmentGpuSkinLease.State s){return add(STATE_WORDS+RULE_WORDS,add(add(s.lattice().size(),s.around().size()),add(add(s.down().size(),s.frames().size()),add(add(s.bounds().size(),s.armSetup().size()),multiply(s.colliders().size(),COLLIDER_WORDS)))));}
    /**
     * This is the word count writeBinding produces: the 16-word header plus all seven arrays at
     * their stored lengths.
     */
    private static long bindingSize(GarmentGpuSkinLease.Binding b){return add(BINDING_WORDS,add(add(b.restTurn().size(),b.allowed().size()),add(add(b.margin().size(),b.legAllowed().size()),add(b.legMargin().size(),add(b.placeOut().size(),b.pointOut().size())))));}
    /**
     * The header is skipped and filled in last, because it holds the offsets of arrays written
     * after it; those offsets are absolute buffer words.
     */
    private static void writeState(Writer w,GarmentGpuSkinLease.State s){int start=w.position();w.position(start+STATE_WORDS);int lattice=w.words(s.lattice()),around=w.words(s.around()),down=w.words(s.down()),frames=w.words(s.frames()),bounds=w.words(s.bounds()),arms=w.words(s.armSetup()),colliders=w.position();
        // Each collider is written as its min, max and pivot points, its frame int, a flags int
        // (leg 1, arm 2) and a zero word.
        for(var c:s.colliders()){w.point(c.min());w.point(c.max());w.point(c.pivot());w.ints(c.frame(),(c.leg()?1:0)|(c.arm()?2:0),0);}
        // The rules block is twelve floats followed by the right and left arm frame ints.
        int rules=w.position();var r=s.rules();w.floats(r.armFrom(),r.armBlend(),r.armFollowTurn(),r.skinPushFull(),r.skinPushNone(),r.legsMoving(),r.rayPushFull(),r.rayPushNone(),r.rayGrowEpsilon(),r.rayDirectionEpsilon(),r.basisLengthSquaredEpsilon(),r.armAngleEpsilon());w.ints(r.rightArmFrame(),r.leftArmFrame());
        // The header holds columns, rows, flag bits (closed 1, skirt 2, arms 4) and three floats.
        // Ten ints follow: six array offsets, the collider count, the rules offset, the node count
        // (lattice size / 3) and the armSetup offset. The position is restored to end so the next
        // record follows.
        int end=w.position();w.position(start);w.ints(s.columns(),s.rows(),(s.closed()?1:0)|(s.skirt()?2:0)|(s.arms()?4:0));w.floats(s.pinY(),s.armFollow(),s.lift());w.ints(lattice,around,down,frames,bounds,colliders,s.colliders().size(),rules,s.lattice().size()/3,arms);w.position(end);}
    /**
     * All sub-array offsets are computed up front: restTurn takes 4 words, allowed, margin,
     * legAllowed and legMargin take n each, and placeOut and pointOut take 4n each.
     */
    private static void writeBinding(Writer w,GarmentGpuSkinLease.Binding b,Admission certificate){int start=w.position();int n=b.allowed().size();int turn=start+BINDING_WORDS,allowed=turn+4,margin=allowed+n,legAllowed=margin+n,legMargin=legAllowed+n,place=legMargin+n,point=place+4*n,end=point+4*n;
        // Absolute writes leave the cursor untouched. bindingBegin records along, down and out,
        // and each collider's values then go to bindingCollider, still before Admission.finish.
        w.position(turn);w.words(b.restTurn());certificate.bindingBegin(b);for(int i=0;i<n;i++){int access=b.allowed().get(i),leg=b.legAllowed().get(i),v=i*4;float mg=b.margin().get(i),lm=b.legMargin().get(i),pp=b.placeOut().get(v),px=b.placeOut().get(v+1),py=b.placeOut().get(v+2),pz=b.placeOut().get(v+3),qp=b.pointOut().get(v),qx=b.pointOut().get(v+1),qy=b.pointOut().get(v+2),qz=b.pointOut().get(v+3);w.wordAt(allowed+i,access);w.floatAt(margin+i,mg);w.wordAt(legAllowed+i,leg);w.floatAt(legMargin+i,lm);w.floatAt(place+v,pp);w.floatAt(place+v+1,px);w.floatAt(place+v+2,py);w.floatAt(place+v+3,pz);w.floatAt(point+v,qp);w.floatAt(point+v+1,qx);w.floatAt(point+v+2,qy);w.floatAt(point+v+3,qz);certificate.bindingCollider(b,i,access,leg,mg,lm,pp,px,py,pz,qp,qx,qy,qz);}
        // The header holds the id, five floats, seven offsets, the collider count and two zero
        // words, 16 in all.
        w.position(start);w.ints(b.id());w.floats(b.u(),b.v(),b.along(),b.down(),b.out());w.ints(turn,allowed,margin,legAllowed,legMargin,place,point,n,0,0);w.position(end);}
    /**
     * This checks a buffer from its current position to its limit, with a fresh owner table.
     */
    public static void validatePreparedAbi(ByteBuffer in){validatePreparedAbi(in,null);}
    /**
     * The buffer must be a whole number of words, at least a header long, with matching magic and
     * version. total must equal the buffer's word count, the prepared table must end exactly at
     * total, and the occurrence table must fit before it. More than 262144 prepared records is a
     * capacity failure. The owner table holds four ints per record: a seen flag, kind, state
     * offset and binding offset.
     */
    private static void validatePreparedAbi(ByteBuffer in,int[] reverse){ByteBuffer b=in.duplicate().order(ByteOrder.nativeOrder());int base=b.position(),words=b.remaining()/Integer.BYTES;if((b.remaining()%Integer.BYTES)!=0||words<HEADER_WORDS)throw invalid("Truncated Skin header");if(b.getInt(base)!=MAGIC||b.getInt(base+4)!=VERSION)throw invalid("Unsupported Skin ABI");long total=Integer.toUnsignedLong(b.getInt(base+8)),occ=Integer.toUnsignedLong(b.getInt(base+12)),oBase=Integer.toUnsignedLong(b.getInt(base+20)),pBase=Integer.toUnsignedLong(b.getInt(base+56)),pCount=Integer.toUnsignedLong(b.getInt(base+60));if(total!=words||pBase> total||add(pBase,multiply(pCount,PREPARED_WORDS))!=total||oBase<HEADER_WORDS||add(oBase,multiply(occ,OCCURRENCE_WORDS))>pBase)throw invalid("Invalid prepared table extent");if(pCount>262144L)throw new CapacityExceededException();if(reverse==null)reverse=new int[Math.toIntExact(multiply(pCount,4))];else Arrays.fill(reverse,0);for(long o=0;o<occ;o++){int obase=Math.toIntExact(base+4L*(oBase+o*OCCURRENCE_WORDS));int kind=b.getInt(obase),state=b.getInt(obase+4),binding=b.getInt(obase+8),prepared=b.getInt(obase+80);
            // Rigid and host-cached occurrences must use the none sentinel and are not checked
            // further.
            if(kind==GarmentGpuSkinLease.Kind.RIGID.ordinal()||kind==GarmentGpuSkinLease.Kind.HOST_CACHED.ordinal()){if(prepared!=PREPARED_NONE)throw invalid("Invalid none preparation sentinel");continue;}
            if(kind==GarmentGpuSkinLease.Kind.SHOULDER.ordinal()&&prepared==PREPARED_EARLY)continue;
            // The unsigned comparison makes any other negative reference fail. The first
            // occurrence to use a record sets its owner, and later users must match kind, state
            // and binding offset. Example: two BOUND occurrences pointing at record 0 with the
            // same state but different bindings are rejected as aliased.
            if((kind!=GarmentGpuSkinLease.Kind.BOUND.ordinal()&&kind!=GarmentGpuSkinLease.Kind.SHOULDER.ordinal())||Integer.toUnsignedLong(prepared)>=pCount)throw invalid("Invalid typed prepared reference");int record=prepared*4;if(state==0||(kind==GarmentGpuSkinLease.Kind.BOUND.ordinal()&&binding==0))throw invalid("Missing typed prepared owner");if(reverse[record]!=0&&(reverse[record+1]!=kind||reverse[record+2]!=state||reverse[record+3]!=binding))throw invalid("Aliased prepared kind/owner");reverse[record]=1;reverse[record+1]=kind;reverse[record+2]=state;reverse[record+3]=binding;}
    }

    /** Interval certificate of the packet; per state, slot 28 holds the first collider row and slots 29-31 mark motion, binding placement and prepared setup as seen. */
    static final class Admission {
        /**
         * Per occurrence, occurrences holds 12 intervals as float pairs: position x, y and z, then
         * a row-major 3×3 matrix. coefficients holds one such 9-interval matrix per prepared
         * record.
         */
        final long workspaceBytes; final List<GarmentGpuSkinLease.State> states; final float[] occurrences,coefficients;
        /**
         * Each state has 32 stateWork slots. Slots 0-11 join BOUND prepared words, 12-14 binding
         * along/down/out, 15 shape motion, and 16-18 hold the running point. Each collider has 16
         * colliderWork slots: 0-3 margin and direction for pass 0, 4-7 for pass 1, 8-9 ORed masks.
         * Zero-filled slots decode as [0,0], so colliderWork joins include 0.
         */
        final int[] occurrenceWork,preparedWork; final long[] stateWork,colliderWork; String refusal; int colliderSteps,turnChecks;
        private Object identity;
        final IdentityHashMap<GarmentGpuSkinLease.State,Integer> stateIndex=new IdentityHashMap<>();
        final IdentityHashMap<GarmentGpuSkinLease.Prepared,Integer> preparedIndex;
        /**
         * bindingStates lists, for each binding, the state rows that a BOUND preparation ties it
         * to.
         */
        final IdentityHashMap<GarmentGpuSkinLease.Binding,List<Integer>> bindingStates=new IdentityHashMap<>();
        /**
         * bindingOwners keeps each (state, binding) pair from being listed twice in bindingStates.
         */
        final IdentityHashMap<GarmentGpuSkinLease.State,IdentityHashMap<GarmentGpuSkinLease.Binding,Boolean>> bindingOwners=new IdentityHashMap<>();
        Admission(int occurrenceCount,List<GarmentGpuSkinLease.Prepared> prepared,IdentityHashMap<GarmentGpuSkinLease.Prepared,Integer> preparedIndex,List<GarmentGpuSkinLease.State> states,long workspaceBytes){
            // Slot 28 stores the running collider count, so all states share one colliderWork
            // array, and a state's collider c sits at row slot28+c. multiplyExact guards each
            // array size.
            this.workspaceBytes=workspaceBytes;this.states=states;this.preparedIndex=preparedIndex;occurrences=new float[Math.multiplyExact(occurrenceCount,24)];occurrenceWork=new int[Math.multiplyExact(occurrenceCount,4)];coefficients=new float[Math.multiplyExact(prepared.size(),18)];preparedWork=new int[Math.multiplyExact(prepared.size(),4)];stateWork=new long[Math.multiplyExact(states.size(),32)];int colliderTotal=0;for(int i=0;i<states.size();i++){stateIndex.put(states.get(i),i);bindingOwners.put(states.get(i),new IdentityHashMap<>());stateWork[i*32+28]=colliderTotal;colliderTotal=Math.addExact(colliderTotal,states.get(i).colliders().size());}colliderWork=new long[Math.multiplyExact(colliderTotal,16)];
            // Every prepared word must be finite. The rotation is built from the quaternion at
            // word 12 for BOUND and at word 0 otherwise.
            for(int i=0;i<prepared.size();i++){var p=prepared.get(i);try{for(int w=0;w<PREPARED_WORDS;w++)Interval.raw(p.words().get(w));Interval.turn(p.words(),p.kind()==GarmentGpuSkinLease.Kind.BOUND?12:0,coefficients,i*18);turnChecks++;
                    // The first BOUND record for a state replaces slots 0-11, and later ones join
                    // into them; slot 31 marks that the state has prepared setup.
                    if(p.kind()==GarmentGpuSkinLease.Kind.BOUND){int s=stateIndex.get(p.state()),s4=s*32;if(bindingOwners.get(p.state()).put(p.binding(),Boolean.TRUE)==null)bindingStates.computeIfAbsent(p.binding(),x->new ArrayList<>()).add(s);for(int k=0;k<12;k++){long word=Interval.raw(p.words().get(k));stateWork[s4+k]=preparedWorkForState(s4)?Interval.join(stateWork[s4+k],word):word;}stateWork[s4+31]=1;}
                }catch(ArithmeticException refused){refuse(refused.getMessage());}}
        }
        private boolean preparedWorkForState(int s4){return stateWork[s4+31]!=0;}
        /**
         * Only the first reason is kept, so the refusal explains the earliest failure.
         */
        private void refuse(String reason){if(refusal==null)refusal="Skin Q: "+reason;}
        /**
         * Binding happens once; a second owner throws even if the certificate was refused.
         */
        private void bind(Object request){request=Objects.requireNonNull(request);if(identity!=null)throw invalid("Skin certificate already belongs to a request");identity=request;}
        /**
         * Nothing happens once refused, or for a binding tied to no BOUND preparation. For each
         * tied state, the first binding replaces slots 12-14 and later ones join.
         */
        void bindingBegin(GarmentGpuSkinLease.Binding b){List<Integer> ss=bindingStates.get(b);if(ss==null||refusal!=null)return;for(int s:ss)try{int s4=s*32;long a=Interval.raw(b.along()),d=Interval.raw(b.down()),o=Interval.raw(b.out());boolean same=stateWork[s4+30]!=0;stateWork[s4+12]=same?Interval.join(stateWork[s4+12],a):a;stateWork[s4+13]=same?Interval.join(stateWork[s4+13],d):d;stateWork[s4+14]=same?Interval.join(stateWork[s4+14],o):o;stateWork[s4+30]=1;}catch(ArithmeticException refused){refuse(refused.getMessage());}}
        /**
         * c is the global collider row. Pass 0 takes margin and placeOut, pass 1 legMargin and
         * pointOut. A direction is joined only when its first word (pp or qp) is nonzero, while
         * masks are ORed and margins always joined.
         */
        void bindingCollider(GarmentGpuSkinLease.Binding b,int i,int allowed,int leg,float margin,float legMargin,float pp,float px,float py,float pz,float qp,float qx,float qy,float qz){List<Integer> ss=bindingStates.get(b);if(ss==null||refusal!=null)return;for(int s:ss)try{int c=(int)stateWork[s*32+28]+i,rec=c*16;colliderWork[rec+8]|=Integer.toUnsignedLong(allowed);colliderWork[rec+9]|=Integer.toUnsignedLong(leg);for(int r=0;r<2;r++){long m=Interval.raw(r==0?margin:legMargin);colliderWork[rec+r*4]=Interval.join(colliderWork[rec+r*4],m);if((r==0?pp:qp)!=0)for(int k=0;k<3;k++){float v=r==0?(k==0?px:k==1?py:pz):(k==0?qx:k==1?qy:qz);long w=Interval.raw(v);colliderWork[rec+r*4+1+k]=Interval.join(colliderWork[rec+r*4+1+k],w);}}
            }catch(ArithmeticException refused){refuse(refused.getMessage());}}
        /**
         * First, slot 15 of each state collects the join of shapeMotion over every occurrence
         * using that state.
         */
        void finish(List<Domain> domains){if(refusal!=null)return;try{for(Domain d:domains)for(GarmentGpuSkinLease.Occurrence o:d.occurrences){var in=o.input();if(in.state()!=null){int s4=stateIndex.get(in.state())*32;long m=Interval.raw(in.shapeMotion());stateWork[s4+15]=stateWork[s4+29]==0?m:Interval.join(stateWork[s4+15],m);stateWork[s4+29]=1;}}
            // Next, for each state with prepared setup, the point starts at prepared words 0-2.
            // Pass 0 runs every collider with the margin set. The point then moves along the axes
            // in words 3-5, 6-8 and 9-11, scaled by along, down and out+lift. Pass 1 reruns the
            // colliders with the leg set, and the result is kept in slots 16-18.
            for(int si=0;si<states.size();si++){int s4=si*32;if(stateWork[s4+31]==0)continue;long x=stateWork[s4],y=stateWork[s4+1],z=stateWork[s4+2];for(int pass=0;pass<2;pass++){stateWork[s4+16]=x;stateWork[s4+17]=y;stateWork[s4+18]=z;for(int c=0;c<states.get(si).colliders().size();c++){collider(si,c,pass);colliderSteps++;}x=stateWork[s4+16];y=stateWork[s4+17];z=stateWork[s4+18];if(pass==0)for(int k=0;k<3;k++){long v=k==0?x:k==1?y:z;v=Interval.add(v,Interval.mul(stateWork[s4+3+k],stateWork[s4+12]));v=Interval.add(v,Interval.mul(stateWork[s4+6+k],stateWork[s4+13]));v=Interval.add(v,Interval.mul(stateWork[s4+9+k],Interval.add(stateWork[s4+14],Interval.raw(states.get(si).lift()))));if(k==0)x=v;else if(k==1)y=v;else z=v;}}stateWork[s4+16]=x;stateWork[s4+17]=y;stateWork[s4+18]=z;}
            // Last, each occurrence starts at its point with an identity matrix widened by
            // div(1,1). A host override replaces the position and matrix with the host position
            // and quaternion.
            int global=0;for(Domain d:domains){int first=global;for(GarmentGpuSkinLease.Occurrence o:d.occurrences){var in=o.input();int base=global*24;long x=Interval.raw(in.point().x()),y=Interval.raw(in.point().y()),z=Interval.raw(in.point().z());Interval.identity(occurrences,base+6);if(in.kind()==GarmentGpuSkinLease.Kind.HOST_CACHED){var h=in.hostCached();x=Interval.raw(h.x());y=Interval.raw(h.y());z=Interval.raw(h.z());Interval.turn(h.qx(),h.qy(),h.qz(),h.qw(),occurrences,base+6);turnChecks++;}
            else if(in.prepared()!=null&&in.prepared().mode()==GarmentGpuSkinLease.Prepared.Mode.ACTIVE){var p=in.prepared();System.arraycopy(coefficients,preparedIndex.get(p)*18,occurrences,base+6,18);if(in.kind()==GarmentGpuSkinLease.Kind.BOUND){int s4=stateIndex.get(in.state())*32;x=Interval.join(x,stateWork[s4+16]);y=Interval.join(y,stateWork[s4+17]);z=Interval.join(z,stateWork[s4+18]);Interval.joinIdentity(occurrences,base+6);}else{long dx=Interval.sub(x,Interval.raw(p.words().get(4))),dy=Interval.sub(y,Interval.raw(p.words().get(5))),dz=Interval.sub(z,Interval.raw(p.words().get(6)));x=Interval.add(Interval.add(Interval.row(occurrences,base+6,dx,dy,dz),Interval.raw(p.words().get(4))),Interval.raw(p.words().get(7)));y=Interval.add(Interval.add(Interval.row(occurrences,base+12,dx,dy,dz),Interval.raw(p.words().get(5))),Interval.raw(p.words().get(8)));z=Interval.add(Interval.add(Interval.row(occurrences,base+18,dx,dy,dz),Interval.raw(p.words().get(6))),Interval.raw(p.words().get(9)));}}
            // A continuation joins all 12 intervals with its previous member, which is already
            // computed because previous ordinals come earlier in the same domain; first turns
            // ordinals into global indices.
            Interval.put(occurrences,base,x);Interval.put(occurrences,base+2,y);Interval.put(occurrences,base+4,z);var link=o.cacheLink();if(link!=null&&link.previousOrdinal()>=0){int previous=(first+link.previousOrdinal())*24;for(int k=0;k<24;k+=2)Interval.put(occurrences,base+k,Interval.join(Interval.get(occurrences,base+k),Interval.get(occurrences,previous+k)));}global++;}}
        }catch(ArithmeticException refused){refuse(refused.getMessage());}}
        /**
         * A collider is skipped when its radius cannot be positive, or on pass 0 of a skirt for
         * non-leg colliders. The point is clipped to the collider's bounds box, and an empty clip
         * means no effect. It is then moved into the frame's first 17-word transform, and the box
         * is grown by the radius (for skirts, the radius minus rayGrowEpsilon, at least 0).
         */
        private void collider(int s,int c,int pass){GarmentGpuSkinLease.State st=states.get(s);var r=st.rules();var box=st.colliders().get(c);int s4=s*32,b4=((int)stateWork[s*32+28]+c)*16+pass*4;long radius=colliderWork[b4];if(Interval.hi(radius)<=0||(st.skirt()&&pass==0&&!box.leg()))return;long x=stateWork[s4+16],y=stateWork[s4+17],z=stateWork[s4+18];long sx=Interval.clip(x,Interval.raw(st.bounds().get(c*6)),Interval.raw(st.bounds().get(c*6+3)),false),sy=Interval.clip(y,Interval.raw(st.bounds().get(c*6+1)),Interval.raw(st.bounds().get(c*6+4)),false),sz=Interval.clip(z,Interval.raw(st.bounds().get(c*6+2)),Interval.raw(st.bounds().get(c*6+5)),false);if(Interval.empty(sx)||Interval.empty(sy)||Interval.empty(sz))return;int a=c*34;long ox=Interval.transform(st.frames(),a,0,sx,sy,sz),oy=Interval.transform(st.frames(),a,1,sx,sy,sz),oz=Interval.transform(st.frames(),a,2,sx,sy,sz);long grow=st.skirt()?Interval.max(Interval.ZERO,Interval.sub(radius,Interval.raw(r.rayGrowEpsilon()))):radius;long lx=Interval.sub(Interval.raw(box.min().x()),grow),ly=Interval.sub(Interval.raw(box.min().y()),grow),lz=Interval.sub(Interval.raw(box.min().z()),grow),hx=Interval.add(Interval.raw(box.max().x()),grow),hy=Interval.add(Interval.raw(box.max().y()),grow),hz=Interval.add(Interval.raw(box.max().z()),grow);
            // Outside skirts, the displacement spans from the point to anywhere between the grown
            // faces, including 0. Leg and arm colliders weight the push by motion/legsMoving
            // clamped to [0,1], and other colliders get weight 0. The push factor covers 1 and the
            // skinPush falloff over length.
            if(!st.skirt()){Interval.sub(ox,lx);Interval.sub(hx,ox);Interval.sub(oy,ly);Interval.sub(hy,oy);Interval.sub(oz,lz);Interval.sub(hz,oz);long dx=Interval.sub(Interval.join(Interval.join(ox,lx),hx),ox),dy=Interval.sub(Interval.join(Interval.join(oy,ly),hy),oy),dz=Interval.sub(Interval.join(Interval.join(oz,lz),hz),oz);long length=Interval.sqrt(Interval.add(Interval.add(Interval.square(dx),Interval.square(dy)),Interval.square(dz)));long weight=(box.leg()||box.arm())?Interval.clamp(Interval.div(stateWork[s4+15],Interval.raw(r.legsMoving()))):Interval.ZERO;long factor=Interval.join(Interval.ONE,Interval.max(Interval.ZERO,Interval.div(Interval.sub(Interval.raw(r.skinPushNone()),length),Interval.sub(Interval.raw(r.skinPushNone()),Interval.raw(r.skinPushFull())))));factor=Interval.sub(Interval.ONE,Interval.mul(weight,Interval.sub(Interval.ONE,factor)));
                ox=Interval.add(ox,Interval.mul(dx,factor));oy=Interval.add(oy,Interval.mul(dy,factor));oz=Interval.add(oz,Interval.mul(dz,factor));}
            else{ox=Interval.clip(ox,lx,hx,true);oy=Interval.clip(oy,ly,hy,true);oz=Interval.clip(oz,lz,hz,true);if(Interval.empty(ox)||Interval.empty(oy)||Interval.empty(oz))return;long dx=colliderWork[b4+1],dy=colliderWork[b4+2],dz=colliderWork[b4+3];double denseLimit=r.rayDirectionEpsilon();Interval.raw(r.rayDirectionEpsilon());long t=Interval.raw(Float.MAX_VALUE);boolean active=false;
                // Only axes whose direction magnitude exceeds rayDirectionEpsilon take part, and
                // that epsilon must then be a normal positive value. The face distance on each
                // axis is divided by [epsilon, |direction|], and t keeps the smallest result.
                for(int k=0;k<3;k++){long dir=k==0?dx:k==1?dy:dz;double directionMagnitude=Interval.mag(dir);if(directionMagnitude<=denseLimit)continue;if(denseLimit<Interval.MIN_NORMAL_D)throw Interval.failure("ray epsilon is not normal positive");long origin=k==0?ox:k==1?oy:oz,lo=k==0?lx:k==1?ly:lz,hi=k==0?hx:k==1?hy:hz;long numerator=Interval.join(Interval.sub(lo,origin),Interval.sub(hi,origin));long limit=Interval.range((float)denseLimit,(float)directionMagnitude);long dk=Interval.div(Interval.symmetric(numerator),limit);t=Interval.min(t,dk);active=true;}
                // t is limited to positive finite values and to twice the shallowest face depth.
                // It is then scaled by a factor that joins [0,1] with 1 - n²(3-2n), where n is t's
                // position between rayPushFull and rayPushNone.
                if(!active)return;t=Interval.intersect(t,Interval.range(Float.MIN_VALUE,Math.nextDown(Float.MAX_VALUE)));if(Interval.empty(t))return;long depth=Interval.min(Interval.min(Interval.sub(ox,lx),Interval.sub(hx,ox)),Interval.min(Interval.min(Interval.sub(oy,ly),Interval.sub(hy,oy)),Interval.min(Interval.sub(oz,lz),Interval.sub(hz,oz))));t=Interval.min(t,Interval.mul(Interval.TWO,depth));long normalized=Interval.clamp(Interval.div(Interval.sub(t,Interval.raw(r.rayPushFull())),Interval.sub(Interval.raw(r.rayPushNone()),Interval.raw(r.rayPushFull()))));long factor=Interval.join(Interval.join(Interval.ZERO,Interval.ONE),Interval.sub(Interval.ONE,Interval.mul(Interval.mul(normalized,normalized),Interval.sub(Interval.THREE,Interval.mul(Interval.TWO,normalized)))));t=Interval.mul(t,factor);ox=Interval.add(ox,Interval.mul(dx,t));oy=Interval.add(oy,Interval.mul(dy,t));oz=Interval.add(oz,Interval.mul(dz,t));}
            // The pushed point goes back through the second transform at frame word 17 and is
            // joined with the unpushed point, so the result covers both.
            stateWork[s4+16]=Interval.join(x,Interval.transform(st.frames(),a+17,0,ox,oy,oz));stateWork[s4+17]=Interval.join(y,Interval.transform(st.frames(),a+17,1,ox,oy,oz));stateWork[s4+18]=Interval.join(z,Interval.transform(st.frames(),a+17,2,ox,oy,oz));
        }}

    /**
     * An interval is one long: the float bits of lo in the high 32 and of hi in the low 32. For
     * example, range(1f, 2f) holds the bits of 1.0f above those of 2.0f. A failed operation throws
     * ArithmeticException, which Admission turns into a refusal.
     */
    static final class Interval {
        /**
         * The divisor, sqrt and quaternion-norm checks test values against DIVISOR_LIMIT_D and
         * MIN_NORMAL_D. EPSILON_D is the float machine epsilon that widen scales.
         */
        static final double MIN_NORMAL_D=Float.MIN_NORMAL,MIN_SUBNORMAL_D=Float.MIN_VALUE,DIVISOR_LIMIT_D=8.507059173023462E37,MAX_FINITE_D=Float.MAX_VALUE,EPSILON_D=1.1920928955078125e-07;
        /**
         * NEAR_ZERO is the largest subnormal float, used to stretch comparisons across flushed
         * values.
         */
        static final float NEAR_ZERO=Math.nextDown(Float.MIN_NORMAL); static final long ZERO=raw(0),ONE=raw(1),TWO=raw(2),THREE=raw(3);
        private static ArithmeticException failure(String message){return new ArithmeticException(message);}
        static long range(float lo,float hi){return Integer.toUnsignedLong(Float.floatToRawIntBits(lo))<<32|Integer.toUnsignedLong(Float.floatToRawIntBits(hi));}
        static float lo(long v){return Float.intBitsToFloat((int)(v>>>32));}static float hi(long v){return Float.intBitsToFloat((int)v);}
        /**
         * An interval is empty when lo > hi, as intersect yields for disjoint inputs. raw rejects
         * NaN and infinities.
         */
        static boolean empty(long v){return lo(v)>hi(v);}static long raw(float value){if(!Float.isFinite(value))throw failure("nonfinite input word");return range(value,value);}
        static long join(long a,long b){return range(Math.min(lo(a),lo(b)),Math.max(hi(a),hi(b)));}static long intersect(long a,long b){return range(Math.max(lo(a),lo(b)),Math.min(hi(a),hi(b)));}
        static double mag(long v){return Math.max(Math.abs((double)lo(v)),Math.abs((double)hi(v)));}
        static long symmetric(long v){float m=(float)mag(v);return range(-m,m);}
        /**
         * Any interval that reaches into the subnormal band also includes 0. For example, [1e-40,
         * 1] becomes [0, 1], while [2, 3] is unchanged.
         */
        static long flush(long v){return lo(v)<MIN_NORMAL_D&&hi(v)>-MIN_NORMAL_D?join(v,ZERO):v;}
        /**
         * Rounds a double outward to a float: downward for lower bounds and upward for upper ones.
         * Values beyond the float range throw.
         */
        static float convert(double value,boolean up){if(!Double.isFinite(value)||value< -MAX_FINITE_D||value>MAX_FINITE_D)throw failure("finite32 enclosure overflow");float f=(float)value;if(up&&f<value)f=Math.nextUp(f);if(!up&&f>value)f=Math.nextDown(f);return f;}
        static long out(double lo,double hi){return flush(range(convert(lo,false),convert(hi,true)));}
        /**
         * A two-sum error term shows whether s was rounded; when it was, s moves one ulp outward.
         */
        static double sum(double a,double b,boolean upper){double s=a+b,z=s-a,error=(a-(s-z))+(b-z);return upper?(error>0?Math.nextUp(s):s):(error<0?Math.nextDown(s):s);}
        /**
         * Math.fma gives the exact product error, used the same way as in sum.
         */
        static double product(double a,double b,boolean upper){double p=a*b,e=Math.fma(a,b,-p);return upper?(e>0?Math.nextUp(p):p):(e<0?Math.nextDown(p):p);}
        static long add(long a,long b){a=flush(a);b=flush(b);return out(sum(lo(a),lo(b),false),sum(hi(a),hi(b),true));}
        static long sub(long a,long b){a=flush(a);b=flush(b);return out(sum(lo(a),-(double)hi(b),false),sum(hi(a),-(double)lo(b),true));}
        /**
         * A product of two floats is exact in double, so the min and max of the four endpoint
         * products are exact before out rounds them outward.
         */
        static long mul(long a,long b){a=flush(a);b=flush(b);double products[]={(double)lo(a)*lo(b),(double)lo(a)*hi(b),(double)hi(a)*lo(b),(double)hi(a)*hi(b)};return out(Math.min(Math.min(products[0],products[1]),Math.min(products[2],products[3])),Math.max(Math.max(products[0],products[1]),Math.max(products[2],products[3])));}
        /**
         * When the interval straddles zero, the lower bound of the square is 0. For example, [-1,
         * 2] squares to [0, 4].
         */
        static long square(long v){v=flush(v);double l=lo(v),h=hi(v);return out(l<=0&&h>=0?0:Math.min(l*l,h*h),Math.max(l*l,h*h));}
        static long madd(long a,long b,long c){return add(mul(a,b),c);}
        /**
         * Widens outward by a relative slack of 2(rounds+1) epsilons times the magnitude plus an
         * absolute 2(rounds+1) smallest subnormals, covering rounding error in the operations that
         * produced lo and hi.
         */
        static long widen(double lo,double hi,double rounds){double beta=2*(rounds+1)*EPSILON_D,alpha=2*(rounds+1)*MIN_SUBNORMAL_D;double le=sum(product(beta,Math.abs(lo),true),alpha,true),he=sum(product(beta,Math.abs(hi),true),alpha,true);return out(sum(lo,-le,false),sum(hi,he,true));}
        /**
         * The divisor must be positive within [MIN_NORMAL_D, DIVISOR_LIMIT_D]. The four endpoint
         * quotients are inexact in double, so nonzero bounds move one ulp outward before widen
         * adds slack for 2.5 rounding steps.
         */
        static long div(long a,long b){a=flush(a);b=flush(b);if(lo(b)<MIN_NORMAL_D||hi(b)>DIVISOR_LIMIT_D)throw failure("positive divisor outside GLSL430 domain");double products[]={(double)lo(a)/lo(b),(double)lo(a)/hi(b),(double)hi(a)/lo(b),(double)hi(a)/hi(b)};double lower=Math.min(Math.min(products[0],products[1]),Math.min(products[2],products[3])),upper=Math.max(Math.max(products[0],products[1]),Math.max(products[2],products[3]));return widen(lower==0?0:Math.nextDown(lower),upper==0?0:Math.nextUp(upper),2.5);}
        /**
         * Computes an enclosure of 1/sqrt and takes its reciprocal with div. Because a lower bound
         * of 0 is replaced by the smallest subnormal, 0 is joined back in when lo is 0.
         */
        static long sqrt(long v){v=flush(v);if(lo(v)<0)throw failure("negative sqrt enclosure");if(hi(v)==0)return ZERO;double lower=Math.max(MIN_SUBNORMAL_D,lo(v));double u=Math.nextUp(StrictMath.sqrt(hi(v))),a=Math.nextDown(1/u);double b=Math.nextUp(1/Math.nextDown(StrictMath.sqrt(lower)));long r=widen(a,b,2);if(lo(r)<MIN_NORMAL_D||hi(r)>DIVISOR_LIMIT_D)throw failure("inverse-root divisor outside GLSL430 domain");r=div(ONE,r);return lo(v)==0?join(ZERO,r):r;}
        /**
         * Returns the half-line of values that can be at least lo(y), or at most hi(y), moved one
         * ulp for strict comparison. Bounds at or across zero are extended by NEAR_ZERO so flushed
         * values still count.
         */
        static long preimage(long y,boolean lower,boolean strict){y=flush(y);float a=lo(y),b=hi(y);if(lower)return range(strict?(a<0?Math.min(Math.nextUp(a),-NEAR_ZERO):Math.nextUp(a)):(a<=0?Math.min(a,-NEAR_ZERO):a),Float.MAX_VALUE);return range(-Float.MAX_VALUE,strict?(b>0?Math.max(Math.nextDown(b),NEAR_ZERO):Math.nextDown(b)):(b>=0?Math.max(b,NEAR_ZERO):b));}
        /**
         * Keeps the part of p that can be at least lo and at most hi.
         */
        static long clip(long p,long lo,long hi,boolean strict){return intersect(intersect(p,preimage(lo,true,strict)),preimage(hi,false,strict));}
        /**
         * For min, each side keeps the values that can be below some value of the other side, and
         * the two are joined. For example, min([0,2], [1,3]) gives [0,2] joined with [1,2], which
         * is [0,2].
         */
        static long select(long a,long b,boolean maximum){long left=intersect(a,preimage(b,maximum,false)),right=intersect(b,preimage(a,maximum,false));return flush(empty(left)?right:(empty(right)?left:join(left,right)));}
        static long min(long a,long b){return select(a,b,false);}static long max(long a,long b){return select(a,b,true);}
        /**
         * Adds 0 when v can fall below 0 and 1 when it can exceed 1. For example, clamp([2,3])
         * clips to empty and so returns [1,1].
         */
        static long clamp(long v){long r=clip(v,ZERO,ONE,false);if(!empty(intersect(v,preimage(ZERO,false,true))))r=empty(r)?ZERO:join(r,ZERO);if(!empty(intersect(v,preimage(ONE,true,true))))r=empty(r)?ONE:join(r,ONE);return flush(r);}
        static void put(float[]data,int o,long v){data[o]=lo(v);data[o+1]=hi(v);}static long get(float[]data,int o){return range(data[o],data[o+1]);}
        /**
         * The diagonal of a row-major 3×3 is at entries 0, 4 and 8; one is the widened result of
         * div(1,1).
         */
        static void identity(float[]data,int o){long one=div(ONE,ONE);for(int i=0;i<9;i++)put(data,o+i*2,i%4==0?one:ZERO);}
        static void joinIdentity(float[]data,int o){long one=div(ONE,ONE);for(int i=0;i<9;i++){int s=o+i*2;put(data,s,join(get(data,s),(i%4==0?one:ZERO)));}}
        static void turn(GarmentGpuSkinLease.Words source,int offset,float[]data,int o){turn(source.get(offset),source.get(offset+1),source.get(offset+2),source.get(offset+3),data,o);}
        /**
         * Builds the rotation matrix of a quaternion, dividing by its squared norm so it need not
         * be unit length. Example: (0,0,0,2) has norm 4, so the diagonal is 4 × 1/4 = 1. The norm
         * must be a valid divisor.
         */
        static void turn(float x0,float y0,float z0,float w0,float[]data,int o){long x=raw(x0),y=raw(y0),z=raw(z0),w=raw(w0),xx=square(x),yy=square(y),zz=square(z),ww=square(w),norm=add(add(add(xx,yy),zz),ww);if(lo(norm)<MIN_NORMAL_D||hi(norm)>DIVISOR_LIMIT_D)throw failure("quaternion norm divisor domain");long inv=div(ONE,norm),xy=mul(x,y),xz=mul(x,z),yz=mul(y,z),xw=mul(x,w),yw=mul(y,w),zw=mul(z,w);put(data,o,mul(add(sub(sub(xx,yy),zz),ww),inv));put(data,o+2,mul(mul(TWO,sub(xy,zw)),inv));put(data,o+4,mul(mul(TWO,add(xz,yw)),inv));put(data,o+6,mul(mul(TWO,add(xy,zw)),inv));put(data,o+8,mul(add(sub(sub(yy,xx),zz),ww),inv));put(data,o+10,mul(mul(TWO,sub(yz,xw)),inv));put(data,o+12,mul(mul(TWO,sub(xz,yw)),inv));put(data,o+14,mul(mul(TWO,add(yz,xw)),inv));put(data,o+16,mul(add(sub(sub(zz,xx),yy),ww),inv));}
        /**
         * Dots the matrix row at o (three float pairs) with the vector.
         */
        static long row(float[]data,int o,long x,long y,long z){return madd(get(data,o),x,madd(get(data,o+2),y,mul(get(data,o+4),z)));}
        /**
         * The flags word is at o+16. Bit 4 returns the input unchanged, and bit 8 adds only the
         * translation in words 12-14. Otherwise row r is words r, 4+r and 8+r times x, y and z,
         * plus word 12+r.
         */
        static long transform(GarmentGpuSkinLease.Words source,int o,int row,long x,long y,long z){int flags=(int)source.get(o+16);if((flags&4)!=0)return row==0?x:row==1?y:z;if((flags&8)!=0)return add(row==0?x:row==1?y:z,raw(source.get(o+12+row)));return madd(raw(source.get(o+row)),x,madd(raw(source.get(o+4+row)),y,madd(raw(source.get(o+8+row)),z,raw(source.get(o+12+row)))));}
    }

    /**
     * The cursor counts words; relative puts advance it by one word per value.
     */
    private static final class Writer{final ByteBuffer b;Writer(ByteBuffer b){this.b=b;}int position(){return b.position()/4;}void position(int w){b.position(Math.multiplyExact(w,4));}
        void ints(int a){b.putInt(a);} void ints(int a,int c){b.putInt(a);b.putInt(c);} void ints(int a,int c,int d){b.putInt(a);b.putInt(c);b.putInt(d);} void ints(int a,int c,int d,int e){b.putInt(a);b.putInt(c);b.putInt(d);b.putInt(e);}
        void ints(int a,int c,int d,int e,int f,int g,int h,int i){b.putInt(a);b.putInt(c);b.putInt(d);b.putInt(e);b.putInt(f);b.putInt(g);b.putInt(h);b.putInt(i);}
        void ints(int a,int c,int d,int e,int f,int g,int h,int i,int j,int k){b.putInt(a);b.putInt(c);b.putInt(d);b.putInt(e);b.putInt(f);b.putInt(g);b.putInt(h);b.putInt(i);b.putInt(j);b.putInt(k);}
        void ints(int a,int c,int d,int e,int f,int g,int h,int i,int j,int k,int l,int m,int n,int o,int p,int q){b.putInt(a);b.putInt(c);b.putInt(d);b.putInt(e);b.putInt(f);b.putInt(g);b.putInt(h);b.putInt(i);b.putInt(j);b.putInt(k);b.putInt(l);b.putInt(m);b.putInt(n);b.putInt(o);b.putInt(p);b.putInt(q);}
        /**
         * Absolute writes leave the cursor where it is.
         */
        void wordAt(int word,int value){b.putInt(Math.multiplyExact(word,4),value);}void floatAt(int word,float value){wordAt(word,Float.floatToRawIntBits(value));}
        void floats(float a){b.putInt(Float.floatToRawIntBits(a));} void floats(float a,float c,float d){b.putInt(Float.floatToRawIntBits(a));b.putInt(Float.floatToRawIntBits(c));b.putInt(Float.floatToRawIntBits(d));}
        void floats(float a,float c,float d,float e,float f){b.putInt(Float.floatToRawIntBits(a));b.putInt(Float.floatToRawIntBits(c));b.putInt(Float.floatToRawIntBits(d));b.putInt(Float.floatToRawIntBits(e));b.putInt(Float.floatToRawIntBits(f));}
        void floats(float a,float c,float d,float e,float f,float g,float h){b.putInt(Float.floatToRawIntBits(a));b.putInt(Float.floatToRawIntBits(c));b.putInt(Float.floatToRawIntBits(d));b.putInt(Float.floatToRawIntBits(e));b.putInt(Float.floatToRawIntBits(f));b.putInt(Float.floatToRawIntBits(g));b.putInt(Float.floatToRawIntBits(h));}
        void floats(float a,float c,float d,float e,float f,float g,float h,float i,float j,float k,float l,float m){b.putInt(Float.floatToRawIntBits(a));b.putInt(Float.floatToRawIntBits(c));b.putInt(Float.floatToRawIntBits(d));b.putInt(Float.floatToRawIntBits(e));b.putInt(Float.floatToRawIntBits(f));b.putInt(Float.floatToRawIntBits(g));b.putInt(Float.floatToRawIntBits(h));b.putInt(Float.floatToRawIntBits(i));b.putInt(Float.floatToRawIntBits(j));b.putInt(Float.floatToRawIntBits(k));b.putInt(Float.floatToRawIntBits(l));b.putInt(Float.floatToRawIntBits(m));}
        /**
         * words writes each float's raw bits and returns the word where they start, which is the
         * offset stored in headers.
         */
        void point(GarmentGpuTopology.Point p){floats(p.x(),p.y(),p.z());}int words(GarmentGpuSkinLease.Words v){int at=position();for(int i=0;i<v.size();i++)b.putInt(Float.floatToRawIntBits(v.get(i)));return at;} int integers(List<Integer> v){int at=position();for(int i:v)b.putInt(i);return at;}}
    /**
     * Requires an exact length; a null array throws NullPointerException.
     */
    private static void size(GarmentGpuSkinLease.Words v,long y){if(Objects.requireNonNull(v).size()!=y)throw invalid("Skin array size mismatch");}
    /**
     * Long overflow in size arithmetic is reported as a capacity failure rather than an
     * ArithmeticException.
     */
    private static long add(long a,long b){try{return Math.addExact(a,b);}catch(ArithmeticException e){throw new CapacityExceededException();}}
    private static long multiply(long a,long b){try{return Math.multiplyExact(a,b);}catch(ArithmeticException e){throw new CapacityExceededException();}}
    private static IllegalArgumentException invalid(String m){return new IllegalArgumentException(m);}
}
