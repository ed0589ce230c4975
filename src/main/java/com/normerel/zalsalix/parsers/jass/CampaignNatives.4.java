package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderDoodad;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.LocalUiLink;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CCampaignProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CGameCache;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CStoredUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CheckpointSaves;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRace;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.MeleeUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;
import java.util.List;

/**
 * JASS natives for campaign progress, save files, game caches, destructables and spell effects.
 * Natives that touch rendering forward their work through the UI link instead of changing render
 * objects directly.
 */
final class CampaignNatives {
  private final War3MapViewer viewer;
  private final ZalsalixUI ui;
  private final CSimulation simulation;
  private final LocalUiLink link;

  /**
   * A change to one render spell effect. The factory methods return null instead of a change when
   * their handle argument is null.
   */
  interface EffectChange {
    void apply(RenderSpellEffect effect);
  }

  private JassValue nativeSetCustomCampaignButtonVisible(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    // Outside a campaign mission the call is ignored.
    if (isCampaignMission()) {
      CCampaignProgress.setCustomCampaignButtonVisible(integer(args, 0), bool(args, 1));
    }
    return null;
  }

  private JassValue nativeIsCustomCampaignButtonVisible(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    // Outside a campaign mission this is false without querying the stored progress.
    return BooleanJassValue
      .of(isCampaignMission() && CCampaignProgress.isCustomCampaignButtonVisible(integer(args, 0)));
  }

  private void restartAsNextLevel() {
    // The restart flag is set first so it is already in place when endGame runs.
    this.viewer.setRestartAsNextLevel();
    this.ui.endGame(false);
  }

  private JassValue nativeRestartAsNextLevelAfterSave(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    // The restart waits until any pending save has finished, so the save is written before the
    // game ends.
    this.viewer.runAfterPendingSave(this::restartAsNextLevel);
    return null;
  }

  private void showLoadDialog() {
    MeleeUI meleeUI = meleeUI();
    if (meleeUI != null) {
      meleeUI.displayLoadDialog();
    }
  }

  private JassValue nativeSendShowLoadDialog(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    // The dialog is opened through the UI link. meleeUI may be null there, in which case nothing
    // is shown.
    this.link.send(61, this::showLoadDialog);
    return null;
  }

  private static JassValue nativeSetTutorialCleared(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CCampaignProgress.setTutorialCleared(bool(args, 0));
    return null;
  }

  private static JassValue nativeSetMenuCampaignIndex(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CCampaignProgress.setMenuCampaignIndex(integer(args, 0));
    return null;
  }

  private static JassValue nativeSetClassicMenuCampaignIndexForRace(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CRace race = object(args, 0);
    // A null race is treated like a race with no classic campaign: -1 leaves the stored index
    // unchanged.
    int campaign = race == null ? -1 : classicCampaignOfRace(race.getId());
    if (campaign != -1) {
      CCampaignProgress.setClassicMenuCampaignIndex(campaign);
    }
    return null;
  }

  private JassValue nativeForceCampaignSelectScreen(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    this.viewer.getGameExit().forceCampaignSelectScreen();
    return null;
  }

  private void endGameWithNextLevel(String mapName, boolean showScoreScreen) {
    // Next level and score-screen flag are both set before endGame, and endGame gets the same
    // score-screen flag.
    viewer.getGameExit().setNextLevel(mapName, null);
    viewer.getGameExit().setNextLevelScoreScreen(showScoreScreen);
    ui.endGame(showScoreScreen);
  }

  private JassValue nativeSetNextLevelAfterPendingSave(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    // Both arguments are read now, before the deferral, so the lambda keeps the values of this
    // call rather than reading the argument list later.
    String mapName = campaignEditionLevel(string(args, 0));
    boolean showScoreScreen = bool(args, 1);
    viewer.runAfterPendingSave(
      () -> endGameWithNextLevel(mapName, showScoreScreen));
    return null;
  }

  private static JassValue nativeHasSavedGame(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    // A null script string goes through noneIfNull before the save path is built.
    return BooleanJassValue
      .of(CSaveStorage.savedGame(noneIfNull(string(args, 0))).exists());
  }

