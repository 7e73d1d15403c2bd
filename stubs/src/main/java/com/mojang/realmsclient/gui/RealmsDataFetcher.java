// Stand-in for the host (com.mojang.realmsclient.gui): the members the mods call; not the real library.
package com.mojang.realmsclient.gui;

import com.mojang.realmsclient.dto.RealmsNews;
import com.mojang.realmsclient.dto.RealmsNotification;
import com.mojang.realmsclient.gui.task.DataFetcher;
import java.io.IOException;
import java.util.List;

/** The Realms data the menus follow; the service is not reached, so each fetch fails. */
public class RealmsDataFetcher {
    public final DataFetcher dataFetcher = new DataFetcher();
    public final RealmsNewsManager newsManager = new RealmsNewsManager();
    public final DataFetcher.Task<List<RealmsNotification>> notificationsTask = dataFetcher.createTask("notifications", RealmsDataFetcher::unreachable);
    public final DataFetcher.Task<Integer> pendingInvitesTask = dataFetcher.createTask("pending_invite", RealmsDataFetcher::unreachable);
    public final DataFetcher.Task<RealmsNews> newsTask = dataFetcher.createTask("news", RealmsDataFetcher::unreachable);

    private static <T> T unreachable() throws IOException { throw new IOException("Realms is not reachable from the stand-in"); }
}
