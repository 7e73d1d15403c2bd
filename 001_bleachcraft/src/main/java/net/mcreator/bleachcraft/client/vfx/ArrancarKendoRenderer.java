package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoObjectRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoPart;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Kendo weapon model, drawn translucent and full bright. Before rendering, the bones are posed by hand:
 * <ol>
 *   <li>the bones matched by the part's blade anchor are carried onto the held blade line through two
 *   marker bones;</li>
 *   <li>childless bones too close to the camera are hidden;</li>
 *   <li>trail segments are rolled to face the viewer;</li>
 *   <li>the {@code pt_*} bones are turned to face the camera.</li>
 * </ol>
 */
public final class ArrancarKendoRenderer extends GeoObjectRenderer<ArrancarKendoObject, ArrancarKendoRenderer.Frame, GeoRenderState> {

  /** Childless bones whose position is this close to the camera are hidden. */
  static final double NEAR_CAMERA = 1.0;
  /** Full bright glow strength. */
  static final float GLOW = 1.0f;
  /** Bounds of the scale applied by {@link #carryOntoBlade} to fit the model's blade onto the drawn one. */
  static final float BLADE_SCALE_MIN = 0.6f;
  /**
   * Upper bound of that clamp; a drawn blade more than 1.6 times the authored length is drawn at
   * 1.6 times, and the marker errors in lastCarry grow accordingly.
   */
  static final float BLADE_SCALE_MAX = 1.6f;

  /** Summary of the last blade carry: marker errors, scale, drawn length and turn, for debugging. */
  public static volatile String lastCarry = "";

  /** Trail bones: a trail name, a two-digit segment index and the segment part. */
  static final Pattern TRAIL = Pattern.compile("([a-z]+)(\\d\\d)_(head|body|thin)");

  private final ArrancarKendoPart part;
  private final Identifier texture;

  public ArrancarKendoRenderer(ArrancarKendoPart part) {
    super(new Model(part));
    this.part = part;
    this.texture = Identifier.fromNamespaceAndPath("bleachcraft", part.texture());
  }

  private static final DataTicket<Frame> FRAME = DataTicket.create("bleachcraft_arrancar_kendo_frame", Frame.class);

  /**
   * @param scale scale applied to the model around its origin; 1 means the authored size
   * @param blade the blade line to carry the weapon onto, or {@code null} for no carry
   */
  public record Frame(Vec3 origin, Quaternionf turn, Vector3f scale, boolean faceCamera, float clip, float alpha, BladeFit blade) {
    /**
     * The model's orientation for this camera: the stored turn, or, when facing the camera, a turn about
     * the vertical towards it.
     */
    Quaternionf turnFor(Vec3 camera) {
      if (!faceCamera) return turn;
      double dx = camera.x - origin.x, dz = camera.z - origin.z;
      if (dx * dx + dz * dz < 1e-6) return turn; // straight overhead: no horizontal heading to face
      return KendoSlashRenderer.orientation(new Vec3(dx, 0, dz).normalize(), 0);
    }
  }

  @Override
  public void addRenderData(ArrancarKendoObject object, Frame frame, GeoRenderState state, float partialTick) {
    state.addGeckolibData(FRAME, frame);
    state.addGeckolibData(DataTickets.TICK, frame.clip() * 20d); // animation time in ticks
    state.addGeckolibData(DataTickets.PACKED_LIGHT, 0xF000F0);   // full bright, regardless of world light
  }

  @Override
  public int getRenderColor(ArrancarKendoObject object, Frame frame, float partialTick) {
    // Alpha is clamped to 0..1 before scaling, so 0.5 gives 128 and anything above 1 gives 255;
    // the colour channels stay white so the texture is untinted.
    int a = Math.round(Math.clamp(frame.alpha(), 0, 1) * 255);
    return a << 24 | 0xFFFFFF;
  }

  public RenderType getRenderType(GeoRenderState state, Identifier texture) {
    return RenderTypes.entityTranslucent(texture);
  }

