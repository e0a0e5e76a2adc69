package org.dradelix.integrateddynamics.client.gui.container;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FastColor;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.dradelix.cyclopscore.client.gui.component.button.ButtonText;
import org.dradelix.integrateddynamics.IntegratedDynamics;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.core.logicprogrammer.ExpressionEditor;
import org.dradelix.integrateddynamics.core.logicprogrammer.ExpressionPanelRendering;
import org.dradelix.integrateddynamics.core.logicprogrammer.ExpressionStartPanel;
import org.dradelix.integrateddynamics.core.logicprogrammer.ExpressionTextController;
import org.dradelix.integrateddynamics.core.logicprogrammer.OperatorLPElement;
import org.dradelix.integrateddynamics.core.logicprogrammer.OperatorLPElementRenderPattern;
import org.dradelix.integrateddynamics.inventory.container.ContainerLogicProgrammerBase;
import org.dradelix.integrateddynamics.network.packet.LogicProgrammerExpressionActionPacket;
import org.joml.Vector2i;
import org.lwjgl.glfw.GLFW;

/**
 * The screen of the logic programmer. Its left column holds the button that opens and closes the
 * expression panel, and the list of operator elements. It shows the expression start panel while
 * no operator element is active, and the render pattern of the active operator element otherwise,
 * and hands them the input events.
 * <p>
 * The screen should be opened through {@link net.minecraft.client.Minecraft#setScreen}, which sets
 * its size and position; the text field's tooltips are shown on the current screen.
 *
 * @param <C> The container class.
 */
@OnlyIn(Dist.CLIENT)
public class ContainerScreenLogicProgrammerBase<C extends ContainerLogicProgrammerBase> extends Screen {

    public static final int IMAGE_WIDTH = 400;
    public static final int IMAGE_HEIGHT = 176;

    private static final int COLOR_BACKGROUND = FastColor.ARGB32.color(198, 198, 198);

    // The left column, relative to the GUI: the panel button above the list of operator elements.
    private static final int LIST_X = 4;
    private static final int LIST_WIDTH = 82;
    private static final int BUTTON_Y = 4;
    private static final int BUTTON_HEIGHT = 12;
    private static final int LIST_Y = 20;
    private static final int ROW_HEIGHT = 10;
    private static final int LIST_ROWS = 15;

    /**
     * If the expression panel is open. It is kept while the screen is closed and opened again.
     */
    private static boolean expressionPanelOpen = false;

    protected final C container;
    private final ExpressionStartPanel startPanel;
    /**
     * The operator elements of the container, in the order of the list; the container's elements are fixed.
     */
    private final List<OperatorLPElement> operatorElements;
    @Nullable
    private OperatorLPElementRenderPattern renderPattern = null;
    private int guiLeft = 0;
    private int guiTop = 0;
    /**
     * The first operator element row shown in the list.
     */
    private int listScroll = 0;

    public ContainerScreenLogicProgrammerBase(C container, Component title) {
        super(title);
        this.container = container;
        this.startPanel = new ExpressionStartPanel(this, container);
        this.operatorElements = container.getElements().stream().filter(OperatorLPElement.class::isInstance)
                .map(OperatorLPElement.class::cast).toList();
    }

    public static boolean isExpressionPanelOpen() {
        return expressionPanelOpen;
    }

    public static void setExpressionPanelOpen(boolean open) {
        expressionPanelOpen = open;
    }

    public int getGuiLeft() {
        return guiLeft;
    }

    public int getGuiTop() {
        return guiTop;
    }

    @Override
    protected void init() {
        // The GUI is centered on the screen.
        this.guiLeft = (width - IMAGE_WIDTH) / 2;
        this.guiTop = (height - IMAGE_HEIGHT) / 2;
        Component panelTitle = Component.translatable("gui.integrateddynamics.logicprogrammer.expression.title");
        addRenderableWidget(new ButtonText(guiLeft + LIST_X, guiTop + BUTTON_Y, LIST_WIDTH, BUTTON_HEIGHT, panelTitle, panelTitle,
                button -> setExpressionPanelOpen(!isExpressionPanelOpen()), true));
        if (renderPattern != null) {
            renderPattern.init(guiLeft, guiTop);
        }
    }

