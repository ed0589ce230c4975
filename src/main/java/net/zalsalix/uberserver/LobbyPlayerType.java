/*
 * Only four constants with no fields or methods; declaration order fixes their ordinals, USER 0
 * through COMPUTER_INSANE 3.
 */
package net.zalsalix.uberserver;

/**
 * Who takes a player slot of a game lobby: a person, or a computer of one of the three skills.
 * A launcher slot names its type by these names.
 */
public enum LobbyPlayerType {
	USER, COMPUTER_NEWBIE, COMPUTER_NORMAL, COMPUTER_INSANE;
}
