/*
 * Runnable that reports a successful server start to the server's listener.
 */
package unnamed;

final class ServerStartedNotifier implements Runnable {
	final HttpServer server;

	ServerStartedNotifier(HttpServer server) {
		this.server = server;
	}

	@Override
	public final void run() {
		server.serverListener.onStarted();
	}
}
