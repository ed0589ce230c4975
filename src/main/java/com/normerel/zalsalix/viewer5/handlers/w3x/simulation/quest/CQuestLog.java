package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.quest;

/**
 * The game's quest log: the quests and defeat conditions that scripts create, which the quest
 * dialog shows. A save keeps it in place. Its quests wait on CQuest and CDefeatCondition.
 */
public class CQuestLog {
}
