package net.mcreator.bleachcraft.client.render.rigid;

/** Installs the grouped rendering bridge only when the opt-in system property is set. */
public final class RigidGroupedClient {
   private RigidGroupedClient(){}
   public static void register(){
      // Boolean.getBoolean is true only when the property equals "true", ignoring case.
      if(Boolean.getBoolean("bleachcraft.rigidGrouped.enabled"))
         RigidGroupCore.installBackend(RigidGroupedGpuBridge.instance());
   }
}
