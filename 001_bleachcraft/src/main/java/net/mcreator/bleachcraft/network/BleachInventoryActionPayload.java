/*
 * Receives a client request to change the player's stored items, gear, elements, weapons, or the
 * zanpakuto, sheathe or hollow editor state. The request is sent as a varint action id followed by
 * an NBT argument compound. On the server, handle queues the work, and applyAction runs two guards
 * and then passes the action and its arguments to one BleachInventoryService call. The Result is
 * then merged with an editor snapshot keyed by request_id and sent back through BleachNetwork. An
 * unknown wire id decodes to a null action, which is answered with a message instead of failing
 * the decode.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.weapon.WeaponActionLockPolicy;
import net.mcreator.bleachcraft.weapon.WeaponSheatheTransitionService;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The action is nullable after decoding, while args is never null once constructed, because the
 * compact constructor replaces a null with an empty compound.
 */
public record BleachInventoryActionPayload(Action action, CompoundTag args) implements CustomPacketPayload {
	/**
	 * Each constant carries an explicit wire id, so declaration order does not affect the
	 * protocol. Ids must stay unique, because fromWireId returns the first constant that matches.
	 */
	public enum Action {
		STORE_HELD_ITEM(0), STORE_SLOT(1), WITHDRAW_PHYSICAL(2), USE_VIRTUAL_ITEM(3), SET_VIRTUAL_COUNT(4),
		ADD_VIRTUAL_COUNT(5), EQUIP_GEAR_SLOT(6), UNEQUIP_SLOT(7), UNEQUIP_ALL(8), EQUIP_OUTFIT(9),
		EQUIP_WEAPON_FROM_HAND(10), EQUIP_OFFHAND_WEAPON_FROM_HAND(11), UNEQUIP_WEAPON(12), UNEQUIP_OFFHAND_WEAPON(13),
		STORE_ELEMENT(14), EQUIP_ELEMENT(15), STORE_WEAPON_FROM_INVENTORY(16), DELETE_ELEMENT(17), DELETE_ITEM(18),
		REORDER_ELEMENT(19), UNEQUIP_OUTFIT(20),
		ZANPAKUTO_EDITOR_SYNC(21), SHEATHE_EDITOR_SYNC(22),
		SHEATHE_REROLL_TYPE(23), SHEATHE_REROLL_BASE_COLOR(24), SHEATHE_REROLL_BASE_NEUTRAL_COLOR(25),
		SHEATHE_REROLL_ACCESSORY_COLOR(26), SHEATHE_REROLL_ACCESSORY_NEUTRAL_COLOR(27),
		ZANPAKUTO_REROLL_GUARD(28), ZANPAKUTO_REROLL_GUARD_COLOR(29), ZANPAKUTO_REROLL_GUARD_METALLIC_COLOR(30),
		ZANPAKUTO_REROLL_HANDLE(31), ZANPAKUTO_REROLL_HANDLE_COLOR(32), ZANPAKUTO_REROLL_HANDLE_METALLIC_COLOR(33),
		ZANPAKUTO_REROLL_BLADE(34), ZANPAKUTO_REROLL_BLADE_COLOR(35), ZANPAKUTO_REROLL_BLADE_METALLIC_COLOR(36),
		ZANPAKUTO_REROLL_BASE(37),
		ZANPAKUTO_SET_COLOR_LINKS(38),
		ZANPAKUTO_REROLL_BASE_COLOR(39), ZANPAKUTO_REROLL_HIGHLIGHTS_COLOR(40), ZANPAKUTO_REROLL_WRAP_COLOR(41),
		ZANPAKUTO_REROLL_TYPE(42),
		HOLLOW_EDITOR_SYNC(43), HOLLOW_REROLL_TYPE(44), HOLLOW_REROLL_ARM_COLOR(45), HOLLOW_REROLL_BODY_COLOR(46),
		HOLLOW_REROLL_COLOR1(47), HOLLOW_REROLL_COLOR2(48), HOLLOW_REROLL_COLOR3(49),
		DROP_INVENTORY_SLOT(50), MOVE_INVENTORY_SLOT(51), SWAP_INVENTORY_SLOTS(52),
		EQUIP_GEAR_AUTO_SLOT(53), CATALOG_GRANT(54),
		ZANPAKUTO_SET_GUARD(55), ZANPAKUTO_SET_HANDLE(56), ZANPAKUTO_SET_BLADE(57),
		ZANPAKUTO_SET_BASE(58), ZANPAKUTO_SET_TYPE(59),
		ZANPAKUTO_SET_GUARD_COLOR(60), ZANPAKUTO_SET_HANDLE_COLOR(61), ZANPAKUTO_SET_BLADE_COLOR(62),
		SHEATHE_SET_TYPE(63), SHEATHE_SET_BASE_COLOR(64), SHEATHE_SET_ACCESSORY_COLOR(65), SHEATHE_SET_WRAP_COLOR(66),
		SPIRIT_WEAPON_SET(67),
		ELEMENT_DECIDE(68),
		ELEMENT_BAG_BUY(69);

