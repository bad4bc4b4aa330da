package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Engine;
import unnamed.IntroScreen;

/**
 * The main entry point for a MIDP application.
 * 
 */
public class MainMidlet extends MIDlet {
	private Display display;
	private Engine game;

	public MainMidlet() {
		display = Display.getDisplay(this);
		game = new Engine(this);
        game.threadMode = 0;
        // Engine runs on its own thread, started before any scene exists; the short yield and
        // sleep let that thread begin before Engine.instance and the intro scene are set.
        Thread back = new Thread( game );
        back.start();
        Thread.yield();
        
        try
        {
            Thread.sleep( 100 );
        }
        catch ( Exception ex ) { }
        
        Engine.instance = game;
        IntroScreen i = new IntroScreen();
        game.setScene( i );

        display.setCurrent( game );
	}

	public void startApp() {
        // startApp can run before Engine.instance is set, so the resume is guarded.
        if ( Engine.instance != null )
            Engine.instance.resume();
	}

	public void pauseApp() {
        Engine.instance.pause();
	}

	public void destroyApp(boolean unconditional) {
	}

}
