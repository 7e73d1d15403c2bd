package net.mcreator.bleachcraft.client.vfx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoClientCasts;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoMoves;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuReduxMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuReduxRouting;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.MurcielagoMovePayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client visuals for the Murcielago lance: the spear held in the hand during lance clips,
 * thrown lances in flight, and fixed regen-stab lances.
 */
public final class MurcielagoLanceClient {
	/** Lance-local layout. X/Y are the cross-section, Z is the spear axis. */
	static final float GRIP_Y = 1F / 16F; // grip offset along the bone's Y
	static final Vector3f AXIS = new Vector3f(0, 0, -1);
	static final double TIP = 0.16, // tapered point length as a fraction of total length
			// Fade-out ramp (seconds) after a thrown lance's flight time.
			FLY_ON_FROM = 0.05, FLY_ON_TO = 0.25,
			FRONT_MARGIN = 0.12, // extra reach added to the forming front
			STAB_UNTIL = 1.75; // default clip time at which a fixed regen-stab lance is gone
	static final double STAB_UNFORM = 0.4; // default un-form duration before STAB_UNTIL
	/**
	 * RD_SHAPE and RD_FORM are slot indices in the material instance data written by
	 * writeInstance.
	 */
	static final int RD_SHAPE = 36, RD_FORM = 44, ORDER = 104;
	private static final Identifier MASK = Identifier.fromNamespaceAndPath("bleachcraft",
			"textures/block/white_sandstone.png");
	private static final int MAX = 64;

	record Thrown(int casterId, long tick, Vec3 from, Vec3 to, Vec3 dir, double speed, double distance,
			boolean giant, int rgb) {
		double flight() {
			// Flight time in seconds; the speed floor avoids dividing by zero.
			return distance / Math.max(0.001, speed);
		}
	}

	record Fixed(int casterId, long tick, Vec3 grip, Vec3 dir, double clipAt, double until, double unform,
			int rgb) {
	}

	/** A held (still in the hand) lance pose for the current frame. */
	public record Held(double form, double radiusScale, double lengthScale) {
	}

	private static final List<Thrown> THROWN = new ArrayList<>();
	private static final List<Fixed> FIXED = new ArrayList<>();
	/** Tick the caster's last throw began, so the stance can tell a thrown lance from a held one. */
	private static final Map<Integer, Long> LAST_THROW = new HashMap<>();
	private static boolean registered;

	private MurcielagoLanceClient() {
	}

	public static void register() {
		// register is idempotent, so accept may call it every time.
		if (registered) return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(MurcielagoLanceClient::submitWorld);
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
		NeoForge.EVENT_BUS.addListener(
				(ClientPlayerNetworkEvent.LoggingOut event) -> clear());
	}

	public static void accept(MurcielagoMovePayload p) {
		// Registering here means the listeners exist before the first lance is stored.
		register();
		Minecraft mc = Minecraft.getInstance();
		// Only kind 2 payloads are handled, and nothing happens without a level.
		if (mc.level == null || p.kind() != 2) return;
		switch (p.event()) {
			case 1 -> {
				if (!finite(p.pos()) || !finite(p.to())) return;
				// Without a usable direction, the lance aims from pos toward to.
				Vec3 dir = p.dir().lengthSqr() > 1.0e-8 ? p.dir().normalize()
						: p.to().subtract(p.pos()).normalize();
				// Data slots: [1] is speed (default 80), [2] is the giant flag, and [4] is the hit
				// distance (default is the straight from-to distance).
				boolean giant = p.data().length > 2 && p.data()[2] > 0.5f;
				double speed = p.data().length > 1 && p.data()[1] > 0 ? p.data()[1] : 80.0;
				double distance = p.data().length > 4 && p.data()[4] > 0
						? p.data()[4] : p.to().distanceTo(p.pos());
				THROWN.add(new Thrown(p.casterId(), p.tick(), p.pos(), p.to(), dir, speed,
						distance, giant, reiatsu(mc, p.casterId())));
				// Max keeps the newest throw tick even if an older payload arrives late. Giant
				// throws never mark the hand as emptied.
				if (!giant) LAST_THROW.merge(p.casterId(), p.tick(), Math::max);
				while (THROWN.size() > MAX) THROWN.removeFirst();
			}
			case 8 -> {
				if (!finite(p.to()) || p.dir().lengthSqr() < 1.0e-8) return;
				float[] d = p.data();
				double clipAt = d.length > 0 ? d[0] : .45;
				double until = d.length > 1 && d[1] > 0 ? d[1] : STAB_UNTIL;
				double unform = d.length > 2 && d[2] > 0 ? d[2] : STAB_UNFORM;
				FIXED.add(new Fixed(p.casterId(), p.tick(), p.to(), p.dir().normalize(),
						clipAt, until, unform, reiatsu(mc, p.casterId())));
				while (FIXED.size() > MAX) FIXED.removeFirst();
			}
			default -> {
			}
		}
	}

