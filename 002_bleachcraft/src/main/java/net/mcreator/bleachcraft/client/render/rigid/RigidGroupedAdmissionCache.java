/*
 * Decides whether a program may be used for a capacity/iris/identity variant, remembering
 * successful validator results per program. A State follows one tracked object's layout lifecycle:
 * a generation that moves on each layout start and close, the device/capabilities/context bound at
 * its first valid completion, and the variant it owns. admit reads that state and refuses work
 * during lifecycle gaps. It reuses a cached Pass only while the generation, the variant and the
 * actors/cubes references are unchanged, and otherwise runs the validator. Changing the resident
 * device, capabilities or domain drops the whole cache.
 */
package net.mcreator.bleachcraft.client.render.rigid;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class RigidGroupedAdmissionCache {
   private final int maximum;public RigidGroupedAdmissionCache(int maximum){this(maximum,false);}
   @FunctionalInterface public interface Validator{boolean validate(Object program,int capacity,
      boolean iris,boolean identity);}
   public interface Tracked{State bleachcraft$rigidAdmissionState();}public static final class State{
      private long generation;private boolean ready,closed,unsupported,owned;
      private Object device,capabilities;private long context;private int capacity;
      private boolean iris,identity;
      /**
       * Bumping the generation makes every Pass recorded under the previous layout stale.
       */
      public void layoutStarted(){generation++;ready=false;}
      public void layoutCompleted(Object residentDevice,Object residentCapabilities,
         long compatibilityDomain){
         // The context binds once, only after some layout start and with a nonzero domain; a later
         // completion in any other context sets unsupported, and nothing here clears that flag.
         if(device==null&&generation>0&&compatibilityDomain!=0L){
            device=residentDevice;capabilities=residentCapabilities;context=compatibilityDomain;
         }else if(!sameContext(residentDevice,residentCapabilities,compatibilityDomain)){
            unsupported=true;}
         ready=!closed&&!unsupported&&device!=null&&capabilities!=null&&context!=0L;
      }
      public void close(){generation++;closed=true;ready=false;}
      /**
       * Only the first call takes effect, so a later, different variant is treated by admit as not
       * owned.
       */
      public void own(int residentCapacity,boolean residentIris,boolean residentIdentity){
         if(!owned){capacity=residentCapacity;iris=residentIris;identity=residentIdentity;
            owned=true;}
      }
      private boolean sameContext(Object residentDevice,Object residentCapabilities,long value){
         return device==residentDevice&&capabilities==residentCapabilities&&context==value
            &&value!=0L;
      }
      private boolean owns(int residentCapacity,boolean residentIris,boolean residentIdentity){
         return owned&&capacity==residentCapacity&&iris==residentIris
            &&identity==residentIdentity;
      }
   }
   private record Pass(State state,long generation,int capacity,boolean iris,
      boolean identity,Object actors,Object cubes){}
   /**
    * Keyed by program identity, not equals.
    */
   private final Map<Object,Pass>passes=new IdentityHashMap<>();
   private final long[]diagnosticCounts;
   private Object device,capabilities;private long context;
   public RigidGroupedAdmissionCache(int maximum,boolean diagnostics){
      if(maximum<1)throw new IllegalArgumentException("maximum");this.maximum=maximum;
      diagnosticCounts=diagnostics?new long[48]:null;
   }
   public boolean admit(Object program,State state,Object residentDevice,Object residentCapabilities,
      long compatibilityDomain,int capacity,boolean iris,boolean identity,Object actors,
      Object cubes,Validator validator){
      // Entries hold for one device/capabilities/domain triple, so any change empties the cache
      // and rebinds it.
      if(device!=residentDevice||capabilities!=residentCapabilities||context!=compatibilityDomain){
         clear();device=residentDevice;capabilities=residentCapabilities;context=compatibilityDomain;
      }
      // A closed state, or an owned one that is mid-layout or in another context, is refused
      // outright and its program's entry dropped.
      if(state!=null&&(state.closed||state.owned&&(!state.ready
         ||!state.sameContext(residentDevice,residentCapabilities,compatibilityDomain)))){
         count(capacity,iris,identity,3);invalidate(program);return false;
      }
      // Without a program or an owned matching variant there is nothing to key a Pass on, so the
      // validator runs every time and its answer is not stored.
      if(program==null||state==null||!state.owns(capacity,iris,identity)){
         count(capacity,iris,identity,2);count(capacity,iris,identity,1);
         return validator.validate(program,capacity,iris,identity);
      }
      Pass pass=passes.get(program);
      if(pass!=null&&pass.state==state&&pass.generation==state.generation
         &&pass.capacity==capacity&&pass.iris==iris&&pass.identity==identity
         &&pass.actors==actors&&pass.cubes==cubes){
         count(capacity,iris,identity,0);return true;
      }
      // The generation is read before validating; if the state closed, lost readiness or context,
      // or moved its generation meanwhile, the result is discarded as a lifecycle refusal.
      invalidate(program);long key=state.generation;count(capacity,iris,identity,1);
      boolean supported=validator.validate(program,capacity,iris,identity);
      if(!state.ready||state.closed||key!=state.generation||!state.sameContext(
         residentDevice,residentCapabilities,compatibilityDomain)){
         count(capacity,iris,identity,3);return false;
      }
      if(supported){
         // When full, every entry is dropped rather than one being evicted.
         if(passes.size()>=maximum)passes.clear();
         passes.put(program,new Pass(state,key,capacity,iris,identity,actors,cubes));
      }
      return supported;
   }
   public void invalidate(Object program){passes.remove(program);}
   public void clear(){passes.clear();device=null;capabilities=null;context=0;}
   /** Counters: hit, full validation, uncached fallback, lifecycle refusal per variant. */
   private void count(int capacity,boolean iris,boolean identity,int column){
      // Columns are 0 hit, 1 full validation, 2 uncached fallback, 3 lifecycle refusal. Example:
      // iris true, identity false, capacity 32 gives (6+0+1)*4+column, slots 28 to 31; other
      // capacities go uncounted.
      if(diagnosticCounts==null)return;int row=switch(capacity){case 16->0;case 32->1;case 64->2;
         default->-1;};if(row<0)return;
      int index=((iris?6:0)+(identity?3:0)+row)*4+column;
      // Saturates instead of wrapping.
      if(diagnosticCounts[index]<Long.MAX_VALUE)diagnosticCounts[index]++;
   }
   public boolean diagnosticsEnabled(){return diagnosticCounts!=null;}
   public Map<String,Object> diagnosticSnapshot(){
      if(diagnosticCounts==null)throw new IllegalStateException("Admission diagnostics disabled");
      ArrayList<Map<String,Object>>rows=new ArrayList<>(12);
      for(boolean iris:new boolean[]{false,true})for(boolean identity:new boolean[]{false,true})
         for(int row=0;row<3;row++){int base=(((iris?6:0)+(identity?3:0)+row)*4);
            rows.add(Map.of("contract",iris?"iris":"off","proof",identity,
               "capacity",16<<row,"cacheHit",diagnosticCounts[base],
               "fullValidator",diagnosticCounts[base+1],
               "uncachedFallback",diagnosticCounts[base+2],
               "lifecycleRefusal",diagnosticCounts[base+3]));}
      return Map.of("rows",List.copyOf(rows),"scope",
         "Process-cumulative variant totals; not program/generation identities or per-generation proof.");
   }
}
