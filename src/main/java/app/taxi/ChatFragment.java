/*
 * Shows the chat for the driver's current order and keeps it fresh by polling the server.
 * loadMessages sends a chat_get_msg request in the configured XML or JSON form through the hosting
 * MainActivity, and the send button posts chat_add_msg the same way. updateChat redraws the list
 * and scrolls to the newest row when scrollPending is set. While the fragment's menu is visible a
 * Timer repeats loadMessages every seven seconds; hiding the menu or destroying the fragment
 * cancels it. The host must be a MainActivity with a current order.
 */
package app.taxi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Timer;
import java.util.TimerTask;

import androidx.fragment.app.Fragment;
import solrato.iTaxi.R;
import solrato.iTaxi.driver.MainActivity;

public class ChatFragment extends Fragment {
	
	public View        view = null;
	public Activity    activity = null;
	public ChatAdapter chatAdapter = null;
	/**
	 * Replaced, not reused, each time the menu becomes visible, since a cancelled Timer cannot
	 * take new tasks.
	 */
	public Timer       refreshTimer=new Timer();
	/**
	 * Set when the list is empty or a message was just sent; the next updateChat scrolls to the
	 * last row and clears it.
	 */
	public Boolean     scrollPending=false;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Stops the polling thread so loadMessages no longer runs after the fragment is gone.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		super.onDestroy();
	}

    /**
     * Runs on the Timer thread as well as the main thread. Any failure, such as a missing current
     * order or a host that is not a MainActivity, is caught and logged.
     */
    public final void loadMessages(){
        try {
            if (activity != null) {
                // Stays empty if AppConfig.format is neither xml nor json.
                String xmlC="";
                if (AppConfig.format.equals("xml")) {
                    xmlC = "<mdv ver=\"1\" command=\"chat_get_msg\" orderid=\"" + (((MainActivity) activity).driverState).currentOrder.details.orderId + "\"> </mdv>";
                }
                if (AppConfig.format.equals("json")) {
                    xmlC = "{ \"cmd\":\"chat_get_msg\", ";
                    xmlC += " \"orderid\":\"" + (((MainActivity) activity).driverState).currentOrder.details.orderId + "\" ";
                    xmlC += "}";
                }
                ((MainActivity) activity).sendXmlToServer(xmlC, true, true, new TimeoutCalculator().timeoutAfter(15), false);
            }
        }
        catch (Exception e)
        {
            ExceptionLogger.appendAndLog(e, new StringBuilder("JSON :"), "iTaxi");
        }
    }

	public void updateChat() {
        Log.e("iTaxi", "UpdateChat");

        // Every failure in this block is ignored, including a null view when this runs before
        // onCreateView has inflated the layout.
        try {
			ProgressBar progress_bar = (ProgressBar) view.findViewById(R.id.update_progressBar);
			RecyclerView msgList = (RecyclerView) view.findViewById(R.id.ChatlistView);
            // An empty list means nothing has been shown yet, so the first batch that arrives is
            // scrolled to its end.
            if (msgList.getAdapter().getItemCount() == 0) {
                scrollPending = true;
            }

            if (progress_bar != null) progress_bar.setVisibility(View.INVISIBLE);
			if (chatAdapter != null) {
				chatAdapter.notifyDataSetChanged();
				if (scrollPending) {
                    msgList.scrollToPosition(msgList.getAdapter().getItemCount() - 1);
                    scrollPending=false;
                }
			}
		} catch (Exception e) { };

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
            view = activity.getLayoutInflater().inflate(R.layout.form_chat_order, null);
            RecyclerView msgList = (RecyclerView) view.findViewById(R.id.ChatlistView);
            // The adapter gets the order's details.phones list itself, so its rows are whatever
            // ChatMessage objects that list holds when the adapter is notified.
            chatAdapter = new ChatAdapter(activity,((MainActivity)activity).driverState.currentOrder.details.phones);
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            msgList.setLayoutManager(layoutManager);
            msgList.setAdapter(chatAdapter);

            ProgressBar progress_bar = (ProgressBar) view.findViewById(R.id.update_progressBar);
            progress_bar.setVisibility(View.INVISIBLE);


            ImageButton sendBut = (ImageButton) view.findViewById(R.id.send_message);
            sendBut.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EditText editText = (EditText) view.findViewById(R.id.chat_editText);
                    // Only an exactly empty string is rejected; whitespace-only text is still
                    // sent.
                    if (!editText.getText().toString().equals("")) {
                        try {
                            if (activity != null) {
                                String xmlC = "";
                                if (AppConfig.format.equals("xml")) {
                                    xmlC = "<mdv ver=\"1\" command=\"chat_add_msg\" orderid=\"" + (((MainActivity) activity).driverState).currentOrder.details.orderId + "\" >" + AppConfig.escapeForFormat(editText.getText().toString()) + " </mdv>";


                                }
                                if (AppConfig.format.equals("json")) {
                                    xmlC = "{ \"cmd\":\"chat_add_msg\", ";
                                    xmlC += " \"orderid\":\"" + (((MainActivity) activity).driverState).currentOrder.details.orderId + "\", ";
                                    xmlC += " \"msg\":\"" + AppConfig.escapeForFormat(editText.getText().toString()) + "\" ";
                                    xmlC += "}";
                                }
                                ((MainActivity) activity).sendXmlToServer(xmlC, true, true, new TimeoutCalculator().timeoutAfter(15), false);
                                scrollPending=true;
                            }
                        }
                        catch (Exception e)
                        {
                            ExceptionLogger.appendAndLog(e, new StringBuilder("JSON :"), "iTaxi");
                        }
                        ProgressBar progress_bar = (ProgressBar) view.findViewById(R.id.update_progressBar);
                        // Shown while the request is pending and hidden again by updateChat; it is
                        // shown even if sending threw.
                        progress_bar.setVisibility(View.VISIBLE);

                        editText.setText("");
                    } else {
                        Toast.makeText(activity, "Отсутствует сообщение для отправки..", Toast.LENGTH_SHORT).show();
                    }

                }
            });

        }
		catch (Exception e)
		{
			ExceptionLogger.appendAndLog(e, new StringBuilder("AddCreateTab "), "iTaxi");
		}
        // Runs even if the setup above failed; both methods catch their own errors.
        loadMessages();
        updateChat();
		return view;
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		
		// Becoming visible refreshes the list at once, then restarts polling: the old timer is
		// cancelled first so two timers never run together, and the new one fires immediately and
		// then every 7000 ms.
		if (menuVisible) {
            updateChat();
			try {
				if (refreshTimer != null) {
					refreshTimer.cancel();
					refreshTimer = null;
				}
                refreshTimer = new Timer();
				refreshTimer.schedule(new TimerTask() {
					public void run() {
						loadMessages();
					}
				}, 0L, 7 * 1000L);
			} catch (Exception e) {
				Log.e("iTaxi", e.getMessage());
			};
		} else {
			// Hidden: polling stops until the menu is shown again.
			try {
				if (refreshTimer != null) {
					refreshTimer.cancel();
					refreshTimer = null;
				}
			} catch (Exception e) {
			}
		}
	};

}
