package net.mcreator.bleachcraft.zanpakuto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraMovesServer;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.ShikaiReleasePayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of a shikai release: picks the animation clip, the dialogue
 * lines and the zanpakuto swap timing for an element.
 */
public final class ShikaiReleaseCue {

	public static final String CLIP_RAISE = "katana_shikai_release";
	public static final int RAISE_TICKS = 42;

	public static final String CLIP_SCATTER = "senbon_scatter";

	public static final String CLIP_ZANGETSU = "greatsword_shikai_release";
	public static final int ZANGETSU_TICKS = 34;

	/**
	 * The raise clip swaps the weapon at tick 19 of 42, over 8 ticks.
	 */
	static final int RAISE_SWAP_AT = 19;
	static final int RAISE_SWAP_TICKS = 8;

	static final int ZANGETSU_SWAP_AT = 8;
	static final int ZANGETSU_SWAP_TICKS = 6;

	static final int SCATTER_SWAP_TICKS = 5;

	private ShikaiReleaseCue() {
	}

	public static void play(ServerPlayer player, String element, ItemStack weapon, boolean animate) {
		if (player == null) {
			return;
		}

		String techniqueName = CustomZanpakutoData.displayElement(element);
		boolean katana = isKatana(element, weapon);
		Plan plan = plan(element, techniqueName, katana);

		// Senbonzakura's scatter may be started by its own move instead of the plain clip.
		if (animate && plan.clip() != null
				&& !(CLIP_SCATTER.equals(plan.clip()) && SenbonzakuraMovesServer.scatterOnRelease(player))) {
			BleachNetwork.sendVisionaryAnimationToTrackingAndSelf(player, plan.clip(), plan.ticks(), false, 1.0F);
			// Hold the player in place for the length of the clip.
			CombatControlService.lockMovement(player, player, plan.ticks(), "shikai_release");
		}

		PacketDistributor.sendToPlayer(player, new ShikaiReleasePayload(plan.lines()));
	}

	/**
	 * Sends the release dialogue to players near the caster. Returns the plan's
	 * length in ticks, or 0 when not on a server level.
	 */
	public static int calloutNear(LivingEntity caster, String element, double radius) {
		if (!(caster.level() instanceof ServerLevel level)) {
			return 0;
		}

		// Callouts always use the katana plan.
		Plan plan = plan(element, CustomZanpakutoData.displayElement(element), true);
		sendNear(level, caster, radius, plan.lines());
		return plan.ticks();
	}

	/**
	 * Sends the release lines to every player within {@code radius} of the caster.
	 */
	public static void sendNear(ServerLevel level, Entity caster, double radius, List<ShikaiReleasePayload.Line> lines) {
		for (ServerPlayer player : level.players()) {
			// Distances are compared as squares; for example, a radius of 16 allows a squared
			// distance of up to 256.
			if (player.distanceToSqr(caster) <= radius * radius) {
				PacketDistributor.sendToPlayer(player, new ShikaiReleasePayload(lines));
			}
		}
	}

	/**
	 * Returns {swap start tick, swap length} for a release. Without an animated
	 * clip the swap starts at once.
	 */
	public static int[] swapTiming(String element, ItemStack released, boolean animate) {
		Plan plan = plan(element, CustomZanpakutoData.displayElement(element), isKatana(element, released));
		// Scatter always swaps at once, even when animate is false.
		if (CLIP_SCATTER.equals(plan.clip())) {
			return new int[]{0, plan.swapTicks()};
		}
		return animate && plan.clip() != null
				? new int[]{plan.swapAt(), plan.swapTicks()}
				: new int[]{0, 9};
	}

	record Plan(String clip, int ticks, List<ShikaiReleasePayload.Line> lines, int swapAt, int swapTicks) {
		Plan(String clip, int ticks, List<ShikaiReleasePayload.Line> lines) {
			// Clip-less plans swap at tick 0 over 9 ticks, matching the swapTiming fallback.
			this(clip, ticks, lines, 0, 9);
		}
	}

	static Plan plan(String element, String techniqueName, boolean katana) {
		String id = CustomZanpakutoData.normalizeElementId(element);
		List<ShikaiReleasePayload.Line> lines = new ArrayList<>();

		return switch (id) {
			case "senbonzakura" -> {
				// Line arguments are the text followed by three ints.
				lines.add(new ShikaiReleasePayload.Line("Scatter", 1, 12, 2));
				lines.add(new ShikaiReleasePayload.Line(techniqueName, 11, 35, 3));
				// Senbonzakura uses a 20-tick plan; a non-katana release has no clip.
				yield new Plan(katana ? CLIP_SCATTER : null, 20, lines, 0, SCATTER_SWAP_TICKS);
			}
			case "hyorinmaru" -> {
				lines.add(new ShikaiReleasePayload.Line("Reign over the frosted heavens...", 2, 16, 2));
				lines.add(new ShikaiReleasePayload.Line(techniqueName, 17, 39, 3));
				yield katana
						? new Plan(CLIP_RAISE, RAISE_TICKS, lines, RAISE_SWAP_AT, RAISE_SWAP_TICKS)
						: new Plan(null, RAISE_TICKS, lines);
			}
			case "zangetsu" -> {
				lines.add(new ShikaiReleasePayload.Line("Zangetsu!", 6, 32, 3));
				// Zangetsu always uses its greatsword clip, whatever katana says.
				yield new Plan(CLIP_ZANGETSU, ZANGETSU_TICKS, lines, ZANGETSU_SWAP_AT, ZANGETSU_SWAP_TICKS);
			}
			case "sakanade" -> {
				lines.add(new ShikaiReleasePayload.Line("Collapse", 2, 16, 2));
				lines.add(new ShikaiReleasePayload.Line(techniqueName, 17, 39, 3));
				yield katana
						? new Plan(CLIP_RAISE, RAISE_TICKS, lines, RAISE_SWAP_AT, RAISE_SWAP_TICKS)
						: new Plan(null, RAISE_TICKS, lines);
			}
			default -> {
				if (katana) {
					// Other katanas use the shared raise clip.
					lines.add(new ShikaiReleasePayload.Line(techniqueName, 14, 39, 3));
					yield new Plan(CLIP_RAISE, RAISE_TICKS, lines, RAISE_SWAP_AT, RAISE_SWAP_TICKS);
				}
				lines.add(new ShikaiReleasePayload.Line(techniqueName, 1, 28, 3));
				// A non-katana default has length 0, so calloutNear never reaches this branch.
				yield new Plan(null, 0, lines);
			}
		};
	}

	/** Custom weapons use their shikai type; otherwise only Hyorinmaru and Senbonzakura count as katanas. */
	static boolean isKatana(String element, ItemStack released) {
		if (released != null && !released.isEmpty()
				&& (CustomZanpakutoData.isCustomItem(released) || CustomZanpakutoData.isCustomEncoded(released))) {
			return "katana".equals(
					CustomZanpakutoData.normalizeType(CustomZanpakutoData.getType(released, "shikai"))
			);
		}

		// Non-custom weapons are judged only by element, so the weapon stack is ignored.
		String id = CustomZanpakutoData.normalizeElementId(element).toLowerCase(Locale.ROOT);
		return id.equals("hyorinmaru")
				|| id.equals("senbonzakura");
	}
}
