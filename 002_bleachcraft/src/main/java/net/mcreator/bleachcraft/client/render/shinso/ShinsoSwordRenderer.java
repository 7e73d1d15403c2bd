package net.mcreator.bleachcraft.client.render.shinso;

import com.geckolib.animatable.GeoItem;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.ability.shinso.ShinsoBlade;
import net.mcreator.bleachcraft.ability.shinso.ShinsoCastBlade;
import net.mcreator.bleachcraft.ability.shinso.ShinsoMoves;
import net.mcreator.bleachcraft.ability.shinso.ShinsoTracks;
import net.mcreator.bleachcraft.client.render.zanpakuto.ZanpakutoMaterialResolver;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraMaterials;
import net.mcreator.bleachcraft.item.BankaiShinsoItem;
import net.mcreator.bleachcraft.item.ShikaiShinsoItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * GeckoLib renderer for the Shinso items. The model's cubes are split into a fixed guard and handle
 * and a blade that is rebuilt along the drawn line of the clip being played.
 */
public final class ShinsoSwordRenderer<T extends Item & GeoItem> extends GeoItemRenderer<T> {
	static final Identifier MODEL = id("shinso");
	static final Identifier ANIMATION = id("zanpakuto_katana_master");
	static final Identifier TEXTURE = ZanpakutoMaterialResolver.DEFAULT_KATANA_TEXTURE;
	static final Identifier WHITE = id("textures/vfx/white.png");

	// Vertex colours per part: guard, handle, blade.
	static final int[] TINTS = { boosted(15910506), boosted(9416934), boosted(15001838) };

	// Colour and peak alpha of the glow wash.
	static final float WASH_R = 0.97f;
	static final float WASH_G = 0.99f;
	static final float WASH_B = 1.0f;
	static final float WASH = 0.78f;

	/**
	 * Carries the holder from captureDefaultRenderState to submitRenderTasks.
	 */
	static final DataTicket<Holder> HOLDER = DataTickets.create("bleachcraft_shinso_sword_holder", Holder.class);

	// Limits for trusting the third-person hand pose: distance from the holder and size of one model pixel.
	static final double NEAR_HOLDER = 8.0;
	static final double MAX_PIXEL = 0.25;

	/** A blade line in world space, as drawn on the given game tick. */
	public record Drawn(long gameTime, Vec3[] points) {}

	/** The latest drawn line per wielder. */
	private static final Map<Integer, Drawn> DRAWN = new ConcurrentHashMap<>();
	/**
	 * Number of points a published line is sampled at.
	 */
	private static final int DRAWN_POINTS = 16;

	/** Figures of the last draw that played a clip. */
	public static volatile int lastQuads;

	public static volatile int lastSlices;
	public static volatile double lastExtension;
	public static volatile float lastGlow;

	/** The line drawn for the entity on this or the previous tick; older lines are dropped. */
	public static @Nullable Drawn drawn(int entityId, long gameTime) {
		Drawn d = DRAWN.get(entityId);
		if (d == null)
			return null;
		// Lines from this tick or the one before are kept: drawn at tick 100, a query at 101 still
		// gets it and a query at 102 drops it.
		if (gameTime - d.gameTime() > 1)
			return DRAWN.remove(entityId, d) ? null : null;
		return d;
	}

	// The split mesh, cached for the model it was built from.
	private static ShinsoSwordQuads.Mesh MESH;
	private static BakedGeoModel MESH_OF;

	public ShinsoSwordRenderer() {
		super(new Model<>());
	}

	/** Registers the materials used by the glow wash. */
	public static void register(IEventBus modBus) {
		ShinsoSwordMaterials.register(modBus);
	}

