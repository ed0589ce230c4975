package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.StringJassValueVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CGameCache;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CGameCacheSync;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;

import java.util.List;

final class GameCacheSyncNatives {
    private final War3MapViewer viewer;
    private final ZalsalixUI ui;
    private final JassProgram program;

    interface Encoder {
        List<String> encode(final CGameCache gameCache, final String missionKey, final String key);
    }

    private GameCacheSyncNatives(final JassProgram program, final War3MapViewer viewer, final ZalsalixUI ui) {
        this.program = program;
        this.viewer = viewer;
        this.ui = ui;
    }

    private void add(final String name, final Encoder encoder) {
        program.getJassNativeManager().createNative(name,
                (arguments, globalScope, triggerScope) -> handleAdd(encoder, arguments, globalScope, triggerScope));
    }

    private JassValue handleAdd(final Encoder encoder, final List<JassValue> args,
                                final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
        if (viewer.isNetworkGame() && ui != null) {
            final CPlayerUnitOrderListener unitOrderListener = ui.getUnitOrderListener();
            final JassValue gameCacheArg = args.get(0);
            final CGameCache gameCache = (gameCacheArg == null) ? null
                    : gameCacheArg.visit(ObjectJassValueVisitor.getInstance());

            if ((unitOrderListener != null) && (gameCache != null)) {
                final List<String> syncData = encoder.encode(gameCache, string(args, 1), string(args, 2));

                for (final String data : syncData) {
                    unitOrderListener.syncData("\u0001gamecache", data);
                }
            }
        }

        return null;
    }

    private static JassValue handleRegister(final List<JassValue> args,
                                            final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
        return null;
    }

    public static void register(final JassProgram program, final War3MapViewer viewer, final ZalsalixUI ui) {
        final GameCacheSyncNatives natives = new GameCacheSyncNatives(program, viewer, ui);

        natives.add("SyncStoredInteger", CGameCacheSync::integer);
        natives.add("SyncStoredReal", CGameCacheSync::real);
        natives.add("SyncStoredBoolean", CGameCacheSync::bool);
        natives.add("SyncStoredString", CGameCacheSync::string);
        natives.add("SyncStoredUnit", CGameCacheSync::unit);

        // these natives are accepted but do nothing
        for (final String name : new String[] { "SyncSelections", "TriggerSyncStart", "TriggerSyncReady" }) {
            program.getJassNativeManager()
                    .createNative(name, GameCacheSyncNatives::handleRegister);
        }
    }

    private static String string(final List<JassValue> args, final int argIndex) {
        final JassValue arg = args.get(argIndex);

        return (arg == null) ? null : arg.visit(StringJassValueVisitor.getInstance());
    }
}