		/**
		 * Fixed number written to the buffer in place of the ordinal, so both sides agree on the
		 * meaning of each action.
		 */
		private final int wireId;

		Action(int wireId) {
			this.wireId = wireId;
		}

		public int wireId() {
			return this.wireId;
		}

		/**
		 * Finds the action by a linear scan over values(). An id with no match, including the -1
		 * that write emits for a null action, yields null. For example, 69 gives ELEMENT_BAG_BUY,
		 * while 70 or -1 gives null.
		 */
		public static Action fromWireId(int wireId) {
			for (Action action : values()) {
				if (action.wireId == wireId)
					return action;
			}
			return null;
		}
	}

	/**
	 * Both client and server register this payload under the identifier
	 * bleachcraft:bleach_inventory_action.
	 */
	public static final CustomPacketPayload.Type<BleachInventoryActionPayload> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "bleach_inventory_action"));
	/**
	 * Encoding goes through write, and decoding goes through the buffer constructor. The two must
	 * keep the same field order: a varint action id, then the NBT tag.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, BleachInventoryActionPayload> STREAM_CODEC = CustomPacketPayload.codec(
			(payload, buffer) -> payload.write(buffer),
			buffer -> new BleachInventoryActionPayload(buffer)
	);

	/**
	 * A null argument tag becomes an empty compound, so every getXOr call in handle and
	 * applyAction simply falls back to its default. A non-null tag is copied, so later changes the
	 * caller makes to its own tag do not reach this payload.
	 */
	public BleachInventoryActionPayload {
		args = args == null ? new CompoundTag() : args.copy();
	}

	/**
	 * Reads the varint id and then the tag, matching the order used by write.
	 */
	public BleachInventoryActionPayload(RegistryFriendlyByteBuf buffer) {
		this(Action.fromWireId(buffer.readVarInt()), readTag(buffer));
	}

	/**
	 * enqueueWork moves the body off the network thread before any player state is touched.
	 * Contexts whose player is not a ServerPlayer do nothing, so no reply is sent. The steps run
	 * in a fixed order: apply the action (or report an unknown one), attach the editor snapshot
	 * for the request, then send the snapshot and message back.
	 */
	public static void handle(BleachInventoryActionPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer sp) {
				BleachInventoryService.Result result = payload.action() == null
						? BleachInventoryService.openSnapshot(sp, "Unknown inventory action.")
						: applyAction(sp, payload.action(), payload.args());
				// A missing request_id defaults to -1 and is passed on unchanged to
				// withEditorSnapshot.
				long requestId = payload.args().getLongOr("request_id", -1L);
				result = BleachInventoryService.withEditorSnapshot(sp, result, requestId);
				// A missing open_screen flag defaults to true, so the reply opens the screen
				// unless the client explicitly sends false.
				boolean openScreen = payload.args().getBooleanOr("open_screen", true);
				BleachNetwork.sendBleachInventorySnapshotTo(sp, result.getSnapshot(), result.getMessage(), openScreen);
			}
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * A null action is written as -1, which fromWireId decodes back to null on the receiving side.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(this.action == null ? -1 : this.action.wireId());
		buffer.writeNbt(this.args);
	}

	/**
	 * readNbt can return null, for example when a null tag was written. That case is normalized to
	 * an empty compound here.
	 */
	private static CompoundTag readTag(RegistryFriendlyByteBuf buffer) {
		CompoundTag tag = buffer.readNbt();
		return tag == null ? new CompoundTag() : tag;
	}

	/**
	 * The sheathe-transition check comes first and blocks every action, including non-weapon ones
	 * such as storing an item. The weapon lock is checked second and only blocks actions that
	 * isWeaponMutationAction accepts. Missing arguments fall back to defaults of -1 for slots and
	 * indices, 0 for counts, colors and masks, and "" for ids, and these defaults are passed to
	 * the service as they are.
	 */
	private static BleachInventoryService.Result applyAction(ServerPlayer sp, Action action, CompoundTag args) {
		if (WeaponSheatheTransitionService.isActive(sp))
			return BleachInventoryService.openSnapshot(sp, "Weapons cannot be changed while drawing or sheathing.");
		if (isWeaponMutationAction(action, args) && WeaponActionLockPolicy.isLocked(sp))
			return BleachInventoryService.openSnapshot(sp, WeaponActionLockPolicy.lockReason(sp));
		return switch (action) {
			case STORE_HELD_ITEM -> BleachInventoryService.storeHeldItem(sp);
			case STORE_SLOT -> BleachInventoryService.storeContainerSlot(sp, args.getIntOr("slot", -1));
			// When count is absent, a withdraw requests one item.
			case WITHDRAW_PHYSICAL -> BleachInventoryService.withdrawPhysical(
					sp, args.getStringOr("item_id", ""), args.getIntOr("count", 1));
			// The slot is read from spirit_weapon_slot if present, otherwise from context,
			// otherwise it is "". For example, {item_id:"x", context:"main"} passes "main".
			case USE_VIRTUAL_ITEM -> BleachInventoryService.useVirtualItem(
					sp, args.getStringOr("item_id", ""),
					args.getStringOr("spirit_weapon_slot", args.getStringOr("context", "")));
			// Setting a virtual count requires creative mode or operator status. Other players get
			// a "Permission denied." snapshot and nothing changes.
			case SET_VIRTUAL_COUNT -> isInventoryAdmin(sp)
					? BleachInventoryService.setVirtualItemCount(sp, args.getStringOr("item_id", ""), args.getIntOr("count", 0))
					: BleachInventoryService.openSnapshot(sp, "Permission denied.");
			// The amount is read from delta, falling back to count and then 0. For example,
			// {item_id:"a", count:5} adds 5, while {delta:-2, count:5} adds -2.
			case ADD_VIRTUAL_COUNT -> isInventoryAdmin(sp)
					? BleachInventoryService.addVirtualItemCount(
							sp, args.getStringOr("item_id", ""),
							args.getIntOr("delta", args.getIntOr("count", 0)))
					: BleachInventoryService.openSnapshot(sp, "Permission denied.");
			// Names the gear and the slot explicitly. EQUIP_GEAR_AUTO_SLOT is the variant that
			// passes only a gear_id.
			case EQUIP_GEAR_SLOT -> BleachInventoryService.equipGearSlot(
					sp, args.getStringOr("slot", ""), args.getStringOr("gear_id", ""));
			case UNEQUIP_SLOT -> BleachInventoryService.unequipSlot(sp, args.getStringOr("slot", ""));
			case UNEQUIP_ALL -> BleachInventoryService.unequipAll(sp);
			case EQUIP_OUTFIT -> BleachInventoryService.equipOutfit(sp, args.getStringOr("outfit_id", ""));
			case EQUIP_WEAPON_FROM_HAND -> BleachInventoryService.equipWeaponFromHand(sp);
			case EQUIP_OFFHAND_WEAPON_FROM_HAND -> BleachInventoryService.equipOffhandWeaponFromHand(sp);
			case UNEQUIP_WEAPON -> BleachInventoryService.unequipWeapon(sp);
			case UNEQUIP_OFFHAND_WEAPON -> BleachInventoryService.unequipOffhandWeapon(sp);
			case STORE_ELEMENT -> BleachInventoryService.storeCurrentElement(sp);
			case EQUIP_ELEMENT -> BleachInventoryService.equipElement(sp, args.getIntOr("slot_index", -1));
			case STORE_WEAPON_FROM_INVENTORY -> BleachInventoryService.storeWeaponFromInventory(sp, args.getIntOr("inv_slot", -1));
			case DELETE_ELEMENT -> BleachInventoryService.deleteElement(sp, args.getIntOr("slot_index", -1));
			// The admin check applies only when catalog is true. For example, {catalog:true} from
			// a survival non-op is denied, while {catalog:false} or an absent catalog goes
			// straight to deleteItem.
			case DELETE_ITEM -> args.getBooleanOr("catalog", false) && !isInventoryAdmin(sp)
					? BleachInventoryService.openSnapshot(sp, "Permission denied.")
					: BleachInventoryService.deleteItem(sp, args.getStringOr("kind", ""), args.getStringOr("key", ""));
			// Both indices default to -1 when absent.
			case REORDER_ELEMENT -> BleachInventoryService.reorderElement(
					sp, args.getIntOr("from_index", -1), args.getIntOr("to_index", -1));
			case UNEQUIP_OUTFIT -> BleachInventoryService.unequipOutfit(sp);
			// Editor sync and reroll actions for the zanpakuto mostly carry a tier string. The
			// sheathe, hollow and zanpakuto base/highlights/wrap color actions pass only the
			// player.
			case ZANPAKUTO_EDITOR_SYNC -> BleachInventoryService.syncZanpakutoEditorState(
					sp, args.getStringOr("tier", ""));
			case SHEATHE_EDITOR_SYNC -> BleachInventoryService.syncSheatheEditorState(sp);
			case SHEATHE_REROLL_TYPE -> BleachInventoryService.rerollSheatheType(sp);
			// The base and neutral variants share one service method and differ only in the
			// boolean flag: false for the normal color, true for the neutral color.
			case SHEATHE_REROLL_BASE_COLOR -> BleachInventoryService.rerollSheatheBaseColor(sp, false);
			case SHEATHE_REROLL_BASE_NEUTRAL_COLOR -> BleachInventoryService.rerollSheatheBaseColor(sp, true);
			case SHEATHE_REROLL_ACCESSORY_COLOR -> BleachInventoryService.rerollSheatheAccessoryColor(sp, false);
			case SHEATHE_REROLL_ACCESSORY_NEUTRAL_COLOR -> BleachInventoryService.rerollSheatheAccessoryColor(sp, true);
			case ZANPAKUTO_REROLL_GUARD -> BleachInventoryService.rerollZanpakutoGuard(sp, args.getStringOr("tier", ""));
			case ZANPAKUTO_REROLL_GUARD_COLOR -> BleachInventoryService.rerollZanpakutoGuardColor(sp, args.getStringOr("tier", ""));
			case ZANPAKUTO_REROLL_GUARD_METALLIC_COLOR -> BleachInventoryService.rerollZanpakutoGuardMetallicColor(sp, args.getStringOr("tier", ""));
			case ZANPAKUTO_REROLL_HANDLE -> BleachInventoryService.rerollZanpakutoHandle(sp, args.getStringOr("tier", ""));
			case ZANPAKUTO_REROLL_HANDLE_COLOR -> BleachInventoryService.rerollZanpakutoHandleColor(sp, args.getStringOr("tier", ""));
			case ZANPAKUTO_REROLL_HANDLE_METALLIC_COLOR -> BleachInventoryService.rerollZanpakutoHandleMetallicColor(sp, args.getStringOr("tier", ""));
			case ZANPAKUTO_REROLL_BLADE -> BleachInventoryService.rerollZanpakutoBlade(sp, args.getStringOr("tier", ""));
			case ZANPAKUTO_REROLL_BLADE_COLOR -> BleachInventoryService.rerollZanpakutoBladeColor(sp, args.getStringOr("tier", ""));
			case ZANPAKUTO_REROLL_BLADE_METALLIC_COLOR -> BleachInventoryService.rerollZanpakutoBladeMetallicColor(sp, args.getStringOr("tier", ""));
			case ZANPAKUTO_REROLL_BASE -> BleachInventoryService.rerollZanpakutoBase(sp, args.getStringOr("tier", ""));
			// The mask defaults to 0 when absent and is passed to the service as it is.
			case ZANPAKUTO_SET_COLOR_LINKS -> BleachInventoryService.setZanpakutoColorLinks(sp, args.getStringOr("tier", ""), args.getIntOr("mask", 0));
			case ZANPAKUTO_REROLL_BASE_COLOR -> BleachInventoryService.rerollZanpakutoBaseColor(sp);
			case ZANPAKUTO_REROLL_HIGHLIGHTS_COLOR -> BleachInventoryService.rerollZanpakutoHighlightsColor(sp);
			case ZANPAKUTO_REROLL_WRAP_COLOR -> BleachInventoryService.rerollZanpakutoWrapColor(sp);
			case ZANPAKUTO_REROLL_TYPE -> BleachInventoryService.rerollZanpakutoType(sp, args.getStringOr("tier", ""));
			case HOLLOW_EDITOR_SYNC -> BleachInventoryService.syncHollowEditorState(sp);
			case HOLLOW_REROLL_TYPE -> BleachInventoryService.rerollHollowType(sp);
			case HOLLOW_REROLL_ARM_COLOR -> BleachInventoryService.rerollHollowArmColor(sp);
			case HOLLOW_REROLL_BODY_COLOR -> BleachInventoryService.rerollHollowBodyColor(sp);
			case HOLLOW_REROLL_COLOR1 -> BleachInventoryService.rerollHollowColor1(sp);
			case HOLLOW_REROLL_COLOR2 -> BleachInventoryService.rerollHollowColor2(sp);
			case HOLLOW_REROLL_COLOR3 -> BleachInventoryService.rerollHollowColor3(sp);
			case DROP_INVENTORY_SLOT -> BleachInventoryService.dropInventorySlot(sp, args.getIntOr("inv_slot", -1));
			case MOVE_INVENTORY_SLOT -> BleachInventoryService.moveInventorySlot(sp, args.getIntOr("inv_slot", -1));
			case SWAP_INVENTORY_SLOTS -> BleachInventoryService.swapInventorySlots(sp, args.getIntOr("from_slot", -1), args.getIntOr("to_slot", -1));
			case EQUIP_GEAR_AUTO_SLOT -> BleachInventoryService.equipGearAutoSlot(sp, args.getStringOr("gear_id", ""));
			// Granting catalog items uses the same creative-or-operator check as the count edits.
			case CATALOG_GRANT -> isInventoryAdmin(sp)
					? BleachInventoryService.grantCatalogItem(sp, args.getStringOr("item_id", ""), args.getIntOr("count", 0))
					: BleachInventoryService.openSnapshot(sp, "Permission denied.");
			// The preset and color setters take a tier plus a preset string or an int color. The
			// color defaults to 0 when absent.
			case ZANPAKUTO_SET_GUARD -> BleachInventoryService.setZanpakutoGuard(sp, args.getStringOr("tier", ""), args.getStringOr("preset", ""));
			case ZANPAKUTO_SET_HANDLE -> BleachInventoryService.setZanpakutoHandle(sp, args.getStringOr("tier", ""), args.getStringOr("preset", ""));
			case ZANPAKUTO_SET_BLADE -> BleachInventoryService.setZanpakutoBlade(sp, args.getStringOr("tier", ""), args.getStringOr("preset", ""));
			case ZANPAKUTO_SET_BASE -> BleachInventoryService.setZanpakutoBase(sp, args.getStringOr("tier", ""), args.getStringOr("preset", ""));
			case ZANPAKUTO_SET_TYPE -> BleachInventoryService.setZanpakutoType(sp, args.getStringOr("tier", ""), args.getStringOr("preset", ""));
			case ZANPAKUTO_SET_GUARD_COLOR -> BleachInventoryService.setZanpakutoGuardColor(sp, args.getStringOr("tier", ""), args.getIntOr("color", 0));
			case ZANPAKUTO_SET_HANDLE_COLOR -> BleachInventoryService.setZanpakutoHandleColor(sp, args.getStringOr("tier", ""), args.getIntOr("color", 0));
			case ZANPAKUTO_SET_BLADE_COLOR -> BleachInventoryService.setZanpakutoBladeColor(sp, args.getStringOr("tier", ""), args.getIntOr("color", 0));
			case SHEATHE_SET_TYPE -> BleachInventoryService.setSheatheType(sp, args.getStringOr("preset", ""));
			case SHEATHE_SET_BASE_COLOR -> BleachInventoryService.setSheatheBaseColorDirect(sp, args.getIntOr("color", 0));
			case SHEATHE_SET_ACCESSORY_COLOR -> BleachInventoryService.setSheatheAccessoryColorDirect(sp, args.getIntOr("color", 0));
			case SHEATHE_SET_WRAP_COLOR -> BleachInventoryService.setSheatheWrapColorDirect(sp, args.getIntOr("color", 0));
			// The index defaults to -1 when absent.
			case SPIRIT_WEAPON_SET -> BleachInventoryService.setQuincyRangedSpiritWeapon(sp, args.getIntOr("index", -1));
			case ELEMENT_DECIDE -> BleachInventoryService.decideElementRoll(
					sp, args.getStringOr("decision", ""), args.getIntOr("slot", -1));
			case ELEMENT_BAG_BUY -> BleachInventoryService.buyElementBagSlot(sp);
			// Any constant without its own case gets an "Unsupported inventory action." snapshot.
			default -> BleachInventoryService.openSnapshot(sp, "Unsupported inventory action.");
		};
	}

	/**
	 * Lists the actions that change an equipped weapon or element or its zanpakuto appearance.
	 * These are blocked while WeaponActionLockPolicy reports a lock. Sheathe and hollow editor
	 * actions are not in this set, so they pass the lock.
	 */
	public static boolean isWeaponMutationAction(Action action) {
		return action == Action.EQUIP_WEAPON_FROM_HAND
				|| action == Action.EQUIP_OFFHAND_WEAPON_FROM_HAND
				|| action == Action.UNEQUIP_WEAPON
				|| action == Action.UNEQUIP_OFFHAND_WEAPON
				|| action == Action.STORE_ELEMENT
				|| action == Action.EQUIP_ELEMENT
				|| action == Action.STORE_WEAPON_FROM_INVENTORY
				|| action == Action.ZANPAKUTO_REROLL_GUARD
				|| action == Action.ZANPAKUTO_REROLL_GUARD_COLOR
				|| action == Action.ZANPAKUTO_REROLL_GUARD_METALLIC_COLOR
				|| action == Action.ZANPAKUTO_REROLL_HANDLE
				|| action == Action.ZANPAKUTO_REROLL_HANDLE_COLOR
				|| action == Action.ZANPAKUTO_REROLL_HANDLE_METALLIC_COLOR
				|| action == Action.ZANPAKUTO_REROLL_BLADE
				|| action == Action.ZANPAKUTO_REROLL_BLADE_COLOR
				|| action == Action.ZANPAKUTO_REROLL_BLADE_METALLIC_COLOR
				|| action == Action.ZANPAKUTO_REROLL_BASE
				|| action == Action.ZANPAKUTO_SET_COLOR_LINKS
				|| action == Action.ZANPAKUTO_REROLL_BASE_COLOR
				|| action == Action.ZANPAKUTO_REROLL_HIGHLIGHTS_COLOR
				|| action == Action.ZANPAKUTO_REROLL_WRAP_COLOR
				|| action == Action.ZANPAKUTO_REROLL_TYPE
				|| action == Action.ZANPAKUTO_SET_GUARD
				|| action == Action.ZANPAKUTO_SET_HANDLE
				|| action == Action.ZANPAKUTO_SET_BLADE
				|| action == Action.ZANPAKUTO_SET_BASE
				|| action == Action.ZANPAKUTO_SET_TYPE
				|| action == Action.ZANPAKUTO_SET_GUARD_COLOR
				|| action == Action.ZANPAKUTO_SET_HANDLE_COLOR
				|| action == Action.ZANPAKUTO_SET_BLADE_COLOR
				|| action == Action.SPIRIT_WEAPON_SET;
	}

	/**
	 * Extends the fixed set with one argument-dependent case. A USE_VIRTUAL_ITEM counts as a
	 * weapon change when its item_id, after normalizeVirtualItemKey, equals
	 * item:spirit_weapon_reroll. A null args tag skips that case and returns false.
	 */
	public static boolean isWeaponMutationAction(Action action, CompoundTag args) {
		if (isWeaponMutationAction(action))
			return true;
		if (action == Action.USE_VIRTUAL_ITEM && args != null) {
			String itemId = BleachInventoryService.normalizeVirtualItemKey(args.getStringOr("item_id", ""));
			return "item:spirit_weapon_reroll".equals(itemId);
		}
		return false;
	}

	/**
	 * A player counts as an admin in creative mode, or when the server player list reports them as
	 * an operator by the NameAndId built from their game profile. A null player is never an admin.
	 */
	private static boolean isInventoryAdmin(ServerPlayer sp) {
		return sp != null && (sp.isCreative()
				|| sp.createCommandSourceStack().getServer().getPlayerList()
						.isOp(new NameAndId(sp.getGameProfile())));
	}
}
