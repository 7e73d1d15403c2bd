package net.mcreator.bleachcraft.merchant;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Dependency-free merchant logic: merchant data, the stateless daily roll, the offer rules with their
 * sold-out and purchase answers, and the stock bookkeeping.
 */
public final class MerchantRules {
	/**
	 * Must match exactly. A file with no "format" reads as -1 and is rejected.
	 */
	public static final int FORMAT = 1;

	private MerchantRules() {}

	/** What a slot hands over. {@code virtual} carries no item id. */
	public record Give(String item, String virtual, int count) {
		public boolean isVirtual() {
			return virtual != null;
		}

		/** The item id, or the virtual name. */
		public String key() {
			return virtual != null ? virtual : item;
		}
	}

	/**
	 * Both bounds are inclusive, and parse guarantees that pickHi >= pickLo.
	 */
	public record Group(int pickLo, int pickHi) {}

	/**
	 * {@code chance} 1.0 is always on offer; below it the slot comes and goes by the seeded daily roll.
	 * {@code once}: bought at most once, ever, per owner, and always on offer.
	 */
	public record Slot(String id, Give give, int price, int stockMin, int stockMax, boolean unique, double chance,
			String group, boolean playerScope, boolean once) {}

	public record Merchant(String id, String name, Map<String, Group> groups, List<Slot> slots, boolean proposal) {}

	/** One slot as it will be offered today, and how many a fresh buyer may take. */
	public record Offer(Slot slot, int max) {}

	public enum State {
		OK, SOULS, SOLD_OUT, OWNED, BOUGHT, MAXED
	}

	public enum Result {
		OK, GONE, STALE, OWNED, BOUGHT, MAXED, SOLD_OUT, SOULS, FULL
	}

	/** The merchant window's row: everything the server knows about a line, computed once. */
	public record Row(String id, Give give, int price, int max, int remaining, State state, boolean playerScope,
			boolean unique, boolean once, int held) {}

	/** {@code slot} is null when nothing was bought; the client reads {@link #result}. */
	public record Outcome(Result result, int qty, long cost, String slot) {
		static Outcome of(Result result) {
			return new Outcome(result, 0, 0L, null);
		}
	}

	/** The buyer: the player, the character, and the stock day. */
	public record Ctx(String player, String character, long day) {}

	/** What a client claims to want. {@code price} is the price it rendered; {@code qty} how many. */
	public record Request(String slot, int price, int qty) {}

	/** The buyer's money. */
	public interface Wallet {
		long souls();

		/** Take {@code amount}, or fail having taken nothing. */
		boolean spend(long amount);

		/** Return {@code amount}. Called only to undo a {@link #spend} whose delivery failed. */
		void refund(long amount);
	}

	/** The recipient's pockets. */
	public interface Pockets {
		/** Held count of the give. */
		int count(Give give);

		/** Whether the recipient holds the give. */
		boolean has(Give give);

		/** Whether the owner of the stock holds it, by player or character scope. */
		boolean ownerHas(Give give, boolean playerScope);

		/** Holds as much as allowed. */
		boolean maxed(Give give);

		/** {@link #give} would land in full, never partially. */
		boolean fits(Give give, int qty);

		/** All or nothing: a full pocket grants nothing. */
		boolean give(Give give, int qty);
	}

	private static final Pattern ID = Pattern.compile("^[a-z0-9_]+$");

	/**
	 * Parses and validates one merchant file. {@code null} means the file is dead, with the reasons in
	 * {@code problems}. A malformed slot is reported and skipped, never the whole merchant.
	 */
	public static Merchant parse(String fallbackId, JsonObject json, List<String> problems) {
		int format = json.has("format") ? json.get("format").getAsInt() : -1;
		if (format != FORMAT) {
			problems.add("format " + format + " (expected " + FORMAT + ")");
			return null;
		}

		// The fallback is the file path, which contains '/' for files in subfolders and then fails
		// the pattern unless "id" is given.
		String id = json.has("id") ? json.get("id").getAsString() : fallbackId;
		if (id == null || !ID.matcher(id).matches()) {
			problems.add("bad id \"" + id + "\"");
			return null;
		}

		String name = json.has("name") ? json.get("name").getAsString() : id;

		Map<String, Group> groups = new LinkedHashMap<>();
		if (json.has("groups")) {
			for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("groups").entrySet()) {
				JsonObject g = e.getValue().getAsJsonObject();
				int lo = 1;
				int hi = 1;
				if (g.has("pick")) {
					JsonArray pick = g.getAsJsonArray("pick");
					lo = pick.get(0).getAsInt();
					hi = pick.size() > 1 ? pick.get(1).getAsInt() : lo;
				}
				groups.put(e.getKey(), new Group(lo, Math.max(lo, hi)));
			}
		}

