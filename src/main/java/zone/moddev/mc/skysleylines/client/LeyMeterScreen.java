/*
 * Shows a ley meter reading from the server as a scrollable, word-wrapped text panel. A static
 * client tick handler polls LeyMeterSignals for a pending reading and opens a new screen with it.
 * The same handler closes an open meter when the player object changes, the level is gone, or the
 * level's dimension no longer matches the reading. init lays out the panel and rebuilds the
 * wrapped line list, and render draws only the lines visible at the current scroll offset, which
 * the mouse wheel and the arrow and page keys keep within maxScroll. A second handler lets a
 * spectator request a reading with a packet instead.
 */
package zone.moddev.mc.skysleylines.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

import zone.moddev.mc.skysleylines.SkysLeyLines;
import zone.moddev.mc.skysleylines.network.LeyMeterPayload;
import zone.moddev.mc.skysleylines.network.LeyMeterSignals;
import zone.moddev.mc.skysleylines.network.SpectatorMeterRequest;

@EventBusSubscriber(modid = "skysleylines", value = Dist.CLIENT)
public final class LeyMeterScreen extends Screen {
    private static final int LINE_HEIGHT = 12;
    private static final int TEXT = 0xe9f1f5;
    private static final int ACCENT = 0x78eadb;

    private final Player viewer;
    private final LeyMeterPayload reading;
    private final List<Line> lines = new ArrayList<>();
    private int left;
    private int panelWidth;
    private int top;
    private int bottom;
    private int scroll;

    private LeyMeterScreen(Player viewer, LeyMeterPayload reading) {
        super(Component.translatable("item.skysleylines.ley_meter"));
        this.viewer = viewer;
        this.reading = reading;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var client = Minecraft.getInstance();
        // A non-null reading always replaces whatever screen is open, including a meter that is
        // already showing.
        var reading = LeyMeterSignals.take(client.player);
        if (reading != null)
            client.setScreen(new LeyMeterScreen(client.player, reading));
        else if (client.screen instanceof LeyMeterScreen meter
                && (meter.viewer != client.player
                || client.level == null
                || !client.level.dimension().location().equals(meter.reading.dimension())))
            client.setScreen(null);
    }

    // A spectator holding the meter asks the server for a reading instead of
    // using the item, unless a block is targeted.
    @SubscribeEvent
    public static void spectatorUse(InputEvent.InteractionKeyMappingTriggered event) {
        var client = Minecraft.getInstance();
        var player = client.player;
        if (event.isUseItem()
                && player != null
                && player.isSpectator()
                && player.getItemInHand(event.getHand()).is(SkysLeyLines.LEY_METER.get())
                && (client.hitResult == null || client.hitResult.getType() != HitResult.Type.BLOCK)) {
            // Cancelling stops the normal use action and disabling the swing suppresses the arm
            // animation, so sending the request is the only effect.
            event.setCanceled(true);
            event.setSwingHand(false);
            PacketDistributor.sendToServer(new SpectatorMeterRequest(event.getHand()));
        }
    }

    @Override
    protected void init() {
        // Width is capped at 340 but keeps 8 pixel margins on narrow windows; for example, a 300
        // wide window gives 284, so left is 8.
        panelWidth = Math.min(340, width - 16);
        left = (width - panelWidth) / 2;
        // For example, height 480 gives top 114 and bottom min(448, 350) = 350; the floor of 36
        // leaves room for the title band drawn above top.
        top = Math.max(36, (height - 252) / 2);
        bottom = Math.min(height - 32, top + 236);
        // The Done button sits 6 pixels below the panel, and capping bottom at height - 32 keeps
        // the 20 pixel button on screen.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(width / 2 - 45, bottom + 6, 90, 20).build());

        // init runs again on every resize, so the list is rebuilt and rewrapped for the new panel
        // width.
        lines.clear();
        var pos = reading.position();
        add("location", ACCENT, reading.dimension().toString(), pos.getX(), pos.getY(), pos.getZ());
        if (!reading.active())
            add("inactive", ACCENT);
        add("field", TEXT, decimal(reading.naturalStrength()), decimal(reading.lineStrength()),
                decimal(reading.nexusStrength()));
        add("vertical", TEXT, decimal(reading.verticalFactor()), decimal(reading.dimensionalResistance()));
        // A null key produces a blank spacer line.
        add(null, TEXT);

        var reserve = reading.reserve();
        if (reserve == null) {
            // The missing-nexus line appears only for an active reading.
            if (reading.active())
                add("no_nexus", ACCENT);
        } else {
            add("nexus", ACCENT, decimal(reserve.strength()));
            wrap(Component.literal(reserve.id()), TEXT);
            add("raw", TEXT, reserve.raw());
            add("charge", TEXT, reserve.total(), reserve.capacity());
            add("recharge", TEXT, reserve.rechargeTicks());
            add(null, TEXT);
            add("currencies", ACCENT);
            if (reserve.currencies().isEmpty())
                add("no_currencies", TEXT);
            for (var currency : reserve.currencies()) {
                // A currency that is not installed gets its id in a warm colour and the
                // currency_inactive line below it.
                wrap(Component.literal(currency.id()), currency.installed() ? TEXT : 0xe4bf89);
                add(currency.installed() ? "currency" : "currency_inactive", TEXT, currency.balance(),
                        currency.rate());
            }
            if (reserve.omitted() > 0)
                add("more", ACCENT, reserve.omitted());
        }
        // The kept scroll offset is clamped again because the rebuilt content may now be shorter.
        scroll = Math.clamp(scroll, 0, maxScroll());
    }

