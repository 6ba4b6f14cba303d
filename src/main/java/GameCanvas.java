/*
 * Runs a kart racing game on a 128-pixel full-screen canvas. A thread started on this Runnable
 * repaints about every 50 ms. Each paint measures the frame time, samples the keys and dispatches
 * on gameState to the intro, the menus, staged loading or the race. Almost all state lives in
 * static fields shared by these methods, so loading steps must run in order: later steps read the
 * tables that earlier ones fill, for example the track tables that the road texture, sprite and
 * scaled-sprite steps consume. A race frame moves the timers and karts, re-sorts the ranking and
 * moves the camera, then projects seven track segments and draws sky, road, scenery and karts from
 * far to near, with the HUD on top. Progress, coins and hint counts live in one record of a record
 * store, read at start-up and written on exit and after several menu and race events.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
  extends FullCanvas
  implements Runnable
{
  // key indices that unlock everything when typed on the main menu
  static final int[] cheatSequence = { 9, 9, 7, 2 };
  /**
   * Graphics of the paint in progress; updateAndDraw stores it before updateState so the static
   * draw helpers, which take no Graphics argument, can draw through it.
   */
  static Graphics canvasGraphics = null;
  /**
   * Per-frame snapshot of keyActions for the 15 indices from keyToIndex. A positive value is how
   * many frames the key has been counted as held, a negative value marks a release seen this
   * frame, and 0 means idle. Game logic reads only this copy, and some code writes -1 into it to
   * act as if a key had been released.
   */
  static byte[] keyStates;
  /**
   * Live counters written by the key callbacks and advanced once per frame by shiftKeyStates.
   */
  static byte[] keyActions;
  /**
   * Index of a key released this frame, or -1; when several are released together shiftKeyStates
   * leaves the highest index. checkCheatCode reads it.
   */
  static int pressedKey;
  /**
   * Set while the canvas is hidden; run then skips repaints and updateAndDraw does nothing.
   */
  static boolean paused = false;
  /**
   * Start time of the latest paint. run sizes its sleep from it, and showNotify resets it so the
   * timing after a resume starts fresh.
   */
  static long frameStartTime;
  private boolean gameStarted = false;
  /**
   * Painted frames; its low bit alternates the highlight colors and the animated menu frames.
   */
  static int frameCount = 0;
  /**
   * Milliseconds since the previous frame, between 0 and 200 after the clamp in updateAndDraw.
   */
  static int frameDelta = 0;
  /**
   * frameDelta in seconds as 12-bit fixed point, the unit of all race timers: 50 ms gives (50 <<
   * 12) / 1000 = 204, and the 200 ms cap gives 819.
   */
  static int frameScale = 0;
  private static long lastFrameTime = 0L;
  static long elapsedTime = 0L;
  static long totalTime = 0L;
  static int timerTicks = 0;
  /**
   * 0 while no music restart is pending; otherwise the moment run found the music stopped, and run
   * restarts it once 500 ms have passed.
   */
  static long musicStopTime = 0L;
  /**
   * Set when the canvas is hidden during gameState 3, 4 or 5, so every later frame of that state
   * redraws in full.
   */
  static boolean hiddenWhileLoading = false;
  /**
   * Top-level mode read by updateState: 0 intro, 2 menus, 3 race loading, 4 menu loading, 6
   * racing. Any negative value ends run's loop and the application.
   */
  public static int gameState;
  /**
   * Requests full redraws: the race HUD repaints every part while it is set, and in the intro it
   * triggers the one-time asset load. Cleared after each drawn race frame.
   */
  static boolean needsRedraw;
  static int busyFlag;
  /**
   * Set by sortKarts when two karts swap places, so the rank icons are redrawn.
   */
  static boolean rankChanged;
  /**
   * Set by showNotify; the next frame forces a redraw, and a running race switches to the pause
   * menu.
   */
  static boolean resumed;
  /**
   * Race time in 12-bit seconds that drives the moving barriers; prevRaceClock holds the previous
   * frame's value so a change of swing direction can be detected.
   */
  static int raceClock;
  static int prevRaceClock;
  /**
   * Driver sprite of the first AI kart whose fallbackCommand is 104, or -1. Load stage 13 keeps
   * that sprite in spriteTable instead of freeing it.
   */
  static int disguiseSpriteId;
  /**
   * Milliseconds left in variants 2 and 3 (saveBytes[5]); reaching zero calls endRace.
   */
  static int timeLeft;
  /**
   * Starting value of timeLeft: the track's seconds byte times 1000. drawScene also shows it as
   * the added time.
   */
  static int trackTime;
  /**
   * While positive in variants 2 and 3, drawScene shows the time bonus text and the turn arrows
   * are hidden; it counts down in 12-bit seconds.
   */
  static int timeBonusTimer;
  /**
   * Frame counter for the intro (splash 1 after frame 10, menus after frame 35) and for menu 0
   * (menu 1 opens after 20 frames).
   */
  static int stateCounter;
  /**
   * Index of the next loading step, advanced once per frame by both loaders; it is also the filled
   * amount of drawMenuBox's bar.
   */
  static int loadProgress;
  /**
   * 66 persistent bytes saved at offset 5 of the record. Offsets: 1 text set choice, 2 driver, 3
   * kart model, 4 track, 5 variant, 6 last lap index, 7 nonzero once a race setup is saved, 8..12
   * that setup's copy of 2..6, 13..16 coins big-endian. From 18 come the defaults of loadGameData:
   * prices (18 drivers, 22 karts, 26 tracks, 30 four variants per track, negative meaning new), 46
   * the reward per finishing rank, 50 the best reward per track variant.
   */
  static byte[] saveBytes;
  /**
   * Results per kart index: 0..3 the finishing rank, 4..7 the total time in milliseconds (0 while
   * unfinished), 8 the player's best lap. Cleared by resetRace.
   */
  static int[] positionTable;
  /**
   * Set on the frame the player finishes, so the player's results and the finish sound happen only
   * once; later finishers are then filled in one by one.
   */
  static boolean rankLocked;
  /**
   * 12-bit seconds since the results appeared; it stops counting past 12288 (3 s), and from then
   * on the leave keys work.
   */
  static long resultsTime;
  static byte retryCount;
  /**
   * Whole second last drawn by drawRaceTime, so the time box is repainted only when the second
   * changes.
   */
  static int lastDisplayedSec;
  /**
   * While flashTimer is positive, drawRaceTime blinks the time (hidden while flashTimer % 2048 <
   * 1024) and shows flashValue, in the other font when newBestLap is set.
   */
  static int flashTimer;
  static int flashValue;
  static boolean newBestLap;
  /**
   * Milliseconds the player has raced since the time box was last drawn; above 500 drawRaceStatus
   * redraws it.
   */
  static int hudTimer;
  /**
   * Wraps every 2457 (0.6 s); the results prompt shows while it is above 1228, about half of each
   * cycle.
   */
  static int blinkTimer;
  /**
   * 27 sprite slots, mostly indexed by entry number in resource 3; entries are nulled once their
   * scaled copies have been built.
   */
  static Sprite[] spriteTable;
  /**
   * Scratch pixel buffer handed to Sprite at start-up.
   */
  static short[] pixelBuffer;
  /**
   * scaledOffsets, scaledPixels and scaledSizes are filled by setupSlots and indexed
   * [slot][frame]. scaledPixels has one 4444 pixel array per size level; the other two hold an (x,
   * y) offset pair and a (width, height) pair per level. Slots below 16 hold fixed sets built
   * during loading, and slot 16 + n belongs to barrier n.
   */
  static byte[][][] scaledOffsets;
  static short[][][][] scaledPixels;
  static byte[][][] scaledSizes;
  /**
   * During one setupSlots call, maps a module id to the first frame built from that single module
   * (-1 while none), so later frames of the same module reuse its pixel arrays.
   */
  static byte[] moduleFrame;
  /**
   * Two font sprites, indexed by the font slot packed into a font value; loaded by
   * loadPendingFonts.
   */
  static Sprite[] fontSprites;
  static int raceTimer;
  /**
   * Per font slot, a table from character code to glyph index; codes not listed in the font map to
   * 0.
   */
  static byte[][] fontCharMaps;
  /**
   * Current text set, one byte string per id. Ids 45, 46, 74, 75 and the price labels from 76
   * onwards are replaced with formatted text at run time, and the whole table is swapped between
   * the menu and race sets.
   */
  static byte[][] textTable;
  /**
   * Separate copy of the loading caption, because textTable is replaced in the middle of race
   * loading.
   */
  static byte[] loadingText = null;
  /**
   * Projection distance: the screen scale at a depth is (focalLength << 12) / depth, so depth 512
   * with focalLength 128 gives 1024, a quarter of full size.
   */
  static int focalLength;
  static int projectionScale;
  /**
   * Camera height above the road: 1180 at reset, eased down to 380 before the countdown runs, and
   * capped at 430 while following the player.
   */
  static int cameraHeight;
  /**
   * Camera angles in 2048ths of a turn, like the segment tables.
   */
  static int cameraHeading;
  static int cameraPitch;
  /**
   * Segment the projection starts from: the one holding the camera, which is the player's segment
   * or an earlier one.
   */
  static int trackSegment;
  /**
   * Camera position along trackSegment, 1100 units behind the player, stepped back once by the
   * 512-unit segment length.
   */
  static int cameraZ;
  /**
   * Sideways camera position relative to the road: the player's x, corrected for the turn, plus
   * steerOffset.
   */
  static int cameraOffset;
  /**
   * Sideways camera lag that eases toward the player's turn rate / 16, capped at ±150.
   */
  static int steerOffset;
  /**
   * Base positions for the background scroll; resetRace sets both to 0.
   */
  static int posX;
  static int posY;
  /**
   * Sprite ids read with the track: index 2 goes to buildRoadSlices, and indices from 3 are the
   * background layer sprites. Dropped once load stage 5 has loaded them.
   */
  static int[] sprIdTable;
  /**
   * Sprite ids of the sky sprites, loaded in stage 5 and then dropped.
   */
  static int[] sprTable;
  /**
   * Low two bits: a nonzero value makes load stage 9 request sprite 7 and stage 15 give it palette
   * (bits − 1).
   */
  static int splashPalette;
  /**
   * Number of sky sprites; the sprite* arrays all have this length.
   */
  static int spriteCount;
  static Sprite[] spriteObjects;
  static int[] spriteScrollX;
  static int[] spriteBase;
  static boolean[] spriteVisible;
  static int[] spriteStart;
  static int[] spriteRate;
  static short[] spriteY;
  static byte[] spriteKind;
  static short[] spriteX2;
  static short[] spriteX3;
  static boolean[] spriteFlags;
  static Sprite[] animSprites;
  static int[] animScrollX;
  static int[] animOffsetY;
  static int[] animRate;
  static int[] animRateY;
  static short[] animBaseY;
  static boolean animTwoAxis;
  static byte[] animKind;
  /**
   * Per band set, (height, color) pairs painted top down from y 20 as the sky.
   */
  static int[][] colorBands;
  /**
   * Per background layer, the layer index shown on each segment, negative for none; read at the
   * player's segment.
   */
  static byte[][] trackSlotIds;
  /**
   * bandIndex, bandStart and bandEnd give a segment range start..end, which may wrap, and the
   * colorBands set it selects.
   */
  static byte[] bandIndex;
  static short[] bandStart;
  static short[] bandEnd;
  static byte[] bandMap;
  /**
   * Player segment for which bandSelect was last found; resetRace sets -1 to force a new lookup.
   */
  static int cachedTrack;
  static byte bandSelect;
  /**
   * Pitch of a segment ahead whose slope has the opposite sign, or -1; while it is positive the
   * sky is drawn down to the bottom of the view.
   */
  static int aheadHeading;
  /**
   * Track colors as opaque ARGB. skyColor and roadColor go to the road texture builder; roadColor
   * and fogColor also tint scenery and barrier sprites.
   */
  static int skyColor;
  static int roadColor;
  static int fogColor;
  /**
   * Depth where distant shapes start fading toward fogColor; 3584 is the far end of every fade
   * here.
   */
  static int fogDistance;
  /**
   * Half the road width in track units; the projected road spans trackWidth << 1.
   */
  static int trackWidth;
  static int trackLength;
  /**
   * Starting grid: laneOffset is 16 % of trackWidth kept free at each edge, laneBase the leftmost
   * lane position and laneStep the lane spacing.
   */
  static byte laneCount;
  static int laneOffset;
  static int laneStep;
  static int laneBase;
  /**
   * Number of track segments; each is 512 units long, and all per-segment arrays have this length.
   */
  static int segmentCount;
  /**
   * Turn of each segment in 2048ths of a circle, the angle unit of the whole projection; loadTrack
   * converts it from degrees.
   */
  static int[] segmentHeading;
  /**
   * Slope of each segment, in the same units.
   */
  static int[] segmentPitch;
  /**
   * Per segment, the type index into the obj* tables that color and shape the roadside.
   */
  static byte[] segmentType;
  /**
   * Per segment bits: 0x4 and 0x8 mark one side each and are swapped on mirrored tracks; 0x40 and
   * 0x20 pick the normal or flipped turn arrow.
   */
  static byte[] segmentFlags;
  static short[] segmentWall;
  /**
   * Two road textures ([0] drawn above a row's split line, [1] below it) at 31 widths, 40 to 400
   * in steps of 12; each slice holds two lines of half that width.
   */
  static short[][][] roadSlices;
  static int leftSprite;
  static int rightSprite;
  /**
   * objCount entries per segment type. objFlags bits drive drawTrack: 0x1 side color across the
   * whole row and no road, 0x4 and 0x2 left and right kerb, 0x8 wobbling kerb gap, 0x80 and 0x40
   * no left or right side fill. objColorA is the side color, objColorB the kerb color, objScale
   * the kerb gap and objShadow a splash entry.
   */
  static byte objCount;
  static short[] objFlags;
  static byte[][] objKind;
  static short[][] objPos;
  static int[] objColorA;
  static int[] objColorB;
  static byte[] objShadow;
  static short[] objScale;
  /**
   * While positive, the lap counter in the top bar blinks; counts down in 12-bit seconds.
   */
  static int bannerTimer;
  /**
   * Per action from game data: priority, duration in 12-bit seconds, actionRate = 2^24 / duration,
   * sideways slide, speed cut in 128ths and a shield byte.
   */
  static byte[] actionPriority;
  static byte[] shieldedAction;
  static int[] actionDuration;
  static int[] actionRate;
  static int[] actionSlide;
  static int[] actionSpeedCut;
  /**
   * Four stage durations in 12-bit seconds from game data.
   */
  static int[] fallStageTimes;
  /**
   * Byte weights indexed [2][4][source], read from game data with the source outermost.
   */
  static byte[][][] itemWeights;
  /**
   * bumpShapes holds, for each shape set, a list of drawing parts that each start with their type;
   * bumpShapeIds holds one id per set.
   */
  static short bumpCount;
  static short[][][] bumpShapes;
  static int[] bumpShapeIds;
  /**
   * Per barrier type: sprite (id, first frame, palette) and an optional extra sprite, each null
   * when the data says 255; then height above the road, size, flags, kind (low 5 bits behavior,
   * top 3 bits frame count), swing amplitude and a speed shift for the swing.
   */
  static short[][] barrierSprite;
  static short[][] barrierExtraSprite;
  static int[] barrierHeight;
  static int[] barrierSize;
  static short[] barrierFlags;
  static byte[] barrierKind;
  static short[] barrierParam;
  static byte[] barrierSpeedShift;
  /**
   * extraKind and extraOffset give, per reference, the barrier or effect type and its sideways
   * offset, negated on mirrored tracks.
   */
  static short extraCount;
  static short propCount;
  static byte[] extraKind;
  static short[] extraOffset;
  /**
   * Per prop: bits 0x7000 the kind (0x3000 and 0x6000 barriers, 0x4000 road effect, 0x5000 shape
   * set), 0x800 mirrored, 0x8000 hidden until resetRace, and the low 11 bits a reference.
   */
  static short[] propType;
  /**
   * Per segment: the low 11 bits are the first prop index, the bits above are the number of props.
   */
  static short[] propData;
  /**
   * Per prop: a positive value hides the prop and counts down to 0, a negative value counts back
   * up to 0; timed barriers in variants 2 and 3 stay frozen.
   */
  static int[] propTimer;
  /**
   * First projected segment this frame; queueKart measures kart rows from it.
   */
  static int nearestSeg;
  /**
   * Projection per row, row r being the r-th segment from trackSegment. sliceX/Y/Z are the
   * camera-relative start of the segment (Y is depth; index 7 is the end of the last row) and
   * sliceD* the per-unit direction. sliceScale/CenterX/CenterY/Width/BottomY are the screen
   * projection, with width 0 meaning not visible. sliceHorizon and sliceClip* are the clip range
   * per row.
   */
  static int[] sliceSeg;
  static int[] sliceX;
  static int[] sliceY;
  static int[] sliceZ;
  static int[] sliceDX;
  static int[] sliceDY;
  static int[] sliceDZ;
  static int[] sliceHorizon;
  static int[] sliceClipLeft;
  static int[] sliceClipWidth;
  static short[] sliceCount;
  /**
   * Up to 15 karts and items per row, sorted far to near by queueKart.
   */
  static Kart[][] sliceKarts;
  /**
   * Screen y above which the next, farther road row may draw; it starts at the bottom of the view
   * and rises as rows are filled.
   */
  static int clipLimit;
  static int[] sliceScale;
  static int[] sliceCenterX;
  static int[] sliceCenterY;
  static int[] sliceBottomY;
  static int[] sliceWidth;
  /**
   * Road effects: width, length, kind bits (0x2 draws a striped triangle) and a list of values per
   * effect.
   */
  static int effectCount;
  static short[] effectWidth;
  static short[] effectLength;
  static byte[] effectKind;
  static short[][] effectParams;
  /**
   * The player at index 0, then the AI karts; placeKarts makes each kart's index equal its
   * position here.
   */
  static Kart[] karts;
  /**
   * Kart index for each rank, kept in step with Kart.rank by placeKarts and sortKarts.
   */
  static int[] rankOrder;
  static Kart player;
  static Kart[] aiKarts;
  /**
   * Eight pooled thrown items, Kart objects of type 2; active marks those in play.
   */
  static Kart[] items;
  /**
   * Times each item hint has been seen, up to 5, after which the hint is no longer shown; saved in
   * the record.
   */
  static byte[] hintCounts;
  /**
   * 12-bit seconds counted once the camera has settled; the start is released after 14744 (3.6 s).
   */
  static int countdownTime;
  static boolean countdownDone;
  /**
   * Value passed to the countdown digit's drawFrame: 0 when a new digit appears, then 2 more each
   * frame.
   */
  static int countdownShift;
  static int shownDigit;
  static long[] steerPressTimes;
  /**
   * Index of the final lap, counted from 0; a kart's race is over once its lap exceeds it, so 2
   * means three laps.
   */
  static int lastLap;
  static int aiCount;
  /**
   * Five (angle, radius) pairs, reseeded every race frame so the speed lines flicker.
   */
  static int[][] speedLineSeed;
  /**
   * Marks which spriteTable entries load stage 10 reads from resource 3.
   */
  static boolean[] assetLoaded;
  /**
   * Counts down in 12-bit seconds each race step, floored at 0.
   */
  static int itemUseCooldown;
  /**
   * Coin total, packed into saveBytes[13..16] when saving.
   */
  static int coins;
  /**
   * Count of 3-byte records at the end of a track entry that loadTrack skips.
   */
  static int skipCount;
  /**
   * Makes the next paint only reset lastFrameTime, so a long pause (resume, starting the music,
   * finishing the countdown) is not counted as frame time and that race frame is skipped.
   */
  static boolean skipNextFrame;
  static boolean countdownStarted = false;
  /**
   * Shared 200-byte text buffer, with textLength as its fill; formatted texts are built here and
   * then drawn or copied out.
   */
  static byte[] textBytes;
  static int textLength;
  /**
   * Reusable buffer for converting numbers to text.
   */
  static StringBuffer textBuffer;
  /**
   * Entries in the current menu, including header row 0.
   */
  static byte menuRows = 4;
  /**
   * All menus from the intro data. Each menu is a run of entries: length byte, flags, id, font or
   * frame, x, y, followed by 5-byte child records (flags, id, font or frame, x, y).
   */
  static byte[][] menuData;
  /**
   * Menu shown now, one of menuData; handlers edit its flag bytes in place.
   */
  static byte[] menuCurrent;
  /**
   * Selected row, 1..menuRows − 1; row 0 is the header and is never selected.
   */
  static byte selectedItem;
  /**
   * Byte offset of the selected entry in menuCurrent.
   */
  static int selectedIndex;
  /**
   * Index of the current menu in menuData.
   */
  static int menuState = 1;
  /**
   * True on the first update after openMenu, for one-time setup.
   */
  static boolean firstFrame = true;
  /**
   * Menus that confirm and the right soft key open, taken from the soft key record the draw loop
   * finds; -1 for none.
   */
  static byte confirmMenu = -1;
  static byte backMenu = -1;
  /**
   * bestReward is the course's best reward before the last race and raceReward that race's reward.
   * markPricedEntries uses coins − raceReward + bestReward, the total before the race, to tell
   * which entries the race made affordable.
   */
  static int bestReward;
  static int raceReward;
  /**
   * Bits set by markPricedEntries for menus whose entries just became affordable; menu 15 lists
   * texts 50..53 for bits 8, 4, 2 and 1.
   */
  static int unlockFlags = 0;
  /**
   * Position reached in cheatSequence, -1 once complete; -1 also enables the '*' item cycling and
   * the '#' lap skip in races.
   */
  static int cheatIndex = 0;
  /**
   * Per font slot, nonzero when loadPendingFonts must load it; null between request batches.
   */
  static int[] pendingFonts;
  /**
   * Per font slot, the band bit groups: getEntryBand returns the first group sharing a bit with
   * bits 5..10 of the font value.
   */
  static final int[][] fontBands = { { 448, 32 }, { 480 }, { 480 } };
  /**
   * Caption set drawMenuBox shows: 0 or 1 pick texts, -1 shows none.
   */
  static int textSet = -1;
  /**
   * Nonzero starts the road's clip limit at 110 instead of 108.
   */
  static int rankingFlag = 0;
  /**
   * hintTimer counts the 3 s (12288) a hint may show; hintIndex is the item whose hint is up, -1
   * for none.
   */
  static int hintTimer;
  static int hintIndex;
  /**
   * Item and count last drawn in the item box, -1 when empty, so the box is redrawn only when they
   * change.
   */
  static int shownItem;
  static int shownItemCount;
  /**
   * Palette cycled by drawSlice. colorCycleIndex moves 2 entries per race step so the stripes
   * scroll, and colorCycleStep is the running entry.
   */
  static int[] colorCycle;
  static int colorCycleIndex;
  static int colorCycleStep;
  /**
   * Set when a race is left; the menu loader then frees the level and opens the results or main
   * menu.
   */
  static boolean leftRace;
  /**
   * Sound choice; playSound does nothing while it is off.
   */
  static boolean soundOn;
  /**
   * Seven sound entries: 3..6 one per track (3 + track index), 1 and 2 the finish sounds, 0 the
   * one started after menu loading.
   */
  static byte[][] soundData;
  /**
   * The single Sound object; at most one exists at a time.
   */
  static Sound sound;
  /**
   * Last sound requested; run restarts it when it is music (0 or 3..6).
   */
  static int soundSlot;
  
  static
  {
    leftRace = false;
  }
  
  /**
   * Starts in the intro with a redraw pending, which also makes updateIntro load the intro assets
   * once.
   */
  GameCanvas()
  {
    keyStates = new byte[15];
    keyActions = new byte[15];
    gameState = 0;
    needsRedraw = true;
  }
  
  /**
   * Pausing also releases the sound and clears any pending music restart.
   */
  public final void hideNotify()
  {
    paused = true;
    // Loading screens are marked so they redraw in full after becoming visible again.
    if ((gameState == 3) || (gameState == 4) || (gameState == 5)) {
      hiddenWhileLoading = true;
    }
    musicStopTime = 0L;
    stopSound();
  }
  
  /**
   * Resuming forces full redraws and skips the timing of the next frame so the hidden time is not
   * simulated. Setting musicStopTime to now makes run restart the music about 500 ms later.
   */
  public final void showNotify()
  {
    paused = false;
    needsRedraw = true;
    resumed = true;
    skipNextFrame = true;
    musicStopTime = frameStartTime = System.currentTimeMillis();
    // Keys held or released while hidden are dropped, so nothing fires on return.
    clearKeyStates();
  }
  
  static void quit()
  {
    // A negative state ends run's loop at its next check.
    gameState = -1;
  }
  
  /**
   * Game thread: loads the start-up assets, then loops until gameState goes negative, repainting
   * each frame and keeping the music going, and finally saves and destroys the application.
   */
  public final void run()
  {
    try
    {
      initGame();
      gameStarted = true;
      while (gameState >= 0)
      {
        if (!paused)
        {
          // serviceRepaints makes paint, and with it the whole frame update, finish before the
          // loop measures time and sleeps.
          repaint();
          serviceRepaints();
          // every state counts in phone-paced frames (about 20 a second): the intro's screens stay up for a moment and
          // a race's integer physics moves; the host draws far faster
          Thread.sleep(Math.max(1L, 50L - (System.currentTimeMillis() - frameStartTime)));
          Thread.yield();
          // restarts the looping music half a second after it has stopped
          if ((!isSoundPlaying()) && (((soundSlot >= 3) && (soundSlot <= 6)) || (soundSlot == 0)) && (musicStopTime == 0L))
          {
            stopSound();
            musicStopTime = System.currentTimeMillis();
          }
          // Only music (slot 0 or a track tune 3..6) is restarted; finish sounds 1 and 2 play
          // once. After the 500 ms wait the music comes back unless a loading state is running, or
          // one of menus 17 to 21 is showing outside a race.
          if ((musicStopTime != 0L) && (System.currentTimeMillis() - musicStopTime > 500L))
          {
            musicStopTime = 0L;
            if ((gameState != 3) && (gameState != 4) && (((gameState == 6) && (soundSlot != 2) && (soundSlot != 1))
                || ((menuState != 17) && (menuState != 18) && (menuState != 19) && (menuState != 20) && (menuState != 21)))) {
              playSound(soundSlot, 0);
            }
          }
        }
        // While paused, the loop only yields and polls.
        Thread.yield();
      }
      // A normal exit saves progress; an exception jumps past the save straight to destroyApp.
      saveRecord(true);
    }
    catch (Exception exception)
    {
      gameState = -1;
    }
    GloftRKRT.instance.destroyApp(true);
  }
  
  public final void paint(Graphics graphics)
  {
    updateAndDraw(graphics);
  }
  
  /**
   * Per-frame driver: measures the frame time, samples the keys and runs updateState, which both
   * updates and draws. Nothing happens before run has finished initGame or while paused.
   */
  private void updateAndDraw(Graphics graphics)
  {
    if (gameStarted && !paused)
    {
      frameStartTime = System.currentTimeMillis();
      // The skipped frame only restarts the timer, so time spent hidden or in a long step is not
      // simulated.
      if (skipNextFrame)
      {
        skipNextFrame = false;
        lastFrameTime = frameStartTime;
        return;
      }
      if (frameDelta < 0) {
        frameDelta = 0;
      }
      frameDelta = (int)(frameStartTime - lastFrameTime);
      // A gap over 200 ms, or a clock step backwards, counts as 200 ms, keeping each simulation
      // step bounded.
      if ((frameDelta > 200) || (frameDelta < 0)) {
        frameDelta = 200;
      }
      lastFrameTime = frameStartTime;
      frameScale = (frameDelta << 12) / 1000;
      elapsedTime += frameDelta;
      frameCount += 1;
      // Keys are sampled before the update, so all code in this frame sees the same key state.
      shiftKeyStates();
      // While the hidden mark is set and the state is still loading, every frame requests a full
      // redraw; leaving those states clears the mark.
      if ((hiddenWhileLoading) && ((gameState == 3) || (gameState == 4) || (gameState == 5))) {
        needsRedraw = true;
      } else {
        hiddenWhileLoading = false;
      }
      try
      {
        // Any exception in the update ends the game.
        canvasGraphics = graphics;
        updateState();
      }
      catch (Exception exception)
      {
        gameState = -1;
      }
      System.currentTimeMillis();
      // resumed is cleared only after updateState has seen it, and needsRedraw is set again so the
      // frame after a resume also redraws in full.
      if (resumed)
      {
        needsRedraw = true;
        resumed = false;
      }
    }
  }
  
  /**
   * A press counts only for an idle or released key: a negative (released) counter restarts at 0
   * and then becomes 1, while a held key is left as it is. Key code -10 is ignored.
   */
  protected final void keyPressed(int keyCode)
  {
    if (keyCode != -10)
    {
      byte keyIndex = keyToIndex(keyCode);
      if (keyActions[keyIndex] <= 0)
      {
        if (keyActions[keyIndex] < 0) {
          keyActions[keyIndex] = 0;
        }
        if (keyActions[keyIndex] < 126) {
          keyActions[keyIndex]++;
        }
      }
    }
  }
  
  /**
   * Repeat events are ignored; holding is counted by shiftKeyStates instead.
   */
  protected final void keyRepeated(int keyCode) {}
  
  /**
   * Negating a held count marks the release for shiftKeyStates; a key that is already released
   * stays as it is.
   */
  protected final void keyReleased(int keyCode)
  {
    byte keyIndex = keyToIndex(keyCode);
    if (keyActions[keyIndex] > 0) {
      keyActions[keyIndex] *= -1;
    }
  }
  
  /**
   * Maps platform key codes to 15 indices. The arrows and the digits 2, 8, 4, 6 and 5 share
   * indices 1 to 5 (up, down, left, right, fire). '0', '1', '3', '7' and '9' are 6 to 10, '*' is
   * 11, '#' is 12, and the two soft keys are 13 and 14.
   */
  private static byte keyToIndex(int keyCode)
  {
    if (keyCode == -1) {
      return 1;
    }
    if (keyCode == -3) {
      return 3;
    }
    if (keyCode == -4) {
      return 4;
    }
    if (keyCode == -2) {
      return 2;
    }
    if (keyCode == -5) {
      return 5;
    }
    if (keyCode == 35) {
      return 12;
    }
    if (keyCode == 42) {
      return 11;
    }
    if (keyCode == 48) {
      return 6;
    }
    if (keyCode == 49) {
      return 7;
    }
    if (keyCode == 50) {
      return 1;
    }
    if (keyCode == 51) {
      return 8;
    }
    if (keyCode == 52) {
      return 3;
    }
    if (keyCode == 53) {
      return 5;
    }
    if (keyCode == 54) {
      return 4;
    }
    if (keyCode == 55) {
      return 9;
    }
    if (keyCode == 56) {
      return 2;
    }
    if (keyCode == 57) {
      return 10;
    }
    if (keyCode == -6) {
      return 13;
    }
    if (keyCode == -7) {
      return 14;
    }
    // Unknown codes fall into index 0.
    return 0;
  }
  
  // Copies the key counters into keyStates; a negative value there means "just released"
  private static void shiftKeyStates()
  {
    pressedKey = -1;
    // Held counts grow until 126 and stop. The soft keys (13 and 14) are negated right after their
    // first counted frame, so they act on the frame after the press without waiting for release: a
    // press stores 1, this pass snapshots 1 and stores -2, and the next pass snapshots -2 and
    // resets the counter to 0.
    for (int keyIndex = 0; keyIndex < 15; keyIndex++)
    {
      keyStates[keyIndex] = keyActions[keyIndex];
      if (keyActions[keyIndex] != 0) {
        if (keyActions[keyIndex] < 0)
        {
          keyActions[keyIndex] = 0;
          pressedKey = keyIndex;
        }
        else if (keyActions[keyIndex] < 126)
        {
          keyActions[keyIndex]++;
          if (keyIndex >= 13) {
            keyActions[keyIndex] *= -1;
          }
        }
      }
    }
  }
  
  /**
   * Used when menus, states or visibility change, so no stale press carries over.
   */
  private static void clearKeyStates()
  {
    for (int keyIndex = 0; keyIndex < 15; keyIndex++)
    {
      keyStates[keyIndex] = 0;
      keyActions[keyIndex] = 0;
    }
  }
  
  /**
   * Start-up: the shared pixel buffer, the two splash sprites (resource 3 entries 22 and 23) and
   * the text buffer; everything else loads during the intro.
   */
  private static void initGame()
    throws Exception
  {
    pixelBuffer = new short[1600];
    Sprite.pixelBuffer = pixelBuffer;
    spriteTable = new Sprite[27];
    ResourceReader.openResource(3);
    spriteTable[0] = new Sprite();
    spriteTable[0].load(ResourceReader.readEntry(22), 0);
    spriteTable[1] = new Sprite();
    spriteTable[1].load(ResourceReader.readEntry(23), 0);
    ResourceReader.closeResource();
    initTextBuffer();
    rankLocked = false;
    retryCount = 0;
    stateCounter = 0;
  }
  
  /**
   * Fresh zeroed save with no coins; loadGameData then fills the defaults from offset 18.
   */
  private static void resetSaveData()
  {
    saveBytes = new byte[66];
    hintCounts = new byte[11];
    coins = 0;
    raceReward = 0;
    bestReward = 0;
  }
  
  /**
   * Reads the game tables of one resource: entry 10 the actions, 11 the item weights, 12 the save
   * defaults copied to saveBytes at 18, 14 four stage times and 15 the stripe palette. saveBytes
   * must already exist, and entry 12 must fit into its last 48 bytes.
   */
  private static void loadGameData(int resourceIndex)
    throws Exception
  {
    ResourceReader.openResource(resourceIndex);
    ResourceReader.seekEntry(10);
    int count = ResourceReader.readUnsignedByte();
    actionDuration = new int[count];
    actionPriority = new byte[count];
    actionRate = new int[count];
    actionSlide = new int[count];
    actionSpeedCut = new int[count];
    shieldedAction = new byte[count];
    for (int index = 0; index < count; index++)
    {
      // Milliseconds to 12-bit seconds: 250 ms becomes 1024.
      actionDuration[index] = ((ResourceReader.readUnsignedShort() << 12) / 1000);
      actionSlide[index] = ResourceReader.readUnsignedShort();
      // Percent to 128ths: 50 becomes 64.
      actionSpeedCut[index] = ((ResourceReader.readUnsignedByte() << 7) / 100);
      actionPriority[index] = ((byte)ResourceReader.readUnsignedByte());
      // 2^24 / duration, so rate × elapsed >> 12 reaches 4096 when the duration is over: a
      // duration of 1024 gives 16384, and 16384 × 1024 >> 12 = 4096. Zero durations get rate 0
      // instead of a division by zero.
      actionRate[index] = (actionDuration[index] != 0 ? 16777216 / actionDuration[index] : 0);
      shieldedAction[index] = ((byte)ResourceReader.readUnsignedByte());
    }
    ResourceReader.seekEntry(11);
    int sourceCount = ResourceReader.readUnsignedByte();
    itemWeights = new byte[2][4][sourceCount];
    // The data stores the eight weights of each source together.
    for (int i = 0; i < sourceCount; i++) {
      for (int j = 0; j < 2; j++) {
        for (int k = 0; k < 4; k++) {
          itemWeights[j][k][i] = ((byte)ResourceReader.readUnsignedByte());
        }
      }
    }
    byte[] rawData = ResourceReader.readEntry(12);
    System.arraycopy(rawData, 0, saveBytes, 18, rawData.length);
    ResourceReader.seekEntry(14);
    fallStageTimes = new int[4];
    for (int index = 0; index < 4; index++) {
      fallStageTimes[index] = ((ResourceReader.readUnsignedShort() << 12) / 1000);
    }
    ResourceReader.seekEntry(15);
    colorCycle = readPalette();
    ResourceReader.closeResource();
  }
  
  /**
   * Reads a count and that many RGB byte triples as opaque ARGB colors.
   */
  private static int[] readPalette()
    throws Exception
  {
    int count = ResourceReader.readUnsignedByte();
    int[] palette = new int[count];
    for (int index = 0; index < count; index++)
    {
      palette[index] = (0xFF000000 | ResourceReader.readUnsignedByte() << 16 | (ResourceReader.readUnsignedByte() & 0xFF) << 8 | ResourceReader.readUnsignedByte() & 0xFF);
    }
    return palette;
  }
  
  // Draws a pre-scaled sprite; scale is 12-bit fixed point and picks the size level
  static void drawSprite(int setIndex, int frameIndex, int scale, int x, int y, int flags)
  {
    int level;
    // Level = (levels × min(scale, 4096) − 1) >> 12. With two levels, scale 4096 gives 1 (full
    // size), 2048 gives 0 and 2049 gives 1, so anything above half size uses the larger set.
    // levelSlot is twice the level, the index of that level's pair in the offset and size arrays.
    int levelSlot = (level = scaledPixels[setIndex][frameIndex].length * Math.min(scale, 4096) - 1 >> 12) << 1;
    byte[] offsets = scaledOffsets[setIndex][frameIndex];
    int drawX;
    // Flag 2 draws mirrored, so the offset is measured from the right edge: x − (offset + width).
    if (flags != 2) {
      drawX = x + offsets[levelSlot];
    } else {
      drawX = x - (offsets[levelSlot] + scaledSizes[setIndex][frameIndex][levelSlot]);
    }
    int drawY = y + offsets[(levelSlot + 1)];
    Sprite.drawPixels(canvasGraphics, scaledPixels[setIndex][frameIndex][level], drawX, drawY, scaledSizes[setIndex][frameIndex][levelSlot], scaledSizes[setIndex][frameIndex][(levelSlot + 1)], flags);
  }
  
  private static void drawRect(Graphics graphics, int x, int y, int width, int height)
  {
    graphics.drawRect(x, y, width, height);
  }
  
  /**
   * The 15-character StringBuffer is only for number formatting; texts are built in the 200-byte
   * array.
   */
  private static void initTextBuffer()
  {
    textBytes = new byte[200];
    resetTextBuffer(null);
    textBuffer = new StringBuffer(15);
  }
  
  private static void resetTextBuffer(byte[] source)
  {
    textLength = 0;
    appendBytes(source);
  }
  
  /**
   * Appends raw bytes; null appends nothing, which lets resetTextBuffer(null) simply clear the
   * buffer.
   */
  private static void appendBytes(byte[] source)
  {
    if (source != null)
    {
      System.arraycopy(source, 0, textBytes, textLength, source.length);
      textLength += source.length;
    }
  }
  
  /**
   * Appends the decimal digits, with a comma before each group of three when groupThousands is
   * set: 1234567 becomes 1,234,567. Zero is written directly as a single '0'.
   */
  private static void appendNumber(int value, boolean groupThousands)
  {
    if (value == 0)
    {
      textBytes[(textLength++)] = 48;
      return;
    }
    // delete clamps its end to the current length, so this empties the buffer for any int.
    textBuffer.delete(0, 14);
    textBuffer.append(value);
    int length = textBuffer.length();
    for (int index = 0; index < length; index++)
    {
      textBytes[(textLength++)] = ((byte)(textBuffer.charAt(index) & 0xFF));
      if ((groupThousands) && ((length - index - 1) % 3 == 0) && (index < length - 1)) {
        textBytes[(textLength++)] = 44;
      }
    }
  }
  
  /**
   * Appends mm:ss, or mm:ss:cc with hundredths, padding each part to two digits: 83456 ms gives
   * 01:23:45.
   */
  private static void appendTime(int millis, boolean includeHundredths)
  {
    int centis = 0;
    int minutes = millis / 60000;
    int seconds = (millis - minutes * 60000) / 1000;
    if (includeHundredths) {
      centis = millis % 1000 / 10;
    }
    if (minutes < 10) {
      appendNumber(0, false);
    }
    appendNumber(minutes, false);
    appendChar(':');
    if (seconds < 10) {
      appendNumber(0, false);
    }
    appendNumber(seconds, false);
    if (includeHundredths)
    {
      appendChar(':');
      if (centis < 10) {
        appendNumber(0, false);
      }
      appendNumber(centis, false);
    }
  }
  
  private static void appendChar(char value)
  {
    textBytes[(textLength++)] = ((byte)(value & 0xFF));
  }
  
  /**
   * The string is cut to one byte per character before drawing.
   */
  private static void drawText(String message, int font, int x, int y, int anchor, int width)
  {
    drawTextBytes(toBytes(message), font, x, y, anchor, width);
  }
  
  // font packs the font slot in its low bits and a palette band in bits 5..10
  private static void drawTextBytes(byte[] source, int font, int x, int y, int anchor, int width)
  {
    // The shared buffer keeps older bytes past textLength, so a zero byte is written right after
    // the current text before it is drawn.
    if (source == textBytes) {
      textBytes[textLength] = 0;
    }
    // The band picked from bits 5..10 becomes the font sprite's palette, so one font value chooses
    // both glyphs and color: 64 on slot 0 is band 0, 32 on slot 0 is band 1.
    fontSprites[getEntryIndex(font)].setPalette(getEntryBand(font));
    fontSprites[getEntryIndex(font)].drawText(canvasGraphics, source, x, y, anchor, width);
  }
  
  private static byte[] toBytes(String source)
  {
    byte[] buffer = new byte[source.length()];
    for (int index = 0; index < source.length(); index++) {
      buffer[index] = ((byte)source.charAt(index));
    }
    return buffer;
  }
  
  /**
   * Independent copy, so the caption survives textTable being replaced.
   */
  private static byte[] copyBytes(byte[] source)
  {
    byte[] buffer = new byte[source.length];
    System.arraycopy(source, 0, buffer, 0, source.length);
    return buffer;
  }
  
  /**
   * Snapshot of exactly textLength bytes, for storing in textTable.
   */
  private static byte[] takeTextBuffer()
  {
    byte[] buffer = new byte[textLength];
    System.arraycopy(textBytes, 0, buffer, 0, textLength);
    return buffer;
  }
 
  // Writes the save record when save is true, otherwise reads it back
  private static boolean saveRecord(boolean save)
    throws Exception
  {
    boolean saved = false;
    // Record layout: 5 leading bytes left at 0, saveBytes at 5..70 and hintCounts at 71..81.
    byte[] storedBytes = new byte[82];
    RecordStore recordStore = RecordStore.openRecordStore("RaymanKarts", true);
    RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
    try
    {
      if (save)
      {
        // Coins are packed big-endian into saveBytes[13..16] just before the copy.
        saveBytes[13] = ((byte)(coins >>> 24));
        saveBytes[14] = ((byte)(coins >>> 16));
        saveBytes[15] = ((byte)(coins >>> 8));
        saveBytes[16] = ((byte)(coins & 0xFF));
        System.arraycopy(saveBytes, 0, storedBytes, 5, 66);
        System.arraycopy(hintCounts, 0, storedBytes, 71, 11);
        // Only the first record is used: it is overwritten when present, otherwise a record is
        // added.
        if (enumeration.hasNextElement()) {
          recordStore.setRecord(enumeration.nextRecordId(), storedBytes, 0, storedBytes.length);
        } else {
          recordStore.addRecord(storedBytes, 0, storedBytes.length);
        }
        saved = true;
      }
      else if (recordStore.getNumRecords() >= 1)
      {
        byte[] data = recordStore.getRecord(enumeration.nextRecordId());
        System.arraycopy(data, 5, saveBytes, 0, 66);
        System.arraycopy(data, 71, hintCounts, 0, 11);
        coins = ((saveBytes[13] & 0xFF) << 24 | (saveBytes[14] & 0xFF) << 16 | (saveBytes[15] & 0xFF) << 8 | saveBytes[16] & 0xFF);
        saved = true;
      }
    }
    finally
    {
      // The enumeration and the store are closed on every path, including exceptions.
      if (enumeration != null) {
        enumeration.destroy();
      }
      if (recordStore != null) {
        recordStore.closeRecordStore();
      }
    }
    System.gc();
    return saved;
  }
  
  /**
   * Fixes the race setup and starts race loading. saveBytes[6] becomes the last lap index (-1
   * means 2, three laps), 8..12 keep a copy of 2..6 so menu 3 can restore them, and 7 = 3 marks
   * that a setup exists.
   */
  private static void startRace(byte lastLapIndex)
  {
    saveBytes[6] = (lastLapIndex != -1 ? lastLapIndex : 2);
    saveBytes[8] = saveBytes[2];
    saveBytes[9] = saveBytes[3];
    saveBytes[10] = saveBytes[4];
    saveBytes[11] = saveBytes[5];
    saveBytes[12] = saveBytes[6];
    saveBytes[7] = 3;
    needsRedraw = true;
    gameState = 3;
    loadProgress = 0;
  }
  
  // Draws the striped menu background
  private static void drawMenuBackground()
  {
    // Menus 7, 8 and 15 use the second stripe color and also get the bar box at y 101.
    int borderColor = -418295;
    if ((menuState == 7) || (menuState == 8) || (menuState == 15)) {
      borderColor = -3177467;
    }
    canvasGraphics.setColor(16314528);
    if (menuState == 0) {
      canvasGraphics.setColor(0);
    }
    Sprite.fillClipped(canvasGraphics, 0, 0, 128, 128);
    if ((menuState != 1) && (menuState != 0))
    {
      canvasGraphics.setColor(borderColor);
      // Stripes: bands of 20 adjacent diagonal lines every 40 pixels, drawn in both directions so
      // they cross; menus 0 and 1 keep the plain fill.
      for (int offset = -6; offset < 134; offset += 40) {
        for (int step = 0; step < 20; step++)
        {
          Sprite.drawClippedLine(canvasGraphics, offset + step, 0, 128 - offset - step, 128);
          Sprite.drawClippedLine(canvasGraphics, 0, offset + step, 128, 128 - offset - step);
        }
      }
    }
    // Sprite 24 exists only after menu loading step 3; it uses palette 1 except in menu 2.
    if (spriteTable[24] != null)
    {
      if (menuState != 2) {
        spriteTable[24].setPalette(1);
      }
      spriteTable[24].drawFrame(canvasGraphics, 0, 64, 64, 0, 0, 0);
    }
    if (borderColor == -3177467) {
      drawMenuBox(101, 16, 1, false, true);
    }
    if (menuState == 14) {
      drawMenuBox(85, 32, 1, false, true);
    }
  }
  
  // Counts the entries of the current menu; each entry starts with its own length
  private static byte countMenuEntries()
  {
    byte count = 0;
    for (int index = 0; index < menuCurrent.length; index += menuCurrent[index]) {
      count++;
    }
    return count;
  }
  
  // Returns the offset of a menu entry, found by its position or by its id byte
  private static int findMenuItem(int searchValue, boolean searchById)
  {
    byte index = 0;
    byte matchValue = (byte)searchValue;
    // searchById compares the id byte at entry offset + 2; otherwise the position counter is
    // compared. -1 when nothing matches.
    for (int offset = 0; offset < menuCurrent.length; offset += menuCurrent[offset])
    {
      if (searchById)
      {
        if (menuCurrent[(offset + 2)] == matchValue) {
          return offset;
        }
      }
      else if (searchValue == index) {
        return offset;
      }
      index++;
    }
    return -1;
  }
  
  // Moves the selection and follows the confirm/back links; true when another menu was opened
  private static boolean handleMenuKeys(int mask)
  {
    boolean changed = false;
    // mask bit 0x4 enables up/down, 0x2 left/right and 0x1 confirm and back. Movement wraps
    // between rows 1 and menuRows − 1 and skips entries without flag 0x8, so hidden rows cannot be
    // selected.
    if (((mask & 0x4) != 0) && (keyStates[1] < 0) || (((mask & 0x2) != 0) && (keyStates[3] < 0)))
    {
      do
      {
        selectedItem--;
        if (selectedItem < 1) {
          selectedItem = ((byte)(menuRows - 1));
        }
      } while ((menuCurrent[(findMenuItem(selectedItem, false) + 1)] & 0x8) == 0);
    }
    if (((mask & 0x4) != 0) && (keyStates[2] < 0) || (((mask & 0x2) != 0) && (keyStates[4] < 0)))
    {
      do
      {
        selectedItem++;
        if (selectedItem >= menuRows) {
          selectedItem = 1;
        }
      } while ((menuCurrent[(findMenuItem(selectedItem, false) + 1)] & 0x8) == 0);
    }
    // Confirm (fire or the left soft key) clears the selected row's new mark 0x40, and opens
    // confirmMenu only when that row is enabled (0x2).
    if (((mask & 0x1) != 0) && ((keyStates[13] < 0) || (keyStates[5] < 0)) && (confirmMenu != -1))
    {
      menuCurrent[(findMenuItem(selectedItem, false) + 1)] &= ~0x40;
      if ((menuCurrent[(selectedIndex + 1)] & 0x2) != 0)
      {
        openMenu(confirmMenu);
        changed = true;
      }
    }
    // The right soft key opens backMenu.
    if (((mask & 0x1) != 0) && (keyStates[14] < 0) && (backMenu != -1))
    {
      openMenu(backMenu);
      changed = true;
    }
    selectedIndex = findMenuItem(selectedItem, false);
    return changed;
  }
  
  /**
   * Switches menus: full clip, first row selected and keys cleared so the opening key does not act
   * again. The soft key targets stay cleared until the new menu's draw loop finds its soft key
   * record.
   */
  private static void openMenu(int menuIndex)
  {
    if (menuIndex != -1)
    {
      Sprite.setClip(0, 0, 128, 128);
      selectedItem = 1;
      menuCurrent = menuData[menuIndex];
      clearKeyStates();
      menuRows = countMenuEntries();
      menuState = menuIndex;
      confirmMenu = -1;
      backMenu = -1;
      firstFrame = true;
      selectedIndex = findMenuItem(selectedItem, false);
    }
  }
  
  /**
   * Draws one entry or child. childShift 1 moves every field back one byte, because child records
   * have no length byte. Text entries (0x1) use the font with bit 0x20 when isSelected is 1 and
   * 0x40 otherwise; 0x10 entries animate with the low bit of frameCount; everything else is a
   * sprite frame, with a blinking box when highlighted.
   */
  private static void drawMenuItem(int index, int isSelected, int itemFlags, int childShift, boolean withHighlight)
  {
    int drawFlag = isSelected;
    int frame;
    // The id is read as unsigned, so ids 128..255 also work as text or sprite indices.
    if ((frame = menuCurrent[(index + 2 - childShift)]) < 0) {
      frame += 256;
    }
    if ((itemFlags & 0x1) > 0)
    {
      int colorIndex = 0;
      // Text is wrapped at width 118, or at 108 in menus 5 and 6.
      int textWidth = 108;
      if ((menuState != 5) && (menuState != 6)) {
        textWidth = 118;
      }
      // The value named colorIndex is passed as drawTextBytes' anchor: 0 by default, 1 with flag
      // 0x4, 3 with 0x4 and 0x80.
      if ((itemFlags & 0x4) > 0)
      {
        colorIndex = 1;
        if ((itemFlags & 0x80) > 0) {
          colorIndex = 3;
        }
      }
      if (drawFlag == 1)
      {
        drawTextBytes(textTable[frame], menuCurrent[(index + 3 - childShift)] | 0x20, menuCurrent[(index + 4 - childShift)], menuCurrent[(index + 5 - childShift)], colorIndex, textWidth);
        return;
      }
      drawTextBytes(textTable[frame], menuCurrent[(index + 3 - childShift)] | 0x40, menuCurrent[(index + 4 - childShift)], menuCurrent[(index + 5 - childShift)], colorIndex, textWidth);
      return;
    }
    if ((itemFlags & 0x10) > 0)
    {
      spriteTable[frame].drawEntry(canvasGraphics, menuCurrent[(index + 3 - childShift)], (frameCount & 1), menuCurrent[(index + 4 - childShift)], menuCurrent[(index + 5 - childShift)], 0, 0, 0);
      return;
    }
    if (withHighlight)
    {
      if ((frameCount & 0x1) != 0) {
        canvasGraphics.setColor(255);
      } else {
        canvasGraphics.setColor(5878265);
      }
      canvasGraphics.drawRect(menuCurrent[(index + 4 - childShift)] - 10, menuCurrent[(index + 5 - childShift)] - 11, 20, 20);
    }
    // Sprite 5 entries use palette 0 for the current driver in menu 8 or an enabled entry in menu
    // 7, and palette 2 otherwise; other sprites use isSelected as the palette.
    if (menuCurrent[(index + 2 - childShift)] == 5)
    {
      if (((menuCurrent[(index + 3 - childShift)] == saveBytes[2]) && (menuState == 8)) || (((itemFlags & 0x2) > 0) && (menuState == 7))) {
        spriteTable[menuCurrent[(index + 2 - childShift)]].setPalette(0);
      } else {
        spriteTable[menuCurrent[(index + 2 - childShift)]].setPalette(2);
      }
    }
    else {
      spriteTable[menuCurrent[(index + 2 - childShift)]].setPalette(drawFlag);
    }
    spriteTable[frame].drawFrame(canvasGraphics, menuCurrent[(index + 3 - childShift)], menuCurrent[(index + 4 - childShift)], menuCurrent[(index + 5 - childShift)], 0, 0, 0);
  }
  
  /**
   * For the selected entry with id slotId, mirrors soundOn into its 0x2 flag (cleared when on),
   * which switches the children that are shown. It also stops the sound when off, and when input
   * is true and sound is on it replays the last sound.
   */
  private static void checkSlot(int slotId, boolean input)
  {
    if (menuCurrent[(selectedIndex + 2)] == slotId) {
      if (soundOn)
      {
        menuCurrent[(findMenuItem(selectedItem, false) + 1)] &= ~2;
        if (input) {
          playSound(soundSlot, 0);
        }
      }
      else
      {
        menuCurrent[(findMenuItem(selectedItem, false) + 1)] |= 2;
        stopSound();
      }
    }
  }
  
  /**
   * Runs one frame of the current menu: per-menu logic first, then navigation, then drawing the
   * entries and the per-menu extras. A frame that returns early draws nothing.
   */
  private static void updateMenu()
    throws Exception
  {
    // Navigation mask for handleMenuKeys; 5 is up/down plus confirm/back.
    int flagMask = 5;
    if (menuState == 0)
    {
      if (stateCounter > 20) {
        openMenu(1);
      }
      stateCounter++;
    }
    if (menuState == 1)
    {
      // Menu 1 asks for sound: the left soft key turns it on, the right one off, and both go to
      // menu loading.
      if (keyStates[13] < 0)
      {
        soundOn = true;
        gameState = 4;
      }
      if (keyStates[14] < 0)
      {
        soundOn = false;
        gameState = 4;
      }
      // Fire is swallowed here so it cannot trigger confirm in handleMenuKeys.
      if (keyStates[5] < 0) {
        keyStates[5] = 0;
      }
    }
    if (menuState == 2)
    {
      // Entry id 27 blinks by toggling its visible flag every half second; fire opens menu 3, and
      // navigation is off.
      if (System.currentTimeMillis() % 1000L < 500L) {
        menuCurrent[(findMenuItem(27, true) + 1)] |= 8;
      } else {
        menuCurrent[(findMenuItem(27, true) + 1)] &= ~8;
      }
      if (keyStates[5] < 0) {
        openMenu(3);
      }
      flagMask = 0;
    }
    // Fire or the left soft key on entry 17 flips sound; checkSlot below updates the entry's
    // label.
    if ((menuState == 4) && ((keyStates[5] < 0) || (keyStates[13] < 0)) && (menuCurrent[(selectedIndex + 2)] == 17)) {
      soundOn = (!soundOn);
    }
    // Menus 5 and 6 navigate left/right with confirm.
    if ((menuState == 5) || (menuState == 6)) {
      flagMask = 3;
    }
    if (menuState == 3)
    {
      // Row 1 is shown only when a race setup has been saved (saveBytes[7] nonzero); otherwise it
      // is hidden and the selection moves to row 2.
      if (firstFrame)
      {
        if (saveBytes[7] == 0)
        {
          menuCurrent[(findMenuItem(1, false) + 1)] &= ~8;
          selectedItem++;
          selectedIndex = findMenuItem(selectedItem, false);
        }
        else
        {
          menuCurrent[(findMenuItem(1, false) + 1)] |= 8;
        }
      }
      else if (((keyStates[5] < 0) || (keyStates[13] < 0)) && (menuCurrent[(selectedIndex + 2)] == 14))
      {
        // Entry 14 restores the saved setup from 8..12 and starts that race.
        saveBytes[2] = saveBytes[8];
        saveBytes[3] = saveBytes[9];
        saveBytes[4] = saveBytes[10];
        saveBytes[5] = saveBytes[11];
        saveBytes[6] = saveBytes[12];
        startRace((byte)2);
      }
      // While the code is being typed, the frame ends here without navigation or drawing.
      if (checkCheatCode()) {
        return;
      }
    }
    if (menuState == 7)
    {
      flagMask = 3;
      // Row 1 is driver 0, and so on; the choice is stored while browsing with left/right.
      saveBytes[2] = ((byte)(selectedItem - 1));
    }
    if (menuState == 8)
    {
      // Entering menu 8 clears the chosen driver's new mark by making its price positive again.
      if (firstFrame) {
        saveBytes[(18 + saveBytes[2])] = ((byte)Math.abs(saveBytes[(18 + saveBytes[2])]));
      }
      flagMask = 3;
      saveBytes[3] = ((byte)(selectedItem - 1));
    }
    if (menuState == 9)
    {
      if (firstFrame)
      {
        // Entering menu 9 clears the chosen kart's new mark and refreshes the track marks.
        saveBytes[(22 + saveBytes[3])] = ((byte)Math.abs(saveBytes[(22 + saveBytes[3])]));
        updateNewMarks();
      }
      saveBytes[4] = ((byte)(selectedItem - 1));
    }
    if (menuState == 10)
    {
      if (firstFrame)
      {
        saveBytes[(26 + saveBytes[4])] = ((byte)Math.abs(saveBytes[(26 + saveBytes[4])]));
        // Refreshes the variant entries of the chosen track.
        markPricedEntries(30, 88, saveBytes[4], 10, 11, 1);
      }
      if (((keyStates[5] < 0) || (keyStates[13] < 0)) && ((menuCurrent[(selectedIndex + 1)] & 0x2) != 0))
      {
        // Confirm on an enabled row stores the variant, clears its new mark at 30 + track × 4 +
        // variant (track 2, variant 1 gives offset 39) and starts the race.
        int variantChoice = selectedItem - 1;
        saveBytes[5] = ((byte)variantChoice);
        int slot = variantChoice + (saveBytes[4] << 2);
        saveBytes[(30 + slot)] = ((byte)Math.abs(saveBytes[(30 + slot)]));
        startRace((byte)2);
      }
    }
    if ((menuState == 12) && ((keyStates[5] < 0) || (keyStates[13] < 0))) {
      // Confirm in menu 12, as in menu 20, ends the game.
      gameState = -1;
    }
    if ((menuState == 13) && ((keyStates[5] < 0) || (keyStates[13] < 0)))
    {
      // Confirm in menu 13 rebuilds the default save, recomputes the unlocks, writes the record
      // and fakes a right soft key press so the menu goes back.
      resetSaveData();
      loadGameData(0);
      markPricedEntries(18, 76, 0, 7, 10, 8);
      saveRecord(true);
      keyStates[14] = -1;
    }
    // Pause menu: the music stops on entry; entry 14 toggles sound, and entry 11 or the right soft
    // key resume. A pause during the countdown restarts the race.
    if (menuState == 17)
    {
      int confirmFlag = 0;
      if (firstFrame) {
        stopSound();
      }
      if ((keyStates[5] < 0) || (keyStates[13] < 0))
      {
        if (menuCurrent[(selectedIndex + 2)] == 14) {
          soundOn = (!soundOn);
        }
        confirmFlag = menuCurrent[(selectedIndex + 2)] == 11 ? 1 : 0;
      }
      if ((keyStates[14] < 0) || (confirmFlag != 0))
      {
        if (!countdownDone) {
          resetRace();
        }
        // Track tunes resume; playSound does nothing when sound is off.
        if (soundSlot >= 3) {
          playSound(soundSlot, 0);
        }
        gameState = 6;
        needsRedraw = true;
      }
    }
    // Confirm in menu 18 restarts the race.
    if ((menuState == 18) && ((keyStates[5] < 0) || (keyStates[13] < 0)))
    {
      resetRace();
      gameState = 6;
      needsRedraw = true;
    }
    // Confirm in menu 19 leaves the race through menu loading.
    if ((menuState == 19) && ((keyStates[5] < 0) || (keyStates[13] < 0)))
    {
      leftRace = true;
      gameState = 4;
      needsRedraw = true;
      loadProgress = 0;
    }
    if ((menuState == 20) && ((keyStates[5] < 0) || (keyStates[13] < 0))) {
      gameState = -1;
    }
    // Time-out menu: plays sound 2 once on entry; confirm restarts the race and the right soft key
    // leaves it.
    if (menuState == 21)
    {
      if (firstFrame)
      {
        stopSound();
        playSound(2, 1);
      }
      if ((keyStates[5] < 0) || (keyStates[13] < 0))
      {
        stopSound();
        resetRace();
        gameState = 6;
        needsRedraw = true;
      }
      if (keyStates[14] < 0)
      {
        leftRace = true;
        gameState = 4;
        needsRedraw = true;
        loadProgress = 0;
      }
    }
    // Unlock notice: confirm leads to menu 9, or to menu 16 when coins exceed 200 and the saved
    // setup copy has track 3 with variant 2 or more. On entry it refreshes the marks and saves;
    // when nothing was unlocked it fakes a left soft key press so the notice passes at once.
    if (menuState == 15)
    {
      flagMask = 1;
      confirmMenu = 9;
      if ((200 < coins) && (saveBytes[10] == 3) && (saveBytes[11] >= 2)) {
        confirmMenu = 16;
      }
      if (firstFrame)
      {
        updateNewMarks();
        saveRecord(true);
        if (unlockFlags == 0) {
          keyStates[13] = -1;
        }
      }
    }
    // Navigation runs after the per-menu logic; when it opened another menu, the old one is not
    // drawn.
    firstFrame = false;
    if (handleMenuKeys(flagMask)) {
      return;
    }
    // Keeps the sound entries' labels matching soundOn.
    if (menuState == 17) {
      checkSlot(14, false);
    }
    if (menuState == 4) {
      checkSlot(17, true);
    }
    drawMenuBackground();
    byte row = 0;
    byte leftLabel = -1;
    byte rightLabel = -1;
    int next;
    // Draws each visible (0x8) entry. Row 0, the selected row and rows marked new (0x40) also draw
    // their children; the other rows draw only themselves.
    for (int offset = 0; offset < menuCurrent.length; offset = next)
    {
      byte flags = menuCurrent[(offset + 1)];
      next = offset + menuCurrent[offset];
      int openBit = flags & 0x2;
      int isNew = (flags & 0x40) != 0 ? 1 : 0;
      if ((flags & 0x8) > 0) {
        if ((row >= 1) && (row != selectedItem) && (isNew == 0))
        {
          drawMenuItem(offset, 0, flags, 0, false);
        }
        else
        {
          // Row 0 is drawn as variant 0, the selected row as variant 1 with the blinking box.
          int variant = 1;
          if (row < 1) {
            variant = 0;
          }
          if (row == selectedItem) {
            drawMenuItem(offset, variant, flags, 0, true);
          } else {
            drawMenuItem(offset, 0, flags, 0, false);
          }
          for (offset += 6; offset < next; offset += 5)
          {
            byte childFlags;
            // A child is used only when its 0x2 bit matches the entry's, which gives separate
            // children for enabled and disabled states. A 0x20 child holds the soft key labels and
            // the confirm and back menus. 0x40 children show only on new rows, and other children
            // only on row 0 or the selected row.
            if (((childFlags = menuCurrent[offset]) & 0x2) == openBit) {
              if ((childFlags & 0x20) > 0)
              {
                leftLabel = menuCurrent[(offset + 1)];
                rightLabel = menuCurrent[(offset + 2)];
                confirmMenu = menuCurrent[(offset + 3)];
                backMenu = menuCurrent[(offset + 4)];
              }
              else if ((((childFlags & 0x40) != 0) && (isNew != 0)) || (((row < 1) || (row == selectedItem)) && ((childFlags & 0x40) == 0)))
              {
                drawMenuItem(offset, 0, childFlags, 1, false);
              }
            }
          }
        }
      }
      row++;
    }
    // Menu 8 adds a blinking box at y 82.
    if (menuState == 8)
    {
      if ((frameCount & 0x1) != 0) {
        canvasGraphics.setColor(255);
      } else {
        canvasGraphics.setColor(5878265);
      }
      canvasGraphics.drawRect(15, 82, 100, 16);
    }
    if (menuState == 14)
    {
      // Results: when the course already had a reward, the old best is shown and crossed out if
      // this race matched or beat it; the next line shows the larger of the two.
      if (bestReward != 0)
      {
        resetTextBuffer(null);
        appendBytes(textTable[48]);
        // Rewards are shown times 1000 with grouping, so 12 becomes 12,000.
        appendNumber(bestReward * 1000, true);
        appendChar(' ');
        appendBytes(textTable[20]);
        drawTextBytes(textBytes, 1, 64, 63, 3, 0);
        if (bestReward <= raceReward)
        {
          canvasGraphics.setColor(0);
          Sprite.drawClippedLine(canvasGraphics, 5, 61, 123, 61);
        }
      }
      resetTextBuffer(null);
      appendBytes(textTable[47]);
      appendNumber(Math.max(raceReward, bestReward) * 1000, true);
      appendChar(' ');
      appendBytes(textTable[20]);
      drawTextBytes(textBytes, 128, 64, 76, 3, 0);
    }
    if (menuState == 15)
    {
      // Lists one line with an icon per set unlockFlags bit, from bit 8 with text 50 down to bit 1
      // with text 53.
      int bitMask = 8;
      int textId = 50;
      int rowY = 40;
      while (textId <= 53)
      {
        if ((unlockFlags & bitMask) != 0)
        {
          resetTextBuffer(textTable[textId]);
          drawTextBytes(textBytes, 128, 24, rowY, 6, 103);
          spriteTable[26].drawFrame(canvasGraphics, 0, 11, rowY - 5, 0, 0, 0);
          rowY += Sprite.textHeight;
        }
        textId++;
        bitMask >>= 1;
      }
    }
    drawSoftKeyLabels(leftLabel, rightLabel);
  }
  
  /**
   * Soft key labels at the bottom corners, at y 131, anchored left and right.
   */
  private static void drawSoftKeyLabels(int leftLabel, int rightLabel)
  {
    if (leftLabel != -1) {
      drawTextBytes(textTable[leftLabel], 33, 3, 131, 36, 0);
    }
    if (rightLabel != -1) {
      drawTextBytes(textTable[rightLabel], 33, 125, 131, 40, 0);
    }
  }
  
  /**
   * Recomputes the new marks: each track with a new variant gets its own price marked new, then
   * the track menu is refreshed. The remembered rewards are cleared afterwards, so later calls
   * compare against the plain coin total.
   */
  private static void updateNewMarks()
  {
    for (int index = 0; index < 4; index++) {
      if (markPricedEntries(30, 88, index, 10, 11, 1))
      {
        int slot = 26 + index;
        // New is stored as the negated price; −0 is 0, so a zero price is stored as −1.
        saveBytes[slot] = ((byte)-Math.abs(saveBytes[slot]));
        if (saveBytes[slot] == 0) {
          saveBytes[slot] = -1;
        }
      }
    }
    markPricedEntries(26, 84, 0, 9, 10, 2);
    bestReward = 0;
    raceReward = 0;
  }
  
  // Marks menu entries as available or new from their coin price; a negative price marks an entry as new until it is chosen
  private static boolean markPricedEntries(int priceBase, int textBase, int trackIndex, int firstItem, int lastItem, int unlockFlagMask)
  {
    int textIndex = textBase;
    int row = trackIndex;
    int rowFirst = firstItem;
    boolean anyNew = false;
    byte[] savedMenu = menuCurrent;
    // Prices are read consecutively from priceBase + trackIndex × 4 across all rows of menus
    // firstItem..lastItem − 1, and labels are written consecutively from textBase; unlockFlagMask
    // halves for each menu.
    int entryIndex = priceBase + (row << 2);
    // The coin total before the last race's reward: coins 30, raceReward 12 and bestReward 5 give
    // 23, so a price of 25 is affordable now but was not before, and gets marked new.
    int available = coins - raceReward + bestReward;
    resetTextBuffer(null);
    appendNumber(coins * 1000, true);
    // Text 75 becomes the coins times 1000 and text 74 the percentage 100 × coins / 272: 136 coins
    // give 50%.
    textTable[75] = takeTextBuffer();
    resetTextBuffer(null);
    appendNumber(100 * coins / 272, true);
    appendChar('%');
    textTable[74] = takeTextBuffer();
    for (int menuIndex = rowFirst; menuIndex < lastItem; menuIndex++)
    {
      menuCurrent = menuData[menuIndex];
      byte itemCount = countMenuEntries();
      for (int item = 1; item < itemCount; item++)
      {
        int isNew = 0;
        byte entryValue;
        if ((entryValue = saveBytes[entryIndex]) < 0)
        {
          isNew = 1;
          entryValue *= -1;
          anyNew = true;
        }
        // Affordable rows are enabled (0x2), the rest disabled.
        if (entryValue <= coins)
        {
          if ((entryValue > available) && (entryValue != 0) && (isNew == 0))
          {
            menuCurrent[(findMenuItem(item, false) + 1)] |= 0x40;
            unlockFlags |= unlockFlagMask;
            saveBytes[entryIndex] = ((byte)-entryValue);
            isNew = 1;
          }
          menuCurrent[(findMenuItem(item, false) + 1)] |= 2;
        }
        else
        {
          menuCurrent[(findMenuItem(item, false) + 1)] &= ~2;
        }
        if (isNew != 0) {
          menuCurrent[(findMenuItem(item, false) + 1)] |= 0x40;
        } else {
          menuCurrent[(findMenuItem(item, false) + 1)] &= ~0x40;
        }
        // Each row's label is its price times 1000 followed by text 20.
        resetTextBuffer(null);
        appendNumber(entryValue * 1000, true);
        appendChar(' ');
        appendBytes(textTable[20]);
        textTable[textIndex] = takeTextBuffer();
        textIndex++;
        entryIndex++;
      }
      unlockFlagMask >>= 1;
    }
    // menuCurrent is restored, because this method walks other menus through it.
    menuCurrent = savedMenu;
    return anyNew;
  }
  
  /**
   * Matches released keys against cheatSequence and returns true while a match is progressing.
   * Completion sets coins to 100, recomputes the unlocks and saves; a wrong key restarts from the
   * first element.
   */
  private static boolean checkCheatCode()
    throws Exception
  {
    if (pressedKey == -1) {
      return false;
    }
    if (cheatIndex != -1)
    {
      if (pressedKey == cheatSequence[cheatIndex])
      {
        cheatIndex++;
        if (cheatIndex == cheatSequence.length)
        {
          cheatIndex = -1;
          coins = 100;
          markPricedEntries(18, 76, 0, 7, 10, 8);
          saveRecord(true);
        }
        return true;
      }
      cheatIndex = 0;
    }
    return false;
  }
  
  // Draws the loading screen with its progress bar
  private static void drawMenuBox(int top, int height, int total, boolean showIcon, boolean showFrame)
  {
    // Also draws the bar boxes of menus 7, 8, 14 and 15. The bar fills loadProgress × 130 / total
    // pixels; at race loading stage 10 of 19 that is 68.
    Sprite.setClip(0, 0, 128, 128);
    if (showFrame)
    {
      canvasGraphics.setColor(16314528);
      Sprite.fillClipped(canvasGraphics, 0, 0, 128, 128);
    }
    // Caption sets: 0 shows texts 102 and 103, 1 shows 101 and 103, both under title 104.
    if (textSet == 0)
    {
      drawTextBytes(textTable[104], 64, 64, 12, 3, 108);
      resetTextBuffer(null);
      appendBytes(textTable[102]);
      appendChar('\n');
      appendBytes(textTable[103]);
      drawTextBytes(textBytes, 65, 64, 56, 3, 108);
    }
    if (textSet == 1)
    {
      drawTextBytes(textTable[104], 64, 64, 12, 3, 108);
      resetTextBuffer(null);
      appendBytes(textTable[101]);
      appendChar('\n');
      appendBytes(textTable[103]);
      drawTextBytes(textBytes, 65, 64, 56, 3, 108);
    }
    canvasGraphics.setColor(1849166);
    Sprite.fillClipped(canvasGraphics, -1, top, 130, height);
    if (loadProgress > 0)
    {
      canvasGraphics.setColor(5878265);
      Sprite.fillClipped(canvasGraphics, -1, top, loadProgress * 130 / total, height);
    }
    canvasGraphics.setColor(9095161);
    Sprite.drawClippedLine(canvasGraphics, -1, top, 130, top);
    Sprite.drawClippedLine(canvasGraphics, -1, top + height, 130, top + height);
    if ((loadingText != null) && (showIcon)) {
      drawTextBytes(loadingText, 64, 64, 106, 17, 0);
    }
  }
  
  /**
   * One step of menu loading per frame: 0 frees the level after a race, 1 loads the menu texts and
   * price labels, 3 the menu sprites, 4 the sounds with sound 0 started. Returns true once the
   * step exceeds 5.
   */
  private static boolean loadStep(int stepIndex)
    throws Exception
  {
    System.gc();
    if ((stepIndex == 0) && (leftRace)) {
      unloadLevel();
    }
    if (stepIndex == 1)
    {
      loadTextSet(0);
      markPricedEntries(18, 76, 0, 7, 10, 8);
    }
    if (stepIndex == 3)
    {
      ResourceReader.openResource(3);
      spriteTable[5] = new Sprite();
      spriteTable[5].load(ResourceReader.readEntry(5), 0);
      spriteTable[25] = new Sprite();
      spriteTable[25].load(ResourceReader.readEntry(25), 0);
      spriteTable[9] = new Sprite();
      spriteTable[9].load(ResourceReader.readEntry(9), 0);
      spriteTable[24] = new Sprite();
      spriteTable[24].load(ResourceReader.readEntry(24), 0);
      spriteTable[26] = new Sprite();
      spriteTable[26].load(ResourceReader.readEntry(26), 0);
      ResourceReader.closeResource();
    }
    if (stepIndex == 4)
    {
      loadSounds(0);
      playSound(0, 0);
    }
    if (stepIndex > 5) {
      return true;
    }
    return false;
  }
  
  /**
   * Empties the sprite table and stops the sound at the start of race loading.
   */
  private static void resetLevelArrays()
    throws Exception
  {
    spriteTable = new Sprite[27];
    stopSound();
  }
  
  // Replaces the '~' placeholder of text 119 with the MIDlet version
  private static void loadAppVersion()
  {
    // The version is copied over the '~' and the bytes after it; the array keeps its length.
    byte[] version = GloftRKRT.instance.getAppProperty("MIDlet-Version").getBytes();
    int index = 0;
    while (textTable[119][(index++)] != 126) {}
    System.arraycopy(version, 0, textTable[119], index - 1, version.length);
  }
  
  /**
   * Reads one kart: kartModel selects entry 4 + kartModel of resource 4, then driverIndex selects
   * that driver's entry in the same resource.
   */
  private static void loadKartData(int driverIndex, int kartModel, Kart kart)
    throws Exception
  {
    ResourceReader.openResource(4);
    ResourceReader.seekEntry(4 + kartModel);
    kart.reset(0, 0, 0, true);
    kart.params = new short[6];
    ResourceReader.skipBytes(1);
    kart.params[0] = ((short)ResourceReader.readUnsignedByte());
    kart.params[1] = ((short)ResourceReader.readUnsignedByte());
    kart.spriteIds[0] = ((byte)ResourceReader.readUnsignedByte());
    kart.spriteIds[2] = ((byte)ResourceReader.readUnsignedByte());
    kart.spriteIds[3] = ((byte)ResourceReader.readUnsignedByte());
    kart.spriteIds[3] = 0;
    kart.difficulty = ((byte)ResourceReader.readUnsignedByte());
    ResourceReader.skipBytes(2);
    for (int index = 0; index <= 3; index++)
    {
      // Signed tenths to 12-bit: 5 becomes 2048.
      kart.accels[index] = (((byte)ResourceReader.readUnsignedByte() << 12) / 10);
    }
    for (int index = 0; index <= 3; index++)
    {
      // Unsigned byte × 4096 / 36: 36 becomes 4096.
      kart.speedLimits[index] = ((ResourceReader.readUnsignedByte() << 12) / 36);
      if ((index >= 1) && (kart.type == 1))
      {
        // AI karts scale speed limits 1..3 by (97 + 2 × step) % with step = index % 4 − 1, in
        // 128ths: index 1 gets 124/128, index 2 126/128 and index 3 129/128.
        int step = kart.index % 4 - 1;
        kart.speedLimits[index] = ((97 + (step + step) << 7) / 100 * kart.speedLimits[index] >> 7);
      }
    }
    // Tens of milliseconds to 12-bit seconds: 50 becomes (500 << 12) / 1000 = 2048.
    kart.params[2] = ((short)((ResourceReader.readUnsignedByte() * 10 << 12) / 1000));
    kart.params[3] = ((short)((ResourceReader.readUnsignedByte() * 10 << 12) / 1000));
    kart.params[4] = ((short)(ResourceReader.readUnsignedByte() * 100));
    kart.params[5] = ((short)(ResourceReader.readUnsignedByte() * 100));
    kart.turnSpeed = kart.params[5];
    kart.width = ((short)(ResourceReader.readUnsignedByte() * 10));
    kart.rangeLimit = ((short)(ResourceReader.readUnsignedByte() * 10));
    ResourceReader.seekEntry(driverIndex);
    kart.iconId = ((byte)ResourceReader.readUnsignedByte());
    kart.spriteIds[1] = ((byte)ResourceReader.readUnsignedByte());
    kart.fallbackCommand = ((byte)ResourceReader.readUnsignedByte());
    kart.spriteIds[4] = ((byte)ResourceReader.readUnsignedByte());
    kart.spriteIds[4] = 0;
    ResourceReader.closeResource();
  }
  
  // Loads the character maps of both fonts
  private static void loadCharMaps()
    throws Exception
  {
    if (fontCharMaps == null) {
      fontCharMaps = new byte[2][];
    }
    ResourceReader.openResource(0);
    for (int fontIndex = 0; fontIndex < 2; fontIndex++)
    {
      ResourceReader.seekEntry(fontIndex + 7);
      // Header: glyph count, then the highest character code (the table is one longer), three
      // skipped values, and one code per glyph in glyph order.
      int entryTotal = ResourceReader.readUnsignedShort();
      fontCharMaps[fontIndex] = new byte[ResourceReader.readUnsignedShort() + 1];
      for (int index = 0; index < 3; index++) {
        ResourceReader.readUnsignedShort();
      }
      for (int index = 0; index < fontCharMaps[fontIndex].length; index++) {
        fontCharMaps[fontIndex][index] = 0;
      }
      for (int index = 0; index < entryTotal; index++) {
        fontCharMaps[fontIndex][ResourceReader.readUnsignedShort()] = ((byte)index);
      }
    }
    ResourceReader.closeResource();
  }
  
  /**
   * Marks a font slot for loading: bits 5..10 of the value are ORed into pendingFonts when the
   * slot is empty or has a different key.
   */
  private static void requestFont(int font)
  {
    int slot = getEntryIndex(font);
    int key = font & 0x7E0;
    if (fontSprites == null) {
      fontSprites = new Sprite[2];
    }
    if (pendingFonts == null)
    {
      pendingFonts = new int[2];
      for (int index = 0; index < 2; index++) {
        pendingFonts[index] = 0;
      }
    }
    if ((fontSprites[slot] == null) || (key != pendingFonts[slot]))
    {
      pendingFonts[slot] = key | pendingFonts[slot];
    }
  }
  
  /**
   * Loads each marked slot from resource 3 entry 20 + slot and attaches its character map, so
   * loadCharMaps must run first. Exceptions are caught and the loop goes on. The request list is
   * dropped afterwards.
   */
  private static void loadPendingFonts()
  {
    for (int index = 0; index < 2; index++) {
      if (pendingFonts[index] != 0) {
        try
        {
          ResourceReader.openResource(3);
          fontSprites[index] = new Sprite();
          fontSprites[index].load(ResourceReader.readEntry(20 + index), 0);
          fontSprites[index].charMap = fontCharMaps[index];
          ResourceReader.closeResource();
        }
        catch (Exception exception) {}
      }
    }
    pendingFonts = null;
  }
  
  /**
   * The font value without bits 5..10, i.e. the font slot: 33 gives 1, 96 gives 0.
   */
  private static int getEntryIndex(int packedValue)
  {
    return packedValue & ~0x7E0;
  }
  
  /**
   * Index of the first band in fontBands[slot] sharing a bit with bits 5..10, or -1.
   */
  private static int getEntryBand(int packedValue)
  {
    int slot = getEntryIndex(packedValue);
    int key = packedValue & 0x7E0;
    for (int index = 0; index < fontBands[slot].length; index++) {
      if ((fontBands[slot][index] & key) != 0) {
        return index;
      }
    }
    return -1;
  }
  
  private static void markAssetLoaded(int assetIndex)
  {
    assetLoaded[assetIndex] = true;
  }
  
  private static void clearSprite(int spriteIndex)
  {
    spriteTable[spriteIndex] = null;
  }
  
  /**
   * Items 100 and 105 need sprites 12 and 11; other items need none.
   */
  private static int specialItemAsset(int itemCommand)
  {
    if (itemCommand == 100) {
      return 12;
    }
    if (itemCommand == 105) {
      return 11;
    }
    return -1;
  }
  
  private static boolean hasSpecialItem(Kart kart, int itemCommand)
  {
    if (kart.fallbackCommand == itemCommand) {
      return true;
    }
    return false;
  }
  
  /**
   * True when any kart in the array has itemCommand as its fallbackCommand; the array must not be
   * null.
   */
  private static boolean anyHasSpecialItem(Kart[] karts, int itemCommand)
  {
    for (int index = 0; index < karts.length; index++) {
      if (hasSpecialItem(karts[index], itemCommand)) {
        return true;
      }
    }
    return false;
  }
  
  // One step of race loading; returns true when all steps are done
  private static boolean loadStage(int stage)
    throws Exception
  {
    System.gc();
    if (stage == 0)
    {
      // Stage order matters, since later stages read tables that earlier ones fill.
      textSet = 0;
      hiddenWhileLoading = false;
      resetLevelArrays();
    }
    if (stage == 1) {
      saveRecord(true);
    }
    if (stage == 2)
    {
      // Stage 2: the lap count from the setup and a fresh table of sprites to load.
      lastLap = saveBytes[6];
      steerPressTimes = new long[2];
      assetLoaded = new boolean[27];
    }
    // Stage 3 reads the track, which sets the sprite ids, colors and counts that stages 4 and 5
    // need.
    if (stage == 3) {
      loadTrack(saveBytes[4], saveBytes[5], false);
    }
    if (stage == 4) {
      buildRoadTextures();
    }
    if (stage == 5)
    {
      // The first three sprIdTable entries are not layers.
      animSprites = new Sprite[sprIdTable.length - 3];
      ResourceReader.openResource(1);
      for (int index = 0; index < animSprites.length; index++) {
        animSprites[index] = ResourceReader.loadSprite(sprIdTable[(3 + index)]);
      }
      for (int index = 0; index < spriteCount; index++) {
        spriteObjects[index] = ResourceReader.loadSprite(sprTable[index]);
      }
      ResourceReader.closeResource();
      sprIdTable = null;
      sprTable = null;
    }
    if (stage == 6) {
      // Stage 6 keeps only this track's tune (3 + track).
      for (int soundIndex = 3; soundIndex < 7; soundIndex++) {
        if (soundIndex != saveBytes[4] + 3) {
          soundData[soundIndex] = null;
        }
      }
    }
    if (stage == 7) {
      // Stage 7 marks the barrier sprites that stage 10 loads.
      loadBarrierSprites(false);
    }
    if (stage == 8)
    {
      // Stage 8: the player and three AI karts. AI drivers follow the player's cyclically, so
      // driver 2 races against 3, 0 and 1, and all AI karts use kart model 0. Then come the kart
      // list and eight pooled items.
      aiCount = 3;
      byte kartModel = saveBytes[3];
      int driverIndex = saveBytes[2];
      player = new Kart(0);
      player.index = 0;
      loadKartData(driverIndex, kartModel, player);
      if (aiCount > 0)
      {
        aiKarts = new Kart[aiCount];
        for (int index = 0; index < aiKarts.length; index++)
        {
          driverIndex = (driverIndex + 1) % 4;
          aiKarts[index] = new Kart(1);
          aiKarts[index].index = (index + 1);
          loadKartData(driverIndex, 0, aiKarts[index]);
        }
      }
      else
      {
        aiKarts = null;
      }
      karts = new Kart[aiCount + 1];
      rankOrder = new int[aiCount + 1];
      karts[0] = player;
      for (int index = 1; index < aiCount + 1; index++) {
        karts[index] = aiKarts[(index - 1)];
      }
      items = new Kart[8];
      for (int index = 0; index < 8; index++) {
        items[index] = new Kart(2);
      }
    }
    if (stage == 9)
    {
      // Stage 9 marks every sprite the race needs: special item sprites, fixed race sprites,
      // sprite 7 when splashPalette asks for it, and each kart's two sprites.
      textSet = 1;
      for (int index = 0; index < karts.length; index++)
      {
        int assetIndex;
        if ((assetIndex = specialItemAsset(karts[index].fallbackCommand)) != -1) {
          markAssetLoaded(assetIndex);
        }
      }
      markAssetLoaded(6);
      markAssetLoaded(8);
      markAssetLoaded(9);
      markAssetLoaded(5);
      if ((splashPalette & 0x3) > 0) {
        markAssetLoaded(7);
      }
      markAssetLoaded(10);
      markAssetLoaded(13);
      for (int index = 0; index < karts.length; index++)
      {
        markAssetLoaded(karts[index].spriteIds[1]);
        markAssetLoaded(karts[index].spriteIds[0]);
      }
    }
    if (stage == 10)
    {
      // Stage 10 loads every marked sprite from resource 3.
      ResourceReader.openResource(3);
      for (int index = 0; index < assetLoaded.length; index++) {
        if (assetLoaded[index]) {
          spriteTable[index] = ResourceReader.loadSprite(index);
        }
      }
      ResourceReader.closeResource();
    }
    if (stage == 11)
    {
      disguiseSpriteId = -1;
      for (int index = 0; index < aiKarts.length; index++) {
        if (aiKarts[index].fallbackCommand == 104)
        {
          disguiseSpriteId = aiKarts[index].spriteIds[1];
          break;
        }
      }
      // All karts and items draw through sprite 6.
      for (int index = 0; index < karts.length; index++) {
        karts[index].sprite = spriteTable[6];
      }
      for (int index = 0; index < items.length; index++) {
        items[index].sprite = spriteTable[6];
      }
    }
    // Stage 12 builds the barrier sets; the scaled arrays exist since loadBarriers.
    if (stage == 12) {
      loadBarrierSprites(true);
    }
    // Stage 13: scaled sets for slot 2 from sprite 6, the AI karts (slots 11..13), their drivers
    // (slots 8..10) and the driver of item 104 (slot 4). It then frees AI sprites the player does
    // not share, keeping the item 104 driver sprite when stage 11 found one.
    if (stage == 13)
    {
      int[] boostFrames = new int[1];
      boostFrames[0] = 1;
      setupSlots(2, 6, boostFrames, boostFrames.length, 2, fogColor, true);
      int[] kartFrames = new int[3];
      kartFrames[0] = 3;
      kartFrames[1] = 3;
      kartFrames[2] = 3;
      if (aiKarts != null) {
        assignSlots(11, kartFrames, 0);
      }
      if (aiKarts != null)
      {
        int[] driverFrames = new int[1];
        driverFrames[0] = 3;
        assignSlots(8, driverFrames, 1);
        byte disguiseSprite = -1;
        for (int index = 0; index < karts.length; index++) {
          if (karts[index].fallbackCommand == 104)
          {
            disguiseSprite = karts[index].spriteIds[1];
            break;
          }
        }
        if (disguiseSprite != -1) {
          setupSlots(4, disguiseSprite, driverFrames, driverFrames.length, 2, fogColor, true);
        }
        if (aiKarts != null) {
          for (int index = 0; index < aiKarts.length; index++)
          {
            if (aiKarts[index].spriteIds[0] != player.spriteIds[0]) {
              clearSprite(aiKarts[index].spriteIds[0]);
            }
            if ((aiKarts[index].spriteIds[1] != player.spriteIds[1]) && ((aiKarts[index].fallbackCommand != 104) || (disguiseSpriteId == -1))) {
              clearSprite(aiKarts[index].spriteIds[1]);
            }
          }
        }
      }
      // The player's sprites get the palettes in spriteIds[3] and [4].
      spriteTable[player.spriteIds[0]].setPalette(player.spriteIds[3]);
      spriteTable[player.spriteIds[1]].setPalette(player.spriteIds[4]);
    }
    if (stage == 14) {
      // Stage 14 builds the item sets.
      placeSprites();
    }
    if (stage == 15)
    {
      spriteTable[5].setPalette(0);
      if ((splashPalette & 0x3) > 0) {
        spriteTable[7].setPalette((splashPalette & 0x3) - 1);
      }
    }
    if (stage == 16)
    {
      // Stage 16 allocates the projection arrays for 7 rows; index 7 of the position and screen
      // arrays is the far end of the last row.
      sliceSeg = new int[7];
      sliceX = new int[9];
      sliceY = new int[9];
      sliceZ = new int[9];
      sliceDX = new int[7];
      sliceDY = new int[7];
      sliceDZ = new int[7];
      sliceHorizon = new int[7];
      sliceClipLeft = new int[8];
      sliceClipWidth = new int[8];
      sliceCount = new short[7];
      sliceKarts = new Kart[7][15];
      sliceScale = new int[8];
      sliceCenterX = new int[8];
      sliceCenterY = new int[8];
      sliceBottomY = new int[8];
      sliceWidth = new int[8];
      speedLineSeed = new int[5][2];
    }
    if (stage == 17) {
      // Stage 17 places the karts, which needs the arrays from stage 16.
      resetRace();
    }
    if (stage == 18)
    {
      // Stage 18 swaps to the race text set.
      textSet = -1;
      textTable = null;
      loadTextSet(1);
    }
    // Returns true at stage 20, one frame after the bar has shown 19 of 19.
    if (stage > 19) {
      return true;
    }
    return false;
  }
  
  /**
   * Drops the sky sprites and their arrays.
   */
  private static void releaseSpriteTable()
  {
    sprTable = null;
    if (spriteObjects != null)
    {
      for (int index = 0; index < spriteObjects.length; index++) {
        spriteObjects[index] = null;
      }
      spriteObjects = null;
    }
    spriteScrollX = null;
    spriteBase = null;
    spriteVisible = null;
    spriteY = null;
    spriteStart = null;
    spriteRate = null;
    spriteKind = null;
    spriteX2 = null;
    spriteX3 = null;
    spriteFlags = null;
  }
  
  private static void releaseAnimTables()
  {
    animSprites = null;
    colorBands = null;
  }
  
  private static void releaseBandTables()
  {
    trackSlotIds = null;
    bandIndex = null;
    bandStart = null;
    bandEnd = null;
    bandMap = null;
  }
  
  /**
   * Frees everything loaded for a race, including the karts' assets and the race text set, so the
   * menu loader can load its own.
   */
  private static void unloadLevel()
    throws Exception
  {
    spriteTable = new Sprite[27];
    stopSound();
    scaledOffsets = null;
    scaledPixels = null;
    releaseSpriteTable();
    releaseAnimTables();
    releaseBandTables();
    sprIdTable = null;
    sprTable = null;
    assetLoaded = null;
    sliceSeg = null;
    sliceX = null;
    sliceY = null;
    sliceZ = null;
    sliceDX = null;
    sliceDY = null;
    sliceDZ = null;
    sliceHorizon = null;
    sliceClipLeft = null;
    sliceClipWidth = null;
    sliceCount = null;
    sliceScale = null;
    sliceKarts = null;
    sliceCenterX = null;
    sliceCenterY = null;
    sliceBottomY = null;
    sliceWidth = null;
    segmentHeading = null;
    segmentPitch = null;
    segmentFlags = null;
    segmentWall = null;
    segmentType = null;
    effectWidth = null;
    effectLength = null;
    effectKind = null;
    effectParams = null;
    barrierHeight = null;
    barrierSize = null;
    barrierFlags = null;
    barrierKind = null;
    barrierParam = null;
    barrierSpeedShift = null;
    barrierSprite = null;
    barrierExtraSprite = null;
    extraKind = null;
    extraOffset = null;
    propType = null;
    propData = null;
    propTimer = null;
    roadSlices = null;
    objFlags = null;
    objKind = null;
    objPos = null;
    objShadow = null;
    objScale = null;
    objColorA = null;
    objColorB = null;
    bumpShapeIds = null;
    bumpShapes = null;
    speedLineSeed = null;
    if (karts != null) {
      karts = null;
    }
    rankOrder = null;
    if (player != null)
    {
      player.releaseAssets();
      player = null;
    }
    if (aiKarts != null)
    {
      for (int index = 0; index < aiKarts.length; index++) {
        if (aiKarts[index] != null)
        {
          aiKarts[index].releaseAssets();
          aiKarts[index] = null;
        }
      }
      aiKarts = null;
    }
    items = null;
    steerPressTimes = null;
    textTable = null;
    System.gc();
  }
  
  /**
   * Builds the item sets: slot 1 from sprite 10 frames 0 and 1, slot 5 from sprite 11 when any
   * kart has item 105, and slot 7 from sprite 12 when an AI kart has item 100; sprites 11 and 12
   * are freed afterwards.
   */
  private static void placeSprites()
  {
    int[] itemFrames = new int[2];
    itemFrames[0] = 0;
    itemFrames[1] = 1;
    setupSlots(1, 10, itemFrames, itemFrames.length, 2, fogColor, true);
    if ((hasSpecialItem(player, 105)) || (anyHasSpecialItem(aiKarts, 105)))
    {
      int[] bonusFrames = new int[4];
      bonusFrames[0] = 1;
      bonusFrames[1] = 2;
      bonusFrames[2] = 3;
      bonusFrames[3] = 4;
      setupSlots(5, 11, bonusFrames, bonusFrames.length, 2, fogColor, true);
      clearSprite(11);
    }
    if (anyHasSpecialItem(aiKarts, 100))
    {
      int[] extraFrames = new int[1];
      extraFrames[0] = 2;
      setupSlots(7, 12, extraFrames, extraFrames.length, 2, fogColor, true);
      clearSprite(12);
    }
  }
  
  // Builds scaled sprite sets for the AI karts, sharing one set between karts with the same sprite and palette
  private static void assignSlots(int baseSlot, int[] frames, int part)
  {
    int slotIndex = baseSlot;
    for (int index = 0; index < aiKarts.length; index++)
    {
      int found = 0;
      for (int j = 0; j < index; j++) {
        // A kart whose sprite id and palette match an earlier kart's reuses that kart's slot:
        // karts (A, 0), (A, 0), (B, 1) from base 11 get slots 11, 11 and 12.
        if ((aiKarts[index].spriteIds[part] == aiKarts[j].spriteIds[part]) && (aiKarts[index].spriteIds[(part + 3)] == aiKarts[j].spriteIds[(part + 3)]))
        {
          found = 1;
          slotIndex = aiKarts[j].spriteSlots[part];
          break;
        }
      }
      if (found == 0)
      {
        spriteTable[aiKarts[index].spriteIds[part]].setPalette(aiKarts[index].spriteIds[(part + 3)]);
        setupSlots(baseSlot, aiKarts[index].spriteIds[part], frames, frames.length, 2, fogColor, true);
        aiKarts[index].spriteSlots[part] = ((byte)baseSlot);
        baseSlot++;
      }
      else
      {
        aiKarts[index].spriteSlots[part] = ((byte)slotIndex);
      }
    }
  }
  
  /**
   * Reads a text set from resource 5 entry 2 × variant + part, where variant is saveBytes[1] with
   * values of 1 and above replaced by 0. The entry holds a count, the running end offsets, then
   * all bytes: ends 3 and 7 give strings of 3 and 4 bytes.
   */
  private static void loadTextSet(int part)
    throws Exception
  {
    byte variant;
    if ((variant = saveBytes[1]) >= 1) {
      variant = 0;
    }
    ResourceReader.openResource(5);
    ResourceReader.seekEntry(2 * variant + part);
    int entryCount = ResourceReader.readInt();
    textTable = new byte[entryCount][];
    int previousEnd = 0;
    for (int index = 0; index < entryCount; index++)
    {
      int end = ResourceReader.readInt();
      textTable[index] = new byte[end - previousEnd];
      previousEnd = end;
    }
    for (int index = 0; index < entryCount; index++) {
      ResourceReader.readBytes(textTable[index], 0, textTable[index].length);
    }
    ResourceReader.closeResource();
    // Part 0 is the menu set with the version inserted, part 1 the race set; each keeps its own
    // loading caption.
    if (part == 0)
    {
      loadAppVersion();
      loadingText = copyBytes(textTable[11]);
    }
    if (part == 1) {
      loadingText = copyBytes(textTable[10]);
    }
  }
  
  /**
   * Sky sprites: id, kind, base x, y, a scroll divisor turned into rate = 4096 / divisor, and two
   * more values.
   */
  private static void loadSkyLayers()
    throws Exception
  {
    spriteCount = ResourceReader.readUnsignedByte();
    if (spriteCount > 0)
    {
      sprTable = new int[spriteCount];
      spriteObjects = new Sprite[spriteCount];
      spriteScrollX = new int[spriteCount];
      spriteVisible = new boolean[spriteCount];
      spriteBase = new int[spriteCount];
      spriteY = new short[spriteCount];
      spriteStart = new int[spriteCount];
      spriteRate = new int[spriteCount];
      spriteKind = new byte[spriteCount];
      spriteX2 = new short[spriteCount];
      spriteX3 = new short[spriteCount];
      spriteFlags = new boolean[spriteCount];
      for (int index = 0; index < spriteCount; index++)
      {
        sprTable[index] = ResourceReader.readUnsignedByte();
        spriteKind[index] = ((byte)ResourceReader.readUnsignedByte());
        spriteBase[index] = ((short)ResourceReader.readUnsignedShort());
        spriteY[index] = ((short)ResourceReader.readUnsignedShort());
        spriteRate[index] = (4096 / (short)ResourceReader.readUnsignedShort());
        spriteX2[index] = ((short)ResourceReader.readUnsignedShort());
        spriteX3[index] = ((short)ResourceReader.readUnsignedShort());
      }
    }
  }
  
  /**
   * Background layers: sprite id (stored in sprIdTable from index 3), base y, kind bits, and x and
   * y scroll divisors turned into rates.
   */
  private static void loadAnimLayers(int count)
    throws Exception
  {
    animBaseY = new short[count];
    animKind = new byte[count];
    animRate = new int[count];
    animRateY = new int[count];
    animScrollX = new int[count];
    animOffsetY = new int[count];
    for (int index = 0; index < count; index++)
    {
      sprIdTable[(3 + index)] = ResourceReader.readUnsignedByte();
      animBaseY[index] = ((short)ResourceReader.readUnsignedShort());
      animKind[index] = ((byte)ResourceReader.readUnsignedByte());
      animRate[index] = (4096 / ResourceReader.readUnsignedShort());
      animRateY[index] = (4096 / ResourceReader.readUnsignedShort());
    }
  }
  
  /**
   * Per layer, one byte per segment naming the layer sprite shown there.
   */
  private static void loadTrackSlots()
    throws Exception
  {
    int count = ResourceReader.readUnsignedByte();
    trackSlotIds = new byte[count][segmentCount];
    for (int index = 0; index < count; index++) {
      for (int segment = 0; segment < segmentCount; segment++) {
        trackSlotIds[index][segment] = ((byte)ResourceReader.readUnsignedByte());
      }
    }
  }
  
  /**
   * Per band set, a count and then (height, RGB) per band, stored as flattened pairs.
   */
  private static void loadColorBands()
    throws Exception
  {
    int count = ResourceReader.readUnsignedByte();
    colorBands = new int[count][];
    for (int index = 0; index < count; index++)
    {
      int bands = ResourceReader.readUnsignedByte();
      colorBands[index] = new int[bands + bands];
      int pos = 0;
      for (int band = 0; band < bands; band++)
      {
        colorBands[index][(pos++)] = ((short)ResourceReader.readUnsignedShort());
        colorBands[index][(pos++)] = (0xFF000000 | ResourceReader.readUnsignedByte() << 16 | (ResourceReader.readUnsignedByte() & 0xFF) << 8 | ResourceReader.readUnsignedByte() & 0xFF);
      }
    }
  }
  
  private static void loadBands()
    throws Exception
  {
    int count = ResourceReader.readUnsignedByte();
    bandIndex = new byte[count];
    bandStart = new short[count];
    bandEnd = new short[count];
    bandMap = new byte[count];
    for (int index = 0; index < count; index++)
    {
      bandIndex[index] = ((byte)ResourceReader.readUnsignedByte());
      bandStart[index] = ((short)ResourceReader.readUnsignedByte());
      bandEnd[index] = ((short)ResourceReader.readUnsignedByte());
      bandMap[index] = ((byte)ResourceReader.readUnsignedByte());
    }
  }
  
  /**
   * Road effects: width, length, kind, then a counted list of values.
   */
  private static void loadEffects()
    throws Exception
  {
    effectCount = ResourceReader.readUnsignedShort();
    if (effectCount != 0)
    {
      effectWidth = new short[effectCount];
      effectLength = new short[effectCount];
      effectKind = new byte[effectCount];
      effectParams = new short[effectCount][];
      for (int index = 0; index < effectCount; index++)
      {
        effectWidth[index] = ((short)ResourceReader.readUnsignedShort());
        effectLength[index] = ((short)ResourceReader.readUnsignedShort());
        effectKind[index] = ((byte)ResourceReader.readUnsignedByte());
        int frames = ResourceReader.readUnsignedByte();
        effectParams[index] = new short[frames];
        for (int frame = 0; frame < frames; frame++) {
          effectParams[index][frame] = ((short)ResourceReader.readUnsignedShort());
        }
      }
    }
  }
  
  // Each shape starts with its type: 0 color, 1 box, 2 triangle, 3 line, 5 arc
  private static void loadBumpShapes()
    throws Exception
  {
    int shapeSize = 0;
    bumpCount = ((short)ResourceReader.readUnsignedShort());
    if (bumpCount > 0)
    {
      bumpShapes = new short[bumpCount][][];
      bumpShapeIds = new int[bumpCount];
      for (int index = 0; index < bumpCount; index++)
      {
        // Each set: part count, id, then the parts. Color parts read three bytes (red, green,
        // blue); other types read unsigned shorts.
        byte parts = (byte)ResourceReader.readUnsignedByte();
        bumpShapes[index] = new short[parts][];
        bumpShapeIds[index] = ResourceReader.readUnsignedShort();
        for (int part = 0; part < bumpShapes[index].length; part++)
        {
          byte shapeType;
          if ((shapeType = (byte)ResourceReader.readUnsignedByte()) == 0) {
            shapeSize = 4;
          } else if (shapeType == 1) {
            shapeSize = 5;
          } else if (shapeType == 5) {
            shapeSize = 7;
          } else if (shapeType == 2) {
            shapeSize = 7;
          } else if (shapeType == 3) {
            shapeSize = 5;
          }
          bumpShapes[index][part] = new short[shapeSize];
          bumpShapes[index][part][0] = shapeType;
          for (int value = 1; value < bumpShapes[index][part].length; value++) {
            if (shapeType == 0) {
              bumpShapes[index][part][value] = ((short)ResourceReader.readUnsignedByte());
            } else {
              bumpShapes[index][part][value] = ((short)ResourceReader.readUnsignedShort());
            }
          }
        }
      }
    }
  }
  
  /**
   * Barriers: five sprite bytes (255 means none), then height, size, flags, kind, swing amplitude
   * and speed shift.
   */
  private static void loadBarriers()
    throws Exception
  {
    int count;
    if ((count = ResourceReader.readUnsignedShort()) > 0)
    {
      barrierHeight = new int[count];
      barrierSize = new int[count];
      barrierFlags = new short[count];
      barrierKind = new byte[count];
      barrierSprite = new short[count][];
      barrierExtraSprite = new short[count][];
      barrierParam = new short[count];
      barrierSpeedShift = new byte[count];
      for (int index = 0; index < count; index++)
      {
        int rawSprite = ResourceReader.readUnsignedByte();
        int spriteId = rawSprite == 255 ? -1 : rawSprite;
        int rawFrame = ResourceReader.readUnsignedByte();
        int frameId = rawFrame == 255 ? -1 : rawFrame;
        int rawPalette = ResourceReader.readUnsignedByte();
        int paletteId = rawPalette == 255 ? -1 : rawPalette;
        int rawExtraSprite = ResourceReader.readUnsignedByte();
        int extraSpriteId = rawExtraSprite == 255 ? -1 : rawExtraSprite;
        int rawExtraFrame = ResourceReader.readUnsignedByte();
        int extraFrameId = rawExtraFrame == 255 ? -1 : rawExtraFrame;
        if ((spriteId != -1) || (frameId != -1))
        {
          barrierSprite[index] = new short[3];
          barrierSprite[index][0] = ((short)spriteId);
          barrierSprite[index][1] = ((short)frameId);
          barrierSprite[index][2] = ((short)paletteId);
        }
        if ((extraSpriteId != -1) || (extraFrameId != -1))
        {
          barrierExtraSprite[index] = new short[2];
          barrierExtraSprite[index][0] = ((short)extraSpriteId);
          barrierExtraSprite[index][1] = ((short)extraFrameId);
        }
        barrierHeight[index] = ResourceReader.readUnsignedShort();
        barrierSize[index] = ResourceReader.readUnsignedShort();
        barrierFlags[index] = ((short)ResourceReader.readUnsignedShort());
        barrierKind[index] = ((byte)ResourceReader.readUnsignedByte());
        barrierParam[index] = ((short)ResourceReader.readUnsignedShort());
        barrierSpeedShift[index] = ((byte)ResourceReader.readUnsignedByte());
      }
    }
    // Scaled arrays are sized 16 + count, because barrier n uses slot 16 + n.
    scaledPixels = new short[16 + count][][][];
    scaledSizes = new byte[16 + count][][];
    scaledOffsets = new byte[16 + count][][];
  }
  
  private static void loadProps(int variant)
    throws Exception
  {
    // Mirrored variants negate the sideways offsets.
    int sign = (variant != 1) && (variant != 3) ? 1 : -1;
    extraCount = ((short)ResourceReader.readUnsignedShort());
    if (extraCount > 0)
    {
      extraKind = new byte[extraCount];
      extraOffset = new short[extraCount];
      for (int index = 0; index < extraCount; index++)
      {
        extraKind[index] = ((byte)ResourceReader.readUnsignedByte());
        extraOffset[index] = ((short)(sign * ResourceReader.readUnsignedShort()));
      }
    }
    propCount = ((short)ResourceReader.readUnsignedShort());
    if (propCount > 0)
    {
      propType = new short[propCount];
      propTimer = new int[propCount];
      for (int index = 0; index < propCount; index++)
      {
        propType[index] = ((short)ResourceReader.readUnsignedShort());
        // In variants 2 and 3, props of kind 0x6000 start hidden for 12288 (3 s), and updateRace
        // keeps that timer frozen there.
        if (((saveBytes[5] == 2) || (saveBytes[5] == 3)) && ((propType[index] & 0x7000) == 24576)) {
          propTimer[index] = 12288;
        }
      }
      // Then one first-index/count value per segment.
      propData = new short[segmentCount];
      for (int index = 0; index < segmentCount; index++) {
        propData[index] = ((short)ResourceReader.readUnsignedShort());
      }
    }
  }
  
  // Mirrored tracks (variants 1 and 3) swap the left and right sides
  private static void loadObjects(int variant)
    throws Exception
  {
    objCount = ((byte)ResourceReader.readUnsignedByte());
    objFlags = new short[objCount];
    objKind = new byte[3][objCount];
    objPos = new short[3][objCount];
    objColorA = new int[objCount];
    objColorB = new int[objCount];
    objShadow = new byte[objCount];
    objScale = new short[objCount];
    int nearSide;
    int farSide;
    // Near and far side records swap places on mirrored tracks, and flag bits 0x2 and 0x4 are
    // exchanged.
    if ((variant != 1) && (variant != 3))
    {
      nearSide = 0;
      farSide = 2;
    }
    else
    {
      nearSide = 2;
      farSide = 0;
    }
    for (int index = 0; index < objCount; index++)
    {
      objFlags[index] = ((short)ResourceReader.readUnsignedShort());
      if ((variant == 1) || (variant == 3))
      {
        short flags = objFlags[index];
        int swapped = 0;
        if ((flags & 0x4) != 0) {
          swapped = 2;
        }
        if ((flags & 0x2) != 0) {
          swapped |= 4;
        }
        objFlags[index] = ((short)((flags & ~0x6) | swapped));
      }
      objKind[nearSide][index] = ((byte)ResourceReader.readUnsignedByte());
      objPos[nearSide][index] = ((short)ResourceReader.readUnsignedShort());
      objKind[1][index] = ((byte)ResourceReader.readUnsignedByte());
      objPos[1][index] = ((short)ResourceReader.readUnsignedShort());
      objKind[farSide][index] = ((byte)ResourceReader.readUnsignedByte());
      objPos[farSide][index] = ((short)ResourceReader.readUnsignedShort());
      objScale[index] = ((short)ResourceReader.readUnsignedShort());
      objShadow[index] = ((byte)ResourceReader.readUnsignedByte());
      objColorA[index] = (0xFF000000 | ResourceReader.readUnsignedByte() << 16 | (ResourceReader.readUnsignedByte() & 0xFF) << 8 | ResourceReader.readUnsignedByte() & 0xFF);
      objColorB[index] = (0xFF000000 | ResourceReader.readUnsignedByte() << 16 | (ResourceReader.readUnsignedByte() & 0xFF) << 8 | ResourceReader.readUnsignedByte() & 0xFF);
    }
  }
  
  // Reads the track layout; with layoutOnly the scenery data is skipped
  private static void loadTrack(int trackIndex, int variant, boolean layoutOnly)
  {
    try
    {
      // A read error ends loading quietly, keeping whatever was read; layoutOnly stops after the
      // segments.
      ResourceReader.openResource(6);
      ResourceReader.seekEntry(trackIndex);
      segmentCount = ResourceReader.readUnsignedShort();
      segmentHeading = new int[segmentCount];
      segmentPitch = new int[segmentCount];
      segmentFlags = new byte[segmentCount];
      segmentWall = new short[segmentCount];
      segmentType = new byte[segmentCount];
      for (int index = 0; index < segmentCount; index++)
      {
        // Mirrored variants negate the turn. Degrees become 2048ths of a turn: 45 gives 256, −45
        // gives −256.
        byte turn = (byte)ResourceReader.readByte();
        if ((variant == 1) || (variant == 3)) {
          turn = (byte)-turn;
        }
        segmentHeading[index] = ((turn << 11) / 360);
        segmentPitch[index] = (((byte)ResourceReader.readByte() << 11) / 360);
        segmentType[index] = ((byte)ResourceReader.readByte());
        segmentFlags[index] = ((byte)ResourceReader.readByte());
        if ((variant == 1) || (variant == 3))
        {
          int side;
          // Mirroring swaps side bits 0x4 and 0x8 when exactly one is set, and also swaps the
          // arrow bits 0x20 and 0x40.
          if (((side = segmentFlags[index] & 0xC) != 12) && (side != 0))
          {
            if ((side & 0x8) != 0)
            {
              segmentFlags[index] &= ~8;
              segmentFlags[index] |= 4;
            }
            if ((side & 0x4) != 0)
            {
              segmentFlags[index] &= ~4;
              segmentFlags[index] |= 8;
            }
          }
          if ((segmentFlags[index] & 0x40) != 0)
          {
            segmentFlags[index] &= ~0x40;
            segmentFlags[index] |= 0x20;
          }
          else if ((segmentFlags[index] & 0x20) != 0)
          {
            segmentFlags[index] &= ~0x20;
            segmentFlags[index] |= 0x40;
          }
        }
        segmentWall[index] = ((short)ResourceReader.readUnsignedShort());
      }
      if (layoutOnly)
      {
        ResourceReader.closeResource();
        return;
      }
      leftSprite = ResourceReader.readUnsignedByte();
      rightSprite = ResourceReader.readUnsignedByte();
      splashPalette = ResourceReader.readUnsignedByte();
      int layerCount = ResourceReader.readUnsignedByte();
      sprIdTable = new int[3 + layerCount];
      ResourceReader.readUnsignedByte();
      ResourceReader.readUnsignedByte();
      ResourceReader.readUnsignedByte();
      ResourceReader.readUnsignedByte();
      // Colors are RGB triples made opaque.
      skyColor = (0xFF000000 | ResourceReader.readUnsignedByte() << 16 | (ResourceReader.readUnsignedByte() & 0xFF) << 8 | ResourceReader.readUnsignedByte() & 0xFF);
      ResourceReader.readUnsignedByte();
      ResourceReader.readUnsignedByte();
      ResourceReader.readUnsignedByte();
      roadColor = (0xFF000000 | ResourceReader.readUnsignedByte() << 16 | (ResourceReader.readUnsignedByte() & 0xFF) << 8 | ResourceReader.readUnsignedByte() & 0xFF);
      fogColor = (0xFF000000 | ResourceReader.readUnsignedByte() << 16 | (ResourceReader.readUnsignedByte() & 0xFF) << 8 | ResourceReader.readUnsignedByte() & 0xFF);
      fogDistance = ResourceReader.readUnsignedShort();
      sprIdTable[2] = ResourceReader.readUnsignedShort();
      // Seconds to milliseconds.
      trackTime = (ResourceReader.readUnsignedByte() * 1000);
      ResourceReader.readUnsignedByte();
      animTwoAxis = ((ResourceReader.readUnsignedByte() & 0x1) != 0);
      trackWidth = ResourceReader.readUnsignedShort();
      trackLength = ResourceReader.readUnsignedShort();
      ResourceReader.readUnsignedByte();
      ResourceReader.readUnsignedByte();
      ResourceReader.readUnsignedByte();
      ResourceReader.readUnsignedByte();
      ResourceReader.readUnsignedByte();
      ResourceReader.readUnsignedByte();
      laneCount = ((byte)(ResourceReader.readUnsignedByte() & 0x7F));
      ResourceReader.readUnsignedByte();
      // Lanes: 16 % of trackWidth is kept at each edge and the rest is split into laneCount steps.
      // trackWidth 1000 with 4 lanes gives offset 160, step 420 and base −840, so the grid centre
      // laneBase + laneStep × laneCount / 2 is 0.
      laneOffset = ((trackWidth << 4) / 100);
      int span = trackWidth - laneOffset;
      laneStep = ((span + span) / laneCount);
      laneBase = (-(trackWidth - laneOffset));
      ResourceReader.readUnsignedByte();
      ResourceReader.readUnsignedByte();
      ResourceReader.readUnsignedByte();
      ResourceReader.readUnsignedByte();
      ResourceReader.readUnsignedByte();
      ResourceReader.readUnsignedByte();
      ResourceReader.readUnsignedByte();
      // The sub-tables follow in this fixed order.
      loadEffects();
      loadSkyLayers();
      loadAnimLayers(layerCount);
      loadTrackSlots();
      loadColorBands();
      loadBands();
      loadBarriers();
      loadBumpShapes();
      loadProps(variant);
      loadObjects(variant);
      skipCount = ((byte)ResourceReader.readUnsignedByte());
      ResourceReader.skipBytes(skipCount * 3);
      ResourceReader.closeResource();
      return;
    }
    catch (Exception exception)
    {
      return;
    }
  }
  
  // Without prepare: marks the barrier sprites to load; with prepare: builds their scaled sets
  private static void loadBarrierSprites(boolean prepare)
  {
    int[] frames = new int[5];
    for (int index = 0; index < barrierSprite.length; index++) {
      if (barrierSprite[index] != null)
      {
        short spriteId = barrierSprite[index][0];
        short startFrame = barrierSprite[index][1];
        short paletteId = barrierSprite[index][2];
        // Sprite 14 is left out in variants 2 and 3.
        if (((saveBytes[5] != 2) && (saveBytes[5] != 3)) || (spriteId != 14))
        {
          // Only barriers with flag 0x80 get scaled sets, faded toward roadColor with flag 0x40
          // and toward fogColor otherwise. Their frames are consecutive from the start frame, and
          // the count comes from the top three bits of the kind.
          if ((prepare) && ((barrierFlags[index] & 0x80) != 0))
          {
            int fadeColor;
            if ((barrierFlags[index] & 0x40) != 0) {
              fadeColor = roadColor;
            } else {
              fadeColor = fogColor;
            }
            int frameTotal = (barrierKind[index] & 0xE0) >> 5;
            frames[0] = startFrame;
            for (int frame = 1; frame < frameTotal; frame++) {
              frames[frame] = (frames[(frame - 1)] + 1);
            }
            for (int frame = frameTotal; frame < 5; frame++) {
              frames[frame] = 0;
            }
            spriteTable[spriteId].setPalette(paletteId);
            setupSlots(16 + index, spriteId, frames, frameTotal, 2, fadeColor, true);
          }
          else
          {
            markAssetLoaded(spriteId);
          }
          short extraSprite;
          if (((barrierFlags[index] & 0x2) != 0) && (barrierExtraSprite[index] != null) && ((extraSprite = barrierExtraSprite[index][0]) >= 0) && (!prepare)) {
            markAssetLoaded(extraSprite);
          }
        }
      }
    }
    // After building, each source sprite is kept (with its palette) when the barrier has flag 0x2,
    // and freed otherwise.
    if (prepare) {
      for (int index = 0; index < barrierSprite.length; index++) {
        if (barrierSprite[index] != null)
        {
          short spriteId = barrierSprite[index][0];
          short paletteId = barrierSprite[index][2];
          if ((((saveBytes[5] != 2) && (saveBytes[5] != 3)) || (spriteId != 14)) && ((barrierFlags[index] & 0x80) != 0)) {
            if ((barrierFlags[index] & 0x2) != 0) {
              spriteTable[spriteId].setPalette(paletteId);
            } else {
              clearSprite(spriteId);
            }
          }
        }
      }
    }
    System.gc();
  }
  
  // Builds the scaled road textures
  private static void buildRoadTextures()
  {
    try
    {
      ResourceReader.openResource(2);
      roadSlices = new short[2][31][];
      buildRoadSlices(leftSprite, roadSlices[0], 40, 400, 2, skyColor, roadColor, sprIdTable[2], 400);
      buildRoadSlices(rightSprite, roadSlices[1], 40, 400, 2, skyColor, roadColor, sprIdTable[2], 400);
      ResourceReader.closeResource();
    }
    catch (Exception exception) {}
    System.gc();
  }
  
  // Mixes two colors; ratio 0..256 is the share of color1
  private static int blendColor(int color1, int color2, int ratio)
  {
    int mask = 16711680;
    // Alpha comes from color2. Example with ratio 128: red 0xFF against 0x00 gives (0xFF0000 ×
    // 128) >> 8, masked to 0x7F0000.
    int result = color2 & ~0xFFFFFF;
    if (ratio <= 0) {
      return color2;
    }
    if (ratio >= 256) {
      return color1;
    }
    for (; mask > 0; mask >>= 8) {
      result |= (color1 & mask) * ratio + (color2 & mask) * (256 - ratio) >> 8 & mask;
    }
    return result;
  }
  
  /**
   * Decodes one road texture and builds 31 slices for widths 40, 52, … 400; each slice picks its
   * texture line from its width.
   */
  private static void buildRoadSlices(int spriteId, short[][] slices, int startWidth, int maxWidth, int rowCount, int skyTint, int roadTint, int fadeStart, int fadeEnd)
  {
    int sliceIndex = 0;
    int width = startWidth;
    Sprite source = new Sprite();
    try
    {
      source.load(ResourceReader.readEntry(spriteId), 0);
    }
    catch (Throwable exception) {}
    short[] pixels = source.decodePixels(0);
    source.unload();
    short[] buffer = new short[maxWidth * rowCount];
    while (width <= maxWidth)
    {
      int row = ((15 * ((width << 16) / 106) >> 16) - 1) % 16;
      slices[(sliceIndex++)] = scaleRow(pixels, buffer, width >> 1, row, 2);
      width += 12;
      row += 2;
    }
  }
  
  private static short[] scaleRow(short[] source, short[] buffer, int width, int startRow, int rows)
  {
    short[] result = null;
    try
    {
      int step = 8192 / width;
      for (int rowIndex = 0; rowIndex < rows; rowIndex++)
      {
        int row;
        for (row = startRow + rowIndex; row >= 16; row -= 16) {}
        int position = 32 * row << 8;
        int base = rowIndex * width;
        for (int x = 0; x < width; x++)
        {
          buffer[(base + x)] = source[(position >> 8)];
          position += step;
        }
      }
      result = new short[width + width];
      System.arraycopy(buffer, 0, result, 0, result.length);
    }
    catch (Exception exception) {}
    return result;
  }
  
  private static void drawResults()
  {
    Kart[] racers = karts;
    Sprite.setClip(0, 20, 128, 88);
    drawTextBytes(textTable[22], 64, 64, 22, 17, 0);
    for (int index = 0; index < racers.length; index++) {
      if (positionTable[(4 + index)] != 0)
      {
        int rowY = 40 + (positionTable[index] << 4);
        if (racers[index].type == 0)
        {
          canvasGraphics.setColor(16711680);
          Sprite.fillClipped(canvasGraphics, 0, rowY - 9, 128, 16);
        }
        resetTextBuffer(null);
        appendNumber(positionTable[index] + 1, false);
        drawTextBytes(textBytes, 64, 12, rowY + 2, 6, 0);
        spriteTable[5].drawFrame(canvasGraphics, racers[index].iconId, 46, rowY - 1, 0, 0, 0);
        int font = 64;
        if (racers[index].type == 0) {
          font = 0;
        }
        resetTextBuffer(null);
        appendTime(positionTable[(4 + index)], true);
        drawTextBytes(textBytes, font, 76, rowY + 2, 6, 0);
      }
    }
    if ((resultsTime > 12288L) && (blinkTimer > 1228)) {
      drawTextBytes(textTable[23], 32, 64, 103, 3, 0);
    }
  }
  
  // Renders the given frames of a sprite into 4444 pixel buffers at several sizes, faded towards color with distance
  private static void setupSlots(int slot, int spriteId, int[] frames, int frameTotal, int levels, int color, boolean applyFog)
  {
    if (moduleFrame == null) {
      moduleFrame = new byte[30];
    }
    for (int index = 0; index < 30; index++) {
      moduleFrame[index] = -1;
    }
    int[] bounds = new int[4];
    Sprite source = spriteTable[spriteId];
    scaledOffsets[slot] = new byte[frameTotal][];
    scaledPixels[slot] = new short[frameTotal][][];
    scaledSizes[slot] = new byte[frameTotal][];
    for (int index = 0; index < frameTotal; index++)
    {
      scaledOffsets[slot][index] = new byte[levels << 1];
      scaledPixels[slot][index] = new short[levels][];
      scaledSizes[slot][index] = new byte[levels << 1];
    }
    int maxHeight = 0;
    int maxWidth = 0;
    for (int index = 0; index < frameTotal; index++)
    {
      source.computeBounds(bounds, frames[index], 0, 0, 0, 32, 0, 0);
      bounds[0] >>= 8;
      bounds[1] >>= 8;
      bounds[2] >>= 8;
      bounds[3] >>= 8;
      if (bounds[2] - bounds[0] > maxWidth) {
        maxWidth = bounds[2] - bounds[0];
      }
      if (bounds[3] - bounds[1] > maxHeight) {
        maxHeight = bounds[3] - bounds[1];
      }
    }
    Image image;
    Graphics graphics = (image = Image.createImage(maxWidth, maxHeight)).getGraphics();
    for (int index = 0; index < frameTotal; index++)
    {
      source.computeBounds(bounds, frames[index], 0, 0, 0, 32, 0, 0);
      bounds[0] >>= 8;
      bounds[1] >>= 8;
      bounds[2] >>= 8;
      bounds[3] >>= 8;
      int width = bounds[2] - bounds[0];
      int height = bounds[3] - bounds[1];
      graphics.setColor(16711935);
      Sprite.fillClipped(graphics, 0, 0, width, height);
      source.drawEntry(graphics, frames[index], 0, -bounds[0], -bounds[1], 0, 0, 0);
      short[] pixels = new short[width * height];
      DirectUtils.getDirectGraphics(image.getGraphics()).getPixels(pixels, 0, width, 0, 0, width, height, 4444);
      int fogLevels = (3584 - fogDistance) * levels / 3584;
      for (int level = 0; level < levels; level++)
      {
        int scale = (level + 1 << 12) / levels;
        int scaledWidth = width * scale >> 12;
        int scaledHeight = height * scale >> 12;
        if (scaledWidth < 1) {
          scaledWidth = 1;
        }
        if (scaledHeight < 1) {
          scaledHeight = 1;
        }
        scaledOffsets[slot][index][(level << 1)] = ((byte)(bounds[0] * scale >> 12));
        scaledOffsets[slot][index][((level << 1) + 1)] = ((byte)(bounds[1] * scale >> 12));
        int fog;
        if (level >= fogLevels)
        {
          fog = 0;
        }
        else
        {
          int distance = (fogLevels - level << 8) / fogLevels;
          fog = (distance * distance >> 8) * 192 >> 8;
        }
        int fogRed = (color & 0xFF0000) >> 16;
        int fogGreen = (color & 0xFF00) >> 8;
        int fogBlue = color & 0xFF;
        int keep = 255 - fog;
        if (source.partCounts[frames[index]] == 1)
        {
          byte module = (byte)(source.getModule(frames[index], 0) & 0xFF);
          if (moduleFrame[module] >= 0)
          {
            scaledPixels[slot][index] = scaledPixels[slot][moduleFrame[module]];
            continue;
          }
          if (level == levels - 1) {
            moduleFrame[module] = ((byte)(index & 0xFF));
          }
        }
        short[] scaled = scaledPixels[slot][index][level] = new short[scaledWidth * scaledHeight];
        for (int y = 0; y < scaledHeight; y++) {
          for (int x = 0; x < scaledWidth; x++)
          {
            int sourceX = (x - (scaledWidth >> 1) << 12) / scale + (width >> 1);
            int sourceY = (y - (scaledHeight >> 1) << 12) / scale + (height >> 1);
            if (sourceX < 0) {
              sourceX = 0;
            }
            if (sourceX >= width) {
              sourceX = width - 1;
            }
            if (sourceY < 0) {
              sourceY = 0;
            }
            if (sourceY >= height) {
              sourceY = height - 1;
            }
            short pixel;
            int argb;
            if (((argb = (((pixel = pixels[(sourceX + sourceY * width)]) & 0xF000) >>> 12) * 285212672
                | ((pixel & 0xF00) >>> 8) * 1114112 | ((pixel & 0xF0) >>> 4) * 4352 | (pixel & 0xF) * 17)
                & 0xFFFFFF) == 16711935) {
              argb = 16711935;
            } else if ((applyFog) && (fog != 0)) {
              argb = argb & ~0xFFFFFF | ((argb & 0xFF0000) >> 16) * keep + fogRed * fog >> 8 << 16
                  | ((argb & 0xFF00) >> 8) * keep + fogGreen * fog >> 8 << 8
                  | (argb & 0xFF) * keep + fogBlue * fog >> 8;
            }
            scaled[(x + y * scaledWidth)] = ((short)(argb >>> 16 & 0xF000 | argb >>> 12 & 0xF00 | argb >>> 8 & 0xF0 | argb >>> 4 & 0xF));
          }
        }
        scaledSizes[slot][index][(level << 1)] = ((byte)(scaledWidth & 0xFF));
        scaledSizes[slot][index][((level << 1) + 1)] = ((byte)(scaledHeight & 0xFF));
      }
    }
    System.gc();
  }
  
  private static void seedSpeedLines()
  {
    for (int index = 0; index < 5; index++)
    {
      speedLineSeed[index][0] = ResourceReader.randomRange(0, 2048);
      speedLineSeed[index][1] = ResourceReader.randomRange(0, 22);
    }
  }
  
  private static void drawSpeedLines()
  {
    if (player.speed > 0)
    {
      if ((!player.silent) && ((player.itemType != 4) || (player.speed <= 0)) && ((player.boostTimer <= 15) || ((player.flags & 0x4) != 0))) {
        return;
      }
      if ((player.itemType == 4) || ((player.boosting) && (player.speed > player.speedLimits[1])))
      {
        canvasGraphics.setColor(16777215);
        for (int index = 0; index < 5; index++)
        {
          short cos = ResourceReader.lookupTable[(512 - speedLineSeed[index][0] & 0x7FF)];
          short sin = ResourceReader.lookupTable[(speedLineSeed[index][0] & 0x7FF)];
          int innerRadius = speedLineSeed[index][1] + 13;
          int x1 = 64 + (cos * innerRadius >> 12);
          int x2 = 64 + (cos * (innerRadius + 50) >> 12);
          int y1 = 72 + (sin * innerRadius >> 12);
          int y2;
          if ((y2 = 72 + (sin * (innerRadius + 22) >> 12)) <= 20)
          {
            x2 -= (x2 - x1) * (y2 - 20) / (y2 - y1);
            y2 = 21;
          }
          if (y2 >= 108)
          {
            x2 -= (x2 - x1) * (y2 - 108) / (y2 - y1);
            y2 = 107;
          }
          Sprite.drawClippedLine(canvasGraphics, x1, y1, x2, y2);
        }
      }
    }
  }
  
  private static void resetRaceState()
  {
    busyFlag = 3;
    hintTimer = 0;
    hintIndex = -1;
    shownItem = -1;
    shownItemCount = -1;
    rankChanged = false;
  }
  
  private static void drawRaceStatus()
  {
    Kart[] racers = karts;
    Kart focus = player;
    if ((needsRedraw) || (rankChanged) || (busyFlag != 3))
    {
      rankChanged = false;
      Sprite.setClip(0, 0, 128, 20);
      canvasGraphics.setColor(-10898951);
      Sprite.fillClipped(canvasGraphics, 0, 0, 128, 20);
      canvasGraphics.setColor(0);
      drawRect(canvasGraphics, 0, 0, 127, 19);
      canvasGraphics.setColor(-14137104);
      Sprite.fillClipped(canvasGraphics, 40 + player.rank * 22, 1, 22, 18);
      canvasGraphics.setColor(0);
      drawRect(canvasGraphics, 40 + player.rank * 22, 1, 22, 17);
      for (int i = 0; i < racers.length; i++)
      {
        Kart racer;
        int iconId = (racer = racers[i]).iconId;
        if ((racer.itemTimer > 0) && (racer.itemType == 2)) {
          iconId = 3;
        }
        spriteTable[5].drawFrame(canvasGraphics, iconId, 51 + racer.rank * 22, 10, 0, 0, 0);
      }
      int max = Math.max(Math.min(player.lap, lastLap), 0);
      drawText(new StringBuffer().append(max + 1).append("/").append(lastLap + 1).toString(), 64, 29, 13, 10, 0);
    }
    if ((needsRedraw) || (player.rank != player.prevPlaceIndex))
    {
      if (!needsRedraw) {
        Sprite.setClip(12, 108, 25, 20);
      } else {
        Sprite.setClip(0, 108, 128, 20);
      }
      canvasGraphics.setColor(-10898951);
      Sprite.fillClipped(canvasGraphics, 0, 108, 128, 20);
      canvasGraphics.setColor(0);
      drawRect(canvasGraphics, 0, 108, 127, 19);
    }
    int itemKind = focus.command;
    int iconFrame = focus.command;
    if (player.lap <= lastLap)
    {
      if ((itemKind != -1) && ((needsRedraw) || (shownItem != itemKind) || (shownItemCount != focus.commandCount)))
      {
        shownItem = iconFrame;
        shownItemCount = focus.commandCount;
        if (itemKind > 5) {
          iconFrame = 4;
        }
        if ((focus.commandCount > 1) && (focus.command == 0)) {
          iconFrame = 5;
        }
        Sprite.setClip(51, 110, 26, 16);
        canvasGraphics.setColor(-14137104);
        Sprite.fillClipped(canvasGraphics, 51, 110, 26, 16);
        canvasGraphics.setColor(0);
        drawRect(canvasGraphics, 51, 110, 25, 15);
        spriteTable[9].drawFrame(canvasGraphics, iconFrame, 64, 118, 0, 0, 0);
      }
      if (itemKind == -1)
      {
        if (shownItem >= 0)
        {
          Sprite.setClip(51, 110, 26, 16);
          canvasGraphics.setColor(-10898951);
          Sprite.fillClipped(canvasGraphics, 51, 110, 26, 16);
          shownItem = -1;
          focus.commandCount = -1;
        }
        if ((hintIndex >= 0) && (hintCounts[hintIndex] < 5)) {
          hintCounts[hintIndex]++;
        }
        hintIndex = -1;
        hintTimer = 0;
      }
      else
      {
        // shows the item hint a limited number of times
        if ((focus.commandTimer <= 0) && (hintTimer < 12288))
        {
          hintIndex = Kart.toItemIndex(itemKind);
          if (hintCounts[hintIndex] < 5)
          {
            Sprite.setClip(0, 20, 128, 88);
            drawTextBytes(Kart.getItemHint(itemKind), 128, 64, 101, 3, 0);
          }
        }
        if (focus.commandTimer <= 0) {
          hintTimer += frameScale;
        }
      }
    }
    if (((needsRedraw) || (hudTimer > 500)) && (saveBytes[5] != -13))
    {
      drawRaceTime();
      hudTimer = 0;
    }
    if ((bannerTimer > 0) && (focus.lap <= lastLap) && (focus.lap > 0))
    {
      Sprite.setClip(8, 6, 21, 12);
      canvasGraphics.setColor(-10898951);
      Sprite.fillClipped(canvasGraphics, 8, 6, 21, 12);
      if (bannerTimer % 2867 < 1433)
      {
        int max = Math.max(Math.min(player.lap, lastLap), 0);
        drawText(new StringBuffer().append(max + 1).append("/").append(lastLap + 1).toString(), 64, 29, 13, 10, 0);
      }
    }
    if ((needsRedraw) || (player.rank != player.prevPlaceIndex))
    {
      Sprite.setClip(0, 108, 128, 20);
      drawTextBytes(textTable[(37 + player.rank)], 64, 12, 120, 6, 0);
    }
    Sprite.setClip(120, 121, 8, 7);
    canvasGraphics.setColor(-16777216);
    Sprite.drawClippedLine(canvasGraphics, 120, 123, 124, 123);
    Sprite.drawClippedLine(canvasGraphics, 121, 124, 123, 124);
    Sprite.drawClippedLine(canvasGraphics, 122, 125, 122, 125);
  }
  
  private static void drawRaceTime()
  {
    int lap = player.lap;
    int font = 65;
    int value = 0;
    if ((saveBytes[5] != 2) && (saveBytes[5] != 3))
    {
      if ((flashTimer > 0) && (flashTimer % 2048 < 1024)) {
        return;
      }
      int max = Math.max(Math.min(lap, lastLap), 0);
      for (int i = 0; i <= max; i++) {
        value += player.lapTimes[i];
      }
      if (flashTimer > 0)
      {
        value = flashValue;
        if (newBestLap) {
          font = 32;
        }
      }
    }
    else
    {
      value = timeLeft;
    }
    int seconds;
    if (((seconds = value / 1000) != lastDisplayedSec) || (needsRedraw))
    {
      lastDisplayedSec = seconds;
      Sprite.setClip(86, 108, 40, 20);
      canvasGraphics.setColor(-10898951);
      Sprite.fillClipped(canvasGraphics, 86, 109, 40, 18);
      resetTextBuffer(null);
      appendTime(value, false);
      drawTextBytes(textBytes, font, 86, 119, 6, 0);
    }
  }
  
  private static void sortKarts()
  {
    Kart[] racers = karts;
    for (int i = 0; i < racers.length; i++) {
      racers[i].prevPlaceIndex = racers[i].rank;
    }
    for (int i = 0; i < racers.length; i++)
    {
      Kart racer;
      if ((racer = racers[i]).lap <= lastLap)
      {
        racer.sortKey = (segmentCount * (racer.lap << 9) + (racer.track << 9) + racer.z);
        while ((racer.rank > 0) && (racers[rankOrder[(racer.rank - 1)]].lap <= lastLap) && (racers[rankOrder[(racer.rank - 1)]].sortKey < racer.sortKey))
        {
          Kart other = racers[rankOrder[(racer.rank - 1)]];
          racer.rank--;
          other.rank++;
          rankOrder[racer.rank] = racer.index;
          rankOrder[other.rank] = other.index;
          rankChanged = true;
        }
      }
    }
  }
  
  // Projects the next seven track segments onto the screen
  private static void projectTrack()
  {
    int midDepth = 0;
    int farX = 0;
    int farDepth = 0;
    int farZ = 0;
    int segment = trackSegment;
    int heading = cameraHeading;
    int pitch = segmentPitch[segment] - cameraPitch;
    int x = -cameraOffset;
    int depth = -cameraZ;
    int baseZ = -cameraHeight;
    int rise = player.z * ResourceReader.lookupTable[(512 - (segmentPitch[player.track] - cameraPitch) & 0x7FF)] >> 12;
    if (player.track != trackSegment) {
      rise += ResourceReader.lookupTable[(512 - (segmentPitch[trackSegment] - cameraPitch) & 0x7FF)] << 9 >> 12;
    }
    int height = player.height;
    if ((player.flags & 0x100) != 0) {
      height = 0;
    }
    int z = baseZ - (rise + height);
    nearestSeg = segment;
    int roadSpan = trackWidth << 1;
    int row;
    for (row = 0; row < 7; row++)
    {
      sliceCount[row] = 0;
      int stepX = -ResourceReader.lookupTable[(512 - heading & 0x7FF)];
      int stepDepth = ResourceReader.lookupTable[(heading & 0x7FF)] * ResourceReader.lookupTable[(pitch & 0x7FF)] >> 12;
      short stepZ = ResourceReader.lookupTable[(512 - pitch & 0x7FF)];
      sliceSeg[row] = segment;
      sliceX[row] = x;
      sliceY[row] = depth;
      sliceZ[row] = z;
      sliceDX[row] = stepX;
      sliceDY[row] = stepDepth;
      sliceDZ[row] = stepZ;
      int nearX = x - trackWidth;
      int nearDepth = depth;
      int nearZ = z;
      x += stepX << 9 >> 12;
      depth += stepDepth << 9 >> 12;
      z += stepZ << 9 >> 12;
      farX = x - trackWidth;
      farDepth = depth;
      farZ = z;
      midDepth = nearDepth + (farDepth - nearDepth >> 1);
      sliceWidth[row] = 0;
      sliceScale[row] = 0;
      if (farDepth >= 370)
      {
        if (nearDepth < 370)
        {
          int clipRatio = (370 - nearDepth << 12) / (farDepth - nearDepth);
          nearX = ((farX - nearX) * clipRatio >> 12) + nearX;
          nearZ = ((farZ - nearZ) * clipRatio >> 12) + nearZ;
          nearDepth = 370;
        }
        int scale = (focalLength << 12) / nearDepth;
        int topY = 47 - (nearZ * scale >> 12);
        int centerX = 64 + (nearX * scale >> 12);
        int width = roadSpan * scale >> 12;
        int bottomY = 47 - nearZ * focalLength / midDepth;
        int topEven = topY + 1 & ~1;
        int bottomEven = bottomY + 1 & ~1;
        if (width < 40)
        {
          centerX += width - 40 >> 1;
          width = 40;
        }
        else if (width > 400)
        {
          int excess = width - 400;
          centerX += (excess >> 1) + excess * cameraOffset / (trackWidth << 1);
          width = 400;
        }
        sliceCenterX[row] = centerX;
        sliceCenterY[row] = topEven;
        sliceWidth[row] = width;
        sliceBottomY[row] = bottomEven;
        sliceScale[row] = scale;
      }
      segment = nextSegment(segment);
      heading += segmentHeading[segment];
      pitch = segmentPitch[segment] - cameraPitch;
    }
    int scale = (focalLength << 12) / farDepth;
    int topY = 47 - (farZ * scale >> 12);
    int centerX = 64 + (farX * scale >> 12);
    int width = roadSpan * scale >> 12;
    int bottomY = 47 - farZ * focalLength / midDepth;
    int topEven = topY + 1 & ~1;
    int bottomEven = bottomY + 1 & ~1;
    sliceX[row] = x;
    sliceY[row] = depth;
    sliceZ[row] = z;
    if (width < 40)
    {
      centerX += width - 40 >> 1;
      width = 40;
    }
    sliceCenterX[row] = centerX;
    sliceCenterY[row] = topEven;
    sliceWidth[row] = width;
    sliceBottomY[row] = bottomEven;
    sliceScale[row] = scale;
  }
  
  // Fills the road and its sides two screen lines at a time, from near to far
  private static void drawTrack()
  {
    int segment = trackSegment;
    clipLimit = (108 + (rankingFlag != 0 ? 2 : 0));
    int horizon = 108;
    Sprite.setClip(0, 20, 128, 88);
    int steer = (cameraOffset << 12) / (trackWidth << 1);
    for (int row = 0; row < 7; row++)
    {
      int noLeft = 0;
      int noRight = 0;
      if (sliceWidth[row] != 0)
      {
        sliceHorizon[row] = horizon;
        sliceClipLeft[row] = 0;
        sliceClipWidth[row] = 128;
        int nearX = sliceCenterX[row];
        int nearY = sliceCenterY[row];
        int nearWidth = sliceWidth[row];
        int farX = sliceCenterX[(row + 1)];
        int farY = sliceCenterY[(row + 1)];
        int farWidth = sliceWidth[(row + 1)];
        int splitY = sliceBottomY[row];
        byte segType = segmentType[segment];
        short segFlags = objFlags[segType];
        if ((nearY >= 20) && (farY <= 108))
        {
          if ((segFlags & 0x80) != 0) {
            noLeft = 1;
          }
          if ((segFlags & 0x40) != 0) {
            noRight = 1;
          }
          if (nearY < farY)
          {
            if (nearY < horizon) {
              horizon = nearY + 1;
            }
            sliceHorizon[row] = horizon;
          }
          else if (nearY >= farY)
          {
            int y = nearY;
            if (nearY >= clipLimit) {
              y = clipLimit - 2;
            } else if (y >= 108) {
              y = 106;
            }
            if (farY < 20) {
              farY = 20;
            }
            if ((y >= farY) && (sliceClipWidth[row] > 0))
            {
              int fillColor = blendColor(roadColor, objColorA[segType], (sliceY[row] + 512 << 8) * 11 >> 16);
              if ((noLeft == 0) && (noRight == 0) && ((segFlags & 0x1) != 0))
              {
                canvasGraphics.setColor(fillColor);
                Sprite.fillClipped(canvasGraphics, 0, farY, 128, nearY - farY);
              }
              else
              {
                if (noLeft == 0)
                {
                  int fillWidth = Math.min(Math.max(nearX, farX) + 6, 128);
                  if (0 < fillWidth)
                  {
                    canvasGraphics.setColor(fillColor);
                    Sprite.fillClipped(canvasGraphics, 0, farY, fillWidth, nearY - farY);
                  }
                }
                if (noRight == 0)
                {
                  int fillLeft = Math.max(Math.min(nearX + nearWidth, farX + farWidth) - 6, 0);
                  int fillRight = 128;
                  if (fillLeft < fillRight)
                  {
                    canvasGraphics.setColor(fillColor);
                    Sprite.fillClipped(canvasGraphics, fillLeft, farY, fillRight - fillLeft, nearY - farY);
                  }
                }
              }
              int stepSize = 65536 / (farY - nearY - 1);
              int stepX = (farX - nearX) * stepSize;
              int stepWidth = (farWidth - nearWidth) * stepSize;
              int subX = (nearX << 16) + (y - nearY) * stepX;
              int subWidth = (nearWidth << 16) + (y - nearY) * stepWidth;
              int stepX2 = stepX << 1;
              int stepWidth2 = stepWidth << 1;
              if (row < 12)
              {
                short[][] sliceData = roadSlices[0];
                short[][] sliceDataInverted = roadSlices[1];
                if (((segFlags & 0x4) != 0) || ((segFlags & 0x2) != 0))
                {
                  int laneColor = blendColor(roadColor, objColorB[segType], (sliceY[row] + 512 << 8) * 11 >> 16);
                  canvasGraphics.setColor(laneColor);
                }
                int kerbScale = 0;
                if (((segFlags & 0x4) != 0) || ((segFlags & 0x2) != 0)) {
                  kerbScale = (objScale[segType] << 12) / trackWidth;
                }
                while (y >= farY)
                {
                  int rowWidth = subWidth >> 16;
                  int level = (rowWidth - 40) * 341 >> 12;
                  int halfWidth;
                  int fullWidth;
                  int excess = (fullWidth = (halfWidth = 40 + level * 12 >> 1) << 1) - rowWidth;
                  int left = (subX >> 16) - (excess >> 1) - (excess * steer >> 12);
                  if (((segFlags & 0x4) != 0) || ((segFlags & 0x2) != 0))
                  {
                    int center = left + (fullWidth >> 1);
                    int gap = kerbScale * fullWidth >> 12;
                    if ((segFlags & 0x8) != 0)
                    {
                      long time = System.currentTimeMillis() + y;
                      gap = (int)(gap + ((time & 0x4) != 0L ? time & 0x3 : -(time & 0x3)));
                    }
                    if (((segFlags & 0x4) != 0) && (noLeft == 0)) {
                      Sprite.fillClipped(canvasGraphics, 0, y, center - (gap >> 1) + 1, 2);
                    }
                    if (((segFlags & 0x2) != 0) && (noRight == 0)) {
                      Sprite.fillClipped(canvasGraphics, center + (gap >> 1) - 1, y, 128 - center - (gap >> 1) + 1, 2);
                    }
                  }
                  int offsetX = 0;
                  int overflowLeft;
                  if ((overflowLeft = left - sliceClipLeft[row]) < 0)
                  {
                    fullWidth += overflowLeft;
                    offsetX = 0 - overflowLeft;
                    left = sliceClipLeft[row];
                  }
                  int overflowRight;
                  if ((overflowRight = sliceClipLeft[row] + sliceClipWidth[row] - (left + fullWidth)) < 0) {
                    fullWidth += overflowRight;
                  }
                  if ((segFlags & 0x1) != 0) {
                    fullWidth = 0;
                  }
                  if (fullWidth > 0) {
                    if (y < splitY) {
                      drawRoadRow(sliceData[level], halfWidth, offsetX, fullWidth, left, y);
                    } else {
                      drawRoadRow(sliceDataInverted[level], halfWidth, offsetX, fullWidth, left, y);
                    }
                  }
                  y -= 2;
                  subX -= stepX2;
                  subWidth -= stepWidth2;
                }
                clipLimit = y + 2;
              }
              else
              {
                clipLimit = farY;
              }
            }
          }
        }
      }
      segment = nextSegment(segment);
    }
    Sprite.setClip(0, 20, 128, 88);
    sliceClipLeft[7] = 0;
    sliceClipWidth[7] = 128;
  }
  
  // Draws one road line made of a texture half and its mirrored half
  private static void drawRoadRow(short[] slice, int sliceHalfWidth, int offsetX, int sliceWidth, int screenX, int screenY)
  {
    int leftOffset = 0;
    if (offsetX < sliceHalfWidth)
    {
      leftOffset = sliceHalfWidth - offsetX;
      Sprite.drawPixels(canvasGraphics, slice, screenX - offsetX, screenY, sliceHalfWidth, 2, 0);
    }
    if (sliceWidth - leftOffset > 0) {
      Sprite.drawPixels(canvasGraphics, slice, screenX - offsetX + sliceHalfWidth, screenY, sliceHalfWidth, 2, 1);
    }
  }
  
  // Moves the camera after the player kart and scrolls the background layers
  private static void updateCamera(int dt)
  {
    Kart focus = player;
    steerOffset += Math.min(Math.max(dt, 0), 4096) * ((-focus.turnRate >> 4) - steerOffset) >> 12;
    if (Math.abs(steerOffset) > 150) {
      steerOffset = (steerOffset >= 0 ? 1 : -1) * 150;
    }
    if (!countdownDone)
    {
      cameraHeight += Math.min(Math.max(frameDelta << 3, 0), 4096) * (380 - cameraHeight) >> 12;
    }
    else if (focus.stageTimer > 0)
    {
      focalLength += Math.min(Math.max(dt << 3, 0), 4096) * (148 - focalLength) >> 12;
    }
    else
    {
      int height = focus.height;
      if ((focus.flags & 0x100) != 0) {
        height = 0;
      }
      cameraHeight = Math.min(430, cameraHeight + (Math.min(Math.max(dt << 4, 0), 4096) * (height + 380 - cameraHeight) >> 12));
      focalLength = 128;
      projectionScale = (focalLength << 12);
    }
    trackSegment = focus.track;
    cameraZ = (focus.z - 1100);
    if (cameraZ < 0)
    {
      cameraZ += 512;
      trackSegment = prevSegment(trackSegment);
      cameraHeading = (-(segmentHeading[focus.track] * focus.z >> 9));
      cameraOffset = focus.x;
      cameraOffset -= (ResourceReader.lookupTable[(512 - cameraHeading & 0x7FF)] << 9 >> 12);
      cameraOffset -= (ResourceReader.lookupTable[(512 - (cameraHeading + segmentHeading[player.track]) & 0x7FF)] * focus.z >> 12);
    }
    else
    {
      cameraHeading = (segmentHeading[focus.track] * (512 - focus.z) >> 9);
      cameraOffset = (focus.x - (ResourceReader.lookupTable[(512 - cameraHeading & 0x7FF)] * focus.z >> 12));
    }
    cameraOffset += steerOffset;
    cameraPitch += Math.min(Math.max(dt << 3, 0), 4096) * (segmentPitch[trackSegment] - cameraPitch) >> 12;
    int posXNew = posX + (segmentHeading[focus.track] * focus.z >> 9);
    int posYNew = posY + (segmentPitch[focus.track] * focus.z >> 9);
    for (int i = 0; i < trackSlotIds.length; i++)
    {
      byte slotId;
      if ((slotId = trackSlotIds[i][focus.track]) >= 0)
      {
        animScrollX[slotId] = (128 * ((posXNew << 7) * animRate[slotId] >> 12 & 0x7FF) >> 11);
        int animY = animBaseY[slotId];
        if ((animKind[slotId] & 0x2) != 0) {
          animY = 47 - animSprites[slotId].getHeight(0) - animY;
        }
        if ((animTwoAxis) && (i > 0)) {
          animOffsetY[slotId] = (animY + ((posYNew << 7) * animRateY[slotId] >> 12));
        } else {
          animOffsetY[slotId] = animY;
        }
      }
    }
    for (int i = 0; i < spriteCount; i++)
    {
      spriteScrollX[i] = (spriteBase[i] + (128 * ((posXNew - spriteStart[i] << 7) * spriteRate[i] >> 12 & 0x7FF) >> 11));
      if (spriteScrollX[i] >= 128) {
        spriteScrollX[i] -= 128;
      }
    }
  }
  
  private static boolean nearSegment(Kart sourceKart, Kart targetKart)
  {
    if (Math.abs(sourceKart.track - targetKart.track) <= 1) {
      return true;
    }
    return false;
  }
  
  private static void updateRace(int dt)
  {
    Kart[] racers = karts;
    Kart[] aiList = aiKarts;
    Kart focus = player;
    int[] timers = propTimer;
    short props = propCount;
    short[] types = propType;
    if (cheatIndex == -1) {
      updateItemSelection();
    }
    for (int index = 0; index < props; index++) {
      if (timers[index] > 0)
      {
        if (((saveBytes[5] != 2) && (saveBytes[5] != 3)) || ((types[index] & 0x7000) != 24576))
        {
          timers[index] -= dt;
          if (timers[index] <= 0) {
            timers[index] = 0;
          }
        }
      }
      else if (timers[index] < 0)
      {
        timers[index] += dt;
        timers[index] = Math.min(timers[index], 0);
      }
    }
    focus.moveInput(dt);
    focus.updateSlide(dt);
    if (aiList != null) {
      for (int index = 0; index < aiList.length; index++)
      {
        aiList[index].moveAlongPath(dt);
        aiList[index].updateSlide(dt);
      }
    }
    Kart[] shots = items;
    for (int index = 0; index < shots.length; index++) {
      if (shots[index].active)
      {
        shots[index].update(dt);
        shots[index].updateSlide(dt);
      }
    }
    for (int index = 0; index < shots.length; index++) {
      if ((shots[index].active) && (shots[index].action != 5)) {
        for (int j = 0; j < racers.length; j++) {
          if ((nearSegment(shots[index], racers[j])) && 
            ((shots[index].state != 6) || (shots[index].index == racers[j].index)) && (
            (shots[index].state == 6) || (shots[index].index != racers[j].index) || (shots[index].command == 101) || (shots[index].command == 102) || ((shots[index].state != 2) && (Kart.offsetBetween(racers[j], shots[index]) > 200))) && (
            (shots[index].command != 4) || (shots[index].target == j)))
          {
            racers[j].hitKart(shots[index]);
          }
        }
      }
    }
    for (int index = racers.length - 1; index >= 0; index--)
    {
      racers[index].collideWalls(dt);
      if ((racers[index] != player) && (nearSegment(racers[index], player))) {
        racers[index].bumpKart(player);
      }
      racers[index].checkGround();
    }
    sortKarts();
    updateItemTargets();
    if (itemUseCooldown > 0)
    {
      itemUseCooldown -= dt;
      if (itemUseCooldown < 0) {
        itemUseCooldown = 0;
      }
    }
    updateCamera(dt * 1000 >> 12);
    advanceTrackColors();
  }
  
  // With the cheat active the '*' key cycles through the items
  private static void updateItemSelection()
  {
    if ((keyStates[11] < 0) && (saveBytes[5] != 2) && (saveBytes[5] != 3) && (player.commandTimer <= 0))
    {
      if ((player.commandCount > 0) || (player.command == -1)) {
        do
        {
          player.command = (player.command > 6 ? 0 : (byte)((player.command + 1) % 6));
        } while (player.command == 4);
      }
      if (player.command == 5) {
        player.command = player.fallbackCommand;
      }
      player.commandCount = player.getItemCount(player.command);
    }
  }
  
  private static void updateItemTargets()
  {
    Kart[] shots = items;
    for (int index = 0; index < shots.length; index++) {
      if ((shots[index].active) && (shots[index].command != 0) && ((shots[index].command == 1) || (shots[index].command == 105)))
      {
        int target = Kart.getAheadIndex(karts[shots[index].index]);
        shots[index].target = target;
        if (shots[index].command != 105) {
          karts[shots[index].index].target = target;
        }
      }
    }
  }
  
  // Draws the scenery of each projected segment from far to near, then the karts on it
  private static void drawTrackObjects()
  {
    int[] rowX = sliceX;
    int[] rowDepth = sliceY;
    int[] rowZ = sliceZ;
    int[] scales = sliceScale;
    int[] segments = sliceSeg;
    short[] firstProps = propData;
    short[] props = propType;
    for (int row = 6; row >= 0; row--) {
      if (sliceClipWidth[row] > 0)
      {
        int scale = scales[row];
        int segment = segments[row];
        int first = firstProps[segment] & 0x7FF;
        int count = firstProps[segment] >> 11;
        for (int propIndex = first; propIndex < first + count; propIndex++)
        {
          short prop;
          int propKind = (prop = props[propIndex]) & 0x7000;
          int mirrored = (prop & 0x800) != 0 ? 1 : 0;
          int ref = prop & 0x7FF;
          if ((propKind == 20480) && (row != 0) && (row < 15))
          {
            int depth = rowDepth[row];
            int color = 0;
            if (depth > 370)
            {
              int fade;
              if (depth >= fogDistance) {
                fade = (depth - fogDistance << 8) / (3584 - fogDistance);
              } else {
                fade = 0;
              }
              for (int shapeIndex = 0; shapeIndex < bumpShapes[ref].length; shapeIndex++)
              {
                short[] shape;
                if ((shape = bumpShapes[ref][shapeIndex])[0] == 0)
                {
                  color = shape[3] + (shape[2] << 8) + (shape[1] << 16);
                  if (fade != 0) {
                    color = blendColor(fogColor, color, fade);
                  }
                }
                else if ((shape[0] != 1) && (shape[0] != 5))
                {
                  if (shape[0] == 2)
                  {
                    int rowA = row + (shape[2] >> 14);
                    int rowB = row + (shape[4] >> 14);
                    int rowC = row + (shape[6] >> 14);
                    if ((rowA < 7) && (rowB < 7) && (rowC < 7))
                    {
                      int scaleA = scales[rowA];
                      int scaleB = scales[rowB];
                      int scaleC = scales[rowC];
                      if ((scaleA != 0) && (scaleB != 0) && (scaleC != 0)) {
                        canvasGraphics.setColor(color);
                      }
                    }
                  }
                  else if (shape[0] == 3)
                  {
                    int rowA = row + (shape[2] >> 14);
                    int rowB = row + (shape[4] >> 14);
                    if ((rowA <= 7) && (rowB <= 7))
                    {
                      int scaleA = scales[rowA];
                      int scaleB = scales[rowB];
                      if ((scaleA != 0) && (scaleB != 0))
                      {
                        int zA = (shape[2] & 0x1FFF) + rowZ[rowA];
                        int zB = (shape[4] & 0x1FFF) + rowZ[rowB];
                        int xA;
                        int xB;
                        if (mirrored != 0)
                        {
                          xA = -shape[1] + rowX[rowA];
                          xB = -shape[3] + rowX[rowB];
                        }
                        else
                        {
                          xA = shape[1] + rowX[rowA];
                          xB = shape[3] + rowX[rowB];
                        }
                        int screenXA = 64 + (xA * scaleA >> 12);
                        int screenXB = 64 + (xB * scaleB >> 12);
                        int screenYA = 47 - (zA * scaleA >> 12);
                        int screenYB = 47 - (zB * scaleB >> 12);
                        canvasGraphics.setColor(color);
                        Sprite.drawClippedLine(canvasGraphics, screenXA, screenYA, screenXB, screenYB);
                      }
                    }
                  }
                }
                else
                {
                  int right;
                  int left;
                  if (mirrored != 0) {
                    left = (right = -shape[1] + rowX[row]) - shape[3];
                  } else {
                    right = (left = shape[1] + rowX[row]) + shape[3];
                  }
                  int bottom;
                  int top = (bottom = shape[2] + rowZ[row]) + shape[4];
                  int screenLeft = 64 + (left * scale >> 12);
                  int screenRight = 64 + (right * scale >> 12);
                  int screenTop = 47 - (top * scale >> 12);
                  int screenBottom = 47 - (bottom * scale >> 12);
                  canvasGraphics.setColor(color);
                  if (shape[0] == 5) {
                    canvasGraphics.fillArc(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop, shape[5], shape[6]);
                  } else {
                    Sprite.fillClipped(canvasGraphics, screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                  }
                }
              }
            }
          }
          if (propKind == 16384)
          {
            short offset = extraOffset[ref];
            int effect = extraKind[ref] & 0xFF;
            if ((effectKind[effect] & 0x2) != 0) {
              drawSlice(effectWidth[effect], effectLength[effect], offset, row);
            }
          }
          int barrier;
          if (((propKind == 12288) || (propKind == 24576)) && (propTimer[propIndex] <= 0) && ((propType[propIndex] & 0x8000) == 0)
              && (((barrier = extraKind[ref] & 0xFF) & 0x80) == 0) && ((barrierFlags[barrier] & 0x4) == 0))
          {
            int x = sliceX[row] + extraOffset[ref];
            int depth = sliceY[row];
            int z = sliceZ[row] + barrierHeight[barrier];
            if (depth > 370)
            {
              int size = Math.min(4096, 4505600 / depth);
              int screenX = 64 + (x * scale >> 12);
              int screenY = 47 - (z * scale >> 12);
              if (((barrierFlags[barrier] & 0x2000) == 0) || (Math.abs(readBarrierW(barrier, raceClock)) <= 200))
              {
                if (((Math.abs(barrierParam[barrier] - readBarrierZ(barrier, raceClock)) < 50) || (readBarrierZ(barrier, prevRaceClock) > readBarrierZ(barrier, raceClock)))
                    && ((barrierFlags[barrier] & 0x800) != 0)) {
                  mirrored = mirrored == 0 ? 1 : 0;
                }
                if (((barrierKind[barrier] & 0x1F) == 16) && (readBarrierY(barrier, raceClock) < 0))
                {
                  if (2 * Math.min(size, 4096) - 1 >> 12 >= 1) {
                    spriteTable[7].drawEntry(canvasGraphics, objShadow[segmentType[player.track]], (timerTicks >> 1) % 5, screenX,
                        47 - ((sliceZ[row] + barrierHeight[barrier]) * scale >> 12), 0, 0, 0);
                  }
                }
                else if ((barrierFlags[barrier] & 0x80) != 0)
                {
                  if ((barrierKind[barrier] & 0x1F) == 7)
                  {
                    int poleTop = 47 - ((800 + sliceZ[row]) * scale >> 12);
                    canvasGraphics.setColor(16777215);
                    Sprite.drawClippedLine(canvasGraphics, screenX, poleTop, screenX, screenY);
                  }
                  int frames;
                  if ((frames = (barrierKind[barrier] & 0xE0) >> 5) == 1) {
                    drawSprite(16 + barrier, 0, size, screenX, screenY, mirrored != 0 ? 2 : 0);
                  } else if ((barrierKind[barrier] & 0x1F) == 12) {
                    if (Math.abs(readBarrierX(barrier) - extraOffset[ref]) < 270) {
                      drawSprite(16 + barrier, 1, size, screenX, screenY, mirrored != 0 ? 2 : 0);
                    } else {
                      drawSprite(16 + barrier, 0, size, screenX, screenY, mirrored != 0 ? 2 : 0);
                    }
                  } else {
                    drawSprite(16 + barrier, (timerTicks >> 1) % frames, size, screenX, screenY, mirrored != 0 ? 2 : 0);
                  }
                }
              }
            }
          }
        }
        if (row <= 12)
        {
          short queued = sliceCount[row];
          Kart[] list = sliceKarts[row];
          for (int k = 0; k < queued; k++)
          {
            int type;
            if ((type = list[k].type) == 0) {
              list[k].drawKart();
            }
            if (type == 1) {
              list[k].drawAiKart();
            }
            if (type == 2) {
              list[k].drawItem();
            }
          }
        }
      }
    }
    Sprite.setClip(0, 20, 128, 88);
  }
  
  private static int readBarrierX(int barrier)
  {
    if ((barrierFlags[barrier] & 0x8) != 0) {
      return barrierParam[barrier] * ResourceReader.lookupTable[(512 - (raceClock << barrierSpeedShift[barrier] >> 12) & 0x7FF)] >> 12;
    }
    return 0;
  }
  
  private static int readBarrierY(int barrier, int time)
  {
    if ((barrierFlags[barrier] & 0x10) != 0) {
      return barrierParam[barrier] * ResourceReader.lookupTable[(512 - (time << barrierSpeedShift[barrier] >> 12) & 0x7FF)] >> 12;
    }
    return 0;
  }
  
  private static int readBarrierZ(int barrier, int time)
  {
    if (((barrierFlags[barrier] & 0x10) == 0) && ((barrierFlags[barrier] & 0x8) == 0)) {
      return 0;
    }
    return barrierParam[barrier] * ResourceReader.lookupTable[(512 - (time << barrierSpeedShift[barrier] >> 12) & 0x7FF)] >> 12;
  }
  
  private static int readBarrierW(int barrier, int time)
  {
    if ((barrierFlags[barrier] & 0x2000) != 0) {
      return barrierParam[barrier] * ResourceReader.lookupTable[(512 - ((time << barrierSpeedShift[barrier] >> 12) + 1024) & 0x7FF)] >> 12;
    }
    return 0;
  }
  
  // Index of the segment before source, wrapping around
  static int prevSegment(int source)
  {
    if (--source >= 0) {
      return source;
    }
    return source + segmentCount;
  }
  
  static int nextSegment(int targetSegment)
  {
    targetSegment++;
    if (targetSegment < segmentCount) {
      return targetSegment;
    }
    return targetSegment - segmentCount;
  }
  
  // Draws a striped triangle on the road between a slice and the next one
  private static void drawSlice(int width, int length, int lateral, int sliceIndex)
  {
    int nearX = sliceX[sliceIndex];
    int nearDepth = sliceY[sliceIndex];
    int nearZ = sliceZ[sliceIndex];
    int farX = sliceX[sliceIndex] - ((sliceX[sliceIndex] - sliceX[(sliceIndex + 1)]) * length >> 9);
    int farDepth = sliceY[sliceIndex] - ((sliceY[sliceIndex] - sliceY[(sliceIndex + 1)]) * length >> 9);
    int farZ = sliceZ[sliceIndex] - ((sliceZ[sliceIndex] - sliceZ[(sliceIndex + 1)]) * length >> 9);
    int leftX = lateral - (width >> 1) + nearX;
    int rightX = lateral + (width >> 1) + nearX;
    int tipX = lateral + farX;
    if ((nearDepth != 0) && (farDepth != 0) && (farDepth > 370))
    {
      colorCycleStep = colorCycleIndex;
      int scaleNear = (focalLength << 12) / nearDepth;
      int scaleFar = (focalLength << 12) / farDepth;
      int leftPx = 64 + (leftX * scaleNear >> 12);
      int rightPx = 64 + (rightX * scaleNear >> 12);
      int tipPx = 64 + (tipX * scaleFar >> 12);
      int baseY = 47 - (nearZ * scaleNear >> 12);
      int tipY = 47 - (farZ * scaleFar >> 12);
      if (baseY > tipY)
      {
        int slopeL = (tipPx - leftPx << 12) / (baseY - tipY);
        int slopeR = (tipPx - rightPx << 12) / (baseY - tipY);
        for (int row = tipY; (row < baseY) && (row <= 108); row++)
        {
          int lineL = leftPx + (slopeL * (baseY - row) >> 12);
          int lineR = rightPx + (slopeR * (baseY - row) >> 12);
          canvasGraphics.setColor(nextColor());
          Sprite.drawClippedLine(canvasGraphics, lineL, row, lineR, row);
        }
      }
    }
  }
  
  private static int nextColor()
  {
    colorCycleStep += 1;
    if (colorCycleStep >= colorCycle.length) {
      colorCycleStep = 0;
    }
    return colorCycle[colorCycleStep];
  }
  
  private static void advanceTrackColors()
  {
    colorCycleIndex += 2;
    if (colorCycleIndex >= colorCycle.length) {
      colorCycleIndex -= colorCycle.length;
    }
  }
  
  private static void updateState()
    throws Exception
  {
    switch (gameState)
    {
    case 0: 
      updateIntro();
      return;
    case 2: 
      updateMenu();
      return;
    case 3: 
      updateRaceLoading();
      return;
    case 4: 
      updateMenuLoading();
      return;
    case 6: 
      updateRacePlay();
      break;
    default: 
      break;
    }
  }
  
  // Keeps finish times strictly increasing with the finishing order
  private static void updateRankings(int kartIndex)
  {
    if (karts[kartIndex].rank > 0)
    {
      int ahead;
      for (ahead = 0; (ahead < karts.length) && (karts[ahead].rank + 1 != karts[kartIndex].rank); ahead++) {}
      if (positionTable[(4 + kartIndex)] <= positionTable[(4 + ahead)]) {
        positionTable[(4 + kartIndex)] = (positionTable[(4 + ahead)] + 15 + 10 * kartIndex);
      }
    }
  }
  
  private static boolean isPlayerFirst()
  {
    if ((saveBytes[5] != 2) && (saveBytes[5] != 3))
    {
      if (player.rank == 0) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  private static boolean isPlayerLast()
  {
    if (player.rank == karts.length - 1) {
      return true;
    }
    return false;
  }
  
  // Advances one race frame; false when the race left its normal flow this frame
  private static boolean updateRaceFrame()
    throws Exception
  {
    int scaledDelta = frameScale;
    int deltaMillis = frameDelta;
    totalTime += scaledDelta;
    timerTicks += 1;
    blinkTimer += scaledDelta;
    if (blinkTimer > 2457) {
      blinkTimer -= 2457;
    }
    if ((player.lap > lastLap) && (!rankLocked))
    {
      for (int i = 0; i < karts.length; i++) {
        if (karts[i].lap > lastLap)
        {
          positionTable[i] = karts[i].rank;
          positionTable[(4 + i)] = karts[i].sumLapTimes(lastLap);
          if (karts[i] == player) {
            positionTable[8] = player.bestLapTime(lastLap);
          }
          updateRankings(i);
        }
        else
        {
          positionTable[(4 + i)] = 0;
        }
      }
      rankLocked = true;
      int resultSound;
      if ((!isPlayerFirst()) && (isPlayerLast())) {
        resultSound = 2;
      } else {
        resultSound = 1;
      }
      stopSound();
      playSound(resultSound, 1);
    }
    else if (rankLocked)
    {
      for (int i = 0; i < karts.length; i++) {
        if ((karts[i].lap > lastLap) && (positionTable[(4 + i)] == 0))
        {
          positionTable[i] = karts[i].rank;
          positionTable[(4 + i)] = karts[i].sumLapTimes(lastLap);
          updateRankings(i);
        }
      }
      if ((resultsTime > 12288L) && ((keyStates[5] < 0) || (keyStates[14] < 0)))
      {
        unlockFlags = 0;
        raceReward = saveBytes[(46 + positionTable[0])];
        int coinSlot = 50 + (saveBytes[10] << 2) + saveBytes[11];
        bestReward = saveBytes[coinSlot];
        if (bestReward < raceReward)
        {
          coins -= bestReward;
          coins += raceReward;
          saveBytes[coinSlot] = ((byte)raceReward);
        }
        for (int i = 0; i < karts.length; i++)
        {
          int slotIdx = rankOrder[i];
          if ((karts[i].rank > 0) && (karts[slotIdx].lap <= lastLap))
          {
            positionTable[(4 + slotIdx)] = positionTable[(4 + rankOrder[(karts[i].rank - 1)])];
            positionTable[slotIdx] = karts[rankOrder[i]].rank;
          }
        }
        leftRace = true;
        gameState = 4;
        needsRedraw = true;
        loadProgress = 0;
        return false;
      }
      if (resultsTime <= 12288L) { // until past 12288, when key 5 or the right soft key leaves the results
        resultsTime += scaledDelta;
      }
    }
    if (!countdownDone)
    {
      // start countdown
      if ((countdownTime <= 0) && (!countdownStarted))
      {
        playSound(3 + saveBytes[4], 0);
        skipNextFrame = true;
        countdownStarted = true;
        return false;
      }
      if (cameraHeight == 380) {
        countdownTime += frameScale;
      }
      if (countdownTime > 14744)
      {
        cameraHeight = 380;
        countdownDone = true;
        spriteTable[16] = null;
        retryCount++;
        skipNextFrame = true;
        countdownStarted = false;
      }
      scaledDelta = 0;
      deltaMillis = 0;
    }
    for (int i = 0; i < karts.length; i++)
    {
      int lapIndex;
      if ((lapIndex = karts[i].lap) < 0) {
        lapIndex = 0;
      }
      if (lapIndex <= lastLap)
      {
        karts[i].lapTimes[lapIndex] += deltaMillis;
        if (karts[i].type == 0) {
          hudTimer += deltaMillis;
        }
      }
    }
    if (flashTimer > 0) {
      flashTimer -= scaledDelta;
    }
    raceTimer += scaledDelta;
    if (bannerTimer > 0) {
      bannerTimer = Math.max(bannerTimer - scaledDelta, 0);
    }
    prevRaceClock = raceClock;
    raceClock += scaledDelta;
    if (((saveBytes[5] == 2) || (saveBytes[5] == 3)) && (player.lap <= lastLap))
    {
      timeLeft -= deltaMillis;
      if (timeBonusTimer > 0)
      {
        timeBonusTimer -= scaledDelta;
        timeBonusTimer = Math.max(timeBonusTimer, 0);
      }
      if (timeLeft <= 0)
      {
        timeLeft = 0;
        endRace();
        return false;
      }
    }
    updateRace(scaledDelta);
    seedSpeedLines();
    return true;
  }
  
  private static void resetRace()
  {
    soundSlot = (saveBytes[4] + 3);
    totalTime = 0L;
    timerTicks = 0;
    player.reset(0, 0, 0, true);
    cachedTrack = -1;
    for (int i = 0; i < items.length; i++)
    {
      items[i].deactivate();
      items[i].reset(0, 0, 0, true);
    }
    if (aiKarts != null) {
      for (int i = 0; i < aiKarts.length; i++)
      {
        aiKarts[i].initParams();
        aiKarts[i].reset(0, 0, 0, true);
      }
    }
    for (int i = 0; i < karts.length; i++)
    {
      karts[i].active = true;
      for (int lap = 0; lap < karts[i].lapTimes.length; lap++) {
        karts[i].lapTimes[lap] = 0;
      }
    }
    focalLength = 128;
    projectionScale = (focalLength << 12);
    cameraHeight = 1180;
    cameraHeading = 0;
    cameraPitch = 0;
    trackSegment = player.track;
    cameraZ = (player.z - 1100);
    cameraOffset = player.x;
    steerOffset = 0;
    posX = 0;
    posY = 0;
    if (cameraZ < 0)
    {
      cameraZ += 512;
      trackSegment = prevSegment(trackSegment);
    }
    for (int i = 0; i < sliceClipLeft.length; i++) {
      sliceClipLeft[i] = 0;
    }
    for (int i = 0; i < sliceClipWidth.length; i++) {
      sliceClipWidth[i] = 128;
    }
    for (int i = 0; i < sliceHorizon.length; i++) {
      sliceHorizon[i] = 108;
    }
    for (int i = 0; i < animSprites.length; i++)
    {
      animScrollX[i] = 0;
      animOffsetY[i] = animBaseY[i];
    }
    for (int i = 0; i < spriteCount; i++)
    {
      spriteFlags[i] = false;
      spriteVisible[i] = false;
      spriteStart[i] = 0;
      spriteScrollX[i] = 0;
    }
    rankLocked = false;
    player.track = 0;
    player.z = 0;
    placeKarts(null);
    lastDisplayedSec = 0;
    countdownTime = 0;
    countdownDone = false;
    countdownShift = 4;
    shownDigit = -1;
    try
    {
      ResourceReader.openResource(3);
      spriteTable[16] = new Sprite();
      for (int i = 0; i < 4; i++) {
        spriteTable[16].load(ResourceReader.readEntry(16 + i), 0);
      }
      ResourceReader.closeResource();
    }
    catch (Exception exception) {}
    resultsTime = 0L;
    raceClock = 0;
    prevRaceClock = 0;
    bannerTimer = 0;
    for (int i = 0; i < positionTable.length; i++) {
      positionTable[i] = 0;
    }
    seedSpeedLines();
    for (int i = 0; i < propType.length; i++) {
      propType[i] &= ~0x8000;
    }
    for (int i = 0; i < propTimer.length; i++)
    {
      int kind = propType[i] & 0x7000;
      if (((saveBytes[5] != 2) && (saveBytes[5] != 3)) || (kind != 24576)) {
        if (kind == 12288)
        {
          int barrier = extraKind[(propType[i] & 0x7FF)] & 0xFF;
          if ((barrierFlags[barrier] & 0x4) != 0) {
            propTimer[i] = 12288;
          } else {
            propTimer[i] = 0;
          }
        }
        else
        {
          propTimer[i] = 0;
        }
      }
    }
    for (int i = 0; i < steerPressTimes.length; i++) {
      steerPressTimes[i] = frameStartTime;
    }
    hudTimer = 0;
    if (saveBytes[5] != -13) {
      resetRaceState();
    }
    if ((saveBytes[5] == 2) || (saveBytes[5] == 3))
    {
      player.command = 0;
      player.commandCount = player.getItemCount(player.command);
      timeLeft = trackTime;
      timeBonusTimer = 0;
    }
    itemUseCooldown = 0;
    aheadHeading = -1;
  }
  
  // Puts the karts on the starting grid; without an order the last kart starts first
  private static void placeKarts(int[] order)
  {
    int center;
    int left = (center = laneBase + (laneStep * laneCount >> 1)) - 200;
    int right = center + 200;
    if (order == null)
    {
      order = new int[karts.length];
      for (int i = 0; i < karts.length; i++) {
        order[i] = (karts.length - i - 1);
      }
    }
    for (byte i = 0; i < karts.length; i++)
    {
      Kart kart = karts[i];
      int grid = order[i];
      kart.index = i;
      kart.speed = 0;
      kart.lap = -1;
      if ((grid & 0x1) != 0) {
        kart.x = left;
      } else {
        kart.x = right;
      }
      kart.placeKart(segmentCount - 1, 312, -200 * grid);
      kart.rank = grid;
      rankOrder[kart.rank] = i;
      if (kart.type == 1) {
        kart.state = 0;
      }
    }
  }
  
  private static void updateRacePlay()
    throws Exception
  {
    if ((!skipNextFrame) && (updateRaceFrame()))
    {
      drawScene();
      needsRedraw = false;
    }
    if ((cheatIndex == -1) && (keyStates[12] < 0)) {
      player.lap = ((byte)(lastLap + 1));
    }
    if ((resumed) || (keyStates[14] < 0))
    {
      openMenu(17);
      gameState = 2;
    }
  }
  
  private static void updateIntro()
    throws Exception
  {
    if (stateCounter > 35)
    {
      gameState = 2;
      stateCounter = 0;
      openMenu(0);
      return;
    }
    canvasGraphics.setColor(0);
    Sprite.fillClipped(canvasGraphics, 0, 0, 128, 128);
    if (stateCounter <= 10)
    {
      spriteTable[0].drawFrame(canvasGraphics, 0, 64, 64, 0, 0, 0);
    }
    else
    {
      if (needsRedraw)
      {
        loadIntroAssets();
        needsRedraw = false;
      }
      spriteTable[1].drawFrame(canvasGraphics, 0, 64, 64, 0, 0, 0);
    }
    stateCounter += 1;
  }
  
  private static void endRace()
  {
    needsRedraw = true;
    openMenu(21);
    gameState = 2;
    playSound(2, 1);
  }
  
  private static void loadIntroAssets()
    throws Exception
  {
    ResourceReader.openResource(0);
    byte[] introBytes = ResourceReader.readEntry(13);
    int pos = 0;
    pos++;
    menuData = new byte[introBytes[0] & 0xFF][];
    for (int index = 0; index < menuData.length; index++)
    {
      menuData[index] = new byte[introBytes[(pos++)] & 0xFF];
      System.arraycopy(introBytes, pos, menuData[index], 0, menuData[index].length);
      pos += menuData[index].length;
    }
    ResourceReader.closeResource();
    ResourceReader.random = new Random(System.currentTimeMillis());
    ResourceReader.loadResourceTable(0, 9);
    resetSaveData();
    saveBytes[17] = 0;
    loadGameData(0);
    if (!saveRecord(false)) {
      saveRecord(true);
    }
    loadTextSet(0);
    loadCharMaps();
    requestFont(33);
    requestFont(96);
    loadPendingFonts();
    positionTable = new int[15];
  }
  
  private static void updateRaceLoading()
    throws Exception
  {
    drawMenuBox(101, 16, 19, true, true);
    if (loadStage(loadProgress++))
    {
      clearKeyStates();
      gameState = 6;
      needsRedraw = true;
    }
  }
  
  private static void updateMenuLoading()
    throws Exception
  {
    drawMenuBox(101, 16, 5, true, true);
    if (loadStep(loadProgress++))
    {
      clearKeyStates();
      gameState = 2;
      if (leftRace)
      {
        if (positionTable[4] != 0)
        {
          resetTextBuffer(null);
          appendTime(positionTable[4], true);
          textTable[46] = takeTextBuffer();
          resetTextBuffer(null);
          appendBytes(textTable[(22 + positionTable[0])]);
          textTable[45] = takeTextBuffer();
          saveBytes[7] = 0;
          openMenu(14);
          saveRecord(true);
        }
        else
        {
          openMenu(3);
        }
      }
      else
      {
        openMenu(2);
      }
      needsRedraw = true;
    }
  }
  
  // Queues a visible kart into its slice, sorted far to near
  private static void queueKart(Kart kart)
  {
    if (kart.active)
    {
      int slotIndex;
      if ((slotIndex = kart.track - nearestSeg) < 0) {
        slotIndex += segmentCount;
      }
      if (((slotIndex < 6) || ((slotIndex == 6) && (kart.z < cameraZ))) && (kart.projectSprite(slotIndex)))
      {
        short count = sliceCount[slotIndex];
        Kart[] list = sliceKarts[slotIndex];
        int insertAt = 0;
        if (count < list.length)
        {
          for (; (insertAt < count) && (list[insertAt].z >= kart.z); insertAt++) {}
          for (int j = count; j > insertAt; j--) {
            list[j] = list[(j - 1)];
          }
          list[insertAt] = kart;
          sliceCount[slotIndex]++;
        }
      }
    }
  }
  
  private static void drawScene()
  {
    projectTrack();
    for (int itemIndex = 0; itemIndex < items.length; itemIndex++) {
      queueKart(items[itemIndex]);
    }
    for (int kartIndex = 0; kartIndex < karts.length; kartIndex++) {
      queueKart(karts[kartIndex]);
    }
    drawBackground();
    drawTrack();
    drawTrackObjects();
    drawSpeedLines();
    if ((!countdownDone) && (cameraHeight == 380))
    {
      Sprite.setClip(0, 20, 128, 88);
      int countdownDigit = 0;
      for (int remaining = countdownTime; remaining - 3686 > 0; remaining -= 3686) {
        countdownDigit++;
      }
      if (shownDigit != countdownDigit) {
        countdownShift = 0;
      }
      shownDigit = countdownDigit;
      spriteTable[16].drawFrame(canvasGraphics, shownDigit, 64, 45, countdownShift, 0, 0);
      countdownShift += 2;
      if ((countdownTime > 10648) && (countdownTime < 13720)) {
        drawTextBytes(textTable[21], 128, 64, 78, 33, 0);
      }
    }
    if (((saveBytes[5] == 2) || (saveBytes[5] == 3)) && (timeBonusTimer > 0))
    {
      drawTextBytes(textTable[36], 128, 64, 64, 33, 0);
      resetTextBuffer(null);
      appendChar('+');
      appendChar(' ');
      appendTime(trackTime, true);
      drawTextBytes(textBytes, 128, 64, 89, 33, 0);
    }
    if (player.lap <= lastLap) {
      drawTurnArrows();
    }
    drawRaceStatus();
    if (player.lap > lastLap) {
      drawResults();
    }
  }
  
  // Draws the turn warning arrows
  private static void drawTurnArrows()
  {
    if (((saveBytes[5] != 2) && (saveBytes[5] != 3) || (timeBonusTimer <= 0)) && ((player.flags & 0x10) == 0))
    {
      if ((segmentFlags[player.track] & 0x40) != 0) {
        spriteTable[8].drawFrame(canvasGraphics, 0, 64, 34, 0, 0, 0);
      }
      if ((segmentFlags[player.track] & 0x20) != 0) {
        spriteTable[8].drawFrame(canvasGraphics, 0, 64, 34, 0, 1, 0);
      }
    }
  }
  
  private static void drawBackground()
  {
    if (sliceClipWidth[7] > 0)
    {
      Kart kart = player;
      int airborne = (player.flags & 0x2) != 0 ? 1 : 0;
      int clipBottom = (clipLimit != 0) && (airborne == 0) ? clipLimit + 10 : 108;
      int nextTrack = Kart.wrapIndex(trackSegment, 6);
      if (segmentPitch[trackSegment] * segmentPitch[nextTrack] < 0) {
        aheadHeading = segmentPitch[nextTrack];
      }
      if (aheadHeading > 0)
      {
        clipBottom = 108;
        if (Kart.trackDelta(aheadHeading, trackSegment) < 0) {
          aheadHeading = -1;
        }
      }
      Sprite.setClip(0, 20, 128, clipBottom - 20);
      if (kart.track != cachedTrack)
      {
        bandSelect = -1;
        for (int i = 0; i < bandIndex.length; i++) {
          if (sameBand(kart.track, bandStart[i], bandEnd[i]))
          {
            bandSelect = bandIndex[i];
            cachedTrack = kart.track;
            break;
          }
        }
      }
      if (bandSelect >= 0)
      {
        int y = 20;
        int colorIndex = 0;
        for (int j = 0; j < colorBands[bandSelect].length >> 1; j++)
        {
          int height = colorBands[bandSelect][(colorIndex++)];
          int color = colorBands[bandSelect][(colorIndex++)];
          if (y > clipBottom) {
            break;
          }
          if (y + height > clipBottom) {
            height = clipBottom - y;
          }
          canvasGraphics.setColor(color);
          Sprite.fillClipped(canvasGraphics, 0, y, 128, height);
          y += height;
        }
      }
      for (int i = 0; i < trackSlotIds.length; i++)
      {
        byte spriteId;
        if ((spriteId = trackSlotIds[i][kart.track]) >= 0) {
          drawAnimSprite(animSprites[spriteId], animScrollX[spriteId], animOffsetY[spriteId], clipBottom, animKind[spriteId]);
        }
      }
      Sprite[] spriteList = spriteObjects;
      for (int j = 0; j < spriteCount; j++)
      {
        int x = spriteScrollX[j];
        spriteList[j].drawFrame(canvasGraphics, 0, x, 20 + spriteY[j], 0, 0, 0);
        if (x + spriteList[j].getWidth(0) > 128) {
          spriteList[j].drawFrame(canvasGraphics, 0, x - 128, 20 + spriteY[j], 0, 0, 0);
        }
      }
      Sprite.setClip(0, 20, 128, 88);
    }
  }
  
  // Tiles a background layer across the screen width, starting at scrollX
  private static void drawAnimSprite(Sprite sprite, int scrollX, int offsetY, int clipBottom, int flags)
  {
    int partial = 0;
    int skip = 0;
    int spriteWidth = sprite.getWidth(0);
    int spriteHeight = sprite.getHeight(0);
    int yShift = 0;
    if (offsetY < 0) {
      yShift = -offsetY;
    }
    int drawY;
    if (offsetY > 0) {
      drawY = 20 + offsetY;
    } else {
      drawY = 20;
    }
    int remainingHeight = spriteHeight - yShift;
    if (drawY + remainingHeight > clipBottom) {
      remainingHeight -= drawY + remainingHeight - clipBottom;
    }
    if ((remainingHeight > 0) && (yShift >= 0))
    {
      int drawX = scrollX;
      int remaining = 128 - drawX;
      while (remaining > 0)
      {
        int drawW;
        if (remaining < spriteWidth)
        {
          drawW = remaining;
          partial = remaining;
        }
        else
        {
          drawW = spriteWidth;
        }
        if (((flags & 0x1) == 0) || (skip == 0)) {
          sprite.drawFrame(canvasGraphics, 0, drawX, drawY, 0, 0, 0);
        }
        remaining -= drawW;
        drawX += drawW;
        if (partial <= 0) {
          skip = skip == 0 ? 1 : 0;
        }
      }
      int leftX = 0;
      int leftRemaining = scrollX;
      while (leftRemaining > 0)
      {
        int drawW;
        if (leftRemaining < spriteWidth) {
          drawW = leftRemaining;
        } else {
          drawW = spriteWidth;
        }
        int step = Math.min(drawW, spriteWidth - partial);
        if (((flags & 0x1) == 0) || (skip == 0)) {
          sprite.drawFrame(canvasGraphics, 0, leftX, drawY, 0, 0, 0);
        }
        leftRemaining -= step;
        leftX += step;
        partial = 0;
        skip = skip == 0 ? 1 : 0;
      }
    }
  }
  
  // True when value lies in the range start..end, which may wrap around
  static boolean sameBand(int value, int start, int end)
  {
    if ((start <= end) && (value >= start) && (value <= end)) {
      return true;
    }
    if ((start > end) && ((value >= start) || (value <= end))) {
      return true;
    }
    return false;
  }
  
  private static void loadSounds(int resourceIndex)
    throws Exception
  {
    soundData = new byte[7][];
    ResourceReader.openResource(resourceIndex);
    for (int index = 0; index < 7; index++) {
      soundData[index] = ResourceReader.readEntry(index);
    }
    ResourceReader.closeResource();
  }
  
  private static void playSound(int soundId, int loopCount)
  {
    if ((soundOn) && (sound == null))
    {
      soundSlot = soundId;
      if ((soundData != null) && (soundData[soundId] != null))
      {
        sound = new Sound(soundData[soundId], 1);
        sound.setGain(100);
        sound.play(loopCount);
      }
    }
  }
  
  private static void stopSound()
  {
    if (sound != null)
    {
      sound.release();
      sound = null;
    }
  }
  
  private static boolean isSoundPlaying()
  {
    if ((sound != null) && (sound.getState() == Sound.SOUND_PLAYING)) {
      return true;
    }
    return false;
  }
}
