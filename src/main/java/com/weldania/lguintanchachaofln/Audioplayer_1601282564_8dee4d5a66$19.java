/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.weldania.lguintanchachaofln;

import android.widget.Toast;

final class Audioplayer_1601282564_8dee4d5a66$19 implements Runnable
{
	final Audioplayer_1601282564_8dee4d5a66 outer;
	
	Audioplayer_1601282564_8dee4d5a66$19(Audioplayer_1601282564_8dee4d5a66 paramActivity)
	{
		outer = paramActivity;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
