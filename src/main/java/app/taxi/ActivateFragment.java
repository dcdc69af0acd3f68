/*
 * Shows a PIN entry screen for activating the driver app. The submit button is enabled only while
 * the field holds exactly four characters, a clear icon appears while the focused field has text,
 * and a tap on that icon empties the field. Submitting starts a DriverRegistrationTask with the
 * command "ActivateApplication" and the PIN, hides the keyboard and shows a spinner. The task
 * reports back through handler, which either locks the form and opens dialog 18 or clears the
 * field and shows the returned text. rootView and activity are set in onCreateView and onAttach
 * and are read by every listener below.
 */
package app.taxi;

import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import solrato.iTaxi.R;

public class ActivateFragment extends android.app.Fragment {

    public View rootView = null;
    public android.app.Activity activity = null;

    public ActivateFragment()
    {

    }

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        // Kept for the listeners and handler, which use it to start the task, reach the input
        // manager and open the dialog; the cast below requires the host to be FormMainActivate.
        this.activity = activity;
        activity.invalidateOptionsMenu();

        ((solrato.iTaxi.driver.FormMainActivate)this.activity).setTitle(R.string.menu_activate_pin);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {

        onCreate(savedInstanceState);

        rootView = inflater.inflate(R.layout.activate_app_form, container, false);

        TextView txt_ua = (TextView) rootView.findViewById(R.id.dialog_message_textView1);
        // The string is parsed as HTML, and the movement method on the next line makes any links
        // in it tappable.
        txt_ua.setText(android.text.Html.fromHtml(getString(R.string.activate_appl_main2)));
        txt_ua.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());

        Button edit_btn = (Button) rootView.findViewById(R.id.button);
        // Starts disabled because the field is empty; afterTextChanged turns it on only at a
        // length of exactly four.
        edit_btn.setEnabled(false);
        edit_btn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                android.widget.EditText edit_ph = (android.widget.EditText) rootView.findViewById(R.id.pin_code_activate);

                // Only a four-character entry is sent; for example "123" shows the
                // EnterPINActivate snackbar and starts no task.
                if (edit_ph.getText().length() == 4) {

                    String pin = edit_ph.getText().toString();
                    // The first array element names the command for the task; its result comes
                    // back to handler below.
                    new DriverRegistrationTask(activity, handler).execute(new String[]{"ActivateApplication", pin});

                    android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);

                    android.widget.ProgressBar progressBar = (android.widget.ProgressBar)rootView.findViewById(R.id.progressBar_wait_sms);
                    // The spinner stays visible until handler receives a message.
                    progressBar.setVisibility(android.view.View.VISIBLE);
                } else {

                    Snackbar snackbar = Snackbar.make(edit_ph, activity.getString(R.string.EnterPINActivate), Snackbar.LENGTH_LONG);
                    snackbar.show();
                }


            }
        });

        android.widget.EditText edit_ph = (android.widget.EditText) rootView.findViewById(R.id.pin_code_activate);
        edit_ph.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                android.widget.EditText edit_ph = (android.widget.EditText) rootView.findViewById(R.id.pin_code_activate);

                // The clear icon needs both text and focus, so an empty or unfocused field shows
                // no right drawable.
                if (s.length() > 0 && edit_ph.isFocused()) {
                    edit_ph.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_clear_edit), null);
                } else {
                    edit_ph.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                }

                Button edit_btn = (Button) rootView.findViewById(R.id.button);
                boolean flag = false;

                // This is the only place the button is enabled; for example "1234" enables it and
                // "12345" disables it again.
                if (edit_ph.getText().length() == 4) {
                    flag = true;
                }

                edit_btn.setEnabled(flag);

            }
        });

        edit_ph.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v, boolean hasFocus) {
                android.widget.EditText edit_ph = (android.widget.EditText) v;

                String text = edit_ph.getText().toString();

                // Setting the text to itself fires afterTextChanged, which rechecks focus, so the
                // clear icon is hidden when the field loses focus and shown again when it regains
                // it with text.
                edit_ph.setText(text);
            }
        });

        edit_ph.setOnTouchListener(new android.view.View.OnTouchListener() {

            @Override
            public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                android.widget.EditText edit_ph = (android.widget.EditText) rootView.findViewById(R.id.pin_code_activate);
                // getCompoundDrawables returns left, top, right, bottom, so index 2 is the clear
                // icon.
                final int DRAWABLE_RIGHT = 2;

                try {
                    if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                        android.graphics.drawable.Drawable drawableRight = edit_ph.getCompoundDrawables()[DRAWABLE_RIGHT];

                        if (drawableRight != null) {
                            int x = (int) event.getX();
                            int y = (int) event.getY();
                            // The hit box spans the icon's width from the right edge, widened by
                            // 10 pixels; for example width 300, icon 48, right padding 16 accepts
                            // x from 242 to 294.
                            android.graphics.Rect bounds = drawableRight.getBounds();
                            // a tap on the clear icon empties the field
                            if (x >= (edit_ph.getWidth() - bounds.width() - 10) && x <= (edit_ph.getWidth() - edit_ph.getPaddingRight() + 10)
                                    && y >= (edit_ph.getPaddingTop() - 10) && y <= ((edit_ph.getHeight() - edit_ph.getPaddingBottom()) + 10)) {

                                edit_ph.setText("");
                                edit_ph.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                edit_ph.requestFocus();

                                // Returning false still lets the EditText handle the touch itself.
                                return false;
                            }
                        }
                    }

                    edit_ph.invalidate();
                }catch(Exception ex){}

                return false;
            }
        });

        return rootView;
    }

    /**
     * Takes DriverRegistrationTask results. The spinner is hidden for any message, but only arg1 24 is
     * acted on.
     */
    public android.os.Handler handler = new android.os.Handler(){

        @Override
        public void handleMessage(Message msg) {

            try {
                android.widget.ProgressBar progressBar = (android.widget.ProgressBar) rootView.findViewById(R.id.progressBar_wait_sms);
                progressBar.setVisibility(android.view.View.INVISIBLE);

                if (msg.arg1 == 24) {
                    // On arg2 1 both the field and the button are disabled so the PIN cannot be
                    // sent again before dialog 18 opens.
                    if (msg.arg2 == 1) {
                        android.widget.EditText edit_ph = (android.widget.EditText) rootView.findViewById(R.id.pin_code_activate);
                        Button edit_btn = (Button) rootView.findViewById(R.id.button);

                        edit_ph.setEnabled(false);
                        edit_btn.setEnabled(false);

                        ((solrato.iTaxi.driver.FormMainActivate) activity).showDialog(18);
                    } else {
                        android.widget.EditText edit_ph = (android.widget.EditText) rootView.findViewById(R.id.pin_code_activate);
                        // The error text comes from the "MessageText" bundle entry; clearing the
                        // field also disables the button through afterTextChanged.
                        String err_sms = msg.getData().getString("MessageText");
                        edit_ph.setText("");

                        Snackbar snackbar = Snackbar.make(edit_ph, err_sms, Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                }
            }
            catch (Exception ex)
            {
               ;
            }
        }
    };
}
