package com.belbevex.nellakharismaalbum;

final class Audioplayer_1602607648_cc0938afd5$17 implements AlbumInfoListener
{
	final Audioplayer_1602607648_cc0938afd5 player;
	final AudioItem item;

	Audioplayer_1602607648_cc0938afd5$17(Audioplayer_1602607648_cc0938afd5 outer, AudioItem audioItemA)
	{
		player = outer;
		item = audioItemA;
	}

	// Album info has been loaded; a null album clears the fields
	@Override
	public void onAlbumInfo(AlbumInfo album)
	{
		// Dialog 3 is closed and the request finished before the info fields are filled in.
		player.removeDialog(3);
		player.finishTrackInfoRequest();
		player.infoTitle = item.title;
		if (album != null)
		{
			player.infoArtist = album.artist;
			player.infoAlbum = album.name;
			player.infoYear = album.year;
		}
		else
			player.infoArtist = player.infoAlbum = player.infoYear = "";
		// The comment field is always cleared, because album info provides none.
		player.infoComment = "";
		player.infoPath = item.path;
		player.applyTrackInfo();
		// infoReady is set after applyTrackInfo and before dialog 2 is prepared and shown.
		player.infoReady = true;
		player.prepareTrackInfoDialog();
		player.showDialog(2);
	}
}
