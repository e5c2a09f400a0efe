/*
 * Shows a dialog with one filename field and reports the entered text to the host activity through
 * IExportDialogListener. The fragment's tag picks the mode: "rename" prefills the name passed in
 * the arguments under "toRename", and any other tag prefills a timestamp. OK sends the text as a
 * positive result, but a rename left unchanged is reported as negative instead. Cancel and dialog
 * cancellation report negative. onAttach stores the listener, so the host must implement it before
 * any button can be pressed.
 */
package pl.dorvirel.barometr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.dorvirel.barometr.altimeter.activities.AltimeterRecordsActivity;

public class ExportDialogFragment extends DialogFragment {

	 // Use this instance of the interface to deliver action events
	IExportDialogListener mListener;
	 
    // Override the Fragment.onAttach() method to instantiate the IExportDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the IExportDialogListener so we can send events to the host
            mListener = (IExportDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement INoticeDialogListener");
        }
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
    	// Cancelling the dialog without a button, for example with the back key, is reported just
    	// like pressing Cancel.
    	super.onCancel(dialog);
    	mListener.onExportDialogNegativeClick(ExportDialogFragment.this);
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    // Inflate and set the layout for the dialog
	    // Pass null as the parent view because its going in the dialog layout
	    View v = inflater.inflate(R.layout.dialog_export_file, null);
	    text = (EditText) v.findViewById(R.id.editTextDialogFilename);
	    if (getTag().equals("rename")){
	    	text.setText(getArguments().getString(AltimeterRecordsActivity.TO_RENAME));
	    } else {
	    	// The pattern gives year-month-day_hour-minute, using dashes and an underscore instead
	    	// of colons or spaces.
	    	text.setText(new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.getDefault()).format(new Date(System.currentTimeMillis())));
	    }
	    builder.setView(v);
		// Add action buttons
	    builder.setMessage(R.string.enter_filename)
	           .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   // Without arguments there is no original name to compare against, so the
	            	   // text is always passed on as positive.
	            	   if (getArguments() != null) {
		            	   // A rename whose text still equals the original name ends as a negative
		            	   // result, so the host is never asked to rename a file to its own name.
		            	   if (getTag().equals("rename") & text.getText().toString().equals(getArguments().getString(AltimeterRecordsActivity.TO_RENAME))) {
		            		   mListener.onExportDialogNegativeClick(ExportDialogFragment.this);
		            	   } else {
		            		   mListener.onExportDialogPositiveClick(ExportDialogFragment.this, text.getText().toString());
		            	   }
	            	   } else {
	            		   mListener.onExportDialogPositiveClick(ExportDialogFragment.this, text.getText().toString());
	            	   }
	               }
	           })
	           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   mListener.onExportDialogNegativeClick(ExportDialogFragment.this);
	               }
	           });
		return builder.create();
	}
	
	/**
	 * Set in onCreateDialog and read later by the OK listener, which needs the view created there.
	 */
	private EditText text;

}
