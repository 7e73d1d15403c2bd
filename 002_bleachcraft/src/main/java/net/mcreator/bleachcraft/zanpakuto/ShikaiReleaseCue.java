package net.mcreator.bleachcraft.zanpakuto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruMoves;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraMovesServer;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.ShikaiReleasePayload;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaidRules;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** The Shikai release cue: callout text lines and an optional release clip. */
public final class ShikaiReleaseCue {
	private ShikaiReleaseCue() {
	}

	public static final String CLIP_RAISE = "katana_shikai_release";
	public static final int RAISE_TICKS = 42;
	public static final String CLIP_SCATTER = "senbon_scatter";
	/** The greatsword Shikai release clip. */
	public static final String CLIP_ZANGETSU = "greatsword_shikai_release";
	public static final int ZANGETSU_TICKS = 34;

	// Tick at which each clip swaps the released weapon into the hand, and how long the swap takes.
	static final int RAISE_SWAP_AT = 19;
	static final int RAISE_SWAP_TICKS = 8;
	static final int ZANGETSU_SWAP_AT = 8;
	static final int ZANGETSU_SWAP_TICKS = 6;
	static final int SCATTER_SWAP_TICKS = 5;

	public static final String HOZUKIMARU_CALLOUT = "Nobiro, Hozukimaru!";
	/** Swap time used when the Hozukimaru clip gives none. */
	static final double HOZUKIMARU_SWAP_SECONDS = 0.48;
	public static final String SHINSO_CALLOUT = "Ikorose, Shinso!";

	// Ticks the Hozukimaru swap keeps free before the clip ends.
	static final int HOZUKIMARU_SWAP_TICKS = 2;

	/** The cue parts: clip (null = no clip), its length, the callout lines and the swap timing. */
	record Plan(String clip, int ticks, List<ShikaiReleasePayload.Line> lines,
			int swapAt, int swapTicks) {
		/** A plan with the default swap timing. */
		Plan(String clip, int ticks, List<ShikaiReleasePayload.Line> lines) {
			// The default swap of {0, 9} matches the text-only result of swapTiming().
			this(clip, ticks, lines, 0, 9);
		}
	}

