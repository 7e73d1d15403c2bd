package net.mcreator.bleachcraft.client.hotbar;

import java.util.function.BooleanSupplier;

import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * NeoForge key-conflict context for the battle rail: active while the supplier
 * says so, and conflicting with itself and the in-game context.
 */
public final class BattleKeyContext implements IKeyConflictContext {
    private final BooleanSupplier active;

    public BattleKeyContext(BooleanSupplier active) {
        this.active = active;
    }

    @Override
    public boolean isActive() {
        return this.active.getAsBoolean();
    }

    @Override
    public boolean conflicts(IKeyConflictContext other) {
        // Clashes with itself and in-game keys, so rail keys bound alongside normal gameplay keys
        // are flagged.
        return other == this || other == KeyConflictContext.IN_GAME;
    }
}
