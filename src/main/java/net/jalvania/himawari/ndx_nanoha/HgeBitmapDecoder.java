/*
 * Reads image content through HgeContentsManager and passes its stream to the inherited
 * BitmapDecoder, either to set decoding options or to build a Bitmap. Each method opens the
 * content one of three ways: by path, by unarchive path, or by game-info key. It then feeds the
 * stream to the superclass and closes the manager before returning. A null argument or any failed
 * step gives false or null.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.graphics.Bitmap;

import net.jalvania.himawari.shared.BitmapCreater;

final class HgeBitmapDecoder extends BitmapCreater.BitmapDecoder {

	public boolean setOptionsByContent(String path) {
		boolean ret = true;
		if( path == null ) return false;

		final HgeContentsManager content = new HgeContentsManager();

		// The ret checks are chained, so each step runs only if the earlier ones succeeded, while
		// close still runs after a failure.
		if( ret && !content.open(path) ) ret = false;
		// 種別 4 のコンテンツは、先にファイルへ展開する。
		if( ret && content.getType() == HgeContentsManager.Type.ARCHIVE )
			if( !content.decodeArchiveEntryToFile(false) ) ret = false;
		// The stream is taken after any archive extraction, so for archive content the options
		// come from the extracted data.
		if( ret && !super.setOptions( content.getInputStream() ) ) ret = false;

		content.close();
		return ret;
	}

	public boolean setOptionsByUnarchiveContent(String path) {
		boolean ret = true;
		if( path == null ) return false;

		final HgeContentsManager content = new HgeContentsManager();

		// Unlike the path route, no archive-type check is made here.
		if( ret && !content.openUnarchive(path) ) ret = false;
		if( ret && !super.setOptions( content.getInputStream() ) ) ret = false;

		content.close();
		return ret;
	}

	public boolean setOptionsByGameinfoContent(String contentKey) {
		boolean ret = true;
		if( contentKey == null ) return false;

		final HgeContentsManager content = new HgeContentsManager();

		if( ret && !content.openGameinfo(contentKey) ) ret = false;
		if( ret && !super.setOptions( content.getInputStream() ) )
			ret = false;

		content.close();
		return ret;
	}

	public Bitmap createBitmapByContent(String path) throws OutOfMemoryError {
		Bitmap ret = null;
		if( path == null ) return null;
		boolean _result = true;

		final HgeContentsManager content = new HgeContentsManager();

		if( _result && !content.open(path) ) _result = false;
		// 種別 4 のコンテンツは、先にファイルへ展開する。
		if( _result && content.getType() == HgeContentsManager.Type.ARCHIVE )
			if( !content.decodeArchiveEntryToFile(false) ) _result = false;
		// An OutOfMemoryError would skip the trailing close, so the catch closes the manager
		// before rethrowing it to the caller.
		if(_result) try { ret = super.createBitmap( content.getInputStream() ); }
					catch(OutOfMemoryError e) { content.close(); throw e; }

		content.close();
		return ret;
	}

	public Bitmap createBitmapByUnarchiveContent(String path)
		throws OutOfMemoryError
	{
		Bitmap ret = null;
		if( path == null ) return null;
		boolean _result = true;

		final HgeContentsManager content = new HgeContentsManager();

		if( _result && !content.openUnarchive(path) ) _result = false;
		// Same close-then-rethrow handling as the path variant, for the same reason.
		if(_result) try { ret = super.createBitmap( content.getInputStream() ); }
					catch(OutOfMemoryError e) { content.close(); throw e; }

		content.close();
		return ret;
	}

	public Bitmap createBitmapByGameinfoContent(String contentKey)
		throws OutOfMemoryError
	{
		Bitmap ret = null;
		if( contentKey == null ) return null;
		boolean _result = true;

		final HgeContentsManager content = new HgeContentsManager();

		if( _result && !content.openGameinfo(contentKey) ) _result = false;
		// A failed openGameinfo leaves ret null, and close still runs below.
		if(_result) try { ret = super.createBitmap( content.getInputStream() ); }
					catch(OutOfMemoryError e) { content.close(); throw e; }

		content.close();
		return ret;
	}
}
