/*
 * Round-trips a GameResult through its JSON form and into a MatchLog on disk, and checks that
 * malformed input is refused while an unknown issue name becomes NONE. The log is read back
 * through a fresh MatchLog over the same folder, so the match must have been written to disk, not
 * just held in memory.
 */
package com.normerel.zalsalix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GameResultTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void victoryWrittenByTheGameIsReadBackAndLogged() throws Exception {
		final GameResult played = new GameResult();
		played.result = "victory";
		played.source = "custom";
		played.kind = GameResult.KIND_MELEE;
		played.map = "Maps\\(2)Bridge.w3x";
		played.profile = "Ann";
		played.race = 2;
		played.seconds = 754;
		played.finished = 1_700_000_000_000L;
		played.score = new GameResult.Score();
		played.score.totalScore = 3120;
		played.score.unitsKilled = 41;
		played.opponents.add(new GameResult.Opponent(GameResult.Opponent.AI, "Insane", 3, 1, 4));

		// Comparing the two JSON strings checks that every field survives, not only the few
		// asserted after it.
		final GameResult read = GameResult.fromJson(played.toJson());
		assertEquals(played.toJson(), read.toJson());
		assertEquals("victory", read.result);
		assertEquals(41, read.score.unitsKilled);
		// difficultyName gives the lower-case name for the difficulty read back from the opponent.
		assertEquals("insane", GameResult.Opponent.difficultyName(read.opponents.get(0).difficulty));

		final MatchLog log = new MatchLog(folder.getRoot());
		log.append(MatchLog.Match.of(read, read.race, read.finished));
		final List<MatchLog.Match> matches = new MatchLog(folder.getRoot()).read();
		assertEquals(1, matches.size());
		final MatchLog.Match match = matches.get(0);
		assertEquals("victory", match.result);
		assertEquals(played.map, match.map);
		assertEquals(754, match.seconds);
		assertEquals(3120, match.totalScore);
		assertEquals(3, match.opponentList().get(0).race);
	}

	@Test
	public void brokenResultsAreRefusedAndAFailureKeepsItsIssue() {
		// Truncated JSON, a top-level array and an object holding only a result must each throw
		// IllegalArgumentException; the third case shows that more than result is required.
		for (final String broken : new String[] { "{result:", "[1]", "{\"result\":\"victory\"}" }) {
			assertThrows(IllegalArgumentException.class, () -> GameResult.fromJson(broken));
		}
		final GameResult failed = new GameResult();
		failed.result = "error";
		failed.issue = MapIssue.NO_SINGLE_PLAYER;
		final GameResult read = GameResult.fromJson(failed.toJson());
		assertEquals(MapIssue.NO_SINGLE_PLAYER, read.issue);
		assertTrue(read.failed());
		// Renaming the issue in the JSON to a name the enum lacks gives NONE, not an exception.
		assertEquals(MapIssue.NONE,
				GameResult.fromJson(failed.toJson().replace("NO_SINGLE_PLAYER", "GONE")).issue);
	}
}
