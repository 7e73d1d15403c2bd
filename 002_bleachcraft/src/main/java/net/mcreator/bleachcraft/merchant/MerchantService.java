package net.mcreator.bleachcraft.merchant;

import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.network.MerchantBuyPayload;
import net.mcreator.bleachcraft.network.MerchantOpenPayload;
import net.mcreator.bleachcraft.network.MerchantStatePayload;
import net.mcreator.bleachcraft.souls.Souls;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * Server side of the merchant screen.
 *
 * A player can only keep the screen of the merchant entity they are
 * actually standing in front of. Any reason to refuse — walking away, the
 * NPC dying or being replaced, leaving the level, a different character
 * becoming active — closes the screen.
 */
public final class MerchantService {

    /**
     * Compared against squared distance in valid(), so 8 blocks means a squared limit of 64.
     */
    public static final double RANGE = 8.0;

    /** Minimum game ticks between two buys of one player. */
    public static final int RATE_TICKS = 4;

    /**
     * lastTick is Long.MIN_VALUE until the first purchase of this session, which exempts that
     * first buy from the rate limit.
     */
    private record Session(int entityId, String merchantId, String character, long lastTick) {}

    /**
     * One session per player UUID. Opening another merchant replaces the old session, so a player
     * has at most one screen open.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    /** Offset in days added to the merchant day. */
    private static volatile long dayShift;

    private MerchantService() {
    }

    /** The time zone the daily refill runs in. */
    public static ZoneId zone() {
        return BleachServerConfig.merchantRefillZone();
    }

    /**
     * Merchant id of an entity that is alive and a merchant, or null.
     */
    public static @Nullable String merchantIdOf(@Nullable Entity entity) {
        return entity instanceof MerchantNpc npc && entity.isAlive() ? npc.merchantId() : null;
    }

    // -------------------------------------------------------------- opening

    /** Opens the screen for a viewed entity. False = nothing to open. */
    public static boolean open(ServerPlayer player, Entity entity) {
        String merchantId = merchantIdOf(entity);
        MerchantRules.Merchant def = MerchantDefinitions.get(merchantId);
        if (def == null) {
            if (merchantId != null) {
                BleachcraftMod.LOGGER.warn("Merchant file {} is not loaded", merchantId);
            }
            return false;
        }
        // Wall-clock milliseconds, not game time: the merchant day and the next refill follow the
        // configured time zone.
        long now = System.currentTimeMillis();
        MerchantRules.Ctx ctx = ctx(player, now);
        // A fresh session always starts with no last buy, even if the player had just bought from
        // this or another merchant.
        SESSIONS.put(player.getUUID(), new Session(entity.getId(), def.id(), ctx.character(), Long.MIN_VALUE));
        PacketDistributor.sendToPlayer(player,
                new MerchantOpenPayload(view(player, entity.getId(), def, ctx, now)));
        return true;
    }

