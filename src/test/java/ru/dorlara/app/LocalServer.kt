/*
 * Lets tests reach a MockWebServer in place of the real https server.
 */
package ru.dorlara.app

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import okhttp3.mockwebserver.MockWebServer

/**
 * System property that holds the current server port; its presence also marks the factory as
 * already installed.
 */
private const val PORT = "ru.dorlara.app.test.port"

/**
 * Test helper: the web server the app names is played by [server]. From now on every
 * https://HOST/PATH opens http://127.0.0.1:PORT/PATH; the factory can be set once a JVM.
 */
fun redirectHttpsTo(server: MockWebServer) {
    if (System.getProperty(PORT) == null) {
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                // The port is read on each connection, so later calls only need to update the
                // property to retarget. u.file keeps both path and query.
                override fun openConnection(u: URL): URLConnection =
                    URL("http", "127.0.0.1", Integer.getInteger(PORT), u.file).openConnection()
            }
        }
    }
    System.setProperty(PORT, server.port.toString())
}
