/*
 * Runs the mod without a game client, from typed text to evaluated cards. It builds the mod on a
 * new event bus and posts a model baking event whose models each hold one named quad, so a card's
 * resolved model can be traced back to a value type. For each argument, or a default lambda text
 * when there are none, it opens a logic programmer screen on a client-side container, sends the
 * typed characters to it, and has a second, server-side container write the card. Every card
 * written is then added to one PartNetwork, validated and evaluated there.
 */
package org.dradelix.integrateddynamics.example;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;

import net.minecraft.Util;
import net.minecraft.advancements.critereon.MinMaxBounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.component.DataComponents;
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
import org.dradelix.integrateddynamics.api.evaluate.EvaluationException;
import org.dradelix.integrateddynamics.api.evaluate.expression.tree.Expression;
import org.dradelix.integrateddynamics.api.evaluate.operator.IOperator;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValue;
import org.dradelix.integrateddynamics.api.evaluate.variable.IValueType;
import org.dradelix.integrateddynamics.api.evaluate.variable.IVariable;
import org.dradelix.integrateddynamics.api.evaluate.variable.ValueDeseralizationContext;
import org.dradelix.integrateddynamics.api.item.IVariableFacade;
import org.dradelix.integrateddynamics.client.gui.container.ContainerScreenLogicProgrammerBase;
import org.dradelix.integrateddynamics.core.client.model.VariableModelBaked;
import org.dradelix.integrateddynamics.core.evaluate.ExpressionVariableFacadeHandler;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionOperator;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionParseException;
import org.dradelix.integrateddynamics.core.evaluate.expression.tree.ExpressionTypeChecker;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueHelpers;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypeOperator;
import org.dradelix.integrateddynamics.core.evaluate.variable.ValueTypes;
import org.dradelix.integrateddynamics.core.logicprogrammer.ExpressionEditor;
import org.dradelix.integrateddynamics.core.logicprogrammer.OperatorLPElement;
import org.dradelix.integrateddynamics.core.network.PartNetwork;
import org.dradelix.integrateddynamics.inventory.container.ContainerLogicProgrammerBase;
import org.dradelix.integrateddynamics.item.ItemVariable;

/**
 * Plays the game's part for the mod: opens a logic programmer with the expression panel, types
 * each argument into it, writes a variable card per argument, and evaluates the cards together in
 * one part network.
 */
public class ExampleRun {

    /**
     * Context with client set to false, used for the server container and whenever a card is read
     * back into a facade.
     */
    private static final ValueDeseralizationContext SERVER = ValueDeseralizationContext.ofAllEnabled();

