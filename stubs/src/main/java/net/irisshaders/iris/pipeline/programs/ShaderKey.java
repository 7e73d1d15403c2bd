// Stand-in for the host (net.irisshaders.iris.pipeline.programs): the members the mods call; not the real library.
package net.irisshaders.iris.pipeline.programs;

/** The shader-pack programs a game pipeline can be drawn with. */
public enum ShaderKey {
    ENTITIES_CUTOUT_DIFFUSE,
    ENTITIES_EYES_TRANS,
    SHADOW_ENTITIES_CUTOUT
}
