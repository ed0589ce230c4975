/*
 * Keeps an ordered list of per-player rows, each with a label, a value, display toggles and
 * optional colors, plus a board-wide label, style flags and colors. Rows are keyed by playerIndex:
 * addItem updates the row for that player or appends a new one, while the index-based setters
 * address rows by list position, which removals and sorts change. Every mutating method ends by
 * incrementing the version counter, so a reader can compare it with a saved number to detect
 * change. initAddedFields rebuilds the colorSet flags from whether each color differs from -1.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign;

import com.normerel.interpreter.ast.util.AllocatedHandle;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedAddedFields;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public final class CLeaderboard extends AllocatedHandle implements SavedAddedFields {
    /**
     * Row state; its fields are public and the board's setters write them directly.
     */
    public static final class Item implements SavedAddedFields {
        public String label;
        public int value;
        public int playerIndex;
        public boolean showLabel = true;
        public boolean showValue = true;
        public boolean showIcon = true;
        /**
         * -1 means no color; initAddedFields treats any other value as explicitly set.
         */
        public int labelColor = -1;
        public int valueColor = -1;
        public boolean labelColorSet;
        public boolean valueColorSet;

        /**
         * Derives both flags from the stored colors, so a row with labelColor 5 gets labelColorSet
         * true while one holding -1 gets false.
         */
        @Override
        public void initAddedFields(final Set<String> obsoleteAttributes) {
            this.labelColorSet = this.labelColor != -1;
            this.valueColorSet = this.valueColor != -1;
        }
    }

    private final List<Item> items = new ArrayList<>();
    private String label = "";
    private boolean displayed;
    private boolean showLabel = true;
    private boolean showNames = true;
    private boolean showValues = true;
    private boolean showIcons = true;
    private int labelColor = -1;
    private int valueColor = -1;
    private boolean labelColorSet;
    private boolean valueColorSet;
    private int sizeByItemCount;
    // Bumped on every change so readers can tell whether the board was modified.
    private volatile int version;

    /**
     * Each mutator calls this after its change, even when addItem rewrites a row with the same
     * values, so the version can move with no visible difference.
     */
    private void changed() {
        this.version++;
    }

    public void addItem(final String label, final int value, final int playerIndex) {
        // A player never gets a second row through addItem, because an existing row is found
        // first.
        final int itemIndex = getPlayerIndex(playerIndex);
        final Item item;
        if (itemIndex != -1) {
            // The existing row keeps its position, style toggles and colors; only label and value
            // are replaced.
            item = this.items.get(itemIndex);
            item.label = label;
            item.value = value;
        }
        else {
            item = new Item();
            item.label = label;
            item.value = value;
            item.playerIndex = playerIndex;
            this.items.add(item);
        }
        changed();
    }

    public void clear() {
        this.items.clear();
        changed();
    }

    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Returns the backing list itself, so the caller sees later sorts and removals.
     */
    public List<Item> getItems() {
        return this.items;
    }

    public String getLabel() {
        return this.label;
    }

    public int getLabelColor() {
        return this.labelColor;
    }

    /**
     * Linear scan that returns the list position of the first row for this player, or -1 when none
     * matches.
     */
    public int getPlayerIndex(final int playerIndex) {
        for (int itemIndex = 0; itemIndex < this.items.size(); itemIndex++) {
            if (this.items.get(itemIndex).playerIndex == playerIndex) {
                return itemIndex;
            }
        }
        return -1;
    }

    public int getSizeByItemCount() {
        return this.sizeByItemCount;
    }

    public int getValueColor() {
        return this.valueColor;
    }

    public int getVersion() {
        return this.version;
    }

    public boolean hasPlayerItem(final int playerIndex) {
        return getPlayerIndex(playerIndex) != -1;
    }

    @Override
    public void initAddedFields(final Set<String> obsoleteAttributes) {
        this.labelColorSet = this.labelColor != -1;
        this.valueColorSet = this.valueColor != -1;
    }

    public boolean isDisplayed() {
        return this.displayed;
    }

    public boolean isLabelColorSet() {
        return this.labelColorSet;
    }

    public boolean isShowLabel() {
        return this.showLabel;
    }

    public boolean isShowNames() {
        return this.showNames;
    }

    public boolean isShowValues() {
        return this.showValues;
    }

    public boolean isValueColorSet() {
        return this.valueColorSet;
    }

    /**
     * Out-of-range positions, including the -1 from a missing player, are ignored and leave
     * version unchanged.
     */
    public void removeItem(final int itemIndex) {
        if (itemIndex < 0 || itemIndex >= this.items.size()) {
            return;
        }
        this.items.remove(itemIndex);
        changed();
    }

    public void removePlayerItem(final int playerIndex) {
        // If the player has no row, getPlayerIndex yields -1 and removeItem does nothing.
        removeItem(getPlayerIndex(playerIndex));
    }

    public void setDisplayed(final boolean displayed) {
        this.displayed = displayed;
        changed();
    }

    /**
     * Like the other per-row setters, a bad position is ignored without bumping version.
     */
    public void setItemLabel(final int itemIndex, final String label) {
        if (itemIndex < 0 || itemIndex >= this.items.size()) {
            return;
        }
        this.items.get(itemIndex).label = label;
        changed();
    }

    /**
     * Marks the color as set even when -1 is passed, until initAddedFields recomputes the flag
     * from the value.
     */
    public void setItemLabelColor(final int itemIndex, final int labelColor) {
        if (itemIndex < 0 || itemIndex >= this.items.size()) {
            return;
        }
        this.items.get(itemIndex).labelColor = labelColor;
        this.items.get(itemIndex).labelColorSet = true;
        changed();
    }

    public void setItemStyle(final int itemIndex, final boolean showLabel, final boolean showValue,
            final boolean showIcon) {
        if (itemIndex < 0 || itemIndex >= this.items.size()) {
            return;
        }
        final Item item = this.items.get(itemIndex);
        item.showLabel = showLabel;
        item.showValue = showValue;
        item.showIcon = showIcon;
        changed();
    }

    public void setItemValue(final int itemIndex, final int value) {
        if (itemIndex < 0 || itemIndex >= this.items.size()) {
            return;
        }
        this.items.get(itemIndex).value = value;
        changed();
    }

    public void setItemValueColor(final int itemIndex, final int valueColor) {
        if (itemIndex < 0 || itemIndex >= this.items.size()) {
            return;
        }
        this.items.get(itemIndex).valueColor = valueColor;
        this.items.get(itemIndex).valueColorSet = true;
        changed();
    }

    /**
     * A null label is stored as empty, so getLabel never returns null.
     */
    public void setLabel(final String label) {
        this.label = label == null ? "" : label;
        changed();
    }

    /**
     * The set flag becomes true for any value passed, including -1.
     */
    public void setLabelColor(final int labelColor) {
        this.labelColor = labelColor;
        this.labelColorSet = true;
        changed();
    }

    public void setSizeByItemCount(final int sizeByItemCount) {
        this.sizeByItemCount = sizeByItemCount;
        changed();
    }

    public void setStyle(final boolean showLabel, final boolean showNames, final boolean showValues,
            final boolean showIcons) {
        this.showLabel = showLabel;
        this.showNames = showNames;
        this.showValues = showValues;
        this.showIcons = showIcons;
        changed();
    }

    public void setValueColor(final int valueColor) {
        this.valueColor = valueColor;
        this.valueColorSet = true;
        changed();
    }

    public void sortByLabel(final boolean ascending) {
        // Labels compare in String natural order, which is case-sensitive, so "B" sorts before
        // "a".
        Comparator<Item> comparator = Comparator.comparing(
                (Function<Item, String>) item -> item.label);
        sort(comparator, ascending);
    }

    public void sortByPlayer(final boolean ascending) {
        Comparator<Item> comparator = Comparator.comparingInt(item -> item.playerIndex);
        sort(comparator, ascending);
    }

    public void sortByValue(final boolean ascending) {
        // Values 3, 5, 3 sorted descending become 5, 3, 3.
        Comparator<Item> comparator = Comparator.comparingInt(item -> item.value);
        sort(comparator, ascending);
    }

    /**
     * List.sort is stable and reversed() keeps ties in their prior order, so rows with equal keys
     * keep their relative order in both directions.
     */
    private void sort(Comparator<Item> comparator, final boolean ascending) {
        if (!ascending) {
            comparator = comparator.reversed();
        }
        this.items.sort(comparator);
        changed();
    }
}
