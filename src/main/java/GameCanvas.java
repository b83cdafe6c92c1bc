import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen: title menu, in-game screen and pause, drawn as plain text. keyPressed stores
 * the key, and GameLoop calls updateState once a frame to apply nextState and act on that key.
 * nextState STATE_EXIT ends GameLoop's loop.
 */
public final class GameCanvas
        extends Canvas
{
    public static final int STATE_TITLE = 0;
    public static final int STATE_GAME = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_EXIT = 23;

    private static final int NO_KEY = -1;

    // One in-game tune a stage.
    private static final int STAGE_COUNT = 4;

    public int sfxOptionCount;
    public int musicOptionCount;
    public int nextState = STATE_TITLE;
    public int shakeTimer;

    /** The sound setting, kept as one byte in the record store "settings". */
    public boolean musicOn = true;

    private final String version;

    private int state = STATE_TITLE;
    private int pausedState = STATE_TITLE;
    private int selection;
    private int stage;
    private int key = NO_KEY;

    private final byte[] settings = new byte[1];

    public GameCanvas(String version, ChuChuMidlet midlet)
    {
        this.version = version;
    }

    public void loadAssets()
    {
        // A missing record leaves sound on.
        if (GameLoop.loadRecord(settings, "settings"))
            musicOn = settings[0] != 0;

        playMusic();
    }

    public void updateState()
    {
        if (nextState != state)
        {
            state = nextState;
            playMusic();
        }

        int action = key;
        key = NO_KEY;
        if (action == NO_KEY)
            return;

        switch (state)
        {
            case STATE_TITLE:
                if (action == UP)
                    selection = (selection + entryCount() - 1) % entryCount();
                else if (action == DOWN)
                    selection = (selection + 1) % entryCount();
                else if (action == FIRE)
                    pick();
                break;

            case STATE_GAME:
                if (action == FIRE)
                {
                    stage = (stage + 1) % STAGE_COUNT;
                    playMusic();
                }
                else
                    nextState = STATE_TITLE;
                break;

            case STATE_PAUSED:
                nextState = pausedState;
                break;
        }
    }

    public void flushRepaint()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Stops the music and shows "Paused"; the next key press returns to the screen that was paused.
     */
    public void pauseGame()
    {
        if (musicOn)
            MusicPlayer.stopAndRelease(false);

        if (nextState != STATE_PAUSED)
            pausedState = nextState;
        nextState = STATE_PAUSED;
    }

    protected void keyPressed(int keyCode)
    {
        key = getGameAction(keyCode);
    }

    protected void paint(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);

        int line = Font.getDefaultFont().getHeight() + 4;

        switch (state)
        {
            case STATE_TITLE:
                for (int i = 0; i < entryCount(); i++)
                    drawLine(g, (i == selection ? "> " : "") + entry(i), line * (i + 2));
                drawLine(g, "v" + version, getHeight() - line);
                break;

            case STATE_GAME:
                drawLine(g, "Stage " + (stage + 1), line * 2);
                break;

            case STATE_PAUSED:
                drawLine(g, "Paused", line * 2);
                break;
        }
    }

    private void drawLine(Graphics g, String text, int y)
    {
        g.drawString(text, getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * The title menu's entries: Play first, Exit last, and Sound between them while
     * sfxOptionCount is not 0.
     */
    private int entryCount()
    {
        return sfxOptionCount != 0 ? 3 : 2;
    }

    private String entry(int i)
    {
        if (i == 0)
            return "Play";
        if (i == entryCount() - 1)
            return "Exit";
        return musicOn ? "Sound: On" : "Sound: Off";
    }

    private void pick()
    {
        if (selection == 0)
        {
            stage = 0;
            nextState = STATE_GAME;
        }
        else if (selection == entryCount() - 1)
            nextState = STATE_EXIT;
        else
        {
            musicOn = !musicOn;
            settings[0] = (byte) (musicOn ? 1 : 0);
            GameLoop.saveRecord(settings, "settings");

            if (musicOn)
                playMusic();
            else
                MusicPlayer.setState(MusicPlayer.STATE_TERMINATED);
        }
    }

    /**
     * Starts the current screen's music while sound is on: the looping title tune on the title
     * menu, the stage's streamed tune in game.
     */
    private void playMusic()
    {
        if (!musicOn)
            return;

        if (state == STATE_TITLE)
        {
            MusicPlayer.setState(MusicPlayer.STATE_INITIALISED);
            MusicPlayer.playTrack(0);
        }
        else if (state == STATE_GAME)
        {
            MusicPlayer.setState(MusicPlayer.STATE_STREAMING);
            MusicPlayer.queueTrack(stage);
        }
    }
}
