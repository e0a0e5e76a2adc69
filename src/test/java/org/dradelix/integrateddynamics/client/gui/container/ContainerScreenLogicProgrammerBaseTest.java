/*
 * Drives the logic programmer from the screen down to the server. Each test builds the mod, one
 * player, a server container registered with the packet handler, and a client container behind an
 * open screen. Tests type, click, scroll and send actions on the client screen. They then check
 * the server container's active editor, or a card that the server writes, so every assertion
 * depends on the client's actions having reached the server. The private helpers type text, pick
 * operators from the list, render and write cards, and the tests render between many of their
 * clicks.
 */
package org.dradelix.integrateddynamics.client.gui.container;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.dradelix.integrateddynamics.IntegratedDynamics;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionNode;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.ExpressionParameter;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperator;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.api.item.IExpressionVariableFacade;
import org.dradelix.integrateddynamics.core.client.model.VariableModelBaked;
import org.dradelix.integrateddynamics.core.evaluate.operator.Operators;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeInteger.ValueInteger;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeOperator.ValueOperator;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;
import org.dradelix.integrateddynamics.core.logicprogrammer.ExpressionEditor;
import org.dradelix.integrateddynamics.core.logicprogrammer.ExpressionPanelRendering;
import org.dradelix.integrateddynamics.core.logicprogrammer.ExpressionTextController;
import org.dradelix.integrateddynamics.core.logicprogrammer.ExpressionTextField;
import org.dradelix.integrateddynamics.core.logicprogrammer.OperatorLPElement;
import org.dradelix.integrateddynamics.core.logicprogrammer.OperatorLPElementRenderPattern;
import org.dradelix.integrateddynamics.inventory.container.ContainerLogicProgrammerBase;
import org.dradelix.integrateddynamics.item.ItemVariable;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The logic programmer as the mod joins it: a client screen and container, and a server container
 * that receives the client's actions as packets.
 */
public class ContainerScreenLogicProgrammerBaseTest {

    /**
     * The mod receives this bus in setUp, and the card overlay test posts a model baking event on
     * it.
     */
    private final IEventBus modEventBus = BusBuilder.builder().build();
    /**
     * The packet handler delivers the client's actions to this container, and assertions read its
     * editor and write cards from it.
     */
    private ContainerLogicProgrammerBase server;
    private ContainerScreenLogicProgrammerBase<ContainerLogicProgrammerBase> screen;

    @BeforeEach
    public void setUp() {
        // The mod is created before the lines below read IntegratedDynamics._instance.
        new IntegratedDynamics(modEventBus);
        Player player = new Player();
        // Both containers use this player, and it is also the client's current player.
        Minecraft.getInstance().player = player;
        // Uses the server's context, while the client container at the next step uses ofClient,
        // matching the constructor's contract.
        server = new ContainerLogicProgrammerBase(player, ValueDeseralizationContext.ofAllEnabled());
        // Registering the server container is what gives the client's action packets a target.
        IntegratedDynamics._instance.getPacketHandler().setServerContainer(server);
        ContainerLogicProgrammerBase client = new ContainerLogicProgrammerBase(player, ValueDeseralizationContext.ofClient());
        screen = new ContainerScreenLogicProgrammerBase<>(client, Component.literal("Logic Programmer"));
        // The panel state is static and is set before the screen is shown; the tests click the
        // panel's text box, buttons and slots.
        ContainerScreenLogicProgrammerBase.setExpressionPanelOpen(true);
        Minecraft.getInstance().setScreen(screen);
    }

    /**
     * Clicks into the text box, types the text and waits past the apply delay.
     */
    private void type(String text) {
        screen.renderWithTooltip(new GuiGraphics(), 0, 0, 0);
        // Clicks at offset (300, 60) from the screen's corner, the same point that renderTexts
        // hovers as the text box.
        screen.mouseClicked(screen.getGuiLeft() + 300, screen.getGuiTop() + 60, 0);
        for (char c : text.toCharArray()) {
            screen.charTyped(c, 0);
            screen.tick();
        }
        // Moving the clock forward by 1000 makes the next tick fall past the apply delay, so the
        // typed text is applied and sent as an action.
        Util.timeOffset += 1000;
        screen.tick();
        screen.renderWithTooltip(new GuiGraphics(), 0, 0, 0);
    }

