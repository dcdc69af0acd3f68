/*
 * Runs a two-step money-transfer screen that talks to a bound background service through Messenger
 * objects. The user picks a country (loaded from the flags.json asset) and types a phone number,
 * and the resend button sends a transfer_money_find request as XML or JSON, depending on
 * AppConfig.format. Replies come back to ReplyHandler as XML and fill persTo, clientTo and the two
 * message texts. The handler then either offers dialog 1 to choose a recipient or shows the
 * edit_enter_pin field at once. The next button sends transfer_money_to with that field's value
 * and the chosen ids, and the reply text is shown under the form.
 */
package solrato.iTaxi.driver;

import android.util.Base64;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.lifecycle.ByteCodec;

import app.taxi.CountryInfo;
import app.taxi.EmptyStub;
import app.taxi.ExceptionLogger;
import app.taxi.TimeUtil;
import app.taxi.AppConfig;
import app.taxi.MenuAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import solrato.iTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;


public class TransferMoney extends AppCompatActivity {
	/**
	 * Filled once in onCreate from flags.json and otherwise stays empty; dialog 0 lists it in
	 * order, so a click position is also an index here, and the phone watcher and resend button
	 * search it by hint.
	 */
	public ArrayList<CountryInfo> countries = new ArrayList();
	/**
	 * Recipient id from the PersTo reply node; "0" means none, and it is reset before each find
	 * request, so a missing node reads as none; it is sent as pers_to.
	 */
	public String persTo = "0";
	/**
	 * Text of the last TXTMessage node; it is not reset between requests, so an absent node keeps
	 * the previous text.
	 */
	public String driverMessage = "";
	/**
	 * Recipient id from the ClientTo reply node, with the same "0" rule as persTo; it is sent as
	 * client_to.
	 */
	public String clientTo = "0";
	/**
	 * Text of the last TXTMessageClient node, shown when the client is the chosen recipient and in
	 * dialog 1.
	 */
	public String clientMessage = "";
	/**
	 * The phone watcher changes the resend button's enabled state only while this is zero or
	 * below; it starts at -1.
	 */
	public int resendCountdown = -1;
	/**
	 * Null until onServiceConnected runs; sendRequest and sendStatus do nothing while it is null,
	 * so anything sent before the binding completes is dropped.
	 */
	public Messenger serviceMessenger = null;
	/**
	 * Handed to the service as replyTo when connecting, so every reply is delivered to
	 * ReplyHandler; it is created during construction and so runs on the thread that built the
	 * activity.
	 */
	public final Messenger replyMessenger = new Messenger(new ReplyHandler());
	/**
	 * Applies the picked country's mask, hint and prefix to the phone field; any exception, such
	 * as a bad position, is swallowed and leaves the field unchanged.
	 */
	public AdapterView.OnItemClickListener countryClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int pos,
			long arg3)
		{
			try
			{
				// removeDialog discards the managed dialog instead of only hiding it, so the next
				// showDialog(0) builds a fresh list through onCreateDialog.
				removeDialog(0);

				CountryInfo selCountry = countries.get(pos);

				MaskedEditText phoneNumber = (MaskedEditText) findViewById(R.id.edit_enter_phone);

				phoneNumber.setMask(countries.get(pos).mask);
				// The hint is set before the text because setText fires afterTextChanged, which
				// finds the flag icon by matching this new hint.
				phoneNumber.setHint(countries.get(pos).hint);
				phoneNumber.setText(countries.get(pos).prefix);
			} catch (Exception ex)
			{
			}
		}
	};
	public EmptyStub guard = new EmptyStub();
	/**
	 * Decodes reply payloads in ReplyHandler; it is built with the URL-safe, no-padding Base64
	 * flags.
	 */
	public ByteCodec byteCodec = new ByteCodec(this, Base64.URL_SAFE | Base64.NO_PADDING);

	/**
	 * Hides the soft keyboard using the window token of the activity's decor view, so it works
	 * whichever field holds focus.
	 */
	public static void hideKeyboard(TransferMoney activity)
	{
		InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView()
					.getWindowToken(), 0);
	}

	/**
	 * Reply messages carry a kind in arg1 and a packet type in arg2; only kind 4 with packet type
	 * 56, 57 or 0x80000038 reaches the XML handling, and everything else is ignored.
	 */
	public class ReplyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.arg1)
			{
				case 4:
				{
					Bundle bdl = msg.getData();
					int protocolType = msg.arg2;
					// Only these packet types carry an XML document
					if (protocolType != 56)
					{
						if (protocolType != 0x80000038)
						{
							if (protocolType != 57)
							{
								break;
							}
						}
					}
					byte[] binData = bdl.getByteArray("BinData");

					// The XML text starts after a fixed 0x27-byte header and takes the rest of the
					// array.
					String xmlString = byteCodec.readString(binData, 0x27,
								binData.length - 0x27);

					Log.d("iTaxi1", "Start " + "Передача" + " XML запроса/ответа");
					// An empty payload is skipped with no change to the screen.
					if (!xmlString.equals(""))
					{
						try
						{
							StringReader strReader = new StringReader(xmlString);
							InputSource is = new InputSource();
							is.setCharacterStream(strReader);
							DocumentBuilderFactory builderFactory;
							DocumentBuilder builder;
							Document doc;
							try
							{
								builderFactory = DocumentBuilderFactory
											.newInstance();
								builder = builderFactory
											.newDocumentBuilder();
								// A parse failure prints the trace and returns, so the progress
								// bar and fields stay as they were.
								doc = builder.parse(is);
							} catch (SAXException e)
							{
								e.printStackTrace();
								return;
							} catch (IOException e)
							{
								e.printStackTrace();
								return;
							} catch (ParserConfigurationException e)
							{
								e.printStackTrace();
								return;
							}
							Element root = doc.getDocumentElement();
							// Only direct children of the root are read; each is matched by name,
							// and a repeated name keeps its last value.
							NodeList nodeList = root.getChildNodes();
							String command = root.getAttribute("command");
							if (command.equals("transfer_money_find"))
							{
								((ProgressBar) findViewById(R.id.progressBar_wait_sms))
											.setVisibility(View.INVISIBLE);

								// Reset before reading, so a reply without PersTo or ClientTo
								// leaves that recipient as "0".
								persTo = "0";
								clientTo = "0";
								String result = "";
								for (int i = 0; i < nodeList.getLength(); ++i)
								{
									Node childNode = nodeList.item(i);
									if (childNode.getNodeName().equals("result"))
										result = childNode.getTextContent();

									if (childNode.getNodeName().equals(
												"TXTMessage"))
									{
										driverMessage = childNode.getTextContent();
									}
									if (childNode.getNodeName().equals(
												"TXTMessageClient"))
									{
										clientMessage = childNode.getTextContent();
									}
									if (childNode.getNodeName().equals("PersTo"))
										persTo = childNode.getTextContent();

									if (childNode.getNodeName().equals("ClientTo"))
									{
										clientTo = childNode.getTextContent();
									}

								}

								// With result done and both ids non-"0", dialog 1 lets the user
								// choose; with done and at most one id set, the entry field
								// appears at once. For example, PersTo 12 with no ClientTo shows
								// driverMessage, and the next request carries pers_to 12 and
								// client_to 0. Any other result goes back to the phone step.
								if (result.equals("done"))
								{
									if (!persTo.equals("0") && !clientTo.equals("0"))
									{
										// The non-null Bundle matters: onPrepareDialog refreshes
										// the message of a reused dialog 1 only when it receives a
										// bundle.
										showDialog(1, new Bundle());
									} else
									{
										Button resendButton = (Button) findViewById(R.id.button_resend_pin);

										resendButton.setVisibility(View.INVISIBLE);

										EditText editPin = (EditText) findViewById(R.id.edit_enter_pin);
										editPin.setVisibility(View.VISIBLE);

										TextView pinHint = (TextView) findViewById(R.id.hint_enter_pin);

										pinHint.setVisibility(View.VISIBLE);

										Button okButton = (Button) findViewById(R.id.button_next);

										okButton.setVisibility(View.VISIBLE);

										TextView licenceNumber = (TextView) findViewById(R.id.text_licence);
										final String HTML_TO_TEXT;
										// When persTo is "0", only the client can be the
										// recipient, so the client text is shown; otherwise the
										// driver text is shown.
										if (persTo.equals("0"))
										{
											HTML_TO_TEXT = clientMessage;
										} else
										{
											HTML_TO_TEXT = driverMessage;
										}

										licenceNumber.setText(HTML_TO_TEXT);
										licenceNumber
													.setVisibility(View.VISIBLE);
									}
								} else
								{

									// The lookup did not succeed, so the form returns to the phone
									// step with the resend button shown and the entry field, its
									// hint and the next button hidden.
									EditText phoneNumber = (EditText) findViewById(R.id.edit_enter_phone);

									Button resendButton = (Button) findViewById(R.id.button_resend_pin);

									resendButton.setVisibility(View.VISIBLE);

									EditText editPin = (EditText) findViewById(R.id.edit_enter_pin);
									editPin.setVisibility(View.INVISIBLE);

									TextView pinHint = (TextView) findViewById(R.id.hint_enter_pin);

									pinHint.setVisibility(View.INVISIBLE);

									Button okButton = (Button) findViewById(R.id.button_next);

									okButton.setVisibility(View.INVISIBLE);

									TextView licenceNumber = (TextView) findViewById(R.id.text_licence);

									licenceNumber.setText(driverMessage);
									licenceNumber
												.setVisibility(View.VISIBLE);

								}

							}

							// Not an else branch: both commands are checked for every parsed
							// reply, but a root carries only one command attribute.
							if (command.equals("transfer_money_to"))
							{
								((ProgressBar) findViewById(R.id.progressBar_wait_sms))
											.setVisibility(View.INVISIBLE);

								String result = "";
								String transferText = "";
								for (int i = 0; i < nodeList.getLength(); ++i)
								{
									Node childNode = nodeList.item(i);
									if (childNode.getNodeName().equals("result"))
										result = childNode.getTextContent();

									if (childNode.getNodeName().equals(
												"TXTMessage"))
									{
										transferText = childNode
													.getTextContent();
									}
								}

								// A done transfer returns the form to the phone step; any other
								// result keeps the entry field and next button visible so the user
								// can retry, and in both cases the reply's TXTMessage is shown.
								if (result.equals("done"))
								{

									EditText phoneNumber = (EditText) findViewById(R.id.edit_enter_phone);

									Button resendButton = (Button) findViewById(R.id.button_resend_pin);

									resendButton.setVisibility(View.VISIBLE);

									EditText editPin = (EditText) findViewById(R.id.edit_enter_pin);
									editPin.setVisibility(View.INVISIBLE);

									TextView pinHint = (TextView) findViewById(R.id.hint_enter_pin);

									pinHint.setVisibility(View.INVISIBLE);

									Button okButton = (Button) findViewById(R.id.button_next);

									okButton.setVisibility(View.INVISIBLE);

									TextView licenceNumber = (TextView) findViewById(R.id.text_licence);

									licenceNumber.setText(transferText);
									licenceNumber
												.setVisibility(View.VISIBLE);
								} else
								{
									Button resendButton = (Button) findViewById(R.id.button_resend_pin);

									resendButton.setVisibility(View.INVISIBLE);

									EditText editPin = (EditText) findViewById(R.id.edit_enter_pin);
									editPin.setVisibility(View.VISIBLE);

									TextView pinHint = (TextView) findViewById(R.id.hint_enter_pin);

									pinHint.setVisibility(View.VISIBLE);

									Button okButton = (Button) findViewById(R.id.button_next);

									okButton.setVisibility(View.VISIBLE);

									TextView licenceNumber = (TextView) findViewById(R.id.text_licence);

									licenceNumber.setText(transferText);
									licenceNumber
												.setVisibility(View.VISIBLE);

								}
							}

						} catch (Exception e)
						{
							// Any other failure while parsing or updating views is logged, and the
							// screen keeps its current state.
							ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка:"), "iTaxi");
						}
					}
				}
			}
		}
	}

	/**
	 * Packs the request text and its delivery options into a Bundle on a message with what 1 and
	 * arg1 21 for the service. It returns 0 on every path, and a send failure only prints a trace.
	 */
	public static int sendRequest(TransferMoney activity, String sXML,
				Boolean putHandler, Boolean is_alert, long timeOut,
				Boolean IS_Last_Send)
	{
		if (activity.serviceMessenger != null)
		{
			Message toService = new Message();
			toService.what = 1;
			toService.arg1 = 21;
			toService.arg2 = 0;
			Bundle bdl = new Bundle();
			bdl.putString("XML", sXML);
			bdl.putBoolean("CallBackInfo", putHandler.booleanValue());
			bdl.putBoolean("ControlTimeSend", is_alert.booleanValue());
			bdl.putLong("MaxWaitTime", timeOut);
			bdl.putBoolean("IS_Last_Send_Packets", IS_Last_Send.booleanValue());
			toService.setData(bdl);
			try
			{
				activity.serviceMessenger.send(toService);
			} catch (RemoteException e)
			{
				e.printStackTrace();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Sends a status code in arg2 of a message with what 1 and arg1 2002; onServiceConnected sends
	 * status 0 right after registering.
	 */
	public static void sendStatus(TransferMoney activity, int status)
	{
		if (activity.serviceMessenger != null)
		{
			Message request = new Message();
			request.what = 1;
			request.arg1 = 2002;
			request.arg2 = status;
			try
			{
				activity.serviceMessenger.send(request);
			} catch (RemoteException e)
			{
				e.printStackTrace();
			} catch (Exception e)
			{
				ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка:"), "iTaxi1");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfer_money);

		try
		{
			// The whole asset is read into one buffer sized by available() and decoded as UTF-8.
			InputStream is = getAssets().open("flags.json");

			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);
			is.close();

			String json = new String(buffer, "UTF-8");

			JSONArray jArray = new JSONArray(json);

			for (int i = 0; i < jArray.length(); i++)
			{
				JSONObject object = jArray.getJSONObject(i);

				CountryInfo country = new CountryInfo();

				country.icon = object.getString("icon");
				country.name = object.getString("name");
				country.prefix = object.getString("prefix");
				country.mask = object.getString("mask");
				country.hint = object.getString("hint");
				// Each entry needs all six keys; a missing one throws JSONException, ends the loop
				// and keeps only the countries added before it.
				country.isDefault = object.getInt("is_default");

				countries.add(country);

			}

		} catch (IOException ex)
		{
			ex.printStackTrace();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		Toolbar toolbarGroup = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbarGroup);

		setTitle(R.string.transfer_money_caption);

		MaskedEditText phoneNumber = (MaskedEditText) findViewById(R.id.edit_enter_phone);

		try
		{
			// The first entry with is_default 1 fills the phone field; if none has it, the field
			// keeps its layout defaults until the "+7" below.
			for (int i = 0; i < countries.size(); ++i)
			{
				if (countries.get(i).isDefault == 1)
				{
					phoneNumber.setText(countries.get(i).prefix);
					phoneNumber.setHint(countries.get(i).hint);
					phoneNumber.setMask(countries.get(i).mask);
					break;
				}
			}
		} catch (Exception ex)
		{
			Log.e("iTaxi", ex.getMessage());
		}

		// After every edit this watcher finds the flag from the current hint, shows the clear icon
		// on the right only when the field is focused and has more than one character, and
		// controls the resend button.
		phoneNumber.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
						int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				MaskedEditText phoneNumber = (MaskedEditText) findViewById(R.id.edit_enter_phone);

				String sCountryCode = phoneNumber.getHint().toString();

				Drawable flagImage = null;

				// With an empty hint, or no country whose hint matches, no flag is drawn.
				if (!sCountryCode.equals(""))
				{
					for (int i = 0; i < countries.size(); ++i)
					{
						if (countries.get(i).hint.equals(sCountryCode))
						{
							Resources res = getResources();

							// The country's icon string is used as a drawable resource name in
							// this package.
							int flagId = res.getIdentifier(
										countries.get(i).icon, "drawable",
										getPackageName());

							flagImage = res.getDrawable(flagId);

							break;
						}
					}
				}

				if (s.length() > 1 && phoneNumber.isFocused())
				{
					phoneNumber.setCompoundDrawablesWithIntrinsicBounds(
								flagImage,
								null,
								getResources().getDrawable(
											R.drawable.ic_clear_edit), null);
				} else
				{
					phoneNumber.setCompoundDrawablesWithIntrinsicBounds(
								flagImage, null, null, null);
				}

				Button resendButton = (Button) findViewById(R.id.button_resend_pin);

				String sCode = phoneNumber.getHint().toString();

				String sNumber = phoneNumber.getText().toString();

				sNumber = sNumber.replace(" ", "");
				sNumber = sNumber.replace("+", "");

				// The resend button is enabled only when the text is as long as the mask and the
				// digits, with spaces and '+' removed, differ from the hint. Enabling it also
				// hides the keyboard, since the number is complete.
				if (resendCountdown <= 0)
				{
					if (phoneNumber.getMask().length() == phoneNumber.getText()
								.length() && !sCode.equals(sNumber))
					{
						resendButton.setEnabled(true);
						hideKeyboard(TransferMoney.this);
					} else
					{
						resendButton.setEnabled(false);
					}

				}

			}
		});

		// Setting the text to itself re-runs afterTextChanged, so the clear icon appears or
		// disappears with the new focus state.
		phoneNumber
					.setOnFocusChangeListener(new View.OnFocusChangeListener()
					{
						@Override
						public void onFocusChange(View v, boolean has_focus)
						{
							EditText et = (EditText) v;
							et.setText(et.getText().toString());
						}
					});

		// Enter only hides the keyboard and is consumed; a null event, as an IME action can
		// deliver, returns false so default handling runs.
		phoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView arg0, int arg1,
						KeyEvent event)
			{
				if (event != null)
				{
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					{
						hideKeyboard(TransferMoney.this);
						return (true);
					}
				}
				return (false);
			}
		});

		// Set after the listeners are attached, so the watcher runs for this starting text.
		phoneNumber.setText("+7");

		// Hit-tests the compound drawables on a touch-down: slot 2, the right-hand clear icon,
		// empties the field, and slot 0, the left-hand flag, opens the country dialog. It returns
		// false throughout, so the field still handles the touch normally.
		phoneNumber
					.setOnTouchListener(new View.OnTouchListener()
					{
						public boolean onTouch(View v, MotionEvent event)
						{
							EditText phoneNumber = (EditText) findViewById(R.id.edit_enter_phone);

							int action = event.getAction();
							try
							{
								if (action == MotionEvent.ACTION_DOWN)
								{
									Drawable drawable = phoneNumber
												.getCompoundDrawables()[2];

									if (drawable != null)
									{
										int x = (int) event.getX();
										int y = (int) event.getY();
										Rect bounds = drawable.getBounds();

										// The target allows 10 px of slack around the icon. For
										// example, with width 300, a 40 px icon and right padding
										// 16, x must be between 250 and 294.
										if (x >= (phoneNumber.getWidth()
													- bounds.width() - 10)
													&& x <= (phoneNumber
																.getWidth() - phoneNumber
																.getPaddingRight() + 10)
													&& y >= (phoneNumber
																.getPaddingTop() - 10)
													&& y <= (phoneNumber
																.getHeight()
																- phoneNumber
																			.getPaddingBottom() + 10))
										{
											phoneNumber.setText("");
											phoneNumber.requestFocus();

											return false;
										}
									}

									drawable = phoneNumber
												.getCompoundDrawables()[0];

									if (drawable != null)
									{
										int x = (int) event.getX();
										int y = (int) event.getY();
										Rect bounds = drawable.getBounds();

										// The flag target runs from the left edge to the icon
										// width plus 10; a 48 px flag accepts x from 0 to 58.
										if (x >= 0
													&& x <= (bounds
																.width() + 10))
										{
											showDialog(0);
											return false;
										}
									}

								}

								phoneNumber.invalidate();
							} catch (Exception ex)
							{
							}
							return false;
						}
					});

		EditText pinCode = (EditText) findViewById(R.id.edit_enter_pin);

		// As with the phone field, setting the text to itself re-runs the watcher so the clear
		// icon follows focus.
		pinCode.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean has_focus)
			{
				EditText et = (EditText) v;
				et.setText(et.getText().toString());
			}
		});

		// Shows the clear icon only when the field is focused and not empty, and enables the next
		// button only while the field has text.
		pinCode.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
						int arg3)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
						int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				EditText pinCode = (EditText) findViewById(R.id.edit_enter_pin);

				if (s.length() > 0 && pinCode.isFocused())
				{
					pinCode.setCompoundDrawablesWithIntrinsicBounds(null, null,
								getResources().getDrawable(
											R.drawable.ic_clear_edit), null);
				} else
				{
					pinCode.setCompoundDrawablesWithIntrinsicBounds(null, null,
								null, null);
				}

				Button nextButton = (Button) findViewById(R.id.button_next);

				nextButton.setEnabled(pinCode.getText().length() > 0);
			}
		});

		pinCode.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView arg0, int arg1,
						KeyEvent event)
			{
				if (event != null)
				{
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					{
						hideKeyboard(TransferMoney.this);
						return (true);
					}
				}
				return (false);
			}
		});

		// The same right-icon hit test as the phone field; here a clear also drops the icons
		// directly, because the field loses its text.
		pinCode.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				EditText pinCode = (EditText) findViewById(R.id.edit_enter_pin);

				int action = event.getAction();
				try
				{
					if (action == MotionEvent.ACTION_DOWN)
					{
						Drawable drawable = pinCode.getCompoundDrawables()[2];

						if (drawable != null)
						{
							int x = (int) event.getX();
							int y = (int) event.getY();
							Rect bounds = drawable.getBounds();

							if (x >= (pinCode.getWidth() - bounds.width() - 10)
										&& x <= (pinCode.getWidth()
													- pinCode
																.getPaddingRight() + 10)
										&& y >= (pinCode.getPaddingTop() - 10)
										&& y <= (pinCode.getHeight()
													- pinCode
																.getPaddingBottom() + 10))
							{
								pinCode.setText("");
								pinCode.setCompoundDrawablesWithIntrinsicBounds(
											null, null, null, null);
								pinCode.requestFocus();

								return false;
							}
						}

					}

					pinCode.invalidate();
				} catch (Exception ex)
				{
				}
				return false;
			}
		});

		// Builds and sends the transfer_money_find request from the typed number, splitting it
		// into country prefix and local number.
		Button resendButton = (Button) findViewById(R.id.button_resend_pin);

		resendButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				EditText phoneNumber = (EditText) findViewById(R.id.edit_enter_phone);

				hideKeyboard(TransferMoney.this);

				String sPhoneNumber = phoneNumber.getText().toString();

				// Stays "+7" when no country hint matches; if several match, the last one wins.
				String sCode = "+7";
				// the chosen country's code, found by its hint as the flag is
				for (int i = 0; i < countries.size(); ++i)
				{
					if (countries.get(i).hint.equals(String.valueOf(phoneNumber.getHint())))
						sCode = countries.get(i).prefix;
				}

				sCode = sCode.replace("+", "");
				sCode = sCode.replace(" ", "");

				sPhoneNumber = sPhoneNumber.replace("+", "");
				sPhoneNumber = sPhoneNumber.replace(" ", "");

				// The prefix is the first digits of the cleaned number, as many as the code has.
				// For example, code "+7" and text "+7 123 456" give "7123456", prefix "7" and
				// number "123456".
				String sPrefix = sPhoneNumber.substring(0, sCode.length());

				String sNumber = sPhoneNumber.substring(sPrefix.length(),
							sPhoneNumber.length());

				((ProgressBar) findViewById(R.id.progressBar_wait_sms))
							.setVisibility(View.VISIBLE);

				// Cleared before sending, so ids from an earlier lookup are not reused if the new
				// reply lacks them.
				persTo = "0";
				clientTo = "0";

				String szRequest = "";

				// If the format is neither "xml" nor "json", the request text stays empty.
				if (AppConfig.format.equals("xml"))
				{
					szRequest = "<mdv ver=\"1\" command=\"transfer_money_find\" >";
					szRequest += "<phone_prefix>" + sPrefix + "</phone_prefix>";
					szRequest += "<phone>" + sNumber + "</phone>";
					szRequest += "</mdv>";

				}

				if (AppConfig.format.equals("json"))
				{
					szRequest = "{ \"cmd\":\"transfer_money_find\", ";
					szRequest += " \"phone_prefix\":\"" + sPrefix + "\", ";
					szRequest += " \"phone\":\"" + sNumber + "\" ";
					szRequest += "}";
				}
				// Asks for a callback and timed delivery with a deadline from
				// TimeUtil.deadlineMillis(15), and marks the request as not the last packet.
				sendRequest(TransferMoney.this, szRequest, true, true,
							TimeUtil.deadlineMillis(15), false);
			}
		});
		Button nextButton = (Button) findViewById(R.id.button_next);

		// Sends the entered value as money_to, escaped with htmlEncode for XML or JSONObject.quote
		// for JSON, together with the current recipient ids.
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				((ProgressBar) findViewById(R.id.progressBar_wait_sms))
							.setVisibility(View.VISIBLE);

				EditText pinCode = (EditText) findViewById(R.id.edit_enter_pin);

				String szRequest = "";

				if (AppConfig.format.equals("xml"))
				{
					szRequest = "<mdv ver=\"1\" command=\"transfer_money_to\" >";
					szRequest += "<money_to>" + TextUtils.htmlEncode(pinCode.getText().toString())
								+ "</money_to>";
					szRequest += "<pers_to>" + persTo + "</pers_to>";
					szRequest += "<client_to>" + clientTo + "</client_to>";
					szRequest += "</mdv>";
				}

				if (AppConfig.format.equals("json"))
				{
					szRequest = "{ \"cmd\":\"transfer_money_to\", ";
					szRequest += " \"money_to\":"
								+ JSONObject.quote(pinCode.getText().toString()) + ", ";
					szRequest += " \"pers_to\":\"" + persTo + "\", ";
					szRequest += " \"client_to\":\"" + clientTo + "\" ";
					szRequest += "}";
				}

				sendRequest(TransferMoney.this, szRequest, true, true,
							TimeUtil.deadlineMillis(15), false);

			}
		});

		// The next button starts disabled; the entry-field watcher enables it once text is
		// present.
		nextButton.setEnabled(false);
		nextButton.setEnabled(false);
		nextButton.setHeight(0);

		try
		{

			// On connect, it wraps the binder, registers replyMessenger with a message of what
			// 65530, then reports status 0; registering first means replies to later requests
			// reach ReplyHandler.
			svcConn = new ServiceConnection()
			{

				public void onServiceConnected(ComponentName className,
							IBinder binder)
				{
					serviceMessenger = new Messenger(binder);
					try
					{
						Message requestReplyTo = new Message();
						requestReplyTo.what = 65530;
						requestReplyTo.replyTo = replyMessenger;
						serviceMessenger.send(requestReplyTo);
						sendStatus(TransferMoney.this, 0);

					} catch (RemoteException e)
					{
						Log.e("iTaxi", e.getMessage());
					}
				}

				public void onServiceDisconnected(ComponentName className)
				{
				}

			};
			// With flags 0, the binding does not create the service itself; startService, issued
			// only when the bind call succeeds, brings the service up, after which
			// onServiceConnected runs.
			boolean bndRes = bindService(
						new Intent(TransferMoney.this, SolratoService.class)
									.setPackage(getPackageName()), svcConn, 0);
			if (bndRes)
			{
				ComponentName svc = startService(new Intent(
							TransferMoney.this, SolratoService.class)
							.setPackage(getPackageName()));
			}
		} catch (Exception ex)
		{
			Log.e("iTaxi", ex.getMessage());
		}
	}

	/**
	 * Adds no items; it only turns on the up arrow, which onOptionsItemSelected treats as finish.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		ActionBar supportActionBar = getSupportActionBar();

		if (supportActionBar != null)
		{
			supportActionBar.setDisplayShowHomeEnabled(true);
			supportActionBar.setHomeButtonEnabled(true);
			supportActionBar.setDisplayHomeAsUpEnabled(true);
		}

		return (true);
	}

	/**
	 * Builds managed dialogs: id 0 is the country picker and id 1 is the recipient choice; any
	 * other id gets null.
	 */
	@Override
	public Dialog onCreateDialog(int id, Bundle bndl)
	{

		if (id == 0)
		{
			View dialogLayout = getLayoutInflater().inflate(
						R.layout.dialog_main_menu,
						(ViewGroup) findViewById(R.id.main_menu_listView));

			ListView list = (ListView) dialogLayout
						.findViewById(R.id.main_menu_listView);

			TextView title = (TextView) dialogLayout.findViewById(R.id.textView6);
			title.setText("");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setView(dialogLayout);

			// The adapter lists countries in order, so a list position matches the index
			// countryClickListener reads.
			MenuAdapter adapter = new MenuAdapter(TransferMoney.this, countries);
			list.setAdapter(adapter);

			list.setOnItemClickListener(countryClickListener);

			builder.setPositiveButton(R.string.Close,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();

							}
						});
			return (builder.create());
		}

		if (id == 1)
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(this);

			// Both texts are joined with a line break and rendered as HTML.
			adb.setMessage(Html.fromHtml(clientMessage + "<br>" + driverMessage));

			adb.setTitle(getResources().getString(R.string.transfer_money_caption));

			// Choosing the client zeroes persTo and shows the client text with the entry field.
			adb.setNeutralButton(R.string.transfer_money_to_client,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								persTo = "0";

								Button resendButton = (Button) findViewById(R.id.button_resend_pin);

								resendButton.setVisibility(View.INVISIBLE);

								EditText editPin = (EditText) findViewById(R.id.edit_enter_pin);
								editPin.setVisibility(View.VISIBLE);

								TextView pinHint = (TextView) findViewById(R.id.hint_enter_pin);

								pinHint.setVisibility(View.VISIBLE);

								Button okButton = (Button) findViewById(R.id.button_next);

								okButton.setVisibility(View.VISIBLE);

								TextView licenceNumber = (TextView) findViewById(R.id.text_licence);

								final String HTML_TO_TEXT = clientMessage;
								licenceNumber.setText(HTML_TO_TEXT);
								licenceNumber.setVisibility(View.VISIBLE);
							}
						});
			// Cancel zeroes both ids, so a later transfer_money_to would carry "0" for each.
			adb.setNegativeButton(R.string.transfer_money_to_cancel,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								persTo = "0";
								clientTo = "0";
								dialog.cancel();
							}
						});
			// Choosing the driver zeroes clientTo and shows the driver text with the entry field.
			adb.setPositiveButton(R.string.transfer_money_to_driver,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								clientTo = "0";

								Button resendButton = (Button) findViewById(R.id.button_resend_pin);

								resendButton.setVisibility(View.INVISIBLE);

								EditText editPin = (EditText) findViewById(R.id.edit_enter_pin);
								editPin.setVisibility(View.VISIBLE);

								TextView pinHint = (TextView) findViewById(R.id.hint_enter_pin);

								pinHint.setVisibility(View.VISIBLE);

								Button okButton = (Button) findViewById(R.id.button_next);

								okButton.setVisibility(View.VISIBLE);

								TextView licenceNumber = (TextView) findViewById(R.id.text_licence);

								final String HTML_TO_TEXT = driverMessage;

								licenceNumber.setText(HTML_TO_TEXT);
								licenceNumber.setVisibility(View.VISIBLE);
							}
						});

			return (adb.create());
		}

		return (null);
	}

	/**
	 * A managed dialog 1 is created once and then reused, so its message is rebuilt here from the
	 * current texts, but only when a bundle is passed.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dlg, Bundle bndl)
	{
		super.onPrepareDialog(id, dlg, bndl);

		if (id == 1)
		{

			if (null != bndl)
			{
				((AlertDialog) dlg).setMessage(Html
							.fromHtml(clientMessage + "<br>" + driverMessage));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The up arrow closes the screen; other items go to the default handling.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}

		return (super.onOptionsItemSelected(item));
	}

	/**
	 * Assigned in onCreate and handed to SolratoService.release in onDestroy along with both
	 * messengers.
	 */
	public ServiceConnection svcConn = null;

	@Override
	public void onDestroy() {
		// the service drops this screen's messenger, and the connection is released
		SolratoService.release(this, serviceMessenger, replyMessenger, svcConn);
		super.onDestroy();
	}
}
