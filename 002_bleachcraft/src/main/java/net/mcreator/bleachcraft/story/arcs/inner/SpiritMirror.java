package net.mcreator.bleachcraft.story.arcs.inner;

import java.util.List;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.story.boss.ArrancarBosses;
import net.mcreator.bleachcraft.story.maiden.Maiden;
import net.mcreator.bleachcraft.story.npc.NpcLook;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * The duelist's own look and gear, captured so the spirit can wear them.
 */
public final class SpiritMirror {
	private SpiritMirror() {
	}

	/** The worn armour slots and offhand, as separate stacks. */
	public record Gear(ItemStack head, ItemStack chest, ItemStack legs,
			ItemStack feet, ItemStack offhand) {
		/** Nothing worn. */
		public static final Gear NONE = new Gear(ItemStack.EMPTY, ItemStack.EMPTY,
				ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY);

		/** Snapshots {@code entity}'s worn slots as copies. */
		public static Gear of(LivingEntity entity) {
			// Copies, so later changes to the player's worn stacks leave the snapshot as it was.
			return new Gear(entity.getItemBySlot(EquipmentSlot.HEAD).copy(),
					entity.getItemBySlot(EquipmentSlot.CHEST).copy(),
					entity.getItemBySlot(EquipmentSlot.LEGS).copy(),
					entity.getItemBySlot(EquipmentSlot.FEET).copy(),
					entity.getItemBySlot(EquipmentSlot.OFFHAND).copy());
		}

		/** Equips every slot onto {@code target}, as copies. */
		public void applyTo(LivingEntity target) {
			// Copied again, so each target gets its own stacks and the snapshot can be applied any
			// number of times.
			target.setItemSlot(EquipmentSlot.HEAD, head.copy());
			target.setItemSlot(EquipmentSlot.CHEST, chest.copy());
			target.setItemSlot(EquipmentSlot.LEGS, legs.copy());
			target.setItemSlot(EquipmentSlot.FEET, feet.copy());
			target.setItemSlot(EquipmentSlot.OFFHAND, offhand.copy());
		}
	}

	/**
	 * Capture-once memo: the first {@link #capture} runs the supplier and
	 * later calls return that value.
	 */
	public static final class Cache<T> {
		private T value;

		/** First call runs {@code source}; every later call returns the memo. */
		public T capture(Supplier<T> source) {
			// Null marks "not captured", so a supplier that returns null is asked again on the
			// next call.
			if (value == null) {
				value = source.get();
			}
			return value;
		}

		/** The memo so far, or null when nothing was captured. */
		public T cached() {
			return value;
		}

		/** Runs {@code source} again and memoises the result. */
		public T refresh(Supplier<T> source) {
			value = source.get();
			return value;
		}

		/** True once something has been memoised. */
		public boolean captured() {
			return value != null;
		}
	}

	/**
	 * {@code player}'s current look, built from their appearance variables,
	 * player variables and reiatsu.
	 */
	public static NpcLook lookOf(ServerPlayer player) {
		AppearanceVariables appearance = AppearanceVariables.get(player);
		// When this returns null, race falls back to Shinigami, rank to empty and mask to 0.
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		// Strip literal quotes from the gear name.
		String gear = appearance.GearType == null ? "" : appearance.GearType.replace("\"", "");
		return new NpcLook(
				"Female".equalsIgnoreCase(appearance.Gender),
				(int) appearance.HairType,
				rgb(appearance.HairR, appearance.HairG, appearance.HairB),
				(int) appearance.EyeType,
				rgb(appearance.EyeR, appearance.EyeG, appearance.EyeB),
				(int) appearance.MouthType,
				(int) appearance.Markings,
				appearance.MarkingSize,
				rgb(appearance.SkinR, appearance.SkinG, appearance.SkinB),
				gear, Maiden.Look.Weapon.ZANPAKUTO,
				vars == null ? "Shinigami" : vars.Race,
				vars == null ? "" : vars.Rank,
				(int) appearance.ArrancarHollowHole,
				vars == null ? 0 : (int) vars.ArrancarMask,
				ArrancarBosses.reiatsuOf(player),
				rgb(appearance.SheatheBaseR, appearance.SheatheBaseG, appearance.SheatheBaseB),
				rgb(appearance.SheatheHighlightR, appearance.SheatheHighlightG, appearance.SheatheHighlightB),
				rgb(appearance.SheatheWrapR, appearance.SheatheWrapG, appearance.SheatheWrapB),
				List.of(), 0);
	}

	/** Packs three 0-255 channel values into 0xRRGGBB. */
	static int rgb(double r, double g, double b) {
		// Each channel is truncated, then masked to its low 8 bits. (255.9, 128, 0) gives
		// 0xFF8000, 256 wraps to 0, and -1 becomes 0xFF.
		return ((int) r & 0xFF) << 16 | ((int) g & 0xFF) << 8 | ((int) b & 0xFF);
	}
}
