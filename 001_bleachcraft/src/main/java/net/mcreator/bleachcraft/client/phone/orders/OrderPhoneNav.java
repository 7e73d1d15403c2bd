/*
 * Turns phone key presses into page navigation state: the current page, the selected row, the
 * detail subpage, the list scroll offset, the tracked id, the ringing id and a report. The press,
 * view and open methods first call sync, so every index they use points into the current
 * OrderPagePainter.listed view rather than a stale one. The press method only changes local state
 * and returns an Action, and the caller decides what to send. The view method packs this state
 * into an OrderPagePainter.View for painting.
 */
package net.mcreator.bleachcraft.client.phone.orders;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The order phone's button logic, kept apart from the Screen. A keystroke
 * never calls the server itself: it returns an {@link Action} for the
 * caller to send.
 */
public final class OrderPhoneNav {

	public enum ActionType { NONE, ACCEPT, DECLINE, DROP, TRACK, CLOSE }

	public record Action(ActionType type, String orderId, String sound) {
		/**
		 * Carries no sound and is returned only for unrecognised keys; navigation keys that send
		 * nothing return type NONE with the click sound instead.
		 */
		public static final Action NONE = new Action(ActionType.NONE, "", "");
	}

	private OrderPagePainter.Page page = OrderPagePainter.Page.LIST;
	/**
	 * Index into the listed view, not into the raw orders list.
	 */
	private int selected;
	private int detailPage;
	/**
	 * First visible row of the three-row list window.
	 */
	private int listFirst;
	private String tracked;
	/**
	 * Pins DETAIL to an order id, so sync can follow that order to its new row when the list
	 * changes.
	 */
	private String detailId = "";
	private String incomingId = "";
	private @Nullable PhoneReport report;

	public OrderPhoneNav(@Nullable String tracked) {
		// Null becomes "", which lets the equals test in press compare without a null check.
		this.tracked = tracked == null ? "" : tracked;
	}

	public OrderPagePainter.Page page() {
		return page;
	}

	public int selected() {
		return selected;
	}

	public int detailPage() {
		return detailPage;
	}

	public int listFirst() {
		return listFirst;
	}

	public String tracked() {
		return tracked;
	}

	/** The id the INCOMING screen is actually pitching. */
	public String incomingId() {
		return incomingId;
	}

	public @Nullable PhoneReport report() {
		return report;
	}

	public void setTracked(@Nullable String id) {
		this.tracked = id == null ? "" : id;
	}

	/** Row click on the LIST screen; out-of-range rows are ignored. */
	public void select(int index, List<PhoneOrder> orders) {
		List<PhoneOrder> listed = OrderPagePainter.listed(orders);
		// Rows are counted in the listed view, so the index must be below listed.size().
		if (index < 0 || index >= listed.size()) return;
		this.selected = index;
		scrollToSelection(listed.size());
	}

	/**
	 * The offered order the INCOMING screen is pitching: the preferred id if
	 * it is still offered, else the first offered emergency, else the first
	 * offered order.
	 */
	static @Nullable PhoneOrder ringing(List<PhoneOrder> listed, @Nullable String preferId) {
		if (preferId != null && !preferId.isEmpty()) {
			// The preferred id wins only while it is still offered; once that order is accepted,
			// the emergency and then the plain fallbacks apply.
			for (PhoneOrder o : listed) if (o.id().equals(preferId) && o.offered()) return o;
		}
		for (PhoneOrder o : listed) if (o.offered() && "emergency".equals(o.priority())) return o;
		for (PhoneOrder o : listed) if (o.offered()) return o;
		return null;
	}

	/** The phone opens on its mission list instead of the ACTIVE page. */
	public void open(List<PhoneOrder> orders) {
		// DETAIL, INCOMING and REPORT survive reopening, but the sync call below can still drop
		// DETAIL or INCOMING to LIST.
		if (page == OrderPagePainter.Page.ACTIVE) page = OrderPagePainter.Page.LIST;
		sync(orders);
	}

	public void showReport(PhoneReport report) {
		this.report = report;
		this.page = OrderPagePainter.Page.REPORT;
	}

