/*
 * Runs a handler's saveSettings on the calling thread, posts onSaved or onSaveFailed through its
 * main-thread Handler, then clears busy in either case.
 */
package unnamed;

public final class SaveTask implements Runnable {

	final ConfigHandler configHandler;

	public SaveTask(ConfigHandler configHandler) {
		this.configHandler = configHandler;
	}

	@Override
	public void run() {
		try {
			configHandler.saveSettings();
			configHandler.handler.post(new Runnable() {
				@Override
				public void run() {
					configHandler.listener.onSaved();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			configHandler.handler.post(new Runnable() {
				@Override
				public void run() {
					configHandler.listener.onSaveFailed();
				}
			});
		}
		configHandler.busy = false;
	}
}
