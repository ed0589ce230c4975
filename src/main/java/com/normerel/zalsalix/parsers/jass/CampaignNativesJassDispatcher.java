/*
 * Exposes one CampaignNatives instance to the JASS interpreter as a JassFunction that forwards
 * each call to one of thirty static CampaignNatives methods, selected by the byte classId fixed at
 * construction. The target gets the instance followed by the call's arguments list, GlobalScope
 * and TriggerExecutionScope unchanged, and its JassValue result is returned directly, so this
 * class adds no argument checking or conversion of its own. One class with a switch serves all
 * thirty targets, and many instances can share one natives object, differing only in classId.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class CampaignNativesJassDispatcher implements JassFunction {
    // Selects which CampaignNatives callback this instance forwards to
    public final byte classId;
    /**
     * Passed as the first argument to every target, so all callbacks of one instance act on the
     * same natives object.
     */
    public final CampaignNatives natives;

    /**
     * The constructor only stores its arguments; it neither validates classId nor rejects a null
     * natives, so a null instance is handed straight to the target.
     */
    public CampaignNativesJassDispatcher(final CampaignNatives natives, final byte classId) {
        this.classId = classId;
        this.natives = natives;
    }

    /**
     * The raw arguments list is forwarded with no check of its size or element types here.
     */
    @Override
    public final JassValue call(final List arguments, final GlobalScope globals,
            final TriggerExecutionScope triggerScope) {
        // The mapping is positional: classId n reaches whatever method case n names, so inserting
        // or reordering cases silently reroutes every instance built with an existing id. For
        // example, classId 28 calls $r8$lambda$JMq3mQBku3A4l_Xpnf7VnURXutM, while 29 or -5 falls
        // to the default.
        switch (classId) {
            case 0:
                return CampaignNatives.$r8$lambda$MxUQnhU5Zy_PkCkeu98ZhWDrNak(natives, arguments, globals, triggerScope);
            case 1:
                return CampaignNatives.$r8$lambda$mRfgKv9NRg3nOqsN4ploRIWYaA8(natives, arguments, globals, triggerScope);
            case 2:
                return CampaignNatives.$r8$lambda$0tt_HGOZguxqc8yPHvqfKGCRV5Q(natives, arguments, globals, triggerScope);
            case 3:
                return CampaignNatives.$r8$lambda$ZMvY3iEGA6cIsz_PZyhP1G7nTPM(natives, arguments, globals, triggerScope);
            case 4:
                return CampaignNatives.$r8$lambda$UnB_GAX6IBAHF54xGtMGfBKugy0(natives, arguments, globals, triggerScope);
            case 5:
                return CampaignNatives.$r8$lambda$t_CvG2hlsoiaxwxDilP4T1vYRGs(natives, arguments, globals, triggerScope);
            case 6:
                return CampaignNatives.$r8$lambda$Fkdo_GUnyXcd3iyliFv_79GnhMc(natives, arguments, globals, triggerScope);
            case 7:
                return CampaignNatives.$r8$lambda$biHlVIv9G7WcIvxWfgLnuOieI38(natives, arguments, globals, triggerScope);
            case 8:
                return CampaignNatives.$r8$lambda$AjbKrMgVYJoEuIVumIAZqhAzL6Y(natives, arguments, globals, triggerScope);
            case 9:
                return CampaignNatives.$r8$lambda$V5T6IXTIUHHRZyBAhePRhUM5xB4(natives, arguments, globals, triggerScope);
            case 10:
                return CampaignNatives.$r8$lambda$0pFA5yWNm6g4032h_1msASa9eu8(natives, arguments, globals, triggerScope);
            case 11:
                return CampaignNatives.$r8$lambda$HDUZtTcVhrKQ6zJnZsmoKMGVjTs(natives, arguments, globals, triggerScope);
            case 12:
                return CampaignNatives.$r8$lambda$GRTW_izYh6mrQZ99WitLDopAkiA(natives, arguments, globals, triggerScope);
            case 13:
                return CampaignNatives.$r8$lambda$W7_0sB3oXCWFMjVjR8gTlLfW_50(natives, arguments, globals, triggerScope);
            case 14:
                return CampaignNatives.$r8$lambda$EoOW_yXZiW0TTBvhI6xcSlQpzPI(natives, arguments, globals, triggerScope);
            case 15:
                return CampaignNatives.$r8$lambda$VotqKrC9ubNWDkKn5bvxWshyX4M(natives, arguments, globals, triggerScope);
            case 16:
                return CampaignNatives.$r8$lambda$SQ7RViJGklQd2owONYoySTiZ9qI(natives, arguments, globals, triggerScope);
            case 17:
                return CampaignNatives.$r8$lambda$GcrBIAEtJxPuc8GGeMoYxaEUJ9k(natives, arguments, globals, triggerScope);
            case 18:
                return CampaignNatives.$r8$lambda$llxagdPEVvVtFB0pcU35txVGYBQ(natives, arguments, globals, triggerScope);
            case 19:
                return CampaignNatives.$r8$lambda$VaVHe2ZzeehE_13CUhHWyX7sh1M(natives, arguments, globals, triggerScope);
            case 20:
                return CampaignNatives.$r8$lambda$yZ__eubOmtY0g8T36FKduEYx9H0(natives, arguments, globals, triggerScope);
            case 21:
                return CampaignNatives.$r8$lambda$jh8AVvH98w6278A97N3TMc97aZQ(natives, arguments, globals, triggerScope);
            case 22:
                return CampaignNatives.$r8$lambda$rXff0Bb8iKYSJymI_YSsZqtNG6k(natives, arguments, globals, triggerScope);
            case 23:
                return CampaignNatives.$r8$lambda$CedyC3oHvDohsEPAHIgKWklYgQk(natives, arguments, globals, triggerScope);
            case 24:
                return CampaignNatives.$r8$lambda$jI2lJDN8gaEgSB03R3PVF_T2JmQ(natives, arguments, globals, triggerScope);
            case 25:
                return CampaignNatives.$r8$lambda$l51BCA4DW5d5QUQZl7yv1XmsQjE(natives, arguments, globals, triggerScope);
            case 26:
                return CampaignNatives.$r8$lambda$7S4dTjDdzbTHZ_2JSO_amf1OIMA(natives, arguments, globals, triggerScope);
            case 27:
                return CampaignNatives.$r8$lambda$nnnbvHnpQ0PKOEGiUcWC9oVQ7oQ(natives, arguments, globals, triggerScope);
            case 28:
                return CampaignNatives.$r8$lambda$JMq3mQBku3A4l_Xpnf7VnURXutM(natives, arguments, globals, triggerScope);
            // The default branch catches every id outside 0 to 28, including all negative bytes,
            // so a bad id calls this target instead of throwing.
            default:
                return CampaignNatives.$r8$lambda$VPagy5UkalVtNfSnEFAyAHHLiCE(natives, arguments, globals, triggerScope);
        }
    }
}
