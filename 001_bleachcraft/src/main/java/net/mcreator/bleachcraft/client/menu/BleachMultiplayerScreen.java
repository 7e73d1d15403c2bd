/*
 * Runs a keyboard-and-mouse multiplayer server browser drawn in the menu style, with an inline
 * form page for adding, editing or direct-connecting to a server. init loads the saved servers and
 * starts LAN detection once, and tick copies in newly found LAN servers; rebuild then lays out one
 * flat rows list: saved servers, one scanning row, then LAN servers. Selection, scrolling, drawing
 * and hit-testing all index that list. Each frame draws either the list and action chips or the
 * form, and refills the hit-box lists that the mouse handlers read on the next event. Drawing a
 * saved row starts its ping when its state is INITIAL. Escape stops detection and pings and starts
 * the leave phase, and tick returns to the parent screen once the curtain has closed.
 */
package net.mcreator.bleachcraft.client.menu;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.mojang.blaze3d.platform.NativeImage;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectType;
import net.minecraft.DefaultUncaughtExceptionHandler;
import net.minecraft.SharedConstants;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.server.LanServer;
import net.minecraft.client.server.LanServerDetection;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * The multiplayer screen in the BleachCraft menu style: a single scrolling
 * server list (saved servers at the top in the server list's own order, the
 * "scanning for local servers..." row, then live LAN servers below it), with
 * five actions beneath it (join, direct connect, add, edit, delete) plus
 * Refresh, and the Name / Address / Server resource packs form those actions
 * open.
 *
 * Server data, status pings, LAN detection and connecting use vanilla's own
 * {@link ServerList}, {@link ServerStatusPinger}, {@link LanServerDetection}
 * and {@link ConnectScreen}; enter or space joins, shift with up/down moves a
 * saved server, F5 refreshes. The rows slide in from the ribbon edge with a
 * stagger while the page arrives.
 *
 * Rows:
 *
 * <ul>
 *   <li>a saved server: its favicon, name, signal bars with ping and player
 *       count (or version and status for bad states), and its MOTD;
 *   <li>a separator: "Scanning for local servers..." with a travelling
 *       three-dot sweep;
 *   <li>a LAN server: its MOTD and address.
 * </ul>
 */
public final class BleachMultiplayerScreen extends Screen {

	// ---- Layout (fractions of the screen height or width) ----

	private static final float LIST_TOP = 0.125f;
	/**
	 * The list spans LIST_TOP to LIST_BOTTOM of the height; pageSize divides that span by the
	 * pitch, e.g. a height of 1000 gives 620 pixels, which fits 8 rows at a 75-pixel pitch.
	 */
	private static final float LIST_BOTTOM = 0.745f;
	/**
	 * Only a floor: pitch() takes the larger of this share of the height and the row height plus
	 * ROW_GAP_TEXELS.
	 */
	private static final float ROW_PITCH = 0.075f;
	/**
	 * rowRight adds 28 t2 texels to this share of the width; list rows, strips and form boxes all
	 * end there.
	 */
	private static final float ROW_RIGHT = 0.860f;
	/**
	 * Centre of the first line of action chips; drawActions wraps later chips onto lines further
	 * down.
	 */
	private static final float ACTIONS_Y = 0.800f;
	/**
	 * Form item i is centred at FORM_TOP + (i + 0.5) pitches, and the buttons line sits at (fields
	 * + 0.9) pitches.
	 */
	private static final float FORM_TOP = 0.160f;
	private static final float FORM_PITCH = 0.085f;

	/** Texels of gap added to a row's height for the minimum row pitch. */
	private static final int ROW_GAP_TEXELS = 4;

	// ---- Timing (seconds) ----

	private static final float[] ARRIVE_BLACK = {0.0f, 0.45f};
	/**
	 * Row i of the visible page (the scanning row counts) slides in from 0.20 + 0.04·i seconds for
	 * 0.12 seconds; e.g. the third row moves between 0.28 and 0.40 seconds.
	 */
	private static final float ARRIVE_ROWS_FROM = 0.20f;
	private static final float ARRIVE_STAGGER = 0.04f;
	private static final float ARRIVE_LENGTH = 0.12f;
	/**
	 * Window in seconds over which the action chips step in while arriving.
	 */
	private static final float[] ARRIVE_ACTIONS = {0.55f, 0.70f};
	/**
	 * After this many seconds the render pass switches to IDLE, even if no input has arrived.
	 */
	private static final float ARRIVE_END = 1.00f;
	/**
	 * The leave curtain closes over this many seconds, and tick switches screens once it has
	 * passed.
	 */
	private static final float LEAVE_BLACK = 0.35f;
	/**
	 * Time for a selection strip to open, measured from selectedAt.
	 */
	private static final float OPEN_SECONDS = 0.12f;

	// ---- Ink ----

	private static final int DANGER = 0xFFFF6B66;
	private static final int DANGER_ON_PAPER = 0xFFB3261E;
	private static final int QUIET_ON_PAPER = 0xB80A0C11;

	/**
	 * A single static pool shared by every instance of this screen, with five core threads. The
	 * threads are daemon threads, so they don't hold the JVM open. ping() submits each status
	 * request here, so the pinger and its callbacks run off the render thread. Uncaught exceptions
	 * go to the mod logger.
	 */
	private static final ThreadPoolExecutor PINGERS = new ScheduledThreadPoolExecutor(5,
			new ThreadFactoryBuilder().setNameFormat("BleachCraft Server Pinger #%d").setDaemon(true)
					.setUncaughtExceptionHandler(new DefaultUncaughtExceptionHandler(BleachcraftMod.LOGGER))
					.build());

	/**
	 * ARRIVE lasts until the first key or click, ARRIVE_END, or a still ground; LEAVE swallows
	 * keys until tick leaves.
	 */
	private enum Phase { ARRIVE, IDLE, LEAVE }

	/**
	 * The declaration order is load-bearing: it matches the keys array and actionBoxes in
	 * drawActions and the index kept in action.
	 */
	private enum Action { JOIN, DIRECT, ADD, EDIT, DELETE, REFRESH }

	private enum FormMode { ADD, EDIT, DIRECT }

	/**
	 * One list row: either a saved/direct server, a LAN server, or vanilla's
	 * scanning separator, which sits between the two groups.
	 */
	private record Row(@Nullable ServerData server, @Nullable LanServer lan, boolean scan) {
		/**
		 * Only the scanning row is refused; saved and LAN rows can both be selected and joined.
		 */
		boolean selectable() {
			return !scan;
		}
	}

	/**
	 * Restored by tick once the leave curtain has closed.
	 */
	private final Screen parent;
	/**
	 * Closed in removed(), which also runs when a confirm or connect screen is pushed over this
	 * one.
	 */
	private final MenuFrame frame = new MenuFrame("multiplayer", 0.45f, 0.45f);

	/**
	 * Shared by every submitted ping job; ticked from tick(), and its connections are dropped by
	 * shutdown and refresh.
	 */
	private final ServerStatusPinger pinger = new ServerStatusPinger();

	/** init() runs again on returning from sub-screens; the list is set up only once. */
	private boolean initialised;

	@Nullable
	private ServerList servers;
	@Nullable
	private LanServerDetection.LanServerList lanList;
	@Nullable
	private LanServerDetection.LanServerDetector lanDetector;

	/**
	 * An immutable snapshot replaced in tick; rebuild appends it after the scanning row.
	 */
	private List<LanServer> lanServers = List.of();
	/**
	 * Rebuilt whole by rebuild; selected, scroll, hovered and box[4] of rowBoxes all index into
	 * it.
	 */
	private final List<Row> rows = new ArrayList<>();

