/*
 * Runs the game screen as a Canvas whose own thread drives a roughly 70 ms loop: each pass polls
 * keys and forces a synchronous repaint, and paint first advances a numeric state machine in
 * updateState and then draws the screen for the resulting state. Most data is held in static
 * fields shared with ActorManager, TileMap, KeyInput and ObjectLayer. A level is loaded across
 * several frames by updateLoadProgress, which reads config.bin, scenes.bin and animation.bin from
 * the jar in a fixed order. The reached level is kept as one int in a record store, and the loop
 * ends, closing the MIDlet, once state becomes -2.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Most members are static so the static drawing and loading helpers, and the other game classes,
 * can reach them without holding the canvas instance.
 */
public class GameCanvas
  extends Canvas
  implements Runnable
{
  /**
   * Set by the constructor and used only by exitApp to close the application.
   */
  public static CMIDlet midlet;
  /**
   * Created only when still null, so building another canvas reuses the existing engine.
   */
  public static ActorManager engine;
  /**
   * Holds the Graphics of the paint call in progress; drawText and drawTextPage draw through it,
   * so they only work while paint is running.
   */
  public static Graphics graphics;
  /**
   * Starts at -3, the state that loads the logo; the run loop keeps going until this becomes -2.
   */
  public static int state = -3;
  public static int previousState;
  /**
   * Reset to 0 on every changeState; used as the menu cursor by navigate, as the frame index
   * drawSprites shows for the menus, and as the choice in state 7.
   */
  public static int subState;
  public static boolean paused;
  /**
   * Slots are filled by changeState from /<name>.png; column 0 of spriteDefs is an index into this
   * array.
   */
  public static Image[] images = new Image[7];
  public int lineSpacing = 34;
  private String creditsText = "Перевод:^localizer (c) 2008^Специально для^fansite.example^Издано Sample Media^SAMPLE.EXAMPLE^www.publisher.example^support@publisher.example";
  private String instructionsText = "Описание игры:^Ужасный вирус попадает в руки террористов, что может привести к уничтожению половины земного шара! Мировая безопасность под угрозой, Отдел Организации Объединенных Наций по борьбе с терроризмом, клянется вернуть захваченный террористами вирус. Волнующие перепитии игры,  драки, перестрелки, БТРы, все это требует вашего участия!^Инструкции:^Убить всех врагов^Преодолеть все препятствия^Управление:^Джойстик влево/4:^Двигаться влево^Джойстик вправо/6:^Двигаться вправо^Джойстик вверх/2:^Прыжок,^подняться вверх^Джойстик вниз/8:^Присесть, нажать 4/6,^чтобы катиться^Клавиша 5:^Стрелять, атаковать^или активировать^оборудование^Клавиша 1:^Наклонная стрельба^Левый софт:^Выход в меню";
  private boolean highDifficulty = false;
  /**
   * Picks where the info screens return to: false goes back to state 3, true goes back to state
   * 999.
   */
  private boolean gameFinished = false;
  /**
   * While true, the next load also rereads config.bin; it starts true so the first load reads it,
   * and it is cleared once a level finishes loading.
   */
  public static boolean levelActive = true;
  /**
   * Cleared after the first full menu frame, so the title slide-in plays only once.
   */
  private boolean introPending = true;
  /**
   * Each row is {image slot, srcX, srcY, width, height}, with an optional sixth transform value;
   * no row here has one, so every sprite is drawn with transform 0.
   */
  public static short[][] spriteDefs = { { 2, 0, 0, 58, 113 }, { 3, 0, 0, 15, 21 }, { 6, 0, 0, 58, 113 }, { 4, 0, 10, 176, 25 }, { 4, 54, 0, 4, 10 } };
  /**
   * Indexed [group][set][frame]; each frame is a flat run of (sprite, offsetX, offsetY) triplets.
   * Groups 0 and 1 hold five one-sprite frames at five heights, one per menu item. In group 2,
   * frame n draws sprite 3 plus n copies of sprite 4 spaced 7 px apart, for n from 0 to 10.
   */
  public static short[][][][] frameData = { { { { 0, 0, 0, 1, -41, -49 }, { 0, 0, 0, 1, -41, -23 }, { 0, 0, 0, 1, -41, 1 }, { 0, 0, 0, 1, -41, 25 }, { 0, 0, 0, 1, -41, 48 } } }, { { { 2, 0, 0, 1, -41, -49 }, { 2, 0, 0, 1, -41, -23 }, { 2, 0, 0, 1, -41, 1 }, { 2, 0, 0, 1, -41, 25 }, { 2, 0, 0, 1, -41, 48 } } }, { { { 3, 0, -77 }, { 3, 0, -77, 4, -41, -76 }, { 3, 0, -77, 4, -41, -76, 4, -34, -76 }, { 3, 0, -77, 4, -41, -76, 4, -34, -76, 4, -27, -76 }, { 3, 0, -77, 4, -41, -76, 4, -34, -76, 4, -27, -76, 4, -20, -76 }, { 3, 0, -77, 4, -41, -76, 4, -34, -76, 4, -27, -76, 4, -20, -76, 4, -13, -76 }, { 3, 0, -77, 4, -41, -76, 4, -34, -76, 4, -27, -76, 4, -20, -76, 4, -13, -76, 4, -6, -76 }, { 3, 0, -77, 4, -41, -76, 4, -34, -76, 4, -27, -76, 4, -20, -76, 4, -13, -76, 4, -6, -76, 4, 1, -76 }, { 3, 0, -77, 4, -41, -76, 4, -34, -76, 4, -27, -76, 4, -20, -76, 4, -13, -76, 4, -6, -76, 4, 1, -76, 4, 8, -76 }, { 3, 0, -77, 4, -41, -76, 4, -34, -76, 4, -27, -76, 4, -20, -76, 4, -13, -76, 4, -6, -76, 4, 1, -76, 4, 8, -76, 4, 15, -76 }, { 3, 0, -77, 4, -41, -76, 4, -34, -76, 4, -27, -76, 4, -20, -76, 4, -13, -76, 4, -6, -76, 4, 1, -76, 4, 8, -76, 4, 15, -76, 4, 22, -76 } } } };
  public static boolean showHud = true;
  /**
   * Counts updateState calls since the last changeState.
   */
  public static int stateTimer = 0;
  /**
   * Level loaded before the one being loaded, or -1 when starting fresh; loadAnimations uses it to
   * skip blocks that are already in memory.
   */
  public static int pendingLevel = -1;
  /**
   * Zero-based; the loading screen shows it plus one, and saveProgress stores it.
   */
  public static int currentLevel = 0;
  /**
   * Current stage of updateLoadProgress, from 0 to 100; the loading screen prints it.
   */
  public static int loadProgress;
  public static int levelCount;
  /**
   * Byte positions of each level inside scenes.bin, read by loadConfig as levelCount + 1 ints.
   */
  public static int[] sceneOffsets;
  public static int animationSlots;
  public static int classCount;
  /**
   * Bit i set for a level means that level needs animation block i; loadConfig always sets bit 0.
   */
  public static long[] animationMasks;
  public static int sceneWidth;
  public static int sceneDataSize;
  public static long frameStartTime;
  public static long frameDuration;
  public static Font font = Font.getFont(0, 0, 8);
  public static int pageCount;
  public static int pageIndex;
  /**
   * Wrapped lines cached by drawTextPage; callers set this to null when leaving a text screen, so
   * the next screen wraps its own text.
   */
  public static String[] pageLines;
  /**
   * When false, drawTextPage centres each line; when true, it draws each line at x = 10.
   */
  public static boolean centeredText;
  public static final int[] slotOrder = { 0, 6, 3, 5, 2, 1, 7, 4 };
  /**
   * Indexed by transform values 1 to 7 in drawTransformedImage and passed to
   * DirectGraphics.drawImage as the manipulation argument.
   */
  public static final int[] rotationAngles = { 0, 90, 180, 270, 8192, 16384, 8282, 8462 };
  /**
   * Opened or created in the constructor; record 1 holds the saved level.
   */
  public static RecordStore recordStore;
  
  /**
   * Ends with changeState(-3), which loads the logo into images[0] before the loop thread starts.
   */
  public GameCanvas(CMIDlet owner)
  {
    midlet = owner;
    if (engine == null) {
      engine = new ActorManager(this);
    }
    try
    {
      // The second argument creates the store if it does not exist yet.
      recordStore = RecordStore.openRecordStore("c1s1", true);
    }
    catch (RecordStoreFullException e) {}catch (RecordStoreNotFoundException e) {}catch (RecordStoreException e) {}
    changeState(-3);
  }
  
  /**
   * Puts the tile view at the origin, switches to full screen and starts run on a new thread; run
   * calls exitApp when it ends.
   */
  public void startGame()
  {
    TileMap.updateView(0, 0, true);
    setFullScreenMode(true);
    new Thread(this).start();
  }
  
  public void exitApp()
  {
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
  }
  
  /**
   * Resets the cursor and timer, records the state being left, then loads any images the new state
   * needs into fixed slots, skipping slots that are already filled.
   */
  public static void changeState(int newState)
  {
    subState = 0;
    stateTimer = 0;
    previousState = state;
    state = newState;
    switch (newState)
    {
    case 1: 
      // Drops whatever slot 0 holds, normally the logo, so the slot is null and bg is always
      // loaded into it.
      releaseImage(0);
      if (images[0] == null) {
        images[0] = loadImage("bg");
      }
      if (images[1] == null) {
        images[1] = loadImage("gamename");
      }
      break;
    case -3: 
      // Loaded without a null check, so entering -3 always reloads the logo.
      images[0] = loadImage("logo");
      break;
    case 3: 
      if (images[2] == null) {
        images[2] = loadImage("zi");
      }
      if (images[3] == null) {
        images[3] = loadImage("curor");
      }
      break;
    case 6: 
      if (images[4] == null) {
        images[4] = loadImage("UI");
      }
      break;
    case 11: 
    case 2: 
    case 9: 
      if (images[5] == null) {
        images[5] = loadImage("bg1");
      }
      break;
    case 999: 
      if (images[6] == null) {
        images[6] = loadImage("zi1");
      }
      if (images[5] == null) {
        images[5] = loadImage("bg1");
      }
      break;
    }
  }
  
  /**
   * Runs once per paint, before drawing: it advances stateTimer and reacts to key masks from
   * KeyInput for the current state.
   */
  public void updateState()
  {
    stateTimer += 1;
    switch (state)
    {
    case 0: 
      // The logo shows for 31 updates; with frames of at least 70 ms, that is at least about 2.2
      // s.
      if (stateTimer > 30) {
        changeState(1);
      }
      break;
    case 1: 
      if (stateTimer >= 20)
      {
        // Clamped so the timer stops growing while the screen waits for a key.
        stateTimer = 20;
        if (KeyInput.isPressed(16384)) {
          changeState(3);
        }
      }
      break;
    case 2: 
      if (KeyInput.isPressed(40960))
      {
        if (!gameFinished) {
          changeState(3);
        } else {
          changeState(999);
        }
        // Cleared so the next text screen wraps its own text instead of reusing these lines.
        pageLines = null;
      }
      break;
    case -3: 
      // Moves straight on to 0, so the logo is loaded in one frame and first drawn in the next.
      changeState(0);
      break;
    case -1: 
      if (KeyInput.isPressed(40960))
      {
        if (!gameFinished) {
          changeState(3);
        } else {
          changeState(999);
        }
        pageLines = null;
      }
      else if (KeyInput.isPressed(4096))
      {
        // State -2 ends the while loop in run, which then exits the application.
        changeState(-2);
      }
      break;
    case 3: 
      // Main menu with five items.
      navigate(5);
      if (!introPending) {
        // After the first visit the timer is pinned at 50, so a choice is accepted at once; on the
        // first visit, input waits until the 50-update title slide has finished.
        stateTimer = 50;
      }
      if ((KeyInput.isPressed(20480)) && (stateTimer >= 50)) {
        switch (subState)
        {
        case 0: 
          // A fresh start uses pendingLevel -1, so loadAnimations loads every block that level 0
          // needs.
          currentLevel = 0;
          pendingLevel = -1;
          changeState(5);
          showHud = true;
          break;
        case 1: 
          // Replaces currentLevel with the saved level; pendingLevel keeps its value.
          loadSavedProgress();
          
          changeState(5);
          break;
        case 2: 
          changeState(9);
          break;
        case 3: 
          changeState(2);
          break;
        case 4: 
          changeState(-1);
        }
      }
      break;
    case 5: 
      ObjectLayer.totalLoaded = -1;
      // Each update runs one loading stage; the screen changes only once the stages reach 100.
      if (updateLoadProgress(currentLevel, pendingLevel) == 100)
      {
        // Switches to play first, then saves; level 0 is never saved, because of the check below.
        changeState(6);
        if (currentLevel > 0) {
          saveProgress();
        }
        loadProgress = 0;
        levelActive = false;
        showHud = false;
        // Called after the layers and scene are in place for the new level.
        ActorManager.reset();
      }
      break;
    case 6: 
      // State 6 is play: the engine advances one step per frame.
      ActorManager.update();
      if (KeyInput.isPressed(4096)) {
        changeState(999);
      }
      break;
    case 911: 
      if (KeyInput.isPressed(40960))
      {
        if (!gameFinished) {
          changeState(3);
        } else {
          changeState(999);
        }
        pageLines = null;
      }
      else if (KeyInput.isPressed(4096))
      {
        // Each press flips the flag; paint shows it as High or Low.
        highDifficulty = (!highDifficulty);
      }
      break;
    case 7: 
      if (KeyInput.isPressed(16384)) {
        if (subState == 0) {
          changeState(6);
        } else if (subState == 1) {
          changeState(9);
        } else if (subState == 2) {
          changeState(3);
        }
      }
      break;
    case 9: 
      if (KeyInput.isPressed(40960))
      {
        if (!gameFinished) {
          changeState(3);
        } else {
          changeState(999);
        }
        pageLines = null;
        // Reset as well, so the next text screen opens on its first page.
        pageIndex = 0;
      }
      else if (KeyInput.isPressed(4))
      {
        // Page moves are bounded to 0..pageCount-1 and do not wrap here.
        if (pageIndex > 0) {
          pageIndex -= 1;
        }
      }
      else if (KeyInput.isPressed(8))
      {
        if (pageIndex < pageCount - 1) {
          pageIndex += 1;
        }
      }
      break;
    case 10: 
      // Recording the finished level lets loadAnimations load only the blocks the next level adds.
      pendingLevel = currentLevel;
      // Levels run from 0 to 9; finishing level 9 leads to state 11 instead of another load.
      if (currentLevel < 9)
      {
        currentLevel += 1;
        changeState(5);
      }
      else
      {
        changeState(11);
      }
      break;
    case 11: 
      if (KeyInput.isPressed(40960)) {
        changeState(-2);
      }
      break;
    case 12: 
      levelActive = true;
      showHud = true;
      if (stateTimer == 2) {
        // Runs once, on the second update of this state.
        ActorManager.releaseLayers(true);
      }
      if (stateTimer > 25) {
        changeState(3);
      }
      break;
    case 999: 
      // In-game menu: 0 resumes play, 1 returns to the main menu after releasing the layers, and 2
      // to 4 open info screens that return here because gameFinished is set.
      navigate(5);
      if (KeyInput.isPressed(20480)) {
        switch (subState)
        {
        case 0: 
          changeState(6);
          break;
        case 1: 
          changeState(3);
          ActorManager.releaseLayers(true);
          gameFinished = false;
          break;
        case 2: 
          changeState(9);
          gameFinished = true;
          break;
        case 3: 
          changeState(2);
          gameFinished = true;
          break;
        case 4: 
          changeState(-1);
          gameFinished = true;
        }
      }
      break;
    }
  }
  
  /**
   * Moves subState with wraparound: with 5 items, moving up from 0 gives 4 and moving down from 4
   * gives 0. Returns true only when the first mask was pressed.
   */
  public boolean navigate(int itemCount)
  {
    if (KeyInput.isPressed(5))
    {
      subState = subState == 0 ? itemCount - 1 : --subState;
      return true;
    }
    if (KeyInput.isPressed(10)) {
      subState = subState == itemCount - 1 ? 0 : ++subState;
    }
    return false;
  }
  
  public void showNotify() {}
  
  /**
   * Leaving the screen during play switches to the in-game menu. Because state is set before
   * changeState, previousState also reads 999.
   */
  public void hideNotify()
  {
    if (state == 6)
    {
      state = 999;
      changeState(state);
    }
  }
  
  /**
   * Caches g for the static helpers and advances the state machine first, so each frame draws the
   * state just reached. Anchor 3 centres an image on its point, 17 centres text horizontally from
   * its top, and 20 places at the top-left.
   */
  public void paint(Graphics g)
  {
    graphics = g;
    updateState();
    
    // Every drawing call in this class assumes a 176 x 208 screen; (88, 104) is its centre.
    g.setClip(0, 0, 176, 208);
    switch (state)
    {
    case 0: 
      g.drawImage(images[0], 88, 104, 3);
      break;
    case 1: 
      g.drawImage(images[0], 88, 104, 3);
      g.setColor(16777215);
      g.drawString("5 для продолжения", 88, 158, 17);
      
      break;
    case 9: 
      g.drawImage(images[5], 88, 104, 3);
      drawText("Назад", 146, 183, 16711680, 255);
      drawTextPage(instructionsText, 255, 20, 9, 170);
      break;
    case 2: 
      g.drawImage(images[5], 88, 104, 3);
      drawTextPage(creditsText, 255, 25, 8, 160);
      drawText("Назад", 146, 183, 16711680, 255);
      break;
    case -1: 
      fillBackground(g, 0);
      drawTextPage("Хотите выйти?", 16777215, 104, 1, 160);
      drawText("Да", 3, 183, 16711680, 255);
      drawText("Нет", 146, 183, 16711680, 255);
      break;
    case 11: 
      g.drawImage(images[5], 88, 104, 3);
      
      g.setColor(16777215);
      g.drawString("Наши поздравления", 88, 84, 17);
      drawText("Выйти из игры", 116, 183, 16711680, 255);
      break;
    case 12: 
      fillBackground(g, 0);
      g.setColor(16777215);
      g.drawString("Игра окончена", 88, 84, 17);
      break;
    case 911: 
      fillBackground(g, 0);
      drawText("Сложность:" + (highDifficulty ? "High" : "Low"), 44, 84, 16711680, 65280);
      drawText("Да", 3, 183, 16711680, 255);
      drawText("Назад", 146, 183, 16711680, 255);
      break;
    case 999: 
      g.drawImage(images[5], 88, 104, 3);
      // subState picks which of the five frames, and so which item position, is drawn.
      drawSprites(g, 1, 0, subState, Layout.screenRect);
      break;
    case 3: 
      g.drawImage(images[0], 88, 104, 3);
      // the title slides in from the right before the menu appears
      if ((stateTimer < 50) && (introPending))
      {
        // The title's centre moves 2 px per update from x = 176; for example, at update 44 it is
        // at 176 - 88 = 88, the middle of the screen.
        g.drawImage(images[1], 176 - stateTimer * 2, 44, 17);
        
        break;
      }
      drawSprites(g, 0, 0, subState, Layout.screenRect);
      
      // Reached only once the slide is done, so later menu visits skip it.
      introPending = false;
      break;
    case 5: 
      fillBackground(g, 0);
      g.setColor(16777215);
      g.drawString("Уровень " + (currentLevel + 1) + " Загрузка... " + loadProgress, 88, 100, 17);
      
      break;
    case 6: 
      engine.paint(g);
      // The hero's health is used as the frame index, so it has to stay between 0 and 10, the
      // frames that group 2 has.
      drawSprites(g, 2, 0, ActorManager.hero.health, Layout.screenRect);
    }
  }
  
  // Loads the level one step per call; returns 100 when everything is loaded
  public int updateLoadProgress(int level, int previousLevel)
  {
    // Calls from a loadProgress of 0 pass through 10, 20, 40, 60, 70 and 80 to 100, so a full load
    // takes seven frames. Stage order matters: loadScene needs sceneOffsets from loadConfig, and
    // loadAnimations needs animationMasks.
    if (loadProgress < 10)
    {
      // The false argument is passed to releaseLayers here, while state 12 and the in-game menu
      // pass true.
      ActorManager.releaseLayers(false);
      loadProgress = 10;
    }
    else if (loadProgress < 20)
    {
      if (levelActive) {
        loadConfig();
      }
      loadProgress = 20;
    }
    else if (loadProgress < 40)
    {
      loadScene(level);
      loadProgress = 40;
    }
    else if (loadProgress < 60)
    {
      // This stage does no work; it only advances the progress value.
      loadProgress = 60;
    }
    else if (loadProgress < 70)
    {
      TileMap.loadMap(level);
      loadProgress = 70;
    }
    else if (loadProgress < 80)
    {
      loadAnimations(level, previousLevel);
      loadProgress = 80;
    }
    else
    {
      loadProgress = 100;
    }
    return loadProgress;
  }
  
  /**
   * animation.bin starts with a short block count and count + 1 int offsets, then the blocks. Each
   * block whose bit is set is read into ActorManager.layers, and every other block is skipped by
   * the difference of its offsets.
   */
  private static void loadAnimations(int level, int previousLevel)
  {
    // only the animations the new level needs and the previous one did not have
    long neededMask = (previousLevel == -1 ? 0L : animationMasks[previousLevel]) ^ animationMasks[level];
    // XOR then AND keeps only the bits the new level has and the previous one lacks. Example:
    // previous mask 0111 and new mask 1101 give 1010 after XOR and 1000 after AND, so only block 3
    // is read. Bit 0 is set in every mask, so block 0 is read only when previousLevel is -1.
    neededMask &= animationMasks[level];
    if (neededMask != 0L)
    {
      try
      {
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/animation.bin"));
        
        animationSlots = in.readShort();
        
        int[] blockOffsets = new int[animationSlots + 1];
        for (int i = 0; i < blockOffsets.length; i++) {
          blockOffsets[i] = in.readInt();
        }
        for (int i = 0; i < animationSlots; i++) {
          if ((neededMask & 1L << i) != 0L)
          {
            if (Debug.memoryLog)
            {
              Debug.freeMemory = Runtime.getRuntime().freeMemory();
              System.out.println("before read a ANIMATION free memory is:" + Debug.freeMemory);
            }
            ActorManager.layers[i] = new ObjectLayer();
            ActorManager.layers[i].load(in);
            if (Debug.memoryLog)
            {
              Debug.usedMemory = (Debug.freeMemory - Runtime.getRuntime().freeMemory());
              System.out.println("after read a ANIMATION used memory is:" + Debug.usedMemory);
            }
          }
          else
          {
            // Skips this block's bytes so the stream stays aligned with the next block.
            in.skip(blockOffsets[(i + 1)] - blockOffsets[i]);
          }
        }
        in.close();
        in = null;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * config.bin holds a byte level count, that many + 1 int scene offsets, a byte slot count, one
   * long mask per level, a byte class count, and three bytes per class. The values go to static
   * fields here and in ActorManager.
   */
  private static void loadConfig()
  {
    try
    {
      DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/config.bin"));
      
      levelCount = in.readByte();
      sceneOffsets = new int[levelCount + 1];
      for (int i = 0; i < sceneOffsets.length; i++) {
        sceneOffsets[i] = in.readInt();
      }
      animationSlots = in.readByte();
      if (ActorManager.layers == null) {
        // The layers array is sized only on the first load and kept across later reloads.
        ActorManager.layers = new ObjectLayer[animationSlots];
      }
      animationMasks = new long[levelCount];
      for (int i = 0; i < levelCount; i++)
      {
        animationMasks[i] = in.readLong();
        // Forces bit 0 on, so block 0 counts as needed by every level.
        animationMasks[i] = animationMasks[i] | 1L;
      }
      classCount = in.readByte();
      ActorManager.animRefs = new byte[classCount];
      ActorManager.drawOrders = new byte[classCount];
      ActorManager.actorFlags = new byte[classCount];
      for (int i = 0; i < classCount; i++)
      {
        ActorManager.animRefs[i] = in.readByte();
        ActorManager.drawOrders[i] = in.readByte();
        ActorManager.actorFlags[i] = in.readByte();
      }
      in.close();
      in = null;
    }
    catch (Exception e)
    {
      // Read failures are reported only when Debug.logEnabled is set; otherwise loading goes on
      // with whatever was read.
      if (Debug.logEnabled)
      {
        System.out.println("/config.binis  failing Load");
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Reads one level's record table from scenes.bin, starting at that level's offset from
   * config.bin.
   */
  private static void loadScene(int level)
  {
    try
    {
      DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/scenes.bin"));
      
      in.skip(sceneOffsets[level]);
      
      sceneWidth = in.readShort();
      
      sceneDataSize = in.readInt();
      
      ActorManager.recordCount = in.readShort();
      ActorManager.actorSlots = new short[ActorManager.recordCount];
      int[] blockOffsets = new int[ActorManager.recordCount + 1];
      ActorManager.recordStarts = new short[ActorManager.recordCount + 1];
      ActorManager.cellMasks = new long[ActorManager.recordCount];
      for (int i = 0; i < blockOffsets.length; i++)
      {
        blockOffsets[i] = in.readInt();
        // Byte offsets are halved into short indices because records is a short array. Example:
        // offsets {0, 6, 10} give recordStarts {0, 3, 5}, so record 1 is records[3..4].
        ActorManager.recordStarts[i] = ((short)(blockOffsets[i] >> 1));
      }
      // The last offset is the total byte length, so records gets exactly that many shorts.
      ActorManager.records = new short[blockOffsets[ActorManager.recordCount] >> 1];
      for (int i = 0; i < ActorManager.records.length; i++) {
        ActorManager.records[i] = in.readShort();
      }
      in.close();
      in = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Restores the colour afterwards but leaves the clip set to the full screen.
   */
  public void fillBackground(Graphics g, int color)
  {
    int previousColor = g.getColor();
    g.setClip(0, 0, 176, 208);
    g.setColor(color);
    g.fillRect(0, 0, 176, 208);
    g.setColor(previousColor);
  }
  
  /**
   * repaint followed by serviceRepaints makes paint, and so updateState, run once per pass on this
   * thread's timing.
   */
  public void run()
  {
    while (state != -2)
    {
      frameStartTime = System.currentTimeMillis();
      if (!paused)
      {
        KeyInput.updateKeys();
        
        repaint();
        serviceRepaints();
        frameDuration = (System.currentTimeMillis() - frameStartTime);
        // keep a frame at about 70 ms
        if ((frameDuration >= 0L) && (frameDuration < 70L)) {
          try
          {
            // Pads each frame to 70 ms: a pass that took 25 ms sleeps 45 ms. A pass of 70 ms or
            // more, or a negative time, does not sleep.
            Thread.sleep(70L - frameDuration);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    }
    exitApp();
  }
  
  /**
   * Adds this key's bit to the held set and queues a snapshot of the whole set, not just this key.
   */
  public void keyPressed(int keyCode)
  {
    int mask = KeyInput.keyToMask(keyCode);
    KeyInput.heldKeys |= mask;
    if (Debug.keyLog) {
      System.out.print("press -----> ");
    }
    KeyInput.enqueueKey(KeyInput.heldKeys);
  }
  
  public void keyReleased(int keyCode)
  {
    // Clears only this key's bit, so other held keys stay set in the queued snapshot.
    KeyInput.heldKeys &= ~KeyInput.keyToMask(keyCode);
    
    if (Debug.keyLog) {
      System.out.print("release <----- ");
    }
    KeyInput.enqueueKey(KeyInput.heldKeys);
  }
  
  /**
   * Reads /<name>.png from the jar and returns null on any failure.
   */
  public static Image loadImage(String name)
  {
    try
    {
      return Image.createImage("/" + name + ".png");
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Clears the slot and asks for garbage collection, so the memory can be reused before a
   * replacement image is loaded.
   */
  public static void releaseImage(int index)
  {
    images[index] = null;
    System.gc();
  }
  
  // Each frame is a list of (sprite, offsetX, offsetY) triplets relative to the centre of rect
  public static void drawSprites(Graphics g, int group, int set, int frame, int[] rect)
  {
    // rect[1..4] are x, y, width and height; each sprite's top-left is the centre plus its offset
    // minus half its size. Example: sprite 0 (58 x 113) at offset (-41, 1) lands at (centerX - 70,
    // centerY - 55).
    int centerX = rect[1] + (rect[3] >> 1);
    int centerY = rect[2] + (rect[4] >> 1);
    int length = frameData[group][set][frame].length;
    int pos = 0;
    while (pos < length)
    {
      int spriteIndex = frameData[group][set][frame][(pos++)];
      int transform;
      if (spriteDefs[spriteIndex].length > 5) {
        transform = spriteDefs[spriteIndex][5];
      } else {
        transform = 0;
      }
      int offsetX = frameData[group][set][frame][(pos++)];
      int offsetY = frameData[group][set][frame][(pos++)];
      drawTransformedImage(g, images[spriteDefs[spriteIndex][0]], spriteDefs[spriteIndex][1], spriteDefs[spriteIndex][2], spriteDefs[spriteIndex][3], spriteDefs[spriteIndex][4], centerX + offsetX - (spriteDefs[spriteIndex][3] >> 1), centerY + offsetY - (spriteDefs[spriteIndex][4] >> 1), 20, transform);
    }
  }
  
  /**
   * Wraps the text only once and caches it in pageLines, so a different text needs pageLines
   * cleared first.
   */
  public static void drawTextPage(String text, int color, int top, int linesPerPage, int maxWidth)
  {
    if (pageLines == null) {
      pageLines = wrapText(text, font, maxWidth);
    }
    // Ceiling division: 20 lines at 9 per page give 19 / 9 + 1 = 3 pages.
    pageCount = ((pageLines.length - 1) / linesPerPage + 1);
    if ((pageIndex >= pageCount) || (pageIndex < 0)) {
      // An out-of-range index wraps: with 3 pages, 3 becomes 0 and -1 becomes 2.
      pageIndex = ((pageIndex + pageCount) % pageCount);
    }
    int firstLine = pageIndex * linesPerPage;
    for (int line = 0; line < linesPerPage; line++) {
      if (firstLine + line < pageLines.length) {
        if (!centeredText) {
          // Lines are 17 px apart, starting 1 px below top.
          drawText(pageLines[(firstLine + line)], (176 - font.stringWidth(pageLines[(firstLine + line)])) / 2, top + line * 17 + 1, color, -1);
        } else {
          drawText(pageLines[(firstLine + line)], 10, top + line * 17 + 1, color, -1);
        }
      }
    }
    graphics.setColor(16711680);
    // Only the 9-line layout used for the instructions shows page arrows.
    if (linesPerPage == 9)
    {
      if (pageIndex != 0) {
        graphics.drawString("<<", 78, 184, 17);
      }
      if (pageIndex != pageCount - 1) {
        graphics.drawString(">>", 98, 184, 17);
      }
    }
  }
  
  // Splits text at '^' and wherever a line would get wider than maxWidth
  public static String[] wrapText(String text, Font textFont, int maxWidth)
  {
    // Works one character at a time: '^' forces a break, and a line breaks before any character
    // that would push it past maxWidth, even in the middle of a word. Example: "ab^c" gives ["ab",
    // "c"]. A trailing '^' adds no empty last line, and empty text returns null.
    Vector lines = new Vector(10, 5);
    
    StringBuffer buffer = new StringBuffer();
    int length = text.length();
    int pos = 0;
    while (pos < length)
    {
      char ch = text.charAt(pos);
      if (ch == '^')
      {
        lines.addElement(buffer.toString());
        buffer.delete(0, buffer.length());
      }
      else
      {
        if (textFont.stringWidth(buffer.toString()) + textFont.charWidth(ch) > maxWidth)
        {
          lines.addElement(buffer.toString());
          buffer.delete(0, buffer.length());
        }
        buffer.append(ch);
      }
      pos++;
    }
    if ((pos == length) && (buffer.length() > 0))
    {
      lines.addElement(buffer.toString());
      buffer = null;
    }
    int count = lines.size();
    if (count > 0)
    {
      String[] result = new String[count];
      for (int index = 0; index < count; index++) {
        result[index] = ((String)lines.elementAt(index));
      }
      lines.removeAllElements();
      return result;
    }
    return null;
  }
  
  // A negative outlineColor draws the text without an outline
  public static void drawText(String text, int x, int y, int color, int outlineColor)
  {
    // An x of -1 centres the text on the screen.
    if (x == -1) {
      x = (176 - font.stringWidth(text)) / 2;
    }
    graphics.setFont(font);
    graphics.setClip(0, 0, 176, 208);
    if (outlineColor >= 0)
    {
      graphics.setColor(outlineColor);
      graphics.drawString(text, x + 1, y, 20);
      graphics.drawString(text, x - 1, y, 20);
      graphics.drawString(text, x, y + 1, 20);
      graphics.drawString(text, x, y - 1, 20);
    }
    graphics.setColor(color);
    graphics.drawString(text, x, y, 20);
  }
  
  /**
   * Clips to the destination rectangle and shifts the whole image so the source region falls
   * inside it. Example, case 0: source (10, 20) drawn at (50, 60) places the image at (40, 40).
   */
  public static void drawTransformedImage(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor, int transform)
  {
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    switch (transform)
    {
    case 0: 
      g.setClip(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, anchor);
      break;
    case 1: 
      // The odd transform values swap the clip's width and height, since the region is drawn
      // turned by a quarter.
      g.setClip(x, y, height, width);
      dg.drawImage(image, x - srcY, y - (image.getWidth() - srcX - width), anchor, rotationAngles[transform]);
      break;
    case 2: 
      g.setClip(x, y, width, height);
      dg.drawImage(image, x - (image.getWidth() - srcX - width), y - (image.getHeight() - srcY - height), anchor, rotationAngles[transform]);
      break;
    case 3: 
      g.setClip(x, y, height, width);
      dg.drawImage(image, x - (image.getHeight() - srcY - height), y - srcX, anchor, rotationAngles[transform]);
      break;
    case 4: 
      g.setClip(x, y, width, height);
      // Mirrors only the x source offset, measured from the image's right edge; case 5 mirrors
      // only the y offset.
      dg.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, anchor, rotationAngles[transform]);
      break;
    case 5: 
      g.setClip(x, y, width, height);
      dg.drawImage(image, x - srcX, y - (image.getHeight() - srcY - height), anchor, rotationAngles[transform]);
      break;
    case 6: 
      g.setClip(x, y, height, width);
      dg.drawImage(image, x - (image.getHeight() - srcY - height), y - (image.getWidth() - srcX - width), anchor, rotationAngles[transform]);
      
      break;
    case 7: 
      g.setClip(x, y, height, width);
      dg.drawImage(image, x - srcY, y - srcX, anchor, rotationAngles[transform]);
    }
    // Restores the full-screen clip for whatever is drawn next.
    g.setClip(0, 0, 176, 208);
  }
  
  /**
   * Reads the int in record 1 into currentLevel. On failure the exception is printed and
   * currentLevel keeps its earlier value.
   */
  public static void loadSavedProgress()
  {
    DataInputStream in = null;
    try
    {
      byte[] record = recordStore.getRecord(1);
      in = new DataInputStream(new ByteArrayInputStream(record));
      
      currentLevel = in.readInt();
      in.close();
      in = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Stores currentLevel as a 4-byte int. It overwrites record 1 if the store has any record, and
   * otherwise adds one, which in a new store gets id 1.
   */
  public static void saveProgress()
  {
    ByteArrayOutputStream bytes = null;
    DataOutputStream out = null;
    try
    {
      bytes = new ByteArrayOutputStream();
      out = new DataOutputStream(bytes);
      
      out.writeInt(currentLevel);
      out.close();
      byte[] data = bytes.toByteArray();
      if (recordStore.getNumRecords() > 0) {
        recordStore.setRecord(1, data, 0, data.length);
      } else {
        recordStore.addRecord(data, 0, data.length);
      }
      bytes.close();
      bytes = null;
      out = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
