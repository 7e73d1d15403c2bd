// Stand-in for the host (com.mojang.authlib.yggdrasil): the members the mods call; not the real library.
package com.mojang.authlib.yggdrasil;

/** The account service's friend settings; the stand-in host has no account service. */
public interface FriendsService {
    /** How a request to the service ended. */
    enum ResultCode {
        SUCCESS, SERVICE_UNAVAILABLE
    }
}
