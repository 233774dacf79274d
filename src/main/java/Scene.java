import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The sound player: one MMAPI Player per slot, made from a resource bank entry. A phone without sound stays silent. */
public final class Scene {
	public boolean enabled = true;
	public int currentSound;
	private final GameScreen owner;
	private final Player[] players;
	private Player playing;

	public Scene(GameScreen owner, int slots) {
		this.owner = owner;
		players = new Player[slots];
	}

	/** Makes the player of a slot from bank entry id (a MIDI file); loops, unless 0, is its loop count (-1: forever). */
	public void load(int slot, int id, int type, int loops) {
		// The slot's old player is closed first, so a failed load leaves the slot empty rather
		// than holding the old sound.
		unload(slot);
		Player player = null;
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(owner.readBytes(id)), "audio/midi");
			// Realized and prefetched now, so play() only has to start it.
			player.realize();
			player.prefetch();
			if (loops != 0)
				player.setLoopCount(loops);
			players[slot] = player;
		} catch (Throwable t) {
			if (player != null)
				player.close();
			players[slot] = null;
		}
	}

	public void unload(int slot) {
		Player player = players[slot];
		players[slot] = null;
		if (player != null) {
			// Forgotten here, so stop() never calls a closed player.
			if (player == playing)
				playing = null;
			player.close();
		}
	}

	/** Plays a slot from its start if sound is on; the slot is remembered so the menus can resume it. */
	public void play(int channel, int slot) {
		// Kept before the checks, so a slot asked for while sound is off or unloaded is still the
		// one to resume.
		currentSound = slot;
		if (!enabled || players[slot] == null)
			return;
		stop(channel);
		try {
			playing = players[slot];
			playing.setMediaTime(0);
			playing.start();
		} catch (Throwable t) {
			// A player that failed to start is not counted as playing.
			playing = null;
		}
	}

	public void stop(int channel) {
		if (playing != null) {
			try {
				playing.stop();
			} catch (Throwable t) {
			}
			playing = null;
		}
	}

	public void setEnabled(boolean on) {
		enabled = on;
		if (!on)
			stop(0);
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** Hidden: the sound stops; the canvas starts its music again when it is shown (handleState 5). */
	public void pause() {
		stop(0);
	}

	public void resume() {
	}

	/** A change of the canvas' state (-1: interrupted or resumed) silences what plays. */
	public void setState(int state) {
		stop(0);
	}

	/** Per frame: forgets a player that has finished. */
	public void run() {
		if (playing != null && playing.getState() != Player.STARTED)
			playing = null;
	}

	public void destroy() {
		for (int i = 0; i < players.length; i++)
			unload(i);
	}
}
