/*
 * Grants virtual-inventory loot to the player credited with killing a Hollow, on the server only.
 * onLivingDeath resolves that player through KillCreditResolver and passes it to handleDrops,
 * which filters out excluded mobs before tryDropProfileLoot picks a drop profile by static
 * definition or procedural tier. Each profile is a list of DropRule entries: dropProfile rolls
 * each rule's percent chance, picks a count, adds it through BleachInventoryService and shows an
 * action-bar message for what was actually added. The boss demon and white Vasto grant a 3%
 * hogyoku_fragment roll, other Vasto variants 2%, and lower procedural tiers nothing.
 */
package net.mcreator.bleachcraft.loot;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.mcreator.bleachcraft.combat.KillCreditResolver;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.ProceduralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.AcidwireEntity;
import net.mcreator.bleachcraft.entity.hollow.FishboneDEntity;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class HostileLootService {

    private HostileLootService() {}

    public static void onLivingDeath(LivingDeathEvent event) {
        // A canceled death did not happen, so it grants no loot. Client-side deaths are skipped so
        // drops are applied once, on the server.
        if (event == null || event.isCanceled()) {
            return;
        }
        if (!(event.getEntity() instanceof LivingEntity killed) || killed.level().isClientSide()) {
            return;
        }

        // The player is null when no one gets credit, and handleDrops then returns false.
        ServerPlayer player = KillCreditResolver.resolveResponsiblePlayer(event.getSource(), killed);
        handleDrops(player, killed);
    }

    /**
     * Public so other reward code can apply the same exclusion. Acidwire and FishboneD kills get
     * no loot here.
     */
    public static boolean excludesProgressionRewards(LivingEntity killed) {
        return killed instanceof AcidwireEntity
                || killed instanceof FishboneDEntity;
    }

    public static boolean handleDrops(ServerPlayer player, LivingEntity killed) {
        if (player == null || killed == null || killed.level().isClientSide()) {
            return false;
        }
        // BawaBawa, the excluded Hollows and legacy story mobs are rejected before any roll, so
        // none of them can trigger a notification.
        if (killed instanceof BawaBawaEntity || excludesProgressionRewards(killed) || KillCreditResolver.isLegacyStoryEncounterMob(killed)) {
            return false;
        }

        return tryDropProfileLoot(player, killed);
    }

    private static boolean tryDropProfileLoot(ServerPlayer player, LivingEntity killed) {
        if (!isAnyHollow(killed)) {
            return false;
        }

        boolean changed = false;

        // VASTO_WHITE and VASTO_WATER reuse the Vasto profile, BOSS_DEMON has its own fixed 3%
        // rule, and any other definition drops nothing.
        if (killed instanceof AbstractStaticHollowEntity hollow) {
            changed |= switch (hollow.getDefinition()) {
                case VASTO_WHITE -> dropVastoProfile(player, killed, ProceduralHollowEntity.HollowVariant.VASTO_WHITE);
                case VASTO_WATER -> dropVastoProfile(player, killed, ProceduralHollowEntity.HollowVariant.VASTO_WATER);
                case BOSS_DEMON -> dropProfile(player, killed,
                        rule("progression:hogyoku_fragment", 3.0F, 1, 1)
                );
                default -> false;
            };
        } else if (killed instanceof ProceduralHollowEntity.CustomEntity customHollow) {
            // This switch covers every tier with no default, so a tier added to the enum must be
            // handled here before the code compiles.
            changed |= switch (customHollow.getTier()) {
                case DEMI -> false;
                case MENOS -> false;
                case ADJUCHAS -> false;
                case VASTO -> dropVastoProfile(player, killed, customHollow.getVariant());
            };
        }
        return changed;
    }

    private static boolean dropVastoProfile(ServerPlayer player, LivingEntity killed, ProceduralHollowEntity.HollowVariant variant) {
        // Only VASTO_WHITE gets 3%. Every other variant, including VASTO_WATER and any procedural
        // variant, rolls at 2%.
        float hogyokuChance = variant == ProceduralHollowEntity.HollowVariant.VASTO_WHITE ? 3.0F : 2.0F;
        return dropProfile(player, killed,
                rule("progression:hogyoku_fragment", hogyokuChance, 1, 1)
        );
    }

    private static boolean dropProfile(ServerPlayer player, LivingEntity killed, DropRule... rules) {
        boolean changed = false;
        for (DropRule rule : rules) {
            // Rules are independent: each non-null rule gets its own roll, so a profile with
            // several rules can grant several items from one kill.
            if (rule == null || !roll(rule.chancePercent)) {
                continue;
            }
            int amount = randomCount(rule.minCount, rule.maxCount);
            int applied = BleachInventoryService.addVirtualItemCountSilent(player, rule.virtualKey, amount);
            // A success only counts when the inventory service reports a positive amount added.
            // Otherwise no message is sent and this rule leaves the result false.
            if (applied > 0) {
                sendLootNotification(player, killed, rule.virtualKey, applied);
                changed = true;
            }
        }
        return changed;
    }

    private static boolean isAnyHollow(LivingEntity killed) {
        return killed instanceof ProceduralHollowEntity.CustomEntity
                || killed instanceof AbstractStaticHollowEntity;
    }

    /**
     * chancePercent is on a 0–100 scale: 3.0 means nextDouble(100) must land in [0, 3), about a 3%
     * chance. Values at or beyond either end skip the random call.
     */
    private static boolean roll(float chancePercent) {
        if (chancePercent <= 0.0F) {
            return false;
        }
        if (chancePercent >= 100.0F) {
            return true;
        }
        return ThreadLocalRandom.current().nextDouble(100.0D) < chancePercent;
    }

    private static int randomCount(int minCount, int maxCount) {
        // Counts are clamped to at least 1, and max is raised to min when lower, so (0, 0) gives 1
        // and (3, 2) gives 3. nextInt's upper bound is exclusive, hence max + 1.
        int min = Math.max(1, minCount);
        int max = Math.max(min, maxCount);
        if (min == max) {
            return min;
        }
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    private static DropRule rule(String virtualKey, float chancePercent, int minCount, int maxCount) {
        return new DropRule(virtualKey, chancePercent, minCount, maxCount);
    }

    private static void sendLootNotification(ServerPlayer player, LivingEntity killed, String virtualKey, int amount) {
        if (player == null || amount <= 0) {
            return;
        }
        // A blank source name drops the suffix, so the message is either "Collected 1x Hogyoku
        // Fragment from <name>" or ends after the item name.
        String sourceName = killed == null ? "" : killed.getDisplayName().getString();
        String message = "Collected " + amount + "x " + displayName(virtualKey);
        if (!sourceName.isBlank()) {
            message += " from " + sourceName;
        }
        // The true flag shows the message as an action-bar overlay rather than in chat.
        player.sendSystemMessage(Component.literal(message), true);
    }

    // Turns "namespace:some_item" into "Some Item".
    private static String displayName(String virtualKey) {
        // A key with no colon, or with nothing after it, keeps its whole text. A key that is empty
        // after trimming shows as "Unknown".
        String value = virtualKey == null ? "" : virtualKey.trim();
        int split = value.indexOf(':');
        if (split >= 0 && split + 1 < value.length()) {
            value = value.substring(split + 1);
        }
        value = value.replace('_', ' ').replace('-', ' ').trim();
        if (value.isEmpty()) {
            return "Unknown";
        }
        StringBuilder builder = new StringBuilder(value.length());
        // Repeated separators, as in "a__b", leave empty parts that are skipped, so words are
        // always joined by a single space.
        for (String part : value.split(" ")) {
            if (part.isEmpty()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            // Only the first letter of each word is raised and the rest is lowered with
            // Locale.ROOT, so "HOGYOKU" becomes "Hogyoku" under any default locale.
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return builder.toString();
    }

    /**
     * Values are stored as given; roll and randomCount apply the chance and count limits when the
     * rule is used.
     */
    private record DropRule(String virtualKey, float chancePercent, int minCount, int maxCount) {}
}