    /**
     * Scrolls the operator list until the operator's row shows, and clicks it.
     */
    private void clickOperator(IOperator operator) {
        // The list rows follow the order of the screen's operator elements.
        List<IOperator> operators = screen.getOperatorElements().stream().map(OperatorLPElement::getOperator).toList();
        // One upward scroll per operator is issued before scrolling down, so the list starts from
        // the top whatever its earlier position.
        operators.forEach(ignored -> screen.mouseScrolled(screen.getGuiLeft() + 10, screen.getGuiTop() + 30, 0, 1)); // to the top
        // Fifteen rows show at a time: an operator at index 20 needs 6 scrolls down (rows 20 to
        // 15) and then shows in the last visible row.
        for (int row = operators.indexOf(operator); row >= 15; row--) {
            screen.mouseScrolled(screen.getGuiLeft() + 10, screen.getGuiTop() + 30, 0, -1);
        }
        // Rows are 10 pixels tall and start 25 below the top: index 3 is clicked at top + 55, and
        // index 20, after scrolling, at top + 25 + 14 * 10 = top + 165.
        screen.mouseClicked(screen.getGuiLeft() + 10, screen.getGuiTop() + 25 + Math.min(operators.indexOf(operator), 14) * 10, 0);
        screen.renderWithTooltip(new GuiGraphics(), 0, 0, 0);
    }

    private ExpressionEditor getServerEditor() {
        // Fails unless the server's active element is an operator element, and then returns that
        // element's editor.
        return assertInstanceOf(OperatorLPElement.class, server.getActiveElement()).getEditor();
    }

    private Expression writeCard() {
        // The card is written from the server container, and an empty stack fails the test. The
        // expression is then read back from the card's facade with the server's context.
        ItemStack card = server.writeElementToCard();
        assertFalse(card.isEmpty());
        return assertInstanceOf(IExpressionVariableFacade.class,
                ItemVariable.getVariableFacade(ValueDeseralizationContext.ofAllEnabled(), card)).getExpression();
    }

    @Test
    public void typedTextReachesServerEditor() {
        // No operator is clicked first, and the parsed root + still becomes the server's current
        // operator.
        type("(x, y) => x + y");
        ExpressionEditor editor = getServerEditor();
        assertEquals(Operators.ARITHMETIC_ADDITION, editor.getCurrentOperator());
        assertEquals(List.of("x", "y"), editor.getExpression().parameters().stream().map(ExpressionParameter::name).toList());
        // Child 1 of the + is parameter index 1, which is y in the list checked above.
        assertEquals(new ExpressionNode.Param(1), editor.getChild(1));
    }

    @Test
    public void parameterEditsChangeCard() {
        type("1 + 2");
        OperatorLPElementRenderPattern pattern = screen.getRenderPattern();
        // Each action goes through the render pattern, and the server applies it to its active
        // editor.
        pattern.sendAction(ExpressionEditor.actionAddParam());
        pattern.sendAction(ExpressionEditor.actionRenameParam(0, "n"));
        pattern.sendAction(ExpressionEditor.actionParamType(0, ValueTypes.INTEGER));
        // The empty path is the root, and the assertions below show child 0 of the root becoming
        // parameter 0.
        pattern.sendAction(ExpressionEditor.actionParam(new int[0], 0, 0));
        Expression expression = writeCard();
        assertEquals(List.of(new ExpressionParameter("n", ValueTypes.INTEGER)), expression.parameters());
        assertEquals(new ExpressionNode.Param(0), ((ExpressionNode.Operator) expression.root()).children().get(0));
    }

