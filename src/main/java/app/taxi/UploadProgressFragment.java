/*
 * Shows a dialog with a progress bar, sized from progress_max when its view is created. Callers
 * advance the bar one step at a time and can prepend lines to an in-memory log string.
 */
package app.taxi;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import solrato.iTaxi.R;

// Диалог загрузки анкеты
public class UploadProgressFragment extends DialogFragment {

    public ProgressBar pb;
    /**
     * Read only in onCreateView, so a change must come before the view is created to affect the
     * bar.
     */
    public int progress_max = 100;
    public String dialog_log = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.upload_anket, container, false);

        pb = (ProgressBar) v.findViewById(R.id.d_pb);
        pb.setMax(progress_max);
        // The bar starts at 1, e.g. 1 of 100 with the default maximum.
        pb.setProgress(1);

        return v;
    }

    @Override
    public void onStart(){

        // super.onStart shows the dialog.
        super.onStart();
        Dialog d = getDialog();

        d.getWindow();
    }

    public void dialog_log_append(String log_str)
    {
        // Newest entry first: appending "a" then "b" leaves "b\na\n".
        dialog_log = log_str+"\n" + dialog_log;
    }

    public void increment_progress()
    {
        // pb is null until the view exists, so calls made before then do nothing.
        if (pb != null)
            pb.setProgress(pb.getProgress()+1);
    }
}
