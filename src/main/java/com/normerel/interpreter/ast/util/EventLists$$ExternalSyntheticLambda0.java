/*
 * Holds two objects and a kind byte, and builds an iterator from them when iterator() is called.
 * With kind 0, the first object is an ArrayList snapshot and the second a live List. The iterator
 * walks the snapshot and yields only elements that, when reached, are still at the same index by
 * identity or still contained in the live list. Any other kind passes both objects to a static
 * MdlxGenericObject helper.
 */
package com.normerel.interpreter.ast.util;

import com.zalribex.rms.parsers.mdlx.MdlxGenericObject;
import com.zalribex.rms.parsers.mdlx.mdl.MdlTokenInputStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final /* synthetic */ class EventLists$$ExternalSyntheticLambda0

implements Iterable {
    /**
     * Chooses which iterator iterator() builds; only 0 has its own branch.
     */
    public final /* synthetic */ byte kind;
    public final /* synthetic */ Object first;
    public final /* synthetic */ Object second;

    public /* synthetic */ EventLists$$ExternalSyntheticLambda0(Object obj, Object obj2, byte b) {
        this.kind = b;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final Iterator iterator() {
        byte b = this.kind;
        Object obj = this.first;
        Object obj2 = this.second;
        switch (b) {
            case 0:
                final ArrayList arrayList = (ArrayList) obj;
                final List list = (List) obj2;
                return new Iterator() {
                    private int index;
                    private Object upcoming;

                    @Override
                    public boolean hasNext() {
                        // Advances until a candidate is accepted or the snapshot ends. A cached
                        // upcoming element makes repeated hasNext calls return at once without
                        // advancing. Null elements never set upcoming, so they are skipped.
                        while (upcoming == null && index < arrayList.size()) {
                            final Object candidate = arrayList.get(index++);
                            // Match by position first, then by equality.
                            final int position = index - 1;
                            // Example: with snapshot [a, b, c] and live [a, c], a matches at index
                            // 0 and b is absent, so it is skipped. c fails the index test, since 2
                            // is past size 2, but it is contained, so a and c are yielded.
                            if ((position < list.size() && list.get(position) == candidate)
                                    || list.contains(candidate)) {
                                this.upcoming = candidate;
                            }
                        }
                        return upcoming != null;
                    }

                    @Override
                    public Object next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        final Object next = this.upcoming;
                        // Clearing upcoming makes the next hasNext look further along the
                        // snapshot.
                        this.upcoming = null;
                        return next;
                    }
                };
            default:
                return MdlxGenericObject.$r8$lambda$s8cgJHobSz5IBtJM__X7P9uqxSE((MdlxGenericObject) obj, (MdlTokenInputStream) obj2);
        }
    }
}
