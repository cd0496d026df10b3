/*
 * Plays numbered MIDI or WAV resources through MMAPI Players, keeping at most one current music
 * track and one current effect, and also drives vibration and backlight flashes. play stores the
 * request under lock and starts a loader thread if none is running. That thread copies the
 * request, calls startPendingTrack, and repeats until endLoader finds no newer request. The sound
 * and vibration switches are kept in the "GameEffect" record store. The constructor must run
 * first, because it allocates the arrays and sets instance and display.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
	private static boolean soundEnabled = true;
	private static boolean vibrationEnabled = true;
	private static boolean flashEnabled = true;
	private static Player[] players;
	/**
	 * Index of the effect now playing, or -1 when there is none.
	 */
	private static int effectIndex = -1;
	/**
	 * Index of the music now playing, or -1 when there is none.
	 */
	private static int musicIndex = -1;
	/**
	 * Track the loader thread is starting; endLoader compares it with requestedIndex.
	 */
	private static int pendingIndex;
	private static boolean looping;
	// per track: 0 = MIDI music, 1 = WAV effect
	private static byte[] types;
	private static SoundManager instance;
	private static Display display;
	/**
	 * Latest request, written under lock and read by the loader thread on each pass.
	 */
	private static int requestedIndex;
	private static byte requestedType;
	private static boolean requestedLoop;
	private static Thread loaderThread;
	private static Object lock = new Object();

	protected SoundManager(short capacity, Display display) {
		players = new Player[capacity];
		SoundManager.display = display;
		types = new byte[capacity];
		loadSettings();
		instance = this;
	}

	/**
	 * Builds the resource path from the index, so index 3 with type 0 opens "/3.mid". Any failure
	 * is swallowed and leaves the slot as it was, which is why callers test for null afterwards.
	 */
	private static synchronized void loadPlayer(int index, byte type) {
		try {
			switch (type) {
			case 0:
				players[index] = Manager.createPlayer(
						instance.getClass().getResourceAsStream(
								new StringBuffer("/").append(index).append(
										".mid")
										.toString()),
						"audio/midi");
				break;
			case 1:
				players[index] = Manager.createPlayer(
						instance.getClass().getResourceAsStream(
								new StringBuffer("/").append(index).append(
										".wav")
										.toString()),
						"audio/x-wav");
				break;
			}
		} catch (Exception e) {
		}
	}

	private static synchronized void stopPlayer(Player player) {
		if ((player != null) && (player.getState() != Player.CLOSED)) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	private static void stopPlayerNow(Player player) {
		if ((player != null) && (player.getState() != Player.CLOSED)) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	private static synchronized void closePlayer(Player player) {
		if ((player != null) && (player.getState() != Player.CLOSED)) {
			try {
				player.close();
			} catch (Exception e) {
			}
		}
	}

	public static void play(int index, boolean loop) {
		if (soundEnabled) {
			playAsync(index, loop, (byte) 0);
		}
	}

	private static void playAsync(final int index, final boolean loop,
			final byte type) {
		if (soundEnabled) {
			synchronized (lock) {
				requestedIndex = index;
				requestedLoop = loop;
				requestedType = type;
				// Only one loader thread runs at a time; later calls just overwrite the request
				// fields, and the running thread picks them up.
				if (loaderThread == null) {
					loaderThread = new Thread() {
						private final int trackIndex = index;

						public final void run() {
							do {
								looping = requestedLoop;
								pendingIndex = requestedIndex;
								types[trackIndex] = requestedType;
								startPendingTrack();
							} while (!endLoader());
						}
					};
					loaderThread.start();
				}
			}
		}
	}

	// Ends the loader thread, unless another track was asked for while it started this one
	static boolean endLoader() {
		synchronized (lock) {
			// Only the index is compared, so asking again for the track being started does not
			// start another pass.
			if (requestedIndex != pendingIndex)
				return false;
			loaderThread = null;
			return true;
		}
	}

	/**
	 * Acts only when the index is the current track of its type; -1 is ignored. The Player is
	 * closed, so the next play of this index must create it again.
	 */
	private static synchronized void stopTrack(int index) {
		try {
			if (index != -1)
				switch (types[index]) {
				case 0:
					if (musicIndex == index) {
						stopPlayer(players[musicIndex]);
						stopPlayerNow(players[musicIndex]);
						closePlayer(players[musicIndex]);
						musicIndex = -1;
					}
					break;
				case 1:
					if (effectIndex == index) {
						stopPlayer(players[effectIndex]);
						stopPlayerNow(players[effectIndex]);
						closePlayer(players[effectIndex]);
						effectIndex = -1;
					}
					break;
				default:
					break;
				}
		} catch (Exception e) {
		}
	}

	public static synchronized void stopAll() {
		for (int i = 0; i < players.length; ++i)
			if (players[i] != null) {
				stopTrack(i);
			}
	}

	/**
	 * Locks both the class and the instance, then closes the slot and nulls it so it can be loaded
	 * again.
	 */
	private static synchronized void releaseTrack(int index) {
		synchronized (instance) {
			if (players[index] != null) {
				stopTrack(index);
				closePlayer(players[index]);
				players[index] = null;
			}
		}
	}

	public static void releaseAll() {
		for (int i = 0; i < players.length; ++i)
			releaseTrack(i);
	}

	public static void vibrate() {
		if (vibrationEnabled) {
			try {
				display.vibrate(500);
			} catch (Exception e) {
			}
		}
	}

	public static void flashScreen() {
		if (flashEnabled)
			display.flashBacklight(10000);
	}

	/**
	 * Record 1 holds the sound switch and record 2 the vibration switch. When the store is
	 * missing, two records with value 1 are created, so both switches default to on.
	 */
	private static void loadSettings() {
		if (RMSUtil.testRecord("GameEffect")) {
			setSoundEnabled(RMSUtil.getRecord("GameEffect", 1)[0] != 0);
			setVibrationEnabled(RMSUtil.getRecord("GameEffect", 2)[0] != 0);
		} else {
			RMSUtil.deleteRecord("GameEffect");
			RMSUtil.setRecord("GameEffect", new byte[] { 1 });
			RMSUtil.setRecord("GameEffect", new byte[] { 1 });
		}
	}

	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static void setSoundEnabled(boolean enabled) {
		RMSUtil.updateRecord("GameEffect", 1, new byte[] { (byte) (enabled ? 1 : 0) });
		soundEnabled = enabled;
		// Turning sound off stops every loaded track, not only the current ones.
		if (!enabled)
			stopAll();
	}

	public static boolean isVibrationEnabled() {
		return vibrationEnabled;
	}

	public static void setVibrationEnabled(boolean enabled) {
		RMSUtil.updateRecord("GameEffect", 2, new byte[] { (byte) (enabled ? 1 : 0) });
		vibrationEnabled = enabled;
	}

	public static synchronized void startPendingTrack() {
		// Stops both current tracks first, so a new request replaces whatever is playing.
		stopTrack(musicIndex);
		stopTrack(effectIndex);
		switch (types[pendingIndex]) {
		case 0:
			musicIndex = pendingIndex;
			break;
		case 1:
			effectIndex = pendingIndex;
		default:
			break;
		}
		// A slot that is closed, for example by stopTrack, is loaded again here.
		if ((players[pendingIndex] == null)
				|| (players[pendingIndex].getState() == Player.CLOSED)) {
			loadPlayer(pendingIndex, types[pendingIndex]);
		}
		if (players[pendingIndex] != null) {
			if (players[pendingIndex].getState() != Player.PREFETCHED)
				try {
					players[pendingIndex].prefetch();
				} catch (Exception e) {
				}
			if (looping) {
				// A loop count of -1 repeats the track without end.
				players[pendingIndex].setLoopCount(-1);
			} else {
				players[pendingIndex].setLoopCount(1);
			}
			try {
				// Rewinds to the start, so replaying an already loaded Player begins from the
				// start of the track.
				players[pendingIndex].setMediaTime(0L);
			} catch (Exception e) {
			}
			try {
				players[pendingIndex].start();
			} catch (Exception e) {
			}
		}
	}
}
