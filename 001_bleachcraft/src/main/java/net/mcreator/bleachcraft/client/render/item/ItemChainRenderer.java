package net.mcreator.bleachcraft.client.render.item;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.mcreator.bleachcraft.zanpakuto.ZangetsuSwordModels;
import net.mcreator.bleachcraft.zanpakuto.ZanpakutoVisualState;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Renders a profile-driven item's hanging bones — straps and chains — along their simulated
 * chains while the item is held in a hand.
 *
 * <p>Bones the {@link ItemChainProfile} does not name, and items without a known holder, are
 * reported as "not consumed" so GeckoLib draws them as authored.
 */
public final class ItemChainRenderer {

   private ItemChainRenderer() {
   }

   /** The current draw's physics source — {@code holder == -1} means a static pose. */
   public static final DataTicket<View> VIEW = DataTickets.create("bleachcraft_item_chains", View.class);

   /**
    * @param holder      the holder's entity id ({@code -1} = no holder: static pose)
    * @param leftHand    whether the item is rendered in a left-hand context
    * @param firstPerson whether the item is rendered in a first-person context
    * @param time        the game clock in seconds ({@code gameTime + partialTick}, divided by 20)
    * @param floor       the holder's height when on the ground, otherwise NaN
    */
   public record View(ItemChainProfile profile, String profileName, int holder, boolean leftHand,
                      boolean firstPerson, double time, double floor, double holderX, double holderY, double holderZ) {

      /**
       * A profile alone is not enough: without a holder id there is no per-holder simulation to
       * read, so the static pose is used.
       */
      boolean held() {
         return profile != null && holder >= 0;
      }
   }

   /** No profile and no holder: the item renders statically. */
   public static final View NONE = new View(null, "", -1, false, false, 0, Double.NaN, 0, 0, 0);

   public static String profileFor(ZanpakutoVisualState state) {
      if (ZangetsuSwordModels.isFalseZangetsu(state)) {
         return ItemChainProfile.FALSE_ZANGETSU_STRAP;
      }
      if (ZangetsuSwordModels.isTensaZangetsu(state)) {
         return ItemChainProfile.TENSA_ZANGETSU_CHAIN;
      }
      return null;
   }

   /** Captures the profile and, for hand contexts with an entity owner, the holder's state for this frame. */
   public static View capture(GeoItemRenderer.RenderData data, ZanpakutoVisualState state, float partialTick) {
      String profileName = profileFor(state);
      var profile = profileName == null ? null : ItemChainProfile.bundled(profileName);
      if (profile == null) {
         return NONE;
      }
      var view = data.renderPerspective();
      boolean hand = view == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
         || view == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
         || view == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
         || view == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
      // Only hand contexts with a living entity and a level get a holder; GUI, ground and frame
      // renders fall through to the static view below.
      if (hand && data.itemOwner() instanceof Entity holder && data.level() != null) {
         Vec3 position = holder.getPosition(partialTick);
         return new View(profile, profileName, holder.getId(), view.leftHand(), view.firstPerson(),
            (data.level().getGameTime() + partialTick) / 20.0,
            holder.onGround() ? position.y : Double.NaN, position.x, position.y, position.z);
      }
      return new View(profile, profileName, -1, false, false, 0, Double.NaN, 0, 0, 0);
   }

