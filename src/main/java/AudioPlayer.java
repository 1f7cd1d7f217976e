/*
 * Plays one of ten in-memory audio tracks at a time through MMAPI Players on a single background
 * thread. loadTrack fills a slot with bytes and a type flag. play records the slot index, sets
 * status to 1 and notifies the thread, which builds a fresh Player for that slot, brings it to
 * PREFETCHED and starts it. status is shared between callers and the thread: stopPlayback sets it
 * to 0, and isPlaying raises 1 to 2 once the player reports STARTED. Errors are swallowed
 * throughout.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class AudioPlayer
    implements Runnable
{

    /**
     * currentIndex -1 marks that no slot is selected, so stopPlayer and getPlayerState do nothing
     * until play is called; the worker thread started here blocks in wait until the first play.
     */
    public AudioPlayer()
    {
        currentIndex = -1;
        status = 0;
        players = new Player[10];
        types = new int[10];
        tracks = new byte[10][];
        try
        {
            new Thread(this).start();
        }
        catch(Exception ignored) { }
    }

    public final void run()
    {
        try
        {
            synchronized(this)
            {
                do
                    try
                    {
                        // Each notify from play wakes this wait once and causes one
                        // build-and-start pass for the slot then selected.
                        wait();
                        try
                        {
                            // Stops any Player already held by the newly selected slot from an
                            // earlier play of the same index.
                            stopPlayer();
                            if(currentIndex >= 0)
                            {
                                try
                                {
                                    ByteArrayInputStream stream = new ByteArrayInputStream(tracks[currentIndex]);
                                    // The slot's previous Player is closed before it is replaced.
                                    if(players[currentIndex] != null) players[currentIndex].close();
                                    // A nonzero type selects WAV and zero selects MIDI, e.g.
                                    // loadTrack(data, 1, 3) then play(3) decodes slot 3 as
                                    // audio/x-wav.
                                    players[currentIndex] = Manager.createPlayer(stream, types[currentIndex] != 0 ? "audio/x-wav" : "audio/midi");
                                    // These loops busy-wait on yield until the state changes.
                                    if(players[currentIndex].getState() == Player.UNREALIZED)
                                    {
                                        players[currentIndex].realize();
                                        for(; players[currentIndex].getState() != Player.REALIZED; Thread.yield());
                                    }
                                    if(players[currentIndex].getState() == Player.REALIZED)
                                    {
                                        players[currentIndex].prefetch();
                                        for(; players[currentIndex].getState() != Player.PREFETCHED; Thread.yield());
                                    }
                                    stream.close();
                                }
                                catch(Exception ignored) { }
                                players[currentIndex].start();
                                if(status == 0) stopPlayer(); // a stop came while the player was being built
                            }
                        }
                        catch(Exception ignored) { }
                    }
                    catch(Exception ignored)
                    {
                        // Reached when wait is interrupted; the request is treated as stopped and
                        // the loop goes back to waiting.
                        status = 0;
                    }
                while(true);
            }
        }
        catch(Exception ignored) { }
    }

    public final boolean loadTrack(byte data[], int type, int index)
    {
        boolean loaded = true;
        try
        {
            // An index outside 0..9 throws here and is reported as false; the array is stored by
            // reference, not copied.
            types[index] = type;
            tracks[index] = data;
        }
        catch(Exception ignored)
        {
            loaded = false;
        }
        return loaded;
    }

    public final void stopPlayback()
    {
        status = 0;
        stopPlayer();
    }

    private void stopPlayer()
    {
        if(currentIndex != -1)
            try
            {
                if(players[currentIndex] != null)
                {
                    try
                    {
                        if(players[currentIndex].getState() == Player.STARTED)
                            players[currentIndex].stop();
                    }
                    catch(Exception ignored) { }
                    // stop leaves a started player in PREFETCHED, so this deallocate also runs
                    // right after a stop, spinning until the player is back in REALIZED.
                    if(players[currentIndex].getState() == Player.PREFETCHED)
                    {
                        players[currentIndex].deallocate();
                        for(; players[currentIndex].getState() != Player.REALIZED; Thread.yield());
                    }
                }
            }
            catch(Exception ignored) { }
    }

    private int getPlayerState()
    {
        // 0 is returned when there is no player, which never equals STARTED, so isPlaying treats
        // it as not playing.
        if(currentIndex < 0 || players[currentIndex] == null)
            return 0;
        else
            return players[currentIndex].getState();
    }

    public final boolean isPlaying()
    {
        // Once the player leaves STARTED, for example when the track ends, status 2 no longer
        // reports true.
        if(status == 2 && getPlayerState() == Player.STARTED)
            return true;
        // Status 1 reports true even before the player starts, covering the time the worker spends
        // building it; the first check that finds STARTED promotes it to 2.
        if(status == 1)
        {
            if(getPlayerState() == Player.STARTED)
                status = 2;
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean play(int i)
    {
        // A slot that was never loaded is ignored, yet true is still returned.
        if(tracks[i] != null)
        {
            stopPlayer(); // the track that plays now, before the index moves to the new one
            currentIndex = i;
            status = 1;
            synchronized(this)
            {
                notify();
            }
        }
        return true;
    }

    private Player players[];
    private int types[];
    private byte tracks[][];
    private int currentIndex;
    private int status;
}
