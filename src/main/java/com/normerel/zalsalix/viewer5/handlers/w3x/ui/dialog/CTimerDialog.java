package com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog;

import com.normerel.interpreter.ast.util.AllocatedHandle;

/**
 * A script's timer window (CreateTimerDialog): a titled box that counts one timer down. A save
 * keeps the game's timer windows among the interface state; their frames wait on the in-game
 * interface (MeleeUI).
 */
public class CTimerDialog extends AllocatedHandle {
}
