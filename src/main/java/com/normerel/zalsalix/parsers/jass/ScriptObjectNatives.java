/*
 * Registers the script natives for multiboards, multiboard items, trackables and images on the
 * program's native manager. Each native is a lambda over (args, c, s) that reads positional
 * arguments through small visitor helpers. The factories boardGetter, boardSetter, itemSetter and
 * imageSetter wrap short per-field methods so that a null handle argument becomes a fallback value
 * or does nothing. Multiboards, item handles and trackables get ids from the simulation's handle
 * allocator. Changes the renderer must see are posted through the render side to the viewer.
 * register builds one instance whose fields every native captures, then runs the multiboard,
 * trackable and image groups in that order.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.HandleIdAllocator;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CImage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CMultiboard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CTrackable;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Multiboard, trackable and image natives. Constructed and registered once
 * through {@link #register(JassProgram, War3MapViewer)}.
 */
final class ScriptObjectNatives {
    private final JassProgram program;
    private final War3MapViewer viewer;
    /**
     * Read once from viewer.simulation in the constructor, so every native acts on the simulation
     * that existed at registration time.
     */
    private final CSimulation simulation;
    /**
     * Obtained from RenderSide.of(viewer); image and trackable natives post their viewer updates
     * through it rather than calling the viewer directly.
     */
    private final RenderSide render;

    /**
     * A read of one field of a multiboard, for the getters that return a value
     * (the title, the row/column count, the display flags).
     */
    interface BoardGetter {
        /**
         * Called only with a non-null board; boardGetter supplies the fallback for null.
         */
        JassValue get(CMultiboard board);
    }

    private ScriptObjectNatives(final JassProgram program, final War3MapViewer viewer) {
        this.program = program;
        this.viewer = viewer;
        this.simulation = viewer.simulation;
        this.render = RenderSide.of(viewer);
    }

    /**
     * Every native in this class is registered through this one call on the program's native
     * manager.
     */
    private void add(final String name, final JassFunction function) {
        program.getJassNativeManager().createNative(name, function);
    }

    // Reads a value from the board argument; `value` is the fallback for a null
    // board.
    private static JassFunction boardGetter(final BoardGetter getter, final JassValue value) {
        // The same fallback instance is returned on every call with a null board, and the getter
        // never sees null.
        return (args, c, s) -> {
            final CMultiboard board = object(args, 0);
            return board == null ? value : getter.get(board);
        };
    }

    // Applies the setter to the board argument, if it is not null.
    private static JassFunction boardSetter(final BiConsumer<CMultiboard, List<JassValue>> setter) {
        // Always returns null, since these natives yield no value; a null board skips the setter
        // entirely.
        return (args, c, s) -> {
            final CMultiboard board = object(args, 0);
            if (board != null) {
                setter.accept(board, args);
            }
            return null;
        };
    }

    private static boolean bool(final List<JassValue> args, final int i) {
        return args.get(i).visit(BooleanJassValueVisitor.getInstance());
    }

    /**
     * Packs four integer arguments starting at `first` into one int, keeping only the low 8 bits
     * of each, with the first in the top byte. For example, 255, 128, 0, 300 gives 0xFF, 0x80,
     * 0x00 and 0x2C (300 & 0xFF), so the result is 0xFF80002C.
     */
    private static int color(final List<JassValue> args, final int first) {
        return ((integer(args, first) & 0xFF) << 24) //
                | ((integer(args, first + 1) & 0xFF) << 16) //
                | ((integer(args, first + 2) & 0xFF) << 8) //
                | (integer(args, first + 3) & 0xFF);
    }

    private HandleIdAllocator ids() {
        return this.simulation.getHandleIdAllocator();
    }

    // Applies the setter to a valid, not yet destroyed image, then has the render
    // side update it.
    private JassFunction imageSetter(final BiConsumer<CImage, List<JassValue>> setter) {
        // The update is posted after the setter runs, so the viewer sees the new state. A null,
        // invalid or already destroyed image is ignored with no update posted.
        return (args, c, s) -> {
            final CImage image = object(args, 0);
            if (image != null && image.isValid() && !image.isDestroyed()) {
                setter.accept(image, args);
                this.render.post(0, () -> this.viewer.updateImage(image));
            }
            return null;
        };
    }

    private static int integer(final List<JassValue> args, final int i) {
        return args.get(i).visit(IntegerJassValueVisitor.getInstance());
    }

