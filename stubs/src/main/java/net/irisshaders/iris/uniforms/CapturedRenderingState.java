// Stand-in for the host (net.irisshaders.iris.uniforms): the members the mods call; not the real library.
package net.irisshaders.iris.uniforms;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** What Iris captured of the frame: the g-buffer matrices and the ids of what is being drawn. */
public final class CapturedRenderingState {
    public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();

    /**
     * Both g-buffer matrices stay identity here, since nothing in this class sets them, and the
     * texture reload count stays 0; Iris updates them as it renders.
     */
    private final Matrix4f gbufferModelView = new Matrix4f();
    private final Matrix4f gbufferProjection = new Matrix4f();
    private int textureReloadCount;
    private int currentRenderedEntity;
    private int currentRenderedBlockEntity;
    private int currentRenderedItem;

    private CapturedRenderingState() {
    }

    public Matrix4fc getGbufferModelView() {
        return this.gbufferModelView;
    }

    public Matrix4fc getGbufferProjection() {
        return this.gbufferProjection;
    }

    public int getTextureReloadCount() {
        return this.textureReloadCount;
    }

    public int getCurrentRenderedEntity() {
        return this.currentRenderedEntity;
    }

    public void setCurrentEntity(int id) {
        this.currentRenderedEntity = id;
    }

    public int getCurrentRenderedBlockEntity() {
        return this.currentRenderedBlockEntity;
    }

    public void setCurrentBlockEntity(int id) {
        this.currentRenderedBlockEntity = id;
    }

    public int getCurrentRenderedItem() {
        return this.currentRenderedItem;
    }

    public void setCurrentRenderedItem(int id) {
        this.currentRenderedItem = id;
    }
}
