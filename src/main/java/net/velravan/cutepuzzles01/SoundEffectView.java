/*
 * Loads one short clip, chosen by the index given to the constructor, into a MediaPlayer at 0.4
 * volume. play rewinds and restarts the clip so it can be fired repeatedly, and releaseSound stops
 * and frees the player.
 */
package net.velravan.cutepuzzles01;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

public class SoundEffectView extends View implements MediaPlayer.OnCompletionListener{
	
	public MediaPlayer mp;
	
	int sound = 1;
	
	public SoundEffectView(Context context, int index) {
		super(context);
		sound = index;
		mp = null;
		loadSound();
	}
	
	/**
	 * Only indices 1 to 4 load a clip. For any other index mp stays null and play silently
	 * does nothing.
	 */
	public void loadSound(){
		try{
			if (sound == 1){
				mp = MediaPlayer.create(getContext(), R.raw.keyse01);
			}
			if (sound == 2){
				mp = MediaPlayer.create(getContext(), R.raw.keyse02);
			}
			if (sound == 3){
				mp = MediaPlayer.create(getContext(), R.raw.keyse03);
			}
			if (sound == 4){
				mp = MediaPlayer.create(getContext(), R.raw.keyse04);
			}							
			mp.setVolume( 0.4f, 0.4f );
		}catch( Exception e )
		{}
	}	

	public void play(){
		try{
			// Seeking to 0 first makes a repeated call restart the clip even while it is still
			// sounding. Any failure, including a null player, is swallowed.
			mp.seekTo( 0 );
			mp.start();
		}catch( Exception e ){}
	}					
	
	public void releaseSound(){
		try{
			// After release mp is null, so play does nothing until loadSound runs again.
			if (mp != null){
				mp.stop();
				mp.setOnCompletionListener( null );
				mp.release();
				mp = null;
			}
		}
		catch( Exception e )
		{}
	}

	public void onCompletion( MediaPlayer mp )
	{
		releaseSound();
	}
}