    // Applies the setter to the item behind a multiboard item handle, then tells
    // its board that an item changed.
    private static JassFunction itemSetter(final BiConsumer<CMultiboard.Item, List<JassValue>> setter) {
        // A non-null handle can still yield a null item, and then nothing changes. itemChanged is
        // reached only after a real item was modified, and it goes to the board the handle was
        // made for.
        return (args, c, s) -> {
            final CMultiboard.ItemHandle handle = object(args, 0);
            final CMultiboard.Item item = handle == null ? null : handle.getItem();
            if (item != null) {
                setter.accept(item, args);
                handle.getBoard().itemChanged();
            }
            return null;
        };
    }

    // A `string` argument used as multiboard text is a trigger-string key; this
    // resolves it to its text.
    private String mapString(final List<JassValue> args, final int i) {
        // Without a GameUI the raw argument string is used unchanged.
        final GameUI gameUI = this.viewer.getGameUI();
        return gameUI == null ? string(args, i) : gameUI.getTrigStr(string(args, i));
    }

    // A handle argument that may be null.
    @SuppressWarnings("unchecked")
    private static <T> T object(final List<JassValue> args, final int i) {
        // The cast is unchecked, so a handle of the wrong type fails with ClassCastException where
        // the caller assigns the result, not here.
        final JassValue value = args.get(i);
        return value == null ? null : (T) value.visit(ObjectJassValueVisitor.getInstance());
    }

    private static float real(final List<JassValue> args, final int i) {
        // The visitor's result is narrowed to float, so double precision is lost.
        return args.get(i).visit(RealJassValueVisitor.getInstance()).floatValue();
    }

    /**
     * Each call makes a new instance whose fields are captured by the natives it registers.
     */
    public static void register(final JassProgram program, final War3MapViewer viewer) {
        final ScriptObjectNatives natives = new ScriptObjectNatives(program, viewer);
        natives.registerMultiboards();
        natives.registerTrackables();
        natives.registerImages();
    }

    private static void setImagePosition(final CImage image, final List<JassValue> args) {
        // Argument 0 is the image; x, y and z are arguments 1 to 3.
        image.setPosition(real(args, 1), real(args, 2), real(args, 3));
    }

    private static void setImageType(final CImage image, final List<JassValue> args) {
        image.setImageType(integer(args, 1));
    }

    private static void setImageConstantHeight(final CImage image, final List<JassValue> args) {
        // Argument 1 is the flag and argument 2 the height, passed together in one call.
        image.setConstantHeight(bool(args, 1), real(args, 2));
    }

    private static void setImageShown(final CImage image, final List<JassValue> args) {
        image.setShown(bool(args, 1));
    }

    private static void setImageRenderAlways(final CImage image, final List<JassValue> args) {
        image.setRenderAlways(bool(args, 1));
    }

    private static void setImageRender(final CImage image, final List<JassValue> args) {
        image.setRender(bool(args, 1));
    }

    private static void setImageColor(final CImage image, final List<JassValue> args) {
        // The four color components are arguments 1 to 4, packed by color().
        image.setColor(color(args, 1));
    }

    private static void setImageAboveWater(final CImage image, final List<JassValue> args) {
        // Both booleans, arguments 1 and 2, go in a single call.
        image.setAboveWater(bool(args, 1), bool(args, 2));
    }

    private static void setColumnCount(final CMultiboard board, final List<JassValue> args) {
        board.setColumnCount(integer(args, 1));
    }

    private static void setRowCount(final CMultiboard board, final List<JassValue> args) {
        board.setRowCount(integer(args, 1));
    }

    private static void setItemsStyle(final CMultiboard board, final List<JassValue> args) {
        board.setItemsStyle(bool(args, 1), bool(args, 2));
    }

    private static void setItemsValueColor(final CMultiboard board, final List<JassValue> args) {
        board.setItemsValueColor(color(args, 1));
    }

    private static void setItemsWidth(final CMultiboard board, final List<JassValue> args) {
        board.setItemsWidth(real(args, 1));
    }

    private static void setItemsIcon(final CMultiboard board, final List<JassValue> args) {
        board.setItemsIcon(string(args, 1));
    }

    private static void setMinimized(final CMultiboard board, final List<JassValue> args) {
        board.setMinimized(bool(args, 1));
    }

    private static JassValue isMinimized(final CMultiboard board) {
        return BooleanJassValue.of(board.isMinimized());
    }

    /**
     * Takes the argument list only to fit the boardSetter shape; nothing beyond the board is read.
     */
    private static void clear(final CMultiboard board, final List<JassValue> args) {
        board.clear();
    }

    private static JassValue getColumnCount(final CMultiboard board) {
        return IntegerJassValue.of(board.getColumnCount());
    }

    private static JassValue getRowCount(final CMultiboard board) {
        return IntegerJassValue.of(board.getRowCount());
    }

    private static JassValue isDisplayed(final CMultiboard board) {
        return BooleanJassValue.of(board.isDisplayed());
    }

