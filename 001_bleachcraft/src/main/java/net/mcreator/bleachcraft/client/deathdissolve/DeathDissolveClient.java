/*
 * Drives a client-side dissolve effect for a dying or forming living entity. `handle` or `form`
 * calls `start`, which stores one `Dissolve` per entity id in `ACTIVE`, with its origin, cut
 * normal and swing in the body's unrotated local frame. Renderers call `look` each frame for
 * elapsed seconds and `submit` to queue shader nodes, one per half when the body is split. The
 * client tick spawns drifting motes along the moving front and drops finished entries. `PENDING`
 * holds style-6 payloads whose entity has not yet joined the level, and logout clears both maps.
 */
package net.mcreator.bleachcraft.client.deathdissolve;

import com.geckolib.constant.dataticket.DataTicket;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.client.render.reiatsu.DeathdealingMaterial;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuConsumerRole;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuMaterialState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuProfileSnapshot;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderContext;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuRenderPhases;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderDescriptor;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuSubmitNode;
import net.mcreator.bleachcraft.client.vfx.PixelDebris;
import net.mcreator.bleachcraft.network.DeathDissolvePayload;
import net.mcreator.bleachcraft.story.maiden.MaidenEntity;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class DeathDissolveClient {
	public static final DataTicket<Look> TICKET = DataTicket.create("bleachcraft_death_dissolve", Look.class);

	/**
	 * Seconds the front takes to pass the farthest box corner; it sets the front speed and, plus
	 * half a second, the expiry.
	 */
	static final double DURATION = 0.85;

	/**
	 * Extra seconds added to every payload delay before the front starts moving.
	 */
	static final double START = 0.05;

	/**
	 * Width added to the farthest corner distance so the front fully clears the body; it is also
	 * sent to the shader in slot 8.
	 */
	static final float NOISE = 0.375f;

	static final float GRAIN = 0.1f;

	static final float EDGE = 0.05f;

	/**
	 * Blue is used for HumanNpcEntity and MaidenEntity bodies; every other body gets red.
	 */
	static final int HOLLOW_RED = 0xFF2A1A, SHINIGAMI_BLUE = 0x5AB4FF;

	private static final Identifier MOTE = Identifier.fromNamespaceAndPath("bleachcraft", "textures/vfx/death_dissolve_mote.png");

	private static final ReiatsuShaderDescriptor DESCRIPTOR = new ReiatsuShaderDescriptor(ReiatsuShaderDescriptor.ColorSource.FIXED, ReiatsuShaderDescriptor.SurfaceMode.ADDITIVE_OVERLAY,
			true, false, true, 1.0f, 0.0f, 2.5f, 0.0f, ReiatsuShaderDescriptor.OutlineMode.INTERNAL, GRAIN, ReiatsuShaderDescriptor.DepthPolicy.TEST_ONLY, 0xFF5A1A,
			ReiatsuConsumerRole.GENERIC);

	private static final RandomSource RANDOM = RandomSource.create();

	/**
	 * One dissolve per entity id, and a second start for the same id replaces the first.
	 */
	private static final Map<Integer, Dissolve> ACTIVE = new ConcurrentHashMap<>();

	private static final Map<Integer, DeathDissolvePayload> PENDING = new ConcurrentHashMap<>();

	/**
	 * Guards `register` so a repeated call adds no duplicate listeners.
	 */
	private static boolean registered;

	private DeathDissolveClient() {
	}

	record Dissolve(int entityId, int style, Vector3f origin, Vector3f normal, Vector3f swing, boolean split, double deathTime, double start, float yaw, float seed, float speed, int tint,
			float halfWidth, float height) {
	}

	public record Look(Dissolve dissolve, double seconds, Vec3 feet) {
	}

	public static void register(IEventBus modBus) {
		if (registered)
			return;
		registered = true;
		NpcArrivalClient.register();
		NeoForge.EVENT_BUS.addListener(DeathDissolveClient::tick);
		// A queued payload is used only when its entity joins as a LivingEntity, and it is removed
		// from the map either way.
		NeoForge.EVENT_BUS.addListener(EntityJoinLevelEvent.class, event -> {
			if (!event.getLevel().isClientSide() || PENDING.isEmpty())
				return;
			DeathDissolvePayload pending = PENDING.remove(event.getEntity().getId());
			if (pending != null && event.getEntity() instanceof LivingEntity body)
				start(pending, body);
		});
		NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, event -> {
			PENDING.clear();
			ACTIVE.clear();
			BladeTracker.clear();
		});
	}

	/**
	 * Converts game time to seconds at 20 ticks per second; for example, tick 200 with partial 0.5
	 * gives 10.025. It returns 0 with no level.
	 */
	private static double now(float partial) {
		Minecraft mc = Minecraft.getInstance();
		return mc.level == null ? 0 : (mc.level.getGameTime() + partial) / 20.0;
	}

	/**
	 * An unknown entity is queued only for style 6, and only if the payload's start tick is less
	 * than 40 ticks old; other styles are dropped.
	 */
	public static void handle(DeathDissolvePayload p) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null)
			return;
		if (mc.level.getEntity(p.entityId()) instanceof LivingEntity body)
			start(p, body);
		else if (p.style() == 6 && mc.level.getGameTime() - p.startTick() < 40)
			PENDING.put(p.entityId(), p);
	}

	/**
	 * Starts a style-6 dissolve at once from a payload built from the body's current position, a
	 * fresh random seed and the current game time.
	 */
	public static void form(LivingEntity body) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null)
			return;
		start(new DeathDissolvePayload(body.getId(), 6, (float) body.getX(), (float) body.getY(), (float) body.getZ(), 0, 1, 0, -1, 0, RANDOM.nextFloat(),
				mc.level.getGameTime()), body);
	}

	private static void start(DeathDissolvePayload p, LivingEntity body) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null)
			return;
		float yaw = body.yBodyRot;
		Vec3 feet = body.position();
		// Inverse of the model rotation that `submit` applies, so world-relative vectors are
		// expressed in the body's own frame.
		Matrix4f toBody = new Matrix4f().rotateY((float) Math.toRadians(180 - yaw)).invert();

		Vector3f o = toBody.transformPosition(new Vector3f((float) (p.ox() - feet.x), (float) (p.oy() - feet.y), (float) (p.oz() - feet.z)));

		Vec3 nw = new Vec3(p.nx(), p.ny(), p.nz()), sw = new Vec3(1, 0, 0);
		// Only style 0 cuts: a tracked blade cut wins, then the attacker's look, else the payload
		// normal with a +X swing.
		if (p.style() == 0) {
			BladeTracker.Cut cut = BladeTracker.cut(p.attackerId());
			if (cut != null) {
				nw = cut.normal();
				sw = cut.swing();
			} else if (mc.level.getEntity(p.attackerId()) instanceof LivingEntity attacker) {
				Vec3 look = attacker.getLookAngle();

				// Turns the horizontal look direction 90 degrees about Y, so look (0,0,1) gives
				// swing (-1,0,0).
				sw = new Vec3(-look.z, 0, look.x).normalize();
			}
		}

		Vector3f n = toBody.transformDirection(new Vector3f((float) nw.x, (float) nw.y, (float) nw.z)).normalize();

		Vector3f s = toBody.transformDirection(new Vector3f((float) sw.x, (float) sw.y, (float) sw.z)).normalize();
		// The corners are taken from the body's box, with feet at y=0; bit 0 picks x, bit 1 picks
		// y and bit 2 picks z.
		float hw = body.getBbWidth() * 0.5f, h = body.getBbHeight(), dmax = 0;
		for (int i = 0; i < 8; i++) {
			Vector3f c = new Vector3f((i & 1) == 0 ? -hw : hw, (i & 2) == 0 ? 0 : h, (i & 4) == 0 ? -hw : hw);
			dmax = Math.max(dmax, distance(p.style(), c, o, n));
		}
		// With a farthest corner at 2 blocks: (2*1.25 + 0.375) / 0.85 is about 3.38 blocks per
		// second.
		float speed = (float) ((dmax * 1.25f + NOISE) / DURATION);
		int tint = body instanceof HumanNpcEntity || body instanceof MaidenEntity ? SHINIGAMI_BLUE : HOLLOW_RED;
		// A delay of 10 ticks gives 0.5 + 0.05 = 0.55 seconds before the front moves.
		double start = p.delayTicks() / 20.0 + START;
		ACTIVE.put(p.entityId(), new Dissolve(p.entityId(), p.style(), o, n, s, p.style() == 0, now(0), start, yaw, p.seed(), speed, tint, hw, h));
	}

	/**
	 * Gives how far the front must travel to reach point p. Style 0 uses distance from the cut
	 * plane, 3 and 6 use height above the origin, 5 uses depth below it, 4 uses radial distance
	 * scaled by 0.6, and the rest use plain radial distance.
	 */
	static float distance(int style, Vector3f p, Vector3f o, Vector3f n) {
		float dx = p.x - o.x, dy = p.y - o.y, dz = p.z - o.z;
		return switch (style) {
		case 0 -> Math.abs(dx * n.x + dy * n.y + dz * n.z);
		case 3 -> dy;
		case 4 -> (float) Math.sqrt(dx * dx + dy * dy + dz * dz) * 0.6f;
		case 5 -> -dy;
		case 6 -> dy;
		default -> (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		};
	}

	public static boolean dissolving(int entityId) {
		return ACTIVE.containsKey(entityId);
	}

	/**
	 * Returns null when nothing dissolves or the shader path is off, so callers render normally;
	 * feet uses the interpolated position.
	 */
	public static Look look(Entity entity, float partial) {
		if (ACTIVE.isEmpty() || entity == null)
			return null;
		Dissolve d = ACTIVE.get(entity.getId());
		if (d == null || !ReiatsuShaderClient.isActive())
			return null;
		return new Look(d, now(partial) - d.deathTime(), entity.getPosition(partial));
	}

	/**
	 * Gives the local-frame transform for one half of a split body; it is the identity when
	 * unsplit, for side 0, or before death time. The swing is first projected into the cut plane,
	 * falling back to +X if it lies along the normal.
	 */
	static Matrix4f half(Dissolve d, int side, double td) {
		Matrix4f m = new Matrix4f();
		if (!d.split() || side == 0 || td <= 0)
			return m;
		Vector3f n = d.normal(), c = d.origin();
		Vector3f s = new Vector3f(d.swing()).sub(new Vector3f(n).mul(d.swing().dot(n)));
		if (s.lengthSquared() < 1.0e-6f)
			s.set(1, 0, 0);
		s.normalize();
		float t = (float) td;
		// A mostly horizontal cut makes the upper half slide, fall and tip while the lower half
		// sags slightly; otherwise both halves topple away from a ground-level hinge.
		if (Math.abs(n.y) > 0.5f) {
			Vector3f axis = new Vector3f(n).cross(s).normalize();
			if (side > 0) {
				// At t=0.5: slide 0.125+0.125 = 0.25, drop 4.9*0.32^2 ≈ 0.50, and angle 0.4
				// radians.
				float slide = 0.25f * t + 0.5f * t * t;
				// The fall starts after 0.18 seconds and is capped at 85% of the origin height.
				float drop = Math.min(c.y * 0.85f, 4.9f * (float) Math.pow(Math.max(0, t - 0.18f), 2));
				float ang = Math.min(1.1f, 1.6f * t * t);
				m.translate(s.x * slide, -drop, s.z * slide).translate(c).rotate(ang, axis).translate(-c.x, -c.y, -c.z);
			} else {
				float ang = -Math.min(0.25f, 0.4f * t * t);
				m.translate(c.x, 0, c.z).rotate(ang, axis).translate(-c.x, 0, -c.z);
			}
		} else {
			Vector3f hinge = new Vector3f(n).cross(0, 1, 0).normalize();
			float ang = side * Math.min(1.45f, 1.8f * t * t);
			// Each half pivots at ground level, 0.12 blocks to its own side of the cut, and the
			// sign of side tips the halves in opposite directions.
			Vector3f p = new Vector3f(c.x, 0, c.z).add(new Vector3f(n).mul(side * 0.12f));
			m.translate(n.x * side * 0.12f * t, 0, n.z * side * 0.12f * t).translate(p).rotate(-ang, hinge).translate(-p.x, -p.y, -p.z);
		}
		return m;
	}

	/**
	 * Queues one depth-tested shader node per half. move carries a half's motion into
	 * camera-relative world space, and body maps those coordinates back to the local frame where
	 * origin and normal live.
	 */
	static void submit(OrderedSubmitNodeCollector out, PoseStack stack, Identifier texture, SubmitNodeCollector.CustomGeometryRenderer geometry, Look look, Vec3 camera) {
		Dissolve d = look.dissolve();
		Vector3f epc = new Vector3f((float) (look.feet().x - camera.x), (float) (look.feet().y - camera.y), (float) (look.feet().z - camera.z));
		Matrix4f r = new Matrix4f().rotateY((float) Math.toRadians(180 - d.yaw())), rInv = new Matrix4f(r).invert();
		double td = look.seconds();

		// The flash starts at 0.45 at death time and eases to 0 by 0.08 seconds.
		float flash = td >= 0 ? 0.45f * (1 - smooth(0, 0.08f, (float) td)) : 0;
		int[] size = textureSize(texture);

		for (int side : d.split() ? new int[]{1, -1} : new int[]{0}) {
			Matrix4f h = half(d, side, td);

			Matrix4f move = new Matrix4f().translate(epc).mul(r).mul(h).mul(rInv).translate(-epc.x, -epc.y, -epc.z);

			Matrix4f body = new Matrix4f(h).invert().mul(rInv).translate(-epc.x, -epc.y, -epc.z);
			// JOML writes the 16 values in column-major order, so slots 1 to 4 each carry one
			// column.
			float[] cols = body.get(new float[16]);
			// Puts the half's motion in front of the caller's pose and normal matrices, then hands
			// off to the original geometry.
			SubmitNodeCollector.CustomGeometryRenderer moved = new SubmitNodeCollector.CustomGeometryRenderer() {
				@Override
				public void render(PoseStack.Pose pose, VertexConsumer consumer) {
					PoseStack.Pose p = pose.copy();
					p.pose().set(new Matrix4f(move).mul(pose.pose()));
					p.normal().set(new Matrix3f(move).mul(pose.normal()));
					geometry.render(p, consumer);
				}
			};
			DeathdealingMaterial.Builder b = DeathdealingMaterial.builder(DeathdealingMaterial.Block.DISSOLVE, moved::render).texture(texture)
					.set(0, (float) td, 1f, d.style(), d.speed()).set(1, cols[0], cols[1], cols[2], cols[3]).set(2, cols[4], cols[5], cols[6], cols[7])
					.set(3, cols[8], cols[9], cols[10], cols[11]).set(4, cols[12], cols[13], cols[14], cols[15]).set(5, d.origin().x, d.origin().y, d.origin().z, d.seed())
					.set(6, d.normal().x, d.normal().y, d.normal().z, side)
					.set(7, ((d.tint() >> 16) & 255) / 255f, ((d.tint() >> 8) & 255) / 255f, (d.tint() & 255) / 255f, flash)
					.set(8, NOISE, GRAIN, EDGE, (float) d.start()).set(9, size[0], size[1], 0, 0).set(10, 1, 1, 0, 0);
			float tr = ((d.tint() >> 16) & 255) / 255f, tg = ((d.tint() >> 8) & 255) / 255f, tb = (d.tint() & 255) / 255f;
			ReiatsuMaterialState material = new ReiatsuMaterialState(DESCRIPTOR, ReiatsuProfileSnapshot.parityColor(d.tint()), tr, tg, tb);
			// Rendering counts as GUI whenever a color-output override is set, and as world
			// otherwise.
			ReiatsuRenderContext context = RenderSystem.outputColorTextureOverride != null ? ReiatsuRenderContext.GUI : ReiatsuRenderContext.WORLD;
			// The squared camera distance and a key unique per entity, texture and side identify
			// and order each node.
			out.submitSpecial(ReiatsuRenderPhases.DEPTH_TESTED_GEOMETRY,
					new ReiatsuSubmitNode(stack.last(), texture, material, context, b.build(), epc.lengthSquared(), "death_dissolve|" + d.entityId() + "|" + texture + "|" + side));
		}
	}

	/**
	 * Texture pixel sizes by id, filled once per texture, fallbacks included.
	 */
	private static final Map<Identifier, int[]> SIZES = new ConcurrentHashMap<>();

	/**
	 * Reads the size from the resource image first, then from mip 0 of the GPU texture; if both
	 * fail it uses 64x64.
	 */
	private static int[] textureSize(Identifier texture) {
		return SIZES.computeIfAbsent(texture, t -> {
			try (InputStream stream = Minecraft.getInstance().getResourceManager().open(t); NativeImage image = NativeImage.read(stream)) {
				return new int[]{image.getWidth(), image.getHeight()};
			} catch (Exception e) {
				AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(t);
				try {
					GpuTextureView view = tex.getTextureView();
					return new int[]{view.getWidth(0), view.getHeight(0)};
				} catch (RuntimeException | LinkageError ignored) {
					return new int[]{64, 64};
				}
			}
		});
	}

	/**
	 * Does nothing while paused, so effects freeze rather than advance without motes.
	 */
	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || ACTIVE.isEmpty() || mc.isPaused())
			return;
		double now = now(0);
		List<PixelDebris.Piece> pieces = new ArrayList<>();
		ACTIVE.values().removeIf(d -> {
			double td = now - d.deathTime();
			Entity body = mc.level.getEntity(d.entityId());
			// Entries are dropped half a second after the front should finish, or when the clock
			// is more than a second behind.
			if (td > d.start() + DURATION + 0.5 || td < -1.0)
				return true;
			// Before the start, or without a body, no motes are made; an entry whose body is
			// missing survives only its first 0.1 seconds.
			if (body == null || td < d.start())
				return body == null && td > 0.1;
			float front = (float) ((td - d.start()) * d.speed());
			Matrix4f r = new Matrix4f().rotateY((float) Math.toRadians(180 - d.yaw()));
			net.minecraft.world.phys.Vec3 feet = body.position();
			// Makes up to 60 random samples inside the body box and keeps at most 9 that lie
			// within 0.12 blocks of the front.
			for (int tries = 0, made = 0; tries < 60 && made < 9; tries++) {
				Vector3f p = new Vector3f((RANDOM.nextFloat() * 2 - 1) * d.halfWidth(), RANDOM.nextFloat() * d.height(), (RANDOM.nextFloat() * 2 - 1) * d.halfWidth());
				if (Math.abs(distance(d.style(), p, d.origin(), d.normal()) - front) > 0.12f)
					continue;
				// Picks the half by the side of the cut plane the point lies on, matching the
				// halves `submit` moves.
				int side = d.split() ? (p.sub(d.origin(), new Vector3f()).dot(d.normal()) >= 0 ? 1 : -1) : 0;
				Vector3f moved = half(d, side, td).transformPosition(new Vector3f(p));
				Vector3f w = r.transformPosition(moved);
				net.minecraft.world.phys.Vec3 at = feet.add(w.x, w.y, w.z);
				// Motes drift outward at 0.25 blocks per second and rise at 0.5 to 1.1, living 0.5
				// to 1.1 seconds.
				net.minecraft.world.phys.Vec3 v = new net.minecraft.world.phys.Vec3(w.x, 0, w.z).normalize().scale(0.25).add(0, 0.5 + RANDOM.nextDouble() * 0.6, 0);
				pieces.add(new PixelDebris.Piece(now, 0.5 + RANDOM.nextDouble() * 0.6, at, v, 0.035f + RANDOM.nextFloat() * 0.035f, 0, 0, 1, 1, 3, PixelDebris.color(d.tint(), 1.2f),
						PixelDebris.Motion.DRIFT, RANDOM.nextFloat() * 6.28f));
				made++;
			}
			return false;
		});
		if (!pieces.isEmpty())
			PixelDebris.add(MOTE, pieces);
	}

	/**
	 * Smoothstep on a clamped ratio; with a=0, b=0.08 and x=0.04 the ratio is 0.5, giving 0.5.
	 */
	static float smooth(float a, float b, float x) {
		float k = Mth.clamp((x - a) / (b - a), 0, 1);
		return k * k * (3 - 2 * k);
	}
}
