/*
 * Implements the JASS natives that act on the game world: blight, tiles and pathing of the ground;
 * game state values, tournament queries, cheats and weather; time of day; and fog of war and point
 * visibility. register() fills the shared native manager with one lambda per native name, and most
 * lambdas hand their argument list to a private method here. Reads and simulation changes go
 * straight to the simulation. Changes to the viewer's drawing (terrain fog, water colour, sky
 * models, enabling or removing weather) are posted through the render field instead. Fog modifiers
 * and weather effects go back to the script as handles wrapping their objects, so later natives
 * can find them again.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Rectangle;
import com.normerel.interpreter.ast.function.JassNativeManager;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.UnknownEnumHandle;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.parsers.jass.triggers.LocationJass;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.PendingWeather;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CReleaseCheats;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CCircleFogModifier;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CFogModifierJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CFogModifierJassMulti;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CFogModifierJassSingle;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CRectFogModifier;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.state.CGameState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentWeather;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderController;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares no state of its own apart from render; jassProgramVisitor, simulation, war3MapViewer,
 * link and helpers such as nullable, realArg, booleanArg, intArg, type, newFogModifier, release
 * and fogState come from CommonNatives.
 */
final class WorldNatives extends CommonNatives {
    /**
     * Java runs field initializers only after the super constructor returns, so war3MapViewer must
     * already be set by CommonNatives when this line runs, or RenderSide.of receives whatever the
     * field holds at that moment.
     */
    private final RenderSide render = RenderSide.of(war3MapViewer);

    /**
     * Builds the object only; no native exists in the manager until register() is called.
     */
    public WorldNatives(final Jass2.CommonEnvironment commonEnvironment) {
        super(commonEnvironment);
    }

    /**
     * Registers the four groups on the one native manager in a fixed order: game state, time of
     * day, fog, then terrain.
     */
    @Override
    public void register() {
        this.registerGameState();
        this.registerTimeOfDay();
        this.registerFog();
        this.registerTerrain();
    }

    /**
     * The ground: its blight (the player does not matter), its tiles and cliff levels, and the
     * pathing that its cells allow, which IsTerrainPathable tells the other way round: true where
     * the terrain does not let that kind pass.
     */
    private void registerTerrain() {
        final JassNativeManager natives = jassProgramVisitor.getJassNativeManager();
        // Argument 0, the player, is never read; x, y, radius and the blight flag come from
        // arguments 1 to 4, and square is false, so the area is the circle of that radius.
        natives.createNative("SetBlight", (args, globalScope, triggerScope) -> blight(realArg(args, 1),
                realArg(args, 2), realArg(args, 3), false, booleanArg(args, 4)));
        // A null location changes nothing and returns null, the same result the other branch
        // gives, because blight always returns null.
        natives.createNative("SetBlightLoc", (args, globalScope, triggerScope) -> {
            final LocationJass location = nullable(args, 1, ObjectJassValueVisitor.getInstance());
            return location == null ? null
                    : blight(location.getX(), location.getY(), realArg(args, 2), false, booleanArg(args, 3));
        });
        // The radius is fixed at 0 and square is true, so only the smallest square around the
        // point is changed.
        natives.createNative("SetBlightPoint", (args, globalScope, triggerScope) -> blight(realArg(args, 1),
                realArg(args, 2), 0, true, booleanArg(args, 3)));
        // Each corner of the ground's grid within the rectangle.
        natives.createNative("SetBlightRect", (args, globalScope, triggerScope) -> {
            final Rectangle rect = nullable(args, 1, ObjectJassValueVisitor.getInstance());
            if (rect != null) {
                // Starts at the first multiple of 128 at or above the left edge and runs while x
                // stays within the right edge, so both edges count. For example x 200 and width
                // 300 give ceil(1.5625) × 128 = 256, then 384; 512 passes 500 and ends the loop. A
                // left edge of -200 gives ceil(-1.5625) = -1, so the loop starts at -128.
                for (float x = (float) Math.ceil(rect.x / 128) * 128; x <= (rect.x + rect.width); x += 128) {
                    // Uses the same rounding on the y axis. Every x column is paired with every y
                    // row, so a rectangle with two columns and three rows makes six blight calls.
                    for (float y = (float) Math.ceil(rect.y / 128) * 128; y <= (rect.y + rect.height); y += 128) {
                        // Each corner gets a zero-radius square. The flag is read again for every
                        // corner, but its value is the same each time.
                        blight(x, y, 0, true, booleanArg(args, 2));
                    }
                }
            }
            // Returns null for a null rectangle as well, so that case does nothing.
            return null;
        });
        // Gives false when there is no pathing grid or the point lies outside it. Only then is the
        // terrain pathing of the point read and tested for the BLIGHTED flag.
        natives.createNative("IsPointBlighted", (args, globalScope, triggerScope) -> {
            final PathingGrid grid = this.simulation.getPathingGrid();
            // The short-circuit order matters: contains is checked before getTerrainPathing, so
            // the pathing is never looked up for a point outside the grid.
            return BooleanJassValue.of((grid != null) && grid.contains(realArg(args, 0), realArg(args, 1))
                    && PathingGrid.PathingFlags.isPathingFlag(grid.getTerrainPathing(realArg(args, 0), realArg(args, 1)),
                            PathingGrid.PathingFlags.BLIGHTED));
        });
        // Gives 0 when the simulation has no terrain data. Otherwise it returns the terrain data's
        // type at the point unchanged.
        natives.createNative("GetTerrainType", (args, globalScope, triggerScope) -> IntegerJassValue.of(
                this.simulation.getTerrainData() == null ? 0
                        : this.simulation.getTerrainData().getTerrainType(realArg(args, 0), realArg(args, 1))));
        // Gives 0 when there is no terrain data, like GetTerrainType. Otherwise it returns the
        // terrain data's variation at the point.
        natives.createNative("GetTerrainVariance", (args, globalScope, triggerScope) -> IntegerJassValue.of(
                this.simulation.getTerrainData() == null ? 0
                        : this.simulation.getTerrainData().getTerrainVariation(realArg(args, 0), realArg(args, 1))));
        // Returns getTerrainHeight at the point directly, with no null guard, unlike the two
        // natives above.
        natives.createNative("GetTerrainCliffLevel", (args, globalScope, triggerScope) -> IntegerJassValue
                .of(this.simulation.getTerrainHeight(realArg(args, 0), realArg(args, 1))));
        // The tile over an area of corners, round or square; a variation below 0 is random.
        natives.createNative("SetTerrainType", (args, globalScope, triggerScope) -> {
            // Hands the simulation itself to the change set, along with the point and the four
            // integer arguments, in the order the script gave them.
            this.simulation.getTerrainTypeChanges().set(this.simulation, realArg(args, 0), realArg(args, 1),
                    intArg(args, 2), intArg(args, 3), intArg(args, 4), intArg(args, 5));
            return null;
        });
        natives.createNative("IsTerrainPathable", (args, globalScope, triggerScope) -> {
            // Reads the pathing type from argument 2. A null type or a missing grid makes the
            // answer false, so a point with no grid reads as pathable.
            final PathingGrid.PathingType type = nullable(args, 2, ObjectJassValueVisitor.getInstance());
            final PathingGrid grid = this.simulation.getPathingGrid();
            return BooleanJassValue.of((type != null) && (grid != null)
                    && grid.isTerrainClosed(realArg(args, 0), realArg(args, 1), type));
        });
        natives.createNative("SetTerrainPathable", (args, globalScope, triggerScope) -> {
            // Changes nothing when the pathing type or the grid is null. Otherwise argument 3 is
            // passed as the open flag for that type at the point.
            final PathingGrid.PathingType type = nullable(args, 2, ObjectJassValueVisitor.getInstance());
            final PathingGrid grid = this.simulation.getPathingGrid();
            if ((type != null) && (grid != null)) {
                grid.setTerrainOpen(realArg(args, 0), realArg(args, 1), type, booleanArg(args, 3));
            }
            return null;
        });
    }

