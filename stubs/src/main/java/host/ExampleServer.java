// The example server: the host's part, written for this project. It loads the mod the way the host
// would, runs one world and one local client in this process, and takes typed lines.
package host;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingRegistry;
import dev.latvian.mods.kubejs.script.ScriptManager;
import dev.latvian.mods.kubejs.script.ScriptType;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.common.asm.enumextension.EnumProxy;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Usage: {@code ExampleServer [gameDirectory]} (default {@code run/}), then one line at a time on standard
 * input. The mod loads once per JVM; a server can stop and start again on the same game directory.
 */
public final class ExampleServer {
    private static final Map<String, ModContainer> CONTAINERS = new LinkedHashMap<>();
    private static IEventBus modBus;
    private static List<KubeJSPlugin> plugins = List.of();
    private static List<EventGroup> eventGroups = List.of();
    private static Path loadedGameDirectory;
    private static final Map<PlayerSkin.Model, PlayerRenderer> SKINS = new LinkedHashMap<>();
    private static final Map<EntityType<?>, EntityRenderer<?>> ENTITY_RENDERERS = new HashMap<>();
    /** Light packed as sky 15, block 0: a flat world in daylight. */
    private static final int DAYLIGHT = 0xF00000, FULL_BRIGHT = 0xF000F0;
    private static final Map<String, Integer> KEYS = Map.of("up", GLFW.GLFW_KEY_UP, "down", GLFW.GLFW_KEY_DOWN,
        "pageup", GLFW.GLFW_KEY_PAGE_UP, "pagedown", GLFW.GLFW_KEY_PAGE_DOWN, "escape", GLFW.GLFW_KEY_ESCAPE,
        "enter", GLFW.GLFW_KEY_ENTER);

    private final Path gameDirectory;
    private final PrintStream out;
    private final StringBuilder captured = new StringBuilder();
    private final Deque<Packet> toClient = new ArrayDeque<>(), toServer = new ArrayDeque<>();
    private final Map<UUID, AbstractClientPlayer> remotePlayers = new HashMap<>();
    private MinecraftServer server;
    private ScriptManager serverScripts;
    private int spawnY;
    private String localName;
    private ServerPlayer localSource;
    private Screen shownScreen;

    private record Packet(ResourceLocation type, byte[] data) {}

