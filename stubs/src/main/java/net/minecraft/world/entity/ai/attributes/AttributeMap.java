// Stand-in for the host (net.minecraft.world.entity.ai.attributes): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

/** The attributes of one entity, made from its type's supplier; others get their default when first asked for. */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();

    public AttributeMap(AttributeSupplier supplier) {
        supplier.instances().forEach(holder -> {
            AttributeInstance instance = new AttributeInstance(holder);
            instance.setBaseValue(supplier.getBaseValue(holder));
            attributes.put(holder.value(), instance);
        });
    }

    /**
     * An attribute the supplier lacks is created here at its default, where Minecraft's
     * getInstance gives null for it.
     */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute.value(), a -> new AttributeInstance(attribute));
    }
    public boolean hasAttribute(Holder<Attribute> attribute) { return attributes.containsKey(attribute.value()); }
    public double getValue(Holder<Attribute> attribute) { return getInstance(attribute).getValue(); }
    public double getBaseValue(Holder<Attribute> attribute) { return getInstance(attribute).getBaseValue(); }
}