    /** True while some player has a merchant screen open on this entity. */
    public static boolean isOpen(Entity entity) {
        // Linear scan that compares entity ids only. It is true if any open session points at that
        // id.
        for (Session s : SESSIONS.values()) {
            if (s.entityId() == entity.getId()) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ buy

    /**
     * Handles one merchant packet. qty == 0 is a close request (no purchase).
     */
    public static void request(ServerPlayer player, MerchantBuyPayload req) {
        Session session = SESSIONS.get(player.getUUID());
        if (req.qty() == 0) {
            // An explicit close — but ONLY from the session it was sent for.
            // A stale close from an older screen must never end a newer one.
            if (session != null && session.entityId() == req.entityId()) {
                SESSIONS.remove(player.getUUID());
            }
            return;
        }
        // The close reply is built from the request's own ids, so the client can match it to the
        // screen that sent the request.
        if (session == null || session.entityId() != req.entityId()
                || !session.merchantId().equals(req.merchantId())) {
            // Nothing currently open, or the request belongs to a different
            // screen than the one open: tell that client it is closed.
            closeScreen(player, new Session(req.entityId(), req.merchantId(), "", 0L));
            return;
        }
        long now = System.currentTimeMillis();
        MerchantRules.Ctx ctx = ctx(player, now);
        Entity entity = player.level().getEntity(req.entityId());
        MerchantRules.Merchant def = MerchantDefinitions.get(session.merchantId());
        // Validity is checked before the rate limit, so a request that is out of range or for a
        // dead NPC always closes the screen.
        if (def == null || !valid(player, entity, session, ctx)) {
            close(player);
            return;
        }
        // Rate limit purchases per player.
        long tick = player.level().getGameTime();
        // With lastTick 100 and RATE_TICKS 4, requests at ticks 101–103 get result -1 and a fresh
        // state; tick 104 goes through.
        if (session.lastTick() != Long.MIN_VALUE && tick - session.lastTick() < RATE_TICKS) {
            send(player, def, ctx, now, -1, 0, "");
            return;
        }
        // The tick is recorded before the purchase runs, so failed purchases also count toward the
        // rate limit.
        SESSIONS.put(player.getUUID(),
                new Session(session.entityId(), session.merchantId(), session.character(), tick));

        MerchantStockSavedData data = MerchantStockSavedData.get(player.level());
        Account account = new Account(player);
        // The same Account serves as both wallet and pockets.
        MerchantRules.Outcome out = MerchantRules.purchase(def, data.store(), ctx,
                new MerchantRules.Request(req.slot(), req.price(), req.qty()), account, account);
        // Only a successful purchase marks the stock for saving.
        if (out.result() == MerchantRules.Result.OK) {
            data.setDirty();
        }
        // The result travels as an ordinal. If the outcome names no slot, the requested slot is
        // echoed back.
        send(player, def, ctx, now, out.result().ordinal(), out.qty(),
                out.slot() == null ? req.slot() : out.slot());
    }

    /**
     * Closes sessions that are no longer valid. Sweeps once a second.
     */
    public static void tick(MinecraftServer server) {
        // At 20 ticks per second this runs about once a second. It does nothing while no screen is
        // open.
        if (server.getTickCount() % 20 != 0 || SESSIONS.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        var it = SESSIONS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            // A player no longer online gets only the removal, since there is no one to send a
            // close to.
            if (player == null) {
                it.remove();
                continue;
            }
            // The entity is looked up in the player's current level, so a level change leaves it
            // null or a different entity and the session fails.
            Entity entity = player.level().getEntity(e.getValue().entityId());
            if (!valid(player, entity, e.getValue(), ctx(player, now))) {
                it.remove();
                closeScreen(player, e.getValue());
            }
        }
    }

    /** Drops the player's session without notifying the client. */
    public static void forget(ServerPlayer player) {
        // Used where no close packet should be sent.
        SESSIONS.remove(player.getUUID());
    }

    /** Ends the session and closes the client screen. */
    public static void close(ServerPlayer player) {
        Session s = SESSIONS.remove(player.getUUID());
        if (s != null) {
            closeScreen(player, s);
        }
    }

    private static void closeScreen(ServerPlayer player, Session s) {
        // Result -2 with an empty view tells the client to close the screen for that entity and
        // merchant id.
        PacketDistributor.sendToPlayer(player, new MerchantStatePayload(
                new MerchantView(s.entityId(), s.merchantId(), "", 0L, 0L, 0L, List.of()), -2, 0, ""));
    }

    // ------------------------------------------------------------ internals

    private static boolean valid(ServerPlayer player, @Nullable Entity entity, Session s,
                                 MerchantRules.Ctx ctx) {
        // The character check ends the session when the player switches the active character while
        // the screen is open.
        return entity != null
                && entity.isAlive()
                && player.isAlive()
                && entity.level() == player.level()
                && s.merchantId().equals(merchantIdOf(entity))
                && player.distanceToSqr(entity) <= RANGE * RANGE
                && s.character().equals(ctx.character());
    }

    private static void send(ServerPlayer player, MerchantRules.Merchant def, MerchantRules.Ctx ctx,
                             long now, int result, int qty, String slot) {
        // The session is read again here, so a reply after removal carries entity id 0.
        Session s = SESSIONS.get(player.getUUID());
        int entityId = s == null ? 0 : s.entityId();
        PacketDistributor.sendToPlayer(player,
                new MerchantStatePayload(view(player, entityId, def, ctx, now), result, qty, slot));
    }

    private static MerchantView view(ServerPlayer player, int entityId, MerchantRules.Merchant def,
                                     MerchantRules.Ctx ctx, long now) {
        Account account = new Account(player);
        MerchantStockSavedData data = MerchantStockSavedData.get(player.level());
        List<MerchantRules.Row> rows = MerchantRules.view(def, data.store(), ctx, account, account);
        return MerchantView.of(entityId, def, now, MerchantRules.nextRefill(now, zone()),
                account.souls(), rows);
    }

    static MerchantRules.Ctx ctx(ServerPlayer player, long now) {
        UUID character = Souls.activeCharacterId(player);
        // A player without an active character uses "-", so such sessions still compare equal in
        // valid().
        return new MerchantRules.Ctx(player.getUUID().toString(),
                character == null ? "-" : character.toString(),
                MerchantRules.epochDay(now, zone()) + dayShift);
    }

    /** Current day shift. */
    public static long dayShift() {
        return dayShift;
    }

    /** Sets the day shift. */
    public static void setDayShift(long days) {
        // volatile, because the sweep, purchases and saving read it on their own.
        dayShift = days;
    }

    // --------------------------------------------------------------- account

    /**
     * The souls wallet and inventory of one player.
     */
    static final class Account implements MerchantRules.Wallet, MerchantRules.Pockets {

        private final ServerPlayer player;

        Account(ServerPlayer player) {
            this.player = player;
        }

        @Override
        public long souls() {
            return Souls.get(player);
        }

        @Override
        public boolean spend(long amount) {
            return Souls.spend(player, amount);
        }

        @Override
        public void refund(long amount) {
            // A refund sets the balance back directly instead of going through spend().
            Souls.set(player, Souls.get(player) + amount);
        }

        @Override
        public int count(MerchantRules.Give give) {
            if (give.isVirtual()) {
                return BleachInventoryService.getVirtualItemCount(player, give.virtual());
            }
            Item item = item(give);
            if (item == null) {
                return 0;
            }
            int n = 0;
            // Only non-equipment slots are counted, and any stack of the item counts regardless of
            // its components.
            for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
                if (stack.is(item)) {
                    n += stack.getCount();
                }
            }
            return n;
        }

        @Override
        public boolean has(MerchantRules.Give give) {
            return count(give) > 0;
        }

        /**
         * The active character is checked as in has(); for player-scoped
         * virtual items the player's other stored characters count too.
         */
        @Override
        public boolean ownerHas(MerchantRules.Give give, boolean playerScope) {
            if (has(give)) {
                return true;
            }
            return playerScope && give.isVirtual() && otherCharacters(give.virtual()) > 0;
        }

        @Override
        public boolean maxed(MerchantRules.Give give) {
            // Only the character-slot virtual item can be maxed. Every other give is never maxed.
            if (!"item:character_slot".equals(give.virtual())) {
                return false;
            }
            CharacterSlotsSavedData.PlayerSlots slots = slots();
            if (slots == null) {
                return false; // unreadable slot data is never proof of a full set
            }
            // Summed as long so the addition cannot overflow. For example, capacity 20 plus 4
            // owned gives 24, which is maxed.
            long owned = (long) count(give) + otherCharacters(give.virtual());
            return slots.capacity() + owned >= 24L;
        }

        @Override
        public boolean fits(MerchantRules.Give give, int qty) {
            if (give.isVirtual()) {
                return true; // virtual items need no room
            }
            Item item = item(give);
            if (item == null) {
                return false;
            }
            ItemStack proto = new ItemStack(item);
            long room = 0;
            for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
                if (stack.isEmpty()) {
                    // An empty slot counts as one full stack of room for the item.
                    room += proto.getMaxStackSize();
                } else if (ItemStack.isSameItemSameComponents(stack, proto)) {
                    room += Math.max(0, stack.getMaxStackSize() - stack.getCount());
                }
            }
            // The long multiplication keeps qty × count from wrapping. For example, 3 × 16 needs
            // 48 free units.
            return room >= (long) qty * give.count();
        }

        @Override
        public boolean give(MerchantRules.Give give, int qty) {
            // For example, qty 3 of a give with count 16 gives a total of 48.
            int total = qty * give.count();
            if (give.isVirtual()) {
                // On a partial add, silently undo what was actually applied.
                int applied = BleachInventoryService.addVirtualItemCountSilent(
                        player, give.virtual(), total);
                if (applied == total) {
                    return true;
                }
                if (applied != 0) {
                    // A negative add removes what the partial add applied, so the player ends with
                    // the count they had before.
                    BleachInventoryService.addVirtualItemCountSilent(player, give.virtual(), -applied);
                }
                return false;
            }
            Item item = item(give);
            if (item == null) {
                return false;
            }
            int left = total;
            while (left > 0) {
                // Added in max-stack chunks. For example, 100 of a 64-stack item goes in as 64,
                // then 36.
                ItemStack stack = new ItemStack(item,
                        Math.min(left, new ItemStack(item).getMaxStackSize()));
                int size = stack.getCount();
                player.getInventory().add(stack);
                // Inventory.add shrinks the stack by what it stored, so size − remaining is what
                // actually went in.
                left -= size - stack.getCount();
                if (!stack.isEmpty()) {
                    break; // did not fit — fits() said it would, stay defensive
                }
            }
            if (left > 0) {
                // Roll back exactly what entered the pockets.
                takeBack(item, total - left);
                return false;
            }
            // Pushes the inventory change to the client's open container.
            player.containerMenu.broadcastChanges();
            return true;
        }

        private void takeBack(Item item, int amount) {
            NonNullList<ItemStack> items = player.getInventory().getNonEquipmentItems();
            // Walks from the last slot backwards and takes from any stack of the item, ignoring
            // components.
            for (int i = items.size() - 1; i >= 0 && amount > 0; i--) {
                ItemStack stack = items.get(i);
                if (stack.is(item)) {
                    int take = Math.min(amount, stack.getCount());
                    stack.shrink(take);
                    amount -= take;
                }
            }
            player.getInventory().setChanged();
        }

        private static @Nullable Item item(MerchantRules.Give give) {
            Identifier id = give.item() == null ? null : Identifier.tryParse(give.item());
            // A missing, unparsable or unregistered id gives null, and so does air.
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                return null;
            }
            Item item = BuiltInRegistries.ITEM.getValue(id);
            return item == Items.AIR ? null : item;
        }

