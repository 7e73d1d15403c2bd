package net.mcreator.bleachcraft.client.zombie;

import com.mojang.blaze3d.platform.Window;

import java.util.List;
import java.util.Optional;

import net.mcreator.bleachcraft.ability.zombie.ZombieUtils;
import net.mcreator.bleachcraft.client.hud.BleachHudScreenPolicy;
import net.mcreator.bleachcraft.client.hud.BleachStatusHudLayout;
import net.mcreator.bleachcraft.network.ZombieStatePayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix3x2fStack;

/**
 * Zombie on-screen readout: the target's stack bar, the caster's timer badge
 * and the caster HP bar, plus a tick-driven target pick.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "bleachcraft")
public final class ZombieHud {
	private static final Identifier LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "zombie_hud");
	static final double PICK_RANGE = 32.0;

	/**
	 * -1 means no target. The client tick writes this and render only reads it, so the stack bar
	 * follows the latest tick's pick.
	 */
	private static int targetId = -1;

	private ZombieHud() {
	}

	@SubscribeEvent
	public static void registerLayers(RegisterGuiLayersEvent event) {
		event.registerAbove(VanillaGuiLayers.CROSSHAIR, LAYER, ZombieHud::render);
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		// Cleared whenever the local player has no zombie, so the stack bar vanishes without
		// waiting for a pick.
		targetId = player == null || mc.level == null || !ZombieUtils.hasZombie(player)
				? -1
				: pick(mc, player);
	}

	/**
	 * The living entity under the crosshair if there is one; otherwise the
	 * nearest living entity whose slightly inflated box the view ray hits
	 * before the first block, within {@link #PICK_RANGE}.
	 */
	private static int pick(Minecraft mc, LocalPlayer player) {
		// An entity already under the crosshair wins outright; the ray sweep below is only a
		// fallback.
		if (mc.hitResult instanceof EntityHitResult hit
				&& hit.getEntity() instanceof LivingEntity) {
			return hit.getEntity().getId();
		}
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getViewVector(1f);
		Vec3 end = eye.add(look.scale(PICK_RANGE));
		HitResult block = mc.level.clip(new ClipContext(eye, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		// Shorten the ray to the first solid block so entities behind walls are never picked.
		double reach = block.getType() == HitResult.Type.MISS ? PICK_RANGE
				: block.getLocation().distanceTo(eye);
		end = eye.add(look.scale(reach));
		// Gather with a 1-block margin so every box that the 0.3-inflated ray test below could hit
		// is included.
		AABB sweep = new AABB(eye, end).inflate(1.0);
		Entity best = null;
		double bestD = Double.MAX_VALUE;
		for (Entity e : mc.level.getEntities(player, sweep,
				candidate -> candidate instanceof LivingEntity living
						&& living.isAlive() && !candidate.isSpectator())) {
			Optional<Vec3> clipped = e.getBoundingBox().inflate(0.3)
					.clip(eye, end);
			if (clipped.isEmpty()) {
				continue;
			}
			// Squared distance is enough, since it is only compared.
			double d = clipped.get().distanceToSqr(eye);
			if (d < bestD) {
				bestD = d;
				best = e;
			}
		}
		return best == null ? -1 : best.getId();
	}

	// ================================================================== render
	/** Pip target bar geometry (px, or fwd-texels — same grid). */
	static final int PIP_X0 = 6, PIP_Y0 = 6, PIP_PITCH = 13;
	/** Caster HP bar geometry (fwd-texels): fill origin, track width, height and
	 *  width of one docked unit. */
	static final int HP_X = 3, HP_Y = 3, HP_TRACK = 100, HP_H = 9, HP_UNIT = 2;
	/** Fraction of the base max health docked per summoned zombie. */
	static final double PER_ZOMBIE = 0.02;
	/** Timer badge geometry (fwd-texels) — disc centre, face radius; full timer in seconds. */
	static final double BADGE_C = 17.0, BADGE_FACE = 12.0, BADGE_TOTAL = 30.0;

	/** Size of one texel in window pixels for the given window height. */
	static int texel(int heightPx) {
		// Example: 1080 px tall gives round(1.6875) = 2; 480 gives 1. The floor of 1 keeps heights
		// under 320 from giving 0.
		return Math.max(1, (int) Math.round(heightPx / 640.0));
	}

	private static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		ClientLevel level = mc.level;
		if (player == null || level == null || mc.gui.hud.isHidden()
				|| !BleachHudScreenPolicy.shouldRender(mc.gui.screen())) {
			return;
		}
		// Work in fwd-texels (the asset grid): one integer texel is the same
		// physical size in the HUD bar, the badge and the caster HP bar alike.
		Window window = mc.getWindow();
		float gui = (float) window.getGuiScale();
		int t = texel(window.getHeight());
		// Draw in absolute window pixels: undo the GUI scale so texels land on
		// whole pixels on both axes.
		Matrix3x2fStack pose = g.pose();
		pose.pushMatrix();
		try {
			// From here on coordinates are window pixels; GUI-space layout values are multiplied
			// by gui before use.
			pose.scale(1f / gui, 1f / gui);
			// Stack bar — anchored below the crosshair.
			ZombieClient.Stacks stacks = targetId < 0 ? null
					: ZombieClient.stacks(targetId, player.getId());
			if (stacks != null && stacks.stacks() > 0) {
				float px = window.getWidth() / 2f - ZombieUiDraw.Sprite.PIPS_PLATE.w * t / 2f;
				float py = window.getHeight() / 2f + 9 * t;
				pips(g, px, py, t, stacks.stacks(), stacks.immune(), stacks.ready());
			}
			// Badge + HP bar — anchored below the Bleach status backplate.
			ZombieClient.CasterState state = ZombieClient.casterState();
			double timer = latestTimer(state, level.getGameTime());
			// Clamped to 0..10, the same range the HP track docks for.
			int summoned = Math.min(10, Math.max(0, state.summoned()));
			if (timer > 0 || summoned > 0) {
				BleachStatusHudLayout.Layout layout = BleachStatusHudLayout.compute(g.guiWidth(), g.guiHeight());
				float bx = layout.originX() * gui;
				float sy = (layout.backplateY() + layout.backplateHeight()) * gui + 2 * t;
				if (timer > 0) {
					badge(g, mc, bx, sy, t, timer);
					// The HP bar shifts right past the badge plus a 5-texel gap only when the
					// badge is shown.
					bx += (ZombieUiDraw.Sprite.TIMER_BADGE.w + 5) * t;
				}
				if (summoned > 0) {
					hpBar(g, mc, bx, sy + (ZombieUiDraw.Sprite.TIMER_BADGE.h
							- ZombieUiDraw.Sprite.HP_BAR_FRAME.h) / 2f * t,
							t, player.getHealth(), player.getMaxHealth(), summoned);
				}
			}
		} finally {
			// Popped in finally so a failure while drawing never leaves the GUI-scale undo on the
			// pose.
			pose.popMatrix();
		}
	}

	/** Seconds left on the longest timed entry; entries with negative life
	 *  (no timer) are skipped. */
	static double latestTimer(ZombieClient.CasterState state, long gameTime) {
		if (state == null) {
			return 0;
		}
		long best = 0;
		List<ZombieStatePayload.Entry> entries = state.entries();
		for (ZombieStatePayload.Entry e : entries) {
			if (e.lifeLeft() < 0) {
				continue;
			}
			// lifeLeft was measured at the payload's game time, so ticks elapsed since then are
			// subtracted. Example: 200 left with 50 elapsed gives 150 ticks, which is 7.5 s.
			// Expired entries fall below the starting 0, so the result is 0.
			long left = e.lifeLeft() - Math.max(0, gameTime - state.gameTime());
			best = Math.max(best, left);
		}
		return best / 20.0;
	}

	/** Sprite for pip slot {@code i}: immune variants when immune, otherwise
	 *  empty, full, or ready once all ten stacks are set and armed. */
	static ZombieUiDraw.Sprite pip(int i, int stacks, boolean immune, boolean ready) {
		boolean filled = i < stacks;
		if (immune) {
			return filled ? ZombieUiDraw.Sprite.PIP_IMMUNE_FULL
					: ZombieUiDraw.Sprite.PIP_IMMUNE_EMPTY;
		}
		if (!filled) {
			return ZombieUiDraw.Sprite.PIP_EMPTY;
		}
		// The ready pip needs all ten stacks filled as well as the ready flag.
		return ready && stacks >= 10 ? ZombieUiDraw.Sprite.PIP_READY
				: ZombieUiDraw.Sprite.PIP_FULL;
	}

	/** The plate the pips sit on: immune, ready or plain. */
	static ZombieUiDraw.Sprite plate(int stacks, boolean immune, boolean ready) {
		return immune ? ZombieUiDraw.Sprite.PIPS_PLATE_IMMUNE
				: ready && stacks >= 10 ? ZombieUiDraw.Sprite.PIPS_PLATE_READY
						: ZombieUiDraw.Sprite.PIPS_PLATE;
	}

	/** Plate, ten pips, and a glint walking across a full, armed row. */
	private static void pips(GuiGraphicsExtractor g, float px, float py, int t,
			int stacks, boolean immune, boolean ready) {
		// Counts above ten still draw exactly ten pips.
		int n = Math.clamp(stacks, 0, 10);
		ZombieUiDraw.sprite(g, plate(n, immune, ready), px, py, t, -1);
		for (int i = 0; i < 10; i++) {
			ZombieUiDraw.sprite(g, pip(i, n, immune, ready), px + (PIP_X0 + i * PIP_PITCH) * t,
					py + PIP_Y0 * t, t, -1);
		}
		if (!immune && ready && n >= 10) {
			// glint steps one slot every 80 ms over a 16-step cycle; steps past
			// the set pips draw nothing
			int glint = (int) (Util.getMillis() / 80 % 16);
			if (glint < n) {
				int gx = PIP_X0 + glint * PIP_PITCH;
				ZombieUiDraw.texels(g, px, py, t, gx + 5, 9, 3, 7, 0x99FFE0D6);
				ZombieUiDraw.texels(g, px, py, t, gx + 3, 11, 2, 3, 0x99FFE0D6);
				ZombieUiDraw.texels(g, px, py, t, gx + 8, 11, 2, 3, 0x99FFE0D6);
			}
		}
	}

	/** Timer badge: the chip (low variant at 5s or less), a wedge filled to the
	 *  remaining fraction, and the seconds left. */
	private static void badge(GuiGraphicsExtractor g, Minecraft mc, float bx, float sy, int t,
			double left) {
		boolean low = left <= 5.0;
		ZombieUiDraw.sprite(g, low ? ZombieUiDraw.Sprite.TIMER_BADGE_LOW
				: ZombieUiDraw.Sprite.TIMER_BADGE, bx, sy, t, -1);
		// Procedural disc wedge drawn row by row as runs of equal colour;
		// angle 0 is 12 o'clock, sweeping clockwise.
		double frac = Math.clamp(left / BADGE_TOTAL, 0.0, 1.0);
		int size = ZombieUiDraw.Sprite.TIMER_BADGE.w;
		for (int ty = 0; ty < size; ty++) {
			int runStart = -1, runColour = 0;
			// The extra pass at tx == size feeds colour 0 to flush the last run. Colour 0 means
			// nothing to draw, and every real colour has full alpha.
			for (int tx = 0; tx <= size; tx++) {
				int colour = tx == size ? 0 : wedgeTexel(tx, ty, frac, low);
				if (colour != runColour) {
					if (runColour != 0) {
						ZombieUiDraw.texels(g, bx, sy, t, runStart, ty, tx - runStart, 1, runColour);
					}
					runStart = tx;
					runColour = colour;
				}
			}
		}
		// Rounded up, so 0.2 s shows "1"; the badge only draws while timer > 0, so "0" never
		// appears.
		String s = String.valueOf((int) Math.ceil(left));
		float scale = t * 0.75f;
		int w = ZombieUiDraw.smallWidth(mc.font, s, scale);
		ZombieUiDraw.small(g, mc.font, s, bx + (float) BADGE_C * t - w / 2f,
				sy + 13 * t, scale, 0xFFFFE8E2, 0xFF0A0B0F);
	}

	/** Colour of one badge texel, or 0 outside the face or past the timer
	 *  fraction; the outer rim is drawn in a lighter shade. */
	static int wedgeTexel(int tx, int ty, double frac, boolean low) {
		// Measured from texel centres. Centre 17 with radius 12 covers roughly texels 5..28.
		double dx = tx + 0.5 - BADGE_C, dy = ty + 0.5 - BADGE_C;
		double d = Math.hypot(dx, dy);
		if (d > BADGE_FACE) {
			return 0;
		}
		// Gives a fraction of a turn in [0, 1): 12 o'clock is 0, 3 o'clock 0.25, 9 o'clock 0.75
		// (atan2's −0.25 shifted by +1). Screen y grows downward, so this runs clockwise.
		double a = ((Math.atan2(dx, -dy) / (2 * Math.PI)) + 1) % 1;
		if (a >= frac) {
			return 0;
		}
		return low
				? (d > 10 ? 0xFFE23A3A : 0xFFB81A28)
				: (d > 10.5 ? 0xFFB81A28 : 0xFF5A0A12);
	}

	/** Fill width in texels: the whole track is the base (pre-dock) max, each
	 *  summoned zombie docks {@link #HP_UNIT} texels from its end, and any
	 *  living health shows at least one texel. */
	static int fillTexels(float hp, float max, int summoned) {
		int n = Math.clamp(summoned, 0, 10);
		// max is the already docked maximum, so the base is recovered from it. Example: 5 zombies
		// and max 18 give 18 / 0.9 = 20. The floor of 1 avoids dividing by zero.
		double baseMax = Math.max(1.0, max / (1.0 - PER_ZOMBIE * n));
		int room = HP_TRACK - n * HP_UNIT;
		// Continuing the example, room is 90 and hp 18 gives round(100 * 18 / 20) = 90, so a full
		// caster exactly fills the undocked part.
		int w = Math.clamp(Math.round(HP_TRACK * hp / baseMax), 0, room);
		// Tiny positive health (e.g. 0.05 of 20 rounds to 0) still shows one texel.
		return hp > 0 && w < 1 ? 1 : w;
	}

	/** Caster HP bar next to the badge: frame, cropped fill, one cap unit per
	 *  summoned zombie, and "cur/max" text. */
	private static void hpBar(GuiGraphicsExtractor g, Minecraft mc, float x, float y, int t, float hp, float max,
			int summoned) {
		int n = Math.clamp(summoned, 0, 10);
		int cap = n * HP_UNIT;
		ZombieUiDraw.sprite(g, ZombieUiDraw.Sprite.HP_BAR_FRAME, x, y, t, -1);
		int room = HP_TRACK - cap;
		int w = fillTexels(hp, max, n);
		float tx = x + HP_X * t, ty = y + HP_Y * t;
		if (w > 0) {
			ZombieUiDraw.crop(g, ZombieUiDraw.Sprite.HP_BAR_FILL, tx, ty, 0, w, t, -1);
			// The stroke sits in the last fill texel and is skipped when the fill reaches the cap.
			if (w < room) {
				// edge stroke at the end of a partial fill
				ZombieUiDraw.texels(g, tx, ty, t, w - 1, 1, 1, 7, 0xFFFF5A6E);
			}
		}
		// one cap unit per summoned zombie at the end of the track
		for (int i = 0; i < n; i++) {
			// Units tile from room to the track end, HP_UNIT texels each.
			ZombieUiDraw.sprite(g, ZombieUiDraw.Sprite.HP_CAP_UNIT, tx + (room + i * HP_UNIT) * t, ty, t, -1);
		}
		if (n > 0) {
			ZombieUiDraw.sprite(g, ZombieUiDraw.Sprite.HP_CAP_EDGE, tx + room * t, ty, t, -1);
		}
		String text = (int) Math.ceil(hp) + "/" + (int) Math.ceil(max);
		float scale = t * 0.75f;
		int tw = ZombieUiDraw.smallWidth(mc.font, text, scale);
		// The text is centred over the undocked part of the track, not the whole track.
		ZombieUiDraw.small(g, mc.font, text, tx + room * t / 2f - tw / 2f, ty + 1.5f * t, scale, 0xFFFFFFFF, 0xFF0A0B0F);
	}
}
