// Stand-in for the host (com.mojang.realmsclient.gui): the members the mods call; not the real library.
package com.mojang.realmsclient.gui;

import com.mojang.realmsclient.dto.RealmsNews;

/** Whether there is news not yet read. */
public class RealmsNewsManager {
    /**
     * Memory only; Minecraft saves the last link to disk.
     */
    private String lastLink;
    private boolean unread;

    public void updateUnreadNews(RealmsNews news) {
        if (news.newsLink() != null && !news.newsLink().equals(lastLink)) {
            unread = true;
            lastLink = news.newsLink();
        }
    }

    public boolean hasUnreadNews() { return unread; }
}
