package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.IntroScreen;

/**
 * The main entry point for a MIDP application.
 * 
 */
public class MainMidlet extends MIDlet {
	private Display display;
	private GameCanvas game;

	public MainMidlet() {
		display = Display.getDisplay(this);
		game = new GameCanvas(this);
        game.threadMode = 0;
        // GameCanvas runs on its own thread, started before any scene exists; the short yield and
        // sleep let that thread begin before GameCanvas.instance and the intro scene are set.
        Thread gameThread = new Thread( game );
        gameThread.start();
        Thread.yield();
        
        try
        {
            Thread.sleep( 100 );
        }
        catch ( Exception ex ) { }
        
        GameCanvas.instance = game;
        IntroScreen introScreen = new IntroScreen();
        game.setScene( introScreen );

        display.setCurrent( game );
	}

	public void startApp() {
        // startApp can run before GameCanvas.instance is set, so the resume is guarded.
        if ( GameCanvas.instance != null )
            GameCanvas.instance.resume();
	}

	public void pauseApp() {
        GameCanvas.instance.pause();
	}

	public void destroyApp(boolean unconditional) {
	}

}
