/*
 * Runs a rolling-ball shooting game and its menus on a 240x320 virtual canvas that is centred on
 * the real screen. One game thread repeats run every 25 ms: it reads the key code that keyPressed
 * stored in keyAction, lets handleKeyAction change gameState (enterState then prepares the new
 * state), moves the ball, and calls repaint so that paint draws the current state. In play,
 * initLevel builds a level from a wall grid file and an object position file. The ball then
 * travels in straight segments from startX/startY at aimAngle; checkBallCollision reflects it off
 * walls and blocks and starts a new segment at each bounce. High scores and the sound flag are
 * kept in two RecordStores, and the static setters at the end store images and sizes that the
 * drawing and collision code read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static, so the game thread, the UI callbacks (keyPressed, keyReleased,
 * commandAction, hideNotify) and the static setters all read and write the same fields with no
 * locking.
 */
public final class RollerBallCanvas extends GameCanvas implements Runnable, CommandListener {
	/**
	 * Used to switch the visible Displayable between this canvas and the name TextBox, and to
	 * quit.
	 */
	private static RollerBallMidlet	midlet;
	private Thread			gameThread;
	private static int 		screenWidth;
	private static int 		screenHeight;
	private static int 		canvasWidth;
	private static int 		canvasHeight;
	/**
	 * Codes that appear in the code: 0 splash, 1 loading (drawn only by paint), 2 main menu, 3
	 * settings, 4 high scores, 5 help, 6 about, 7 in game, 8 paused, 9 time's up, 10 level
	 * complete, 11 all levels done, 12 quit confirmation.
	 */
	private static int 		gameState;
	/**
	 * 1 means aiming with the ball at rest, 2 means the ball is rolling; resetBall always returns
	 * it to 1.
	 */
	private static int		shotState;
	/**
	 * Half the difference between screen and canvas size. It is negative on screens smaller than
	 * 240x320, e.g. a 176-pixel-wide screen gives -32.
	 */
	private static int 		offsetX;
	private static int 		offsetY;
	/**
	 * frameTime is stamped at the start of each loop pass, and frameDuration is the measured work
	 * time that run subtracts from the 25 ms frame budget.
	 */
	private static long 	frameTime;
	private static long 	frameDuration;
	private Random 			random;
	
	/**
	 * Holds the last pressed key as 6 (left soft), 7 (right soft) or a KEY_NUMx constant. Zero
	 * means nothing is pending. It is cleared after handling, except while aiming, where it is
	 * kept so that a held key repeats every frame.
	 */
	private static int 		keyAction = 0;
	
	// Referenced files
	private static Image 	titleImage;
	private static Image	headerImage;
	private static Image	pauseIcon;
	private static Image[]	fontImages;
	private static Image	smallFont;
	private static Image	itemImage;
	private static Image	selectedItemImage;
	private static Image	menuBackground1;
	private static Image	menuBackground2;
	private static Image	leftArrow;
	private static Image	rightArrow;
	private static Image	bottomStripe;
	private static Image	aboutLogo;
	private static Image	splashLogo;
	private static Image	helpImage;
	private static int		menuItemCount;
	private static int		menuSelection;
	private static int		helpPage;
	private static boolean	gameInProgress;
	private static boolean	firePressed;
	/**
	 * Index 1 is the sound flag (1 on, 0 off). The whole array is record 1 of the SETTING1 store.
	 */
	private static byte[] 	settings = new byte[2];	// 1 -> Sound
	/**
	 * drawSmallText looks a character up here. Its index selects a 7-pixel cell in the smallFont
	 * strip and its advance in charWidths, plus one pixel of spacing.
	 */
	private static String 		fontChars = "0123456789-";
	private static byte[] 		charWidths = { 7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7 };
	/**
	 * Both arrays are built once, on the first entry to the help state.
	 */
	private static String[]		helpTexts;
	private static String[]		scoreTexts;
	
	private static Image 	transitionImage;
	private static Image	ballImage;
	private static Image[]	tileImages;
	private static Image[]	starImages;
	private static Image[]	blockImages;
	private static Image[]	frameImages;
	private static Image[]	worldImages;
	private static Image	clockImage;
	private static Sprite	arrowSprite;
	private static Image	ballShadow;
	private static Image[] 	diamondImages;
	private static Image[]	singleDiamondImages;
	private static Image	holeImage;
	private static Image[]	mineImages;
	private static Image 	blastImage;
	private static Image	fanImage;
	
	/**
	 * Counts frames since the last state change. It drives the splash timing, the
	 * 20-pixel-per-frame slide-in of overlays, and the 10-frame fall into a hole.
	 */
	private static int		stateFrames;
	/**
	 * Cycles 0..20 and drives the blinking "LOADING" dots and the "PRESS '5'" prompt.
	 */
	private static int		loadingFrame;
	