  public void adjustRenderPose(RenderPassInfo<GeoRenderState> pass) {
    Frame frame = pass.getGeckolibData(FRAME);
    Vec3 camera = pass.cameraState().pos;
    // The pose stack is camera relative, so the origin is offset by the camera position here,
    // while the bone matrices below work in absolute world space.
    pass.poseStack().translate(frame.origin().x - camera.x, frame.origin().y - camera.y, frame.origin().z - camera.z);
    pass.poseStack().mulPose(frame.turnFor(camera));
    pass.poseStack().scale(frame.scale().x, frame.scale().y, frame.scale().z);
  }

  /**
   * Carries the blade, hides collapsed bones and childless bones near the camera, rolls trail segments
   * towards the viewer and turns the particle bones to face the camera.
   */
  public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> pass, BoneSnapshots snapshots) {
    Frame frame = pass.getGeckolibData(FRAME);
    Vec3 camera = pass.cameraState().pos;
    // Same origin, turn and scale as adjustRenderPose but without the camera offset, so bone
    // positions from boneFrame can be compared directly with the camera and the blade line.
    Matrix4f model = new Matrix4f().translation((float) frame.origin().x, (float) frame.origin().y, (float) frame.origin().z)
      .rotate(frame.turnFor(camera)).scale(frame.scale());
    // The carry runs before the hiding and billboard passes so they see the bones where the carry
    // has moved them.
    if (frame.blade() != null && part.bladeAnchor() != null) carryOntoBlade(pass, snapshots, model, part.bladeAnchor(), frame.blade());
    // visible trail bones grouped by trail name, then by segment index
    Map<GeoBone, Matrix4f> frames = new IdentityHashMap<>();
    Map<String, Map<String, List<GeoBone>>> trails = new TreeMap<>();
    for (GeoBone bone : pass.model().boneLookup().get().values()) {
      BoneSnapshot snapshot = snapshots.get(bone);
      if (snapshot == null) continue;
      boolean particle = bone.name().startsWith("pt_");
      // Particle bones are tested at their animated position; other bones use the rest pivot,
      // which ignores animation.
      Vec3 at = particle ? origin(boneFrame(bone, snapshots, model, frames)) : restPivot(bone, model);
      // A bone whose scale product is near zero is treated as collapsed and skipped together with
      // its children.
      boolean hidden = Math.abs(snapshot.getScaleX() * snapshot.getScaleY() * snapshot.getScaleZ()) < 1e-9f
        || (bone.children().length == 0 && at.distanceTo(camera) < NEAR_CAMERA);
      snapshot.skipRender(hidden).skipChildrenRender(hidden);
      if (hidden) continue;
      Matcher m = TRAIL.matcher(bone.name());
      if (m.matches()) trails.computeIfAbsent(m.group(1), k -> new TreeMap<>())
        .computeIfAbsent(m.group(2), k -> new ArrayList<>()).add(bone);
    }
    // each trail segment is rolled about its X axis towards the viewer, keeping the width axis consistent
    // with the segment before it
    for (Map<String, List<GeoBone>> segments : trails.values()) {
      Vector3f previous = null; // the width axis the previous segment ended on
      // Segment indices are two digits in a TreeMap, so "02" sorts before "10" and segments are
      // visited in strip order.
      for (List<GeoBone> bones : segments.values()) {
        GeoBone first = bones.getFirst();
        Matrix4f f = boneFrame(first, snapshots, model, frames);
        Matrix3f linear = f.get3x3(new Matrix3f());
        Vec3 p = origin(f);
        Vector3f view = new Vector3f((float) (camera.x - p.x), (float) (camera.y - p.y), (float) (camera.z - p.z));
        float roll = trailRoll(linear, view, previous);
        // The width axis this segment ends on, in world space, so the next segment can keep the
        // same side facing out.
        previous = new Vector3f(0, (float) Math.cos(roll), (float) Math.sin(roll)).mul(linear);
        for (GeoBone bone : bones) {
          BoneSnapshot snapshot = snapshots.get(bone);
          if (snapshot != null) snapshot.setRotX(snapshot.getRotX() + roll);
        }
      }
    }
    // particle bones last: their rotation is overwritten to face the camera
    for (GeoBone bone : pass.model().boneLookup().get().values()) {
      if (!bone.name().startsWith("pt_")) continue;
      BoneSnapshot snapshot = snapshots.get(bone);
      if (snapshot == null) continue;
      Matrix4f f = boneFrame(bone, snapshots, model, frames);
      Vec3 p = origin(f);
      // The billboard is measured against the parent's frame after stepping back off the parent's
      // pivot, which is the frame the bone's own rotation is applied in.
      Matrix4f parent = bone.parent() == null ? model
        : new Matrix4f(boneFrame(bone.parent(), snapshots, model, frames)).mul(awayFromPivot(bone.parent()));
      Vector3f e = billboard(parent, p, camera);
      // The snapshot rotation is added to the base rotation, so the base is subtracted to leave
      // the total equal to the billboard angles.
      snapshot.setRotX(e.x - bone.baseRotX());
      snapshot.setRotY(e.y - bone.baseRotY());
      snapshot.setRotZ(e.z - bone.baseRotZ());
    }
  }

  @Override
  public void submitRenderTasks(RenderPassInfo<GeoRenderState> pass, OrderedSubmitNodeCollector collector, RenderType type) {
    Frame frame = pass.getGeckolibData(FRAME);
    // Nothing is submitted at zero alpha.
    if (frame.alpha() > 0) KendoGlow.submit(pass, texture, GLOW, () -> super.submitRenderTasks(pass, collector, type));
  }

  /**
   * Moves the anchored bones so the span between the two marker bones lies on the drawn blade, as one
   * rotation, uniform scale and translation in model space. The remaining marker error is written to
   * {@link #lastCarry}.
   */
  static void carryOntoBlade(RenderPassInfo<GeoRenderState> pass, BoneSnapshots snapshots, Matrix4f model,
                             ArrancarKendoPart.BladeAnchor anchor, BladeFit fit) {
    Map<String, GeoBone> bones = pass.model().boneLookup().get();
    GeoBone a = bones.get(anchor.markerA()), b = bones.get(anchor.markerB());
    // Equal shares would make the span zero and divide by it below.
    if (a == null || b == null || anchor.shareB() == anchor.shareA()) return;
    Map<GeoBone, Matrix4f> memo = new IdentityHashMap<>();
    Vec3 pa = origin(boneFrame(a, snapshots, model, memo));
    Vec3 ab = origin(boneFrame(b, snapshots, model, memo)).subtract(pa);
    float span = anchor.shareB() - anchor.shareA();
    // The guard is extrapolated back from marker A along the marker line: with shareA 0.25 and
    // shareB 0.75, span is 0.5 and the guard sits half the A-to-B distance before A.
    Vec3 guard = pa.subtract(ab.scale(anchor.shareA() / span));
    // The full authored blade vector, guard to tip; with the same shares it is twice the A-to-B
    // offset.
    Vec3 authored = ab.scale(1f / span);
    Vec3[] blade = fit.drawnNow(); // nothing measured: the model stays in its animated pose
    if (blade == null) return;
    Vec3 drawn = blade[1].subtract(blade[0]);
    double authoredLength = authored.length(), drawnLength = drawn.length();
    if (authoredLength < 1e-4 || drawnLength < 1e-4) return;
    float size = (float) Math.clamp(drawnLength / authoredLength, BLADE_SCALE_MIN, BLADE_SCALE_MAX);
    Quaternionf turn = new Quaternionf().rotationTo(
      new Vector3f((float) (authored.x / authoredLength), (float) (authored.y / authoredLength), (float) (authored.z / authoredLength)),
      new Vector3f((float) (drawn.x / drawnLength), (float) (drawn.y / drawnLength), (float) (drawn.z / drawnLength)));
    Matrix4f world = new Matrix4f().translation((float) blade[0].x, (float) blade[0].y, (float) blade[0].z)
      .rotate(turn).scale(size).translate((float) -guard.x, (float) -guard.y, (float) -guard.z);
    // The world-space carry expressed in model space, so it can be applied to the bone snapshots,
    // which live in model space.
    Matrix4f carry = new Matrix4f(model).invert().mul(world).mul(model);
    Quaternionf q = carry.getUnnormalizedRotation(new Quaternionf()).normalize();
    // The cube root of the 3x3 determinant recovers the uniform scale; a factor of 1.2 on each
    // axis gives a determinant of 1.728 and back 1.2.
    float s = (float) Math.cbrt(Math.abs(carry.determinant3x3()));
    Vector3f c = carry.getTranslation(new Vector3f());
    for (GeoBone bone : bones.values()) {
      if (!anchor.bones().matcher(bone.name()).matches()) continue;
      BoneSnapshot snapshot = snapshots.get(bone);
      if (snapshot == null) continue;
      PoseStack pivotStack = new PoseStack();
      bone.translateToPivotPoint(pivotStack);
      Vector3f p = pivotStack.last().pose().getTranslation(new Vector3f());
      // Snapshot translation is in sixteenths of a block with X mirrored; it is converted here and
      // converted back the same way when written.
      Vector3f t = new Vector3f(-snapshot.getTranslateX() / 16f, snapshot.getTranslateY() / 16f, snapshot.getTranslateZ() / 16f);
      Quaternionf own = new Quaternionf().rotateZ(bone.baseRotZ() + snapshot.getRotZ())
        .rotateY(bone.baseRotY() + snapshot.getRotY()).rotateX(bone.baseRotX() + snapshot.getRotX());
      Vector3f e = new Quaternionf(q).mul(own).getEulerAnglesZYX(new Vector3f());
      snapshot.setRotX(e.x - bone.baseRotX());
      snapshot.setRotY(e.y - bone.baseRotY());
      snapshot.setRotZ(e.z - bone.baseRotZ());
      snapshot.setScale(snapshot.getScaleX() * s, snapshot.getScaleY() * s, snapshot.getScaleZ() * s);
      // The pivot plus the bone's offset is carried through scale, rotation and translation, then
      // the pivot is taken off again, since the pivot itself is fixed.
      Vector3f moved = new Vector3f(t).add(p).mul(s).rotate(q).add(c).sub(p);
      snapshot.setTranslation(-moved.x * 16f, moved.y * 16f, moved.z * 16f);
    }
    // A fresh memo, because the cached frames no longer match the changed snapshots.
    Map<GeoBone, Matrix4f> after = new IdentityHashMap<>();
    // The expected blade at the clamped size, so the errors measure the markers against where they
    // should sit on a line that may be shorter or longer than the drawn one.
    Vec3 along = drawn.scale(authoredLength * size / drawnLength);
    double errA = origin(boneFrame(a, snapshots, model, after)).distanceTo(blade[0].add(along.scale(anchor.shareA())));
    double errB = origin(boneFrame(b, snapshots, model, after)).distanceTo(blade[0].add(along.scale(anchor.shareB())));
    lastCarry = String.format(java.util.Locale.ROOT, "carry %s err %.3f/%.3f size %.2f drawn %.2f turn %.1f %s",
      anchor.markerA(), errA, errB, size, drawnLength, Math.toDegrees(turn.angle()), fit.debug);
  }

  /** A bone's pivot frame in world space, built from its parents and the current snapshots. */
  static Matrix4f boneFrame(GeoBone bone, BoneSnapshots snapshots, Matrix4f model, Map<GeoBone, Matrix4f> memo) {
    Matrix4f known = memo.get(bone);
    if (known != null) return known;
    Matrix4f m;
    if (bone.parent() == null) {
      m = new Matrix4f(model);
    } else {
      GeoBone parent = bone.parent();
      m = new Matrix4f(boneFrame(parent, snapshots, model, memo)).mul(awayFromPivot(parent));
    }
    BoneSnapshot s = snapshots.get(bone);
    PoseStack stack = new PoseStack();
    if (s != null) stack.translate(-s.getTranslateX() / 16f, s.getTranslateY() / 16f, s.getTranslateZ() / 16f);
    bone.translateToPivotPoint(stack);
    // snapshot rotation on top of the base rotation
    float rx = bone.baseRotX() + (s == null ? 0 : s.getRotX());
    float ry = bone.baseRotY() + (s == null ? 0 : s.getRotY());
    float rz = bone.baseRotZ() + (s == null ? 0 : s.getRotZ());
    // Applied Z, then Y, then X, matching the ZYX order used to build and read back bone rotations
    // elsewhere in this class.
    if (rz != 0) stack.mulPose(Axis.ZP.rotation(rz));
    if (ry != 0) stack.mulPose(Axis.YP.rotation(ry));
    if (rx != 0) stack.mulPose(Axis.XP.rotation(rx));
    if (s != null) stack.scale(s.getScaleX(), s.getScaleY(), s.getScaleZ());
    m.mul(stack.last().pose());
    memo.put(bone, m);
    return m;
  }

  /** The translation back from a bone's pivot, to be chained after its frame when computing its children. */
  static Matrix4f awayFromPivot(GeoBone bone) {
    PoseStack stack = new PoseStack();
    bone.translateAwayFromPivotPoint(stack);
    return new Matrix4f(stack.last().pose());
  }

  /** The rest pivot of a bone in world space. */
  static Vec3 restPivot(GeoBone bone, Matrix4f model) {
    PoseStack stack = new PoseStack();
    bone.translateToPivotPoint(stack);
    Vector3f p = stack.last().pose().getTranslation(new Vector3f());
    model.transformPosition(p);
    return new Vec3(p.x, p.y, p.z);
  }

  static Vec3 origin(Matrix4f m) {
    Vector3f p = m.getTranslation(new Vector3f());
    return new Vec3(p.x, p.y, p.z);
  }

  /**
   * The roll about a trail segment's local X axis that turns it towards the viewer, kept within a
   * quarter turn.
   *
   * @param previous the world width axis the previous segment ended on, or {@code null}; when given, the
   *                 roll is flipped by half a turn if its width axis would point the other way, so the strip
   *                 does not twist
   */
  static float trailRoll(Matrix3f linear, Vector3f view, Vector3f previous) {
    Matrix3f inverse = new Matrix3f(linear);
    if (Math.abs(inverse.determinant()) < 1e-12f) return 0;
    Vector3f v = new Vector3f(view).mul(inverse.invert());
    // view along the roll axis: no roll faces it better than another
    if (v.y * v.y + v.z * v.z < 1e-10f) return 0;
    float roll = (float) Math.atan2(-v.y, v.z);
    // Folds the roll into -90 to 90 degrees; a strip facing away looks the same as one facing
    // towards the viewer, so the smaller turn is enough.
    if (roll > Math.PI / 2) roll -= (float) Math.PI; else if (roll < -Math.PI / 2) roll += (float) Math.PI;
    if (previous != null) {
      Vector3f width = new Vector3f(0, (float) Math.cos(roll), (float) Math.sin(roll)).mul(linear);
      // Flipping by half a turn can take the roll outside that range; keeping the strip untwisted
      // takes priority.
      if (width.dot(previous) < 0) roll += roll > 0 ? -(float) Math.PI : (float) Math.PI;
    }
    return roll;
  }

  /**
   * The rotation, relative to the parent frame, that turns a plane at {@code pivot} to face the camera,
   * as ZYX Euler angles.
   */
  static Vector3f billboard(Matrix4f parent, Vec3 pivot, Vec3 camera) {
    Vector3f toCamera = new Vector3f((float) (camera.x - pivot.x), (float) (camera.y - pivot.y), (float) (camera.z - pivot.z));
    if (toCamera.lengthSquared() < 1e-10f) return new Vector3f();
    Vector3f z = new Vector3f(toCamera).negate().normalize();
    // Switches to Z as the up reference when the view is nearly vertical, where the cross product
    // with Y would degenerate.
    Vector3f up = Math.abs(z.y) > 0.999f ? new Vector3f(0, 0, 1) : new Vector3f(0, 1, 0);
    Vector3f x = new Vector3f(up).cross(z).normalize();
    Vector3f y = new Vector3f(z).cross(x).normalize();
    Quaternionf face = new Quaternionf().setFromNormalized(new org.joml.Matrix3f(x, y, z));
    Quaternionf parentTurn = parent.getUnnormalizedRotation(new Quaternionf()).normalize();
    return new Quaternionf(parentTurn).conjugate().mul(face).getEulerAnglesZYX(new Vector3f());
  }

  private static final class Model extends GeoModel<ArrancarKendoObject> {
    private final ArrancarKendoPart part;
    private final Identifier geometry, texture;

    Model(ArrancarKendoPart part) {
      this.part = part;
      this.geometry = Identifier.fromNamespaceAndPath("bleachcraft", part.animation);
      this.texture = Identifier.fromNamespaceAndPath("bleachcraft", part.texture());
    }

    @Override
    public Identifier getModelResource(GeoRenderState state) {
      return geometry;
    }

    public Identifier getTextureResource(GeoRenderState state) {
      return texture;
    }

    @Override
    public Identifier getAnimationResource(ArrancarKendoObject object) {
      return geometry;
    }
  }
}
