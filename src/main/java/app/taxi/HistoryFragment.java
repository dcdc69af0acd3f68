/*
 * Shows a list of zone-history entries for the driver. onResume sends a "history_zone_change"
 * request to the server through the activity, in XML or JSON depending on AppConfig.format.
 * onCreateView creates the adapter over the entries list, and loadHistory fills that list from
 * whatever XML is stored under the "history_zone_change" preference. onAttach must run first,
 * because every other method uses the saved activity.
 */
package app.taxi;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import androidx.fragment.app.Fragment;
import solrato.iTaxi.R;
import solrato.iTaxi.driver.MainActivity;
import solrato.iTaxi.driver.OrderManager;
import solrato.iTaxi.driver.TMainClassApp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HistoryFragment extends Fragment
{
	public HistoryZoneAdapter historyAdapter =null;
	public Activity activity = null;
	/**
	 * The adapter holds this same list, so loadHistory clears and refills it in place; assigning a
	 * new list here would leave the adapter showing the old one.
	 */
	public ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();
	public View rootView = null; 
	@Override  
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Kept for preference lookups, server calls and the adapter; it is cast to MainActivity in
		// onResume.
		this.activity = activity;
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// If the format is neither "xml" nor "json", cmd stays empty and the empty string is what
		// gets sent.
		String cmd = "";
		if(AppConfig.format.equals("xml"))
			cmd = "<mdv ver=\"1\" command=\"history_zone_change\" />";
		if(AppConfig.format.equals("json"))
			cmd = "{ \"cmd\":\"history_zone_change\" }";
		((MainActivity)activity).sendXmlToServer(cmd, true, true, TimeUtil.deadlineMillis(15), false);
	}
	public final void loadHistory()
	{
		try
		{
			String xml = PreferenceManager.getDefaultSharedPreferences(activity).getString("history_zone_change", "0");
			// Only an empty stored value returns before the clear. When the key is missing, the
			// default "0" passes this check and the list is cleared, but "0" then fails to parse,
			// so the list is left empty.
			if(xml.equals(""))
				return;
			entries.clear();
			InputSource src = new InputSource();
			src.setCharacterStream(new StringReader(xml));
			Document xmlParse;
	    	// A parse failure prints its stack trace and returns after the clear, so no entries
	    	// are shown.
	    	try
	    	{
	    		xmlParse = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(src);
	    	}
	    	catch (SAXException e)
			{
				e.printStackTrace();
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return;
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
				return;
			}
			Element itemsElement = xmlParse.getDocumentElement();
			NodeList itemsList = itemsElement.getChildNodes();
			// Only direct children of the root element named "I" become entries; text nodes and
			// elements with other names are skipped.
			for(int k=0; k<itemsList.getLength();k++)
			{    
			    Node item = itemsList.item(k); 
			    if(item.getNodeName().equals("I"))
				{
			    	HistoryEntry entry = new HistoryEntry();
			    	// Each attribute is required. A missing one makes getNamedItem return null,
			    	// and the NullPointerException goes to the outer catch, which keeps the
			    	// entries already added and drops the rest.
			    	String id = item.getAttributes().getNamedItem("id").getNodeValue();
			    	entry.timeTo = item.getAttributes().getNamedItem("time_stop").getNodeValue();
			    	entry.timeLength = item.getAttributes().getNamedItem("lenzone").getNodeValue();
			    	entry.zoneName = item.getAttributes().getNamedItem("name").getNodeValue();
			    	entry.timeFrom = item.getAttributes().getNamedItem("time_start").getNodeValue();
			    	entry.who = item.getAttributes().getNamedItem("who").getNodeValue();
			    	entries.add(entry);
		    	}
			}

		} catch (Exception e)
		{
			ExceptionLogger.appendAndLog(e, new StringBuilder("\u041e\u0448\u0438\u0431\u043a\u0430:"), "iTaxi");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.form_news_list, container, false);
		OrderManager orderManager = ((TMainClassApp)activity.getApplication()).dataCache;
		historyAdapter = new HistoryZoneAdapter(activity, entries);
		final ListView historyView = (ListView) rootView.findViewById(R.id.news_listView);
		// The list is filled before the adapter is attached, and notifyDataSetChanged makes the
		// rows reflect it.
		loadHistory();
		historyView.setAdapter(historyAdapter);
		historyAdapter.notifyDataSetChanged();
		return rootView;
	}
}
