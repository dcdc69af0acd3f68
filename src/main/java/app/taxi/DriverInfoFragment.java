/*
 * Builds the driver profile screen from a stored server response and a stored photo. onCreateView
 * sends the get_main_pers_info command through the parent MainActivity, then reads whatever
 * response is stored under that preference key at that moment. It parses that response as XML into
 * the eight info strings and the phone and royalty lists, then fills the layout's text views,
 * photo and two list views. setListViewHeight then sets each list's height to the sum of its rows.
 * onAttach must run first, since onCreateView casts ParentActivity to MainActivity.
 */
package app.taxi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.MainActivity;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import androidx.fragment.app.Fragment;

public class DriverInfoFragment extends Fragment {

	public View rootView = null;
	/**
	 * Set in onAttach; onCreateView expects it to be a MainActivity.
	 */
	public Activity ParentActivity = null;

	/**
	 * One royalty row parsed from a royalties child: its name attribute, its m attribute as the
	 * multiplier, and its text content.
	 */
	public class RoyaltyItem {
		public String name;
		public String text;
		public float multiplier;

		public RoyaltyItem() {
			this.name = "";
			this.multiplier = 0;
			this.text = "";
		}
	}

	/**
	 * One phone row parsed from a phones child: its p attribute and its type attribute.
	 */
	public class PhoneItem {
		public String phone;
		public String phone_type;

		public PhoneItem() {
			this.phone = "";//номер
			this.phone_type = "";//тип
		}
	}

	/**
	 * Both lists are typed as Object and handed to PhoneAdapter and PaymentsAdapter; they are
	 * cleared and refilled on each successful parse.
	 */
	public ArrayList<Object> drivers_phone = new ArrayList<Object>();
	public ArrayList<Object> royalties_list = new ArrayList<Object>();

	public PhoneAdapter phones_Adapter = null;
	public PaymentsAdapter royalties_Adapter = null;
	/**
	 * These default to empty strings and keep their last parsed value when a later response lacks
	 * the element or fails to parse.
	 */
	public String pers_info1, pers_info2, pers_info3, pers_info4;
	public String trans_info1, trans_info2, trans_info3, trans_info4;

	public DriverInfoFragment() {
		rootView = null;
		ParentActivity = null;
		drivers_phone = new ArrayList<Object>();
		royalties_list = new ArrayList<Object>();

		phones_Adapter = null;
		royalties_Adapter = null;
		pers_info1 = "";
		pers_info2 = "";
		pers_info3 = "";
		pers_info4 = "";
		trans_info1 = "";
		trans_info2 = "";
		trans_info3 = "";
		trans_info4 = "";
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.ParentActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
				  ViewGroup container,
				  Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.pers_info, container, false);

