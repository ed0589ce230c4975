/*
 * Forwards string field writes: the byte id stored at construction chooses which static
 * ObjectFieldNatives method gets the natives object, the cast target and the new string, and that
 * method's boolean is returned.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public final class ObjectFieldNatives$StringSetDispatcher implements ObjectFieldNatives.StringSet {
    // Selects which ObjectFieldNatives setter this instance forwards to
    public final byte classId;

    public ObjectFieldNatives$StringSetDispatcher(final byte classId) {
        this.classId = classId;
    }

    @Override
    public final boolean set(final ObjectFieldNatives natives, final Object target, final String value) {
        return switch (this.classId) {
            case 0 -> ObjectFieldNatives.$r8$lambda$95GA8ENTIMNv950abF9jg9OdC_o(natives, (CUnit) target, value);
            case 1 -> ObjectFieldNatives.$r8$lambda$k_te3oFEQMcJEEslwwj5YajkTLs(natives, (CUnit) target, value);
            case 2 -> ObjectFieldNatives.$r8$lambda$JQ0Q_Q7WiNB4xQDxmbH9rMjv7hY(natives, (CItem) target, value);
            // Ids 0 and 1 expect a CUnit target, while 2 and this default expect a CItem; every id
            // above 2 or below 0 lands here.
            default -> ObjectFieldNatives.$r8$lambda$hiK7p3AFXeC7Lsqv2zywmYO9hvc(natives, (CItem) target, value);
        };
    }
}
