package net.mcreator.bleachcraft.inventory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ReiHealthHandler;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.gear.BleachWearableCatalog;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class BleachInventoryService {
    /** One possible spirit weapon roll; akimbo outcomes also require the matching offhand weapon. */
    private record QuincySpiritWeaponOutcome(Identifier mainItemId, boolean akimbo) {
        /**
         * The main hand must hold this outcome's item. An akimbo outcome additionally needs the
         * offhand pairing accepted by isAkimboQuincyGlock.
         */
        boolean matches(ItemStack main, ItemStack offhand) {
            if (!isItem(main, mainItemId)) {
                return false;
            }
            return !akimbo || isAkimboQuincyGlock(main, offhand);
        }
    }

    private static final Identifier QUINCY_GLOCK_ID = Identifier.fromNamespaceAndPath("bleachcraft", "gun_quincy_glock");
    private static final QuincySpiritWeaponOutcome[] QUINCY_MELEE_SPIRIT_WEAPON_POOL = {
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "spiritsword_bambietta"), false),
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "deathdealing_staff"), false)};
    private static final String SHEATHE_TYPE_BASE = "base";
    private static final String SHEATHE_TYPE_NONE = "none";
    private static final String SHEATHE_TYPE_BOW = "bow";
    private static final String SPIRIT_BOW_SLOT_LOCKED = "A conjured spirit bow cannot leave the weapon slot.";
    private static final String SHEATHE_TYPE_ASKIN = "askin";
    private static final String SHEATHE_TYPE_CANDICE = "candice";
    private static final String SHEATHE_TYPE_WAIST_FRONT_KATANA = "sheathe_waist_front_katana";
    private static final String SHEATHE_TYPE_BACK_KATANA = "sheathe_back_katana";
    private static final String SHEATHE_TYPE_BACK_HARRIBEL = "sheathe_back_harribel";
    private static final String SHEATHE_TYPE_BACK_GREATSWORD = "sheathe_back_greatsword";
    private static final String SHEATHE_LAYOUT_WAIST = "waist";
    private static final String SHEATHE_LAYOUT_BACK = "back";
    private static final String[] QUINCY_SHEATHE_TYPES = {"none", "bow", "askin", "candice"};
    private static final String[] ZANPAKUTO_SHEATHE_TYPES = {"sheathe_waist_front_katana", "sheathe_back_katana",
            "sheathe_back_harribel", "sheathe_back_greatsword"};
    // The glock appears twice: once as a single pistol and once as an akimbo pair.
    private static final QuincySpiritWeaponOutcome[] QUINCY_RANGED_SPIRIT_WEAPON_POOL = {
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "bow_spirit_default"), false),
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "bow_spirit_longbow"), false),
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "bow_spirit_spiderweb"), false),
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "bow_spirit_x_bow"), false),
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "bow_spirit_askin"), false),
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "gun_quincy_ak47"), false),
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "gun_quincy_garand"), false),
            new QuincySpiritWeaponOutcome(Identifier.fromNamespaceAndPath("bleachcraft", "gun_quincy_vss"), false),
            new QuincySpiritWeaponOutcome(QUINCY_GLOCK_ID, false),
            new QuincySpiritWeaponOutcome(QUINCY_GLOCK_ID, true)};
    private static final String HOLLOW_FORM_FISHBONE = "fishbone";
    private static final String HOLLOW_FORM_SPIDER = "spider";
    private static final String[] HOLLOW_FORMS = {"fishbone", "spider"};
    private static final String[] ADJUCHAS_FORMS = {"adjuchas_default", "adjuchas_fishbone", "adjuchas_horned",
            "adjuchas_tentacles"};
    private static final String[] BEAST_HOLLOW_FORMS = {"beast_mindless", "beast_scorpion", "beast_mosquito",
            "beast_cyclops"};
    // RGB palettes.
    private static final int[][] HOLLOW_COLOR_NEUTRAL = {{70, 70, 70}, {88, 82, 76}, {96, 90, 84}, {110, 110, 110},
            {122, 112, 96}, {136, 126, 104}, {148, 140, 120}, {86, 102, 96}, {118, 92, 78}, {126, 116, 136},
            {104, 122, 146}, {156, 132, 108}};
    private static final int[][] HOLLOW_COLOR_VIBRANT = {{205, 76, 74}, {219, 129, 58}, {92, 168, 226}, {88, 214, 165},
            {176, 92, 222}, {232, 197, 64}, {130, 212, 92}, {242, 108, 156}, {90, 224, 232}, {250, 154, 76},
            {122, 112, 236}, {186, 235, 104}};
    private static final String OWNER_UUID_TAG = "bc_owner_uuid";
    private static final String OWNER_NAME_TAG = "bc_owner_name";
    private static final String SLOT_HEAD = BleachWearableCatalog.Slot.HEAD.id();
    private static final String SLOT_FACE = BleachWearableCatalog.Slot.FACE.id();
    private static final String SLOT_BACK = BleachWearableCatalog.Slot.BACK.id();
    private static final String SLOT_TORSO = BleachWearableCatalog.Slot.TORSO.id();
    private static final String SLOT_TORSO_OUTER = BleachWearableCatalog.Slot.TORSO_OUTER.id();
    private static final String SLOT_LEGS = BleachWearableCatalog.Slot.LEGS.id();
    private static final String GEAR_ENCODED_PREFIX = "slots|";
    private static final String GEAR_TRAINEE_KIMONO = "trainee_kimono";
    private static final String GEAR_TRAINEE_HAKAMA = "trainee_hakama";
    private static final String GEAR_QUINCY_TRAINEE_KIMONO = "quincy_trainee_kimono";
    private static final String GEAR_QUINCY_TRAINEE_LEGS = "quincy_trainee_legs";
    private static final Set<String> VALID_SLOTS = Set.of(SLOT_HEAD, SLOT_FACE, SLOT_TORSO, SLOT_TORSO_OUTER,
            SLOT_BACK, SLOT_LEGS);
    // Slots that may still be filled while a full outfit is equipped.
    private static final Set<String> ALLOWED_WITH_OUTFIT = Set.of(SLOT_HEAD, SLOT_FACE, SLOT_TORSO_OUTER, SLOT_BACK);

    public record CharacterRerollCharge(boolean consumed, int remaining) {
    }

    private BleachInventoryService() {
    }

    /**
     * A null player gets an empty throwaway inventory that is never saved. That lets callers build
     * a snapshot before they reject the request.
     */
    public static BleachInventoryData getData(ServerPlayer player) {
        return player == null ? new BleachInventoryData() : BleachInventoryStorage.loadOrCreate(player);
    }

    /**
     * Both passes always run: the non-short-circuit |= makes sure the equipped check still runs
     * after the owned pass has changed something.
     */
    public static boolean reconcileWardrobeData(BleachInventoryData data) {
        if (data == null) {
            return false;
        }
        boolean changed = false;
        changed |= reconcileOwnedWearables(data);
        changed |= reconcileEquippedWearables(data);
        return changed;
    }

    public static int getVirtualItemCount(ServerPlayer player, String itemIdRaw) {
        if (player == null) {
            return 0;
        }
        BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
        String itemId = canonicalVirtualItemId(itemIdRaw);
        // Unknown ids and negative stored counts both read as zero.
        return itemId == null ? 0 : Math.max(0, data.getVirtualItems().getOrDefault(itemId, 0));
    }

    /**
     * Replaces the player's gear and weapon with the starter loadout of the given race. Previous
     * equipment is cleared rather than stacked.
     */
    public static Result grantCharacterStarterLoadout(ServerPlayer player, String raceRaw) {
        if (player == null) {
            return new Result(new CompoundTag(), "Invalid player.");
        }
        // Race matching ignores surrounding whitespace and letter case, so " Quincy " picks the
        // quincy loadout.
        String race = raceRaw == null ? "" : raceRaw.trim().toLowerCase(Locale.ROOT);
        ItemStack weapon;
        String torso;
        String legs;
        if ("shinigami".equals(race)) {
            weapon = new ItemStack(BleachItems.ZANPAKUTO_CUSTOM.get());
            BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
            // The new custom blade gets the element currently stored in the player's variables for
            // the shinigami race.
            CustomZanpakutoData.initializeNew(weapon, getCurrentElementId(variables, "shinigami"));
            torso = GEAR_TRAINEE_KIMONO;
            legs = GEAR_TRAINEE_HAKAMA;
        } else if ("quincy".equals(race)) {
            weapon = new ItemStack(BleachItems.BOW_SPIRIT_DEFAULT.get());
            torso = GEAR_QUINCY_TRAINEE_KIMONO;
            legs = GEAR_QUINCY_TRAINEE_LEGS;
        } else if ("hollow".equals(race)) {
            weapon = ItemStack.EMPTY;
            torso = "";
            legs = "";
        } else {
            BleachInventoryData current = BleachInventoryStorage.loadOrCreate(player);
            return new Result(current.toNbt(player.registryAccess()), "That race has no starter loadout.");
        }

        // Gear and outfit are wiped before the new pieces go in, so a race switch never keeps the
        // previous race's clothing. Hollows end up with no gear and an empty weapon slot.
        BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
        data.getGearSlots().clear();
        data.setOutfitEquipped("");
        if (!torso.isEmpty()) {
            data.getGearSlots().put(SLOT_TORSO, torso);
        }
        if (!legs.isEmpty()) {
            data.getGearSlots().put(SLOT_LEGS, legs);
        }
        // The starter weapon is stamped with the player as owner before it is stored. The offhand
        // is cleared so an earlier akimbo pair cannot remain.
        data.setWeaponSlot(bindOwner(player, weapon));
        data.setOffhandWeaponSlot(ItemStack.EMPTY);
        syncLegacyGearType(player, data);
        Result result = saveWeaponAndResult(player, data, null);
        // Runs after the save, so the HP refresh reads the loadout that was just persisted.
        ReiHealthHandler.applyHpFromRei(player, false);
        return result;
    }

    public static String normalizeVirtualItemKey(String raw) {
        return canonicalVirtualItemId(raw);
    }

    /**
     * Unlike addVirtualItemCount, this builds no snapshot or message, and an over-large debit is
     * clamped instead of refused. A null player, a zero delta or an unknown id returns 0 without
     * touching storage.
     */
    public static int addVirtualItemCountSilent(ServerPlayer player, String itemIdRaw, int delta) {
        if (player == null || delta == 0) {
            return 0;
        }
        BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
        String itemId = canonicalVirtualItemId(itemIdRaw);
        if (itemId == null) {
            return 0;
        }
        // A stored negative count is read as zero. The returned value is the change actually
        // applied after clamping at zero, so removing 5 from 3 lowers the count to 0 and returns
        // -3.
        int current = Math.max(0, data.getVirtualItems().getOrDefault(itemId, 0));
        int next = Math.max(0, current + delta);
        int applied = next - current;
        // No save and no inventory resync when clamping cancels the change, for example a negative
        // delta against a count of zero.
        if (applied == 0) {
            return 0;
        }
        setVirtualCount(data, itemId, next);
        BleachInventoryStorage.save(player, data);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return applied;
    }

    /** Spends one or two rerolls if enough are stored and reports the remaining count. */
    public static CharacterRerollCharge tryConsumeCharacterCustomizationRerolls(ServerPlayer player, int amount) {
        // Only one or two rerolls may be spent per call. Out-of-range amounts fail and report the
        // stored count without writing anything.
        if (player == null || amount < 1 || amount > 2) {
            return new CharacterRerollCharge(false, getVirtualItemCount(player, "item:character_customization_reroll"));
        }
        BleachInventoryData data = BleachInventoryStorage.loadOrCreate(player);
        int current = getVirtualCount(data, "item:character_customization_reroll");
        // Even on failure, the appearance reroll counter is refreshed from the stored virtual
        // count so the two cannot stay out of step.
        if (current < amount) {
            syncCharacterRerollMirror(player, current);
            return new CharacterRerollCharge(false, current);
        }
        int remaining = current - amount;
        setVirtualCount(data, "item:character_customization_reroll", remaining);
        BleachInventoryStorage.save(player, data);
        syncCharacterRerollMirror(player, remaining);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return new CharacterRerollCharge(true, remaining);
    }

    /**
     * Copies the stored reroll count into the appearance variables, never below zero. Does nothing
     * when the player or the appearance data is absent.
     */
    private static void syncCharacterRerollMirror(ServerPlayer player, int remaining) {
        AppearanceVariables appearance = player == null ? null : AppearanceVariables.get(player);
        if (appearance != null) {
            appearance.CharacterCreationRerolls = Math.max(0, remaining);
        }
    }

    public static Result openSnapshot(ServerPlayer player) {
        return openSnapshot(player, "");
    }

    public static Result openSnapshot(ServerPlayer player, String message) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        // -1 is passed as the request id when the snapshot is opened directly rather than
        // answering an editor request.
        return resultWithEditorSnapshot(player, data, message, -1L);
    }

    /**
     * Adds a weapon editor capture to an existing result under "bc_weapon_editor". A null player
     * or null result is returned unchanged.
     */
    public static Result withEditorSnapshot(ServerPlayer player, Result result, long requestId) {
        if (player == null || result == null) {
            return result;
        }
        // getSnapshot hands out a copy, so changing it here leaves the original result untouched.
        CompoundTag snapshot = result.getSnapshot();
        WeaponEditorSnapshot editor = WeaponEditorSnapshot.capture(player, getData(player), requestId);
        snapshot.put("bc_weapon_editor", editor.toNbt(player.registryAccess()));
        return new Result(snapshot, result.getMessage());
    }

    private static Result resultWithEditorSnapshot(ServerPlayer player, BleachInventoryData data, String message,
            long requestId) {
        CompoundTag snapshot = data.toNbt(player.registryAccess());
        snapshot.put("bc_weapon_editor",
                WeaponEditorSnapshot.capture(player, data, requestId).toNbt(player.registryAccess()));
        return new Result(snapshot, message);
    }

    public static Result storeHeldItem(ServerPlayer player) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            return new Result(data.toNbt(player.registryAccess()), "Main hand is empty.");
        }
        if (!BleachInventoryWhitelist.isPhysicalAllowed(held)) {
            return new Result(data.toNbt(player.registryAccess()), "That item is not whitelisted for physical storage.");
        }
        // A copy is stored before the hand is emptied. The message reads the count from the
        // original stack, which setItemInHand leaves unchanged.
        data.getPhysicalItems().add(held.copy());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return saveAndResult(player, data, "Stored " + held.getCount() + "x " + safeItemId(held) + ".");
    }

    public static Result storeContainerSlot(ServerPlayer player, int slotIndex) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        // The index refers to the currently open container menu, not the player inventory, so it
        // is checked against that menu's slot count.
        if (slotIndex < 0 || slotIndex >= player.containerMenu.slots.size()) {
            return new Result(data.toNbt(player.registryAccess()), "Invalid slot index.");
        }
        Slot slot = player.containerMenu.getSlot(slotIndex);
        if (slot == null || !slot.hasItem()) {
            return new Result(data.toNbt(player.registryAccess()), "Selected slot is empty.");
        }

        ItemStack stack = slot.getItem();
        if (!BleachInventoryWhitelist.isPhysicalAllowed(stack)) {
            return new Result(data.toNbt(player.registryAccess()), "That item is not whitelisted for physical storage.");
        }
        // Like storeHeldItem, this copies first and then clears the slot, so the stored stack does
        // not share state with the emptied slot.
        data.getPhysicalItems().add(stack.copy());
        slot.set(ItemStack.EMPTY);
        slot.setChanged();
        player.containerMenu.broadcastChanges();
        return saveAndResult(player, data, "Stored " + stack.getCount() + "x " + safeItemId(stack) + " from slot.");
    }

    public static Result withdrawPhysical(ServerPlayer player, String itemIdRaw, int count) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        Identifier itemId = BleachInventoryWhitelist.parseItemId(itemIdRaw);
        if (itemId == null) {
            return new Result(data.toNbt(player.registryAccess()), "Invalid item id.");
        }
        if (!BleachInventoryWhitelist.isPhysicalAllowed(itemId)) {
            return new Result(data.toNbt(player.registryAccess()), "That item is not whitelisted for physical withdraw.");
        }

        // Any count below 1 withdraws a single item.
        int wanted = Math.max(1, count);
        int remaining = wanted;
        int withdrawn = 0;
        List<ItemStack> extracted = new ArrayList<>();

        Iterator<ItemStack> iterator = data.getPhysicalItems().iterator();
        // Walks stored stacks in order and takes from each until the request is met, so a request
        // may be split over several stacks. Empty or null entries found along the way are removed
        // as a side effect.
        while (iterator.hasNext() && remaining > 0) {
            ItemStack stored = iterator.next();
            if (stored == null || stored.isEmpty()) {
                iterator.remove();
                continue;
            }
            Identifier storedId = BleachInventoryWhitelist.itemId(stored);
            if (!itemId.equals(storedId)) {
                continue;
            }
            int take = Math.min(remaining, stored.getCount());
            ItemStack out = stored.copyWithCount(take);
            stored.shrink(take);
            if (stored.isEmpty()) {
                iterator.remove();
            }
            remaining -= take;
            withdrawn += take;
            extracted.add(out);
        }

        // Partial fulfilment still succeeds; the message reports the amount actually withdrawn.
        // Only finding nothing at all is an error.
        if (extracted.isEmpty()) {
            return new Result(data.toNbt(player.registryAccess()), "No stored stacks found for " + itemId + ".");
        }

        for (ItemStack stack : extracted) {
            ItemStack moving = stack.copy();
            // Whatever the inventory cannot hold is dropped at the player's feet rather than lost.
            if (!player.getInventory().add(moving) && !moving.isEmpty()) {
                player.drop(moving, false);
            }
        }
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return saveAndResult(player, data, "Withdrew " + withdrawn + "x " + itemId + ".");
    }

    public static Result setVirtualItemCount(ServerPlayer player, String itemIdRaw, int count) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        String itemId = canonicalVirtualItemId(itemIdRaw);
        if (itemId == null) {
            return new Result(data.toNbt(player.registryAccess()), "Invalid virtual item id.");
        }

        // Negative counts are stored as zero.
        int clamped = Math.max(0, count);
        setVirtualCount(data, itemId, clamped);
        return saveAndResult(player, data, "Set " + itemId + " to " + clamped + ".");
    }

    public static Result addVirtualItemCount(ServerPlayer player, String itemIdRaw, int delta) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        String itemId = canonicalVirtualItemId(itemIdRaw);
        if (itemId == null) {
            return new Result(data.toNbt(player.registryAccess()), "Invalid virtual item id.");
        }

        Map<String, Integer> map = data.getVirtualItems();
        int current = Math.max(0, map.getOrDefault(itemId, 0));
        // Checks the shortfall in long arithmetic: negating Integer.MIN_VALUE as an int overflows
        // back to a negative value. A debit larger than the stored count is refused rather than
        // clamped, e.g. current 3 with delta -5 fails and leaves the count at 3.
        if (delta < 0 && current < -(long) delta) {
            return new Result(data.toNbt(player.registryAccess()), "Insufficient " + itemId + " (" + current + ").");
        }
        // Widened to long so a large positive delta saturates at Integer.MAX_VALUE instead of
        // wrapping negative, e.g. current 2,147,483,000 plus 1,000 stores 2,147,483,647.
        long requested = (long) current + (long) delta;
        int next = (int) Math.max(0L, Math.min((long) Integer.MAX_VALUE, requested));
        setVirtualCount(data, itemId, next);
        return saveAndResult(player, data, "Updated " + itemId + " by " + delta + " (" + current + " -> " + next + ").");
    }

    public static Result grantCatalogItem(ServerPlayer player, String itemIdRaw, int requestedAmount) {
        BleachInventoryData data = getData(player);
        if (player == null) {
            return new Result(data.toNbt(null), "Invalid player.");
        }
        // Both virtual and physical catalog grants are limited to players that pass
        // canUseVirtualCatalog.
        if (!canUseVirtualCatalog(player)) {
            return new Result(data.toNbt(player.registryAccess()), "BleachCraft Items is OP/creative only.");
        }
        BleachVirtualItemCatalog.Entry entry = BleachVirtualItemCatalog.get(itemIdRaw);
        if (!BleachVirtualItemCatalog.isCatalogVisible(entry)) {
            return new Result(data.toNbt(player.registryAccess()), "Unknown catalog item.");
        }
        if (entry.isPhysicalItem()) {
            return grantPhysicalCatalogItem(player, data, entry, requestedAmount);
        }
        String itemId = canonicalVirtualItemId(entry.getKey());
        if (itemId == null) {
            return new Result(data.toNbt(player.registryAccess()), "Invalid catalog item id.");
        }
        // A positive requested amount wins; otherwise the entry's own grant count is used, at
        // least 1. The result is then held to 1..999, so a request of 5,000 grants 999.
        int amount = requestedAmount > 0 ? requestedAmount : Math.max(1, entry.getGrantCount());
        amount = Math.max(1, Math.min(999, amount));
        int current = getVirtualCount(data, itemId);
        int next = saturatingCatalogTotal(current, amount);
        int granted = next - current;
        setVirtualCount(data, itemId, next);
        // The grant falls short only when the stored total has reached Integer.MAX_VALUE. In that
        // case the message reports the amount actually added, not the amount requested.
        String suffix = granted < amount ? " (storage at maximum)." : ".";
        return saveAndResult(player, data, "Granted " + granted + "x " + entry.getDisplayName() + suffix);
    }

    /**
     * Adds two counts without wrapping: negative inputs count as zero and the sum caps at
     * Integer.MAX_VALUE. For example, (2,147,483,640, 10) gives 2,147,483,647, and (-5, 3) gives
     * 3.
     */
    static int saturatingCatalogTotal(int current, int amount) {
        long safeCurrent = Math.max(0L, current);
        long safeAmount = Math.max(0L, amount);
        return (int) Math.min((long) Integer.MAX_VALUE, safeCurrent + safeAmount);
    }

    public static Result useVirtualItem(ServerPlayer player, String itemIdRaw) {
        return useVirtualItem(player, itemIdRaw, "");
    }

    /**
     * Snapshot holder for client replies. A null tag becomes an empty one, and each getter call
     * returns a fresh copy, so callers cannot change the stored tag.
     */
    public static final class Result {
        private final CompoundTag snapshot;
        private final String message;

        public Result(CompoundTag snapshot, String message) {
            this.snapshot = snapshot != null ? snapshot : new CompoundTag();
            this.message = message;
        }

        public CompoundTag getSnapshot() {
            return snapshot.copy();
        }

        public String getMessage() {
            return message;
        }
    }

}
