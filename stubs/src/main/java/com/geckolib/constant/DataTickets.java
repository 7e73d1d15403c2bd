// Stand-in for the host (com.geckolib.constant): the members the mods call; not the real library.
package com.geckolib.constant;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.state.ControllerState;
import com.geckolib.constant.dataticket.DataTicket;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

/** The tickets the renderers fill on every render state. */
public final class DataTickets {
    public static final DataTicket<Double> TICK = create("tick", Double.class);
    public static final DataTicket<Float> PARTIAL_TICK = create("partial_tick", Float.class);
    public static final DataTicket<Integer> PACKED_LIGHT = create("packed_light", Integer.class);
    public static final DataTicket<Integer> PACKED_OVERLAY = create("packed_overlay", Integer.class);
    public static final DataTicket<Long> ANIMATABLE_INSTANCE_ID = create("animatable_instance_id", Long.class);
    public static final DataTicket<AnimatableManager<?>> ANIMATABLE_MANAGER = create("animatable_manager", AnimatableManager.class);
    public static final DataTicket<ControllerState[]> ANIMATION_CONTROLLER_STATES = create("animation_controller_states", ControllerState[].class);
    public static final DataTicket<Float> ENTITY_YAW = create("entity_yaw", Float.class);
    public static final DataTicket<Float> ENTITY_BODY_YAW = create("entity_body_yaw", Float.class);
    public static final DataTicket<Float> ENTITY_PITCH = create("entity_pitch", Float.class);
    public static final DataTicket<Vec3> POSITION = create("position", Vec3.class);
    public static final DataTicket<Boolean> HAS_GLINT = create("has_glint", Boolean.class);
    public static final DataTicket<ItemDisplayContext> ITEM_RENDER_PERSPECTIVE = create("item_render_perspective", ItemDisplayContext.class);

    private DataTickets() {
    }

    public static <D> DataTicket<D> create(String id, Class<? super D> objectType) {
        return DataTicket.create(id, objectType);
    }
}