    private ExampleServer(Path gameDirectory, PrintStream out) {
        this.gameDirectory = gameDirectory;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        ExampleServer host;
        try {
            host = start(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        } catch (Exception failure) {
            System.out.println("[error] the server did not start: " + failure);
            for (Throwable cause = failure.getCause(); cause != null; cause = cause.getCause())
                System.out.println("[error]   caused by " + cause);
            System.exit(1);
            return;
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            host.run(line);
            if (line.strip().equals("stop")) return;
        }
        host.stop();
    }

    /** Loads the mod (once per JVM, from this game directory) and starts a server on the directory's world. */
    public static ExampleServer start(Path gameDirectory, PrintStream out) throws Exception {
        ExampleServer host = new ExampleServer(gameDirectory.toAbsolutePath().normalize(), out);
        if (loadedGameDirectory == null) host.loadMod();
        else if (!loadedGameDirectory.equals(host.gameDirectory))
            throw new IllegalStateException("The mod is already loaded from " + loadedGameDirectory);
        host.startServer();
        return host;
    }

    public MinecraftServer server() { return server; }

    private void print(String line) {
        out.println(line);
        captured.append(line).append('\n');
    }

    // ---- loading, in the host's order ----

    private void loadMod() throws Exception {
        loadedGameDirectory = gameDirectory;
        FMLPaths.setup(gameDirectory);
        modBus = BusBuilder.builder().setExceptionHandler((bus, event, listeners, index, failure) -> {}).build();
        URL manifest = ExampleServer.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (manifest == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the classpath");
        CommentedConfig toml;
        try (Reader reader = new InputStreamReader(manifest.openStream(), StandardCharsets.UTF_8)) {
            toml = TomlFormat.instance().createParser().parse(reader);
        }
        List<Config> mods = toml.get("mods");
        for (Config mod : mods) {
            String id = mod.get("modId");
            CONTAINERS.put(id, new ModContainer(id));
            String extensions = mod.get("enumExtensions");
            if (extensions != null) bindEnumExtensions(extensions);
        }
        List<Class<?>> classes = modClasses(manifest);
        // Common mod classes first, then those for the client only; this host is a client with its own server.
        for (boolean clientOnly : new boolean[] {false, true})
            for (Class<?> type : classes) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod == null || !List.of(mod.dist()).contains(Dist.CLIENT)
                        || List.of(mod.dist()).contains(Dist.DEDICATED_SERVER) == clientOnly) continue;
                construct(type, CONTAINERS.get(mod.value()));
                print("[boot] constructed @Mod " + type.getName() + (clientOnly ? " (client)" : ""));
            }
        for (Class<?> type : classes) {
            // The subscriber's dists and mod id are ignored and every subscriber is registered;
            // NeoForge registers one only on the dists it lists.
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null) continue;
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            print("[boot] registered subscriber " + type.getName());
        }
        // Common configs load here and server configs when a server starts; client configs, which
        // NeoForge loads on a client, never load.
        loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        loadKubeJs();
        // Only these two registries get a RegisterEvent; NeoForge posts one for every registry.
        modBus.post(new RegisterEvent(BuiltInRegistries.ITEM));
        modBus.post(new RegisterEvent(BuiltInRegistries.ENTITY_TYPE));
        for (var tab : CreativeModeTabs.tabs()) modBus.post(new BuildCreativeModeTabContentsEvent(tab, false));
        modBus.post(new RegisterPayloadHandlersEvent());
        PayloadRegistrar.registered().forEach((id, registration) -> print("[boot] payload " + id
            + (registration.toClient() ? " server->client" : " client->server") + ", protocol " + registration.version()));
        Minecraft client = Minecraft.getInstance();
        modBus.post(new ModelEvent.RegisterAdditional(client.getModelManager()));
        modBus.post(new RegisterClientExtensionsEvent());
        Map<EntityType<?>, EntityRendererProvider<?>> providers = new HashMap<>();
        modBus.post(new EntityRenderersEvent.RegisterRenderers(providers));
        var context = new EntityRendererProvider.Context(client.getItemRenderer());
        providers.forEach((type, provider) -> ENTITY_RENDERERS.put(type, provider.create(context)));
        for (PlayerSkin.Model model : PlayerSkin.Model.values()) SKINS.put(model, new PlayerRenderer(context, model == PlayerSkin.Model.SLIM));
        modBus.post(new EntityRenderersEvent.AddLayers(SKINS));
        FMLLoadCompleteEvent complete = modBus.post(new FMLLoadCompleteEvent());
        complete.runEnqueuedWork();
        BuiltInRegistries.ITEM.freeze();
        BuiltInRegistries.ENTITY_TYPE.freeze();
        print("[boot] load complete; registries frozen");
    }

    private void bindEnumExtensions(String file) throws Exception {
        try (InputStream stream = ExampleServer.class.getClassLoader().getResourceAsStream(file)) {
            if (stream == null) throw new IllegalStateException("Missing enum extension file " + file);
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement element : root.getAsJsonArray("entries")) {
                JsonObject entry = element.getAsJsonObject(), parameters = entry.getAsJsonObject("parameters");
                Class<?> owner = Class.forName(parameters.get("class").getAsString().replace('/', '.'));
                EnumProxy<?> proxy = (EnumProxy<?>) owner.getField(parameters.get("field").getAsString()).get(null);
                proxy.bind(entry.get("name").getAsString());
            }
        }
    }

    /** Every class in the classpath root that holds the mod's manifest. */
    private static List<Class<?>> modClasses(URL manifest) throws Exception {
        String text = manifest.toString();
        URL root = new URL(text.substring(0, text.length() - "META-INF/neoforge.mods.toml".length()));
        Path base = root.getProtocol().equals("jar") ? FileSystems.newFileSystem(root.toURI(), Map.of()).getPath("/") : Path.of(root.toURI());
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(base)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                String name = base.relativize(file).toString().replace('\\', '/').replace('/', '.');
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, ExampleServer.class.getClassLoader()));
            }
        }
        return classes;
    }

    private static void construct(Class<?> type, ModContainer container) throws Exception {
        // FML needs exactly one public constructor and rejects parameter types it does not know;
        // here the first declared constructor is used even if private, and any parameter other
        // than the bus or container gets Dist.CLIENT.
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int index = 0; index < arguments.length; index++) {
            Class<?> parameter = constructor.getParameterTypes()[index];
            arguments[index] = parameter == IEventBus.class ? modBus : parameter == ModContainer.class ? container : Dist.CLIENT;
        }
        constructor.setAccessible(true);
        constructor.newInstance(arguments);
    }

    private void loadConfigs(ModConfig.Type type, Path directory) throws IOException {
        for (ModContainer container : CONTAINERS.values())
            for (ModConfig config : container.getConfigs())
                if (config.getType() == type) {
                    Path file = directory.resolve(config.getFileName());
                    boolean existed = Files.exists(file);
                    config.getSpec().load(file);
                    print("[config] " + (existed ? "loaded " : "wrote defaults to ") + gameDirectory.relativize(file));
                }
    }

    private void loadKubeJs() throws Exception {
        plugins = ScriptManager.plugins();
        plugins.forEach(KubeJSPlugin::init);
        EventGroupRegistry registry = new EventGroupRegistry();
        plugins.forEach(plugin -> plugin.registerEvents(registry));
        eventGroups = registry.groups();
        plugins.forEach(plugin -> print("[kubejs] plugin " + plugin.getClass().getName()));
        scripts(ScriptType.STARTUP, Map.of()).loadDirectory(gameDirectory.resolve("kubejs/startup_scripts"));
    }

    private ScriptManager scripts(ScriptType type, Map<String, Object> extra) {
        BindingRegistry bindings = new BindingRegistry(type);
        plugins.forEach(plugin -> plugin.registerBindings(bindings));
        extra.forEach(bindings::add);
        return new ScriptManager(type, bindings.bindings(), eventGroups, error -> print("[kubejs] " + error));
    }

    // ---- the server ----

    private void startServer() throws Exception {
        Properties properties = new Properties();
        Path propertiesFile = gameDirectory.resolve("server.properties");
        if (Files.exists(propertiesFile)) {
            try (Reader reader = Files.newBufferedReader(propertiesFile)) {
                properties.load(reader);
            }
        } else {
            properties.setProperty("level-seed", "");
            // flat-height is not a Minecraft property, and level-type here takes flat or void,
            // where Minecraft's names a world preset such as minecraft:flat.
            properties.setProperty("level-type", "flat");
            properties.setProperty("flat-height", "64");
            Files.createDirectories(gameDirectory);
            try (Writer writer = Files.newBufferedWriter(propertiesFile)) {
                properties.store(writer, "Example server settings: level-type flat|void");
            }
        }
        String type = properties.getProperty("level-type", "flat").strip();
        if (!type.equals("flat") && !type.equals("void")) throw new IllegalArgumentException("level-type must be flat or void");
        int height = Integer.parseInt(properties.getProperty("flat-height", "64").strip());
        OptionalInt surface = type.equals("flat") ? OptionalInt.of(height) : OptionalInt.empty();
        spawnY = surface.orElse(63) + 1;

        Path world = gameDirectory.resolve("world");
        CompoundTag levelData = Files.exists(world.resolve("level.dat"))
            ? NbtIo.readCompressed(world.resolve("level.dat"), NbtAccounter.unlimitedHeap()) : null;
        String seedText = properties.getProperty("level-seed", "").strip();
        long seed = levelData != null ? levelData.getLong("Seed")
            : seedText.isEmpty() ? new java.util.Random().nextLong() : parseSeed(seedText);
        server = new MinecraftServer(world, seed);
        if (levelData != null) server.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(levelData.getBoolean("keepInventory"));
        loadConfigs(ModConfig.Type.SERVER, world.resolve("serverconfig"));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        long time = levelData == null ? 0 : levelData.getLong("Time");
        for (var dimension : List.of(Level.OVERWORLD, Level.NETHER)) {
            ServerLevel level = new ServerLevel(server, dimension, new ChunkGenerator(surface));
            level.setGameTime(time);
            server.addLevel(level);
        }
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        // NeoForge also posts ServerAboutToStartEvent before this and ServerStartedEvent once the
        // server runs; neither is posted here.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        for (EventGroup group : eventGroups) group.handlers().values().forEach(EventHandler::clearListeners);
        serverScripts = scripts(ScriptType.SERVER, Map.of("server", server));
        serverScripts.loadDirectory(gameDirectory.resolve("kubejs/server_scripts"));
        print("[server] started " + type + " world in " + gameDirectory.relativize(world) + ", seed " + seed + ", time " + time);
    }

    private static long parseSeed(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException word) {
            return text.hashCode();
        }
    }

    public void stop() throws IOException {
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) leave(player);
        syncClient();
        Path world = server.getWorldPath(LevelResource.ROOT);
        Files.createDirectories(world.resolve("data"));
        for (ServerLevel level : server.getAllLevels())
            for (Map.Entry<String, SavedData> entry : level.getDataStorage().entries().entrySet()) {
                if (!entry.getValue().isDirty()) continue;
                // Minecraft also writes a DataVersion beside the data tag; these files hold only
                // data.
                CompoundTag root = new CompoundTag();
                root.put("data", entry.getValue().save(new CompoundTag(), net.minecraft.core.HolderLookup.Provider.EMPTY));
                NbtIo.writeCompressed(root, world.resolve("data").resolve(entry.getKey() + ".dat"));
                entry.getValue().setDirty(false);
                print("[server] saved data/" + entry.getKey() + ".dat");
            }
        // Minecraft nests level data under a Data tag, with the seed in WorldGenSettings and game
        // rules as strings under GameRules; this flat layout is what startServer reads back.
        CompoundTag levelData = new CompoundTag();
        levelData.putLong("Seed", server.getWorldSeed());
        levelData.putLong("Time", server.overworld().getGameTime());
        levelData.putBoolean("keepInventory", server.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY));
        NbtIo.writeCompressed(levelData, world.resolve("level.dat"));
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        // NeoForge posts ServerStoppingEvent before saving; only the stopped event is posted here.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        print("[server] stopped");
    }

    private CommandSourceStack console() {
        return new CommandSourceStack(this::feedback, new Vec3(0, spawnY, 0), server.overworld(), 4, "Server", null);
    }

    private void feedback(Component message) {
        print((message.getStyle().color() == ChatFormatting.RED ? "[failure] " : "[feedback] ") + message.getString());
    }

    // ---- lines ----

    /** Runs one line and returns what it printed. */
    public String run(String line) {
        captured.setLength(0);
        String[] words = line.strip().split("\\s+");
        try {
            if (line.isBlank()) return "";
            if (words[0].startsWith("/")) {
                print("[result] " + server.getCommands().performPrefixedCommand(console(), line.strip()));
            } else {
                switch (words[0]) {
                    case "stop" -> stop();
                    case "tick" -> {
                        int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                        for (int index = 0; index < count; index++) tick();
                        print("[tick] game time " + server.overworld().getGameTime());
                    }
                    case "join" -> join(words[1], words.length >= 5 ? vec(words, 2) : new Vec3(0.5, spawnY, 0.5));
                    case "leave" -> leave(player(words[1]));
                    case "as" -> {
                        ServerPlayer player = player(words[1]);
                        String command = line.strip().substring(line.strip().indexOf('/'));
                        print("[result] " + server.getCommands().performPrefixedCommand(new CommandSourceStack(this::feedback,
                            player.position(), player.serverLevel(), player.getPermissionLevel(), player.getScoreboardName(), player), command));
                    }
                    case "op" -> {
                        player(words[1]).setPermissionLevel(Integer.parseInt(words[2]));
                        print("[op] " + words[1] + " has permission level " + words[2]);
                    }
                    case "gamemode" -> {
                        player(words[1]).setGameMode(GameType.valueOf(words[2].toUpperCase(java.util.Locale.ROOT)));
                        print("[gamemode] " + words[1] + " is in " + words[2]);
                    }
                    case "tp" -> {
                        ServerPlayer player = player(words[1]);
                        player.setPos(vec(words, 2));
                        if (words.length > 5) player.setYRot(Float.parseFloat(words[5]));
                        print("[tp] " + words[1] + " at " + player.position() + ", yaw " + player.getYRot());
                    }
                    case "dim" -> changeDimension(player(words[1]), words[2]);
                    case "hold" -> hold(player(words[1]), hand(words[2]), words[3]);
                    case "use" -> use(player(words[1]), hand(words[2]), null);
                    case "useon" -> use(player(words[1]), hand(words[2]), BlockPos.containing(vec(words, 3)));
                    case "kill" -> kill(player(words[1]));
                    case "respawn" -> respawn(player(words[1]));
                    case "gamerule" -> {
                        if (!words[1].equals("keepInventory")) throw new IllegalArgumentException("Unknown game rule " + words[1]);
                        server.getGameRules().getRule(GameRules.RULE_KEEPINVENTORY).set(Boolean.parseBoolean(words[2]));
                        print("[gamerule] keepInventory is " + server.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY));
                    }
                    case "reload" -> {
                        // Nothing is reloaded: only the sync event NeoForge posts after a reload
                        // is fired, with a null player, which that event takes as every player.
                        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.getPlayerList(), null));
                        print("[reload] data packs reloaded");
                    }
                    case "js" -> {
                        try {
                            print("[js] " + serverScripts.evaluate(line.strip().substring(2).strip(), "js"));
                        } catch (org.mozilla.javascript.RhinoException failure) {
                            print("[js] error: " + failure.details());
                        }
                    }
                    case "creative" -> creative();
                    case "tooltip" -> tooltip(ResourceLocation.parse(words[1]));
                    case "render" -> render();
                    case "config" -> config();
                    case "screen" -> {
                        Screen screen = Minecraft.getInstance().screen;
                        if (screen == null) print("[screen] none open");
                        else printScreen(screen);
                    }
                    case "press" -> onScreen(screen -> screen.keyPressed(KEYS.getOrDefault(words[1], GLFW.GLFW_KEY_UNKNOWN), 0, 0));
                    case "scroll" -> onScreen(screen -> screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0, 0, Double.parseDouble(words[1])));
                    case "click" -> onScreen(screen -> {
                        AbstractWidget widget = widget(screen, line.strip().substring("click".length()).strip());
                        if (widget instanceof Button button) button.onPress();
                        else screen.setFocused(widget);
                    });
                    case "type" -> onScreen(screen -> {
                        if (!(widget(screen, words[1]) instanceof EditBox box)) throw new IllegalArgumentException(words[1] + " is not a text field");
                        screen.setFocused(box);
                        box.setValue(words.length > 2 ? line.strip().split("\\s+", 3)[2] : "");
                    });
                    default -> print("[error] unknown line: " + line.strip());
                }
            }
            deliver();
        } catch (Exception failure) {
            print("[error] " + failure);
        }
        return captured.toString();
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name);
        return player;
    }

    private static Vec3 vec(String[] words, int from) {
        return new Vec3(Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]));
    }

    private static InteractionHand hand(String word) {
        return switch (word) {
            case "main" -> InteractionHand.MAIN_HAND;
            case "off" -> InteractionHand.OFF_HAND;
            default -> throw new IllegalArgumentException("Hand must be main or off");
        };
    }

    private void join(String name, Vec3 position) {
        if (server.getPlayerList().getPlayerByName(name) != null) throw new IllegalArgumentException(name + " is already online");
        ServerPlayer player = newPlayer(server.overworld(), UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        player.setPos(position);
        if (localName == null) localName = name;
        server.getPlayerList().getPlayers().add(player);
        server.overworld().players().add(player);
        // NeoForge posts PlayerLoggedInEvent when a player joins; it is not posted here, though
        // leave posts the matching logged-out event.
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.getPlayerList(), player));
        print("[join] " + name + " joined at " + position + (name.equals(localName) ? " (the local client)" : ""));
    }

    private ServerPlayer newPlayer(ServerLevel level, UUID id, String name) {
        return new ServerPlayer(level, id, name, (player, message) ->
            print("[action bar] " + player.getScoreboardName() + ": " + message.getString()));
    }

    private void leave(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().getPlayers().remove(player);
        player.serverLevel().players().remove(player);
        player.discard();
        print("[leave] " + player.getScoreboardName() + " left");
    }

    private void changeDimension(ServerPlayer player, String name) {
        ServerLevel from = player.serverLevel(), to = server.getLevel(switch (name) {
            case "overworld" -> Level.OVERWORLD;
            case "the_nether" -> Level.NETHER;
            default -> throw new IllegalArgumentException("Unknown dimension " + name);
        });
        if (from == to) return;
        from.players().remove(player);
        to.players().add(player);
        player.setLevel(to);
        // The cancellable EntityTravelToDimensionEvent that NeoForge posts before a move is not
        // posted here.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
        print("[dim] " + player.getScoreboardName() + " is in " + to.dimension().location());
    }

    private void hold(ServerPlayer player, InteractionHand hand, String item) {
        Item held = item.equals("empty") ? net.minecraft.world.item.Items.AIR : BuiltInRegistries.ITEM.get(ResourceLocation.parse(item));
        if (held == null) throw new IllegalArgumentException("Unknown item " + item);
        player.setItemInHand(hand, new ItemStack(held));
        print("[hold] " + player.getScoreboardName() + " holds " + player.getItemInHand(hand) + " in " + hand);
    }

    /** Uses the item in a hand, on a block when a position is given; the client sees the key press first. */
    private void use(ServerPlayer player, InteractionHand hand, BlockPos target) {
        Minecraft client = Minecraft.getInstance();
        if (player.getScoreboardName().equals(localName) && syncClient()) {
            client.hitResult = new HitResult(target == null ? HitResult.Type.MISS : HitResult.Type.BLOCK);
            if (NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(hand, true)).isCanceled()) {
                print("[use] the client handled the use key");
                return;
            }
            client.player.getItemInHand(hand).getItem().use(client.level, client.player, hand);
        }
        if (player.isSpectator()) {
            print("[use] spectators cannot use items");
            return;
        }
        if (target != null) {
            var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, target));
            if (event.isCanceled()) {
                print("[use] " + player.getScoreboardName() + " used " + player.getItemInHand(hand) + " on " + target.toShortString()
                    + ": " + event.getCancellationResult());
                return;
            }
        }
        // With a block target, Minecraft first tries the block's own interaction and the item's
        // useOn and calls use only if those pass; here use runs straight away.
        ItemStack stack = player.getItemInHand(hand);
        var result = stack.getItem().use(player.serverLevel(), player, hand);
        print("[use] " + player.getScoreboardName() + " used " + stack + ": " + result.getResult());
    }

    private void kill(ServerPlayer player) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(player)).isCanceled()) {
            print("[kill] the death of " + player.getScoreboardName() + " was cancelled");
            return;
        }
        player.setHealth(0F);
        if (!server.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY))
            for (InteractionHand hand : InteractionHand.values()) player.setItemInHand(hand, ItemStack.EMPTY);
        print("[kill] " + player.getScoreboardName() + " died at " + player.position());
    }

    /** Replaces a dead player with a new player object at the world spawn. */
    private void respawn(ServerPlayer original) {
        if (original.isAlive()) throw new IllegalArgumentException(original.getScoreboardName() + " is not dead");
        ServerPlayer player = newPlayer(server.overworld(), original.getUUID(), original.getScoreboardName());
        // Minecraft respawns a player at their bed or anchor when one is set; here it is always
        // the overworld spawn column.
        player.setPos(new Vec3(0.5, spawnY, 0.5));
        player.setPermissionLevel(original.getPermissionLevel());
        player.setGameMode(original.getGameMode());
        for (InteractionHand hand : InteractionHand.values()) player.setItemInHand(hand, original.getItemInHand(hand));
        var players = server.getPlayerList().getPlayers();
        players.set(players.indexOf(original), player);
        original.serverLevel().players().remove(original);
        server.overworld().players().add(player);
        original.discard();
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, original, true));
        print("[respawn] " + player.getScoreboardName() + " respawned at " + player.position());
    }

    private void creative() {
        Minecraft client = Minecraft.getInstance();
        // Minecraft's flag also needs the operator items tab option and creative mode; only
        // permission level 2 is checked here.
        boolean operator = syncClient() && client.player.hasPermissions(2);
        for (var tab : CreativeModeTabs.tabs()) {
            var event = modBus.post(new BuildCreativeModeTabContentsEvent(tab, operator));
            print("[creative] " + tab.location() + ": " + (event.getEntries().isEmpty() ? "(nothing from mods)" : event.getEntries()));
        }
    }

    private void tooltip(ResourceLocation id) {
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null) throw new IllegalArgumentException("Unknown item " + id);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("item." + id.getNamespace() + "." + id.getPath()));
        item.appendHoverText(new ItemStack(item), Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        for (Component text : lines) print("[tooltip] " + text.getString());
    }

    // ---- the client's frame and screens ----

    /**
     * One client frame from the local player's eyes: the level stage, the other players in third person, the
     * entities in range, both first-person hands, then the hotbar; prints what each render type and model drew.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void render() {
        Minecraft client = Minecraft.getInstance();
        if (!syncClient()) throw new IllegalStateException("No client is connected");
        LocalPlayer self = client.player;
        Vec3 eye = self.position().add(0, 1.62, 0);
        double yaw = Math.toRadians(self.getYRot());
        Frustum frustum = new Frustum(new Matrix4f().lookAt(0, 0, 0, (float) -Math.sin(yaw), 0, (float) Math.cos(yaw), 0, 1, 0),
            new Matrix4f().perspective((float) Math.toRadians(70), 427F / 240F, 0.05F, 1024F));
        frustum.prepare(eye.x, eye.y, eye.z);
        var buffers = new MultiBufferSource.BufferSource();
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(),
            new DeltaTracker(0F), new Camera(eye), frustum));
        for (AbstractClientPlayer player : client.level.players()) {
            if (player == self) continue;
            SKINS.get(player.getSkin().model()).render(player, player.getYRot(), 0F, at(player, eye), buffers, DAYLIGHT);
            print("[render] " + player.getScoreboardName() + " arms: right " + PlayerRenderer.armPose(player, HumanoidArm.RIGHT)
                + ", left " + PlayerRenderer.armPose(player, HumanoidArm.LEFT));
        }
        for (Entity entity : server.getLevel(client.level.dimension()).entities()) {
            EntityRenderer renderer = ENTITY_RENDERERS.get(entity.getType());
            if (entity instanceof Player || renderer == null || entity.distanceToSqr(eye) > PacketDistributor.TRACKING_RANGE * PacketDistributor.TRACKING_RANGE) continue;
            renderer.render(entity, entity.getYRot(), 0F, at(entity, eye), buffers, DAYLIGHT);
        }
        ItemRenderer items = client.getItemRenderer();
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = self.getItemInHand(hand);
            PoseStack pose = new PoseStack();
            if (!NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, pose, buffers, DAYLIGHT, 0F, 0F, 0F, stack)).isCanceled() && !stack.isEmpty())
                items.renderStatic(stack, hand == InteractionHand.MAIN_HAND ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, DAYLIGHT, OverlayTexture.NO_OVERLAY, pose, buffers, client.level, 0);
        }
        buffers.endBatch();
        for (InteractionHand hand : InteractionHand.values())
            if (!self.getItemInHand(hand).isEmpty())
                items.renderStatic(self.getItemInHand(hand), ItemDisplayContext.GUI, FULL_BRIGHT, OverlayTexture.NO_OVERLAY, new PoseStack(), buffers, client.level, 0);
        var meshes = RenderType.takeDrawn();
        var models = items.takeDrawn();
        meshes.forEach((type, drawn) -> print("[render] " + type + ": " + drawn.stream().mapToInt(MeshData::vertexCount).sum() + " vertices"));
        models.forEach(model -> print("[render] model " + model));
        if (meshes.isEmpty() && models.isEmpty()) print("[render] nothing drawn");
    }

    /** A pose stack at the entity, relative to the camera. */
    private static PoseStack at(Entity entity, Vec3 camera) {
        PoseStack pose = new PoseStack();
        pose.translate(entity.getX() - camera.x, entity.getY() - camera.y, entity.getZ() - camera.z);
        return pose;
    }

    /** The mods list's config button: the first mod's config screen factory, opened on its server section. */
    private void config() {
        Minecraft client = Minecraft.getInstance();
        for (ModContainer container : CONTAINERS.values()) {
            var factory = container.getCustomExtension(IConfigScreenFactory.class);
            if (factory.isEmpty()) continue;
            Screen screen = factory.get().createScreen(container, null);
            client.setScreen(screen);
            if (screen instanceof ConfigurationScreen configuration) configuration.openSection(ModConfig.Type.SERVER);
            return;
        }
        throw new IllegalStateException("No mod offers a config screen");
    }

    /** Acts on the open screen, then shows it again if it is still open. */
    private void onScreen(java.util.function.Consumer<Screen> action) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) throw new IllegalStateException("No screen is open");
        action.accept(screen);
        if (Minecraft.getInstance().screen == screen) printScreen(screen);
    }

    /** The widget for a config key on a config section, else the widget whose label is the text. */
    private static AbstractWidget widget(Screen screen, String label) {
        if (screen instanceof ConfigurationScreen.ConfigurationSectionScreen section && section.widget(label) != null)
            return section.widget(label);
        return screen.widgets().stream().filter(widget -> widget.getMessage().getString().equalsIgnoreCase(label)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No widget labelled " + label));
    }

    private void tick() {
        syncClient();
        long time = server.overworld().getGameTime() + 1;
        for (ServerLevel level : server.getAllLevels()) {
            level.setGameTime(time);
            for (ServerPlayer player : List.copyOf(level.players())) {
                player.tick();
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            }
            level.tickEntities();
        }
        // Only Post events fire; NeoForge also fires the Pre events and LevelTickEvent around each
        // tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        deliver();
        if (syncClient()) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        deliver();
    }

    // ---- the local client ----

    /** Mirrors the local player's level and the players it sees; false while no client is connected. */
    private boolean syncClient() {
        Minecraft client = Minecraft.getInstance();
        ServerPlayer source = localName == null ? null : server.getPlayerList().getPlayerByName(localName);
        if (source == null) {
            if (client.player != null) {
                NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
                client.setScreen(null);
                client.level = null;
                client.player = null;
                client.connection = null;
                remotePlayers.clear();
            }
            return false;
        }
        ServerLevel level = source.serverLevel();
        if (client.level == null || client.level.dimension() != level.dimension()) {
            client.level = new ClientLevel(level.dimension(), level.getChunkSource().getGenerator());
            remotePlayers.clear();
        }
        if (client.player == null || localSource != source || client.player.level() != client.level) {
            // NeoForge posts ClientPlayerNetworkEvent.LoggingIn on login and Clone when a respawn
            // or dimension change makes a new local player; neither is posted here.
            client.player = new LocalPlayer(client.level, source.getUUID(), localName);
            localSource = source;
        }
        client.level.setGameTime(level.getGameTime());
        client.level.players().clear();
        for (ServerPlayer player : level.players()) {
            if (player != source && (Math.abs(player.getX() - source.getX()) > PacketDistributor.TRACKING_RANGE
                    || Math.abs(player.getZ() - source.getZ()) > PacketDistributor.TRACKING_RANGE)) continue;
            AbstractClientPlayer mirror = player == source ? client.player
                : remotePlayers.computeIfAbsent(player.getUUID(), id -> new AbstractClientPlayer(client.level, id, player.getScoreboardName()));
            mirror.setPos(player.position());
            mirror.setYRot(player.getYRot());
            mirror.yBodyRotO = player.yBodyRotO;
            mirror.yBodyRot = player.yBodyRot;
            mirror.setHealth(player.getHealth());
            mirror.setPermissionLevel(player.getPermissionLevel());
            mirror.setGameMode(player.getGameMode());
            mirror.setItemInHand(InteractionHand.MAIN_HAND, player.getMainHandItem());
            mirror.setItemInHand(InteractionHand.OFF_HAND, player.getOffhandItem());
            client.level.players().add(mirror);
        }
        source.connection = (type, data) -> toClient.add(new Packet(type, data));
        client.connection = (type, data) -> toServer.add(new Packet(type, data));
        return true;
    }

    /** Mirrors the client, hands queued payloads to the other side through their codecs, then reports a screen change. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliver() {
        Minecraft client = Minecraft.getInstance();
        boolean connected = syncClient();
        while (!toClient.isEmpty() || !toServer.isEmpty()) {
            Packet packet = toClient.isEmpty() ? toServer.poll() : toClient.poll();
            var registration = PayloadRegistrar.registered().get(packet.type());
            CustomPacketPayload payload = (CustomPacketPayload) registration.codec().decode(new RegistryFriendlyByteBuf(packet.data()));
            if (registration.toClient()) {
                if (!connected) continue;
                print("[client] received " + describe(payload));
                ((IPayloadHandler) registration.handler()).handle(payload, () -> client.player);
            } else {
                print("[server] received " + describe(payload) + " from " + localName);
                ServerPlayer sender = server.getPlayerList().getPlayerByName(localName);
                if (sender != null) ((IPayloadHandler) registration.handler()).handle(payload, () -> sender);
            }
        }
        if (client.screen != shownScreen) {
            shownScreen = client.screen;
            if (shownScreen == null) print("[screen] closed");
            else printScreen(shownScreen);
        }
    }

    private void printScreen(Screen screen) {
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0F);
        print("[screen] " + screen.getClass().getSimpleName() + ": " + screen.getTitle().getString());
        for (String text : graphics.strings()) print("[screen]   " + text);
        if (screen.getFocused() instanceof AbstractWidget focused) print("[screen]   focused: " + focused.getMessage().getString());
    }

    /** A record's components by name, with lists shown by their size. */
    private static String describe(Object value) {
        if (value instanceof List<?> list) return "[" + list.size() + "]";
        if (value == null || !value.getClass().isRecord()) return String.valueOf(value);
        StringBuilder text = new StringBuilder(value.getClass().getSimpleName()).append('{');
        var components = value.getClass().getRecordComponents();
        for (int index = 0; index < components.length; index++) {
            try {
                text.append(index == 0 ? "" : ", ").append(components[index].getName()).append('=')
                    .append(describe(components[index].getAccessor().invoke(value)));
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }
        return text.append('}').toString();
    }
}
