// Stand-in for the game (Minecraft 1.21): screen base with settable modifier keys, written from the mod's callers.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

public class Screen {
    /** Held modifier keys; a program sets these to simulate the keyboard. */
    public static boolean controlDown, shiftDown, altDown;

    protected final Component title;
    public int width = 480;
    public int height = 270;
    protected Minecraft minecraft;
    protected Font font;
    protected final List<AbstractWidget> renderables = new ArrayList<>();

    /** The tooltip set with setTooltipForNextRenderPass, drawn after the screen by renderWithTooltip. */
    @Nullable
    private List<FormattedCharSequence> tooltip;
    @Nullable
    private ClientTooltipPositioner tooltipPositioner;

    protected Screen(Component title) {
        this.title = title;
    }

    public static boolean hasControlDown() {
        return controlDown;
    }

    public static boolean hasShiftDown() {
        return shiftDown;
    }

    public static boolean hasAltDown() {
        return altDown;
    }

    private static boolean onlyControl(int keyCode, int key) {
        return keyCode == key && hasControlDown() && !hasShiftDown() && !hasAltDown();
    }

    public static boolean isSelectAll(int keyCode) {
        return onlyControl(keyCode, GLFW.GLFW_KEY_A);
    }

    public static boolean isCopy(int keyCode) {
        return onlyControl(keyCode, GLFW.GLFW_KEY_C);
    }

    public static boolean isPaste(int keyCode) {
        return onlyControl(keyCode, GLFW.GLFW_KEY_V);
    }

    public static boolean isCut(int keyCode) {
        return onlyControl(keyCode, GLFW.GLFW_KEY_X);
    }

    /**
     * Clears the widgets and calls init() on every call, where the game calls init() only the
     * first time and repositions elements on later calls.
     */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        this.renderables.clear();
        init();
    }

    protected void init() {
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return widget;
    }

    /**
     * No background is drawn before the widgets, unlike the game's Screen.
     */
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : renderables) {
            widget.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : renderables) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    public void renderWithTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        render(guiGraphics, mouseX, mouseY, partialTick);
        if (tooltip != null) {
            guiGraphics.renderTooltip(font, tooltip, tooltipPositioner, mouseX, mouseY);
            tooltip = null;
        }
    }

    public void tick() {
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        return false;
    }

    /**
     * Always false; the game's Screen closes on Escape and moves focus on Tab.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public void setTooltipForNextRenderPass(List<FormattedCharSequence> tooltip, ClientTooltipPositioner positioner,
                                            boolean override) {
        if (this.tooltip == null || override) {
            this.tooltip = tooltip;
            this.tooltipPositioner = positioner;
        }
    }

    /**
     * Does nothing here; the game's Screen closes itself by setting the current screen to null.
     */
    public void onClose() {
    }
}