    /**
     * @return The render pattern of the active operator element, or null when no operator element
     * is active. A new one is created whenever another operator element became active.
     */
    @Nullable
    public OperatorLPElementRenderPattern getRenderPattern() {
        if (!(container.getActiveElement() instanceof OperatorLPElement element)) {
            renderPattern = null;
        } else if (renderPattern == null || renderPattern.getElement() != element) {
            renderPattern = new OperatorLPElementRenderPattern(this, container, element);
            renderPattern.init(guiLeft, guiTop);
        }
        return renderPattern;
    }

    /**
     * Apply an action to the client's container, and send it to the server.
     * @param action An action, as built by the actionX methods of {@link ExpressionEditor}.
     */
    public void sendExpressionAction(CompoundTag action) {
        container.applyExpressionAction(action);
        IntegratedDynamics._instance.getPacketHandler().sendToServer(new LogicProgrammerExpressionActionPacket(action));
    }

    /**
     * @return The operator elements of the container, in the order of the list.
     */
    protected List<OperatorLPElement> getOperatorElements() {
        return operatorElements;
    }

    /**
     * @return If the mouse is over the rows of the operator list.
     */
    protected boolean isOverList(double mouseX, double mouseY) {
        return isHovering(LIST_X, LIST_Y, LIST_WIDTH, LIST_ROWS * ROW_HEIGHT, mouseX, mouseY);
    }

    /**
     * @return The operator element of the list row at the mouse, or null for none.
     */
    @Nullable
    protected OperatorLPElement getOperatorElementAt(double mouseX, double mouseY) {
        int row = listScroll + Mth.floor((mouseY - guiTop - LIST_Y) / ROW_HEIGHT);
        return isOverList(mouseX, mouseY) && row < operatorElements.size() ? operatorElements.get(row) : null;
    }

    /**
     * A click on an operator puts it into the selected slot of the active operator element, or
     * otherwise makes its element the active one, holding an empty node of the operator.
     */
    protected void onOperatorClicked(OperatorLPElement element) {
        OperatorLPElementRenderPattern pattern = getRenderPattern();
        if (pattern != null && pattern.getElement().getSelectedSlot() >= 0) {
            pattern.pickOperator(element.getOperator());
            return;
        }
        CompoundTag action = ExpressionEditor.actionSet(ValueDeseralizationContext.ofClient(),
                new Expression(ExpressionNode.Operator.ofEmpty(element.getOperator())), null);
        if (pattern != null) {
            pattern.sendAction(action);
        } else {
            sendExpressionAction(action);
        }
    }

