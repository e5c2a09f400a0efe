/*
 * Callback contract the filename dialog uses to give its host activity either the entered text or
 * a negative result; the dialog casts its host to this type in onAttach and throws if the host
 * does not implement it.
 */
package pl.dorvirel.barometr;

import android.app.DialogFragment;

/**
 * The activity that creates an instance of this dialog fragment must
 * implement this interface in order to receive event callbacks.
 * Each method passes the DialogFragment in case the host needs to query it.
 */
public interface IExportDialogListener {
	
    /**
     * value is the field's text exactly as entered, which may be empty.
     */
    public void onExportDialogPositiveClick(DialogFragment dialog, String value);
    public void onExportDialogNegativeClick(DialogFragment dialog);
}
