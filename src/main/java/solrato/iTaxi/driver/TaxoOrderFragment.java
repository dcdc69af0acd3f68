/*
 * Shows the driver's current order, read from MainActivity's driverState.currentOrder, as a
 * taximeter screen, and turns taps on that screen into order actions. onAttach stores the host
 * activity, which must be a MainActivity. onCreateView inflates the layout, wires the bid, dial,
 * help, navigation, equipment, tariff and extra-option buttons, applies optional font offsets and
 * binds the stop list, then calls updateOrderView. updateOrderView rebuilds every widget from the
 * order, strips ShowTxtStatus blocks whose status list lacks the order's typeId, and sends a
 * show_taxo request once per new order id. ClientPhotoTask loads the client photo in the
 * background, records it on the order and calls updateOrderView again; the order's pointCount
 * field keeps that load from starting twice.
 */
package solrato.iTaxi.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import solrato.iTaxi.R;

import app.taxi.AppConfig;
import app.taxi.HandMoneyOptions;
import app.taxi.OrderData;
import app.taxi.OrderDetails;
import app.taxi.OrderInfo;
import app.taxi.StreetAdapter;
import app.taxi.TariffInfo;
import app.taxi.TimeUtil;

import app.measurement.Stopwatch;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import androidx.fragment.app.Fragment;

/**
 * Every handler and refresh casts the stored activity to MainActivity and reads
 * driverState.currentOrder at the moment it runs, not when the listener was created, so a click
 * always acts on whichever order is current then.
 */
public class TaxoOrderFragment extends Fragment
{

	/**
	 * Assigned in onCreateView. updateOrderView, clearSideButton and configureSideButton look up
	 * all their widgets through it, so they can only do their work after the view has been
	 * created.
	 */
	public View rootView = null;
	/**
	 * Set in onAttach, which runs before onCreateView. onCreateView needs it for the layout
	 * inflater and the default shared preferences, and every listener casts it to MainActivity.
	 */
	public Activity activity = null;
	/**
	 * Points at driverState.currentOrder.details. It is set in onCreateView before the
	 * StreetAdapter is built, and set again near the end of each successful updateOrderView.
	 */
	public OrderDetails order = null;

	/**
	 * Loads a picture from a URL off the UI thread and stores it on the OrderDetails passed to the
	 * constructor. The order's pointCount acts as the load state: updateOrderView sets it to 1
	 * when it starts the task, and onPostExecute sets it to 2.
	 */
	public class ClientPhotoTask extends AsyncTask
	{
		/**
		 * The order captured at construction. It still receives the bitmap if the current order
		 * has changed while the download was running.
		 */
		public OrderDetails order = null;

		/**
		 * updateOrderView builds one task per order, passing currOrderInfo.details.
		 */
		public ClientPhotoTask(OrderDetails o)
		{
			order = o;
		};

		/**
		 * The URL is the first element of the params array. The only caller passes a String[], so
		 * the cast holds. The method returns null when the download fails or the data does not
		 * decode.
		 */
		@Override
		public Object doInBackground(Object[] params)
		{
			String url = ((String[]) params)[0];
			Bitmap result = null;

			try
			{
				// Only spaces are percent-encoded, so ".../a b.jpg" becomes ".../a%20b.jpg". Every
				// other character passes to URL unchanged.
				url = url.replace(" ", "%20");
				Log.d("iTaxi_TaxoOrder", "StartLoad: " + url);
				URL imageurl = new URL(url);

				// try-with-resources closes the stream even when decoding throws.
				try (InputStream in = imageurl.openStream())
				{
					// decodeStream returns null when the bytes are not a decodable image. That
					// case is logged below rather than thrown.
					result = BitmapFactory.decodeStream(in);
				}
				if (result == null)
				{
					Log.d("iTaxi_TaxoOrder", "FinishLoad ERROR ");
				}
				else
				{
					Log.d("iTaxi_TaxoOrder", "FinishLoad: " + url);
				}

			}
			catch (Exception e)
			{
				// The exception is only logged. result stays null, and onPostExecute still runs
				// with that null.
				Log.e("iTaxi", e.getMessage());

			}
			return result;
		}

		/**
		 * Runs on the UI thread, so it can touch the views through updateOrderView.
		 */
		@Override
		public void onPostExecute(Object result)
		{
			Bitmap res = (Bitmap) result;
			try
			{
				// pointCount 2 marks the load as finished even when res is null. Later refreshes
				// then show order.photo and never restart the download.
				order.photo = res;
				order.pointCount = 2;
				// Redraws at once so the photo appears without waiting for the next refresh. A
				// failure here is logged and the stored bitmap is kept.
				updateOrderView();
			}
			catch (Exception ex)
			{
				Log.e("iTaxi_TaxoOrder", "Err OnPostExec: " + ex.getMessage());
			}
		}

	}