	// --- player release ---
	/** Plays the cue: the release clip (also sent to tracking players) and the callout lines.
	 * animate=false skips the clip. */
	public static void play(ServerPlayer player, String stem, ItemStack weapon, boolean animate) {
		if (player == null)
			return;
		Plan plan = plan(stem, CustomZanpakutoData.displayElement(stem), isKatana(stem, weapon));
		// When Senbonzakura scatters on release, no clip and no movement lock are sent here.
		boolean scattered = animate && CLIP_SCATTER.equals(plan.clip())
				&& SenbonzakuraMovesServer.scatterOnRelease(player);
		// scatterOnRelease is only asked when the scatter clip would actually play.
		if (!scattered && animate && plan.clip() != null) {
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, plan.clip(), plan.ticks(), false, 1f);
			// The movement lock lasts exactly as long as the clip.
			CombatControlService.lockMovement(player, player, plan.ticks(), "shikai_release");
		}
		// Callout lines go to this player only, even when the clip is also sent to tracking
		// players.
		PacketDistributor.sendToPlayer(player, new ShikaiReleasePayload(plan.lines()));
	}

	// --- NPC releases (the NPC IS the caster; players within range watch) ---
	/** Callout only. Returns the cue length in ticks. */
	public static int calloutNear(LivingEntity source, String stem, double radius) {
		if (source.level() instanceof ServerLevel level) {
			// Katana is forced true, so an element without its own case returns RAISE_TICKS rather
			// than 0.
			Plan plan = plan(stem, CustomZanpakutoData.displayElement(stem), true);
			sendNear(level, source, radius, plan.lines());
			return plan.ticks();
		}
		return 0;
	}

	public static void sendNear(ServerLevel level, Entity source, double radius, List<ShikaiReleasePayload.Line> lines) {
		// A raid NPC's callouts reach only the raid's fighters in range; other NPC releases keep the
		// plain range rule.
		RaidRules raid = source instanceof HumanNpcEntity npc
				? npc.raid() : null;
		List<ServerPlayer> fighters = raid == null ? null : raid.viewers();
		for (ServerPlayer player : level.players()) {
			// For a raid NPC, only its fighters pass; the range check still applies to them.
			if (fighters != null && !fighters.contains(player))
				continue;
			// Compares squared distances. For example, radius 16 accepts up to 256.
			if (player.distanceToSqr(source) <= radius * radius)
				PacketDistributor.sendToPlayer(player, new ShikaiReleasePayload(lines));
		}
	}

	/**
	 * The weapon swap timing of the cue as {swapAt, swapTicks}.
	 */
	public static int[] swapTiming(String stem, ItemStack released, boolean animate) {
		Plan plan = plan(stem, CustomZanpakutoData.displayElement(stem), isKatana(stem, released));
		// Scatter swaps at tick 0 whether or not the clip is animated.
		if (CLIP_SCATTER.equals(plan.clip()))
			return new int[] { 0, plan.swapTicks() };
		if (animate && plan.clip() != null)
			return new int[] { plan.swapAt(), plan.swapTicks() };
		return new int[] { 0, 9 }; // text-only: cue default
	}

	// --- the plan ---
	static Plan plan(String stem, String name, boolean katana) {
		String element = CustomZanpakutoData.normalizeElementId(stem);
		List<ShikaiReleasePayload.Line> lines = new ArrayList<>();
		switch (element) {
			case "senbonzakura" -> {
				lines.add(new ShikaiReleasePayload.Line("Scatter", 1, 12, 2));
				lines.add(new ShikaiReleasePayload.Line(name, 11, 35, 3));
				// Without a katana there is no clip, but the cue still reports 20 ticks.
				return new Plan(katana ? CLIP_SCATTER : null, 20, lines, 0, SCATTER_SWAP_TICKS);
			}
			case "hyorinmaru" -> {
				lines.add(new ShikaiReleasePayload.Line("Reign over the frosted heavens...", 2, 16, 2));
				lines.add(new ShikaiReleasePayload.Line(name, 17, 39, 3));
				return katana ? new Plan(CLIP_RAISE, RAISE_TICKS, lines, RAISE_SWAP_AT, RAISE_SWAP_TICKS)
						: new Plan(null, RAISE_TICKS, lines);
			}
			case "zangetsu" -> {
				lines.add(new ShikaiReleasePayload.Line("Zangetsu!", 6, 32, 3));
				return new Plan(CLIP_ZANGETSU, ZANGETSU_TICKS, lines, ZANGETSU_SWAP_AT, ZANGETSU_SWAP_TICKS);
			}
			case "hozukimaru" -> {
				return hozukimaru(HozukimaruMoves.clip(HozukimaruMoves.Move.SHIKAI_RELEASE));
			}
			case "shinso" -> {
				lines.add(new ShikaiReleasePayload.Line(SHINSO_CALLOUT, 12, 39, 3));
				return new Plan(CLIP_RAISE, RAISE_TICKS, lines, RAISE_SWAP_AT, RAISE_SWAP_TICKS);
			}
			case "sakanade" -> {
				lines.add(new ShikaiReleasePayload.Line("Collapse", 2, 16, 2));
				lines.add(new ShikaiReleasePayload.Line(name, 17, 39, 3));
				return katana ? new Plan(CLIP_RAISE, RAISE_TICKS, lines, RAISE_SWAP_AT, RAISE_SWAP_TICKS)
						: new Plan(null, RAISE_TICKS, lines);
			}
			default -> {
				if (katana) {
					lines.add(new ShikaiReleasePayload.Line(name, 14, 39, 3));
					return new Plan(CLIP_RAISE, RAISE_TICKS, lines, RAISE_SWAP_AT, RAISE_SWAP_TICKS);
				}
				lines.add(new ShikaiReleasePayload.Line(name, 1, 28, 3));
				// A non-katana default has no clip and reports 0 ticks.
				return new Plan(null, 0, lines);
			}
		}
	}

	/** Hozukimaru: the release clip with its swap tick derived from the clip itself (swap time
	 * minus one lead tick), and one callout timed around the swap. Without a usable clip, only
	 * the callout. */
	static Plan hozukimaru(HozukimaruMoves.Clip clip) {
		List<ShikaiReleasePayload.Line> lines = new ArrayList<>();
		// A clip of one tick or less is treated as unusable.
		if (clip == null || clip.ticks() <= 1) {
			lines.add(new ShikaiReleasePayload.Line(HOZUKIMARU_CALLOUT, 1, 30, 3));
			return new Plan(null, 0, lines);
		}
		int ticks = clip.ticks();
		// A NaN or infinite swap time falls back to 0.48 s.
		double swap = Double.isFinite(clip.swap()) ? clip.swap() : HOZUKIMARU_SWAP_SECONDS;
		// Seconds to ticks, one tick early. For example, 0.48 * 20 - 1 = 8.6, which rounds to 9.
		int swapAt = (int) Math.round(swap * 20.0 - 1);
		// Leaves at least HOZUKIMARU_SWAP_TICKS + 1 ticks after the swap. Math.max keeps the upper
		// bound from going below 0, which would make clamp throw for very short clips.
		swapAt = Math.clamp(swapAt, 0, Math.max(0, ticks - HOZUKIMARU_SWAP_TICKS - 1));
		// The swap spans the ticks left before the last one, limited to 1..2. For example, ticks
		// 30 and swapAt 9 give 20, clamped to 2.
		int swapTicks = Math.clamp(ticks - 1 - swapAt, 1, 2);
		// The callout starts 4 ticks before the swap but never before tick 1. It ends 30 ticks
		// after the swap, capped at ticks + 6, and always at least 12 ticks after its start. For
		// ticks 30 and swapAt 9, that is 5 to 36.
		int from = Math.max(1, swapAt - 4);
		lines.add(new ShikaiReleasePayload.Line(HOZUKIMARU_CALLOUT, from,
				Math.max(from + 12, Math.min(ticks + 6, swapAt + 30)), 3));
		return new Plan(clip.name(), ticks, lines, swapAt, swapTicks);
	}

	/** Whether the release uses the katana clip for this element and weapon. */
	static boolean isKatana(String stem, ItemStack weapon) {
		// Shinso counts as a katana whatever the weapon.
		if ("shinso".equals(CustomZanpakutoData.normalizeElementId(stem)))
			return true;
		// A custom weapon decides by its shikai type alone.
		if (weapon != null && !weapon.isEmpty()
				&& (CustomZanpakutoData.isCustomItem(weapon) || CustomZanpakutoData.isCustomEncoded(weapon)))
			return "katana".equals(CustomZanpakutoData.normalizeType(CustomZanpakutoData.getType(weapon, "shikai")));
		String element = CustomZanpakutoData.normalizeElementId(stem).toLowerCase(Locale.ROOT);
		// Otherwise only these two elements use the katana clip.
		return element.equals("hyorinmaru") || element.equals("senbonzakura");
	}
}
