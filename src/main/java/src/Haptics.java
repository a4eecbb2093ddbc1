/*
 * Holds one MMAPI Player at a time. play must run first to create and prefetch it from the
 * resource, and if that fails it closes the player and the stream. After that, start runs it once
 * or looping and stop halts it, with their exceptions swallowed. release closes it.
 */
package src;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Music player (MMAPI): plays /<NAME>.mid; with no sound device it stays silent.
public final class Haptics {

	/**
	 * Null until play succeeds, and again after release.
	 */
	private Player player;

	public void play(String name) {
		InputStream in = getClass().getResourceAsStream("/" + name + ".mid");
		try {
			player = Manager.createPlayer(in, "audio/midi");
			player.prefetch();
		} catch (Exception e) {
			release();
			try {
				in.close();
			} catch (Exception x) {
			}
		}
	}

	public void start(boolean loop) {
		try {
			// A loop count of -1 repeats the player without end.
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		} catch (Exception e) {
		}
	}

	public void stop() {
		try {
			player.stop();
		} catch (Exception e) {
		}
	}

	public void release() {
		if (player != null) {
			player.close();
			// Clearing the field makes a repeated release do nothing.
			player = null;
		}
	}
}