	@Override
	public void captureDefaultRenderState(T animatable, RenderData renderData, GeoRenderState renderState, float partialTick) {
		super.captureDefaultRenderState(animatable, renderData, renderState, partialTick);
		ItemDisplayContext ctx = renderData.renderPerspective();
		boolean hand = ctx == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
				|| ctx == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
				|| ctx == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
				|| ctx == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
		// Only hand contexts with a living owner and a loaded level record a holder; every other
		// context renders the resting blade.
		if (!hand || !(renderData.itemOwner() instanceof LivingEntity holder) || renderData.level() == null)
			return;
		Vec3 at = holder.getPosition(partialTick);
		ShinsoClipClock.Playing playing = null;
		// Only a Shinso drawn in the main hand plays the clip.
		boolean leftMain = holder.getMainArm() == HumanoidArm.LEFT;
		// The clip only plays when the hand being drawn is the holder's main arm and the main-hand
		// item is a Shinso.
		if (ctx.leftHand() == leftMain && isShinsoItem(holder.getMainHandItem()))
			playing = playing(holder, partialTick);
		renderState.addGeckolibData(HOLDER, new Holder(holder.getId(), ctx.firstPerson(), at.x, at.y, at.z, playing));
	}

	// The entity holding the item, where it stood, and the clip it plays, if any.
	record Holder(int id, boolean firstPerson, double x, double y, double z, ShinsoClipClock.@Nullable Playing playing) {
	}

	// The blade in item space: its turn, its drawn line, the size of one model pixel on that line,
	// its glow, and whether it was posed from the world-space hand.
	record Blade(Matrix4f turn, ShinsoBlade.@Nullable Line line, double unit, float glow, boolean world) {

		/**
		 * The resting blade: identity turn, no line, no glow, not posed from the world.
		 */
		static final Blade REST = new Blade(new Matrix4f(), null, 0.05859375, 0, false);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void submitRenderTasks(RenderPassInfo<GeoRenderState> renderPassInfo, OrderedSubmitNodeCollector submitNodeCollector,
			@Nullable RenderType renderType) {
		BakedGeoModel model = renderPassInfo.model();
		// A missingno model, or one that can't be split, is drawn whole by GeckoLib.
		ShinsoSwordQuads.Mesh split = model.isMissingno() ? null : mesh(model);
		if (split == null) {
			// the model couldn't be split - draw it whole
			super.submitRenderTasks(renderPassInfo, submitNodeCollector, renderType);
			return;
		} else if (renderType == null)
			return;
		Holder hand = (Holder) renderPassInfo.getGeckolibData(HOLDER);
		Blade blade = safely(() -> blade(renderPassInfo, hand));
		List<Quad> quads = new ArrayList<>(64);
		// One model pixel is 1/16 of a block.
		double px = 0.0625;
		Matrix4f turn = blade.turn();
		// With no drawn line, the rest line is used with zero extension.
		ShinsoBlade.Line line = blade.line() != null ? blade.line() : ShinsoBlade
			.line(ShinsoTracks.shape(), ShinsoSwordQuads.localFrame(0.05859375), 0, null);
		int slices = ShinsoSwordQuads.build(split, line, blade.line() != null ? blade.unit() : 0.05859375, (p, uv, n, part, tip) -> quads
			.add(new Quad(p, uv, n, part, tip)));
		// Figures are recorded only for draws that play a clip.
		if (hand != null && hand.playing() != null) {
			lastSlices = slices;
			lastQuads = quads.size();
			lastExtension = blade.line() == null ? 0 : blade.line().extension();
			lastGlow = blade.glow();
			// A line is published only when the blade was posed from the world-space hand, reaches
			// past 0.05, and this is not the shadow pass.
			if (blade.world() && blade.line() != null && blade.line().extension() > 0.05 && !SenbonzakuraMaterials.renderingShadowPass()) {
				publish(renderPassInfo, hand, blade);
			}
		}

		int light = renderPassInfo.packedLight(), overlay = renderPassInfo.packedOverlay();
		// A colour of -1 means per-part tints, so opaque white (also -1) can't be forced through
		// onlyColor.
		submitNodeCollector.submitCustomGeometry(renderPassInfo.poseStack(), RenderTypes.entityCutout(TEXTURE), (pose, consumer) -> emit(quads, turn, px, pose, consumer, light, overlay, -1, false));
		// White wash over the blade faces only, fully lit, its alpha following the glow.
		if (blade.glow() > 0.001f) {
			// Glow 1 gives round(255 * 0.78) = 199; glow 0.5 gives 99.
			int a = Mth.clamp(Math.round(255 * blade.glow() * ShinsoSwordRenderer.WASH), 0, 255);
			// The channels come to 247, 252 and 255.
			int wash = a << 24 | Math.round(255 * ShinsoSwordRenderer.WASH_R) << 16
					| Math.round(255 * ShinsoSwordRenderer.WASH_G) << 8
					| Math.round(255 * ShinsoSwordRenderer.WASH_B);
			// 15728880 is the packed value for full block and sky light, so the wash ignores the
			// world's lighting.
			submitNodeCollector.submitCustomGeometry(renderPassInfo.poseStack(), ShinsoSwordMaterials.wash(ShinsoSwordRenderer.WHITE), (pose, consumer) -> emit(quads, turn, px, pose, consumer, 15728880, overlay, wash, true));
		}
	}

