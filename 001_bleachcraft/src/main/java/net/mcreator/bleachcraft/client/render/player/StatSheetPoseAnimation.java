/*
 * Chooses and samples weapon poses for the character-selection preview. A player's weapon, which
 * is the slotted weapon or else the main-hand item, maps to a clip name: bows by variant, swords
 * by sheathe family, and anything else to an empty name. Sword clips are sampled from the
 * attachment animation file through a lazily built WeaponSheatheAnimationLibrary, and the control
 * and mount poses are handed to HumanoidPlayerPoseBridge. Bow clips expose the raw bone JSON from
 * the same file. Both caches are built on first use from the resource manager and dropped by
 * clear, so the next use reads the file again.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Map;

import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.item.SpiritBowItem;
import net.mcreator.bleachcraft.weapon.WeaponSheatheFamilyResolver;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class StatSheetPoseAnimation
{
	public static final Identifier RESOURCE = Identifier.fromNamespaceAndPath("bleachcraft", "stat_sheet_poses");

	private static final Identifier ATTACHMENTS = Identifier.fromNamespaceAndPath(
			"bleachcraft",
			"geckolib/animations/stat_sheet_poses_attachment.animation.json"
	);

	/**
	 * The control bone name selects the sheathe control, and reveal is passed to SheatheControl
	 * unchanged; only the greatsword uses 1.0.
	 */
	private record Sword(String control, double reveal) {}

	private static final Map<String, Sword> SWORDS = Map.of(
			"pose_katana_waist", new Sword("waistkatana_weapon_control", 0.0D),
			"pose_katana_back", new Sword("backkatana_weapon_control", 0.0D),
			"pose_katana_harribel", new Sword("harribel_weapon_control", 0.0D),
			"pose_katana_greatsword", new Sword("greatsword_weapon_control", 1.0D)
	);

	/**
	 * Values are bone name prefixes. The default bow maps to an empty prefix, while bowPrefix
	 * returns null for clips that are not bows.
	 */
	private static final Map<String, String> BOWS = Map.of(
			"pose_bow_default_bow", "",
			"pose_bow_longbow", "longbow",
			"pose_bow_xbow", "x_bow",
			"pose_bow_spiderweb", "spiderweb"
	);

	/**
	 * Lazily built on the first sword sample and reset by clear.
	 */
	private static WeaponSheatheAnimationLibrary attachments;

	private static JsonObject attachmentClips;

	private StatSheetPoseAnimation() {}

	public static boolean contains(final String clip)
	{
		return clip != null && (SWORDS.containsKey(clip) || BOWS.containsKey(clip));
	}

	public static boolean isBow(final String clip)
	{
		return clip != null && BOWS.containsKey(clip);
	}

	public static String bowPrefix(final String clip)
	{
		return clip == null ? null : BOWS.get(clip);
	}

	public static String clipForBow(final SpiritBowItem.Variant variant)
	{
		return switch (variant)
		{
			case DEFAULT -> "pose_bow_default_bow";
			case LONGBOW -> "pose_bow_longbow";
			case X_BOW -> "pose_bow_xbow";
			case SPIDERWEB -> "pose_bow_spiderweb";
			// The empty name returned for any other variant is rejected by contains.
			default -> "";
		};
	}

	public static String clipForFamily(final String family)
	{
		return switch (family == null ? "" : family)
		{
			case "waist_katana" -> "pose_katana_waist";
			case "back_katana" -> "pose_katana_back";
			case "harribel" -> "pose_katana_harribel";
			case "greatsword" -> "pose_katana_greatsword";
			default -> "";
		};
	}

	public static ItemStack weapon(final Player player)
	{
		final ItemStack slotted = WeaponSlotClientState.getWeapon(player.getId());
		// A slotted weapon takes priority over the main hand.
		return slotted.isEmpty() ? player.getMainHandItem() : slotted;
	}

	public static String clipFor(final Player player)
	{
		final ItemStack weapon = weapon(player);
		if (weapon.isEmpty())
			return "";

		if (weapon.getItem() instanceof final SpiritBowItem bow)
			return clipForBow(bow.variant());

		return clipForFamily(WeaponSheatheFamilyResolver.resolveFamily(player, weapon));
	}

	public static JsonObject bowBones(final String clip)
	{
		if (attachmentClips == null)
			attachmentClips = read().getAsJsonObject("animations");

		final JsonObject animation = attachmentClips.getAsJsonObject(clip);
		// An unknown clip yields an empty object instead of null.
		return animation == null ? new JsonObject() : animation.getAsJsonObject("bones");
	}

	static void applySheathe(final HumanoidPlayerGeoRenderState state, final HumanoidPlayerRenderInstance renderInstance)
	{
		final Sword sword = SWORDS.get(state.characterSelectionClip);

		// Bow clips and empty names have no sword entry and return without changing anything.
		if (sword == null)
			return;

		if (attachments == null)
			attachments = new WeaponSheatheAnimationLibrary(read(), ATTACHMENTS);

		// The character-selection phase divided by 12 is the point at which the clip is sampled.
		final double phase = CharacterSelectionAnimation.phase(state.characterSelectionSeconds) / 12.0D;
		final Map<String, HumanoidPlayerPoseSnapshot.BonePose> pose =
				attachments.sampleAtPhase(state.characterSelectionClip, phase, state);

		// Bones missing from the sampled pose fall back to the identity pose.
		HumanoidPlayerPoseBridge.captureSheatheControl(
				renderInstance,
				new HumanoidPlayerPoseBridge.SheatheControl(
						sword.control(),
						pose.getOrDefault(sword.control(), HumanoidPlayerPoseSnapshot.BonePose.IDENTITY),
						pose.getOrDefault("mount", HumanoidPlayerPoseSnapshot.BonePose.IDENTITY),
						sword.reveal(), Map.of(), true
				)
		);
	}

	private static JsonObject read()
	{
		// A missing resource is turned into an IllegalStateException naming the path, so callers
		// fail at once instead of caching a partial result.
		try (final var reader = Minecraft.getInstance().getResourceManager().getResourceOrThrow(ATTACHMENTS).openAsReader())
		{
			return JsonParser.parseReader(reader).getAsJsonObject();
		}
		catch (final IOException exception)
		{
			throw new IllegalStateException("Missing " + ATTACHMENTS, exception);
		}
	}

	public static void clear()
	{
		// The next sword sample or bow lookup reads the attachment file again.
		attachments = null;
		attachmentClips = null;
	}
}
