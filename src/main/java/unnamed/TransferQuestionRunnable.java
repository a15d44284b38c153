/*
 * Asks the user, in a dialog that cannot be dismissed without a choice, whether to go on with a
 * selection of differing files. Yes calls task.showProgressDialog, which starts the transfer. No
 * only closes the dialog, so nothing is copied and the task's listener is not told. It builds and
 * shows a dialog, so it has to run on the UI thread.
 */
package unnamed;

import cz.sollaria.mobiusactioncam.R;
import android.app.AlertDialog;
import android.content.DialogInterface;

public final class TransferQuestionRunnable implements Runnable {
    final TransferTask task;

    public TransferQuestionRunnable(TransferTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(task.context);
        // Without this, a back press could close the dialog without either answer.
        builder.setCancelable(false);
        builder.setTitle(R.string.question);
        builder.setMessage(R.string.there_are_different_files_in_selection_question);
        builder.setNegativeButton(R.string.no, null);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                task.showProgressDialog();
            }
        });
        UiUtils.setDialogWrapContent(builder.show());
    }
}