	// Level specific declarations
	private static int		level;
	private static int		loadedLevel;
	/**
	 * 0 for levels 1-5, 1 for 6-10 and 2 from 11 on. It picks the frame art and background, and it
	 * is also the image index that object states start at.
	 */
	private static int		worldIndex;
	/**
	 * A 12x10 wall grid. 0 is empty and 1-3 index tileImages; collisions and drawing map cell
	 * (row, col) to boardX + col*cellWidth, boardY + row*cellHeight.
	 */
	private static byte[][]	grid;
	/**
	 * Maps play order to resource file ids, so the third level played loads LEVEL5.txt and
	 * xandy5.txt.
	 */
	private int[] 			levelIds = { 1, 2, 5, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
	
	private static int[] 	starX;
	private static int[] 	starY;
	/**
	 * The same state scheme holds for stars, blocks, diamonds and single diamonds. A value of 0 or
	 * more is an image index. -10 to -2 mean just collected: the value rises by one each frame
	 * while the score text floats up. -1 means gone and not drawn.
	 */
	private static byte[] 	starState;
	private static byte		starCount;
	
	private static int[] 	blockX;
	private static int[] 	blockY;
	/**
	 * Indexed by a block's state; it gives the side length of a square block centred on
	 * blockX/blockY.
	 */
	private static int[] 	blockSizes;
	private static byte[] 	blockState;
	private static byte		blockCount;
	
	private static int[] 	diamondX;
	private static int[] 	diamondY;
	private static byte[]	diamondState;
	private static byte		diamondCount;
	
	private static int[] 	singleDiamondX;
	private static int[] 	singleDiamondY;
	private static byte[]	singleDiamondState;
	private static byte		singleDiamondCount;
	
	private static int[]	mineX;
	private static int[]	mineY;
	private static byte[]	mineState;
	/**
	 * Animation frame per mine. While a mine explodes it also indexes 64-pixel frames of
	 * blastImage.
	 */
	private static byte[]	mineFrame;
	private static byte		mineCount;
	
	private static int[] 	fanX;
	private static int[] 	fanY;
	/**
	 * -1 marks an unused slot, and 0..2 is the current animation frame of an active fan.
	 */
	private static byte[]	fanState;
	
	/**
	 * A holeX of -1 marks an unused slot; initLevel resets all slots before loadLevelObjects fills
	 * the level's holes.
	 */
	private static int[] 	holeX;
	private static int[] 	holeY;
	
	/**
	 * Ball position saved every other frame while rolling. A negative lastX flags that the ball is
	 * falling into a hole, and its absolute value is the spot the ball returns to.
	 */
	private static int		lastX;
	private static int		lastY;
	
	/**
	 * Stars, blocks, diamonds and single diamonds not yet collected. The level is complete when
	 * this reaches 0 once the ball stops.
	 */
	private static int		itemsLeft;
	private static int		cellWidth;
	private static int		cellHeight;
	/**
	 * The ball is always at startX/startY plus travelStep pixels along aimAngle. A bounce or a fan
	 * moves the start to the ball and sets travelStep to 0, so each segment is a straight line.
	 */
	private static int 		ballX;
	private static int 		ballY;
	private static int 		startX;
	private static int 		startY;
	private static int 		travelStep;
	/**
	 * In degrees, with 0 pointing to +x. Because y grows downward, 90 moves the ball down the
	 * screen.
	 */
	private static int		aimAngle;
	/**
	 * While aiming it is both the turning speed (up to 20 degrees per frame) and the fire charge.
	 * While rolling it is the number of one-pixel steps taken per frame.
	 */
	private static int		shotPower;
	private static int		shotTick;
	private static int		ballRadius;
	/**
	 * Top-left corner of the playfield in canvas coordinates; the side walls sit boardX in from
	 * each canvas edge.
	 */
	private static int 		boardX = 20;
	private static int 		boardY = 55;
	
	/**
	 * The tip of the dotted aim line is 10 pixels ahead of the ball; the tail is 15 pixels behind,
	 * plus twice the charge while fire is held.
	 */
	private static int		aimEndX;
	private static int		aimEndY;
	private static int		aimTailX;
	private static int		aimTailY;
	
	/**
	 * Times are in seconds except startTime, which is in milliseconds. Remaining time = timeLimit
	 * - (elapsedTime + seconds since startTime), so a pause is resumed by moving the used time
	 * into elapsedTime and restarting startTime.
	 */
	private static long		timeRemaining;
	private static long 	startTime;	
	private static long		elapsedTime;
	private static long		timeLimit;
	
	private TextBox 	nameInput;
	private Command 	okCommand;
	private Command 	cancelCommand;
	
	private String		playerName;
	/**
	 * Five entries sorted highest first, mirrored in records 1..5 of the SCORE store.
	 */
	private String[]	highScoreNames = { "", "", "", "", "" };
	private int 		score;
	private int[]	 	highScores = { 0, 0, 0, 0, 0 };
	private RecordStore recordStore;
	
	// Audio
	private static InputStream 	midiStream;
	/**
	 * Slot 0 is the looping splash tune and slot 1 the in-game music; stopMusic only stops them,
	 * so slot 1 is reused.
	 */
	private static Player[] 	players;
	
	private static String timeText = "";
	
	// Glyph widths per font
	private static final int[][] FONT_LUT = {
        {5, 6, 8, 8, 10, 10, 4, 7, 7, 7, 9, 6, 7, 5, 8, 9, 6,
         9, 9, 9, 9, 9, 9, 9, 9, 5, 6, 7, 8, 7, 9, 10, 9,
         9, 9, 9, 8, 8, 9, 9, 5, 9, 9, 8, 10, 9, 9, 9,
         9, 9, 9, 9, 9, 9, 11, 9, 9, 9, 7, 8, 7,
		 8, 9, 7, 8, 8, 8, 8, 8,
		 7, 8, 8, 5, 6, 8, 5, 11, 8, 8, 8, 8, 8, 8, 7, 8, 8, 11, 8, 8, 7, 7, 5, 7, 7,
         0, 0
        },

        {},

        {5, 8, 14, 10, 11, 12, 5, 7, 7, 7, 11, 5, 9, 5, 11, 12, 5,
         11, 11, 11, 11, 11, 12, 11, 12, 5, 5, 10, 8, 10, 11, 13, 13,
         13, 12, 13, 12, 12, 13, 12, 5, 8, 12, 11, 15, 14, 14, 12, 14, 12,
         12, 13, 12, 12, 15, 14, 14, 12, 8, 11, 8, 13, 10, 6, 11,
         10, 10, 10, 10, 9, 10, 10, 5, 7, 10, 5, 13, 10, 11, 10,
         10, 8, 10, 9, 10, 10, 14, 11, 10, 10,
         8, 5, 8, 10, 0, 0
        },
	};
	
	/**
	 * Pairs of glyph cell width and height per font, read at font*2 and font*2+1: font 0 uses
	 * 11x12 cells and font 2 uses 15x18.
	 */
	private static final int[] FONT_CELL_SIZES = {11, 12, 20, 17, 15, 18};
	/**
	 * Sine of 0..90 degrees in fixed point, where 16384 (2^14) stands for 1.0; callers multiply by
	 * a distance and shift right by 14. For example, sin(30) = 8192, so 10 * 8192 >> 14 = 5
	 * pixels.
	 */
	private static final short[] SIN_TABLE = { 0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516, 
		4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923, 9162, 9397, 9630, 
		9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176, 12365, 12551, 12733, 12911, 13085, 13255, 
		13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598, 14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 
		15668, 15749, 15826, 15897, 15964, 16026, 16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384 };
	
	public RollerBallCanvas(RollerBallMidlet midlet) {
        // false keeps ordinary key events flowing to keyPressed instead of suppressing them for
        // getKeyStates.
        super(false);
        setFullScreenMode(true);
        
        RollerBallCanvas.midlet = midlet;
        this.random  = new Random();
        screenWidth    = getWidth();
        screenHeight   = getHeight();
        canvasWidth  = 240;
        canvasHeight = 320;
        // Centres the fixed 240x320 layout; paint translates by these offsets so all drawing uses
        // canvas coordinates.
        offsetX     = (screenWidth - canvasWidth) >> 1;
        offsetY     = (screenHeight - canvasHeight) >> 1;
 
        loadHighScores();
		
		/// Load settings
		try {            
		    // On the first run the default settings array is stored as record 1 (sound flag 0, so
		    // off); afterwards record 1 replaces the array.
		    recordStore = RecordStore.openRecordStore( "SETTING1", true );
	        
	        if( recordStore.getNumRecords() == 0 ) {
				recordStore.addRecord(settings, 0, settings.length);
			}
			
			else {
				settings = recordStore.getRecord(1);
			}
		}
		
		catch( Exception e ) { }
        
        // Load referenced files
        try {        	
        	splashLogo = Image.createImage("/res320x240/nextwavelogo.png");
    	    
	    	// The array must exist before playMusic and stopMusic index it.
	    	players = new Player[2];
	    	
	        menuBackground1 	= Image.createImage("/res320x240/menuBg1.png");
	    	menuBackground2 	= Image.createImage("/res320x240/menuBg2.png");
	    	
	        // Slot 1 stays null, matching the empty width row for font 1.
	        fontImages = new Image[3];
	        fontImages[0] = Image.createImage("/res320x240/font0.png");
	        fontImages[2] = Image.createImage("/res320x240/font2.png");
	        
	        titleImage 		= Image.createImage("/res320x240/name.png");
	        headerImage 	= Image.createImage("/res320x240/name1.png");
	        pauseIcon 		= Image.createImage("/res320x240/name2.png");
	        
	        // The splash state. The loop holds it until stateFrames is raised to 50 or more, and
	        // then waits for a press of 5.
	        gameState = 0;
	        
	        new AssetLoader().start();
	        // This plays only when the stored sound flag is 1.
	        playMusic(0);
        }
        
        catch(Exception e) { }

        // Started last, so run sees every field already set; run exits when gameThread no longer
        // refers to its own thread.
        gameThread  = new Thread(this);
        gameThread.start();
    }
	
	public final void commandAction(Command c, Displayable d) {
		// Called by the name TextBox that handleKeyAction shows when a finished game beats the
		// fifth score. An empty name leaves the box on screen.
		if( c == okCommand ) {
			if( nameInput.getString() != null && nameInput.getString().length()>0 ) {
				playerName = nameInput.getString();
				
				nameInput.removeCommand(okCommand);
				nameInput.removeCommand(cancelCommand);
				
				okCommand = null;
				cancelCommand = null;
				nameInput = null;
			
				// The new score replaces the last entry and then bubbles up. With
				// [500,300,200,100,50] and 250: slot 4 becomes 250, swaps past 100 and 200, and
				// stops below 300, giving [500,300,250,200,100].
				if( score > highScores[4] ) {
					highScores[4] 	 = score;
					highScoreNames[4] = playerName;
					
					int index = 4;
					while( index > 0 ) {
						if( highScores[index] > highScores[index - 1] ) {
							// The value moving up is always the new entry, so the swap can write
							// score and playerName instead of saving the displaced pair.
							final int newScore 	= score;
							final String newName  = playerName;
							
							highScores[index] 	 = highScores[index - 1];
							highScoreNames[index] = highScoreNames[index - 1];
							highScores[index - 1] = newScore;
							highScoreNames[index - 1] = newName;
							
							--index;
						}
						
						else
							index = 0;
					}
				}
				
				try {
					ByteArrayOutputStream baos;
					DataOutputStream dos;
					byte[] scores;
				    recordStore = RecordStore.openRecordStore( "SCORE", true );
		
			        // All five entries are rewritten as records 1..5, each an int followed by a
			        // UTF string, which is the layout loadHighScores reads back.
			        for( int index = 1; index < 6; index++ ) {
						baos = new ByteArrayOutputStream( 60 );
						dos  = new DataOutputStream( baos );
					
						dos.writeInt( highScores[index - 1] );
						dos.writeUTF( highScoreNames[index - 1] );
						dos.flush( );
						dos.close( );
					
						scores = baos.toByteArray( );
						baos.close( );
					
						recordStore.setRecord( index, scores, 0, scores.length );
					}
				}
				
				catch( Exception e ) {
					
				}
				
				// Clearing gameInProgress gives the main menu its 5-item layout without Continue.
				gameInProgress = false;
				gameState = 2;
				enterState();
				midlet.display.setCurrent(midlet.gameCanvas);
			}
		}
		
		else if( c == cancelCommand ) {
			nameInput.removeCommand(okCommand);
			nameInput.removeCommand(cancelCommand);
			
			okCommand = null;
			cancelCommand = null;
			nameInput = null;
			gameInProgress = false;
			gameState = 2;
			enterState();
			midlet.display.setCurrent(midlet.gameCanvas);
		}
	}
	
	private final void loadHighScores() {
		try {
			/// Load high scores
			recordStore = RecordStore.openRecordStore( "SCORE", true );
			
			// An empty store gets five "None"/0 records. MIDP assigns them ids 1..5, which map to
			// table slots 0..4.
			if( recordStore.getNumRecords() == 0 ) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream( 60 );
				DataOutputStream dos = new DataOutputStream( baos );
				
				dos.writeInt( 0 );
				dos.writeUTF( "None" );
				dos.flush( );
				dos.close( );

				final byte[] scores = baos.toByteArray( );
				baos.close( );
				for( int index = 0; index < highScores.length; index++ ) {
					highScores[index] 	 = 0;
					highScoreNames[index] = "None";
					
					recordStore.addRecord(scores, 0, scores.length);
				}
			}
			
			else {
				// Reads from the highest record id down to 1, storing record n in slot n-1; this
				// relies on the store holding only ids 1..5.
				int index = recordStore.getNextRecordID() - 1;
				
				while( index > 0 ) {
					final byte[] data = recordStore.getRecord(index);
					final DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data, 0, data.length ) );
			    
					highScores[index - 1] 		= dis.readInt( );
					highScoreNames[index - 1] 	= dis.readUTF( );
					
					dis.close( );
					--index;
				}
			}
			recordStore.closeRecordStore();
		}
		
		catch( Exception e ) {
			
		}
	}
	
	private final void saveSettings() {
		try {            
		    recordStore = RecordStore.openRecordStore( "SETTING1", true );
	        // Overwrites the single settings record written by the constructor.
	        recordStore.setRecord(1, settings, 0, settings.length);
		}
		
		catch( Exception e ) { }
	}
	
	private void playMusic(int id) {
		// Sound flag off means no player is created or started.
		if( settings[1] != 1 )
			return;
		
		switch( id ) {
			case 0:
				// The splash stream is opened once and then kept; a new looping MIDI player is
				// made from it on each call.
				if( midiStream == null )
					midiStream = getClass().getResourceAsStream("/res320x240/splash.mid");

				try {					
					players[id] = Manager.createPlayer(midiStream, "audio/midi");
					players[id].setLoopCount(-1);
					players[id].start();
				}
				
				catch( Exception e ) { }
				break;
			case 1:
				try {
					// The game music player is created once; later calls only restart it, since
					// stopMusic leaves it allocated.
					if( players[id] == null ) {
						midiStream = getClass().getResourceAsStream("/res320x240/backgroundMusic.mid");
						players[id] = Manager.createPlayer(midiStream, "audio/midi");
						players[id].setLoopCount(-1);
					}
					players[id].start();
				}
		
				catch(Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}
	
	private static void stopMusic() {
		try {
			// Only players in the STARTED state are stopped, so calling this before any music has
			// played does nothing.
			if( players[0] != null && players[0].getState() == Player.STARTED )
				players[0].stop();
			
			if( players[1] != null && players[1].getState() == Player.STARTED )
				players[1].stop();
		}
		
		catch(Exception e) {
			e.printStackTrace();	
		}
	}
	
	// Level specific methods
	private final void initLevel() {
		// Initialize all necessary objects
		if( level > levelIds.length )
			level = 1;
		
		// Together with the check above, this wraps a level past the end of levelIds back to 1 and
		// clamps zero or negative levels to 1.
		if( level <= 0 )
			level = 1;
		
		// Builds the current level: it picks the world, loads art and object arrays as the level
		// grows, reads the grid and object positions, places the ball, starts the timer and enters
		// aiming. Counts are zeroed first so a failed object read leaves an empty level.
		blockCount 	= 0;
		starCount 	= 0;
		diamondCount	= 0;
		singleDiamondCount = 0;
		itemsLeft   	= 0;
		
		boolean worldChanged = false;
		
		try {
			// worldIndex -1 guarantees that the first call sees a world change and loads the frame
			// images.
			if( worldImages == null ) {
				worldImages 	= new Image[3];
				frameImages 	= new Image[4];
				worldIndex  	= -1;
			}
			
			if( level < 6 ) {
				if( worldIndex != 0 )
					worldChanged = true;
				worldIndex = 0;
			}
			
			else if( level < 11 ) {
				if( worldIndex != 1 )
					worldChanged = true;				
				worldIndex = 1;
			}
			
			else {
				if( worldIndex != 2 )
					worldChanged = true;				
				worldIndex = 2;
			}
			
			// Frame art is swapped only when the world changes. Slot 1 is never filled, and paint
			// draws the frame only once slot 3 is loaded.
			if( worldChanged ) {
				frameImages[0] = null;
				frameImages[1] = null;
				frameImages[2] = null;
				frameImages[3] = null;
				
				frameImages[0]  = Image.createImage("/res320x240/WORLD"+worldIndex+"/sideBand"+worldIndex+".png");
				frameImages[2]  = Image.createImage("/res320x240/WORLD"+worldIndex+"/leftFrame"+worldIndex+".png");
				frameImages[3]  = Image.createImage("/res320x240/WORLD"+worldIndex+"/rightFrame"+worldIndex+".png");
			}
			
			if( worldImages[worldIndex] == null )
				worldImages[worldIndex] = Image.createImage("/res320x240/WORLD"+worldIndex+"/world"+worldIndex+".png");
			
			// Object kinds are unlocked cumulatively: diamonds from level 2, single diamonds from
			// 3, holes from 4, and mines and fans from 5. Each kind's images and position arrays
			// are loaded once and kept.
			if( level > 1 ) {
				if( diamondImages == null ) {
					diamondImages = new Image[3];
					for( byte index = 0, length = (byte)diamondImages.length; index < length; ++index )
						diamondImages[index] = Image.createImage("/res320x240/diamond"+index+".png");
					
					diamondX = new int[10];
					diamondY = new int[diamondX.length];
					diamondState = new byte[diamondX.length];
				}
				
				if( level > 2 ) {
					if( singleDiamondImages == null ) {
						singleDiamondImages = new Image[4];
						for( byte index = 0, length = (byte)singleDiamondImages.length; index < length; ++index )
							singleDiamondImages[index] = Image.createImage("/res320x240/singleDiamond"+index+".png");
			
						singleDiamondX = new int[24];
						singleDiamondY = new int[singleDiamondX.length];
						singleDiamondState = new byte[singleDiamondX.length];
					}
					
					if( level > 3 ) {				
						if( holeImage == null ) {
							holeImage = Image.createImage("/res320x240/hole0.png");
							holeX = new int[2];
							holeY = new int[holeX.length];
						}
						
						else if( level == 15 && holeX.length < 8 ) {
							holeX = new int[8];
							holeY = new int[holeX.length];
						}
						
						if( level > 4 ) {
							if( mineImages == null ) {
								mineImages  = new Image[2];
								mineImages[0] = Image.createImage("/res320x240/mine0.png");
								mineImages[1] = Image.createImage("/res320x240/mine1.png");
								blastImage  = Image.createImage("/res320x240/blast.png");
								mineX 		= new int[5];
								mineY 		= new int[mineX.length];
								mineState 	= new byte[mineY.length];
								mineFrame 	= new byte[mineY.length];
								fanX 	 	= new int[2];
								fanY 	 	= new int[fanX.length];
								fanState 	= new byte[fanX.length];
								fanImage 	= Image.createImage("/res320x240/fan.png");
							}
							
							else if( level == 15 && fanX.length < 5 ) {
								fanX 	= new int[5];
								fanY 	= new int[fanX.length];
								fanState = new byte[fanX.length];
							}
						}
					}
				}
			}
		}
		
		catch( Exception e ) { }
		
		// The grid file is read only when the level changes, so retrying after time's up reuses
		// the grid already in memory.
		if( loadedLevel != level  ) {
			loadLevel(levelIds[level - 1]);
		}
		
		loadedLevel = level;
		
		if( starX == null ) {
			starX 	 = new int[108];
			starY 	 = new int[starX.length];
			starState = new byte[starX.length];
		}
		
		// One pass of 108 resets every object kind at indices below each array's length. A byte
		// index is enough because no array here is longer than 127. Each state is set to the
		// world's image index. Single diamonds in levels with id over 13 use image 3. World-0
		// mines use image 0 and the other worlds image 1.
		for( byte index = 0, length = (byte)starState.length; index < length; ++index ) { 
			switch( worldIndex ) {
				case 0: 
					starState[index] = 0;
					
					break;
				case 1:
					starState[index] = 1;
					
					break;
				case 2:
					starState[index] = 2;
					
					break;
			}
			
			if( diamondImages != null && index < diamondX.length ) {
				switch( worldIndex ) {
					case 0: 
						diamondState[index] = 0;
						
						break;
					case 1:
						diamondState[index] = 1;
						
						break;
					case 2:
						diamondState[index] = 2;
						
						break;
				}
			}
				
			if( singleDiamondImages != null && index < singleDiamondX.length ) {
				switch( worldIndex ) {
					case 0: 
						singleDiamondState[index] = 0;
						
						break;
					case 1:
						singleDiamondState[index] = 1;
						
						break;
					case 2:
						singleDiamondState[index] = 2;
						
						if( levelIds[level - 1] > 13 )
							singleDiamondState[index] = 3;						
						break;
				}
			}
				
			if( mineImages != null && index < mineX.length  ) {
				switch( worldIndex ) {
					case 0: 
						mineState[index] = 0;
						
						break;
					case 1:
						mineState[index] = 1;
						
						break;
					case 2:
						mineState[index] = 1;
						
						break;
				}
			}
			
			// Hole and fan slots are marked unused here; loadLevelObjects turns on only those in
			// the level file.
			if( holeImage != null && index < holeX.length )
				holeX[index] = -1;
			if( fanImage != null && index < fanX.length )
				fanState[index] = -1;
			}
		
		// The 100-slot block arrays are allocated once and reused for every level.
		if( blockX == null ) {
			blockX 	  = new int[100];
			blockY 	  = new int[blockX.length];
			blockState = new byte[blockX.length];
		}
		
		for( byte index = 0, length = (byte)blockState.length; index < length; ++index ) { 
			switch( worldIndex ) {
				case 0: 
					blockState[index] = 0;
					
					break;
				case 1:
					blockState[index] = 1;
					
					break;
				case 2:
					blockState[index] = 2;
					
					break;
			}
		}
		
		// The default limit is 120 seconds; level ids 14 and 15 raise it to 180.
		timeLimit = 120;
			  
		// Loading the objects in the level
		if( level < 16 )
			loadLevelObjects(levelIds[level - 1]);
		
		switch( levelIds[level - 1] ) {
			case 1:
				// The start point depends on the file id, not the play position; id 1 starts at
				// 120, 185, below the canvas centre.
				ballX 	= startX = canvasWidth >> 1;
				ballY 	= startY = (canvasHeight >> 1) + 25;
				break;
			case 2:
				ballX 	= startX = 157;
				ballY 	= startY = 209;
				break;
			case 3:
				ballX 	= startX = 50;
				ballY 	= startY = 180;
				break;
			case 4:
				ballX 	= startX = 50;
				ballY 	= startY = 185;
				break;	
			case 5:
				ballX 	= startX = 30;
				ballY 	= startY = 205;
				break;
			case 6:
				ballX 	= startX = 210;
				ballY 	= startY = 165;
				break;	
			case 7:
				ballX 	= startX = 150;
				ballY 	= startY = 113;
				break;	
			case 8:
				ballX 	= startX = 75;
				ballY 	= startY = 196;
				break;	
			case 9:
				ballX 	= startX = 63;
				ballY 	= startY = 216;
				break;	
			case 10:
				ballX 	= startX = 50;
				ballY 	= startY = 265;
				break;	
			case 11:
				ballX 	= startX = 130;
				ballY 	= startY = 224;
				break;	
			case 12:
				ballX 	= startX = 101;
				ballY 	= startY = 174;
				break;	
			case 13:
				ballX 	= startX = 120;
				ballY 	= startY = 284;
				break;
			case 14:
				ballX 	= startX = 90;
				ballY 	= startY = 65;
				
				timeLimit = 180;
				break;
			case 15:
				ballX 	= startX = 28;
				ballY 	= startY = 120;
				
				timeLimit = 180;
				break;
		}
		
		// Mines, holes and fans do not count, so only pickups and breakable blocks decide
		// completion.
		itemsLeft 	= starCount + blockCount + diamondCount + singleDiamondCount;
		travelStep	= 0;
		
		// For aimAngle 0 the tip is at startX+10, startY and the tail at startX-15, startY,
		// because sin(90-180) = sin(270) = -16384.
		aimEndX  	= startX + (10 * sin(90 - aimAngle) >> 14);
		aimEndY  	= startY + (10 * sin(aimAngle) >> 14);
		aimTailX 	= startX + (15 * sin(90 - ((aimAngle + 180) % 360)) >> 14);
		aimTailY 	= startY + (15 * sin((aimAngle + 180) % 360) >> 14);
		
		elapsedTime = 0;
		// The timer restarts from the full limit every time a level is built, including retries.
		startTime = System.currentTimeMillis();
		gameState = 7;
		shotState = 1;
		
		// The ball is already on the start point, so this mainly sets power to 0, shotState to 1
		// and firePressed to false.
		resetBall();
	}
	
	/**
	 * Reads xandy<id>.txt as a list of records, each a type byte followed by x and y shorts. Type
	 * 0 is stars, 1 blocks, 2 single diamonds, 3 diamonds, 4 holes, 5 mines and 6 fans. Only the
	 * final counts are stored; holes and fans are marked active in their own arrays.
	 */
	private final void loadLevelObjects(int id) {
		byte starLayoutIndex 		= 0;
		byte blockLayoutIndex 	= 0;
		byte singleDiamondLayoutIndex  = 0;
		byte diamondLayoutIndex  		= 0;
		byte holeLayoutIndex 	= 0;
		byte mineLayoutIndex  	= 0;
		byte fanLayoutIndex  	= 0;
		
		try {
			InputStream inputStream 	= getClass().getResourceAsStream("/res320x240/xandy" + id + ".txt");
			DataInputStream dataStream 	= new DataInputStream( inputStream );
			
			// An unknown type byte matches no case and reads no shorts, so the next byte is taken
			// as the following type.
			byte objectType = dataStream.readByte();
			try {
				while( true ) {
					switch( objectType ) {
						case 0: // Stars
							// Math.abs turns any negative coordinate in the file into its positive
							// value.
							starX[starLayoutIndex] = Math.abs(dataStream.readShort());
							starY[starLayoutIndex] = Math.abs(dataStream.readShort());
							starLayoutIndex++;
							break;
						case 1: // Blocks
							blockX[blockLayoutIndex] = Math.abs(dataStream.readShort());
							blockY[blockLayoutIndex] = Math.abs(dataStream.readShort());
							blockLayoutIndex++;
							break;
						case 2: // Single Diamond
							singleDiamondX[singleDiamondLayoutIndex] = Math.abs(dataStream.readShort());
							singleDiamondY[singleDiamondLayoutIndex] = Math.abs(dataStream.readShort());
							singleDiamondLayoutIndex++;
							break;
						case 3: // Diamond
							diamondX[diamondLayoutIndex] = Math.abs(dataStream.readShort());
							diamondY[diamondLayoutIndex] = Math.abs(dataStream.readShort());
							diamondLayoutIndex++;
							break;
						case 4: // Holes
							holeX[holeLayoutIndex] = Math.abs(dataStream.readShort());
							holeY[holeLayoutIndex] = Math.abs(dataStream.readShort());
							holeLayoutIndex++;
							break;
						case 5: // Mines
							mineX[mineLayoutIndex] = Math.abs(dataStream.readShort());
							mineY[mineLayoutIndex] = Math.abs(dataStream.readShort());
							mineLayoutIndex++;
							break;
						case 6: // Fans
							fanX[fanLayoutIndex] = Math.abs(dataStream.readShort());
							fanY[fanLayoutIndex] = Math.abs(dataStream.readShort());
							fanState[fanLayoutIndex] = 0;
							fanLayoutIndex++;
							break;
					}
					
					objectType = dataStream.readByte();
				}
			}
			
			catch( EOFException e ) { }
			
			catch( ArrayIndexOutOfBoundsException aioobe ) { }
		}
		
		catch( Exception e ) {
			e.printStackTrace();
		}
		
		// These counts bound every loop over the objects; entries past a count hold stale data
		// from earlier levels.
		blockCount 	  	= blockLayoutIndex;
		starCount 	 	= starLayoutIndex;
		diamondCount 	= diamondLayoutIndex;
		singleDiamondCount = singleDiamondLayoutIndex;
		mineCount     	= mineLayoutIndex;
	}
	
	/**
	 * Reads LEVEL<id>.txt character by character and stores each digit 0-3 into the grid row by
	 * row; all other characters act as separators. Cells the file does not reach keep the values
	 * of the previously loaded level.
	 */
	private final void loadLevel(int id) {
		try {
			InputStream inputStream = getClass().getResourceAsStream("/res320x240/LEVEL" + id + ".txt");
			InputStreamReader reader   = new InputStreamReader(inputStream, "UTF-8");
			
			int 		data; 
			int 		ri		= 0;
			int 		ci 		= 0;
			if( grid == null )
				grid = new byte[12][10];
			
			int rowCount = grid.length; 	// 12
			int columnCount = grid[0].length;	// 10
			
			while( (data = reader.read()) != -1 ) {
				if( data == '0' || data == '1' || data == '2' || data == '3' ) {
					grid[ri][ci] = (byte)(data - '0');
						// After the last cell of the last row the indexes stop advancing, so
						// further digits overwrite cell [11][9].
						if( ci < columnCount - 1 )
							ci++;
						
						else {
							if( ri < rowCount - 1 ) {
								ri++;
								ci = 0;
								columnCount = grid[ri].length;
							}
						}
					continue;
				}
			}
		}
		
		catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	// Prepares the state held in gameState.
	private final void enterState() {
		// Sets up the state already stored in gameState; callers assign gameState first and then
		// call this.
		switch( gameState ) {
			case 2: // Main Menu
				// A game left through pause or a level dialog adds Continue as item 0, making 6
				// items; otherwise there are 5 and handleKeyAction shifts the index by one.
				if( gameInProgress )
					menuItemCount = 6;
				
				else
					menuItemCount = 5;
				
				menuSelection = 0;
				stopMusic();
				break;
			case 3: // Settings
				helpPage = 0;
				break;
			case 5: // Help
				helpPage = 0;
				if( helpTexts == null ) {
					helpTexts = new String[2];
					// The help has three pages: these two texts and, at page index 2, the score
					// image. paint tells them apart by comparing helpPage with helpTexts.length.
					helpTexts[0] = "Shoot the ball to collect the stars, blocks and diamonds.\nUse arrow keys to choose the direction you want to hit, and press FIRE button to shoot the ball.";
					helpTexts[1] = "When you collect all the stars, blocks and diamonds, you complete a level. As the level increases, there will be more obstacles. So, watch out!";
					
					scoreTexts = new String[7];
					scoreTexts[0] = "+10";
					scoreTexts[1] = "+50";
					scoreTexts[2] = "+80";
					scoreTexts[3] = "+100";
					scoreTexts[4] = "-100";
					scoreTexts[5] = "-100";
					scoreTexts[6] = "0";
				}
				
				if( helpImage == null ) {
					try {
						helpImage = Image.createImage("/res320x240/helpImg.png");
					}
					
					catch( Exception e ) { }
				}
				break;			
			case 6: // About
				if( aboutLogo == null ) {
					try {
						aboutLogo = Image.createImage("/res320x240/aboutLogo.png");
					}
					
					catch( Exception e ) { }
				}
				break;
			case 7: // In game
				stateFrames = 0;
				startTime = System.currentTimeMillis();
				elapsedTime = 0;
				// initLevel ends by setting gameState to 7 and shotState to 1 itself.
				initLevel(); // State change implemented in this method
				break;
			case 8: // Game Paused
				menuSelection = 0;
				// Resume, Main Menu and Sound; paint draws the highlight 35 pixels apart per item.
				menuItemCount = 3;
				break;
			case 9: // Time's up
			case 10: // Level Complete
			case 11: // End of game
				stopMusic();
				break;
		}
	}
	
	public final void run() {	
		final Thread thisThread = Thread.currentThread();

        // Ends when gameThread is pointed elsewhere. Each pass counts frames, updates the current
        // state, repaints and sleeps the rest of a 25 ms frame.
        while( gameThread == thisThread ) {
        	frameTime = System.currentTimeMillis();
        	
            try {
            	++stateFrames;
            	// The counter wraps after 20, giving a 21-frame cycle for the loading dots.
            	if( ++loadingFrame > 20 )
            		loadingFrame = 0;
            	
            	switch( gameState ) {
					default:
	                    break;
					case 0: // Splash
						// Below 50 the counter is pinned at 0, so the splash advances only after
						// stateFrames is set to 50 or more by something other than this loop, such
						// as a setStateFrames call. From 50 to 99 paint shows the logo, from 100
						// to 149 "LOADING", and then the 5 key is accepted.
						if( stateFrames < 50 ) {
							stateFrames = 0;
						}
						
						else if( stateFrames >= 150 ) {
							if( keyAction == KEY_NUM5 ) {
								keyAction = 0;
								
								// Releasing memory that won't be needed further
								titleImage = null;
								
								// Unloading splash screen melody
								stopMusic();
								// The splash stream and player are dropped; playMusic(1) opens its
								// own stream later.
								midiStream = null;
								players[0]  = null;
								gameState  = 2;
								enterState();
							}
						}
						break;
					case 2: // Main Menu
					case 3: // Settings
					case 4: // High Scores
					case 5: // Help
					case 6: // About
					case 8: // Paused 
					case 9: // Time's up
					case 10: // Level Completed
					case 11: // Game Completed
					case 12: // Quit
						// These states react only to keys; nothing animates except stateFrames,
						// which paint uses for slide-ins.
						if( keyAction != 0 )
							handleKeyAction();
						break;
					case 7: // In Game
						// For example, a limit of 120, 30 seconds already used and 45 000 ms since
						// startTime give 120 - (30 + 45) = 45 seconds left; Math.max keeps it at 0
						// instead of going negative.
						timeRemaining = Math.max(0, timeLimit - (elapsedTime + (frameTime - startTime)/1000));
						
						if( keyAction != 0 )
							handleKeyAction();
						
						switch( shotState ) {
							default:
			        			break;
							case 2:
								// Extra logic due to hole
								if( lastX < 0 ) {
									if( stateFrames > 10 ) { // Yep, the ball fell in the hole
										lastX = Math.abs(lastX);
										ballX = lastX;
										ballY = lastY;
									}
										
									break; // Otherwise let it fall for a little longer
								}
								
								// The position is saved on even frames so that a hole can send the
								// ball back to where it was just before.
								if( (stateFrames & 1) == 0 ) {
									lastX = ballX;
									lastY = ballY;
								}
		
								// Power decays more slowly as it drops: 1 per 5 frames above 5, 1
								// per 10 frames from 3 to 5, and 1 per 15 frames below 3. A
								// 12-power shot slows to 5 by frame 35, to 2 by frame 60 and stops
								// at frame 90, about 2.25 seconds.
								if( shotPower > 0 ) { 
									// Computing the shot power
									++shotTick;
									
									if( shotPower > 5 ) {
										if( shotTick % 5 == 0 )
											--shotPower;
									}
									
									else if( shotPower > 2 ) {
										if( shotTick % 10 == 0 )
											--shotPower;
									}
									
									else {
										if( shotTick % 15 == 0 )
											--shotPower;						
									}
									
									// The ball moves one pixel per step, up to shotPower steps per
									// frame, and collisions are tested after each step so it
									// cannot skip through a thin wall. After a bounce the loop
									// stops because the segment has restarted.
									for( int index = 0, initialValue = travelStep; index < shotPower; ++index ) {
										travelStep = initialValue + (index + 1);
										ballX = startX + (travelStep * sin(90 - aimAngle) >> 14);
										ballY = startY + (travelStep * sin(aimAngle) >> 14);
									
										if( shotPower <= 0 ) {
											shotPower = 0;
											shotTick = 0;
											resetBall();
										}
										
										else if( checkBallCollision() ) 
											break;
									}
								}
								
								else {
									// When the ball stops with nothing left to collect, the last
									// level goes to state 11 and any other level to state 10.
									resetBall();
									if( itemsLeft == 0 ) { // Level complete
										stateFrames = 0;
										if( level == levelIds.length )
											gameState = 11;
										
										else
											gameState = 10;
										
										enterState();
									}
								}
								
								// Checking if ball collided with the treasures
								for( byte index = 0; index < starCount; ++index ) {
									if( starState[index] >= 0 ) {
										// A star is taken when the ball is within 12 pixels on
										// both axes. It scores 10, and -10 starts its rising "+10"
										// text.
										if( (Math.abs(starX[index] - ballX) < 13) && (Math.abs(starY[index] - ballY) < 13) ) {
											starState[index] 	= -10;
											
											--itemsLeft;
											score += 10;
											break;
										}
									}
									
									else {
										if( starState[index] < -1 ) {
											++starState[index];
											--starY[index];
										}
									}
									
									// Checking diamond
									if( index < diamondCount ) {
										if( diamondState[index] >= 0 ) {
											// Diamonds use a 15-pixel reach and score 100; single
											// diamonds below use the same reach and score 80.
											if( (Math.abs(diamondX[index] - ballX) < 16) && (Math.abs(diamondY[index] - ballY) < 16) ) {
												diamondState[index] 	= -10;
												
												--itemsLeft;
												score += 100;
												break;
											}
										}
										
										else {
											if( diamondState[index] < -1 ) {
												++diamondState[index];
												--diamondY[index];
											}
										}
									}
									
									// Checking single diamond
									if( index < singleDiamondCount ) {
										if( singleDiamondState[index] >= 0 ) {
											if( (Math.abs(singleDiamondX[index] - ballX) < 16) && (Math.abs(singleDiamondY[index] - ballY) < 16) ) {
												singleDiamondState[index] 	= -10;
												
												--itemsLeft;
												score += 80;
												break;
											}
										}
										
										else {
											if( singleDiamondState[index] < -1 ) {
												++singleDiamondState[index];
												--singleDiamondY[index];
											}
										}
									}
									
									// Check collision with hole
									if( holeX != null && index < holeX.length && holeX[index] >= 0 ) {
										// A hole costs 100 points. It snaps the ball onto the hole
										// centre, flags the fall by negating lastX, stops the shot
										// and restarts the 10-frame fall count.
										if( Math.abs(holeX[index] - ballX) < 11 && Math.abs(holeY[index] - ballY) < 11 ) {
											score -= 100;
											
											ballX = holeX[index];
											ballY = holeY[index];
											
											lastX = -lastX;
											shotPower = 0;
											stateFrames = 0;
											
											break;
										}
									}
									
									// Check collision with mine
									if( index < mineCount && mineState[index] >= 0 ) {
										// A mine costs 100 points and switches to its explosion,
										// with -10 marking it as exploding and mineFrame
										// restarting at 0.
										if( Math.abs(mineX[index] - ballX) < 16 && Math.abs(mineY[index] - ballY) < 16 ) {
											mineState[index] = -10;
											mineFrame[index] = 0;
											score -= 100;
											break;
										}
									}
								}
								
								// Check collision with fan
								if( fanState != null ) {
									for( byte index = 0, length = (byte)fanState.length; index < length; ++index ) {
										if( fanState[index] >= 0 ) {
											// A fan restarts the segment from the ball. It adds 3
											// power, capped at 5, and turns the aim by -44 to 44
											// degrees. Fans stay active, so every frame the ball
											// remains within 15 pixels it is pushed again.
											if( Math.abs(fanX[index] - ballX) < 16 && Math.abs(fanY[index] - ballY) < 16 ) {
												startX 		 = ballX;
												startY 		 = ballY;
												travelStep = 0;
												shotPower += 3;
												
												if( shotPower > 5 )	
													shotPower = 5;
												
												aimAngle += random.nextInt() % 45;
												if( aimAngle < 0 )
													aimAngle = 360 + aimAngle;
												else if( aimAngle > 360 )
													aimAngle = aimAngle - 360;
												stateFrames = 0;
											}
										}
									}
								}
								
								// Update the position of broken blocks
								if( blockX != null ) {
									// Broken blocks move their "+50" text up one pixel per frame
									// until they reach -1.
									for( byte index = 0; index < blockCount; ++index ) {
										if( blockState[index] < -1 ) {
											++blockState[index];
											--blockY[index];
										}
									}
								}
								break;
						}	
						
						// Updating the idle objects
						if( (stateFrames & 1) == 0 ) {
							for( byte index = 0; index < mineCount; ++index ) {
								if( mineState[index] >= 0 ) {
									if( (stateFrames & 3) == 0 ) {
										++mineFrame[index];
										
										switch( mineState[index] ) {
											case 0:
												if( mineFrame[index] > 1 )
													mineFrame[index] = 0;
												
												break;
											case 1:
												if( mineFrame[index] > 4 )
													mineFrame[index] = 0;
												
												break;
										}
									}
								}
								
								else {
									if( mineState[index] < -1 ) {
										++mineFrame[index];
										
										if( mineFrame[index] > 9 )
											mineState[index] = -1;
									}
								}
							}
							
							// Animate the fans
							if( fanState != null ) {
								// Active fans cycle through frames 0..2; unused slots stay at -1.
								for( byte index = 0, length = (byte)fanState.length; index < length; ++index ) {
									if( fanState[index] >= 0 ) {
										++fanState[index];
										if( fanState[index] > 2 )
											fanState[index] = 0;
									}
								}
							}
						}
						
						// When time runs out, a cleared board still counts as complete; otherwise
						// state 9 offers a retry.
						if( timeRemaining == 0 ) { // Times up
							stateFrames = 0;
							if( itemsLeft == 0 ) { // Round complete
								if( level == levelIds.length ) {
									onRoundEnd();
									gameState = 11;
								}
								
								else
									gameState = 10;
							}
							
							else { // Level failed
								onRoundEnd();
								gameState = 9;
							}
							enterState();
						}
			            break;
            	}
				repaint();
				// The frame's work time is measured so that the sleep fills the rest of a 25 ms
				// frame; a 10 ms frame sleeps 15 ms, and a frame over 25 ms does not sleep.
				frameDuration = System.currentTimeMillis() - frameTime;
				
				if( frameDuration < 25 )
					Thread.sleep(25 - frameDuration);
			}
            
	        catch( Exception e ) {
	        	// An exception only ends the current frame; the loop keeps running.
	        	e.printStackTrace();
	        }
        }
    }
	
	private void onRoundEnd() {
	}
	
	private final void activateMenuItem() {		
		// Indices follow the 6-item menu (Continue first); the 5-item menu reaches this with the
		// selection raised by one.
		switch( menuSelection ) {
			case 0: // Continue
				stateFrames = 0;
				gameState = 7;
				// Continue goes to the next level after a completed one and rebuilds the same
				// level after time ran out. Otherwise it resumes, carrying over the time used: a
				// limit of 120 with 45 seconds left sets elapsedTime to 75.
				if( itemsLeft == 0 ) {
					++level;
					initLevel();
				}
				
				else {
					if( timeRemaining == 0 ) {
						elapsedTime = 0;
						initLevel();
					}
					else {
						// A ball that still had power when paused keeps rolling from where it
						// stopped.
						if( shotPower > 0 )
							shotState = 2;
								
						else
							shotState = 1;
						
						elapsedTime = timeLimit - timeRemaining;
					}
					startTime = System.currentTimeMillis();
				}
				
				stopMusic();
				playMusic(1);
				break;
			case 1: // New Game
				// New Game restarts at level 1 with score 0; enterState in state 7 calls
				// initLevel.
				level 	  = 1;
				score 	  = 0;
				gameState = 7;
				shotState = 1;				
				enterState();

				stopMusic();
				playMusic(1);
				break;				
			case 2: // Options
				gameState = 3;
				
				enterState();
				break;
			case 3: // High Scores
				gameState = 4;
				enterState();
				break;
			case 4: // Help
				gameState = 5;
				enterState();
				break;
			case 5: // About
				gameState = 6;
				enterState();
				break;
		}
		keyAction = 0;
	}
	
	private final boolean checkBallCollision() {
		// Returns true when this step changed the ball's direction. Board edges are tested first,
		// then grid walls near the ball, then breakable blocks. Each bounce moves the segment
		// start to the ball and sets travelStep to 0.
		boolean collided = false;
		
		try {
			// Boundary collisions
			if( ballY < (boardY + ballRadius + 1) ) {
				// Top and bottom edges reflect vertically: 300 degrees (up and to the right)
				// becomes 60 (down and to the right).
				aimAngle = 360 - aimAngle;
				ballY = boardY + ballRadius + 1;
				
				startX = ballX;
				startY = ballY;
				travelStep = 0;
				collided = true;
			}
			
			else if( ballY > (boardY + (grid.length * cellHeight) - ballRadius - 1) ) {
				aimAngle = 360 - aimAngle;
				ballY = boardY + (grid.length * cellHeight) - ballRadius - 1;				
				startX = ballX;
				startY = ballY;
				travelStep = 0;
				collided = true;
			}
			
			else if( ballX < (boardX + ballRadius + 1) ) {	
				// Ball is reflected away from the left side
				if( aimAngle > 180 )
					aimAngle = 540 - aimAngle;
					
				else
					aimAngle = 180 - aimAngle;
					
				startX = ballX = boardX + ballRadius + 1;
				startY = ballY;
				travelStep = 0;
				collided = true;
			}
			
			else if( ballX > (canvasWidth - boardX - ballRadius - 1) ) {
				// Ball is reflected away from the right side
				if( aimAngle < 90 )
					aimAngle = 180 - aimAngle;
				
				else
					aimAngle = 540 - aimAngle;
				
				startX = ballX = canvasWidth - boardX - ballRadius - 1;
				startY = ballY;
				travelStep = 0;
				collided = true;
			}
			
			else {
				// Checking for the fixed block collisions with the walls
				int testRowStart = ((ballY - boardY)/ cellHeight) - 2;
				if( testRowStart < 0 )
					testRowStart = 0;
				int testRows = testRowStart + 4;
				if( testRows > grid.length )
					testRows = grid.length;
					
				int testColumnStart = ((ballX - boardX)/ cellWidth) - 2;
				if( testColumnStart < 0 )
					testColumnStart = 0;
				int testColumns = testColumnStart + 4;
				if( testColumns > grid[testRowStart].length )
					testColumns = grid[testRowStart].length;
					
				for( int row = testRowStart, cellEdge; row < testRows; ++row ) {
					cellEdge = boardY + (row * cellHeight);
					// Rows whose top lies more than one cell below the ball are skipped.
					if( cellEdge - cellHeight <= ballY ) {
						for( int col = testColumnStart; col < testColumns; ++col ) {
							cellEdge = boardX + (col * cellWidth);
							if( grid[row][col] == 1 || grid[row][col] == 2 || grid[row][col] == 3 ) {
								// A cheap filter: only tiles whose centre is within 21 pixels of
								// the ball on at least one axis go on to the exact side tests.
								if( (Math.abs(ballX - (cellEdge + (cellWidth >> 1))) < 22) || (Math.abs(ballY - ((boardY + (row * cellHeight)) + (cellHeight >> 1))) < 22) ) {
									// Collision with left side of the blocks
									if( ((ballX + ballRadius) >= cellEdge) && ((ballX + ballRadius) <= (cellEdge + 3)) && (ballY + ballRadius > (boardY + row * cellHeight)) && ((ballY - ballRadius) < (boardY + row * cellHeight + cellHeight)) ) {
											ballX = cellEdge - 8;
											
											// Ball is reflected away from the left side
											if( aimAngle < 90 )
												aimAngle = 180 - aimAngle;
											
											else
												aimAngle = 540 - aimAngle;
											
											collided = true;
									}
									
									// Collision with right side of the blocks
									else if( ((ballX - ballRadius) >= (cellEdge + cellWidth - 3)) && ((ballX - ballRadius) <= (cellEdge + cellWidth)) && ((ballY + ballRadius) > ((boardY + row * cellHeight))) && ((ballY - ballRadius) < ((boardY + row * cellHeight) + cellHeight)) ) {
										ballX = cellEdge + cellWidth + 8;
											
										// Ball is reflected away from the right side
										if( aimAngle > 180 )
											aimAngle = 540 - aimAngle;
											
										else
											aimAngle = 180 - aimAngle;
											
										collided = true;
									}
									
									// Collision with the bottom side of the blocks
									else if( ((ballY - ballRadius) >= (boardY + (row * cellHeight) + cellHeight - 3)) && ((ballY - ballRadius) <= ((boardY + (row * cellHeight) + cellHeight))) && ((ballX + ballRadius) > (cellEdge)) && ((ballX - ballRadius) < (cellEdge + cellWidth)) ) {
										ballY = boardY + (row * cellHeight) + cellHeight + 8;
										aimAngle = 360 - aimAngle;
										collided = true;
									}

									// Collision with the top side of the blocks
									else if( ((ballY + (ballRadius)) >= boardY + (row * cellHeight)) && ((ballY + (ballRadius)) <= (boardY + (row * cellHeight) + 3)) && ((ballX + ballRadius) > (cellEdge)) && ((ballX - ballRadius) < (cellEdge + cellWidth)) ) {
										ballY =  boardY + (row * cellHeight) - 8;
										aimAngle = 360 - aimAngle;
										collided = true;
									}
									
									if( collided ) {
										startX = ballX;
										startY = ballY;
										travelStep = 0;
										// Setting row to the limit and breaking ends both loops
										// after the first hit.
										row = testRows;
										break;
									}
								}
							}
						}
					}
				}
				
				// Checking for the block collisions if any
				if( blockX != null && !collided ) {
					for( byte index = 0; index < blockCount; ++index ) {
						if( blockState[index] >= 0 ) {
							// x and y are the block's top-left corner, from its centre and the
							// side length for its current state.
							int y = blockY[index] - (blockSizes[blockState[index]] >> 1);
							int x = blockX[index] - (blockSizes[blockState[index]] >> 1);
							
							// The same filter as for walls, with a 9-pixel reach toward the block
							// centre on either axis.
							if( (Math.abs(ballX - (x + (blockSizes[blockState[index]] >> 1))) < 10) || (Math.abs(ballY - (y + (blockSizes[blockState[index]] >> 1))) < 10) ) {
	 							// Collision with left side of the blocks
								if( ((ballX + ballRadius) >= (x)) && ((ballX + ballRadius) <= (x + 3)) && ((ballY + ballRadius) > (y)) && ((ballY - ballRadius) < (y + blockSizes[blockState[index]])) ) {
									ballX = (x) - 8;
									
									// Ball is reflected away from the left side
									if( aimAngle < 90 )
										aimAngle = 180 - aimAngle;
									
									else
										aimAngle = 540 - aimAngle;
									
									collided = true;
								}
								
								// Collision with right side of the blocks
								else if( ((ballX - ballRadius) >= (x + blockSizes[blockState[index]] - 3)) && ((ballX - ballRadius) <= (x + blockSizes[blockState[index]])) && ((ballY + ballRadius) > ((y))) && ((ballY - ballRadius) < ((y + blockSizes[blockState[index]]))) ) {
									ballX = (x + blockSizes[blockState[index]]) + 8;

									// Ball is reflected away from the right side
									if( aimAngle > 180 )
										aimAngle = 540 - aimAngle;
									
									else
										aimAngle = 180 - aimAngle;
									
									collided = true;
								}
								
								// Collision with the bottom side of the blocks
								else if( ((ballY - ballRadius) >= (y + blockSizes[blockState[index]] - 3)) && ((ballY - ballRadius) <= ((y + blockSizes[blockState[index]]))) && ((ballX + ballRadius) >= (x)) && ((ballX - ballRadius) <= (x + blockSizes[blockState[index]])) ) {
									ballY = (y + blockSizes[blockState[index]]) + 8;
									aimAngle = 360 - aimAngle;
									collided = true;
								}
								
								// Collision with the top side of the blocks
								else if( ((ballY + (ballRadius)) >= y) && ((ballY + (ballRadius)) <= (y + 3)) && ((ballX + ballRadius) >= (x)) && ((ballX - ballRadius) <= (x + blockSizes[blockState[index]])) ) {
									ballY = y - 8;
									aimAngle = 360 - aimAngle;
									collided = true;
								}
								
								if( collided ) {
									startX = ballX;
									startY = ballY;
									travelStep = 0;
									// A hit breaks the block immediately: it scores 50, starts the
									// rising text and returns, so at most one block breaks per
									// step.
									blockState[index] = -10;
									--itemsLeft;
									score += 50;
									return collided;
								}
							}
						}
					}
				}
			}
		}
		
		catch( Exception e ) {
			e.printStackTrace();
		}
		
		return collided;
	}

	private static final void resetBall() {
		// Makes the ball's current spot the new shot origin and redraws the aim line from it.
		startX = ballX;
		startY = ballY;
		travelStep = 0;
		shotPower  = 0;
		
		aimEndX  	= startX + (10 * sin(90 - aimAngle) >> 14);
		aimEndY  	= startY + (10 * sin(aimAngle) >> 14);
		aimTailX 	= startX + (15 * sin(90 - ((aimAngle + 180) % 360)) >> 14);
		aimTailY 	= startY + (15 * sin((aimAngle + 180) % 360) >> 14);
		
		// Reseting blocks if any
		for( int index = 0; index < blockCount; ++index ) {
			if( blockState[index] < 0 )
				blockState[index] = -1;
		}
		
		// Reseting treasures
		for( int index = 0; index < starCount; ++index ) {
			if( starState[index] < 0 ) {
				starState[index] = -1;
			}
			
			if( index < diamondCount ) {
				if( diamondState[index] < 0 ) {
					diamondState[index] = -1;
				}
			}
			
			if( index < singleDiamondCount ) {
				if( singleDiamondState[index] < 0 ) {
					singleDiamondState[index] = -1;
				}
			}
		}
		
		shotState = 1;
		firePressed = false;
	}
	
	private final void handleKeyAction() {
		// The action is chosen by key first and current state second; keyAction is cleared at the
		// end unless the player is still aiming.
		if( keyAction == 6 ) { // Left soft key
			switch( gameState ) {
				case 2: // Main Menu
					if( menuSelection >= 0 ) {
						// Without Continue the visible item 0 is New Game, so the index is raised
						// by one for activateMenuItem and restored afterwards.
						if( menuItemCount == 5 ) {
							++menuSelection;
							activateMenuItem();
							--menuSelection;
						}
						
						else
							activateMenuItem();
					}
					
					break;
				case 3: // Settings
					stopMusic();
					// Toggles between 0 and 1. The new value is written to the store only when
					// leaving settings with the right soft key.
					settings[1] = (byte)((settings[1] + 1) % 2);
					break;
				case 4: // High Scores
					try {
						// Reset writes the "None"/0 default into all five score records and clears
						// the table in memory.
						recordStore = RecordStore.openRecordStore( "SCORE", true );
						final ByteArrayOutputStream baos = new ByteArrayOutputStream( 60 );
						final DataOutputStream dos = new DataOutputStream( baos );
							
						dos.writeInt( 0 );
						dos.writeUTF( "None" );
						
						dos.flush( );
						dos.close( );

						final byte[] scores = baos.toByteArray( );
						baos.close();
						for( int index = 1; index < 6; index++ ) {
							highScores[index - 1] 	 = 0;
							highScoreNames[index - 1] = "None";
							recordStore.setRecord(index, scores, 0, scores.length);
						}
						
						recordStore.closeRecordStore();
					}
					
					catch( Exception e ) {
	        			
					}
					break;
				case 7: // In Game
					switch( shotState ) { // Idle
						case 1:
                            // In play, while aiming, the left soft key jumps to the next level;
                            // initLevel wraps past the last level back to 1.
                            ++level;
                                    
                            initLevel();
							break;
						default:
							break;
					}
					break;
				case 8: // Paused
					// Selection is accepted only after the slide-in ends, once stateFrames * 20
					// exceeds 240, i.e. from frame 13.
					if( (stateFrames * 20) > canvasWidth ) {
						switch( menuSelection ) {
							case 0:	// Resume
								keyAction 	= 0;
								stateFrames = 0;
								// Resume carries the time used into elapsedTime and restarts
								// startTime, so the paused period is not counted.
								elapsedTime = timeLimit - timeRemaining;
								startTime   = System.currentTimeMillis();
								
								stopMusic();
								playMusic(1);
								gameState = 7;
								break;
							case 1: // Main Menu
								gameInProgress = true;
								gameState = 2;
								enterState();
								stopMusic();
								break;
							case 2: // Toggle Sound
								stopMusic();
								settings[1] = (byte)((settings[1] + 1) % 2);
								// Music restarts only if the toggle just turned sound on.
								playMusic(1);
								break;
						}
					}
					break;
				case 9: // Time's up
				case 10: // Level Completed
					// Level complete advances; time's up rebuilds the same level, and because the
					// level did not change its grid is not reloaded.
					if( gameState == 10 )
						level += 1;
					
					initLevel();
					stopMusic();
					playMusic(1);
					break;
				case 12: // Quit
					if( (stateFrames * 20) > canvasWidth ) {
						saveSettings();
						midlet.quit();
					}
					break;
			}
			keyAction = 0;
		}
		
		else if( keyAction == 7 ) { // Right soft key
			switch( gameState ) {
				case 2: // Main Menu
					// Opens the quit confirmation and restarts stateFrames for its slide-in.
					gameState = 12; // Quit
					stateFrames = 0;
					break;
				case 3: // Settings
					// Leaving settings saves the sound flag and then falls through to the shared
					// return to the main menu.
					saveSettings();
				    stopMusic();
				case 4: // High Scores
				case 5: // Help
				case 6: // About
					gameState = 2;
					break;
				case 7: // In Game
					switch( shotState ) {
						case 1: // Idle
                        case 2: // Ball Moving
                            gameState 	= 8; // Paused
							stateFrames = 0;
							enterState();
							break;
						default:
							break;
					}
					break;
				case 9: // Time's up
				case 10: // Level Completed
					// gameInProgress makes Continue item 0 of the menu, so the player can come
					// back to this level.
					gameInProgress = true;
					gameState = 2;
					enterState();
					break;
				case 11:
					// The name box appears only when the score beats the current fifth entry;
					// otherwise the player goes straight to a fresh main menu.
					if( score > highScores[4] ) {
						nameInput = new TextBox("Enter Your Name", "", 10, TextField.ANY);
						nameInput.setTicker(new Ticker("You Got High Score!"));
						okCommand = new Command("OK", Command.OK, 1);
						cancelCommand = new Command("CANCEL", Command.CANCEL, 1);
						nameInput.addCommand(okCommand);
						nameInput.addCommand(cancelCommand);
						nameInput.setCommandListener(this);
							
						midlet.display.setCurrent(nameInput);
					}
						
					else {
						gameInProgress = false;
						gameState = 2;
						enterState();
						midlet.display.setCurrent(midlet.gameCanvas);
					}
					break;
				case 12: // Quit
					if( (stateFrames * 20) > canvasWidth )
						gameState = 2;
					break;
			}
			
			keyAction = 0;
		}
		
		else if( keyAction == KEY_NUM2 ) { // Menu Navigation
			switch( gameState ) {
				default:
					break;
				case 2: // Main Menu
				case 8: // Paused
					// Adding count-1 moves up with wraparound: in a 5-item menu, 0 goes to 4.
					menuSelection = (menuSelection + (menuItemCount - 1)) % menuItemCount;
					break;
			}
		}
		
		else if( keyAction == KEY_NUM8 ) { // Menu Selection
			switch( gameState ) {
				default:
					break;
				case 2: // Main Menu
				case 8: // Paused
					menuSelection = (menuSelection + 1) % menuItemCount;
					break;
			}
		}
		
		else if( keyAction == KEY_NUM4 ) {
			switch( gameState ) {
				default:
					break;
				case 5: // Help
					// Adding 2 modulo 3 steps back one of the three help pages.
					helpPage = (helpPage + 2) % 3;
					break;
				case 7: // In Game
					switch( shotState ) {
						case 1:				
							// Each frame the key is held raises the turn speed by 1, up to 20, and
							// turns the aim by that many degrees, so a long press turns faster and
							// faster.
							if( shotPower < 20 )
								++shotPower;
							
							aimAngle = (aimAngle - shotPower) % 360;
							if( aimAngle < 0 )
								aimAngle = 360 + aimAngle;
							aimEndX  	= startX + (10 * sin(90 - aimAngle) >> 14);
							aimEndY  	= startY + (10 * sin(aimAngle) >> 14);
							aimTailX 	= startX + (15 * sin(90 - ((aimAngle + 180) % 360)) >> 14);
							aimTailY 	= startY + (15 * sin((aimAngle + 180) % 360) >> 14);
							break;
					}
					break;
			}
		}
		
		else if( keyAction == KEY_NUM6 ) {
			switch( gameState ) {
				default:
					break;
				case 5: // Help
					helpPage = (helpPage + 1) % 3;
					break;
				case 7: // In Game
					switch( shotState ) {
						case 1:				
							if( shotPower < 20 )
								++shotPower;
							
							// The angle only grows here, so the modulo alone keeps it in 0..359.
							aimAngle = (aimAngle + shotPower) % 360;
							aimEndX  	= startX + (10 * sin(90 - aimAngle) >> 14);
							aimEndY  	= startY + (10 * sin(aimAngle) >> 14);
							aimTailX 	= startX + (15 * sin(90 - ((aimAngle + 180) % 360)) >> 14);
							aimTailY 	= startY + (15 * sin((aimAngle + 180) % 360) >> 14);
							break;
					}
					break;
			}
		}
		
		else if( keyAction == KEY_NUM5 ) {
			switch( gameState ) {
				case 2:
				case 8:
					// FIRE in a menu is handled as the left soft key.
					keyAction = 6;
					handleKeyAction();
					break;
				case 7:
					switch( shotState ) {
						case 1:			
							// Charge cycles each frame while FIRE is held: 0, 2, ..., 24, then 1,
							// 3, .... The aim tail lengthens by twice the charge to show it.
							shotPower = (shotPower + 2) % 25;
							aimTailX = startX + ((15 + (shotPower << 1)) * sin(90 - ((aimAngle + 180) % 360)) >> 14);
							aimTailY = startY + ((15 + (shotPower << 1)) * sin((aimAngle + 180) % 360) >> 14);
							firePressed = true;
							break;
					}
					break;
			}
		}
        
        // While aiming the key stays pending, so it repeats every frame until keyReleased clears
        // it.
        if( gameState != 7 || shotState != 1 )
			keyAction = 0;
	}
	
	// Transition effects
	private static final void drawTransitionBand(Graphics g) {
		// Slides a band of ten 32-pixel tiles in from the right at 20 pixels per frame, then draws
		// it still. The band is drawn as three clipped strips; the clip is widened again
		// afterwards.
		if( (stateFrames * 20) < canvasWidth ) {
			for( byte index = 0; index < 10; ++index ) {
				g.setClip(-offsetX, (canvasHeight >> 1) - 28 - 55, 500, 55);
				g.drawImage(transitionImage, (canvasWidth - (stateFrames * 20)) + (index << 5) - offsetX, (canvasHeight >> 1) - (31) - (31), Graphics.TOP | Graphics.LEFT);
			
				g.setClip(-offsetX, (canvasHeight >> 1) - 28, 500, 37);
				g.drawImage(transitionImage, (canvasWidth - (stateFrames * 20)) + (index << 5) - offsetX, (canvasHeight >> 1) - (36), Graphics.TOP | Graphics.LEFT);
			
				g.setClip(-offsetX, (canvasHeight >> 1) - 28 + (37), 500, 55);
				g.drawImage(transitionImage, (canvasWidth - (stateFrames * 20)) + (index << 5) - offsetX, (canvasHeight >> 1) - (31) + 32, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		else {
			for( byte index = 0; index < 10; ++index ) {
				g.setClip(-offsetX, (canvasHeight >> 1) - (28) - (55), 500, 55);
				g.drawImage(transitionImage, (index << 5) - offsetX, (canvasHeight >> 1) - 31 - (31), Graphics.TOP | Graphics.LEFT);
			
				g.setClip(-offsetX, (canvasHeight >> 1) - (28), 500, 37);
				g.drawImage(transitionImage, (index << 5) - offsetX, (canvasHeight >> 1) - (36), Graphics.TOP | Graphics.LEFT);
			
				g.setClip(-offsetX, (canvasHeight >> 1) - 28 + (37), 500, 55);
				g.drawImage(transitionImage, (index << 5) - offsetX, (canvasHeight >> 1) - (31) + 32, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		g.setClip(-offsetX, -offsetY, canvasWidth + 500, canvasHeight + 500);
	}
	
	private static final void drawMenuBackground(Graphics g) {
		g.drawImage(menuBackground2, canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	public final void paint(Graphics g) {
		// State 1 draws only a black band with the animated "LOADING" text, and returns before the
		// screen is cleared or translated.
		if( gameState == 1 ) {
			int index = offsetY + (canvasHeight >> 1);
			g.setColor(0x00000000);
			g.fillRect(offsetX, index - 30, canvasWidth, 60);
			
			if( loadingFrame < 5 )
				drawText("LOADING", g, offsetX + ((canvasWidth - 57) >> 1), index - 10, 0, canvasWidth, 0);
				
			else if( loadingFrame < 10 )
				drawText("LOADING .", g, offsetX + ((canvasWidth - 57) >> 1), index - 10, 0, canvasWidth, 0);
				
			else if( loadingFrame < 15 )
				drawText("LOADING . .", g, offsetX + ((canvasWidth - 57) >> 1), index - 10, 0, canvasWidth, 0);
				
			else if( loadingFrame < 21 )
				drawText("LOADING . . .", g, offsetX + ((canvasWidth - 57) >> 1), index - 10, 0, canvasWidth, 0);
			
			return;
		}
		
		// Render for all other states
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// From here on drawing uses canvas coordinates; the clip is set back to the whole screen,
		// including the margins outside the canvas.
		g.translate(offsetX, offsetY);
		g.setClip(-offsetX, -offsetY, canvasWidth + offsetX + offsetX, canvasHeight + offsetY + offsetY);
		
		switch( gameState ) {
			case 0:
                // Frames up to 99 show the logo, then the menu background with "LOADING" until
                // frame 149, then a "PRESS '5'" that blinks over half of each 21-frame cycle.
                if( stateFrames < 100 ) {
                	g.drawImage(splashLogo, canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                
                else {
                	if( menuBackground1 != null) {
                		g.drawImage(menuBackground1, canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                		g.drawImage(titleImage, (canvasWidth - 178) >> 1, (canvasHeight >> 1) - 43, Graphics.TOP | Graphics.LEFT);
                	}
                	
                	g.setClip(-offsetX, -offsetY, canvasWidth + offsetX + offsetX, canvasHeight + offsetY + offsetY);
                	
                	if( stateFrames < 150 ) {
                		if( loadingFrame < 5 )
							drawText("LOADING", g, ((canvasWidth - 57) >> 1), getHeight() - 14 - offsetY, 0, canvasWidth, 0);
						else if( loadingFrame < 10 )
							drawText("LOADING .", g, ((canvasWidth - 57) >> 1), getHeight() - 14 - offsetY, 0, canvasWidth, 0);
						else if( loadingFrame < 15 )
							drawText("LOADING . .", g, ((canvasWidth - 57) >> 1), getHeight() - 14 - offsetY, 0, canvasWidth, 0);
						else if( loadingFrame < 21 )
							drawText("LOADING . . .", g, ((canvasWidth - 57) >> 1), getHeight() - 14 - offsetY, 0, canvasWidth, 0);							
					}
					
					else {
						if( loadingFrame < 10 )
							drawText("PRESS '5'", g, 0, getHeight() - 14 - offsetY, 0, canvasWidth, 1);
					}
                }
                break;
            case 2: // Main Menu
            case 12: // Quit
            	g.drawImage(menuBackground1, canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            	g.drawImage(headerImage, (canvasWidth - 193) >> 1, 21 - offsetY, Graphics.TOP | Graphics.LEFT);
            	
            	g.drawImage(bottomStripe, -offsetX, getHeight() - 19 - offsetY, Graphics.TOP | Graphics.LEFT);
            	// The menu block is drawn 15 pixels higher; the matching translate below restores
            	// it.
            	g.translate(0, -15);
            	// Menu item art is a vertical strip of 19-pixel slices, with the Continue slice
            	// first. The 5-item layout spaces items 28 pixels apart and shows slices 1..5; the
            	// 6-item layout spaces them 25 apart and shows slices 0..5.
            	if( menuItemCount == 5 ) {
	                for( int index = 0; index < menuItemCount; index++ ) {
		                if( menuSelection == index ) {
	                    	g.setClip((canvasWidth - 109) >> 1, ((canvasHeight >> 1) - 50 + (index * 28)), 109, 19);
		                	g.drawImage(selectedItemImage, (canvasWidth - 109) >> 1, ((canvasHeight >> 1) - 50 + (index * 28)) - ((index + 1) * 19), Graphics.TOP | Graphics.LEFT);
		                }
		                
		                else {
		                	g.setClip((canvasWidth - 109) >> 1, ((canvasHeight >> 1) - 50 + (index * 28)), 109, 19);
			                g.drawImage(itemImage, (canvasWidth - 109) >> 1, ((canvasHeight >> 1) - 50 + (index * 28)) - ((index + 1) * 19), Graphics.TOP | Graphics.LEFT);
		                }
	                }
	                
	                g.setClip(-offsetX, -offsetY, canvasWidth + offsetX + offsetX, canvasHeight + offsetY + offsetY);
	                
	                // Both layouts give the High Scores item a wider pair of arrows; for other
	                // items the arrows move 2 pixels inward per index.
	                if( menuSelection == 2 ) {
		                g.drawImage(leftArrow, 49, (113) + (menuSelection * 28), Graphics.TOP | Graphics.LEFT);	                
		                g.drawImage(rightArrow, 181, (113) + (menuSelection * 28), Graphics.TOP | Graphics.LEFT);
	                }
	                else {
		                g.drawImage(leftArrow, (64) + (menuSelection << 1), (113) + (menuSelection * 28), Graphics.TOP | Graphics.LEFT);	                
		                g.drawImage(rightArrow, (168) - (menuSelection << 1), (113) + (menuSelection * 28), Graphics.TOP | Graphics.LEFT);
	                }
                }
                
                else {
	                for( int index = 0; index < menuItemCount; index++ ) {
		                if( menuSelection == index ) {
	                    	g.setClip((canvasWidth - 109) >> 1, ((canvasHeight >> 1) - 50 + (index * 25)), 109, 19);
		                	g.drawImage(selectedItemImage, (canvasWidth - 109) >> 1, ((canvasHeight >> 1) - 50 + (index * 25)) - (index * 19), Graphics.TOP | Graphics.LEFT);
		                }
		                
		                else {
		                	g.setClip((canvasWidth - 109) >> 1, ((canvasHeight >> 1) - 50 + (index * 25)), 109, 19);
			                g.drawImage(itemImage, (canvasWidth - 109) >> 1, ((canvasHeight >> 1) - 50 + (index * 25)) - (index * 19), Graphics.TOP | Graphics.LEFT);
		                }
	                }
	                
	                g.setClip(-offsetX, -offsetY, canvasWidth + offsetX + offsetX, canvasHeight + offsetY + offsetY);
	                
	                if( menuSelection == 3 ) {
		                g.drawImage(leftArrow, 49, (114) + (menuSelection * 25), Graphics.TOP | Graphics.LEFT);	                
		                g.drawImage(rightArrow, 181, (114) + (menuSelection * 25), Graphics.TOP | Graphics.LEFT);
	                }
	                else {
		                g.drawImage(leftArrow, (62) + (menuSelection << 1), (114) + (menuSelection * 25), Graphics.TOP | Graphics.LEFT);	                
		                g.drawImage(rightArrow, (170) - (menuSelection << 1), (114) + (menuSelection * 25), Graphics.TOP | Graphics.LEFT);
	                }
                }
                
                g.translate(0, 15);
                g.setClip(-offsetX, -offsetY, canvasWidth + offsetX + offsetX, canvasHeight + offsetY + offsetY);
                
                if( gameState == 2 ) {
	                drawText("SELECT", g, 5 - offsetX, getHeight() - 12 - offsetY, 0, canvasWidth, 0);
	                drawText("EXIT", g, canvasWidth - 5 + offsetX, getHeight() - 12 - offsetY, 0, canvasWidth - 10, 2);
	            }
	            
	            else {
	                // The quit question slides in with the same 20-pixel-per-frame band used by
	                // the other overlays.
	                if( (stateFrames * 20) < canvasWidth ) {
		                for( byte index = 0; index < 10; ++index )
		                	g.drawImage(transitionImage, (canvasWidth - (stateFrames * 20)) + (index << 5) - offsetX, (canvasHeight >> 1) - (31), Graphics.TOP | Graphics.LEFT);
		            	drawText("DO YOU WANT TO EXIT?", g, -canvasWidth + (stateFrames * 20), (canvasHeight >> 1) - 5, 0, canvasWidth, 1);
		            }
		            
		            else {
		                for( byte index = 0; index < 10; ++index )
		                	g.drawImage(transitionImage, (index << 5) - offsetX, (canvasHeight >> 1) - (31), Graphics.TOP | Graphics.LEFT);
		                drawText("DO YOU WANT TO EXIT?", g, 0, (canvasHeight >> 1) - 5, 0, canvasWidth, 1);
		            }
	                
	                drawText("YES", g, 5 - offsetX, getHeight() - 12 - offsetY, 0, canvasWidth, 0);
	                drawText("NO", g, canvasWidth - 5 + offsetX, getHeight() - 12 - offsetY, 0, canvasWidth - 10, 2);
	            }
                
            	break;
            case 3: // Settings
            	drawMenuBackground(g);

	            g.drawImage(headerImage, (canvasWidth - 193) >> 1, 62, Graphics.TOP | Graphics.LEFT);
                g.setClip((canvasWidth - 109) >> 1, 100, canvasWidth, 19);
            	g.drawImage(selectedItemImage, (canvasWidth - 109) >> 1, 62, Graphics.TOP | Graphics.LEFT);

	            g.setClip(-offsetX, -offsetY, canvasWidth + offsetX + offsetX, canvasHeight + offsetY + offsetY);
	            
	            // The label shows the current sound state, while the pause menu's label shows the
	            // state a press will switch to.
	            if( settings[1] == 1 )
					drawText("Sound  On", g, 0, 150, 2, canvasWidth, 1);
				else
					drawText("Sound  Off", g, 0, 150, 2, canvasWidth, 1);	                	
                
                drawText("CHANGE", g, 5 - offsetX, getHeight() - 35 - offsetY, 0, canvasWidth, 0);
                drawText("BACK", g, canvasWidth - 5 + offsetX, getHeight() - 35 - offsetY, 0, canvasWidth - 10, 2);
            	break;
            case 4: // High Scores
            	drawMenuBackground(g);

	            g.drawImage(headerImage, (canvasWidth - 193) >> 1, 62, Graphics.TOP | Graphics.LEFT);
                g.setClip((canvasWidth - 109) >> 1, 100, canvasWidth, 19);
            	g.drawImage(selectedItemImage, (canvasWidth - 109) >> 1, 43, Graphics.TOP | Graphics.LEFT);

	            g.setClip(-offsetX, -offsetY, canvasWidth + offsetX + offsetX, canvasHeight + offsetY + offsetY);
        		
        		// Names are left-aligned at x 40 and scores right-aligned at x 200, one row every
        		// 20 pixels.
        		for( int index = 0; index < highScores.length; index++ ) {
					drawText(highScoreNames[index], g, 40, 140 + index  * 20, 0, 100, 0);
	            	drawText("" + highScores[index], g, canvasWidth - 40, 140 + index  * 20, 0, 100, 2);
				}
				
                drawText("RESET", g, 5 - offsetX, getHeight() - 35 - offsetY, 0, canvasWidth, 0);
                drawText("BACK", g, canvasWidth - 5 + offsetX, getHeight() - 35 - offsetY, 0, canvasWidth - 10, 2);
            	break;
            case 5: // Help
            	drawMenuBackground(g);

	            g.drawImage(headerImage, (canvasWidth - 193) >> 1, 62, Graphics.TOP | Graphics.LEFT);
                g.setClip(-offsetX, -offsetY, canvasWidth + offsetX + offsetX, canvasHeight + offsetY + offsetY);
                
                g.translate(0, -20);
                // The page after the last text shows the score legend image and the value of each
                // item kind.
                if( helpTexts.length == helpPage ) {
					g.drawImage(helpImage, 50, 115, Graphics.TOP | Graphics.LEFT);
					for( byte index = 0, length = (byte)scoreTexts.length; index < length; ++index ) {
						drawText("-", g, canvasWidth >> 1, (113) + (index * 21), 0, canvasWidth, 0);
						drawText(scoreTexts[index], g, canvasWidth - 50, (113) + (index * 21), 0, canvasWidth, 2);
					}	
				}
				
				else
					drawText(helpTexts[helpPage], g, 18, 120, 2, canvasWidth - 46, 1);
				
				// The footer reads page/total, e.g. "1/3".
				drawText((helpPage + 1) + "/" + (helpTexts.length + 1), g, 5, canvasHeight - 58, 2, canvasWidth, 1);
        	
        		g.drawImage(leftArrow,  94, canvasHeight - 55, Graphics.TOP | Graphics.LEFT);
        		g.drawImage(rightArrow, 150, canvasHeight - 55, Graphics.TOP | Graphics.LEFT);
        		
        		g.translate(0, 20);	                
                drawText("BACK", g, canvasWidth - 5 + offsetX, getHeight() - 35 - offsetY, 0, canvasWidth - 10, 2);
            	break;
            case 6: // About
            	drawMenuBackground(g);
	            g.drawImage(headerImage, (canvasWidth - 193) >> 1, 62, Graphics.TOP | Graphics.LEFT);
                g.setClip(canvasWidth - 109 >> 1, 95, canvasWidth, 19);

            	g.drawImage(selectedItemImage, (canvasWidth - 109) >> 1, 0, Graphics.TOP | Graphics.LEFT);
            	
	            g.setClip(-offsetX, -offsetY, canvasWidth + offsetX + offsetX, canvasHeight + offsetY + offsetY);		
	            drawText("Version 1.0", g, 23, 125, 0, canvasWidth - 48, 1);
	            drawText("Developed bY", g, 23, 150, 0, canvasWidth - 48, 1);
	            g.drawImage(aboutLogo, (canvasWidth >> 1), canvasHeight - 150, Graphics.HCENTER | Graphics.TOP);
            
                drawText("BACK", g, canvasWidth - 5 + offsetX, getHeight() - 35 - offsetY, 0, canvasWidth - 10, 2);
            	break;
            case 7: // Game running
            case 8:	// Game paused
            case 9: // Time's up
            case 10: // Level completed
            case 11: // Game end
            	// The playfield is drawn 40 pixels left and 15 up, leaving room for the side
            	// panel; the matching translate at the end of the case restores it.
            	g.translate(-40, -15);
            	g.setClip(-offsetX, -offsetY, canvasWidth + 500, canvasHeight + 500);
            	
        		g.setColor(0x00CB9664);
        		g.fillRect(0, 0, canvasWidth, canvasHeight);
        		
        		if( frameImages[3] != null ) {
        			g.drawImage(frameImages[0],  canvasWidth + 1, -offsetY + 15, Graphics.TOP | Graphics.LEFT);
				    g.drawImage(frameImages[2],  0, boardY, Graphics.TOP | Graphics.LEFT);
				    g.drawImage(frameImages[3],  canvasWidth - boardX, boardY, Graphics.TOP | Graphics.LEFT);
        		}
							
				g.drawImage(clockImage,  getWidth() - 51, 62, Graphics.TOP | Graphics.LEFT);
							
				g.setClip(-offsetX, -offsetY, canvasWidth + 500, canvasHeight + 500);
							
				// Formats remaining seconds as mm:ss; 75 becomes "01:15".
				if( (timeRemaining / 60) < 10 )
					timeText = "0" + (timeRemaining / 60);
				
				else
					timeText = "" + (timeRemaining / 60);
				
				if( (timeRemaining % 60) < 10 )
					timeText = timeText + ":0" + (timeRemaining % 60);
				
				else
					timeText = timeText + ":" + (timeRemaining % 60);
				
				drawText(timeText, g, (getWidth() - 80), 94, 0, 80, 1);
				drawText("Score", g, (getWidth() - 80), 125, 2, 80, 1);
				drawSmallText("" + score, g, (getWidth() - 80), 152, 80, 1);
				drawText("Level", g, (getWidth() - 80), 175, 2, 80, 1);
				drawSmallText("" + level, g, (getWidth() - 80), 202, 80, 1);
				g.drawImage(pauseIcon, (getWidth() - 74), 220, Graphics.TOP | Graphics.LEFT);
				drawText("PAUSE", g, (getWidth() - 80), 279, 0, 80, 1);
				
				// First render any image used on the grid like walls or tiles
            	if( worldImages[worldIndex] != null )
					g.drawImage(worldImages[worldIndex], boardX, boardY, Graphics.TOP | Graphics.LEFT);
				
				if( holeImage != null ) {
					for( byte index = 0; index < holeX.length; ++index ) {
							if( holeX[index] >= 0 )
								g.drawImage(holeImage, holeX[index], holeY[index], Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				
				if( fanImage != null ) {
					for( byte index = 0, length = (byte)fanState.length; index < length; ++index ) {
							if( fanState[index] >= 0 ) {
								// Each fan frame is a 20-pixel cell in a horizontal strip, shown
								// through a 20x20 clip centred on the fan.
								g.setClip(fanX[index] - 10, fanY[index] - 10, 20, 20);
								g.drawImage(fanImage, (fanX[index] - 10) - (fanState[index] * 20), fanY[index] - 10, Graphics.TOP | Graphics.LEFT);
							}
	            	}
				}
				
				for( byte index = 0; index < mineCount; ++index ) {
					if( mineState[index] >= 0 ) {
						g.setClip(mineX[index] - 10, mineY[index] - 10, 20, 20);
						// Live mines use the strip for their state; exploding mines show a
						// 64-pixel blast frame, and spent mines (-1) are not drawn.
						g.drawImage(mineImages[mineState[index]], (mineX[index] - 10) - (mineFrame[index] * 20), mineY[index] - 10, Graphics.TOP | Graphics.LEFT);
					}
					
					else if( mineState[index] < -1 ) {
						g.setClip(mineX[index] - 32, mineY[index] - 32, 64, 64);
						g.drawImage(blastImage, mineX[index] - 32 - (mineFrame[index] << 6), mineY[index] - 32, Graphics.TOP | Graphics.LEFT);
					}
				}
				g.setClip(-offsetX, -offsetY, canvasWidth + 500, canvasHeight + 500);
				
                g.drawImage(ballShadow,  ballX + 1, ballY + 1, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(ballImage, ballX, ballY,  Graphics.HCENTER | Graphics.VCENTER);
				
				if( grid != null ) {
					for( int ri = 0, rowCount =  grid.length, columnCount; ri < rowCount; ++ri ) {
                		columnCount = grid[ri].length;
               			for( int ci = 0; ci < columnCount; ++ci ) {
	                        // A grid value of 1..3 selects the tile image, centred in its cell.
	                        if( grid[ri][ci] > 0 )
    	                    	g.drawImage(tileImages[(grid[ri][ci])], boardX + (cellWidth >> 1) + (ci * cellWidth), boardY + (cellHeight >> 1) + (ri * cellHeight), Graphics.HCENTER | Graphics.VCENTER);
                        }
                	}
				}

				for( byte index = 0; index < starCount; ++index ) {
					if( starState[index] >= 0 )
	
						g.drawImage(starImages[starState[index]], starX[index], starY[index], Graphics.HCENTER | Graphics.VCENTER);
					
					else {
						// Only states -10..-2 show the rising score text; -1 draws nothing.
						if( starState[index] < -1 ) 
							drawText("+10", g, starX[index] - 5, starY[index], 0, canvasWidth, 0);
					}
				}
				
				for( byte index = 0; index < singleDiamondCount; ++index ) {
					if( singleDiamondState[index] >= 0 )
						g.drawImage(singleDiamondImages[singleDiamondState[index]], singleDiamondX[index], singleDiamondY[index], Graphics.HCENTER | Graphics.VCENTER);
					
					else {
						if( singleDiamondState[index] < -1 ) 
							drawText("+80", g, singleDiamondX[index] - 5, singleDiamondY[index], 0, canvasWidth, 0);
					}
				}
				
				// Render blocks if there is any
	            for( byte index = 0; index < blockCount; ++index ) {
					if( blockState[index] >= 0 )
						g.drawImage(blockImages[blockState[index]], blockX[index], blockY[index], Graphics.HCENTER | Graphics.VCENTER);
					
					else {
						if( blockState[index] < -1 ) 
							drawText("+50", g, blockX[index] - 5, blockY[index], 0, canvasWidth, 0);
	                }
				}
				
				// Render treasures
				for( byte index = 0; index < diamondCount; ++index ) {
					if( diamondState[index] >= 0 )
						g.drawImage(diamondImages[diamondState[index]], diamondX[index], diamondY[index], Graphics.HCENTER | Graphics.VCENTER);
					
					else {
						if( diamondState[index] < -1 ) 
							drawText("+100", g, diamondX[index] - 10, diamondY[index], 0, canvasWidth, 0);
					}
				}
				
				switch( gameState ) {				
                    case 7: // Game running
                        switch( shotState ) {
							case 1:
								g.setColor(0x00FF0000);
								g.setStrokeStyle(Graphics.DOTTED);
								g.drawLine(aimEndX, aimEndY, ballX, ballY);
	
								g.setColor(0x00FFFFFF);
								g.setStrokeStyle(Graphics.SOLID);
								g.drawLine(aimTailX, aimTailY, ballX, ballY);
	
								// Frame = angle / 5 gives 0..71. Each quarter turn reuses 18
								// sprite frames with a 90-degree rotation: 100 degrees gives frame
								// 20, drawn as frame 2 rotated 90. An angle of 360 gives 72 and
								// keeps the previous frame.
								int frame = Math.abs(aimAngle / 5);
							
								if( frame < 18 ) {
                                    arrowSprite.setTransform(Sprite.TRANS_NONE);
                                    arrowSprite.setFrame(frame);
                                    arrowSprite.setPosition(aimEndX - 4, aimEndY - 4);
                                }
                                    
                                else if( frame < 36  ) {
                                    arrowSprite.setTransform(Sprite.TRANS_ROT90);
                                    arrowSprite.setFrame(frame - 18);
                                    arrowSprite.setPosition(aimEndX - 4, aimEndY - 4);
                                }
                                    
                                else if( frame < 54 ) {
                                    arrowSprite.setTransform(Sprite.TRANS_ROT180);
                                    arrowSprite.setFrame(frame - 36);
                                    arrowSprite.setPosition(aimEndX - 4, aimEndY - 4);
                                }
                                    
                                else if( frame < 72  ) {
                                    arrowSprite.setTransform(Sprite.TRANS_ROT270);
                                    arrowSprite.setFrame(frame - 54);
                                    arrowSprite.setPosition(aimEndX - 4, aimEndY - 4);
                                }
                                
                                arrowSprite.paint(g);
                                // The ball is drawn again so that it sits above the aim lines and
                                // arrow.
                                g.drawImage(ballImage, ballX, ballY,  Graphics.HCENTER | Graphics.VCENTER);
                                
                                break;
						}
						
						drawText("LEVEL:" + level, g, 0, canvasHeight - 12, 0, canvasWidth, 1);
                        break;
                    case 8:	// Game paused
                    	g.setClip(-offsetX, -offsetY, canvasWidth + 500, canvasHeight + 500);
						// Overlays cancel the playfield's 40-pixel shift so they line up with the
						// full canvas; the shift is put back after each case.
						g.translate(40, 0);
                    	drawTransitionBand(g);
                    	
                    	if( (stateFrames * 20) < canvasWidth ) {
							drawText("Resume", g, -canvasWidth + (stateFrames * 20), 116, 2, canvasWidth, 1);
							drawText("Main Menu", g, -canvasWidth + (stateFrames * 20), 151, 2, canvasWidth, 1);
							if( settings[1] == 0 )
								drawText("Sound  On", g, -canvasWidth + (stateFrames * 20), 186, 2, canvasWidth, 1);
							else
								drawText("Sound  Off", g, -canvasWidth + (stateFrames * 20), 186, 2, canvasWidth, 1);
						}
						
						else {
							g.setColor(0x005776F5);
							// The highlight bar moves 35 pixels per pause item, matching the text
							// rows at 116, 151 and 186.
							g.fillRect(52, 116 + (menuSelection * 35) - 2, 136, 22);
							
							g.setColor(0x000E3AFF);
							g.drawRect(52, 116 + (menuSelection * 35) - 2, 136, 22);
							
							drawText("Resume", g, 0, 116, 2, canvasWidth, 1);
							drawText("Main Menu", g, 0, 151, 2, canvasWidth, 1);
							if( settings[1] == 0 )
								drawText("Sound  On", g, 0, 186, 2, canvasWidth, 1);
							else
								drawText("Sound  Off", g, 0, 186, 2, canvasWidth, 1);
						}
						g.translate(-40, 0);
						break;
                    case 9: // Time's up
						g.translate(40, 0);
                    	drawTransitionBand(g);
                    	if( (stateFrames * 20) < canvasWidth ) {
							drawText("Times Up", g, -canvasWidth + (stateFrames * 20), (canvasHeight >> 1) - 20, 2, canvasWidth, 1);
							drawText("Try Again?", g, -canvasWidth + (stateFrames * 20), (canvasHeight >> 1) + 5, 2, canvasWidth, 1);
						}
						
						else {
							drawText("Times Up", g, 0, (canvasHeight >> 1) - 20, 2, canvasWidth, 1);
							drawText("Try Again?", g, 0, (canvasHeight >> 1) + 5, 2, canvasWidth, 1);
                        }
						g.drawImage(bottomStripe, -offsetX, getHeight() - 3 - offsetY, Graphics.TOP | Graphics.LEFT);
			                
						drawText("YES", g, 5 - offsetX, getHeight() + 4 - offsetY, 0, canvasWidth, 0);
            			drawText("NO", g, canvasWidth - 22 + offsetX, getHeight() + 4 - offsetY, 0, canvasWidth, 0);
                        
						g.translate(-40, 0);
	                	break;
                    case 10: // Level completed
						g.translate(40, 0);
                    	drawTransitionBand(g);
                    	
                    	if( (stateFrames * 20) < canvasWidth )
							drawText("...LEVEL COMPLETED...", g, -canvasWidth + (stateFrames * 20), (canvasHeight >> 1) - 10, 2, canvasWidth, 1);
						
						else
							drawText("...LEVEL COMPLETED...", g, 0, (canvasHeight >> 1) - 10, 2, canvasWidth, 1);
						
						g.drawImage(bottomStripe,  -offsetX, getHeight() - 3 - offsetY, Graphics.TOP | Graphics.LEFT);
                	
    	            	drawText("NEXT LEVEL", g, 5 - offsetX, getHeight() + 4 - offsetY, 0, canvasWidth, 0);
        	        	drawText("MENU", g, canvasWidth - 40 + offsetX, getHeight() + 4 - offsetY, 0, canvasWidth, 0);
                	
						g.translate(-40, 0);
                    	break;
                    case 11: // Game end
                    	g.translate(40, 0);
                    	drawTransitionBand(g);
                    	if( (stateFrames * 20) < canvasWidth ) {
							drawText("GAME OVER", g, -canvasWidth + (stateFrames * 20), (canvasHeight >> 1) - 32, 2, canvasWidth, 1);
							drawText("YOU HAVE FINISHED ALL LEVELS", g, -canvasWidth + (stateFrames * 20), (canvasHeight >> 1) - 7, 2, canvasWidth, 1);
					
						} else {
							drawText("GAME OVER", g, 0, (canvasHeight >> 1) - 32, 2, canvasWidth, 1);
							drawText("YOU HAVE FINISHED ALL LEVELS", g, 0, (canvasHeight >> 1) - 7, 2, canvasWidth, 1);
                        }
                        
                        g.drawImage(bottomStripe, -offsetX, getHeight() - 3 - offsetY, Graphics.TOP | Graphics.LEFT);
                        drawText("MENU", g, canvasWidth - 40 + offsetX, getHeight() + 4 - offsetY, 0, canvasWidth, 0);
                        
						g.translate(-40, 0);
						break;
			}
			
            g.translate(40, 15);
            break;
		}
	}
	
	protected final void keyPressed(int keyCode) {
		// Soft keys are matched by absolute value because devices report them with different signs
		// and codes. Letter keys stand in for the number keys, and any other key falls back to its
		// game action.
		if( Math.abs(keyCode) == 6 || Math.abs(keyCode) == 21 ) // Left soft key
			keyAction = 6;
		
		else if( Math.abs(keyCode) == 7 || Math.abs(keyCode) == 22 ) // Right soft key
			keyAction = 7;
		
		else if( keyCode == KEY_NUM2 || keyCode == 't' || keyCode == 'T' )
			keyAction = KEY_NUM2;
		
		else if( keyCode == KEY_NUM8 || keyCode == 'b' || keyCode == 'B' )
			keyAction = KEY_NUM8;
		
		else if( keyCode == KEY_NUM4 || keyCode == 'f' || keyCode == 'F' )
			keyAction = KEY_NUM4;
		
		else if( keyCode == KEY_NUM6 || keyCode == 'h' || keyCode == 'H' )
			keyAction = KEY_NUM6;
		
		else if( keyCode == KEY_NUM5 || keyCode == 'g' || keyCode == 'G' )
			keyAction = KEY_NUM5;
		
		// Fall back to the game actions
		else {
			switch( getGameAction(keyCode) ) {
				case UP:
					keyAction = KEY_NUM2;
					break;
				case LEFT:
					keyAction = KEY_NUM4;
					break;
				case RIGHT:
					keyAction = KEY_NUM6;
					break;
	           	case DOWN:
					keyAction = KEY_NUM8;
					break;
				case FIRE:
					keyAction = KEY_NUM5;
					break;
			}
		}
	}
    
    /**
     * Releasing while aiming fires only if FIRE was pressed. The charge is capped at 25 and
     * halved, so 24 starts the ball at 12 pixels per frame. Releasing a turn key only clears the
     * turn speed.
     */
    protected final void keyReleased(int keyCode) {
    	if( gameState == 7 ) {
	    	switch( shotState ) {
    	    	case 1:
    	    		if( firePressed ) {
	    		    	shotState = 2;
						
						// Calculate the starting shot power
						if( shotPower > 25 )
							shotPower = 25;
						
						shotPower >>= 1;
    	    		}
    	    		
    	    		else
    	    			shotPower = 0;
    	    		
    	    		break;
			}
		}
		
		// Clearing the pending key stops the per-frame repeat used while aiming.
		keyAction = 0;
    }
    
    protected final void keyRepeated(int keyCode) {
        // Repeats are treated as fresh presses.
        keyPressed(keyCode);
    }
	
	/**
	 * Brings the angle into 0..360 and folds it into the first quadrant of the table. For example,
	 * sin(210) = -SIN_TABLE[30] = -8192, and -90 becomes 270, giving -16384.
	 */
	private static final int sin(int angle) {
		if( angle < 0 )
			angle = (angle % 360) + 360;
		
		else if( angle > 360 )
			angle %= 360;
		
		if( angle < 91 )
			return SIN_TABLE[angle];
		
		if( angle < 181 )
			return SIN_TABLE[180 - angle];
		
		if( angle < 271 )
			return -SIN_TABLE[angle - 180];
		
		return -SIN_TABLE[360 - angle];
	}
	
	/**
	 * Draws digits and '-' from the 7-pixel cells of smallFont, centred in boxWidth by assuming 7
	 * pixels per character; justify is not used. For "120" in a box 80 wide the text starts 29
	 * pixels in.
	 */
	private static final void drawSmallText(String text, Graphics g, int x, int y, int boxWidth, int justify) {
		char[] data = text.toCharArray();
		final int length = data.length;
		int charX = 0;
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		
		charX = x + ((boxWidth - 7 * length) >> 1);
		for( int index = 0; index < length; ++index ) {
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			switch( data[index] ) {
				case '\n': 
					y += 11;
					charX = x;
					break;
				case ' ': 
					charX += 3;
					break;
				default:
					// Characters outside fontChars are skipped without advancing; each glyph is
					// clipped to its 7x7 cell, and the caller's clip is restored before the next
					// one.
					if( data[index] > ' ' && data[index] < 123 ) {
						int lutIndex = fontChars.indexOf(data[index]);
						if( lutIndex != -1 && lutIndex < fontChars.length() ) {
							g.clipRect(charX, y, 7, 7);
							g.drawImage(smallFont, charX - (lutIndex * 7), y, Graphics.TOP | Graphics.LEFT);
							charX += charWidths[lutIndex] + 1;
						}
					}
					break;
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/**
	 * Word-wraps text into boxWidth and draws each glyph from a 16-row sprite sheet. justify 0
	 * starts each line at x, 1 centres it in boxWidth from x, and 2 makes it end at x. Lines are
	 * spaced by the cell height plus 5: 17 pixels for font 0 and 23 for font 2.
	 */
	private static final void drawText(String text, Graphics g, int x, int y, int font, int boxWidth, int justify) {
		final char[] data = text.toCharArray();
		int charWidth = 0, tempWidth = 0;
		int lineStart = 0;
		int lineEnd = 0;
		final int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		boolean lineExceed = false;
		final int length = data.length;
 
        // seek line separation data
        for( int ci = 0; ci < length; ++ci ) {
			tempWidth = charWidth = 0;
			lineStart = ci;
			
			while( true ) { 
				// charWidth is the width of the word being measured and tempWidth that of the line
				// up to its last break. The scan stops when adding the word would pass boxWidth,
				// at a newline or at the end of the text.
				if( tempWidth + charWidth <= boxWidth ) {
					// Reaching end of line
					if( ci == length || data[ci] == '\n' ) {
						tempWidth += charWidth;
						lineEnd = ci;
						
						break;
					}
							
					// Previous
					else if( data[ci] == ' ' || data[ci] == 160) {
						tempWidth += charWidth;
						lineEnd = ci;
						charWidth = 3;
					}
						
					// Skip non visible
					else if( data[ci] > ' ' && data[ci] <= 127 ) {		
						// Widths come from FONT_LUT by character code minus 33; font 2 glyphs are
						// set 2 pixels tighter.
						charWidth += (font == 2) ? FONT_LUT[font][data[ci] - 33] - 2 : FONT_LUT[font][data[ci] - 33];
								
						// If the first word of the line exceed the bounding box
						if( tempWidth == 0 && charWidth > boxWidth ) {
							lineExceed = true;
							tempWidth += charWidth;
							lineEnd = ci;
							break;
						}
					}
						
					// Unknown gap
						
					else {
						tempWidth += charWidth;
						charWidth = 3;
						lineEnd = ci;
					}
					++ci;
				}
					
				else
					break;
			}
				
			// Alignment uses the measured line width, e.g. a 60-pixel line centred in 240 starts
			// at x + 90.
			int xOffset = (justify == 0) ? (x) : ((justify == 1) ? (x + ((boxWidth - tempWidth) >> 1)) : (x - tempWidth));
				
			// Render the strings
			for( int ri = lineStart, charIndex; ri < lineEnd; ++ri ) {
				charIndex = data[ri] - 33;
				// Paint non-visible character
				if( data[ri] <= ' ' || data[ri] == 160 )
					xOffset += 5;
					
				// Paint visible character
				else if( data[ri] > 127 ) { 
					// Curly quotes are drawn with the apostrophe glyph; any other character above
					// 127 only advances 3 pixels.
					if( data[ri] == 8217 || data[ri] == 8216 ||  data[ri] == 8219) {
						data[ri] = '\'';
						charIndex = data[ri] - 33;
								
						g.clipRect(xOffset, y, FONT_LUT[font][charIndex] + 1, FONT_CELL_SIZES[(font << 1) + 1]);
						g.drawImage(fontImages[font], xOffset - ((charIndex >> 4) * FONT_CELL_SIZES[(font << 1)]), y - ((charIndex & 15) * FONT_CELL_SIZES[(font << 1) + 1]), Graphics.TOP | Graphics.LEFT);
					}
					xOffset += 3;
				}
						
				else {
					g.clipRect(xOffset, y, FONT_LUT[font][charIndex] + 1, FONT_CELL_SIZES[(font << 1) + 1]);
					// The sheet holds 16 glyphs per column, so glyph n is at column n/16 and row
					// n%16. For 'A' (n = 32) in font 0 the sheet shifts left 22 pixels; only the
					// glyph's width is left unclipped.
					g.drawImage(fontImages[font], xOffset - ((charIndex >> 4) * FONT_CELL_SIZES[(font << 1)]), y - ((charIndex & 15) * FONT_CELL_SIZES[(font << 1) + 1]), Graphics.TOP | Graphics.LEFT);
					xOffset += (font == 2) ? FONT_LUT[font][charIndex] - 2 : FONT_LUT[font][charIndex];
				}
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
				
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			y += FONT_CELL_SIZES[(font << 1) + 1] + 5;
				
			// If the first word of the line exceed the bounding box
			ci = lineEnd - (lineExceed ? 1 : 0);
			lineExceed = false;
		}
	}
	
    public final void sizeChanged(int width, int height) {
    	screenWidth 	= width;
    	screenHeight 	= height;
    	
    	// Recomputes centring when the screen size changes; paint applies the new offsets on the
    	// next frame.
    	offsetX = (screenWidth - canvasWidth) >> 1;
        offsetY = (screenHeight - canvasHeight) >> 1;
    }
    
    protected final void hideNotify() {
    	stopMusic();
    	
    	// Leaving the screen mid-game pauses it, so the timer is not charged while hidden.
    	if( gameState == 7 ) {
    		gameState = 8;
			stateFrames = 0;
			enterState();
    	}
    }
    
    protected final void showNotify() {
    	
    }
    
    // Asset cache interface method
    static Image setItemImage(Image im) {
    	// These static setters store shared art and sizes and return the value, so a caller can
    	// assign and use it in one expression.
    	return itemImage = im;
    }
    
    static Image setSelectedItemImage(Image im) {
    	return selectedItemImage = im;
    }
    
    static Image setLeftArrow(Image im) {
    	return leftArrow = im;
    }
    
    static Image setRightArrow(Image im) {
    	return rightArrow = im;
    }
    
    static Image setBottomStripe(Image im) {
    	return bottomStripe = im;
    }
    
    static Image setSmallFont(Image im) {
    	return smallFont = im;
    }

    static Image setTransitionImage(Image im) {
    	return transitionImage = im;
    }

    static Image setBallImage(Image im) {
    	return ballImage = im;
    }
    
    static int setBallRadius(int r) {
    	// The radius sets the wall margins and block contact bands in checkBallCollision.
    	return ballRadius = r;
    }
    
    static Image getBallImage() {
    	return ballImage;
    }
    
    static Image[] setTileImages(Image[] im) {
    	return tileImages = im;
    }
    
    static Image[] getTileImages() {
    	return tileImages;
    }
    
    static int setCellWidth(int width) {
    	// Cell sizes divide the ball position in checkBallCollision and lay out the grid, so they
    	// must be set to non-zero values before play.
    	return cellWidth = width;
    }
    
    static int setCellHeight(int height) {
    	return cellHeight = height;
    }
    
    static Image[] setBlockImages(Image[] im) {
    	return blockImages = im;
    }
    
    static Image[] getBlockImages() {
    	return blockImages;
    }

    static Image[] setStarImages(Image[] im) {
    	return starImages = im;
    }
    
    static Image[] getStarImages() {
    	return starImages;
    }

    static int[] setBlockSizes(int[] sizes) {
    	// Indexed by block state, so there must be one size per block image.
    	return blockSizes = sizes;
    }
    
    static int[] getBlockSizes() {
    	return blockSizes;
    }
    
    static Sprite setArrowSprite(Sprite s) {
    	return arrowSprite = s;
    }

    static Image setClockImage(Image c) {
    	return clockImage = c;
    }
    
    static Image setBallShadow(Image b) {
    	return ballShadow = b;
    }

    static int setStateFrames(int stateFrames) {
    	// The splash stays at frame 0 until this raises stateFrames to 50 or more.
    	return RollerBallCanvas.stateFrames = stateFrames;
    }
}
