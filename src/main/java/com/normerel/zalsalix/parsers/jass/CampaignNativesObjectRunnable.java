/*
 * Holds an untyped object and two booleans as a Runnable that calls one of five static methods,
 * four on CampaignNatives and one on ReforgedInputNatives, picked by classId.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CampaignNativesObjectRunnable implements Runnable {
    // Selects which callback this instance forwards to; the target is a CampaignNatives or a ReforgedInputNatives
    public final byte classId;
    /**
     * Its runtime type must match classId: ids 0 to 3 cast it to CampaignNatives and every other
     * id casts it to ReforgedInputNatives. A mismatch throws ClassCastException when run()
     * executes, not at construction.
     */
    public final Object object;
    public final boolean first;
    public final boolean second;

    public CampaignNativesObjectRunnable(final Object object, final boolean first, final boolean second,
            final byte classId) {
        this.classId = classId;
        this.object = object;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (classId) {
        case 0:
            CampaignNatives.$r8$lambda$7m_I9DX_ngNXpSib_q6u_8aiT30((CampaignNatives) object, first, second);
            break;
        case 1:
            CampaignNatives.$r8$lambda$CHtWKQWuG67RDBKJTRD1TaLDw1Q((CampaignNatives) object, first, second);
            break;
        case 2:
            CampaignNatives.$r8$lambda$VsJJXOhj0hdfyRXMTnQJWoxSqh0((CampaignNatives) object, first, second);
            break;
        case 3:
            CampaignNatives.$r8$lambda$qCeJ1VhBC0Z8j1GXMjymd5Jvjpg((CampaignNatives) object, first, second);
            break;
        default:
            ReforgedInputNatives.$r8$lambda$Zg5Bz_qIyJue64SGXwqZ0JiyKXQ((ReforgedInputNatives) object, first, second);
            break;
        }
    }
}
