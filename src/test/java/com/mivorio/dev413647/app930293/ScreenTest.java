package com.mivorio.dev413647.app930293;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * What the screen tests share: each starts its screen as the manifest does, through ScreenHarness
 * with the stand-in media server on 127.0.0.1:8765, and drives it as a user would, settling the app
 * after each step.
 */
public abstract class ScreenTest<A extends Activity> {
    // The context menu's groups; the item id is the row.
    static final int TRACK_INFO = 6, RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4,
            DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, PLAY = 14, PAUSE = 16, STOP = 17,
            RESET_PROGRESS = 18, DELETE = 19;

    final Application app = RuntimeEnvironment.getApplication();
    private final Class<A> type;
    ScreenHarness harness;
    TestHttpServer server;
    A screen;
    AudioService player;

    ScreenTest(Class<A> type) {
        this.type = type;
    }

    @Before
    public void setUp() throws Exception {
        harness = new ScreenHarness();
        server = harness.serveMedia();
    }

    @After
    public void tearDown() {
        harness.close();
    }

    void start() {
        screen = harness.start(type);
        player = harness.service(AudioService.class);
    }

    View view(int id) {
        return screen.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    View row(int position) {
        return ((RecyclerView) view(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    /** Each row as "title: state". */
    String rows() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; row(i) != null; i++) {
            rows.append(((TextView) row(i).findViewById(R.id.row_title)).getText()).append(": ")
                    .append(((TextView) row(i).findViewById(R.id.row_state)).getText()).append('\n');
        }
        return rows.toString();
    }

    void click(int id) {
        view(id).performClick();
        harness.settle();
    }

    void tap(int position) {
        row(position).performClick();
        harness.settle();
    }

    /** The row's context menu as the screen builds it on a long press. */
    ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Picks the action in the row's context menu as the screen builds it. */
    void select(int group, int position) {
        MenuItem item = null;
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                item = menu.getItem(i);
            }
        }
        assertNotNull("no entry of group " + group, item);
        assertTrue(screen.onContextItemSelected(item));
    }

    void choose(int group, int position) {
        select(group, position);
        harness.settle();
    }

    /**
     * Turns the device while the row's track info is still being fetched. Android then restores the
     * progress dialog (3) and prepares it before the playlist is back; Robolectric restores no
     * managed dialog, so the test shows it there as Android does.
     */
    void recreateWhileFetchingTrackInfo(int position) {
        select(TRACK_INFO, position);
        screen = harness.recreate(screen, restored -> restored.showDialog(3));
    }

    Menu optionsMenu() {
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    void option(int id) {
        Menu menu = optionsMenu();
        ((MenuBuilder) menu).performItemAction(menu.findItem(id), 0);
        harness.settle();
    }

    void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        harness.settle();
    }

    /** Grants the storage permission that the screen has just asked for. */
    void grantStorage() {
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        harness.settle();
    }

    void play(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        harness.settle();
    }

    /** A position, give or take the few milliseconds that the looper's clock moves on its own. */
    static void assertNear(int expected, int actual) {
        assertTrue(expected + " ~ " + actual, actual >= expected && actual < expected + 100);
    }

    int tint(int id) {
        return ((PorterDuffColorFilter) ((ImageButton) view(id)).getColorFilter()).getColor();
    }

    String sharedText() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("com.mivorio.dev413647.app930293.AudioActivity", Context.MODE_PRIVATE);
    }
}