    @Test
    public void textButtonsCopyFormatAndUndo() {
        type("1+2");
        ExpressionTextField field = ExpressionTextController.getTextField(screen.container);
        // x is the copy button. The format and undo buttons lie 14 and 42 pixels to its left.
        int x = screen.getGuiLeft() + 259 + 137 - 6, y = screen.getGuiTop() + 14;
        screen.mouseClicked(x, y, 0); // copy
        assertEquals("1+2", Minecraft.getInstance().keyboardHandler.getClipboard());
        screen.mouseClicked(x - 14, y, 0); // format
        assertEquals("1 + 2", field.getValue());
        // The clock is moved past the delay again before '3' is typed. The asserted "1 + 32" shows
        // that the cursor sits before the 2 after formatting.
        Util.timeOffset += 1000;
        screen.tick();
        screen.charTyped('3', 0);
        screen.renderWithTooltip(new GuiGraphics(), 0, 0, 0);
        assertEquals("1 + 32", field.getValue());
        // Undo removes only the typed '3' and returns to the formatted text.
        screen.mouseClicked(x - 42, y, 0); // undo
        assertEquals("1 + 2", field.getValue());
    }

    @Test
    public void treeEditingWithBreadcrumbChipsAndValueEditor() {
        type("(x) => 1 + 2");
        int left = screen.getGuiLeft(), top = screen.getGuiTop();
        // Puts a multiplication into child 0 of the root, replacing the 1.
        screen.getRenderPattern().sendAction(ExpressionEditor.actionOperator(new int[0], 0, Operators.ARITHMETIC_MULTIPLICATION));
        screen.renderWithTooltip(new GuiGraphics(), 0, 0, 0);
        screen.mouseClicked(left + 100, top + 60, 0); // slot 0 holds the operator: enter it
        assertArrayEquals(new int[]{0}, getServerEditor().getEditPath());
        screen.renderWithTooltip(new GuiGraphics(), 0, 0, 0);
        screen.mouseClicked(left + 100, top + 60, 0); // select slot 0
        screen.renderWithTooltip(new GuiGraphics(), 0, 0, 0);
        // Types 7 into the selected slot and confirms it with Enter, which gives the constant 7
        // expected at the end.
        screen.charTyped('7', 0);
        screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        screen.renderWithTooltip(new GuiGraphics(), 0, 0, 0);
        screen.mouseClicked(left + 261, top + 24, 0); // arm parameter chip x
        screen.mouseClicked(left + 140, top + 60, 0); // put it in slot 1
        screen.renderWithTooltip(new GuiGraphics(), 0, 0, 0);
        screen.mouseClicked(left + 92, top + 22, 0); // breadcrumb: back to the root
        assertArrayEquals(new int[0], getServerEditor().getEditPath());
        // Expected: 7 in slot 0 and parameter x, index 0, in slot 1 of the multiplication that the
        // test entered.
        ExpressionNode.Operator times = new ExpressionNode.Operator(Operators.ARITHMETIC_MULTIPLICATION,
                List.of(new ExpressionNode.Const(ValueInteger.of(7)), new ExpressionNode.Param(0)));
        assertEquals(times, ((ExpressionNode.Operator) writeCard().root()).children().get(0));
    }

    @Test
    public void operatorListActivatesElementsAndFillsSlots() {
        clickOperator(Operators.ARITHMETIC_ADDITION);
        assertEquals(Operators.ARITHMETIC_ADDITION, getServerEditor().getCurrentOperator());
        // With slot 0 selected, the next operator clicked fills that slot instead of becoming the
        // active element.
        screen.mouseClicked(screen.getGuiLeft() + 100, screen.getGuiTop() + 60, 0); // select slot 0
        clickOperator(Operators.ARITHMETIC_MULTIPLICATION);
        // The multiplication is placed empty, and slot 1 of the addition stays empty.
        assertEquals(new ExpressionNode.Operator(Operators.ARITHMETIC_ADDITION, List.of(
                ExpressionNode.Operator.ofEmpty(Operators.ARITHMETIC_MULTIPLICATION), ExpressionNode.EMPTY)), getServerEditor().getExpression().root());
        clickOperator(Operators.OPERATOR_APPLY); // no slot is selected: apply becomes the active element
        // Selects slot 0 of the apply operator.
        screen.mouseClicked(screen.getGuiLeft() + 100, screen.getGuiTop() + 60, 0);
        // With shift held, the clicked operator goes into the selected slot as an operator value,
        // not as an operator node, as the last assertion shows.
        Screen.shiftDown = true;
        clickOperator(Operators.ARITHMETIC_ADDITION);
        Screen.shiftDown = false;
        assertEquals(new ExpressionNode.Const(ValueOperator.of(Operators.ARITHMETIC_ADDITION)), getServerEditor().getChild(0));
    }

