// Stand-in for the host (net.neoforged.neoforge.client.settings): the members the mods call; not the real library.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

/** The loader's own key contexts: always, only in game (no screen open), only in a screen. */
public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL {
        @Override
        public boolean isActive() { return true; }

        @Override
        public boolean conflicts(IKeyConflictContext other) { return true; }
    },
    GUI {
        @Override
        public boolean isActive() { return Minecraft.getInstance().gui.screen() != null; }

        @Override
        public boolean conflicts(IKeyConflictContext other) { return this == other; }
    },
    IN_GAME {
        @Override
        public boolean isActive() { return !GUI.isActive(); }

        @Override
        public boolean conflicts(IKeyConflictContext other) { return this == other; }
    }
}
