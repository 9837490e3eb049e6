package cn.net.dorvevan.liuyao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, the host's part (see the README): the servers' stand-in, then each launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppServers.start();
		Context app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// the manifest's order: Robolectric sorts the resolved entries by name
		for (ActivityInfo entry : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			String name = entry.name;
			if (pm.queryIntentActivities(launcher, 0).stream().noneMatch(r -> r.activityInfo.name.equals(name))) {
				continue;
			}
			Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
					new Intent(launcher).setClassName(app, name)).setup().get();
			System.out.println("activity: " + name);
			System.out.println("label: " + entry.loadLabel(pm));
			printPages(activity.getWindow().getDecorView());
		}
		AppServers.stop();
	}

	private static void printPages(View view) {
		if (view instanceof WebView && view.isShown()) {
			System.out.println("page: " + ((WebView) view).getUrl());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			printPages(((ViewGroup) view).getChildAt(i));
		}
	}
}
