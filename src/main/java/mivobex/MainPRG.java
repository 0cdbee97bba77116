/*
 * Runs a 3D falling-block puzzle as a MIDlet, from first start through menus, levels and high
 * scores, all on one game thread. VSERV_BCI_orgApp_Start_000 fills every field and, on its first
 * call, builds the canvas, graphics, sound player and thread; run then calls runGame, which shows
 * the logo, splash and language wheel, loads resources and blocks inside runMenu until the user
 * quits. Menu choices start playCampaign, which calls playLevel once per level; each frame there
 * moves the three falling blocks, reads keys, updates the board object and calls renderFrame. The
 * shared state field tells drawFooter and resumeFromPause which screen is up. Match progress and
 * the high-score table are kept in two record stores.
 */
package mivobex;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;

import unnamed.GameGraphics;
import unnamed.GlobeGrid;
import unnamed.SceneCanvas;
import unnamed.SoundPlayer;
import unnamed.TerrainTile;

public class MainPRG extends MIDlet implements  Runnable{
	
	public Display display;
	public SceneCanvas canvas;
	public GameGraphics resources;
	public SoundPlayer sound;


	/**
	 * Created and started only inside VSERV_BCI_orgApp_Start_000, and only while canvas is still
	 * null, so repeated start calls never launch a second game loop.
	 */
	public Thread gameThread;

	public boolean started;

	/**
	 * The screen-state codes are instance fields rather than constants; VSERV_BCI_orgApp_Start_000
	 * gives them -1, 0, 1, 2, 3, 7, 12, 13 and 16, and state is compared against them when footers
	 * are drawn and when resumeFromPause redraws a screen.
	 */
	public int noState;
	public int stateInit;
	public int stateMenu;
	public int statePlaying;
	public int stateLoading;
	public int stateCredits;
	public int stateNameEntry;
	public int stateHighScores;
	public int stateMessage;
	public int state;

	/**
	 * Applied once per level by setCameraPose in playLevel: the camera sits at (0, 92, 190) and is
	 * pitched by cameraPitch degrees (-6) about the X axis.
	 */
	public float cameraX;
	public float cameraY;
	public float cameraZ;
	public int cameraPitch;

	/**
	 * +1 or -1 from readMoveInput starts a board turn; while it is nonzero each frame passes it to
	 * board.rotateBy, whose return value is stored back, and falling is skipped until it reaches
	 * 0.
	 */
	public int moveDirection;

	/**
	 * fallSteps equal to fallLimit means a group is falling; playLevel sets it to 0 on landing and
	 * counts up one per frame, so with fallLimit 3 the player gets three frames to rotate or slide
	 * the landed row before resolveLanding runs.
	 */
	public int fallLimit;
	public int fallSteps;

	/**
	 * Set to levelTime(level) at level start and lowered by the count returned from
	 * board.resolveTurn in resolveLanding, never below 0.
	 */
	public int timeLeft;
	/**
	 * Counts every call to chooseBlockColour within a level; playLevel resets it, and its
	 * remainders pick when the special colours -3 and -2 are handed out.
	 */
	public int blockCounter;

	public static final int BLOCK_SCORE = 100;

	public int chainLevel;
	public int score;
	public int scoreBeforeLevel;

	/**
	 * bonusStars is the number of stars the select key can cash in; bonusThresholds holds the
	 * score gains needed for 1 to 5 stars, measured from lastBonusScore.
	 */
	public int bonusStars;
	public int[] bonusThresholds;
	public int lastBonusScore;

	/**
	 * musicTrack is what setMusicTrack compares against to avoid restarting a track that is
	 * already playing; currentMusic further down records the last track passed to playMusic.
	 */
	public int musicTrack;

	/**
	 * Texture coordinates are stored as shorts in thousandths: a stored 1000 becomes 1000 * 0.001
	 * + 0.0005 = 1.0005, the bias shifting every coordinate by half a thousandth.
	 */
	public float flat_tex_factor;
	public float[] flat_tex_bias;

	/**
	 * Size of both the strings and creditLines arrays (512); runScrollScreen clears creditLines up
	 * to this count.
	 */
	public int stringCapacity;

	/**
	 * Three menus: menuItemCounts gives rows per menu, menuItemIds the string index shown in each
	 * row (-1 for the volume row drawn by drawPercent), and layoutMenu fills menuItemX/menuItemY;
	 * menuSelection keeps one selected row per menu.
	 */
	public int menuCount;
	public int[] menuItemCounts;
	public int[][] menuItemIds;
	public int[][] menuItemY;
	public int[][] menuItemX;

	public int activeMenu;
	public int[] menuSelection;

	public String[] strings;
	public int loadProgress;

	public int level;
	public int levelCount;

	/**
	 * 0 to 3, chosen by detectScreenSize from the smaller screen side; it sets the language wheel
	 * radius, menu spacing and high-score offsets.
	 */
	public int screenSizeClass;
	public String[] languageCodes;
	public String[] languageNames;
	public boolean[] languageEnabled;
	public int languageIndex;
	
	/**
	 * Degrees the language wheel turns per frame; at 6 a 60 degree step between flags takes ten
	 * frames.
	 */
	public int wheelStep;


	/**
	 * Becomes true only after runGame has finished loading; until then pauseApp and the start hook
	 * leave sound and the overlay alone.
	 */
	public boolean appReady;

	public static final int STANDARD_SOUND_VOLUME = 75;

	/**
	 * Timing for the selector arrows: tickBlink waits longBlinkMs (2000) or shortBlinkMs (100),
	 * alternating, between the two-tick blinks driven by toggleBlink.
	 */
	public long lastToggleTime;

	public long shortBlinkMs;
	public long longBlinkMs;
	public boolean longBlinkActive;


	/**
	 * Slot numbers into resources.images, set to 0 through 7 in VSERV_BCI_orgApp_Start_000;
	 * showLogo and showSplash also draw through slot 0, which menuImage uses later.
	 */
	public int menuImage;
	public int spareImage;
	public int selectorImage;
	public int spareImage2;
	public int skyImage;
	public int textureImage;
	public int loadingImage;
	public int tempImage;

	/**
	 * selectorWidth and selectorHeight are half the image's width and height, since the image
	 * holds two frames side by side; selectorPhase picks the frame.
	 */
	public int selectorWidth;
	public int selectorHeight;
	public int selectorPhase;

	public boolean soundActive;

	/**
	 * Chosen in selectTheme as level >> 3 and used by playMusic to pick /midi/theme_<n>.ott; with
	 * 16 levels this gives 0 for levels 0 to 7 and 1 for 8 to 15.
	 */
	private int themeIndex;
	private int currentMusic;

	/**
	 * creditLines holds the wrapped credits or help text; scrollY is the top line's y, and
	 * scrolling ends once the text has moved above scrollMin.
	 */
	public String[] creditLines;
	public boolean scrolling;
	public int scrollY;
	public int scrollMin;

	/**
	 * scrollSpeed starts at scrollSpeedBase (2) and is pushed by the up and down keys toward
	 * -scrollSpeedMax or +scrollSpeedMax (5); a negative speed scrolls the text back down.
	 */
	public int scrollSpeedBase;
	public int scrollSpeedMax;
	public int scrollSpeed;

	private boolean startedOnce;

	/**
	 * Body of gameThread, so the whole game, menus included, runs on this thread rather than the
	 * system's event thread.
	 */
	public void run() {
		runGame();
	}

	/**
	 * Prepends one "0" for each missing character, e.g. ("42", 6) becomes "000042"; a string
	 * already length or longer is returned unchanged because the loop count is zero or negative.
	 */
	public static String padLeft(String aString, int length) {
		String str = aString;
		for (int c = 0; c < length - aString.length(); c++) {
			str = "0" + str;
		}
		return (str);
	}

	/**
	 * Appends spaces up to length, e.g. ("ab", 6) becomes "ab    "; longer strings are returned as
	 * they are.
	 */
	public static String padRight(String aString, int length) {
		String str = aString;
		for (int c = 0; c < length - aString.length(); c++) {
			str = str + " ";
		}
		return (str);
	}