  private static JassValue nativeCopySavedGame(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    FileHandle source = CSaveStorage.savedGame(noneIfNull(string(args, 0)));
    // A missing source reports false without attempting the copy.
    if (!source.exists()) {
      return BooleanJassValue.FALSE;
    }
    try {
      source.copyTo(CSaveStorage.savedGame(noneIfNull(string(args, 1))));
      return BooleanJassValue.TRUE;
    } catch (GdxRuntimeException e) {
      System.err.println("CopySaveGame failed: " + e.getMessage());
      return BooleanJassValue.FALSE;
    }
  }

  private static JassValue nativeDeleteSaveFolder(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    FileHandle folder = CSaveStorage.saveFolder(noneIfNull(string(args, 0)));
    // saveFolder may give null. Null or a path that is not a directory both report false without
    // deleting anything.
    if (folder == null || !folder.isDirectory()) {
      return BooleanJassValue.FALSE;
    }
    return BooleanJassValue.of(folder.deleteDirectory());
  }

  private static JassValue nativeRenameSaveFolder(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    FileHandle source = CSaveStorage.saveFolder(noneIfNull(string(args, 0)));
    FileHandle target = CSaveStorage.saveFolder(noneIfNull(string(args, 1)));
    // The rename only goes ahead when both folders resolve, the source is a directory and the
    // target does not exist yet, so an existing folder is never overwritten.
    if ((source == null) || (target == null) || !source.isDirectory() || target.exists()) {
      return BooleanJassValue.FALSE;
    }
    try {
      source.moveTo(target);
    } catch (GdxRuntimeException e) {
      System.err.println("RenameSaveDirectory failed: " + e.getMessage());
      return BooleanJassValue.FALSE;
    }
    // Success is judged by the target being a directory after the move, not by moveTo returning
    // normally.
    return BooleanJassValue.of(target.isDirectory());
  }

  private JassValue nativeRequestSaveGameFromScript(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    viewer.requestSaveGame(CSaveStorage.savedGame(noneIfNull(string(args, 0))));
    return null;
  }

  private JassValue nativeRequestLoadGameFromScript(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    viewer.requestLoadGame(CSaveStorage.savedGame(noneIfNull(string(args, 0))), true);
    return null;
  }

  private JassValue nativeSaveGameAndRecordCheckpoint(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    FileHandle save = CSaveStorage.savedGame(noneIfNull(string(args, 0)));
    viewer.requestSaveGame(save);
    // recording a checkpoint may evict an older one, whose file is deleted here
    CheckpointSaves.delete(viewer.scriptUiState.getCheckpointSaves().record(save));
    return null;
  }

  private JassValue nativeSetRestartMissionDisabledFromScript(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    viewer.setRestartMissionDisabled(bool(args, 0));
    return null;
  }

  private JassValue nativeDoNotSaveReplayFromScript(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    viewer.doNotSaveReplay();
    return null;
  }

  private JassValue nativeCreateDestructableFromScript(HandleJassType returnType, List<JassValue> args,
      GlobalScope globals, TriggerExecutionScope scope) {
    CDestructable destructable = this.simulation.createDestructable(new War3ID(integer(args, 0)), real(args, 1),
        real(args, 2), real(args, 3), real(args, 4), integer(args, 5));
    // created dead
    destructable.setLife(this.simulation, 0.0f);
    return new HandleJassValue(returnType, destructable);
  }

  private JassValue nativeCreateDestructableZFromScript(HandleJassType returnType, List<JassValue> args,
      GlobalScope globals, TriggerExecutionScope scope) {
    final CDestructable destructable = this.simulation.createDestructableZ(new War3ID(integer(args, 0)),
        real(args, 1), real(args, 2), real(args, 3), real(args, 4), real(args, 5), integer(args, 6));
    // created dead
    destructable.setLife(this.simulation, 0.0f);
    return new HandleJassValue(returnType, destructable);
  }

  private void setDestructableVertexColor(CDestructable d, float r, float g, float b, float a) {
    // Only an MdxComplexInstance takes the colour. Any other instance type, or a missing render
    // peer, leaves the call without effect.
    final RenderDoodad doodad = (d == null) ? null : this.viewer.getRenderPeer(d);
    if (doodad != null && doodad.instance instanceof MdxComplexInstance) {
      ((MdxComplexInstance) doodad.instance).setVertexColor(r, g, b, a);
    }
  }

