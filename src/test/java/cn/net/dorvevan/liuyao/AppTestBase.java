package cn.net.dorvevan.liuyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** What the tests share: every script a WebView evaluates, a local HTTP server, waiting for background work. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ScriptsWebView.class)
public abstract class AppTestBase {

	/** Keeps every script evaluated, and takes its frame as a device's WebView does (Robolectric's stays 0 x 0). */
	@Implements(WebView.class)
	public static class ScriptsWebView extends ShadowWebView {
		final List<String> scripts = new ArrayList<>();
		@RealObject
		private WebView web;

		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) {
			return web.new PrivateAccess().super_setFrame(left, top, right, bottom);
		}

		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	private HttpServer server;
	/** The bodies the server was sent, one a request. */
	protected final List<byte[]> received = new ArrayList<>();

	/** What the last thread that died threw. */
	private static volatile Throwable died;

	@Before
	public void startServers() throws Exception {
		died = null;
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died = e);
		AppServers.start();
	}

	@After
	public void stopServerAndWeChat() {
		if (server != null) {
			server.stop(0);
		}
		WeChatShadow.reset();
		AppServers.stop();
		assertNull(died);
	}

	/** Serves body at path on 127.0.0.1 with the status given; returns the URL. */
	protected String serve(String path, int status, byte[] body) throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		server.createContext(path, exchange -> {
			byte[] sent = exchange.getRequestBody().readAllBytes();
			synchronized (received) {
				received.add(sent);
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	protected String serveLogo() throws Exception {
		return serve("/logo.png", 200, Files.readAllBytes(Paths.get("src/main/res/drawable/logo.png")));
	}

	/** Starts it from its own launcher entry, as the home screen does. */
	protected static <T extends Activity> T launch(Class<T> type) {
		Intent entry = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		assertTrue(app().getPackageManager().queryIntentActivities(entry, 0).stream().anyMatch(r -> r.activityInfo.name.equals(type.getName())));
		return Robolectric.buildActivity(type, entry.setClassName(app(), type.getName())).setup().get();
	}

	protected static <T extends Activity> T create(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	protected static SharedPreferences data() {
		return app().getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	protected static List<String> scripts(WebView web) {
		return ((ScriptsWebView) Shadow.extract(web)).scripts;
	}

	/** The page follows a link: true when the WebView leaves it to the app. */
	protected static boolean follow(WebView web, String url) {
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	protected static Object bridge(WebView web) {
		return shadowOf(web).getJavascriptInterface("webviewJS");
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** The page's load, or else one of its resources, failed with the code given, as the WebView reports it. */
	protected static void loadError(WebView web, final int code, boolean mainFrame) {
		WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getReturnType() == Uri.class ? Uri.EMPTY : method.getReturnType() == boolean.class ? mainFrame : null);
		shadowOf(web).getWebViewClient().onReceivedError(web, request, new WebResourceError() {
			@Override
			public int getErrorCode() {
				return code;
			}

			@Override
			public CharSequence getDescription() {
				return "error " + code;
			}
		});
	}

	protected static void pageTitle(WebView web, String title) {
		shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
	}

	protected static void assertShown(View view) {
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	protected static void assertGone(View view) {
		assertEquals(View.GONE, view.getVisibility());
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work done on other threads. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
	}
}
