/*
 * Provides one shared key-mapping category, bleachcraft:main, for the key bindings; the class
 * cannot be instantiated.
 */
package net.mcreator.bleachcraft.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

public final class BleachKeyCategory {
    public static final KeyMapping.Category MAIN = new KeyMapping.Category(Identifier.fromNamespaceAndPath("bleachcraft", "main"));

    private BleachKeyCategory() {
    }
}
