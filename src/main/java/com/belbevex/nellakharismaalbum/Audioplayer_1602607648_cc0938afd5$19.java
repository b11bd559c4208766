package com.belbevex.nellakharismaalbum;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info could not be fetched. Dialog 2 is not
 * shown.
 */
final class Audioplayer_1602607648_cc0938afd5$19 implements Runnable
{
	final Audioplayer_1602607648_cc0938afd5 player;

	Audioplayer_1602607648_cc0938afd5$19(Audioplayer_1602607648_cc0938afd5 outer)
	{
		player = outer;
	}

	@Override
	public void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info,
								Toast.LENGTH_LONG).show();
	}

}
