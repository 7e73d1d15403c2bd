// Stand-in for the host (com.mojang.realmsclient): the members the mods call; not the real library.
package com.mojang.realmsclient;

import java.util.concurrent.CompletableFuture;

/** Whether Realms can be used. Realms is a sign-in service the stand-in does not reach, so it never is. */
public final class RealmsAvailability {
    private RealmsAvailability() { }

    /**
     * Completed at once; Minecraft checks the service in the background.
     */
    public static CompletableFuture<Result> get() { return CompletableFuture.completedFuture(new Result(Type.AUTHENTICATION_ERROR)); }

    public record Result(Type type) {
    }

    public enum Type { SUCCESS, INCOMPATIBLE_CLIENT, NEEDS_PARENTAL_CONSENT, AUTHENTICATION_ERROR, UNEXPECTED_ERROR }
}
