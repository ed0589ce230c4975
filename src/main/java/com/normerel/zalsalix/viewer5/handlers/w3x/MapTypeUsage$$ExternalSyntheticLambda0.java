/*
 * A Comparator whose ordering is chosen by the byte given to its constructor. 0 orders map entries
 * by their Integer values, ascending; 1 passes two map entries to a MapViewerPrewarm method; any
 * other value passes two MdxComplexInstance objects to a DynamicShadowManager method.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;

import java.util.Comparator;
import java.util.Map;

public final /* synthetic */ class MapTypeUsage$$ExternalSyntheticLambda0 implements Comparator {
    public final /* synthetic */ byte $r8$classId;

    public /* synthetic */ MapTypeUsage$$ExternalSyntheticLambda0(byte b) {
        this.$r8$classId = b;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // Arguments are cast without checks, so an instance used on elements of another type
        // throws ClassCastException.
        switch (this.$r8$classId) {
            case 0:
                return Integer.compare((Integer) ((Map.Entry) obj).getValue(), (Integer) ((Map.Entry) obj2).getValue());
            case 1:
                return MapViewerPrewarm.$r8$lambda$15UDuI40jvYiQNruZ8R1Zb91ZgQ((Map.Entry) obj, (Map.Entry) obj2);
            default:
                return DynamicShadowManager.$r8$lambda$ITUMYuXha4K3wh3nXJ7eSyU86tE((MdxComplexInstance) obj, (MdxComplexInstance) obj2);
        }
    }
}