	/** Stores this tick's drawn blade line in world space for the holder. */
	private static void publish(RenderPassInfo<GeoRenderState> pass, Holder hand, Blade blade) {
		Vec3 camera = pass.cameraState() != null ? pass.cameraState().pos : null;
		Minecraft mc = Minecraft.getInstance();
		if (camera == null || mc.level == null)
			return;
		// Points are divided by unit to give model pixels, then scaled by 1/16 and turned like the
		// drawn blade, so the stored line matches what is on screen.
		Matrix4f m = new Matrix4f(pass.poseStack().last().pose())
				.scale(0.0625f).mul(blade.turn());
		double[][] pts = blade.line().points(DRAWN_POINTS);
		Vec3[] out = new Vec3[pts.length];
		org.joml.Vector3f v = new org.joml.Vector3f();
		for (int i = 0; i < pts.length; i++) {
			m.transformPosition((float) (pts[i][0] / blade.unit()), (float) (pts[i][1] / blade.unit()),
					(float) (pts[i][2] / blade.unit()), v);
			// The pose is relative to the camera, so adding the camera position gives world
			// coordinates.
			out[i] = new Vec3(v.x + camera.x, v.y + camera.y, v.z + camera.z);
		}
		DRAWN.put(hand.id(), new Drawn(mc.level.getGameTime(), out));
	}

	// Any failure reading the blade falls back to the resting blade.
	private static Blade safely(Supplier<Blade> read) {
		try {
			Blade b = read.get();
			return b == null ? Blade.REST : b;
		} catch (RuntimeException failure) {
			return Blade.REST;
		}
	}

	// One face of the rebuilt model; blade marks faces that belong to the blade.
	record Quad(double[][] p, float[][] uv, double[] n, int part, boolean blade) {
	}

	// Writes the quads turned into item space. With bladeOnly, only blade faces are written, all in onlyColor.
	private static void emit(List<Quad> quads, Matrix4f turn, double px, PoseStack.Pose pose, VertexConsumer consumer,
			int light, int overlay, int onlyColor, boolean bladeOnly) {
		Matrix4f m = new Matrix4f(pose.pose()).scale((float) px).mul(turn);
		// Normals are turned by the same rotation as the positions.
		Matrix3f nm = new Matrix3f(pose.normal()).mul(new Matrix3f(turn));
		Vector3f v = new Vector3f(), n = new Vector3f();
		for (Quad q : quads) {
			if (bladeOnly && !q.blade())
				continue;
			// The part is held to 0..2 so any index picks a tint.
			int color = onlyColor != -1 ? onlyColor : TINTS[Math.max(0, Math.min(TINTS.length - 1, q.part()))];
			nm.transform((float) q.n()[0], (float) q.n()[1], (float) q.n()[2], n);
			// A zero normal is left as is, so normalizing never yields NaN.
			if (n.lengthSquared() > 1e-12f)
				n.normalize();
			for (int i = 0; i < 4; i++) {
				double[] c = q.p()[i];
				m.transformPosition((float) c[0], (float) c[1], (float) c[2], v);
				consumer.addVertex(v.x, v.y, v.z, color, q.uv()[i][0], q.uv()[i][1], overlay, light, n.x, n.y, n.z);
			}
		}
	}

