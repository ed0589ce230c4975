/*
 * Gathers many single-method callbacks into one class that implements nine interfaces. Each one
 * forwards to a single action on the stored target object. The byte tag matters only in call and
 * expire, which each have more than one possible action. The other methods ignore the tag and
 * always cast the target to one fixed type. A caller must build the object with a target whose
 * type fits the interface it will be used through, or the cast fails when the method runs.
 */
package com.normerel.zalsalix.lan;

import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.datasources.IndependentStream;
import com.normerel.zalsalix.parsers.facefx.FaceFxAnimIndex;
import com.normerel.zalsalix.parsers.facefx.FaceFxLibrary;
import com.normerel.zalsalix.parsers.fdf.frames.MenuFrame;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.StreamBytes;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitEnumFunction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.human.bloodmage.phoenix.CAbilityPhoenixFire;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.AbstractCAbilityTypeDefinition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CAbstractRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.AbstractCBehaviorBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.inventory.CBehaviorDropItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CExactExpiry;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitInRangeEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.replay.ReplayPanel;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

import net.zalsalix.lan.client.LanClient;
import net.zalsalix.lan.protocol.LanMessages.Vote;

public final /* synthetic */ class LanGameStart$$ExternalSyntheticLambda1 implements IndependentStream.Opener, LanPlay.Actions, FaceFxAnimIndex.Loader, StreamBytes.Parser, CUnitEnumFunction, CAbilityType.LevelDataFactory, CExactExpiry.Action, CommonTriggerExecutionScope.UnitEventScopeBuilder, MenuFrame.MenuClickListener {
    /**
     * Read only by call and expire; every other method acts the same whatever its value.
     */
    public final /* synthetic */ byte $r8$classId;
    /**
     * Target cast to a different type by each method, so one instance is usable only through the
     * interfaces its target fits.
     */
    public final /* synthetic */ Object f$0;

    public /* synthetic */ LanGameStart$$ExternalSyntheticLambda1(Object obj, byte b) {
        this.$r8$classId = b;
        this.f$0 = obj;
    }

    @Override // com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitEnumFunction
    public final boolean call(CUnit cUnit) {
        byte b = this.$r8$classId;
        Object obj = this.f$0;
        // Tag 4 goes to the phoenix fire ability and tag 7 to the build behavior; any other tag
        // treats the target as a CUnitInRangeEvent. The boolean result passes back unchanged to
        // whatever enumerates units.
        switch (b) {
            case 4:
                return CAbilityPhoenixFire.$r8$lambda$YBlVgX5PUQgh7VVtsfJxb9teFWg((CAbilityPhoenixFire) obj, cUnit);
            case 7:
                // The target here is a plain boolean array, not an object of the class whose
                // method is called.
                return AbstractCBehaviorBuild.$r8$lambda$iCvWKYrxuIByoPwJC_LwhBWIT5A((boolean[]) obj, cUnit);
            default:
                return CUnitInRangeEvent.$r8$lambda$0wr4bGb6JR8LhkwzUsx4IaafCyc((CUnitInRangeEvent) obj, cUnit);
        }
    }

    @Override // com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityType.LevelDataFactory
    public final Object create(GameObject gameObject, int i) {
        // Forwards the object and the level index unchanged to the definition's own
        // createLevelData.
        return ((AbstractCAbilityTypeDefinition) this.f$0).createLevelData(gameObject, i);
    }

    @Override // com.normerel.zalsalix.datasources.IndependentStream.Opener
    public final InputStream open() {
        // Each open() call reopens through the same File target, so every stream comes from the
        // file as it stands at that moment.
        return FolderDataSource.$r8$lambda$m2Dp8UEVsKijkIz76h1PxIShqnA((File) this.f$0);
    }

    @Override // com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope.UnitEventScopeBuilder
    public final CommonTriggerExecutionScope create(JassGameEventsWar3 jassGameEventsWar3, Trigger trigger, CUnit cUnit) {
        return CPlayer.$r8$lambda$OQBtxm2kB4RWcC_RQn1MAs2kBMM((CPlayer) this.f$0, jassGameEventsWar3, trigger, cUnit);
    }

    @Override // com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CExactExpiry.Action
    public final void expire(CSimulation cSimulation) {
        // Tag 6 runs the ranged behavior's action; every other tag treats the target as a
        // CBehaviorDropItem.
        switch (this.$r8$classId) {
            case 6:
                CAbstractRangedBehavior.$r8$lambda$fNnwNRO6ucIkQ4EQoGEfpU_wLZA((CAbstractRangedBehavior) this.f$0, cSimulation);
                return;
            default:
                CBehaviorDropItem.$r8$lambda$dE6290fPQS4_f6zIxdAm30VTLYQ((CBehaviorDropItem) this.f$0, cSimulation);
                return;
        }
    }

    @Override // com.normerel.zalsalix.lan.LanPlay.Actions
    public final void vote(int i) {
        LanClient lanClient = (LanClient) this.f$0;
        // Sends a new Vote message carrying the kind as given, just as the Actions built in
        // LanGameStart.play() does.
        lanClient.send(new Vote(i));
    }

    @Override // com.normerel.zalsalix.parsers.facefx.FaceFxAnimIndex.Loader
    public final byte[] load(String str) {
        return FaceFxLibrary.$r8$lambda$kURCvAlcGC_rHBEFl8YQKpHzm9I((FaceFxLibrary) this.f$0, str);
    }

    @Override // com.normerel.zalsalix.util.StreamBytes.Parser
    public final Object parse(ByteBuffer byteBuffer) {
        return MdxModel.$r8$lambda$cBbGBT02VBWQXDmIfXlWeBYAc5A((MdxModel) this.f$0, byteBuffer);
    }

    @Override // com.normerel.zalsalix.parsers.fdf.frames.MenuFrame.MenuClickListener
    public final void onClick(int i, int i2) {
        // Passes both click values through in the same order.
        ReplayPanel.$r8$lambda$sz5xNr7V6SH5mTWPP7CSF9viPlg((ReplayPanel) this.f$0, i, i2);
    }
}