    /**
     * @return If the mouse is within the region, given relative to the GUI.
     */
    public boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        double relativeX = mouseX - guiLeft;
        double relativeY = mouseY - guiTop;
        return relativeX >= x && relativeX < x + width && relativeY >= y && relativeY < y + height;
    }

    /**
     * Show a tooltip at the end of this frame's render.
     * @param lines The tooltip lines.
     * @param poseStack The current pose.
     * @param x The X position, relative to the GUI.
     * @param y The Y position, relative to the GUI.
     */
    public void drawTooltip(List<Component> lines, PoseStack poseStack, int x, int y) {
        List<FormattedCharSequence> sequences = lines.stream().map(line -> Language.getInstance().getVisualOrder(line)).toList();
        // Placed like a vanilla tooltip: right of and above the position.
        setTooltipForNextRenderPass(sequences, (screenWidth, screenHeight, mouseX, mouseY, width, height) ->
                new Vector2i(guiLeft + x + 12, guiTop + y - 12), false);
    }

    @Override
    public void tick() {
        startPanel.tick();
        OperatorLPElementRenderPattern pattern = getRenderPattern();
        if (pattern != null) {
            pattern.tick();
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int mouseButton) {
        if (startPanel.mouseClicked(mouseX, mouseY, mouseButton)) {
            return true;
        }
        OperatorLPElementRenderPattern pattern = getRenderPattern();
        if ((pattern != null && pattern.mouseClicked(mouseX, mouseY, mouseButton)) || super.mouseClicked(mouseX, mouseY, mouseButton)) {
            return true;
        }
        OperatorLPElement element = getOperatorElementAt(mouseX, mouseY);
        if (element != null && mouseButton == 0) {
            onOperatorClicked(element);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int mouseButton, double dragX, double dragY) {
        if (startPanel.mouseDragged(mouseX, mouseY)) {
            return true;
        }
        OperatorLPElementRenderPattern pattern = getRenderPattern();
        return pattern != null && pattern.mouseDragged(mouseX, mouseY, mouseButton);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int mouseButton) {
        startPanel.mouseReleased();
        OperatorLPElementRenderPattern pattern = getRenderPattern();
        if (pattern != null) {
            pattern.mouseReleased(mouseX, mouseY);
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (startPanel.mouseScrolled(mouseX, mouseY, scrollY)) {
            return true;
        }
        if (isOverList(mouseX, mouseY)) {
            listScroll = Mth.clamp(listScroll - (int) Math.signum(scrollY), 0, Math.max(0, operatorElements.size() - LIST_ROWS));
            return true;
        }
        OperatorLPElementRenderPattern pattern = getRenderPattern();
        return pattern != null && pattern.mouseScrolled(mouseX, mouseY, scrollY);
    }

    @Override
    public boolean charTyped(char typedChar, int modifiers) {
        if (startPanel.charTyped(typedChar)) {
            return true;
        }
        OperatorLPElementRenderPattern pattern = getRenderPattern();
        return pattern != null && pattern.charTyped(typedChar, modifiers);
    }

    /**
     * Escape first closes suggestions and ends the text editing, and only then closes the screen.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        OperatorLPElementRenderPattern pattern = getRenderPattern();
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (!startPanel.cancel() && (pattern == null || !pattern.cancel())) {
                onClose();
            }
            return true;
        }
        return startPanel.keyPressed(keyCode)
                || (pattern != null && pattern.keyPressed(keyCode, scanCode, modifiers));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        guiGraphics.fill(guiLeft, guiTop, guiLeft + IMAGE_WIDTH, guiTop + IMAGE_HEIGHT, COLOR_BACKGROUND);
        super.render(guiGraphics, mouseX, mouseY, partialTicks);
        for (int row = 0; row < LIST_ROWS && listScroll + row < operatorElements.size(); row++) {
            String name = operatorElements.get(listScroll + row).getOperator().getLocalizedNameFull().getString();
            guiGraphics.drawString(font, font.plainSubstrByWidth(name, LIST_WIDTH), guiLeft + LIST_X,
                    guiTop + LIST_Y + row * ROW_HEIGHT + 1, ExpressionPanelRendering.COLOR_TEXT, false);
        }
        OperatorLPElementRenderPattern pattern = getRenderPattern();
        startPanel.render(guiGraphics, font, mouseX, mouseY, partialTicks);
        if (pattern != null) {
            pattern.render(guiGraphics, font, mouseX, mouseY, partialTicks);
        }
        // Popups and tooltips go over everything else.
        ExpressionTextController.getTextField(container).renderPopups(guiGraphics);
        startPanel.renderTooltips(guiGraphics, mouseX, mouseY);
        if (pattern != null) {
            pattern.renderTooltips(guiGraphics, mouseX, mouseY);
        }
    }

    /**
     * Applies pending text before the screen closes.
     */
    @Override
    public void onClose() {
        startPanel.applyPendingText();
        OperatorLPElementRenderPattern pattern = getRenderPattern();
        if (pattern != null) {
            pattern.applyPendingText();
        }
        super.onClose();
    }
}
