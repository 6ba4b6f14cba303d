/*
 * The game is played once from its start screens to its exit: JUnit runs the tests in ascending
 * name order and each test begins on the menu the one before it left, so they cannot run alone.
 * Keys go through Phone, and the checks read GameCanvas's static fields, the OPEN bits of the menu
 * bytes and progress reloaded from the record store.
 */
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;
import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start and the menus, played in one game from its start to its exit (the tests run in the order of their names). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	/**
	 * Read by the first test to bound how long the logos and splash stayed on screen.
	 */
	static long started;

	@BeforeClass
	public static void startGame()
	{
		started = System.currentTimeMillis(); // before the host starts the game: a busy machine may run this thread late
		Phone.start();
	}

	static boolean open(int menu, int row)
	{
		// Each row starts with its own length byte, so summing lengths skips to the wanted row,
		// and bit 2 of the next byte is its OPEN flag; menu 7's heading row is 6 bytes, so row 1
		// starts at offset 6.
		byte[] m = GameCanvas.menuData[menu];
		int offset = 0;
		for (int i = 0; i < row; i++)
			offset += m[offset];
		return (m[offset + 1] & 2) != 0;
	}

	static void readSave() throws Exception
	{
		// saveRecord is private; called with false it reloads coins and saveBytes from the record
		// store, as t6 shows by getting 100 coins back.
		Method read = GameCanvas.class.getDeclaredMethod("saveRecord", boolean.class);
		read.setAccessible(true);
		read.invoke(null, false);
	}

	@Test
	public void t1Job1StartShowsLogosSplashSoundQuestionLoadingAndBlinkingTitle()
	{
		Phone.at(1);
		assertTrue("the logos and the splash stay on screen for at least 57 frames of a phone's 50 ms",
				System.currentTimeMillis() - started >= 57 * 50);
		assertNotNull(GameCanvas.spriteTable[0]);
		assertNotNull(GameCanvas.spriteTable[1]);
		assertTrue("the splash stays 21 frames", GameCanvas.stateCounter > 20);
		Phone.key(Phone.SOFT_LEFT);
		Phone.at(2);
		assertTrue(GameCanvas.soundOn);
		assertNotNull("the loading steps ran", GameCanvas.spriteTable[24]);
		byte[] title = GameCanvas.menuCurrent;
		// title[0] is the length of row 0 and so row 1's offset; one more is its flags byte, where
		// waiting for SHOWN (8) to go on and then off proves the blink.
		int pressFive = title[0] + 1;
		Phone.until(() -> (title[pressFive] & 8) != 0);
		Phone.until(() -> (title[pressFive] & 8) == 0);
		Phone.key(Phone.FIRE);
		Phone.at(3);
		// Row 1, Continue, is hidden, so the selection starts on New race, row 2.
		assertEquals("Continue is hidden before any race", 2, GameCanvas.selectedItem);
	}

	@Test
	public void t2Job2MainMenuMovesOpensHelpPagesAndAboutAndGoesBack()
	{
		Phone.key(Phone.UP);
		// Up from row 2 skips row 1 and wraps to Exit, row 7; the three downs below wrap to 2 and
		// stop on Help, row 4.
		assertEquals("up wraps past the hidden Continue", 7, GameCanvas.selectedItem);
		Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.at(5);
		Phone.key(Phone.RIGHT, Phone.RIGHT);
		assertEquals(3, GameCanvas.selectedItem);
		Phone.key(Phone.LEFT);
		assertEquals(2, GameCanvas.selectedItem);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.at(3);
		// Back on the main menu the selection is on New race again, so three downs reach About,
		// row 5.
		Phone.key(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.at(6);
		assertTrue(new String(GameCanvas.textTable[119]).contains("Version 1.0.0"));
		Phone.key(Phone.SOFT_RIGHT);
		Phone.at(3);
	}

	@Test
	public void t3Job3SoundIsSwitchedInTheOptionsAndStopsWhenHidden()
	{
		Phone.key(Phone.DOWN, Phone.FIRE);
		Phone.at(4);
		assertNotNull("the title music plays", GameCanvas.sound);
		Phone.key(Phone.FIRE);
		assertFalse(GameCanvas.soundOn);
		assertNull(GameCanvas.sound);
		Phone.key(Phone.FIRE);
		assertTrue(GameCanvas.soundOn);
		Phone.until(() -> GameCanvas.sound != null && GameCanvas.sound.getState() == Sound.SOUND_PLAYING);
		Phone.canvas.hideNotify();
		assertNull(GameCanvas.sound);
		Phone.canvas.showNotify();
		Phone.until(() -> GameCanvas.sound != null);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.at(3);
	}

	@Test
	public void t4Job4NewRaceChoosesCharacterKartTrackModeAndLockedRowsRefuse()
	{
		Phone.key(Phone.FIRE);
		Phone.at(7);
		Phone.key(Phone.RIGHT);
		// The second character costs 10 thousand coins and none are earned yet.
		assertFalse("the second character costs coins", open(7, 2));
		Phone.key(Phone.FIRE);
		Phone.at(7);
		// saveBytes[2] follows the highlighted character, locked or not.
		assertEquals(1, GameCanvas.saveBytes[2]);
		Phone.key(Phone.LEFT, Phone.FIRE);
		Phone.at(8);
		Phone.key(Phone.FIRE);
		Phone.at(9);
		Phone.key(Phone.FIRE);
		Phone.at(10);
		Phone.key(Phone.DOWN, Phone.FIRE);
		Phone.at(10);
		assertFalse(open(10, 2));
		// Mode row 2 shows price text 89; pack 0 prices that mode at 5 thousand coins.
		assertEquals("5,000 coins", new String(GameCanvas.textTable[89]));
		// Each back goes one menu up: 10, 9, 8, 7, then the main menu.
		Phone.key(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		Phone.at(3);
	}

	@Test
	public void t5Job13CodeOnTheMainMenuGivesCoinsAndUnlocksAll()
	{
		Phone.key('7', '7', '1', '8');
		assertEquals(100, GameCanvas.coins);
		Phone.key(Phone.FIRE);
		Phone.at(7);
		for (int menu = 7; menu <= 9; menu++)
			for (int row = 1; row <= 4; row++)
				assertTrue(open(menu, row));
		Phone.key(Phone.LEFT, Phone.FIRE);
		Phone.at(8);
		// Left from character 0 wraps to character 3.
		assertEquals(3, GameCanvas.saveBytes[2]);
		Phone.key(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		Phone.at(3);
	}

	@Test
	public void t6Job10ProgressIsReadBackFromTheRecordStore() throws Exception
	{
		GameCanvas.coins = 0;
		GameCanvas.saveBytes[16] = 0;
		readSave();
		assertEquals(100, GameCanvas.coins);
	}

	@Test
	public void t7Job12ResetClearsTheProgress() throws Exception
	{
		// Two ups go from New race past the hidden Continue to Exit, then to Reset, row 6.
		Phone.key(Phone.UP, Phone.UP, Phone.FIRE);
		Phone.at(13);
		Phone.key(Phone.FIRE);
		Phone.at(3);
		assertEquals(0, GameCanvas.coins);
		GameCanvas.coins = 7;
		readSave();
		assertEquals(0, GameCanvas.coins);
		assertFalse(open(7, 4));
	}

	@Test
	public void t8Job2ExitSavesAndEndsTheMidlet() throws Exception
	{
		Phone.key(Phone.FIRE, Phone.LEFT);
		Phone.at(7);
		Phone.key(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
		Phone.at(12);
		Phone.key(Phone.FIRE);
		Phone.until(() -> GameCanvas.gameState < 0);
		Thread.sleep(500);
		// Cleared so that the 3 read back can only come from the record store.
		GameCanvas.saveBytes[2] = 0;
		readSave();
		assertEquals("the chosen character was saved", 3, GameCanvas.saveBytes[2]);
	}
}