  private JassValue nativeSendDestructableVertexColor(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CDestructable d = object(args, 0);
    // Script colour components are scaled from 0..255 to 0..1, e.g. 255 gives 1.0 and 128 gives
    // about 0.502. Nothing is clamped, so 510 gives 2.0.
    float r = integer(args, 1) / 255f;
    float g = integer(args, 2) / 255f;
    float b = integer(args, 3) / 255f;
    float a = integer(args, 4) / 255f;
    // A null destructable is still sent. setDestructableVertexColor then does nothing because it
    // checks for null before asking for the render peer.
    link.send(63,
      () -> setDestructableVertexColor(d, r, g, b, a));
    return null;
  }

  private JassValue nativeSetDestructableMaxLife(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CDestructable d = object(args, 0);
    if (d != null) {
      d.setMaxLife(this.simulation, real(args, 1));
    }
    return null;
  }

  private static JassValue nativeGetDestructableOccluderHeight(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CDestructable d = object(args, 0);
    // A null destructable reads as height 0.
    return RealJassValue.of(d == null ? 0.0 : d.getOccluderHeight());
  }

  private static JassValue nativeSetDestructableOccluderHeight(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CDestructable d = object(args, 0);
    if (d != null) {
      d.setOccluderHeight(real(args, 1));
    }
    return null;
  }

  private void setDestructableVisible(CDestructable d, boolean visible) {
    final RenderDestructable renderPeer = this.viewer.getRenderPeer(d);
    if (renderPeer != null) {
      renderPeer.setHidden(!visible);
    }
  }

  private JassValue nativeSendDestructableVisible(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CDestructable d = object(args, 0);
    // A null destructable sends nothing, so the render-side helpers only ever get a non-null
    // handle from these natives.
    if (d != null) {
      boolean visible = bool(args, 1);
      link.send(63, () -> setDestructableVisible(d, visible));
    }
    return null;
  }

  private void queueDestructableAnimation(CDestructable d, String animation) {
    final RenderDestructable renderPeer = this.viewer.getRenderPeer(d);
    if (renderPeer != null) {
      renderPeer.queueAnimation(animation);
    }
  }

  private JassValue nativeSendDestructableAnimation(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CDestructable d = object(args, 0);
    if (d != null) {
      String animation = noneIfNull(string(args, 1));
      link.send(63, () -> queueDestructableAnimation(d, animation));
    }
    return null;
  }

  private void setDestructableAnimationSpeed(CDestructable d, float speed) {
    final RenderDestructable renderPeer = this.viewer.getRenderPeer(d);
    if (renderPeer != null) {
      renderPeer.setAnimationSpeed(speed);
    }
  }

  private JassValue nativeSendDestructableAnimationSpeed(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CDestructable d = object(args, 0);
    if (d != null) {
      float speed = real(args, 1);
      link.send(63, () -> setDestructableAnimationSpeed(d, speed));
    }
    return null;
  }

  /**
   * These apply helpers read args when the change is applied. The factories below read their
   * handle once, when the change is built.
   */
  private static void applyScriptPositionX(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptPosition(real(args, 1), null, null, false);
  }

  private static void applyScriptPositionY(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptPosition(null, real(args, 1), null, false);
  }

  private static void applyScriptPositionZ(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptPosition(null, null, real(args, 1), false);
  }

  private static void applyScriptPositionZFlagged(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptPosition(null, null, real(args, 1), true);
  }

  private static void applyScriptPositionXYZ(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptPosition(real(args, 1), real(args, 2), real(args, 3), false);
  }

  private static EffectChange scriptPositionChange(List<JassValue> args) {
    // A null point yields no change. x and y are copied now, so the change does not depend on the
    // point afterwards.
    AbilityPointTarget point = object(args, 1);
    if (point == null) {
      return null;
    }
    float x = point.x;
    float y = point.y;
    return effect -> effect.setScriptPosition(x, y, null, false);
  }

  private static void applyUniformScale(RenderSpellEffect effect, List<JassValue> args) {
    effect.getModelInstance().setUniformScale(real(args, 1));
  }

  private static void applyVertexColor(RenderSpellEffect effect, List<JassValue> args) {
    // Only RGB is replaced. The current alpha is read back and kept.
    float alpha = effect.getModelInstance().vertexColor[3];
    effect.getModelInstance().setVertexColor(colorByte(args, 1), colorByte(args, 2), colorByte(args, 3), alpha);
  }

