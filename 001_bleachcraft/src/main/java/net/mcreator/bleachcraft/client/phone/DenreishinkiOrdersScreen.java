package net.mcreator.bleachcraft.client.phone;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.phone.orders.OrderPagePainter;
import net.mcreator.bleachcraft.client.phone.orders.OrderPhoneNav;
import net.mcreator.bleachcraft.client.phone.orders.PhoneFacePainter;
import net.mcreator.bleachcraft.client.phone.orders.PhoneOrder;
import net.mcreator.bleachcraft.client.phone.orders.PhoneReport;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.mcreator.bleachcraft.story.quest.OrderActionPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The Denreishinki, rising from the bottom of the screen. This screen paints the whole 148x284
 * handheld frame through {@link PhoneFacePainter}, and the screen panel inside it shows the
 * {@link OrderPagePainter} pages. Clicks are mapped back onto the same face pixels.
 */
public final class DenreishinkiOrdersScreen extends Screen {

	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("bleachcraft", "dynamic/denreishinki_orders");
	private static final long RISE_MS = 240L;
	private static final long PRESS_MS = 140L;

	private final OrderPhoneNav nav = new OrderPhoneNav(DenreishinkiOrdersClient.tracked());
	private final Map<String, Long> pressedAt = new HashMap<>();
	private final long openedAt = System.currentTimeMillis();
	private @Nullable DynamicTexture texture;
	private @Nullable NativeImage image;
	private int imageScale;
	private @Nullable String hover;
	private boolean closing;
	private long closingAt;
	private float faceX;
	private float faceY;
	private int scale = 1;

	public DenreishinkiOrdersScreen() {
		super(Component.translatable("order.bleachcraft.screen.title"));
	}