	@Override
	public void onAttach(Activity activity)
	{
		// The Activity overload of onAttach is used so that this.activity is set before
		// onCreateView needs it.
		super.onAttach(activity);

		// Most of the code below uses this field rather than getActivity(). getActivity() appears
		// only where the theme is read for drawables.
		this.activity = activity;

	}
	@Override
	public void onPause()
	{
		super.onPause();
	}
	/**
	 * Each time the fragment becomes visible, the screen is rebuilt from the current order, so
	 * changes made while it was paused appear.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// Обновление формы
		updateOrderView();
	}

	/**
	 * Builds the whole screen in three guarded stages: listener wiring, font offsets, then list
	 * binding plus the first refresh. An exception in one stage is logged and the later stages
	 * still run. An exception partway through wiring leaves the later buttons in that stage
	 * without listeners.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		try
		{
			// Inflated through the activity's inflater with a null parent, so the container
			// argument is not used. With no parent, the root element's layout_ attributes from the
			// XML are not applied.
			rootView = activity.getLayoutInflater().inflate(R.layout.taximetr, null);

			// The plus button raises the bid by sumA and sets isPaid, which marks an edited bid
			// not yet sent. Listeners do not redraw, so the new value shows at the next
			// updateOrderView.
			Button time_bid = (Button) rootView.findViewById(R.id.inc_bid);

			time_bid.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					// Example: with cost 300 and sumA 50, one tap makes cost 350 and the next
					// refresh shows "350" on the highlighted main button.
					try
					{
						((MainActivity) activity).driverState.currentOrder.details.cost += ((MainActivity) activity).driverState.currentOrder.details.sumA;
						((MainActivity) activity).driverState.currentOrder.details.isPaid = true;

					}
					catch (Exception ex)
					{
						Log.e("iTaxi_TaxoOrder", "Err Trade1 JSON :" + ex.getMessage());
					}
				}
			});

			// The minus button lowers the bid by sumA but never leaves it below sumB.
			Button dec_bid = (Button) rootView.findViewById(R.id.dec_bid);
			dec_bid.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					try
					{
						((MainActivity) activity).driverState.currentOrder.details.cost -= ((MainActivity) activity).driverState.currentOrder.details.sumA;
						((MainActivity) activity).driverState.currentOrder.details.isPaid = true;

						// The floor is applied after the subtraction. With cost 320, sumA 50 and
						// sumB 300, cost first becomes 270 and is then set back to 300.
						if (((MainActivity) activity).driverState.currentOrder.details.cost < ((MainActivity) activity).driverState.currentOrder.details.sumB)
						{
							((MainActivity) activity).driverState.currentOrder.details.cost = ((MainActivity) activity).driverState.currentOrder.details.sumB;
						}
					}
					catch (Exception ex)
					{
						Log.e("iTaxi_TaxoOrder", "Err Trade2 JSON :" + ex.getMessage());
					}
				}
			});

			// The main bid button sends the edited bid to the server.
			Button send_bid = (Button) rootView.findViewById(R.id.bid);
			send_bid.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					try
					{
						// isPaid true means the bid was edited since it was last sent. The flag is
						// cleared just before sending, so a second tap with no new edit sends
						// nothing.
						if (!((MainActivity) activity).driverState.currentOrder.details.isPaid)
						{
							return;
						}
						String xmlToSend = "";

						// The message format follows AppConfig.format. In XML the bid is an
						// attribute holding the string form of cost.
						if (AppConfig.format.equals("xml"))
							xmlToSend = "<mdv ver=\"1\" command=\"auction_bid\" " + "orderid=\"" + ((MainActivity) activity).driverState.currentOrder.details.orderId + "\""
									+ " bid=\"" + ((MainActivity) activity).driverState.currentOrder.details.cost + "\"" + " > " + "</mdv>";

						// In JSON both orderid and bid are sent as quoted strings. For order id
						// "A1" the message is { "cmd":"auction_bid", "orderid":"A1",
						// "bid":"<cost>" }.
						if (AppConfig.format.equals("json"))
						{
							xmlToSend = "{ \"cmd\":\"auction_bid\", ";
							xmlToSend += "\"orderid\":\"" + ((MainActivity) activity).driverState.currentOrder.details.orderId + "\", ";
							xmlToSend += "\"bid\":\"" + ((MainActivity) activity).driverState.currentOrder.details.cost + "\" ";
							xmlToSend += "}";
						}

						((MainActivity) activity).driverState.currentOrder.details.isPaid = false;
						// Отошлем подтверждение
						((MainActivity) activity).sendXmlToServer(xmlToSend, true, true, TimeUtil.deadlineMillis(15), false);

					}
					catch (Exception ex)
					{
						Log.e("iTaxi_TaxoOrder", "Err Trade3 JSON :" + ex.getMessage());
					}

				}
			});

			// The client call button uses the order's remark as the target.
			Button dial_to_client = (Button) rootView.findViewById(R.id.ButtonDialClient);
			dial_to_client.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					try
					{
						// The value "call_through_ats" does not dial. It asks MainActivity to send
						// an event carrying the order id as a string. Any other remark is used as
						// a phone number.
						if (((MainActivity) activity).driverState.currentOrder.details.remark.equals("call_through_ats"))
						{
							((MainActivity) activity).sendEventMessage("" + ((MainActivity) activity).driverState.currentOrder.details.orderId);

						}
						else
						{

							// An ACTION_VIEW intent on a tel: URI opens the dialer with the number
							// filled in. It does not place the call by itself.
							Uri number = Uri.parse(String.format("tel:" + ((MainActivity) activity).driverState.currentOrder.details.remark));
							Intent openDial = new Intent(Intent.ACTION_VIEW, number);

							startActivity(openDial);
						}

					}
					catch (Exception ex)
					{
						Log.e("iTaxi_TaxoOrder", "Err Dial1 JSON :" + ex.getMessage());
					}
				}
			});

			// The dispatcher call button dials the number in extraNote the same way.
			// updateOrderView hides this button when extraNote is empty.
			Button dial_to_disp = (Button) rootView.findViewById(R.id.ButtonDialDisp);
			dial_to_disp.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					try
					{
						Uri number = Uri.parse(String.format("tel:" + ((MainActivity) activity).driverState.currentOrder.details.extraNote));
						Intent openDial = new Intent(Intent.ACTION_VIEW, number);
						startActivity(openDial);
					}
					catch (Exception ex)
					{
						Log.e("iTaxi_TaxoOrder", "Err Dial2 JSON :" + ex.getMessage());
					}
				}
			});

			// Passes the order id as order_uuid and an empty numzakaz to MainActivity's dialog 45.
			Button help_button = (Button) rootView.findViewById(R.id.ButtonHelpOrder);
			help_button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					try
					{
						Bundle params = new Bundle();
						params.putString("order_uuid", ((MainActivity) activity).driverState.currentOrder.details.orderId);
						params.putString("numzakaz", "");
						((MainActivity) activity).showDialog(45, params);
					}
					catch (Exception ex)
					{
						Log.e("iTaxi_TaxoOrder", "Err Dial3 JSON :" + ex.getMessage());
					}
				}
			});

			// A tap on the pickup panel opens the map dialog at the pickup coordinates through
			// navigateToStart.
			LinearLayout panel_start_addr = (LinearLayout) rootView.findViewById(R.id.PannelStartAdr);
			panel_start_addr.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{

					try
					{
						// построим маршрут до подачи
						navigateToStart();
					}
					catch (Exception ex)
					{
						Log.e("iTaxi_TaxoOrder", "Err NavigateStartAddr JSON :" + ex.getMessage());
					}
				}
			});

			// Opens MainActivity dialog 24. updateOrderView sets this button's caption to the
			// marker string built from applyRouteStates.
			Button equip_button = (Button) rootView.findViewById(R.id.equip_button);
			equip_button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					try
					{
						((MainActivity) activity).showDialog(24);
					}
					catch (Exception ex)
					{
						Log.e("iTaxi_TaxoOrder", "Err SelEquip JSON :" + ex.getMessage());
					}
				}
			});

			// The tariff button opens MainActivity dialog 25. updateOrderView disables it while
			// the order state is listed in tariffIds.
			iButtonTaxo tariff_button = (iButtonTaxo) rootView.findViewById(R.id.tariff_button);
			tariff_button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					try
					{
						((MainActivity) activity).showDialog(25);

					}
					catch (Exception ex)
					{
						Log.e("iTaxi_TaxoOrder", "Err ShowDetail JSON :" + ex.getMessage());
					}
				}
			});

			// The three extra-option buttons call activateHandMargin with indexes 0, 1 and 2.
			// These match the slots 1, 2 and 3 of HandMoneyOptions that updateOrderView uses to
			// label and show them.
			Button dopactive1 = (Button) rootView.findViewById(R.id.DopActive1);
			dopactive1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					try
					{
						((MainActivity) activity).activateHandMargin(((MainActivity) activity).driverState.currentOrder.details.orderId, 0);
					}
					catch (Exception ex)
					{
						Log.e("iTaxi_TaxoOrder", "Err DopAct1 JSON :" + ex.getMessage());
					}
				}
			});

			Button dopactive2 = (Button) rootView.findViewById(R.id.DopActive2);
			dopactive2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					try
					{
						((MainActivity) activity).activateHandMargin(((MainActivity) activity).driverState.currentOrder.details.orderId, 1);
					}
					catch (Exception ex)
					{
						Log.e("iTaxi_TaxoOrder", "Err DopAct2 JSON :" + ex.getMessage());
					}
				}
			});

			Button dopactive3 = (Button) rootView.findViewById(R.id.DopActive3);
			dopactive3.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					try
					{
						((MainActivity) activity).activateHandMargin(((MainActivity) activity).driverState.currentOrder.details.orderId, 2);
					}
					catch (Exception ex)
					{
						Log.e("iTaxi_TaxoOrder", "Err DopAct3 JSON :" + ex.getMessage());
					}
				}
			});

		}
		catch (Exception ex)
		{
			Log.e("iTaxi_TaxoOrder", "Err onCreate form: " + ex.getMessage());

		}

		// Setting screen params

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		try
		{

			// Font offsets apply only when the user has turned UseDefConfigFonts off. Its default
			// is true, so a fresh install keeps the layout sizes.
			Boolean usedeffonts = prefs.getBoolean("UseDefConfigFonts", true);
			if (!usedeffonts)
			{
				// ShowTaxoFont is parsed as an integer and added in pixels to each text size. For
				// example, "4" turns a 30 px label into 34 px. A non-integer value throws
				// NumberFormatException; that is logged below, and any views already enlarged stay
				// that way.
				String taximetr_font = prefs.getString("ShowTaxoFont", "0");

				float taximetr_font_size = Integer.parseInt(taximetr_font);

				TextView StartTv = (TextView) rootView.findViewById(R.id.Start_textView);
				TextView CommentTv = (TextView) rootView.findViewById(R.id.Comment_textView);

				TextView time1 = (TextView) rootView.findViewById(R.id.money_text);

				TextView timep1 = (TextView) rootView.findViewById(R.id.timepodachi_textView);
				TextView timep2 = (TextView) rootView.findViewById(R.id.timepodachi_textView1);
				TextView timep3 = (TextView) rootView.findViewById(R.id.timepodachi_textView2);

				StartTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, StartTv.getTextSize() + taximetr_font_size);
				CommentTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommentTv.getTextSize() + taximetr_font_size);
				timep1.setTextSize(TypedValue.COMPLEX_UNIT_PX, timep1.getTextSize() + taximetr_font_size);
				timep2.setTextSize(TypedValue.COMPLEX_UNIT_PX, timep2.getTextSize() + taximetr_font_size);
				timep3.setTextSize(TypedValue.COMPLEX_UNIT_PX, timep3.getTextSize() + taximetr_font_size);

				// The money text grows faster than the others. Its pixel size is converted to sp
				// by dividing by scaledDensity, and then 1.7 times the offset is added in sp. For
				// example, 48 px at scaledDensity 2 is 24 sp, and an offset of 4 gives 30.8 sp,
				// about 61.6 px.
				time1.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) (time1.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity + 1.7 * taximetr_font_size));

				// Добавляем
				TextView Startregstr = (TextView) rootView.findViewById(R.id.Start_region_str);
				Startregstr.setTextSize(TypedValue.COMPLEX_UNIT_PX, Startregstr.getTextSize() + taximetr_font_size);

				TextView TypeOrder = (TextView) rootView.findViewById(R.id.TypeExtOrder);
				TypeOrder.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypeOrder.getTextSize() + taximetr_font_size);

				TextView SubventionTv = (TextView) rootView.findViewById(R.id.subvention);
				SubventionTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, SubventionTv.getTextSize() + taximetr_font_size);

				// Доп поля

				TextView tw_speed = (TextView) rootView.findViewById(R.id.speed_textView);
				tw_speed.setTextSize(TypedValue.COMPLEX_UNIT_PX, tw_speed.getTextSize() + taximetr_font_size);

				TextView tw_type_pay1 = (TextView) rootView.findViewById(R.id.type_pay1);
				tw_type_pay1.setTextSize(TypedValue.COMPLEX_UNIT_PX, tw_type_pay1.getTextSize() + taximetr_font_size);

				TextView tw_type_pay2 = (TextView) rootView.findViewById(R.id.type_pay2);
				tw_type_pay2.setTextSize(TypedValue.COMPLEX_UNIT_PX, tw_type_pay2.getTextSize() + taximetr_font_size);

				TextView tw_dist = (TextView) rootView.findViewById(R.id.dist_textView);
				tw_dist.setTextSize(TypedValue.COMPLEX_UNIT_PX, tw_dist.getTextSize() + taximetr_font_size);

				TextView tw_time = (TextView) rootView.findViewById(R.id.time_textView);
				tw_time.setTextSize(TypedValue.COMPLEX_UNIT_PX, tw_time.getTextSize() + taximetr_font_size);

				TextView tw_image_start = (TextView) rootView.findViewById(R.id.image_start);

			}

		}
		catch (Exception ex)
		{
			Log.e("iTaxi_TaxoOrder", "Err " + ex.getMessage());
		}

		try
		{
			// The stop list is bound to the current order's details. Row taps go to
			// stopClickListener.
			ListView listview = (ListView) rootView.findViewById(R.id.addr_order);
			order = ((MainActivity) activity).driverState.currentOrder.details;
			StreetAdapter adapter = new StreetAdapter(activity, order);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(stopClickListener);
			// Stretches the list to the full height of its rows, so every stop shows at once
			// inside the surrounding layout.
			fitListViewHeight(listview);

		}
		catch (Exception exfull)
		{
			Log.e("iTaxi_TaxoOrder", "Error load FistOrder " + exfull.getMessage());
		}

		try
		{
			// This is the first fill of the screen. onResume repeats it every time the fragment is
			// shown again.
			updateOrderView();
		}
		catch (Exception ex)
		{
			Log.e("iTaxi_TaxoOrder", "Error Update: " + ex.getMessage());
		}

		return rootView;

	}
	// Если в контейнере содержиться код status

	public final Boolean containsStatus(int status, ArrayList<Integer> store)
	{
		// Linear scan that boxes status and compares it with Integer.equals, so 8 matches an
		// element 8. An empty list gives false, and a null list throws, which the callers' try
		// blocks absorb.
		for (int i = 0; i < store.size(); ++i)
		{
			if (store.get(i).equals(status))
				return true;
		}
		return false;

	}

	// обработка клика по точке маршрута
	public AdapterView.OnItemClickListener stopClickListener = new AdapterView.OnItemClickListener()
	{

		// Opens the map dialog for the tapped stop. A stop whose homeId is 0 is labelled with
		// fullAdr; any other stop is labelled street + " " + home, for example "Main St 5". The
		// dialog bundle also carries the stop's lat and long.
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
		{
			try
			{

				OrderInfo currOrderInfo = ((MainActivity) activity).driverState.currentOrder;

				Bundle params_mapwindow = new Bundle();
				params_mapwindow.putString("Stop", (((MainActivity) activity).driverState.currentOrder.details.stops.get(position).homeId == 0) ? (((MainActivity) activity).driverState.currentOrder.details.stops.get(position).fullAdr)
						: (((MainActivity) activity).driverState.currentOrder.details.stops.get(position).street + " " + ((MainActivity) activity).driverState.currentOrder.details.stops.get(position).home));
				params_mapwindow.putDouble("lat", (((MainActivity) activity).driverState.currentOrder.details.stops.get(position).latitude));
				params_mapwindow.putDouble("long", (((MainActivity) activity).driverState.currentOrder.details.stops.get(position).longitude));

				// Dialog 31 is the same one navigateToStart opens, with the same three keys: Stop,
				// lat and long.
				activity.showDialog(31, params_mapwindow);
			}
			catch (Exception ex)
			{
				Log.e("iTaxi_TaxoOrder", ex.getMessage());

			}

		}

	};

	/**
	 * Opens the map dialog at the pickup point. It passes the order's raw payType as the label,
	 * without the ShowTxtStatus filtering that updateOrderView applies to that text.
	 */
	public void navigateToStart()
	{
		try
		{

			OrderInfo currOrderInfo = ((MainActivity) activity).driverState.currentOrder;

			Bundle params_mapwindow = new Bundle();
			params_mapwindow.putString("Stop", ((MainActivity) activity).driverState.currentOrder.details.payType);
			params_mapwindow.putDouble("lat", (((MainActivity) activity).driverState.currentOrder.details.pickupLat));
			params_mapwindow.putDouble("long", (((MainActivity) activity).driverState.currentOrder.details.pickupLng));
			activity.showDialog(31, params_mapwindow);

		}
		catch (Exception ex)
		{
			Log.e("iTaxi_TaxoOrder", ex.getMessage());

		}

	}

