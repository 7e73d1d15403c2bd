package net.mcreator.bleachcraft.story.core;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.FactionLoyalty;
import net.mcreator.bleachcraft.faction.FactionStanding;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.souls.Souls;
import net.minecraft.server.level.ServerPlayer;

/**
 * The dialogue engine's entire vocabulary for touching the world. The runner evaluates
 * conditions (state, identity, loyalty, items, level) and applies effects through this
 * interface, so the engine never names the game classes itself: one adapter does.
 */
public interface StoryPlayer {
    /** The player's story progression. */
    StoryState state();

    /** The character the player is playing. */
    FactionIdentity identity();

    /** Long-term faction standing. */
    int loyalty(FactionIdentity.Faction faction);

    /** Adds to the player's long-term standing with {@code faction}. */
    void addLoyalty(FactionIdentity.Faction faction, int amount);

    /** The player's banked spirit power. */
    long souls();

    /** Awards spirit power, scaled by the server's quest setting. */
    void giveSouls(long amount);

    /** Spends spirit power; returns whether it was spent. */
    boolean takeSouls(long amount);

    /** The player's Bleach character level. */
    int level();

    /**
     * Give the player {@code count} of a granted item. {@code id} is either a soul item
     * tier id or a registry name.
     *
     * @return whether anything was granted.
     */
    boolean giveItem(String id, int count);

    /** The conversing player's in-game name. */
    String name();

    /** The conversing player's Gotei 13 division, or 0 with no division yet. */
    default int division() {
        // Default for adapters without divisions: 0 means no division.
        return 0;
    }

    /**
     * Puts the player into Gotei 13 division {@code division}.
     *
     * @return whether the player joined.
     */
    default boolean joinDivision(int division) {
        // Default adapters cannot join a division.
        return false;
    }

    /** The adapter over a real server player. */
    static StoryPlayer of(ServerPlayer player) {
        return new Server(player);
    }

    /** Server-side adapter. */
    record Server(ServerPlayer player) implements StoryPlayer {
        @Override
        public StoryState state() {
            return StoryState.of(player);
        }

        @Override
        public FactionIdentity identity() {
            return Factions.ofPlayer(player);
        }

        @Override
        public int loyalty(FactionIdentity.Faction faction) {
            return FactionStanding.effective(player, faction);
        }

        @Override
        public void addLoyalty(FactionIdentity.Faction faction, int amount) {
            // A null faction or zero amount does nothing rather than recording an empty change.
            if (faction != null && amount != 0) {
                FactionStanding.add(player, FactionLoyalty.ZERO.add(faction, amount));
            }
        }

        @Override
        public long souls() {
            return Souls.get(player);
        }

        @Override
        public void giveSouls(long amount) {
            // Quest scaling applies only to awards. takeSouls spends the exact amount.
            Souls.add(player, net.mcreator.bleachcraft.BleachServerConfig.scaleQuestSouls(amount));
        }

        @Override
        public boolean takeSouls(long amount) {
            return Souls.spend(player, amount);
        }

        @Override
        public int level() {
            net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables vars =
                    net.mcreator.bleachcraft.BleachcraftModVariables.get(player);
            // The level is stored as a floating-point value and floored. For example, 7.9 reports
            // 7, and missing variables report 0.
            return vars == null ? 0 : (int) Math.floor(vars.Level);
        }

        @Override
        public boolean giveItem(String id, int count) {
            // A null id or non-positive count grants nothing and returns false.
            if (id == null || count <= 0) return false;
            net.mcreator.bleachcraft.souls.SoulItemTier tier = net.mcreator.bleachcraft.souls.SoulItemTier.byId(id);
            if (tier != null) {
                // Soul tiers go into the virtual pouch, not the inventory.
                int added = net.mcreator.bleachcraft.inventory.BleachInventoryService
                        .addVirtualItemCountSilent(player, tier.virtualKey(), count);
                // Reports success only if the pouch accepted at least one item.
                return added > 0;
            }
            net.minecraft.world.item.Item item = itemOf(id);
            if (item == null) return false;
            int remaining = count;
            while (remaining > 0) {
                // Splits the count into full stacks. For example, 100 of a 64-stack item gives
                // batches of 64 and 36.
                int batch = Math.min(remaining, new net.minecraft.world.item.ItemStack(item).getMaxStackSize());
                net.minecraft.world.item.ItemStack stack =
                        new net.minecraft.world.item.ItemStack(item, batch);
                // Whatever does not fit in the inventory is dropped at the player. This is why the
                // method always returns true once the item resolves.
                player.getInventory().add(stack);
                if (!stack.isEmpty()) {
                    player.drop(stack, false);
                }
                remaining -= batch;
            }
            return true;
        }

        @Override
        public String name() {
            return player.getGameProfile().name();
        }

        @Override
        public int division() {
            net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables vars =
                    net.mcreator.bleachcraft.BleachcraftModVariables.get(player);
            return vars == null ? 0 : vars.Squad;
        }

        @Override
        public boolean joinDivision(int division) {
            return net.mcreator.bleachcraft.progression.GoteiDivisions.join(player, division);
        }

        /** Resolves a registry item id, or null for an unparsable id, an unknown item, or air. */
        static net.minecraft.world.item.@org.jspecify.annotations.Nullable Item itemOf(String id) {
            net.minecraft.resources.Identifier key = net.minecraft.resources.Identifier
                    .tryParse(id.trim().toLowerCase(java.util.Locale.ROOT));
            if (key == null) return null;
            net.minecraft.world.item.Item item =
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(key);
            // Unknown ids are treated like air, so neither counts as a grantable item.
            return item == null || item == net.minecraft.world.item.Items.AIR ? null : item;
        }
    }
}
