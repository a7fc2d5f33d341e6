/*
 * Plays MIDI tracks through one shared static Player: play opens the track at an index into
 * trackPaths, loops it without end and starts it, and stopPlayer stops, releases and drops that
 * Player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer
{
	private static Player player = null;
	private static int currentTrack = 1;
	private static String[] trackPaths = {"/title.mid","/rotation.mid","/gameover.mid"};

	public MusicPlayer(GameCanvas gc)
	{
	}
	
	public static void stopPlayer()
	{
		if (player != null)
			try 
			{
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			} 
			catch (Exception e) {e.printStackTrace();}
	}

	public final void playTitle()
	{
		play(0,-1);
	}

	public final void playCurrent()
	{
		play(currentTrack,-1);
	}
		
	private void play(int index,int loopCount)
	{
		try
		{
			if (GameCanvas.soundMode != 1)
				return;
				
			// A Player that is already playing is left as it is, even when another track is asked
			// for, so stopPlayer has to run before switching.
			if (player == null || player.getState() != Player.STARTED)
			{
				stopPlayer();
				player = Manager.createPlayer(getClass().getResourceAsStream(trackPaths[index]),"audio/midi");
				player.realize();
				player.prefetch();
				player.setLoopCount(-1);
				player.start();
				
				if (GameCanvas.soundMode == 0)
				stopPlayer();
			}
		}
		catch (Exception e) {e.printStackTrace();}
	}
}
