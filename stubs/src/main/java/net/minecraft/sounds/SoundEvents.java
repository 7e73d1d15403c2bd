// Stand-in for the host (net.minecraft.sounds): the members the mods call; not the real library.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The game's own sounds the mods play, registered under ids made from their names. */
public final class SoundEvents {
    public static final Holder.Reference<SoundEvent> AMBIENT_CAVE = registerForHolder("ambient.cave");
    public static final Holder.Reference<SoundEvent> AMBIENT_SOUL_SAND_VALLEY_LOOP = registerForHolder("ambient.soul.sand.valley.loop");
    public static final Holder.Reference<SoundEvent> AMBIENT_SOUL_SAND_VALLEY_MOOD = registerForHolder("ambient.soul.sand.valley.mood");
    public static final SoundEvent AMETHYST_BLOCK_BREAK = register("amethyst.block.break");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("amethyst.block.chime");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("amethyst.block.resonate");
    public static final SoundEvent ANVIL_LAND = register("anvil.land");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_CHAIN = registerForHolder("armor.equip.chain");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_GENERIC = registerForHolder("armor.equip.generic");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_IRON = registerForHolder("armor.equip.iron");
    public static final SoundEvent BEACON_ACTIVATE = register("beacon.activate");
    public static final SoundEvent BEACON_AMBIENT = register("beacon.ambient");
    public static final SoundEvent BEACON_DEACTIVATE = register("beacon.deactivate");
    public static final SoundEvent BEACON_POWER_SELECT = register("beacon.power.select");
    public static final SoundEvent BEE_LOOP = register("bee.loop");
    public static final SoundEvent BEE_STING = register("bee.sting");
    public static final SoundEvent BELL_BLOCK = register("bell.block");
    public static final SoundEvent BELL_RESONATE = register("bell.resonate");
    public static final SoundEvent BLAZE_SHOOT = register("blaze.shoot");
    public static final Holder.Reference<SoundEvent> BREEZE_WIND_CHARGE_BURST = registerForHolder("breeze.wind.charge.burst");
    public static final SoundEvent BUBBLE_COLUMN_BUBBLE_POP = register("bubble.column.bubble.pop");
    public static final SoundEvent BUCKET_EMPTY = register("bucket.empty");
    public static final SoundEvent BUCKET_FILL = register("bucket.fill");
    public static final SoundEvent COD_DEATH = register("cod.death");
    public static final SoundEvent COD_HURT = register("cod.hurt");
    public static final Holder.Reference<SoundEvent> CROSSBOW_LOADING_START = registerForHolder("crossbow.loading.start");
    public static final SoundEvent ELDER_GUARDIAN_CURSE = register("elder.guardian.curse");
    public static final SoundEvent ELYTRA_FLYING = register("elytra.flying");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = register("enchantment.table.use");
    public static final SoundEvent ENDERMAN_AMBIENT = register("enderman.ambient");
    public static final SoundEvent ENDERMAN_STARE = register("enderman.stare");
    public static final SoundEvent ENDERMAN_TELEPORT = register("enderman.teleport");
    public static final SoundEvent ENDER_DRAGON_FLAP = register("ender.dragon.flap");
    public static final SoundEvent EVOKER_PREPARE_ATTACK = register("evoker.prepare.attack");
    public static final SoundEvent EVOKER_PREPARE_SUMMON = register("evoker.prepare.summon");
    public static final SoundEvent FIRE_AMBIENT = register("fire.ambient");
    public static final SoundEvent FOX_DEATH = register("fox.death");
    public static final SoundEvent FOX_HURT = register("fox.hurt");
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = registerForHolder("generic.explode");
    public static final SoundEvent GHAST_AMBIENT = register("ghast.ambient");
    public static final SoundEvent GHAST_WARN = register("ghast.warn");
    public static final SoundEvent GLASS_BREAK = register("glass.break");
    public static final SoundEvent HONEY_BLOCK_STEP = register("honey.block.step");
    public static final SoundEvent IRON_GOLEM_ATTACK = register("iron.golem.attack");
    public static final SoundEvent IRON_GOLEM_STEP = register("iron.golem.step");
    public static final SoundEvent IRON_TRAPDOOR_CLOSE = register("iron.trapdoor.close");
    public static final SoundEvent IRON_TRAPDOOR_OPEN = register("iron.trapdoor.open");
    public static final SoundEvent ITEM_FRAME_ADD_ITEM = register("item.frame.add.item");
    public static final SoundEvent ITEM_FRAME_REMOVE_ITEM = register("item.frame.remove.item");
    public static final SoundEvent ITEM_PICKUP = register("item.pickup");
    public static final SoundEvent LEVER_CLICK = register("lever.click");
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = register("lightning.bolt.impact");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = register("lightning.bolt.thunder");
    public static final SoundEvent MACE_SMASH_GROUND = register("mace.smash.ground");
    public static final SoundEvent NETHER_BRICKS_PLACE = register("nether.bricks.place");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_HAT = registerForHolder("note.block.hat");
    public static final SoundEvent PHANTOM_AMBIENT = register("phantom.ambient");
    public static final SoundEvent PISTON_CONTRACT = register("piston.contract");
    public static final SoundEvent PISTON_EXTEND = register("piston.extend");
    public static final SoundEvent PLAYER_ATTACK_KNOCKBACK = register("player.attack.knockback");
    public static final SoundEvent PLAYER_ATTACK_STRONG = register("player.attack.strong");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("player.attack.sweep");
    public static final SoundEvent PLAYER_ATTACK_WEAK = register("player.attack.weak");
    public static final SoundEvent PLAYER_HURT = register("player.hurt");
    public static final SoundEvent PLAYER_LEVELUP = register("player.levelup");
    public static final SoundEvent PLAYER_SPLASH = register("player.splash");
    public static final SoundEvent PLAYER_SPLASH_HIGH_SPEED = register("player.splash.high.speed");
    public static final SoundEvent PLAYER_SWIM = register("player.swim");
    public static final SoundEvent POLAR_BEAR_HURT = register("polar.bear.hurt");
    public static final SoundEvent POLAR_BEAR_WARNING = register("polar.bear.warning");
    public static final SoundEvent PORTAL_AMBIENT = register("portal.ambient");
    public static final SoundEvent RAVAGER_ATTACK = register("ravager.attack");
    public static final SoundEvent RAVAGER_ROAR = register("ravager.roar");
    public static final SoundEvent RAVAGER_STUNNED = register("ravager.stunned");
    public static final SoundEvent ROOTED_DIRT_BREAK = register("rooted.dirt.break");
    public static final SoundEvent SLIME_BLOCK_BREAK = register("slime.block.break");
    public static final SoundEvent SLIME_BLOCK_PLACE = register("slime.block.place");
    public static final SoundEvent SLIME_BLOCK_STEP = register("slime.block.step");
    public static final SoundEvent SLIME_SQUISH = register("slime.squish");
    public static final Holder.Reference<SoundEvent> SOUL_ESCAPE = registerForHolder("soul.escape");
    public static final SoundEvent SOUL_SAND_STEP = register("soul.sand.step");
    public static final SoundEvent SOUL_SOIL_STEP = register("soul.soil.step");
    public static final SoundEvent SPIDER_AMBIENT = register("spider.ambient");
    public static final SoundEvent SPIDER_STEP = register("spider.step");
    public static final SoundEvent SQUID_AMBIENT = register("squid.ambient");
    public static final SoundEvent SQUID_SQUIRT = register("squid.squirt");
    public static final SoundEvent STONE_BREAK = register("stone.break");
    public static final SoundEvent TRIDENT_HIT_GROUND = register("trident.hit.ground");
    public static final Holder.Reference<SoundEvent> TRIDENT_RIPTIDE_1 = registerForHolder("trident.riptide.1");
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = registerForHolder("ui.button.click");
    public static final SoundEvent WARDEN_DIG = register("warden.dig");
    public static final SoundEvent WARDEN_ROAR = register("warden.roar");
    public static final SoundEvent WITHER_SPAWN = register("wither.spawn");
    public static final SoundEvent ZOMBIE_ATTACK_IRON_DOOR = register("zombie.attack.iron.door");

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        return registerForHolder(name).value();
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String name) {
        // The id is the field name with dots for underscores, so many differ from the game's sound
        // ids; the game's anvil sound, for one, is block.anvil.land, not anvil.land.
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