    private static void setTitleColor(final CMultiboard board, final List<JassValue> args) {
        board.setTitleColor(color(args, 1));
    }

    private static JassValue getTitle(final CMultiboard board) {
        // Builds a new StringJassValue on each call.
        return new StringJassValue(board.getTitle());
    }

    private static void setItemShowFlags(final CMultiboard.Item item, final List<JassValue> args) {
        // Argument 1 sets whether the value is shown, argument 2 whether the icon is shown.
        item.showValue = bool(args, 1);
        item.showIcon = bool(args, 2);
    }

    private static void setItemValueColor(final CMultiboard.Item item, final List<JassValue> args) {
        item.valueColor = color(args, 1);
    }

    private static void setItemWidth(final CMultiboard.Item item, final List<JassValue> args) {
        item.width = real(args, 1);
    }

    private static void setItemIcon(final CMultiboard.Item item, final List<JassValue> args) {
        // The icon path is stored as given, not resolved through trigger strings as values and
        // titles are.
        item.icon = string(args, 1);
    }

    private void registerImages() {
        final HandleJassType image = type("image");
        // Reads the path from argument 0, reals from arguments 1, 2 and 4 to 8, and the type from
        // argument 10. The image handle is always returned. Only a known type whose path exists in
        // the data source is added to the simulation and sent to the viewer. No allocator id is
        // assigned here, unlike multiboards and trackables.
        add("CreateImage", (args, c, s) -> {
            final String path = string(args, 0);
            final int imageType = integer(args, 10);
            final CImage obj = new CImage(path, real(args, 1), real(args, 2), real(args, 4), real(args, 5),
                    real(args, 6), real(args, 7), real(args, 8), imageType);
            if (CImage.isKnownType(imageType) && this.viewer.dataSource.has(path)) {
                this.simulation.addImage(obj);
                this.render.post(0, () -> this.viewer.updateImage(obj));
            }
            return new HandleJassValue(image, obj);
        });
        // Goes through imageSetter, so only a valid, not yet destroyed image is destroyed, and a
        // viewer update is still posted afterward.
        add("DestroyImage", imageSetter((image1, args) -> this.simulation.destroyImage(image1)));
        add("ShowImage", imageSetter(ScriptObjectNatives::setImageShown));
        add("SetImageConstantHeight", imageSetter(ScriptObjectNatives::setImageConstantHeight));
        add("SetImagePosition", imageSetter(ScriptObjectNatives::setImagePosition));
        add("SetImageColor", imageSetter(ScriptObjectNatives::setImageColor));
        add("SetImageRender", imageSetter(ScriptObjectNatives::setImageRender));
        add("SetImageRenderAlways", imageSetter(ScriptObjectNatives::setImageRenderAlways));
        add("SetImageAboveWater", imageSetter(ScriptObjectNatives::setImageAboveWater));
        add("SetImageType", imageSetter(ScriptObjectNatives::setImageType));
    }

