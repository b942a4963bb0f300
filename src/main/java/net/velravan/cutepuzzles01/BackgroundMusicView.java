/*
 * Plays background music through one MediaPlayer. startMusic frees any current player, creates a
 * looping one at half volume for index 1 and starts it. stopAndRelease stops and frees it, and so
 * does reaching the end of playback.
 */
package net.velravan.cutepuzzles01;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

public class BackgroundMusicView extends View implements MediaPlayer.OnCompletionListener{
	
	public MediaPlayer mp = null;
	
	public BackgroundMusicView(Context context) {
		super(context);
	}
	
	public void stopAndRelease(){
		try{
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
	
	public void startMusic(int index){
		try{
			// Releasing first keeps only one player alive. For any index but 1, mp is left null
			// and the calls below end in the empty catch.
			stopAndRelease();
			if (index == 1){
				mp = MediaPlayer.create(getContext(), R.raw.m0);
			}		
			mp.setVolume( 0.5f, 0.5f );
			mp.setLooping( true );
			mp.seekTo( 0 );
			mp.start();
			mp.setOnCompletionListener( this );
		}catch( Exception e )
		{}
	}

	public void onCompletion( MediaPlayer mp )
	{
		stopAndRelease();
	}
}
