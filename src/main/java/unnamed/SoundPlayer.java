package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import net.selviren.client.SelvirenClient;

public final class SoundPlayer implements PlayerListener {
	private static SoundPlayer instance;
	
	private boolean enabled;
	private SettingsScreen settings;
	
	private SoundPlayer(SettingsScreen settings) {
		this.settings = settings;
		// The enabled flag is copied once. Turning sound off later through settings does not reach
		// this instance.
		this.enabled = settings.config.soundEnabled;
	}
	
	public static synchronized SoundPlayer getInstance() {
		if(instance == null) {
			instance = new SoundPlayer(SelvirenClient.getInstance().settings);
		}
		
		return instance;
	}

	// Plays the named sound resource, trying WAV first and AMR second;
	// when media access is denied, sound gets switched off
	public final void play(String soundName) {
		if(!enabled) {
			return;
		}

		try {
			InputStream source;
			Player player;
			
			// getResourceAsStream returns null for a missing resource, which goes on to the AMR
			// fallback. A started player is closed when its sound ends.
			source = getClass().getResourceAsStream(soundName + ".wav");
			if(source != null && (player = Manager.createPlayer(source, "audio/x-wav")) != null) {
				player.addPlayerListener(this);
				player.start();
				return;
			}
			else if(source != null) {
				source.close();
			}
			
			source = getClass().getResourceAsStream(soundName + ".amr");
			if(source != null && (player = Manager.createPlayer(source, "audio/amr")) != null) {
				player.addPlayerListener(this);
				player.start();
				return;
			}
			else if(source != null) {
				source.close();
			}

		}
		catch(SecurityException denied) {
			enabled = false;
			settings.config.setSoundEnabled(false);
			settings.saveConfig();
		}
		catch(IOException e) {
		}
		catch(MediaException e) {
		}
	}

	public final void playerUpdate(Player player, String event, Object data) {
		if(END_OF_MEDIA.equals(event)) {
			player.close();
		}
	}
}
