import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Static music manager with two modes that can be combined as flags: one looping track from
 * c_tracks (INITIALISED), and streamed tracks from c_paths kept in a play queue (prefetched) and a
 * load queue (realized only) (STREAMING).
 */
public final class MusicPlayer {
    private static MIDlet midlet;       // Reference to midlet that requires music

    // States
    public static final int STATE_TERMINATED          = 0x0000;
    public static final int STATE_INITIALISED         = 0x0001;  // ready
    public static final int STATE_STREAMING           = 0x0002;  // streaming enabled

    private static int state = STATE_TERMINATED;

    // Managed music array
    private static String [] c_tracks;          // Entire set of MIDI resource names
    private static int  currentTrack = -1;      // Current track playing
    private static boolean automaticStart = true; // If true, starts music after setting player
    private static Player currentPlayer;

    // Streaming MIDI array
    private static String [] c_paths;           // Entire set of MIDI resource names

    private static int [] streamLoadQueue;      // Fixed-size array containing current streaming loaded files
    private static int [] streamPlayQueue;      // Fixed-size array containing current streaming files to be played or capable to be player immediately
    private static boolean queueReset;          // True if the play queue must be shifted to put the playing track first
    private static int wasStopping = -1;
    private static int wasQueued = -1;
    private static int wasPlaying = -1;
    private static int startDelay;              // Number of updates during which the playing track cannot be queued again
    private static int ignoreQueue = 0;         // Remaining updates of that delay
    private static Player[] c_players;
    private static InputStream[] c_inputStreams;
    private static int playingTrack = -1;
    private static int queueTrack = -1;

    public static void setMidlet(MIDlet m) {
        midlet = m;
        startDelay = 0;
    }


    /**
     * A state is accepted only when the arrays it needs have been set; the combined flags need
     * both, and any other value is rejected.
     */
    private static boolean validateState( int newState ) {
        switch (newState) {
            case STATE_TERMINATED:
                return true;
            case STATE_INITIALISED:
                return (c_tracks != null);
            case STATE_STREAMING:
                return (c_paths != null);
            case STATE_INITIALISED | STATE_STREAMING:
                return (c_tracks != null && c_paths != null);


            default:
                return false;
        }
    }

    /**
     * Returns the current state flag.
     */
    public static int getState() {
        return state;
    }

    /**
     * Sets the current state flag.
     */
    public static void setState(int newState) {
        int oldState = state;
        state = newState;
        // An invalid request falls back to TERMINATED, which then releases everything below if the
        // old state was active.
        if (!(validateState(state))) {
            state = STATE_TERMINATED;
        }
        if (oldState != STATE_TERMINATED && state == STATE_TERMINATED) {
            stopAndRelease(true);
        }
        //Streaming enabled
        if ((oldState & STATE_STREAMING) == 0 && (state & STATE_STREAMING) != 0) {
            // The looping track is stopped only when streaming alone is enabled; the combined
            // state keeps it.
            if (state == STATE_STREAMING) {

                stopCurrent();
            }

            queueTrack = -1;
            int i;
            // Needs setResources to have run, since c_paths, c_players and the queues are read
            // here. The first play-queue slots get tracks 0, 1, 2… prefetched in order. For
            // example, with four paths and a play queue of four, all four are prefetched and the
            // load loop below adds nothing.
            for (i = 0; i < streamPlayQueue.length && i < c_paths.length; i++) {
                if (c_players[i] == null) {
                    prefetchPlayer(i);
                    streamPlayQueue[i] = i;
                }

            }

            // The tracks following those in the play queue are only realized. The load-queue slot
            // is i minus the play-queue length.
            for (i = streamPlayQueue.length; i - streamPlayQueue.length < streamLoadQueue.length; i++) {

                if (i >= c_paths.length) {
                    break;
                }
                if (c_players[i] == null) {
                    loadPlayer(i);

                    streamLoadQueue[i - streamPlayQueue.length] = i;
                }
            }

        } else if ((oldState & STATE_STREAMING) != 0 && (state & STATE_STREAMING) == 0) {

            int i;

            // Leaving streaming frees every streamed player, whether or not it was queued.
            for (i = 0; i < c_players.length; i++) {
                releasePlayer(i);
            }
        }
    }

