package org.dradelix.integrateddynamics.core.logicprogrammer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

import javax.annotation.Nullable;

/**
 * The layout of the parameter chips in the operator part.
 * Depicts the chips in horizontal order, with an additional button to add a new parameter.
 * A special button is added when there are more parameters than fit.
 * Parameters which do not fit in a row are shifted over to the next one.
 *
 * @param chips The position and size of all parameters which fit on the rows and can be represented by chips.
 * @param more The position and size of the more button.
 * @param button The position and size of the button to add a new parameter.
 */
public record ParameterChipLayout(List<int[]> chips, @Nullable int[] more, int[] button) {

    /**
     * Layout the given parameter chips on the given panel.
     *
     * @param chipWidths The width of the chips of the parameters, in order.
     * @param moreWidth The width of the more button, provided the number of parameters that do not get a chip.
     * @param buttonWidth The width of the add parameter button.
     * @param x The left of the panel which hosts the rows.
     * @param y The top of the first row.
     * @param width The width of the panel which hosts the rows.
     * @param rowHeight The height of the rows.
     * @param rows The number of rows available.
     * @return The layout of the parameters and buttons on the panel.
     */
    public static ParameterChipLayout layout(int[] chipWidths, IntUnaryOperator moreWidth, int buttonWidth,
                                             int x, int y, int width, int rowHeight, int rows) {
        // Place as many chips as fit first.
        // Then try those chips followed by a more button for the hidden ones and the add button.
        // If this does not fit, drop chips one by one until it does.
        Rows placed = new Rows(x, y, width, rowHeight, rows);
        // This greedy pass fixes the most chips that could ever be shown. The positions it records
        // are reused below, because placing the same widths from the same start always gives the
        // same positions.
        List<int[]> chips = new ArrayList<>();
        for (int chipWidth : chipWidths) {
            int[] chip = placed.place(chipWidth);
            if (chip == null) {
                break;
            }
            chips.add(chip);
        }
        // Counts down from the greedy count, so the first count for which the more button and the
        // add button still fit is the largest one possible.
        for (int shown = chips.size(); shown >= 0; shown--) {
            Rows rest = new Rows(x, y, width, rowHeight, rows);
            for (int i = 0; i < shown; i++) {
                rest.place(chipWidths[i]);
            }
            int hidden = chipWidths.length - shown;
            // The more button's width depends on how many parameters are hidden. It is only placed
            // when at least one is hidden.
            int[] more = hidden > 0 ? rest.place(moreWidth.applyAsInt(hidden)) : null;
            // If a needed more button did not fit, the add button is not tried and one chip fewer
            // is attempted.
            int[] button = (hidden == 0 || more != null) ? rest.place(buttonWidth) : null;
            if (button != null) {
                return new ParameterChipLayout(chips.subList(0, shown), more, button);
            }
        }

        // Fallback when not even the buttons fit: place them at the start without chips.
        return new ParameterChipLayout(List.of(),
                chipWidths.length > 0 ? new int[]{x, y, moreWidth.applyAsInt(chipWidths.length)} : null,
                new int[]{x, y, buttonWidth});
    }

    /**
     * The rows of a layout, flowing elements which don't fit over to the next one.
     */
    private static class Rows {
        private final int left;
        private final int right;
        private final int rowHeight;
        private final int bottom;
        private int x;
        private int y;

        private Rows(int x, int y, int width, int rowHeight, int rows) {
            this.left = x;
            this.right = x + width;
            this.rowHeight = rowHeight;
            this.bottom = y + rows * rowHeight;
            this.x = x;
            this.y = y;
        }

        /**
         * Place an element of the given width after the previous one, or at the start of the next row if it does not fit in the current row.
         *
         * @param width The width of the element.
         * @return The position and size of the element, or {@code null} when it does not fit.
         */
        @Nullable
        private int[] place(int width) {
            int chipX = this.x;
            int chipY = this.y;
            // An element only wraps when it is not already at the start of a row. An element wider
            // than the whole row is placed at the row start and overflows to the right rather than
            // wrapping forever.
            if (chipX > this.left && chipX + width > this.right) {
                chipX = this.left;
                chipY += this.rowHeight;
            }
            // The bottom is exclusive: with y = 0, 2 rows and a row height of 12, a row starting
            // at 24 is rejected. A rejected element leaves the cursor unchanged.
            if (chipY >= this.bottom) {
                return null;
            }
            // Each element is followed by a 2 pixel gap: a 30 wide chip at x = 10 puts the next
            // one at 42.
            this.x = chipX + width + 2;
            this.y = chipY;
            return new int[]{chipX, chipY, width};
        }
    }
}
