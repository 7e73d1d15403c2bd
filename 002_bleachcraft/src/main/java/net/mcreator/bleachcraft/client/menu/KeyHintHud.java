/*
 * Draws a fading block of control hints above the hotbar, each pairing the key currently bound to
 * one of this mod's controls with what it does. Key and mouse presses, the hints becoming visible
 * again, and entering or leaving battle each stamp lastInput. On every frame, render turns that
 * stamp into an opacity through KeyHintRules.alpha. While the opacity is above zero, render asks
 * KeyHintRules.select for the battle or non-battle hints and draws them as key caps and labels
 * over a band. The on/off choice is read lazily from a properties file in the config directory and
 * written back whenever it changes.
 */
package net.mcreator.bleachcraft.client.menu;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.hud.BleachHudCanvas;
import net.mcreator.bleachcraft.client.tutorial.TutorialClient;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.server.AwakenServerHandler;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(value = Dist.CLIENT, modid = "bleachcraft")
public final class KeyHintHud {
	private static final Identifier LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "key_hints");
	private static final MenuTextures TEXTURES = new MenuTextures("key_hints");

	private static final String FILE = "bleachcraft-hud.properties";
	private static final String PROPERTY = "keyHints";

	private static final int ROW = 15;
	private static final int BAND_ROWS = 19;

	private static final float ANCHOR_X = 10f;
	private static final float ANCHOR_Y = 108f;

	/** The size of the hints, relative to the HUD canvas. */
	private static final float SCALE = 0.7f;

	/**
	 * Null until the first enabled() call loads it from the file; after that it is the cached
	 * answer.
	 */
	private static Boolean enabled;
	/**
	 * Negative means no input has been seen, which makes alpha return 0.
	 */
	private static long lastInput = -1L;
	/**
	 * Starts true, so the first frame that is not hidden also restarts the hold time.
	 */
	private static boolean covered = true;
	/**
	 * Null until the first drawn frame, so that frame always counts as a battle change.
	 */
	private static Boolean lastBattle;

	private KeyHintHud() {
	}

	@SubscribeEvent
	public static void register(RegisterGuiLayersEvent event) {
		// The key and mouse listeners are added here too, so presses only reset the timer once
		// layers have been registered.
		event.registerAbove(VanillaGuiLayers.HOTBAR, LAYER, KeyHintHud::render);
		NeoForge.EVENT_BUS.addListener(KeyHintHud::onKey);
		NeoForge.EVENT_BUS.addListener(KeyHintHud::onMouse);
	}

	public static boolean enabled() {
		if (enabled == null)
			enabled = read();
		return enabled;
	}

	/** Turns the hints on or off and saves the choice. Turning them off puts them away at once. */
	public static void setEnabled(boolean next) {
		// Turning off needs no timer reset because hidden() checks enabled() on every frame;
		// turning on stamps input so the hints show for the full hold.
		enabled = next;
		write(next);
		if (next)
			input();
	}

	private static Path file() {
		return FMLPaths.CONFIGDIR.get().resolve(FILE);
	}

	private static boolean read() {
		Properties properties = new Properties();
		try {
			if (Files.isRegularFile(file()))
				try (Reader reader = Files.newBufferedReader(file())) {
					properties.load(reader);
				}
			// A missing file or key counts as on, and so does any value except "false" after
			// trimming and ignoring case; for example "no" still reads as true.
			return !"false".equalsIgnoreCase(properties.getProperty(PROPERTY, "true").trim());
		} catch (IOException | IllegalArgumentException exception) {
			BleachcraftMod.LOGGER.warn("Using the default control hints setting: {}", exception.toString());
			return true;
		}
	}

	private static void write(boolean value) {
		Properties properties = new Properties();
		try {
			// The existing file is loaded first so that other properties in it survive the
			// rewrite.
			if (Files.isRegularFile(file()))
				try (Reader reader = Files.newBufferedReader(file())) {
					properties.load(reader);
				}
			properties.setProperty(PROPERTY, Boolean.toString(value));
			Files.createDirectories(file().getParent());
			try (Writer writer = Files.newBufferedWriter(file())) {
				properties.store(writer, "BleachCraft HUD: " + PROPERTY + " shows the control hints");
			}
		} catch (IOException | IllegalArgumentException exception) {
			BleachcraftMod.LOGGER.warn("Could not save the control hints setting: {}", exception.toString());
		}
	}

	private static void input() {
		lastInput = System.currentTimeMillis();
	}

	private static void onKey(InputEvent.Key event) {
		// Only presses restart the hold; key repeats and releases do not.
		if (event.getAction() == GLFW.GLFW_PRESS)
			input();
	}

	private static void onMouse(InputEvent.MouseButton.Post event) {
		if (event.getAction() == GLFW.GLFW_PRESS)
			input();
	}

	private static boolean hidden(Minecraft minecraft) {
		return !enabled() || minecraft.player == null || !minecraft.player.isAlive()
				|| minecraft.player.isSpectator() || minecraft.gui.screen() != null
				|| minecraft.gui.hud.isHidden() || TutorialClient.cardShowing();
	}

	/** The key a rebindable control lives on, in a short form, or null when unbound. */
	private static String bound(Minecraft minecraft, String name) {
		// The use key comes from options.keyUse instead of the scan of keyMappings below.
		if (KeyHintRules.USE.equals(name))
			return nameOf(minecraft.options.keyUse);
		for (KeyMapping mapping : minecraft.options.keyMappings)
			if (name.equals(mapping.getName()))
				return nameOf(mapping);
		return null;
	}

	private static String nameOf(KeyMapping mapping) {
		if (mapping.isUnbound())
			return null;
		String name = KeyHintRules.shortKey(mapping.getTranslatedKeyMessage().getString().strip());
		// An empty short name is treated as unbound, so KeyHintRules leaves that hint out.
		return name.isEmpty() ? null : name;
	}

	private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		Minecraft minecraft = Minecraft.getInstance();
		if (hidden(minecraft)) {
			covered = true; // The next visible frame must not count the time spent hidden.
			return;
		}
		if (covered) {
			covered = false;
			input();
		}

		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(minecraft.player);
		boolean battle = variables != null && variables.BattleMode;
		if (lastBattle == null || lastBattle != battle) {
			lastBattle = battle;
			input(); // Entering or leaving battle shows the hints again.
		}

		// With a 6000 ms hold, a 600 ms fade and 4 steps, an idle time of 6450 ms gives left =
		// 0.25 and an opacity of 0.25, while 6301 ms rounds up to 0.5.
		float shown = KeyHintRules.alpha(System.currentTimeMillis(), lastInput);
		if (shown <= 0f)
			return;

		// The release state is only worked out in battle; outside battle 0 is passed, which is
		// RELEASE_NONE.
		List<KeyHintRules.Hint> hints = KeyHintRules.select(battle, battle ? release(minecraft, variables) : 0,
				name -> bound(minecraft, name));
		if (!hints.isEmpty())
			draw(graphics, minecraft, hints, shown);
	}

	/**
	 * The release state of the first item that has one: the main hand first, then the weapon in
	 * the weapon slot, then the rest of the inventory.
	 */
	private static int release(Minecraft minecraft, BleachcraftModVariables.PlayerVariables variables) {
		LocalPlayer player = minecraft.player;

		int state = AwakenServerHandler.releaseHint(player.getMainHandItem(), variables);
		if (state != KeyHintRules.RELEASE_NONE)
			return state;

		state = AwakenServerHandler.releaseHint(WeaponSlotClientState.getWeapon(player.getId()), variables);
		if (state != KeyHintRules.RELEASE_NONE)
			return state;

		// The scan covers every container slot and stops at the first item whose state is not
		// RELEASE_NONE.
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			state = AwakenServerHandler.releaseHint(player.getInventory().getItem(slot), variables);
			if (state != KeyHintRules.RELEASE_NONE)
				return state;
		}
		return KeyHintRules.RELEASE_NONE;
	}

	private static void draw(GuiGraphicsExtractor g, Minecraft minecraft, List<KeyHintRules.Hint> hints, float shown) {
		MenuMetrics m = MenuMetrics.of(minecraft);
		Font font = minecraft.font;
		Matrix3x2fStack pose = g.pose();

		pose.pushMatrix();
		try {
			BleachHudCanvas.Canvas canvas = BleachHudCanvas.bars(g);
			// Undo the GUI scale and place the anchor in physical pixels, then scale the hints
			// down around that anchor.
			pose.scale(1f / m.guiScale(), 1f / m.guiScale());
			// The anchor is taken to whole physical pixels; for example a pose scale of 1 and a
			// GUI scale of 3 put the anchor at x = 30.
			float left = Math.round(ANCHOR_X * canvas.poseScale() * m.guiScale());
			float top = Math.round(ANCHOR_Y * canvas.poseScale() * m.guiScale());
			// Translating to the anchor, scaling, and translating back shrinks the hints around
			// the anchor, so the anchor itself does not move.
			pose.translate(left, top);
			pose.scale(SCALE, SCALE);
			pose.translate(-left, -top);

			// Keys line up in one column and labels in another, each column as wide as its widest
			// entry.
			int t2 = m.t2();
			int keys = 0;
			int labels = 0;
			String[] names = new String[hints.size()];
			for (int i = 0; i < hints.size(); i++) {
				KeyHintRules.Hint hint = hints.get(i);
				names[i] = Component.translatable(hint.label()).getString().toUpperCase(Locale.ROOT);
				keys = Math.max(keys, MenuFrame.capWidth(font, m, hint.key(), null));
				labels = Math.max(labels, MenuType.width(font, names[i], t2, 1f));
			}

			// The five t2 columns are the gap between the key column and the label column.
			int width = keys + 5 * t2 + labels;
			// This shifts the content seven columns right, so the band, which starts at left minus
			// 7 * t2, begins at the anchor.
			left += (float) (7 * t2);

			// The whole block fades as one.
			int alpha = Math.round(shown * 255f);

			// One band texture sized to the widest row, drawn behind every row.
			int bandCols = Math.ceilDiv(width, t2) + 14;
			// The cache key holds the size, so the band is only repainted when the widest row
			// changes; the extra 14 columns give seven columns of padding on each side.
			MenuTextures.Tex band = TEXTURES.get("band", bandCols + "x" + BAND_ROWS,
					() -> MenuPaint.band(bandCols, BAND_ROWS, 190));

			for (int i = 0; i < hints.size(); i++) {
				KeyHintRules.Hint hint = hints.get(i);
				// Each row's centre sits ROW * t2 below the previous one; with t2 = 2, row 1 is
				// centred at top + 30 + 15 = top + 45. Bands are 19 columns tall against a
				// 15-column spacing, so neighbouring bands overlap.
				float centre = top + (float) (i * ROW * t2) + ROW * t2 / 2f;

				// When the band texture is unavailable, the rows are drawn without it.
				if (band != null)
					MenuTextures.draw(g, band,
							left - 7 * t2, centre - BAND_ROWS * t2 / 2f, t2,
							MenuPaint.white(shown));

				// Right aligned into the key column; the label has one column to itself after it.
				int cap = MenuFrame.capWidth(font, m, hint.key(), null);
				// Right alignment lines up the right edges of all key caps at left + keys.
				MenuChrome.keyCap(g, font, hint.key(), null, left + keys - cap, centre, m, alpha);
				MenuType.draw(g, font, names[i], left + keys + 5 * t2, Math.round(centre - 8 * t2),
						t2, 1f, MenuPaint.fade(0xFFEEF1F5, shown));
			}
		} finally {
			// Popping in finally keeps the pose stack balanced even if drawing throws.
			pose.popMatrix();
		}
	}
}
