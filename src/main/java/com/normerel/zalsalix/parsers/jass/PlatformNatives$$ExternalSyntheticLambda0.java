/*
 * A Predicate whose test depends on the kind byte: 0 checks that a String starts with the captured
 * String, 1 passes the captured War3ID and the tested CAbility to a ReforgedMiscNatives method,
 * and any other kind checks whether a CLeaderboard is the captured one.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CLeaderboard;

import java.util.function.Predicate;

public final class PlatformNatives$$ExternalSyntheticLambda0 implements Predicate {
    public final byte kind;
    public final Object captured;

    /**
     * The captured object must suit the kind given here, or test throws ClassCastException.
     */
    public PlatformNatives$$ExternalSyntheticLambda0(Object obj, byte b) {
        this.kind = b;
        this.captured = obj;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        switch (this.kind) {
            case 0:
                return ((String) obj).startsWith((String) this.captured);
            case 1:
                return ReforgedMiscNatives.$r8$lambda$wKPRXjIAsvKpDbMbTmrjDRI2hio((War3ID) this.captured, (CAbility) obj);
            default:
                CLeaderboard cLeaderboard = (CLeaderboard) this.captured;
                CLeaderboard cLeaderboard2 = (CLeaderboard) obj;
                return cLeaderboard == cLeaderboard2;
        }
    }
}
