package cn.net.dorvevan.liuyao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the host's part on Robolectric. It takes the launch intent from the package
 * manager, launches that activity and prints its name, the title it shows and the URL its visible
 * page loaded. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launched = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launched, launch).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("activity: " + activity.getClass().getName());
		System.out.println("title: " + ((TextView) activity.findViewById(R.id.mainTitle)).getText());
		for (int id : new int[]{R.id.web0, R.id.web1, R.id.web2, R.id.web3, R.id.web4}) {
			WebView web = activity.findViewById(id);
			if (web.isShown()) {
				System.out.println("page: " + web.getUrl());
			}
		}
	}
}
