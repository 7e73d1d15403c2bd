package net.mcreator.bleachcraft.client.overlay;

import net.mcreator.bleachcraft.client.QuincyRangedAnimationClient;
import net.mcreator.bleachcraft.client.QuincyRangedHudClient;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public final class QuincyCrosshairOverlayClient {
	private static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("bleachcraft", "quincy_crosshair");

	private static final int OUTLINE = 0xFF0A0A0C;

	private static final int FLASH = 0xFFFFFFFF;

	/** The resting bracket colour. */
	private static final int REST_BRACKET = 0xE6DEDEDE;

	/** Period of the lock glow pulse. */
	private static final double LOCK_PULSE_MILLIS = 900.0;

	/** The quicker pulse period once the draw is overcharged (see {@link #overchargeMillis}). */
	private static final double OVERCHARGE_PULSE_MILLIS = 420.0;

	private static boolean wasDrawing;

	private static float lastCondense;

	private static long releaseMillis;

	private static long lockMillis;

	/** When this draw became overcharged (0 before it). */
	private static long overchargeMillis;

	/** 0 = not aiming, 1 = fully aimed. Eased by {@link QuincyReticle} each frame. */
	private static float aimAmount;

	private static long aimMillis;

	private QuincyCrosshairOverlayClient() {}

	public static void register(IEventBus modBus) {
		modBus.addListener(QuincyCrosshairOverlayClient::onRegisterGuiLayers);
	}

	/**
	 * Wraps {@link VanillaGuiLayers#CROSSHAIR} so the vanilla crosshair only draws while there is no player, and registers this
	 * class's own crosshair layer above it.
	 */
	private static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
		// The vanilla crosshair is replaced by a wrapper rather than removed, so it still renders
		// when there is no player.
		event.wrapLayer(VanillaGuiLayers.CROSSHAIR, QuincyCrosshairOverlayClient::hideVanillaCrosshair);
		event.registerAbove(VanillaGuiLayers.CROSSHAIR, LAYER_ID, QuincyCrosshairOverlayClient::renderLayer);
	}

	private static GuiLayer hideVanillaCrosshair(GuiLayer original) {
		return (graphics, deltaTracker) -> {
			Minecraft minecraft = Minecraft.getInstance();
			LocalPlayer player = minecraft == null ? null : minecraft.player;
			if (player == null)
				original.render(graphics, deltaTracker);
		};
	}

	private static void renderLayer(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		// Also resets when a screen is open, so timers for lock, overcharge and aim start over
		// after a menu closes.
		if (minecraft == null || minecraft.level == null || player == null || minecraft.gui.screen() != null) {
			resetDrawState();
			return;
		}
		if (!usesQuincyCrosshair(player)) {
			resetDrawState();
			// The vanilla crosshair is hidden while a player exists, so draw the configured one instead.
			if (!player.isSpectator())
				CrosshairSettings.draw(graphics, graphics.guiWidth() / 2, graphics.guiHeight() / 2, player);
			return;
		}

		long nowMillis = System.currentTimeMillis();
		boolean drawing = isDrawingSpiritBow(player);
		boolean locked = false;
		boolean overcharged = false;
		float draw = 0.0F;
		float condense;
		if (drawing) {
			// The partial tick smooths the draw progress between game ticks.
			float partial = deltaTracker == null ? 0.0F : deltaTracker.getGameTimeDeltaPartialTick(false);
			float useTicks = Math.max(0, player.getTicksUsingItem()) + partial;
			float fullDraw = SpiritBowItem.effectiveChargeTicks(player);
			draw = QuincyReticle.drawProgress(useTicks, fullDraw);
			locked = draw >= 1.0F;
			// Overcharged once held 100 ticks past full draw.
			overcharged = useTicks >= (int) fullDraw + 100;
			condense = QuincyReticle.ease(draw);
			// Records only the first frame of the lock, so the flash and the pulse phase are timed
			// from that moment.
			if (locked && lockMillis == 0L)
				lockMillis = nowMillis;
			else if (!locked)
				lockMillis = 0L;
			if (overcharged && overchargeMillis == 0L)
				overchargeMillis = nowMillis;
			else if (!overcharged)
				overchargeMillis = 0L;
			wasDrawing = true;
			lastCondense = condense;
		} else {
			// Only the first frame after release records releaseMillis and clears the timers, so
			// the spring-back is timed from the release.
			if (wasDrawing) {
				wasDrawing = false;
				releaseMillis = nowMillis;
				lockMillis = 0L;
				overchargeMillis = 0L;
			}
			// Spring back to neutral after the release.
			condense = QuincyReticle.springBack(lastCondense, nowMillis - releaseMillis);
		}

		// Bloom from the ranged HUD widens the reticle while it is visible.
		boolean rangedState = QuincyRangedHudClient.isVisible();
		float bloom = rangedState ? QuincyRangedHudClient.getBloom() : 0.0F;
		QuincyReticle.Shape shape = QuincyReticle.shape(condense, locked, bloom);
		boolean gunAim = !drawing && rangedState && isAimingGun(player);
		// No time step is passed on the first frame, before aimMillis has been set, so the easing
		// does not jump.
		aimAmount = QuincyReticle.aimToward(aimAmount, gunAim, aimMillis == 0L ? 0.0 : nowMillis - aimMillis);
		aimMillis = nowMillis;
		boolean aimDot = false;
		if (!drawing && aimAmount > 0.0F) {
			shape = QuincyReticle.shapeAimed(aimAmount, bloom);
			// Centre dot once at least half aimed.
			aimDot = aimAmount >= 0.5F;
		}

		int bracketColor;
		int crossColor;
		if (drawing) {
			// Muted below 10% draw, bright afterwards.
			boolean armed = draw >= 0.10F;
			bracketColor = armed ? QuincyHudColors.light(player, 245) : QuincyHudColors.muted(player, 150);
			crossColor = armed ? QuincyHudColors.light(player, 245) : QuincyHudColors.muted(player, 175);
			// At full draw the reticle flashes white, then the brackets pulse.
			if (locked) {
				// Overcharge starts the timing again, which gives a fresh 70 ms white flash and
				// then the faster 420 ms pulse.
				long since = nowMillis - (overcharged ? overchargeMillis : lockMillis);
				if (since < 70) {
					bracketColor = FLASH;
					crossColor = FLASH;
				} else {
					double period = overcharged ? OVERCHARGE_PULSE_MILLIS : LOCK_PULSE_MILLIS;
					// wave runs from 1 to 0 and back over each period, so the bracket light level
					// moves between 255 and 205.
					double wave = 0.5 + 0.5 * Math.cos((since - 70) * Math.PI * 2.0 / period);
					bracketColor = QuincyHudColors.light(player, 205 + (int) Math.round(50.0 * wave));
				}
			}
		} else if (rangedState && QuincyRangedHudClient.isReloading()) {
			// Muted while the gun reloads.
			bracketColor = QuincyHudColors.muted(player, 150);
			crossColor = QuincyHudColors.muted(player, 165);
		} else {
			// Bright once at least half aimed, resting colours otherwise.
			boolean fullAim = aimAmount >= 0.5F;
			bracketColor = fullAim ? QuincyHudColors.light(player, 245) : REST_BRACKET;
			crossColor = fullAim ? QuincyHudColors.light(player, 245) : QuincyHudColors.active(player, 235);
		}
		int centerX = graphics.guiWidth() / 2;
		int centerY = graphics.guiHeight() / 2;

		drawReticle(graphics, centerX, centerY, shape, bracketColor, crossColor, locked || aimDot);
	}

	/**
	 * Draws four corner brackets (2px stroke, arm {@code bracket}, corner at {@code radius}), the cross arms when
	 * {@code crossLength} is positive, and an optional centre dot. The first pass draws a dark outline one pixel larger.
	 */
	private static void drawReticle(GuiGraphicsExtractor graphics, int cx, int cy, QuincyReticle.Shape shape,
			int bracketColor, int crossColor, boolean centreDot) {
		for (int pass = 0; pass < 2; pass++) {
			boolean outline = pass == 0;
			// Pass 0 draws the whole reticle in OUTLINE, one pixel larger on every side, before
			// the colours are drawn over it.
			int grow = outline ? 1 : 0; // 1px of OUTLINE behind each element
			int bracket = outline ? OUTLINE : bracketColor;
			int cross = outline ? OUTLINE : crossColor;
			int r = shape.radius();
			int b = shape.bracket();
			// Bracket stroke is a fixed 2 pixels and does not follow the shape.
			int t = 2;
			// One L-shaped bracket per corner: a horizontal and a vertical arm.
			for (int sx = -1; sx <= 1; sx += 2) {
				for (int sy = -1; sy <= 1; sy += 2) {
					// horizontal arm
					quad(graphics, cx, cy, sx, sy, -r, -r, -r + b, -r + t, grow, bracket);
					// vertical arm
					quad(graphics, cx, cy, sx, sy, -r, -r + t, -r + t, -r + b, grow, bracket);
				}
			}
			int g = shape.crossGap();
			int l = shape.crossLength();
			if (l > 0) {
				fill(graphics, cx - 1, cy - g - l, cx + 1, cy - g, grow, cross); // top
				fill(graphics, cx - 1, cy + g, cx + 1, cy + g + l, grow, cross); // bottom
				fill(graphics, cx - g - l, cy - 1, cx - g, cy + 1, grow, cross); // left
				fill(graphics, cx + g, cy - 1, cx + g + l, cy + 1, grow, cross); // right
			}
			if (centreDot)
				fill(graphics, cx - 1, cy - 1, cx + 1, cy + 1, grow, cross);
		}
	}

	/** One corner piece: the rectangle {@code [x0,x1] x [y0,y1]} relative to the centre, mirrored by the quadrant signs (-1 or 1). */
	private static void quad(GuiGraphicsExtractor graphics, int cx, int cy, int sx, int sy, int x0, int y0, int x1, int y1, int grow, int color) {
		// On the positive side the offsets are negated and swapped, so ax <= bx still holds:
		// x0=-r, x1=-r+b gives cx+r-b to cx+r.
		int ax = sx < 0 ? cx + x0 : cx - x1;
		int bx = sx < 0 ? cx + x1 : cx - x0;
		int ay = sy < 0 ? cy + y0 : cy - y1;
		int by = sy < 0 ? cy + y1 : cy - y0;
		fill(graphics, ax, ay, bx, by, grow, color);
	}

	private static void fill(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int grow, int color) {
		graphics.fill(x0 - grow, y0 - grow, x1 + grow, y1 + grow, color);
	}

	private static boolean isAimingGun(LocalPlayer player) {
		if (QuincyRangedHudClient.isFiring())
			return true;
		String clip = QuincyRangedAnimationClient.currentAnimation(player.getId());
		// Only non-bow aim or shoot clips active within the last 1.2 s count.
		if (clip.isEmpty() || clip.startsWith("bow"))
			return false;
		return QuincyRangedAnimationClient.isAnimationActive(player.getId(), clip, 1_200L) && (clip.endsWith("_aim") || clip.endsWith("_aim_hold") || clip.contains("_shoot"));
	}

	private static boolean isDrawingSpiritBow(Player player) {
		return player != null && player.isUsingItem() && SpiritBowItem.isSpiritBow(player.getUseItem());
	}

	/** True while drawing a Spirit Bow, while the ranged HUD is visible, or with a valid Quincy ranged weapon in the main hand. */
	private static boolean usesQuincyCrosshair(Player player) {
		if (player == null)
			return false;
		if (isDrawingSpiritBow(player))
			return true;

		return QuincyRangedHudClient.isVisible() || QuincyBasicCombatService.isValidQuincyRangedUserClient(player, player.getMainHandItem());
	}

	private static void resetDrawState() {
		wasDrawing = false;
		lastCondense = 0.0F;
		lockMillis = 0L;
		overchargeMillis = 0L;
		aimAmount = 0.0F;
		aimMillis = 0L;
	}
}