	// A forced debug clip wins over the clip the entity really plays.
	static ShinsoClipClock.@Nullable Playing playing(LivingEntity owner, float partialTick) {
		ShinsoClipClock.Playing forced = forced(owner, partialTick);
		return forced != null ? forced : ShinsoClipClock.now(owner, partialTick);
	}

	// The blade pose for the clip the holder plays, relative to the hand it is drawn from.
	private static Blade blade(RenderPassInfo<GeoRenderState> pass, @Nullable Holder holder) {
		if (holder == null || holder.playing() == null)
			return Blade.REST;
		ShinsoClipClock.Playing playing = holder.playing();
		ShinsoTracks.Track track = playing.track();
		if (track == null)
			return Blade.REST;
		ShinsoCastBlade.Clock clock = playing.clock();
		ShinsoTracks.Sample sample = track.sample(clock.c());
		// Without a cast origin, the holder's position captured with the render state is used.
		Vec3 origin = playing.castOrigin() != null ? playing.castOrigin() : new Vec3(holder.x(), holder.y(), holder.z());
		float yaw = playing.castYaw();
		ShinsoBlade.Frame hand = handFrame(pass, holder, origin, yaw);
		boolean world = hand != null;
		// A third-person pose that can't be trusted rests the blade; only first person falls back
		// to the track's recorded hand.
		if (hand == null) {
			// first person falls back to the recorded hand of the track
			if (!holder.firstPerson())
				return Blade.REST;
			hand = sample.frame();
		}
		// The sampled values are kept while the hand is replaced with the one actually used.
		ShinsoTracks.Sample onHand = new ShinsoTracks.Sample(hand, sample.ext(), sample.arcItem(), sample.turnItem(), sample.root(),
				sample.head());
		ShinsoCastBlade.Now now = ShinsoCastBlade.atSample(playing.clip(), onHand, clock, playing.live());
		if (now == null)
			return Blade.REST;
		// The blade frame is re-expressed relative to the hand by applying the inverse of the hand
		// axes to its axes and to its offset from the hand origin.
		double[][] inv = inverse(hand.x(), hand.y(), hand.z());
		if (inv == null)
			return Blade.REST;
		double[] o = mul(inv, ShinsoBlade.sub(now.frame().origin(), hand.origin()));
		double[] ax = mul(inv, now.frame().x()), ay = mul(inv, now.frame().y()), az = mul(inv, now.frame().z());
		// JOML takes this constructor column by column, so the columns are the blade axes and
		// origin in hand space, and the matrix maps blade space into hand space.
		Matrix4f turn = new Matrix4f(
				(float) ax[0], (float) ax[1], (float) ax[2], 0,
				(float) ay[0], (float) ay[1], (float) ay[2], 0,
				(float) az[0], (float) az[1], (float) az[2], 0,
				(float) o[0], (float) o[1], (float) o[2], 1);
		double unit = now.frame().unit();
		// The negated comparison also rejects a NaN unit.
		if (!(unit > 1e-9))
			return Blade.REST;
		ShinsoBlade.Arc arc = now.arc() == null ? null
				: new ShinsoBlade.Arc(now.frame().itemDirOf(now.arc().n()), now.arc().k());
		// Extension is held to 0..120 and glow to 0..1.
		double ext = Math.min(120, Math.max(0, now.ext()));
		ShinsoBlade.Line line = ShinsoBlade.line(ShinsoTracks.shape(), ShinsoSwordQuads.localFrame(unit), ext, arc);
		return new Blade(turn, line, unit, (float) Math.max(0, Math.min(1, now.glow())), world);
	}

