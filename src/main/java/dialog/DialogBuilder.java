/*
 * Builds the confirmation dialog for restricted content from fixed string resources. The caller
 * sets positiveListener and then calls create.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.newbraz.p2p.R;

/**
 * Confirmation asked before restricted content opens. Only the positive button calls
 * positiveListener; the negative button and Back just close the dialog.
 */
public class DialogBuilder {
    public static class Builder {
        public final Context context;
        /**
         * This must be set before create. If it is null, the positive button only closes the
         * dialog.
         */
        public DialogInterface.OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Each call builds a new dialog and does not show it; the caller must call show.
         */
        public Dialog create() {
            return new AlertDialog.Builder(context)
                    .setTitle(R.string.restricted_title)
                    .setMessage(R.string.restricted_message)
                    .setPositiveButton(R.string.restricted_positive, positiveListener)
                    .setNegativeButton(R.string.restricted_negative, null)
                    .create();
        }
    }
}