	/** Opens the phone on the placed orders, but never on top of itself. */
	public static void open() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.gui.screen() instanceof DenreishinkiOrdersScreen) {
			return;
		}
		minecraft.gui.setScreen(new DenreishinkiOrdersScreen());
	}

	@Override
	protected void init() {
		super.init();
		List<PhoneOrder> orders = DenreishinkiOrdersClient.orders();
		this.nav.open(orders);
		PhoneReport report = DenreishinkiOrdersClient.takeReport();
		String incoming = DenreishinkiOrdersClient.takeIncoming();
		// A pending report takes priority over an incoming call. Both are taken, so whichever is
		// not shown is dropped.
		if (report != null) {
			this.nav.showReport(report);
		} else if (incoming != null && containsOffer(orders, incoming)) {
			this.nav.showIncoming(incoming);
		}
		DenreishinkiOrdersClient.play(BleachSounds.STORY_PHONE_OPEN.get(), 0.8F);
	}

	/** True when the order with this id is still an open offer. */
	private static boolean containsOffer(List<PhoneOrder> orders, String id) {
		for (PhoneOrder order : orders) {
			if (order.id().equals(id) && order.offered()) {
				return true;
			}
		}
		return false;
	}

	/** Switches to a fresh call the server sent while this screen was already open. */
	void incoming(String questId) {
		this.nav.showIncoming(questId);
		DenreishinkiOrdersClient.play(BleachSounds.STORY_PHONE_RING.get(), 0.9F);
	}

	/** Shows a fresh report that landed while this screen was already open. */
	void report(PhoneReport report) {
		this.nav.showReport(report);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void removed() {
		// The texture id is released only if this screen registered it.
		if (this.texture != null) {
			Minecraft.getInstance().getTextureManager().release(TEXTURE);
		}
		this.texture = null;
		this.image = null;
		super.removed();
	}

	private void press(String key) {
		this.pressedAt.put(key, System.currentTimeMillis());
		OrderPhoneNav.Action action = this.nav.press(key, DenreishinkiOrdersClient.orders());
		sound(action.sound());
		switch (action.type()) {
			case ACCEPT -> send(OrderActionPayload.Action.ACCEPT, action.orderId());
			case DECLINE -> send(OrderActionPayload.Action.DECLINE, action.orderId());
			case DROP -> send(OrderActionPayload.Action.DROP, action.orderId());
			case TRACK -> send(OrderActionPayload.Action.TRACK, action.orderId());
			case CLOSE -> close();
			default -> {}
		}
	}

	private static void send(OrderActionPayload.Action action, String questId) {
		// Actions without a quest id are not sent to the server.
		if (questId != null && !questId.isEmpty()) {
			ClientPacketDistributor.sendToServer(new OrderActionPayload(action, questId));
		}
	}

	private static void sound(String name) {
		// A null name maps to the empty string, so the switch never sees null and the name falls
		// through to no sound.
		@Nullable SoundEvent sound = switch (name == null ? "" : name) {
			case "phone_key" -> BleachSounds.STORY_PHONE_KEY.get();
			case "phone_ring" -> BleachSounds.STORY_PHONE_RING.get();
			case "order_report" -> BleachSounds.STORY_ORDER_REPORT.get();
			case "phone_open" -> BleachSounds.STORY_PHONE_OPEN.get();
			case "phone_close" -> BleachSounds.STORY_PHONE_CLOSE.get();
			default -> null;
		};
		if (sound != null) {
			DenreishinkiOrdersClient.play(sound, name.equals("phone_key") ? 0.6F : 0.85F);
		}
	}

	/**
	 * A repeated close is ignored, so the close sound and closingAt are set only once.
	 */
	private void close() {
		if (this.closing) {
			return;
		}
		this.closing = true;
		this.closingAt = System.currentTimeMillis();
		DenreishinkiOrdersClient.play(BleachSounds.STORY_PHONE_CLOSE.get(), 0.8F);
	}

	@Override
	public void onClose() {
		close();
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		switch (event.key()) {
			case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> press("up");
			case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> press("down");
			case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> press("left");
			case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> press("right");
			case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> press("ok");
			// E closes directly and marks the "end" key, so the end button flashes as the phone
			// drops.
			case GLFW.GLFW_KEY_E -> {
				this.pressedAt.put("end", System.currentTimeMillis());
				close();
			}
			// Escape acts as "left", the back key, instead of closing. onClose only starts the
			// animated close.
			case GLFW.GLFW_KEY_ESCAPE -> press("left");
			default -> { return super.keyPressed(event); }
		}
		return true;
	}

	@Override
	public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
		if (scrollY > 0) {
			press("up");
		} else if (scrollY < 0) {
			press("down");
		}
		return true;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		int[] texel = texelAt(event.x(), event.y());
		if (texel == null) {
			return super.mouseClicked(event, doubleClick);
		}
		int tx = texel[0];
		int ty = texel[1];
		// A soft key drawn on the screen panel.
		String onScreen = PhoneFacePainter.SCREEN.contains(tx, ty)
				? OrderPagePainter.softKeyAt(tx - PhoneFacePainter.SCREEN.x(), ty - PhoneFacePainter.SCREEN.y())
				: null;
		if (onScreen != null) {
			press(onScreen);
			return true;
		}
		// A click on a list row selects it and then acts as a press of "right".
		if (PhoneFacePainter.SCREEN.contains(tx, ty) && this.nav.page() == OrderPagePainter.Page.LIST) {
			List<PhoneOrder> orders = DenreishinkiOrdersClient.orders();
			// The row hit test builds a view with no keys held, so it uses the same list layout as
			// the painted page.
			int row = OrderPagePainter.listRowAt(view(orders, Set.of()), ty - PhoneFacePainter.SCREEN.y());
			if (row >= 0) {
				this.nav.select(row, orders);
				press("right");
				return true;
			}
		}
		String key = PhoneFacePainter.keyAt(tx, ty);
		if (key != null && !key.isEmpty()) {
			String act = PhoneFacePainter.act(key);
			// The end key closes at once and does not go through nav, so no key sound plays and no
			// action is sent.
			if (act.equals("end")) {
				this.pressedAt.put(key, System.currentTimeMillis());
				close();
			} else if (!act.isEmpty()) {
				press(act);
				this.pressedAt.put(key, System.currentTimeMillis());
			} else {
				// A face key with no mapped action still flashes and clicks, but nothing else
				// happens.
				this.pressedAt.put(key, System.currentTimeMillis());
				sound("phone_key");
			}
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	private int @Nullable [] texelAt(double guiX, double guiY) {
		float gui = Minecraft.getInstance().getWindow().getGuiScale();
		// Mouse positions arrive in GUI units, but faceX and faceY are in real window pixels.
		// Multiplying by the GUI scale first keeps clicks on the same texels the face was drawn
		// at.
		float rx = (float) guiX * gui - this.faceX;
		float ry = (float) guiY * gui - this.faceY;
		// Negative offsets are rejected before the int cast, since the cast truncates toward zero
		// and would fold -0.5 onto texel 0.
		if (rx < 0 || ry < 0) {
			return null;
		}
		int tx = (int) (rx / this.scale);
		int ty = (int) (ry / this.scale);
		// Only texels inside the 148x284 face count, and null means the point missed it.
		return tx < 148 && ty < 284 ? new int[] {tx, ty} : null;
	}

	private OrderPagePainter.View view(List<PhoneOrder> orders, Set<String> keysDown) {
		Minecraft minecraft = Minecraft.getInstance();
		double px = minecraft.player == null ? 0 : minecraft.player.getX();
		double pz = minecraft.player == null ? 0 : minecraft.player.getZ();
		int bx = (int) Math.floor(px);
		int bz = (int) Math.floor(pz);
		double facing = Double.NaN;
		if (minecraft.player != null) {
			double yaw = Math.toRadians(minecraft.player.getYRot());
			// This turns the player's yaw into a facing angle for the radar view. NaN stands for
			// no player.
			facing = Math.atan2(-Math.sin(yaw), -Math.cos(yaw));
		}
		this.nav.setTracked(DenreishinkiOrdersClient.tracked());
		return this.nav.view(orders, null, (System.currentTimeMillis() - this.openedAt) / 1000.0, keysDown,
				(dx, dz) -> DenreishinkiRadarClient.terrainAt(bx + dx, bz + dz), 2,
				DenreishinkiOrdersClient.waiting(), DenreishinkiOrdersClient.emergencyWaiting(),
				DenreishinkiRadarClient.contactsFrom(px, pz), facing);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
		Minecraft minecraft = Minecraft.getInstance();
		Window window = minecraft.getWindow();
		float gui = window.getGuiScale();
		int realW = window.getWidth();
		int realH = window.getHeight();
		// Face pixels per texel come from the real window height, at least 1. Example: a
		// 1080-pixel window gives 1080/300=3, so the face is 444x852.
		this.scale = Math.max(1, realH / 300);
		long now = System.currentTimeMillis();
		float shown;
		if (this.closing) {
			long t = now - this.closingAt;
			if (t >= RISE_MS) {
				minecraft.gui.setScreen(null);
				return;
			}
			// Closing steps the face down in four quarter steps; at t=0 the floor gives 1, so
			// shown starts at 0.75. Example: t=130 gives floor(130/60+1)=3, shown=0.25. At t>=240
			// the screen is cleared before drawing.
			shown = 1.0F - (float) Math.floor(t / (RISE_MS / 4.0) + 1.0) / 4.0F;
		} else {
			// Opening steps up in quarters and clamps to 1. At t=0 shown is already 0.25, and from
			// 180 ms on it is 1.0.
			shown = Math.min(1.0F, (float) Math.floor((now - this.openedAt) / (RISE_MS / 4.0) + 1.0) / 4.0F);
		}
		// Only the top 262 of the 284 face rows rise into view.
		int visible = 262 * this.scale;
		this.faceX = (realW - 148 * this.scale) / 2.0F;
		this.faceY = realH - visible * shown;

		Set<String> down = new HashSet<>();
		// A key stays drawn as pressed for PRESS_MS after its last press. Entries are pruned each
		// frame, so the map only holds recent keys.
		this.pressedAt.entrySet().removeIf(entry -> now - entry.getValue() > PRESS_MS);
		down.addAll(this.pressedAt.keySet());
		int[] texel = texelAt(mouseX, mouseY);
		this.hover = texel == null ? null : PhoneFacePainter.keyAt(texel[0], texel[1]);

		List<PhoneOrder> orders = DenreishinkiOrdersClient.orders();
		// 20480 ints is the flat screen panel buffer that OrderPagePainter.paint fills before it
		// is laid into the face.
		int[] screen = new int[20480];
		OrderPagePainter.paint(screen, view(orders, down));
		int[] face = PhoneFacePainter.composite(screen, down, this.hover, this.scale);
		if (!upload(face, 148 * this.scale, 284 * this.scale)) {
			return;
		}
		// Undo the GUI scale so the face is drawn in real window pixels.
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			pose.scale(1.0F / gui, 1.0F / gui);
			// The dim backdrop fades with the rise, at up to alpha 0x70.
			graphics.fill(0, 0, realW, realH, ((int) (0x70 * shown) << 24) | 0x05070A);
			pose.translate(this.faceX, this.faceY);
			int w = 148 * this.scale;
			int h = 284 * this.scale;
			graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, 0, 0, 0.0F, 0.0F, w, h, w, h, w, h, -1);
		} finally {
			pose.popMatrix();
		}
	}

	private boolean upload(int[] argb, int w, int h) {
		try {
			// The image is rebuilt when the scale changes, because its size is 148x284 times the
			// scale. The old texture is released under the same id before the new one is
			// registered.
			if (this.image == null || this.texture == null || this.imageScale != this.scale) {
				if (this.texture != null) {
					Minecraft.getInstance().getTextureManager().release(TEXTURE);
				}
				this.image = new NativeImage(w, h, true);
				this.texture = new DynamicTexture(() -> "BleachCraft Denreishinki orders", this.image);
				Minecraft.getInstance().getTextureManager().register(TEXTURE, this.texture);
				this.imageScale = this.scale;
			}
			for (int y = 0; y < h; y++) {
				int row = y * w;
				for (int x = 0; x < w; x++) {
					this.image.setPixel(x, y, argb[row + x]);
				}
			}
			this.texture.upload();
			return true;
		} catch (RuntimeException exception) {
			BleachcraftMod.LOGGER.warn("Could not draw the Denreishinki orders screen", exception);
			// After a failure both fields are cleared, so the next frame builds a new image
			// instead of reusing a half-made one.
			this.texture = null;
			this.image = null;
			return false;
		}
	}
}
