/*
 * Turns an ordered list of material/submission entries into draws, each holding one prepared
 * resource and the captured actors that use it. Consecutive entries whose material is the same
 * reference and consolidates share the current draw without preparing again. Otherwise the
 * material is prepared and, when reordering is allowed, merged into an earlier draw whose prepared
 * value is equal. A non-consolidating material always opens a fresh draw.
 */
package net.mcreator.bleachcraft.client.render.rigid;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Interleaved render submissions grouped only by separately typed, equivalent resources. */
public final class RigidGroupPlanner {
   private RigidGroupPlanner(){}
   public record Entry<M,S>(M material,S submit){}
   public record Draw<P,A>(P prepared,List<A>actors){public Draw{actors=List.copyOf(actors);}}
   public interface Operations<M,S,P,A>{
      boolean consolidates(M material);
      P prepare(M material);
      A capture(S submit);
   }
   public static <M,S,P,A>List<Draw<P,A>>capture(List<Entry<M,S>>entries,boolean canReorder,
      Operations<M,S,P,A>operations){
      Objects.requireNonNull(entries);Objects.requireNonNull(operations);
      List<MutableDraw<P,A>>draws=new ArrayList<>();
      M lastMaterial=null;
      int lastDraw=-1;
      for(Entry<M,S>entry:entries){
         M material=entry.material();
         // Example: with canReorder true and consolidating materials A, B, A that prepare to
         // distinct values, the result is two draws, A holding the first and third actors; without
         // reordering it is three.
         if(lastDraw<0||lastMaterial!=material||!operations.consolidates(material)){
            P prepared=operations.prepare(material);
            int existing=-1;
            if(canReorder&&operations.consolidates(material))for(int i=0;i<draws.size();i++){
               if(Objects.equals(draws.get(i).prepared,prepared)){existing=i;break;}
            }
            if(existing<0){existing=draws.size();draws.add(new MutableDraw<>(prepared));}
            lastDraw=existing;lastMaterial=material;
         }
         draws.get(lastDraw).actors.add(operations.capture(entry.submit()));
      }
      return draws.stream().map(draw->new Draw<>(draw.prepared,draw.actors)).toList();
   }
   private static final class MutableDraw<P,A>{
      final P prepared;final List<A>actors=new ArrayList<>();
      MutableDraw(P prepared){this.prepared=prepared;}
   }
}
