/*
 * Screen that lists the auto entry, the app's own servers and the WireGuard servers from Catalog,
 * filtered by a search box, and saves the tapped server's id under Prefs.KEY_SERVER before
 * finishing. Imports from a file or pasted text, and deletes, run on one background thread: they
 * save through Imports, refresh Catalog, then post back to the main thread to toast and call
 * rebuild(). rows backs the adapter and is only changed inside rebuild(), which always runs on the
 * main thread.
 */
package com.pelnemex.vpnpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Browse, search and import servers; pick one and come back. */
public class ServerActivity extends Activity {

    /**
     * Request code that onActivityResult checks to recognise the file picker's result.
     */
    private static final int REQ_IMPORT = 2001;

    private TextView subtitle;
    private TextView hint;
    private EditText search;
    /**
     * A single thread runs warm-up, imports and deletes one at a time, so Catalog refreshes
     * started from this screen never overlap.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background tasks post UI work through this main-looper Handler, since views may only be
     * touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private final List<Server> rows = new ArrayList<>();
    private Adapter adapter;
    /**
     * Id of the saved server, or null when none is stored; null makes the auto entry show as
     * selected.
     */
    private String selected;
    /**
     * Always trimmed and lowercased; empty means every server matches.
     */
    private String query = "";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_servers);
        subtitle = findViewById(R.id.subtitle);
        hint = findViewById(R.id.hint);
        search = findViewById(R.id.search);

        selected = new Prefs(this).get(Prefs.KEY_SERVER, null);

        ListView list = findViewById(R.id.list);
        adapter = new Adapter();
        list.setAdapter(adapter);
        // The position indexes rows directly because the adapter is backed by rows.
        list.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) ->
                pick(rows.get(position)));
        // long-press removes an imported config; other entries ignore it
        list.setOnItemLongClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            Server s = rows.get(position);
            // Returning false leaves the long press unconsumed for non-imported rows.
            if (!s.imported) return false;
            confirmDelete(s);
            return true;
        });

        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.importBtn).setOnClickListener(v -> importMenu());

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Lowercased here so matches() compares lowercase with lowercase.
                query = s.toString().trim().toLowerCase(Locale.US);
                rebuild();
            }
        });

        // Warm the catalog in the background; show what is cached right away.
        io.execute(() -> {
            // Runs on the io thread; the rebuild is posted afterwards so the list picks up
            // whatever warm-up loaded.
            Catalog.warmUp(this);
            ui.post(this::rebuild);
        });
        // Shows the cached catalog immediately, before warm-up finishes.
        rebuild();
    }

    @Override
    protected void onDestroy() {
        // Queued imports and deletes still finish; then the thread ends.
        io.shutdown();
        super.onDestroy();
    }

    /** Rebuild the visible list from the cache, applying the search filter. */
    private void rebuild() {
        // Rebuilt from scratch in a fixed order: auto, own servers, then WireGuard servers;
        // notifyDataSetChanged must follow every change to rows.
        rows.clear();
        if (matches(Catalog.AUTO)) rows.add(Catalog.AUTO);
        // The app's own servers appear first.
        for (Server s : Catalog.myServers()) {
            if (matches(s)) rows.add(s);
        }
        for (Server s : Catalog.wireGuardServers()) {
            if (matches(s)) rows.add(s);
        }
        adapter.notifyDataSetChanged();

        int mine = Catalog.myServers().size();
        // Example: with 3 own servers and 40 edges the subtitle reads "3 private  -  40 Cloudflare
        // edges".
        subtitle.setText(mine > 0
                ? mine + " private  -  " + Endpoints.count() + " Cloudflare edges"
                : Endpoints.count() + " Cloudflare anycast edges");
        // The hint is cleared once any own server exists.
        hint.setText(mine > 0 ? "" : "Have your own WireGuard server? Tap + ADD. "
                + "WARP is anycast, so switching edges changes the route, not the exit country.");
    }

    private boolean matches(Server s) {
        if (query.isEmpty()) return true;
        // Name, country and cc are lowercased before the substring test, so "sg" matches cc "SG";
        // host is compared as stored, so a host with capitals does not match.
        return s.name.toLowerCase(Locale.US).contains(query)
                || s.country.toLowerCase(Locale.US).contains(query)
                || (s.cc != null && s.cc.toLowerCase(Locale.US).contains(query))
                || (s.host != null && s.host.contains(query));
    }

    /** Select a server and return to the main screen. */
    private void pick(Server server) {
        // Persists the choice before finishing so the main screen reads the new id.
        selected = server.id;
        new Prefs(this).set(Prefs.KEY_SERVER, server.id);
        adapter.notifyDataSetChanged();
        finish();
    }

    private void importMenu() {
        CharSequence[] options = new CharSequence[]{
                "From a file (.conf)",
                "Paste configuration text"
        };
        new AlertDialog.Builder(this)
                .setTitle("Add WireGuard configuration")
                .setItems(options, (DialogInterface d, int which) -> {
                    // Index 0 is the file option; any other index opens the paste dialog.
                    if (which == 0) pickFile();
                    else pasteDialog();
                })
                .show();
    }

    private void pasteDialog() {
        final EditText text = new EditText(this);
        text.setHint("[Interface]\nPrivateKey = ...");
        text.setTextSize(11);
        text.setGravity(Gravity.TOP);
        text.setMinLines(6);
        final EditText name = new EditText(this);
        name.setHint("Name, e.g. SG-oracle");
        name.setSingleLine(true);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Converts 18dp to pixels, e.g. 36 px at density 2.0, with half that on top.
        int pad = (int) (18 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        box.addView(name);
        box.addView(text);

        new AlertDialog.Builder(this)
                .setTitle("Paste configuration")
                .setMessage("Prefix the name with a country code to show its flag, e.g. SG-oracle")
                .setView(box)
                .setPositiveButton("Add", (d, w) -> {
                    // Both fields are read here on the main thread, before the work moves to io.
                    String conf = text.getText().toString();
                    String hint = name.getText().toString().trim();
                    io.execute(() -> {
                        String result;
                        try {
                            String saved = Imports.saveText(this, conf,
                                    hint.isEmpty() ? "config" : hint);
                            Catalog.refresh(this, false);
                            result = saved + " added";
                        } catch (Exception e) {
                            // Uses the exception message, or toString() when it has none, as the
                            // toast text.
                            result = e.getMessage() == null ? e.toString() : e.getMessage();
                        }
                        final String message = result;
                        ui.post(() -> {
                            toast(message);
                            rebuild();
                        });
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void pickFile() {
        // Storage Access Framework, no permission needed.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                // .conf has no registered MIME type, so accept anything.
                .setType("*/*");
        // startActivityForResult throws when no activity handles the intent; that case only shows
        // a toast.
        try {
            startActivityForResult(intent, REQ_IMPORT);
        } catch (Exception e) {
            toast("Could not open the file picker.");
        }
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // Ignores other request codes, a cancelled picker and a result without a Uri.
        if (req != REQ_IMPORT || result != Activity.RESULT_OK || data == null
                || data.getData() == null) return;
        Uri uri = data.getData();
        // Looked up on the main thread, then passed to the io task with the Uri.
        String name = displayName(uri);
        io.execute(() -> {
            String out;
            try {
                String saved = Imports.save(this, uri, name);
                Catalog.refresh(this, false);
                out = saved + " added";
            } catch (Exception e) {
                out = e.getMessage() == null ? e.toString() : e.getMessage();
            }
            final String message = out;
            ui.post(() -> {
                toast(message);
                rebuild();
            });
        });
    }

    /**
     * Asks the content provider for the file's display name; returns "config" when there is no
     * row, no DISPLAY_NAME column or the query throws.
     */
    private String displayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int col = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (col >= 0) return c.getString(col);
            }
        } catch (Exception ignored) {
        }
        return "config";
    }

    private void confirmDelete(Server s) {
        new AlertDialog.Builder(this)
                .setTitle("Delete configuration?")
                .setMessage(s.name + " will be permanently removed.")
                .setPositiveButton("Delete", (d, w) -> io.execute(() -> {
                    // Deletes by display name, then refreshes; a refresh failure is ignored and
                    // the list is rebuilt anyway.
                    Imports.delete(this, s.name);
                    try {
                        Catalog.refresh(this, false);
                    } catch (Exception ignored) {
                    }
                    ui.post(this::rebuild);
                }))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /** Row: flag + name + address, with a PRIVATE badge for config-backed servers. */
    private final class Adapter extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int i) { return rows.get(i); }
        /**
         * Row ids are just positions, since rows is rebuilt on every filter change.
         */
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int i, View convert, ViewGroup parent) {
            // Recycled rows are reused; a layout is only inflated when none is given.
            if (convert == null) {
                convert = LayoutInflater.from(ServerActivity.this)
                        .inflate(R.layout.item_server, parent, false);
            }
            Server server = rows.get(i);
            // A row is ticked when its id equals the saved one, or when nothing is saved and it is
            // the auto entry.
            boolean isSelected = server.id.equals(selected)
                    || (selected == null && server == Catalog.AUTO);

            TextView flag = convert.findViewById(R.id.flag);
            TextView name = convert.findViewById(R.id.name);
            // Secondary line: host:port, or a note for the auto pick
            TextView addr = convert.findViewById(R.id.addr);
            TextView ping = convert.findViewById(R.id.ping);
            TextView tick = convert.findViewById(R.id.check);

            flag.setText(server == Catalog.AUTO ? "⚡" : server.flag());
            name.setText(server.name);
            addr.setText(server == Catalog.AUTO ? "Cloudflare nearest edge" : server.address());

            // Servers with their own config show a PRIVATE badge; the speed field stays empty.
            TextView speed = convert.findViewById(R.id.speed);
            // Every field is set on each call because rows are recycled; clearing ping keeps a
            // reused row from showing a stale PRIVATE badge.
            if (server.isPrivate()) {
                ping.setText("PRIVATE");
                ping.setTextColor(getColor(R.color.green));
            } else {
                ping.setText("");
            }
            speed.setText("");

            // INVISIBLE rather than GONE keeps the tick's space, so rows line up whether selected
            // or not.
            tick.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
            return convert;
        }
    }

}
