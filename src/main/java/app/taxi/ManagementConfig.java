/*
 * Holds the app's runtime settings and its list of menu buttons, gathered from three sources: XML
 * text returned by the OrderDatabase (entry 4 for movement timings, entry 3 for buttons), an
 * optional BConfig.xml on external storage, and the default SharedPreferences. The constructors
 * wire these in a fixed order: the database handle first, then the preferences and their change
 * listener, then loadTimings, readPreferences and, in the one-argument form, loadButtons. Screens
 * then take filtered copies of the buttons through getButtonsForGroup. Any preference change
 * re-runs readPreferences, so the preference-backed public fields stay current without rebuilding
 * the buttons or timings.
 */
package app.taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import solrato.iTaxi.R;
import solrato.iTaxi.driver.TMainClassApp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;


public class ManagementConfig {

	public int configVersion = 1;
	// Конфигурация настроечная
	public int moveTimeLimit = 10; // Время в движении
	public int stopTimeLimit = 35; // Время неподвижка
	public int distanceSendLimit = 150; // Расстояние больше которого отсылать
										// данные
	public int deltaAngleLimit = 25; // Угол больше которого отсылать данные
	public int speedExcessLimit = 110; // Разница скоростей больше которого
										// отсылать данные
	public int excessStopLimit = 5; // Разница скоростей меньше которого
									// останавливаем движение
	public int moveStatusTime = 5; // Время для статуса Движется больше
									// которого отсылать данные
	public int stopStatusTime = 5; // Время для статуса Стоит больше которого
									// отсылать данные

	public boolean autoOnTaxometer = true; // Автовключение таксометра
	/**
	 * Holds 9 only until readPreferences runs; after that it holds the TimeRefreshList value, or
	 * 10 when that value is not a number.
	 */
	public int refreshInterval = 9;
	/**
	 * Holds 0 only until readPreferences runs; after that it holds the HistoryOrdersLoad value, or
	 * 15 when that value is missing or not numeric.
	 */
	public int historyLoadCount = 0;

	/**
	 * Set to 1 or 0 from the ListShowTimeOrder boolean, which defaults to true; silentRefresh
	 * follows SilentRefresh the same way.
	 */
	public int showTimeOrder = 1;
	public int silentRefresh = 1;

	/**
	 * Parsed from the UseExtPrinter string preference; it is 0 when the preference is unset.
	 */
	public int extPrinterMode = 0;

	/**
	 * Although boxed, this is only ever assigned a literal or a getBoolean result, so it is never
	 * null.
	 */
	public Boolean screenOn = false;

	/**
	 * Master list filled by loadButtons; getButtonsForGroup hands out copies of these entries,
	 * never the objects themselves.
	 */
	public ArrayList<OrderRecord> buttons = new ArrayList<OrderRecord>();

	public Context context = null;
	public SharedPreferences preferences = null;

	/**
	 * Supplies the XML text through getConfFile, so it must be set before loadTimings or
	 * loadButtons runs.
	 */
	public OrderDatabase config = null;

	/**
	 * Casts the application context to TMainClassApp to reach its dbHelper, so this constructor
	 * works only inside that application; exceptions from any step reach the caller.
	 */
	public ManagementConfig(Context context) {
		this.context = context;
		config = ((TMainClassApp) context.getApplicationContext()).dbHelper;
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		// The listener is registered before loading so that later edits to any key refresh the
		// fields; the field below keeps the strong reference that SharedPreferences does not.
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
		loadTimings();
		readPreferences();
		// This runs last because the default button set reads the Share_enable preference.
		loadButtons();
	}

	/**
	 * Takes the database directly and logs any failure instead of throwing it, so steps not
	 * reached leave their fields at the declared values. It never calls loadButtons, so buttons
	 * stays empty until the caller does.
	 */
	public ManagementConfig(Context context, OrderDatabase databseHelper) {
		this.context = context;
		try {
			config = databseHelper;
			preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
			preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
			loadTimings();
			readPreferences();
		} catch (Exception e) {
			Log.e("iTaxi", "Ошибка TManagmentConfig:" + e.toString());
		}
	}

