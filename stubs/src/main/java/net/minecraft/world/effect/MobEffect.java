// Stand-in for the host (net.minecraft.world.effect): the members the mods call; not the real library.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attribute;

/** A kind of effect: its category, colour and the attribute modifiers it puts on while it lasts. */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final List<Modifier> modifiers = new ArrayList<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }
    public boolean isInstantaneous() { return false; }

    /** Runs each tick that shouldApplyEffectTickThisTick allows; false ends the effect. */
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) { return true; }
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return false; }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation operation) {
        modifiers.add(new Modifier(attribute, id, amount, operation));
        return this;
    }

    /** Puts this effect's modifiers on, scaled by the amplifier (level amplifier + 1). */
    public void addAttributeModifiers(AttributeMap attributes, int amplifier) {
        for (Modifier m : modifiers) {
            AttributeInstance instance = attributes.getInstance(m.attribute());
            instance.removeModifier(m.id());
            instance.addTransientModifier(new AttributeModifier(m.id(), m.amount() * (amplifier + 1), m.operation()));
        }
    }

    public void removeAttributeModifiers(AttributeMap attributes) {
        for (Modifier m : modifiers) attributes.getInstance(m.attribute()).removeModifier(m.id());
    }

    private record Modifier(Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation operation) {
    }
}
