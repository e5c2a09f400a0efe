/*
 * Two-button callback contract that passes the dialog back, so a host such as MainActivity can
 * tell dialogs apart by their tag.
 */
package pl.dorvirel.barometr;

import android.app.DialogFragment;

/**
 * The activity that creates an instance of this dialog fragment must
 * implement this interface in order to receive event callbacks.
 * Each method passes the DialogFragment in case the host needs to query it.
 */
public interface INoticeDialogListener {
	
    public void onDialogPositiveClick(DialogFragment dialog);
    public void onDialogNegativeClick(DialogFragment dialog);
}
