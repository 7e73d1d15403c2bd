// Stand-in for the host (net.minecraft.network.chat): the members the mods call; not the real library.
package net.minecraft.network.chat;

/** Components many screens share. */
public final class CommonComponents {
    public static final Component EMPTY = Component.empty();
    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");

    private CommonComponents() {
    }

    public static Component disconnectButtonLabel(boolean singleplayer) {
        return Component.translatable(singleplayer ? "menu.returnToMenu" : "menu.disconnect");
    }
}
