/*
 * Defines the equipment asset keys for three nozarashi bankai pieces and an armor material that
 * renders with the body key. All keys sit under the vanilla equipment-asset root in the
 * bleachcraft namespace.
 */
package net.mcreator.bleachcraft.registry;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;

public final class BleachArmorMaterials {
	public static final ResourceKey<EquipmentAsset> NOZARASHI_BANKAI_HEAD = equipmentAsset("nozarashi_bankai_head");

	public static final ResourceKey<EquipmentAsset> NOZARASHI_BANKAI_BODY = equipmentAsset("nozarashi_bankai_body");

	public static final ResourceKey<EquipmentAsset> NOZARASHI_BANKAI_LEGS = equipmentAsset("nozarashi_bankai_legs");

	/**
	 * Arguments in order: base durability 0, defense per slot (boots 1, leggings 3, chestplate 4,
	 * helmet 2, body 4), enchantability 0, generic equip sound, toughness 1.0, knockback
	 * resistance 0.1, and the netherite armor repair tag.
	 */
	public static final ArmorMaterial NOZARASHI_BANKAI = new ArmorMaterial(0,
			Map.of(ArmorType.BOOTS, 1, ArmorType.LEGGINGS, 3, ArmorType.CHESTPLATE, 4, ArmorType.HELMET, 2, ArmorType.BODY, 4), 0,
			SoundEvents.ARMOR_EQUIP_GENERIC, 1.0F, 0.1F, ItemTags.REPAIRS_NETHERITE_ARMOR, NOZARASHI_BANKAI_BODY);

	private BleachArmorMaterials() {
	}

	private static ResourceKey<EquipmentAsset> equipmentAsset(String id) {
		return ResourceKey.create(EquipmentAssets.ROOT_ID, Identifier.fromNamespaceAndPath("bleachcraft", id));
	}
}
