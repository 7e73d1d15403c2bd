// Stand-in for the host (net.irisshaders.iris.api.v0): the members the mods call; not the real library.
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.shadows.ShadowRenderingState;

/** Iris's public API, revision 4 of version 0. */
public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private IrisApi() {
    }

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public int getMinorApiRevision() {
        return 4;
    }

    public boolean isShaderPackInUse() {
        return Iris.isPackInUseQuick();
    }

    public boolean isRenderingShadowPass() {
        return ShadowRenderingState.areShadowsCurrentlyBeingRendered();
    }
}