	private static void tick() {
		Minecraft mc = Minecraft.getInstance();
		// Leaving the world drops every stored lance.
		if (mc.level == null) {
			clear();
			return;
		}
		long now = mc.level.getGameTime();
		// A thrown lance is dropped a bounded time after its flight ends.
		THROWN.removeIf(t -> (now - t.tick()) / 20D > t.flight() + FLY_ON_TO + 1D);
		// Clip time here is the stab's clipAt plus elapsed seconds. The entry stays half a second
		// past until, then is dropped.
		FIXED.removeIf(f -> f.clipAt() + (now - f.tick()) / 20D > f.until() + .5);
		// A throw older than 1200 ticks (60 s) no longer affects stanceLance.
		LAST_THROW.values().removeIf(t -> now - t > 1200);
		MurcielagoClientCasts.prune(now);
	}

	private static void clear() {
		THROWN.clear();
		FIXED.clear();
		LAST_THROW.clear();
	}

	/** The lance pose for this frame, if a lance clip is moving it or its hold is active. */
	public static Held held(HumanoidWeaponAnimations.Input input, double animationGameTime, boolean stance) {
		if (input == null) return null;
		HumanoidWeaponAnimations.Action action = input.action();
		if (action != null) {
			if (!MurcielagoMoves.isMurcielagoClip(action.name())) return null;
			MurcielagoMoves.Clip clip = MurcielagoMoves.clip(action.name());
			if (clip == null || clip.lance() == null) return null;
			// Seconds into the clip, scaled by the action speed. The max() pins times before the
			// start to 0.
			double t = Math.max(0, animationGameTime - action.startTick()) * action.speed() / 20D;
			double form = MurcielagoMoves.lanceForm(clip, t);
			if (form < 0) {
				// Past the lance window, a clip that rests into the ready stance keeps the settled
				// lance while the lance family is active.
				MurcielagoMoves.Move move = MurcielagoMoves.Move.byClip(clip.name());
				boolean restsReady = move != null && MurcielagoMoves.Move.LANCE_READY.clip.equals(move.then);
				if (restsReady && t >= clip.lance().to()
						&& input.family() == HumanoidWeaponAnimations.Family.MURCIELAGO_LANCE) {
					form = 1;
				} else return null;
			}
			boolean giant = clip.lance().giant();
			return new Held(form, giant ? MurcielagoMoves.GIANT[0] : 1,
					giant ? MurcielagoMoves.GIANT[2] : 1);
		}
		// A stance pose with no action still shows the lance in the hand.
		return stance && input.family() == HumanoidWeaponAnimations.Family.MURCIELAGO_LANCE
				? new Held(1, 1, 1) : null;
	}

	/** True when the caster holds a lance that was formed after their last throw. */
	public static boolean stanceLance(int casterId, long gameTime) {
		if (!MurcielagoClientCasts.lanceHeld(casterId, gameTime)) return false;
		MurcielagoClientCasts.Lance lance = MurcielagoClientCasts.lance(casterId);
		Long thrown = LAST_THROW.get(casterId);
		// A lance formed on the same tick as the last throw still counts as held.
		return lance != null && (thrown == null || lance.formTick() >= thrown);
	}

