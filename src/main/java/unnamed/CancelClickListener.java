/*
 * Cancel button handler for the copy dialog; it only sets the task's cancelled flag, which the
 * worker callbacks poll.
 */
package unnamed;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

    final FileCopyTask task;

    CancelClickListener(FileCopyTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        task.cancelled = true;
    }

}
