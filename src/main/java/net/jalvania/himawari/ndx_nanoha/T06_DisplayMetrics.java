/*
 * Debug screen for display metrics whose onCreate always throws InternalError right after
 * super.onCreate.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.app.Activity;
import android.os.Bundle;

/**
 * Debug Mode専用Activity
 * AndroidDisplayの各サイズ測定
 */

public final class T06_DisplayMetrics extends Activity
{
	/* オーバーライドメソッド */

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		throw new InternalError( "current mode is not debug mode." ); // 常にInternalErrorを送出
	}
}