    /**
     * Each key expands to meter.skysleylines.<key> with the given arguments before being wrapped.
     */
    private void add(String key, int colour, Object... args) {
        var text = key == null
                ? Component.literal(" ")
                : Component.translatable("meter.skysleylines." + key, args);
        wrap(text, colour);
    }

    private void wrap(Component text, int colour) {
        // The inset of 24 leaves room for the 10 pixel text margin and the scrollbar; each wrapped
        // part becomes its own Line.
        for (var part : font.split(text, panelWidth - 24))
            lines.add(new Line(part, colour));
    }

    private static String decimal(double value) {
        // Locale.ROOT keeps a dot as the decimal separator in every locale; 0.5 becomes "0.5000".
        return String.format(Locale.ROOT, "%.4f", value);
    }

    private int maxScroll() {
        // Content height minus visible height; 30 lines (360 px) in a 236 tall panel (226 visible)
        // give 134.
        return Math.max(0, lines.size() * LINE_HEIGHT - (bottom - top - 10));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each wheel notch moves three lines (36 px), and a positive scrollY scrolls toward the
        // top.
        scroll = Math.clamp(scroll - (int) (scrollY * LINE_HEIGHT * 3), 0, maxScroll());
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        int distance = switch (key) {
            case GLFW.GLFW_KEY_UP -> -LINE_HEIGHT;
            case GLFW.GLFW_KEY_DOWN -> LINE_HEIGHT;
            // Page keys move by the full panel height.
            case GLFW.GLFW_KEY_PAGE_UP -> top - bottom;
            case GLFW.GLFW_KEY_PAGE_DOWN -> bottom - top;
            default -> 0;
        };
        if (distance == 0)
            return super.keyPressed(key, scan, modifiers);
        scroll = Math.clamp(scroll + distance, 0, maxScroll());
        return true;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.fill(left, top - 23, left + panelWidth, bottom, 0xf016232c);
        graphics.fill(left, top - 1, left + panelWidth, top, 0xff3d847f);
        graphics.drawCenteredString(font, title, width / 2, top - 16, ACCENT);
        // The scissor clips lines that are partly scrolled past the panel edges.
        graphics.enableScissor(left + 6, top + 4, left + panelWidth - 8, bottom - 4);
        int first = scroll / LINE_HEIGHT;
        int y = top + 5 - scroll % LINE_HEIGHT;
        for (int index = first; index < lines.size() && y < bottom; index++, y += LINE_HEIGHT) {
            var line = lines.get(index);
            graphics.drawString(font, line.text(), left + 10, y, line.colour(), false);
        }
        graphics.disableScissor();
        if (maxScroll() > 0) {
            int range = Math.max(1, bottom - top - 22);
            // The thumb moves proportionally over bottom - top - 22 pixels, so the 12 pixel thumb
            // stays inside the panel; max(1) keeps the range positive.
            int thumb = top + 5 + range * scroll / maxScroll();
            graphics.fill(left + panelWidth - 6, thumb, left + panelWidth - 4, thumb + LINE_HEIGHT, 0xff78eadb);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind the meter.
        return false;
    }

    private record Line(FormattedCharSequence text, int colour) {
    }
}