	// The third-person hand as a frame in the cast's space, or null when the pose can't be trusted.
	private static ShinsoBlade.@Nullable Frame handFrame(RenderPassInfo<GeoRenderState> pass, Holder holder, Vec3 origin,
			float yaw) {
		if (holder.firstPerson())
			return null;
		Vec3 camera = pass.cameraState() != null ? pass.cameraState().pos : null;
		if (camera == null)
			return null;
		Matrix4f m = pass.poseStack().last().pose();
		double k = 0.0625;
		// The pose translation is relative to the camera, so adding the camera position gives the
		// world position of the hand.
		double[] o = { m.m30() + camera.x, m.m31() + camera.y, m.m32() + camera.z };
		// Axes are scaled by 1/16, so each one spans one model pixel in world units.
		double[] x = { m.m00() * k, m.m01() * k, m.m02() * k };
		double[] y = { m.m10() * k, m.m11() * k, m.m12() * k };
		double[] z = { m.m20() * k, m.m21() * k, m.m22() * k };
		double pixel = ShinsoBlade.len(y);
		double dx = o[0] - holder.x(), dy = o[1] - holder.y(), dz = o[2] - holder.z();
		// Rejects the pose when one model pixel is not finite, near zero or over MAX_PIXEL, or
		// when the hand lies more than NEAR_HOLDER blocks from the holder; squared values are
		// compared, so 8 blocks becomes 64.
		if (!Double.isFinite(pixel) || pixel < 1e-6 || pixel > MAX_PIXEL || dx * dx + dy * dy + dz * dz > NEAR_HOLDER * NEAR_HOLDER)
			return null;
		double[] oc = ShinsoCastBlade.toFrame(new Vec3(o[0], o[1], o[2]), origin, yaw);
		return new ShinsoBlade.Frame(oc, dirToFrame(x, yaw), dirToFrame(y, yaw), dirToFrame(z, yaw));
	}

	// A world direction in the cast's frame for the given yaw in degrees.
	static double[] dirToFrame(double[] d, float yaw) {
		double y = Math.toRadians(yaw);
		double fx = -Math.sin(y), fz = Math.cos(y);
		double rx = -Math.cos(y), rz = -Math.sin(y);
		// For yaw 0, fx=0, fz=1, rx=-1 and rz=0, so (x, y, z) maps to (-x, y, -z); Y is never
		// changed.
		return new double[] { d[0] * rx + d[2] * rz, d[1], -(d[0] * fx + d[2] * fz) };
	}

	// Rows of the inverse of the matrix with columns a, b, c; null when it is singular.
	static double @Nullable [][] inverse(double[] a, double[] b, double[] c) {
		double[] bc = ShinsoBlade.cross(b, c), ca = ShinsoBlade.cross(c, a), ab = ShinsoBlade.cross(a, b);
		double det = ShinsoBlade.dot(a, bc);
		if (Math.abs(det) < 1e-18)
			return null;
		// Rows are the cross products divided by the determinant, so row i dotted with column j
		// gives 1 when i equals j and 0 otherwise.
		return new double[][] { ShinsoBlade.mul(bc, 1 / det), ShinsoBlade.mul(ca, 1 / det), ShinsoBlade.mul(ab, 1 / det) };
	}

	private static double[] mul(double[][] rows, double[] v) {
		return new double[] { ShinsoBlade.dot(rows[0], v), ShinsoBlade.dot(rows[1], v), ShinsoBlade.dot(rows[2], v) };
	}

	// Bone names, indexed by part: guard, handle, blade.
	private static final String[] PARTS = { "shinso_guard", "shinso_handle", "shinso_blade" };

	// Debug override that forces a clip on one entity.
	private static volatile String qaClip;
	private static volatile double qaShown;