		List<Slot> slots = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		if (json.has("slots")) {
			for (JsonElement el : json.getAsJsonArray("slots")) {
				JsonObject s = el.getAsJsonObject();
				// Slots with no id all become "?", so a second one is rejected as a duplicate.
				String sid = s.has("id") ? s.get("id").getAsString() : "?";
				// Any problem added after this point drops this slot only.
				int before = problems.size();
				if (!ids.add(sid)) {
					problems.add("duplicate slot " + sid);
				}
				Give give = null;
				if (s.has("give")) {
					JsonObject g = s.getAsJsonObject("give");
					String item = g.has("item") ? g.get("item").getAsString() : null;
					String virtual = g.has("virtual") ? g.get("virtual").getAsString() : null;
					int count = g.has("count") ? g.get("count").getAsInt() : 1;
					if (item != null || virtual != null) {
						// When both are given, "virtual" wins and the item is dropped. The count
						// is raised to at least 1.
						give = new Give(virtual == null ? item : null, virtual, Math.max(1, count));
					}
				}
				if (give == null) {
					problems.add(sid + ": give needs \"item\" or \"virtual\"");
				}
				// Price is a whole number of souls.
				int price = s.has("price") ? s.get("price").getAsInt() : 0;
				if (price <= 0) {
					problems.add(sid + ": price must be a whole number > 0");
				}
				int lo = 0;
				int hi = 0;
				if (s.has("stock")) {
					JsonElement st = s.get("stock");
					if (st.isJsonObject()) {
						lo = st.getAsJsonObject().has("min") ? st.getAsJsonObject().get("min").getAsInt() : 0;
						hi = st.getAsJsonObject().has("max") ? Math.max(lo, st.getAsJsonObject().get("max").getAsInt()) : 0;
					} else {
						lo = hi = st.getAsInt();
					}
				}
				// An absent "stock" leaves 0 here, so every slot must declare a stock.
				if (lo < 1 || hi < lo) {
					problems.add(sid + ": stock must be >= 1");
				}
				String group = s.has("group") ? s.get("group").getAsString() : null;
				if (group != null && !groups.containsKey(group)) {
					problems.add(sid + ": unknown group " + group);
				}
				// The default of 1.0 means always on offer. The range is only checked when
				// "chance" is given.
				double chance = s.has("chance") ? s.get("chance").getAsDouble() : 1.0;
				if (s.has("chance") && !(chance > 0 && chance <= 1)) {
					problems.add(sid + ": chance must be in (0, 1]");
				}
				// Scope picks the stock's owner: the player alone, or the player's character.
				String scope = s.has("scope") ? s.get("scope").getAsString() : "character";
				if (!scope.equals("player") && !scope.equals("character")) {
					problems.add(sid + ": scope is player or character");
				}
				// A daily slot refills each day; a once slot is bought once, ever.
				String limit = s.has("limit") ? s.get("limit").getAsString() : "daily";
				if (!limit.equals("once") && !limit.equals("daily")) {
					problems.add(sid + ": limit is daily or once");
				}
				boolean once = limit.equals("once");
				// A once slot skips the daily roll, so chance and group don't apply to it.
				if (once && (s.has("chance") || group != null)) {
					problems.add(sid + ": a once slot is always on offer");
				}
				if (problems.size() != before) {
					continue;
				}
				boolean unique = s.has("unique") && s.get("unique").getAsBoolean();
				slots.add(new Slot(sid, give, price, lo, hi, unique, chance, group, scope.equals("player"), once));
			}
		}

