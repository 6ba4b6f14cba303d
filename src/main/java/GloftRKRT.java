/*
 * MIDlet entry point: the first startApp creates the shared GameCanvas, shows it and runs it on a
 * new thread, later calls reuse it, and destroyApp quits it before notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftRKRT extends MIDlet {

  static GloftRKRT instance;
  static GameCanvas gameCanvas = null;

  public GloftRKRT()
  {
    instance = this;
  }

  public void startApp()
  {
    if (gameCanvas == null)
    {
      gameCanvas = new GameCanvas();
      Display.getDisplay(this).setCurrent(gameCanvas);
      new Thread(gameCanvas).start();
    }
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
    if (gameCanvas != null) GameCanvas.quit();
    notifyDestroyed();
  }
}