    public static void main(String[] args) throws EvaluationException {
        // The bus must exist before the mod is built, because the constructor registers the
        // ModifyBakingResult listener on it; the post further down only reaches that listener for
        // this reason.
        IEventBus modEventBus = BusBuilder.builder().build();
        new IntegratedDynamics(modEventBus);
        // Bakes a plain model for the card and one for each value type, each with one quad.
        Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
        // Maps each baked quad to the name it was baked under, so the overlay printed for a card
        // names the model its quad came from.
        Map<BakedQuad, String> quadNames = new HashMap<>();
        models.put(VariableModelBaked.MODEL_VARIABLE, bakePlainModel("card", quadNames));
        for (IValueType<?> valueType : ValueTypes.REGISTRY.getValueTypes()) {
            models.put(VariableModelBaked.getValueTypeModel(valueType),
                    bakePlainModel(valueType.getUniqueName().getPath(), quadNames));
        }
        // Posted after construction, so the listener the mod registered receives the models map
        // built above.
        modEventBus.post(new ModelEvent.ModifyBakingResult(models));
        Player player = new Player();
        // printErrors reads this player to find the value types of the cards in its inventory.
        Minecraft.getInstance().player = player;
        List<ItemStack> cards = new ArrayList<>();
        // With no arguments, the single default text "(x, y) => x * y + 1" is run.
        for (String text : args.length > 0 ? args : new String[]{"(x, y) => x * y + 1"}) {
            System.out.println("== " + text);
            // A new server container for each text. It is registered with the packet handler
            // before any typing, because the screen's actions reach it only through sendToServer,
            // and sendToServer drops packets while no container is set.
            ContainerLogicProgrammerBase server = new ContainerLogicProgrammerBase(player, SERVER);
            IntegratedDynamics._instance.getPacketHandler().setServerContainer(server);
            ContainerScreenLogicProgrammerBase<ContainerLogicProgrammerBase> screen = new ContainerScreenLogicProgrammerBase<>(
                    new ContainerLogicProgrammerBase(player, ValueDeseralizationContext.ofClient()), Component.literal("Logic Programmer"));
            // setScreen gives the screen its size and position, so getGuiLeft and getGuiTop are
            // only meaningful after this call.
            Minecraft.getInstance().setScreen(screen);
            // The panel stays open once its button in the left column opened it.
            if (!ContainerScreenLogicProgrammerBase.isExpressionPanelOpen()) {
                // GUI offset (10, 8) lies on the panel button, which spans x 4 to 86 and y 4 to
                // 16; clicking it again would flip the static flag back and close the panel.
                screen.mouseClicked(screen.getGuiLeft() + 10, screen.getGuiTop() + 8, 0);
            }
            screen.renderWithTooltip(new GuiGraphics(), 0, 0, 0);
            // GUI offset (300, 60) is on the text box, right of the left column that ends at x 86;
            // the same point is used below as the resting mouse position.
            screen.mouseClicked(screen.getGuiLeft() + 300, screen.getGuiTop() + 60, 0);
            for (char c : text.toCharArray()) {
                screen.charTyped(c, 0);
                // A tick after every character, so each keystroke is followed by the same per-tick
                // handling as in the game.
                screen.tick();
            }
            // The mouse rests on the text box, so its popups are drawn.
            printScreen(screen, screen.getGuiLeft() + 300, screen.getGuiTop() + 60);
            // The following tick runs with the clock 1000 further on than during typing.
            Util.timeOffset += 1000;
            screen.tick();

            // An empty stack means the server container wrote no card; the text is then parsed and
            // type-checked again on its own, only to print the reason.
            ItemStack card = server.writeElementToCard();
            if (card.isEmpty()) {
                printErrors(text);
                continue;
            }
            cards.add(card);
            IVariableFacade facade = ItemVariable.getVariableFacade(SERVER, card);
            System.out.println("card " + facade.getId() + ": " + card.get(DataComponents.CUSTOM_DATA));
            List<Component> tooltip = new ArrayList<>();
            card.getItem().appendHoverText(card, Item.TooltipContext.EMPTY, tooltip, TooltipFlag.NORMAL);
            tooltip.forEach(line -> System.out.println("  tooltip: " + line.getString()));
            BakedModel model = models.get(VariableModelBaked.MODEL_VARIABLE);
            // The overrides resolve a model for this card; only its unsided quads are asked for,
            // since the models baked here give quads for a null side alone.
            List<BakedQuad> quads = model.getOverrides().resolve(model, card, null, null, 0)
                    .getQuads(null, null, RandomSource.create(), ModelData.EMPTY, null);
            // The first quad is skipped and the next one is named, so the result is the value type
            // path of an overlay quad, or "none" when there are fewer than two quads.
            System.out.println("  overlay: " + quads.stream().skip(1).map(quadNames::get).findFirst().orElse("none"));
        }

        System.out.println("== network");
        // Every facade is added before any is validated, so a card that references another by id
        // can find it in the network.
        PartNetwork network = new PartNetwork();
        List<IVariableFacade> facades = new ArrayList<>();
        for (ItemStack card : cards) {
            IVariableFacade facade = ItemVariable.getVariableFacade(SERVER, card);
            facades.add(facade);
            network.addVariableFacade(facade);
        }
        // Built with an empty first filter and bounds of at least 1 for the second; its result is
        // printed as whether the card has parameters.
        ExpressionVariableFacadeHandler.ExpressionVariableFacadePredicate withParameters =
                new ExpressionVariableFacadeHandler.ExpressionVariableFacadePredicate(Optional.empty(), Optional.of(MinMaxBounds.Ints.atLeast(1)));
        // No filter is given; its result is only taken for values that evaluated without error.
        ExpressionOperator.ValueExpressionPredicate expressionValue = new ExpressionOperator.ValueExpressionPredicate(Optional.empty());
        for (IVariableFacade facade : facades) {
            List<String> errors = new ArrayList<>();
            // CATEGORY_ANY is passed as the containing type; each error is kept as its plain
            // string.
            facade.validate(network, network, error -> errors.add(error.getString()), ValueTypes.CATEGORY_ANY);
            IVariable<IValue> variable = facade.getVariable(network, network);
            String value;
            // Stays false when validation fails or evaluation throws, since the test below runs
            // only on a value that was evaluated.
            boolean expressionValueMatches = false;
            // Evaluation is skipped when any error was reported or the facade gave no variable.
            if (!errors.isEmpty() || variable == null) {
                value = "errors " + errors;
            } else {
                try {
                    IValue result = variable.getValue();
                    expressionValueMatches = expressionValue.test(result);
                    // Operator values are shown by their signature, built from the operator's
                    // input and output types, instead of by ValueHelpers.toString.
                    if (result instanceof ValueTypeOperator.ValueOperator operator) {
                        IOperator raw = operator.getRawValue();
                        value = "operator " + ValueTypeOperator.getSignature(raw.getInputTypes(), raw.getOutputType()).getString();
                    } else {
                        value = ValueHelpers.toString(result);
                    }
                } catch (EvaluationException e) {
                    value = "error " + e.getErrorMessage().getString();
                }
            }
            System.out.println("card " + facade.getId() + " = " + value + "; card has parameters: "
                    + withParameters.test(facade) + "; value is an expression: " + expressionValueMatches);
        }
    }

