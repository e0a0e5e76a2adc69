// Small replacement for the base library cyclopscore, written from the mod's callers.
package org.dradelix.cyclopscore.client.gui.component.input;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.StringUtil;
import org.lwjgl.glfw.GLFW;

/** An editable one-line text field. */
public class WidgetTextFieldExtended extends AbstractWidget {
    protected final Font font;
    protected final boolean background;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private int textColor = 0xFFE0E0E0;

    public WidgetTextFieldExtended(Font font, int x, int y, int width, int height, Component narrationMessage,
                                   boolean background) {
        super(x, y, width, height, narrationMessage);
        this.font = font;
        this.background = background;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        this.cursor = this.value.length();
    }

    public void setCursorPosition(int cursor) {
        this.cursor = Mth.clamp(cursor, 0, value.length());
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setCanLoseFocus(boolean canLoseFocus) {
        this.canLoseFocus = canLoseFocus;
    }

    @Override
    public void setFocused(boolean focused) {
        if (canLoseFocus || focused) {
            super.setFocused(focused);
        }
    }

    /** Focuses on a click inside; a click outside unfocuses when allowed. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) {
            return false;
        }
        boolean inside = isMouseOver(mouseX, mouseY);
        if (canLoseFocus) {
            setFocused(inside);
        }
        if (isFocused() && inside && button == 0) {
            int x = (int) mouseX - getX() - (bordered ? 4 : 0);
            setCursorPosition(font.plainSubstrByWidth(value, Math.max(0, x)).length());
            return true;
        }
        return false;
    }

    public void insertText(String text) {
        StringBuilder filtered = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (StringUtil.isAllowedChatCharacter(c)) {
                filtered.append(c);
            }
        }
        String insert = filtered.toString();
        int room = maxLength - value.length();
        if (insert.length() > room) {
            insert = insert.substring(0, Math.max(0, room));
        }
        value = value.substring(0, cursor) + insert + value.substring(cursor);
        cursor += insert.length();
    }

    public boolean charTyped(char c, int modifiers) {
        if (!isActive() || !isFocused() || !StringUtil.isAllowedChatCharacter(c)) {
            return false;
        }
        insertText(Character.toString(c));
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isActive() || !isFocused()) {
            return false;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                }
            }
            case GLFW.GLFW_KEY_LEFT -> setCursorPosition(cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> setCursorPosition(cursor + 1);
            case GLFW.GLFW_KEY_HOME -> setCursorPosition(0);
            case GLFW.GLFW_KEY_END -> setCursorPosition(value.length());
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (isBordered()) {
            guiGraphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1,
                    isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            guiGraphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        }
        int textX = isBordered() ? getX() + 4 : getX();
        int textY = isBordered() ? getY() + (height - 8) / 2 : getY();
        String shown = font.plainSubstrByWidth(value, isBordered() ? width - 8 : width);
        guiGraphics.drawString(font, shown, textX, textY, textColor, true);
        if (isFocused() && cursor <= shown.length()) {
            int caretX = textX + font.width(value.substring(0, cursor));
            guiGraphics.fill(caretX, textY - 1, caretX + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
