/*
 * Mod entry point that registers two items and one entity type, both config specs, network
 * payloads and game event listeners. The constructor wires registries, configs, creative tabs,
 * load completion and payload handlers to the mod bus. Per-server and per-player work goes to
 * NeoForge.EVENT_BUS, and the actual handling is delegated to the item, server, network and API
 * classes. Server state lives in LeyServerContext: player energy is set up when the server starts
 * and the context is cleared when it stops, with level load and unload listeners in between.
 */
package zone.moddev.mc.skysleylines;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import zone.moddev.mc.skysleylines.api.LeyLinesApi;
import zone.moddev.mc.skysleylines.core.PlayerEnergyDefaults;
import zone.moddev.mc.skysleylines.integration.kubejs.PackCurrencies;
import zone.moddev.mc.skysleylines.item.DowsingRods;
import zone.moddev.mc.skysleylines.item.LeyMeter;
import zone.moddev.mc.skysleylines.network.DowsingPayload;
import zone.moddev.mc.skysleylines.network.DowsingSignals;
import zone.moddev.mc.skysleylines.network.LeyMeterPayload;
import zone.moddev.mc.skysleylines.network.LeyMeterSignals;
import zone.moddev.mc.skysleylines.network.SpectatorMeterRequest;
import zone.moddev.mc.skysleylines.network.VisionPayload;
import zone.moddev.mc.skysleylines.network.VisionSignals;
import zone.moddev.mc.skysleylines.server.DowsingUpdates;
import zone.moddev.mc.skysleylines.server.EnergyOrb;
import zone.moddev.mc.skysleylines.server.LeyCommands;
import zone.moddev.mc.skysleylines.server.LeyServerContext;
import zone.moddev.mc.skysleylines.server.PlayerEnergyEvents;
import zone.moddev.mc.skysleylines.server.VisionUpdates;

@Mod(SkysLeyLines.MOD_ID)
public final class SkysLeyLines {
    public static final String MOD_ID = "skysleylines";
    /**
     * Deferred registers hold suppliers only; the items and entity type are created when the
     * registers fire on the mod bus, which the constructor arranges.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    /**
     * stacksTo(1) keeps each set of rods and each meter in its own slot.
     */
    public static final DeferredItem<DowsingRods> DOWSING_RODS = ITEMS.register("dowsing_rods",
        () -> new DowsingRods(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<LeyMeter> LEY_METER = ITEMS.register("ley_meter",
        () -> new LeyMeter(new Item.Properties().stacksTo(1)));
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(
        Registries.ENTITY_TYPE, MOD_ID);
    /**
     * Energy orb entity with a 0.45 by 0.5 block hitbox, tracked by clients within 4 chunks, not
     * summonable by command and never written to disk, so orbs do not persist across a save and
     * reload.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EnergyOrb>> ENERGY_ORB =
        ENTITIES.register("energy_orb", () -> EntityType.Builder.<EnergyOrb>of(
                EnergyOrb::new, MobCategory.MISC)
            .sized(0.45F, 0.5F).clientTrackingRange(4).noSummon().noSave()
            .build(MOD_ID + ":energy_orb"));

    public SkysLeyLines(IEventBus bus, ModContainer container) {
        // Registers must attach to the mod bus during construction, before the registry events
        // fire; after that the DeferredItem and DeferredHolder fields resolve to real objects.
        ENTITIES.register(bus);
        ITEMS.register(bus);
        // COMMON carries the LeyProfile defaults and SERVER the per-world overrides and vision
        // style defined in LeyConfig.
        container.registerConfig(ModConfig.Type.COMMON, LeyConfig.SPEC);
        container.registerConfig(ModConfig.Type.SERVER, LeyConfig.SERVER_SPEC);
        bus.addListener(SkysLeyLines::creativeItems);
        // freeze registries once loading is complete, so registrations made during init are kept
        bus.addListener((FMLLoadCompleteEvent event) -> event.enqueueWork(() -> {
            PackCurrencies.completeRegistration();
            LeyLinesApi.paradigms().freeze();
            PlayerEnergyDefaults.freeze();
            VisionUpdates.freezeStyles();
        }));
        NeoForge.EVENT_BUS.addListener(LeyCommands::register);
        // lowest so other block-use handlers decide first
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LeyMeter::onBlockUse);
        NeoForge.EVENT_BUS.addListener(LeyServerContext::levelLoad);
        NeoForge.EVENT_BUS.addListener(LeyServerContext::levelUnload);
        NeoForge.EVENT_BUS.addListener(SkysLeyLines::serverStarting);
        NeoForge.EVENT_BUS.addListener(SkysLeyLines::serverStopped);
        NeoForge.EVENT_BUS.addListener(DowsingUpdates::tick);
        NeoForge.EVENT_BUS.addListener(VisionUpdates::tick);
        NeoForge.EVENT_BUS.addListener(VisionUpdates::logout);
        NeoForge.EVENT_BUS.addListener(VisionUpdates::respawn);
        // Explicit lambda parameter types tell the bus which event class each PlayerEnergyEvents
        // handler receives; the tick handler uses the Post phase, after the server tick has run.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> PlayerEnergyEvents.tick(event));
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent event) -> PlayerEnergyEvents.death(event));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.Clone event) -> PlayerEnergyEvents.clone(event));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> PlayerEnergyEvents.logout(event));
        NeoForge.EVENT_BUS.addListener(
            (PlayerEvent.PlayerChangedDimensionEvent event) -> PlayerEnergyEvents.dimension(event));
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) -> PlayerEnergyEvents.reload(event));
        // Payload channel version "4"; client and server must register the same version string to
        // connect. Three payloads flow server to client and one, the spectator meter request,
        // flows client to server.
        bus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("4")
            .playToClient(DowsingPayload.TYPE, DowsingPayload.CODEC,
                (payload, context) -> DowsingSignals.receive(payload,
                    context.player().level().getGameTime()))
            .playToClient(VisionPayload.TYPE, VisionPayload.CODEC,
                (payload, context) -> VisionSignals.receive(context.player().level(), payload))
            .playToClient(LeyMeterPayload.TYPE, LeyMeterPayload.CODEC,
                (payload, context) -> LeyMeterSignals.receive(context.player(), payload))
            .playToServer(SpectatorMeterRequest.TYPE, SpectatorMeterRequest.CODEC,
                (payload, context) -> {
                    Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        LeyMeter.spectatorUse(serverPlayer, payload.hand());
                    }
                })
        );
    }

    /**
     * Dowsing rods appear in the tools tab for everyone; the ley meter is added to the operator
     * blocks tab only when the event reports permission to see it.
     */
    private static void creativeItems(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) event.accept(DOWSING_RODS);
        if (event.getTabKey() == CreativeModeTabs.OP_BLOCKS && event.hasPermissions()) {
            event.accept(LEY_METER);
        }
    }

    private static void serverStarting(ServerStartingEvent event) {
        // set up per-player energy before players can join
        LeyServerContext.playerEnergy(event.getServer());
    }

    private static void serverStopped(ServerStoppedEvent event) {
        // Drops the state LeyServerContext holds for the stopped server.
        LeyServerContext.clear(event.getServer());
    }
}
