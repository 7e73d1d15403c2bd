/*
 * Registers one creative tab, titled from a translation key with the asauchi as its icon, that
 * lists every registered mod item except hidden legacy weapons and then every spawn egg from
 * BleachAnimals.
 */
package net.mcreator.bleachcraft.registry;

import net.mcreator.bleachcraft.item.LegacyCreativeItemVisibility;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BleachCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "bleachcraft");

    /**
     * The icon is given as a supplier, so the item is looked up only when the tab needs it rather
     * than while the tab itself is being built.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> BLEACHCRAFT = CREATIVE_MODE_TABS.register("bleachcraft",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.bleachcraft"))
                    .icon(() -> new ItemStack(BleachItems.ASAUCHI.get()))
                    .displayItems((parameters, output) -> {
                        // The filter checks the full registry id string, namespace included, e.g.
                        // bleachcraft:<path>, and spawn eggs are added only after all these items.
                        BleachItems.ITEMS.getEntries().stream()
                                .filter(item -> !LegacyCreativeItemVisibility.isHiddenLegacyWeaponId(item.getId().toString()))
                                .forEach(item -> output.accept(item.get()));
                        BleachAnimals.SPAWN_EGGS.values().forEach(item -> output.accept(item.get()));
                    })
                    .build());

    private BleachCreativeTabs() {
    }
}
