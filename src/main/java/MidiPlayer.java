/*
 * Wraps one MMAPI Player for a MIDI resource. The constructor creates the player, realizes it,
 * sets the loop count, prefetches it and sets the volume to 100 in that order, and play, rewind
 * and release drive it afterwards. The static soundOn gates play only. Any failure, including a
 * call after release has nulled the player, ends in a catch.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer {

    private Player player;
    public static boolean soundOn = true;

    public MidiPlayer(String name, int loopCount) {

        try {
            player = Manager.createPlayer(("0").getClass().getResourceAsStream(name), "audio/midi");
            player.realize();
            player.setLoopCount(loopCount);
            player.prefetch();
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
        } catch (Exception ex) {

        }
    }

    public void play() {
        if (!soundOn) {
            return;
        }
        try {
            player.start();
        } catch (Exception ex) {
        }
    }

    public void rewind() {
        
        try {
            
            if (player.getState() == Player.STARTED) {
                player.stop();
                // Stopping alone keeps the position; a negative media time is taken as zero, so
                // the next play starts from the beginning. A player that is not started is left as
                // it is.
                player.setMediaTime(-1);
               
            }
            
        } catch (Exception ex) {
        }
    }

    public void release() {
        try {
           
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.deallocate();// Release resources
            player.close();
            // After this every method call on the object ends in its catch, and a second release
            // prints a stack trace.
            player = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
