package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaBeaks;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaClientBeaks;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaClientCasts;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaMoves;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaTracks;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaUtils;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaWind;
import net.mcreator.bleachcraft.client.heilig.AbilityFacingHold;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side Giralda beaks: steps every casting player's beaks each frame
 * and collects what is to be drawn.
 */
public final class GiraldaBeaksClient {

	/**
	 * {@code on} by default; {@code -Dbleachcraft.giraldaBeaks=off} disables it.
	 */
	public static volatile boolean enabled = !"off".equalsIgnoreCase(System.getProperty("bleachcraft.giraldaBeaks", ""));

	private GiraldaBeaksClient() {
	}

	static final double BLEND = 0.06;
	static final double BITE_GRACE = 0.5;
	/**
	 * Draw distance in blocks.
	 */
	static final double VIEW = 128.0;

	private static final Map<Integer, Caster> CASTERS = new HashMap<>();
	// Players that may have beaks this tick.
	private static final Set<Integer> CANDIDATES = new HashSet<>();
	// What this frame draws.
	private static final List<Drawn> DRAWN = new ArrayList<>();
	private static final Set<String> WARNED = new HashSet<>();
	private static ClientLevel lastLevel;

	/**
	 * Whether the player is in Giralda's released form.
	 */
	public static boolean released(Player player) {
		BleachcraftModVariables.PlayerVariables v = BleachcraftModVariables.get(player);
		return v != null && GiraldaUtils.isGiralda(v.CurrentResurreccion)
				&& (v.GiraldaActive || v.GiraldaTransformVisuals);
	}

	private static boolean registered;

	public static void register() {
		// Repeated calls add no second set of listeners.
		if (registered)
			return;
		registered = true;
		NeoForge.EVENT_BUS.addListener(GiraldaBeaksClient::frame);
		NeoForge.EVENT_BUS.addListener(GiraldaBeaksClient::tick);
		// Clear on disconnect.
		NeoForge.EVENT_BUS.addListener(
				(ClientPlayerNetworkEvent.LoggingOut event) -> clear());
		GiraldaWindBatch.register();
	}

	static List<Drawn> drawn() {
		return DRAWN;
	}

	record Drawn(int casterId, List<GiraldaBeaks.Beak> beaks, List<GiraldaWind.Tube> tubes, int necks, double x,
			double y, double z) {
	}

