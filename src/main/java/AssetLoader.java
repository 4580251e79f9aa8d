/*
 * Runs on its own thread, reading each PNG from the 320x240 resource folder and passing it, with
 * sizes measured from the images, to static setters on RollerBallCanvas. Sizes are read back
 * through the getters right after each image is stored, so that order must hold. Any exception
 * stops the remaining loads.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**This class loads all the images and font of the game		 */
final class AssetLoader extends Thread {
	public final void run( ){
//Load the images
		try {
// Menu images
			RollerBallCanvas.setItemImage( Image.createImage("/res320x240/menuText.png"));
			RollerBallCanvas.setSelectedItemImage( Image.createImage("/res320x240/menuText1.png"));
			RollerBallCanvas.setLeftArrow( Image.createImage("/res320x240/leftArrow.png"));
			RollerBallCanvas.setRightArrow( Image.createImage("/res320x240/rightArrow.png"));
			RollerBallCanvas.setBottomStripe( Image.createImage("/res320x240/menuBottomStripe.png"));
			RollerBallCanvas.setSmallFont( Image.createImage("/res320x240/nums.png"));
			RollerBallCanvas.setTransitionImage(Image.createImage("/res320x240/band.png"));			
			
//Ball images
			RollerBallCanvas.setBallImage( Image.createImage("/res320x240/ball.png"));			
			// Radius is half the ball width minus 2, e.g. a 20-pixel-wide ball gives 10 - 2 = 8.
			RollerBallCanvas.setBallRadius( ( RollerBallCanvas.getBallImage().getWidth()>>1)-2);

//Tile images
			RollerBallCanvas.setTileImages(new Image [ 4 ]);
			
			// Starts at 1, so slot 0 of the four is never loaded and tile1 to tile3 fill slots 1
			// to 3.
			for( byte i = 1, n = (byte)RollerBallCanvas.getTileImages().length; i < n; i++){
				RollerBallCanvas.getTileImages()[ i ] = Image.createImage("/res320x240/tile"+i+".png");
			}
			
			// Grid cell size comes from tile 1 alone.
			RollerBallCanvas.setCellWidth(RollerBallCanvas.getTileImages()[ 1 ].getWidth());
			RollerBallCanvas.setCellHeight(RollerBallCanvas.getTileImages()[ 1 ].getHeight());

// Star Images
			RollerBallCanvas.setStarImages( new Image[ 3 ]);
			
			for( byte i = 0, n = (byte)RollerBallCanvas.getStarImages().length; i < n; i++){
				RollerBallCanvas.getStarImages()[ i ] = Image.createImage("/res320x240/star"+i+".png");
			}
			
// Box images
			RollerBallCanvas.setBlockImages( new Image [ 3 ]);
			// Sized from the block array so each box image gets one size slot.
			RollerBallCanvas.setBlockSizes(  new int[ RollerBallCanvas.getBlockImages().length ]);
			
			for( byte i = 0, n = (byte)RollerBallCanvas.getBlockImages().length; i < n; i++){
				RollerBallCanvas.getBlockImages()[ i ] = Image.createImage("/res320x240/box"+i+".png");
				// Only the width is kept, e.g. a 24-pixel-wide box records 24.
				RollerBallCanvas.getBlockSizes()[ i ] = RollerBallCanvas.getBlockImages()[ i ].getWidth();
			}

//Misc images
			RollerBallCanvas.setArrowSprite( new Sprite(Image.createImage("/res320x240/arrow.png"),9,10));
			RollerBallCanvas.setClockImage( Image.createImage("/res320x240/clock.png"));
			RollerBallCanvas.setBallShadow( Image.createImage("/res320x240/ballShadow.png"));
			RollerBallCanvas.setStateFrames( 50);
		} catch (Exception e) {}
	}

}
