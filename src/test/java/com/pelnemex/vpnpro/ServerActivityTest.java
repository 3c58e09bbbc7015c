/*
 * Tests the server picker under Robolectric: the list order of the auto pick, then private
 * imports, then edges; the subtitle and hint; search by name, country, host and label; saving a
 * pick; importing from a document or pasted text; and deleting by long press. Each test reloads
 * the static catalog from fresh storage and opens a new ServerActivity, drained so its background
 * load has landed. Imports go through the import button's chooser dialog, whose item 0 opens the
 * document picker and item 1 the paste form.
 */
package com.pelnemex.vpnpro;

import static com.pelnemex.vpnpro.TestSupport.conf;
import static com.pelnemex.vpnpro.TestSupport.drain;
import static com.pelnemex.vpnpro.TestSupport.io;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {

    /** A document provider that names the picked document, as the system's picker would. */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{"DE-home.conf"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ServerActivity activity;

    @Before
    public void open() throws Exception {
        // The catalog is static; load it from this test's fresh storage.
        Catalog.refresh(RuntimeEnvironment.getApplication(), true);
        // Opened after the refresh so the list is built from the reloaded catalog.
        activity = Robolectric.buildActivity(ServerActivity.class).setup().get();
        drain(activity);
    }

    private ListView list() {
        return activity.findViewById(R.id.list);
    }

    private View row(int i) {
        // Builds the row view straight from the adapter, so rows can be read without a layout
        // pass.
        return list().getAdapter().getView(i, null, list());
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void paste(String name, String conf) throws Exception {
        activity.findViewById(R.id.importBtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The paste form is a LinearLayout whose child 0 is the name and child 1 the config text.
        LinearLayout box = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) box.getChildAt(0)).setText(name);
        ((EditText) box.getChildAt(1)).setText(conf);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the save and the catalog reload queued on the screen's background thread.
        drain(activity);
    }

    @Test
    public void browseListsAutoThenPrivateThenEdges() throws Exception {
        assertEquals(1 + Endpoints.count(), list().getCount());
        assertEquals("Auto  -  Fastest Route", text(row(0), R.id.name));
        // With no saved pick, the auto row carries the tick.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.check).getVisibility());
        assertEquals(Endpoints.count() + " Cloudflare anycast edges", text(R.id.subtitle));
        // The hint shows only while there are no private servers; after a paste it is empty.
        assertFalse(text(R.id.hint).isEmpty());

        paste("SG-oracle", conf("203.0.113.7:51820"));
        assertEquals(2 + Endpoints.count(), list().getCount());
        assertEquals("SG-oracle", text(row(1), R.id.name));
        // With one private row at position 1, the first edge moves to position 2.
        assertEquals("162.159.192.1:2408", text(row(2), R.id.addr));
        assertEquals("1 private  -  " + Endpoints.count() + " Cloudflare edges", text(R.id.subtitle));
        assertEquals("", text(R.id.hint));
    }

    @Test
    public void leavingEndsTheBackgroundThread() throws Exception {
        ActivityController<ServerActivity> visit =
                Robolectric.buildActivity(ServerActivity.class).setup();
        visit.pause().stop().destroy();
        assertTrue(io(visit.get()).awaitTermination(10, TimeUnit.SECONDS));
    }

    @Test
    public void searchFiltersByNameCountryAndHost() throws Exception {
        paste("SG-oracle", conf("203.0.113.7:51820"));
        EditText search = activity.findViewById(R.id.search);
        search.setText("singapore");
        // "SG-oracle" gets the country Singapore from its "SG" prefix, so only that row matches.
        assertEquals(1, list().getCount());
        search.setText("162.159.193");
        // Two edges share the host 162.159.193.1.
        assertEquals(2, list().getCount());
        search.setText("udp 4500");
        // Matching ignores case: both "UDP 4500" labels match.
        assertEquals(2, list().getCount());
        search.setText("");
        assertEquals(2 + Endpoints.count(), list().getCount());
    }

    @Test
    public void pickSavesTheIdClosesAndTicksIt() throws Exception {
        list().performItemClick(null, 2, 2);
        assertEquals("wg:162.159.192.1:500", new Prefs(activity).get(Prefs.KEY_SERVER, null));
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(ServerActivity.class).setup().get();
        drain(activity);
        // The reopened list moves the tick from the auto row to the saved edge.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.check).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.check).getVisibility());
    }

    @Test
    public void addFromFileUsesItsNameAndShowsItPrivateWithFlag() throws Exception {
        // Robolectric's resolver serves this URI's bytes, and the provider answers its name query.
        Uri doc = Uri.parse("content://docs/document/7");
        Robolectric.setupContentProvider(Docs.class, "docs");
        shadowOf(activity.getContentResolver()).registerInputStream(doc,
                new ByteArrayInputStream(conf("198.51.100.4:51820").getBytes(UTF_8)));
        activity.findViewById(R.id.importBtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(doc));
        drain(activity);
        // The name comes from the display name with ".conf" removed.
        assertEquals("DE-home added", ShadowToast.getTextOfLatestToast());
        View row = row(1);
        assertEquals("DE-home", text(row, R.id.name));
        assertEquals("198.51.100.4:51820", text(row, R.id.addr));
        // Imported rows show "PRIVATE" where edges show their ping.
        assertEquals("PRIVATE", text(row, R.id.ping));
        assertEquals("\uD83C\uDDE9\uD83C\uDDEA", text(row, R.id.flag));
    }

    @Test
    public void pasteAddsUnderItsNameOrConfigAndRefusesBadText() throws Exception {
        // An empty name is saved as "config".
        paste("", conf("192.0.2.1:51820"));
        assertEquals("config added", ShadowToast.getTextOfLatestToast());
        assertEquals("config", text(row(1), R.id.name));
        assertEquals("\uD83D\uDCC1", text(row(1), R.id.flag));

        paste("bad", "hello world");
        // The message is the one Imports.endpoint builds from the parse error of text that has no
        // section.
        assertEquals("Not a WireGuard config: UNKNOWN_SECTION  hello world",
                ShadowToast.getTextOfLatestToast());
        // Without the Endpoint line the config still parses but has no peer endpoint, so it is
        // refused.
        paste("noend", conf("192.0.2.1:51820").replaceAll("Endpoint.*\n", ""));
        assertEquals("The config has no Endpoint", ShadowToast.getTextOfLatestToast());
        // Only the first paste was kept; both refused texts left no file.
        assertEquals(1, Catalog.myServers().size());
    }

    @Test
    public void longPressDeletesOnlyImportedRows() throws Exception {
        paste("mine", conf("192.0.2.1:51820"));
        ListView list = list();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Long presses on the auto row and on an edge return false and open no dialog, as the next
        // check confirms.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2));
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());

        // The imported row at position 1 asks for confirmation; the positive button deletes its
        // file and reloads the list.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drain(activity);
        assertEquals(1 + Endpoints.count(), list.getCount());
        assertTrue(Imports.all(activity).isEmpty());
    }
}