	private static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// A new or absent level drops all caster state from the old one.
		if (level != lastLevel) {
			clear();
			lastLevel = level;
		}
		CANDIDATES.clear();
		if (level == null || !enabled) {
			return;
		}
		// Which players might have beaks: released, or with a live cast.
		long now = level.getGameTime();
		for (Player p : level.players()) {
			if (!released(p) && GiraldaClientCasts.live(p.getId(), now, 0) == null)
				continue;
			CANDIDATES.add(p.getId());
		}
		// Once no player qualifies, remaining casters are dropped at once rather than on the next
		// frame.
		if (CANDIDATES.isEmpty() && !CASTERS.isEmpty())
			clear();
	}

	private static void frame(RenderFrameEvent.Pre event) {
		DRAWN.clear();
		// DRAWN is already empty, so nothing is drawn on this early return.
		if (CANDIDATES.isEmpty() && CASTERS.isEmpty())
			return;
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		if (level == null || !enabled) {
			clear();
			return;
		}
		long tick = level.getGameTime();
		// When the tick rate is not running normally, the full tick is used instead of the
		// partial.
		float partial = level.tickRateManager().runsNormally() ? mc.getDeltaTracker().getGameTimeDeltaPartialTick(false) : 1.0f;
		// Fractional so the clip clock advances per frame, not per tick.
		double ticks = tick + partial;
		// Seconds at 20 ticks each: tick 200 with partial 0.5 gives 10.025.
		double T = ticks / 20.0;
		Vec3 camera = mc.gameRenderer.mainCamera().position();
		Iterator<Map.Entry<Integer, Caster>> it = CASTERS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Caster> e = it.next();
			// A caster stays only while still a candidate and its entity is still a player.
			if (CANDIDATES.contains(e.getKey()) && level.getEntity(e.getKey()) instanceof Player)
				continue;
			// Left the world or the ability: its snapshot goes with it.
			GiraldaClientBeaks.forget(e.getKey());
			it.remove();
		}
		for (int id : CANDIDATES) {
			if (level.getEntity(id) instanceof Player player) {
				Caster c = CASTERS.computeIfAbsent(id, Caster::new);
				try {
					Drawn d = c.step(level, player, tick, partial, T, ticks);
					// Squared distance against VIEW squared (16384) avoids a square root.
					if (d != null && camera.distanceToSqr(d.x(), d.y(), d.z()) < VIEW * VIEW)
						DRAWN.add(d);
				} catch (RuntimeException failure) {
					// One caster's failure must not break the frame for the
					// rest: drop it and warn once per cause.
					CASTERS.remove(id);
					GiraldaClientBeaks.forget(id);
					// Keyed by exception class and never cleared, so each class is logged once per
					// session.
					if (WARNED.add(failure.getClass().getName()))
						BleachcraftMod.LOGGER.warn("Giralda beaks of {} dropped: {}", id, failure.toString());
				}
			}
		}
	}

	private static void glue(ClientLevel level, int id, GiraldaBeaks.Beak b) {
		// Negative ids mean nothing is held and MAX_VALUE means a bite with no known body, so
		// neither is moved.
		if (id < 0 || id == Integer.MAX_VALUE || b == null || !b.holding() || b.mouth() == null)
			return;
		glueAt(level, id, b.heldFeet());
	}

	private static void glueAt(ClientLevel level, int id, double[] f) {
		if (id < 0 || id == Integer.MAX_VALUE || f == null)
			return;
		if (!(level.getEntity(id) instanceof LivingEntity e && !e.isRemoved()))
			return;
		// Previous position too, so the entity snaps instead of interpolating.
		e.setPos(f[0], f[1], f[2]);
		e.xo = f[0];
		e.yo = f[1];
		e.zo = f[2];
	}

	private static void clear() {
		for (int id : CASTERS.keySet())
			GiraldaClientBeaks.forget(id);
		CASTERS.clear();
		DRAWN.clear();
	}

	// ---- Debug --------------------------------------------------------------

	public static String debugSummary() {
		StringBuilder out = new StringBuilder("giralda beaks " + (enabled ? "on" : "off") + ", batch "
				+ (GiraldaWindBatch.enabled() ? "on" : "off") + ":");
		for (Caster c : CASTERS.values())
			out.append(" [").append(c.id).append(" held ").append(c.heldBy[0]).append('/').append(c.heldBy[1])
					.append(" drives ").append(c.rt.left.drives().size()).append('+').append(c.rt.right.drives().size())
					.append(']');
		return out.toString();
	}

	public static int live() {
		return CASTERS.size();
	}

	/**
	 * Beak state per caster.
	 */
	private static final class Caster {
		final int id;
		final GiraldaBeaks.Runtime rt = new GiraldaBeaks.Runtime();

		/**
		 * Cast ids already scheduled, oldest first.
		 */
		final LinkedHashSet<Integer> handled = new LinkedHashSet<>();
		/**
		 * Keyed by identity, so two drives with equal fields from different casts keep separate
		 * owners.
		 */
		final Map<GiraldaBeaks.Drive, Integer> owner = new IdentityHashMap<>();
		final Map<Integer, GiraldaClientCasts.Cast> casts = new HashMap<>();
		final Map<Integer, Integer> eventsRead = new HashMap<>();
		/**
		 * castId * 2 + side whose bite event was heard.
		 */
		final Set<Integer> biteHeard = new HashSet<>();
		/**
		 * Body id held by each side; -1 means none.
		 */
		final int[] heldBy = { -1, -1 };
		// Entity held by the swarm's seize beaks, or -1.
		int seized = -1;
		final GiraldaBeaks.Drive[] lastDrive = new GiraldaBeaks.Drive[2];
		GiraldaClientCasts.Cast lastCurrent;
		// The cut cast last seen, when, and how grown the side beaks were.
		int cutSeen = Integer.MIN_VALUE;
		double cutSeenT;
		double cutGrown = 1.0;
		// The clip the heads follow, and the one being blended out.
		int playingCast = Integer.MIN_VALUE;
		String sourceClip;
		double sourceStart;
		String prevClip;
		double prevStart;
		/**
		 * NaN until the first frame of rig sets it.
		 */
		double idleSince = Double.NaN;
		// Extra yaw of the spinning frame, in degrees.
		double spin;
		// The swarm's column anchor and ground, frozen per cast.
		int aveCast = Integer.MIN_VALUE;
		GiraldaBeaks.Frame colAnchor;
		double groundY;

		Caster(int id) {
			this.id = id;
		}

		/**
		 * One frame for one player; null when nothing is shown.
		 */
		Drawn step(ClientLevel level, Player player, long tick, float partial, double T, double ticks) {
			// Without the idle track nothing is drawn.
			GiraldaTracks.Track idle = GiraldaTracks.track("giralda_idle");
			if (idle == null)
				return null;

			// ---- Incoming casts -------------------------------------------
			List<GiraldaClientCasts.Cast> recent = GiraldaClientCasts.recent(id);
			for (GiraldaClientCasts.Cast c : recent) {
				if (!handled.add(c.castId()))
					continue;
				schedule(c);
			}
			// At most 32 casts are remembered; evicting one also drops its cast copy, its
			// events-read count and both of its bite keys.
			while (handled.size() > 32) {
				int old = handled.iterator().next();
				handled.remove(old);
				casts.remove(old);
				eventsRead.remove(old);
				biteHeard.remove(old * 2);
				biteHeard.remove(old * 2 + 1);
			}

			// ---- Current cast ---------------------------------------------
			GiraldaClientCasts.Cast cur = GiraldaClientCasts.get(id);
			GiraldaMoves.Clip clip = cur == null ? null : cur.facts();
			double tc = cur == null ? 0 : cur.time(tick, partial);
			// A cast whose clip data is missing is treated as no cast at all.
			if (cur != null && clip == null)
				cur = null; // no clip data for this cast
			breaks(cur, clip, tc, T);
			boolean playing = cur != null && !cur.cut() && tc <= clip.length();
			// Clip time clamped to the clip's length.
			double cc = cur == null ? 0 : Math.min(tc, clip.length());

			Vec3 feet = player.getPosition(partial);
			float yaw = GiraldaBeaksClient.drawnYaw(player, partial, ticks);
			GiraldaBeaks.Frame F = GiraldaBeaks.Frame.mc(new double[] { feet.x, feet.y, feet.z }, yaw);
			double ground = GiraldaBeaksClient.floorUnder(level, feet);
			double[][] rig = rig(idle, playing ? cur : null, tc, T, F);
			double[] spoutL = rig[0], spoutR = rig[1], footL = rig[2], footR = rig[3];
			GiraldaBeaks.Frame Fs = spin == 0 ? F : GiraldaBeaks.Frame.mc(F.pos(), (float) (yaw + spin));

			// ---- Drives and holds -----------------------------------------
			GiraldaBeaks.Drive dl = currentDrive(rt.left, T), dr = currentDrive(rt.right, T);
			// A new current drive on a side releases that side's hold.
			if (dl != lastDrive[0]) {
				lastDrive[0] = dl;
				heldBy[0] = -1;
			}
			if (dr != lastDrive[1]) {
				lastDrive[1] = dr;
				heldBy[1] = -1;
			}
			// Events are read after the drive-change reset above, so a bite heard this frame is
			// not wiped by a drive that also changed this frame.
			events(recent);

			double grown = cur == null ? 1.0 : GiraldaMoves.sideBeaksAt(clip, cc);
			// After a cut with a swarm, the side beaks regrow from their size at the cut over 0.5
			// s, capped at 1.
			if (cur != null && cur.cut() && clip.ave() != null)
				grown = Math.min(1.0, cutGrown + GiraldaMoves.ease((T - cutSeenT) / 0.5));
			GiraldaBeaks.Beak left = GiraldaBeaks.stepSide(rt, 'L',
					new GiraldaBeaks.SideCtx(T, F, spoutL, footL,
							targetOf(level, dl, cur, partial), held(0, dl, T),
							grown, ground, Fs));
			GiraldaBeaks.Beak right = GiraldaBeaks.stepSide(rt, 'R',
					new GiraldaBeaks.SideCtx(T, F, spoutR, footR,
							targetOf(level, dr, cur, partial), held(1, dr, T),
							grown, ground, Fs));
			// Pruning follows stepSide so the current drive is still in the list while it is
			// stepped.
			prune(rt.left, dl);
			prune(rt.right, dr);
			// Glued after stepping so the held body sits at this frame's mouth.
			glue(level, heldBy[0], left);
			glue(level, heldBy[1], right);

			// ---- The swarm ------------------------------------------------
			GiraldaBeaks.Beak[] ave = null;
			double[][] cols = null;
			double colsOn = 0;
			// The swarm keeps stepping 0.1 s past the clip's end.
			if (cur != null && !cur.cut() && clip.ave() != null && tc <= clip.length() + 0.1) {
				// A new swarm cast resets the anchor and freezes the ground height.
				if (aveCast != cur.castId()) {
					aveCast = cur.castId();
					colAnchor = null;
					// The ground under the cast's origin, frozen for the cast.
					groundY = GiraldaBeaksClient.groundUnder(level, cur.origin());
				}
				GiraldaMoves.Blink blink = clip.blink().isEmpty() ? null : clip.blink().get(0);
				// 99 s stands for "no blink", so the anchor keeps following the caster.
				double blinkT = blink == null ? 99 : blink.t();
				boolean jumped = blink != null && GiraldaBeaks.sonidoJumped(F, colAnchor);
				// The anchor follows the caster until 0.01 s before the blink, unless a sonido
				// jump is seen first; after that it stays frozen for the cast.
				if (colAnchor == null || cc < blinkT - 0.01 && !jumped)
					colAnchor = F;
				cols = GiraldaBeaks.columns(colAnchor);
				colsOn = GiraldaBeaks.columnsOn(cc, blinkT);
				double[] target = feetOf(level, castNow(cur), partial);
				GiraldaBeaks.Frame aveF = GiraldaBeaks.aveFrame(F, colAnchor,
						target != null ? target : colAnchor.at(new double[] { 0, 0, -3 }),
						blink != null && blink.turn(),
						landedYaw(castNow(cur)));
				ave = GiraldaBeaks.stepAve(rt, clip.ave(),
						new GiraldaBeaks.AveCtx(cc, aveF, cols[0], cols[1],
								spoutL, spoutR, footL, footR, target));
				int[] sb = clip.ave().seizeBeaks();
				// The seized entity follows the two seize beaks while the clip holds it.
				if (seized >= 0 && !GiraldaBeaks.seizeHolds(clip.ave(), cc))
					seized = -1;
				// Both seize indices are checked against the swarm's size before use.
				if (seized >= 0 && sb != null && sb.length == 2
						&& sb[0] < ave.length && sb[1] < ave.length) {
					GiraldaBeaks.Beak a = ave[sb[0]], b = ave[sb[1]];
					if (a != null && b != null && a.shown() && b.shown()
							&& a.mouth() != null && b.mouth() != null)
						glueAt(level, seized, GiraldaBeaks.seizedFeet(a, b));
				}
			} else
				seized = -1;

			// Stored every frame, even when nothing is drawn.
			GiraldaClientBeaks.put(id, new GiraldaClientBeaks.Snapshot(
					T, F, left, right, ave, cols, colsOn, ground));

			// ---- Pack -----------------------------------------------------
			List<GiraldaBeaks.Beak> shown = new ArrayList<>(ave == null ? 2 : 14);
			List<GiraldaWind.Tube> tubes = new ArrayList<>(ave == null ? 3 : 16);
			addBeak(left, ground, shown, tubes);
			addBeak(right, ground, shown, tubes);
			if (ave != null) {
				for (GiraldaBeaks.Beak b : ave)
					addBeak(b, ground, shown, tubes);
			}
			// Counted before the tornado and columns are appended, so the first necks tubes are
			// the necks.
			int necks = tubes.size();
			if (cur != null && !cur.cut() && clip.tornado() != null) {
				// Centred on the caster's feet.
				GiraldaWind.Tube t = GiraldaWind.tornado(clip.tornado(), tc, F.pos());
				if (t != null)
					tubes.add(t);
			}
			if (cols != null) {
				GiraldaWind.Tube l = GiraldaWind.column('L', cols[0], groundY, colsOn);
				GiraldaWind.Tube r = GiraldaWind.column('R', cols[1], groundY, colsOn);
				if (l != null)
					tubes.add(l);
				if (r != null)
					tubes.add(r);
			}
			// Read by breaks and rig next frame to tell how the previous cast ended.
			lastCurrent = cur;
			if (shown.isEmpty() && tubes.isEmpty())
				return null;
			return new Drawn(id, shown, tubes, necks, feet.x, feet.y, feet.z);
		}

		private static void addBeak(GiraldaBeaks.Beak b, double ground, List<GiraldaBeaks.Beak> shown,
				List<GiraldaWind.Tube> tubes) {
			// The negated comparison also rejects a NaN on value.
			if (b == null || !(b.on() > 0.02) || b.head() == null)
				return;
			shown.add(b);
			GiraldaWind.Tube neck = GiraldaWind.neck(b, ground);
			if (neck != null)
				tubes.add(neck);
		}

		// ---- Schedule ---------------------------------------------------------

		private void schedule(GiraldaClientCasts.Cast c) {
			GiraldaMoves.Clip clip = c.facts();
			if (clip == null)
				return;
			casts.put(c.castId(), c);
			if (clip.ave() != null)
				rt.startAve();
			// startTick in seconds, 20 ticks each.
			GiraldaBeaks.schedule(rt, clip, c.startTick() / 20.0);
			// The first cast to claim a drive keeps it; only drives new to this scheduling take
			// this cast's id.
			for (GiraldaBeaks.Side side : new GiraldaBeaks.Side[] { rt.left, rt.right })
				for (GiraldaBeaks.Drive d : side.drives())
					owner.putIfAbsent(d, c.castId());
			// Owners of drives no longer on either side are dropped, so the map cannot grow past
			// the live drives.
			owner.keySet().removeIf(d -> !rt.left.drives().contains(d) && !rt.right.drives().contains(d));
		}

		/**
		 * Drops drives that have not begun when a cast is cut or ends before
		 * its clip does.
		 */
		private void breaks(GiraldaClientCasts.Cast cur, GiraldaMoves.Clip clip, double tc, double T) {
			// Handled once per cut cast: the time and side-beak size at the cut are kept for the
			// regrowth.
			if (cur != null && cur.cut() && cutSeen != cur.castId()) {
				cutSeen = cur.castId();
				cutSeenT = T;
				cutGrown = clip == null ? 1.0
						: GiraldaMoves.sideBeaksAt(clip, Math.min(tc, clip.length()));
				dropUnbegun(cur.castId(), T);
			}
			GiraldaClientCasts.Cast last = lastCurrent;
			// The last cast vanished without a cut before its clip length had elapsed, so it ended
			// early.
			if (last != null && cur == null && !last.cut()) {
				GiraldaMoves.Clip lastClip = last.facts();
				if (lastClip != null && T - last.startTick() / 20.0 < lastClip.length())
					dropUnbegun(last.castId(), T);
			}
		}

		private void dropUnbegun(int castId, double T) {
			for (GiraldaBeaks.Side side : new GiraldaBeaks.Side[] { rt.left, rt.right })
				side.drives().removeIf(d -> d.from > T
						&& Integer.valueOf(castId).equals(owner.get(d)));
		}

		// ---- Drives -----------------------------------------------------------

		private static GiraldaBeaks.Drive currentDrive(GiraldaBeaks.Side side, double T) {
			// The last drive in list order whose start has passed, or null when none has begun.
			GiraldaBeaks.Drive out = null;
			for (GiraldaBeaks.Drive d : side.drives())
				if (d.from <= T)
					out = d;
			return out;
		}

		/**
		 * Drives before the current one are done; they are removed.
		 */
		private void prune(GiraldaBeaks.Side side, GiraldaBeaks.Drive current) {
			if (current == null)
				return;
			// indexOf gives -1 when the drive is gone, which leaves the list untouched.
			int at = side.drives().indexOf(current);
			for (int i = 0; i < at; i++)
				owner.remove(side.drives().get(i));
			if (at > 0)
				side.drives().subList(0, at).clear();
		}

		// ---- Events -----------------------------------------------------------

		private void events(List<GiraldaClientCasts.Cast> recent) {
			for (GiraldaClientCasts.Cast c : recent) {
				List<GiraldaClientCasts.Event> list = c.events();
				// Only events past the stored count are handled, so each event acts once per cast.
				int read = eventsRead.getOrDefault(c.castId(), 0);
				if (read >= list.size())
					continue;
				for (int i = read; i < list.size(); i++) {
					GiraldaClientCasts.Event e = list.get(i);
					// Kinds 4 and 7: the swarm seizes or lets go of a body.
					if (e.kind() == 4 || e.kind() == 7) {
						// Kind 7 releases only the body currently seized; a release for another
						// body is ignored.
						int body = e.ids() != null && e.ids().length > 0 ? e.ids()[0] : -1;
						if (e.kind() == 4)
							seized = body;
						else if (body == seized)
							seized = -1;
						continue;
					}
					// Kinds 1 and 2: a side beak bites or lets go.
					if (e.kind() != 1 && e.kind() != 2)
						continue;
					// data[1] above 0.5 means the right side (1); otherwise, or with no data, the
					// left side.
					int side = e.data() != null && e.data().length > 1 && e.data()[1] > 0.5f ? 1 : 0;
					biteHeard.add(c.castId() * 2 + side);
					if (e.kind() == 1)
						heldBy[side] = e.ids() != null && e.ids().length > 0 ? e.ids()[0] : Integer.MAX_VALUE;
					else
						heldBy[side] = -1;
				}
				eventsRead.put(c.castId(), list.size());
			}
		}

		/**
		 * Whether the side is holding: a heard bite, or a bite drive whose
		 * event has not arrived yet and is still within the grace window.
		 */
		private boolean held(int side, GiraldaBeaks.Drive d, double T) {
			if (heldBy[side] >= 0)
				return true;
			if (d == null || !d.bite())
				return false;
			Integer castId = owner.get(d);
			if (castId == null || biteHeard.contains(castId * 2 + side))
				return false;
			GiraldaClientCasts.Cast c = casts.get(castId);
			// Example: with hit at 3.0 s the side counts as holding until 3.55 s unless the bite
			// event arrives first.
			return c != null && c.targetId() >= 0 && T < d.hit + 0.05 + BITE_GRACE;
		}

		// ---- Targets and body -------------------------------------------------

		/**
		 * The latest copy of the same cast, if there is one.
		 */
		private GiraldaClientCasts.Cast castNow(GiraldaClientCasts.Cast c) {
			if (c == null)
				return null;
			GiraldaClientCasts.Cast latest = GiraldaClientCasts.get(id);
			// A newer copy of the same cast replaces the older one; any other cast leaves c in
			// place.
			return latest != null && latest.castId() == c.castId() ? latest : c;
		}

		private double[] targetOf(ClientLevel level, GiraldaBeaks.Drive d, GiraldaClientCasts.Cast cur, float partial) {
			// The target comes from the drive's owning cast, else from the current cast.
			Integer castId = d == null ? null : owner.get(d);
			GiraldaClientCasts.Cast c = castId != null ? casts.get(castId) : null;
			return feetOf(level, castNow(c != null ? c : cur), partial);
		}

		/**
		 * The yaw carried by the cast's first landing event (kind 11), or NaN.
		 */
		private static float landedYaw(GiraldaClientCasts.Cast c) {
			if (c == null || c.events() == null)
				return Float.NaN;
			List<GiraldaClientCasts.Event> list = c.events();
			for (int i = 0; i < list.size(); i++) {
				GiraldaClientCasts.Event e = list.get(i);
				// Only the first landing event with at least seven data values counts.
				if (e.kind() == 11 && e.data() != null && e.data().length > 6)
					return e.data()[6];
			}
			return Float.NaN;
		}

		/**
		 * The target's live position when its entity is loaded, else the
		 * cast's target point; null without a target.
		 */
		private static double[] feetOf(ClientLevel level, GiraldaClientCasts.Cast c, float partial) {
			if (c == null)
				return null;
			if (c.targetId() >= 0) {
				Entity e = level.getEntity(c.targetId());
				if (e != null) {
					Vec3 p = e.getPosition(partial);
					return new double[] { p.x, p.y, p.z };
				}
			}
			return c.hasTarget() ? new double[] { c.target().x, c.target().y, c.target().z } : null;
		}

		// ---- Rig --------------------------------------------------------------

		/**
		 * Spout and foot points of both sides, blended briefly from the
		 * previous source when the source clip changes.
		 */
		private double[][] rig(GiraldaTracks.Track idle, GiraldaClientCasts.Cast playing, double tc,
				double T, GiraldaBeaks.Frame F) {
			int now = playing == null ? Integer.MIN_VALUE : playing.castId();
			if (now != playingCast) {
				prevClip = sourceClip;
				prevStart = sourceStart;
				playingCast = now;
				if (playing != null) {
					sourceClip = playing.clip();
					sourceStart = playing.startTick() / 20.0;
				} else {
					// Idle starts where the ended clip ended, or now.
					GiraldaMoves.Clip ended = lastCurrent == null ? null : lastCurrent.facts();
					// Example: a clip started at 10 s with length 2 s gives idle from 11.5 s when
					// the current time is 11.5, but from 12 s when it is 12.3.
					idleSince = ended != null ? Math.min(T, lastCurrent.startTick() / 20.0 + ended.length()) : T;
					sourceClip = "giralda_idle";
					sourceStart = idleSince;
				}
			}
			// Set here when the first frame already plays a clip.
			if (Double.isNaN(idleSince))
				idleSince = T;

			double[][] pts = points(idle, sourceClip, sourceStart, T, F);
			double c = T - sourceStart;
			spin = GiraldaMoves.spinDeg(sourceClip, Math.max(0, c), prevClip, T - prevStart);
			// w falls from 1 to 0 over BLEND seconds; at c = 0.03 the points are half old, half
			// new.
			if (prevClip != null && c >= 0 && c < BLEND) {
				double[][] was = points(idle, prevClip, prevStart, T, F);
				double w = 1.0 - c / BLEND;
				for (int i = 0; i < 4; i++)
					for (int k = 0; k < 3; k++)
						pts[i][k] += (was[i][k] - pts[i][k]) * w;
			}
			return pts;
		}

		/**
		 * One source's points at absolute time {@code T}.
		 */
		private static double[][] points(GiraldaTracks.Track idle, String clipName, double start, double T,
				GiraldaBeaks.Frame F) {
			// Unknown clips fall back to the idle track below and loop with it.
			GiraldaTracks.Track track = "giralda_idle".equals(clipName) ? idle : GiraldaTracks.track(clipName);
			double t = T - start;
			if (track == null) {
				track = idle;
			}
			if (track == idle) { // idle loops
				double len = Math.max(0.001, idle.length());
				// The double modulo keeps t in [0, len) for negative t: t = -0.5, len = 2 gives
				// 1.5. The 0.001 floor avoids a modulo by zero.
				t = ((t % len) + len) % len;
			} else { // other clips hold their last pose
				// Clamped to [0, length].
				t = Math.max(0, Math.min(track.length(), t));
			}
			GiraldaTracks.Sample s = track.sample(t);
			return new double[][] {
					at(F, s.spout('L')), at(F, s.spout('R')),
					at(F, s.foot('L')), at(F, s.foot('R')) };
		}

		private static double[] at(GiraldaBeaks.Frame F, double[] p) {
			// A missing point falls back to the frame's origin.
			return p == null ? F.pos().clone() : F.at(p);
		}
	}

	// ---- Geometry -------------------------------------------------------------

	/**
	 * The body yaw, turned toward an active facing hold by its weight.
	 */
	static float drawnYaw(Player player, float partial, double ticks) {
		float body = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
		var hold = AbilityFacingHold.active(player.getId(), ticks);
		if (hold != null)
			body += Mth.wrapDegrees(hold.yaw() - body) * Mth.clamp(hold.weight(), 0, 1);
		return body;
	}

	/**
	 * Top of the first collision shape at most slightly above the feet,
	 * searched a few blocks down; negative infinity when there is none.
	 */
	static double floorUnder(ClientLevel level, Vec3 at) {
		if (at == null || !Double.isFinite(at.y))
			return Double.NEGATIVE_INFINITY;
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		// Example: feet at y = 64.3 search blocks 64 down to 58.
		for (int x = Mth.floor(at.x), z = Mth.floor(at.z), y = Mth.floor(at.y + 0.5);
				y >= Mth.floor(at.y) - 6; y--) {
			p.set(x, y, z);
			var shape = level.getBlockState(p).getCollisionShape(level, p);
			if (shape.isEmpty())
				continue;
			double top = y + shape.max(Direction.Axis.Y);
			// Tops up to 0.55 above the feet still count, so a slab or step underfoot is found.
			if (top <= at.y + 0.55)
				return top;
		}
		return Double.NEGATIVE_INFINITY;
	}

	/**
	 * Like {@link #floorUnder}, but falls back to the given height, and to 0
	 * without a usable position.
	 */
	static double groundUnder(ClientLevel level, Vec3 at) {
		if (at == null || !Double.isFinite(at.y))
			return 0;
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (int x = Mth.floor(at.x), z = Mth.floor(at.z), y = Mth.floor(at.y + 0.5);
				y >= Mth.floor(at.y) - 6; y--) {
			p.set(x, y, z);
			var shape = level.getBlockState(p).getCollisionShape(level, p);
			if (shape.isEmpty())
				continue;
			double top = y + shape.max(Direction.Axis.Y);
			if (top <= at.y + 0.55)
				return top;
		}
		// Unlike floorUnder, no floor found yields the given height.
		return at.y;
	}
}
