/*
 * Runs the game's main loop and saves or loads byte arrays in the record store. attachCanvas must
 * run before run(): it sets the canvas's sound option counts and gives the music player its track
 * and streamed tune lists. Each frame passes a pending screen shake to vibration, advances the
 * canvas state, updates music streaming and flushes repaints. It then waits until 60 ms have
 * passed since the frame began. Once the canvas reaches its exit state, run() calls the MIDlet's
 * quit.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameLoop
    implements Runnable
{

    private GameCanvas canvas;

     private long lastFrameTime = 0;
    private long now;
    private long elapsed;

    private int tickCounter;
    private ChuChuMidlet midlet;

    private final static String mids[] = {

                            "/tune1.mid"    };

    private final static String ingameTunes[] = {
                            
                            "/tune2.mid",
                            "/tune3.mid",
                            "/tune4.mid",
                            "/tune5.mid"
    };

    public GameLoop(ChuChuMidlet midlet){

    this.midlet = midlet;
    canvas = null;

    }

    public final void attachCanvas(GameCanvas canvas){
    this.canvas = canvas;

    tickCounter = 1;

        MusicPlayer.setTrackNames( mids );
        // The play queue is as long as the tune list (4 of 4), so setResources makes the load
        // queue empty and all four tunes are prefetched once streaming is enabled.
        MusicPlayer.setResources( ingameTunes, 0, ingameTunes.length);

        canvas.sfxOptionCount = 1;
        canvas.musicOptionCount = 0;

    }

    public final void run()
    {
        // preload resources and initialise subclass objects
        canvas.loadAssets();

       // The loop ends when the canvas reaches STATE_EXIT, and then the MIDlet quits.
       while (canvas != null && canvas.nextState != GameCanvas.STATE_EXIT)
       {   

            {

                lastFrameTime = System.currentTimeMillis();

                if (canvas.shakeTimer != 0)
                {
                    if (canvas.musicOn)
                        vibrate(canvas.shakeTimer);

                    // Clearing the timer makes each shake request vibrate at most once, and a
                    // request is dropped when music is off.
                    canvas.shakeTimer = 0;
                }

                canvas.updateState();
                MusicPlayer.update();

                // The counter is reset to 1, so it reaches 0 on every frame and a repaint is
                // flushed each time.
                if (--tickCounter <= 0)
                {
                    canvas.flushRepaint();
                    tickCounter = 1;
                }

                Thread.yield();

                now = System.currentTimeMillis();
                elapsed = now - lastFrameTime;

                // wait until at least 60 ms have passed since the frame started
                while (elapsed < 60)
                {
                    // Yielding instead of sleeping lets other threads run during the wait; a frame
                    // that already took 60 ms or more skips the wait.
                    Thread.yield();
                    now = System.currentTimeMillis();
                    elapsed = now - lastFrameTime;
                }

           }
       }

       midlet.quit();
    }

    private void vibrate(int time)
    {
        // Vibration only happens when musicOptionCount is nonzero, and attachCanvas sets it to 0.
        if (canvas.musicOptionCount != 0)
        {
            try{
                midlet.display.vibrate(time);
            }catch(Exception ex){ }
        }
    }

    public final void cancelVibration()
    {
        // On MIDP a zero duration stops any vibration in progress.
        vibrate(0);
    }

    /**
     * Makes the store hold the given bytes as its single record. The store is deleted first (a
     * missing store throws, which is ignored) and then recreated. Write errors are swallowed, so
     * the caller cannot tell whether the save worked.
     */
    public static void saveRecord(byte [] byteArray, String recordName)
    {

        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream oos = null;

        try{
            RecordStore.deleteRecordStore(recordName);

        }catch(RecordStoreException ex){
        }



        try{
        rs = RecordStore.openRecordStore(recordName, true);

        // create byte array stream & object stream
        baos = new ByteArrayOutputStream();
        oos = new DataOutputStream(baos);

        // write data and copy to byte array output stream
        oos.write(byteArray, 0, byteArray.length);

        // add record to main record store
        rs.addRecord( baos.toByteArray(), 0, baos.size() );

        }catch(Exception ex){
        }finally{
            // close all manually
            try{
                if(oos != null)
                    oos.close();

                if(baos != null)
                    baos.close();

                if( rs != null )
                    rs.closeRecordStore();
            }catch(Exception ex){
                ex.printStackTrace();
            }

        }
    }

    /**
     * Fills byteArray from record 1 and returns false on any failure. A new store's first record
     * gets ID 1, which saveRecord's delete-then-add ensures. A missing store is created empty, so
     * getRecord fails. A record shorter than the array throws at its end, after the array has been
     * partly overwritten.
     */
    public static boolean loadRecord(byte [] byteArray, String recordName)
    {

        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream ois = null;

        boolean error = false;

        try
        {
            rs = RecordStore.openRecordStore(recordName, true);

            byte[] data = rs.getRecord(1);

            bais = new ByteArrayInputStream(data);
            ois = new DataInputStream(bais);

            for(int k = 0;k < byteArray.length;k++)
            {
                byteArray[k] = ois.readByte();
            }
        }
            catch(Exception ex)
        {
            error = true;
      }finally{
           try{
               if( ois != null )
                   ois.close();
               if( bais != null )
                   bais.close();

               if( rs != null )
                   rs.closeRecordStore();
           }catch(Exception ex1){
           }
       }

       if( error )
           return false;
       else
           return true;
    }


}