	/** Selected list row when not in the actions strip. */
	private int selected;
	/**
	 * Index of the first visible row, clamped to 0..rows.size() − page by selectRow, mouseScrolled
	 * and drawList.
	 */
	private int scroll;
	/** In the actions strip rather than the list. */
	private boolean inActions;
	/**
	 * Index into Action.values(); it only counts while inActions is true.
	 */
	private int action;
	/**
	 * Row index under the pointer from the last drawn boxes, or −1.
	 */
	private int hovered = -1;

	private Phase phase = Phase.ARRIVE;
	/**
	 * nanoTime origin of the current phase; reset on entering LEAVE so the curtain times from the
	 * key press.
	 */
	private long phaseStart = System.nanoTime();
	/**
	 * Restarts the strip's opening animation; stamped when the selection changes and when a form
	 * opens, closes or moves.
	 */
	private long selectedAt;

	/** Click-twice-to-join. */
	private long lastClick;
	/**
	 * Together with lastClick, detects a second click on the same row within 250 ms.
	 */
	private int lastClickRow = -1;

	// ---- Form pages ----

	@Nullable
	private FormMode form;
	/**
	 * In EDIT mode confirmForm changes this object in place; it is null for ADD and DIRECT.
	 */
	@Nullable
	private ServerData editing;
	/**
	 * The two fields are reused by every form; openForm resets their contents each time.
	 */
	private final MenuTextField nameField = new MenuTextField(32);
	private final MenuTextField addressField = new MenuTextField(255);
	/**
	 * The pending pack choice, written to a server only when the form is confirmed.
	 */
	private ServerData.ServerPackStatus packs = ServerData.ServerPackStatus.PROMPT;
	/** Index into formItems(). */
	private int formAt;
	/** 0=confirm, 1=Cancel. */
	private int formButton;

	// ---- Hit maps ----

	/** row: x0,y0,x1,y1,rowIndex. */
	private final List<int[]> rowBoxes = new ArrayList<>();
	/** action chips in {@link Action} order. */
	private final List<int[]> actionBoxes = new ArrayList<>();
	/** Form items: x0,y0,x1,y1,item, and for the button item the button index. */
	private final List<int[]> formBoxes = new ArrayList<>();

	/**
	 * The title is the masthead whenever no form is open.
	 */
	public BleachMultiplayerScreen(Screen parent) {
		super(Component.translatable("multiplayer.title"));
		this.parent = parent;
	}

	// ---- Lifecycle ----

	@Override
	protected void init() {
		CharacterSelectType.invalidateAdvances();
		// Detection is restarted only if shutdown cleared the detector and the screen isn't
		// leaving. Servers left PINGING when their pings were dropped go back to INITIAL, so the
		// next draw pings them again.
		if (initialised) {
			// Returning from the connect screen: detection and pings were stopped on joining.
			if (lanDetector == null && phase != Phase.LEAVE) {
				startLanDetection();
				for (int i = 0; i < servers.size(); i++) {
					if (servers.get(i).state() == ServerData.State.PINGING) {
						servers.get(i).setState(ServerData.State.INITIAL);
					}
				}
			}
			return;
		}
		// First run only: load saved servers, create the LAN list the detector fills, build the
		// rows and select the first selectable row.
		initialised = true;
		this.servers = new ServerList(minecraft);
		this.servers.load();
		this.lanList = new LanServerDetection.LanServerList();
		startLanDetection();
		rebuild();
		// With no saved or LAN servers firstSelectable returns 0, the scanning row, which
		// selectRow refuses, so selected stays on it.
		selectRow(firstSelectable(), false);
	}

	/**
	 * A failure is only logged; the list then holds saved servers and the scanning row.
	 */
	private void startLanDetection() {
		try {
			this.lanDetector = new LanServerDetection.LanServerDetector(lanList);
			this.lanDetector.start();
		} catch (Exception e) {
			BleachcraftMod.LOGGER.warn("Unable to start LAN server detection: {}", e.getMessage());
		}
	}

	/**
	 * Example: 3 saved and 2 LAN servers give rows 0–2 saved, 3 scanning, 4–5 LAN. If selected was
	 * 5 and a LAN server vanishes, the clamp gives 4. If the third saved server is deleted while
	 * selected is 2, row 2 becomes the scanning row, and the selection moves to firstSelectable,
	 * row 0.
	 */
	private void rebuild() {
		rows.clear();
		for (int i = 0; i < servers.size(); i++) {
			rows.add(new Row(servers.get(i), null, false));
		}
		rows.add(new Row(null, null, true));
		for (LanServer lan : lanServers) {
			rows.add(new Row(null, lan, false));
		}
		// Clamp the selection and keep it off the scanning row.
		selected = Math.max(0, Math.min(selected, rows.size() - 1));
		if (!rows.get(selected).selectable()) {
			selected = firstSelectable();
		}
	}

