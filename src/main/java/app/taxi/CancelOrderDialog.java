/*
 * Dialog fragment that asks for a cancellation reason and a free-text comment, then sends a
 * break_order_cause command through MainActivity. The caller must set context to a MainActivity,
 * and also set reasons, orderId and statusId, before the dialog is shown. onCreateDialog reads
 * reasons to fill the spinner, and the confirm handler reads all of these fields. Spinner position
 * i maps to reasons.children.get(i): its label is shown and its kind is sent as the reason id.
 */
package app.taxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;

import org.json.JSONObject;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.MainActivity;

public class CancelOrderDialog extends androidx.fragment.app.DialogFragment {
	public Context context = null;
	/**
	 * Each child supplies a spinner label and, through kind, the reasonid sent to the server.
	 */
	public MenuNode reasons = null;
	public String orderId = "0";
	public int statusId = 0;
	public Spinner reasonSpinner = null;
	public MultiAutoCompleteTextView commentsView = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View view = inflater.inflate(R.layout.cancel_order_reason, null, false);

		reasonSpinner = (Spinner) view.findViewById(R.id.reason_cancel_order);
		commentsView = (MultiAutoCompleteTextView) view.findViewById(R.id.comments_driver);

		// Items are added in child order, so spinner positions match child indexes.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);

		for (int i = 0; i < this.reasons.children.size(); ++i) {
			adapter.add(this.reasons.children.get(i).label);
		}

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		reasonSpinner.setAdapter(adapter);
		// The first reason is preselected, so confirming without a choice sends child 0.
		reasonSpinner.setSelection(0);

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.confirmation);
		dialog.setView(view)
				.setPositiveButton(getString(R.string.confirm).toUpperCase(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent();
						intent.putExtra("OrderID", orderId);
						intent.putExtra("Status_ID", statusId);
						intent.putExtra("Reason_ID", reasons.children.get(reasonSpinner.getSelectedItemPosition()).kind);
						intent.putExtra("Comments", commentsView.getText().toString());
						MainActivity activity = (MainActivity) context;
						int reasonId = reasons.children.get(reasonSpinner.getSelectedItemPosition()).kind;
						String comments = commentsView.getText().toString();
						// the command is built in the protocol format chosen by the server
						String xmlCommand = AppConfig.format.equals("xml")
								? "<mdv ver=\"1\" command=\"break_order_cause\" orderid=\"" + orderId + "\" statusid=\"" + statusId
								+ "\" reasonid=\"" + reasonId + "\" >" + AppConfig.escapeForFormat(comments) + " </mdv>" : "";
						// Format "json" builds a JSON object with the comment quoted by
						// JSONObject.quote. Format "xml" builds an mdv element with the comment
						// passed through AppConfig.escapeForFormat. Any other format leaves the
						// command as an empty string.
						String command = AppConfig.format.equals("json")
								? "{ \"cmd\":\"break_order_cause\", \"orderid\":\"" + orderId + "\", \"statusid\":\"" + statusId
								+ "\", \"reasonid\":\"" + reasonId + "\", \"msg\":" + JSONObject.quote(comments) + " }" : xmlCommand;
						// The trailing arguments are passed as shown: two TRUE flags,
						// TimeUtil.now() plus 5000, and FALSE. sendXmlToServer defines their
						// meaning.
						activity.sendXmlToServer(command, Boolean.TRUE, Boolean.TRUE, 5000 + TimeUtil.now(), Boolean.FALSE);
					}
				});

		// The negative button only closes the dialog and sends nothing.
		dialog.setNegativeButton(getString(R.string.login3_2).toUpperCase(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		return dialog.create();
	}
}
