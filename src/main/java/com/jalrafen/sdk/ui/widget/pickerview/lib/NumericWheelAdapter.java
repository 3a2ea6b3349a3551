/*
 * Wheel adapter over consecutive integers, each computed on demand rather than stored.
 */
package com.jalrafen.sdk.ui.widget.pickerview.lib;

/**
 * Items minValue..maxValue, shown with two digits
 */
public class NumericWheelAdapter implements WheelAdapter {
    private final int minValue;
    private final int maxValue;

    public NumericWheelAdapter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public int getItemsCount() {
        // Both bounds are inclusive: 0 to 59 gives 60 items.
        return maxValue - minValue + 1;
    }

    @Override
    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        // With minValue 1, index 4 gives "05"; values with three digits are printed in full.
        return String.format("%02d", minValue + index);
    }

    @Override
    public int getMaximumLength() {
        // The character count of the longer bound, at least 2; bounds -100 and 5 give 4, since the
        // minus sign counts.
        return Math.max(2, Math.max(String.valueOf(maxValue).length(), String.valueOf(minValue).length()));
    }
}
