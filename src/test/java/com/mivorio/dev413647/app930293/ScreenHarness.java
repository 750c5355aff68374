package com.mivorio.dev413647.app930293;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Plays Android's part for a screen, in the tests and in ScreenLauncher:
 * <pre>
 *   ScreenHarness harness = new ScreenHarness();     // in a Robolectric test, before anything else
 *   harness.serveMedia();                            // the tests only: the arrays' URLs on 127.0.0.1:8765
 *   Audio495628 screen = harness.start(Audio495628.class);
 *   screen.findViewById(R.id.play).performClick();
 *   harness.settle();
 *   AudioService player = harness.service(AudioService.class);
 *   harness.close();                                 // in @After
 * </pre>
 * start() launches the screen from its MAIN/LAUNCHER entry in the manifest, with the real services
 * behind the bindings that the screens make: AudioService with its START action, AudioCacheService
 * with a plain explicit intent. settle() runs what the app started, as the system would, until all
 * is quiet: each started service gets its intents in order on one instance per class (an
 * IntentService handles them on its worker thread), the main looper runs what is due, and the
 * AsyncTasks run; runStartedServices() only hands the intents over, for a test that holds a worker.
 * MediaPlayer learns a track's length from its WAV header, as a decoder would; a live stream has none.
 */
public final class ScreenHarness implements Closeable {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService background = new PausedExecutorService();
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private TestHttpServer server;
    private int startId;

    public ScreenHarness() {
        // As in a new process: no cache table is left in memory from an earlier run.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(background);
        DataSource.setFileDescriptorTransform(ScreenHarness::header);
        ShadowMediaPlayer.setMediaInfoProvider(ScreenHarness::mediaInfo);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                bind(new Intent("com.mivorio.dev413647.app930293.audio.action.START", null, app, AudioService.class)));
        bind(new Intent(app, AudioCacheService.class));
    }

    /** Creates the service and answers the screens' binding intent of this form with its binder. */
    private IBinder bind(Intent intent) {
        Service service = service(intent);
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        bindIntents.add(new Intent.FilterComparison(intent));
        return binder;
    }

    /**
     * Serves stubs/media on 127.0.0.1:8765 as the stand-in server does: its files, the endless /live
     * and /7.html. A test may take over a path with handle(), which wins over "/".
     */
    public TestHttpServer serveMedia() throws IOException {
        Path media = Path.of("stubs", "media");
        server = new TestHttpServer(8765).handle("/", exchange -> {
            Path file = media.resolve(exchange.getRequestURI().getPath().substring(1));
            boolean found = Files.isRegularFile(file);
            TestHttpServer.reply(exchange, found ? 200 : 404, file.toString().endsWith(".m3u") ? "audio/x-mpegurl"
                    : "audio/wav", found ? Files.readAllBytes(file) : new byte[0]);
        });
        byte[] live = Files.readAllBytes(media.resolve("live.wav"));
        ByteBuffer.wrap(live).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(dataChunk(live) + 4, -1);
        return server.serve("/live", 200, "audio/wav", live)
                .serve("/7.html", 200, "text/html", "<html><body>1,1,1,32,1,64,Live song</body></html>");
    }

    /** Starts the screen as the launcher does, from its MAIN/LAUNCHER entry in the manifest, and settles. */
    public <T extends Activity> T start(Class<T> screen) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.equals(screen.getName())) {
                ActivityController<T> activity = Robolectric.buildActivity(screen,
                        launcher.setClassName(app, entry.activityInfo.name)).setup();
                screens.add(activity);
                settle();
                return activity.get();
            }
        }
        throw new AssertionError(screen.getName() + " has no launcher entry in the manifest");
    }

    /**
     * Recreates the screen from its saved state, as a configuration change does, and settles;
     * restoring runs where Android restores the managed dialogs, between the new screen's start and
     * its resume.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T recreate(T screen, Consumer<T> restoring) {
        int index = 0;
        while (screens.get(index).get() != screen) {
            index++;
        }
        Bundle state = new Bundle();
        screens.get(index).pause().stop().saveInstanceState(state).destroy();
        ActivityController<T> activity = Robolectric.buildActivity((Class<T>) screen.getClass(), screen.getIntent())
                .create(state).start().restoreInstanceState(state);
        restoring.accept(activity.get());
        screens.set(index, activity.postCreate(state).resume().visible());
        settle();
        return activity.get();
    }

    /** Runs the started services, the main looper and the AsyncTasks until nothing is left to do. */
    public void settle() {
        for (int round = 0; round < 1000; round++) {
            boolean busy = runStartedServices();
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
            busy |= background.runAll() > 0;
            if (!busy && shadowOf(getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new AssertionError("the app never settles");
    }

    /**
     * Hands the intents started so far to their services, without waiting for an IntentService's
     * worker; returns whether there were any. The main looper runs first.
     */
    public boolean runStartedServices() {
        shadowOf(getMainLooper()).idle();
        boolean any = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric records the binding intents too; the system does not start a service with them.
            if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                service(intent).onStartCommand(intent, 0, ++startId);
                any = true;
            }
        }
        shadowOf(getMainLooper()).idle();
        return any;
    }

    /** The running instance of the service, or null. */
    public <S extends Service> S service(Class<S> type) {
        return type.cast(services.get(type.getName()));
    }

    private Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        return service;
    }

    /**
     * Closes the screens and the services, which leave no receivers behind, stops the server, drops
     * the cache tables and gives AsyncTask and the media classes back their usual behaviour.
     */
    @Override
    public void close() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        if (server != null) {
            server.close();
        }
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ShadowPausedAsyncTask.reset();
        DataSource.reset();
        ShadowMediaPlayer.resetStaticState();
    }

    /** A descriptor's source by its header, which is what the decoder reads. */
    private static String header(FileDescriptor fd, long offset) {
        ByteBuffer head = ByteBuffer.allocate(4096);
        try {
            new FileInputStream(fd).getChannel().read(head, offset);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return "header:" + Base64.getEncoder().encodeToString(Arrays.copyOf(head.array(), head.position()));
    }

    /** The track's length from its WAV header (a path, a URL or a descriptor's header); a live stream has none. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        byte[] head;
        try {
            if (name.startsWith("header:")) {
                head = Base64.getDecoder().decode(name.substring(7));
            } else {
                try (InputStream in = name.startsWith("http") ? new URL(name).openStream() : new FileInputStream(name)) {
                    head = in.readNBytes(4096);
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        ByteBuffer wav = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int data = dataChunk(head);
        long size = wav.getInt(data + 4) & 0xFFFFFFFFL;
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) (size * 1000 / wav.getInt(28)), 0);
        if (size == 0xFFFFFFFFL) {
            info = new ShadowMediaPlayer.MediaInfo(-1, 0);
            info.events.clear();
            info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        }
        return info;
    }

    /** Where the data chunk of a WAV file begins. */
    private static int dataChunk(byte[] wav) {
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int at = 12;
        while (!new String(wav, at, 4, StandardCharsets.US_ASCII).equals("data")) {
            int size = buffer.getInt(at + 4);
            at += 8 + size + (size & 1);
        }
        return at;
    }
}
