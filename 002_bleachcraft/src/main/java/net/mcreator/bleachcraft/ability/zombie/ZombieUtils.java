package net.mcreator.bleachcraft.ability.zombie;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/**
 * Small shared bits for the zombie suite: the gate, the zombie damage type, the tags.
 */
public final class ZombieUtils {

	private ZombieUtils() {
	}

	/** The Schrift letter of the zombie kit. */
	public static final String LETTER = "Z";

	/** The {@code bleachcraft:zombie_end} damage type. */
	public static final ResourceKey<DamageType> ZOMBIE_END = ResourceKey
			.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("bleachcraft", "zombie_end"));

	/** The {@code bleachcraft:zombie_immune} entity type tag. */
	public static final TagKey<EntityType<?>> ZOMBIE_IMMUNE = TagKey.create(Registries.ENTITY_TYPE,
			Identifier.fromNamespaceAndPath("bleachcraft", "zombie_immune"));

	/** Marker tag name for zombie mobs. */
	public static final String FLAG_ZOMBIE = "bc_zombie";

	/** A zombie-kit caster: a Quincy with Schrift whose current letter is {@link #LETTER}. */
	public static boolean hasZombie(Player player) {
		return player != null && hasZombie(BleachcraftModVariables.get(player));
	}

	public static boolean hasZombie(BleachcraftModVariables.PlayerVariables variables) {
		// Race is compared trimmed and case-insensitively.
		if (variables == null || variables.Race == null || !variables.Race.trim().equalsIgnoreCase("quincy")) {
			return false;
		}
		if (!variables.Schrift) {
			return false;
		}
		// Locale.ROOT keeps upper-casing independent of the server's locale. A null letter reads
		// as "", which never equals LETTER.
		String schrift = variables.CurrentSchrift == null ? "" : variables.CurrentSchrift.trim().toUpperCase(Locale.ROOT);
		return LETTER.equals(schrift);
	}

	/** A zombie-end damage source, attributed to {@code caster} when one is given. */
	public static DamageSource zombieEnd(ServerLevel level, Entity caster) {
		// Throws if bleachcraft:zombie_end is not in the level's damage-type registry.
		Holder.Reference<DamageType> type = level.registryAccess()
				.lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(ZOMBIE_END);
		// A null caster gives a source with no attributed entity.
		return caster == null ? new DamageSource(type) : new DamageSource(type, caster);
	}

	/** Whether {@code source} is exactly zombie-end damage. */
	public static boolean isZombieEnd(DamageSource source) {
		// Compares the damage type key exactly, not membership of a tag.
		return source != null && source.is(ZOMBIE_END);
	}
}
