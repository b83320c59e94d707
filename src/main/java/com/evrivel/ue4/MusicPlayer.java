/*
 * Plays one music track at a time through an Android MediaPlayer, with timed volume fades and
 * nested pausing. FadeIn finds the track in the APK expansion zip, or uses the name as a path, and
 * prepares it in the background; onPrepared then sets the start volume and begins playback. The
 * owner calls Tick each frame with elapsed seconds. Tick runs the fade countdown down, lets
 * UpdateVolume blend between the two fade volumes scaled by the volume class multiplier, and calls
 * Stop when a fade-out ends. bIsPrepared and bIsError keep the player from being called in states
 * it rejects.
 */
package com.evrivel.ue4;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.IOException;

class MusicPlayer implements
	MediaPlayer.OnErrorListener, 
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnPreparedListener
{
	/**
	 * Supplies the context, the log and the volumeMultiplier table indexed by VolumeClassID.
	 */
	public GameActivity App;
	private MediaPlayer mediaPlayer;
	private boolean bIsPrepared = false;
	private boolean bIsError = false;
	/**
	 * Set once the player is released; from then on Tick returns false.
	 */
	private boolean Finished;
	/**
	 * Nesting depth of Pause calls: only the step from 0 to 1 pauses the player, and only the
	 * return to 0 restarts it.
	 */
	private int PauseCounter;
	public String FileName;
	public boolean Looping;
	public long SongLength;
	public long SongOffset;
	public int ObbVersion;

	public byte VolumeClassID;

	private float FadeInTime, FadeOutTime;
	/**
	 * Countdown shared by whichever fade is active; FadeOut restarts it, cutting short any
	 * fade-in.
	 */
	private float FadeTimeLeft;
	/**
	 * Fade endpoints: a fade-in moves from FadeOutVolume to FadeInVolume, and a fade-out moves
	 * back.
	 */
	private float FadeInVolume, FadeOutVolume;

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		App.Log.debug(" + + + MEDIA PLAYER ERROR in " + what + ", " + extra);

		// Returning false lets MediaPlayer call onCompletion, which stops and releases the player;
		// until then later calls skip the player's methods.
		bIsError = true;

		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// When not looping, or after an error, Stop releases the player and sets Finished, so the
		// next Tick returns false.
		if (Looping && !bIsError)
			mediaPlayer.start();
		else
			Stop();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		App.Log.debug(" + + + MEDIA PLAYER OnPrepared");

		// Skipped when Stop has already dropped the player.
		if (mediaPlayer != null)
		{
			bIsPrepared = true;

			// An error arrived before preparation finished, so the player is released here instead
			// of started.
			if (bIsError)
			{
				mediaPlayer.release();
				mediaPlayer = null;
				Finished = true;
			}
			else
			{
				try
				{
					// With a fade-in pending, playback starts at FadeOutVolume, the level
					// UpdateVolume gives at Fade 0, so the ramp starts without a jump; otherwise
					// it starts at the target level.
					float TotalVolume = (FadeInTime > 0 ? FadeOutVolume : FadeInVolume) * App.volumeMultiplier[VolumeClassID];
					mediaPlayer.setVolume(TotalVolume, TotalVolume);
					mediaPlayer.setLooping(Looping);
					mediaPlayer.start();
				}
				catch (IllegalStateException e)
				{
					// Looping is cleared and Finished is set, so the owner sees the track as done.
					Looping = false;
					mediaPlayer.release();
					mediaPlayer = null;
					Finished = true;
					App.Log.debug("Failed to MusicPlayer onPrepared: IllegalStateException: " + e.getMessage());
				}
				catch (NullPointerException e)
				{
					Looping = false;
					mediaPlayer.release();
					mediaPlayer = null;
					Finished = true;
					App.Log.debug("Failed to MusicPlayer onPrepared: NullPointer: " + e.getMessage());
				}
			}
		}
	}

	public void 	FadeIn(String TrackName, float Time, float Volume, byte VolumeClass) 
		throws IOException
	{
		// Runs only while no player exists; a call during playback or preparation is ignored, so
		// callers Stop first or wait for Tick to report the end.
		if (mediaPlayer == null)
		{
			FileName = TrackName;
			// Opens main expansion version ObbVersion with patch version 0; a null result falls
			// through to the path fallback below.
			ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(App.getApplicationContext(), ObbVersion, 0);
			if (expansionFile == null)
			{
				App.Log.debug(" + + + MEDIA PLAYER FadeIn expansion file is null " + ObbVersion);
			}

            String projectName = App.getPackageName();
            String packageName = projectName;
            // The default project name is the last segment of the package name, so a package
            // ending ".mygame" gives "mygame". The meta-data value replaces it when present, and a
            // failed lookup keeps the default.
            projectName = projectName.substring(1 + projectName.lastIndexOf('.'));
            
            try
            {
            	ApplicationInfo ai = App.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            	Bundle meta_data = ai.metaData;
            	if ( meta_data.containsKey("com.evrivel.ue4.GameActivity.ProjectName") )
            	{
            		projectName = meta_data.getString("com.evrivel.ue4.GameActivity.ProjectName");
                	App.Log.debug("Found ProjectName = "+ projectName);
            	}
            	else
            	{
                	App.Log.debug("Did not find ProjectName, using package name = "+ projectName);
            	}
            }
            catch (PackageManager.NameNotFoundException e)
            {
            	App.Log.debug("Failed to load meta-data: NameNotFound: " + e.getMessage());
			}
            catch (NullPointerException e)
			{
            	App.Log.debug("Failed to load meta-data: NullPointer: " + e.getMessage());
			}

            String srcFilename = projectName + "/Content/Sounds/Music/" + TrackName + ".mp3";
			AssetFileDescriptor afd = expansionFile != null ? expansionFile.getAssetFileDescriptor(srcFilename) : null;

			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			// Without an expansion entry, TrackName itself is used as the file path. A track that
			// cannot be opened leaves no player, so a later FadeIn can start another.
			try
			{
				if (afd == null)
				{
					App.Log.debug(" + + + MEDIA PLAYER FadeIn Cannot open file " + srcFilename + " from OBB, trying absolute path");

					mediaPlayer.setDataSource(TrackName);
				}
				else
				{
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
				}
			}
			catch (IOException e)
			{
				mediaPlayer.release();
				mediaPlayer = null;
				throw e;
			}

			// Clearing FadeOutTime makes UpdateVolume take the fade-in branch. With Time 0, Tick
			// does no ramp and onPrepared starts at Volume.
			FadeInTime = Time;
			FadeOutTime = 0;
			FadeTimeLeft = Time;
			FadeInVolume = Volume;
			VolumeClassID = VolumeClass;

			App.Log.debug(" + + + MEDIA PLAYER Prepare Async");

			// Playback begins in onPrepared; until then Pause and Resume leave the player alone,
			// and Stop releases it. A new track starts with no error, fade-out or finish left over.
			bIsPrepared = false;
			bIsError = false;
			Finished = false;
			mediaPlayer.prepareAsync();
		}
	}

	public void 	FadeOut(float Time, float Volume)
	{
		if (mediaPlayer != null)
		{
			// Looping is turned off so the track ends, rather than restarting, once the fade
			// finishes.
			Looping = false;
			
			if (!bIsError)
				mediaPlayer.setLooping(Looping);

			FadeOutTime = Time;
			FadeTimeLeft = Time;
			FadeOutVolume = Volume;

			// Stops at once when Time is not positive, after an error, or for a track whose name
			// contains MENUMUSIC in any letter case. Otherwise the volume jumps to the full
			// FadeInVolume level, and Tick ramps it down.
			if (!(FadeOutTime > 0 && !bIsError && !FileName.toUpperCase().contains("MENUMUSIC")))
			{
				Stop();
			}
			else
			{
				float TotalVolume = FadeInVolume * App.volumeMultiplier[VolumeClassID];
				mediaPlayer.setVolume(TotalVolume, TotalVolume);
			}
		}
	}

	public void 	Pause() 
	{
		if (mediaPlayer != null)
		{
			// Example: two Pause calls give a counter of 2; the player pauses only on the first.
			if (PauseCounter == 0)
			{
				try
				{
					if (!bIsError && bIsPrepared)
						mediaPlayer.pause();
				}
				catch (IllegalStateException e)
				{
					App.Log.debug("Failed to MusicPlayer Pause: IllegalStateException: " + e.getMessage());
				}
			}
			++PauseCounter;
		}
	}

	public void 	Resume()
	{
		if (mediaPlayer != null)
		{
			--PauseCounter;
			// Two Resume calls are needed after two Pauses; the clamp keeps extra Resume calls
			// from driving the counter negative.
			if (PauseCounter <= 0)
			{
				PauseCounter = 0;
				try
				{
					if (!bIsError && bIsPrepared)
						mediaPlayer.start();
				}
				catch (IllegalStateException e)
				{
					App.Log.debug("Failed to MusicPlayer Resume: IllegalStateException: " + e.getMessage());
				}
			}
		}
	}

	public void 	Resume(boolean ForceResume)
	{
		if (mediaPlayer != null)
		{
			if (ForceResume)
			{
				// With ForceResume the decrement gives -1, which is clamped to 0, so playback
				// restarts however many Pauses came before.
				PauseCounter = 0;
			}
			
			--PauseCounter;
			if (PauseCounter <= 0)
			{
				PauseCounter = 0;
				try
				{
					if (!bIsError && bIsPrepared)
						mediaPlayer.start();
				}
				catch (IllegalStateException e)
				{
					App.Log.debug("Failed to MusicPlayer Resume: IllegalStateException: " + e.getMessage());
				}
			}
		}
	}

	public boolean 	IsPaused() 					{ return (PauseCounter > 0); }
	public void 		Stop()
	{
		// A player still preparing is released without stop, so it never starts; the reference is
		// dropped even if stop or release throws.
		if (mediaPlayer != null)
		{
			Looping = false;

			try
			{
				if (!bIsError && bIsPrepared)
					mediaPlayer.stop();
				mediaPlayer.reset();
				bIsPrepared = false;
				mediaPlayer.release();
			}
			catch (IllegalStateException e)
			{
				App.Log.debug("Failed to MusicPlayer Stop: IllegalStateException: " + e.getMessage());
			}
			catch (NullPointerException e)
			{
				App.Log.debug("Failed to MusicPlayer Stop: NullPointer: " + e.getMessage());
			}

			mediaPlayer = null;
			Finished = true;
		}
	}

	// Returns true if still going
	public boolean Tick(float DeltaTime)
	{
		// Paused time does not use up the fade countdown, and a finished player does nothing.
		if (!Finished && !IsPaused())
		{
			FadeTimeLeft -= DeltaTime;
			if (FadeTimeLeft < 0)
				FadeTimeLeft = 0;

			if (FadeOutTime > 0 || FadeInTime > 0)
				UpdateVolume();

			// At zero, a fade-out ends in Stop; a fade-in only clears FadeInTime, so later Ticks
			// leave the volume alone.
			if (FadeTimeLeft <= 0)
			{
				if (FadeOutTime > 0)
				{
					FadeOutTime = 0;
					Stop();
				}

				if (FadeInTime > 0)
				{
					FadeInTime = 0;
				}
			}
		}

		return !Finished;
	}

	public void 	UpdateVolume()
	{
		if (mediaPlayer != null)
		{
			float Fade;
			// A fade-out runs Fade from 1 to 0, and a fade-in from 0 to 1. Example: FadeInTime 2
			// with 0.5 left gives Fade 0.75. With FadeOutVolume 0, FadeInVolume 0.8 and a
			// multiplier of 1, the volume is 0.6.
			if (FadeOutTime > 0)
				Fade = (FadeTimeLeft / FadeOutTime);
			else if (FadeInTime > 0)
				Fade = 1.f - (FadeTimeLeft / FadeInTime);
			else
				Fade = 1.f;

			float TotalVolume = (FadeOutVolume + (FadeInVolume - FadeOutVolume) * Fade) * App.volumeMultiplier[VolumeClassID];

			try
			{
				if (!bIsError)
					mediaPlayer.setVolume(TotalVolume, TotalVolume);
			}
			catch (IllegalStateException e)
			{
				App.Log.debug("Failed to MusicPlayer UpdateVolume: IllegalStateException: " + e.getMessage());
			}
			catch (NullPointerException e)
			{
				App.Log.debug("Failed to MusicPlayer UpdateVolume: NullPointer: " + e.getMessage());
			}
		}
	}
}