    @Test
    public void draggedChipFollowsMouse() {
        type("(x) => 1 + 2");
        int mouseX = screen.getGuiLeft() + 140, mouseY = screen.getGuiTop() + 60;
        screen.mouseClicked(screen.getGuiLeft() + 261, screen.getGuiTop() + 24, 0);
        // Drags to slot 1 of the root, the position also used in the tree editing test.
        screen.mouseDragged(mouseX, mouseY, 0, 0, 0);
        GuiGraphics guiGraphics = new GuiGraphics();
        screen.renderWithTooltip(guiGraphics, mouseX, mouseY, 0);
        // The dragged chip is drawn as a fill whose corner sits 5 pixels left of the mouse and 6
        // pixels above it.
        assertTrue(guiGraphics.record.stream().anyMatch(drawn -> drawn.kind().equals("fill")
                && drawn.x() == mouseX - 5 && drawn.y() == mouseY - 6));
    }

    @Test
    public void undoAndRedoStepThroughExpressionChanges() {
        type("1 + 2");
        OperatorLPElementRenderPattern pattern = screen.getRenderPattern();
        // Sets child 1 of the root to 5, which turns 1 + 2 into 1 + 5.
        pattern.sendAction(ExpressionEditor.actionConst(ValueDeseralizationContext.ofClient(), new int[0], 1, ValueInteger.of(5)));
        // The undo button, 42 left of the copy button; redo is 14 pixels to its right.
        int x = screen.getGuiLeft() + 259 + 137 - 6 - 42, y = screen.getGuiTop() + 14;
        ExpressionNode.Const one = new ExpressionNode.Const(ValueInteger.of(1));
        ExpressionNode.Const two = new ExpressionNode.Const(ValueInteger.of(2));
        ExpressionNode.Const five = new ExpressionNode.Const(ValueInteger.of(5));
        screen.renderWithTooltip(new GuiGraphics(), 0, 0, 0);
        screen.mouseClicked(x, y, 0); // undo
        assertEquals(List.of(one, two), getServerEditor().getCurrentNode().children());
        screen.renderWithTooltip(new GuiGraphics(), 0, 0, 0);
        screen.mouseClicked(x + 14, y, 0); // redo
        assertEquals(List.of(one, five), getServerEditor().getCurrentNode().children());
        screen.renderWithTooltip(new GuiGraphics(), 0, 0, 0);
        screen.mouseClicked(x, y, 0); // undo
        // A new change made after an undo: child 0 becomes 5, which gives 5 + 2.
        pattern.sendAction(ExpressionEditor.actionConst(ValueDeseralizationContext.ofClient(), new int[0], 0, ValueInteger.of(5)));
        screen.renderWithTooltip(new GuiGraphics(), 0, 0, 0);
        screen.mouseClicked(x + 14, y, 0); // redo: nothing is left to redo after a new change
        assertEquals(List.of(five, two), getServerEditor().getCurrentNode().children());
    }

    @Test
    public void textColorsAndTooltipShowEditedNodeAndTypeError() {
        // The + adds an integer and a string, so its check fails.
        type("(1 + \"a\") * 2");
        int left = screen.getGuiLeft(), top = screen.getGuiTop();
        screen.mouseClicked(left + 100, top + 60, 0); // enter the + in slot 0
        GuiGraphics guiGraphics = new GuiGraphics();
        // The text starts at left + 261, and 6 * 6 + 3 = 39 puts the mouse in the middle of
        // character index 6 when characters are 6 pixels wide.
        screen.renderWithTooltip(guiGraphics, left + 261 + 6 * 6 + 3, top + 38 + 4, 0); // over the a of "a"
        // Keeps the string draws on the text row at top + 38 that lie right of left + 259, each
        // written as text@hexcolor.
        List<String> runs = guiGraphics.record.stream().filter(drawn -> drawn.kind().equals("string") && drawn.y() == top + 38
                && drawn.x() > left + 259).map(drawn -> drawn.text() + "@" + Integer.toHexString(drawn.color())).toList();
        String edited = Integer.toHexString(ExpressionPanelRendering.COLOR_EDITED);
        // The edited + subtree is drawn in the edited colour, its failing operand "a" in the error
        // colour, and the rest in the light text colour.
        assertEquals(List.of("(1 + @" + edited, "\"a\"@" + Integer.toHexString(ExpressionPanelRendering.COLOR_TEXT_ERROR),
                ")@" + edited, " * 2@" + Integer.toHexString(ExpressionPanelRendering.COLOR_TEXT_LIGHT)), runs);
        // The tooltip lines, joined by spaces, must equal the message of the first type-check
        // error.
        assertEquals(getServerEditor().check().errors().get(0).message().getString(), String.join(" ", guiGraphics.record.stream()
                .filter(drawn -> drawn.kind().equals("tooltip")).map(GuiGraphics.Drawn::text).toList()));
    }