		boolean proposal = json.has("proposal") && json.get("proposal").getAsBoolean();
		return new Merchant(id, name, groups, List.copyOf(slots), proposal);
	}

	// --- time ---

	/** The calendar day of {@code nowMs} in {@code zone}, as an epoch day. */
	public static long epochDay(long nowMs, ZoneId zone) {
		return Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate().toEpochDay();
	}

	/** Next midnight in {@code zone}, in epoch ms. */
	public static long nextRefill(long nowMs, ZoneId zone) {
		LocalDate today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate();
		ZonedDateTime next = today.plusDays(1).atStartOfDay(zone);
		return next.toInstant().toEpochMilli();
	}

	// --- the roll: a stateless function of (merchant, owner, day) ---

	public static int fnv1a(String text) {
		// 32-bit FNV-1a offset basis and prime, applied over UTF-8 bytes. The result is the same
		// on any platform charset; the mask treats each byte as unsigned.
		int h = 0x811c9dc5;
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			h ^= b & 0xff;
			h *= 0x01000193;
		}
		return h;
	}

	/** Finalizer that spreads the hash's bits over the whole int. */
	public static int mix32(int h) {
		// MurmurHash3's 32-bit finalizer.
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		return h ^ (h >>> 16);
	}

	/** mulberry32: a few integer ops, fully determined by the seed, identical on every platform. */
	public static final class Stream {
		private int state;

		public Stream(int seed) {
			this.state = seed;
		}

		public double next() {
			// Int overflow wraps, as the algorithm expects. The result is in [0, 1): 0xFFFFFFFF
			// gives 4294967295 / 4294967296.
			state += 0x6D2B79F5;
			int t = state;
			t = (t ^ (t >>> 15)) * (t | 1);
			t ^= t + (t ^ (t >>> 7)) * (t | 61);
			return ((t ^ (t >>> 14)) & 0xffffffffL) / 4294967296.0;
		}
	}

	/** Every value here is a function of the inputs alone, so a day's roll is reproducible. */
	public static int seedOf(String merchantId, String owner, long day, String what) {
		// For example "urahara|p/c|19800|slot:x". Changing this format reshuffles every offer and
		// stock.
		return mix32(fnv1a(merchantId + "|" + owner + "|" + day + "|" + what));
	}

	public static String ownerKey(Slot slot, Ctx ctx) {
		// A player-scope slot is keyed by the player, e.g. "p". Otherwise the key is "p/c" for the
		// player's character.
		return slot.playerScope() ? ctx.player() : ctx.player() + "/" + ctx.character();
	}

	/**
	 * Today's offer for one owner. Each group's pick count and members come from one stream keyed by
	 * merchant, player and character, day and group, never by a slot's stock scope. Each slot then draws
	 * its own stream keyed by its owner scope.
	 */
	public static List<Offer> rollOffer(Merchant def, Ctx ctx) {
		long day = ctx.day();
		Set<String> chosen = new HashSet<>();
		for (Map.Entry<String, Group> e : def.groups().entrySet()) {
			String gid = e.getKey();
			List<Slot> members = def.slots().stream().filter(s -> gid.equals(s.group())).toList();
			int lo = e.getValue().pickLo();
			int hi = e.getValue().pickHi();
			Stream r = new Stream(seedOf(def.id(), ctx.player() + "/" + ctx.character(), day, "group:" + gid));
			// n is in [lo, hi], capped at the member count. With lo=1 and hi=3, floor(r*3) gives
			// 0..2, so n is 1..3, or at most 2 with two members.
			int n = Math.min(members.size(), lo + (int) Math.floor(r.next() * (hi - lo + 1)));
			// Partial Fisher-Yates: the first n indices of a shuffle, from the same stream.
			int[] idx = new int[members.size()];
			for (int i = 0; i < idx.length; i++)
				idx[i] = i;
			for (int i = 0; i < n; i++) {
				// j is in [i, len-1], so no index is picked twice.
				int j = i + (int) Math.floor(r.next() * (idx.length - i));
				int tmp = idx[i];
				idx[i] = idx[j];
				idx[j] = tmp;
				chosen.add(members.get(idx[i]).id());
			}
		}

		List<Offer> out = new ArrayList<>();
		for (Slot slot : def.slots()) {
			Stream r = new Stream(seedOf(def.id(), ownerKey(slot, ctx), day, "slot:" + slot.id()));
			// Draw the chance and the stock size up front, before the slot is filtered.
			double c = r.next();
			double q = r.next();
			if (slot.group() != null && !chosen.contains(slot.id())) {
				continue;
			}
			// For a chance of 0.25, the slot is offered when c is in [0, 0.25).
			if (slot.chance() < 1.0 && !(c < slot.chance())) {
				continue;
			}
			int lo = slot.stockMin();
			int hi = slot.stockMax();
			// Stock is in [min, max]. With min=2, max=5 and q=0.6, the stock is 2 + floor(2.4) =
			// 4.
			out.add(new Offer(slot, lo + (int) Math.floor(q * (hi - lo + 1))));
		}
		return out;
	}

	// --- stocks ---

	/** One owner's purchases at one merchant: those of {@code day} and the lifetime ones. */
	public static final class StockRecord {
		public long day;
		public final Map<String, Integer> bought = new HashMap<>();
		/** Lifetime counts, for {@code once} slots; never cleared. */
		public final Map<String, Integer> ever = new HashMap<>();

		public StockRecord(long day) {
			this.day = day;
		}
	}

	/** owner -> merchant -> record. An absent entry means nothing bought. */
	public static final class Store {
		public final Map<String, Map<String, StockRecord>> owners = new HashMap<>();

		public StockRecord get(String owner, String merchantId) {
			Map<String, StockRecord> m = owners.get(owner);
			return m == null ? null : m.get(merchantId);
		}

		/** A record for {@code day}: anything from an earlier day is yesterday's news. */
		StockRecord record(String owner, String merchantId, long day) {
			Map<String, StockRecord> m = owners.computeIfAbsent(owner, k -> new HashMap<>());
			StockRecord rec = m.get(merchantId);
			if (rec == null) {
				rec = new StockRecord(day);
				m.put(merchantId, rec);
			}
			else if (rec.day < day) {
				rec.day = day;
				rec.bought.clear();
			}
			return rec;
		}

		/** Clears purchases from before {@code today} and drops records left empty. */
		public void prune(long today) {
			owners.values().forEach(m -> m.values().removeIf(rec -> {
				if (rec.day < today)
					rec.bought.clear();
				// A record with only lifetime counts survives the prune.
				return rec.bought.isEmpty() && rec.ever.isEmpty();
			}));
			owners.values().removeIf(Map::isEmpty);
		}
	}

	/** "Bought today": only meaningful while {@code day} is still today. */
	public static int boughtToday(Store store, String owner, String merchantId, String slotId, long day) {
		StockRecord rec = store.get(owner, merchantId);
		// Read-only: an old record reads as 0 here without being cleared.
		return rec == null || rec.day < day ? 0 : rec.bought.getOrDefault(slotId, 0);
	}

	public static int boughtEver(Store store, String owner, String merchantId, String slotId) {
		StockRecord rec = store.get(owner, merchantId);
		return rec == null ? 0 : rec.ever.getOrDefault(slotId, 0);
	}

	/** The count that decides a row's answer: today's for daily, the lifetime one for {@code once}. */
	private static int boughtFor(Slot slot, Store store, String owner, String merchantId, long day) {
		return slot.once() ? boughtEver(store, owner, merchantId, slot.id()) : boughtToday(store, owner, merchantId, slot.id(), day);
	}

	/** A unique once slot whose give the stock's owner already holds counts as fully bought. */
	private static int usedOf(Slot slot, int max, Store store, String owner, String merchantId, long day, Pockets inv) {
		int n = boughtFor(slot, store, owner, merchantId, day);
		// Raising the count to max leaves 0 remaining, so the row shows BOUGHT.
		return slot.once() && slot.unique() && inv.ownerHas(slot.give(), slot.playerScope()) ? Math.max(n, max) : n;
	}

	/** The rows one buyer sees, each state computed from the same checks {@link #purchase} makes. */
	public static List<Row> view(Merchant def, Store store, Ctx ctx, Wallet wallet, Pockets inv) {
		List<Row> rows = new ArrayList<>();
		for (Offer o : rollOffer(def, ctx)) {
			Slot slot = o.slot();
			int used = usedOf(slot, o.max(), store, ownerKey(slot, ctx), def.id(), ctx.day(), inv);
			int remaining = Math.max(0, o.max() - used);
			// Ownership is checked on the recipient; the owner-scope check happens in usedOf.
			boolean owned = slot.unique() && inv.has(slot.give());
			// The state order matches the order of purchase's checks. View never predicts FULL.
			State state = owned ? State.OWNED
					: slot.once() && remaining <= 0 ? State.BOUGHT
					: inv.maxed(slot.give()) ? State.MAXED
					: remaining <= 0 ? State.SOLD_OUT
					: wallet.souls() < slot.price() ? State.SOULS : State.OK;
			rows.add(new Row(slot.id(), slot.give(), slot.price(), o.max(), remaining, state, slot.playerScope(), slot.unique(), slot.once(), inv.count(slot.give())));
		}
		return rows;
	}

	/**
	 * Buys from today's offer. The {@code qty} is a cap: the server sells the smallest of it, the stock
	 * left and what the wallet affords.
	 *
	 * <p>Order: check, fit, charge, record, grant; a failed grant undoes the record and the charge.
	 */
	public static Outcome purchase(Merchant def, Store store, Ctx ctx, Request req, Wallet wallet, Pockets inv) {
		Offer offer = null;
		// The offer is re-rolled rather than trusted from the client. Slot ids are unique per
		// merchant, so at most one matches, and a slot not offered today is GONE.
		for (Offer o : rollOffer(def, ctx)) {
			if (o.slot().id().equals(req.slot())) {
				offer = o;
			}
		}
		if (offer == null) {
			return Outcome.of(Result.GONE);
		}
		Slot slot = offer.slot();
		// The price the client rendered must still be the price.
		if (req.price() != slot.price()) {
			return Outcome.of(Result.STALE);
		}
		if (slot.unique() && inv.has(slot.give())) {
			return Outcome.of(Result.OWNED);
		}
		String owner = ownerKey(slot, ctx);
		int left = offer.max() - usedOf(slot, offer.max(), store, owner, def.id(), ctx.day(), inv);
		if (slot.once() && left <= 0) {
			return Outcome.of(Result.BOUGHT);
		}
		if (inv.maxed(slot.give())) {
			return Outcome.of(Result.MAXED);
		}
		if (left <= 0) {
			return Outcome.of(Result.SOLD_OUT);
		}
		// A quantity of zero or less counts as 1, capped at what is left: asking for 10 with 3
		// left gives 3.
		int qty = Math.max(1, Math.min(req.qty() <= 0 ? 1 : req.qty(), left));
		if (slot.unique())
			qty = 1;
		// Take what the wallet affords, and refuse only if not even one.
		qty = (int) Math.min(qty, wallet.souls() / slot.price());
		if (qty < 1) {
			return Outcome.of(Result.SOULS);
		}
		if (!inv.fits(slot.give(), qty)) {
			return Outcome.of(Result.FULL);
		}

		// Widened to long, since price times qty can exceed int.
		long cost = (long) slot.price() * qty;
		// The balance can change between souls() and spend, so spend may still fail.
		if (!wallet.spend(cost)) {
			return Outcome.of(Result.SOULS);
		}
		// Record before giving; a failed grant rolls back both the record and the charge.
		StockRecord rec = store.record(owner, def.id(), ctx.day());
		// Once slots count in the lifetime map, daily slots in today's map.
		Map<String, Integer> counts = slot.once() ? rec.ever : rec.bought;
		counts.merge(slot.id(), qty, Integer::sum);
		if (!inv.give(slot.give(), qty)) {
			counts.merge(slot.id(), -qty, Integer::sum);
			// Removing zero entries lets prune drop records that are left empty.
			if (counts.get(slot.id()) <= 0)
				counts.remove(slot.id());
			wallet.refund(cost);
			// Reported as FULL even though fits passed, since the grant itself refused.
			return Outcome.of(Result.FULL);
		}
		return new Outcome(Result.OK, qty, cost, slot.id());
	}
}
