// Stand-in for the host (com.mojang.authlib.yggdrasil): the members the mods call; not the real library.
package com.mojang.authlib.yggdrasil;

public class FriendsService {
    public static class ResultCode {
    }
}
