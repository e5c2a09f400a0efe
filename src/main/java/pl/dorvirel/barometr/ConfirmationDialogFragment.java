/*
 * Shows a yes/no question whose text follows the fragment's tag and reports the answer to the
 * host activity through INoticeDialogListener, as ExportDialogFragment does with its listener.
 */
package pl.dorvirel.barometr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class ConfirmationDialogFragment extends DialogFragment {

	INoticeDialogListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (INoticeDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement INoticeDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The message is the string named "dialog_" plus the tag, e.g. dialog_deletehistory.
		int message = getResources().getIdentifier("dialog_" + getTag(), "string",
				getActivity().getPackageName());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mListener.onDialogPositiveClick(ConfirmationDialogFragment.this);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mListener.onDialogNegativeClick(ConfirmationDialogFragment.this);
					}
				});
		return builder.create();
	}
}