	/** Ring INCOMING for the offered order the caller named. */
	public void showIncoming(String orderId) {
		// Nothing is checked here; INCOMING falls back to LIST in sync only if ringing finds no
		// offered order at all.
		this.incomingId = orderId == null ? "" : orderId;
		this.page = OrderPagePainter.Page.INCOMING;
	}

	/** Apply one button keystroke and return what (if anything) to send. */
	public Action press(String key, List<PhoneOrder> orders) {
		// Syncing first keeps a selection left over from an older list from picking the wrong
		// order.
		sync(orders);
		List<PhoneOrder> listed = OrderPagePainter.listed(orders);
		String k = key == null ? "" : key;
		// OK and call behave exactly like the right soft key.
		if (k.equals("ok") || k.equals("call")) k = "right";
		String click = "phone_key";
		switch (k) {
			case "end":
				return new Action(ActionType.CLOSE, "", "phone_close");
			case "up":
			case "down": {
				int step = k.equals("down") ? 1 : -1;
				if (page == OrderPagePainter.Page.LIST && !listed.isEmpty()) {
					// Wraps around, so with three rows, up from row 0 moves to row 2.
					selected = Math.floorMod(selected + step, listed.size());
					scrollToSelection(listed.size());
				} else if (page == OrderPagePainter.Page.DETAIL) {
					// Detail subpages clamp at both ends instead of wrapping.
					detailPage = Math.max(0, Math.min(OrderPagePainter.DETAIL_PAGES.length - 1, detailPage + step));
				}
				return new Action(ActionType.NONE, "", click);
			}
			case "left":
				switch (page) {
					case LIST:
						return new Action(ActionType.CLOSE, "", "phone_close");
					case ACTIVE:
						page = OrderPagePainter.Page.LIST;
						selected = 0;
						listFirst = 0;
						break;
					case DETAIL: {
						PhoneOrder open = detailOrder(listed);
						// On subpage 0, left only goes back; on a later subpage, it declines an
						// offered order or drops any other one and resets the list to the top.
						if (open == null || detailPage == 0) {
							page = OrderPagePainter.Page.LIST;
							break;
						}
						page = OrderPagePainter.Page.LIST;
						selected = 0;
						listFirst = 0;
						return new Action(open.offered() ? ActionType.DECLINE : ActionType.DROP, open.id(), click);
					}
					case INCOMING:
						page = OrderPagePainter.Page.LIST;
						break;
					default:
						break;
				}
				return new Action(ActionType.NONE, "", click);
			case "right":
				switch (page) {
					case LIST:
						if (!listed.isEmpty()) openDetail(listed, Math.max(0, Math.min(selected, listed.size() - 1)));
						break;
					case DETAIL: {
						PhoneOrder open = detailOrder(listed);
						if (open == null) {
							page = OrderPagePainter.Page.LIST;
							break;
						}
						// Right on an offered order accepts it; on an order that is not tracked,
						// it tracks it; on the tracked order, it flips between subpages 0 and 1.
						if (open.offered()) {
							detailPage = 0;
							return new Action(ActionType.ACCEPT, open.id(), click);
						}
						if (!open.id().equals(tracked)) {
							detailPage = 0;
							return new Action(ActionType.TRACK, open.id(), click);
						}
						detailPage = detailPage == 0 ? 1 : 0;
						break;
					}
					case INCOMING: {
						PhoneOrder ring = ringing(listed, incomingId);
						// The ringing order comes from listed, so indexOf cannot return -1 here.
						if (ring != null) openDetail(listed, listed.indexOf(ring));
						else page = OrderPagePainter.Page.LIST;
						break;
					}
					case REPORT:
						page = OrderPagePainter.Page.LIST;
						// Clearing the report means a later showReport is needed to return to this
						// page.
						report = null;
						break;
					default:
						break;
				}
				return new Action(ActionType.NONE, "", click);
			default:
				return Action.NONE;
		}
	}

