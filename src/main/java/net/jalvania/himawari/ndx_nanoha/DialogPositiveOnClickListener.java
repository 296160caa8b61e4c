/*
 * Dialog button listener that ignores which button was pressed and always ends the scenario player
 * with a cancelled result.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.app.Activity;
import android.content.DialogInterface;

import net.jalvania.himawari.ndx_nanoha.T07_ScenarioPlayer.Dialog;

class DialogPositiveOnClickListener implements DialogInterface.OnClickListener {
	private final T07_ScenarioPlayer player;
	final Dialog dialog;

	DialogPositiveOnClickListener(final Dialog dialog, final T07_ScenarioPlayer player) {
		this.dialog = dialog;
		this.player = player;
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, final int which) {
		// The result is set before the fade-out so the activity already carries RESULT_CANCELED
		// when it finishes.
		player.setResult(Activity.RESULT_CANCELED);
		player.fadeOutAndFinish(HgeScenario.ScriptType.NONE, null);
	}
}