        /**
         * The owner's slot set, or null when the save data cannot be read.
         * Unreadable must never pass for "empty": that would let a full
         * owner with a broken set be sold another character.
         */
        private CharacterSlotsSavedData.@Nullable PlayerSlots slots() {
            try {
                return CharacterSlotsSavedData.get(player.level())
                        .get(player.getUUID());
            } catch (RuntimeException unreadable) {
                return null;
            }
        }

        /** Virtual count summed over every character slot but the active one. */
        private int otherCharacters(String key) {
            CharacterSlotsSavedData.PlayerSlots slots = slots();
            if (slots == null) {
                return 0;
            }
            // The active slot is skipped because its inventory is the live one that count() reads.
            int active = slots.activeSlot();
            long n = 0;
            for (int i = 0; i < slots.capacity(); i++) {
                if (i == active) {
                    continue;
                }
                CharacterSlotSnapshot snapshot = slots.slot(i);
                if (snapshot == null || !snapshot.occupied()) {
                    continue;
                }
                try {
                    var data = BleachInventoryData.fromNbt(
                            snapshot.toTag().getCompoundOrEmpty("BleachInventory"),
                            player.registryAccess());
                    // Negative stored counts are treated as 0.
                    n += Math.max(0, data.getVirtualItems().getOrDefault(key, 0));
                } catch (RuntimeException unreadable) {
                    // Corrupt snapshot: count nothing (cannot prove ownership).
                    BleachcraftMod.LOGGER.debug(
                            "Merchant: slot {} inventory unreadable", i, unreadable);
                }
            }
            // Clamped so a large sum over many slots still fits an int.
            return (int) Math.min(Integer.MAX_VALUE, n);
        }

    }
}