    /**
     * Stops the players and releases them references to be removed by the GC.
     */
    public static void stopAndRelease(boolean releaseStreams) {
        // Stops the streamed track and the looping player; the streamed players exist only once
        // setResources has run.
        stopPlayer(playingTrack);
        stopCurrent();

        if (releaseStreams && c_players != null) {
            for (int i = 0; i < c_players.length; i++) {
                releasePlayer(i);
            }
        }
    }

    /**
     * Stops currently playing MIDI.
     */
    private static void stopCurrent() {
        // If stop, deallocate or close throws, currentPlayer and currentTrack keep their old
        // values.
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
                currentPlayer.deallocate();
                currentPlayer.close();
                currentTrack = -1;
                currentPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates a new MIDI Player.
     */
    private static Player createPlayer(String path) {
        // Returns null if the resource or player cannot be created or prefetched, after closing
        // what was opened; playTrack then throws on setLoopCount and swallows the exception.
        Player player = null;
        InputStream input = null;

        try {
            input = midlet.getClass().getResourceAsStream(path);
            player = Manager.createPlayer(input,"audio/midi");

            player.realize();
            player.prefetch();
            input.close();
        } catch (Exception e) {
            if (player != null) {
                player.close();
                player = null;
            }
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e2) {
            }
        }
        return player;
    }

    public static void setTrackNames( String [] tracks) {
        c_tracks = tracks;
    }

    /**
     * Start MIDI Player at specified track
     */
    public static void playTrack(int trackNum) {
        try {
            // The player is not rebuilt when the same track is already started.
            if (trackNum != currentTrack || currentPlayer == null ||
                    currentPlayer.getState() != Player.STARTED) {
                // Looping tracks play only while the INITIALISED flag is set.
                if ((state & STATE_INITIALISED) != STATE_INITIALISED) {
                    return;
                }

                // The player it replaces is stopped and closed first.
                stopCurrent();
                currentPlayer = createPlayer(c_tracks[trackNum]);

                // MIDI plays indefinitely if set to -1
                currentPlayer.setLoopCount(-1);

                if (automaticStart) {
                    currentPlayer.start();
                }

                currentTrack = trackNum;
            }
        } catch (Exception e) {
        }
    }

    /**
     * This method MUST BE called before streaming is enabled.
     */
    public static void setResources( String [] paths, int loadNum, int queueNum) {
        c_paths = paths;
        c_players = new Player[paths.length];
        c_inputStreams = new InputStream[paths.length];

        int [] loadQueue = null;
        int [] queue = null;

        // When the play queue already covers every track, no load queue is kept.
        if (queueNum == c_players.length) {
            loadNum = 0;
        }

        // A load queue of a single slot is widened to two.
        if (loadNum == 1) {
            loadNum = 2;
        }

        loadQueue = new int[ loadNum ];
        for (int j = 0; j < loadQueue.length; j++) {
            // -1 marks an empty slot in both queues.
            loadQueue[j] = -1;
        }

        queue = new int[ queueNum ];
        for (int i = 0; i < queue.length; i++) {
            queue[i] = -1;
        }

        streamLoadQueue = loadQueue;
        streamPlayQueue = queue;
        queueReset = false;
    }

    /**
     * Ignored unless streaming and the id is in range. The latest request replaces any earlier
     * one, and the playing track cannot be queued again while ignoreQueue counts down.
     */
    public static void queueTrack(int trackId) {
        if ((state & STATE_STREAMING) == 0) {
            return;
        }

        if (c_paths == null || trackId < 0 || trackId >= c_paths.length) {
            return;
        }

        if (playingTrack != trackId || ignoreQueue == 0) {
            queueTrack = trackId;
        }
    }

