/*
 * Lets a hollow player buy a new body for their current rank with souls. buy checks that the rank
 * may reroll and that the player carries enough souls. It then hands the reroll to the evolution
 * service for that rank, or to rerollDemi for rank 0. Souls are spent only after the reroll
 * reports success, and creative players skip both the check and the charge. Refusals reach the
 * player as an action-bar message and return false.
 */
package net.mcreator.bleachcraft.hollowform;

import java.util.Locale;

import net.mcreator.bleachcraft.ability.hollow.DemiHollowProgressionRewards;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.HollowFormTypes;
import net.mcreator.bleachcraft.souls.Souls;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class HollowBodyReroll {
    public static final long PRICE = 20_000L;
    public static final long DEMI_PRICE = 2_000L;

    private HollowBodyReroll() {
    }

    /**
     * Of ranks 0–4, only rank 2 is refused, and buy checks this before it reads any price.
     */
    public static boolean rerollable(int tier) {
        return tier == 0 || tier == 1 || tier == 3 || tier == 4;
    }

    public static long price(int tier) {
        return tier == 0 ? DEMI_PRICE : PRICE;
    }

    /**
     * Keeps the text from the first "p<digits>_" segment that starts the id or follows an
     * underscore. For example, "beast_p2_claw" gives "p2_claw". An id with no such segment comes
     * back whole, and null gives an empty string.
     */
    public static String taskSlot(String taskId) {
        if (taskId == null) return "";
        var m = TASK_SLOT.matcher(taskId);
        return m.find() ? m.group(1) : taskId;
    }

    private static final java.util.regex.Pattern TASK_SLOT =
            java.util.regex.Pattern.compile("(?:^|_)(p\\d+_.+)$");

    /**
     * Locale.ROOT fixes the grouping comma, so PRICE reads "20,000 souls".
     */
    public static String priceText(int tier) {
        return String.format(Locale.ROOT, "%,d souls", price(tier));
    }

    public static boolean buy(ServerPlayer player, int tier) {
        if (player == null) return false;
        if (!rerollable(tier)) return refuse(player, "This rank cannot reroll its body.");
        boolean free = player.isCreative();
        long souls = Souls.get(player);
        long price = price(tier);
        if (!free && souls < price)
            return refuse(player, String.format(Locale.ROOT,
                    "A new body costs %s. You carry %,d.", priceText(tier), souls));
        // Tier 3 falls to the default branch and goes to the Adjuchas service.
        boolean done = switch (tier) {
            case 0 -> rerollDemi(player);
            case 1 -> BeastEvolutionService.rerollBody(player);
            case 4 -> VastoEvolutionService.rerollBody(player);
            default -> AdjuchasEvolutionService.rerollBody(player);
        };
        if (done && !free) Souls.spend(player, price);
        return done;
    }

    private static boolean rerollDemi(ServerPlayer player) {
        AppearanceVariables appearance = AppearanceVariables.get(player);
        if (appearance == null) return refuse(player, "Unable to read your body.");
        // Any stored type other than spider becomes spider, so the demi body only alternates
        // between these two.
        boolean spider = "spider".equals(HollowFormTypes.normalize(appearance.HollowFormType));
        appearance.HollowFormType = spider ? "fishbone" : "spider";
        appearance.syncAppearance(player);
        DemiHollowProgressionRewards.onBodyChanged(player);
        player.sendSystemMessage(Component.literal("Demi body rerolled: "
                + (spider ? "Fishbone Hollow" : "Spider Hollow") + "."), true);
        return true;
    }

    private static boolean refuse(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message), true);
        return false;
    }
}