	/**
	 * Draws on top of the rendered 3D scene: a six-digit zero-padded score at the top centre, time
	 * left at the top right, the bonus star count at the bottom left and strings[28] at the bottom
	 * right.
	 */
	public final void drawHud(Graphics gc) {
		// GameGraphics draws through its graphics field, so every drawing method here points it at
		// the target Graphics before calling it.
		resources.graphics = gc;
		gc.setClip(0, 0, canvas.width, canvas.height);

		String text = padLeft("" + score, 6);
		resources.drawString(text, canvas.centerX, 2, Graphics.TOP | Graphics.HCENTER);

		text = Integer.toString(timeLeft);
		resources.drawString(text, canvas.width - 5, 2, Graphics.TOP | Graphics.RIGHT);

		text = "" + bonusStars + "x";
		resources.drawString(text, 2, canvas.height - 2, Graphics.BOTTOM | Graphics.LEFT);

		text = strings[28].toLowerCase();
		resources.drawString(text, canvas.width - 2, canvas.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Opens the in-game menu (menu 1) and brings the level back to how it was: state is restored
	 * because runMenu switches to stateMenu, and the music is saved first because runMenu starts
	 * track 0.
	 */
	public final boolean runPauseMenu() {
		final int GAME_MENU = 1;

		int oldTrack = currentMusic;
		sound.stop(sound.current);

		int oldState = state;
		canvas.clearScreen();
		boolean exit = runMenu(GAME_MENU);

		state = oldState;
		if (!exit) {
			sound.stop(sound.current);
		}
		// Track 10, the level theme, is restarted with -1 like the other looping calls; every
		// other track is replayed with 1.
		playMusic(oldTrack, oldTrack == 10 ? -1 : 1);

		// Resetting the fall clock keeps dropBlocks from treating the time spent in the menu as
		// elapsed falling, which would move the blocks many steps at once.
		lastFallTimeMs = System.currentTimeMillis();
		return (exit);
	}

	/**
	 * Checks the select and back soft keys once per frame: select cashes in bonus stars, back
	 * opens the pause menu; returns true only when the pause menu confirms quitting.
	 */
	public final boolean handleInput() {
		boolean exit = false;
		if (isSelectPressed()) {
			clearSelectKeys();
			if (bonusStars > 0) {
				setMusicTrack(2);
				// Each star is passed to board.clearRows and the returned count is worth
				// BLOCK_SCORE each, e.g. a return of 5 adds 500; lastBonusScore then moves to the
				// new score so later stars are earned from here.
				score += BLOCK_SCORE * board.clearRows(bonusStars);
				lastBonusScore = score;
				bonusStars = 0;
				// Holds the bonus track on screen for 1.5 s before switching back to the level
				// theme and resetting the fall clock so the pause is not counted as fall time.
				canvas.delay(1500);
				setMusicTrack(10);
				lastFallTimeMs = System.currentTimeMillis();
			}
		} else {
			if (isBackPressed()) {
				clearBackKeys();
				exit = runPauseMenu();
			}
		}
		return (exit);
	}

	/**
	 * Returns +1 for left, -1 for right or 0, and handles fire and down itself; the handled key
	 * flags are cleared so one press acts once, but down is left set so holding it keeps fastDrop
	 * on.
	 */
	public final int readMoveInput() {
		fastDrop = false;
		// Grace window after landing: fire rotates both the block colours and the matching board
		// cells, and a sideways press lifts the landed row off again with landBlocks before the
		// board turns.
		if (fallSteps < fallLimit) {
			if (canvas.keys[Canvas.FIRE]) {
				canvas.keys[Canvas.FIRE] = false;
				rotateBlockColumns();
				stopActiveBlocks();
				shiftBoardRow();
				updateBoard(false);
			} else {
				if (canvas.keys[Canvas.LEFT]) {
					canvas.keys[Canvas.LEFT] = false;
					// The direction passed to board.isBlocked is the same value returned, +1 for
					// left, -1 for right; when it is blocked the press is used up and 0 is
					// returned.
					if (!board.isBlocked(dropHeight[0], 1)) {
						landBlocks();
						return (1);
					}
				} else {
					if (canvas.keys[Canvas.RIGHT]) {
						canvas.keys[Canvas.RIGHT] = false;
						if (!board.isBlocked(dropHeight[0], -1)) {
							landBlocks();
							return (-1);
						}
					}
				}
			}
		} else {
			// While falling, fire only cycles the three colours (rotateBlockColumns then
			// stopActiveBlocks to show them), down turns on fast drop, and left or right turns the
			// board.
			if (canvas.keys[Canvas.FIRE]) {
				canvas.keys[Canvas.FIRE] = false;
				rotateBlockColumns();
				stopActiveBlocks();
			} else {
				if (canvas.keys[Canvas.DOWN]) {
					fastDrop = true;
				} else {
					if (canvas.keys[Canvas.LEFT]) {
						canvas.keys[Canvas.LEFT] = false;
						if (!board.isBlocked(dropHeight[0], 1)) {
							return (1);
						}
					} else {
						if (canvas.keys[Canvas.RIGHT]) {
							canvas.keys[Canvas.RIGHT] = false;
							if (!board.isBlocked(dropHeight[0], -1)) {
								return (-1);
							}
						}
					}
				}
			}
		}
		return (0);
	}

	/**
	 * 60 units for level 0 plus 20 per level, e.g. level 15 gets 360.
	 */
	public static int levelTime(int level) {
		return (60+level*20);
	}

	/**
	 * Sets thresholds to 10000 * 3^c, i.e. 10000, 30000, 90000, 270000 and 810000, and clears
	 * stars and the bonus base score for a new campaign.
	 */
	public final void initBonusThresholds() {
		for (int c = 0; c < 5; c++) {
			int k = 1;
			for (int i = 0; i < c; i++) {
				k *= 3;
			}
			bonusThresholds[c] = 10000 * k;
		}

		lastBonusScore = 0;
		bonusStars = 0;
	}

	/**
	 * newStars is the highest star count whose threshold the gain since lastBonusScore reaches;
	 * bonusStars rises by at most one per call, e.g. a gain of 35000 gives newStars 2, so 0 stars
	 * become 1 on one frame and 2 on the next.
	 */
	public final void updateBonus() {
		int newStars = 0;
		for (int c = 0; c < 5; c++) {
			if (score - lastBonusScore >= bonusThresholds[c]) {
				newStars = c + 1;
			}
		}
		if (newStars > 0) {
			bonusStars = Math.min(bonusStars + 1, newStars);
		}
	}

	/**
	 * Does nothing if the track is already current, so it can be called every time a block group
	 * spawns; new tracks always play with repeat -1.
	 */
	public final void setMusicTrack(int track) {
		if (track != musicTrack) {
			sound.stop(1);
			musicTrack = track;
			playMusic(musicTrack, -1);
		}
	}

	/**
	 * Plays one level and returns 1 when the timer ran out with the board passing board.isEmpty(),
	 * 0 when board.isEmpty() failed after a landing or when the player quit from the pause menu.
	 */
	public final int playLevel() {
		final int THEME_MUSIC = 10;

		initLevelScene();
		loadAnimal();
		// selectTheme must run before playMusic(THEME_MUSIC) below, since playMusic reads
		// themeIndex to pick the theme file.
		selectTheme(level);
		timeLeft = levelTime(level);
		blockCounter = 0;
		board.showRing();

		board.resetCells(-1);
		board.buildMesh();

		int oldState = state;
		state = statePlaying;
		canvas.clearKeys();
		canvas.resetFps();
		canvas.clearScreen();
		boolean exit = false;
		setCameraPose(cameraPitch, cameraX, cameraY, cameraZ);
		int outcome = -1;
		board.applyOrientation();
		moveDirection = 0;

		// spawnBlocks(true) creates the three falling and three preview tiles and returns the
		// start height, 3 * board.radius, for the first group.
		dropHeight[0] = spawnBlocks(true);
		// Holds the last board.dropBlock result; -1 means the group is still falling, and 1 is
		// passed to resolveLanding as true.
		int landed = -1;

		musicTrack = THEME_MUSIC;
		setAnimalAction(0);
		boolean canceled = false;
		lastFallTimeMs = System.currentTimeMillis();
		playMusic(musicTrack, -1);
		while (!exit) {
			canvas.beginFrame();
			updateBonus();

			swayBlocks();

			// Falling and landing only advance when no board turn is in progress; otherwise the
			// frame is spent on board.rotateBy.
			if (moveDirection == 0) {
				if (fallSteps == fallLimit) {
					chainLevel = 1;
					dropBlocks();
					landed = board.dropBlock(dropHeight);
					if (landed > -1) {
						fallSteps = 0;
						fastDrop = false;
						applyBlockPositions();
						updateBoard(false);
					}
				}

				if (landed > -1) {
					if (fallSteps < fallLimit) {
						fallSteps++;
					}

					if (fallSteps == fallLimit) {
						// Each pass that clears something returns false and raises chainLevel, so
						// later passes score more; e.g. two clearing passes then an empty one
						// leave chainLevel at 3, and the decrement below makes it 2, which starts
						// the laugh action.
						while (!resolveLanding(landed == 1)) {
							chainLevel++;
						}
						chainLevel--;
						if (chainLevel >= 2) {
							setAnimalAction(3);
						}
						// A failed board.isEmpty() check ends the level as lost with the bounce
						// animation; otherwise the level only ends, won, once timeLeft has reached
						// 0.
						if (!board.isEmpty()) {
							setAnimalAction(4);
							animateBlocksBounce();
							outcome = 0;
						} else {
							if (timeLeft == 0) {
								setAnimalAction(1);
								playFinishSequence();
								scoreBeforeLevel = score;
								outcome = 1;
							}
						}
						exit |= outcome > -1;
						if (!exit) {
							dropHeight[0] = spawnBlocks(false);

							// Switches to the hurry-up track and the bounce action when
							// board.isHalfFilled() is true; once it no longer is, the bounce
							// action stops and the theme returns.
							if (board.isHalfFilled()) {
								setAnimalAction(2);
								setMusicTrack(1);
							} else {
								if (animalAction == 2) {
									setAnimalAction(0);
								}
								setMusicTrack(THEME_MUSIC);
							}
						} else {
							canvas.delay(1000);
						}

						// Restarts the fall clock after landing work, so the delays inside
						// updateBoard and resolveLanding are not counted as fall time.
						lastFallTimeMs = System.currentTimeMillis();
					}
				}

				// A sideways press also cancels the animal's hop and wakes it from idle into its
				// relax action.
				moveDirection = readMoveInput();
				if (moveDirection != 0) {
					animalHopping = false;
					if (animalAction == -1) {
						setAnimalAction(0);
					}
				}
			} else {
				moveDirection = board.rotateBy(moveDirection);
			}

			if (handleInput()) {
				exit = true;
				outcome = 0;
				canceled = true;
			}
			if (canvas.drawEnabled && !exit) {
				renderFrame();
			}
			canvas.updateFps();
			// Caps the loop at one frame per 100 ms on top of the canvas's own frame timing.
			canvas.frameDelay(100);
		}

		// A level quit from the pause menu is saved (except on level 0) so playCampaign can offer
		// to resume; a finished level lets the animal end its action and then deletes any saved
		// match.
		if (canceled) {
			if (level > 0) {
				saveMatch();
			}
		} else {
			// let the animal finish its current animation
			while (!isActionDone()) {
				renderFrame();
			}
			deleteMatchRecord();
		}
		disposeActiveBlocks();
		disposeNextBlocks();
		state = oldState;
		return outcome;
	}

	/**
	 * Pulses the three falling blocks for 50 frames as five swings of ten: scale rises 1.0 to 1.9
	 * on even swings and falls 1.9 to 1.0 on odd ones, e.g. c = 13 gives swing 1, step 3, scale
	 * 1.6, dx -4 and dy -3.
	 */
	public final void animateBlocksBounce() {
		final int GAME_OVER_MUSIC = 5;
		final int BOUNCE_FRAMES = 50;
		final int SWING_FRAMES = 10;

		playMusic(GAME_OVER_MUSIC, 1);

		float scaleStep = 0.1F;
		float scaleStart = 1.0F;
		float zStart = 1.2F;

		for (int c = 0; c < BOUNCE_FRAMES; c++) {
			int cy = c / SWING_FRAMES;
			int cx = c - cy * SWING_FRAMES;
			int direction = 2 * ((cy + 1) % 2) - 1;

			float scale = scaleStart + cx * scaleStep;
			if (direction < 0) {
				scale = scaleStart + (SWING_FRAMES - 1 - cx) * scaleStep;
			}
			float dx = (zStart - scale) * 10.0F;
			float dy = (scaleStart - scale) * 5.0F;

			for (int i = 0; i < FALLING_BLOCK_NUM; i++) {
				// Lower-index blocks get the larger vertical offset, (2 - i) * dy, so the stack
				// spreads as it grows.
				activeBlocks[i].mesh.translate(dx, -(2 - i) * dy, 0.0F);
				activeBlocks[i].mesh.setScale(scale, scale, scale);
			}

			renderFrame();

			// The scale and offset are undone right after rendering, so the frames never add up
			// and the meshes end where they started.
			for (int i = 0; i < FALLING_BLOCK_NUM; i++) {
				activeBlocks[i].mesh.setScale(1.0F, 1.0F, 1.0F);
				activeBlocks[i].mesh.translate(-dx, (2 - i) * dy, 0.0F);
			}
		}
	}

	/**
	 * Plays the clearing track while the board clears its top rows, then the opening track while
	 * it collapses, then stops the sound and shows the result.
	 */
	public final void playFinishSequence() {
		setMusicTrack(2);
		board.clearTopRows();

		setMusicTrack(3);
		board.animateCollapse();

		sound.stop(sound.current);
		renderFrame();
	}

	/**
	 * Order matters: the sky is drawn into the back buffer first, the 3D scene over it
	 * (initLevelScene turns off colour clearing so the sky survives), then the HUD on top, and
	 * only then is the buffer flushed.
	 */
	public final void renderFrame() {
		drawSky(canvas.backGraphics);
		updateAnimal();
		canvas.renderScene(canvas.backGraphics);
		drawHud(canvas.backGraphics);
		canvas.flush();
	}

	
	private void setCameraPose(int pitch, float tx, float ty, float tz) {
		canvas.perspectiveCamera.setTranslation(tx, ty, tz);
		canvas.perspectiveCamera.setOrientation(pitch, 1.0F, 0.0F, 0.0F);
	}

	/**
	 * Builds a block appearance: alpha-blended appearances skip depth writes so they do not hide
	 * what lies behind them, texels with alpha below 0.1 are discarded, polygon settings are only
	 * set when a texture is given, and a material only when color is not -1.
	 */
	public Appearance CreateBlockAppearance(Texture2D texture, int blend, int color, int cullFlag) {
		boolean useDepth = blend != CompositingMode.ALPHA;

		Appearance ap = new Appearance();
		CompositingMode compmode = new CompositingMode();
		compmode.setBlending(blend);
		compmode.setAlphaThreshold(0.1F);
		compmode.setDepthWriteEnable(useDepth);
		ap.setCompositingMode(compmode);

		if (texture != null) {
			ap.setTexture(0, texture);
			PolygonMode polymode = new PolygonMode();
			polymode.setCulling(cullFlag);
			polymode.setWinding(PolygonMode.WINDING_CCW);
			polymode.setPerspectiveCorrectionEnable(false);
			ap.setPolygonMode(polymode);
		}

		if (color != -1) {
			Material material = new Material();
			material.setColor(Material.AMBIENT, color);
			ap.setMaterial(material);
		}

		return (ap);
	}

	/**
	 * Writes four (s, t) pairs from curIndex: (x0, x1), (x0, y1), (y0, x1), (y0, y1), so the array
	 * needs eight free shorts; CreateFlatBlock passes (0, 0, r3, r4), giving (0,0), (0,r4),
	 * (r3,0), (r3,r4) for its four corners.
	 */
	public void SetTexel(short x0, short x1, short y0, short y1, short[] texel, int curIndex) {
		texel[curIndex++] = x0;
		texel[curIndex++] = x1;
		texel[curIndex++] = x0;
		texel[curIndex++] = y1;
		texel[curIndex++] = y0;

		texel[curIndex++] = x1;
		texel[curIndex++] = y0;
		texel[curIndex++] = y1;
	}

	/**
	 * Like SetTexel but with the pairs (y0, x1), (x0, x1), (y0, y1), (x0, y1), which turns the
	 * mapping a quarter turn relative to SetTexel.
	 */
	public void SetTexelRotated(short x0, short x1, short y0, short y1, short[] texel, int curIndex) {
		texel[curIndex++] = y0;
		texel[curIndex++] = x1;

		texel[curIndex++] = x0;
		texel[curIndex++] = x1;
		texel[curIndex++] = y0;
		texel[curIndex++] = y1;

		texel[curIndex++] = x0;
		texel[curIndex++] = y1;
	}
	
	/**
	 * Waits in 100 ms steps until the star key is held, then reclaims sound, reselects the theme
	 * and redraws whichever screen state names, restarting the fall clock if a level is running.
	 */
	public final void resumeFromPause() {
		boolean starPressed = false;
		canvas.flush();
		// wait for the star key before resuming
		while (!starPressed) {

			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}

			starPressed = canvas.isKeyHeld(Canvas.KEY_STAR);
			canvas.flush();
		}
		canvas.clearKeys();
		canvas.overlayOn = false;

		int oldState = beginLoading();

		acquireSound();

		selectTheme(level);

		endLoading(oldState);

		// The menu track plays on every screen except a running level, which gets the theme track
		// back.
		if (state != statePlaying) {
			playMusic(0, -1);
		} else {
			playMusic(10, -1);
		}

		if (state == stateMenu) {
			refreshMenu();
		} else {
			if (state == stateCredits) {
				drawScrollScreen();
			} else {
				if (state == stateHighScores) {
					showHighScores();
				} else {
					if (state == stateNameEntry) {
						showNameEntry();
					} else {
						if (state == stateMessage) {
							drawMessageBox();
						} else {
							if (state == statePlaying) {
								lastFallTimeMs = System.currentTimeMillis();
								renderFrame();
							}
						}
					}
				}
			}
		}
		canvas.flush();
	}

	/**
	 * Builds one textured quad: with axis true it lies in the XY plane at z = zeta, otherwise in
	 * the XZ plane at y = zeta; coordinates are cut to shorts, so fractions are dropped.
	 */
	public Mesh CreateFlatBlock(float xmin, float ymin, float zeta, float dx, float dy, boolean axis,
			int parts, int x) {
		short[] vtx;
		if (axis) {
			vtx = new short[] { (short) xmin, (short) ymin, (short) zeta, (short) xmin, (short) (ymin + dy),
					(short) zeta, (short) (xmin + dx), (short) ymin, (short) zeta, (short) (xmin + dx),
					(short) (ymin + dy), (short) zeta };
		} else {
			vtx = new short[] { (short) xmin, (short) zeta, (short) ymin, (short) xmin, (short) zeta,
					(short) (ymin + dy), (short) (xmin + dx), (short) zeta, (short) ymin, (short) (xmin + dx),
					(short) zeta, (short) (ymin + dy) };
		}

		VertexArray a = new VertexArray(vtx.length / 3, 3, 2);
		a.set(0, vtx.length / 3, vtx);

		short r1 = 0;
		short r2 = 0;
		// Texture extent in thousandths, e.g. x = 4 gives 250, i.e. a quarter of the texture
		// across; x and parts must be nonzero or the division throws.
		short r3 = (short) (1000 / x);
		short r4 = (short) (1000 / parts);

		// The shared SceneCanvas.quadVertices buffer has its first eight entries overwritten here
		// before being read into the texture-coordinate array.
		SetTexel(r1, r2, r3, r4, SceneCanvas.quadVertices, 0);

		VertexArray tex = new VertexArray(SceneCanvas.quadVertices.length / 2, 2, 2);
		tex.set(0, SceneCanvas.quadVertices.length / 2, SceneCanvas.quadVertices);

		// One strip of four indices 0, 2, 1, 3 makes the two triangles of the quad.
		int[] il = new int[] { 0, 2, 1, 3 };
		int[] sl = new int[] { 4 };
		TriangleStripArray faces = new TriangleStripArray(il, sl);

		VertexBuffer vb = new VertexBuffer();
		vb.setPositions(a, 1.0F, null);
		vb.setTexCoords(0, tex, flat_tex_factor, flat_tex_bias);
		Mesh mesh = new Mesh(vb, faces, null);
		return (mesh);
	}

	/**
	 * Shows strings[23] above the centre and one icon per full 10% of progress, e.g. 45 gives 4
	 * icons; icons sit half an icon width apart, the first at centerX - 5 * iconWidth.
	 */
	public final void drawLoadingProgress(Graphics gc) {
		int boxHeight = canvas.centerY;

		int iconWidth = resources.getImageWidth(loadingImage) >> 1;
		int iconHeight = resources.getImageHeight(loadingImage) >> 1;

		int oldFont = resources.currentFont;
		// The caption uses font 0; the current font is restored afterwards so callers keep their
		// own font.
		resources.setFont(0);
		resources.graphics = gc;

		resources.drawString(strings[23].toLowerCase(), canvas.centerX, canvas.centerY >> 1,
				Graphics.VCENTER | Graphics.HCENTER);

		resources.setFont(oldFont);

		resources.graphics = gc;
		gc.setClip(0, 0, canvas.width, canvas.height);

		for (int step = 0; step < 10 * loadProgress / 100; step++) {
			int curX = canvas.centerX - iconWidth * (5 - step);
			int curY = boxHeight;
			gc.setClip(curX, curY, 2 * iconWidth, 2 * iconHeight);
			resources.drawImage(loadingImage, curX, curY, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	/**
	 * Caps progress at 100 and redraws the whole loading screen, so each call costs a full frame.
	 */
	public final void addProgress(int n) {
		loadProgress = Math.min(100, loadProgress + n);
		drawScreen(canvas.backGraphics);
		drawLoadingProgress(canvas.backGraphics);
		canvas.flush();
	}

	/**
	 * Switches to stateLoading and returns the old state, which the caller must hand back to
	 * endLoading; runScrollScreen passes stateCredits instead, so it leaves that state behind.
	 */
	public final int beginLoading() {
		
		drawScreen(canvas.backGraphics);

		int oldState = state;
		state = stateLoading;
		loadProgress = 0;
		drawLoadingProgress(canvas.backGraphics);
		canvas.flush();
		return (oldState);
	}

	/**
	 * Shows a full bar for 500 ms before restoring the given state.
	 */
	public final void endLoading(int oldState) {
		loadProgress = 100;
		drawLoadingProgress(canvas.backGraphics);
		canvas.flush();
		canvas.delay(500);
		state = oldState;
	}

	/**
	 * Runs a menu until it is left and returns true only when a chosen item asks to quit; the
	 * selection always starts at row 0, and the screen is redrawn only when the selection moved or
	 * the arrows blinked.
	 */
	public final boolean runMenu(int which) {
		boolean exit = false;
		state = stateMenu;
		activeMenu = which;
		canvas.resetFps();

		boolean exitMenu = false;

		menuSelection[activeMenu] = 0;

		refreshMenu();

		playMusic(0, -1);
		while (!exitMenu) {
			canvas.beginFrame();

			int previous = menuSelection[activeMenu];
			if (canvas.keys[Canvas.DOWN]) {
				canvas.keys[Canvas.DOWN] = false;
				// Rows with id -1 are skipped by jumping two; in the sound menu {10, -1} the only
				// row below 0 is -1 and no row lies beyond it, so the cursor stays on row 0.
				if (menuSelection[activeMenu] < menuItemCounts[which] - 1) {
					if (menuItemIds[which][menuSelection[activeMenu] + 1] != -1) {
						menuSelection[activeMenu]++;
					} else {
						if (menuSelection[activeMenu] < menuItemCounts[which] - 2) {
							menuSelection[activeMenu] += 2;
						}
					}
				}
			} else {
				if (canvas.keys[Canvas.UP]) {
					canvas.keys[Canvas.UP] = false;
					if (menuSelection[activeMenu] > 0) {
						if (menuItemIds[which][menuSelection[activeMenu] - 1] != -1) {
							menuSelection[activeMenu]--;
						} else {
							if (menuSelection[activeMenu] > 1) {
								menuSelection[activeMenu] -= 2;
							}
						}
					}
				} else {
					if (canvas.keys[Canvas.FIRE] || isSelectPressed()) {
						canvas.clearKeys();
						
						exit = activateMenuItem(menuSelection[activeMenu]);
						exitMenu |= exit;
					} else {
						if (isBackPressed()) {
							canvas.clearKeys();
							// Back on the main menu asks for confirmation with strings[19] and
							// leaves only if it is confirmed; on any other menu it returns to the
							// caller at once.
							if (activeMenu == 0) {
								if ((exitMenu = showMessageBox(strings[19], MESSAGE_BOX_CHOICE)) == false) {
									setActiveMenu(0);
								}
							} else {
								exitMenu = true;
							}
						}
					}
				}
			}

			// tickBlink is only called when the selection did not change, because of the
			// short-circuit.
			if (previous != menuSelection[activeMenu] || tickBlink())
				refreshMenu();
			if (!exitMenu) {
				canvas.flush();
			}

			canvas.frameDelay(100);
		}

		return exit;
	}

	/**
	 * Accepts the left soft key, canvas.keyLeft or key code -21; isBackPressed does the same for
	 * the right side and -22.
	 */
	public final boolean isSelectPressed() {
		if (canvas.isKeyHeld(canvas.softKeyLeft) || canvas.isKeyHeld(canvas.keyLeft)
				|| canvas.isKeyHeld(-21)) {
			return true;
		}

		return false;
	}

	public final boolean isBackPressed() {
		if (canvas.isKeyHeld(canvas.softKeyRight) || canvas.isKeyHeld(canvas.keyRight)
				|| canvas.isKeyHeld(-22)) {
			return true;
		}
		return false;
	}

	/**
	 * Only the two named keys are released; key -21 is left as it is.
	 */
	public final void clearSelectKeys() {
		canvas.releaseKey(canvas.softKeyLeft);
		canvas.releaseKey(canvas.keyLeft);
	}

	public final void clearBackKeys() {
		canvas.releaseKey(canvas.softKeyRight);
		canvas.releaseKey(canvas.keyRight);
	}

	public final void setActiveMenu(int n) {
		activeMenu = n;
		state = stateMenu;
		refreshMenu();

	}

	public final void refreshMenu() {
		drawScreen(canvas.backGraphics);
		drawMenu(canvas.backGraphics);
	}

	/**
	 * Asks strings[16] as a yes/no box: yes sets volume 75, no mutes.
	 */
	public final void applySoundSetting() {
		if (showMessageBox(strings[16], MESSAGE_BOX_CHOICE)) {
			sound.volume = STANDARD_SOUND_VOLUME;
			return;
		}
		sound.volume = 0;
	}

	/**
	 * Maps the selected row to its action; every submenu or screen returns via setActiveMenu so
	 * the calling runMenu redraws the right menu, and only the game menu's quit row (2) can return
	 * true.
	 */
	public final boolean activateMenuItem(int which) {
		final int SOUND_MENU = 2;
		final int MAIN_MENU = 0;
		final int GAME_MENU = 1;
		boolean exit = false;

		if (activeMenu == MAIN_MENU) {
			if (which == 0) {
				playCampaign();
				setActiveMenu(MAIN_MENU);
			} else {
				if (which == 1) {
					runMenu(SOUND_MENU);
					setActiveMenu(MAIN_MENU);
				} else {
					if (which == 2) {
						waitForBackPress();
						setActiveMenu(MAIN_MENU);
					} else {
						if (which == 3) {
							runScrollScreen(1);
							setActiveMenu(MAIN_MENU);
						} else {
							if (which == 4) {
								runScrollScreen(0);
								setActiveMenu(MAIN_MENU);
							}
						}
					}
				}
			}
		} else {
			if (activeMenu == GAME_MENU) {
				if (which == 0) {
					runMenu(SOUND_MENU);
					setActiveMenu(GAME_MENU);
				} else {
					if (which == 1) {
						runScrollScreen(1);
						setActiveMenu(GAME_MENU);
					} else {
						if (which == 2) {
							exit = showMessageBox(strings[19], MESSAGE_BOX_CHOICE);
							setActiveMenu(GAME_MENU);
						}
					}
				}
			} else {
				if (activeMenu == SOUND_MENU) {
					// Cycles the volume 0, 25, 50, 75, 100, then back to 0, since (100 + 25) % 125
					// is 0.
					sound.volume = (sound.volume + 25) % 125;

					if (sound.volume < 125) {
						playMusic(0, -1);
					} else {
						sound.stop(1);
						sound.stop(1);
						sound.volume = 0;
					}

					refreshMenu();
				}
			}
		}

		return (exit);
	}

	/**
	 * Returns the highest row whose score is strictly below the new score, scanning up from the
	 * bottom, or highScoreCount when none is; e.g. scores 500, 300, 100 and a new 300 gives slot
	 * 2, so ties go below older entries.
	 */
	public final int findScoreSlot(int score) {
		int position = highScoreCount;
		for (int c = highScoreCount - 1; c >= 0; c--) {
			if (highScores[c] < score) {
				position = c;
			}
		}
		return position;
	}

	/**
	 * The smaller screen side picks the class: under 176 is 0, under 240 is 1, under 352 is 2,
	 * anything larger 3.
	 */
	public final void detectScreenSize() {
		if (Math.min(canvas.width, canvas.height) < 176) {
			screenSizeClass = 0;
		} else {
			if (Math.min(canvas.width, canvas.height) < 240) {
				screenSizeClass = 1;
			} else {
				if (Math.min(canvas.width, canvas.height) < 352) {
					screenSizeClass = 2;
				} else {
					screenSizeClass = 3;
				}
			}
		}
	}

	/**
	 * Runs a wheel of six language flags and returns the chosen index 1 to 6; shift halves the
	 * wheel radius on small screens and leaves it whole on the largest.
	 */
	public final int chooseLanguage() {
		int shift = 1;

		if (screenSizeClass == 0) {
			shift = 2;
		} else {
			if (screenSizeClass == 3) {
				shift = 0;
			}
		}

		canvas.initTrigTables();
		canvas.clearKeys();

		int selected = 0;
		int[] fX = new int[6];
		int[] fY = new int[6];
		int currentAngle = 90;
		int deltaAngle = 0;
		int startAngle = 90;
		while (selected == 0) {
			// Adding 360 keeps the angle positive when turning backward; the wheel stops once it
			// has moved a multiple of 60 from startAngle, and Java's negative remainder is still 0
			// at those points.
			currentAngle = (currentAngle + 360 + deltaAngle) % 360;
			if (deltaAngle != 0) {
				if ((currentAngle + 60 - startAngle) % 60 == 0) {
					deltaAngle = 0;
				}
			}

			// Maps the angle to a language: the start angle 90 gives 9 - 2 = 7, and 7 % 6 = 1; 150
			// gives 9 - 3 = 6, whose remainder 0 becomes 6.
			int actual = 9 - ((currentAngle / 60) + 1);
			actual = actual % 6;
			if (actual == 0) {
				actual = 6;
			}

			if (canvas.keys[Canvas.LEFT] || canvas.keys[Canvas.UP]) {
				if (deltaAngle == 0) {
					deltaAngle = -wheelStep;
					startAngle = currentAngle;
				}
				canvas.keys[Canvas.LEFT] = false;
				canvas.keys[Canvas.UP] = false;
			} else {
				if (canvas.keys[Canvas.RIGHT] || canvas.keys[Canvas.DOWN]) {
					if (deltaAngle == 0) {
						deltaAngle = wheelStep;
						startAngle = currentAngle;
					}
					canvas.keys[Canvas.RIGHT] = false;
					canvas.keys[Canvas.DOWN] = false;
				} else {
					if (canvas.keys[Canvas.FIRE] || isSelectPressed()) {
						canvas.keys[Canvas.FIRE] = false;

						clearSelectKeys();

						// Selection is refused while the wheel is turning or when that language is
						// disabled.
						if (deltaAngle == 0) {
							if (languageEnabled[actual - 1]) {
								selected = actual;
							}
						}
					}
				}
			}

			drawScreen(canvas.backGraphics);

			for (int c = 0; c < 6; c++) {
				// Flag c sits at currentAngle + c * 60 degrees, read from the canvas sine and
				// cosine tables; disabled languages get an outline box instead of an icon.
				int i = (currentAngle + c * 60) % 360;
				fX[c] = canvas.centerX - 10 + (canvas.sinTable[i] >> shift);
				fY[c] = canvas.centerY - 5 + (canvas.cosTable[i] >> shift);
				if (languageEnabled[c]) {
					canvas.drawIcon(c + 1, fX[c], fY[c], 1);
				} else {
					canvas.backGraphics.setColor(0xffffff);
					canvas.backGraphics.drawRect(fX[c], fY[c], 15, 10);
				}
			}
			canvas.backGraphics.drawRect(canvas.centerX - 10, canvas.centerY - 5 + (128 >> shift), 15, 10);

			if (languageEnabled[actual - 1]) {
				resources.drawString(languageNames[actual - 1].toLowerCase(), canvas.centerX, canvas.centerY,
						Graphics.VCENTER | Graphics.HCENTER);
			}

			resources.drawString("ok", 2, canvas.height - 3, Graphics.BASELINE | Graphics.LEFT);
			canvas.flush();
			canvas.frameDelay(100);
		}
		return (selected);
	}

	/**
	 * Loads the language's strings and lays out all three menus as centred columns; e.g. class 2
	 * gives button height 21 and spacing 25, so five rows are 205 pixels tall, and on a 320-pixel
	 * screen they start at 57 and step by 46.
	 */
	public final void layoutMenu() {
		final int STRING_MAX_BYTE_SIZE = 100;

		// languageIndex is 1-based here; layoutMenu must only run after chooseLanguage has set it.
		resources.loadText("/lang_" + languageCodes[languageIndex - 1] + ".txt", strings, 0,
				STRING_MAX_BYTE_SIZE * canvas.width, false);

		int menuButtonHeight = 21;
		int menuLineSpace = 25;

		if (screenSizeClass == 1) {
			menuButtonHeight = 21;
			menuLineSpace = 12;
		} else {
			if (screenSizeClass == 0) {
				menuButtonHeight = 10;
				menuLineSpace = 6;
			}
		}

		int menu;
		for (menu = 0; menu < menuCount; menu++) {
			menuItemX[menu] = new int[menuItemCounts[menu]];
			menuItemY[menu] = new int[menuItemCounts[menu]];

			int columnHeight = menuItemCounts[menu] * menuButtonHeight + (menuItemCounts[menu] - 1)
					* menuLineSpace;
			int top = (canvas.height - columnHeight) >> 1;

			int row = 0;
			for (row = 0; row < menuItemCounts[menu]; row++) {
				menuItemX[menu][row] = canvas.centerX;

				menuItemY[menu][row] = top + row
						* (menuButtonHeight + menuLineSpace);
			}
		}
	}

	/**
	 * Startup order matters: fonts before any text, the menu image before chooseLanguage
	 * (drawScreen draws it), layoutMenu after the language is known, then sound, high scores and
	 * the selector behind the loading bar; after the main menu exits it frees images and sound and
	 * ends the app.
	 */
	public final void runGame() {
		canvas.resizeBuffer(500, 500);
		detectScreenSize();
		canvas.resetFps();

		resources.loadFonts();

		resources.graphics = canvas.backGraphics;
		resources.setFont(0);
		showLogo();

		showSplash();
		

		resources.loadImage(menuImage, "/menu.png");

		languageIndex = chooseLanguage();

		resources.loadImage(loadingImage, "/loading.png");

		layoutMenu();
		applySoundSetting();

		int oldState = beginLoading();
		
		acquireSound();
		loadHighScores();
		loadSelector();
			
		endLoading(oldState);

		appReady = true;
		runMenu(0);

		sound.stop(1);

		releaseImages();
		releaseSound();
		resources.images[loadingImage] = null;

		showLogo();

		destroyApp(false);
	}

	public final void drawScreen(Graphics gc) {
		drawBackground(gc, 0, 0, canvas.width, canvas.height);
	}

	/**
	 * The clip confines the full-screen fills and background image to the given rectangle, which
	 * drawNameEntry uses to repaint only the name row.
	 */
	public final void drawBackground(Graphics gc, int x, int y, int w, int h) {
		resources.graphics = gc;

		gc.setClip(x, y, w, h);

		gc.setColor(0xa0def4);
		gc.fillRect(0, 0, canvas.width, canvas.centerY);

		gc.setColor(0xace2f4);
		gc.fillRect(0, canvas.centerY, canvas.width, canvas.centerY);

		resources.drawImage(menuImage, canvas.centerX, canvas.centerY, (Graphics.VCENTER | Graphics.HCENTER));
		gc.setColor(0);
	}

	/**
	 * Rows with id -1 are drawn by drawPercent; the arrows take the selected row's string, so the
	 * selection has to sit on a row with a real id, which runMenu's navigation keeps true.
	 */
	public final void drawMenu(Graphics gc) {
		for (int c = 0; c < menuItemCounts[activeMenu]; c++) {

			if (menuItemIds[activeMenu][c] > -1) {
				drawCenteredText(gc, strings[menuItemIds[activeMenu][c]], menuItemX[activeMenu][c],
						menuItemY[activeMenu][c]);
			} else {
				drawPercent(gc, activeMenu, c);
			}
		}

		drawSelector(gc, strings[menuItemIds[activeMenu][menuSelection[activeMenu]]],
				menuItemY[activeMenu][menuSelection[activeMenu]]);

		drawFooter(gc);
	}

	/**
	 * Only row 1 of the sound menu has a value: strings[25] when muted, otherwise the volume with
	 * a percent sign.
	 */
	public final void drawPercent(Graphics gc, int subMenu, int c) {
		String str = null;
		if (subMenu == 2) {
			if (c == 1) {
				if (sound.volume == 0) {
					str = strings[25];
				} else {
					str = sound.volume + "%";
				}
			}
		}

		if (str != null) {
			resources.graphics = gc;
			resources.drawString(str.toLowerCase(), canvas.centerX, menuItemY[subMenu][c], Graphics.VCENTER
					| Graphics.HCENTER);
			resources.stringWidth(str);
		}
	}

	/**
	 * Returns true whenever the phase flips, so runMenu knows to redraw; the wait before the next
	 * flip depends on longBlinkActive.
	 */
	public final boolean tickBlink() {
		boolean res = false;
		long now = System.currentTimeMillis();
		if (longBlinkActive) {
			if (now - lastToggleTime > longBlinkMs) {
				toggleBlink(now);
				res = true;
			}
		} else {
			if (now - lastToggleTime > shortBlinkMs) {
				toggleBlink(now);
				res = true;
			}
		}
		return (res);
	}

	/**
	 * Phase 1 lasts one tick; only the return to phase 0 restarts the timer and swaps the wait, so
	 * the arrows blink twice, 100 ms apart, then rest for 2 s.
	 */
	public final void toggleBlink(long now) {
		if (selectorPhase == 0) {
			selectorPhase = 1;
		} else {
			selectorPhase = 0;
			lastToggleTime = now;
			longBlinkActive = !longBlinkActive;
		}
	}

	/**
	 * Draws an arrow 10 pixels left and right of the caption; each is clipped to one frame width,
	 * and moving the image left by phase * width shows the second frame.
	 */
	public final void drawSelector(Graphics gc, String caption, int centerY) {
		int top = centerY - selectorHeight;
		int clipLeft = canvas.centerX - (resources.stringWidth(caption) >> 1) - 10 - selectorWidth;
		gc.setClip(clipLeft, top, selectorWidth, 2 * selectorHeight);

		resources.graphics = gc;
		resources.drawImage(selectorImage, clipLeft - selectorPhase * selectorWidth, top,
				Graphics.TOP | Graphics.LEFT);

		clipLeft = canvas.centerX + (resources.stringWidth(caption) >> 1) + 10;
		gc.setClip(clipLeft, top, selectorWidth, 2 * selectorHeight);

		resources.drawImage(selectorImage, clipLeft - selectorPhase * selectorWidth, top,
				Graphics.TOP | Graphics.LEFT);
	}

	public final void drawCenteredText(Graphics gc, String text, int x, int y) {
		resources.graphics = gc;
		gc.setClip(0, 0, canvas.width, canvas.height);
		resources.drawString(text.toLowerCase(), x, y, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * The left soft-key label is left off on the high-score and credits screens, where only back
	 * does anything.
	 */
	public final void drawFooter(Graphics gc) {
		gc.setClip(0, 0, canvas.width, canvas.height);
		if (state != stateHighScores) {
			if (state != stateCredits) {
				drawLeftSoftKey(gc);
			}
		}
		drawRightSoftKey(gc);
	}

	/**
	 * The label is strings[17] on the main menu, strings[21] during name entry and strings[7]
	 * elsewhere; drawLeftSoftKey uses strings[24] in the sound menu and strings[6] elsewhere.
	 */
	public final void drawRightSoftKey(Graphics gc) {
		int key = 7;
		if (state == stateMenu) {
			if (activeMenu == 0) {
				key = 17;
			}
		} else {
			if (state == stateNameEntry) {
				key = 21;
			}
		}

		resources.graphics = gc;
		resources.drawString(strings[key].toLowerCase(), canvas.width - 1, canvas.height - 3, Graphics.RIGHT | Graphics.BASELINE);
	}

	public final void drawLeftSoftKey(Graphics gc) {
		int key = 6;
		if (state == stateMenu) {
			if (activeMenu == 2) {
				key = 24;
			}
		}

		resources.graphics = gc;
		resources.drawString(strings[key].toLowerCase(), 2, canvas.height - 3, Graphics.LEFT | Graphics.BASELINE);
	}

	/**
	 * Frees image slots 7 and 8; playCampaign calls this at the end of each campaign.
	 */
	public final void releaseTempImages() {
		resources.images[tempImage] = null;
		resources.images[tempImage + 1] = null;
	}

	public final void loadSelector() {
		resources.loadImage(selectorImage, "/selector.png");
		selectorWidth = resources.getImageWidth(selectorImage) >> 1;
		selectorHeight = resources.getImageHeight(selectorImage) >> 1;
		selectorPhase = 0;
	}

	/**
	 * Nulling the slots and then calling System.gc lets the images be reclaimed before the app
	 * shuts down.
	 */
	public final void releaseImages() {
		resources.images[menuImage] = null;
		resources.images[spareImage] = null;
		resources.images[selectorImage] = null;
		resources.images[spareImage2] = null;
		System.gc();
	}

	/**
	 * Stops and releases sound channel 1 so the next playMusic loads the new theme file; levels 0
	 * to 7 give theme 0 and 8 to 15 theme 1.
	 */
	public final void selectTheme(int levelIndex) {
		sound.stop(1);
		sound.release(1);
		themeIndex = levelIndex >> 3;
	}

	/**
	 * Stops channel 1 if it is playing, loads the file for n and plays it with repeat as given;
	 * any n without a case loads nothing new but still calls play.
	 */
	public final void playMusic(int n, int repeat) {
		currentMusic = n;

		if (sound.isPlaying(1)) {
			sound.stop(1);
		}

		switch (n) {
			case 0:
				sound.load(1, "/midi/menu.ott", 1);
				break;
			case 1:
				sound.load(1, "/midi/hurryup.ott", 1);
				break;
			case 2:
				sound.load(1, "/midi/meltall.ott", 1);
				break;
			case 3:
				sound.load(1, "/midi/open.ott", 1);
				break;
			case 4:
				sound.load(1, "/midi/enter.ott", 1);
				break;
			case 5:
				sound.load(1, "/midi/gameover.ott", 1);
				break;
			case 6:
				sound.load(1, "/midi/victory.ott", 1);
				break;
			case 10:
				sound.load(1, "/midi/theme_" + themeIndex + ".ott", 1);
				break;
			default:
				break;
		}

		sound.play(1, repeat);
	}

	/**
	 * Only sets the flag; the player itself is loaded lazily by playMusic.
	 */
	public final void acquireSound() {
		if (soundActive) {
			return;
		}
		soundActive = true;
	}

	/**
	 * Exceptions from release are swallowed so pausing and shutdown carry on; the flag is cleared
	 * either way.
	 */
	public final void releaseSound() {
		if (!soundActive) {
			return;
		}

		try {
			sound.release(1);
		} catch (Exception e) {
		}
		soundActive = false;
	}

	/**
	 * Draws the logo from slot 0, frees the image right after flushing (the screen keeps the
	 * picture), waits 2 s and calls the canvas transition.
	 */
	public final void showLogo() {
		final int MICRO_LOGO_IMAGE = 0;
		state = stateInit;
		resources.loadImage(MICRO_LOGO_IMAGE, "/micrologo.png");
		canvas.clearScreen();
		resources.graphics = canvas.backGraphics;
		resources.drawImage(MICRO_LOGO_IMAGE, canvas.centerX, canvas.centerY,
				Graphics.VCENTER | Graphics.HCENTER);
		canvas.flush();
		resources.images[0] = null;
		System.gc();
		canvas.delay(2000);
		canvas.transition(0, 0, 0, 0, true);
	}

	/**
	 * Frees the splash image as soon as it is on screen, then waits out 3 s in 50 ms frames before
	 * the transition.
	 */
	public final void showSplash() {
		final int SPLASH_IMAGE = 0;
		state = stateInit;
		resources.loadImage(SPLASH_IMAGE, "/splash.png");
		canvas.backGraphics.setClip(0, 0, canvas.width, canvas.height);

		canvas.backGraphics.setColor(0xecf4f9);
		canvas.backGraphics.fillRect(0, 0, canvas.width, canvas.centerY);

		canvas.backGraphics.setColor(0xfffffe);
		canvas.backGraphics.fillRect(0, canvas.centerY, canvas.width, canvas.centerY);

		resources.graphics = canvas.backGraphics;
		resources.drawImage(SPLASH_IMAGE, canvas.centerX, canvas.centerY, Graphics.VCENTER
				| Graphics.HCENTER);
		canvas.flush();

		long before = System.currentTimeMillis();
		resources.images[SPLASH_IMAGE] = null;
		System.gc();

		while (System.currentTimeMillis() - before < 3000L) {
			canvas.frameDelay(50);
		}

		canvas.transition(0, 0, 0, 0, true);
	}

	/**
	 * Line c is drawn at scrollY + c * font height with a black copy 2 pixels left and 1 down
	 * under the white text; lines are drawn only between scrollMin and 5 pixels above the bottom
	 * line slot.
	 */
	public final void drawCredits(Graphics gc) {
		int oldFont = resources.currentFont;
		resources.setFont(2);
		for (int c = 0; c < creditLines.length; c++) {
			int textY = scrollY + c * resources.fontHeights[resources.currentFont];
			if (creditLines[c] != null) {
				if (textY >= scrollMin) {
					if (textY < canvas.height - resources.fontHeights[resources.currentFont] - 5) {
						resources.graphics = gc;
						gc.setColor(0);
						resources.drawString(creditLines[c], canvas.centerX - 2, textY + 1,
								Graphics.TOP | Graphics.HCENTER);

						gc.setColor(0xffffff);
						resources.drawString(creditLines[c], canvas.centerX, textY, Graphics.TOP | Graphics.HCENTER);
					}
				}
				// Scrolling ends when the last entry, or any empty entry after the text, has moved
				// above scrollMin, i.e. the whole text has left the top.
				if (c == creditLines.length - 1) {
					if (textY < scrollMin) {
						scrolling = false;
					}
				}
			} else {
				if (textY < scrollMin) {
					scrolling = false;
				}
			}
		}
		resources.setFont(oldFont);
		drawFooter(gc);
	}

	/**
	 * Loads credits (0) or help (1) for the language with font 2 set, so lines are wrapped at 5/6
	 * of the screen width in the font that draws them, then scrolls them until they run out or
	 * fire, 5 or back is pressed.
	 */
	public final void runScrollScreen(int typ) {
		final int CREDITS = 0;
		final int HELP = 1;

		beginLoading();
		addProgress(10);

		boolean fast = false;
		boolean slow = false;

		resources.setFont(2);
		if (typ == CREDITS) {
			resources.loadText("/credits_" + languageCodes[languageIndex - 1] + ".txt", creditLines, 0,
					5*(canvas.width / 6), true);

			creditLines[5] += getAppProperty("MIDlet-Version");
		} else {
			if (typ == HELP) {
				resources.loadText("/help_" + languageCodes[languageIndex - 1] + ".txt",
						creditLines, 0, 5*(canvas.width / 6), true);
			}
		}
		resources.setFont(0);

		endLoading(stateCredits);

		scrollY = canvas.height - 1 - resources.fontHeights[0];
		scrollMin = -resources.fontHeights[resources.currentFont];
		scrolling = true;
		
		while (scrolling) {
			canvas.beginFrame();

			Thread.yield();

			// The move happens before the keys are read, so the speed chosen this frame takes
			// effect on the next one.
			scrollY -= scrollSpeed;
			if (canvas.isKeyHeld(Canvas.KEY_NUM5) || canvas.keys[Canvas.FIRE]
					|| isBackPressed()) {
				canvas.clearKeys();
				scrolling = false;
			} else {
				if (canvas.keys[Canvas.UP]) {
					slow = true;
				} else {
					if (canvas.keys[Canvas.DOWN]) {
						fast = true;
					} else {
						// With no key held the speed snaps back to scrollSpeedBase; holding up
						// lowers it by 1 per frame down to -5, reversing direction, and holding
						// down raises it up to 5.
						canvas.clearKeys();
						slow = fast = false;
						scrollSpeed = scrollSpeedBase;
					}
				}
			}

			if (fast) {
				if (scrollSpeed < scrollSpeedMax) {
					scrollSpeed++;
				}
			} else {
				if (slow) {
					if (scrollSpeed > -scrollSpeedMax) {
						scrollSpeed--;
					}
				}
			}

			drawScrollScreen();
			canvas.flush();
			canvas.frameDelay(100);
		}
		// Clears every line so the next text starts from empty entries, which drawCredits uses to
		// find the end.
		for (int c = 0; c < stringCapacity; c++) {
			creditLines[c] = null;
		}
		System.gc();
	}

	public final void drawScrollScreen() {
		
		drawScreen(canvas.backGraphics);
		drawCredits(canvas.backGraphics);
	}

	/**
	 * Until loading is done nothing is released; afterwards sound is stopped and released and the
	 * canvas overlay is turned on, which resumeFromPause turns off again.
	 */
	public final void pauseApp() {
		System.out.println("PAuseAPP......");
		if (!appReady) {
			return;
		}

		sound.stop(sound.current);
		releaseSound();
		canvas.enableOverlay();
	}

	/**
	 * The first call shows the canvas and sets started; later calls show and repaint it; once the
	 * app is ready, each call also stops and releases sound and turns on the overlay, like
	 * pauseApp.
	 */
	public void VSERV_BCI_orgApp_Start_001() {
		if(startedOnce){
			display.setCurrent(canvas);
			canvas.repaint();
		}
		System.out.println("Start_APP..........");
		if (!startedOnce) {

			try {
				display.setCurrent(canvas);
			} catch (Exception e) {
			}

			if (!started) {
				started = true;

			}
		}
		startedOnce = true;
		if (appReady) {
			sound.stop(sound.current);
			releaseSound();
			canvas.enableOverlay();
		}
	}

	/**
	 * runGame calls this itself once the main menu has been left.
	 */
	public void destroyApp(boolean unconditional) {
		new VSERV_BCI_CLASS_000(this).showAtEnd();
	}

	/**
	 * Reads the texture either straight from the path or through resources.loadImageEncoded when
	 * bytes are given; returns null if the image could not be read, otherwise a clamped, modulated
	 * texture with nearest filtering of the base level only.
	 */
	public final Texture2D loadTexture(String path, byte[] defaultTexture) {
		Texture2D tex = null;
		Image image = null;
		if (defaultTexture == null) {
			try {
				image = Image.createImage(path);
			} catch (IOException e) {

				System.out.println("texture loading failed: " + path);
			}
		} else {

			resources.loadImageEncoded(textureImage, path, defaultTexture, 1);
			image = resources.images[textureImage];
		}

		if (image != null) {
			tex = new Texture2D(new Image2D(Image2D.RGBA, image));

			tex.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);

			tex.setBlending(Texture2D.FUNC_MODULATE);
			tex.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);

		}
		return (tex);
	}

	public final void loadBlockTexture(int parts) {
		TerrainTile.textures[parts] = loadTexture("/blocks.png", null);
	}

	/**
	 * Builds the block appearance for index parts on first use and caches it in TerrainTile; layer
	 * 1 makes M3G draw blocks before the animal meshes on layer 2.
	 */
	public final void ensureBlockAppearance(int parts) {
		if (TerrainTile.appearances[parts] == null) {
			if (TerrainTile.textures[parts] == null) {
				loadBlockTexture(parts);
			}
			TerrainTile.appearances[parts] = CreateBlockAppearance(TerrainTile.textures[parts],
					CompositingMode.REPLACE, -1, PolygonMode.CULL_BACK);
			TerrainTile.appearances[parts].setLayer(1);
		}
	}

	/**
	 * Blocks that board.getDropPositions flags are moved to their returned heights; the others are
	 * detached from the scene.
	 */
	public final void applyBlockPositions() {
		boolean[] ref = new boolean[FALLING_BLOCK_NUM];
		float[] pos = new float[FALLING_BLOCK_NUM];
		board.getDropPositions(ref, pos);

		for (int c = 0; c < FALLING_BLOCK_NUM; c++) {
			if (ref[c]) {
				activeBlocks[c].setElevation(pos[c]);
			} else {
				activeBlocks[c].detach();
			}
		}
	}

	public final void disposeActiveBlocks() {
		for (int c = 0; c < 3; c++) {
			if (activeBlocks[c] != null) {
				activeBlocks[c].dispose();
				activeBlocks[c] = null;
			}
		}
	}

	public final void disposeNextBlocks() {
		for (int c = 0; c < 3; c++) {
			if (nextBlocks[c] != null) {
				nextBlocks[c].dispose();
				nextBlocks[c] = null;
			}
		}
	}

	/**
	 * Gives the colour for the next block: -3 on every 60th pick at remainder 45 while the board
	 * has no special cell, then from level index 7 onward -2 every t picks, where t = 3 *
	 * levelCount - level / 3, e.g. 46 at level 7 and 43 at level 15.
	 */
	public final int chooseBlockColour(int colour) {
		blockCounter++;
		if (!board.hasSpecialCell()) {
			if (blockCounter % 60 == 30 + 15) {
				return (-3);
			}
		}

		if (level < 6 + 1) {

			return (colour);
		}

		int t = 3 * levelCount - level / 3;
		if (blockCounter % t == 0) {

			return (-2);
		}

		return (colour);
	}

	/**
	 * Moves the preview colours into the falling blocks and picks new previews from at most four
	 * colours, each seeded from the one before; if all three come out equal the first is rerolled
	 * until it differs from the second.
	 */
	public final void randomizeBlocks(int parts) {
		for (int c = 0; c < 3; c++) {
			activeBlocks[c].colour = nextBlocks[c].colour;
		}

		int colourNum = Math.min(4, parts);

		// Seeded from the clock on each call.
		Random r = new Random(System.currentTimeMillis());
		nextBlocks[0].colour = chooseBlockColour((Math.abs(r.nextInt()) + parts) % colourNum);
		for (int c = 1; c < 3; c++) {
			nextBlocks[c].colour = chooseBlockColour(
					(Math.abs(r.nextInt()) + nextBlocks[c - 1].colour) % colourNum);
		}

		boolean isEqual = true;
		for (int c = 1; c < 3; c++) {
			isEqual &= nextBlocks[c - 1].colour == nextBlocks[c].colour;
		}

		if (isEqual) {
			do {
				nextBlocks[0].colour = (Math.abs(r.nextInt()) + nextBlocks[0].colour) % colourNum;
			} while (nextBlocks[0].colour == nextBlocks[1].colour);
		}
	}

	/**
	 * Time of the last fall step; code that pauses the game resets it so dropBlocks does not make
	 * up for the paused time.
	 */
	public long lastFallTimeMs;
	public float blockX;

	public float blockBaseY;
	public int swayOffset;
	public int swayStep;
	/**
	 * Horizontal-to-vertical ratio of the approach, set in spawnBlocks.
	 */
	public float slideRatio;

	/**
	 * Moves the falling group by whole 50 ms cycles since the last step; e.g. at level 3 after 100
	 * ms, cycles is 2 and the fall is 2 * 8 >> 2 = 4 units, while fast drop always moves 20.
	 */
	public final void dropBlocks() {
		long time = System.currentTimeMillis();

		if (time - lastFallTimeMs < fallIntervalMs) {
			return;
		}

		int cycles = (int) ((time - lastFallTimeMs) / fallIntervalMs);
		lastFallTimeMs = time;

		// The shift is done in integers before the value becomes a float, so fractions are
		// dropped.
		float fallSpan = cycles * (5 + level) >> 2;
		if (fastDrop) {
			fallSpan = 20.0F;
		}

		float dzeta = slideRatio * fallSpan;
		dropHeight[0] -= fallSpan;

		// The preview blocks stay hidden until the falling group drops below 2.5 times the board
		// radius.
		if (!blocksVisible && dropHeight[0] < (5 * board.radius) >> 1) {
			setBlocksVisible(true);
		}

		int i = 2;
		float prev = dropHeight[0];
		float curr = board.nextHeight(prev);
		// Above the board radius the blocks slide straight down and in; once below it, each block
		// follows the board's curve at its own height, block 2 at the lowest, with each next
		// height given by board.nextHeight.
		boolean onDome = prev < board.radius;
		for (;;) {
			if (!onDome) {
				activeBlocks[i].mesh.translate(0.0F, -fallSpan, -dzeta);
			} else {
				activeBlocks[i].updateCurve(prev, curr, board);
				activeBlocks[i].mesh.setTranslation(0.0F, 0.0F, 0.0F);
			}
			prev = curr;
			curr = board.nextHeight(prev);
			if (--i < 0) {
				break;
			}
		}
	}

	/**
	 * Cycles the colours so block 2's colour moves to block 0: [a, b, c] becomes [c, a, b].
	 */
	public final void rotateBlockColumns() {
		int temp = activeBlocks[2].colour;
		for (int c = 2; c > 0; c--) {
			activeBlocks[c].colour = activeBlocks[c - 1].colour;
		}

		activeBlocks[0].colour = temp;
	}

	/**
	 * Cycles the three landed cells the same way as rotateBlockColumns: cells at boardX-2,
	 * boardX-1, boardX holding p, q, r become r, p, q, so board and meshes still agree.
	 */
	public final void shiftBoardRow() {
		int temp = board.getCell(boardX, boardY);
		for (int c = boardX; c > boardX - 2; c--) {
			board.setCell(c, boardY, board.getCell(c - 1, boardY));
		}

		board.setCell(boardX - 2, boardY, temp);
	}

	/**
	 * Lifts a landed group back into play for a sideways move: reattaches detached blocks, places
	 * each on its column's curve, empties its three board cells, redraws, and sets fallSteps back
	 * to fallLimit so the main loop treats the group as falling again.
	 */
	public final void landBlocks() {
		boolean[] ref = new boolean[FALLING_BLOCK_NUM];
		float[] pos = new float[FALLING_BLOCK_NUM];
		board.getDropPositions(ref, pos);

		for (int c = 0; c < FALLING_BLOCK_NUM; c++) {
			int column = boardX - (2 - c);
			float prev = board.rowHeight(column);
			float curr = board.nextHeight(prev);

			if (!ref[c]) {
				activeBlocks[c].attach();
			}

			activeBlocks[c].updateCurve(prev, curr, board);
			activeBlocks[c].mesh.setTranslation(0.0F, 0.0F, 0.0F);
		}

		for (int c = boardX - 2; c <= boardX; c++) {
			board.setCell(c, boardY, -1);
		}

		updateBoard(false);

		fallSteps = fallLimit;
	}

	public final void stopActiveBlocks() {
		for (int c = 0; c < 3; c++) {
			activeBlocks[c].refresh();
		}
	}

	public final void stopNextBlocks() {
		for (int c = 0; c < 3; c++) {
			nextBlocks[c].refresh();
		}
	}

	/**
	 * Preview block p is stacked 10 units lower than block p - 1.
	 */
	public final void createNextBlock(int p) {
		nextBlocks[p] = new TerrainTile(this, canvas.world, 0);
		nextBlocks[p].mesh.setTranslation(blockX, blockBaseY - p * 10, 0.0F);
	}

	/**
	 * swayOffset moves by 5 per frame between -25 and +5; each preview block is reset to its local
	 * pose, tilted, rotated by the offset and then moved to the preview spot.
	 */
	public final void swayBlocks() {
		swayOffset += swayStep;
		if (swayOffset > 0) {
			swayStep = -5;
		} else {
			if (swayOffset < -20) {
				swayStep = 5;
			}
		}

		for (int i = 0; i < 3; i++) {
			nextBlocks[i].mesh.setTranslation(0.0F, 5 - i * 10, 0.0F);
			nextBlocks[i].mesh.setOrientation(-15.0F, 0.0F, 1.0F, 0.25F);
			nextBlocks[i].rotateX(swayOffset);
			nextBlocks[i].mesh.translate(blockX, blockBaseY, 0.0F);
		}
	}

	/**
	 * Only the preview blocks are shown or hidden.
	 */
	public final void setBlocksVisible(boolean visible) {
		blocksVisible = visible;
		for (int c = 0; c < 3; c++) {
			nextBlocks[c].mesh.setRenderingEnable(visible);
		}
	}

	/**
	 * With queue true creates new tiles and fills the preview queue first; otherwise reuses the
	 * existing falling tiles. Blocks start at y = 3r and z = r, and slideRatio r / 2r = 0.5 brings
	 * z to 0 just as they fall to height r.
	 */
	public final float spawnBlocks(boolean queue) {
		for (int c = 0; c < 3; c++) {
			if (queue) {
				activeBlocks[c] = new TerrainTile(this, canvas.world, 0);
				createNextBlock(c);
			} else {
				activeBlocks[c].setMode(0);
				activeBlocks[c].attach();
			}
		}

		board.clearCells();

		fastDrop = false;
		if (queue) {
			randomizeBlocks(10);
		}

		randomizeBlocks(4);

		stopActiveBlocks();
		stopNextBlocks();
		setBlocksVisible(false);

		float pad = 3 * board.radius;

		float dx = board.radius;

		slideRatio = dx / (pad - board.radius);
		for (int c = 0; c < 3; c++) {
			activeBlocks[c].resetPositions();
			activeBlocks[c].mesh.setTranslation(-(2 * 5), pad, dx);
			// Block 0 is lifted highest, 20 units, block 2 not at all.
			activeBlocks[c].translateY((2 - c) * 10);
		}
		return pad;
	}

	/**
	 * Records where the group lies and writes its colours into row fromY, block 2 at column fromX
	 * down to block 0 at fromX - 2; shiftBoardRow and landBlocks read these coordinates.
	 */
	public void castBlockVectorIntoIglooMatrix(int fromX, int fromY) {
		boardX = fromX;
		boardY = fromY;
		for (int c = 0; c < 3; c++) {
			board.setCell(fromX - c, fromY, activeBlocks[2 - c].colour);
		}
	}

	/**
	 * Refreshes the board, renders, and pauses 100 ms for explosive refreshes or 50 ms otherwise
	 * so the change can be seen.
	 */
	public final void updateBoard(boolean explosive) {
		board.refresh(explosive);
		renderFrame();
		if (explosive) {
			canvas.delay(100);
		} else {
			canvas.delay(50);
		}
	}

	/**
	 * One resolution pass: seenMode is the lowest index of a block with mode 1, or 3 if none; the
	 * count n from board.resolveTurn costs n time and scores chainLevel * n * 100, e.g. chain 2
	 * and n 4 give 800; returns true only when n was 0.
	 */
	public final boolean resolveLanding(boolean game) {
		int seenMode = 3;
		for (int c = 2; c >= 0; c--) {
			if (activeBlocks[c].mode == 1) {
				seenMode = c;
			}
		}

		int n = board.resolveTurn(activeBlocks, seenMode);

		timeLeft = Math.max(0, timeLeft - n);

		score += chainLevel * n * BLOCK_SCORE;

		boolean completed = n == 0;
		if (!completed) {

			// After a clear, redraws until board.settleCells reports the cells have settled, also
			// moving the falling blocks when game is true.
			do {
				if (game) {
					applyBlockPositions();
				}
				updateBoard(false);
			} while (!board.settleCells());
		}
		return (completed);
	}

	/**
	 * level % 4 picks one of four skies, matching the colours in drawSky; colour clearing is
	 * turned off so the 3D pass keeps the 2D sky already drawn.
	 */
	public final void initLevelScene() {
		int sceneType = level % 4;

		resources.images[skyImage] = null;
		System.gc();
		resources.loadImage(skyImage, "/bkg_" + sceneType + ".png");

		canvas.clearBackground.setColorClearEnable(false);
	}

	/**
	 * Action n plays frames animalFrameTable[type][n] up to the next entry, scaled by animalSpeed;
	 * -1 means idle, records when idling began and parks the frame at the relax action's start.
	 */
	public final void setAnimalAction(int n) {
		final int ANIMAL_ACT_RELAX = 0;

		animalAction = n;

		if (animalAction > -1) {
			animalFrame = animalSpeed * animalFrameTable[animalType][animalAction];
			if (animalAction == 1) {
				resetAnimalPose();
			}
		} else {
			animalIdleSinceMs = System.currentTimeMillis();
			animalFrame = animalSpeed * animalFrameTable[animalType][ANIMAL_ACT_RELAX];
		}
	}

	/**
	 * Idle always counts as done; e.g. type 0 action 3 runs from frame 95 * 33 = 3135 until it
	 * reaches 130 * 33 = 4290.
	 */
	public final boolean isActionDone() {
		if (animalAction == -1) {

			return (true);

		}
		if (animalFrame >= animalSpeed * animalFrameTable[animalType][animalAction + 1]) {
			return (true);
		}
		return (false);
	}

	/**
	 * When an action ends: bounce (2) repeats, laugh (3) falls back to relax, relax repeats while
	 * hopping and still turned away, and everything else goes idle.
	 */
	public final void updateAnimalAction() {
		final int ANIMAL_ACT_RELAX = 0;
		final int ANIMAL_ACT_BOUNCE = 2;
		final int ANIMAL_ACT_LAUGH = 3;

		if (isActionDone()) {
			if (animalAction == ANIMAL_ACT_BOUNCE) {
				setAnimalAction(animalAction);
			} else {
				if (animalAction == ANIMAL_ACT_LAUGH) {
					setAnimalAction(ANIMAL_ACT_RELAX);
				} else {
					if (animalAction == ANIMAL_ACT_RELAX && animalHopping && !isFacingCamera()) {
						setAnimalAction(ANIMAL_ACT_RELAX);
					} else{ 
						setAnimalAction(-1);
					}
				}
			}
		}
	}

	/**
	 * Keeps the tracked angle in 0 to 359 and turns every part about the Y axis by the same
	 * amount.
	 */
	public void rotateAnimal(float degrees) {
		animalAngle = (animalAngle + ((int) degrees) + 360) % 360;
		for (int c = 0; c < animalPartCount; c++) {
			canvas.animalMeshes[c].postRotate(degrees, 0.0F, 1.0F, 0.0F);

		}
	}

	/**
	 * Advances the animal at most once per animalStepDelays[type] ms; while it relaxes after a hop
	 * or bounces it turns by turnStep toward the camera, and when idle it starts hopping after
	 * idleDelayMs if it is turned away.
	 */
	public final void updateAnimal() {
		long time = System.currentTimeMillis();

		if (animalAction != -1) {
			if (time - lastAnimateMs < animalStepDelays[animalType]) {

				return;
			}
			lastAnimateMs = time;

			updateAnimalAction();

			if (animalAction == -1) {
				return;
			}

			for (int i = 0; i < animalPartCount; i++) {
				canvas.animalMeshes[i].animate(animalFrame);
			}

			animalFrame += animalSpeed;

			// turn back towards the camera while hopping or bouncing
			if (animalAction == 0 && animalHopping || animalAction == 2) {
				if (!isFacingCamera()) {
					if (animalAngle < 180) {
						rotateAnimal(-turnStep);
					} else {
						rotateAnimal(turnStep);
					}
				} else {

					animalHopping = false;
				}
			}
		} else {
			animalHopping = time - animalIdleSinceMs > idleDelayMs && !isFacingCamera();
			if (animalHopping) {
				setAnimalAction(0);
			}
		}
	}

	/**
	 * True for angles 356 to 360 with turnStep 4; 360 is the pose set by resetAnimalPose, and
	 * small angles such as 2 count as turned away until a turn wraps them to 358.
	 */
	public final boolean isFacingCamera() {
		int i = animalAngle - 360;
		if (Math.abs(i) <= turnStep) {
			return (true);
		}

		return (false);
	}

	/**
	 * level >> 2 picks the animal: levels 0 to 3 penguin, 4 to 7 seal, 8 to 11 bear, 12 to 15
	 * whale; the same type only reattaches its meshes, while a new type removes the old meshes and
	 * loads the new model on layer 2.
	 */
	public final void loadAnimal() {
		final int PENGUIN_TYPE = 0;
		final int SEAL_TYPE = 1;
		final int BEAR_TYPE = 2;
		int type = level >> 2;
		if (type == animalType) {
			for (int i = 0; i < animalPartCount; i++) {
				if (canvas.animalMeshes[i].getParent() == null) {
					canvas.world.addChild(canvas.animalMeshes[i]);
				}
			}
			resetAnimalPose();
			return;
		} else {
			for (int i = 0; i < animalPartCount; i++) {
				canvas.world.removeChild(canvas.animalMeshes[i]);
				canvas.animalMeshes[i] = null;
			}
		}
		animalType = type;

		if (animalType == PENGUIN_TYPE) {
			animalPartCount = canvas.loadModel(0, "/penguin.m3g", "/penguin_tex.png", false, false, null);
		} else {
			if (animalType == SEAL_TYPE) {
				animalPartCount = canvas.loadModel(0, "/seal.m3g", "/seal_tex.png", false, false, null);
			} else {
				if (animalType == BEAR_TYPE) {
					animalPartCount = canvas.loadModel(0, "/bear.m3g", "/bear_tex.png", false, false, null);
				} else {
					animalPartCount = canvas.loadModel(0, "/whale.m3g", "/whale_tex.png", false, false, null);
				}
			}
		}

		animalFrame = animalFrameTable[animalType][0] * animalSpeed;
		for (int i = 0; i < animalPartCount; i++) {
			canvas.animalMeshes[i].getAppearance(0).setLayer(2);
			canvas.world.addChild(canvas.animalMeshes[i]);
			canvas.world.setRenderingEnable(true);
		}
		resetAnimalPose();
	}

	/**
	 * Angle 360 matches the facing test in isFacingCamera.
	 */
	public final void resetAnimalPose() {
		animalAngle = 360;
		for (int c = 0; c < animalPartCount; c++) {
			canvas.animalMeshes[c].setTranslation(0.0F, 0.0F, 0.0F);
			canvas.animalMeshes[c].setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
		}
	}

	/**
	 * Fills the top and bottom halves with colours for level % 4 and centres the sky image at 5/12
	 * of the height.
	 */
	public final void drawSky(Graphics gc) {
		int horizon = (5 * canvas.height / 12);

		resources.graphics = gc;

		gc.setClip(0, 0, canvas.width, canvas.height);

		int sceneType = level % 4;

		if (sceneType == 0) {
			gc.setColor(0x9131FF);
		} else {
			if (sceneType == 1) {
				gc.setColor(0x4594E6);
			} else {
				if (sceneType == 2) {
					gc.setColor(0x1C39AF);
				} else {
					gc.setColor(0x4261FF);
				}
			}
		}

		gc.fillRect(0, 0, canvas.width, canvas.centerY);

		if (sceneType == 0) {
			gc.setColor(0xF7FFFF);
		} else {
			if (sceneType == 1) {
				gc.setColor(0xECECF0);
			} else {
				if (sceneType == 2) {
					gc.setColor(0xFEB19A);
				} else {
					gc.setColor(0xF8FFFF);
				}
			}
		}

		gc.fillRect(0, canvas.centerY, canvas.width, canvas.centerY);

		resources.drawImage(skyImage, canvas.centerX, horizon, Graphics.VCENTER | Graphics.HCENTER);
		gc.setColor(0);
	}

	/**
	 * Shows strings[0] with the 1-based level number as a timed box over the intro jingle.
	 */
	public final void showLevelIntro() {
		final int INTRO_MUSIC = 4;
		playMusic(INTRO_MUSIC, 1);
		showMessageBox(strings[0] + " " + (level + 1), MESSAGE_BOX_TIMED);
		sound.stop(1);
	}

	/**
	 * Builds the scene and board, offers to resume a saved match, then plays levels until one
	 * returns 0 or all levelCount are done; afterwards it frees the board and scene and asks for a
	 * name if the score earns a table slot.
	 */
	public final void playCampaign() {
		int oldState = beginLoading();

		canvas.initScene();
		addProgress(10);
		board = new GlobeGrid(this, canvas.world, 7, 10, 60);
		boolean lost = false;
		initBonusThresholds();
		endLoading(oldState);

		if (hasMatchRecord()) {
			if (showMessageBox(strings[8], MESSAGE_BOX_CHOICE)) {

				loadMatch();
			} else {
				deleteMatchRecord();
				resetProgress();
			}
		} else {
			resetProgress();
		}

		sound.stop(sound.current);

		while (!lost && level < levelCount) {
			showLevelIntro();
			// A quit from the pause menu also returns 0, so it ends the campaign like a loss.
			lost |= playLevel() == 0;
			if (!lost) {
				if (level < (levelCount - 1)) {
					showMessageBox(strings[2], MESSAGE_BOX_TIMED);
				}
				level++;
			}
		}

		playMusic(0, -1);
		if (lost) {
			showMessageBox(strings[1], MESSAGE_BOX_TIMED);
		} else {
			playMusic(6, 1);
			showMessageBox(strings[4], MESSAGE_BOX_MODAL);
			// After a full clear the level is left on the last index, not levelCount.
			level = levelCount - 1;
		}
		board.releaseMeshes();
		canvas.disposeScene();

		newScoreSlot = findScoreSlot(score);
		if (newScoreSlot < highScoreCount) {
			enterHighScore();
		}
		releaseTempImages();
	}

	public final void resetProgress() {
		level = 0;
		score = 0;
		scoreBeforeLevel = 0;
	}

	public final void deleteMatchRecord() {
		resources.deleteRecordStore("ac3dmatch");
	}

	/**
	 * Replaces the saved match with two records, the level and the score it started with, so a
	 * resumed match replays the level from that score.
	 */
	public final void saveMatch() {
		deleteMatchRecord();
		resources.openRecordStoreWrite("ac3dmatch");
		resources.addRecord(Integer.toString(level));
		resources.addRecord(Integer.toString(scoreBeforeLevel));
		resources.closeRecordStore();
	}

	/**
	 * Reads records 1 and 2 back; any failure starts from level 0 and leaves score unchanged.
	 */
	public final void loadMatch() {
		try {
			resources.openRecordStore("ac3dmatch", false);
			level = Integer.parseInt(resources.getRecord(1));
			score = Integer.parseInt(resources.getRecord(2));
			scoreBeforeLevel = score;
			resources.closeRecordStore();
		} catch (Exception e) {
			level = 0;
			System.out.println("WARNING: loading match failed!");
		}
	}

	public final boolean hasMatchRecord() {
		return (resources.recordStoreExists("ac3dmatch"));
	}

	/**
	 * Stacks the prompts around the centre using the current font height, then repaints only the
	 * name row's background before drawing the name, padded to maxNameLength with an underscore
	 * cursor while there is room.
	 */
	public final void drawNameEntry(Graphics gc) {

		String name = canvas.typedText;
		if (canvas.nameEntryActive) {
			if (name.length() < maxNameLength) {
				name = name + "_";
			}
		}
		String padded = padRight(name, maxNameLength);

		int line = canvas.centerY - 3 * resources.fontHeights[resources.currentFont];

		drawCenteredText(gc, strings[22], canvas.centerX, line);

		line += resources.fontHeights[resources.currentFont];
		drawCenteredText(gc, strings[3], canvas.centerX, line);

		line += resources.fontHeights[resources.currentFont];
		drawCenteredText(gc, "" + score, canvas.centerX, line);

		line += 2 * resources.fontHeights[resources.currentFont];
		drawCenteredText(gc, strings[20], canvas.centerX, line);

		line += 2 * resources.fontHeights[resources.currentFont];
		drawBackground(gc, 0, line - resources.fontHeights[resources.currentFont], canvas.width,
				3 * resources.fontHeights[resources.currentFont]);
		drawCenteredText(gc, padded, canvas.centerX, line);
		drawFooter(gc);
	}

	/**
	 * Splits the space below yOffset evenly among the rows, e.g. height 320, font 12 and offset 30
	 * give (320 - 12 - 30) / 10 = 27 pixels per row.
	 */
	public final void drawHighScores(Graphics gc) {
		drawScreen(gc);
		drawCenteredText(gc, strings[11], canvas.centerX, 1 + resources.halfHeight);
		int yOffset = 30;

		if (screenSizeClass == 0) {
			yOffset = 12;
		}
		int step = (canvas.height - resources.fontHeights[0] - yOffset) / highScoreCount;
		resources.graphics = gc;
		for (int c = 0; c < highScoreCount; c++) {
			String caption = Integer.toString(c + 1);
			int y = yOffset + c * step;
			resources.drawString(caption, 1, y, Graphics.TOP | Graphics.LEFT);
			resources.drawString(highScoreNames[c].toLowerCase(), canvas.width / 3, y, Graphics.TOP
					| Graphics.HCENTER);
			resources.drawString(Integer.toString(highScores[c]), canvas.width - 2, y,
					Graphics.TOP | Graphics.RIGHT);
		}

		drawFooter(gc);
	}

	public final void showHighScores() {
		drawScreen(canvas.backGraphics);
		drawHighScores(canvas.backGraphics);
	}

	/**
	 * Stays on the high-score screen until back is pressed; select does nothing here.
	 */
	public final void waitForBackPress() {
		state = stateHighScores;
		boolean exit = false;
		showHighScores();
		while (!exit) {
			canvas.beginFrame();

			if (isBackPressed()) {
				canvas.clearKeys();
				exit = true;
			}
			canvas.flush();
			canvas.frameDelay(100);
		}
	}

	public final void showNameEntry() {
		drawScreen(canvas.backGraphics);
		drawNameEntry(canvas.backGraphics);
	}

	/**
	 * Runs name entry until canvas.handleTextKey reports done, stores an empty entry as dashes,
	 * inserts and saves the score, shows the table, and restores the caller's state.
	 */
	public final void enterHighScore() {
		int oldState = state;
		state = stateNameEntry;
		canvas.letterIndex = 0;
		canvas.typedText = "";
		nameCursor = 0;
		showNameEntry();
		boolean exit = false;
		canvas.nameEntryActive = true;
		while (!exit) {
			canvas.beginFrame();
			Thread.yield();
			int keyEvent = canvas.pollKey();
			if (nameCursor <= maxNameLength || isSelectPressed() || isBackPressed()) {
				exit = canvas.handleTextKey(keyEvent);
			}
			drawNameEntry(canvas.backGraphics);
			canvas.flush();
			canvas.frameDelay(100);
		}

		if (canvas.typedText == "") {
			canvas.typedText = blankName();
		}

		insertHighScore(newScoreSlot, canvas.typedText.toLowerCase(), score);
		saveHighScores();

		waitForBackPress();
		state = stateNameEntry;
		state = oldState;
	}

	/**
	 * Moves rows c to count - 2 down by one, dropping the last row, then pads the name to
	 * maxNameLength; e.g. c = 3 of 10 moves rows 3 to 8 into 4 to 9.
	 */
	public final void insertHighScore(int c, String caption, int score) {
		for (int i = (highScoreCount - 2); i >= c; i--) {
			highScoreNames[i + 1] = highScoreNames[i];
			highScores[i + 1] = highScores[i];
		}

		while (caption.length() < maxNameLength) {
			caption += " ";
		}
		highScoreNames[c] = caption;
		highScores[c] = score;
	}

	/**
	 * maxNameLength dashes, "------" at 6, used for empty rows and unnamed entries.
	 */
	public final String blankName() {
		String blank = "";
		for (int i = 0; i < maxNameLength; i++) {
			blank += "-";
		}
		return (blank);
	}

	public final void clearHighScores() {
		for (int c = 0; c < highScoreCount; c++) {
			highScoreNames[c] = blankName();
			highScores[c] = 0;
		}
	}

	/**
	 * A missing store is created blank and the bar moves 30; reading an existing one moves it 3
	 * per row, also 30 for ten rows.
	 */
	public final void loadHighScores() {
		if (!resources.recordStoreExists("ac3dscores")) {
			clearHighScores();
			saveHighScores();
			addProgress(30);
		} else {
			readHighScores();
		}
	}

	/**
	 * Deleting and rewriting the store lets new record ids start again at 1, which readHighScores
	 * depends on: name then score for each row, ids 1 to 20.
	 */
	public final void saveHighScores() {
		resources.deleteRecordStore("ac3dscores");
		resources.openRecordStoreWrite("ac3dscores");
		for (int c = 0; c < highScoreCount; c++) {
			resources.addRecord(highScoreNames[c]);
			resources.addRecord("" + highScores[c]);
		}
		resources.closeRecordStore();
	}

	public final void readHighScores() {
		resources.openRecordStore("ac3dscores", false);
		int recordCount = 1;
		for (int c = 0; c < highScoreCount; c++) {
			highScoreNames[c] = resources.getRecord(recordCount++);
			highScores[c] = Integer.parseInt(resources.getRecord(recordCount++));
			addProgress(3);
		}
		resources.closeRecordStore();
	}

	/**
	 * Allocated with 20 entries by showMessageBox and dropped afterwards; wrappedLineCount is how
	 * many are filled.
	 */
	public String[] wrappedLines;
	public int wrappedLineCount;

	/**
	 * Greedy word wrap into wrappedLines: each line grows while its prefix fits maxWidth, then
	 * breaks after the last space before the overflow, or mid-word when there is none; newlines
	 * force a break. Returns the line count, or -1 when the array runs out, leaving
	 * wrappedLineCount unchanged.
	 */
	public int formatOnTheFly(String text, int maxWidth) {
		int c = 0;
		int i = 0;

		boolean end = false;
		while (!end) {
			while ((c < text.length()) && (resources.stringWidth(text.substring(0, c)) <= maxWidth)
					&& text.charAt(c) != '\n') {
				c++;
			}
			if ((c < text.length()) && (resources.stringWidth(text.substring(0, c)) > maxWidth)) {
				int spaceBefore = Math.max(0, c - 1);
				int lastSpace = spaceBefore;
				while (lastSpace > 0 && text.charAt(lastSpace) != ' ') {
					lastSpace--;
				}

				if (lastSpace == 0) {
					lastSpace = spaceBefore;
				}
				if (i == wrappedLines.length - 1) {
					return (-1);
				}
				// The kept line includes its trailing space; the rest of the text starts after it.
				wrappedLines[i++] = text.substring(0, lastSpace + 1);
				if (lastSpace + 1 < text.length()) {
					text = text.substring(lastSpace + 1, text.length());
				} else {
					text = "";
				}

				c = 0;
			} else {
				if ((c < text.length()) && (text.charAt(c) == '\n')) {
					wrappedLines[i++] = text.substring(0, c);
					if (c + 1 < text.length()) {
						text = text.substring(c + 1, text.length());
					} else {
						text = "";
					}
					c = 0;
				} else {
					if (i == wrappedLines.length - 1) {
						return (-1);
					}
					wrappedLines[i++] = text;
					end = true;
				}
			}
			end |= text.length() <= 0;
		}

		wrappedLineCount = i;
		return (i);
	}

	/**
	 * Choice boxes label both soft keys with strings[14] and strings[15]; other boxes only show
	 * strings[6] on the left.
	 */
	public final void drawControlHints(Graphics gc, int which) {
		resources.graphics = gc;
		if (which == MESSAGE_BOX_CHOICE) {
			resources.drawString(strings[14].toLowerCase(), 2, canvas.height - 3, Graphics.LEFT | Graphics.BASELINE);

			resources.drawString(strings[15].toLowerCase(), canvas.width - 1, canvas.height - 3, Graphics.RIGHT
					| Graphics.BASELINE);
		} else {
			resources.drawString(strings[6].toLowerCase(), 2, canvas.height - 3, Graphics.LEFT | Graphics.BASELINE);
		}
	}

	/**
	 * Uses the same button height and spacing per screen class as layoutMenu and centres the
	 * wrapped lines vertically, then draws the key hints for the current box type.
	 */
	public final void drawMessageBox() {

		int menuButtonHeight = 21;
		int menuLineSpace = 25;

		if (screenSizeClass == 1) {
			menuButtonHeight = 21;
			menuLineSpace = 12;
		} else {
			if (screenSizeClass == 0) {
				menuButtonHeight = 10;
				menuLineSpace = 6;
			}
		}

		int columnHeight = wrappedLineCount * menuButtonHeight + (wrappedLineCount - 1)
				* menuLineSpace;
		int top = (canvas.height - columnHeight) >> 1;

		drawScreen(canvas.backGraphics);
		resources.graphics = canvas.backGraphics;
		canvas.backGraphics.setClip(0, 0, canvas.width, canvas.height);
		for (int c = 0; c < wrappedLineCount; c++) {
			resources.drawString(wrappedLines[c].toLowerCase(), canvas.centerX, top + c
					* (menuButtonHeight + menuLineSpace), Graphics.VCENTER
					| Graphics.HCENTER);
		}
		drawControlHints(canvas.backGraphics, messageType);
	}

	public int messageType;
	public static final int MESSAGE_BOX_TIMED = 0;
	public static final int MESSAGE_BOX_MODAL = 1;
	public static final int MESSAGE_BOX_CHOICE = 2;

	/**
	 * Wraps the caption to about three quarters of the screen width, e.g. centerX 120 gives 60 * 2
	 * + 60 = 180, then waits: timed boxes close after 3 s or on select, modal ones only on select,
	 * choice ones on select (true) or back (false).
	 */
	public final boolean showMessageBox(String caption, int type) {
		messageType = type;
		wrappedLines = new String[20];
		formatOnTheFly(caption, 2 * (canvas.centerX >> 1) + (canvas.centerX >> 1));

		drawMessageBox();
		boolean ret = false;
		// The state stays stateMessage after the box closes; callers that need another state set
		// it themselves.
		state = stateMessage;
		canvas.flush();
		boolean exit = false;
		long t = System.currentTimeMillis();
		while (!exit) {
			canvas.beginFrame();
			if (type == MESSAGE_BOX_TIMED) {
				exit |= System.currentTimeMillis() - t > 3000L;
			}
			if (isSelectPressed()) {
				clearSelectKeys();
				exit = true;
				ret = true;
			} else {
				if (type == MESSAGE_BOX_CHOICE) {
					if (isBackPressed()) {
						clearBackKeys();
						exit = true;
						ret = false;
					}
				}
			}

			canvas.frameDelay(100);
		}

		wrappedLines = null;
		return (ret);
	}

	/**
	 * Like CreateBlockAppearance but loads the image itself and repeats the texture across S while
	 * clamping T; the polygon mode is set whenever a file name is given, even if loading failed,
	 * and culling is left at its default.
	 */
	public Appearance CreateStandardAppearance(String textureFileName, int blend, int diffuseColor, byte[] textureData) {
		boolean useDepth = blend != CompositingMode.ALPHA;
		Appearance ap = new Appearance();
		CompositingMode compmode = new CompositingMode();
		compmode.setBlending(blend);
		compmode.setAlphaThreshold(0.1F);
		compmode.setDepthWriteEnable(useDepth);

		ap.setCompositingMode(compmode);
		Image image = null;
		if (textureFileName != null) {
			if (textureData == null) {
				try {
					image = Image.createImage(textureFileName);
				} catch (IOException e) {
					System.out.println("texture loading failed: " + textureFileName);
				}
			} else {
				resources.loadImageEncoded(textureImage, textureFileName, textureData, 1);
				image = resources.images[textureImage];
			}
			if (image != null) {
				Texture2D tex = new Texture2D(new Image2D(Image2D.RGBA, image));
				tex.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_CLAMP);
				tex.setBlending(Texture2D.FUNC_MODULATE);
				tex.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
				ap.setTexture(0, tex);
			}
			PolygonMode polymode = new PolygonMode();

			polymode.setWinding(PolygonMode.WINDING_CCW);
			polymode.setPerspectiveCorrectionEnable(false);
			ap.setPolygonMode(polymode);
		}
		if (diffuseColor != -1) {
			Material material = new Material();

			material.setColor(Material.AMBIENT, diffuseColor);

			ap.setMaterial(material);
		}
		return (ap);
	}

	/**
	 * Sets every field to its start value; the canvas, graphics, sound player and game thread are
	 * only built when canvas is null, and starting the thread begins runGame at once on it.
	 */
	public void VSERV_BCI_orgApp_Start_000() {
		gameThread = null;
		started = false;
		noState = -1;
		stateInit = 0;
		stateMenu = 1;
		statePlaying = 2;
		stateLoading = 3;
		stateCredits = 7;
		stateNameEntry = 12;
		stateHighScores = 13;
		stateMessage = 16;
		state = noState;
		cameraX = 0.0F;
		cameraY = 92.0F;
		cameraZ = 190.0F;
		cameraPitch = -6;
		moveDirection = 0;
		fallLimit = 3;
		fallSteps = fallLimit;
		bonusThresholds = new int[5];
		flat_tex_factor = 1.0F / 1000.0F;
		flat_tex_bias = new float[] { 1.0F / 2000.0F, 1.0F / 2000.0F };
		stringCapacity = 512;
		menuCount = 3;
		menuItemCounts = new int[] { 5, 3, 2 };
		// Rows show these string indices; -1 in the sound menu is the volume row.
		menuItemIds = new int[][] { { 5, 10, 11, 12, 13 }, { 10, 12, 18 }, { 10, -1 } };
		menuItemY = new int[menuCount][];
		menuItemX = new int[menuCount][];
		menuSelection = new int[menuCount];
		strings = new String[stringCapacity];
		levelCount = 16;
		languageCodes = new String[] { "E", "I", "F", "D", "S", "P" };

		languageNames = new String[] { "English", "Italiano", "Français", "Deutsch", "Español",
				"Português" };
		languageEnabled = new boolean[] { true, true, true, true, true, true };
		languageIndex = 0;
		wheelStep = 6;
		
		appReady = false;
		shortBlinkMs = 100;
		longBlinkMs = 2000;
		longBlinkActive = true;
		menuImage = 0;
		spareImage = 1;
		selectorImage = 2;
		spareImage2 = 3;
		skyImage = 4;
		textureImage = 5;
		// Image slots 0 to 7; loadingImage is 6 and tempImage is 7, with releaseTempImages also
		// freeing slot 8.
		loadingImage = textureImage + 1;
		tempImage = loadingImage + 1;
		soundActive = false;
		themeIndex = 0;
		currentMusic = 0;
		creditLines = new String[stringCapacity];
		scrolling = false;
		scrollSpeedBase = 2;
		scrollSpeedMax = 5;
		scrollSpeed = scrollSpeedBase;
		startedOnce = false;
		activeBlocks = new TerrainTile[3];
		nextBlocks = new TerrainTile[3];
		fastDrop = false;
		dropHeight = new float[1];
		fallIntervalMs = 50;
		blockX = 58.0F;
		blockBaseY = 145.0F;
		swayOffset = 0;
		swayStep = -5;
		blocksVisible = false;
		board = null;
		animalType = -1;
		animalPartCount = 0;
		animalSpeed = 33;
		// One row per animal type; entries 0 to 5 are frame boundaries, so action n runs from
		// entry n to n + 1, giving five actions.
		animalFrameTable = new int[][] { { 5, 35, 65, 95, 130, 165 }, { 0, 30, 55, 80, 110, 185 },
				{ 0, 40, 100, 140, 170, 200 }, { 0, 20, 60, 95, 130, 170 } };
		animalAction = -1;
		animalStepDelays = new long[] { 25, 25, 25, 25 };
		idleDelayMs = 0;
		animalAngle = 0;
		turnStep = 4;
		lastAnimateMs = 0;
		animalHopping = false;
		maxNameLength = 6;
		highScoreCount = 10;
		highScoreNames = new String[highScoreCount];
		highScores = new int[highScoreCount];
		if (canvas == null) {
			display = Display.getDisplay(this);
			canvas = new SceneCanvas(this);
			canvas.setFullScreenMode(true);
			resources = new GameGraphics(canvas);
			sound = new SoundPlayer(resources);
			canvas.resizeBuffer(500, 500);
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	protected void startApp() {
		new VSERV_BCI_CLASS_000(this).showAtStart();
	}

	/**
	 * The falling group's current height, started from spawnBlocks' return and lowered by
	 * dropBlocks; it is passed to board.dropBlock as the array itself.
	 */
	public float dropHeight[];
	public long fallIntervalMs;

	public boolean fastDrop;

	public static final int FALLING_BLOCK_NUM = 3;
	public TerrainTile[] activeBlocks;
	public TerrainTile[] nextBlocks;

	public GlobeGrid board;
	public boolean blocksVisible;
	/**
	 * Board column and row of the group's rightmost cell, set by castBlockVectorIntoIglooMatrix.
	 */
	public int boardX;
	public int boardY;
	public int animalType;
	public int animalPartCount;
	public int animalSpeed;

	public int[][] animalFrameTable;
	public int animalFrame;

	public int animalAction;	
			
	public long[] animalStepDelays;

	public long idleDelayMs;
	public long animalIdleSinceMs;

	public int animalAngle;
	public int turnStep;
	public long lastAnimateMs;
	public boolean animalHopping;

	/**
	 * Reset to 0 at the start of name entry; while it is at most maxNameLength, or a soft key is
	 * held, keys go to canvas.handleTextKey.
	 */
	public int nameCursor;
	public int maxNameLength;

	/**
	 * Slot from findScoreSlot that enterHighScore inserts into.
	 */
	public int newScoreSlot;

	public int highScoreCount;
	public String[] highScoreNames;
	public int[] highScores;

}
