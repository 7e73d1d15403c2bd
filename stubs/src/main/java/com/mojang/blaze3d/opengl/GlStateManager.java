// Stand-in for the host (com.mojang.blaze3d.opengl): the members the mods call; not the real library.
package com.mojang.blaze3d.opengl;

/** The OpenGL state calls the game makes. The stand-in has no OpenGL context: state is remembered, nothing is sent. */
public final class GlStateManager {
    private static final int[] FRAMEBUFFERS = new int[2];
    private static boolean scissorTest;

    private GlStateManager() { }

    public static int getFrameBuffer(int target) { return FRAMEBUFFERS[target == 0x8CA8 ? 0 : 1]; }

    public static void _glBindFramebuffer(int target, int framebuffer) { FRAMEBUFFERS[target == 0x8CA8 ? 0 : 1] = framebuffer; }

    public static void _viewport(int x, int y, int width, int height) { }

    public static void _scissorBox(int x, int y, int width, int height) { }

    public static void _enableScissorTest() { scissorTest = true; }

    public static void _disableScissorTest() { scissorTest = false; }

    public static void glDeleteShader(int shader) { }

    public static void glDeleteProgram(int program) { }

    /**
     * Always 0 in this stub, where the game asks OpenGL; since 0 is GL_FALSE, a link-status query
     * reads as a failed link.
     */
    public static int glGetProgrami(int program, int parameter) { return 0; }

    public static String glGetProgramInfoLog(int program, int maxLength) { return "no OpenGL context"; }
}