	private void openDetail(List<PhoneOrder> listed, int index) {
		this.selected = Math.max(0, index);
		scrollToSelection(listed.size());
		this.detailId = listed.isEmpty() ? "" : listed.get(selected).id();
		this.page = OrderPagePainter.Page.DETAIL;
		this.detailPage = 0;
	}

	private @Nullable PhoneOrder detailOrder(List<PhoneOrder> listed) {
		if (listed.isEmpty()) return null;
		return listed.get(Math.max(0, Math.min(selected, listed.size() - 1)));
	}

	/** Re-pin the cursor and page to the current order list. */
	private void sync(List<PhoneOrder> orders) {
		List<PhoneOrder> listed = OrderPagePainter.listed(orders);
		if (page == OrderPagePainter.Page.DETAIL && !detailId.isEmpty()) {
			int at = -1;
			// The loop runs to the end, so if ids repeat, the last match wins.
			for (int i = 0; i < listed.size(); i++) if (listed.get(i).id().equals(detailId)) at = i;
			if (at >= 0) this.selected = at;
			else {
				page = OrderPagePainter.Page.LIST;
				detailId = "";
			}
		}
		if (listed.isEmpty()) {
			selected = 0;
			listFirst = 0;
			if (page == OrderPagePainter.Page.DETAIL || page == OrderPagePainter.Page.INCOMING) {
				page = OrderPagePainter.Page.LIST;
			}
		} else {
			// Clamps a selection that went past the end after the list shrank, for example 4
			// becomes 2 when three rows remain.
			selected = Math.max(0, Math.min(selected, listed.size() - 1));
			if (page == OrderPagePainter.Page.INCOMING && ringing(listed, incomingId) == null) page = OrderPagePainter.Page.LIST;
		}
		// A REPORT page with no stored report has nothing to show, so it falls back to LIST.
		if (page == OrderPagePainter.Page.REPORT && report == null) page = OrderPagePainter.Page.LIST;
		scrollToSelection(listed.size());
	}

	/** Keep the selection inside the three visible list rows. */
	private void scrollToSelection(int count) {
		// For lists shorter than three rows, count - 3 is negative and the offset pins at 0. With
		// count 5, selected 4 and listFirst 0, the next line sets listFirst to 2, which shows rows
		// 2 to 4.
		listFirst = Math.max(0, Math.min(listFirst, count - 3));
		if (selected < listFirst) listFirst = selected;
		if (selected >= listFirst + 3) listFirst = selected - 3 + 1;
	}

	/** The page to paint this frame. */
	public OrderPagePainter.View view(List<PhoneOrder> orders, @Nullable PhoneReport report,
			double seconds, Set<String> keysDown, OrderPagePainter.TerrainSource terrain,
			int blocksPerPixel, int waiting, boolean emergencyWaiting) {
		// Defaults to no contacts and a NaN facing.
		return view(orders, report, seconds, keysDown, terrain, blocksPerPixel, waiting, emergencyWaiting,
				List.of(), Double.NaN);
	}

	public OrderPagePainter.View view(List<PhoneOrder> orders, @Nullable PhoneReport report,
			double seconds, Set<String> keysDown, OrderPagePainter.TerrainSource terrain,
			int blocksPerPixel, int waiting, boolean emergencyWaiting,
			List<OrderPagePainter.Contact> contacts, double facing) {
		sync(orders);
		List<PhoneOrder> listed = OrderPagePainter.listed(orders);
		// On INCOMING, the ringing order is highlighted without moving the stored selection.
		int sel = selected;
		if (page == OrderPagePainter.Page.INCOMING) {
			PhoneOrder ring = ringing(listed, incomingId);
			if (ring != null) sel = listed.indexOf(ring);
		}
		// A report passed by the caller takes priority over the one stored by showReport.
		PhoneReport shown = report != null ? report : this.report;
		return new OrderPagePainter.View(page, orders, sel, detailPage, tracked, shown,
				seconds, keysDown, terrain, blocksPerPixel, waiting, emergencyWaiting,
				page == OrderPagePainter.Page.INCOMING ? -1 : listFirst, contacts, facing);
	}
}