	/**
	 * Rebuilds buttons. Non-empty XML text from config entry 3 takes priority; otherwise
	 * BConfig.xml is read when storage is mounted and the file exists; otherwise a built-in
	 * default set is used.
	 */
	public void loadButtons() {
		try {
			// The list is cleared first, so any early return below leaves it empty rather than a
			// mix of old and new entries.
			this.buttons.clear();

			Document document = null;
			String ext_store_state = Environment.getExternalStorageState();
			String xmlbuttons = config.getConfFile(3);

			// Either condition is enough, so stored XML text is used even while external storage
			// is not mounted.
			if (ext_store_state.equals(Environment.MEDIA_MOUNTED) || !xmlbuttons.equals("")) {
				File path = Environment.getExternalStorageDirectory();
				// Java's File appends the child path to the external storage root even though it
				// starts with a slash.
				File iTaxiFolder = new File(path, "/Example/iTaxi/Config/");
				File buttonsFile = new File(iTaxiFolder, "BConfig.xml");

				if (buttonsFile.exists() || !xmlbuttons.equals("")) {
					if (xmlbuttons.equals("")) {
						try {
							// Parse failures end the method with an empty list; only SAX errors
							// print a stack trace here.
							document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(buttonsFile);
						} catch (SAXException e) {
							e.printStackTrace();
							return;
						} catch (IOException e) {
							return;
						} catch (ParserConfigurationException e) {
							return;
						}
					} else {
						InputSource source = new InputSource();
						source.setCharacterStream(new StringReader(xmlbuttons));
						try {
							document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
						} catch (SAXException e) {
							e.printStackTrace();
							return;
						} catch (IOException e) {
							e.printStackTrace();
							return;
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
							return;
						}
					}

					document.getDocumentElement().normalize();

					// Only the root's direct children are read, and each element child yields at
					// most one button.
					NodeList nList = document.getDocumentElement().getChildNodes();

					for (int i = 0; i < nList.getLength(); i++) {

						Node nNode = nList.item(i);

						if (nNode.getNodeType() == Node.ELEMENT_NODE) {

							OrderRecord button = new OrderRecord();

							// Пропускаем кнопку ИД=14
							if (Integer.parseInt(nNode.getAttributes().getNamedItem("ID").getNodeValue()) != 14) {
								// The kind read here later decides which group the button falls
								// into in getButtonsForGroup.
								button.kind = Integer.parseInt(nNode.getAttributes().getNamedItem("ID").getNodeValue());
								button.limit = Integer.parseInt(nNode.getAttributes().getNamedItem("RC").getNodeValue());
								button.title = nNode.getAttributes().getNamedItem("Caption").getNodeValue();
								button.address = nNode.getAttributes().getNamedItem("NI").getNodeValue();
								button.count = Integer.parseInt(nNode.getAttributes().getNamedItem("Icon_ID").getNodeValue());
								// URL is optional; when it is absent the exception is swallowed
								// and note keeps whatever OrderRecord starts with.
								try{
									button.note = nNode.getAttributes().getNamedItem("URL").getNodeValue();
								} catch (Exception e){
									
								}
								
								this.buttons.add(button);
							}
						}
					}
				} else {
					// Built-in default set, used when storage is mounted but there is neither
					// stored XML nor BConfig.xml. The kinds sit in hundreds bands so
					// getButtonsForGroup can split them: 3 to 15 for group 0, 101 to 113 for group
					// 1, and 201 to 213 for group 2.
					OrderRecord button = new OrderRecord();
					button.kind = 8;
					button.count = 10;
					button.address = "a11bm";
					// Titles come from string resources, so the default captions follow the device
					// locale.
					button.title = context.getResources().getString(R.string.ButtonStatuses);
					button.limit = 2001;
					this.buttons.add(button);

					OrderRecord button1 = new OrderRecord();
					button1.kind = 9;
					button1.count = 9;
					button1.address = "a10bm";
					button1.title = context.getResources().getString(R.string.ButtonEvents);
					button1.limit = 2002;
					this.buttons.add(button1);

					OrderRecord button3 = new OrderRecord();
					button3.kind = 3;
					button3.count = 7;
					button3.address = "a6bm";
					button3.title = context.getResources().getString(R.string.ButtonFinance);
					button3.limit = 22;
					this.buttons.add(button3);

					OrderRecord button4 = new OrderRecord();
					// Same kind and count as the finance button above; only the address, title and
					// limit differ.
					button4.kind = 3;
					button4.count = 7;
					button4.address = "changpay";
					button4.title = context.getResources().getString(R.string.AddMoney);
					button4.limit = 10;
					this.buttons.add(button4);

					OrderRecord button5 = new OrderRecord();
					button5.kind = 5;
					button5.count = 1;
					button5.address = "a8bm";
					button5.title = context.getResources().getString(R.string.ButtonList);
					button5.limit = 20;
					this.buttons.add(button5);

					OrderRecord button6 = new OrderRecord();
					button6.kind = 6;
					button6.count = 3;
					button6.address = "a9bm";
					button6.title = context.getResources().getString(R.string.ButtonMagazine);
					button6.limit = 21;
					this.buttons.add(button6);

					OrderRecord button7 = new OrderRecord();
					button7.kind = 4;
					button7.count = 8;
					button7.address = "a3bm";
					button7.title = context.getResources().getString(R.string.ButtonParking);
					button7.limit = 23;
					this.buttons.add(button7);

					OrderRecord button8 = new OrderRecord();
					button8.kind = 15;
					button8.count = 0;
					button8.address = "a28bm";
					button8.title = context.getResources().getString(R.string.Chat);
					button8.limit = 25;
					this.buttons.add(button8);

					OrderRecord button9 = new OrderRecord();
					button9.kind = 15;
					button9.count = 0;
					button9.address = "a29bm";
					button9.title = context.getResources().getString(R.string.Fotocontrol);
					button9.limit = 26;
					this.buttons.add(button9);

					OrderRecord button10 = new OrderRecord();
					button10.kind = 7;
					button10.count = 5;
					button10.address = "a4bm";
					button10.title = context.getResources().getString(R.string.ButtonSettings);
					button10.limit = 5;
					this.buttons.add(button10);
					
					
					// Если настройка в парамтрах включена то включаем кнопку
					// Поделиться
					if (this.preferences.getInt("Share_enable", 0) == 1) {
						OrderRecord button11 = new OrderRecord();
						button11.kind = 11;
						button11.count = 0;
						button11.address = "ic_menu_share";
						button11.title = context.getResources().getString(R.string.Share);
						button11.limit = 95;
						this.buttons.add(button11);
					}

					OrderRecord button12 = new OrderRecord();
					button12.kind = 12;
					button12.count = 0;
					button12.address = "a2bm";
					button12.title = context.getResources().getString(R.string.ButtonExit);
					button12.limit = 2;
					this.buttons.add(button12);

					OrderRecord button13 = new OrderRecord();
					button13.kind = 101;
					button13.count = 16;
					button13.address = "a17bm";
					button13.title = context.getResources().getString(R.string.ButtonLunch);
					button13.limit = 70;
					this.buttons.add(button13);

					OrderRecord button14 = new OrderRecord();
					button14.kind = 102;
					button14.count = 17;
					button14.address = "a18bm";
					button14.title = context.getResources().getString(R.string.ButtonRepair);
					button14.limit = 71;
					this.buttons.add(button14);

					OrderRecord button15 = new OrderRecord();
					button15.kind = 103;
					button15.count = 18;
					button15.address = "a19bm";
					button15.title = context.getResources().getString(R.string.ButtonAccident);
					button15.limit = 72;
					this.buttons.add(button15);

					OrderRecord button16 = new OrderRecord();
					button16.kind = 104;
					button16.count = 19;
					button16.address = "a20bm";
					button16.title = context.getResources().getString(R.string.ButtonFree);
					button16.limit = 73;
					this.buttons.add(button16);

					OrderRecord button17 = new OrderRecord();
					button17.kind = 105;
					button17.count = 20;
					button17.address = "a21bm";
					button17.title = context.getResources().getString(R.string.ButtonBusy);
					button17.limit = 74;
					this.buttons.add(button17);

					OrderRecord button18 = new OrderRecord();
					button18.kind = 106;
					button18.count = 23;
					button18.address = "a24bm";
					button18.title = context.getResources().getString(R.string.ButtonHome);
					button18.limit = 75;
					this.buttons.add(button18);

					OrderRecord button19 = new OrderRecord();
					button19.kind = 113;
					button19.count = 21;
					button19.address = "a22bm";
					button19.title = context.getResources().getString(R.string.ButtonOnBoard);
					button19.limit = 90;
					this.buttons.add(button19);

					OrderRecord button20 = new OrderRecord();
					button20.kind = 201;
					button20.count = 14;
					button20.address = "a15bm";
					button20.title = context.getResources().getString(R.string.ButtonNotOut);
					button20.limit = 53;
					this.buttons.add(button20);

					OrderRecord button21 = new OrderRecord();
					button21.kind = 202;
					button21.count = 15;
					button21.address = "a16bm";
					button21.title = context.getResources().getString(R.string.ButtonWAddr);
					button21.limit = 54;
					this.buttons.add(button21);

					OrderRecord button22 = new OrderRecord();
					button22.kind = 203;
					button22.count = 11;
					button22.address = "a12bm";
					button22.title = context.getResources().getString(R.string.Button5min);
					button22.limit = 55;
					this.buttons.add(button22);

					OrderRecord button23 = new OrderRecord();
					button23.kind = 204;
					button23.count = 12;
					button23.address = "a13bm";
					button23.title = context.getResources().getString(R.string.Button10min);
					button23.limit = 56;
					this.buttons.add(button23);

					OrderRecord button24 = new OrderRecord();
					button24.kind = 205;
					button24.count = 13;
					button24.address = "a14bm";
					button24.title = context.getResources().getString(R.string.Button20min);
					button24.limit = 57;
					this.buttons.add(button24);

					OrderRecord button25 = new OrderRecord();
					button25.kind = 206;
					button25.count = 100;
					button25.address = "a5bm";
					button25.title = context.getResources().getString(R.string.ButtonPhoned);
					button25.limit = 52;
					this.buttons.add(button25);

					OrderRecord button26 = new OrderRecord();
					button26.kind = 213;
					button26.count = 22;
					button26.address = "a23bm";
					button26.title = context.getResources().getString(R.string.ButtonAlarm);
					button26.limit = 51;
					this.buttons.add(button26);
				}
			} else {
				// The same default set as above, used when storage is not mounted and there is no
				// stored XML; a change to one copy has to be repeated in the other for both paths
				// to match.
				OrderRecord button = new OrderRecord();
				button.kind = 8;
				button.count = 10;
				button.address = "a11bm";
				button.title = context.getResources().getString(R.string.ButtonStatuses);
				button.limit = 2001;
				this.buttons.add(button);

				OrderRecord button1 = new OrderRecord();
				button1.kind = 9;
				button1.count = 9;
				button1.address = "a10bm";
				button1.title = context.getResources().getString(R.string.ButtonEvents);
				button1.limit = 2002;
				this.buttons.add(button1);

				OrderRecord button3 = new OrderRecord();
				button3.kind = 3;
				button3.count = 7;
				button3.address = "a6bm";
				button3.title = context.getResources().getString(R.string.ButtonFinance);
				button3.limit = 22;
				this.buttons.add(button3);

				OrderRecord button4 = new OrderRecord();
				button4.kind = 3;
				button4.count = 7;
				button4.address = "changpay";
				button4.title = context.getResources().getString(R.string.AddMoney);
				button4.limit = 10;
				this.buttons.add(button4);

				OrderRecord button5 = new OrderRecord();
				button5.kind = 5;
				button5.count = 1;
				button5.address = "a8bm";
				button5.title = context.getResources().getString(R.string.ButtonList);
				button5.limit = 20;
				this.buttons.add(button5);

				OrderRecord button6 = new OrderRecord();
				button6.kind = 6;
				button6.count = 3;
				button6.address = "a9bm";
				button6.title = context.getResources().getString(R.string.ButtonMagazine);
				button6.limit = 21;
				this.buttons.add(button6);

				OrderRecord button7 = new OrderRecord();
				button7.kind = 4;
				button7.count = 8;
				button7.address = "a3bm";
				button7.title = context.getResources().getString(R.string.ButtonParking);
				button7.limit = 23;
				this.buttons.add(button7);

				OrderRecord button8 = new OrderRecord();
				button8.kind = 15;
				button8.count = 0;
				button8.address = "a28bm";
				button8.title = context.getResources().getString(R.string.Chat);
				button8.limit = 25;
				this.buttons.add(button8);

				OrderRecord button9 = new OrderRecord();
				button9.kind = 15;
				button9.count = 0;
				button9.address = "a29bm";
				button9.title = context.getResources().getString(R.string.Fotocontrol);
				button9.limit = 26;
				this.buttons.add(button9);

				OrderRecord button10 = new OrderRecord();
				button10.kind = 7;
				button10.count = 5;
				button10.address = "a4bm";
				button10.title = context.getResources().getString(R.string.ButtonSettings);
				button10.limit = 5;
				this.buttons.add(button10);
				
				// Если настройка в парамтрах включена то включаем кнопку
				// Поделиться
				if (this.preferences.getInt("Share_enable", 0) == 1) {
					OrderRecord button11 = new OrderRecord();
					button11.kind = 11;
					button11.count = 0;
					button11.address = "ic_menu_share";
					button11.title = context.getResources().getString(R.string.Share);
					button11.limit = 95;
					this.buttons.add(button11);
				}

				OrderRecord button12 = new OrderRecord();
				button12.kind = 12;
				button12.count = 0;
				button12.address = "a2bm";
				button12.title = context.getResources().getString(R.string.ButtonExit);
				button12.limit = 2;
				this.buttons.add(button12);

				OrderRecord button13 = new OrderRecord();
				button13.kind = 101;
				button13.count = 16;
				button13.address = "a17bm";
				button13.title = context.getResources().getString(R.string.ButtonLunch);
				button13.limit = 70;
				this.buttons.add(button13);

				OrderRecord button14 = new OrderRecord();
				button14.kind = 102;
				button14.count = 17;
				button14.address = "a18bm";
				button14.title = context.getResources().getString(R.string.ButtonRepair);
				button14.limit = 71;
				this.buttons.add(button14);

				OrderRecord button15 = new OrderRecord();
				button15.kind = 103;
				button15.count = 18;
				button15.address = "a19bm";
				button15.title = context.getResources().getString(R.string.ButtonAccident);
				button15.limit = 72;
				this.buttons.add(button15);

				OrderRecord button16 = new OrderRecord();
				button16.kind = 104;
				button16.count = 19;
				button16.address = "a20bm";
				button16.title = context.getResources().getString(R.string.ButtonFree);
				button16.limit = 73;
				this.buttons.add(button16);

				OrderRecord button17 = new OrderRecord();
				button17.kind = 105;
				button17.count = 20;
				button17.address = "a21bm";
				button17.title = context.getResources().getString(R.string.ButtonBusy);
				button17.limit = 74;
				this.buttons.add(button17);

				OrderRecord button18 = new OrderRecord();
				button18.kind = 106;
				button18.count = 23;
				button18.address = "a24bm";
				button18.title = context.getResources().getString(R.string.ButtonHome);
				button18.limit = 75;
				this.buttons.add(button18);

				OrderRecord button19 = new OrderRecord();
				button19.kind = 113;
				button19.count = 21;
				button19.address = "a22bm";
				button19.title = context.getResources().getString(R.string.ButtonOnBoard);
				button19.limit = 90;
				this.buttons.add(button19);

				OrderRecord button20 = new OrderRecord();
				button20.kind = 201;
				button20.count = 14;
				button20.address = "a15bm";
				button20.title = context.getResources().getString(R.string.ButtonNotOut);
				button20.limit = 53;
				this.buttons.add(button20);

				OrderRecord button21 = new OrderRecord();
				button21.kind = 202;
				button21.count = 15;
				button21.address = "a16bm";
				button21.title = context.getResources().getString(R.string.ButtonWAddr);
				button21.limit = 54;
				this.buttons.add(button21);

				OrderRecord button22 = new OrderRecord();
				button22.kind = 203;
				button22.count = 11;
				button22.address = "a12bm";
				button22.title = context.getResources().getString(R.string.Button5min);
				button22.limit = 55;
				this.buttons.add(button22);

				OrderRecord button23 = new OrderRecord();
				button23.kind = 204;
				button23.count = 12;
				button23.address = "a13bm";
				button23.title = context.getResources().getString(R.string.Button10min);
				button23.limit = 56;
				this.buttons.add(button23);

				OrderRecord button24 = new OrderRecord();
				button24.kind = 205;
				button24.count = 13;
				button24.address = "a14bm";
				button24.title = context.getResources().getString(R.string.Button20min);
				button24.limit = 57;
				this.buttons.add(button24);

				OrderRecord button25 = new OrderRecord();
				button25.kind = 206;
				button25.count = 100;
				button25.address = "a5bm";
				button25.title = context.getResources().getString(R.string.ButtonPhoned);
				button25.limit = 52;
				this.buttons.add(button25);

				OrderRecord button26 = new OrderRecord();
				button26.kind = 213;
				button26.count = 22;
				button26.address = "a23bm";
				button26.title = context.getResources().getString(R.string.ButtonAlarm);
				button26.limit = 51;
				this.buttons.add(button26);
			}

		} catch (Exception e) {
			// Any other failure, such as a missing attribute or a null from getConfFile, is logged
			// with the LoadButton prefix and leaves the list partly built.
			ExceptionLogger.appendAndLog(e, new StringBuilder("LoadButton "), "iTaxi");
		}
	}

