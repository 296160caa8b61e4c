/*
 * Debug screen that runs one chosen text helper on the contents of an input field and shows what
 * it returned, but its onCreate always throws InternalError right after super.onCreate. The click
 * listener reads the label at the clicked list position and matches it by string equality against
 * the label fields, then runs the matching call on the edit text's contents. Any RuntimeException
 * is caught and its message is kept. The result and the error, either of which may be null, are
 * passed to ReturnMessageDialog, which builds and shows the popup.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import net.jalvania.himawari.shared.FileManager;
import net.jalvania.himawari.shared.StringManager;

/**
 * Debug Mode専用Activity
 * HGE APIや各種メソッドの動作確認用
 */

public final class T04_MethodsCheck extends Activity
{
	
	/* 定数フィールド */
	
	private final String ptoc = "HgeContents.ptoc( text )";
	/**
	 * Each label is both the visible list text and the key the click listener matches by equals,
	 * so changing a string here also changes which branch it selects.
	 */
	private final String ptoc_ctop = "HgeContents.ptoc( text ) -> ctop";
	private final String safetyRelativePath = "FileManager.safetyRelativePath( text )";
	private final String removeRowComment = "StringManager.removeRowComment( text, \"//\" )";
	private final String getSpaceTabSepValue = "StringManager.getSpaceTabSepValue( text, 2, false )";
	private final String getSpaceTabSepRestValues = "StringManager.getSpaceTabSepRestValues( text, 1, false )";
	private final String getCommaSepValue = "StringManager.getCommaSepValue( text, 2, false )";
	private final String getRowScriptHeader = "HgeStatic.getRowScriptHeader( text )";
	private final String getRowScriptData = "HgeStatic.getRowScriptData( text )";
	
	private final String[] methods = { ptoc, ptoc_ctop, safetyRelativePath, removeRowComment, getSpaceTabSepValue, getSpaceTabSepRestValues, getCommaSepValue, getRowScriptHeader, getRowScriptData };
	
	/* UIインスタンス */
	
	private ListView methodsList;
	private EditText optionsText;
	private ArrayAdapter<String> methodsListAdapter;
	
	/* オーバーライドメソッド */

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		throw new InternalError( "current mode is not debug mode." ); // 常にInternalErrorを送出
	}
	
	/* イベント */
	
	private class MethodsListOnItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position, long id )
		{
			// Both start null, so a label matching no branch yields a dialog that reads only
			// "*null".
			String message = null, error = null;
			
			try
			{
				// Only the ptoc branch also logs its non-null result, under the tag "ptoc".
				if ( methodsListAdapter.getItem( position ).equals( ptoc ) )
				{
					message = HgeContents.ptoc( optionsText.getText().toString() );
					if ( message!= null ){ Log.d( "ptoc", message ); }
				}
				else if ( methodsListAdapter.getItem( position ).equals( ptoc_ctop ) )
				{ message = HgeContents.ctop( HgeContents.ptoc( optionsText.getText().toString() ) ); }
				else if ( methodsListAdapter.getItem( position ).equals( safetyRelativePath ) )
				{ message = FileManager.safetyRelativePath( optionsText.getText().toString() ); }
				else if ( methodsListAdapter.getItem( position ).equals( removeRowComment ) )
				{ message = StringManager.removeRowComment( optionsText.getText().toString(), "//" ); }
				else if ( methodsListAdapter.getItem( position ).equals( getSpaceTabSepValue ) )
				{ message = StringManager.getSpaceTabSepValue( optionsText.getText().toString(), 2, false ); }
				else if ( methodsListAdapter.getItem( position ).equals( getSpaceTabSepRestValues ) )
				{ message = StringManager.getSpaceTabSepRestValues( optionsText.getText().toString(), 1, false ); }
				else if ( methodsListAdapter.getItem( position ).equals( getCommaSepValue ) )
				{ message = StringManager.getCommaSepValue( optionsText.getText().toString(), 2, false ); }
				else if ( methodsListAdapter.getItem( position ).equals( getRowScriptHeader ) )
				{ message = HgeStatic.getRowScriptHeader( optionsText.getText().toString() ); }			
				else if ( methodsListAdapter.getItem( position ).equals( getRowScriptData ) )
				{ message = HgeStatic.getRowScriptData( optionsText.getText().toString() ); }
			}
			catch ( RuntimeException e )
			{
				// Only RuntimeException is caught, so Errors still propagate; message stays null
				// after a throw, so the dialog shows "*null".
				e.printStackTrace();
				// getMessage may be null, in which case the dialog shows no error line at all.
				error = e.getMessage();
			}
			
			// Constructing the builder is enough to display the popup, because its constructor
			// ends by calling show().
			new ReturnMessageDialog( parent.getContext(), message, error );
		}
	} // end of MethodsListOnItemClickListener
	
	/* 内部クラス */
	
	private class ReturnMessageDialog extends AlertDialog.Builder
	{
		/**
		 * Text is the error line first when error is non-null, then either "*null" or the length
		 * and the text; for message "abc" and no error it reads "*length == 3", a blank line, then
		 * "abc".
		 */
		public ReturnMessageDialog( Context context, String message, String error )
		{
			super( context );
		
			setTitle( "return message" );
			
			StringBuilder s = new StringBuilder();
			
			if ( error != null )
			{ s.append( "*error -> " + error + "\n\n" ); }
			
			if ( message == null )
			{ s.append( "*null" ); }
			else
			{
				s.append( "*length == " + String.valueOf( message.length() ) );
				s.append( "\n\n" + message );
			}
			
			setMessage( s.toString() );
			// A null listener means OK only dismisses the dialog.
			setPositiveButton( "OK", null );
			show();
		}
	}
}
