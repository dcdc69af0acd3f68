/*
 * Shows the personal chat in a RecyclerView, polling the server every 7 seconds while the tab is
 * visible. Each timer tick sends chat_pers_get_msg through MainActivity. updateChat reads the
 * reply stored in default SharedPreferences under that key, rebuilds messages with parseMessages
 * and refreshes the adapter, scrolling to the end when needed. Polling stops when the tab is
 * hidden or paused, and onResume starts it again. The send button posts chat_pers_add_msg in XML
 * or JSON according to AppConfig.format.
 */
package app.taxi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ChatPersFragment extends androidx.fragment.app.Fragment {

    /**
     * Set to null by onPause and when the tab is hidden; onResume uses that null to decide whether
     * to restart polling. The initial Timer is not null.
     */
    public Timer refreshTimer = new java.util.Timer();
    public View rootView = null;
    public Activity activity = null;
    public ChatAdapter chatAdapter = null;
    /**
     * Raw list of ChatMessage objects given to the adapter; parseMessages clears and refills it.
     */
    public List messages = new ArrayList();

    /**
     * Marks that the next updateChat should scroll to the newest message: after a send, or when
     * the list was empty before the refresh.
     */
    public Boolean scrollPending = false;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored for preferences, toasts and the MainActivity casts; the timer task skips sending
        // while it is null.
        this.activity = activity;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {

            // Inflated with the activity's inflater and no parent; this root is returned at the
            // end.
            rootView = activity.getLayoutInflater().inflate(R.layout.form_chat_order, null);
            RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.ChatlistView);

            // The adapter is given this.messages, the list that parseMessages refills before
            // notifyDataSetChanged.
            this.chatAdapter = new ChatAdapter(activity, this.messages);

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
            mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setAdapter(this.chatAdapter);

            ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.update_progressBar);
            // Hidden until a message is sent.
            pb.setVisibility(View.INVISIBLE);

            ImageButton sendButton = (ImageButton) rootView.findViewById(R.id.send_message);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText edittext = (EditText) rootView.findViewById(R.id.chat_editText);
                    // Empty input is not sent; a short toast is shown instead.
                    if (!edittext.getText().toString().equals("")) {
                        try {
                            String gd_cmd = "";
                            // The typed text goes through AppConfig.escapeForFormat before it is
                            // wrapped in the XML body or the JSON msg string.
                            if (AppConfig.format.equals("xml"))
                                gd_cmd = "<mdv ver=\"1\" command=\"chat_pers_add_msg\" >" +
                                        AppConfig.escapeForFormat(edittext.getText().toString()) + " </mdv>";

                            if (AppConfig.format.equals("json")) {
                                gd_cmd = "{ \"cmd\":\"chat_pers_add_msg\"" + ",  \"msg\":\"" +
                                        AppConfig.escapeForFormat(edittext.getText().toString()) + "\" ";
                                gd_cmd = gd_cmd + "}";
                            }

                            ((MainActivity) activity).sendXmlToServer(gd_cmd, true, true, new TimeoutCalculator().timeoutAfter(15), false);
                            // Makes the next updateChat jump to the newest message.
                            scrollPending = true;
                        }
                        catch (Exception e) {
                            Log.e("iTaxi", "JSON :" + e.getMessage());
                        }
                        ((ProgressBar)rootView.findViewById(R.id.update_progressBar)).setVisibility(View.VISIBLE);
                        // Clears the field and shows the progress bar even if sending threw.
                        edittext.setText("");
                    }else {
                        Toast.makeText(activity, "Отсутствует сообщение для отправки..", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception e) {
            Log.e("iTaxi","AddCreateTab " + e.getMessage());
        }

            // Fills the list from the last stored reply before the first updateChat, which reads
            // and parses the same key again and then notifies the adapter.
            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            String comm_chat_pers_last_messages_stored  = mPreferences.getString("chat_pers_get_msg", "");
            parseMessages(comm_chat_pers_last_messages_stored);
            updateChat();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling only when the timer was dropped, as onPause does, and the tab counts as
        // visible; a Timer that is still set is left alone.
        if (getUserVisibleHint() && refreshTimer == null) setUserVisibleHint(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while paused so no requests are sent in the background.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }


    /**
     * Hides the progress bar, parses the stored reply and refreshes the list. It works on views,
     * so it must run on the main thread.
     */
    public void updateChat() { Log.e("iTaxi","UpdateChatPers");
        try {
            ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.update_progressBar);
            if (pb != null && pb.getVisibility() == View.VISIBLE) {
                pb.setVisibility(View.INVISIBLE);
            }

            RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.ChatlistView);
            // An empty adapter before parsing marks a first fill, so the list is scrolled to its
            // end afterwards.
            if ( mRecyclerView.getAdapter().getItemCount() == 0)
                scrollPending = true;


            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            // This fragment never writes this key; an empty value leaves the list unchanged.
            String comm_chat_pers_last_messages_stored  = mPreferences.getString("chat_pers_get_msg", "");

            parseMessages(comm_chat_pers_last_messages_stored);
            if (this.chatAdapter != null) {

                this.chatAdapter.notifyDataSetChanged();
                if (scrollPending){
                    // Scrolls to the last index; for example, 8 messages give position 7.
                    mRecyclerView.scrollToPosition(mRecyclerView.getAdapter().getItemCount() -1);
                    scrollPending = false;
                }

            }

        } catch (Exception e) {
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Any old timer is cancelled first, so repeated calls leave only one polling task.
        if (isVisibleToUser) {
            // Poll the server for chat messages every 7 seconds
            try {
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
                refreshTimer = new Timer();
                // The task runs at once, then every 7000 ms with fixed delay on the Timer's
                // background thread; it sends a request and touches no views.
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            if (activity!= null) {

                                String gd_cmd = "";
                                // The request carries only the command name, chat_pers_get_msg,
                                // which is also the preference key that updateChat reads.
                                if (AppConfig.format.equals("xml") )
                                    gd_cmd =  "<mdv ver=\"1\" command=\"chat_pers_get_msg\" > </mdv>";

                                // The send call that follows passes the current time plus 15000
                                // ms, computed anew on each tick.
                                if (AppConfig.format.equals("json") )
                                    gd_cmd =  "{ \"cmd\":\"chat_pers_get_msg\" }";

                                ((MainActivity)activity).sendXmlToServer(gd_cmd, true, true,
                                        System.currentTimeMillis() + 15000, false);

                            }
                        }
                        catch (Exception e) {
                            // A failure, such as a failed cast to MainActivity, is only logged;
                            // the next tick tries again.
                            Log.e("iTaxi", ((Object)"RefreshChat:") + e.getMessage());
                        }
                    }
                }, 0, 7000);
            } catch (Exception e) {
                Log.e("iTaxi",e.getMessage());
            }
        } else {
            // Stop polling
            try {
                // When the tab is hidden, the timer is cancelled and set to null so no requests go
                // out.
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Converts a stored reply into ChatMessage objects. Text containing <mdv is parsed as XML and
     * anything else as JSON; an empty string returns early and keeps the current list.
     */
    public void parseMessages(String xml_string){

        if (xml_string.equals("")) return;
        Document xml_doc;
        Element xml_root;
        NodeList xml_nodes;

        try {

            if (xml_string.indexOf("<mdv") != -1) {
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(xml_string));
                try {
                    DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    // A parse failure logs the reply and returns before clear, so the previous
                    // messages remain.
                    xml_doc = db.parse(is);

                } catch (SAXException e) {
                    e.printStackTrace();
                    Log.d("iTaxi", xml_string);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("iTaxi", xml_string);
                    return;
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    Log.d("iTaxi", xml_string);
                    return;
                }

                xml_root = xml_doc.getDocumentElement();
                xml_nodes = xml_root.getChildNodes();
                this.messages.clear();
                // Each child of the root element gives one message from its who, id, time_msg and
                // optional user_name attributes and its text content.
                for (int i = 0; i < xml_nodes.getLength(); ++i) {
                    Node item = xml_nodes.item(i);
                    // who is true only when the attribute reads "true" in any letter case; any
                    // other text gives false.
                    ChatMessage cm = new ChatMessage(Boolean.parseBoolean(item.getAttributes().getNamedItem("who").getNodeValue()),
                            item.getTextContent(), Long.parseLong(item.getAttributes().getNamedItem("id").getNodeValue()));
                    cm.senderRole = item.getAttributes().getNamedItem("time_msg").getNodeValue();
                    try {
                        cm.senderName = item.getAttributes().getNamedItem("user_name").getNodeValue();
                    } catch (Exception e) {
                    }

                    this.messages.add(cm);
                }
            } else { //JSON

                JSONObject json_root = new JSONObject(xml_string);
                // These reads only check presence; a reply missing result, err_txt or cmd throws
                // before clear and keeps the old list.
                json_root.getString("result");
                json_root.getString("err_txt");
                json_root.getString("cmd");

                this.messages.clear();
                // items is read with getString and then parsed again, so a real array and a string
                // holding an array both work.
                JSONArray a = new JSONArray(json_root.getString("items"));

                for (int i = 0; i < a.length(); i++) {
                    JSONObject x = a.getJSONObject(i);

                    ChatMessage cm = new ChatMessage(x.getBoolean("who"),
                            x.getString("msg"), Long.parseLong(x.getString("id")));

                    cm.senderRole = x.getString("time_msg");
                    // user_name is required in JSON; if it is missing the outer catch logs the
                    // reply.
                    cm.senderName = x.getString("user_name");

                    this.messages.add(cm);
                }
                }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("iTaxi", xml_string);
        }
    }
}
