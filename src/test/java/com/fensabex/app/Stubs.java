package com.fensabex.app;

import com.fensabex.stubs.LocalServer;

/** Test helper: the local server in stubs/ on the port that pom.xml points the app at, emptied for each test. */
final class Stubs {
    private static LocalServer server;

    static synchronized LocalServer server() throws Exception {
        if (server == null) server = new LocalServer(18089);
        server.metaLeads.clear();
        server.googleLeads.clear();
        server.drive.clear();
        return server;
    }
}
