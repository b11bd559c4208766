package com.belbevex.nellakharismaalbum;

/**
 * Fallback that shows dialog 2 with only the item's title and path; every other info field is
 * blanked.
 */
final class Audioplayer_1602607648_cc0938afd5$18 implements Runnable
{
	final Audioplayer_1602607648_cc0938afd5 player;
	final AudioItem item;

	Audioplayer_1602607648_cc0938afd5$18(Audioplayer_1602607648_cc0938afd5 outer, AudioItem audioItemB)
	{
		player = outer;
		item = audioItemB;
	}

	@Override
	public void run() {
		player.removeDialog(3);
		player.finishTrackInfoRequest();
		player.infoTitle = item.title;
		player.infoArtist = player.infoAlbum = player.infoYear = player.infoComment = "";
		player.infoPath = item.path;
		player.applyTrackInfo();
		player.infoReady = true;
		// As in the album-info listener, the dialog is prepared once the fields are set.
		player.prepareTrackInfoDialog();
		player.showDialog(2);
	}
}
