package com.pelnemex.vpnpro;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The server lists the screens show, loaded in the background and cached. */
final class Catalog {

    static final Server AUTO = Server.auto();

    private static volatile List<Server> mine = Collections.emptyList();
    private static volatile List<Server> edges = Collections.emptyList();
    /**
     * Read and written only under the class lock. The two lists are volatile because screens read
     * them without the lock.
     */
    private static boolean loaded;

    private Catalog() {}

    /** Built-in servers first, then the imported configs. */
    static List<Server> myServers() {
        return mine;
    }

    static List<Server> wireGuardServers() {
        return edges;
    }

    /** Loads the lists once; later calls keep what is cached. */
    static synchronized void warmUp(Context context) {
        if (!loaded) refresh(context, true);
    }

    /** Reloads the private servers, and the edges too when {@code withEdges}. */
    static synchronized void refresh(Context context, boolean withEdges) {
        List<Server> list = new ArrayList<>(MyServers.all());
        list.addAll(Imports.all(context));
        // A new list is swapped in whole, never changed in place, so a reader sees either the old
        // list or the new one.
        mine = list;
        if (withEdges) edges = Endpoints.all();
        loaded = true;
    }
}