   /**
    * Claims a bone listed in the profile and draws it along its chain for this frame.
    *
    * @return {@code true} if the bone was claimed (GeckoLib must then skip its own quads)
    */
   public static <R extends GeoRenderState> boolean draw(GeoBone bone, RenderPassInfo<R> info, PoseStack pose,
                                                         VertexConsumer buffer, int colour) {
      View view = info.getOrDefaultGeckolibData(VIEW, NONE);
      // A null view or a static pose leaves every bone to GeckoLib, including bones the profile
      // names.
      if (view == null || !view.held()) {
         return false;
      }
      ItemChainProfile.BoneRole role = view.profile().roleOf(bone.name());
      if (role == null) {
         return false;
      }
      // Left and right hand and first and third person each get their own key, so the same holder
      // can keep up to four separate simulations per profile.
      var key = new HeldItemChains.Key(view.holder(), view.leftHand(), view.firstPerson(), view.profileName());

      Matrix4d localToMesh = frame(pose.last().pose());
      boolean owner = localToMesh != null && inWorld(localToMesh, view);
      ItemChainPhysics chain;
      // Only a plausible in-world placement outside the shadow pass advances the simulation;
      // otherwise the last simulated state, if any, is reused.
      if (owner && !SenbonzakuraMaterials.renderingShadowPass()) {
         ItemChainPhysics[] strands = HeldItemChains.of(key, view.profile());
         chain = strands[role.chain()];
         // Advancing here means each chain is stepped when the bone drawn for it is reached; the
         // shadow pass is skipped so one frame does not step twice.
         chain.advance(localToMesh, view.time(), view.floor());
      } else {
         ItemChainPhysics[] existing = HeldItemChains.existing(key);
         // The index guard covers a stored array built for a different chain count under the same
         // key.
         chain = existing != null && role.chain() < existing.length ? existing[role.chain()] : null;
      }
      // Until a chain has been advanced once there is no pose to draw, so GeckoLib's authored bone
      // is shown instead.
      if (chain == null || !chain.started()) {
         return false;
      }
      if (role.skin()) {
         drawBent(bone, chain, info, pose, buffer, colour);
      } else {
         // A link bone is drawn through the link's transform, converted into GeckoLib's baked model space.
         Matrix4f cframe = new Matrix4f(MODEL_TO_BAKED.mul(chain.linkLocal(role.link(), new Matrix4d()), new Matrix4d()).mul(BAKED_TO_MODEL));
         pose.pushPose();
         try {
            pose.mulPose(cframe);
            bone.render(info, pose, buffer, info.packedLight(), info.packedOverlay(), colour);
         } finally {
            pose.popPose();
         }
      }
      return true;
   }

   /**
    * GeckoLib bakes positions in blocks with X mirrored; these two scale between that and
    * 16-units-per-block model space, and each is the inverse of the other.
    */
   private static final Matrix4d MODEL_TO_BAKED = new Matrix4d().scaling(-1 / 16.0, 1 / 16.0, 1 / 16.0);
   private static final Matrix4d BAKED_TO_MODEL = new Matrix4d().scaling(-16, 16, 16);

   /** Camera-relative pose → world-space frame of the model, or {@code null} without a game renderer. */
   private static Matrix4d frame(Matrix4f localPose) {
      Minecraft minecraft = Minecraft.getInstance();
      if (minecraft == null || minecraft.gameRenderer == null) {
         return null;
      }
      Vec3 camera = minecraft.gameRenderer.mainCamera().position();
      // Adding the camera position turns the camera-relative pose into world space, so the origin
      // can be compared with the holder position.
      return new Matrix4d().translation(camera.x, camera.y, camera.z)
         .mul(new Matrix4d(localPose)).mul(MODEL_TO_BAKED);
   }

   /**
    * Whether the model-to-world transform is a plausible held placement: its scale is finite,
    * non-zero and below {@link #MAX_PIXEL} per model unit, and its origin lies within
    * {@link #NEAR_HOLDER} blocks of the holder.
    */
   static final double MAX_PIXEL = 0.25, NEAR_HOLDER = 8;

   static boolean inWorld(Matrix4d modelToWorld, View view) {
      Vector3d origin = modelToWorld.getTranslation(new Vector3d());
      // The length of the first column is the world size of one model unit; a normal held item
      // gives 1/16, well below MAX_PIXEL.
      double pixel = modelToWorld.getColumn(0, new Vector3d()).length();
      return Double.isFinite(pixel) && pixel > 1e-6 && pixel < MAX_PIXEL
         && origin.distance(view.holderX(), view.holderY(), view.holderZ()) < NEAR_HOLDER;
   }

   /** Upper bound on the slices a single quad is split into when bent. */
   static final int MAX_SLICES = 96;

