import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RollerBallMidlet extends MIDlet{
	
	/**Main display of the MIDlet	 */
	public Display 					display;
	/**Main game		 */
	public RollerBallCanvas 			gameCanvas = new RollerBallCanvas( this);
	
	/**default constructor gets the display of the MIDlet		 */
	public RollerBallMidlet(){
		display = Display.getDisplay(this);
	}
	
	public void startApp(){
		display.setCurrent( gameCanvas);
	}
	
	public void pauseApp(){}
	
	public void destroyApp(boolean unconditional){}
	
	/**Quits the Game	 */
	public void quit(){
		destroyApp(true);
		// The platform does not call destroyApp after notifyDestroyed, so it is called here first.
		notifyDestroyed();
	}

}