	/**
	 * Returns 0 when nothing is selectable; callers such as selectRow then reject that index.
	 */
	private int firstSelectable() {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).selectable()) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void tick() {
		// LAN detection can deliver between any two of our frames.
		List<LanServer> found = lanList == null ? null : lanList.takeDirtyServers();
		// A non-null result means the LAN list changed. After the rebuild only a selected saved
		// server is found again, by identity; a selected LAN row keeps its clamped index instead.
		if (found != null) {
			Row keep = rows.isEmpty() ? null : rows.get(selected);
			lanServers = List.copyOf(found);
			rebuild();
			if (keep != null) {
				for (int i = 0; i < rows.size(); i++) {
					if (rows.get(i).server() != null && rows.get(i).server() == keep.server()) {
						selected = i;
					}
				}
			}
		}
		// Advances the pinger's open connections every tick.
		pinger.tick();
		// Leave once the curtain has closed.
		if (phase == Phase.LEAVE && (MenuGround.still() || seconds(phaseStart) >= LEAVE_BLACK)) {
			// Leaves once the ground is still or LEAVE_BLACK seconds have passed since Escape.
			BleachMainMenuScreen.returnThroughBlack();
			minecraft.gui.setScreen(parent);
		}
	}

	@Override
	public void removed() {
		// LAN detection keeps running while a sub-screen such as the delete
		// confirmation is open; it stops when leaving or joining.
		frame.close();
	}

	/** Stops LAN ranging and the pingers. */
	private void shutdown() {
		// Interrupting and clearing the detector is what lets init restart detection on return
		// from the connect screen.
		if (lanDetector != null) {
			lanDetector.interrupt();
			lanDetector = null;
		}
		// Drops all open ping connections. Servers still in the PINGING state stay there until a
		// refresh or a return to this screen puts them back to INITIAL.
		pinger.removeAll();
	}

	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * Seconds, as a float, from a nanoTime stamp to now.
	 */
	private float seconds(long since) {
		return (System.nanoTime() - since) / 1_000_000_000.0f;
	}

	// ---- Server work ----

	private void ping(ServerData data) {
		// Called from every draw of a visible saved row, so the INITIAL guard is what limits it to
		// one request per state reset. Clearing motd and status hides the previous result while
		// the new ping runs.
		if (data.state() != ServerData.State.INITIAL) {
			return;
		}
		data.setState(ServerData.State.PINGING);
		data.motd = CommonComponents.EMPTY;
		data.status = CommonComponents.EMPTY;
		// The save callback is posted back to the client thread through minecraft.execute. The
		// completion callback sets SUCCESSFUL when the reported protocol equals the current
		// version's protocol and INCOMPATIBLE otherwise. An unresolved host or any other exception
		// marks the server UNREACHABLE with a red MOTD.
		PINGERS.submit(() -> {
			try {
				pinger.pingServer(data, () -> minecraft.execute(() -> servers.save()),
						() -> data.setState(data.protocol == SharedConstants.getCurrentVersion().protocolVersion()
								? ServerData.State.SUCCESSFUL : ServerData.State.INCOMPATIBLE),
						EventLoopGroupHolder.remote(minecraft.options.useNativeTransport()));
			} catch (UnknownHostException e) {
				data.setState(ServerData.State.UNREACHABLE);
				data.motd = Component.translatable("multiplayer.status.cannot_resolve").withColor(0xFFFF0000);
			} catch (Exception e) {
				data.setState(ServerData.State.UNREACHABLE);
				data.motd = Component.translatable("multiplayer.status.cannot_connect").withColor(0xFFFF0000);
			}
		});
	}

	/**
	 * Drops open pings and resets every saved server to INITIAL; only rows drawn afterwards are
	 * pinged again, so servers scrolled out of view wait until they are shown.
	 */
	private void refresh() {
		pinger.removeAll();
		for (int i = 0; i < servers.size(); i++) {
			servers.get(i).setState(ServerData.State.INITIAL);
		}
	}

	private void click() {
		MenuSounds.press();
	}

	// ---- Actions ----

	@Nullable
	private Row current() {
		// Null when selected is out of range; callers treat that as nothing selected.
		return selected >= 0 && selected < rows.size() ? rows.get(selected) : null;
	}

	/**
	 * JOIN needs any saved or LAN row, EDIT and DELETE need a saved row, and the remaining three
	 * actions are always available.
	 */
	private boolean enabled(Action which) {
		Row row = current();
		return switch (which) {
			case JOIN -> row != null && row.selectable();
			case EDIT, DELETE -> row != null && row.server() != null;
			case ADD, DIRECT, REFRESH -> true;
		};
	}

	private void act(Action which) {
		if (!enabled(which)) {
			return;
		}
		click();
		Row row = current();
		switch (which) {
			case JOIN -> join(row);
			case DIRECT -> openForm(FormMode.DIRECT);
			case ADD -> openForm(FormMode.ADD);
			case EDIT -> openForm(FormMode.EDIT);
			case DELETE -> {
				// The name is read before the screen changes, for the warning text. On yes the
				// callback removes the exact ServerData this row held, saves and rebuilds. Either
				// answer returns to this screen, where init's already-initialised branch runs.
				String name = row.server().name;
				minecraft.gui.setScreen(new ConfirmScreen(yes -> {
					if (yes) {
						servers.remove(row.server());
						servers.save();
						rebuild();
					}
					minecraft.gui.setScreen(this);
				}, Component.translatable("selectServer.deleteQuestion"),
						Component.translatable("selectServer.deleteWarning", name),
						Component.translatable("selectServer.deleteButton"), CommonComponents.GUI_CANCEL));
			}
			case REFRESH -> refresh();
		}
	}

	/**
	 * A LAN row gets a throwaway ServerData of type LAN, which is never added to the saved list.
	 * Detection and pings stop before connecting, and init restarts them on return.
	 */
	private void join(Row row) {
		if (row == null || !row.selectable()) {
			return;
		}
		ServerData data = row.server() != null ? row.server()
				: new ServerData(row.lan().getMotd(), row.lan().getAddress(), ServerData.Type.LAN);
		shutdown();
		ConnectScreen.startConnecting(this, minecraft, ServerAddress.parseString(data.ip), data, false, null);
	}

	/** Vanilla's shift+move, keeping selection and scroll on the moved server. */
	private void moveServer(int direction) {
		Row row = current();
		if (row == null || row.server() == null) {
			return;
		}
		int at = selected;
		int to = at + direction;
		if (to < 0 || to >= servers.size()) {
			return;
		}
		servers.swap(at, to);
		servers.save();
		rebuild();
		selectRow(to, false);
	}

	// ---- Selection ----

	private void selectRow(int index, boolean keepScroll) {
		if (index < 0 || index >= rows.size() || !rows.get(index).selectable()) {
			return;
		}
		// The strip animation restarts only for a new row or on coming back from the actions
		// strip.
		if (index != selected || inActions) {
			selectedAt = System.nanoTime();
		}
		selected = index;
		inActions = false;
		if (!keepScroll) {
			int page = pageSize();
			if (index - 1 < scroll) {
				scroll = Math.max(0, index - 1);
			}
			if (index + 1 >= scroll + page) {
				scroll = index + 2 - page;
			}
			scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - page)));
		}
		if (minecraft.getNarrator().isActive()) {
			minecraft.getNarrator().saySystemNow(Component.literal(rowName(rows.get(index)) + ". "
					+ describeRow(rows.get(index))));
		}
	}

	/**
	 * Skips the scanning row. It returns false at either end, which keyPressed uses on Down to
	 * move focus into the actions strip.
	 */
	private boolean stepList(int delta) {
		int index = selected;
		while (true) {
			index += delta;
			if (index < 0 || index >= rows.size()) {
				// Ran off the end of the list.
				return false;
			}
			if (rows.get(index).selectable()) {
				selectRow(index, false);
				return true;
			}
		}
	}

	/**
	 * Keeps the requested index if that action is enabled, otherwise takes the first enabled one.
	 * E.g. selectAction(0) with no selectable row lands on DIRECT, index 1.
	 */
	private void selectAction(int index) {
		// Selection skips disabled actions.
		List<Integer> enabled = new ArrayList<>();
		for (int at = 0; at < Action.values().length; at++) {
			if (enabled(Action.values()[at])) {
				enabled.add(at);
			}
		}
		if (enabled.isEmpty()) {
			return;
		}
		inActions = true;
		action = enabled.contains(index) ? index : enabled.getFirst();
	}

	// ---- Forms ----

	private void openForm(FormMode mode) {
		Row row = current();
		if (mode == FormMode.EDIT && (row == null || row.server() == null)) {
			return;
		}
		form = mode;
		editing = mode == FormMode.EDIT ? row.server() : null;
		nameField.setValue(editing != null ? editing.name : "");
		addressField.setValue(editing != null ? editing.ip : mode == FormMode.DIRECT ? minecraft.options.lastMpIp : "");
		packs = editing != null ? editing.getResourcePackStatus() : ServerData.ServerPackStatus.PROMPT;
		formAt = 0;
		formButton = 0;
		selectedAt = System.nanoTime();
	}

	private void closeForm() {
		form = null;
		editing = null;
		selectedAt = System.nanoTime();
	}

	/** The form's items in order; direct connect has only address and buttons. */
	private List<String> formItems() {
		return form == FormMode.DIRECT ? List.of("address", "buttons")
				: List.of("name", "address", "packs", "buttons");
	}

	/**
	 * Only the address is checked; a blank name becomes the default server name on confirm.
	 */
	private boolean formValid() {
		return ServerAddress.isValidAddress(addressField.value().trim());
	}

	/** Confirm: save the server (add/edit) or connect (direct), like vanilla. */
	private void confirmForm() {
		if (!formValid()) {
			return;
		}
		click();
		String address = addressField.value().trim();
		String name = nameField.value().trim().isEmpty() ? I18n.get("selectServer.defaultName") : nameField.value().trim();
		if (form == FormMode.DIRECT) {
			minecraft.options.lastMpIp = address;
			minecraft.options.save();
			ServerData data = servers.get(address);
			if (data == null) {
				data = new ServerData(I18n.get("selectServer.defaultName"), address, ServerData.Type.OTHER);
				servers.add(data, true);
				servers.save();
			}
			closeForm();
			shutdown();
			ConnectScreen.startConnecting(this, minecraft, ServerAddress.parseString(data.ip), data, false, null);
			return;
		}
		// ADD first asks unhide for an existing entry with this address. If one comes back, it
		// takes the new name, icon and pack choice, so no second entry is added. The row with that
		// address is then selected.
		if (form == FormMode.ADD) {
			ServerData data = new ServerData(name, address, ServerData.Type.OTHER);
			data.setResourcePackStatus(packs);
			ServerData unhidden = servers.unhide(address);
			if (unhidden != null) {
				unhidden.copyNameIconFrom(data);
				unhidden.setResourcePackStatus(packs);
			} else {
				servers.add(data, false);
			}
			servers.save();
			rebuild();
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i).server() != null && rows.get(i).server().ip.equals(address)) {
					closeForm();
					selectRow(i, false);
					return;
				}
			}
		} else if (editing != null) {
			// Changing the address resets the state to INITIAL, so the edited server is pinged
			// afresh on the next draw.
			boolean moved = !editing.ip.equals(address);
			editing.name = name;
			editing.ip = address;
			editing.setResourcePackStatus(packs);
			if (moved) {
				editing.setState(ServerData.State.INITIAL);
			}
			servers.save();
			rebuild();
		}
		closeForm();
	}

	@Nullable
	private MenuTextField field(String item) {
		return item.equals("name") ? nameField : item.equals("address") ? addressField : null;
	}

	/**
	 * Cycles PROMPT → ENABLED → DISABLED and wraps; floorMod keeps the step from PROMPT backwards
	 * in range: floorMod(−1, 3) = 2, DISABLED.
	 */
	private void cyclePacks(int direction) {
		ServerData.ServerPackStatus[] order = {ServerData.ServerPackStatus.PROMPT,
				ServerData.ServerPackStatus.ENABLED, ServerData.ServerPackStatus.DISABLED};
		int at = Arrays.asList(order).indexOf(packs);
		packs = order[Math.floorMod(at + direction, order.length)];
	}

	// ---- Keys ----

	private void finishArrival() {
		if (phase == Phase.ARRIVE) {
			phase = Phase.IDLE;
		}
	}

	/**
	 * Up, Down and Tab move between items without wrapping. Left and Right change packs, or pick a
	 * button; Confirm can only be picked while the address is valid.
	 */
	private boolean formKey(KeyEvent event) {
		List<String> items = formItems();
		String item = items.get(formAt);
		int key = event.key();
		if (event.isEscape()) {
			click();
			closeForm();
			return true;
		}
		if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_TAB) {
			int direction = key == GLFW.GLFW_KEY_UP || (key == GLFW.GLFW_KEY_TAB && event.hasShiftDown()) ? -1 : 1;
			formAt = Math.max(0, Math.min(items.size() - 1, formAt + direction));
			selectedAt = System.nanoTime();
			return true;
		}
		if (item.equals("packs") && (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT)) {
			cyclePacks(key == GLFW.GLFW_KEY_RIGHT ? 1 : -1);
			return true;
		}
		if (item.equals("buttons") && (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT)) {
			int next = key == GLFW.GLFW_KEY_RIGHT ? 1 : 0;
			if (next == 1 || formValid()) {
				formButton = next;
			}
			return true;
		}
		// Enter runs the chosen button, or cycles packs. On a field before the last one it
		// advances: for ADD, name → address → packs. For DIRECT, whose only field is the last one
		// (0 is not < 2 − 2), it confirms when valid and otherwise jumps to Cancel.
		if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
			if (item.equals("buttons")) {
				if (formButton == 0) {
					confirmForm();
				} else {
					click();
					closeForm();
				}
			} else if (item.equals("packs")) {
				cyclePacks(1);
			} else if (formAt < items.size() - 2) {
				formAt++;
			} else if (formValid()) {
				confirmForm();
			} else {
				formAt = items.size() - 1;
				formButton = 1;
			}
			return true;
		}
		// Any other key goes to the focused text field; packs and buttons have none, so the key is
		// reported unhandled.
		MenuTextField field = field(item);
		return field != null && field.keyPressed(event);
	}

	/**
	 * During LEAVE every key is swallowed. Escape is handled here rather than by vanilla closing,
	 * because shouldCloseOnEsc is false, so that the curtain can close first.
	 */
	@Override
	public boolean keyPressed(KeyEvent event) {
		if (phase == Phase.LEAVE) {
			return true;
		}
		finishArrival();
		if (form != null) {
			return formKey(event);
		}
		int key = event.key();
		if (event.isEscape()) {
			shutdown();
			phase = Phase.LEAVE;
			phaseStart = System.nanoTime();
			return true;
		}
		// F5: refresh (vanilla's key).
		if (key == GLFW.GLFW_KEY_F5) {
			act(Action.REFRESH);
			return true;
		}
		// In the actions strip, Left and Right walk to the next enabled action and stop at either
		// end; Up returns to the list at the same row.
		if (inActions) {
			switch (key) {
				case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_RIGHT -> {
					int step = key == GLFW.GLFW_KEY_RIGHT ? 1 : -1;
					for (int at = action + step; at >= 0 && at < Action.values().length; at += step) {
						if (enabled(Action.values()[at])) {
							action = at;
							break;
						}
					}
				}
				// If the current row isn't selectable, e.g. only the scanning row exists,
				// selectRow refuses it and focus stays in the strip.
				case GLFW.GLFW_KEY_UP -> selectRow(selected, false);
				case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> act(Action.values()[action]);
				default -> {
					return false;
				}
			}
			return true;
		}
		switch (key) {
			// Plain Down past the last selectable row enters the actions strip; with Shift held it
			// moves the saved server instead.
			case GLFW.GLFW_KEY_DOWN -> {
				if (event.hasShiftDown()) {
					moveServer(1);
				} else if (!stepList(1)) {
					selectAction(0);
				}
			}
			case GLFW.GLFW_KEY_UP -> {
				if (event.hasShiftDown()) {
					moveServer(-1);
				} else {
					stepList(-1);
				}
			}
			case GLFW.GLFW_KEY_HOME -> selectRow(firstSelectable(), false);
			case GLFW.GLFW_KEY_END -> {
				for (int i = rows.size() - 1; i >= 0; i--) {
					if (rows.get(i).selectable()) {
						selectRow(i, false);
						break;
					}
				}
			}
			case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_SPACE -> act(Action.JOIN);
			case GLFW.GLFW_KEY_DELETE -> act(Action.DELETE);
			default -> {
				return false;
			}
		}
		return true;
	}

	/**
	 * Characters reach only the focused text field of an open form.
	 */
	@Override
	public boolean charTyped(CharacterEvent event) {
		if (form != null) {
			MenuTextField field = field(formItems().get(formAt));
			return field != null && field.charTyped(event);
		}
		return false;
	}

	/**
	 * Boxes are half-open: the left and top edges hit, the right and bottom edges don't.
	 */
	private static boolean within(int[] box, float x, float y) {
		return box != null && x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
	}

	// ---- Mouse ----

	@Override
	public void mouseMoved(double mouseX, double mouseY) {
		MenuMetrics m = MenuMetrics.of(minecraft);
		float x = m.real(mouseX);
		float y = m.real(mouseY);
		hovered = -1;
		if (form != null) {
			return;
		}
		for (int[] box : rowBoxes) {
			if (within(box, x, y)) {
				hovered = box[4];
			}
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// A click during arrival first ends the arrival, so it is handled at once; during LEAVE
		// the phase isn't IDLE, so the click is ignored.
		finishArrival();
		if (phase != Phase.IDLE || event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
			return false;
		}
		MenuMetrics m = MenuMetrics.of(minecraft);
		float x = m.real(event.x());
		float y = m.real(event.y());
		if (form != null) {
			// Field boxes carry their item index; button chips carry the buttons item and the
			// button index in box[5]. Clicking a field only focuses it; clicking the left half of
			// the pack row steps back.
			for (int[] box : formBoxes) {
				if (within(box, x, y)) {
					List<String> items = formItems();
					formAt = box[4];
					selectedAt = System.nanoTime();
					String item = items.get(formAt);
					if (item.equals("packs")) {
						cyclePacks(x < (box[0] + box[2]) / 2.0f ? -1 : 1);
					} else if (item.equals("buttons")) {
						formButton = box[5];
						if (formButton == 0) {
							confirmForm();
						} else {
							click();
							closeForm();
						}
					}
					return true;
				}
			}
			return false;
		}
		// actionBoxes follows Action order, so a chip's index maps straight to its action; act
		// itself ignores disabled ones.
		for (int i = 0; i < actionBoxes.size(); i++) {
			if (within(actionBoxes.get(i), x, y)) {
				act(Action.values()[i]);
				return true;
			}
		}
		for (int[] box : rowBoxes) {
			if (within(box, x, y) && rows.get(box[4]).selectable()) {
				long now = System.currentTimeMillis();
				// Either the platform's double-click flag or a repeat click on the same row within
				// 250 ms joins.
				boolean twice = (lastClickRow == box[4] && now - lastClick < 250) || doubleClick;
				selectRow(box[4], true);
				lastClick = now;
				lastClickRow = box[4];
				if (twice) {
					act(Action.JOIN);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// Each notch moves one row, upward for positive scrollY; the selection doesn't follow, so
		// it can scroll out of view.
		if (form != null || scrollY == 0) {
			return false;
		}
		int page = pageSize();
		scroll = Math.max(0, Math.min(Math.max(0, rows.size() - page), scroll + (scrollY > 0 ? -1 : 1)));
		return true;
	}

	// ---- Descriptions ----

	private static String rowName(Row row) {
		if (row.server() != null) {
			return row.server().name;
		}
		return row.lan() != null ? Component.translatable("lanServer.title").getString() : "";
	}

	/** The focused element's full description (vanilla's own information). */
	private String describeRow(Row row) {
		if (row == null || row.scan()) {
			return "";
		}
		if (row.lan() != null) {
			return row.lan().getMotd() + " - " + row.lan().getAddress() + " - "
					+ Component.translatable("bleachcraft.multiplayer.lan").getString();
		}
		ServerData data = row.server();
		List<String> parts = new ArrayList<>();
		parts.add(data.ip);
		switch (data.state()) {
			case SUCCESSFUL -> {
				parts.add(Component.translatable("multiplayer.status.ping", data.ping).getString());
				if (!data.playerList.isEmpty()) {
					StringBuilder list = new StringBuilder();
					for (Component line : data.playerList) {
						list.append(list.isEmpty() ? "" : ", ").append(line.getString());
					}
					parts.add(list.toString());
				}
			}
			case INCOMPATIBLE -> parts.add(
					Component.translatable("multiplayer.status.incompatible").getString() + " "
							+ data.version.getString());
			case UNREACHABLE -> {
				parts.add(data.motd.getString());
				parts.add(Component.translatable("multiplayer.status.no_connection").getString());
			}
			default -> parts.add(Component.translatable("multiplayer.status.pinging").getString());
		}
		return String.join(" - ", parts);
	}

	/**
	 * Builds the key from the lowercased enum name, e.g. DIRECT gives
	 * "bleachcraft.multiplayer.action.direct".
	 */
	private String describeAction(Action which) {
		return Component.translatable("bleachcraft.multiplayer.action." + which.name().toLowerCase(Locale.ROOT)).getString();
	}

	private String describeForm() {
		String item = formItems().get(formAt);
		if (item.equals("name")) {
			return Component.translatable("bleachcraft.multiplayer.field.name").getString();
		}
		if (item.equals("address")) {
			return Component.translatable("bleachcraft.multiplayer.field.address").getString();
		}
		if (item.equals("packs")) {
			return Component.translatable("bleachcraft.multiplayer.field.packs").getString();
		}
		// On the buttons line the text depends on the chosen button and, for Confirm, on whether
		// the address is valid.
		return formButton == 0
				? (formValid() ? Component.translatable(confirmKey()).getString() + "."
						: Component.translatable("bleachcraft.multiplayer.form.invalid").getString())
				: Component.translatable("bleachcraft.multiplayer.form.cancel").getString();
	}

	private String confirmKey() {
		return form == FormMode.DIRECT ? "selectServer.select" : "gui.done";
	}

	// ---- Layout metrics ----

	/** A list row's height: the name line and two MOTD lines plus a margin. */
	private int rowHeight(MenuMetrics m) {
		int content = 16 * m.t2() + 3 * m.t2() + 40 * m.t3();
		return ((int) Math.ceil(content / (float) m.t2()) + 6) * m.t2();
	}

	private float pitch(MenuMetrics m) {
		// E.g. height 1000 and t2 = 2: max(75, 90 + 8) = 98 pixels per row.
		return Math.max(ROW_PITCH * m.height(), rowHeight(m) + ROW_GAP_TEXELS * m.t2());
	}

	private int pageSize() {
		MenuMetrics m = MenuMetrics.of(minecraft);
		// Continuing that example: 620 / 98 = 6.3, so 6 rows per page; never fewer than 1.
		return Math.max(1, (int) Math.floor(((LIST_BOTTOM - LIST_TOP) * m.height()) / pitch(m)));
	}

	private float rowRight(MenuMetrics m) {
		return ROW_RIGHT * m.width() + 28 * m.t2();
	}

	// ---- Rendering ----

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// No vanilla background: the menu paints its own ground. Deferred
		// subtitles are still extracted here.
		minecraft.gui.hud.extractDeferredSubtitles();
	}

	private final MenuSounds.Hover hover = new MenuSounds.Hover();

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// The key string changes whenever focus moves between form items, action chips or rows.
		hover.track(form != null ? "form:" + formAt + ":" + formButton : inActions ? "action:" + action : "row:" + selected);
		MenuMetrics m = MenuMetrics.of(minecraft);
		boolean still = MenuGround.still();
		float t = seconds(phaseStart);
		// Arrival also ends here by time or a still ground, even without input.
		if (phase == Phase.ARRIVE && (still || t >= ARRIVE_END)) {
			phase = Phase.IDLE;
		}
		boolean arriving = phase == Phase.ARRIVE;

		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		try {
			// Everything is drawn in units scaled by 1 / guiScale; the hit boxes recorded during
			// drawing use the same units.
			pose.scale(1.0f / m.guiScale(), 1.0f / m.guiScale());
			frame.ground.draw(graphics, m);

			float markerY = 0.0f;
			if (form == null) {
				markerY = drawList(graphics, m, still, arriving, t);
				float actions = arriving && !still
						? MenuPaint.heldStep(MenuPaint.progress(t, ARRIVE_ACTIONS[0], ARRIVE_ACTIONS[1]), 3) : 1.0f;
				float actionsY = drawActions(graphics, m, actions);
				if (inActions) {
					markerY = actionsY;
				}
			} else {
				// With a form open, the list and action boxes are emptied, so no stale row or chip
				// can be hovered or clicked.
				rowBoxes.clear();
				actionBoxes.clear();
				markerY = drawForm(graphics, m);
			}

			frame.drawRibbon(graphics, m, 1.0f);
			Component masthead = form == null ? title : switch (form) {
				case ADD -> Component.translatable("manageServer.add.title");
				case EDIT -> Component.translatable("manageServer.edit.title");
				case DIRECT -> Component.translatable("selectServer.direct");
			};
			frame.drawMasthead(graphics, font, m, masthead, 1.0f);
			// markerY stays 0 when nothing visible is selected, e.g. a selected row scrolled off
			// the page.
			if (markerY > 0.0f) {
				frame.drawMarker(graphics, m, markerY, 1.0f);
			}

			graphics.nextStratum();
			String description = form != null ? describeForm()
					: inActions ? describeAction(Action.values()[action]) : describeRow(current());
			List<MenuFrame.Hint> hints = form != null
					? List.of(MenuFrame.Hint.icon(MenuIcons.UPDOWN, "bleachcraft.menu.hint.select"),
							MenuFrame.Hint.key("key.bleachcraft.menu.enter", "bleachcraft.menu.hint.confirm"),
							MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.cancel"))
					: List.of(MenuFrame.Hint.icon(MenuIcons.UPDOWN, "bleachcraft.menu.hint.select"),
							MenuFrame.Hint.key("key.bleachcraft.menu.enter", "bleachcraft.menu.hint.join"),
							new MenuFrame.Hint(List.of("key.bleachcraft.menu.shift"), MenuIcons.UPDOWN,
									Component.translatable("bleachcraft.menu.hint.move")),
							MenuFrame.Hint.key("key.bleachcraft.menu.f5", "bleachcraft.menu.hint.refresh"),
							MenuFrame.Hint.key("key.bleachcraft.menu.esc", "bleachcraft.menu.hint.back"));
			frame.drawFooter(graphics, font, m, description, hints, 1.0f);

			float curtain = 0.0f;
			// Arriving, the curtain opens from 1 to 0 over ARRIVE_BLACK; leaving, it closes from 0
			// to 1 over LEAVE_BLACK. A still ground jumps straight to the end value.
			if (arriving) {
				curtain = still ? 0.0f : 1.0f - MenuPaint.easeOut(MenuPaint.progress(t, ARRIVE_BLACK[0], ARRIVE_BLACK[1]));
			} else if (phase == Phase.LEAVE) {
				curtain = still ? 1.0f : MenuPaint.easeInOut(MenuPaint.progress(t, 0.0f, LEAVE_BLACK));
			}
			frame.drawCurtain(graphics, m, curtain);
		} finally {
			pose.popMatrix();
		}
	}

	/** @return the selected row's centre y, or 0. */
	private float drawList(GuiGraphicsExtractor graphics, MenuMetrics m, boolean still, boolean arriving, float t) {
		int t1 = m.t1();
		int t2 = m.t2();
		int t3 = m.t3();
		int rowH = rowHeight(m);
		float pitch = pitch(m);
		int page = pageSize();
		// Re-clamped each frame, because the page size follows the current window size.
		scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - page)));
		float inset = MenuFrame.inset(m);
		float right = rowRight(m);
		rowBoxes.clear();
		float markerY = 0.0f;
		int order = 0;
		for (int index = scroll; index < Math.min(rows.size(), scroll + page); index++) {
			Row row = rows.get(index);
			int slot = index - scroll;
			float centreY = LIST_TOP * m.height() + (slot + 0.5f) * pitch;
			int top = Math.round(centreY - rowH / 2.0f);
			float amount = 1.0f;
			if (arriving && !still) {
				float start = ARRIVE_ROWS_FROM + order * ARRIVE_STAGGER;
				amount = MenuPaint.heldStep(MenuPaint.progress(t, start, start + ARRIVE_LENGTH), 3);
			}
			order++;
			if (amount <= 0.0f) {
				continue;
			}
			// While arriving, each row slides in from the left, starting three texels back.
			int slide = amount >= 1.0f ? 0 : -Math.round((1.0f - amount) * 3.0f) * t2;
			int left = Math.round(MenuChrome.ribbonX(m, centreY) + inset) + slide;
			rowBoxes.add(new int[] {left, top, Math.round(right), top + rowH, index});
			if (row.scan()) {
				String scan = Component.translatable("lanServer.scanning").getString();
				int y = Math.round(centreY - 8 * t3);
				MenuType.draw(graphics, font, scan, left + 8 * t2, y, t3, 1.0f, MenuPaint.fade(0xFFB7BEC9, amount));
				// Frames advance every 150 ms through a four-frame cycle, so the capital O sweeps
				// right and back.
				String dots = new String[] {"O o o", "o O o", "o o O", "o O o"}[(int) ((System.currentTimeMillis() / 150) % 4)];
				MenuType.draw(graphics, font, dots, left + 8 * t2 + MenuType.width(font, scan, t3, 1.0f) + 8 * t2, y,
						t3, 2.0f, MenuPaint.fade(0xFFEEF1F5, amount));
				continue;
			}
			boolean isSelected = index == selected;
			if (isSelected) {
				markerY = centreY;
				// The selected row's strip opens over OPEN_SECONDS from selectedAt, and the arrow
				// marker is aimed at its centre.
				float open = MenuPaint.heldStep(seconds(selectedAt) / OPEN_SECONDS, 3);
				frame.drawStrip(graphics, m, top, right + slide, t2, rowH / t2, open, amount);
			} else {
				// Unselected rows that MenuChrome.striped marks get a faint strip, and the hovered
				// row gets a light fill that stops 28 t2 short of the right edge.
				if (MenuChrome.striped(index)) {
					frame.drawStrip(graphics, m, top, right + slide, t2, rowH / t2, 1.0f, amount * 0.08f);
				}
				if (index == hovered) {
					graphics.fill(left, top, Math.round(right) - 28 * t2, top + rowH, MenuPaint.fade(0x0DEEF1F5, amount));
				}
			}
			drawServerRow(graphics, m, index, row, left, top, rowH, Math.round(right), isSelected, index == hovered, amount);
		}
		// Paging chevrons above and below the list when rows are scrolled out of view.
		MenuTextures.Tex up = frame.icon("chevron_up", MenuIcons.CHEVRON_UP);
		MenuTextures.Tex down = frame.icon("chevron_down", MenuIcons.CHEVRON_DOWN);
		// The chevrons show only when rows are hidden above the scroll position or below the page.
		if (scroll > 0) {
			float upY = LIST_TOP * m.height() - 3 * t2;
			MenuTextures.draw(graphics, up, Math.round(MenuChrome.ribbonX(m, upY) + inset + 8 * t2), Math.round(upY - 5 * t2), t2, 0xFF2B52F0);
		}
		if (scroll + page < rows.size()) {
			float downY = LIST_BOTTOM * m.height() + t2;
			MenuTextures.draw(graphics, down, Math.round(MenuChrome.ribbonX(m, downY) + inset + 8 * t2), Math.round(downY), t2, 0xFF2B52F0);
		}
		return markerY;
	}

	/**
	 * onPaper means the row is the selected one, drawn on its strip, so darker inks are chosen.
	 * Drawing a saved row is also what starts its ping.
	 */
	private void drawServerRow(GuiGraphicsExtractor graphics, MenuMetrics m, int index, Row row, int left, int top,
			int rowH, int right, boolean onPaper, boolean hot, float alpha) {
		int t1 = m.t1();
		int t2 = m.t2();
		int t3 = m.t3();
		ServerData data = row.server();
		if (data != null) {
			ping(data);
		}
		int contentLeft = left + 8 * t2;
		int statusRight = right - 36 * t2;

		// Favicon: the server's icon resampled to the row's icon size; a
		// placeholder glyph for saved servers until one arrives. It rides the
		// strip, so darker on printed paper.
		int iconSize = 16 * t1;
		// The icon is 16·t1 square and centred vertically; a saved server without icon bytes gets
		// the placeholder glyph instead.
		int iconTop = top + (rowH - iconSize) / 2;
		MenuTextures.Tex favicon = data == null ? null : favicon(data, iconSize);
		if (favicon != null) {
			MenuTextures.draw(graphics, favicon, contentLeft, iconTop, 1.0f, MenuPaint.white(alpha));
		} else if (data != null) {
			MenuTextures.Tex unknown = frame.icon("unknown_server", MenuIcons.UNKNOWN_SERVER);
			MenuTextures.draw(graphics, unknown, contentLeft, iconTop, t1,
					MenuPaint.fade(onPaper ? 0x8C0A0C11 : 0xFF8B93A0, alpha));
		}

		int textLeft = contentLeft + iconSize + 6 * t2;
		// The name line, a three-texel gap, then two MOTD lines, centred in the row.
		int content = 16 * t2 + 3 * t2 + 40 * t3;
		// The name and MOTD block is centred in the row with the same content height as rowHeight.
		int nameTop = top + (rowH - content) / 2;
		int motdTop = nameTop + 16 * t2 + 3 * t2;
		int ink = onPaper ? 0xFF0A0C11 : hot ? 0xFFFFFFFF : 0xFFD7DAE1;
		int quiet = onPaper ? QUIET_ON_PAPER : 0xFF8B93A0;
		int soft = onPaper ? QUIET_ON_PAPER : 0xFFD7DAE1;
		int danger = onPaper ? DANGER_ON_PAPER : DANGER;

		// Right side: signal + ping + count for reachable servers; a cross and
		// a warning colour for bad states.
		int statusLeft = statusRight;
		String detail = "";
		int detailColour = quiet;
		if (data != null) {
			int signalW = 14 * t2;
			// Aligns the 8-texel-tall signal's bottom 2 texels above the bottom of the 16-texel
			// name line.
			int signalTop = nameTop + 16 * t2 - 8 * t2 - 2 * t2;
			switch (data.state()) {
				case PINGING, INITIAL -> {
					// A sweep up and down the bars while waiting.
					int phase = (int) (System.currentTimeMillis() / 150 % 8);
					drawSignal(graphics, statusRight - signalW, signalTop, t2, phase < 5 ? phase + 1 : 8 - phase,
							onPaper, alpha);
					statusLeft = statusRight - signalW;
				}
				case INCOMPATIBLE, UNREACHABLE -> {
					MenuTextures.Tex cross = frame.icon("cross", MenuIcons.CROSS);
					MenuTextures.draw(graphics, cross, statusRight - cross.width() * t2, signalTop, t2,
							MenuPaint.fade(danger, alpha));
					statusLeft = statusRight - cross.width() * t2;
					if (data.state() == ServerData.State.INCOMPATIBLE) {
						String version = data.version.getString();
						int w = MenuType.width(font, version, t2, 1.0f);
						statusLeft = statusRight - cross.width() * t2 - 4 * t2 - w;
						MenuType.draw(graphics, font, version, statusLeft, nameTop, t2, 1.0f, MenuPaint.fade(danger, alpha));
						detail = Component.translatable("multiplayer.status.incompatible").getString();
						detailColour = danger;
					} else {
						detail = Component.translatable("multiplayer.status.no_connection").getString();
					}
				}
				default -> {
					// The default branch covers reachable servers: bars from the ping, the status
					// text to their left (drawn quieter when it reads "???"), and the ping text
					// under it.
					drawSignal(graphics, statusRight - signalW, signalTop, t2, bars(data.ping), onPaper, alpha);
					String players = data.status.getString();
					int w = MenuType.width(font, players, t2, 1.0f);
					statusLeft = statusRight - signalW - 4 * t2 - w;
					MenuType.draw(graphics, font, players, statusLeft, nameTop, t2, 1.0f,
							MenuPaint.fade(players.equals("???") ? quiet : soft, alpha));
					detail = Component.translatable("multiplayer.status.ping", data.ping).getString();
				}
			}
			if (!detail.isEmpty()) {
				MenuType.drawRight(graphics, font, detail, statusRight, motdTop, t3, 1.0f, MenuPaint.fade(detailColour, alpha));
			}
		}

		String name = data != null ? data.name : Component.translatable("lanServer.title").getString();
		// The name is ellipsised into the room left of whatever status was drawn on the right.
		MenuType.draw(graphics, font, CharacterSelectType.ellipsise(font, name, t2, t2, statusLeft - textLeft - 6 * t2),
				textLeft, nameTop, t2, 1.0f, MenuPaint.fade(ink, alpha));

		// The MOTD (or a LAN server's MOTD and address); a pinging note until
		// the status arrives.
		int motdRoom = statusRight - textLeft - 6 * t2 - (detail.isEmpty() ? 0
				: MenuType.width(font, detail, t3, 1.0f) + 6 * t2);
		// LAN rows show their MOTD and, one 20·t3 line lower, their address; waiting servers show
		// the pinging note.
		if (data == null) {
			MenuType.draw(graphics, font, CharacterSelectType.ellipsise(font, row.lan().getMotd(), t3, t3, motdRoom),
					textLeft, motdTop, t3, 1.0f, MenuPaint.fade(soft, alpha));
			MenuType.draw(graphics, font, row.lan().getAddress(), textLeft, motdTop + 20 * t3, t3, 1.0f,
					MenuPaint.fade(soft, alpha));
		} else if (data.state() == ServerData.State.PINGING || data.state() == ServerData.State.INITIAL) {
			MenuType.draw(graphics, font, Component.translatable("multiplayer.status.pinging").getString(), textLeft,
					motdTop, t3, 1.0f, MenuPaint.fade(quiet, alpha));
		} else {
			boolean error = data.state() == ServerData.State.UNREACHABLE;
			// Up to two MOTD lines of 20 t3 each; unreachable servers use the danger ink.
			MotdDrawer.draw(graphics, font, data.motd, textLeft, motdTop, t3, motdRoom, 20 * t3, 2,
					onPaper || error, error ? danger : soft, alpha);
		}
	}

	/** The signal's lit bars for a ping. */
	private static int bars(long ping) {
		if (ping < 150L) {
			return 5;
		}
		if (ping < 300L) {
			return 4;
		}
		if (ping < 600L) {
			return 3;
		}
		return ping < 1000L ? 2 : 1;
	}

	/** Five rising bars: lit as many as asked, the rest dim. */
	private static void drawSignal(GuiGraphicsExtractor graphics, int left, int top, int t, int filled, boolean onPaper, float alpha) {
		int lit = onPaper ? 0xFF0A0C11 : 0xFFEEF1F5;
		int dark = onPaper ? 0x400A0C11 : 0x738B93A0;
		int[] heights = {2, 3, 5, 6, 8};
		for (int index = 0; index < heights.length; index++) {
			int x = left + index * 3 * t;
			graphics.fill(x, top + (8 - heights[index]) * t, x + 2 * t, top + 8 * t,
					MenuPaint.fade(index < filled ? lit : dark, alpha));
		}
	}

	@Nullable
	private MenuTextures.Tex favicon(ServerData data, int size) {
		byte[] bytes = data.getIconBytes();
		if (bytes == null) {
			return null;
		}
		// The texture name comes from the address hash. The variant key holds the size and a hash
		// of the icon bytes, so a new icon or row size asks for a different image. If decoding
		// fails it yields null.
		String name = "favicon_" + Integer.toHexString(data.ip.hashCode());
		return frame.textures.get(name, size + "/" + Arrays.hashCode(bytes), () -> {
			try (NativeImage source = NativeImage.read(bytes)) {
				NativeImage out = new NativeImage(size, size, true);
				// The decoded icon is scaled across its full area into a size×size image; the
				// source image is closed by the try block.
				source.resizeSubRectTo(0, 0, source.getWidth(), source.getHeight(), out);
				return out;
			} catch (Exception e) {
				return null;
			}
		});
	}

	/** @return the actions line's centre y. */
	private float drawActions(GuiGraphicsExtractor graphics, MenuMetrics m, float alpha) {
		int t2 = m.t2();
		float centreY = ACTIONS_Y * m.height();
		int start = Math.round(MenuChrome.ribbonX(m, centreY) + MenuFrame.inset(m) + 8 * t2);
		int x = start;
		int h = 24 * t2;
		int top = Math.round(centreY - h / 2.0f);
		int limit = Math.round(0.95f * m.width());
		String[] keys = {"selectServer.select", "selectServer.direct", "selectServer.add", "selectServer.edit",
				"selectServer.delete", "selectServer.refresh"};
		actionBoxes.clear();
		for (int index = 0; index < keys.length; index++) {
			String label = Component.translatable(keys[index]).getString();
			int w = MenuType.width(font, label, t2, 1.0f) + 12 * t2;
			if (x + w > limit && x > start) {
				x = start;
				top += h + 4 * t2;
			}
			actionBoxes.add(new int[] {x, top, x + w, top + h});
			boolean on = enabled(Action.values()[index]);
			boolean isSelected = inActions && action == index;
			if (alpha > 0.0f) {
				if (isSelected) {
					// Only the selected chip gets a painted backing, sized in whole t2 units and
					// at least 1×1.
					MenuTextures.Tex chip = frame.textures.get("action_chip_" + index, (w / t2) + "x" + (h / t2),
							() -> MenuChrome.paintChip(Math.max(1, w / t2), Math.max(1, h / t2)));
					MenuTextures.draw(graphics, chip, x, top, t2, MenuPaint.white(alpha));
				}
				int colour = !on ? 0xFF5A616E : isSelected ? 0xFF0A0C11 : 0xFFB7BEC9;
				MenuType.draw(graphics, font, label, x + 6 * t2, top + 4 * t2, t2, 1.0f, MenuPaint.fade(colour, alpha));
			}
			x += w + 6 * t2;
		}
		return centreY;
	}

	/** @return the selected form item's centre y, or 0. */
	private float drawForm(GuiGraphicsExtractor graphics, MenuMetrics m) {
		int t2 = m.t2();
		int rowH = 20 * t2;
		float inset = MenuFrame.inset(m);
		float right = rowRight(m);
		float top = FORM_TOP * m.height();
		float pitch = FORM_PITCH * m.height();
		List<String> items = formItems();
		formBoxes.clear();
		float markerY = 0.0f;
		// Every item except the last, "buttons", is drawn as a field row.
		int fields = items.size() - 1; // Everything but the buttons line.
		for (int index = 0; index < fields; index++) {
			String item = items.get(index);
			float centreY = top + (index + 0.5f) * pitch;
			int rowTop = Math.round(centreY - rowH / 2.0f);
			int left = Math.round(MenuChrome.ribbonX(m, centreY) + inset);
			boolean isSelected = formAt == index;
			if (isSelected) {
				markerY = centreY;
				frame.drawStrip(graphics, m, rowTop, right, t2, 20, MenuPaint.heldStep(seconds(selectedAt) / OPEN_SECONDS, 3), 1.0f);
			}
			String s = switch (item) {
				case "name" -> "manageServer.enterName";
				case "address" -> "manageServer.enterIp";
				default -> "manageServer.resourcePack";
			};
			String label = Component.translatable(s).getString();
			MenuType.draw(graphics, font, label, left + 8 * t2, rowTop + 2 * t2, t2, isSelected ? 2.0f : 1.0f,
					isSelected ? 0xFF0A0C11 : 0xFFB7BEC9);
			int controlRight = Math.round(right - 36 * t2);
			int controlW = Math.round(0.40f * m.width());
			int controlLeft = controlRight - controlW;
			formBoxes.add(new int[] {left, rowTop, Math.round(right), rowTop + rowH, index, 0});
			MenuTextField field = field(item);
			if (field != null) {
				// The name field shows the default server name as its placeholder, the address
				// field none.
				field.draw(graphics, font, m, controlLeft, rowTop, controlW, rowH, isSelected, isSelected,
						item.equals("name") ? I18n.get("selectServer.defaultName") : "", 1.0f);
			} else {
				// The resource pack setting: its value between left and right arrows.
				int colour = isSelected ? 0xFF0A0C11 : 0xFFEEF1F5;
				MenuTextures.Tex leftArrow = frame.icon("arrow_left", MenuIcons.ARROW_LEFT);
				MenuTextures.Tex rightArrow = frame.icon("arrow_right", MenuIcons.ARROW_RIGHT);
				int arrowY = Math.round(centreY - 7 * t2 / 2.0f);
				MenuTextures.draw(graphics, leftArrow, controlLeft + 2 * t2, arrowY, t2, isSelected ? colour : 0xFFB7BEC9);
				MenuTextures.draw(graphics, rightArrow, controlRight - 6 * t2, arrowY, t2, isSelected ? colour : 0xFFB7BEC9);
				MenuType.drawCentred(graphics, font, packs.getName().getString(), (controlLeft + controlRight) / 2.0f,
						rowTop + 2 * t2, t2, 1.0f, colour);
			}
		}
		// The buttons line: two chips below the fields.
		float actionsY = top + (fields + 0.9f) * pitch;
		int x = Math.round(MenuChrome.ribbonX(m, actionsY) + inset + 8 * t2);
		int h = 24 * t2;
		int chipTop = Math.round(actionsY - h / 2.0f);
		String[] labels = {Component.translatable(confirmKey()).getString(), CommonComponents.GUI_CANCEL.getString()};
		for (int index = 0; index < 2; index++) {
			int w = MenuType.width(font, labels[index], t2, 1.0f) + 12 * t2;
			formBoxes.add(new int[] {x, chipTop, x + w, chipTop + h, fields, index});
			// Cancel is always on; Confirm is drawn dim while the address is invalid.
			boolean on = index == 1 || formValid();
			boolean isSelected = formAt == fields && formButton == index;
			if (isSelected) {
				markerY = actionsY;
				MenuTextures.Tex chip = frame.textures.get("form_chip_" + index, (w / t2) + "x" + (h / t2),
						() -> MenuChrome.paintChip(Math.max(1, w / t2), Math.max(1, h / t2)));
				MenuTextures.draw(graphics, chip, x, chipTop, t2, 0xFFFFFFFF);
			}
			int colour = !on ? 0xFF5A616E : isSelected ? 0xFF0A0C11 : 0xFFB7BEC9;
			MenuType.draw(graphics, font, labels[index], x + 6 * t2, chipTop + 4 * t2, t2, 1.0f, colour);
			x += w + 6 * t2;
		}
		return markerY;
	}
}