	public static void submitHeld(PoseStack.Pose bone, SubmitNodeCollector tasks, Held held,
			int rgb, double distanceSq) {
		if (held == null || held.form() <= 0) return;
		// The spear axis follows the hand, so it rolls and sweeps with the swing.
		Matrix4f m = bone.pose();
		Vector3f grip = m.transformPosition(0, GRIP_Y, 0, new Vector3f());
		Vector3f dir = m.transformDirection(new Vector3f(AXIS));
		if (dir.lengthSquared() < 1.0e-10f) return; // degenerate bone transform
		dir.normalize();
		submit(tasks, grip, dir, held.radiusScale(), held.lengthScale(), held.form(), 1f, rgb, distanceSq);
	}

	private static void submitWorld(SubmitCustomGeometryEvent event) {
		if (THROWN.isEmpty() && FIXED.isEmpty()) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
		if (camera == null) return;
		Vec3 cam = camera.pos; // the pose origin is camera-relative
		double now = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		SubmitNodeCollector tasks = event.getSubmitNodeCollector();
		for (Thrown t : THROWN) {
			Flight f = flight(t, (now - t.tick()) / 20D);
			if (f == null) continue;
			double scaleR = t.giant() ? MurcielagoMoves.GIANT[0] : 1;
			double scaleL = t.giant() ? MurcielagoMoves.GIANT[2] : 1;
			// Step back from the blade middle to the grip.
			Vec3 grip = f.middle().subtract(t.dir().scale(MurcielagoMoves.midOffset(scaleL)));
			submit(tasks, rel(grip, cam),
					new Vector3f((float) t.dir().x, (float) t.dir().y, (float) t.dir().z), scaleR, scaleL,
					1, (float) f.alpha(), t.rgb(), f.middle().distanceToSqr(cam));
		}
		for (Fixed fx : FIXED) {
			double unform = fixedUnform(fx, (now - fx.tick()) / 20D);
			// Skipped while hidden (-1) or fully un-formed.
			if (unform < 0 || unform >= 1) continue;
			// Fixed lances un-form from full form (1) to nothing (0).
			submit(tasks, rel(fx.grip(), cam),
					new Vector3f((float) fx.dir().x, (float) fx.dir().y, (float) fx.dir().z), 1, 1,
					1 - unform, 1f, fx.rgb(), fx.grip().distanceToSqr(cam));
		}
	}

	/** Where a thrown lance's blade middle sits and how solid it is. */
	record Flight(Vec3 middle, double alpha) {
	}

	/**
	 * The middle moves along the firing ray at the throw speed. Giant lances vanish at the hit
	 * distance; other lances fade out past their flight time.
	 */
	static Flight flight(Thrown t, double seconds) {
		if (seconds < 0) return null;
		double travelled = t.speed() * seconds;
		if (t.giant()) {
			// Giant lances stop drawing at the hit distance, with no fade.
			if (travelled >= t.distance()) return null;
			return new Flight(t.from().add(t.dir().scale(travelled)), 1);
		}
		double flight = t.flight();
		double over = Math.max(0, seconds - flight);
		// Alpha stays 1 for 0.05 s past the flight, then falls to 0 at 0.25 s. At 0.15 s over,
		// ramp is 0.5 and alpha is 0.5.
		double alpha = 1 - ramp(over, FLY_ON_FROM, FLY_ON_TO);
		if (alpha <= 0) return null;
		// travelled is not capped, so a fading lance keeps moving past its target.
		return new Flight(t.from().add(t.dir().scale(travelled)), alpha);
	}

	/** Regen-stab fix: hidden until the stab's lance window ends, then it stands still and un-forms. */
	static double fixedUnform(Fixed f, double seconds) {
		double clip = f.clipAt() + seconds;
		MurcielagoMoves.Clip stab = MurcielagoMoves.clip(MurcielagoMoves.Move.REGEN_STAB.clip);
		double from = stab != null && stab.lance() != null ? stab.lance().to() : .6;
		// -1 means hidden. The window runs from the end of the stab clip's lance window (.6 if no
		// clip is found) to until.
		if (clip < from || clip >= f.until()) return -1;
		// With until 1.75 and unform 0.4, un-forming starts at clip 1.35. At 1.55 it returns 0.5.
		return MurcielagoMoves.clamp01((clip - (f.until() - f.unform())) / Math.max(.001, f.unform()));
	}