   /**
    * Re-draws a cuboid bone's quads bent along the chain, slicing each quad along its longer
    * direction on the skin axis so the bend can curve it.
    */
   private static void drawBent(GeoBone bone, ItemChainPhysics chain, RenderPassInfo<?> info, PoseStack pose,
                                VertexConsumer buffer, int colour) {
      if (!(bone instanceof CuboidGeoBone cuboid)) {
         return;
      }
      var bend = chain.bender();
      var skin = chain.chain().skin();
      Vector3d axis = new Vector3d(skin.axis());
      Vector3d anchor = new Vector3d(chain.restNode(0));
      Matrix4f transform = pose.last().pose();
      Matrix3f normal = pose.last().normal();
      int light = info.packedLight();
      int overlay = info.packedOverlay();
      for (GeoCube cube : cuboid.cubes) {
         // Apply the cube's own pivot rotation to its vertices and normals.
         PoseStack local = new PoseStack();
         cube.translateToPivotPoint(local);
         cube.rotate(local);
         cube.translateAwayFromPivotPoint(local);
         Matrix4f cubePose = local.last().pose();
         Matrix3f cubeNormal = local.last().normal();
         for (GeoQuad quad : cube.quads()) {
            if (quad == null || quad.vertices().length != 4) {
               continue;
            }
            var corner = new Corner[4];
            for (int i = 0; i < 4; i++) {
               GeoVertex vertex = quad.vertices()[i];
               Vector3f onBaked = cubePose.transformPosition(vertex.posX(), vertex.posY(), vertex.posZ(), new Vector3f());
               // Undoes the baked mirroring and scale, giving the same model coordinates the rest
               // nodes are authored in.
               Vector3d rigLocal = new Vector3d(-onBaked.x * 16, onBaked.y * 16, onBaked.z * 16);
               // Along is the distance from node 0 measured on the skin axis; it decides how far
               // each corner sits down the chain.
               corner[i] = new Corner(rigLocal, vertex.texU(), vertex.texV(), new Vector3d(rigLocal).sub(anchor).dot(axis));
            }
            Vector3f quadNormal = cubeNormal.transform(new Vector3f(quad.normalX(), quad.normalY(), quad.normalZ()));
            Vector3d rigNormal = new Vector3d(-quadNormal.x, quadNormal.y, quadNormal.z);
            // Subdivide along whichever pair of edges spans more of the skin axis.
            double byU = Math.abs(corner[1].along - corner[0].along) + Math.abs(corner[2].along - corner[3].along);
            double byV = Math.abs(corner[3].along - corner[0].along) + Math.abs(corner[2].along - corner[1].along);
            int slices = Math.max(1, Math.min(MAX_SLICES,
               (int)Math.ceil(Math.max(byU, byV) / 2.0 / 16.0 * skin.slicesAlong())));
            for (int i = 0; i < slices; i++) {
               double s0 = i / (double)slices, s1 = (i + 1) / (double)slices;
               // Both branches keep the corner winding of the source quad, so face culling and the
               // emitted normal still agree.
               Corner[] ring = byU >= byV
                  ? new Corner[]{ lerp(corner[0], corner[1], s0), lerp(corner[0], corner[1], s1),
                     lerp(corner[3], corner[2], s1), lerp(corner[3], corner[2], s0) }
                  : new Corner[]{ lerp(corner[0], corner[3], s0), lerp(corner[1], corner[2], s0),
                     lerp(corner[1], corner[2], s1), lerp(corner[0], corner[3], s1) };
               for (Corner c : ring) {
                  emit(c, bend, rigNormal, transform, normal, buffer, colour, light, overlay);
               }
            }
         }
      }
   }

   private static void emit(Corner c, ItemChainPhysics.Bender bend, Vector3d rigNormal, Matrix4f transform,
                            Matrix3f normal, VertexConsumer buffer, int colour, int light, int overlay) {
      // The normal is rotated by the same bend as the position.
      Quaterniond rotation = new Quaterniond();
      Vector3d position = bend.apply(c.model(), rotation, new Vector3d());
      // The bent position is mirrored and scaled back to baked units before the current pose is
      // applied.
      Vector3f world = transform.transformPosition((float)(-position.x / 16), (float)(position.y / 16),
         (float)(position.z / 16), new Vector3f());
      Vector3d bentNormal = rotation.transform(new Vector3d(rigNormal));
      Vector3f worldNormal = normal.transform(new Vector3f((float)-bentNormal.x, (float)bentNormal.y, (float)bentNormal.z));
      // A degenerate normal is left unnormalized rather than divided by a near-zero length.
      if (worldNormal.lengthSquared() > 1e-12f) {
         worldNormal.normalize();
      }
      buffer.addVertex(world.x, world.y, world.z, colour, c.u(), c.v(), overlay, light,
         worldNormal.x, worldNormal.y, worldNormal.z);
   }

   private static Corner lerp(Corner a, Corner b, double t) {
      return new Corner(new Vector3d(a.model()).lerp(b.model(), t),
         (float)(a.u() + (b.u() - a.u()) * t), (float)(a.v() + (b.v() - a.v()) * t),
         a.along() + (b.along() - a.along()) * t);
   }

   private record Corner(Vector3d model, float u, float v, double along) {
   }
}
