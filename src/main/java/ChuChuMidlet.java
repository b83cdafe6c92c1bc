/*
 * Ties the MIDlet lifecycle to a game loop on its own thread. startApp shows the canvas and starts
 * the loop, pauseApp stops vibration and pauses the canvas, and destroyApp sets the canvas's exit
 * state so the loop ends. The loop then calls quit, which terminates the music player before
 * destroying the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ChuChuMidlet
        extends MIDlet
{

    private Thread thread;

    public Display display;

    private GameCanvas canvas;

    private GameLoop game;

    private boolean firstStart = true;

    public ChuChuMidlet() {
        super();

        // initialise music player
        MusicPlayer.setMidlet(this);

        // The loop keeps the MIDlet so it can vibrate through its display and call quit when it
        // finishes.
        game = new GameLoop(this);

        display = Display.getDisplay(this);

        // create GameCanvas
        canvas  = new GameCanvas(getAppProperty("MIDlet-Version"), this);
        game.attachCanvas(canvas);

        thread = new Thread(game);


    }

    public void startApp() throws MIDletStateChangeException {

        if (!firstStart)
        {

            if (display.getCurrent() != canvas)
                display.setCurrent(canvas);

            if (!thread.isAlive())
            {
                // A Thread that has finished cannot be started again, so resuming after the loop
                // ended needs a new Thread over the same GameLoop.
                thread = new Thread(game);
                thread.start();
            }

            return;
        }
        firstStart = false;

        if (display.getCurrent() != canvas)
            display.setCurrent(canvas);

        if (!thread.isAlive())
        {

            thread.start();
        }
    }

    public void pauseApp()
    {
        game.cancelVibration();
        canvas.pauseGame();
    }

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException
    {
        // Ends the game loop, whose quit() releases the music, also when the platform destroys the
        // MIDlet; the platform is notified once.
        canvas.nextState = GameCanvas.STATE_EXIT;
        if (thread != null)
        {
            thread = null;
            notifyDestroyed();
        }
    }

    public final void quit()
    {
        try
        {
            MusicPlayer.setState(MusicPlayer.STATE_TERMINATED);

            destroyApp(true);
        }
        catch (MIDletStateChangeException ex)
        { }
    }
}
