/*
 * Shows the driver's archived orders in a RecyclerView and lets a spinner choose one of three
 * archive filters. Picking a filter asks MainActivity to send a request built in XML or JSON,
 * depending on AppConfig.format, and shows a progress bar. loadOrders later reads the text stored
 * in default SharedPreferences under "last_archive_orders_n2". It parses that text as XML when it
 * contains "<mdv" and as JSON otherwise, refills the shared orders list, rebinds the list and
 * hides the progress bar. onAttach must set activity and onCreateView must set rootView before
 * loadOrders runs, since it dereferences both.
 */
package app.taxi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ArchiveOrdersFragment extends androidx.fragment.app.Fragment {

    /**
     * Set in onAttach and null until then; both onCreateView and loadOrders use it as the Context.
     */
    public Activity activity = null;
    public View rootView = null;

    /**
     * The list passed to every OrdersAdapter this fragment creates; loadOrders clears and refills
     * this same instance instead of replacing it.
     */
    public ArrayList<Object> orders = new ArrayList<Object>();


    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity); this.activity = activity;
    }

    /**
     * Public entry point that turns the stored server reply into OrderItems and hides the progress
     * bar whether parsing succeeds, fails or finds nothing stored.
     */
    public void loadOrders(){

        RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.archive_orders_listView);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // "0" is the default when the key is absent, and it means no reply is stored yet.
        String Order = sp.getString("last_archive_orders_n2", "0");

        // Nothing stored: the list keeps its current contents (it is not cleared) and the spinner
        // of progress is hidden.
        if (Order.equals("0")) {

            listView.setAdapter(new OrdersAdapter(orders, activity));
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_load);
            progressBar.setVisibility(View.INVISIBLE);

            return;
        }

        try {

            // The list is emptied before parsing, so a parse that throws part way leaves only the
            // orders added before the failure.
            orders.clear();

            // The format is chosen by content. Text like "<mdv ...><I .../></mdv>" goes down the
            // XML path, and anything else is treated as a JSON object.
            if (Order.indexOf("<mdv") != -1) {

                //parse input

                DocumentBuilderFactory dbf = null;
                DocumentBuilder db = null;
                Document doc = null;

                OrderItem orderItem = null;

                // Wrapping the string in a StringReader lets the DOM parser read characters
                // directly, with no byte encoding involved.
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(Order));

                // Parse failures are only printed, so doc stays null and the list stays empty.
                try {
                    dbf = DocumentBuilderFactory.newInstance();
                    db = dbf.newDocumentBuilder();
                    doc = db.parse(is);
                }
                catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }

                // a document that failed to parse leaves the list empty
                if (doc != null) {
                    // Only direct children of the root element are examined, and nodes not named
                    // "I", such as whitespace text nodes, are skipped.
                    NodeList nList = doc.getDocumentElement().getChildNodes();

                    for (int i = 0; i < nList.getLength(); i++) {
                        Node nNode = nList.item(i);

                            if (nNode.getNodeName().equals("I")) {

                                orderItem = new OrderItem();

                                // Every attribute read this way is required. getNamedItem returns
                                // null for a missing one, and the resulting NullPointerException,
                                // or a NumberFormatException from parseInt, jumps to the outer
                                // catch and ends the loop.
                                orderItem.type = Integer.parseInt(nNode.getAttributes().getNamedItem("type").getNodeValue());
                                orderItem.orderUuid = nNode.getAttributes().getNamedItem("order_uuid").getNodeValue();
                                orderItem.tp = nNode.getAttributes().getNamedItem("tp").getNodeValue();
                                orderItem.os = nNode.getAttributes().getNamedItem("os").getNodeValue();
                                orderItem.typePay = nNode.getAttributes().getNamedItem("typepay").getNodeValue();
                                orderItem.teo = nNode.getAttributes().getNamedItem("teo").getNodeValue();
                                orderItem.money = nNode.getAttributes().getNamedItem("money").getNodeValue();
                                orderItem.start =  nNode.getAttributes().getNamedItem("start").getNodeValue();
                                orderItem.stop = nNode.getAttributes().getNamedItem("stop").getNodeValue();
                                orderItem.numZakaz = nNode.getAttributes().getNamedItem("numzakaz").getNodeValue();
                                String tempS = nNode.getAttributes().getNamedItem("dist").getNodeValue();
                                orderItem.pname = nNode.getAttributes().getNamedItem("pname").getNodeValue();
                                orderItem.tModel = nNode.getAttributes().getNamedItem("tmodel").getNodeValue();
                                orderItem.tMarka = nNode.getAttributes().getNamedItem("tmarka").getNodeValue();

                                orderItem.isDriverFeedback = Integer.parseInt(nNode.getAttributes().getNamedItem("is_driver_feedback").getNodeValue()); // is_driver_feedback
                                // is_show_check is optional: a missing or non-numeric value leaves
                                // isShowCheck at whatever OrderItem holds by default.
                                try {
                                    orderItem.isShowCheck = Integer.parseInt(nNode.getAttributes().getNamedItem("is_show_check").getNodeValue()); // is_show_check
                                }
                                catch(Exception ex) {
                                }

                                orderItem.to = Integer.parseInt(nNode.getAttributes().getNamedItem("to").getNodeValue());
                                orderItem.osi = nNode.getAttributes().getNamedItem("osi").getNodeValue();

                                orderItem.comment = nNode.getAttributes().getNamedItem("comment").getNodeValue();
                                tempS = nNode.getAttributes().getNamedItem("bb").getNodeValue();
                                orderItem.cm = nNode.getAttributes().getNamedItem("cm").getNodeValue();
                                orderItem.ab = nNode.getAttributes().getNamedItem("ab").getNodeValue();
                                orderItem.gnum = nNode.getAttributes().getNamedItem("gnum").getNodeValue();
                                orderItem.pfio = nNode.getAttributes().getNamedItem("pfio").getNodeValue();

                                orders.add(orderItem);
                            }
                    }
                }
            }
            else {

                String str = null;

                // The casts mean result, err_txt and cmd must each exist and be strings; otherwise
                // the outer catch ends parsing with the list empty.
                JSONObject jObj = new JSONObject(Order);
                str = (String) jObj.get("result");
                str = (String) jObj.get("err_txt");
                str = (String) jObj.get("cmd");

                OrderItem orderItem = null;

                try {
                    // items is read as text and parsed again as a JSONArray; an error anywhere
                    // inside is logged here, keeping the orders added so far.
                    JSONArray items = new JSONArray(jObj.getString("items"));
                    JSONObject obj = null;
                    for (int idx = 0; idx < items.length(); idx++) {

                        obj = items.getJSONObject(idx);

                        orderItem = new OrderItem();

                        // As in the XML branch, every key except is_show_check is required, and
                        // getInt fails on values that are not numeric.
                        orderItem.type = obj.getInt("type");
                        orderItem.orderUuid = obj.getString("order_uuid");
                        orderItem.tp = obj.getString("tp");
                        orderItem.os = obj.getString("os");
                        orderItem.typePay  = obj.getString("typepay");
                        orderItem.teo = obj.getString("teo");
                        orderItem.money = obj.getString("money");
                        orderItem.start = obj.getString("start");
                        orderItem.stop = obj.getString("stop");
                        orderItem.numZakaz = obj.getString("numzakaz");
                        str = obj.getString("dist");
                        orderItem.pname = obj.getString("pname");

                        orderItem.tModel = obj.getString("tmodel");
                        orderItem.tMarka = obj.getString("tmarka");
                        orderItem.isDriverFeedback = obj.getInt("is_driver_feedback"); // is_driver_feedback
                        try {
                            orderItem.isShowCheck = obj.getInt("is_show_check"); // is_show_check
                        }
                        catch(Exception ex) {
                        }
                        orderItem.to = obj.getInt("to");
                        orderItem.osi = obj.getString("osi");
                        orderItem.comment = obj.getString("comment");
                        str = obj.getString("bb");
                        orderItem.cm = obj.getString("cm");
                        orderItem.ab = obj.getString("ab");
                        orderItem.gnum = obj.getString("gnum");
                        orderItem.pfio = obj.getString("pfio");

                        orders.add(orderItem);
                        obj = null;
                    }

                } catch (Exception ex) {
                    // Logging here lets the code after the outer try still rebind the list and
                    // hide the progress bar.
                    ExceptionLogger.appendAndLog(ex, new StringBuilder("Ошибка:"), "iTaxi");
                }

            }

        } catch (Exception ex) {
            ExceptionLogger.appendAndLog(ex, new StringBuilder("Ошибка:"), "iTaxi");
        }


        // список заказов
        listView.setAdapter(new OrdersAdapter(orders, activity));
        ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_load);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept in a field because the spinner listener and loadOrders look
        // views up through it later.
        rootView = inflater.inflate(R.layout.form_finance_and_hist_orders, container, false);

        Spinner spinner = (Spinner) rootView.findViewById(R.id.archive_orders_spinner);
        // Spinner positions 0, 1 and 2 map to these labels and are sent to the server as the
        // "item" value.
        String[] items = {
                activity.getString(R.string.archive_filter_1),
                activity.getString(R.string.archive_filter_2),
                activity.getString(R.string.archive_filter_3)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                Spinner spinner = (Spinner) rootView.findViewById(R.id.archive_orders_spinner);
                String xml = "";
                if(AppConfig.format.equals("xml")) {
                    xml = "<mdv ver=\"1\" command=\"last_archive_orders_n2\" item=\"" + pos + "\" />";
                }

                if(AppConfig.format.equals("json")) {
                    String data = "{ \"cmd\":\"last_archive_orders_n2\", \"item\":\"" + pos + "\" ";
                    xml = data + "}";
                }

                ((MainActivity) activity).sendXmlToServer(xml, true, true, TimeUtil.deadlineMillis(15), false);
                ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_load);
                // The progress bar stays visible until loadOrders hides it.
                progressBar.setVisibility(View.VISIBLE);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // список заказов
        RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.archive_orders_listView);
        // The layout manager is set only here, so loadOrders only needs to swap adapters.
        listView.setLayoutManager(new LinearLayoutManager(activity));
        // The orders field outlives the view, so a recreated view first shows any orders left from
        // an earlier load.
        listView.setAdapter(new OrdersAdapter(orders, activity));

        return rootView;
    }
}
