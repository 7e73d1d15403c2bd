// Stand-in for the host (net.minecraft.client.multiplayer.chat.report): the members the mods call; not the real library.
package net.minecraft.client.multiplayer.chat.report;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Player reports in progress; the stand-in has no report service, so there is never a draft to keep. */
public class ReportingContext {
    /**
     * Always false here, unlike Minecraft, which reports whether an unsent report draft exists.
     */
    public boolean hasDraftReport() { return false; }

    /** Runs the action at once, as there is no unsent report draft to ask about. */
    public void draftReportHandled(Minecraft minecraft, Screen screen, Runnable quitter, boolean quitToTitle) { quitter.run(); }
}