    /**
     * @return The texts that the screen draws with the mouse on the text box.
     */
    private List<String> renderTexts() {
        GuiGraphics guiGraphics = new GuiGraphics();
        // Hovers the same point that type clicks, so texts that depend on the text box are drawn.
        screen.renderWithTooltip(guiGraphics, screen.getGuiLeft() + 300, screen.getGuiTop() + 60, 0);
        return guiGraphics.texts();
    }

    @Test
    public void completionsListMethodsAndTabCompletes() {
        type("\"abc\".");
        // A dot after a string lists its methods. Typing 'l' narrows the list, and Tab completes
        // it to length().
        assertTrue(renderTexts().contains("length"));
        screen.charTyped('l', 0);
        screen.keyPressed(GLFW.GLFW_KEY_TAB, 0, 0);
        assertEquals("\"abc\".length()", ExpressionTextController.getTextField(screen.container).getValue());
    }

    @Test
    public void statusLineShowsErrorThenSignature() {
        type("(x: integer) => x +");
        // The expression is still incomplete here; once the 2 is typed, the status line shows the
        // signature instead of the error.
        assertTrue(renderTexts().contains("Expected a value"));
        screen.charTyped('2', 0);
        assertTrue(renderTexts().contains("Integer → Integer"));
    }

    @Test
    public void writtenCardsGiveTheirTooltipAndValueTypeOverlay() {
        BakedQuad card = new BakedQuad(), integer = new BakedQuad(), operator = new BakedQuad();
        // The map is copied into a HashMap so that handlers of the baking event can change its
        // entries; the card model is read back after the post.
        Map<ModelResourceLocation, BakedModel> models = new HashMap<>(Map.of(VariableModelBaked.MODEL_VARIABLE, model(card),
                VariableModelBaked.getValueTypeModel(ValueTypes.INTEGER), model(integer),
                VariableModelBaked.getValueTypeModel(ValueTypes.OPERATOR), model(operator)));
        modEventBus.post(new ModelEvent.ModifyBakingResult(models));
        BakedModel cardModel = models.get(VariableModelBaked.MODEL_VARIABLE);

        type("1 + 2");
        ItemStack sum = server.writeElementToCard();
        // The card for 1 + 2 resolves to the base card quad plus the integer overlay.
        assertEquals(List.of(card, integer), cardModel.getOverrides().resolve(cardModel, sum, null, null, 0)
                .getQuads(null, null, RandomSource.create(), ModelData.EMPTY, null));
        List<Component> tooltip = new ArrayList<>();
        sum.getItem().appendHoverText(sum, Item.TooltipContext.EMPTY, tooltip, TooltipFlag.NORMAL);
        assertEquals("Expression: 1 + 2", tooltip.get(0).getString());

        screen.getRenderPattern().sendAction(ExpressionEditor.actionAddParam());
        // With a parameter added, the written card resolves to the operator overlay instead.
        ItemStack withParameter = server.writeElementToCard();
        assertEquals(List.of(card, operator), cardModel.getOverrides().resolve(cardModel, withParameter, null, null, 0)
                .getQuads(null, null, RandomSource.create(), ModelData.EMPTY, null));
    }

    private static BakedModel model(BakedQuad quad) {
        // Returns the quad only when no side is given, which is how the assertions call getQuads.
        return (state, side, random, data, renderType) -> side == null ? List.of(quad) : List.of();
    }
}
