package net.mcreator.bleachcraft.client;

import net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrivePayload;
import net.mcreator.bleachcraft.client.arrancar.ReleasedWeaponForm;
import net.mcreator.bleachcraft.client.heilig.BlutVeneAnhabenClient;
import net.mcreator.bleachcraft.client.hollowform.HollowFormPlayerRenderer;
import net.mcreator.bleachcraft.client.hotbar.BattleHotbarClient;
import net.mcreator.bleachcraft.client.inner.SetPieceLayer;
import net.mcreator.bleachcraft.client.souls.SoulCrushClient;
import net.mcreator.bleachcraft.client.souls.SoulsClient;
import net.mcreator.bleachcraft.client.vfx.FieldBarrierClient;
import net.mcreator.bleachcraft.client.vfx.hollow.HollowArtsBodyLayer;
import net.mcreator.bleachcraft.client.zangetsu.ZangetsuBankaiOutfitClient;
import net.mcreator.bleachcraft.client.zanpakuto.ZanpakutoStageDissolveClient;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfireBlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client-side memory hygiene on logout: drop the per-entity/per-position
 * client caches so they don't carry stale state into the next session and
 * grow without bound.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class MemoryHygieneClient {

    private MemoryHygieneClient() {
    }

    /**
     * Runs on every logout, including one with no level loaded, so each clear here has to cope
     * with already empty state.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Reishi bonfire: the client-side cache of loaded bonfires.
        ReishiBonfireBlockEntity.CLIENT_LOADED.clear();
        // Per-player synced visual state (UUID keyed); any lingering entry
        // would otherwise survive into the next session.
        LethalOverdrivePayload.clearAll();
        // Visual windows keyed by player UUID; the same UUIDs can come back in a later session, so
        // stale windows would replay without this clear.
        ZanpakutoStageDissolveClient.clearAll();
        ReleasedWeaponForm.clearAll();
        HollowArtsBodyLayer.clearAll();
        // The forgetLevel calls drop state tied to the level being left; run on logout so none of
        // it is read against the next level.
        FieldBarrierClient.forgetLevel();
        SoulsClient.forgetLevel();
        SoulCrushClient.forgetLevel();
        BlutVeneAnhabenClient.forgetLevel();
        HollowFormPlayerRenderer.forgetLevel();
        ZangetsuBankaiOutfitClient.forgetLevel();
        BattleHotbarClient.forgetLevel();
        SetPieceLayer.forgetLevel();
    }
}
