/*
 * Ends a transfer that cannot start: it calls the task's listener's onFinished, if a listener is
 * set, then shows a not-accessible alert on the task's context.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;

public final class TransferUnavailableRunnable implements Runnable {
    final TransferTask task;

    public TransferUnavailableRunnable(TransferTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        if (task.listener != null) {
            task.listener.onFinished();
        }
        UiUtils.showHtmlAlert(task.context, R.string.information, R.string.resource_is_not_accessible);
    }
}