		String Сommand = "";
		// A format other than xml or json leaves the command empty, and it is still sent.
		if (AppConfig.format.equals("xml"))
			Сommand = "<mdv ver=\"1\" command=\"get_main_pers_info\" />";
		if (AppConfig.format.equals("json"))
			Сommand = "{ \"cmd\":\"get_main_pers_info\" }";
		((MainActivity) this.ParentActivity).sendXmlToServer(Сommand, true, true, TimeUtil.now() + 15 * 1000, false);
		SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this.ParentActivity);
		String sXml2response = "0";
		// "0" marks that no response is stored; any other value is parsed as XML whatever the
		// format.
		sXml2response = prefs2.getString("get_main_pers_info", "0");

		if (!sXml2response.equals("0")) {
			try {
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(sXml2response));

				Document doc = null;
				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					doc = db.parse(is);
				} catch (SAXException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				} catch (ParserConfigurationException e1) {
					e1.printStackTrace();
				}

				// an unparsable response leaves the fields as they are
				if (doc != null) {
					Node node;
					// Only direct children of the root element are inspected, and only by name; if
					// a name repeats, the later element wins for the info strings, while repeated
					// phones or royalties elements append to the lists.
					NodeList childs = doc.getDocumentElement().getChildNodes();

					drivers_phone.clear();
					royalties_list.clear();
					for (int i = 0; i < childs.getLength(); i++) {

						node = childs.item(i);

						if (node.getNodeName().equals("pers_info1")) pers_info1 = node.getTextContent();
						if (node.getNodeName().equals("pers_info2")) pers_info2 = node.getTextContent();
						if (node.getNodeName().equals("pers_info3")) pers_info3 = node.getTextContent();
						if (node.getNodeName().equals("pers_info4")) pers_info4 = node.getTextContent();
						if (node.getNodeName().equals("trans_info1")) trans_info1 = node.getTextContent();
						if (node.getNodeName().equals("trans_info2")) trans_info2 = node.getTextContent();
						if (node.getNodeName().equals("trans_info3")) trans_info3 = node.getTextContent();
						if (node.getNodeName().equals("trans_info4")) trans_info4 = node.getTextContent();


						if (node.getNodeName().equals("phones")) {
							NodeList phones;
							phones = node.getChildNodes();
							int phones_count = phones.getLength();

							// Every element child of phones must carry "p" and "type" attributes. An
							// element without them throws, which stops all further parsing and keeps
							// only the items added so far.
							for (int pn = 0; pn < phones_count; pn++) {
								Node phone = phones.item(pn);
								if (phone.getNodeType() != Node.ELEMENT_NODE) continue;

								PhoneItem phone_value = new PhoneItem();

								phone_value.phone = phone.getAttributes().getNamedItem("p").getNodeValue();
								phone_value.phone_type = phone.getAttributes().getNamedItem("type").getNodeValue();

								drivers_phone.add(phone_value);
							}
						}


						if ((node.getNodeName().equals("royalties"))) {
							NodeList royalties;
							royalties = node.getChildNodes();

							int royalties_count = royalties.getLength();

							for (int r = 0; r < royalties_count; r++) {
								Node royalty = royalties.item(r);
								if (royalty.getNodeType() != Node.ELEMENT_NODE) continue;

								RoyaltyItem royalty_value = new RoyaltyItem();

								royalty_value.name = royalty.getAttributes().getNamedItem("name").getNodeValue();
								// m must parse as a float and both attributes must exist;
								// otherwise the exception ends parsing in the same way as a bad
								// phone entry, keeping rows already added.
								royalty_value.multiplier = Float.parseFloat(royalty.getAttributes().getNamedItem("m").getNodeValue());
								royalty_value.text = royalty.getTextContent();

								royalties_list.add(royalty_value);
							}

						}

					}
				}

			} catch (Exception e) {
				// Parse failures are logged and the screen is still built from whatever the fields
				// hold.
				ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка:"), "iTaxi");
			}


		}

		SharedPreferences prefs_photo = PreferenceManager.getDefaultSharedPreferences(this.ParentActivity);
		String photo_64;
		photo_64 = prefs_photo.getString("PhotoDriver", "");
		ImageView i11 = (ImageView) rootView.findViewById(R.id.foto_driver);
		Bitmap bitmap0;
		// Only an empty string (also no photo stored yet) selects the bundled profile picture. Any other value is
		// base64-decoded.
		if (photo_64.equals("")) {
			if (i11 != null) {
				bitmap0 = BitmapFactory.decodeResource(this.ParentActivity.getResources(), R.drawable.profile);
				i11.setImageBitmap(bitmap0);
			}
		} else {
			// decodeByteArray yields null for bytes that are not an image, and
			// setImageBitmap(null) leaves the view without a picture.
			byte[] photo_b = ((MainActivity) this.ParentActivity).byteCodec.decodeBase64(photo_64);
			if (i11 != null) {
				bitmap0 = BitmapFactory.decodeByteArray(photo_b, 0, photo_b.length);
				i11.setImageBitmap(bitmap0);
			}
		}

		Log.d("iTaxi", "createTabContent LoadParameter>> 2");

		// These eight views are not null-checked, so the layout must contain all of them.
		TextView pers_info1v = (TextView) rootView.findViewById(R.id.pers_info1);
		pers_info1v.setText(pers_info1);

		TextView pers_info2v = (TextView) rootView.findViewById(R.id.pers_info2);
		pers_info2v.setText(pers_info2);

		TextView pers_info3v = (TextView) rootView.findViewById(R.id.pers_info3);
		pers_info3v.setText(pers_info3);

		TextView pers_info4v = (TextView) rootView.findViewById(R.id.pers_info4);
		pers_info4v.setText(pers_info4);

		TextView trans_info1v = (TextView) rootView.findViewById(R.id.trans_info1);
		trans_info1v.setText(trans_info1);

		TextView trans_info2v = (TextView) rootView.findViewById(R.id.trans_info2);
		trans_info2v.setText(trans_info2);

		TextView trans_info3v = (TextView) rootView.findViewById(R.id.trans_info3);
		trans_info3v.setText(trans_info3);

		TextView trans_info4v = (TextView) rootView.findViewById(R.id.trans_info4);
		trans_info4v.setText(trans_info4);

		Log.d("iTaxi", "createTabContent LoadParameter>> 3");

		// Both calls put the scroll view back at its top after the content is replaced.
		ScrollView scrollview1 = (ScrollView) rootView.findViewById(R.id.scrollView1);
		if (scrollview1 != null) {
			scrollview1.fullScroll(ScrollView.FOCUS_UP);
			scrollview1.scrollTo(0, 0);
		}

		try {
			ListView phones_listView = (ListView) rootView.findViewById(R.id.phones_listView);
			phones_listView.setFocusable(false);
			// The adapters must be set before setListViewHeight, which returns without change when
			// a list has no adapter.
			this.phones_Adapter = new PhoneAdapter(this.ParentActivity, drivers_phone);
			phones_listView.setAdapter(this.phones_Adapter);
			phones_Adapter.notifyDataSetChanged();

			ListView royalties_ListView = (ListView) rootView.findViewById(R.id.royalties_ListView);
			royalties_ListView.setFocusable(false);
			this.royalties_Adapter = new PaymentsAdapter(this.ParentActivity, royalties_list);
			royalties_ListView.setAdapter(this.royalties_Adapter);
			royalties_Adapter.notifyDataSetChanged();

			DriverInfoFragment.setListViewHeight(phones_listView);
			DriverInfoFragment.setListViewHeight(royalties_ListView);
		} catch (Exception e) {
			ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка Profile:"), "iTaxi");
		}


		return rootView;
	}

	/**
	 * Fixes a list's height to the sum of its measured rows plus the dividers between them: three
	 * rows of 40 px with a 2 px divider give 120 + 2 × 2 = 124 px.
	 */
	public static void setListViewHeight(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			//pre-condition
			return;
		}
		int totalHeight = 0;
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);

		View listItem = null;
		int i;
		for (i = 0; i < listAdapter.getCount(); i++) {
			// The previous row view is passed back as the recycled view, so an adapter that reuses
			// it measures one view repeatedly; only the first row gets layout params.
			listItem = listAdapter.getView(i, listItem, listView);
			if (i == 0) {
				listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			// An UNSPECIFIED height lets each row report its natural height.
			listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

}
