// Stand-in for the host (net.minecraft.client.gui.screens.social): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.social;

import com.mojang.authlib.yggdrasil.FriendsService;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Friends settings and requests; the friends service is a sign-in service, so the stand-in keeps settings only locally, refuses to store them and has no requests. */
public class PlayerSocialManager {
    private boolean friendListEnabled;
    private boolean allowFriendRequests;

    public boolean isFriendListEnabled() { return friendListEnabled; }
    public void setFriendListEnabled(boolean enabled) { this.friendListEnabled = enabled; }
    public boolean isAllowFriendRequests() { return allowFriendRequests; }
    public void setAllowFriendRequests(boolean allow) { this.allowFriendRequests = allow; }
    public List<UUID> getIncomingRequests() { return List.of(); }

    /** Asks the friends service to store the settings; there is no service here, so it is unavailable. */
    public CompletableFuture<FriendsService.ResultCode> updateFriendSettings(boolean friendListEnabled, boolean allowFriendRequests) {
        return CompletableFuture.completedFuture(FriendsService.ResultCode.SERVICE_UNAVAILABLE);
    }
}