    /**
     * Runs once per frame and performs at most one step per call before returning: reorder the
     * play queue, load the queued track (evicting first), prefetch it (evicting first), stop the
     * current track, then start the queued one. Costly work is therefore spread across several
     * frames.
     */
    public static void update() {
        if ((state & STATE_STREAMING) == 0) {
            return;
        }

            if(ignoreQueue > 0){
                ignoreQueue--;
            }

             try {

              if(queueReset){
                                                        
                // Moves the playing track to the front of the play queue one update after it
                // started.
                shiftQueue(streamPlayQueue, playingTrack, true);
                 queueReset = false;
              }
                    // If nothing queued, no more processing to do
                 if(queueTrack == -1){
                    return;
                }

                 if(!isLoaded(queueTrack) && streamLoadQueue.length > 0){

                     // The last load-queue entry is closed on one update, and the queued track is
                     // loaded on a later one. wasQueued stops a player that is still loaded from
                     // being closed again on every update.
                     int lastLoaded = streamLoadQueue[streamLoadQueue.length - 1];

                     if(isLoaded(lastLoaded)){
                         if(wasQueued != lastLoaded){
                         closePlayer(lastLoaded);
                         wasQueued = lastLoaded;
                         }
                         return;
                     }
                     
                    loadPlayer(queueTrack);          // load queued track
                    
                   // loadPlayer clears queueTrack on failure, so the queue only changes when the
                   // load succeeded.
                   if(queueTrack != -1){
                    shiftQueue(streamLoadQueue, queueTrack, true);
                    }
                    
   
                    wasQueued = -1;

                    return;

                }

                 if(!isPrefetched(queueTrack)){

                   int lastPlayed;
                   // With no play queue, the playing track itself is the one freed to make room.
                   if(streamPlayQueue.length > 0){
                       lastPlayed = streamPlayQueue[streamPlayQueue.length - 1];
                    }else{
                        lastPlayed = playingTrack;
                   }
                   
                   if(isPrefetched(lastPlayed)){
                       
                       if(wasPlaying != lastPlayed){

                       // Without a load queue the evicted player is freed entirely. Otherwise the
                       // last loaded stream is closed and the evicted player moves to the front of
                       // the load queue if it deallocated; if not, the closed entry is simply
                       // removed.
                       if(streamLoadQueue.length == 0){
                        releasePlayer(lastPlayed); // deallocate the last player immediately if queue unused
                       }else{

                           int lastLoaded = streamLoadQueue[ streamLoadQueue.length-1];
                            closePlayer(lastLoaded); // close the last loaded stream to free memory
                           if(stopAndDeallocate(lastPlayed)){
                           shiftQueue(streamLoadQueue, lastPlayed, true);
                           }else{
                               shiftQueue(streamLoadQueue, lastLoaded, false);
                           }
                       }

                        wasPlaying = lastPlayed;
                        }
                        return;
                   }

                   // If the queued player is not to be played immediately, prepare it for later playing
                   prefetchPlayer(queueTrack);
                   
                    // queueTrack is -1 here if prefetching failed. On success the track moves to
                    // the front of the play queue and out of the load queue.
                    if(queueTrack != -1){
                    shiftQueue(streamPlayQueue, queueTrack, true);
                    shiftQueue(streamLoadQueue, queueTrack, false);
                    }

                    wasPlaying = -1;
                   return;

               }

               // if the currently playing player is still playing
               if(!isNotActive(playingTrack)){
                   if(wasStopping != playingTrack){
                   stopPlayer(playingTrack);
                   wasStopping = playingTrack;
                   }
                   return;
               }

               // start the queued track and set the delay
                startQueued();
                wasStopping = -1;

                   // queue needs to be reset to add this back to the queue
                if(playingTrack != streamPlayQueue[0]){
                    queueReset = true;
                }
                
                // ignoreQueue is reloaded from startDelay, which setMidlet sets to 0.
                ignoreQueue = startDelay;

                   return;

             } catch (Exception ex) {
             }


    }

    /**
     * With pushFirst, the track is inserted at the front and the entries before its old slot move
     * back by one; if the track is absent, the last entry drops off. For example, [2,0,1] pushing
     * 1 gives [1,2,0], and pushing 3 gives [3,2,0]. Without pushFirst, the track is removed and
     * later entries move forward.
     */
    private static void shiftQueue(int [] queue, int updatingTrack, boolean pushFirst){

        if(pushFirst){

            // A queue holding every track is never reordered.
            if(queue.length == c_paths.length || queue.length <= 0){
                return;
            }
            
            int startIndex = -1;
            int track = updatingTrack;

            for (int i = 0; i < queue.length; i++) {
                    
                    if(startIndex == updatingTrack){
                        break;
                    }
                    startIndex = queue[i];
                    queue[i] = track;
                    track = startIndex;
            }

        }else{
        
            
            if(queue.length <= 0){
                return;
            }
            
            boolean delete = false;
            for (int i = 0; i < queue.length-1; i++) {
                if(queue[i] == updatingTrack){
                    delete = true;
                }

                if(delete){
                    queue[i] = queue[i+1];
                }
            }
            // The last slot is always cleared, so removing a track that is absent still drops the
            // last entry: [2,0,1] removing 5 gives [2,0,-1], and removing 0 gives [2,1,-1].
            queue[queue.length - 1] = -1;
        }
        
    }


