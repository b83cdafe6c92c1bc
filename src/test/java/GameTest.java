/*
 * Drives the game end to end through MicroEmulator's headless host: each test launches a fresh
 * MIDlet, acts through key presses or the MIDlet's lifecycle calls, then polls until the game
 * loop's own thread has produced the expected state. The host is built once and reused, so the
 * record store and MusicPlayer's static state carry over between tests. end runs after each test
 * so that the next start launches a new instance. The helpers press, players, started and read
 * observe the game and host from outside, and waitFor fails a test after ten seconds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet inside MicroEmulator, in this JVM, as its host does: keys go through the
 * display, pause and resume through the MIDlet's access, and the host's own MIDI players are
 * checked. The record store is the host's in-memory one, kept between the tests.
 */
public class GameTest
{
    /**
     * Set up on the first start only; reusing it is what keeps the in-memory record store from one
     * test to the next.
     */
    private static Common host;

    private ChuChuMidlet midlet;
    private GameCanvas canvas;

    @Before
    public void start() throws Exception
    {
        if (host == null)
        {
            // Headless keeps its Common in a private field, and that instance is the one
            // initParams configures here.
            host = (Common) read(Headless.class, "emulator", new Headless());
            // The system class loader option lets the casts to ChuChuMidlet and GameCanvas below
            // hold; the manifest supplies the properties that getAppProperty returns.
            host.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                    "ChuChuMidlet", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        // Launches a new MIDlet instance for this test.
        host.initMIDlet(true);
        midlet = (ChuChuMidlet) MIDletBridge.getCurrentMIDlet();
        // The canvas becomes current after launch, not during it, so the test polls before
        // casting.
        waitFor("the canvas is current", () -> midlet.display.getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) midlet.display.getCurrent();
    }

    /** Ends the game loop, as Exit does, and waits until the MIDlet is destroyed. */
    @After
    public void end()
    {
        // Written from the test thread; the loop sees it on its next frame and stops.
        canvas.nextState = GameCanvas.STATE_EXIT;
        waitFor("the MIDlet is destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    @Test
    public void startsOnTheTitleMenuAndExitDestroysTheMidlet()
    {
        // Read from the manifest given through --propertiesjad.
        assertEquals("1.0.0", midlet.getAppProperty("MIDlet-Version"));
        press(Canvas.DOWN);
        // Two DOWN presses reach Exit only while the menu has three entries: 0 to 1 to 2. With two
        // entries they would wrap back to Play.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        waitFor("the MIDlet is destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null);
        assertEquals(GameCanvas.STATE_EXIT, canvas.nextState);
        assertEquals(MusicPlayer.STATE_TERMINATED, MusicPlayer.getState());
    }

    @Test
    public void theHostDestroyingTheMidletEndsTheLoopAndTheMusic() throws Exception
    {
        // Waiting for the title tune makes the destroy happen while a player is open.
        waitFor("the title tune plays", () -> started() != null);
        Thread loop = (Thread) read(ChuChuMidlet.class, "thread", midlet);
        // Destroyed from the host's side, not through Exit.
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        // The host interrupts the MIDlet's threads that outlive it, as a wait for a repaint it
        // no longer services would hold them for ever.
        waitFor("the loop ends", () -> {
            // Interrupting again on each poll covers an interrupt that lands before the thread
            // starts to wait.
            loop.interrupt();
            return !loop.isAlive();
        });
        assertEquals(MusicPlayer.STATE_TERMINATED, MusicPlayer.getState());
    }

    @Test
    public void musicFollowsTheTitleMenuAndTheStages()
    {
        waitFor("the title tune plays", () -> started() != null);
        Player title = started();
        assertEquals(MusicPlayer.STATE_INITIALISED, MusicPlayer.getState());

        // FIRE on Play sets stage 0 and STATE_GAME, which switches the player to streaming and
        // queues tune 0.
        press(Canvas.FIRE);
        waitFor("stage 1's tune plays", () -> started() != null && !players().contains(title));
        Player stage1 = started();
        assertEquals(MusicPlayer.STATE_STREAMING, MusicPlayer.getState());
        // Streaming opens one player per in-game tune, four here, which matches STAGE_COUNT.
        assertEquals(4, players().size());

        // FIRE in game moves to stage index 1, shown as "Stage 2", and queues its tune.
        press(Canvas.FIRE);
        waitFor("stage 2's tune plays", () -> started() != null && started() != stage1);
        assertNotEquals(Player.STARTED, stage1.getState());

        // Any key other than FIRE in game returns to the title menu.
        press(Canvas.LEFT);
        // Back on the title menu, the four streamed players give way to the single looping one.
        waitFor("the title tune plays again", () -> players().size() == 1 && started() != null);
        assertEquals(MusicPlayer.STATE_INITIALISED, MusicPlayer.getState());
    }

    @Test
    public void soundSettingSurvivesARestart() throws Exception
    {
        waitFor("the title tune plays", () -> started() != null);
        // DOWN selects Sound, entry 1, and FIRE turns it off, saving byte 0 and terminating the
        // player.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        waitFor("the music stops", () -> players().isEmpty());
        assertEquals(MusicPlayer.STATE_TERMINATED, MusicPlayer.getState());

        // The second MIDlet must read the setting from the record store, as its fields start
        // fresh.
        end();
        try
        {
            start();
            // Play starts a stage, but with sound off playMusic returns early and the player stays
            // terminated.
            press(Canvas.FIRE);
            assertFalse(canvas.musicOn);
            assertEquals(MusicPlayer.STATE_TERMINATED, MusicPlayer.getState());
            press(Canvas.LEFT);
            press(Canvas.DOWN);
            // LEFT returns to the title menu; DOWN and FIRE turn sound back on, saving 1 and
            // starting the title tune.
            press(Canvas.FIRE);
            waitFor("the title tune plays", () -> started() != null);
        }
        finally
        {
            // Restores sound-on even when an assertion fails, since later tests share this store.
            GameLoop.saveRecord(new byte[] { 1 }, "settings");
        }
    }

    @Test
    public void pauseStopsTheMusicAndAKeyResumesTheStage() throws Exception
    {
        press(Canvas.FIRE);
        waitFor("stage 1's tune plays", () -> players().size() == 4 && started() != null);
        Player stage1 = started();

        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // Checked at once, without waiting, so the music stops within the pauseApp call.
        access.pauseApp();
        assertNull(started());
        waitFor("the canvas is paused", () -> (Integer) read(GameCanvas.class, "state", canvas) == GameCanvas.STATE_PAUSED);

        access.startApp();
        waitFor("the canvas is current", () -> midlet.display.getCurrent() == canvas);
        // In the paused state any key restores pausedState, here STATE_GAME, and playMusic queues
        // stage 0 again.
        press(Canvas.LEFT);
        // The streamed players stay open through the pause, so the same player object starts
        // again.
        waitFor("stage 1's tune plays again", () -> started() == stage1);
        assertEquals(GameCanvas.STATE_GAME, canvas.nextState);
    }

    @Test
    public void musicPlayerRules() throws Exception
    {
        // Ends the loop first so that no frame calls MusicPlayer while the test drives it
        // directly.
        end();

        MusicPlayer.setState(MusicPlayer.STATE_INITIALISED | MusicPlayer.STATE_STREAMING | 4);
        // A state made of several flags is not taken, and the player stays terminated.
        assertEquals(MusicPlayer.STATE_TERMINATED, MusicPlayer.getState());
        MusicPlayer.setTrackNames(null);
        MusicPlayer.setState(MusicPlayer.STATE_INITIALISED);
        // Without track names, INITIALISED is not taken either.
        assertEquals(MusicPlayer.STATE_TERMINATED, MusicPlayer.getState());

        // Before setResources, another looping track replaces the one playing, and terminating
        // releases it.
        String[] tunes = (String[]) read(GameLoop.class, "ingameTunes", null);
        Field streamed = MusicPlayer.class.getDeclaredField("c_players");
        streamed.setAccessible(true);
        // Clearing the streamed players gives the state MusicPlayer has before setResources.
        streamed.set(null, null);
        MusicPlayer.setTrackNames(tunes);
        MusicPlayer.setState(MusicPlayer.STATE_INITIALISED);
        MusicPlayer.playTrack(0);
        MusicPlayer.playTrack(1);
        assertEquals(1, players().size());
        MusicPlayer.setState(MusicPlayer.STATE_TERMINATED);
        assertTrue(players().isEmpty());
        MusicPlayer.setResources(tunes, 0, tunes.length);

        MusicPlayer.queueTrack(0);
        // A track queued while not streaming is dropped, leaving the queue at -1.
        assertEquals(-1, read(MusicPlayer.class, "queueTrack", null));

        MusicPlayer.setState(MusicPlayer.STATE_STREAMING);
        assertEquals(4, players().size());
        // An id out of range leaves the earlier request in place.
        MusicPlayer.queueTrack(2);
        MusicPlayer.queueTrack(4);
        // update starts the queued track; tune 2 is still the request after the rejected id 4.
        MusicPlayer.update();
        assertNotNull(started());

        // The host closes a tune that has played to its end; stopping it then must not throw.
        started().close();
        MusicPlayer.setState(MusicPlayer.STATE_TERMINATED);
        assertTrue(players().isEmpty());
    }

    @Test
    public void recordHelpersKeepOneRecordOfTheWholeArray()
    {
        byte[] read = new byte[3];
        // A store that was never written reads as absent.
        assertFalse(GameLoop.loadRecord(read, "test-empty"));

        GameLoop.saveRecord(new byte[] { 1, 2, 3 }, "test-record");
        // A second save replaces the first, so the store holds one record.
        GameLoop.saveRecord(new byte[] { 4, 5, 6 }, "test-record");
        assertTrue(GameLoop.loadRecord(read, "test-record"));
        assertArrayEquals(new byte[] { 4, 5, 6 }, read);

        GameLoop.saveRecord(new byte[] { 7 }, "test-record");
        // A one-byte record cannot fill the three-byte array, so the load reports false.
        assertFalse(GameLoop.loadRecord(read, "test-record"));
    }

    /** Presses a key as the phone does and waits until a frame has taken it. */
    private void press(int gameAction)
    {
        // getKeyCode turns the game action into this device's key code, which keyPressed maps
        // back.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(canvas.getKeyCode(gameAction));
        // Serial calls run after the events before them, so the key has reached the canvas then.
        CountDownLatch delivered = new CountDownLatch(1);
        midlet.display.callSerially(delivered::countDown);
        waitFor("the key reaches the canvas", () -> delivered.getCount() == 0);
        // updateState resets key to NO_KEY, which is -1, once a frame has consumed it.
        waitFor("a frame takes the key", () -> (Integer) read(GameCanvas.class, "key", canvas) == -1);
    }

    /** The host's open players. */
    @SuppressWarnings("unchecked")
    private static List<Player> players()
    {
        // A copy, so callers iterate a snapshot while the host opens and closes players on other
        // threads.
        return new ArrayList<>((List<Player>) read(MIDletBridge.class, "players", null));
    }

    private static Player started()
    {
        // Returns the first player in STARTED, or null when none is playing.
        for (Player p : players())
            if (p != null && p.getState() == Player.STARTED)
                return p;
        return null;
    }

    /** Reads a field that the host or the game keeps to itself. */
    private static Object read(Class<?> type, String name, Object owner)
    {
        try
        {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        }
        catch (ReflectiveOperationException ex)
        {
            // Unchecked, so a wrong field name fails the test without checked exceptions in the
            // lambdas.
            throw new AssertionError(ex);
        }
    }

    private static void waitFor(String what, BooleanSupplier condition)
    {
        // Ten-second deadline, checked only after each failed poll.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            // One millisecond between polls.
            LockSupport.parkNanos(1000000);
        }
    }
}