	/**
	 * Sets a ListView's height to the sum of its measured rows plus the dividers between them. It
	 * has to run after the adapter is set, and it returns without change when there is none.
	 */
	public static void fitListViewHeight(ListView listview)
	{
		ListAdapter adapt = listview.getAdapter();
		if (adapt == null)
		{
			return;
		}

		// pre-measure the height so that we know how much to breakup
		int totalHeight = 0;
		View view = null;
		// The width spec takes the list's current width in UNSPECIFIED mode, so rows are measured
		// without a width limit. Before the first layout pass that width is 0.
		int list_width = View.MeasureSpec.makeMeasureSpec(listview.getWidth(), View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < adapt.getCount(); i++)
		{
			// The view from the previous row is passed back as convertView, so the adapter may
			// reuse one view for every measurement.
			view = adapt.getView(i, view, listview);

			// lets manually fix a width for the view
			if (i == 0)
			{
				// Only the first row gets explicit LayoutParams. If the adapter reuses that view,
				// later rows are measured with the same params.
				view.setLayoutParams(new ViewGroup.LayoutParams(list_width, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

			// The height is measured UNSPECIFIED, so each row reports its full wrapped height and
			// the rows' heights add up exactly.
			view.measure(list_width, View.MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight();
		}

		// size the list according to measured height plus the divider spacing
		ViewGroup.LayoutParams params = listview.getLayoutParams();
		// The dividers are added only here, one between each pair of rows. Three rows of 50 px
		// with a 2 px divider give 150 + 4 = 154.
		params.height = totalHeight + (listview.getDividerHeight() * (adapt.getCount() - 1));
		// Setting the params requests a new layout, so the list takes the new height on the next
		// pass.
		listview.setLayoutParams(params);
	}

	public final void clearSideButton(int which_button)
	{
		iButtonN1 object_button = null;
		// Slots 1, 2 and 3 map to the left, centre and right buttons. Any other value matches no
		// view, and the method does nothing.
		if (which_button == 1)
			object_button = (iButtonN1) rootView.findViewById(R.id.LeftButton);
		if (which_button == 2)
			object_button = (iButtonN1) rootView.findViewById(R.id.CenterButton);
		if (which_button == 3)
			object_button = (iButtonN1) rootView.findViewById(R.id.RigthButton);

		if (object_button != null)
		{
			int imanageId = 0;
			String cfg_button_filename = "";
			// Image 0 with an empty file name and buttonId -1 put the button back into its empty
			// state.
			object_button.setIconAndText(imanageId, cfg_button_filename);
			object_button.buttonId = -1;

		}
	}

	/**
	 * Fills one of the three iButtonN1 slots, numbered as in clearSideButton. type_color is stored
	 * as buttonId, and clearSideButton resets that id to -1.
	 */
	public final void configureSideButton(int which_button, int type_color, int imanageId, String label)
	{
		iButtonN1 object_button = null;
		if (which_button == 1)
			object_button = (iButtonN1) rootView.findViewById(R.id.LeftButton);
		if (which_button == 2)
			object_button = (iButtonN1) rootView.findViewById(R.id.CenterButton);
		if (which_button == 3)
			object_button = (iButtonN1) rootView.findViewById(R.id.RigthButton);

		if (object_button != null)
		{
			// The icon resource id is assigned directly rather than through setIconAndText.
			// invalidate below makes the button redraw with it.
			object_button.iconResId = imanageId;
			// Большая кнопка

			object_button.pressed = false;
			object_button.setText(label);
			object_button.invalidate();

			object_button.buttonId = type_color;
		}
	}

	// Обновить кнопки на странице таксометра в соответствии с
	// условиями

	public final void updateSideButtons(int status)
	{
		try
		{
			// With no current order, the activity redraws its screen instead and no widget here is
			// touched.
			if (((MainActivity) activity).driverState.currentOrder == null)
			{
				((MainActivity) activity).refreshScreen(false);
				return;

			}
			String order_uuid = ((MainActivity) activity).driverState.currentOrder.details.orderId;
			// driverState.buttonCode, buttonStyle and buttonCaption are read right after each
			// resolveButton call, so each slot uses the values present at that moment.
			Boolean hasButton1 = ((MainActivity) activity).driverState.resolveButton(order_uuid, status, 1);
			if (hasButton1)
			{
				int buttoncolor = ((MainActivity) activity).driverState.buttonCode;
				String style = ((MainActivity) activity).driverState.buttonStyle;
				String caption = ((MainActivity) activity).driverState.buttonCaption;
				// The style is a drawable resource name resolved through getIdentifier, which
				// returns 0 for a name that does not exist. An empty style clears the slot.
				if (!"".equals(style))
				{
					int imanageId = activity.getResources().getIdentifier(style, "drawable", activity.getPackageName());
					configureSideButton(1, buttoncolor, imanageId, caption);

				}
				else
					clearSideButton(1);
			}

			Boolean hasButton2 = ((MainActivity) activity).driverState.resolveButton(order_uuid, status, 2);
			if (hasButton2)
			{
				int buttoncolor = ((MainActivity) activity).driverState.buttonCode;
				String style = ((MainActivity) activity).driverState.buttonStyle;
				String caption = ((MainActivity) activity).driverState.buttonCaption;
				if (!"".equals(style))
				{
					int imanageId = activity.getResources().getIdentifier(style, "drawable", activity.getPackageName());
					configureSideButton(2, buttoncolor, imanageId, caption);

				}
				else
					clearSideButton(2);
			}

		}
		catch (Exception ex)
		{
			Log.e("iTaxi_TaxoOrder", "JSON :" + ex.getMessage());

		}

	}

	/**
	 * Holds the id of the last order whose refresh failure was reported, so each failing order
	 * sends at most one show_taxo_err message. The starting value is "0".
	 */
	public String lastErrorOrderId = "0";

	/**
	 * Rebuilds every widget from driverState.currentOrder, in this order: equipment, texts, money,
	 * bid panel, photo, times, extra options, side buttons, visibility rules, server requests, and
	 * finally the stop list. The whole body is one try block. An exception skips everything after
	 * it and goes to the error report below.
	 */
	public void updateOrderView()
	{
		TextView tw_main_text = null;
		OrderInfo currOrderInfo = null;

		try
		{

			currOrderInfo = ((MainActivity) activity).driverState.currentOrder;

			// With no current order, only the activity status is refreshed. rootView is not read,
			// so this path also works before the view exists.
			if (currOrderInfo == null)
			{
				((MainActivity) activity).refreshStatus();
				return;
			}

			tw_main_text = (TextView) rootView.findViewById(R.id.Start_textView);

			TextView RegionOrder = (TextView) rootView.findViewById(R.id.Start_region_str);

			TextView tw_comments = (TextView) rootView.findViewById(R.id.Comment_textView);

			TextView tw_type = (TextView) rootView.findViewById(R.id.TypeExtOrder);

			TextView tw_client_name = (TextView) rootView.findViewById(R.id.name_client);

			TextView PanelNextOrder = (TextView) rootView.findViewById(R.id.good_order);
			TextView PanelBadOrder = (TextView) rootView.findViewById(R.id.bad_order);
			TextView tw_Subvention = (TextView) rootView.findViewById(R.id.subvention);
			TextView AddMoneyClient = (TextView) rootView.findViewById(R.id.add_money_client);
			TextView text_dist_info = (TextView) rootView.findViewById(R.id.text_dist_info);
			RoundedImageView imagePhotoClient = (RoundedImageView) rootView.findViewById(R.id.photo_client);

			// Данные по показаниям таксометра

			TextView tw_metr_money = (TextView) rootView.findViewById(R.id.speed_textView);

			TextView tw_type_pay1 = (TextView) rootView.findViewById(R.id.type_pay1);
			TextView tw_type_pay2 = (TextView) rootView.findViewById(R.id.type_pay2);
			TextView tw_dist = (TextView) rootView.findViewById(R.id.dist_textView);
			TextView tw_time = (TextView) rootView.findViewById(R.id.time_textView);
			TextView tw_image_start = (TextView) rootView.findViewById(R.id.image_start);
			TextView time2_tw = (TextView) rootView.findViewById(R.id.money_text);
			TextView time_podachi_tw = (TextView) rootView.findViewById(R.id.timepodachi_textView);
			// Время подачи
			TextView time_podachi1 = (TextView) rootView.findViewById(R.id.timepodachi_textView1);
			TextView time_podachi2 = (TextView) rootView.findViewById(R.id.timepodachi_textView2);

			LinearLayout time2_layout = (LinearLayout) rootView.findViewById(R.id.money_layout);

			// Кнопки заполним

			LinearLayout PannelTelefons = (LinearLayout) rootView.findViewById(R.id.ButtonsDialPannel);
			Button button_dial_client = (Button) rootView.findViewById(R.id.ButtonDialClient);
			Button button_dial_disp = (Button) rootView.findViewById(R.id.ButtonDialDisp);

			Button button_add_bid = (Button) rootView.findViewById(R.id.inc_bid);
			Button button_main_bid = (Button) rootView.findViewById(R.id.bid);
			Button button_dec_bid = (Button) rootView.findViewById(R.id.dec_bid);

			TextView button_send_bid = (TextView) rootView.findViewById(R.id.send_bid);

			LinearLayout PannelBids = (LinearLayout) rootView.findViewById(R.id.BidPannel);

			// Клавиатура и Тариф

			Button equip_button = (Button) rootView.findViewById(R.id.equip_button);
			iButtonTaxo tariff_button = (iButtonTaxo) rootView.findViewById(R.id.tariff_button);

			Button DopActive1 = (Button) rootView.findViewById(R.id.DopActive1);
			Button DopActive2 = (Button) rootView.findViewById(R.id.DopActive2);
			Button DopActive3 = (Button) rootView.findViewById(R.id.DopActive3);

			TextView short_info3 = (TextView) rootView.findViewById(R.id.short_info_param3);

			// Узнаем сколько оборудвания вызвано

			ArrayList<Object> dop = new ArrayList<Object>();
			((MainActivity) activity).driverState.applyRouteStates(dop, currOrderInfo.details.orderId);
			// Builds one "X" for each tariff entry from applyRouteStates whose count is 1. Counts
			// of 1, 0 and 1 give "XX", so the button reads "[XX]" on the reversed background. An
			// empty marker shows "[]" on the normal background.
			String equip = "";

			for (int i = 0; i < dop.size(); ++i)
			{
				if (((TariffInfo) dop.get(i)).count == 1)
					equip += "X";

			}
			;

			// Html.fromHtml turns the "<br>" into a line break, so the caption and the markers sit
			// on two lines.
			equip_button.setText(Html.fromHtml(activity.getString(R.string.AddEquip) + "<br>" + "[" + equip + "]"));

			if (equip.equals(""))
			{
				equip_button.setBackgroundResource(R.drawable.main_program_button);
			}
			else
			{
				equip_button.setBackgroundResource(R.drawable.main_program_button_revers);
			}

			// Вывести основные строки

			OrderData zc = ((MainActivity) activity).driverState.buildReceipt(currOrderInfo.details.orderId);
			// the pay limit: the order's pay type's maximum, known once its tariff's pay types have come
			currOrderInfo.details.discount = ((MainActivity) activity).driverState.getDistanceRate(currOrderInfo.details.orderId);

			// Each <ShowTxtStatus Status="..."> ... </ShowTxtStatus> block stays only if its
			// status list contains the order's typeId; any other block is cut out, tags and
			// content together. A block that stays keeps its tags in the text. For example, with
			// typeId 5, A<ShowTxtStatus Status="3, 8">B</ShowTxtStatus>C becomes AC.
			String marsh = currOrderInfo.details.payType;
			int index_1 = marsh.indexOf("<ShowTxtStatus", 0);
			while (index_1 != -1)
			{
				// The +8 skips the seven characters of Status= and the opening quote, so index_2
				// lands on the first digit.
				int index_2 = marsh.indexOf("Status=", index_1) + 8;
				// Определим статус

				int index_3 = marsh.indexOf("\"", index_2);
				// Числовое значение
				String val_stat_str = marsh.substring(index_2, index_3);
				// Status values are integers separated by commas, spaces allowed: "3, 8" gives 3 and 8.
				String[] dop_stat = val_stat_str.split(",");
				Boolean is_good = false;
				for (int i = 0; i < dop_stat.length; ++i)
				{
					// Each entry is trimmed and parsed. An entry that is not a number throws
					// NumberFormatException, which ends the whole refresh in the outer catch.
					if (Integer.parseInt(dop_stat[i].trim()) == currOrderInfo.details.typeId)
					{
						is_good = true;
						break;
					}
				}
				if (!is_good)
				{
					// Такого статуса в списке нет
					// Нужно вырезать такие определения из текста

					int index_4 = marsh.indexOf("</ShowTxtStatus>", index_1);
					String new_stroka = "";
					new_stroka = marsh.substring(0, index_1);
					// The +16 is the length of "</ShowTxtStatus>", so the cut text resumes right
					// after the closing tag.
					new_stroka += marsh.substring(index_4 + 16);
					marsh = new_stroka;
					// следующий блок может начинаться с этой же позиции
					index_1--;
				}

				// After a kept block, the search starts one character further on. After a cut, the
				// decrement makes it restart at the same index, where the next block may now
				// begin.
				index_1 = marsh.indexOf("<ShowTxtStatus", index_1 + 1);

			}

			tw_main_text.setText(Html.fromHtml(marsh));

			// The region line is the car class and the start administrative region, joined by one
			// space.
			RegionOrder.setText(currOrderInfo.details.carClass + " " + currOrderInfo.details.startAdminRegion);

			String comm = currOrderInfo.details.comments;
			// The comments text goes through the same status filtering. marsh is reassigned below,
			// before anything is displayed from it.
			marsh = comm;

			index_1 = marsh.indexOf("<ShowTxtStatus", 0);
			while (index_1 != -1)
			{
				int index_2 = marsh.indexOf("Status=", index_1) + 8;
				// Определим статус

				int index_3 = marsh.indexOf("\"", index_2);
				// Числовое значение
				String val_stat_str = marsh.substring(index_2, index_3);
				String[] dop_stat = val_stat_str.split(",");
				Boolean is_good = false;
				for (int i = 0; i < dop_stat.length; ++i)
				{
					if (Integer.parseInt(dop_stat[i].trim()) == currOrderInfo.details.typeId)
					{
						is_good = true;
						break;
					}
				}
				if (!is_good)
				{
					// Такого статуса в списке нет
					// Нужно вырезать такие определения из текста

					int index_4 = marsh.indexOf("</ShowTxtStatus>", index_1);
					String new_stroka = "";
					new_stroka = marsh.substring(0, index_1);
					new_stroka += marsh.substring(index_4 + 16);
					marsh = new_stroka;
					// следующий блок может начинаться с этой же позиции
					index_1--;
				}

				index_1 = marsh.indexOf("<ShowTxtStatus", index_1 + 1);

			}

			// cardNumber is filtered in the same way, and that result is what tw_comments shows.
			String phone = currOrderInfo.details.cardNumber;
			marsh = phone;

			index_1 = marsh.indexOf("<ShowTxtStatus", 0);
			while (index_1 != -1)
			{
				int index_2 = marsh.indexOf("Status=", index_1) + 8;
				// Определим статус

				int index_3 = marsh.indexOf("\"", index_2);
				// Числовое значение
				String val_stat_str = marsh.substring(index_2, index_3);
				String[] dop_stat = val_stat_str.split(",");
				Boolean is_good = false;
				for (int i = 0; i < dop_stat.length; ++i)
				{
					if (Integer.parseInt(dop_stat[i].trim()) == currOrderInfo.details.typeId)
					{
						is_good = true;
						break;
					}
				}
				if (!is_good)
				{
					// Такого статуса в списке нет
					// Нужно вырезать такие определения из текста

					int index_4 = marsh.indexOf("</ShowTxtStatus>", index_1);
					String new_stroka = "";
					new_stroka = marsh.substring(0, index_1);
					new_stroka += marsh.substring(index_4 + 16);
					marsh = new_stroka;
					// следующий блок может начинаться с этой же позиции
					index_1--;
				}

				index_1 = marsh.indexOf("<ShowTxtStatus", index_1 + 1);

			}

			tw_comments.setText(Html.fromHtml(marsh));

			// While the order state is listed in zoneIds, the tariff button shows only the receipt
			// token. Otherwise the receipt comment is added as a second line.
			if (containsStatus(currOrderInfo.state, currOrderInfo.details.zoneIds))
			{
				tariff_button.setTextButton(zc.token + "\n");
			}
			else
			{
				tariff_button.setTextButton(zc.token + "\n" + zc.comment);
			}

			// Math.floor returns a double, so a surcharge of 123.7 shows as "123.0".
			tw_metr_money.setText(Html.fromHtml("" + Math.floor(currOrderInfo.details.surcharge)));
			tw_type.setText(currOrderInfo.details.phone);
			// An empty phone collapses tw_type to zero height rather than hiding it. The new
			// LayoutParams carry no margins, so margins from the layout file are not kept.
			if (currOrderInfo.details.phone.equals(""))
			{

				tw_type.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

			}
			else
			{
				tw_type.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			}

			double dist_data = currOrderInfo.details.fare;

			// fare is divided by 1000 and rounded up to two decimals. ROUND_UP moves any remainder
			// away from zero, so 12341 shows as "12.35", and 12345 also gives "12.35".
			BigDecimal dist_value = BigDecimal.valueOf(dist_data / 1000.0);

			tw_dist.setText("" + dist_value.setScale(2, BigDecimal.ROUND_UP).toString());

			Stopwatch Elapsed_time = new Stopwatch();
			// groupIndex is shown through Stopwatch.formatElapsed.
			tw_time.setText("" + Elapsed_time.formatElapsed(currOrderInfo.details.groupIndex));

			// The client name line shows details.address.
			tw_client_name.setText(currOrderInfo.details.address);

			// INVISIBLE keeps the panel's space in the layout, so the rows around it do not shift
			// when zone is empty.
			if (currOrderInfo.details.zone.equals(""))
			{
				PanelNextOrder.setVisibility(View.INVISIBLE);
				PanelNextOrder.setText("");
			}
			else
			{
				PanelNextOrder.setVisibility(View.VISIBLE);
				PanelNextOrder.setText(currOrderInfo.details.zone);

			}
			if (currOrderInfo.details.zoneExtra.equals(""))
			{
				PanelBadOrder.setVisibility(View.INVISIBLE);
				PanelBadOrder.setText("");
			}
			else
			{
				PanelBadOrder.setVisibility(View.VISIBLE);
				PanelBadOrder.setText(currOrderInfo.details.zoneExtra);

			}

			Drawable the_drawable = getResources().getDrawable(R.drawable.item_order_short_info_bkg_top, getActivity().getTheme());

			// A non-zero weight shows the subvention label with weight put into @P1, for example
			// 50.0 gives "50.0". selectedIndex -1 keeps the drawable untinted. Any other value is
			// turned into a colour by toHexColor.
			if (currOrderInfo.details.weight != 0.0)
			{
				tw_Subvention.setVisibility(View.VISIBLE);
				tw_Subvention.setText(getString(R.string.subvention).replace("@P1", "" + currOrderInfo.details.weight));
				int Selected = currOrderInfo.details.selectedIndex;
				if (Selected != -1)
					the_drawable.setColorFilter(Color.parseColor(toHexColor(Selected)), PorterDuff.Mode.SRC_ATOP);
			}
			else
			{
				tw_Subvention.setText("");
				tw_Subvention.setVisibility(View.INVISIBLE);
			}
			// The background is set even when the label is hidden, so each refresh replaces it
			// with the drawable built just above.
			tw_Subvention.setBackground(the_drawable);

			// Добавка клиента

			Drawable the_drawable_add = getResources().getDrawable(R.drawable.item_order_short_info_bkg_top, getActivity().getTheme());
			// Used when a client tip has no colour of its own. It falls back to transparent when
			// the theme lacks the attribute.
			int colorControlHighlight = resolveThemeColor(activity, R.attr.colorControlHighlight);

			// A non-zero tip shows the tip label with the tip put into @P1. routeIndex -1 tints
			// with the theme highlight; any other value tints with the colour from toHexColor.
			if (currOrderInfo.details.tip != 0.0)
			{
				AddMoneyClient.setVisibility(View.VISIBLE);
				AddMoneyClient.setText(getString(R.string.add_money_client).replace("@P1", "" + currOrderInfo.details.tip));
				int Selected_add = currOrderInfo.details.routeIndex;
				if (Selected_add != -1)
					the_drawable_add.setColorFilter(Color.parseColor(toHexColor(Selected_add)), PorterDuff.Mode.SRC_ATOP);
				else
					the_drawable_add.setColorFilter(colorControlHighlight, PorterDuff.Mode.SRC_ATOP);
				AddMoneyClient.setBackground(the_drawable_add);

			}
			else
			{
				AddMoneyClient.setText("");
				AddMoneyClient.setVisibility(View.INVISIBLE);
			}

			AddMoneyClient.setBackground(the_drawable_add);

			// Если поездка с предварительной ценой, и эта цепочка
			// односостовная

			if (currOrderInfo.details.stopCount == 1 && currOrderInfo.details.typeId == 8)
			{

				// Цена не пришла
				if (currOrderInfo.details.cost < 0)
				{
					// Берем цену как min
					if (zc.distance < currOrderInfo.details.discount)
					{
						// A negative cost means no price was received. It is seeded with the
						// smaller of zc.distance and discount, and this happens only once, because
						// cost is then no longer negative.
						currOrderInfo.details.cost = zc.distance;
					}
					else
					{
						// Discount is the pay-type limit set earlier in this method, so the seeded
						// price never exceeds it.
						currOrderInfo.details.cost = currOrderInfo.details.discount;
					}

				}

				// Both step buttons show sumA over their captions. sumA 50 gives "+50" and "-50".
				button_add_bid.setVisibility(View.VISIBLE);
				button_main_bid.setVisibility(View.VISIBLE);
				button_dec_bid.setVisibility(View.VISIBLE);
				button_add_bid.setText("+" + currOrderInfo.details.sumA + "\n" + activity.getString(R.string.IncBid));

				Drawable the_drawable0 = getResources().getDrawable(R.drawable.main_program_button, getActivity().getTheme());

				// An unsent edited bid shows the cost with the send label and the send colour.
				// Otherwise the button goes back to the normal background and the send label is
				// hidden.
				if (currOrderInfo.details.isPaid)
				{
					button_main_bid.setText(currOrderInfo.details.cost + "\n");
					button_send_bid.setVisibility(View.VISIBLE);

					button_main_bid.setBackgroundColor(getResources().getColor(R.color.color_send_bid));
				}
				else
				{
					button_main_bid.setText("" + currOrderInfo.details.cost);
					button_send_bid.setVisibility(View.INVISIBLE);
					button_main_bid.setBackground(the_drawable0);
				}

				button_dec_bid.setText("-" + currOrderInfo.details.sumA + "\n" + activity.getString(R.string.DecBid));

				// In bid mode the panel fills its parent. For any other order it collapses to zero
				// height, so it takes no space.
				PannelBids.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			}
			else
			{
				button_add_bid.setVisibility(View.INVISIBLE);
				button_main_bid.setVisibility(View.INVISIBLE);
				button_dec_bid.setVisibility(View.INVISIBLE);

				PannelBids.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
			}

			// Расстояние до подачи

			if (currOrderInfo.details.deadline > 0)
				text_dist_info.setText(getString(R.string.short_info_dist).replace("@P1", (BigDecimal.valueOf(currOrderInfo.details.lat / 1000.0).setScale(Integer.parseInt(activity
						.getString(R.string.NumDecPlace)), BigDecimal.ROUND_UP)).toString()));
			else
				text_dist_info.setText("");

			// An empty addressExtra means the client has no photo URL, and the profile image is
			// shown.
			if (currOrderInfo.details.addressExtra.equals(""))
			{
				imagePhotoClient.setImageResource(R.drawable.profile);

			}
			else
			{

				// pointCount 0 starts one download and moves to 1, so later refreshes do not start
				// another. While it is 1 the placeholder shows. At 2 the stored bitmap shows.
				if (currOrderInfo.details.pointCount == 0)
				{
					new ClientPhotoTask(currOrderInfo.details).execute(new String[] { currOrderInfo.details.addressExtra });
					currOrderInfo.details.pointCount = 1;
				}
				else if (currOrderInfo.details.pointCount == 2)
				{
					imagePhotoClient.setImageBitmap(currOrderInfo.details.photo);
				}
				else
				{
					imagePhotoClient.setImageResource(R.drawable.profile);
				}
			}

			// The receipt amount is shown only while it is below the pay limit. With discount 500,
			// an amount of 420 shows formatted, and 600 shows the Limit string.
			String showtime2;
			if (zc.distance < currOrderInfo.details.discount)
				showtime2 = AppConfig.formatMoney(zc.distance);
			else
				showtime2 = activity.getString(R.string.Limit);

			// money_text
			if (containsStatus(currOrderInfo.state, currOrderInfo.details.pointIds))
			{
				// While the order state is listed in pointIds, the money line shows
				// details.longitude formatted as money instead.
				time2_tw.setText(Html.fromHtml(AppConfig.formatMoney(currOrderInfo.details.longitude)));
			}
			else
				time2_tw.setText(Html.fromHtml(showtime2));

			// Заполним строки по типу оплаты

			{

				// The master pay type is looked up by clientId. isBase 1 means one pay type covers
				// the whole order, and only its label shows.
				OrderManager.TypePay currMasterTypePay = ((MainActivity) activity).driverState.findOptionById(currOrderInfo.details.clientId);

				double distance = currOrderInfo.details.totalDistance;
				double timemon = currOrderInfo.details.totalTime;

				if (currMasterTypePay != null)
				{
					// Если такой тип один, то он один и оплачивает заказ

					if (currMasterTypePay.isBase == 1)
					{
						tw_type_pay1.setText(currMasterTypePay.label);
						tw_type_pay2.setText("  ");
					}
					else
					{

						// Both sub-types are used without a null check. An id that is not found
						// throws at the .label access, and the outer catch reports the error.
						OrderManager.TypePay currTypePayDistance = ((MainActivity) activity).driverState.findOptionById(currMasterTypePay.payId1);
						OrderManager.TypePay currTypePayTime = ((MainActivity) activity).driverState.findOptionById(currMasterTypePay.payId2);

						if (currMasterTypePay.valueTypePayId1 == 0)
						{
							// With valueTypePayId1 0 the amounts use %.2f in the default locale.
							// When zc.distance is below distance, the time share shows as 0. Values
							// other than 0, 1 and 2 leave both lines unchanged.
							tw_type_pay1.setText(String.format("%.2f", (distance)) + " - " + currTypePayDistance.label);
							if (zc.distance < distance)
								tw_type_pay2.setText("0 - " + currTypePayTime.label);
							else
								tw_type_pay2.setText(String.format("%.2f", (timemon)) + " - " + currTypePayTime.label);
						}

						// Сумма, процент суммы и остача

						if (currMasterTypePay.valueTypePayId1 == 1) // Процент к сумме
						{
							// Percentage mode shows both amounts through AppConfig.formatMoney,
							// with the master's surcharge shown in brackets as a percentage on the
							// first line.
							tw_type_pay1.setText(AppConfig.formatMoney((distance)) + " (" + AppConfig.formatMoney(currMasterTypePay.surcharge) + "%) - " + currTypePayDistance.label);

							tw_type_pay2.setText(AppConfig.formatMoney((timemon)) + " - " + currTypePayTime.label);
						}

						// Только названия типов оплаты

						if (currMasterTypePay.valueTypePayId1 == 2)
						{
							// Mode 2 shows only the two pay-type labels, without amounts.
							tw_type_pay1.setText(currTypePayDistance.label);
							tw_type_pay2.setText(currTypePayTime.label);
						}

					}

				}
				else
				{
					tw_type_pay1.setText("  ");
					tw_type_pay2.setText("  ");
				}
			}

			// Поставим время прихода заказа

			((MainActivity) activity).driverState.buildReceipt(currOrderInfo.details.orderId);

			// The mask depends on how close the creation time is to now, using day of month and
			// month in the default time zone. The same day and month give "HH:mm", the same month
			// only gives "dd HH:mm", and anything else gives "dd.MM HH:mm". For example, 14:05 on
			// the 3rd, seen on the 5th of that month, shows "03 14:05". The year is not compared.
			String mask = "dd.MM HH:mm";

			// Совпадает число и месяц

			if (new Date(currOrderInfo.details.createdTime).getDate() == new Date(System.currentTimeMillis()).getDate() && new Date(currOrderInfo.details.createdTime).getMonth() == new Date(System.currentTimeMillis()).getMonth())
			{
				mask = "HH:mm";

			}
			else if (new Date(currOrderInfo.details.createdTime).getMonth() == new Date(System.currentTimeMillis()).getMonth())
			{
				mask = "dd HH:mm";
			}
			else
			{
				mask = "dd.MM HH:mm";
			}

			// Для приоритета 1 поставим иконку будильника

			if (currOrderInfo.details.priority == 1)
				time_podachi1.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_lock_idle_alarm, 0, 0, 0);
			else
				time_podachi1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			// Теперь нужно убрать или включить строку с дополнительной
			// информацией

			if (!(currOrderInfo.state == 8 || currOrderInfo.state == 11 || currOrderInfo.state == 2))
			{
				// Outside states 8, 11 and 2, the extra info row is hidden, and the pickup block
				// below is skipped.
				short_info3.setVisibility(View.INVISIBLE);

			}
			else
			{

				// Сколько времени осталось
				long DeltaTime = currOrderInfo.details.createdTime - System.currentTimeMillis();

				// Подача просрочена
				if (currOrderInfo.details.createdTime <= System.currentTimeMillis())
				{
					// Красный
					if (currOrderInfo.details.priority == 0 || currOrderInfo.details.priority == 1)
					{
						// When the pickup time has passed, priority 0 or 1 paints the time red.
						// Any other priority, or a time still ahead, clears the background.
						Resources res = activity.getResources();
						Drawable draw = res.getDrawable(R.drawable.red_back_groud);
						time_podachi1.setBackgroundDrawable(draw);
					}
					else
					{
						time_podachi1.setBackgroundDrawable(null);

					}
				}
				else
				{

					time_podachi1.setBackgroundDrawable(null);

				}

				// Priority 1 adds "(C)" after the time, priority 2 shows the urgent string, and
				// other priorities show the plain time.
				if (currOrderInfo.details.priority == 1)
					time_podachi1.setText(new SimpleDateFormat(mask, Locale.ENGLISH).format(new Date(currOrderInfo.details.createdTime)) + "(C)");
				else if (currOrderInfo.details.priority == 2)
					time_podachi1.setText(activity.getResources().getString(R.string.urgent));
				else
					time_podachi1.setText(new SimpleDateFormat(mask, Locale.ENGLISH).format(new Date(currOrderInfo.details.createdTime)));

				// DeltaTime is the time left until createdTime. It turns negative once that time
				// has passed, and it is shown only for priority 0 or 1.
				if (currOrderInfo.details.priority == 0 || currOrderInfo.details.priority == 1)
					time_podachi2.setText(new Stopwatch().formatElapsedTime(DeltaTime));
				else
					time_podachi2.setText("");

				// rateCode 1 overrides the whole pickup block: no background, "..." as the time,
				// the other time fields blank, and the alarm icon removed.
				if (currOrderInfo.details.rateCode == 1)
				{
					time_podachi1.setBackgroundDrawable(null);
					time_podachi1.setText(".." + ".");
					time_podachi2.setText("");
					time_podachi_tw.setText("");
					time_podachi1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}

				// With a positive speed the row shows "~" plus the formatted speed plus "km.".
				// With speed 0 or less, the row keeps the visibility it had after the previous
				// refresh.
				if (currOrderInfo.details.speed > 0)
				{

					short_info3.setVisibility(View.VISIBLE);
					short_info3.setText(String.format("~%skm.", AppConfig.formatMoney(currOrderInfo.details.speed)));

				}

			}

			// In state 3 a paid order shows the time since updatedTime, and an unpaid one shows
			// the waiting string. The time line is rewritten using the same priority rules as
			// above.
			if (currOrderInfo.state == 3)
			{
				if (currOrderInfo.details.paid)
				{
					long Delta = System.currentTimeMillis() - currOrderInfo.details.updatedTime;
					time_podachi1.setBackgroundColor(Color.TRANSPARENT);

					time_podachi2.setText(new Stopwatch().formatElapsedTime(Delta));
					Log.d("iTaxi_TaxoOrder", "DeltaTime:" + Delta + " TimeDial:" + currOrderInfo.details.updatedTime + " Now:" + System.currentTimeMillis());

				}
				else
				{
					time_podachi1.setBackgroundColor(Color.TRANSPARENT);
					time_podachi2.setText(activity.getString(R.string.waiting));

				}

				if (currOrderInfo.details.priority == 2)
					time_podachi1.setText(activity.getResources().getString(R.string.urgent));
				else if (currOrderInfo.details.priority == 1)

					time_podachi1.setText(new SimpleDateFormat(mask, Locale.ENGLISH).format(new Date(currOrderInfo.details.createdTime)) + "(C)");
				else

					time_podachi1.setText(new SimpleDateFormat(mask, Locale.ENGLISH).format(new Date(currOrderInfo.details.createdTime)));

			}
			if (currOrderInfo.state == 4)
			{
				// In state 4 the second line counts up from endTime, and the first line follows
				// the same priority rules.
				long Delta = System.currentTimeMillis() - currOrderInfo.details.endTime;
				time_podachi1.setBackgroundColor(Color.TRANSPARENT);
				time_podachi2.setText(new Stopwatch().formatElapsedTime(Delta));

				if (currOrderInfo.details.priority == 2)
					time_podachi1.setText(activity.getResources().getString(R.string.urgent));
				else if (currOrderInfo.details.priority == 1)

					time_podachi1.setText(new SimpleDateFormat(mask, Locale.ENGLISH).format(new Date(currOrderInfo.details.createdTime)) + "(C)");
				else

					time_podachi1.setText(new SimpleDateFormat(mask, Locale.ENGLISH).format(new Date(currOrderInfo.details.createdTime)));

			}
			try
			{
				// With a deadline set and rateCode 0, the countdown to the deadline is shown. In
				// states 8, 11 and 2 it is green when createdTime is later than the deadline and
				// red otherwise. In every other state it is blue. This inner try lets a formatting
				// error leave the rest of the refresh running.
				if (currOrderInfo.details.deadline > 0 && currOrderInfo.details.rateCode == 0)
				{

					long deltatime = currOrderInfo.details.deadline - System.currentTimeMillis();
					time_podachi_tw.setText((new Stopwatch()).formatDaysHoursMinutes(deltatime));

					if (currOrderInfo.state == 8 || currOrderInfo.state == 11 || currOrderInfo.state == 2)

					{
						// Заказ запущен в программе
						// Реальное позднее время больше изначального
						if (currOrderInfo.details.createdTime > currOrderInfo.details.deadline)
							time_podachi_tw.setTextColor(Color.GREEN); // Подача лучше чем обещалась

						else
							time_podachi_tw.setTextColor(Color.RED);
					}
					else
						time_podachi_tw.setTextColor(Color.BLUE);

				}
				else
					time_podachi_tw.setText("");

			}
			catch (Exception exfull)
			{
				Log.e("iTaxi_TaxoOrder", "Ошибка " + exfull.getMessage());

			}

			// Дополнительные средства влияния
			HandMoneyOptions coins = new HandMoneyOptions();
			Drawable the_drawable_2 = getResources().getDrawable(R.drawable.item_order_short_info_bkg_top, getActivity().getTheme());
			Drawable the_drawable_2sec = getResources().getDrawable(R.drawable.main_program_button, getActivity().getTheme());

			// fillOrderInfo fills coins and returns whether this order has extra options. For each
			// enabled slot, onOff selects the short-info background over the normal button
			// background.
			if (((MainActivity) activity).driverState.fillOrderInfo(currOrderInfo.details.orderId, coins))
			{
				// тут заполняем доп средств

				if (coins.enable1)
				{
					if (coins.onOff1 == true)
					{
						DopActive1.setBackground(the_drawable_2);
					}
					else
					{
						DopActive1.setBackground(the_drawable_2sec);

					}
					DopActive1.setVisibility(View.VISIBLE);
					DopActive1.setText(Html.fromHtml(coins.name1 + "<br>" + coins.valName1));
					// Only slot 1 is given MATCH_PARENT with weight 0 when shown. Slots 2 and 3
					// keep their current layout params when enabled.
					DopActive1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0));
					DopActive1.setEnabled(true);

				}
				else
				{
					// A disabled slot is hidden, set to zero width, cleared, and given weight 1
					// with WRAP_CONTENT.
					DopActive1.setVisibility(View.INVISIBLE);
					DopActive1.setWidth(0);
					DopActive1.setText(null);
					DopActive1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

				}

				if (coins.enable2)
				{
					if (coins.onOff2 == true)
					{
						DopActive2.setBackground(the_drawable_2);
					}
					else
					{
						DopActive2.setBackground(the_drawable_2sec);

					}

					DopActive2.setVisibility(View.VISIBLE);
					DopActive2.setText(Html.fromHtml(coins.name2 + "<br>" + coins.valName2));
					DopActive2.setEnabled(true);

				}
				else
				{
					DopActive2.setVisibility(View.INVISIBLE);
					DopActive2.setWidth(0);
					DopActive2.setText(null);
					DopActive2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

				}

				if (coins.enable3)
				{
					if (coins.onOff3 == true)
					{
						DopActive3.setBackground(the_drawable_2);
					}
					else
					{
						DopActive3.setBackground(the_drawable_2sec);

					}
					DopActive3.setVisibility(View.VISIBLE);
					DopActive3.setText(Html.fromHtml(coins.name3 + "<br>" + coins.valName3));
					DopActive3.setEnabled(true);

				}
				else
				{
					DopActive3.setVisibility(View.INVISIBLE);
					DopActive3.setWidth(0);
					DopActive3.setText(null);
					DopActive3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

				}

			}
			else
			{
				// With no options, slots 1 and 2 are hidden. Slot 3 stays visible but disabled and
				// empty, filling the row.
				DopActive1.setVisibility(View.INVISIBLE);
				DopActive1.setWidth(0);
				DopActive1.setText(null);
				DopActive1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

				DopActive2.setVisibility(View.INVISIBLE);
				DopActive2.setWidth(0);
				DopActive2.setText(null);
				DopActive2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

				DopActive3.setVisibility(View.VISIBLE);
				DopActive3.setEnabled(false);

				DopActive3.setText("");
				DopActive3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0));

			}

			// In state 8 all three option buttons are disabled, even if shown, and the bottom
			// taximeter row collapses to zero height.
			if (currOrderInfo.state == 8)
			{
				DopActive1.setEnabled(false);
				DopActive2.setEnabled(false);
				DopActive3.setEnabled(false);

				LinearLayout ButtomIndicator = (LinearLayout) rootView.findViewById(R.id.ButtomTaxoParam);
				ButtomIndicator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

			}
			else
			{

				LinearLayout ButtomIndicator = (LinearLayout) rootView.findViewById(R.id.ButtomTaxoParam);
				ButtomIndicator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			}

			Resources res = activity.getResources();
			// Delta_time top line

			Drawable draw_yellow = res.getDrawable(R.drawable.street_top_item, getActivity().getTheme());

			if (currOrderInfo.state == 3 || currOrderInfo.state == 4 || currOrderInfo.state == 9)
				draw_yellow.setColorFilter(getResources().getColor(android.R.color.holo_orange_light), PorterDuff.Mode.MULTIPLY);

			// The side buttons are resolved from the order's typeId, not from its state.
			updateSideButtons(currOrderInfo.details.typeId);

			// The tariff button is disabled while the state is listed in tariffIds. The isEnabled
			// checks make setEnabled run only when the value actually changes.
			if (containsStatus(currOrderInfo.state, currOrderInfo.details.tariffIds))
			{
				if (tariff_button.isEnabled())
				{
					tariff_button.setEnabled(false);
				}
			}
			else
			{
				if (!tariff_button.isEnabled())
				{
					tariff_button.setEnabled(true);

				}

			}

			// Информация по деньгам

			if (containsStatus(currOrderInfo.state, currOrderInfo.details.routeIds))
			{

				// Нужно снять видимость информации

				if (time2_tw.getVisibility() != View.INVISIBLE)
				{
					time2_tw.setVisibility(View.INVISIBLE);
					tw_type_pay1.setVisibility(View.INVISIBLE);
					tw_type_pay2.setVisibility(View.INVISIBLE);
				}
			}
			else
			{

				if (time2_tw.getVisibility() != View.VISIBLE)
				{
					time2_tw.setVisibility(View.VISIBLE);
					time2_tw.setVisibility(View.VISIBLE);
					tw_type_pay1.setVisibility(View.VISIBLE);
					tw_type_pay1.setVisibility(View.VISIBLE);
					tw_type_pay2.setVisibility(View.VISIBLE);
					tw_type_pay2.setVisibility(View.VISIBLE);
				}

			}

			// Убрать кнопки дозвона

			if (currOrderInfo.state == 8)
			{
				// State 8 collapses the call panel. In other states, each call button shows only
				// when its number, remark or extraNote, is non-empty.
				PannelTelefons.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

			}
			else
			{
				PannelTelefons.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				if (currOrderInfo.details.remark.equals(""))
					button_dial_client.setVisibility(View.INVISIBLE);
				else
					button_dial_client.setVisibility(View.VISIBLE);

				if (currOrderInfo.details.extraNote.equals(""))
					button_dial_disp.setVisibility(View.INVISIBLE);
				else
					button_dial_disp.setVisibility(View.VISIBLE);

			}

			// Отошлем запрос на открытие заказа в автомобиля

			if (((MainActivity) activity).lastStatus.equals(currOrderInfo.details.orderId))
			{
			}
			else
			{
				// lastStatus holds the id of the last order announced with show_taxo. The requests
				// below go out only when the current order id differs, and lastStatus is updated
				// before the first send.
				OrderManager.Tariff namegroup = ((MainActivity) activity).driverState.findGroupById(currOrderInfo.details.orderNote);
				String tarifname = "";
				if (namegroup != null)
				{
					tarifname = namegroup.code;
				}

				String cmd_xml = "";
				// For order id "A1" the JSON form is { "cmd":"update_request", "type":"show_taxo",
				// "orderid":"A1" }. Both forms carry only the order id.
				if (AppConfig.format.equals("xml"))
					cmd_xml = "<mdv ver=\"1\" command=\"update_request\" type=\"show_taxo\" " + "orderid=\"" + currOrderInfo.details.orderId + "\" " + ">" + "</mdv>";

				if (AppConfig.format.equals("json"))
				{
					cmd_xml = "{ \"cmd\":\"update_request\", \"type\":\"show_taxo\", ";
					cmd_xml += "\"orderid\":\"" + currOrderInfo.details.orderId + "\" ";
					cmd_xml += "}";
				}

				((MainActivity) activity).lastStatus = currOrderInfo.details.orderId; 
				((MainActivity) activity).sendXmlToServer(cmd_xml, true, false, TimeUtil.deadlineMillis(30),
						false);
				// A blank code from findGroupById(orderNote) means the order's tariff is not known
				// yet, so a get_tariff request for orderNote follows in the same format.
				if (tarifname.equals(""))
				{

					if (AppConfig.format.equals("xml"))
						cmd_xml = "<mdv ver=\"1\" command=\"update_request\" type=\"get_tariff\" tariff_uuid=\""
								+ currOrderInfo.details.orderNote + "\" " + "orderid=\"" + currOrderInfo.details.orderId + "\" " + ">" + "</mdv>";
					if (AppConfig.format.equals("json"))
					{
						cmd_xml = "{ \"cmd\":\"update_request\", \"type\":\"get_tariff\", ";
						cmd_xml += "\"orderid\":\"" + currOrderInfo.details.orderId + "\", ";
						cmd_xml += "\"tariff_uuid\":\"" + currOrderInfo.details.orderNote + "\" ";
						cmd_xml += "}";

					}

					((MainActivity) activity).sendXmlToServer(cmd_xml, true, false, TimeUtil.deadlineMillis(20),
							false);
				}
				;

			}

			// The details reference is taken again, the list is told its data changed, and its
			// height is refit to the current number of stops.
			ListView listview = (ListView) rootView.findViewById(R.id.addr_order);
			order = ((MainActivity) activity).driverState.currentOrder.details;

			((StreetAdapter) listview.getAdapter()).notifyDataSetChanged();
			fitListViewHeight(listview);

		}
		catch (Exception exfull)
		{
			// A failed refresh is reported to the server once per order id. lastErrorOrderId is
			// set first, so the same order failing on every later refresh sends nothing more. The
			// message is the exception's toString, the class name and message, passed through
			// AppConfig.escapeForFormat.
			Log.e("iTaxi_TaxoOrder", " Ошибка UPDATE таксометр " + exfull.getMessage());
			if (currOrderInfo != null)
			{
				if (!lastErrorOrderId.equals(currOrderInfo.details.orderId))
				{
					lastErrorOrderId = currOrderInfo.details.orderId;

					String xmlToSend = "";
					if (AppConfig.format.equals("xml"))
						xmlToSend = "<mdv ver=\"1\" command=\"update_request\" type=\"show_taxo_err\" " + "orderid=\"" + currOrderInfo.details.orderId + "\" " + ">" + "<msg>"
								+ AppConfig.escapeForFormat(exfull.toString()) + "</msg>" + " " + "</mdv>";
					if (AppConfig.format.equals("json"))
					{
						xmlToSend = "{ \"cmd\":\"update_request\", \"type\":\"show_taxo_err\", ";
						xmlToSend += "\"orderid\":\"" + currOrderInfo.details.orderId + "\", ";
						xmlToSend += "\"msg\":\"" + AppConfig.escapeForFormat(exfull.toString()) + "\" ";
						xmlToSend += "}";
					}

					((MainActivity) activity).sendXmlToServer(xmlToSend, true, false, TimeUtil.deadlineMillis(20),
							false);

				}

			}

		}

	}

	/**
	 * Formats an int colour for Color.parseColor, padding to at least six hex digits. 255 gives
	 * "#0000ff". A value with alpha bits, such as -16777216, gives eight digits, "#ff000000",
	 * which parseColor reads as #AARRGGBB.
	 */
	public String toHexColor(int color)
	{
		String tmp = "";
		tmp = Integer.toHexString(color);
		while (tmp.length() < 6)
			tmp = "0" + tmp;

		return "#" + tmp;

	}

	/**
	 * Resolves a colour attribute against the context's theme, because no AttributeSet is passed.
	 * It returns transparent when the attribute has no colour. The TypedArray is recycled in
	 * finally even when getColor throws.
	 */
	public static int resolveThemeColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(null, new int[] { attr });
		try
		{
			return a.getColor(/* index= */0, /* defValue= */
					Color.TRANSPARENT);
		}
		finally
		{
			a.recycle();
		}
	}

}
