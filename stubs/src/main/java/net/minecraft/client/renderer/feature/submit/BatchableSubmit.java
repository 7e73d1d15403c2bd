// Stand-in for the host (net.minecraft.client.renderer.feature.submit): the members the mods call; not the real library.
package net.minecraft.client.renderer.feature.submit;

public interface BatchableSubmit {
}
