/*
 * Implements Function with a single class that chooses its conversion by the classId set at
 * construction, so a given instance always performs the same conversion. apply casts its argument
 * to the type the chosen branch expects, and an argument of another type throws
 * ClassCastException. Ids 0 to 2, 4 and 6 to 9 delegate to static methods of the named classes.
 * The remaining ids are handled inline.
 */
package com.normerel.zalsalix.parsers.fdf;

import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.util.JassLog;
import com.normerel.interpreter.ast.util.JassProfiler;
import com.normerel.interpreter.ast.value.UnknownEnumHandle;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.util.AbstractListItemProperty;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.mdx.ReplaceableIds;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CUnitData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.pathing.PathingProfile;

import java.io.File;
import java.util.LinkedList;
import java.util.function.Function;

import org.apache.commons.compress.archivers.zip.ZipMethod;

public final class DispatchingFunction implements Function {
    /**
     * Any value outside 0 to 11, including a negative one, reaches the default branch.
     */
    public final byte classId;

    public DispatchingFunction(final byte classId) {
        this.classId = classId;
    }

    @Override
    public Object apply(final Object t) {
        switch (this.classId) {
            case 0:
                return GameUI.$r8$lambda$pxOycJ9ZluvpbKEg_inef6bBpcc((String) t);
            case 1:
                return GlobalScope.$r8$lambda$spLgiFoHYeQqxyf8vxXX0rQ4L2s((String) t);
            case 2:
                return JassLog.$r8$lambda$NN6XQfhCAoS50ujAkpTkVHc4QyU((File) t);
            case 3:
                return ((File) t).getName();
            case 4:
                return JassProfiler.$r8$lambda$7h1_HU2c6C5R2v_aIn7F77adqXQ((JassThread) t);
            case 5:
                // The Integer is unboxed into a new handle on each call.
                return new UnknownEnumHandle((Integer) t);
            case 6:
                return ReplaceableIds.$r8$lambda$PBQW2XJVBVFUCOVefQhB0vQfT2c((DataSource) t);
            case 7:
                return PathingGrid.$r8$lambda$_9DQdE_QbpnVhtFSU74ldRUyKaw((Long) t);
            case 8:
                return CUnitData.$r8$lambda$_clm4fZJm9oAlNe6d3OoT7DEaUY((War3ID) t);
            case 9:
                return PathingProfile.$r8$lambda$EEVgN6OO8ARHkCSf5DUyJG_zzno((String) t);
            case 10:
                return ((AbstractListItemProperty) t).getRawValue();
            case 11:
                final String value = (String) t;
                // The string is not read. Each call returns a new, empty list.
                return new LinkedList<>();
            default:
                // The argument must be a ZipMethod, and its numeric method code is returned.
                return ((ZipMethod) t).getCode();
        }
    }
}
