/*
 * Persists a server level's Dangai cleaner route progress, together with the game time of its last
 * update and whether either has ever been set. get fetches the instance from the level's data
 * storage, and creates a blank one through TYPE when none is stored. The setters update the fields
 * and usually mark the data dirty, so the storage writes it out.
 */
package net.mcreator.bleachcraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class DangaiCleanerSavedData extends SavedData {
	public static final String DATA_NAME = "bleachcraft_dangai_cleaner";
	/**
	 * Each key is optional, so data saved without one decodes to 0.0, 0 or false. These are the
	 * same values a new instance starts with.
	 */
	public static final Codec<DangaiCleanerSavedData> CODEC = RecordCodecBuilder.create(instance -> instance
			.group(
					Codec.DOUBLE.optionalFieldOf("RouteProgress", 0.0D).forGetter(data -> data.routeProgress),
					Codec.LONG.optionalFieldOf("LastTickGameTime", 0L).forGetter(data -> data.lastTickGameTime),
					Codec.BOOL.optionalFieldOf("Initialized", false).forGetter(data -> data.initialized))
			.apply(instance, (routeProgressValue, lastTickValue, initializedValue) -> new DangaiCleanerSavedData(
					routeProgressValue.doubleValue(), lastTickValue.longValue(), initializedValue.booleanValue())));
	public static final SavedDataType<DangaiCleanerSavedData> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("bleachcraft", DATA_NAME), DangaiCleanerSavedData::new, CODEC);

	private double routeProgress;
	private long lastTickGameTime;
	private boolean initialized;

	public DangaiCleanerSavedData() {
	}

	private DangaiCleanerSavedData(double routeProgress, long lastTickGameTime, boolean initialized) {
		this.routeProgress = routeProgress;
		this.lastTickGameTime = lastTickGameTime;
		this.initialized = initialized;
	}

	public double getRouteProgress() {
		return this.routeProgress;
	}

	public void setRouteProgress(double routeProgress, long gameTime) {
		this.setRouteProgress(routeProgress, gameTime, true);
	}

	/**
	 * With dirty=false the values change in memory only. They reach disk only if something else
	 * later marks this data dirty.
	 */
	public void setRouteProgress(double routeProgress, long gameTime, boolean dirty) {
		this.routeProgress = routeProgress;
		this.lastTickGameTime = gameTime;
		this.initialized = true;
		if (dirty) {
			this.setDirty();
		}
	}

	public long getLastTickGameTime() {
		return this.lastTickGameTime;
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	/**
	 * Moves the timestamp forward and sets initialized, leaving routeProgress unchanged.
	 */
	public void rememberGameTime(long gameTime) {
		this.lastTickGameTime = gameTime;
		this.initialized = true;
		this.setDirty();
	}

	public static DangaiCleanerSavedData get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(TYPE);
	}
}
