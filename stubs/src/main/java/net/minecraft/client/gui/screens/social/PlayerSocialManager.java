// Stand-in for the host (net.minecraft.client.gui.screens.social): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.social;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Friends settings and requests; the friends service is a sign-in service, so the stand-in keeps settings only locally and has no requests. */
public class PlayerSocialManager {
    private boolean friendListEnabled;
    private boolean allowFriendRequests;

    public boolean isFriendListEnabled() { return friendListEnabled; }
    public void setFriendListEnabled(boolean enabled) { this.friendListEnabled = enabled; }
    public boolean isAllowFriendRequests() { return allowFriendRequests; }
    public void setAllowFriendRequests(boolean allow) { this.allowFriendRequests = allow; }
    public List<UUID> getIncomingRequests() { return List.of(); }

    public CompletableFuture<Void> updateFriendSettings(boolean friendListEnabled, boolean allowFriendRequests) {
        setFriendListEnabled(friendListEnabled);
        setAllowFriendRequests(allowFriendRequests);
        return CompletableFuture.completedFuture(null);
    }
}