	// Splits the model into the fixed guard and handle, the blade body (its longest cube along Y)
	// and the remaining blade cubes as the point. Null when a bone or the blade is missing.
	static ShinsoSwordQuads.@Nullable Mesh mesh(BakedGeoModel model) {
		// The cache is keyed by the identity of the model, so a different baked model is split
		// again.
		if (model == MESH_OF && MESH != null) {
			return MESH;
		} else {
			List<ShinsoSwordQuads.Face> fixed = new ArrayList<>(), bladeBody = new ArrayList<>(), edge = new ArrayList<>();
			double[] body = null;
			List<List<ShinsoSwordQuads.Face>> body_bars = new ArrayList<>();
			for (int part = 0; part < PARTS.length; part++) {
				// A missing bone makes the whole split fail, and the caller then draws the model
				// whole.
				GeoBone tree = (GeoBone) model.getBone(PARTS[part]).orElse(null);
				if (tree == null)
					return null;
				List<List<ShinsoSwordQuads.Face>> cubes = new ArrayList<>();
				collect(tree, part, cubes);
				if (part == 2) {
					body_bars.addAll(cubes);
				} else
					cubes.forEach(fixed::addAll);
			}
			int body_pivot = -1;
			double column = -1;
			for (int i = 0; i < body_bars.size(); i++) {
				double[] r = yRange(body_bars.get(i));
				// Strict comparison keeps the first of equally long cubes. A cube with no faces
				// has a range of +inf to -inf, which is never chosen.
				if (r[1] - r[0] > column) {
					column = r[1] - r[0];
					body_pivot = i;
					body = r;
				}
			}
			// No blade cubes at all means no body and no mesh.
			if (body_pivot < 0)
				return null;
			for (int i = 0; i < body_bars.size(); i++) {
				for (ShinsoSwordQuads.Face f : body_bars.get(i)) {
					// body faces facing along Y are its ends
					if (i == body_pivot)
						bladeBody.add(new ShinsoSwordQuads.Face(f.p(), f.uv(), f.n(), Math.abs(f.n()[1]) > .5, f.part()));
					else
						edge.add(f);
				}
			}
			MESH = new ShinsoSwordQuads.Mesh(List.copyOf(fixed), List.copyOf(bladeBody), List.copyOf(edge), body[0], body[1]);
			MESH_OF = model;
			return MESH;
		}
	}

	// One list of faces per cube of the bone and its children, in model pixels with the cube's rotation applied.
	private static void collect(GeoBone bone, int part, List<List<ShinsoSwordQuads.Face>> out) {
		if (bone instanceof CuboidGeoBone cuboid) {
			for (var cube : cuboid.cubes) {
				var stack = new PoseStack();
				// Translating to the pivot, rotating, then translating back turns the cube about
				// its pivot; changing the order moves it about the origin instead.
				cube.translateToPivotPoint(stack);
				cube.rotate(stack);
				cube.translateAwayFromPivotPoint(stack);
				Matrix4f m = stack.last().pose();
				var nm = stack.last().normal();

				List<ShinsoSwordQuads.Face> faces = new ArrayList<>(6);
				for (var quad : cube.quads()) {
					// Only four-cornered faces are kept, as emit writes exactly four vertices per
					// face.
					if (quad == null || quad.vertices().length != 4)
						continue;
					double[][] p = new double[4][];
					float[][] uv = new float[4][];

					for (int i = 0; i < 4; i++) {
						var v = quad.vertices()[i];
						var w = m.transformPosition(v.posX(), v.posY(), v.posZ(), new org.joml.Vector3f());
						// Multiplying by 16 converts block units to model pixels; emit scales back
						// by px.
						p[i] = new double[] { w.x * 16, w.y * 16, w.z * 16 };
						uv[i] = new float[] { v.texU(), v.texV() };
					}
					var n = nm.transform(quad.normalX(), quad.normalY(), quad.normalZ(), new org.joml.Vector3f());
					if (n.lengthSquared() > 1e-12f)
						n.normalize();
					faces.add(new ShinsoSwordQuads.Face(p, uv, new double[] { n.x, n.y, n.z }, false, part));
				}
				out.add(faces);
			}
		}
		for (GeoBone child : bone.children())
			collect(child, part, out);
	}

	// Lowest and highest Y over all corners of the faces.
	private static double[] yRange(List<ShinsoSwordQuads.Face> faces) {
		double ylo = Double.POSITIVE_INFINITY, yhi = Double.NEGATIVE_INFINITY;
		for (ShinsoSwordQuads.Face f : faces)
			for (double[] p : f.p()) {
				ylo = Math.min(ylo, p[1]);
				yhi = Math.max(yhi, p[1]);
			}
		return new double[] { ylo, yhi };
	}

