package com.belbevex.nellakharismaalbum;

/**
 * Bound to one AudioItem so loaded track info goes to the item that asked for it. Other error
 * codes leave infoError untouched.
 */
final class Audioplayer_1602607648_cc0938afd5$16 implements TrackInfoRequest.Listener
{
	final Audioplayer_1602607648_cc0938afd5 player;
	final AudioItem item;

	Audioplayer_1602607648_cc0938afd5$16(Audioplayer_1602607648_cc0938afd5 outer, AudioItem audioItemFrag)
	{
		player = outer;
		item = audioItemFrag;
	}

	// Track info has been loaded
	@Override
	public void onLoaded(TrackInfo track)
	{
		player.onTrackInfoLoaded(item, track);
	}

	// Track info could not be loaded
	@Override
	public void onError(String error, int errorCode)
	{
		// Only these error codes keep the message
		if (errorCode == -3 || errorCode == -1)
			player.infoError = error;
	}
}
