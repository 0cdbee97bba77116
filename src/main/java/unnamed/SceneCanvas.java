/*
 * A MIDP canvas that draws into an off-screen back buffer centred on the display, paces frames,
 * tracks key state and multi-tap text entry, and holds a small M3G world that meshes are loaded
 * into. resizeBuffer must run before initScene and before any drawing, because backGraphics only
 * exists after it and the camera aspect ratio uses width and height. Drawing goes into
 * backGraphics, flush pushes the buffer to the screen through paint, and frameDelay may clear
 * drawEnabled so the shape helpers skip work while the loop catches up. Key callbacks fill the key
 * arrays that isKeyHeld, pollKey and handleTextKey read, and showNotify and hideNotify turn on the
 * overlay that paint draws over the buffer.
 */
package unnamed;

import mivobex.MainPRG;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class SceneCanvas extends Canvas {
   public MainPRG program = null;
   /**
    * Cleared by sizeChanged; nothing in this class sets it back to true.
    */
   public boolean sizeValid = true;
   public int softKeyLeft = -6;
   public int softKeyRight = -7;
   public int keyLeft = 21;
   public int keyRight = 22;
   public int framesPerSecond;
   public int peakFps;
   public int frameCount;
   public int secondCount;
   public int fpsSum;
   public long lastFpsTime;
   public boolean drawEnabled;
   public int width;
   public int height;
   public int centerX;
   public int centerY;
   public int offsetX;
   public int offsetY;
   public Image backBuffer;
   public Graphics backGraphics;
   public boolean overlayOn = false;
   /**
    * keyDown is indexed by non-negative key codes and specialKeyDown by the negated value of
    * negative codes, so both cover codes from -149 to 149.
    */
   public boolean[] keyDown = new boolean[150];
   public boolean[] specialKeyDown = new boolean[150];
   /**
    * Indexed by the value getGameAction returns for a key, not by the key code.
    */
   public boolean[] keys = new boolean[100];
   public boolean anyKeyPressed = false;
   /**
    * Milliseconds the frame loop is ahead (positive) or behind (negative), summed across frames by
    * frameDelay until it is reset.
    */
   public long sleepDebt;
   public long frameStartTime;
   public long elapsedMs;
   public int framesInSecond = 0;
   public int secondElapsed = 0;
   public Graphics3D graphics3D;
   public Mesh[] animalMeshes = new Mesh[400];
   /**
    * Four x,y pairs at the corners of a 1000-unit square.
    */
   public static short[] quadVertices = new short[]{0, 0, 0, 1000, 1000, 0, 1000, 1000};
   public Camera perspectiveCamera;
   public Camera parallelCamera;
   public World world;
   public Group modelGroup;
   public Background clearBackground = null;
   public Background noClearBackground = null;
   public int multiTapMode = 0;
   public long lastKeyTime = -1L;
   public long multiTapTimeout = 500L;
   public int currentKeyIndex = 0;
   public int lastKeyIndex = -1;
   public int letterIndex = 0;
   /**
    * One row per entry of keyCodes from KEY_NUM1 to KEY_NUM0; repeated presses of a key step
    * through its row.
    */
   public String[][] multiTapLetters = new String[][]{{"1"}, {"a", "b", "c", "2"}, {"d", "e", "f", "3"}, {"g", "h", "i", "4"}, {"j", "k", "l", "5"}, {"m", "n", "o", "6"}, {"p", "q", "r", "s", "7"}, {"t", "u", "v", "8"}, {"w", "x", "y", "z", "9"}, {"0"}};
   public String[] digitKeys = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
   /**
    * Built at construction, so it holds the values softKeyLeft and keyLeft had then; later changes
    * to those fields do not reach this array.
    */
   public int[] keyCodes = new int[]{KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_NUM0, this.softKeyLeft, this.keyLeft};
   public String typedText = "";
   public boolean nameEntryActive;
   public boolean timedOut;
   /**
    * 361 entries so that angles 0 to 360 inclusive can be looked up; initTrigTables fills them.
    */
   public int[] sinTable = new int[361];
   public int[] cosTable = new int[361];

   static {
      // Creating a Transform forces the M3G Transform class to load when this class is
      // initialised.
      new Transform();
   }

   public final void sizeChanged(int w, int h) {
      this.sizeValid = false;
      System.out.println("w=" + w + " h=" + h);
   }

   public SceneCanvas(MainPRG refApp) {
      this.program = refApp;
   }

   /**
    * Pattern 0 draws horizontal line bands in two passes and pattern 1 draws a grid in four
    * passes, each pass flushed and followed by a 125 ms frame wait; with sharpEdges the whole
    * buffer is then filled with the colour. Other pattern values draw nothing. The frame timer is
    * restarted at both ends so these waits are not counted as lag by the caller's next frameDelay.
    */
   public final void transition(int pattern, int red, int green, int blue, boolean sharpEdges) {
      this.drawEnabled = true;
      this.startFrameTimer();
      if (pattern == 0) {
         this.backGraphics.setColor(red, green, blue);

         // Passes start at rows 0 and 2 and step by 4; drawRect with height 2 outlines three pixel
         // rows, so the two passes together cover most rows.
         for(int yCoord = 0; yCoord <= 3; yCoord += 2) {
            this.drawEnabled = true;

            for(int row = yCoord; row <= this.height; row += 4) {
               this.backGraphics.drawRect(0, row, this.width, 2);
            }

            this.flush();
            this.frameDelay(125);
         }

         this.drawEnabled = true;
         if (sharpEdges) {
            this.backGraphics.fillRect(0, 0, this.width, this.height);
         }

         this.flush();
         this.frameDelay(125);
      }

      if (pattern == 1) {
         this.backGraphics.setColor(red, green, blue);

         // Each pass shifts the grid by one pixel, so after offsets 0 to 3 every row and column
         // has been drawn once.
         for(int start = 0; start <= 3; ++start) {
            this.drawEnabled = true;

            for(int yCoord = start; yCoord <= this.height; yCoord += 4) {
               this.backGraphics.drawRect(0, yCoord, this.width, 1);
            }

            for(int xCoord = start; xCoord <= this.width; xCoord += 4) {
               this.backGraphics.drawRect(xCoord, 0, 1, this.height);
            }

            this.flush();
            this.frameDelay(125);
         }

         this.drawEnabled = true;
         if (sharpEdges) {
            this.backGraphics.fillRect(0, 0, this.width, this.height);
         }

         this.flush();
         this.frameDelay(125);
      }

      this.startFrameTimer();
   }

   /**
    * Blanks the whole visible area white and draws strings 26 and 27 centred, the second two font
    * heights below the first.
    */
   private void drawOverlay(Graphics g) {
      g.setColor(16777215);
      g.setClip(0, 0, this.width, this.height);
      g.fillRect(0, 0, this.width, this.height);
      g.setColor(0);
      g.drawString(this.program.strings[26], this.centerX, this.centerY, Graphics.TOP | Graphics.HCENTER);
      g.drawString(this.program.strings[27], this.centerX, this.centerY + this.program.resources.fontHeights[this.program.resources.currentFont] * 2, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Calls resumeFromPause only while the overlay is on, then restarts frame timing so the time
    * spent paused does not count as lag.
    */
   public final void beginFrame() {
      if (this.overlayOn) {
         this.program.resumeFromPause();
      }

      this.startFrameTimer();
   }

   /**
    * Hands the platform Graphics to the program's resources before drawing, then shifts by the
    * centring offsets so the buffer lands in the middle of the screen.
    */
   public final void paint(Graphics g) {
      this.program.resources.graphics = g;
      g.translate(this.offsetX, this.offsetY);
      g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (this.overlayOn) {
         this.drawOverlay(g);
         return;
      }
   }

   public final void resetFps() {
      this.lastFpsTime = System.currentTimeMillis();
      this.frameCount = 0;
      this.framesPerSecond = 0;
      // Starts far below any real reading so the first measured second always becomes the peak.
      this.peakFps = -10000;
      this.secondCount = 0;
      this.fpsSum = 0;
   }

   /**
    * Counts calls to estimate frames per second: once more than 1000 ms has passed, the count
    * becomes framesPerSecond and the count restarts; the call that rolls the second over is not
    * itself counted. fpsSum adds each second's value and is reset on every tenth second instead of
    * adding to it.
    */
   public final void updateFps() {
      long thisTime;
      if ((thisTime = System.currentTimeMillis()) > this.lastFpsTime + 1000L) {
         this.lastFpsTime = thisTime;
         this.framesPerSecond = this.frameCount;
         this.frameCount = 0;
         this.peakFps = Math.max(this.peakFps, this.framesPerSecond);
         ++this.secondCount;
         if (this.secondCount == 10) {
            this.secondCount = 0;
            this.fpsSum = 0;
         } else {
            this.fpsSum += this.framesPerSecond;
         }
      } else {
         ++this.frameCount;
      }

   }

   /**
    * Requests larger than the canvas are clamped to it. Example: on a 240x320 canvas, a 176x208
    * request gives offsetX (240-176)>>1 = 32 and offsetY (320-208)>>1 = 56.
    */
   public final void resizeBuffer(int width, int height) {
      if (width > this.getWidth()) {
         this.width = this.getWidth();
      } else {
         this.width = width;
      }

      if (height > this.getHeight()) {
         this.height = this.getHeight();
      } else {
         this.height = height;
      }

      this.backBuffer = null;
      this.backBuffer = Image.createImage(this.width, this.height);
      this.backGraphics = this.backBuffer.getGraphics();
      this.centerX = this.width >> 1;
      this.centerY = this.height >> 1;
      // Subtraction binds tighter than the shift, so this halves the spare width.
      this.offsetX = this.getWidth() - this.width >> 1;
      this.offsetY = this.getHeight() - this.height >> 1;
   }

   public final void enableOverlay() {
      this.overlayOn = true;
   }

   /**
    * Before the program reports it is ready, visibility changes are ignored; after that, showing
    * and hiding the canvas both stop the current sound and raise the overlay.
    */
   public final void showNotify() {
      System.out.println("SHOWNOTIFY.........");
      if (!this.program.appReady) {
         return;
      }

      this.program.sound.stop(this.program.sound.current);
      this.program.releaseSound();
      this.enableOverlay();
   }

   public final void hideNotify() {
      System.out.println("HIDENOTIFY..........");
      if (!this.program.appReady) {
         return;
      }

      this.program.sound.stop(this.program.sound.current);
      this.program.releaseSound();
      this.enableOverlay();
   }

   /**
    * Codes outside -149..149 are dropped so they cannot index past the 150-entry arrays.
    * anyKeyPressed is set before the range check, so busyWait still ends on such keys.
    */
   public final void keyPressed(int keyCode) {
      this.anyKeyPressed = true;
      if (keyCode > 149 || keyCode < -149) {
         return;
      }

      if (keyCode >= 0) {
         this.keyDown[keyCode] = true;
      } else {
         this.specialKeyDown[-keyCode] = true;
      }

      this.keys[this.getGameAction(keyCode)] = true;
   }

   public final void keyReleased(int keyCode) {
      if (keyCode > 149 || keyCode < -149) {
         return;
      }

      if (keyCode >= 0) {
         this.keyDown[keyCode] = false;
      } else {
         this.specialKeyDown[-keyCode] = false;
      }

      this.keys[this.getGameAction(keyCode)] = false;
   }

   /**
    * Returns early if a key is pressed during the wait.
    */
   public final void delay(int milis) {
      this.busyWait(milis);
   }

   // Spins until the time has passed or a key is pressed.
   private void busyWait(int milis) {
      boolean pressed = false;
      // Cleared first so that only presses arriving during this wait end it; keyPressed sets it
      // from the event thread.
      this.anyKeyPressed = false;
      long startTime = System.currentTimeMillis();

      // The time check runs before the key check, so a zero wait still runs the loop test once.
      for(; System.currentTimeMillis() - startTime <= (long)milis && !pressed; pressed = this.anyKeyPressed) {
         ;
      }

   }

   public final void clearScreen() {
      this.backGraphics.setClip(0, 0, this.width, this.height);
      this.backGraphics.setColor(0);
      this.backGraphics.fillRect(0, 0, this.width, this.height);
   }

   /**
    * No range check here, so keyCode must lie within -149..149.
    */
   public final boolean isKeyHeld(int keyCode) {
      return keyCode >= 0 ? this.keyDown[keyCode] : this.specialKeyDown[-keyCode];
   }

   public final void releaseKey(int keyCode) {
      if (keyCode >= 0) {
         this.keyDown[keyCode] = false;
      } else {
         this.specialKeyDown[-keyCode] = false;
      }

   }

   public final void clearKeys() {
      for(int i = 0; i < this.keyDown.length; ++i) {
         this.keyDown[i] = false;
      }

      for(int i = 0; i < this.specialKeyDown.length; ++i) {
         this.specialKeyDown[i] = false;
      }

      for(int i = 0; i < this.keys.length; ++i) {
         this.keys[i] = false;
      }

   }

   /**
    * Restarting the timer also clears sleepDebt and turns drawing back on, so frame pacing
    * restarts from a clean state.
    */
   public final void startFrameTimer() {
      this.frameStartTime = System.currentTimeMillis();
      this.sleepDebt = 0L;
      this.drawEnabled = true;
   }

   // Waits out the rest of the frame, or disables drawing to skip frames when running behind.
   public final void frameDelay(int frameMs) {
      this.elapsedMs = System.currentTimeMillis() - this.frameStartTime;
      this.sleepDebt += frameMs - this.elapsedMs;
      if (this.drawEnabled) {
         ++this.framesInSecond;
         if (this.sleepDebt > 0L) {
            // Measured from frameStartTime, so the wait ends 40 ms after the frame began rather
            // than 40 ms from now.
            for(; System.currentTimeMillis() - this.frameStartTime < frameMs; Thread.yield()) {
               ;
            }

            this.sleepDebt = 0L;
         } else if (this.sleepDebt < 0L) {
            this.drawEnabled = false;
         }
      } else if (this.sleepDebt > 0L) {
         this.drawEnabled = true;
         this.sleepDebt = 0L;
      } else if (this.sleepDebt < -frameMs) {
         this.drawEnabled = true;
         this.sleepDebt = 0L;
      }

      // Adds the full frame time, waits included; framesInSecond restarts when this passes a
      // second.
      this.secondElapsed += System.currentTimeMillis() - this.frameStartTime;
      if (this.secondElapsed > 1000) {
         this.secondElapsed -= 1000;
         this.framesInSecond = 0;
      }

      // Taken after the wait, so the next frame's time starts here.
      this.frameStartTime = System.currentTimeMillis();
   }

   /**
    * serviceRepaints blocks until paint has run, so the buffer is on screen before the caller
    * draws into it again.
    */
   public final void flush() {
      this.repaint(this.offsetX, this.offsetY, this.width, this.height);
      this.serviceRepaints();
   }

   /**
    * Both cameras use a 60 degree field, the buffer's aspect ratio and clip planes 40 to 500; the
    * perspective one is made active. One background clears the colour to black; the other clears
    * neither colour nor depth. modelGroup is the subtree meant to hold models.
    */
   public final void initScene() {
      this.graphics3D = null;
      // getInstance returns the M3G singleton, so this shares one Graphics3D with any other user.
      this.graphics3D = Graphics3D.getInstance();
      this.world = new World();
      this.perspectiveCamera = new Camera();
      this.parallelCamera = new Camera();
      this.world.addChild(this.perspectiveCamera);
      this.world.addChild(this.parallelCamera);
      this.perspectiveCamera.setPerspective(60.0F, (float)this.width / (float)this.height, 40.0F, 500.0F);
      this.parallelCamera.setParallel(60.0F, (float)this.width / (float)this.height, 40.0F, 500.0F);
      this.clearBackground = new Background();
      this.clearBackground.setColorClearEnable(true);
      this.clearBackground.setColor(0);
      this.noClearBackground = new Background();
      this.noClearBackground.setColorClearEnable(false);
      this.noClearBackground.setDepthClearEnable(false);
      this.world.setBackground(this.clearBackground);
      this.world.setActiveCamera(this.perspectiveCamera);
      this.world.setAlphaFactor(1.0F);
      this.world.setPickingEnable(false);
      this.world.setRenderingEnable(true);
      this.modelGroup = new Group();
      this.world.addChild(this.modelGroup);
      this.modelGroup.setRenderingEnable(true);
   }

   /**
    * Empties the whole world tree and drops graphics3D; the world, cameras and backgrounds are
    * still referenced, so initScene must run again before rendering.
    */
   public final void disposeScene() {
      this.clearGroup(this.world);
      this.graphics3D = null;
      System.gc();
   }

   /**
    * Depth first: each child group is emptied before it is removed, and child 0 is always taken
    * because removal shifts the rest down.
    */
   private void clearGroup(Group group) {
      if (group == null) {
         return;
      }

      while(group.getChildCount() != 0) {
         Node child;
         if ((child = group.getChild(0)) instanceof Group) {
            this.clearGroup((Group)child);
         }

         group.removeChild(child);
      }

   }

   /**
    * bindTarget and releaseTarget must pair on every call; the background and modelGroup rendering
    * flag are set again each time before the world is drawn.
    */
   public final void renderScene(Graphics g) {
      this.graphics3D.bindTarget(g);
      this.world.setBackground(this.clearBackground);
      this.modelGroup.setRenderingEnable(true);
      this.graphics3D.render(this.world);
      this.graphics3D.releaseTarget();
   }

   // Multi-tap text entry; returns true when a confirm key is pressed.
   public final boolean handleTextKey(int key) {
      // Only stored; the timeout check further down compares the times again itself.
      this.timedOut = System.currentTimeMillis() - this.lastKeyTime > this.multiTapTimeout;
      if (key == this.softKeyRight || key == this.keyRight) {
         int length;
         if ((length = this.typedText.length()) > 0) {
            this.typedText = this.typedText.substring(0, length - 1);
            --this.program.nameCursor;
         }

         // Forces the next letter key to start a new character instead of overwriting the one
         // before the deleted one.
         this.lastKeyIndex = -1;
         return false;
      } else if (key == this.softKeyLeft || key == this.keyLeft) {
         return true;
      } else {
         boolean found = false;
         int index = 0;

         // The loop increments index once more after the match, so the decrement below brings it
         // back. Example: KEY_NUM2 matches at 1, the loop exits with 2, and the decrement gives
         // row 1, "a b c 2".
         for(; index < this.keyCodes.length && !found; ++index) {
            if (this.keyCodes[index] == key) {
               found = true;
            }
         }

         if (!found) {
            return false;
         } else {
            --index;
            this.currentKeyIndex = index;
            if (this.multiTapMode == 0) {
               boolean newLetter = false;
               // A gap longer than multiTapTimeout (500 ms) marks the last press as stale, so the
               // key starts a new letter.
               if (System.currentTimeMillis() - this.lastKeyTime > this.multiTapTimeout) {
                  this.lastKeyTime = -1L;
               }

               if (this.lastKeyTime == -1L || this.currentKeyIndex != this.lastKeyIndex) {
                  this.letterIndex = 0;
                  newLetter = true;
               } else {
                  int letterCount = this.multiTapLetters[this.currentKeyIndex].length;
                  // Example: pressing 2 five times within 500 ms each gives a, b, c, 2, then wraps
                  // back to a, each press replacing the last character.
                  this.letterIndex = (this.letterIndex + 1) % letterCount;
               }

               if (newLetter) {
                  // A new letter is refused once nameCursor reaches maxNameLength; cycling the
                  // current letter is still allowed.
                  if (this.program.nameCursor == this.program.maxNameLength) {
                     return false;
                  }

                  this.typedText = this.typedText + this.multiTapLetters[this.currentKeyIndex][this.letterIndex];
                  ++this.program.nameCursor;
               } else {
                  int length = this.typedText.length();
                  this.typedText = this.typedText.substring(0, length - 1) + this.multiTapLetters[this.currentKeyIndex][this.letterIndex];
               }

               this.lastKeyTime = System.currentTimeMillis();
            } else {
               // Digit mode appends the key's digit without the timeout, the name length check or
               // a change to nameCursor.
               this.typedText = this.typedText + this.digitKeys[this.currentKeyIndex];
            }

            this.lastKeyIndex = this.currentKeyIndex;
            return false;
         }
      }
   }

   /**
    * Later checks overwrite earlier ones, so when several keys are held the one tested last wins,
    * KEY_POUND first of all. Returns -4500 when none is held.
    */
   public final int pollKey() {
      int key = -4500;
      if (this.isKeyHeld(KEY_NUM0)) {
         key = KEY_NUM0;
      }

      if (this.isKeyHeld(KEY_NUM1)) {
         key = KEY_NUM1;
      }

      if (this.isKeyHeld(KEY_NUM2)) {
         key = KEY_NUM2;
      }

      if (this.isKeyHeld(KEY_NUM3)) {
         key = KEY_NUM3;
      }

      if (this.isKeyHeld(KEY_NUM4)) {
         key = KEY_NUM4;
      }

      if (this.isKeyHeld(KEY_NUM5)) {
         key = KEY_NUM5;
      }

      if (this.isKeyHeld(KEY_NUM6)) {
         key = KEY_NUM6;
      }

      if (this.isKeyHeld(KEY_NUM7)) {
         key = KEY_NUM7;
      }

      if (this.isKeyHeld(KEY_NUM8)) {
         key = KEY_NUM8;
      }

      if (this.isKeyHeld(KEY_NUM9)) {
         key = KEY_NUM9;
      }

      if (this.isKeyHeld(this.softKeyLeft)) {
         key = this.softKeyLeft;
      }

      if (this.isKeyHeld(this.softKeyRight)) {
         key = this.softKeyRight;
      }

      if (this.isKeyHeld(this.keyLeft)) {
         key = this.keyLeft;
      }

      if (this.isKeyHeld(this.keyRight)) {
         key = this.keyRight;
      }

      if (this.isKeyHeld(KEY_STAR)) {
         key = KEY_STAR;
      }

      if (this.isKeyHeld(KEY_POUND)) {
         key = KEY_POUND;
      }

      // All key state is cleared, so a key is reported once until keyPressed marks it held again.
      this.clearKeys();
      return key;
   }

   /**
    * Seventeen anchor values are set at roughly every 22.5 degrees and the angles between them are
    * filled by linear interpolation.
    */
   public final void initTrigTables() {
      sinTable[0] = 128;
      sinTable[22] = 117;
      sinTable[45] = 89;
      sinTable[68] = 47;
      sinTable[90] = 0;
      sinTable[112] = -47;
      sinTable[135] = -89;
      sinTable[158] = -117;
      sinTable[180] = -128;
      sinTable[202] = -117;
      sinTable[225] = -89;
      sinTable[248] = -47;
      sinTable[270] = 0;
      sinTable[292] = 47;
      sinTable[315] = 89;
      sinTable[338] = 117;
      sinTable[360] = 128;
      cosTable[0] = 0;
      cosTable[22] = 47;
      cosTable[45] = 89;
      cosTable[68] = 117;
      cosTable[90] = 128;
      cosTable[112] = 117;
      cosTable[135] = 89;
      cosTable[158] = 47;
      cosTable[180] = 0;
      cosTable[202] = -47;
      cosTable[225] = -89;
      cosTable[248] = -117;
      cosTable[270] = -128;
      cosTable[292] = -117;
      cosTable[315] = -89;
      cosTable[338] = -47;
      cosTable[360] = 0;
      this.interpolateTable(0, 22);
      this.interpolateTable(22, 45);
      this.interpolateTable(45, 68);
      this.interpolateTable(68, 90);
      this.interpolateTable(90, 112);
      this.interpolateTable(112, 135);
      this.interpolateTable(135, 158);
      this.interpolateTable(158, 180);
      this.interpolateTable(180, 202);
      this.interpolateTable(202, 225);
      this.interpolateTable(225, 248);
      this.interpolateTable(248, 270);
      this.interpolateTable(270, 292);
      this.interpolateTable(292, 315);
      this.interpolateTable(315, 338);
      this.interpolateTable(338, 360);
   }

   // Linearly fills the table entries between two known angles.
   private void interpolateTable(int tab1, int tab2) {
      // Uses integer division, which truncates toward zero. Example between 0 (128) and 22 (117):
      // entry 11 is 128 + (-11 * 11) / 22 = 128 - 5 = 123.
      int step = 0;
      int startSin = this.sinTable[tab1];
      int endSin = this.sinTable[tab2];
      int startCos = this.cosTable[tab1];
      int endCos = this.cosTable[tab2];
      int span = tab2 - tab1;

      for(step = tab1 + 1; step < tab2; ++step) {
         this.sinTable[step] = startSin + (endSin - startSin) * (step - tab1) / span;
         this.cosTable[step] = startCos + (endCos - startCos) * (step - tab1) / span;
      }

   }

   /**
    * Draws a 15x10 icon of coloured bands at posX, posY, with an optional grey copy offset by
    * shadowSize behind it, and restores the previous colour afterwards. Unknown types draw only
    * the shadow.
    */
   public final void drawIcon(int type, int posX, int posY, int shadowSize) {
      int color = this.backGraphics.getColor();
      if (shadowSize != 0) {
         this.backGraphics.setColor(100, 100, 100);
         this.drawShape(2, posX + shadowSize, posY + shadowSize, 15, 10);
      }

      if (type == 1) {
         this.backGraphics.setColor(0, 0, 190);
         this.drawShape(2, posX, posY, 15, 10);
         this.backGraphics.setColor(230, 230, 230);
         // Shape type 0 takes absolute end coordinates, so these two lines run corner to corner
         // across the icon.
         this.drawShape(0, posX + 1, posY, posX + 15, posY + 9);
         this.drawShape(0, posX + 14, posY, posX, posY + 9);
         this.backGraphics.setColor(190, 0, 0);
         this.drawShape(2, posX + 7, posY, 2, 10);
         this.drawShape(2, posX, posY + 4, 15, 2);
      } else if (type == 2) {
         this.backGraphics.setColor(0, 190, 0);
         this.drawShape(2, posX, posY, 5, 10);
         this.backGraphics.setColor(230, 230, 230);
         this.drawShape(2, posX + 5, posY, 5, 10);
         this.backGraphics.setColor(255, 0, 0);
         this.drawShape(2, posX + 10, posY, 5, 10);
      } else if (type == 3) {
         this.backGraphics.setColor(0, 0, 230);
         this.drawShape(2, posX, posY, 5, 10);
         this.backGraphics.setColor(230, 230, 230);
         this.drawShape(2, posX + 5, posY, 5, 10);
         this.backGraphics.setColor(190, 0, 0);
         this.drawShape(2, posX + 10, posY, 5, 10);
      } else if (type == 4) {
         this.backGraphics.setColor(0, 0, 0);
         this.drawShape(2, posX, posY, 15, 3);
         this.backGraphics.setColor(190, 0, 0);
         this.drawShape(2, posX, posY + 3, 15, 4);
         this.backGraphics.setColor(190, 190, 0);
         this.drawShape(2, posX, posY + 7, 15, 3);
      } else if (type == 5) {
         this.backGraphics.setColor(190, 0, 0);
         this.drawShape(2, posX, posY, 15, 3);
         this.backGraphics.setColor(230, 230, 0);
         this.drawShape(2, posX, posY + 3, 15, 4);
         this.backGraphics.setColor(190, 0, 0);
         this.drawShape(2, posX, posY + 7, 15, 3);
      } else if (type == 6) {
         this.backGraphics.setColor(0, 220, 0);
         this.drawShape(2, posX, posY, 5, 10);
         this.backGraphics.setColor(230, 0, 0);
         this.drawShape(2, posX + 5, posY, 10, 10);
         this.backGraphics.setColor(250, 250, 0);
         this.drawRoundShape(3, posX + 3, posY + 3, 4, 4, 4, 4);
         this.backGraphics.setColor(230, 0, 0);
         this.drawRoundShape(3, posX + 4, posY + 4, 2, 2, 2, 2);
         this.backGraphics.setColor(255, 255, 255);
         this.drawRoundShape(3, posX + 4, posY + 4, 1, 1, 1, 1);
      }

      this.backGraphics.setColor(color);
   }

   /**
    * Type 3 outlines and type 4 fills; nothing is drawn while frameDelay has drawing turned off.
    */
   private void drawRoundShape(int type, int regionX, int regionY, int width, int height, int arcWidth, int arcHeight) {
      if (!this.drawEnabled) {
         return;
      }

      if (type == 3) {
         this.backGraphics.drawRoundRect(regionX, regionY, width, height, arcWidth, arcHeight);
      }

      if (type == 4) {
         this.backGraphics.fillRoundRect(regionX, regionY, width, height, arcWidth, arcHeight);
      }

   }

   /**
    * Type 0 draws a line to an absolute end point, type 5 a line to an offset from the start, type
    * 1 a rectangle outline and type 2 a filled rectangle; any other type draws nothing.
    */
   private void drawShape(int type, int regionX, int regionY, int width, int height) {
      if (!this.drawEnabled) {
         return;
      }

      if (type == 0) {
         this.backGraphics.drawLine(regionX, regionY, width, height);
      }

      if (type == 1) {
         this.backGraphics.drawRect(regionX, regionY, width, height);
      }

      if (type == 2) {
         this.backGraphics.fillRect(regionX, regionY, width, height);
      }

      if (type == 5) {
         this.backGraphics.drawLine(regionX, regionY, regionX + width, regionY + height);
      }

   }

   // Detaches and returns the first mesh found in the group tree, or null.
   private Mesh extractMesh(Group world) {
      int childCount = world.getChildCount();
      int index = 0;

      while(index < childCount) {
         Node child;
         if ((child = world.getChild(index)) instanceof Mesh) {
            Mesh mesh = (Mesh)child;
            world.removeChild(mesh);
            return mesh;
         }

         Mesh nested;
         if (child instanceof Group && (nested = this.extractMesh((Group)child)) != null) {
            return nested;
         }

         ++index;
      }

      return null;
   }

   /**
    * Loads an M3G file, gives every mesh in its World one shared appearance, stores the meshes
    * from animalMeshes[offset] onward and returns how many were stored. Returns 0 if the file
    * cannot be read or holds no World.
    */
   public final int loadModel(int offset, String modelPath, String texturePath, boolean blendOrNot, boolean sortedByUserID, Fog myFog) {
      Object3D[] vectorObjects = null;

      int count;
      try {
         vectorObjects = Loader.load(modelPath);
      } catch (IOException e) {
         System.out.println("ERROR loading m3g file " + modelPath);
         return 0;
      }

      World loadedWorld = null;

      int index;
      // If more than one World is present, the last one found is used.
      for(index = 0; index < vectorObjects.length; ++index) {
         if (vectorObjects[index] instanceof World) {
            loadedWorld = (World)vectorObjects[index];
         } else if (vectorObjects[index] instanceof KeyframeSequence) {
            System.out.println("KeyFrameSequence at index " + index);
         }
      }

      if (loadedWorld == null) {
         System.out.println("ERROR!!!! We haven't found a valid World node!!!");
         return 0;
      }

      Appearance appearance = null;

      try {
         appearance = new Appearance();
         PolygonMode polygonMode = new PolygonMode();
         polygonMode.setPerspectiveCorrectionEnable(true);
         appearance.setPolygonMode(polygonMode);
         CompositingMode compositingMode = new CompositingMode();
         // Without blending, fragments with alpha below 0.5 are discarded and the rest overwrite
         // the pixel.
         if (blendOrNot) {
            compositingMode.setBlending(CompositingMode.ALPHA_ADD);
         } else {
            compositingMode.setAlphaThreshold(0.5F);
            compositingMode.setBlending(CompositingMode.REPLACE);
         }

         appearance.setCompositingMode(compositingMode);
         Image textureImage;
         // A missing texture image throws inside this block, so the appearance keeps its polygon
         // and compositing modes but gets no texture or fog.
         if ((textureImage = Image.createImage(texturePath)) != null) {
            Image2D image2D = new Image2D(Image2D.RGBA, textureImage);
            Texture2D texture = new Texture2D(image2D);
            texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
            texture.setBlending(Texture2D.FUNC_REPLACE);
            texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
            appearance.setTexture(0, texture);
         }

         if (myFog != null) {
            appearance.setFog(myFog);
         }
      } catch (Exception e) {
         System.out.println("ERROR setting up the appearance of " + modelPath + ": " + e);
      }

      count = 0;

      Mesh mesh;
      while((mesh = this.extractMesh(loadedWorld)) != null) {
         // Normals are removed from any mesh that has them.
         if (mesh.getVertexBuffer().getNormals() != null) {
            System.out.println("__MODEL HAS NORMALS!!!");
            mesh.getVertexBuffer().setNormals(null);
         }

         try {
            mesh.setRenderingEnable(true);
            mesh.setPickingEnable(false);
            mesh.setAppearance(0, appearance);
            // A slot past the 400-entry array throws here; the catch reports it and count is not
            // advanced.
            this.animalMeshes[offset + count] = null;
            this.animalMeshes[offset + count] = mesh;
            ++count;
         } catch (Exception e) {
            System.out.println("Add OBJ Failed");
            e.printStackTrace();
         }
      }

      System.out.println("LoadM3G Successful: " + modelPath);
      if (count == 0) {
         System.out.println("ERROR!!!! We haven't found a valid Mesh node!!!");
      } else {
         System.out.println("We've loaded " + count + " object");
      }

      // Bubble sort by user ID over the stored slots. Example: IDs 3, 1, 2 become 1, 3, 2 and then
      // 1, 2, 3 in the first pass.
      if (sortedByUserID) {
         for(index = 0; index < count - 1; ++index) {
            for(int j = 0; j < count - 1 - index; ++j) {
               int slot = j + offset;
               if (this.animalMeshes[slot + 1].getUserID() < this.animalMeshes[slot].getUserID()) {
                  Mesh swap = this.animalMeshes[slot];
                  this.animalMeshes[slot] = null;
                  this.animalMeshes[slot] = this.animalMeshes[slot + 1];
                  this.animalMeshes[slot + 1] = null;
                  this.animalMeshes[slot + 1] = swap;
               }
            }
         }
      }

      return count;
   }
}
