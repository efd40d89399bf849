/*
 * Plays game audio through two Android players kept in static fields behind a lazily created
 * singleton: a MediaPlayer for one background track and a SoundPool for short effects. bindSound
 * opens a sound from the APK assets, falling back to the app's files directory, and returns a
 * handle. That handle is the fixed BGM_STREAM_ID for music or the SoundPool sample id for an
 * effect. play, stop and setVolume branch on that handle and find effects by scanning the
 * SoundInfo list. releaseFx rebuilds the pool and empties the list, so effects must be bound again
 * after it.
 */
package com.syranor.EngineV4s.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.util.Log;

import com.syranor.EngineV4s.GaApp;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class GaSoundManager{
	
	final private static String TAG = "GaSoundManager";

	/**
	 * At most five effect streams can play at the same time.
	 */
	final private static int MAX_SIMULTANEOUS_STREAMS_DEFAULT = 5;
	final private static int SOUND_QUALITY = 5;

	final private static int INVALID_STREAM_ID = -1;
	final private static float SOUND_RATE = 1.0f;
	/**
	 * Handle returned for background music in place of a pool sample id. Every channel method
	 * checks for it first.
	 */
	final private static int BGM_STREAM_ID = 4096;

	private static MediaPlayer mMediaPlayer;
	private static SoundPool mSoundPool;
	/**
	 * Holds one entry per effect file name. channel is the sample id from SoundPool.load, and
	 * streamID is the stream that the latest play call returned.
	 */
	private static List<SoundInfo> mSoundInfo = new ArrayList<SoundInfo>();
	private static GaSoundManager _instance;
	/**
	 * Set only when pause() actually paused a playing track, so resume() restarts only that case.
	 */
	private static boolean mBgmPaused = false;

	/**
	 * Synchronized so that concurrent first calls build a single instance and do not replace the
	 * static players twice.
	 */
	public static synchronized GaSoundManager getInstance() {
		if (_instance == null) {
			_instance = new GaSoundManager();
		}
		return _instance;
	}

	private GaSoundManager() {
		mMediaPlayer = new MediaPlayer();
		mSoundPool = new SoundPool(MAX_SIMULTANEOUS_STREAMS_DEFAULT, AudioManager.STREAM_MUSIC, SOUND_QUALITY);
		mSoundPool.setOnLoadCompleteListener(new OnLoadCompleteListener(){
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status){
				Log.i(TAG, "onLoadComplete status:" + status + ", sampleId:" + sampleId);
			}
		});
	}

	public void cleanup() {
		mMediaPlayer.release();
		mSoundPool.release();
	}

	public int bindSound(String soundname, long offset, long size, boolean bBGM) {
		FileDescriptor fd = null;
		FileInputStream fis = null;
		AssetFileDescriptor afd = null;
		SoundInfo soundInfo = null;
		int bgmStreamID = BGM_STREAM_ID;

		try {
			// openFd works only for assets stored uncompressed in the APK; otherwise it throws and
			// the code tries the files directory.
			afd = GaApp._myActivity.getAssets().openFd(soundname);
			fd = afd.getFileDescriptor();
		} catch (IOException e) {
			e.printStackTrace();

			try {
				// For example, "sfx/hit.ogg" resolves to <filesDir>/sfx/hit.ogg. If that also
				// fails, -1 is returned before anything is bound.
				fis = new FileInputStream(GaApp._myActivity.getFilesDir().getAbsolutePath() + "/" + soundname);
				fd = fis.getFD();
			} catch (IOException e1) {
				e1.printStackTrace();
				return INVALID_STREAM_ID;
			}
		}

		if (bBGM) {
			Log.i(TAG, "bindSound bBGM");
			if (afd != null) {
				try {
					mMediaPlayer.reset();
					// An asset descriptor refers to the whole APK, so the asset's own start offset
					// and length select its bytes. The caller's offset and size are ignored on
					// this path.
					mMediaPlayer.setDataSource(fd, afd.getStartOffset(), afd.getLength());
					mMediaPlayer.prepare();
				} catch (IOException e) {
					e.printStackTrace();
					// A track that fails to prepare yields -1, so the caller never gets the music
					// handle.
					bgmStreamID = INVALID_STREAM_ID;
				}
			} else if (fis != null) {
				try {
					mMediaPlayer.reset();
					// For a file outside the APK, the caller's offset and size select the bytes to
					// play.
					mMediaPlayer.setDataSource(fd, offset, size);
					mMediaPlayer.prepare();
				} catch (IOException e) {
					e.printStackTrace();
					bgmStreamID = INVALID_STREAM_ID;
				}
			}
		} else {
			Iterator<SoundInfo> soundInfoIter = mSoundInfo.iterator();
			SoundInfo info = null;
			while (soundInfoIter.hasNext()) {
				info = soundInfoIter.next();
				if (info.soundname.equals(soundname)) {
					soundInfo = info;
					break;
				}
			}

			// a sound bound before is not loaded again; its file is closed below like a new one
			if (soundInfo == null) {
				soundInfo = new SoundInfo();
				soundInfo.soundname = soundname;
				soundInfo.loaded = false;
				soundInfo.volume = 0;
				if (afd != null) {
					// Loading is asynchronous with priority 1. The returned sample id is usable as
					// a handle right away, but sound may only start once loading completes.
					soundInfo.channel = mSoundPool.load(fd, afd.getStartOffset(), afd.getLength(), 1);
				} else if (fis != null) {
					soundInfo.channel = mSoundPool.load(fd, offset, size, 1);
				}
				mSoundInfo.add(soundInfo);
			}
		}

		// By this point load or prepare has already taken what it needs from the descriptor, so
		// whichever stream was opened is closed on both the music and effect paths.
		if (afd != null) {
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// For an effect, soundInfo is always set above, either found or newly created, so a
		// repeated name returns the first entry's sample id.
		return (bBGM) ? bgmStreamID : soundInfo.channel.intValue();
	}

	public void play(int channel, float volume, boolean isLoop) {
		if (channel == BGM_STREAM_ID) {
			AudioManager mAudioManager = (AudioManager) GaApp._myActivity.getSystemService(Context.AUDIO_SERVICE);
			float streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// System music volume as a fraction, scaled by the caller's volume. For example, level
			// 6 of 15 gives 0.4, and with volume 0.5 the result is 0.2.
			streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			streamVolume = streamVolume * volume;
			if (mMediaPlayer.isPlaying() == true) {
				// If the track is already playing, it restarts from the beginning instead of
				// continuing.
				mMediaPlayer.seekTo(0);
			}

			// A zero result, such as from a muted system stream or a volume of 0, is turned into
			// full volume.
			if (streamVolume <= 0.0f) {
				streamVolume = 1.0f;
			}

			mMediaPlayer.setVolume(streamVolume, streamVolume);
			mMediaPlayer.setLooping(isLoop);
			mMediaPlayer.start();
		} else {
			Iterator<SoundInfo> soundInfoIter = mSoundInfo.iterator();
			SoundInfo info = null;
			while (soundInfoIter.hasNext()) {
				info = soundInfoIter.next();
				if (info.channel.equals(channel)) {
					// A loop value of -1 repeats forever and 0 plays once. streamID is
					// overwritten, so later stop and setVolume calls reach only the newest stream
					// of this sample.
					info.streamID = mSoundPool.play(channel, volume, volume, 0, isLoop ? -1 : 0, SOUND_RATE);
				}
			}
		}
	}

	public void pause() {
		// autoPause pauses every active pool stream, and autoResume resumes exactly those streams.
		mSoundPool.autoPause();
		if (mMediaPlayer.isPlaying() == true) {
			mMediaPlayer.pause();
			mBgmPaused = true;
		}
	}

	public void resume() {
		mSoundPool.autoResume();
		// only the music pause() stopped starts again; a stopped or unplayed one stays silent
		if (mBgmPaused) {
			mBgmPaused = false;
			final int currentPos = mMediaPlayer.getCurrentPosition();
			// step back slightly before restarting playback
			mMediaPlayer.seekTo(currentPos - 59);
			mMediaPlayer.start();
		}
	}

	public void stop(int channel) {
		if (channel == BGM_STREAM_ID) {
			// A stopped MediaPlayer must be prepared again before start, which bindSound does
			// through reset and prepare.
			mMediaPlayer.stop();
		} else {
			Iterator<SoundInfo> soundInfoIter = mSoundInfo.iterator();
			SoundInfo info = null;
			while (soundInfoIter.hasNext()) {
				info = soundInfoIter.next();
				if (info.channel.equals(channel)) {
					// streamID stays null until the effect has been played, so stop does nothing
					// for an effect that never played.
					if (info.streamID != null) {
						mSoundPool.stop(info.streamID);
					}
				}
			}
		}
	}

	public void setVolume(int channel, float volume) {
		if (channel == BGM_STREAM_ID) {
			// Unlike play, this volume is applied as given and is not scaled by the system music
			// level.
			mMediaPlayer.setVolume(volume, volume);
		} else {
			Iterator<SoundInfo> soundInfoIter = mSoundInfo.iterator();
			SoundInfo info = null;
			while (soundInfoIter.hasNext()) {
				info = soundInfoIter.next();
				if (info.channel.equals(channel)) {
					if (info.streamID != null) {
						mSoundPool.setVolume(info.streamID, volume, volume);
					}
				}
			}
		}
	}

	/**
	 * Releasing the pool invalidates every sample id. Once the list is cleared, old effect handles
	 * match nothing and are ignored.
	 */
	public void releaseFx() {
		mSoundPool.release();
		mSoundInfo.clear();
		mSoundPool = new SoundPool(MAX_SIMULTANEOUS_STREAMS_DEFAULT, AudioManager.STREAM_MUSIC, SOUND_QUALITY);
		mSoundPool.setOnLoadCompleteListener(new OnLoadCompleteListener(){
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status){
				Log.i(TAG, "onLoadComplete status:" + status + ", sampleId:" + sampleId);
			}
		});
	}
	
	class SoundInfo {
		String soundname;
		Integer channel, streamID, volume;
		boolean loaded;
	}
}
