package net.mcreator.bleachcraft.client.render.hozukimaru;

import net.mcreator.bleachcraft.client.MeleeCombatClient;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.minecraft.world.entity.Entity;

/**
 * Which Hozukimaru combat clip is running on an entity, and how far in.
 */
public final class HozukimaruClipClock
{
	private HozukimaruClipClock()
	{
	}

	/** The clip playing right now, and how many seconds into it. */
	public record Active(String clip, double seconds)
	{
	}

	/** Hozukimaru clip names start with {@code hozuki_}. */
	static boolean isHozuki(String name)
	{
		// Leading spaces are trimmed before the prefix test, and callers get the trimmed name so
		// it compares equal to names such as HozukimaruReleaseProps.CLIP.
		return name != null && name.trim().startsWith("hozuki_");
	}

	/**
	 * An ability animation is checked before a melee action; null when neither plays a Hozukimaru clip.
	 */
	public static Active of(Entity entity, double renderTicks)
	{
		if (entity == null || entity.level() == null)
			return null;

		long tick = entity.level().getGameTime();

		VisionaryAnimationClient.Entry ability = VisionaryAnimationClient.getActiveState(entity.getId(), tick);
		if (ability != null && isHozuki(ability.animationName))
		{
			double speed = ability.animationSpeed > 0.0F ? ability.animationSpeed : 1.0;
			// Elapsed ticks times speed over 20 ticks per second. For example, 30 ticks at speed 2
			// gives 3.0 s. A start ahead of renderTicks clamps to 0, and a non-positive speed
			// counts as 1.
			return new Active(ability.animationName.trim(), Math.max(0.0, renderTicks - ability.startGameTime) * speed / 20.0);
		}
		MeleeCombatClient.Action melee = MeleeCombatClient.action(entity.getUUID());
		if (melee != null && isHozuki(melee.name()))
		{
			double speed = melee.speed() > 0.0 ? melee.speed() : 1.0;
			return new Active(melee.name().trim(), Math.max(0.0, renderTicks - melee.startGameTime()) * speed / 20.0);
		}
		return null;
	}
}
