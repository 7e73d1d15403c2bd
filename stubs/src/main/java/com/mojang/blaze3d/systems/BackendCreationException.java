// Stand-in for the host (com.mojang.blaze3d.systems): the members the mods call; not the real library.
package com.mojang.blaze3d.systems;

/** Thrown when the graphics backend cannot be created. */
public class BackendCreationException extends Exception {
    private final Reason reason;

    public BackendCreationException(String message, Reason reason) {
        super(message);
        this.reason = reason;
    }

    public Reason getReason() { return reason; }

    public enum Reason {
        OPENGL_MISSING, VULKAN_MISSING, OTHER
    }
}