  private static void applyVertexAlpha(RenderSpellEffect effect, List<JassValue> args) {
    effect.getModelInstance().setVertexAlpha(colorByte(args, 1));
  }

  private static EffectChange teamColorChange(List<JassValue> args) {
    CPlayer player = object(args, 1);
    if (player == null) {
      return null;
    }
    // The colour is read when the change is built, so a later colour change on the player does not
    // affect it.
    int color = player.getColor();
    return effect -> effect.getModelInstance().setTeamColor(color);
  }

  private static void applyAnimationSpeed(RenderSpellEffect effect, List<JassValue> args) {
    effect.getModelInstance().setAnimationSpeed(real(args, 1));
  }

  private static void applyScriptTime(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptTime(real(args, 1));
  }

  private static void applyScriptOrientation(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptOrientation(real(args, 1), real(args, 2), real(args, 3));
  }

  private static void applyScriptYaw(RenderSpellEffect effect, List<JassValue> args) {
    // Only one angle changes, and the other two are read back from the effect.
    effect.setScriptOrientation(real(args, 1), effect.getScriptPitch(), effect.getScriptRoll());
  }

  private static void applyScriptPitch(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptOrientation(effect.getYaw(), real(args, 1), effect.getScriptRoll());
  }

  private static void applyScriptRoll(RenderSpellEffect effect, List<JassValue> args) {
    effect.setScriptOrientation(effect.getYaw(), effect.getScriptPitch(), real(args, 1));
  }

  private static JassValue nativeStoreUnitInCache(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    CUnit unit = object(args, 3);
    // A missing cache or unit reports false without storing anything.
    if (cache == null || unit == null) {
      return BooleanJassValue.FALSE;
    }
    return BooleanJassValue.of(
      cache.storeUnit(string(args, 1), string(args, 2), new CStoredUnit(unit)));
  }

  private JassValue nativeRestoreUnitFromCache(HandleJassType returnType, List<JassValue> args,
      GlobalScope globals, TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    CStoredUnit storedUnit = cache == null ? null : cache.getUnit(string(args, 1), string(args, 2));
    CPlayer player = object(args, 3);
    // A missing cache, cache entry or player gives a handle wrapping null, not an error.
    if (storedUnit == null || player == null) {
      return new HandleJassValue(returnType, null);
    }
    return new HandleJassValue(
      returnType,
      storedUnit.restore(this.simulation, player.getId(), real(args, 4), real(args, 5), real(args, 6)));
  }

  private static JassValue nativeFlushGameCache(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    if (cache != null) {
      cache.flush();
    }
    return null;
  }

  private static JassValue nativeFlushGameCacheMission(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    if (cache != null) {
      cache.flushMission(string(args, 1));
    }
    return null;
  }

  private static JassValue nativeStoreCacheInteger(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    if (cache != null) {
      cache.storeInteger(string(args, 1), string(args, 2), integer(args, 3));
    }
    return null;
  }

  private static JassValue nativeStoreCacheReal(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    if (cache != null) {
      cache.storeReal(string(args, 1), string(args, 2), real(args, 3));
    }
    return null;
  }

  private static JassValue nativeStoreCacheBoolean(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    if (cache != null) {
      cache.storeBoolean(string(args, 1), string(args, 2), bool(args, 3));
    }
    return null;
  }

  private static JassValue nativeStoreCacheString(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    // With no cache this is false, and storeString is not called.
    return BooleanJassValue.of(cache != null
        && cache.storeString(string(args, 1), string(args, 2), string(args, 3)));
  }

  private static JassValue nativeGetCacheInteger(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    Integer integer = cache == null ? null : cache.getInteger(string(args, 1), string(args, 2));
    // A missing cache or key reads as 0. The real and boolean getters below fall back to 0.0 and
    // false in the same way.
    return IntegerJassValue.of(integer != null ? integer : 0);
  }

  private static JassValue nativeGetCacheReal(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    Float value = cache == null ? null : cache.getReal(string(args, 1), string(args, 2));
    return RealJassValue.of(value != null ? value : 0.0);
  }

  private static JassValue nativeGetCacheBoolean(List<JassValue> args, GlobalScope globals,
      TriggerExecutionScope scope) {
    CGameCache cache = object(args, 0);
    Boolean value = cache == null ? null : cache.getBoolean(string(args, 1), string(args, 2));
    return BooleanJassValue.of(value != null && value);
  }

}
