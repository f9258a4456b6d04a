import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound bank: sound id -> an MMAPI Player made from entry id of a sound archive. AnimatedSprite's
 * channels play and stop the sounds through it. Every media error is swallowed: a sound that
 * cannot be made or started is simply not heard.
 */
public final class SoundManager implements PlayerListener {
	private static final SoundManager LISTENER = new SoundManager();

	private static Player[] players;
	private static byte[][] sounds;
	private static int[] loopCounts;
	/** Whether a player of the sound has been started (a started player is replaced before the next start). */
	private static boolean[] started;
	private static boolean[] ended;
	private static boolean enabled = true;
	/** Master volume in percent of the queued volume. */
	private static int masterVolume = 100;

	private SoundManager() {
	}

	/** Number of sound slots (ids 0..count-1); drops the sounds loaded so far. */
	static void setCount(int count) {
		if (players != null) {
			for (int id = 0; id < players.length; id++) {
				unload(id);
			}
		}
		players = new Player[count];
		sounds = new byte[count][];
		loopCounts = new int[count];
		started = new boolean[count];
		ended = new boolean[count];
	}

	static void setMasterVolume(int percent) {
		masterVolume = percent;
	}

	/** Off stops every sound and keeps new ones from starting; on lets them start again. */
	static void setEnabled(boolean on) {
		enabled = on;
		if (!on && players != null) {
			for (int id = 0; id < players.length; id++) {
				stop(id);
			}
		}
	}

	public static boolean isLoaded(int id) {
		return players != null && players[id] != null;
	}

	/**
	 * Reads entry id of the archive at path on its own (the archive open in MathUtil stays as it
	 * is) and makes the sound's player: realized, and prefetched when prefetch is set. loops is
	 * how many times the sound plays when it is not looped forever.
	 */
	public static void load(String path, int id, boolean prefetch, int loops) {
		try {
			DataInputStream in = new DataInputStream(SoundManager.class.getResourceAsStream(path));
			int count = in.readInt();
			if (players == null) {
				setCount(count);
			}
			unload(id);
			int skip = 0;
			int length = 0;
			for (int i = 0; i < count; i++) {
				int n = in.readInt();
				if (i < id) {
					skip += n;
				} else if (i == id) {
					length = n;
				}
			}
			while (skip > 0) {
				long n = in.skip(skip);
				if (n <= 0) {
					throw new EOFException();
				}
				skip -= (int) n;
			}
			byte[] data = new byte[length];
			in.readFully(data);
			in.close();
			sounds[id] = data;
			loopCounts[id] = loops;
			players[id] = create(id, prefetch);
		} catch (Throwable t) {
			// The sound stays unloaded.
		}
	}

	private static Player create(int id, boolean prefetch) throws Exception {
		Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), MathUtil.soundType);
		player.addPlayerListener(LISTENER);
		player.realize();
		if (prefetch) {
			player.prefetch();
		}
		started[id] = false;
		ended[id] = false;
		return player;
	}

	public static void unload(int id) {
		if (players[id] != null) {
			Player player = players[id];
			players[id] = null;
			sounds[id] = null;
			try {
				player.close();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Starts sound id from its beginning, looped forever or played its own loop count, at volume
	 * percent. A loaded sound that is switched off or fails to start still counts as playing (it
	 * holds its channel until the channel is reset).
	 */
	static void play(int id, boolean forever, int volume) {
		if (!isLoaded(id)) {
			return;
		}
		ended[id] = false;
		if (!enabled) {
			return;
		}
		try {
			Player player = players[id];
			if (started[id]) {
				// Stopped or finished players are not restarted: a fresh one replaces it.
				players[id] = create(id, true);
				player.close();
				player = players[id];
			}
			player.setLoopCount(forever ? -1 : loopCounts[id]);
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume * masterVolume / 100);
			}
			started[id] = true;
			player.start();
		} catch (Throwable t) {
			// Not heard.
		}
	}

	static void stop(int id) {
		if (isLoaded(id) && started[id]) {
			ended[id] = true;
			try {
				players[id].stop();
			} catch (Throwable t) {
			}
		}
	}

	/** True once the last start of sound id has played out or was stopped. */
	static boolean hasEnded(int id) {
		return isLoaded(id) && ended[id];
	}

	public void playerUpdate(Player player, String event, Object data) {
		if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event)
				|| PlayerListener.CLOSED.equals(event) || PlayerListener.ERROR.equals(event)) {
			// Events of a replaced player are ignored.
			for (int id = 0; id < players.length; id++) {
				if (players[id] == player) {
					ended[id] = true;
				}
			}
		}
	}
}
