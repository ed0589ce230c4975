package com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog;

import com.normerel.interpreter.ast.util.AllocatedHandle;

/**
 * A script's dialog: a titled box of buttons that the script shows to players (DialogCreate). A
 * save keeps the game's dialogs among the interface state; their frames, buttons and clicks wait
 * on the in-game interface (MeleeUI).
 */
public class CScriptDialog extends AllocatedHandle {
}
