/*
 * Shows live orientation-sensor readings in a vertical layout of three value lines and a state
 * line, with the listener registered on resume and removed on pause. Each event is rounded, the
 * first value is named as one of eight compass directions and the other two classify the tilt, and
 * in two of those tilt cases the activity is asked for portrait or landscape. The lifecycle
 * methods and the callback use the views, sensor manager, listener and buffer that initialize
 * stores, so it must run before onResume.
 */
package net.jalvania.himawari.ndx_nanoha;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public final class T09_SensorManager extends Activity
{
	private LinearLayout mainLayout;
	private TextView value0Text;
	private TextView value1Text;
	private TextView value2Text;
	private TextView stateText;
	
	/**
	 * Reused for the state line; every sensor event empties it with setLength(0) and refills it.
	 */
	private StringBuilder stateString;
	
	/**
	 * Views are built in locals and copied to the fields at the end; the listener gets this
	 * activity as the parent whose requested orientation it changes.
	 */
	private void initialize()
	{
		final LinearLayout mainLayout;
		final TextView value0Text;
		final TextView value1Text;
		final TextView value2Text;
		final TextView stateText;
		
		mainLayout = new LinearLayout(this);
		value0Text = new TextView(this);
		value1Text = new TextView(this);
		value2Text = new TextView(this);
		stateText = new TextView(this);

		mainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		value0Text.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		value1Text.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		value2Text.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		stateText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mainLayout.addView(value0Text);
		mainLayout.addView(value1Text);
		mainLayout.addView(value2Text);
		mainLayout.addView(stateText);
		
		setContentView(mainLayout);

		stateString = new StringBuilder();
		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorOrientationListener = new SensorOrientationListener(this);
		
		this.mainLayout = mainLayout;
		this.value0Text = value0Text;
		this.value1Text = value1Text;
		this.value2Text = value2Text;
		this.stateText = stateText;
	}
	
	private SensorManager sensorManager;
	private SensorOrientationListener sensorOrientationListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		throw new InternalError("current mode is not debug mode.");
	}

	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		final SensorManager sensorManager;
		final List<Sensor> sensorList;
		Sensor sensor;
		final int cnt;
		boolean registered;
		
		sensorManager = this.sensorManager;
		// Registers with the first orientation sensor whose registration succeeds, then stops, so
		// only one sensor feeds the listener; an empty list or all registrations failing only logs
		// a warning.
		sensorList = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		registered = false;
		
		cnt = sensorList.size();
		for (int i = 0; i < cnt; i++)
		{
			sensor = sensorList.get(i);
			
			if (sensorManager.registerListener(sensorOrientationListener, sensor, SensorManager.SENSOR_DELAY_UI))
			{
				registered = true;
				break;
			}
		}
		
		if (!registered)
		{
			Log.w("sensor", "orientation is not support");
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		final SensorManager sensorManager;

		sensorManager = this.sensorManager;
		// Detaches the listener from every sensor it was on, so no events arrive while paused;
		// onResume registers it again.
		sensorManager.unregisterListener(sensorOrientationListener);
	}
	
	
	
	private class SensorOrientationListener implements SensorEventListener
	{
		private T09_SensorManager parent;
		
		
		public SensorOrientationListener(T09_SensorManager parent)
		{
			this.parent = parent;
		}
		
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
			// nothing
		}

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			final float value0;
			final float value1;
			final float value2;
			final float[] values;
			
			// Indices 0 to 2 are read, so the event must carry at least three values; for this
			// sensor type they are azimuth, pitch and roll in degrees.
			values = event.values;
			value0 = values[0];
			value1 = values[1];
			value2 = values[2];
			
			value0Text.setText("value0 = " + String.valueOf(value0));
			value1Text.setText("value1 = " + String.valueOf(value1));
			value2Text.setText("value2 = " + String.valueOf(value2));
			
			{
				final int azimuth;
				final int pitch;
				final int roll;
				final StringBuilder sb;

				azimuth = Math.round(value0);
				pitch = Math.round(value1);
				roll = Math.round(value2);	// -90 <= roll <= 90
				
				sb = stateString;

				sb.setLength(0);
				
				// Eight 45-degree sectors of the rounded azimuth, with north wrapping across 0:
				// 359.6 rounds to 360 and 10.4 to 10, both north, while 22.5 rounds to 23 and
				// gives northeast. A rounded value outside 0 to 360 appends no direction.
				if ((azimuth >= 338 && azimuth <= 360) || (azimuth >= 0 && azimuth <= 22))
				{
					sb.append("北");
				}
				else if (azimuth >= 23 && azimuth <= 67)
				{
					sb.append("北東");
				}
				else if (azimuth >= 68 && azimuth <= 112)
				{
					sb.append("東");
				}
				else if (azimuth >= 113 && azimuth <= 157)
				{
					sb.append("南東");
				}
				else if (azimuth >= 158 && azimuth <= 202)
				{
					sb.append("南");
				}
				else if (azimuth >= 203 && azimuth <= 247)
				{
					sb.append("南西");
				}
				else if (azimuth >= 248 && azimuth <= 292)
				{
					sb.append("西");
				}
				else if (azimuth >= 293 && azimuth <= 337)
				{
					sb.append("北西");
				}
				
				sb.append("、 ");
				
				{
					int chk_pitch;
					int chk_roll;
					
					chk_pitch = Math.abs(pitch);
					chk_roll = Math.abs(roll);

					// 90を超える傾きは0～90の範囲に折り返す
					if (chk_pitch > 90)
					{
						chk_pitch = 180 - chk_pitch;
					}
					
					// One tilt must lead the other by at least 25 degrees, else a dash is shown.
					// Example: pitch -60 and roll 5 give 60 - 5 = 55, so with negative pitch
					// portrait is requested; pitch 150 folds to 30 and with roll 10 gives 20, so
					// the dash.
					if (chk_pitch - chk_roll >= 25)
					{
						// Only negative pitch requests portrait; non-negative pitch just shows
						// upside-down portrait.
						if (pitch >= 0)
						{
							sb.append("縦画面(逆さ)");
						}
						else
						{
							parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							sb.append("縦画面(正面)");
						}
					}
					else if (chk_roll - chk_pitch >= 25)
					{
						// Reached when roll leads, e.g. roll 70 and pitch -10 give 70 - 10 = 60;
						// positive roll requests landscape, negative roll only changes the text.
						if (roll >= 0)
						{
							parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							sb.append("横画面(上部が左)");
						}
						else
						{
							sb.append("横画面(上部が右)");
						}
					}
					else
					{
						sb.append("─");
					}
				}
			}
			
			stateText.setText(stateString.toString());
		}
	}
}
