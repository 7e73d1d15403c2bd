// Stand-in for the host (net.minecraft.server.dialog): the members the mods call; not the real library.
package net.minecraft.server.dialog;

import java.util.Optional;
import net.minecraft.network.chat.Component;

/** A dialog screen the server can show a player. */
public interface Dialog {
    CommonDialogData common();

    /** What every dialog has: its title, and the shorter one used where it is linked from. */
    record CommonDialogData(Component title, Optional<Component> externalTitle) {
        /**
         * The game's record also holds body, inputs and actions.
         */
        public Component computeExternalTitle() {
            return externalTitle.orElse(title);
        }
    }
}
