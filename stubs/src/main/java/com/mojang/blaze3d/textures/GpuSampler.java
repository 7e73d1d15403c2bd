// Stand-in for the host (com.mojang.blaze3d.textures): the members the mods call; not the real library.
package com.mojang.blaze3d.textures;

import java.util.OptionalDouble;

/** How a texture is sampled. */
public class GpuSampler {
    private final AddressMode addressModeU;
    private final AddressMode addressModeV;
    private final FilterMode minFilter;
    private final FilterMode magFilter;
    private final int maxAnisotropy;
    private final OptionalDouble maxLod;

    public GpuSampler(AddressMode addressModeU, AddressMode addressModeV, FilterMode minFilter, FilterMode magFilter,
            int maxAnisotropy, OptionalDouble maxLod) {
        this.addressModeU = addressModeU;
        this.addressModeV = addressModeV;
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        this.maxAnisotropy = maxAnisotropy;
        this.maxLod = maxLod;
    }

    public AddressMode getAddressModeU() { return addressModeU; }
    public AddressMode getAddressModeV() { return addressModeV; }
    public FilterMode getMinFilter() { return minFilter; }
    public FilterMode getMagFilter() { return magFilter; }
    public int getMaxAnisotropy() { return maxAnisotropy; }
    public OptionalDouble getMaxLod() { return maxLod; }
}