    private void registerMultiboards() {
        final HandleJassType multiboard = type("multiboard");
        final HandleJassType item = type("multiboarditem");

        // --- Board ---------------------------------------------------------------

        add("CreateMultiboard", (args, c, s) -> new HandleJassValue(multiboard, ids().assign(new CMultiboard())));
        // Hides the board before releasing its handle.
        this.add("DestroyMultiboard", (args, c, s) -> {
            final CMultiboard board = object(args, 0);
            if (board != null) {
                board.setDisplayed(false);
                // The shown slot is cleared only when it holds this board, so destroying a hidden
                // board leaves another shown board in place.
                if (this.simulation.isShownMultiboard(board)) {
                    this.simulation.setShownMultiboard(null);
                }
                // The id is released last, after the board has been hidden and unlinked from the
                // simulation.
                ids().release(board);
            }
            return null;
        });

        this.add("MultiboardDisplay", boardSetter((board, args) -> {
            final boolean show = bool(args, 1);
            // Showing makes this the shown board; hiding clears it only if it is the
            // shown one.
            if (show) {
                this.simulation.setShownMultiboard(board);
            } else if (this.simulation.isShownMultiboard(board)) {
                this.simulation.setShownMultiboard(null);
            }
            // The board's own flag is set after the simulation's shown slot has been updated, in
            // both branches.
            board.setDisplayed(show);
        }));
        // A null board reads as not displayed.
        this.add("IsMultiboardDisplayed", boardGetter(ScriptObjectNatives::isDisplayed, BooleanJassValue.FALSE));

        this.add("MultiboardMinimize", boardSetter(ScriptObjectNatives::setMinimized));
        this.add("IsMultiboardMinimized", boardGetter(ScriptObjectNatives::isMinimized, BooleanJassValue.FALSE));

        this.add("MultiboardClear", boardSetter(ScriptObjectNatives::clear));

        // The title argument is resolved as a trigger-string key before being stored.
        this.add("MultiboardSetTitleText", boardSetter((board, args) -> board.setTitle(mapString(args, 1))));
        // A null board reads as an empty title.
        this.add("MultiboardGetTitleText", boardGetter(ScriptObjectNatives::getTitle, new StringJassValue("")));
        this.add("MultiboardSetTitleTextColor", boardSetter(ScriptObjectNatives::setTitleColor));

        // A null board reports zero rows, and zero columns on the next line.
        this.add("MultiboardGetRowCount", boardGetter(ScriptObjectNatives::getRowCount, IntegerJassValue.of(0)));
        this.add("MultiboardGetColumnCount", boardGetter(ScriptObjectNatives::getColumnCount, IntegerJassValue.of(0)));
        this.add("MultiboardSetColumnCount", boardSetter(ScriptObjectNatives::setColumnCount));
        this.add("MultiboardSetRowCount", boardSetter(ScriptObjectNatives::setRowCount));

        this.add("MultiboardSetItemsStyle", boardSetter(ScriptObjectNatives::setItemsStyle));
        // Like the title, the value text for all items is resolved through mapString; the icon
        // path below is not.
        this.add("MultiboardSetItemsValue",
                boardSetter((board, args) -> board.setItemsValue(mapString(args, 1))));
        this.add("MultiboardSetItemsValueColor", boardSetter(ScriptObjectNatives::setItemsValueColor));
        this.add("MultiboardSetItemsWidth", boardSetter(ScriptObjectNatives::setItemsWidth));
        this.add("MultiboardSetItemsIcon", boardSetter(ScriptObjectNatives::setItemsIcon));

        // --- Item ----------------------------------------------------------------

        this.add("MultiboardGetItem", (args, c, s) -> {
            // Each call allocates a new ItemHandle with its own id, even for the same cell, so
            // callers must release every handle they get. Row and column are not checked here. A
            // null board yields a handle wrapping null rather than a null result.
            final CMultiboard board = object(args, 0);
            final int row = integer(args, 1);
            final int column = integer(args, 2);
            return board == null ? new HandleJassValue(item, null)
                    : new HandleJassValue(item, ids().assign(new CMultiboard.ItemHandle(board, row, column)));
        });
        this.add("MultiboardReleaseItem", (args, c, s) -> {
            final CMultiboard.ItemHandle handle = object(args, 0);
            if (handle != null) {
                // Frees only the handle's id; the board and its items are left untouched.
                ids().release(handle);
            }
            return null;
        });

        this.add("MultiboardSetItemStyle", itemSetter(ScriptObjectNatives::setItemShowFlags));
        // Item values go through mapString, so trigger-string keys become text.
        this.add("MultiboardSetItemValue", itemSetter((i, args) -> i.value = mapString(args, 1)));
        this.add("MultiboardSetItemValueColor", itemSetter(ScriptObjectNatives::setItemValueColor));
        this.add("MultiboardSetItemWidth", itemSetter(ScriptObjectNatives::setItemWidth));
        this.add("MultiboardSetItemIcon", itemSetter(ScriptObjectNatives::setItemIcon));

        this.add("MultiboardSuppressDisplay", (args, c, s) -> {
            // This sets one flag on the simulation for all multiboards. Its boolean is argument 0,
            // since no board argument is taken.
            this.simulation.setMultiboardsSuppressed(bool(args, 0));
            return null;
        });
    }

    private void registerTrackables() {
        final HandleJassType trackable = type("trackable");
        this.add("CreateTrackable", (args, c, s) -> {
            // The id is assigned before the trackable is added to the simulation. Showing it is
            // posted to the viewer afterward, and the handle is returned in every case.
            final CTrackable obj = ids()
                    .assign(new CTrackable(string(args, 0), real(args, 1), real(args, 2), real(args, 3)));
            this.simulation.addTrackable(obj);
            this.render.post(0, () -> this.viewer.showTrackable(obj));
            return new HandleJassValue(trackable, obj);
        });
    }

    // A null argument, or one whose string value is null, reads as the empty
    // string.
    private static String string(final List<JassValue> args, final int i) {
        final JassValue value = args.get(i);
        final String string = value == null ? null : value.visit(StringJassValueVisitor.getInstance());
        // Mapping null to "" lets callers such as mapString and CImage receive a string in every
        // case.
        return string == null ? "" : string;
    }

    private HandleJassType type(final String name) {
        // Looks the handle type up by name in the program's global scope; each register group
        // calls this once before adding its natives.
        return this.program.getGlobalScope().getHandleType(name);
    }
}
