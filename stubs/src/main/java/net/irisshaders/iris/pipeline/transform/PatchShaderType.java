// Stand-in for the host (net.irisshaders.iris.pipeline.transform): the members the mods call; not the real library.
package net.irisshaders.iris.pipeline.transform;

/** The stages of a program that the shader patcher rewrites. */
public enum PatchShaderType {
    VERTEX,
    GEOMETRY,
    TESS_CONTROL,
    TESS_EVAL,
    FRAGMENT,
    COMPUTE
}
