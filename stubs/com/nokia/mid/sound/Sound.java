// Stand-in for the phone's own tone player com.nokia.mid.sound.Sound, which no registry serves:
// it plays nothing and keeps the state that play, release and getState report.
package com.nokia.mid.sound;

public class Sound
{
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;
	public static final int SOUND_UNINITIALIZED = 3;

	private int state = SOUND_STOPPED;

	public Sound(byte[] data, int type)
	{
	}

	public void setGain(int gain)
	{
	}

	public void play(int loop)
	{
		state = SOUND_PLAYING;
	}

	public void release()
	{
		state = SOUND_UNINITIALIZED;
	}

	public int getState()
	{
		return state;
	}
}
