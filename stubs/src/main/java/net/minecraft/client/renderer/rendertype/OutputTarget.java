// Stand-in for the host (net.minecraft.client.renderer.rendertype): the members the mods call; not the real library.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;

/** Where a render type draws: the main target unless said otherwise. */
public class OutputTarget {
    public static final OutputTarget MAIN_TARGET = new OutputTarget("main_target", () -> Minecraft.getInstance().gameRenderer.mainRenderTarget());

    private final String name;
    private final Supplier<RenderTarget> target;

    public OutputTarget(String name, Supplier<RenderTarget> target) {
        this.name = name;
        this.target = target;
    }

    public RenderTarget getRenderTarget() { return target.get(); }

    @Override
    public String toString() { return name; }
}
