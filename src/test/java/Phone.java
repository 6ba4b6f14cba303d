import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Runs the real MIDlet once per test JVM in headless MicroEmulator and plays it with the phone's keys. */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas canvas;

	static synchronized GameCanvas start()
	{
		if (canvas == null)
		{
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "128", "128",
					"--propertiesjad", "GloftRKRT.jad", "--appclassloader", "system", "GloftRKRT" });
			until(() -> GloftRKRT.gameCanvas != null);
			canvas = GloftRKRT.gameCanvas;
		}
		return canvas;
	}

	/** Waits for n more frames of the game loop. */
	static void frames(int n)
	{
		int end = GameCanvas.frameCount + n;
		until(() -> GameCanvas.frameCount >= end || GameCanvas.gameState < 0);
	}

	/** Waits for a condition for at most 2000 of the game's frames: the game's own pace bounds it, not the clock. */
	static void until(BooleanSupplier condition)
	{
		int end = GameCanvas.frameCount + 2000;
		for (;;)
		{
			// read before the condition, so a game that ends or runs out of frames meanwhile is still seen by it
			boolean over = GameCanvas.gameState < 0 || GameCanvas.frameCount > end;
			if (condition.getAsBoolean())
				return;
			if (over)
				throw new AssertionError("the game did not get there; gameState " + GameCanvas.gameState
						+ ", menuState " + GameCanvas.menuState);
			Thread.yield();
		}
	}

	/** Changes the game's state on the host's event thread between two frames, where no frame overwrites it. */
	static void between(Runnable change)
	{
		Display.getDisplay(GloftRKRT.instance).callSerially(change);
		frames(2); // the host's queue holds at most one frame before it
	}

	/** Waits for a menu. */
	static void at(int menu)
	{
		until(() -> GameCanvas.gameState == 2 && GameCanvas.menuState == menu);
	}

	/**
	 * Presses and releases a key (the game acts on the release). The keys go through the host's event queue, as the
	 * keypad's do: its event thread runs them between the frames it paints, never in the middle of one, where the
	 * frame's own key shifting or a menu's opening would overwrite them.
	 */
	static void key(int... codes)
	{
		DisplayAccess keypad = MIDletBridge.getMIDletAccess(GloftRKRT.instance).getDisplayAccess();
		for (int code : codes)
		{
			keypad.keyPressed(code);
			frames(2);
			keypad.keyReleased(code);
			frames(3);
		}
	}
}
