package solrato.iTaxi.driver;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The questionnaire's state from the server (arguments "result": done/refine/worked/refuse/..., and
 * "msg", its HTML text), shown by FormAnket in the activation screen's container.
 */
public class AnketMsg extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setText(Html.fromHtml(getArguments().getString("msg", "")));
        text.setTag(getArguments().getString("result", ""));
        return text;
    }
}
