/*
 * Lets NPCs use zanpakuto moves by routing calls to the Hyorinmaru, Senbonzakura and Zangetsu
 * servers. Move calls are dispatched by the prefix of the move id. Bankai release, its duration
 * and its cutscene are chosen from the main-hand item through blade(). State queries such as
 * moveActive and releasing OR the three servers together, and clear resets NPC state on all of
 * them.
 */
package net.mcreator.bleachcraft.ability;

import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruBankaiServer;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruMovesServer;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraNpc;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuBankaiServer;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuMovesServer;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class NpcZanpakutoCaster {
    private NpcZanpakutoCaster() {
    }

    private enum Blade {
        ZANGETSU,
        SENBONZAKURA,
        HYORINMARU,
        NONE
    }

    /**
     * Items are checked for Zangetsu first, then Hyorinmaru, then Senbonzakura. For Zangetsu only
     * the shikai and bankai items count, while the sealed Hyorinmaru and Senbonzakura items map to
     * their blades.
     */
    private static Blade blade(LivingEntity caster) {
        ItemStack held = caster.getMainHandItem();
        if (held.is((Item) BleachItems.SHIKAI_ZANGETSU.get()) || held.is((Item) BleachItems.BANKAI_ZANGETSU.get())) {
            return Blade.ZANGETSU;
        }
        if (held.is((Item) BleachItems.ZANPAKUTO_HYORINMARU.get())
                || held.is((Item) BleachItems.SHIKAI_HYORINMARU.get())
                || held.is((Item) BleachItems.BANKAI_HYORINMARU.get())) {
            return Blade.HYORINMARU;
        }
        if (held.is((Item) BleachItems.ZANPAKUTO_SENBONZAKURA.get())
                || held.is((Item) BleachItems.SHIKAI_SENBONZAKURA_BLADED.get())
                || held.is((Item) BleachItems.SHIKAI_SENBONZAKURA_UNBLADED.get())
                || held.is((Item) BleachItems.BANKAI_SENBONZAKURA.get())
                || held.is((Item) BleachItems.BANKAI_SENBONZAKURA_INVIS.get())) {
            return Blade.SENBONZAKURA;
        }
        return Blade.NONE;
    }

    /**
     * An id without one of the three prefixes returns false, and the Zangetsu call takes no
     * target.
     */
    public static boolean use(LivingEntity caster, String id, @Nullable LivingEntity target) {
        if (id.startsWith("hyorinmaru_")) return HyorinmaruMovesServer.useNpc(caster, id, target);
        if (id.startsWith("senbonzakura_")) return SenbonzakuraNpc.useNpc(caster, id, target);
        if (id.startsWith("zangetsu_")) return ZangetsuMovesServer.useNpc(caster, id);
        return false;
    }

    public static int cooldownTicks(LivingEntity caster, String id) {
        if (id.startsWith("hyorinmaru_")) return HyorinmaruMovesServer.cooldownTicks(id);
        if (id.startsWith("senbonzakura_")) return SenbonzakuraNpc.cooldownTicks(id);
        // Zangetsu cooldowns depend on whether the caster holds the bankai Zangetsu item.
        if (id.startsWith("zangetsu_")) return ZangetsuMovesServer.cooldownTicks(id, bankai(caster));
        // Unknown ids fall back to 200 ticks, which is 10 seconds at 20 ticks per second.
        return 200;
    }

    public static boolean refuses(LivingEntity caster, String id) {
        // Only Zangetsu ids are refused, and only while a Zangetsu move is running.
        return id.startsWith("zangetsu_") && ZangetsuMovesServer.moveActive(caster);
    }

    public static boolean moveActive(LivingEntity caster) {
        return HyorinmaruMovesServer.moveActive(caster)
                || SenbonzakuraNpc.moveActive(caster)
                || ZangetsuMovesServer.moveActive(caster);
    }

    public static void interrupt(LivingEntity caster) {
        HyorinmaruMovesServer.interrupt(caster);
        // Senbonzakura is interrupted only while one of its moves is active, while the other two
        // are interrupted unconditionally.
        if (SenbonzakuraNpc.moveActive(caster)) SenbonzakuraNpc.interrupt(caster);
        ZangetsuMovesServer.interrupt(caster);
    }

    public static void clear(LivingEntity caster) {
        HyorinmaruMovesServer.clearNpc(caster);
        HyorinmaruBankaiServer.clearNpc(caster);
        SenbonzakuraNpc.clearNpc(caster);
        // Zangetsu moves are reset through interrupt, and its bankai server gets its own clearNpc.
        ZangetsuMovesServer.interrupt(caster);
        ZangetsuBankaiServer.clearNpc(caster);
    }

    public static boolean bankai(LivingEntity caster) {
        // True only for the bankai Zangetsu item, whatever other blade is held.
        return caster.getMainHandItem().is((Item) BleachItems.BANKAI_ZANGETSU.get());
    }

    public static boolean releaseBankai(LivingEntity caster) {
        return switch (blade(caster)) {
            case ZANGETSU -> ZangetsuBankaiServer.startNpcRelease(caster);
            case SENBONZAKURA -> SenbonzakuraNpc.startNpcBankai(caster);
            case HYORINMARU -> HyorinmaruBankaiServer.startNpcRelease(caster);
            // A caster with no recognized blade cannot release and gets false.
            case NONE -> false;
        };
    }

    public static int bankaiReleaseTicks(LivingEntity caster) {
        return switch (blade(caster)) {
            case SENBONZAKURA -> 190;
            case HYORINMARU -> 84;
            // The default also covers NONE, so a caster without a recognized blade reports
            // Zangetsu's 132 ticks, while even a sealed Hyorinmaru gives 84.
            default -> 132;
        };
    }

    public static String bankaiCutscene(LivingEntity caster) {
        return switch (blade(caster)) {
            case SENBONZAKURA -> "senbonzakura_bankai";
            case HYORINMARU -> "daiguren_bankai";
            // As with the release ticks, NONE falls through to the Zangetsu cutscene id.
            default -> "zangetsu_bankai";
        };
    }

    public static boolean releasing(LivingEntity caster) {
        return ZangetsuBankaiServer.npcReleasing(caster)
                || SenbonzakuraNpc.npcBankaiReleasing(caster)
                || HyorinmaruBankaiServer.npcReleasing(caster);
    }

    public static boolean counterStance(LivingEntity caster) {
        return ZangetsuMovesServer.counterStanceActive(caster);
    }

    public static boolean scattered(LivingEntity caster) {
        // True during either the shikai scatter or the NPC bankai.
        return SenbonzakuraNpc.scattered(caster) || SenbonzakuraNpc.npcBankai(caster);
    }

    public static boolean senkei(LivingEntity caster) {
        return SenbonzakuraNpc.senkei(caster);
    }

    public static boolean shukei(LivingEntity caster) {
        return SenbonzakuraNpc.shukei(caster);
    }

    public static int petalStrike(LivingEntity caster, @Nullable LivingEntity target, int index) {
        return SenbonzakuraNpc.npcPetalStrike(caster, target, index);
    }

    public static void onMeleeHit(LivingEntity caster, LivingEntity target) {
        // ZANPAKUTO_HYORINMARU is not listed, so only the shikai and bankai forms trigger the
        // melee-hit effect, even though blade() maps all three items to Hyorinmaru.
        if (caster.getMainHandItem().is((Item) BleachItems.SHIKAI_HYORINMARU.get())
                || caster.getMainHandItem().is((Item) BleachItems.BANKAI_HYORINMARU.get())) {
            HyorinmaruMovesServer.onNpcMeleeHit(caster, target);
        }
    }
}
