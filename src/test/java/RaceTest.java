import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Races, played in one game from a fresh save (the tests run in the order of their names). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest
{
	static int[] normalHeadings;

	@BeforeClass
	public static void startGame()
	{
		Phone.start();
		Phone.at(1);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.at(2);
		Phone.key(Phone.FIRE);
		Phone.at(3);
	}

	/** From the main menu: character, kart, track and mode as a player picks them; waits for the countdown's end. */
	static void race(int character, int kart, int track, int mode)
	{
		if (GameCanvas.selectedItem == 1)
			Phone.key(Phone.DOWN); // past Continue
		Phone.key(Phone.FIRE);
		int[] picks = { character, kart, track, mode };
		for (int menu = 7; menu <= 10; menu++)
		{
			Phone.at(menu);
			for (int i = 0; i < picks[menu - 7]; i++)
				Phone.key(menu < 9 ? Phone.RIGHT : Phone.DOWN);
			Phone.key(Phone.FIRE);
		}
		started();
		assertArrayEquals(new byte[] { (byte) character, (byte) kart, (byte) track, (byte) mode },
				java.util.Arrays.copyOfRange(GameCanvas.saveBytes, 2, 6));
	}

	static void started()
	{
		Phone.until(() -> GameCanvas.gameState == 6 && GameCanvas.bonusDone);
	}

	/** Puts the player on the last segment of the loop, so it crosses the line next. */
	static void nearLine()
	{
		Phone.between(() -> GameCanvas.player.track = GameCanvas.segmentCount - 1);
	}

	static void quit()
	{
		Phone.key(Phone.SOFT_RIGHT);
		Phone.at(17);
		Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.at(19);
		Phone.key(Phone.FIRE);
		Phone.at(3);
	}

	static int distance(Kart k)
	{
		return (k.segment * GameCanvas.segmentCount + k.track) * 512 + k.z;
	}

	@Test
	public void t1Job5RaceCountsDownDrivesLapsAndShowsResults()
	{
		race(0, 0, 0, 0);
		normalHeadings = GameCanvas.segmentHeading.clone();
		assertEquals(4, GameCanvas.karts.length);
		assertEquals("the player starts last", 3, GameCanvas.player.rank);
		int[] start = new int[4];
		for (int i = 0; i < 4; i++)
			start[i] = distance(GameCanvas.karts[i]);
		Phone.until(() -> {
			boolean moved = true;
			for (int i = 0; i < 4; i++)
				moved &= distance(GameCanvas.karts[i]) > start[i] + 3 * 512;
			return moved;
		});
		Phone.between(() -> { // past the leader: overtaking by itself is up to the AI
			Kart leader = GameCanvas.karts[GameCanvas.rankOrder[0]];
			GameCanvas.player.segment = leader.segment;
			GameCanvas.player.track = leader.track + 1;
		});
		Phone.until(() -> GameCanvas.player.rank == 0);
		int lap = GameCanvas.player.segment;
		nearLine();
		Phone.until(() -> GameCanvas.player.segment == lap + 1);
		assertTrue("the lap time is kept", GameCanvas.player.segmentSpeeds[lap] > 0);
		Phone.between(() -> GameCanvas.player.segment = GameCanvas.lastTrackIndex);
		nearLine();
		Phone.until(() -> GameCanvas.rankLocked);
		assertEquals("the player finished first", 0, GameCanvas.positionTable[0]);
		assertTrue("the results show the player's time", GameCanvas.positionTable[4] > 0);
	}

	@Test
	public void t2Job9WinningEarnsCoinsAndUnlocks()
	{
		Phone.between(() -> GameCanvas.ghostTime = 12288); // the results' last frame may end exactly there
		Phone.key(Phone.FIRE);
		Phone.at(14);
		assertEquals("coins for the first place", 17, GameCanvas.coins);
		assertEquals(17, GameCanvas.saveBytes[50]);
		Phone.key(Phone.FIRE);
		Phone.at(15);
		assertTrue("something was unlocked", GameCanvas.raceFlags != 0);
		Phone.key(Phone.FIRE);
		Phone.at(9);
		Phone.key(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		Phone.at(3);
		assertEquals("Continue is hidden after a finished race", 2, GameCanvas.selectedItem);
	}

	@Test
	public void t3Job8PauseResumesRestartsAndQuits()
	{
		race(0, 0, 0, 0);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.at(17);
		Phone.key(Phone.FIRE);
		Phone.until(() -> GameCanvas.gameState == 6);
		assertTrue("resumed, not restarted", GameCanvas.bonusDone);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.at(17);
		Phone.key(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.at(18);
		Phone.key(Phone.FIRE);
		Phone.until(() -> GameCanvas.gameState == 6);
		assertFalse("the countdown runs again", GameCanvas.bonusDone);
		started();
		quit();
		assertEquals("Continue is shown", 1, GameCanvas.selectedItem);
	}

	@Test
	public void t4Job11ContinueRunsTheLastRaceAgain()
	{
		Phone.key(Phone.FIRE);
		started();
		assertEquals(0, GameCanvas.saveBytes[4]);
		assertEquals(0, GameCanvas.saveBytes[5]);
		quit();
	}

	@Test
	public void t5Job6MirrorSwapsLeftAndRight()
	{
		race(0, 0, 0, 1);
		for (int i = 0; i < normalHeadings.length; i++)
			assertEquals(-normalHeadings[i], GameCanvas.segmentHeading[i]);
		int at = distance(GameCanvas.player);
		Phone.until(() -> distance(GameCanvas.player) > at + 1024);
		quit();
	}

	@Test
	public void t6Job7TimeRunsOutAndTheLineAddsTime()
	{
		race(0, 0, 0, 2);
		int time = GameCanvas.timeLeft;
		assertTrue(time > 0 && time <= GameCanvas.trackTime);
		for (int i = 0; i < GameCanvas.propCount; i++)
			if ((GameCanvas.propType[i] & 0x7000) == 0x6000)
				assertTrue("no item boxes", GameCanvas.propTimer[i] > 0);
		Phone.until(() -> GameCanvas.player.segment == 0); // over the start line
		nearLine();
		Phone.until(() -> GameCanvas.player.segment == 1);
		assertTrue("time was added", GameCanvas.timeLeft > time);
		Phone.between(() -> GameCanvas.timeLeft = 300);
		Phone.at(21);
		Phone.key(Phone.FIRE);
		Phone.until(() -> GameCanvas.gameState == 6);
		assertEquals("a retry starts with the lap's time", GameCanvas.trackTime, GameCanvas.timeLeft);
		started();
		Phone.between(() -> GameCanvas.timeLeft = 300);
		Phone.at(21);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.at(3);
	}

	@Test
	public void t7Job13CodeCyclesItemsAndEndsTheRace()
	{
		Phone.key('7', '7', '1', '8');
		assertEquals(100, GameCanvas.coins);
		race(3, 3, 3, 1);
		Phone.key('*');
		assertEquals(0, GameCanvas.player.command);
		Phone.key('*');
		assertEquals(1, GameCanvas.player.command);
		Phone.key(Phone.FIRE);
		boolean fired = false;
		for (Kart item : GameCanvas.items)
			fired |= item.active && item.index == 0;
		assertTrue("the missiles are out", fired);
		Phone.key('#');
		Phone.until(() -> GameCanvas.rankLocked);
		assertTrue(GameCanvas.player.segment > GameCanvas.lastTrackIndex);
		Phone.until(() -> GameCanvas.ghostTime > 12288);
		Phone.key(Phone.FIRE);
		Phone.at(14);
	}
}