	// How far the blade of the entity's main-hand Shinso currently reaches; zero when there is none.
	public static double reach(Entity entity) {
		if (!(entity instanceof LivingEntity living)) {
			return 0;
		} else {
			Item held = living.getMainHandItem().getItem();
			if (held instanceof ShikaiShinsoItem || held instanceof BankaiShinsoItem) {
				try {
					float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
					ShinsoClipClock.Playing playing = playing(living, partial);
					ShinsoCastBlade.Now now = playing == null ? null : playing.blade();
					// Reach is capped at 120 like the drawn extension; any failure reading it
					// counts as no reach.
					return now == null ? 0 : Math.min(120, now.ext());
				} catch (RuntimeException failure) {
					return 0;
				}
			} else {
				return 0;
			}
		}
	}

	/**
	 * Frustum test with the entity's box padded by its blade's reach; false when the blade reaches
	 * less than half a block.
	 */
	public static boolean visibleByReach(Entity entity, Frustum frustum) {
		double reach = reach(entity);
		// Under half a block the test answers false, whatever the entity's own visibility.
		if (reach < .5)
			return false;
		// The box grows by the reach plus two blocks on every side.
		AABB box = entity.getBoundingBox().inflate(reach + 2);
		return frustum.isVisible(box);
	}

	private static volatile int qaEntity = -1;

	public static void qaForce(int entityId, @Nullable String clip, double shown) {
		qaEntity = entityId;
		qaShown = shown;
		qaClip = clip;
	}

	private static ShinsoClipClock.@Nullable Playing forced(LivingEntity owner, float partialTick) {
		String clip = qaClip;
		if (clip == null || owner.getId() != qaEntity)
			return null;
		ShinsoMoves.Clip facts = ShinsoMoves.clip(clip);
		if (facts == null || ShinsoTracks.track(clip) == null)
			return null;
		// Body yaw is interpolated between the last and current tick.
		float yaw = Mth.rotLerp(partialTick, owner.yBodyRotO, owner.yBodyRot);
		Vec3 feet = owner.getPosition(partialTick);
		// move the cast origin back by the track's root offset at the shown time
		double[] root = ShinsoTracks.track(clip).sample(qaShown).root();
		if (root != null)
			feet = feet.subtract(ShinsoCastBlade.toWorld(new double[] { root[0], root[1], root[2] }, Vec3.ZERO, yaw));
		return new ShinsoClipClock.Playing(facts, qaShown, ShinsoCastBlade.Live.NONE, feet, yaw);
	}

	// Lifts a colour off black: each channel is mapped onto 6%..100%, fully opaque.
	static int boosted(int c) {
		// Each channel maps 0 to round(255 * 0.06) = 15 and 255 to 255, with values between scaled
		// linearly.
		int r = Math.round(255 * (0.06f + ((c >> 16) & 0xff) / 255f * 0.94f));
		int g = Math.round(255 * (0.06f + ((c >> 8) & 0xff) / 255f * 0.94f));
		int b = Math.round(255 * (0.06f + (c & 0xff) / 255f * 0.94f));
		return 0xff000000 | r << 16 | g << 8 | b;
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}

	// The same model, texture and animation for every Shinso item.
	static final class Model<T extends Item & GeoItem> extends GeoModel<T> {
		@Override
		public Identifier getModelResource(GeoRenderState renderState) {
			return ShinsoSwordRenderer.MODEL;
		}

		public Identifier getTextureResource(GeoRenderState renderState) {
			return ShinsoSwordRenderer.TEXTURE;
		}

		@Override
		public Identifier getAnimationResource(T animatable) {
			return ShinsoSwordRenderer.ANIMATION;
		}
	}

	public static boolean isShinsoItem(ItemStack stack) {
		return stack != null && (stack.getItem() instanceof ShikaiShinsoItem || stack.getItem() instanceof BankaiShinsoItem);
	}
}
