/*
 * Carries a client count captured at construction and hands it to the server listener when run.
 */
package unnamed;

final class ClientCountNotifier implements Runnable {
	final int count;
	final HttpServer server;

	ClientCountNotifier(HttpServer server, int count) {
		this.server = server;
		this.count = count;
	}

	@Override
	public final void run() {
		server.serverListener.onClientCountChanged(count);
	}
}
