// Stand-in for the host (com.geckolib.renderer.base): the members the mods call; not the real library.
package com.geckolib.renderer.base;

import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A render state that carries GeckoLib's data by ticket. A state that keeps no map of its own gets one here,
 * held for as long as the state lives.
 */
public interface GeoRenderState {
    default Map<DataTicket<?>, Object> getDataMap() {
        return Data.MAPS.computeIfAbsent(this, state -> Collections.synchronizedMap(new HashMap<>()));
    }

    default <D> void addGeckolibData(DataTicket<D> ticket, D data) {
        getDataMap().put(ticket, data);
    }

    default boolean hasGeckolibData(DataTicket<?> ticket) {
        return getDataMap().containsKey(ticket);
    }

    @SuppressWarnings("unchecked")
    default <D> D getGeckolibData(DataTicket<D> ticket) {
        return (D) getDataMap().get(ticket);
    }

    default <D> D getOrDefaultGeckolibData(DataTicket<D> ticket, D defaultValue) {
        D value = getGeckolibData(ticket);
        return value == null ? defaultValue : value;
    }

    /** Age of the animatable in ticks, as the renderer recorded it. */
    default double getAnimatableAge() {
        return getOrDefaultGeckolibData(DataTickets.TICK, 0.0);
    }

    default float getPartialTick() {
        return getOrDefaultGeckolibData(DataTickets.PARTIAL_TICK, 0.0F);
    }

    /** A bare render state over the given map. */
    record Impl(Map<DataTicket<?>, Object> dataMap) implements GeoRenderState {
        @Override
        public Map<DataTicket<?>, Object> getDataMap() {
            return this.dataMap;
        }
    }

    final class Data {
        private static final Map<GeoRenderState, Map<DataTicket<?>, Object>> MAPS = Collections.synchronizedMap(new WeakHashMap<>());

        private Data() {
        }
    }
}
