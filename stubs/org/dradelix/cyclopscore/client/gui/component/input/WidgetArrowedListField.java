// Small replacement for the base library cyclopscore, written from the mod's callers.
package org.dradelix.cyclopscore.client.gui.component.input;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Shows one element of a list, with 10 pixel arrow areas at both ends to step through it. */
public class WidgetArrowedListField<E> extends WidgetTextFieldExtended {
    public static final int ARROW_WIDTH = 10;

    private final boolean arrows;
    private final List<E> elements;
    private int activeIndex;
    @Nullable
    private Runnable listener;

    public WidgetArrowedListField(Font font, int x, int y, int width, int height, boolean arrows,
                                  Component narrationMessage, boolean background, List<E> elements) {
        super(font, x, y, width, height, narrationMessage, background);
        this.arrows = arrows;
        this.elements = elements;
        this.activeIndex = elements.isEmpty() ? -1 : 0;
        setMaxLength(Integer.MAX_VALUE);
        syncValue();
    }

    public void setListener(@Nullable Runnable listener) {
        this.listener = listener;
    }

    @Nullable
    public E getActiveElement() {
        return activeIndex >= 0 && activeIndex < elements.size() ? elements.get(activeIndex) : null;
    }

    /** Selects the element if it is in the list and notifies the listener. */
    public boolean setActiveElement(E element) {
        int index = elements.indexOf(element);
        if (index < 0) {
            return false;
        }
        activeIndex = index;
        syncValue();
        if (listener != null) {
            listener.run();
        }
        return true;
    }

    protected String activeElementToString(E element) {
        return String.valueOf(element);
    }

    private void syncValue() {
        E active = getActiveElement();
        setValue(active == null ? "" : activeElementToString(active));
    }

    private void step(int delta) {
        if (elements.isEmpty()) {
            return;
        }
        setActiveElement(elements.get(Math.floorMod(activeIndex + delta, elements.size())));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isActive() || button != 0 || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        if (arrows && mouseX < getX() + ARROW_WIDTH) {
            step(-1);
        } else if (arrows && mouseX >= getX() + width - ARROW_WIDTH) {
            step(1);
        }
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (background) {
            guiGraphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        }
        int inner = arrows ? width - 2 * ARROW_WIDTH : width;
        E active = getActiveElement();
        String text = font.plainSubstrByWidth(active == null ? "" : activeElementToString(active), inner);
        if (arrows) {
            guiGraphics.drawString(font, "<", getX() + 2, getY() + (height - 8) / 2, getTextColor(), false);
            guiGraphics.drawString(font, ">", getX() + width - ARROW_WIDTH + 2, getY() + (height - 8) / 2, getTextColor(), false);
        }
        guiGraphics.drawString(font, text, getX() + (width - font.width(text)) / 2, getY() + (height - 8) / 2,
                getTextColor(), false);
    }
}
