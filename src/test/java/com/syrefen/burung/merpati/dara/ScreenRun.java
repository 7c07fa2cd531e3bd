package com.syrefen.burung.merpati.dara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs a screen as the app joins it: the start opens it, AudioService is bound as the screen binds
 * it, and the services it starts are run (the playlist manager and AudioService; the others are
 * kept in {@link #started}). A local server on 127.0.0.1:{@link #PORT} answers the addresses of the
 * track arrays: the M3U entry and the live stream's status page, as set in {@link #pages}.
 */
final class ScreenRun {
	static final int PORT = 48080;
	/** Every track plays for a minute. */
	static final int DURATION = 60000;

	final Application app = RuntimeEnvironment.getApplication();
	final String name;
	final String[] files, titles, types;
	final AudioService audio;
	/** Path → body the server answers; other paths get 404. */
	final Map<String, String> pages = new ConcurrentHashMap<String, String>();
	/** Paths the server was asked for. */
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Start intents for services other than the playlist manager and AudioService. */
	final List<Intent> started = new ArrayList<Intent>();
	private final HttpServer server;
	ActivityController<? extends AndromoActivity> controller;

	ScreenRun(String name) throws Exception {
		this.name = name;
		files = array("_track_files");
		titles = array("_track_titles");
		types = array("_track_types");
		for (int i = 0; i < files.length; i++) {
			if (types[i].equals("playlist")) {
				pages.put(path(files[i]), "#EXTM3U\n#EXTINF:30,Extra One\nextra1.wav\n#EXTINF:30,Extra Two\nextra2.wav\n");
			} else if (types[i].equals("asset")) {
				// Tags of the bundled files, told apart by their place in the package
				AssetFileDescriptor afd = app.getAssets().openFd(name + "/" + files[i]);
				String source = "asset@" + afd.getStartOffset();
				afd.close();
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + i);
				ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
			}
		}
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// Background work runs at once; its results reach the main thread as they do in the app
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		server = bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				requests.add(path);
				String body = pages.get(path);
				byte[] bytes = body != null ? body.getBytes("UTF-8") : new byte[0];
				exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? bytes.length : -1);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();

		Intent bind = new Intent(app, AudioService.class);
		audio = Robolectric.buildService(AudioService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(bind));
	}

	/** Another run of the tests may hold the port: waits for it, up to a minute. */
	private static HttpServer bind(InetSocketAddress address) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
			try {
				return HttpServer.create(address, 0);
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
	}

	private String[] array(String suffix) {
		return app.getResources().getStringArray(app.getResources().getIdentifier(name + suffix, "array", app.getPackageName()));
	}

	static String path(String url) {
		return url.substring(url.indexOf('/', "http://".length()));
	}

	void close() {
		server.stop(0);
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/** The context of another app installed beside this one, to send broadcasts from. */
	static Context otherApp() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).installPackage(other);
		return app.createPackageContext(other.packageName, 0);
	}

	/** The start, set up. */
	static ActivityController<StartActivity> start() {
		return Robolectric.buildActivity(StartActivity.class).setup();
	}

	/** The titles the start lists. */
	static List<String> listed(StartActivity start) {
		ListView list = list(start);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(list.getItemAtPosition(i).toString());
		}
		return titles;
	}

	private static ListView list(StartActivity start) {
		return (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Opens the screen from the start by its title, and runs it until it is idle. */
	AndromoActivity open(String title) throws Exception {
		StartActivity start = start().get();
		ListView list = list(start);
		int position = listed(start).indexOf(title);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Intent intent = shadowOf(start).getNextStartedActivity();
		shadowOf(app).clearNextStartedActivities();
		controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(AndromoActivity.class), intent).setup();
		idle();
		return controller.get();
	}

	/** Runs the main thread and the started services until nothing is left to do. */
	@SuppressWarnings("unchecked")
	void idle() throws Exception {
		for (;;) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			String service = intent.getComponent().getClassName();
			if (service.equals(AudioService.class.getName())) {
				audio.onStartCommand(intent, 0, 1);
			} else if (service.endsWith("_PlaylistManager")) {
				Robolectric.buildIntentService((Class<IntentService>) Class.forName(service), intent).create().handleIntent();
			} else {
				started.add(intent);
			}
		}
	}

	View view(int id) {
		return controller.get().findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The rows as the list shows them: title, and a * on the current one. */
	List<String> rows() {
		RecyclerView recycler = (RecyclerView) view(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 4000);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
			View row = recycler.findViewHolderForAdapterPosition(i).itemView;
			rows.add(((TextView) row.findViewById(R.id.title)).getText()
					+ (row.findViewById(R.id.now_playing).getVisibility() == View.VISIBLE ? " *" : ""));
		}
		return rows;
	}

	View row(int position) {
		rows();
		return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	/** The controls as they show: title, times, seek bar, and which of play and pause is up. */
	String controls() {
		SeekBar seekBar = (SeekBar) view(R.id.seekbar);
		return "title=" + text(R.id.track_title) + " time=" + text(R.id.time_current) + "/" + text(R.id.time_total)
				+ " seekbar=" + seekBar.getProgress() + "/" + seekBar.getMax() + (seekBar.isEnabled() ? "" : " (disabled)")
				+ " button=" + (view(R.id.play).getVisibility() == View.VISIBLE ? "play" : "")
				+ (view(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "");
	}
}