    /**
     * @return A model with one unsided quad, named in quadNames.
     */
    private static BakedModel bakePlainModel(String name, Map<BakedQuad, String> quadNames) {
        BakedQuad quad = new BakedQuad();
        quadNames.put(quad, name);
        // Implements BakedModel as a lambda: the single quad is returned only for a null side, and
        // every face side gets an empty list.
        return (state, side, random, data, renderType) -> side == null ? List.of(quad) : List.of();
    }

    /**
     * Prints the texts the screen draws, each once, in drawing order.
     */
    private static void printScreen(ContainerScreenLogicProgrammerBase<?> screen, int mouseX, int mouseY) {
        GuiGraphics guiGraphics = new GuiGraphics();
        screen.renderWithTooltip(guiGraphics, mouseX, mouseY, 0);
        // A LinkedHashSet keeps the first drawing order and drops repeated texts, so a text drawn
        // on many frames or in many places is printed once.
        Set<String> texts = new LinkedHashSet<>(guiGraphics.texts());
        texts.removeIf(String::isBlank);
        System.out.println("screen: " + String.join(" | ", texts));
    }

    /**
     * Prints why the text gave no card: its parse error with the position, or its type errors.
     */
    private static void printErrors(String text) {
        // Resolves a referenced card id to the value type of the matching card in the player's
        // inventory.
        IntFunction<IValueType<?>> refTypes = OperatorLPElement.getInventoryCardTypes(Minecraft.getInstance().player)::get;
        try {
            Expression expression = ExpressionEditor.parse(text, ExpressionEditor.getParserContext(
                    ValueDeseralizationContext.ofClient(), refTypes, label -> IntList.of()));
            // Each type error prints its own line; when the check finds none and the parse
            // succeeded, nothing is printed.
            ExpressionTypeChecker.check(expression, refTypes).errors()
                    .forEach(error -> System.out.println("no card: " + error.message().getString()));
        } catch (ExpressionParseException e) {
            // Prints the parse error message with its start and end positions in the text.
            System.out.println("no card: " + e.getComponent().getString() + " at " + e.getPosition() + ".." + e.getEnd());
        }
    }
}
