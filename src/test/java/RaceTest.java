/*
 * Drives one running game through its menus and races with simulated key presses, checking the
 * game's own state after each step. All tests share that game, which startGame opens once, and
 * they must run in name order because each one starts on the screen the previous one left. For
 * example, t3 quits a race mid-way so that t4 finds Continue, and t5 compares against the headings
 * t1 saved. The helpers race, started, nearLine and quit bundle the key sequences, and distance
 * folds lap, segment and z into one progress number.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Races, played in one game from a fresh save (the tests run in the order of their names). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest
{
	/**
	 * Set by t1 from track 0 in the first mode, so t5 can check that mirror mode negates each
	 * heading; t5 run alone meets null here.
	 */
	static int[] normalHeadings;

	@BeforeClass
	public static void startGame()
	{
		// Runs once for the whole class and leaves the game on screen 3, the main menu that race
		// starts from and quit returns to.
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
		// selectedItem rests on 1 while Continue is shown and on 2 once it is hidden (t3 and t2
		// assert both), so one DOWN from 1 reaches the item that FIRE then opens in either case.
		if (GameCanvas.selectedItem == 1)
			Phone.key(Phone.DOWN); // past Continue
		Phone.key(Phone.FIRE);
		int[] picks = { character, kart, track, mode };
		// Screens 7 to 10 take the picks in order, picks[menu - 7] presses each; 7 and 8 step with
		// RIGHT, 9 and 10 with DOWN, so race(3, 3, 3, 1) presses RIGHT three times twice, DOWN
		// three times, then DOWN once.
		for (int menu = 7; menu <= 10; menu++)
		{
			Phone.at(menu);
			for (int i = 0; i < picks[menu - 7]; i++)
				Phone.key(menu < 9 ? Phone.RIGHT : Phone.DOWN);
			Phone.key(Phone.FIRE);
		}
		started();
		// The picks must land in saveBytes 2 to 5 in the same order (the end index 6 is
		// exclusive); t4 relies on bytes 4 and 5 still holding the track and mode.
		assertArrayEquals(new byte[] { (byte) character, (byte) kart, (byte) track, (byte) mode },
				java.util.Arrays.copyOfRange(GameCanvas.saveBytes, 2, 6));
	}

	static void started()
	{
		// State 6 alone is not enough, since t3 sees state 6 after a restart while the countdown
		// is still running.
		Phone.until(() -> GameCanvas.gameState == 6 && GameCanvas.countdownDone);
	}

	/** Puts the player on the last segment of the loop, so it crosses the line next. */
	static void nearLine()
	{
		// The next crossing of the line then advances the lap, which is what the callers wait for.
		Phone.between(() -> GameCanvas.player.track = GameCanvas.segmentCount - 1);
	}

	static void quit()
	{
		// Pause (screen 17), then three DOWNs pick the fourth entry; t3 shows FIRE alone resumes
		// and two DOWNs restart. Screen 19 is confirmed with FIRE, back to the main menu.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.at(17);
		Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.at(19);
		Phone.key(Phone.FIRE);
		Phone.at(3);
	}

	static int distance(Kart k)
	{
		// Each segment counts as 512 z units, so lap 1, segment 3 and z 100 on a 20-segment loop
		// give (20 + 3) * 512 + 100 = 11876; t1's 3 * 512 means three segments.
		return (k.lap * GameCanvas.segmentCount + k.track) * 512 + k.z;
	}

	/** The far copy of a scaled sprite fades from the sprite's colour towards the track's fog, nearer the fog. */
	static void farSpritesFadeIntoTheFog()
	{
		short[][] copies = GameCanvas.scaledPixels[1][0]; // the missile, far and near
		int near = 0, drawn = 0;
		// The last opaque pixel of the near copy stands in for the sprite's own colour.
		for (short pixel : copies[1])
			if (pixel != 0x0f0f) // the transparent key
				near = pixel;
		for (short pixel : copies[0])
			if (pixel != 0x0f0f)
			{
				drawn++;
				for (int c = 0; c < 3; c++) // blue, green, red
				{
					// Pixels hold 4 bits per channel, while fogColor holds 8, so its top nibble is
					// taken: a fog of 0x80c0ff gives green (c = 1) 0x80c0ff >> 12 & 15 = 0xc.
					int got = pixel >> 4 * c & 15, from = near >> 4 * c & 15, fog = GameCanvas.fogColor >> 8 * c + 4 & 15;
					// The far pixel must sit at most half as far from the fog as the near colour:
					// with near 15 and fog 3, got must be 9 or less.
					assertTrue("channel " + c + " nearer the fog", 2 * Math.abs(got - fog) <= Math.abs(from - fog));
				}
			}
		// Without this an all-transparent far copy would pass.
		assertTrue(drawn > 0);
	}

	/** An AI kart heads for the nearest item box that is there, and keeps it while it lies ahead. */
	static void aiSeeksTheNearestItemBox() throws Exception
	{
		Method choose = Kart.class.getDeclaredMethod("chooseTarget");
		choose.setAccessible(true);
		List<Integer> boxes = new ArrayList<>();
		// The same mask t6 uses to find item boxes; three boxes from index 3 on are needed, or get
		// throws.
		for (int i = 3; i < GameCanvas.propCount; i++)
			if ((GameCanvas.propType[i] & 0x7000) == 0x6000)
				boxes.add(i);
		int taken = boxes.get(0), far = boxes.get(1), near = boxes.get(2);
		int[] picked = new int[2];
		Phone.between(() -> {
			Kart ai = GameCanvas.karts[1];
			// A box whose timer is nonzero is gone (t6 asserts "no item boxes" that way), so taken
			// is marked absent; old restores every timer afterwards.
			int[] timers = GameCanvas.propTimer, old = timers.clone();
			timers[0] = timers[1] = timers[2] = timers[far] = timers[near] = 0;
			timers[taken] = 12288;
			// All three lie on the kart's segment and z, so only x differs: from x 100, taken is 0
			// away but absent, near is 120 away and far 200.
			int[] ids = { taken, far, near }, xs = { 100, 300, -20 };
			for (int i = 0; i < 3; i++)
			{
				ai.pathIds[i] = (short) ids[i];
				ai.pathTracks[i] = (byte) ai.track;
				ai.pathZ[i] = (short) ai.z;
				ai.pathX[i] = (short) xs[i];
				ai.pathWidths[i] = ai.width;
				ai.pathKinds[i] = 0;
			}
			ai.pathCount = 3;
			ai.state = ai.aheadOffset = 0;
			ai.x = 100;
			try
			{
				choose.invoke(ai);
				picked[0] = ai.targetPathId;
				ai.passing = true; // not reached yet, while the other box is now nearer
				// From x 300, far is 0 away and near 320, yet the target must stay on near.
				ai.x = 300;
				timers[0] = 12288;
				choose.invoke(ai);
				picked[1] = ai.targetPathId;
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			System.arraycopy(old, 0, timers, 0, old.length);
		});
		assertEquals("the nearest box that is there", near, picked[0]);
		assertEquals("kept while it lies ahead", near, picked[1]);
	}

	/** The special that turns back to its owner brings the count of the item it took, not its own. */
	static void specialBringsTheCountOfTheItemItTook()
	{
		int[] counts = new int[2];
		Phone.between(() -> {
			// Every rank of both groups draws item 0, so whatever a special takes is item 0; old
			// keeps the arrays for the restore at the end.
			byte[][][] weights = GameCanvas.itemWeights, old = new byte[2][][];
			for (int group = 0; group < 2; group++)
			{
				old[group] = weights[group];
				weights[group] = new byte[4][];
				for (int rank = 0; rank < 4; rank++)
					weights[group][rank] = new byte[] { 100, 0, 0, 0, 0, 0 }; // item 0, which comes two at a time
			}
			Kart rival = GameCanvas.karts[1];
			List<Kart> specials = new ArrayList<>();
			// The first two idle items become specials aimed at kart 1 and placed on it.
			for (Kart item : GameCanvas.items)
				if (!item.active && specials.size() < 2)
				{
					specials.add(item);
					item.command = 105;
					item.state = item.action = 0;
					item.index = 0;
					item.target = 1;
					item.track = rival.track;
					item.z = rival.z;
					item.x = rival.x;
					item.width = item.rangeLimit = 100;
					item.commandTimer = 1000;
				}
			int held = rival.command;
			rival.command = 2; // an item of one
			rival.hitKart(specials.get(0)); // it reaches its target
			specials.get(1).update(0); // its time is nearly out before it does
			counts[0] = specials.get(0).savedCount;
			counts[1] = specials.get(1).savedCount;
			rival.command = held;
			System.arraycopy(old, 0, weights, 0, 2);
		});
		// Both must carry 2, the pair item 0 gives, not the 1 of the rival's own item.
		assertEquals("taken from the target", 2, counts[0]);
		assertEquals("turned back in time", 2, counts[1]);
	}

	@Test
	public void t1Job5RaceCountsDownDrivesLapsAndShowsResults() throws Exception
	{
		race(0, 0, 0, 0);
		// Cloned now, before a mirror race can change the array.
		normalHeadings = GameCanvas.segmentHeading.clone();
		assertEquals(4, GameCanvas.karts.length);
		assertEquals("the player starts last", 3, GameCanvas.player.rank);
		int[] start = new int[4];
		for (int i = 0; i < 4; i++)
			start[i] = distance(GameCanvas.karts[i]);
		// Waits until every kart has covered more than three segments, which also lets AI
		// decisions and item boxes come into play.
		Phone.until(() -> {
			boolean moved = true;
			for (int i = 0; i < 4; i++)
				moved &= distance(GameCanvas.karts[i]) > start[i] + 3 * 512;
			return moved;
		});
		farSpritesFadeIntoTheFog();
		aiSeeksTheNearestItemBox();
		specialBringsTheCountOfTheItemItTook();
		Phone.between(() -> { // past the leader: overtaking by itself is up to the AI
			Kart leader = GameCanvas.karts[GameCanvas.rankOrder[0]];
			GameCanvas.player.lap = leader.lap;
			GameCanvas.player.track = leader.track + 1;
		});
		Phone.until(() -> GameCanvas.player.rank == 0);
		int lap = GameCanvas.player.lap;
		nearLine();
		Phone.until(() -> GameCanvas.player.lap == lap + 1);
		// lapTimes is indexed by the lap just finished.
		assertTrue("the lap time is kept", GameCanvas.player.lapTimes[lap] > 0);
		// Jumping to the last lap means the next crossing ends the race and locks the ranks.
		Phone.between(() -> GameCanvas.player.lap = GameCanvas.lastLap);
		nearLine();
		Phone.until(() -> GameCanvas.rankLocked);
		assertEquals("the player finished first", 0, GameCanvas.positionTable[0]);
		assertTrue("the results show the player's time", GameCanvas.positionTable[4] > 0);
	}

	@Test
	public void t2Job9WinningEarnsCoinsAndUnlocks()
	{
		Phone.between(() -> GameCanvas.resultsTime = 12288); // the results' last frame may end exactly there
		Phone.key(Phone.FIRE);
		Phone.at(14);
		// 17 coins for first place, which is also written to saveBytes[50].
		assertEquals("coins for the first place", 17, GameCanvas.coins);
		assertEquals(17, GameCanvas.saveBytes[50]);
		Phone.key(Phone.FIRE);
		Phone.at(15);
		assertTrue("something was unlocked", GameCanvas.unlockFlags != 0);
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
		// Pausing and resuming must keep the countdown finished.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.at(17);
		Phone.key(Phone.FIRE);
		Phone.until(() -> GameCanvas.gameState == 6);
		assertTrue("resumed, not restarted", GameCanvas.countdownDone);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.at(17);
		Phone.key(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.at(18);
		Phone.key(Phone.FIRE);
		Phone.until(() -> GameCanvas.gameState == 6);
		assertFalse("the countdown runs again", GameCanvas.countdownDone);
		started();
		quit();
		// t4 relies on this: FIRE on the main menu then opens Continue.
		assertEquals("Continue is shown", 1, GameCanvas.selectedItem);
	}

	@Test
	public void t4Job11ContinueRunsTheLastRaceAgain()
	{
		Phone.key(Phone.FIRE);
		started();
		// Continue replays the track and mode that t3 stored, both 0.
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
		// Proves that driving still advances on the mirrored track.
		Phone.until(() -> distance(GameCanvas.player) > at + 1024);
		quit();
	}

	@Test
	public void t6Job7TimeRunsOutAndTheLineAddsTime()
	{
		race(0, 0, 0, 2);
		int time = GameCanvas.timeLeft;
		assertTrue(time > 0 && time <= GameCanvas.trackTime);
		// In this mode every item box starts absent.
		for (int i = 0; i < GameCanvas.propCount; i++)
			if ((GameCanvas.propType[i] & 0x7000) == 0x6000)
				assertTrue("no item boxes", GameCanvas.propTimer[i] > 0);
		Phone.until(() -> GameCanvas.player.lap == 0); // over the start line
		nearLine();
		Phone.until(() -> GameCanvas.player.lap == 1);
		assertTrue("time was added", GameCanvas.timeLeft > time);
		// Low time leads to screen 21, where FIRE retries with a full trackTime and SOFT_RIGHT
		// returns to the main menu.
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
		// Entering 7718 sets the coins to exactly 100.
		Phone.key('7', '7', '1', '8');
		assertEquals(100, GameCanvas.coins);
		race(3, 3, 3, 1);
		// '*' cycles the held item: 0 first, then 1.
		Phone.key('*');
		assertEquals(0, GameCanvas.player.command);
		Phone.key('*');
		assertEquals(1, GameCanvas.player.command);
		Phone.key(Phone.FIRE);
		boolean fired = false;
		for (Kart item : GameCanvas.items)
			fired |= item.active && item.index == 0;
		assertTrue("the missiles are out", fired);
		// '#' ends the race at once, carrying the player past the last lap.
		Phone.key('#');
		Phone.until(() -> GameCanvas.rankLocked);
		assertTrue(GameCanvas.player.lap > GameCanvas.lastLap);
		Phone.until(() -> GameCanvas.resultsTime > 12288);
		Phone.key(Phone.FIRE);
		Phone.at(14);
	}
}
