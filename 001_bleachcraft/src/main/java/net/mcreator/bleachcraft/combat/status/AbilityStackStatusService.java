/*
 * Builds status requests for four ability effects (Lethal Dosage, Bleeding Prey, Blood Loss and
 * Inverted World) and hands them to BleachStatusService. Each effect has a fixed type and source
 * constant that both its set and its clear method use, so a clear targets the entry that the set
 * created. Set calls go through replaceVisible or replace, which build a BleachStatusRequest.
 * Clear calls pass the type and source to BleachStatusService.clear. A null target makes every
 * method do nothing.
 */
package net.mcreator.bleachcraft.combat.status;

import net.minecraft.world.entity.LivingEntity;

public final class AbilityStackStatusService {
	/**
	 * The source strings are public, while the icon paths below are private and used only inside
	 * this class.
	 */
	public static final String SOURCE_LETHAL_DOSAGE = "deathdealing_lethal_dosage"; public static final String SOURCE_BLEEDING_PREY = "pantera_bleeding_prey";
	public static final String SOURCE_SENBONZAKURA_BLOOD_LOSS = "senbonzakura_blood_loss"; public static final String SOURCE_SAKANADE_INVERTED_WORLD = "sakanade_inverted_world";
	private static final String ICON_LETHAL_DOSAGE = "textures/mob_effect/lethal_dosage_icon.png"; private static final String ICON_BLEEDING_PREY = "textures/mob_effect/bleeding_prey_icon.png";
	private static final String ICON_SENBONZAKURA_BLOOD_LOSS = "textures/mob_effect/senbonzakura_blood_loss_icon.png"; private static final String ICON_SAKANADE_INVERTED_WORLD = "textures/mob_effect/inverted_world_icon.png";

	private AbilityStackStatusService() {}

	public static void setLethalDosage(LivingEntity target, int stacks, int ticks) { replaceVisible(target, BleachStatusType.LETHAL_DOSAGE, SOURCE_LETHAL_DOSAGE, "Lethal Dosage", ICON_LETHAL_DOSAGE, 0xFF88FF88, stacks, ticks); }
	public static void clearLethalDosage(LivingEntity target) { clear(target, BleachStatusType.LETHAL_DOSAGE, SOURCE_LETHAL_DOSAGE); }

	public static void setBleedingPrey(LivingEntity target, int stacks, int ticks) { replaceVisible(target, BleachStatusType.BLEEDING_PREY, SOURCE_BLEEDING_PREY, "Bleeding Prey", ICON_BLEEDING_PREY, 0xFFFFFFFF, stacks, ticks); }
	public static void clearBleedingPrey(LivingEntity target) { clear(target, BleachStatusType.BLEEDING_PREY, SOURCE_BLEEDING_PREY); }

	public static void setSenbonzakuraBloodLoss(LivingEntity target, int stacks, int ticks) { replaceVisible(target, BleachStatusType.SENBONZAKURA_BLOOD_LOSS, SOURCE_SENBONZAKURA_BLOOD_LOSS, "Blood Loss", ICON_SENBONZAKURA_BLOOD_LOSS, 0xFFFFFFFF, stacks, ticks); }
	public static void clearSenbonzakuraBloodLoss(LivingEntity target) { clear(target, BleachStatusType.SENBONZAKURA_BLOOD_LOSS, SOURCE_SENBONZAKURA_BLOOD_LOSS); }

	/**
	 * Always sends one stack and takes visibility from the caller. Unlike the three stack setters,
	 * ticks of 0 or less do not clear an existing entry, because replace simply returns.
	 */
	public static void setSakanadeInvertedWorld(LivingEntity target, int ticks, boolean visible) { replace(target, BleachStatusType.SAKANADE_INVERTED_WORLD, SOURCE_SAKANADE_INVERTED_WORLD, "Inverted World", ICON_SAKANADE_INVERTED_WORLD, 0xFFFFB6DA, 1, ticks, visible); }
	public static void clearSakanadeInvertedWorld(LivingEntity target) { clear(target, BleachStatusType.SAKANADE_INVERTED_WORLD, SOURCE_SAKANADE_INVERTED_WORLD); }

	/**
	 * A count that reaches zero counts as removal: for example, stacks 0 with ticks 40, or stacks
	 * 3 with ticks 0, becomes a clear instead of a request.
	 */
	private static void replaceVisible(LivingEntity target, BleachStatusType type, String source, String name, String icon, int color, int stacks, int ticks) { if (stacks <= 0 || ticks <= 0) { clear(target, type, source); return; } replace(target, type, source, name, icon, color, stacks, ticks, true); }
	/**
	 * The ticks check runs before the builder, whose own clamp would otherwise turn 0 ticks into a
	 * one-tick status. Math.max(1, stacks) sends at least one stack; callers that come through
	 * replaceVisible already pass one or more.
	 */
	private static void replace(LivingEntity target, BleachStatusType type, String source, String name, String icon, int color, int stacks, int ticks, boolean visible) { if (target == null || ticks <= 0) return; BleachStatusService.replace(target, BleachStatusRequest.of(type, ticks).stacks(Math.max(1, stacks)).visible(visible).source(source).displayName(name).icon(icon).color(color).build()); }
	/**
	 * Without the null check, a null target would be passed on to BleachStatusService.clear.
	 */
	private static void clear(LivingEntity target, BleachStatusType type, String source) { if (target != null) BleachStatusService.clear(target, type, source); }
}