	/**
	 * Applies movement thresholds from the XML text in config entry 4. Each element directly under
	 * the root is matched by name against eight tags, and its Param attribute, read through
	 * XmlParamReader.getIntAttribute, replaces the matching field. Unknown tags are ignored. An
	 * empty string or a parse error leaves all eight fields as they were, because the method
	 * returns before any assignment.
	 */
	public void loadTimings() {

		Environment.getExternalStorageState();

		String xmltimings = config.getConfFile(4);

		if (!xmltimings.equals("")) {

			Document document = null;

			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(xmltimings));

			try {
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
			} catch (SAXException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return;
			}

			Element doc = document.getDocumentElement();

			// The child list is fetched again on each pass; if a tag appears twice, the later one
			// wins.
			for (int ifor = 0; ifor < doc.getChildNodes().getLength(); ifor++) {
				Node node1 = doc.getChildNodes().item(ifor);

				// Whitespace text nodes are skipped here; other non-element nodes, such as
				// comments (named #comment), pass this test but match no tag.
				if (!node1.getNodeName().equals("#text")) {

					if (node1.getNodeName().equals("TInMoveTime")) {
						// For example, <TInMoveTime Param="15"/> raises moveTimeLimit from its
						// default of 10 to 15.
						this.moveTimeLimit = XmlParamReader.getIntAttribute(node1, "Param");
					}

					if (node1.getNodeName().equals("TInStopTime")) {
						this.stopTimeLimit = XmlParamReader.getIntAttribute(node1, "Param");
					}

					if (node1.getNodeName().equals("TLenDistanceSend")) {
						this.distanceSendLimit = XmlParamReader.getIntAttribute(node1, "Param");
					}

					if (node1.getNodeName().equals("TDeltaAngleSend")) {
						this.deltaAngleLimit = XmlParamReader.getIntAttribute(node1, "Param");
					}

					if (node1.getNodeName().equals("TSpeedExcess")) {
						this.speedExcessLimit = XmlParamReader.getIntAttribute(node1, "Param");
					}

					if (node1.getNodeName().equals("TExcessStop")) {
						this.excessStopLimit = XmlParamReader.getIntAttribute(node1, "Param");
					}

					if (node1.getNodeName().equals("TTimeMoveStatus")) {
						this.moveStatusTime = XmlParamReader.getIntAttribute(node1, "Param");
					}

					if (node1.getNodeName().equals("TTimeStopStatus")) {
						this.stopStatusTime = XmlParamReader.getIntAttribute(node1, "Param");
					}
				}
			}
		}
	}

	/**
	 * The last group passed to getButtonsForGroup; it stays 0 until the first call.
	 */
	public int group = 0;

	/**
	 * Fills the caller's list with copies of the buttons whose kind lies from group*100 to
	 * group*100+98. Group 1 takes 100 to 198, which in the default set means kinds 101 to 106 and
	 * 113; group 0 takes 0 to 98. A kind ending in 99, such as 199, matches no group. Copies keep
	 * the master list safe from edits made by a screen.
	 */
	public void getButtonsForGroup(int group, ArrayList<Object> buttons) {

		this.group = group;

		// The list is cleared even when nothing matches, so an unknown group yields an empty list.
		buttons.clear();

		for (int i = 0; i < this.buttons.size(); i++) {
			if (this.buttons.get(i).kind >= (group * 100) && this.buttons.get(i).kind < (group * 100) + 99) {
				OrderRecord button = new OrderRecord();
				button.title = this.buttons.get(i).title;
				button.count = this.buttons.get(i).count;
				button.kind = this.buttons.get(i).kind;
				button.address = this.buttons.get(i).address;
				button.limit = this.buttons.get(i).limit;
				button.note = this.buttons.get(i).note;
				buttons.add(button);
			}
		}
	}

	/**
	 * Copies the preferences this class exposes into its public fields; it runs at construction
	 * and again on every preference change. Only the two list numbers have a numeric fallback.
	 */
	public void readPreferences() {
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

		this.autoOnTaxometer = this.preferences.getBoolean("AutoOnTaxometr", true);

		Integer.parseInt(this.preferences.getString("UseExtMap", "8"));

		try {
			// The value is stored as a string, so it is parsed; any failure, such as an empty or
			// non-numeric value, gives 15.
			this.historyLoadCount = Integer.parseInt(this.preferences.getString("HistoryOrdersLoad", "15"));
		} catch (Exception e) {
			this.historyLoadCount = 15;
		}

		try {
			this.refreshInterval = Integer.parseInt(this.preferences.getString("TimeRefreshList", "10"));
		} catch (Exception e) {
			this.refreshInterval = 10;
		}

		this.preferences.getBoolean("SetFirstChangeOrders", false);
		if (this.preferences.getBoolean("ListShowTimeOrder", true)) {
			this.showTimeOrder = 1;
		} else {
			this.showTimeOrder = 0;
		}
		if (this.preferences.getBoolean("SilentRefresh", true)) {
			this.silentRefresh = 1;
		} else {
			this.silentRefresh = 0;
		}

		Integer.parseInt(this.preferences.getString("UseInthernalTheme", "0"));

		this.preferences.getBoolean("ThemeUse", false);

		this.preferences.getString("ListDayPath", "");

		this.preferences.getString("ListNightTheme", "");

		this.preferences.getBoolean("EnableNigthTheme", false);

		try {
			format.parse("01.01.2001 " + this.preferences.getString("StartNight", "23:00") + ":00").getTime();
		} catch (ParseException e) {
		}

		try {
			format.parse("01.01.2001 " + this.preferences.getString("EndNight", "07:00") + ":00").getTime();
		} catch (ParseException e) {
		}

		this.screenOn = this.preferences.getBoolean("IsScreenOn", false);

		// There is no fallback here: a non-numeric UseExtPrinter value throws
		// NumberFormatException out of this method, and the first constructor or the listener
		// passes it on.
		this.extPrinterMode = Integer.parseInt(this.preferences.getString("UseExtPrinter", "0"));

		this.preferences.getString("PrintDeviceAddress", "0");

		Integer.parseInt(this.preferences.getString("UseLanterForTaxi", "0"));

		this.preferences.getString("LanternDeviceAddress", "0");
	}

	/**
	 * Ignores which key changed and re-reads every preference field; loadTimings and loadButtons
	 * are not re-run.
	 */
	public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			readPreferences();
		}
	};
}
