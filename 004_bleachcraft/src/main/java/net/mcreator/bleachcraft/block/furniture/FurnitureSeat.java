/*
 * An entity that a sitting player rides. Once bind() has given it a root cell, a design id and a
 * facing, every server tick checks it against FurnitureSeats.stillSeat, and the seat removes
 * itself when it has no rider or that check fails. The facing also decides where the rider is set
 * down. It has no data of its own to sync or save, and it cannot be hurt.
 */
package net.mcreator.bleachcraft.block.furniture;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The invisible entity a sitter rides on a piece of furniture. It is bound to the piece's root
 * cell and design, and goes away as soon as nobody sits on it or the piece is gone. Seats are
 * never saved: a sitter leaving the world leaves the seat with it.
 */
public final class FurnitureSeat extends Entity {
    /** Throws until the seat entity type is registered. */
    public static Supplier<EntityType<FurnitureSeat>> TYPE = () -> {
        // The field is public and not final, so it can be replaced by the registered type; calling
        // get() before that throws.
        throw new IllegalStateException("Furniture seat not registered");
    };

    private @Nullable BlockPos root;
    private String design = "";
    private Direction facing = Direction.SOUTH;

    public FurnitureSeat(EntityType<? extends FurnitureSeat> type, Level level) {
        super(type, level);
        // noPhysics lets the seat sit inside the furniture's collision boxes without being pushed
        // out.
        this.noPhysics = true;
    }

    /** The seat's entity type settings: a point-sized entity that is neither saved nor summoned. */
    public static EntityType.Builder<FurnitureSeat> configure(EntityType.Builder<FurnitureSeat> builder) {
        // noSave keeps it out of chunk saves, and noSummon keeps it out of the summon command.
        return builder.sized(0.001F, 0.001F).noSave().noSummon().clientTrackingRange(10);
    }

    /** Binds the seat to the piece whose root cell is {@code root}. */
    public void bind(BlockPos root, String design, Direction facing) {
        // immutable() makes sure that a mutable position passed in cannot later move the seat's
        // root.
        this.root = root.immutable();
        this.design = design;
        this.facing = facing;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // The sitter gets up in front of the piece, the way it faces.
        return root == null ? super.getDismountLocationForPassenger(passenger) : Vec3.atBottomCenterOf(root.relative(facing));
    }

    @Override
    public void tick() {
        // After the usual entity tick, only the server checks the seat and removes it; the client
        // copy never discards itself here.
        super.tick();
        // Empty, unbound, or the piece under it broken or replaced: the seat goes.
        if (!level().isClientSide() && (root == null || !isVehicle() || !FurnitureSeats.stillSeat(level(), root, design)))
            discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