    /** Blights or clears the ground around the point, within the radius or the square of it. */
    private JassValue blight(final float x, final float y, final float radius, final boolean square,
            final boolean blighted) {
        // With no render controller nothing is blighted and nothing else is done; the call is
        // silently skipped.
        final SimulationRenderController controller = this.simulation.getSimulationRenderController();
        if (controller != null) {
            // square picks setBlightSquare over setBlight. The rect and point natives use the
            // square form, and the two radius natives use the round one.
            if (square) {
                controller.setBlightSquare(x, y, radius, blighted);
            }
            else {
                controller.setBlight(x, y, radius, blighted);
            }
        }
        // Always returns null, so the natives can return this call's result directly as their own.
        return null;
    }

    /**
     * Registers the game state, tournament, save, terrain fog, pause, water, weather, cheat and
     * timing natives. Each one delegates to a method below with the same arguments.
     */
    private void registerGameState() {
        // Looks the weathereffect handle type up once; only the AddWeatherEffect lambda captures
        // it.
        final HandleJassType weatherEffectType = type("weathereffect");
        // Always answers 0.0, whatever the arguments.
        jassProgramVisitor.getJassNativeManager().createNative("GetTournamentFinishSoonTimeRemaining",
                (args, globalScope, triggerExecutionScope) -> getZeroReal(args, globalScope, triggerExecutionScope));
        // Always answers integer 0.
        jassProgramVisitor.getJassNativeManager().createNative("GetTournamentFinishNowRule", (args, globalScope,
                triggerExecutionScope) -> getZeroInteger(args, globalScope, triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("GetTournamentFinishNowPlayer",
                (args, globalScope, triggerExecutionScope) -> this.getTournamentFinishNowPlayer(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("GetTournamentScore",
                (args, globalScope, triggerExecutionScope) -> this.getTournamentScore(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("GetSaveBasicFilename",
                (args, globalScope, triggerExecutionScope) -> this.getSaveBasicFilename(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("SetTerrainFogEx",
                (args, globalScope, triggerExecutionScope) -> this.setTerrainFogEx(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("ResetTerrainFog",
                (args, globalScope, triggerExecutionScope) -> this.resetTerrainFog(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("GetFloatGameState",
                (args, globalScope, triggerExecutionScope) -> this.getFloatGameState(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("GetIntegerGameState",
                (args, globalScope, triggerExecutionScope) -> this.getIntegerGameState(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("SetIntegerGameState",
                (args, globalScope, triggerExecutionScope) -> this.setIntegerGameState(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("SetFloatGameState",
                (args, globalScope, triggerExecutionScope) -> this.setFloatGameState(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("PauseGame",
                (args, globalScope, triggerExecutionScope) -> this.pauseGame(args, globalScope, triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("SetWaterBaseColor",
                (args, globalScope, triggerExecutionScope) -> this.setWaterBaseColor(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("AddWeatherEffect",
                (args, globalScope, triggerExecutionScope) -> this.addWeatherEffect(weatherEffectType, args,
                        globalScope, triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("EnableWeatherEffect",
                (args, globalScope, triggerExecutionScope) -> this.enableWeatherEffect(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("RemoveWeatherEffect",
                (args, globalScope, triggerExecutionScope) -> this.removeWeatherEffect(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("IsNoVictoryCheat",
                (args, globalScope, triggerExecutionScope) -> this.isNoVictoryCheat(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("IsNoDefeatCheat",
                (args, globalScope, triggerExecutionScope) -> this.isNoDefeatCheat(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("Cheat",
                (args, globalScope, triggerExecutionScope) -> this.cheat(args, globalScope, triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("GetGameTurnTick",
                (args, globalScope, triggerExecutionScope) -> this.getGameTurnTick(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("GetSimulationStepTime",
                (args, globalScope, triggerExecutionScope) -> getSimulationStepTime(args, globalScope,
                        triggerExecutionScope));
    }

    /**
     * Ignores its arguments and returns a player-typed handle that wraps null, not a Java null, so
     * the script still gets a value of the player type.
     */
    private JassValue getTournamentFinishNowPlayer(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        return new HandleJassValue(this.type("player"), null);
    }

    /**
     * A null player scores 0. Otherwise the score is the one tournamentScore works out from the
     * player's id.
     */
    private JassValue getTournamentScore(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        int score = 0;
        final CPlayer receivingPlayer = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
        if (receivingPlayer != null) {
            score = this.tournamentScore(receivingPlayer.getId());
        }
        return IntegerJassValue.of(score);
    }

    private JassValue getSaveBasicFilename(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        return new StringJassValue(this.simulation.getSaveBasicFilename());
    }

    /**
     * Reads all seven arguments and builds the colour on the calling thread, then posts only the
     * application. The posted work sees the values as they were at call time.
     */
    private JassValue setTerrainFogEx(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final int fogStyle = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
        final double zstart = arguments.get(1).visit(RealJassValueVisitor.getInstance());
        final double zend = arguments.get(2).visit(RealJassValueVisitor.getInstance());
        final double density = arguments.get(3).visit(RealJassValueVisitor.getInstance());
        final double red = arguments.get(4).visit(RealJassValueVisitor.getInstance());
        final double green = arguments.get(5).visit(RealJassValueVisitor.getInstance());
        final double blue = arguments.get(6).visit(RealJassValueVisitor.getInstance());
        // The alpha is fixed at 1, and the three reals go into the colour as floats.
        final Color color = new Color((float) red, (float) green, (float) blue, 1.0f);

        // Boxes the style because applyFogSettings takes an Integer. All five values are final
        // locals, so the lambda can capture them.
        this.render.post(0,
                () -> this.applyFogSettings(color, density, zstart, zend, Integer.valueOf(fogStyle)));
        return null;
    }

    private void applyFogSettings(final Color color, final double density, final double zstart, final double zend,
            final Integer fogStyle) {
        // Sets the colour first, then density, start and end, then the style. It writes straight
        // to the world scene's fog settings, so it is meant to run as the posted task, not from a
        // native.
        this.war3MapViewer.worldScene.fogSettings.color = color;
        this.war3MapViewer.worldScene.fogSettings.setDensityPerUnit((float) density);
        this.war3MapViewer.worldScene.fogSettings.start = (float) zstart;
        this.war3MapViewer.worldScene.fogSettings.end = (float) zend;
        // The script's style is offset by one before it is looked up, so script style 0 selects
        // index 1 and style 2 selects index 3.
        this.war3MapViewer.worldScene.fogSettings.setStyleByIndex(1 + fogStyle.intValue());
    }

    private JassValue resetTerrainFog(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {

        // Posts the viewer's own reset, so a reset called after SetTerrainFogEx in the same script
        // step runs after it.
        this.render.post(0, this.war3MapViewer::resetTerrainFog);
        return null;
    }

    /**
     * Only TIME_OF_DAY has a value here, read from the simulation's script time of day. A null
     * field or any other field gives 0.0.
     */
    private JassValue getFloatGameState(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        double returnValue = 0.0;
        final CGameState field = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (field == null) {
            return RealJassValue.ZERO;
        }
        switch (field) {
        case TIME_OF_DAY:
            returnValue = this.simulation.getScriptTimeOfDay();
            break;
        default:
            // Returns early so that any unhandled field gives the shared zero constant instead of
            // reaching the RealJassValue.of call below.
            return RealJassValue.ZERO;

        }
        return RealJassValue.of(returnValue);
    }

    /**
     * Answers for DISCONNECTED and DIVINE_INTERVENTION from the simulation's stored values. A null
     * field or any other field gives integer 0.
     */
    private JassValue getIntegerGameState(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        int returnValue = 0;
        final CGameState field = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        if (field == null) {
            return IntegerJassValue.ZERO;
        }
        switch (field) {
        case DISCONNECTED:
            returnValue = this.simulation.getDisconnectedGameState();
            break;
        case DIVINE_INTERVENTION:
            returnValue = this.simulation.getDivineInterventionGameState();
            break;
        default:
            return IntegerJassValue.ZERO;

        }
        return IntegerJassValue.of(returnValue);
    }

    /**
     * Both arguments are read before the field is checked. The == tests handle a null field
     * without an exception, and any field other than the two listed is ignored.
     */
    private JassValue setIntegerGameState(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final CGameState field = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        final int value = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
        if (field == CGameState.DISCONNECTED) {
            this.simulation.setDisconnectedGameState(value);
        }
        else if (field == CGameState.DIVINE_INTERVENTION) {
            this.simulation.setDivineInterventionGameState(value);
        }
        return null;
    }

    /**
     * Only TIME_OF_DAY is written, and it goes through setGameTimeOfDay, while GetFloatGameState
     * reads getScriptTimeOfDay. The value is read before the null check, so argument 1 is
     * converted even when nothing is written.
     */
    private JassValue setFloatGameState(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final CGameState field = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        final float value = arguments.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
        if (field == null) {
            return null;
        }
        switch (field) {
        case TIME_OF_DAY:
            this.simulation.setGameTimeOfDay(value);
            break;
        default:
            break;

        }
        return null;
    }

    /**
     * Pauses or resumes the viewer under the SCRIPT pause source, passing the boolean straight
     * through.
     */
    private JassValue pauseGame(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final boolean flag = arguments.get(0).visit(BooleanJassValueVisitor.getInstance());
        this.war3MapViewer.setGamePaused(War3MapViewer.PauseSource.SCRIPT, flag);
        return null;
    }

    /**
     * Turns each 0 to 255 channel into a 0 to 1 float in red, green, blue, alpha order. For
     * example 255 gives 1.0 and 128 gives about 0.502. A new array is made on every call, so the
     * posted task never shares one with a later call.
     */
    private JassValue setWaterBaseColor(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final float[] rgba = new float[4];
        rgba[0] = arguments.get(0).visit(IntegerJassValueVisitor.getInstance()) / 255.0f;
        rgba[1] = arguments.get(1).visit(IntegerJassValueVisitor.getInstance()) / 255.0f;
        rgba[2] = arguments.get(2).visit(IntegerJassValueVisitor.getInstance()) / 255.0f;
        rgba[3] = arguments.get(3).visit(IntegerJassValueVisitor.getInstance()) / 255.0f;
        this.render.post(0, () -> this.applyWaterBaseColor(rgba));
        return null;
    }

    /**
     * Runs as the posted task and passes the array to the viewer unchanged.
     */
    private void applyWaterBaseColor(final float[] rgba) {
        this.war3MapViewer.setWaterBaseColor(rgba);
    }

    /**
     * Has three outcomes. A null rectangle gives a handle around null. Outside queued mode the
     * effect is created at once. In queued mode an unknown weather id gives the DO_NOTHING
     * component, and any other id gives a PendingWeather that is filled in later.
     */
    private JassValue addWeatherEffect(final HandleJassType weatherEffectType, final List<JassValue> arguments,
            final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
        final Rectangle where = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
        final int id = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());

        if (where == null) {
            return new HandleJassValue(weatherEffectType, null);
        }

        final War3ID weatherEffectId = new War3ID(id);
        // Takes the rectangle's x and y as the first corner and adds width and height for the far
        // one. For example x 100 and width 400 give 100 and 500.
        final float centerX = where.x;
        final float centerY = where.y;
        final float maxX = centerX + where.width;
        final float maxY = centerY + where.height;
        // When the link is not queued, the viewer builds the effect on this thread and the handle
        // wraps the real component straight away.
        if (!this.link.isQueued()) {
            return new HandleJassValue(weatherEffectType,
                    this.war3MapViewer.createWeatherEffect(weatherEffectId, centerX, centerY, maxX, maxY));
        }
        // simthread
        if (!this.war3MapViewer.hasWeatherType(weatherEffectId)) {
            return new HandleJassValue(weatherEffectType, SimulationRenderComponentWeather.DO_NOTHING);
        }
        final PendingWeather pendingWeather = new PendingWeather();
        // The sent command creates the effect later and attaches it to the pending object. Until
        // then the script holds only the PendingWeather, and every value the command needs is a
        // final local.
        this.link.commands().send(() -> {
            final SimulationRenderComponentWeather weather = this.war3MapViewer.createWeatherEffect(weatherEffectId,
                    centerX, centerY, maxX, maxY);
            pendingWeather.attach(weather);
        });
        return new HandleJassValue(weatherEffectType, pendingWeather);
    }

    /**
     * Static helper so the posted lambda in enableWeatherEffect only needs the component and the
     * flag.
     */
    private static void setWeatherEnabled(SimulationRenderComponentWeather weather, boolean enable) {
        weather.setEnabled(enable);
    }

    private JassValue enableWeatherEffect(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        // Both arguments are read first. A null handle posts nothing, and otherwise the change
        // waits for the render side.
        final SimulationRenderComponentWeather weather = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
        final boolean enable = arguments.get(1).visit(BooleanJassValueVisitor.getInstance());
        if (weather != null) {
            this.render.post(0, () -> setWeatherEnabled(weather, enable));
        }
        return null;
    }

    private JassValue removeWeatherEffect(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        // A null handle is ignored. Otherwise the removal is posted like the other render changes,
        // so it follows any enable or disable posted before it.
        final SimulationRenderComponentWeather weather = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
        if (weather != null) {
            this.render.post(0, () -> weather.remove());
        }
        return null;
    }

    /**
     * Answers whatever CReleaseCheats reports for this simulation.
     */
    private JassValue isNoVictoryCheat(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        return BooleanJassValue.of(CReleaseCheats.isNoVictory(this.simulation));
    }

    /**
     * Answers whatever CReleaseCheats reports for this simulation, like IsNoVictoryCheat.
     */
    private JassValue isNoDefeatCheat(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        return BooleanJassValue.of(CReleaseCheats.isNoDefeat(this.simulation));
    }

    /**
     * Reads the string through nullable, so a null string can reach CReleaseCheats.apply, which
     * gets the simulation too.
     */
    private JassValue cheat(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final String cheatString = nullable(arguments, 0, StringJassValueVisitor.getInstance());
        CReleaseCheats.apply(this.simulation, cheatString);
        return null;
    }

    /**
     * Returns the simulation's current game turn tick as an integer.
     */
    private JassValue getGameTurnTick(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        return IntegerJassValue.of(this.simulation.getGameTurnTick());
    }

    /**
     * Static because the answer is the constant CTimer.STEP_TIME and needs no instance state.
     */
    private static JassValue getSimulationStepTime(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        return RealJassValue.of(CTimer.STEP_TIME);
    }

    /**
     * Registers the sky model, suspend, scale, dawn and dusk, and false time of day natives.
     */
    private void registerTimeOfDay() {

        jassProgramVisitor.getJassNativeManager().createNative("SetDayNightModels",
                (args, globalScope, triggerExecutionScope) -> this.setDayNightModels(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("SuspendTimeOfDay",
                (args, globalScope, triggerExecutionScope) -> this.suspendTimeOfDay(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("SetTimeOfDayScale",
                (args, globalScope, triggerExecutionScope) -> this.setTimeOfDayScale(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("GetTimeOfDayScale",
                (args, globalScope, triggerExecutionScope) -> this.getTimeOfDayScale(args, globalScope,
                        triggerExecutionScope));
        // A one-element array lets both lambdas read and write the same flag, which starts true.
        // Each call of registerTimeOfDay makes a new array, and only these two natives touch it.
        final boolean[] dawnDuskState = { true };
        jassProgramVisitor.getJassNativeManager().createNative("EnableDawnDusk",
                (args, globalScope, triggerExecutionScope) -> enableDawnDusk(dawnDuskState, args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("IsDawnDuskEnabled",
                (args, globalScope, triggerExecutionScope) -> isDawnDuskEnabled(dawnDuskState, args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("SetFalseTimeOfDay",
                (args, globalScope, triggerExecutionScope) -> this.setFalseTimeOfDay(args, globalScope,
                        triggerExecutionScope));
    }

    /**
     * Runs as the posted task and passes both model paths to the viewer unchanged.
     */
    private void applyDayNightModels(String daySkyModelPath, String nightSkyModelPath) {
        this.war3MapViewer.setDayNightModels(daySkyModelPath, nightSkyModelPath);
    }

    /**
     * Reads both paths on the calling thread, then posts the change, like the other render-side
     * natives.
     */
    private JassValue setDayNightModels(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final String daySkyModelPath = arguments.get(0).visit(StringJassValueVisitor.getInstance());
        final String nightSkyModelPath = arguments.get(1).visit(StringJassValueVisitor.getInstance());
        this.render.post(0, () -> this.applyDayNightModels(daySkyModelPath, nightSkyModelPath));
        return null;
    }

    /**
     * Sets the simulation's suspend flag at once; nothing is posted.
     */
    private JassValue suspendTimeOfDay(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final boolean bool = arguments.get(0).visit(BooleanJassValueVisitor.getInstance());
        this.simulation.setTimeOfDaySuspended(bool);
        return null;
    }

    /**
     * Converts the real to float and stores it in the simulation. GetTimeOfDayScale reads the same
     * value back.
     */
    private JassValue setTimeOfDayScale(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final float scale = arguments.get(0).visit(RealJassValueVisitor.getInstance()).floatValue();
        this.simulation.setTimeOfDayScale(scale);
        return null;
    }

    private JassValue getTimeOfDayScale(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        return RealJassValue.of(this.simulation.getTimeOfDayScale());
    }

    /**
     * Only writes the shared flag; IsDawnDuskEnabled reports it.
     */
    private static JassValue enableDawnDusk(final boolean[] dawnDuskState, final List<JassValue> arguments,
            final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
        final boolean bool = arguments.get(0).visit(BooleanJassValueVisitor.getInstance());
        dawnDuskState[0] = bool;
        return null;
    }

    /**
     * Reports the shared flag, which is true until EnableDawnDusk changes it.
     */
    private static JassValue isDawnDuskEnabled(final boolean[] dawnDuskState, final List<JassValue> arguments,
            final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
        return BooleanJassValue.of(dawnDuskState[0]);
    }

    /**
     * Passes the two integers and the decay time to the simulation in argument order.
     */
    private JassValue setFalseTimeOfDay(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final int lightningColorVal = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
        final int ambientColor = arguments.get(1).visit(IntegerJassValueVisitor.getInstance());
        final float decayTime = arguments.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();

        this.simulation.addFalseTimeOfDay(lightningColorVal, ambientColor, decayTime);
        return null;
    }

    /**
     * Registers the fog state, fog toggle, fog modifier and visibility query natives.
     */
    private void registerFog() {
        // Looks the fogmodifier handle type up once; the three create lambdas capture it.
        final HandleJassType fogModifierType = type("fogmodifier");

        // Native functions
        jassProgramVisitor.getJassNativeManager().createNative("SetFogStateRect",
                (args, globalScope, triggerExecutionScope) -> this.setFogStateRect(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("SetFogStateRadius",
                (args, globalScope, triggerExecutionScope) -> this.setFogStateRadius(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("SetFogStateRadiusLoc",
                (args, globalScope, triggerExecutionScope) -> this.setFogStateRadiusLoc(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("FogMaskEnable",
                (args, globalScope, triggerExecutionScope) -> this.setFogMaskEnabled(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("FogEnable",
                (args, globalScope, triggerExecutionScope) -> this.setFogEnabled(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("IsFogEnabled",
                (args, globalScope, triggerExecutionScope) -> this.isFogEnabled(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("IsFogMaskEnabled",
                (args, globalScope, triggerExecutionScope) -> this.isFogMaskEnabled(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("CreateFogModifierRect",
                (args, globalScope, triggerExecutionScope) -> this.createFogModifierRect(fogModifierType, args,
                        globalScope, triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("CreateFogModifierRadius",
                (args, globalScope, triggerExecutionScope) -> this.createFogModifierRadius(fogModifierType, args,
                        globalScope, triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("CreateFogModifierRadiusLoc",
                (args, globalScope, triggerExecutionScope) -> this.createFogModifierRadiusLoc(fogModifierType, args,
                        globalScope, triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("DestroyFogModifier",
                (args, globalScope, triggerExecutionScope) -> this.destroyFogModifier(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("FogModifierStart",
                (args, globalScope, triggerExecutionScope) -> fogModifierStart(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("FogModifierStop",
                (args, globalScope, triggerExecutionScope) -> fogModifierStop(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("IsVisibleToPlayer",
                (args, globalScope, triggerExecutionScope) -> this.isVisibleToPlayer(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("IsLocationVisibleToPlayer",
                (args, globalScope, triggerExecutionScope) -> this.isLocationVisibleToPlayer(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("IsFoggedToPlayer",
                (args, globalScope, triggerExecutionScope) -> this.isFoggedToPlayer(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("IsLocationFoggedToPlayer",
                (args, globalScope, triggerExecutionScope) -> this.isLocationFoggedToPlayer(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("IsMaskedToPlayer",
                (args, globalScope, triggerExecutionScope) -> this.isMaskedToPlayer(args, globalScope,
                        triggerExecutionScope));
        jassProgramVisitor.getJassNativeManager().createNative("IsLocationMaskedToPlayer",
                (args, globalScope, triggerExecutionScope) -> this.isLocationMaskedToPlayer(args, globalScope,
                        triggerExecutionScope));
    }

    /**
     * A null player or rectangle changes nothing. With shared vision, every slot from 0 to the
     * map's maximum is checked, and each slot the player shares vision with, forced or not, gets
     * the rectangle. The player's own fog changes in that mode only if it holds that alliance with
     * its own slot.
     */
    private JassValue setFogStateRect(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final CPlayer player = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        final CFogState fogState = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
        final Rectangle rect = nullable(arguments, 2, ObjectJassValueVisitor.getInstance());
        final boolean useSharedVision = arguments.get(3).visit(BooleanJassValueVisitor.getInstance());
        if ((player == null) || (rect == null)) {
            return null;
        }
        final PathingGrid pathing = this.simulation.getPathingGrid();
        if (useSharedVision) {
            final int maxPlayers = this.simulation.getGameData().getMaxPlayers();
            for (int i = 0; i < maxPlayers; i++) {
                if (player.hasAlliance(i, CAllianceType.SHARED_VISION)
                        || player.hasAlliance(i, CAllianceType.SHARED_VISION_FORCED)) {
                    this.simulation.getPlayer(i).getFogOfWar().setFogStateRect(pathing, rect, fogState);
                }
            }
        }
        else {
            // Without shared vision only the given player's fog is changed.
            player.getFogOfWar().setFogStateRect(pathing, rect, fogState);
        }
        return null;
    }

    /**
     * Reads all six arguments first. Only a null player stops the call, and the slot loop works as
     * in SetFogStateRect, with a circle instead of a rectangle.
     */
    private JassValue setFogStateRadius(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final CPlayer player = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        final CFogState fogState = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
        final float centerX = arguments.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
        final float centerY = arguments.get(3).visit(RealJassValueVisitor.getInstance()).floatValue();
        final float radius = arguments.get(4).visit(RealJassValueVisitor.getInstance()).floatValue();
        final boolean useSharedVision = arguments.get(5).visit(BooleanJassValueVisitor.getInstance());
        if (player == null) {
            return null;
        }
        final PathingGrid pathing = this.simulation.getPathingGrid();
        if (useSharedVision) {
            final int maxPlayers = this.simulation.getGameData().getMaxPlayers();
            for (int i = 0; i < maxPlayers; i++) {
                if (player.hasAlliance(i, CAllianceType.SHARED_VISION)
                        || player.hasAlliance(i, CAllianceType.SHARED_VISION_FORCED)) {
                    this.simulation.getPlayer(i).getFogOfWar().setFogStateRadius(pathing, centerX, centerY, radius,
                            fogState);
                }
            }
        }
        else {
            player.getFogOfWar().setFogStateRadius(pathing, centerX, centerY, radius, fogState);
        }
        return null;
    }

    /**
     * Takes the centre from the location's x and y fields. A null player or location changes
     * nothing, and otherwise it behaves like SetFogStateRadius.
     */
    private JassValue setFogStateRadiusLoc(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final CPlayer player = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        final CFogState fogState = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
        final AbilityPointTarget loc = nullable(arguments, 2, ObjectJassValueVisitor.getInstance());
        final float radius = arguments.get(3).visit(RealJassValueVisitor.getInstance()).floatValue();
        final boolean useSharedVision = arguments.get(4).visit(BooleanJassValueVisitor.getInstance());
        if ((player == null) || (loc == null)) {
            return null;
        }
        final float x = loc.x;
        final float y = loc.y;
        final PathingGrid pathing = this.simulation.getPathingGrid();
        if (useSharedVision) {
            final int maxPlayers = this.simulation.getGameData().getMaxPlayers();
            for (int i = 0; i < maxPlayers; i++) {
                if (player.hasAlliance(i, CAllianceType.SHARED_VISION)
                        || player.hasAlliance(i, CAllianceType.SHARED_VISION_FORCED)) {
                    this.simulation.getPlayer(i).getFogOfWar().setFogStateRadius(pathing, x, y, radius, fogState);
                }
            }
        }
        else {
            player.getFogOfWar().setFogStateRadius(pathing, x, y, radius, fogState);
        }
        return null;
    }

    /**
     * Stores the mask flag in the simulation and does nothing else.
     */
    private JassValue setFogMaskEnabled(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final boolean enabled = arguments.get(0).visit(BooleanJassValueVisitor.getInstance());
        this.simulation.setFogMaskEnabled(enabled);
        return null;
    }

    /**
     * The transition is computed before the new flag is stored, because it compares against the
     * old one. Off to on runs updateFogOfWar once. On to on, or turning the fog off, runs no
     * update.
     */
    private JassValue setFogEnabled(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final boolean enabled = arguments.get(0).visit(BooleanJassValueVisitor.getInstance());

        final boolean runFogUpdate = enabled && !this.simulation.isFogEnabled();
        this.simulation.setFogEnabled(enabled);
        if (runFogUpdate) {
            this.simulation.updateFogOfWar();
        }
        return null;
    }

    /**
     * Reads the flag the simulation holds, which FogEnable sets.
     */
    private JassValue isFogEnabled(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        return BooleanJassValue.of(this.simulation.isFogEnabled());
    }

    /**
     * Reads the flag FogMaskEnable stores.
     */
    private JassValue isFogMaskEnabled(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        return BooleanJassValue.of(this.simulation.isFogMaskEnabled());
    }

    /**
     * A non-null player with an unknown fog state gets a handle around an empty multi modifier
     * that no player holds. A null region, and then a null player, each give the type's null
     * value.
     */
    private JassValue createFogModifierRect(final HandleJassType fogModifierType, final List<JassValue> arguments,
            final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
        final CPlayer forPlayer = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        final Object field = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
        if ((forPlayer != null) && (field instanceof UnknownEnumHandle)) {
            return newFogModifier(fogModifierType, new CFogModifierJassMulti(new ArrayList<>()));
        }
        final CFogState fogState = (CFogState) field;
        final Rectangle region = nullable(arguments, 2, ObjectJassValueVisitor.getInstance());
        if (region == null) {
            return fogModifierType.getNullValue();
        }
        // Argument 3 goes to the modifier's setSharedVision and argument 4 to addFogModifer, in
        // that order.
        final boolean whichPlayerInt = arguments.get(3).visit(BooleanJassValueVisitor.getInstance());
        final boolean useSharedVision = arguments.get(4).visit(BooleanJassValueVisitor.getInstance());
        // The modifier is built before the player check, so with a null player it is simply
        // dropped.
        final CRectFogModifier fogModifier = new CRectFogModifier(fogState, region);

        if (forPlayer == null) {
            return fogModifierType.getNullValue();
        }
        // Registered disabled, so the modifier has no effect until FogModifierStart enables it.
        fogModifier.setEnabled(false);
        fogModifier.setSharedVision(whichPlayerInt);
        forPlayer.addFogModifer(this.simulation, fogModifier, useSharedVision);
        // The handle records the owner's id next to the modifier, so later natives can reach it
        // through CFogModifierJass.
        return newFogModifier(fogModifierType, new CFogModifierJassSingle(forPlayer.getId(), fogModifier));
    }

    /**
     * Follows the same steps as CreateFogModifierRadius's rect form, but there is no null check on
     * a region because the centre and radius are plain reals.
     */
    private JassValue createFogModifierRadius(final HandleJassType fogModifierType, final List<JassValue> arguments,
            final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
        final CPlayer forPlayer = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        final Object field = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
        if ((forPlayer != null) && (field instanceof UnknownEnumHandle)) {
            return newFogModifier(fogModifierType, new CFogModifierJassMulti(new ArrayList<>()));
        }
        final CFogState fogState = (CFogState) field;
        final float centerX = arguments.get(2).visit(RealJassValueVisitor.getInstance()).floatValue();
        final float centerY = arguments.get(3).visit(RealJassValueVisitor.getInstance()).floatValue();
        final float radius = arguments.get(4).visit(RealJassValueVisitor.getInstance()).floatValue();
        final boolean whichPlayerInt = arguments.get(5).visit(BooleanJassValueVisitor.getInstance());
        final boolean useSharedVision = arguments.get(6).visit(BooleanJassValueVisitor.getInstance());
        // The constructor takes the radius before the centre, although the script passes x, y,
        // then radius.
        final CCircleFogModifier fogModifier = new CCircleFogModifier(fogState, radius, centerX, centerY);

        if (forPlayer == null) {
            return fogModifierType.getNullValue();
        }
        fogModifier.setEnabled(false);
        fogModifier.setSharedVision(whichPlayerInt);
        forPlayer.addFogModifer(this.simulation, fogModifier, useSharedVision);
        return newFogModifier(fogModifierType, new CFogModifierJassSingle(forPlayer.getId(), fogModifier));
    }

    /**
     * A null location gives the null value before the other arguments are read. Otherwise it
     * builds a circle around the location's x and y, like CreateFogModifierRadius.
     */
    private JassValue createFogModifierRadiusLoc(final HandleJassType fogModifierType, final List<JassValue> arguments,
            final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
        final CPlayer forPlayer = arguments.get(0).visit(ObjectJassValueVisitor.getInstance());
        final Object field = arguments.get(1).visit(ObjectJassValueVisitor.getInstance());
        if ((forPlayer != null) && (field instanceof UnknownEnumHandle)) {
            return newFogModifier(fogModifierType, new CFogModifierJassMulti(new ArrayList<>()));
        }
        final CFogState fogState = (CFogState) field;
        final AbilityPointTarget loc = nullable(arguments, 2, ObjectJassValueVisitor.getInstance());
        if (loc == null) {
            return fogModifierType.getNullValue();
        }
        final float radius = arguments.get(3).visit(RealJassValueVisitor.getInstance()).floatValue();
        final boolean whichPlayerInt = arguments.get(4).visit(BooleanJassValueVisitor.getInstance());
        final boolean useSharedVision = arguments.get(5).visit(BooleanJassValueVisitor.getInstance());
        final float x = loc.x;
        final float y = loc.y;
        final CCircleFogModifier fogModifier = new CCircleFogModifier(fogState, radius, x, y);

        if (forPlayer == null) {
            return fogModifierType.getNullValue();
        }
        fogModifier.setEnabled(false);
        fogModifier.setSharedVision(whichPlayerInt);
        forPlayer.addFogModifer(this.simulation, fogModifier, useSharedVision);
        return newFogModifier(fogModifierType, new CFogModifierJassSingle(forPlayer.getId(), fogModifier));
    }

    /**
     * Destroys the modifier against the simulation first, then releases the script's handle
     * object. A null handle is ignored.
     */
    private JassValue destroyFogModifier(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final CFogModifierJass object = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
        if (object != null) {
            object.destroy(this.simulation);
            release(object);
        }
        return null;
    }

    /**
     * Only enables the modifier. Static because it needs nothing from this instance.
     */
    private static JassValue fogModifierStart(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final CFogModifierJass object = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
        if (object != null) {
            object.setEnabled(true);
        }
        return null;
    }

    /**
     * Only disables the modifier; FogModifierStart can enable it again.
     */
    private static JassValue fogModifierStop(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final CFogModifierJass object = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
        if (object != null) {
            object.setEnabled(false);
        }
        return null;
    }

    /**
     * Compares the player's fog state at the point with VISIBLE. Each point has one fog state, so
     * for a given point at most one of the visible, fogged and masked queries is true.
     */
    private JassValue isVisibleToPlayer(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final float x = arguments.get(0).visit(RealJassValueVisitor.getInstance()).floatValue();
        final float y = arguments.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
        final CPlayer player = nullable(arguments, 2, ObjectJassValueVisitor.getInstance());
        return BooleanJassValue.of((player != null) && (fogState(player, x, y) == CFogState.VISIBLE));
    }

    /**
     * Null location or null player gives false without a fog lookup.
     */
    private JassValue isLocationVisibleToPlayer(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final AbilityPointTarget loc = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
        final CPlayer player = nullable(arguments, 1, ObjectJassValueVisitor.getInstance());
        return BooleanJassValue
                .of((loc != null) && (player != null) && (fogState(player, loc.getX(), loc.getY()) == CFogState.VISIBLE));
    }

    /**
     * True only when the state is exactly FOGGED, so a visible point answers false.
     */
    private JassValue isFoggedToPlayer(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final float x = arguments.get(0).visit(RealJassValueVisitor.getInstance()).floatValue();
        final float y = arguments.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
        final CPlayer player = nullable(arguments, 2, ObjectJassValueVisitor.getInstance());
        return BooleanJassValue.of((player != null) && (fogState(player, x, y) == CFogState.FOGGED));
    }

    /**
     * Same checks as IsLocationVisibleToPlayer, tested against FOGGED.
     */
    private JassValue isLocationFoggedToPlayer(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final AbilityPointTarget target = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
        final CPlayer player = nullable(arguments, 1, ObjectJassValueVisitor.getInstance());
        return BooleanJassValue
                .of((target != null) && (player != null) && (fogState(player, target.getX(), target.getY()) == CFogState.FOGGED));
    }

    /**
     * True only for a point whose state is exactly MASKED; a null player gives false.
     */
    private JassValue isMaskedToPlayer(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final float x = arguments.get(0).visit(RealJassValueVisitor.getInstance()).floatValue();
        final float y = arguments.get(1).visit(RealJassValueVisitor.getInstance()).floatValue();
        final CPlayer player = nullable(arguments, 2, ObjectJassValueVisitor.getInstance());
        return BooleanJassValue.of((player != null) && (fogState(player, x, y) == CFogState.MASKED));
    }

    /**
     * Same checks as the location forms above, tested against MASKED.
     */
    private JassValue isLocationMaskedToPlayer(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        final AbilityPointTarget target = nullable(arguments, 0, ObjectJassValueVisitor.getInstance());
        final CPlayer player = nullable(arguments, 1, ObjectJassValueVisitor.getInstance());
        return BooleanJassValue
                .of((target != null) && (player != null) && (fogState(player, target.getX(), target.getY()) == CFogState.MASKED));
    }

    /**
     * Static stand-alone native body that ignores its arguments and always returns 0.0.
     */
    private static JassValue getZeroReal(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        return RealJassValue.of(0d);
    }

    /**
     * Always returns integer 0, for natives with no tracked value.
     */
    private static JassValue getZeroInteger(final List<JassValue> arguments, final GlobalScope globalScope,
            final TriggerExecutionScope triggerScope) {
        return IntegerJassValue.of(0);
    }

    /**
     * Adds up, for every living unit of the given player index, its type's gold and lumber cost,
     * plus the hero's experience when there is hero data. For example, a living hero costing 425
     * gold and 100 lumber with 200 experience adds 725. Dead units add nothing.
     */
    private int tournamentScore(final int playerIndex) {
        int score = 0;
        // Walks getUnitsIncludingNew(), so every unit that list returns is counted.
        for (final CUnit unit : this.simulation.getUnitsIncludingNew()) {
            if ((unit.getPlayerIndex() == playerIndex) && !unit.isDead()) {
                score += unit.getUnitType().getGoldCost();
                score += unit.getUnitType().getLumberCost();
                if (unit.getHeroData() != null) {
                    score += unit.getHeroData().getXp();
                }
            }
        }
        return score;
    }
}
