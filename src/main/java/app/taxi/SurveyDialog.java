package app.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import org.json.JSONObject;

import solrato.iTaxi.driver.MainActivity;

/**
 * Order survey shown by TaxoFragment's centre button in states 110/111: the driver picks one of
 * menuNode's items and the answer goes to the server as back_order for orderId with status
 * buttonTag and the item's kind as answerid (the same command dialog 38 sends when the order has
 * no survey).
 */
public class SurveyDialog extends androidx.fragment.app.DialogFragment {
    public Activity activity = null;
    public MenuNode menuNode = null;
    public String orderId = "0";
    public int buttonTag = 0;
    public int selected = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] labels = new String[menuNode.children.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = menuNode.children.get(i).label;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(menuNode.label);
        builder.setSingleChoiceItems(labels, selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selected = which;
            }
        });
        builder.setPositiveButton(solrato.iTaxi.R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int answerId = menuNode.children.get(selected).kind;
                String command = AppConfig.format.equals("xml")
                        ? "<mdv ver=\"1\" command=\"back_order\" orderid=\"" + orderId + "\" status=\"" + buttonTag
                        + "\" answerid=\"" + answerId + "\" >" + AppConfig.escapeForFormat(menuNode.children.get(selected).label) + "</mdv>" : "";
                if (AppConfig.format.equals("json")) {
                    command = "{ \"cmd\":\"back_order\", \"orderid\":\"" + orderId + "\", \"status\":\"" + buttonTag
                            + "\", \"answerid\":\"" + answerId + "\", \"msg\":" + JSONObject.quote(menuNode.children.get(selected).label) + " }";
                }
                ((MainActivity) activity).sendXmlToServer(command, true, true, TimeUtil2.deadlineMillis(15), false);
            }
        });
        builder.setNegativeButton(solrato.iTaxi.R.string.login3_2, null);
        return builder.create();
    }
}
