/*
 * Brings the app's launch activity to the front in a new task when MyApplication reports run state
 * 1, then finishes itself in every case without showing anything.
 */
package cz.sollaria.mobiusactioncam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UsbAttachedActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (MyApplication.getRunState() == 1)
		{
			Intent i = getPackageManager().getLaunchIntentForPackage("cz.sollaria.mobiusactioncam");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
		finish();
	}
}