	static void submit(SubmitNodeCollector tasks, Vector3f grip, Vector3f dir, double radiusScale,
			double lengthScale, double form, float alpha, int rgb, double distanceSq) {
		if (form <= 0 || alpha <= .004f || !ReiatsuShaderClient.isActive()) return; // missing shader draws nothing
		// Base length is 2.99 and base radius 0.0276, before scaling.
		float length = (float) (2.99 * lengthScale);
		float radius = (float) (0.0276 * radiusScale);
		float mid = (float) MurcielagoMoves.midOffset(lengthScale);
		// Rotate local +Z onto the lance direction.
		PoseStack stack = new PoseStack();
		// The mesh is centred on the pose origin along Z, so the origin is moved to the blade
		// middle at mid along dir.
		stack.translate(grip.x + dir.x * mid, grip.y + dir.y * mid, grip.z + dir.z * mid);
		stack.mulPose(new Quaternionf().rotationTo(0, 0, 1, dir.x, dir.y, dir.z));
		PoseStack.Pose pose = stack.last();
		float reach = mid + length / 2;
		// The front grows linearly with form, up to the far-tip reach plus FRONT_MARGIN. It is 0
		// once the lance is fully formed.
		float front = form >= 1 ? 0 : (float) (form * (reach + FRONT_MARGIN));
		// A negative rgb picks the fallback color. Otherwise any alpha bits are stripped.
		int color = rgb < 0 ? 2282394 : rgb & 0xFFFFFF;
		ReiatsuMaterialState state = ReiatsuMaterialState.resolve(ReiatsuReduxRouting.LANZA,
				ReiatsuProfileSnapshot.parityColor(color), color);
		// A color texture override means the lance is being drawn into the GUI.
		ReiatsuRenderContext context = RenderSystem.outputColorTextureOverride != null
				? ReiatsuRenderContext.GUI : ReiatsuRenderContext.WORLD;
		// Vertex RGB stays white and only alpha is carried. Alpha 0.5 gives round(127.5) = 128.
		int argb = Math.round(Math.min(1f, alpha) * 255) << 24 | 0xFFFFFF;
		// The 16-sided spear mesh, shaded by the reiatsu material.
		SubmitNodeCollector.CustomGeometryRenderer mesh = (p, buffer) -> {
			emit(buffer, p.pose(), p.normal(), length, radius, argb);
		};
		ReiatsuReduxMaterial material = ReiatsuReduxMaterial.wrap(ReiatsuReduxMaterial.Variant.LANZA,
				pose, mesh, MASK, state, context, values -> writeInstance(values, length, mid, front));
		tasks.order(ORDER).submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY, new ReiatsuSubmitNode(
				pose, MASK, state, context, material, distanceSq, "murcielago_lanza"));
	}

	/** Writes the lance length, axial offset and reveal front into the instance data. */
	static void writeInstance(float[] values, float length, float mid, float front) {
		// Needs at least RD_FORM + 4 = 48 slots; a shorter array is left untouched.
		if (values.length < RD_FORM + 4) return;
		values[RD_SHAPE] = length;
		values[RD_FORM] = values[RD_FORM + 1] = 0;
		values[RD_FORM + 2] = -mid;
		values[RD_FORM + 3] = front;
	}

	/** Ring positions along the spear axis (0..1), denser toward both tapered tips. */
	static final double[] RINGS = rings(12);
	static final int SIDES = 16;

	static double[] rings(int perTip) {
		// perTip 12 gives 26 positions. s[12] = TIP and s[13] = 1 - TIP, so the whole body is a
		// single interval.
		double[] s = new double[perTip * 2 + 2];
		for (int k = 0; k <= perTip; k++) {
			// The 1.4 power packs rings near the point. For k = 6, u = 0.16 * 0.5^1.4 ≈ 0.061.
			double u = TIP * Math.pow((double) k / perTip, 1.4); // ease out of the point
			s[k] = u;
			s[s.length - 1 - k] = 1 - u;
		}
		return s;
	}

	/** Radius profile along the axis: 0 at each tip, 1 along the body. */
	static double profile(double s) {
		// Inside the tip, radius rises as d^0.75. At s = 0.04, d = 0.25 and the radius is about
		// 0.354.
		double d = Math.min(s, 1 - s) / TIP;
		return d >= 1 ? 1 : Math.pow(Math.max(d, 0), 0.75);
	}

	/** Emits one quad strip per ring interval. */
	static void emit(VertexConsumer buffer, Matrix4f m, Matrix3f n, float length, float radius,
			int argb) {
		Vector3f p = new Vector3f(), q = new Vector3f();
		// SIDES + 1 angles let the seam vertex sit at 2π, matching angle 0 in position but with u
		// = 1 instead of 0.
		float[] cos = new float[SIDES + 1], sin = new float[SIDES + 1];
		for (int j = 0; j <= SIDES; j++) {
			double a = j * (Math.PI * 2) / SIDES;
			cos[j] = (float) Math.cos(a);
			sin[j] = (float) Math.sin(a);
		}
		for (int i = 0; i + 1 < RINGS.length; i++) {
			double s0 = RINGS[i], s1 = RINGS[i + 1];
			// Zero-length intervals would only add degenerate quads.
			if (s1 - s0 < 1.0e-6) continue;
			for (int j = 0; j < SIDES; j++) {
				// Each quad runs s0 j, s0 j+1, s1 j+1, s1 j, keeping one winding all round.
				vertex(buffer, m, n, p, q, s0, j, length, radius, cos, sin, argb);
				vertex(buffer, m, n, p, q, s0, j + 1, length, radius, cos, sin, argb);
				vertex(buffer, m, n, p, q, s1, j + 1, length, radius, cos, sin, argb);
				vertex(buffer, m, n, p, q, s1, j, length, radius, cos, sin, argb);
			}
		}
	}

	private static void vertex(VertexConsumer buffer, Matrix4f m, Matrix3f n, Vector3f p,
			Vector3f q, double s, int j, float length, float radius, float[] cos, float[] sin, int argb) {
		float r = (float) (radius * profile(s));
		double ds = .001;
		// Central difference of the radius per unit axial length, clamped at both ends of the
		// axis.
		double dr = radius * (profile(Math.min(1, s + ds)) - profile(Math.max(0, s - ds)))
				/ (2 * ds * length);
		float nl = (float) Math.hypot(1, dr);
		// The profile slope tilts the radial normal along the axis.
		m.transformPosition(cos[j] * r, sin[j] * r, (float) ((s - .5) * length), p);
		// Normal is (cos, sin, -slope) divided by its length. A widening profile tilts it back
		// toward -Z.
		n.transform(cos[j] / nl, sin[j] / nl, (float) (-dr / nl), q);
		// Guards normalize against a zero vector.
		if (q.lengthSquared() > 1.0e-12f) q.normalize();
		buffer.addVertex(p.x, p.y, p.z).setColor(argb).setUv(j / (float) SIDES, (float) s)
				.setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0) // full bright
				.setNormal(q.x, q.y, q.z);
	}

	public static int reiatsu(Entity caster) {
		// A missing or non-living caster falls back to the default color.
		if (caster instanceof LivingEntity living) {
			// Any runtime failure in the appearance lookup falls back to the default color.
			try {
				return AppearanceVariables.get(living).getReiatsuVisualProfile().primaryColor().rgb()
						& 0xFFFFFF;
			} catch (RuntimeException ignored) {
				return 2282394;
			}
		}
		return 2282394;
	}

	private static int reiatsu(Minecraft mc, int casterId) {
		// An unloaded caster id gives null and so the default color.
		return reiatsu(mc.level == null ? null : mc.level.getEntity(casterId));
	}

	private static Vector3f rel(Vec3 p, Vec3 cam) {
		// Subtracting in double before the float cast keeps precision far from the world origin.
		return new Vector3f((float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z));
	}

	private static boolean finite(Vec3 v) {
		return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
	}

	private static double ramp(double a, double t0, double t1) {
		// The 1e-6 floor avoids dividing by zero when t0 equals t1.
		return MurcielagoMoves.clamp01((a - t0) / Math.max(1.0e-6, t1 - t0));
	}
}
