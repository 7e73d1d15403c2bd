package net.mcreator.bleachcraft.client.zombie;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.bleachcraft.network.ZombieWheelPayload;

/**
 * The wheel's model: the companions from the last open snapshot (hard cap 10, per-wedge summon
 * cooldown) plus the deny state set when the snapshot carries {@code reopenTicks > 0}.
 */
public final class ZombieWheelModel {
	public static final int SLOTS = 10;

	public static final int CAP = 10;
	public static final double COOLDOWN_SECONDS = 30.0;
	public static final double REOPEN_SECONDS = 3.0;

	/** Refused-click flash window, wall-clock ms. */
	static final long REFUSED_FLASH_MILLIS = 450L;

	/** Wheel geometry in viewbox px — used for the scale and hit math. */
	public static final int WHEEL = 236;

	public static final int CENTRE = 118, SLOT_R = 84;

	/** Wedge outer and inner radii (viewbox px), and the hub radius. */
	public static final int SLOT_RO = 24, SLOT_RI = 17, HUB_C = 30;

	/**
	 * @param recordId the companion record id this wedge is keyed on
	 * @param name     the name with combining marks stripped
	 * @param face     the synced face data
	 * @param hp       current hp
	 * @param maxHp    max hp, at least hp
	 * @param cooldown summon cooldown at open time, seconds
	 */
	public record Item(UUID recordId, String name, String face, float hp, float maxHp, double cooldown) {
		/** Seconds left until the wedge can be summoned. */
		public double cooldownLeft(double elapsedSeconds) {
			return Math.max(0, cooldown - elapsedSeconds);
		}
	}

	/** What a click did: SUMMON removes the wedge locally, REFUSED flashes it, NONE did nothing. */
	public record Click(Click.Kind kind, UUID recordId) {
		public enum Kind {SUMMON, REFUSED, NONE}

		static final Click NONE = new Click(Kind.NONE, null);
	}

	private final List<Item> items = new ArrayList<>();
	private int summoned;
	private long openedAt;
	private long deniedUntil = Long.MIN_VALUE;
	private long refusedAt = Long.MIN_VALUE;
	private int refusedSlot = -1;

	/** Applies an open snapshot and stamps the open time the cooldowns count from. */
	public void accept(ZombieWheelPayload payload, long nowMillis) {
		if (payload == null)
			return;
		summoned = Math.max(0, payload.summoned());
		if (payload.reopenTicks() > 0) {
			items.clear();
			// Ticks to ms at 50 ms each, e.g. 60 ticks gives 3000 ms. The wedges are cleared and
			// openedAt is left unchanged while denied.
			deniedUntil = nowMillis + payload.reopenTicks() * 50L;
			return;
		}
		deniedUntil = Long.MIN_VALUE;
		items.clear();
		for (ZombieWheelPayload.Entry e : payload.entries()) {
			// Written as !(hp > 0) so NaN hp is skipped too.
			if (e == null || !(e.hp() > 0))
				continue;
			if (items.size() >= CAP)
				break; // cap counts wheel wedges
			// maxHp is raised to hp, so labels never show hp above max. Cooldown ticks become
			// seconds.
			items.add(new Item(e.recordId(), plain(e.name()), e.face(), e.hp(), Math.max(e.hp(), e.maxHp()), e.cooldownTicks() / 20.0));
		}
		openedAt = nowMillis;
		refusedSlot = -1;
	}

	public List<Item> items() {
		// Returns a snapshot; removals by click() do not show through to earlier copies.
		return List.copyOf(items);
	}

	public int summoned() {
		return summoned;
	}

	/** The hub number: wedges present plus summoned companions, capped. */
	public int hubCount() {
		return Math.min(CAP, items.size() + summoned);
	}

	public boolean denied(long nowMillis) {
		// deniedUntil starts at Long.MIN_VALUE, so no time is denied until a reopen snapshot
		// arrives.
		return nowMillis < deniedUntil;
	}

	public double deniedLeft(long nowMillis) {
		return Math.max(0, (deniedUntil - nowMillis) / 1000.0);
	}

	/** Seconds since open. */
	public double elapsed(long nowMillis) {
		return Math.max(0, (nowMillis - openedAt) / 1000.0);
	}

	/** Click on a wedge: SUMMON for a ready wedge, REFUSED for one on cooldown, NONE when denied or empty. */
	public Click click(int slot, long nowMillis) {
		if (denied(nowMillis) || slot < 0 || slot >= items.size())
			return Click.NONE;
		Item it = items.get(slot);
		if (it.cooldownLeft(elapsed(nowMillis)) > 0) {
			refusedAt = nowMillis;
			refusedSlot = slot;
			return new Click(Click.Kind.REFUSED, it.recordId());
		}
		// removed locally right away
		items.remove(slot);
		refusedSlot = -1;
		return new Click(Click.Kind.SUMMON, it.recordId());
	}

	/** Whether the refused-click flash for this slot is still in its window. */
	public boolean refusedFlash(int slot, long nowMillis) {
		return slot == refusedSlot && nowMillis - refusedAt < REFUSED_FLASH_MILLIS;
	}

	/** Whole-number texel size for a gui-px height, at least 1. */
	public static int texel(int heightPx) {
		// Example: a height of 472 gives 472 * 0.5 / 236 = 1; 944 gives 2; anything smaller still
		// gives 1.
		return Math.max(1, (int) Math.floor(heightPx * 0.5 / WHEEL));
	}

	/** Slot k centre in viewbox px: k=0 at 12 o'clock, clockwise, 36° apart. */
	public static double[] slotCentre(int k) {
		double a = Math.toRadians(k * 36.0);
		// Example: k = 0 gives (118, 34). Neighbouring centres are about 51.9 px apart, more than
		// twice SLOT_RO, so hit circles never overlap.
		return new double[]{CENTRE + SLOT_R * Math.sin(a), CENTRE - SLOT_R * Math.cos(a)};
	}

	/** Viewbox-space hit: the first slot whose centre lies within the wedge radius, or -1. */
	public static int slotAt(double tx, double ty) {
		for (int k = 0; k < SLOTS; k++) {
			double[] c = slotCentre(k);
			if (Math.hypot(tx - c[0], ty - c[1]) <= SLOT_RO)
				return k;
		}
		return -1;
	}

	/** A wedge's right label: ceil cooldown while on cooldown, else current/max hp, integers only. */
	public static String labelRight(Item it, double elapsedSeconds) {
		double left = it.cooldownLeft(elapsedSeconds);
		// Rounds up, so 2.1 s left shows "3s" and 0.4 hp shows as 1.
		return left > 0 ? (int) Math.ceil(left) + "s" : (int) Math.ceil(it.hp()) + "/" + (int) Math.ceil(it.maxHp());
	}

	/** Strips accents: NFD decomposition then combining-mark removal; null becomes "". */
	public static String plain(String s) {
		if (s == null)
			return "";
		return Normalizer.normalize(s, Normalizer.Form.NFD)
				.replaceAll("\\p{M}+", "");
	}
}