    private static void stopPlayer(int trackNum){
        try{
        if(trackNum != -1 && c_players[trackNum] != null){
        c_players[trackNum].stop();
        }
        }catch(Exception ex){
        }
    }

    /**
     * True for -1, an empty slot, or any player that is not STARTED.
     */
    private static boolean isNotActive(int trackNum){
        
        if(!(trackNum == -1 || c_players[trackNum] == null  ||  c_players[trackNum].getState() != Player.STARTED)){
            return false;
        }
            
        return true;

    }

    /**
     * True when the player is at least PREFETCHED, so a started player counts as well as one that
     * is only ready.
     */
    private static boolean isPrefetched(int trackNum){
        if(trackNum == -1 || c_players[trackNum] == null  ||  c_players[trackNum].getState() < Player.PREFETCHED){
            return false;
        }

        return true;
    }

    /**
     * True as soon as a player object exists in the slot, realized or beyond.
     */
    private static boolean isLoaded(int trackNum){
        if(trackNum == -1 || c_players[trackNum] == null){
            return false;
        }

        return true;
    }

    private static void startQueued(){


        if( isPrefetched(queueTrack) ){ // ensure it is at least prefetched

            // rewind to the start before starting
            if( c_players[queueTrack].getMediaTime() != 0 ){
                try {
                        c_players[queueTrack].setMediaTime( 0 );
                    }
                    catch (MediaException ex) {
                    }// catch

            }

            try{
            c_players[queueTrack].start();
            playingTrack = queueTrack;
            }catch(Exception ex){
            }

        }// if

        // The request is cleared even if starting failed, so a failed start is not retried.
        queueTrack = -1;

    }

    /**
     * Creates and realizes the player for the specified stream.
     */
    private static void loadPlayer( int streamNum ) {
    try{

        // A stream that was kept from an earlier load of this track is reused.
        if( c_inputStreams[streamNum] == null ) {
            c_inputStreams[streamNum] = midlet.getClass().getResourceAsStream(c_paths[streamNum]);
        }
        c_players[streamNum] = Manager.createPlayer(c_inputStreams[streamNum], "audio/midi");

        c_players[streamNum].realize();
    }catch(Exception ex){
        // On failure a created player is closed with its stream, the slot is emptied and the
        // pending request is dropped, so update does not retry it every frame.
        closePlayer(streamNum);
        c_players[streamNum] = null;
        queueTrack = -1;
        }
    }

    private static void prefetchPlayer(int streamNum){

        if(!isLoaded(streamNum)){
            loadPlayer( streamNum );
        }
        
        if(isLoaded(streamNum)){
        try {

            c_players[streamNum].prefetch();
        }
        catch (MediaException ex1) {

            // The request is dropped, but the player stays realized in its slot.
            queueTrack = -1;
        }
        }
    }

    /**
     * If stopping or deallocating fails, stopAndDeallocate has already tried to close the player.
     */
    private static void releasePlayer(int streamNum) {
        if (stopAndDeallocate(streamNum)) {
            closePlayer(streamNum);
        }
    }

    private static boolean stopAndDeallocate(int streamNum){
        boolean success = true;
        if(isPrefetched(streamNum)){
                try {
                    c_players[streamNum].stop();
                    c_players[streamNum].deallocate();
                }catch (Exception e) {
                    // if stopping or deallocating fails, close the player instead
                    closePlayer(streamNum);
                    success = false;
        }
        }

        // playingTrack is cleared even when the player was not prefetched and so was not stopped.
        if(streamNum == playingTrack){
            playingTrack = -1;
        }

        return success;
    }

    private static void closePlayer(int streamNum){
        if(isLoaded(streamNum)){
                
                try{
                    c_players[streamNum].close();
                    c_players[streamNum] = null;
                    
                        if(c_inputStreams[streamNum] != null){
                            c_inputStreams[streamNum].close();
                            c_inputStreams[streamNum] = null;
                        }
                }catch(Exception e2){
                    // If the player's close throws, its slot stays filled while the stream
                    // reference is dropped.
                    c_inputStreams[streamNum] = null;
                }
        }
        if(streamNum == playingTrack){
            playingTrack = -1;
        }
    }


}
