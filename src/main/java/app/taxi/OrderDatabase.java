/*
 * Stores the app's local data in one SQLite database opened through the nested OrderDbHelper:
 * queued outgoing packets, orders with their child tables, organizations with their host lists,
 * text and chat messages, tariffs, config files and files to send. Every method except logCursor
 * gets a handle from dbHelper, keeps it in the shared database field, runs its statements and
 * closes the handle before it returns normally. Orders are written in bulk by saveOrders after
 * deleteAllOrders, or singly by addOrder after deleteOrder, and loadOrders rebuilds the same
 * object graph by joining each child table on the IDDD column. Queued packets enter through
 * insertOutCome, come back from loadOutcomes with a 16-byte header, and are then counted or
 * removed by their _id. No statement runs inside an explicit transaction, so each one commits on
 * its own.
 */
package app.taxi;

import android.util.Base64;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.lifecycle.ByteCodec;

import java.util.ArrayList;
import java.util.List;

public class OrderDatabase {
    /**
     * Created once in the constructor. If the helper constructor throws SQLiteException the field
     * stays null, and any later method that calls dbHelper then throws NullPointerException
     * instead of reaching its SQLiteException handler.
     */
    public OrderDbHelper dbHelper = null;
    /**
     * Shared handle that each method overwrites and closes at its end. A method that calls another
     * method of this class, as addOrder calls deleteOrder and saveOrders calls deleteAllOrders,
     * has to fetch the handle again after that call, because the called method has closed it.
     */
    public SQLiteDatabase database;
    /**
     * Used only by loadOutcomes, to turn the Base64 text kept in OutComeBuffer back into bytes and
     * to write the four header integers. It is built with Android's URL_SAFE | NO_PADDING Base64
     * flags.
     */
    public ByteCodec byteCodec = null;
    /**
     * Kept for the SharedPreferences write in activateOrganization; nothing else in this class
     * reads it.
     */
    public Context context = null;

    /**
     * Creating a SQLiteOpenHelper does not open the database file. The file is opened, and
     * onCreate or onUpgrade runs, on the first getWritableDatabase or getReadableDatabase call
     * made by a method below.
     */
    public OrderDatabase(Context context) {
        this.context = context;
        byteCodec = new ByteCodec(context, Base64.URL_SAFE | Base64.NO_PADDING);
        try {
            dbHelper = new OrderDbHelper(context);
        } catch (SQLiteException ex) {
            // The failure is only logged. The object is still constructed, with dbHelper left
            // null.
            DbLogger.logError(ex, new StringBuilder("Ошибка "), "iTaxi_DB");
        }
    }

    /**
     * Sets is_read to 1 on the type-1 text message with this IDMsg, so that loadTextMessages then
     * reports flag 1 for it. An id that matches no row changes nothing. There is no try block, so
     * an SQLiteException reaches the caller.
     */
    public void markTextMsgRead(String idMsg) {
        database = dbHelper.getWritableDatabase();
        String sqlQuery = "UPDATE TextMsg SET is_read=1 WHERE TypeMsg=1 AND IDMsg=?;";
        // The id is passed as a bind argument, so a quote inside it cannot change the statement.
        database.execSQL(sqlQuery, new Object[]{idMsg});
        database.close();
    }

    /**
     * Writes each row of the cursor to the debug log as one line of "column = value; " pairs,
     * taking the column names from the cursor itself, so every lookup finds its column. A SQL NULL
     * comes back from getString as null and is appended as the text null. The cursor is left past
     * its last row, which is why loadOrders calls moveToFirst again after logging.
     */
    public void logCursor(Cursor cursor) {
        if (cursor == null) {
            Log.d("iTaxi_DB", "Cursor is null");
            return;
        }
        // An empty cursor logs nothing at all, not even a marker line, and only a null cursor
        // produces the "Cursor is null" message.
        if (cursor.moveToFirst()) {
            do {
                String[] columnNames = cursor.getColumnNames();
                String str_value = "";
                for (String str_name : columnNames) {
                    str_value = str_value.concat(new StringBuilder(str_name).append(" = ")
                            .append(cursor.getString(cursor.getColumnIndex(str_name)))
                            .append("; ").toString());
                }
                Log.d("iTaxi_DB", str_value);
            } while (cursor.moveToNext());
        }
    }

    /**
     * Records uuid as the current organization in two stores: the org_uuid preference and the
     * is_current flag of TaxiListOrg. The preference is written first, so when the database update
     * throws, the preference already holds the new uuid while the table keeps its old flags.
     */
    public void activateOrganization(String uuid) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("iTaxi", Context.MODE_MULTI_PROCESS);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("org_uuid", uuid);
            // apply schedules an asynchronous write. commit then writes synchronously, so the
            // value is on disk by the time commit returns.
            editor.apply();
            editor.commit();


            database = dbHelper.getWritableDatabase();

            // Every row is cleared before the matching rows are set, so after both statements only
            // rows whose UUID equals uuid carry is_current 1. A uuid that matches no row leaves no
            // organization current. The two UPDATEs commit separately.
            String sqlQuery = "UPDATE TaxiListOrg SET is_current=0;";
            database.execSQL(sqlQuery);
            sqlQuery = "UPDATE TaxiListOrg SET is_current=1 WHERE UUID=?;";
            database.execSQL(sqlQuery, new Object[]{uuid});

            database.close();
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Ошибка ActivateOrg "), "iTaxi_DB");

        }
    }

    /**
     * Queues one outgoing packet in OutCome. It returns the new row's _id, the key that
     * loadOutcomes puts in lastPrintTime and that incrementSendCount and deleteOutCome filter on,
     * or -1 when the insert fails or throws SQLiteException.
     */
    public long insertOutCome(int TypeCommand, int Status, int TimeSendPackets, int NumPacket, int SizeOutData,
                              Boolean CallbackInfoSend, Boolean ControlTimeSend, int MaxWaitTime, Boolean Is_Last_Send,
                              String OutComeBuffer, String InComeBuffer) {
        long res = -1;
        try {
            // Each Boolean flag is stored as 1 for true and 0 for false, because loadOutcomes
            // tests only for == 1. A null Boolean argument fails on unboxing with
            // NullPointerException, which the SQLiteException handler does not catch.
            int Is_Last = 0;
            if (Is_Last_Send) {
                Is_Last = 1;
            }
            int ControlTime = 0;
            if (ControlTimeSend) {
                ControlTime = 1;
            }
            int CallbackInfo = 0;
            if (CallbackInfoSend) {
                CallbackInfo = 1;
            }

            // Only the columns put below are set, and any column left out is NULL in the new row.
            database = dbHelper.getWritableDatabase();
            ContentValues val = new ContentValues();
            val.put("TypeCommand", TypeCommand);
            val.put("Status", Status);
            val.put("TimeSendPackets", TimeSendPackets);
            val.put("NumPacket", NumPacket);
            val.put("SizeOutData", SizeOutData);

            val.put("CallbackInfoSend", CallbackInfo);
            val.put("ControlTimeSend", ControlTime);
            val.put("MaxWaitTime", MaxWaitTime);
            val.put("Is_Last_Send", Is_Last);

            val.put("OutComeBuffer", OutComeBuffer);
            val.put("InComeBuffer", InComeBuffer);

            // Every packet starts with a send count of 0. incrementSendCount raises it, and
            // loadOutcomes hands it back as copies.
            val.put("CountSend", 0);

            // SQLiteDatabase.insert reports a rejected row by returning -1 rather than throwing,
            // so res can be -1 even when the catch block does not run.
            res = database.insert("OutCome", null, val);
            database.close();
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Ошибка "), "iTaxi_DB");
        }
        return (res);
    }

    /**
     * Reads every queued packet and appends one ReceiptSettings per row to Out, in _id order. Each
     * row is numbered from StartNumber upward, and the method returns the next unused number. With
     * StartNumber 10 and three rows, the packets get 10, 11 and 12 and the call returns 13. With
     * an empty table it returns 10 unchanged.
     */
    public int loadOutcomes(ArrayList<Object> Out, int StartNumber) {

        int NumPage = StartNumber;
        try {
            database = dbHelper.getReadableDatabase();
            database.setLockingEnabled(false);
            // ORDER BY 1 sorts on the first selected column, _id, so packets come back oldest
            // first and their numbers follow insertion order.
            String sqlQuery = "SELECT _id,TypeCommand,Status,TimeSendPackets,NumPacket,SizeOutData,CallbackInfoSend,ControlTimeSend,MaxWaitTime,Is_Last_Send,OutComeBuffer,CountSend FROM OutCome ORDER BY 1 ";
            Cursor cursor = database.rawQuery(sqlQuery, new String[]{});
            // No rows means nothing is appended, and the caller gets StartNumber back.
            if (cursor == null || !cursor.moveToFirst()) {
                cursor.close();
                database.close();
                return (NumPage);
            }

            do {

                try {


                    int TypeCommand, SizeOutData;


                    // getColumnIndexOrThrow throws IllegalArgumentException for a missing column,
                    // which the inner SQLiteException handler does not catch. Such an error leaves
                    // the row loop and the method altogether.
                    TypeCommand = cursor.getInt(cursor.getColumnIndexOrThrow("TypeCommand"));
                    SizeOutData = cursor.getInt(cursor.getColumnIndexOrThrow("SizeOutData"));


                    // Each row becomes a fresh settings object, filled with the stored flags,
                    // limits and bytes below.
                    ReceiptSettings MiEnc = new ReceiptSettings();

                    // OutComeBuffer holds the payload as Base64 text, as written by the caller of
                    // insertOutCome. This decode yields the bytes copied after the header.
                    byte[] OutByte = byteCodec.decodeBase64(cursor.getString(cursor.getColumnIndexOrThrow("OutComeBuffer")));

                    MiEnc.retryCount = 0;

                    int ControlTime = cursor.getInt(cursor.getColumnIndexOrThrow("ControlTimeSend"));

                    MiEnc.printLogo = false;
                    // Only a stored 1 turns printLogo on. Any other value, including a NULL that
                    // getInt reads as 0, leaves it false. The same rule applies to useBluetooth
                    // and autoCut below.
                    if (ControlTime == 1) {
                        MiEnc.printLogo = true;
                    }
                    // MaxWaitTime is written as an int by insertOutCome and read back here widened
                    // to long.
                    MiEnc.sessionTime = cursor.getLong(cursor.getColumnIndexOrThrow("MaxWaitTime"));

                    ControlTime = cursor.getInt(cursor.getColumnIndexOrThrow("Is_Last_Send"));

                    // useBluetooth takes its value from the Is_Last_Send column.
                    MiEnc.useBluetooth = false;
                    if (ControlTime == 1) {
                        MiEnc.useBluetooth = true;
                    }
                    ControlTime = cursor.getInt(cursor.getColumnIndexOrThrow("CallbackInfoSend"));

                    // autoCut takes its value from the CallbackInfoSend column.
                    MiEnc.autoCut = false;
                    if (ControlTime == 1) {
                        MiEnc.autoCut = true;
                    }

                    // receiptBytes holds the 16-byte header followed by the payload. SizeOutData
                    // is the whole packet length, header included (as sendPacket stores it), so
                    // with a 100-byte payload it is 116, and paperType is 116 too. The copy below
                    // expects the decoded OutComeBuffer to hold at most SizeOutData - 16 bytes. A
                    // shorter buffer leaves the tail of the array as zero bytes.
                    MiEnc.receiptBytes = new byte[SizeOutData];
                    MiEnc.paperType = SizeOutData;
                    // fontSize carries this row's running packet number, the same value that goes
                    // into the last header integer below.
                    MiEnc.fontSize = NumPage;

                    // copies reports how many times incrementSendCount has run for this row since
                    // insertOutCome stored 0.
                    MiEnc.copies = cursor.getInt(cursor.getColumnIndexOrThrow("CountSend"));

                    // lineWidth carries the command type, which is also the second header integer.
                    MiEnc.lineWidth = TypeCommand;


                    // 16-byte header: total size, command type, 0, packet number
                    byte[] InfoHeader = new byte[16];
                    int pos = 0;
                    // pos moves by 4 after each write, so the four integers land at offsets 0, 4,
                    // 8 and 12 and fill the 16-byte header exactly.
                    byteCodec.writeInt(InfoHeader, pos, SizeOutData);
                    pos += 4;
                    byteCodec.writeInt(InfoHeader, pos, TypeCommand);
                    pos += 4;
                    byteCodec.writeInt(InfoHeader, pos, 0);
                    pos += 4;
                    byteCodec.writeInt(InfoHeader, pos, NumPage);
                    pos += 4;

                    // The header fills bytes 0 to 15, and the loop places payload byte i at index
                    // i + 16. With a 100-byte payload, OutByte[0] lands at index 16 and
                    // OutByte[99] at index 115.
                    System.arraycopy(InfoHeader, 0, MiEnc.receiptBytes, 0, 16);
                    for (int i = 0; i < OutByte.length; i++) {
                        MiEnc.receiptBytes[i + 16] = OutByte[i];
                    }

                    // lastPrintTime holds the row's _id, the key that incrementSendCount and
                    // deleteOutCome take as their argument.
                    MiEnc.lastPrintTime = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

                    Out.add(MiEnc);

                } catch (SQLiteException ex) {

                }
                // The counter advances once per row, outside the inner try, so a row whose reads
                // threw SQLiteException still uses up its number and the rows after it keep their
                // positions.
                NumPage++;
            } while (cursor.moveToNext());

            cursor.close();
            database.close();
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Ошибка LoadBuffers "), "iTaxi_DB");
        }
        return (NumPage);
    }

    /**
     * Rebuilds every stored order and appends it to allOrders, with one VersionInfo per order
     * appended to allParams in the same step. Each order row is read first, then eight child
     * tables are queried by its IDDD and their rows go into the matching lists of the order's
     * details. An SQLiteException anywhere ends the whole load, and orders appended before it stay
     * in both lists.
     */
    public void loadOrders(ArrayList<OrderInfo> allOrders, ArrayList<Object> allParams) {

        Log.d("iTaxi_DB", "LoadOrders");
        try {
            database = dbHelper.getReadableDatabase();
            database.setLockingEnabled(false);
            OrderInfo NewOrder;
            TariffInfo SaveEquip;
            AccountInfo SaveAccount;
            TariffData SaveContol;
            LabelInfo SaveButton;
            MenuNode IncludeStatMove;
            MenuNode IncludeStatMove2;

            // Orders come back in ascending TimePodachi order, which is the createdTime the save
            // methods write, not in insertion order.
            String sqlQuery = "SELECT * FROM Orders ORDER BY TimePodachi ";
            Cursor cursor = database.rawQuery(sqlQuery, new String[]{});
            // An empty Orders table leaves both lists untouched.
            if (cursor == null || !cursor.moveToFirst()) {
                cursor.close();
                database.close();
                Log.d("iTaxi_DB", "LoadOrders DONE");
                return;
            }

            do {
                NewOrder = new OrderInfo();
                NewOrder.details = new OrderDetails();
                // Only these three lists are created here. options, reviews, services, stops and
                // the five id lists are filled with add below, so a new OrderDetails must already
                // provide them as non-null.
                NewOrder.details.extraList = new ArrayList<Object>();
                NewOrder.details.history = new ArrayList<Object>();
                NewOrder.details.extraItems = new ArrayList<Object>();
                // IDDD is the order key. The same value selects the order's rows in every child
                // query below.
                NewOrder.details.orderId = cursor.getString(cursor.getColumnIndexOrThrow("IDDD"));

                Log.d("iTaxi_DB", "Start LoadOrder" + NewOrder.details.orderId);

                // Both save methods write 0 into TimeCloseText and TimeOffSound, so rows written
                // by this class always load with statusCode and stateCode equal to 0.
                NewOrder.details.statusCode = cursor.getInt(cursor.getColumnIndexOrThrow("TimeCloseText"));
                NewOrder.details.stateCode = cursor.getInt(cursor.getColumnIndexOrThrow("TimeOffSound"));


                // The Status column fills both details.typeId and the order's own state field, so
                // the two start out equal after a load.
                NewOrder.details.typeId = cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                NewOrder.state = NewOrder.details.typeId;
                NewOrder.details.phone = cursor.getString(cursor.getColumnIndexOrThrow("TypeExtOrder"));
                NewOrder.details.orderNote = cursor.getString(cursor.getColumnIndexOrThrow("Tarif_ID"));
                NewOrder.details.pickupLat = cursor.getFloat(cursor.getColumnIndexOrThrow("LatitudeFrom"));
                NewOrder.details.pickupLng = cursor.getFloat(cursor.getColumnIndexOrThrow("LongitudeFrom"));

                NewOrder.details.destLat = cursor.getFloat(cursor.getColumnIndexOrThrow("LatitudeTo"));
                NewOrder.details.destLng = cursor.getFloat(cursor.getColumnIndexOrThrow("LongitudeTo"));

                NewOrder.details.createdTime = cursor.getLong(cursor.getColumnIndexOrThrow("TimePodachi"));
                NewOrder.details.startTime = cursor.getLong(cursor.getColumnIndexOrThrow("InAddressTime"));
                NewOrder.details.endTime = cursor.getLong(cursor.getColumnIndexOrThrow("StartOrderTime"));
                NewOrder.details.distance = cursor.getInt(cursor.getColumnIndexOrThrow("DistanceStart"));
                NewOrder.details.orderNote = cursor.getString(cursor.getColumnIndexOrThrow("Tarif_ID"));

                NewOrder.details.clientId = cursor.getInt(cursor.getColumnIndexOrThrow("Type_Pay"));
                NewOrder.details.driverName = cursor.getString(cursor.getColumnIndexOrThrow("Type_Pay_Name"));
                // The save methods write details.latitude into MoneyPay and details.longitude into
                // PreCalcMoney, and this mapping reverses that.
                NewOrder.details.latitude = cursor.getFloat(cursor.getColumnIndexOrThrow("MoneyPay"));
                NewOrder.details.longitude = cursor.getFloat(cursor.getColumnIndexOrThrow("PreCalcMoney"));
                // rate is read from the same PreCalcMoney column as longitude, so after a reload
                // the two hold the same number.
                NewOrder.details.rate = cursor.getFloat(cursor.getColumnIndexOrThrow("PreCalcMoney"));

                NewOrder.details.discount = cursor.getFloat(cursor.getColumnIndexOrThrow("MaxPayLimit"));

                NewOrder.details.priority = cursor.getInt(cursor.getColumnIndexOrThrow("NearestTime"));

                NewOrder.details.fare = cursor.getFloat(cursor.getColumnIndexOrThrow("DistanceEnd"));
                NewOrder.details.updatedTime = cursor.getLong(cursor.getColumnIndexOrThrow("TimeDial"));
                NewOrder.details.sortIndex = cursor.getInt(cursor.getColumnIndexOrThrow("TimeMove"));
                NewOrder.details.groupIndex = cursor.getInt(cursor.getColumnIndexOrThrow("TimeStop"));
                NewOrder.details.bonus = cursor.getFloat(cursor.getColumnIndexOrThrow("MoneyDelta"));
                NewOrder.details.mode = cursor.getInt(cursor.getColumnIndexOrThrow("WhoPayCard"));
                NewOrder.details.levelCode = cursor.getInt(cursor.getColumnIndexOrThrow("WaitPayCard"));
                NewOrder.details.queueTime = cursor.getInt(cursor.getColumnIndexOrThrow("LastTimeUpdate"));
                NewOrder.details.pointIndex = cursor.getInt(cursor.getColumnIndexOrThrow("NotActivateTaxo"));
                NewOrder.details.flag = cursor.getInt(cursor.getColumnIndexOrThrow("Is_sign_user"));
                NewOrder.details.tag = cursor.getString(cursor.getColumnIndexOrThrow("Is_sign_user_header"));

                NewOrder.details.address = cursor.getString(cursor.getColumnIndexOrThrow("name_client"));
                NewOrder.details.addressExtra = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                NewOrder.details.zone = cursor.getString(cursor.getColumnIndexOrThrow("good_order"));
                NewOrder.details.zoneExtra = cursor.getString(cursor.getColumnIndexOrThrow("bad_order"));

                NewOrder.details.stopCount = cursor.getInt(cursor.getColumnIndexOrThrow("Auction_enable"));
                NewOrder.details.sumA = cursor.getFloat(cursor.getColumnIndexOrThrow("Auction_Step"));

                NewOrder.details.sumB = cursor.getFloat(cursor.getColumnIndexOrThrow("Auction_MinMoney"));
                NewOrder.details.cost = cursor.getFloat(cursor.getColumnIndexOrThrow("Auction_money"));

                NewOrder.details.flagCount = cursor.getInt(cursor.getColumnIndexOrThrow("Chat_enable"));
                NewOrder.details.totalDistance = cursor.getDouble(cursor.getColumnIndexOrThrow("Money_PayID1"));
                NewOrder.details.totalTime = cursor.getDouble(cursor.getColumnIndexOrThrow("Money_PayID2"));

                NewOrder.details.passengerCount = cursor.getInt(cursor.getColumnIndexOrThrow("TypePayID1"));
                NewOrder.details.childCount = cursor.getInt(cursor.getColumnIndexOrThrow("TypePayID2"));
                NewOrder.details.weight = cursor.getFloat(cursor.getColumnIndexOrThrow("Subvention"));
                NewOrder.details.selectedIndex = cursor.getInt(cursor.getColumnIndexOrThrow("SubventionColor"));
                NewOrder.details.tip = cursor.getFloat(cursor.getColumnIndexOrThrow("add_money_client"));
                NewOrder.details.routeIndex = cursor.getInt(cursor.getColumnIndexOrThrow("add_money_client_Color"));


                NewOrder.details.label = cursor.getString(cursor.getColumnIndexOrThrow("TextTrf"));

                NewOrder.details.remark = cursor.getString(cursor.getColumnIndexOrThrow("PhoneClient"));
                NewOrder.details.extraNote = cursor.getString(cursor.getColumnIndexOrThrow("PhoneDisp"));


                // Only saveOrders writes ClientPayViaMobileAppl. A row written by addOrder has
                // NULL there, which getInt reads as 0.
                NewOrder.details.rateIndex = cursor.getInt(cursor.getColumnIndexOrThrow("ClientPayViaMobileAppl"));
                NewOrder.details.showTaxometr = cursor.getInt(cursor.getColumnIndexOrThrow("ShowTaxometr"));
                NewOrder.details.planNumFlights = cursor.getInt(cursor.getColumnIndexOrThrow("PlanNumFlights"));
                NewOrder.details.realNumFlights = cursor.getInt(cursor.getColumnIndexOrThrow("RealNumFlights"));

                // The save methods put a Boolean for is_dial, which the platform binds as 1 or 0.
                // Only 1 maps back to true.
                int DataInt = cursor.getInt(cursor.getColumnIndexOrThrow("is_dial"));
                NewOrder.details.isDial = false;
                if (DataInt == 1) {
                    NewOrder.details.isDial = true;
                }
                NewOrder.details.comment = cursor.getString(cursor.getColumnIndexOrThrow("HtmlText"));

                NewOrder.details.payType = cursor.getString(cursor.getColumnIndexOrThrow("Start"));
                NewOrder.details.carClass = cursor.getString(cursor.getColumnIndexOrThrow("start_region"));
                NewOrder.details.startAdminRegion = cursor.getString(cursor.getColumnIndexOrThrow("start_admin_region"));
                NewOrder.details.adultCount = cursor.getInt(cursor.getColumnIndexOrThrow("is_check_print"));
                NewOrder.details.luggageCount = cursor.getInt(cursor.getColumnIndexOrThrow("time_wait_check_print"));
                NewOrder.details.comments = cursor.getString(cursor.getColumnIndexOrThrow("Stop"));
                NewOrder.details.cardNumber = cursor.getString(cursor.getColumnIndexOrThrow("Comment"));
                NewOrder.details.statusText = cursor.getString(cursor.getColumnIndexOrThrow("PatternCheck"));

                // Margin rows come back sorted by TypeMargin, so extraList is grouped by margin
                // type rather than kept in the order the save loop wrote it.
                String sqlInside = "SELECT _id,IDDD,TypeMargin,MarginCaption,ID,StartTime,EndTime,StartTimeT,EndTimeT,Money,StartMinuteActivate,FlagActivate,MinuteLen,MinuteStart,RunLen,RunStart,ZoneIn_ID,ZoneNotIn_ID,InZone,LastTimeEvents,TotalTimeZone,TotalDistZone,UseNotGPS,MarginRound_ID FROM Margin WHERE IDDD=? ORDER BY TypeMargin";
                // The order id is passed as a bind argument. A margin row is attached only when
                // its IDDD text equals the order's IDDD exactly.
                Cursor cursorInside1 = database.rawQuery(sqlInside, new String[]{cursor.getString(cursor.getColumnIndexOrThrow("IDDD"))});
                if (cursorInside1 != null && cursorInside1.moveToFirst()) {
                    do {

                        TripRecord DynamicMarginControl = new TripRecord();
                        DynamicMarginControl.code = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("TypeMargin"));
                        DynamicMarginControl.label = cursorInside1.getString(cursorInside1.getColumnIndexOrThrow("MarginCaption"));
                        DynamicMarginControl.count = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("ID"));
                        DynamicMarginControl.rank = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("StartTime"));
                        DynamicMarginControl.level = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("EndTime"));
                        DynamicMarginControl.startTime = cursorInside1.getLong(cursorInside1.getColumnIndexOrThrow("StartTimeT"));
                        DynamicMarginControl.endTime = cursorInside1.getLong(cursorInside1.getColumnIndexOrThrow("EndTimeT"));
                        DynamicMarginControl.distance = cursorInside1.getDouble(cursorInside1.getColumnIndexOrThrow("Money"));
                        DynamicMarginControl.price = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("StartMinuteActivate"));
                        DynamicMarginControl.seats = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("FlagActivate"));

                        DynamicMarginControl.latitudeDelta = cursorInside1.getDouble(cursorInside1.getColumnIndexOrThrow("MinuteLen"));
                        DynamicMarginControl.longitudeDelta = cursorInside1.getDouble(cursorInside1.getColumnIndexOrThrow("MinuteStart"));

                        DynamicMarginControl.minFare = cursorInside1.getDouble(cursorInside1.getColumnIndexOrThrow("RunLen"));
                        DynamicMarginControl.maxFare = cursorInside1.getDouble(cursorInside1.getColumnIndexOrThrow("RunStart"));
                        DynamicMarginControl.bonus = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("ZoneIn_ID"));
                        DynamicMarginControl.hour = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("ZoneNotIn_ID"));
                        // minute is set to 3 and timestamp to the current time here. The InZone
                        // and LastTimeEvents values that the save methods and updateOrdersFinance
                        // write are not read back.
                        DynamicMarginControl.minute = 3;
                        DynamicMarginControl.timestamp = System.currentTimeMillis();
                        DynamicMarginControl.timestamp = System.currentTimeMillis();
                        // rate and duration come from TotalDistZone and TotalTimeZone, the two
                        // totals that updateOrdersFinance keeps current between full saves.
                        DynamicMarginControl.rate = cursorInside1.getDouble(cursorInside1.getColumnIndexOrThrow("TotalDistZone"));
                        DynamicMarginControl.duration = cursorInside1.getLong(cursorInside1.getColumnIndexOrThrow("TotalTimeZone"));
                        DynamicMarginControl.flag = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("UseNotGPS"));
                        DynamicMarginControl.mode = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("MarginRound_ID"));
                        Log.d("iTaxi_DB", "LOAD DynamicMarginControl.Name:" + DynamicMarginControl.label + " ID:" + DynamicMarginControl.count);
                        NewOrder.details.extraList.add(DynamicMarginControl);
                    }
                    while (cursorInside1.moveToNext());
                }
                cursorInside1.close();

                //EquipActivate
                sqlInside = "SELECT *  FROM EquipActivate WHERE IDDD=? ORDER BY 1";
                cursorInside1 = database.rawQuery(sqlInside, new String[]{cursor.getString(cursor.getColumnIndexOrThrow("IDDD"))});
                // Dumps the EquipActivate rows to the debug log. That leaves the cursor past its
                // end, and the moveToFirst call on the next line rewinds it before the rows are
                // read.
                logCursor(cursorInside1);
                if (cursorInside1 != null && cursorInside1.moveToFirst()) {
                    do {
                        SaveEquip = new TariffInfo();
                        SaveEquip.id = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("ID"));
                        SaveEquip.title = cursorInside1.getString(cursorInside1.getColumnIndexOrThrow("Name"));
                        SaveEquip.rate = cursorInside1.getFloat(cursorInside1.getColumnIndexOrThrow("Money"));
                        SaveEquip.limit = cursorInside1.getFloat(cursorInside1.getColumnIndexOrThrow("Percent"));
                        SaveEquip.index = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("DispActivate"));
                        SaveEquip.count = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("is_enabled"));

                        SaveEquip.kind = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("is_TableClientInfo"));

                        SaveEquip.code = cursorInside1.getString(cursorInside1.getColumnIndexOrThrow("TableInfo"));

                        NewOrder.details.history.add(SaveEquip);
                    }
                    while (cursorInside1.moveToNext());
                }
                cursorInside1.close();

                sqlInside = "SELECT *  FROM Accounts WHERE IDDD=? ORDER BY 1";
                // This query binds the orderId field instead of fetching IDDD from the cursor
                // again. Both hold the same string, read from the same column above.
                cursorInside1 = database.rawQuery(sqlInside, new String[]{NewOrder.details.orderId});
                if (cursorInside1 != null && cursorInside1.moveToFirst()) {
                    do {

                        SaveAccount = new AccountInfo();
                        SaveAccount.typePayId = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("TypePay_ID"));
                        SaveAccount.comment = cursorInside1.getString(cursorInside1.getColumnIndexOrThrow("Comment"));
                        SaveAccount.balance = cursorInside1.getDouble(cursorInside1.getColumnIndexOrThrow("Balance"));
                        SaveAccount.limitBalance = cursorInside1.getDouble(cursorInside1.getColumnIndexOrThrow("LimitBalance"));
                        SaveAccount.id = cursorInside1.getString(cursorInside1.getColumnIndexOrThrow("ID"));

                        NewOrder.details.extraItems.add(SaveAccount);
                    }
                    while (cursorInside1.moveToNext());
                }
                cursorInside1.close();
                //ControlPointStatus
                sqlInside = "SELECT *  FROM ControlPointStatus WHERE IDDD=? ORDER BY 1";
                cursorInside1 = database.rawQuery(sqlInside, new String[]{cursor.getString(cursor.getColumnIndexOrThrow("IDDD"))});
                if (cursorInside1 != null && cursorInside1.moveToFirst()) {
                    do {

                        // Each control-point row becomes a TariffData in options, with Status,
                        // Lat, Long and Radius mapped to zoneId, basePrice, pricePerKm and
                        // pricePerMinute, the same pairing the save methods use in reverse.
                        SaveContol = new TariffData();
                        SaveContol.zoneId = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("Status"));
                        SaveContol.basePrice = cursorInside1.getFloat(cursorInside1.getColumnIndexOrThrow("Lat"));
                        SaveContol.pricePerKm = cursorInside1.getFloat(cursorInside1.getColumnIndexOrThrow("Long"));
                        SaveContol.pricePerMinute = cursorInside1.getFloat(cursorInside1.getColumnIndexOrThrow("Radius"));
                        SaveContol.minFare = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("ContolExit"));
                        SaveContol.waitTime = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("is_use"));
                        NewOrder.details.options.add(SaveContol);
                    }
                    while (cursorInside1.moveToNext());
                }
                cursorInside1.close();
                //IncludeStatMoveToStat 1
                sqlInside = "SELECT *  FROM IncludeStatMoveToStat WHERE ParentID=0 AND IDDD=? ORDER BY 1";
                cursorInside1 = database.rawQuery(sqlInside, new String[]{cursor.getString(cursor.getColumnIndexOrThrow("IDDD"))});
                if (cursorInside1 != null && cursorInside1.moveToFirst()) {
                    do {

                        IncludeStatMove = new MenuNode();
                        IncludeStatMove.kind = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("ID"));
                        IncludeStatMove.state = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("StatusID"));
                        IncludeStatMove.count = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("ToStatusID"));
                        IncludeStatMove.index = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("ButtonPos"));
                        IncludeStatMove.limit = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("WaitTime"));
                        IncludeStatMove.label = cursorInside1.getString(cursorInside1.getColumnIndexOrThrow("AlarmMessage"));
                        NewOrder.details.reviews.add(IncludeStatMove);

                        // Children are found by the parent's ID, read into kind, which is joined
                        // into the SQL as a plain integer. The hierarchy is read to two levels
                        // only, and a row whose ParentID names a child is never fetched.
                        String sqlInside2 = "SELECT * FROM IncludeStatMoveToStat WHERE ParentID=" + IncludeStatMove.kind + " AND IDDD=? ORDER BY 1";
                        Cursor cursorInside2 = database.rawQuery(sqlInside2, new String[]{cursor.getString(cursor.getColumnIndexOrThrow("IDDD"))});
                        if (cursorInside2 != null && cursorInside2.moveToFirst()) {
                            do {
                                IncludeStatMove2 = new MenuNode();
                                IncludeStatMove2.kind = cursorInside2.getInt(cursorInside2.getColumnIndexOrThrow("ID"));
                                IncludeStatMove2.state = cursorInside2.getInt(cursorInside2.getColumnIndexOrThrow("StatusID"));
                                IncludeStatMove2.count = cursorInside2.getInt(cursorInside2.getColumnIndexOrThrow("ToStatusID"));
                                IncludeStatMove2.index = cursorInside2.getInt(cursorInside2.getColumnIndexOrThrow("ButtonPos"));
                                IncludeStatMove2.limit = cursorInside2.getInt(cursorInside2.getColumnIndexOrThrow("WaitTime"));
                                IncludeStatMove2.label = cursorInside2.getString(cursorInside2.getColumnIndexOrThrow("AlarmMessage"));
                                // The children list is filled with add and is not created here, so
                                // a new MenuNode has to provide it.
                                IncludeStatMove.children.add(IncludeStatMove2);
                            }
                            while (cursorInside2.moveToNext());
                        }
                        cursorInside2.close();
                    }
                    while (cursorInside1.moveToNext());
                }
                cursorInside1.close();
                //OrderCalcAddButton
                sqlInside = "SELECT *  FROM OrderCalcAddButton WHERE IDDD=? ORDER BY 1";
                cursorInside1 = database.rawQuery(sqlInside, new String[]{cursor.getString(cursor.getColumnIndexOrThrow("IDDD"))});
                if (cursorInside1 != null && cursorInside1.moveToFirst()) {
                    do {
                        SaveButton = new LabelInfo();
                        SaveButton.label = cursorInside1.getString(cursorInside1.getColumnIndexOrThrow("Name"));
                        SaveButton.value = cursorInside1.getString(cursorInside1.getColumnIndexOrThrow("IconName"));
                        SaveButton.hint = cursorInside1.getString(cursorInside1.getColumnIndexOrThrow("Url"));
                        NewOrder.details.services.add(SaveButton);
                    }
                    while (cursorInside1.moveToNext());
                }
                cursorInside1.close();
                //ControlTaxoStatus
                sqlInside = "SELECT *  FROM ControlTaxoStatus WHERE IDDD=? ORDER BY 1";
                cursorInside1 = database.rawQuery(sqlInside, new String[]{cursor.getString(cursor.getColumnIndexOrThrow("IDDD"))});
                if (cursorInside1 != null && cursorInside1.moveToFirst()) {
                    do {
                        // The Type column picks the target list: 1 tariffIds, 2 zoneIds, 3
                        // routeIds, 4 stopIds, 5 pointIds. A row with Type 3 and Status 17 adds 17
                        // to routeIds. Any other Type value is dropped. These codes must match the
                        // ones the save methods write.
                        if (cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("Type")) == 1) {
                            NewOrder.details.tariffIds.add(cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("Status")));
                        }
                        if (cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("Type")) == 2) {
                            NewOrder.details.zoneIds.add(cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("Status")));
                        }
                        if (cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("Type")) == 3) {
                            NewOrder.details.routeIds.add(cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("Status")));
                        }
                        if (cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("Type")) == 4) {
                            NewOrder.details.stopIds.add(cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("Status")));
                        }
                        if (cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("Type")) == 5) {
                            NewOrder.details.pointIds.add(cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("Status")));
                        }
                    }
                    while (cursorInside1.moveToNext());
                }
                cursorInside1.close();
                //OrderEndAdres
                sqlInside = "SELECT *  FROM OrderEndAdrs WHERE IDDD=? ORDER BY ord";
                cursorInside1 = database.rawQuery(sqlInside, new String[]{cursor.getString(cursor.getColumnIndexOrThrow("IDDD"))});
                if (cursorInside1 != null && cursorInside1.moveToFirst()) {
                    do {
                        AddressPoint OneAdres = new AddressPoint();
                        OneAdres.id = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("ID"));
                        OneAdres.orderNum = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("ord"));
                        OneAdres.id = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("ID"));
                        OneAdres.isControlAdr = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("is_control_adr"));
                        OneAdres.stopEnd = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("stop_end"));
                        OneAdres.timeAlert = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("time_alert"));
                        OneAdres.homeId = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("home_id"));
                        OneAdres.latitude = cursorInside1.getFloat(cursorInside1.getColumnIndexOrThrow("latitude"));
                        OneAdres.longitude = cursorInside1.getFloat(cursorInside1.getColumnIndexOrThrow("longitude"));
                        OneAdres.radiusControl = cursorInside1.getFloat(cursorInside1.getColumnIndexOrThrow("radius_control"));
                        OneAdres.region = cursorInside1.getString(cursorInside1.getColumnIndexOrThrow("region"));
                        OneAdres.adminRegion = cursorInside1.getString(cursorInside1.getColumnIndexOrThrow("admin_region"));
                        OneAdres.street = cursorInside1.getString(cursorInside1.getColumnIndexOrThrow("street"));
                        OneAdres.home = cursorInside1.getString(cursorInside1.getColumnIndexOrThrow("home"));
                        OneAdres.fullAdr = cursorInside1.getString(cursorInside1.getColumnIndexOrThrow("full_adr"));
                        OneAdres.comment = cursorInside1.getString(cursorInside1.getColumnIndexOrThrow("comment"));
                        NewOrder.details.stops.add(OneAdres);
                    }
                    while (cursorInside1.moveToNext());
                }
                cursorInside1.close();

                // One VersionInfo is made per order, carrying the order id with status and code
                // set to 1 and both times set to now.
                VersionInfo info = new VersionInfo();
                info.text = NewOrder.details.orderId;
                info.status = 1;
                info.code = 1;
                info.startMs = System.currentTimeMillis();
                info.endMs = System.currentTimeMillis();
                // The two lists grow in step, so if they were the same length on entry, the order
                // at index i in allOrders pairs with the info at index i in allParams.
                allOrders.add(NewOrder);
                allParams.add(info);
                Log.d("iTaxi_DB", "End LoadOrder " + NewOrder.details.orderId);
            } while (cursor.moveToNext());
            cursor.close();
            database.close();
            Log.d("iTaxi_DB", "LoadOrders DONE");
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Ошибка LoadOrders "), "iTaxi1");
        }
    }

    /**
     * Replaces the stored copy of the single order whose id equals IDDD, writing its Orders row
     * and all its child rows from the in-memory list. If no order in the list has that id, the
     * order's rows are only deleted.
     */
    public void addOrder(ArrayList<OrderInfo> allOrders, String IDDD) {

        Log.d("iTaxi_DB", "AddOrder " + IDDD);
        try {
            // This call opens and closes the shared handle on its own, so it has to run before
            // getWritableDatabase below. Run afterwards, it would close the handle this method
            // writes through. Deleting first also keeps a re-added order from getting a second set
            // of rows.
            deleteOrder(IDDD);
            database = dbHelper.getWritableDatabase();
            OrderInfo NewOrder;
            TripRecord OneOrdTrf;
            TariffInfo SaveEquip;
            AccountInfo SaveAccount;
            TariffData SaveContol;
            LabelInfo Button;
            MenuNode IncludeStatMove;
            MenuNode IncludeStatMove2;

            // The whole list is scanned. If several entries share the id, each one is written, and
            // an entry with a null orderId throws NullPointerException at the equals check.
            for (int i = 0; i < allOrders.size(); i++) {
                NewOrder = allOrders.get(i);
                // only the order with the given id is written
                if (!NewOrder.details.orderId.equals(IDDD)) {
                    continue;
                }
                ContentValues val = new ContentValues();
                // Type, StatusVisible, TimeCloseText and TimeOffSound get fixed values, whatever
                // the order holds. That is why loadOrders reads statusCode and stateCode back as
                // 0.
                val.put("Type", 0);
                val.put("StatusVisible", 1);
                val.put("IDDD", NewOrder.details.orderId);
                val.put("TimeCloseText", 0);
                val.put("TimeOffSound", 0);
                val.put("Status", NewOrder.details.typeId);
                val.put("Tarif_ID", NewOrder.details.orderNote);
                val.put("LatitudeFrom", NewOrder.details.pickupLat);
                val.put("LongitudeFrom", NewOrder.details.pickupLng);
                val.put("LatitudeTo", NewOrder.details.destLat);
                val.put("LongitudeTo", NewOrder.details.destLng);
                val.put("TimePodachi", NewOrder.details.createdTime);
                val.put("InAddressTime", NewOrder.details.startTime);
                val.put("StartOrderTime", NewOrder.details.endTime);
                val.put("DistanceStart", NewOrder.details.distance);
                val.put("Type_Pay", NewOrder.details.clientId);
                val.put("Type_Pay_Name", NewOrder.details.driverName);
                val.put("MoneyPay", NewOrder.details.latitude);
                val.put("PreCalcMoney", NewOrder.details.longitude);
                val.put("MaxPayLimit", NewOrder.details.discount);
                val.put("TypeExtOrder", NewOrder.details.phone);
                val.put("Money_PayID1", NewOrder.details.totalDistance);
                val.put("Money_PayID2", NewOrder.details.totalTime);
                val.put("TypePayID1", NewOrder.details.passengerCount);
                val.put("TypePayID2", NewOrder.details.childCount);
                val.put("Auction_enable", NewOrder.details.stopCount);
                val.put("Auction_Step", NewOrder.details.sumA);
                val.put("Auction_MinMoney", NewOrder.details.sumB);
                val.put("Auction_money", NewOrder.details.cost);
                val.put("Chat_enable", NewOrder.details.flagCount);
                val.put("is_check_print", NewOrder.details.adultCount);
                val.put("time_wait_check_print", NewOrder.details.luggageCount);
                val.put("name_client", NewOrder.details.address);
                val.put("url", NewOrder.details.addressExtra);
                val.put("good_order", NewOrder.details.zone);
                val.put("bad_order", NewOrder.details.zoneExtra);
                val.put("Subvention", NewOrder.details.weight);
                val.put("SubventionColor", NewOrder.details.selectedIndex);
                val.put("add_money_client", NewOrder.details.tip);
                val.put("add_money_client_Color", NewOrder.details.routeIndex);
                val.put("ShowTaxometr", NewOrder.details.showTaxometr);
                val.put("PlanNumFlights", NewOrder.details.planNumFlights);
                val.put("RealNumFlights", NewOrder.details.realNumFlights);
                val.put("Is_sign_user", NewOrder.details.flag);
                val.put("Is_sign_user_header", NewOrder.details.tag);
                val.put("TextTrf", NewOrder.details.label);
                val.put("PhoneClient", NewOrder.details.remark);
                val.put("PhoneDisp", NewOrder.details.extraNote);
                val.put("WhoPayCard", NewOrder.details.mode);
                val.put("WaitPayCard", NewOrder.details.levelCode);
                val.put("NearestTime", NewOrder.details.priority);
                val.put("DistanceEnd", NewOrder.details.fare);
                val.put("TimeDial", NewOrder.details.updatedTime);
                val.put("TimeMove", NewOrder.details.sortIndex);
                val.put("TimeStop", NewOrder.details.groupIndex);
                val.put("MoneyDelta", NewOrder.details.bonus);
                val.put("LastTimeUpdate", NewOrder.details.queueTime);
                val.put("NotActivateTaxo", NewOrder.details.pointIndex);
                // The platform binds a Boolean value as 1 or 0, which is the form loadOrders
                // compares against 1.
                val.put("is_dial", NewOrder.details.isDial);
                val.put("HtmlText", NewOrder.details.comment);
                val.put("PatternCheck", NewOrder.details.statusText);
                val.put("Start", NewOrder.details.payType);
                val.put("start_region", NewOrder.details.carClass);
                val.put("start_admin_region", NewOrder.details.startAdminRegion);
                val.put("Stop", NewOrder.details.comments);
                val.put("Comment", NewOrder.details.cardNumber);
                // ClientPayViaMobileAppl is not put here, so this row keeps NULL there, while
                // saveOrders writes rateIndex into it.
                database.insert("Orders", null, val);

                for (int j = 0; j < NewOrder.details.extraList.size(); j++) {
                    OneOrdTrf = (TripRecord) NewOrder.details.extraList.get(j);
                    // One ContentValues serves every child row. clear() runs before each row so
                    // that columns of the previous table or row do not end up in this insert.
                    val.clear();
                    val.put("IDDD", NewOrder.details.orderId);
                    val.put("TypeMargin", OneOrdTrf.code);
                    val.put("MarginCaption", OneOrdTrf.label);
                    val.put("ID", OneOrdTrf.count);
                    val.put("StartTime", OneOrdTrf.rank);
                    val.put("EndTime", OneOrdTrf.level);
                    val.put("StartTimeT", OneOrdTrf.startTime);
                    val.put("EndTimeT", OneOrdTrf.endTime);
                    val.put("Money", OneOrdTrf.distance);
                    val.put("StartMinuteActivate", OneOrdTrf.price);
                    val.put("FlagActivate", OneOrdTrf.seats);
                    val.put("MinuteLen", OneOrdTrf.latitudeDelta);
                    val.put("MinuteStart", OneOrdTrf.longitudeDelta);
                    val.put("RunLen", OneOrdTrf.minFare);
                    val.put("RunStart", OneOrdTrf.maxFare);
                    val.put("ZoneIn_ID", OneOrdTrf.bonus);
                    val.put("ZoneNotIn_ID", OneOrdTrf.hour);
                    val.put("InZone", OneOrdTrf.minute);
                    val.put("LastTimeEvents", OneOrdTrf.timestamp);
                    val.put("TotalDistZone", OneOrdTrf.rate);
                    val.put("TotalTimeZone", OneOrdTrf.duration);
                    val.put("UseNotGPS", OneOrdTrf.flag);
                    val.put("MarginRound_ID", OneOrdTrf.mode);
                    Log.d("iTaxi_DB", "ADD DynamicMarginControl.ID:" + OneOrdTrf.count + " MarginCaption:" + OneOrdTrf.label);
                    database.insert("Margin", null, val);
                }

                for (int j = 0; j < NewOrder.details.history.size(); j++) {
                    SaveEquip = (TariffInfo) NewOrder.details.history.get(j);
                    val.clear();
                    val.put("IDDD", NewOrder.details.orderId);
                    val.put("ID", SaveEquip.id);
                    val.put("Name", SaveEquip.title);
                    val.put("Money", SaveEquip.rate);
                    val.put("Percent", SaveEquip.limit);
                    val.put("DispActivate", SaveEquip.index);
                    val.put("is_enabled", SaveEquip.count);
                    val.put("is_TableClientInfo", SaveEquip.kind);
                    val.put("TableInfo", SaveEquip.code);
                    database.insert("EquipActivate", null, val);
                }

                for (int j = 0; j < NewOrder.details.extraItems.size(); j++) {
                    SaveAccount = (AccountInfo) NewOrder.details.extraItems.get(j);
                    val.clear();
                    // Joining with "" turns the id into text, and a null id would be stored as the
                    // string "null".
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    val.put("ID", "" + SaveAccount.id);
                    val.put("Comment", SaveAccount.comment);
                    val.put("TypePay_ID", SaveAccount.typePayId);
                    val.put("Balance", SaveAccount.balance);
                    val.put("LimitBalance", SaveAccount.limitBalance);
                    database.insert("Accounts", null, val);
                }

                for (int j = 0; j < NewOrder.details.services.size(); j++) {
                    Button = NewOrder.details.services.get(j);
                    val.clear();
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    // OrderCalcAddButton rows get an empty ID, and ord stays NULL. loadOrders
                    // reads only Name, IconName and Url from this table.
                    val.put("ID", "");
                    val.put("Name", Button.label);
                    val.put("IconName", Button.value);
                    val.put("Url", Button.hint);
                    database.insert("OrderCalcAddButton", null, val);
                }

                for (int j = 0; j < NewOrder.details.options.size(); j++) {
                    SaveContol = NewOrder.details.options.get(j);
                    val.clear();
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    // Control-point rows get "0" as ID. loadOrders does not read that column and
                    // relies on _id order instead.
                    val.put("ID", "0");
                    val.put("Status", SaveContol.zoneId);
                    val.put("Lat", SaveContol.basePrice);
                    val.put("Long", SaveContol.pricePerKm);
                    val.put("Radius", SaveContol.pricePerMinute);
                    val.put("ContolExit", SaveContol.minFare);
                    val.put("is_use", SaveContol.waitTime);
                    database.insert("ControlPointStatus", null, val);
                }

                for (int j = 0; j < NewOrder.details.reviews.size(); j++) {
                    IncludeStatMove = NewOrder.details.reviews.get(j);
                    val.clear();
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    val.put("ID", IncludeStatMove.kind);
                    // Top-level moves are written with ParentID "0", the value loadOrders looks
                    // for in its first IncludeStatMoveToStat query.
                    val.put("ParentID", "0");
                    val.put("StatusID", IncludeStatMove.state);
                    val.put("ToStatusID", IncludeStatMove.count);
                    val.put("ButtonPos", IncludeStatMove.index);
                    val.put("WaitTime", IncludeStatMove.limit);
                    val.put("AlarmMessage", IncludeStatMove.label);
                    database.insert("IncludeStatMoveToStat", null, val);

                    // Each child row stores its parent's kind as ParentID, the value that the
                    // second IncludeStatMoveToStat query in loadOrders filters on.
                    for (int k = 0; k < IncludeStatMove.children.size(); k++) {
                        IncludeStatMove2 = IncludeStatMove.children.get(k);
                        val.clear();
                        val.put("IDDD", "" + NewOrder.details.orderId);
                        val.put("ID", IncludeStatMove2.kind);
                        val.put("ParentID", IncludeStatMove.kind);
                        val.put("StatusID", IncludeStatMove2.state);
                        val.put("ToStatusID", IncludeStatMove2.count);
                        val.put("ButtonPos", IncludeStatMove2.index);
                        val.put("WaitTime", IncludeStatMove2.limit);
                        val.put("AlarmMessage", IncludeStatMove2.label);
                        database.insert("IncludeStatMoveToStat", null, val);
                    }
                }

                // The five id lists share ControlTaxoStatus and are told apart only by Type, 1 to
                // 5 in the same order as the split in loadOrders. Each list's rows are inserted
                // together and keep their order on reload.
                for (int j = 0; j < NewOrder.details.tariffIds.size(); j++) {
                    val.clear();
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    val.put("ID", "0");
                    val.put("Status", NewOrder.details.tariffIds.get(j));
                    val.put("Type", 1);
                    database.insert("ControlTaxoStatus", null, val);
                }
                for (int j = 0; j < NewOrder.details.zoneIds.size(); j++) {
                    val.clear();
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    val.put("ID", "0");
                    val.put("Status", NewOrder.details.zoneIds.get(j));
                    val.put("Type", 2);
                    database.insert("ControlTaxoStatus", null, val);
                }
                for (int j = 0; j < NewOrder.details.routeIds.size(); j++) {
                    val.clear();
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    val.put("ID", "0");
                    val.put("Status", NewOrder.details.routeIds.get(j));
                    val.put("Type", 3);
                    database.insert("ControlTaxoStatus", null, val);
                }
                for (int j = 0; j < NewOrder.details.stopIds.size(); j++) {
                    val.clear();
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    val.put("ID", "0");
                    val.put("Status", NewOrder.details.stopIds.get(j));
                    val.put("Type", 4);
                    database.insert("ControlTaxoStatus", null, val);
                }
                for (int j = 0; j < NewOrder.details.pointIds.size(); j++) {
                    val.clear();
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    val.put("ID", "0");
                    val.put("Status", NewOrder.details.pointIds.get(j));
                    val.put("Type", 5);
                    database.insert("ControlTaxoStatus", null, val);
                }
                //OrderEndAdres
                for (int j = 0; j < NewOrder.details.stops.size(); j++) {
                    // Every field of the stop is written. orderNum goes into ord, which loadOrders
                    // sorts on.
                    val.clear();
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    val.put("ID", NewOrder.details.stops.get(j).id);
                    val.put("ord", NewOrder.details.stops.get(j).orderNum);
                    val.put("latitude", NewOrder.details.stops.get(j).latitude);
                    val.put("longitude", NewOrder.details.stops.get(j).longitude);
                    val.put("is_control_adr", NewOrder.details.stops.get(j).isControlAdr);
                    val.put("time_alert", NewOrder.details.stops.get(j).timeAlert);
                    val.put("radius_control", NewOrder.details.stops.get(j).radiusControl);
                    val.put("home_id", NewOrder.details.stops.get(j).homeId);
                    val.put("region", NewOrder.details.stops.get(j).region);
                    val.put("stop_end", NewOrder.details.stops.get(j).stopEnd);
                    val.put("admin_region", NewOrder.details.stops.get(j).adminRegion);
                    val.put("street", NewOrder.details.stops.get(j).street);
                    val.put("home", NewOrder.details.stops.get(j).home);
                    val.put("full_adr", NewOrder.details.stops.get(j).fullAdr);
                    val.put("comment", NewOrder.details.stops.get(j).comment);
                    database.insert("OrderEndAdrs", null, val);
                }
            }
            // The handle is closed only after every row for the order has been inserted. A failure
            // partway through leaves the rows written so far in place, since nothing wraps them in
            // a transaction.
            database.close();
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Ошибка AddOrder "), "iTaxi_DB");
        }
    }

    /**
     * Replaces every stored order with the contents of allOrders, writing each order's row and all
     * its child rows. An empty list leaves the nine order tables empty.
     */
    public void saveOrders(ArrayList<OrderInfo> allOrders) {

        Log.d("iTaxi_DB", "SaveOrders");
        try {
            // deleteAllOrders empties the tables and closes the shared handle itself, so the
            // handle has to be opened again afterwards. Because that call sits inside this try,
            // its SQLiteException is logged here rather than thrown.
            deleteAllOrders();
            database = dbHelper.getWritableDatabase();
            OrderInfo NewOrder;
            TripRecord OneOrdTrf;
            TariffInfo SaveEquip;
            AccountInfo SaveAccount;
            TariffData SaveContol;
            LabelInfo Button;
            MenuNode IncludeStatMove;
            MenuNode IncludeStatMove2;

            // Unlike addOrder there is no id filter: every order in the list is written, each with
            // a fresh ContentValues for its Orders row.
            for (int i = 0; i < allOrders.size(); i++) {
                NewOrder = allOrders.get(i);
                ContentValues val = new ContentValues();
                val.put("Type", 0);
                val.put("StatusVisible", 1);
                val.put("IDDD", NewOrder.details.orderId);
                val.put("TimeCloseText", 0);
                val.put("TimeOffSound", 0);
                val.put("Status", NewOrder.details.typeId);
                val.put("Tarif_ID", NewOrder.details.orderNote);
                val.put("LatitudeFrom", NewOrder.details.pickupLat);
                val.put("LongitudeFrom", NewOrder.details.pickupLng);

                val.put("LatitudeTo", NewOrder.details.destLat);
                val.put("LongitudeTo", NewOrder.details.destLng);

                val.put("TimePodachi", NewOrder.details.createdTime);
                val.put("InAddressTime", NewOrder.details.startTime);
                val.put("StartOrderTime", NewOrder.details.endTime);
                val.put("DistanceStart", NewOrder.details.distance);
                val.put("Tarif_ID", NewOrder.details.orderNote);
                val.put("Type_Pay", NewOrder.details.clientId);
                val.put("Type_Pay_Name", NewOrder.details.driverName);
                val.put("MoneyPay", NewOrder.details.latitude);
                val.put("PreCalcMoney", NewOrder.details.longitude);
                val.put("MaxPayLimit", NewOrder.details.discount);

                val.put("Auction_enable", NewOrder.details.stopCount);
                val.put("Auction_Step", NewOrder.details.sumA);

                val.put("Auction_MinMoney", NewOrder.details.sumB);
                val.put("Auction_money", NewOrder.details.cost);

                val.put("Chat_enable", NewOrder.details.flagCount);
                val.put("Subvention", NewOrder.details.weight);
                val.put("SubventionColor", NewOrder.details.selectedIndex);

                val.put("add_money_client", NewOrder.details.tip);
                val.put("add_money_client_Color", NewOrder.details.routeIndex);

                val.put("Money_PayID1", NewOrder.details.totalDistance);
                val.put("Money_PayID2", NewOrder.details.totalTime);

                val.put("TypePayID1", NewOrder.details.passengerCount);
                val.put("TypePayID2", NewOrder.details.childCount);
                val.put("name_client", NewOrder.details.address);
                val.put("url", NewOrder.details.addressExtra);

                val.put("good_order", NewOrder.details.zone);
                val.put("bad_order", NewOrder.details.zoneExtra);
                val.put("ShowTaxometr", NewOrder.details.showTaxometr);
                val.put("PlanNumFlights", NewOrder.details.planNumFlights);
                val.put("RealNumFlights", NewOrder.details.realNumFlights);
                val.put("Is_sign_user", NewOrder.details.flag);
                val.put("Is_sign_user_header", NewOrder.details.tag);
                val.put("TextTrf", NewOrder.details.label);
                val.put("PhoneClient", NewOrder.details.remark);
                val.put("PhoneDisp", NewOrder.details.extraNote);

                val.put("WhoPayCard", NewOrder.details.mode);
                val.put("WaitPayCard", NewOrder.details.levelCode);

                val.put("NearestTime", NewOrder.details.priority);

                val.put("DistanceEnd", NewOrder.details.fare);
                val.put("TimeDial", NewOrder.details.updatedTime);
                val.put("TimeMove", NewOrder.details.sortIndex);
                val.put("TimeStop", NewOrder.details.groupIndex);
                val.put("MoneyDelta", NewOrder.details.bonus);
                val.put("LastTimeUpdate", NewOrder.details.queueTime);
                val.put("NotActivateTaxo", NewOrder.details.pointIndex);
                val.put("is_dial", NewOrder.details.isDial);
                val.put("HtmlText", NewOrder.details.comment);
                val.put("Start", NewOrder.details.payType);
                val.put("start_region", NewOrder.details.carClass);
                val.put("start_admin_region", NewOrder.details.startAdminRegion);
                val.put("is_check_print", NewOrder.details.adultCount);
                val.put("time_wait_check_print", NewOrder.details.luggageCount);
                val.put("TypeExtOrder", NewOrder.details.phone);
                val.put("Stop", NewOrder.details.comments);
                val.put("Comment", NewOrder.details.cardNumber);
                //PatternCheck
                val.put("PatternCheck", NewOrder.details.statusText);

                // Only this save path writes rateIndex, and loadOrders reads it back from this
                // column.
                val.put("ClientPayViaMobileAppl", NewOrder.details.rateIndex);
                database.insert("Orders", null, val);
                // The child loops below write the same columns as those in addOrder, so changing a
                // column mapping means changing both methods and loadOrders together.
                for (int j = 0; j < NewOrder.details.extraList.size(); j++) {
                    OneOrdTrf = (TripRecord) NewOrder.details.extraList.get(j);
                    val.clear();
                    val.put("IDDD", NewOrder.details.orderId);
                    val.put("TypeMargin", OneOrdTrf.code);
                    val.put("MarginCaption", OneOrdTrf.label);
                    val.put("ID", OneOrdTrf.count);
                    val.put("StartTime", OneOrdTrf.rank);
                    val.put("EndTime", OneOrdTrf.level);
                    val.put("StartTimeT", OneOrdTrf.startTime);
                    val.put("EndTimeT", OneOrdTrf.endTime);
                    val.put("Money", OneOrdTrf.distance);
                    val.put("StartMinuteActivate", OneOrdTrf.price);
                    val.put("FlagActivate", OneOrdTrf.seats);

                    val.put("MinuteLen", OneOrdTrf.latitudeDelta);
                    val.put("MinuteStart", OneOrdTrf.longitudeDelta);

                    val.put("RunLen", OneOrdTrf.minFare);
                    val.put("RunStart", OneOrdTrf.maxFare);
                    val.put("ZoneIn_ID", OneOrdTrf.bonus);
                    val.put("ZoneNotIn_ID", OneOrdTrf.hour);
                    val.put("InZone", OneOrdTrf.minute);
                    val.put("LastTimeEvents", OneOrdTrf.timestamp);
                    val.put("TotalDistZone", OneOrdTrf.rate);
                    val.put("TotalTimeZone", OneOrdTrf.duration);
                    val.put("UseNotGPS", OneOrdTrf.flag);
                    val.put("MarginRound_ID", OneOrdTrf.mode);
                    database.insert("Margin", null, val);
                }

                for (int j = 0; j < NewOrder.details.history.size(); j++) {
                    SaveEquip = (TariffInfo) NewOrder.details.history.get(j);
                    val.clear();
                    val.put("IDDD", NewOrder.details.orderId);

                    val.put("ID", SaveEquip.id);
                    val.put("Name", SaveEquip.title);
                    val.put("Money", SaveEquip.rate);
                    val.put("Percent", SaveEquip.limit);
                    val.put("DispActivate", SaveEquip.index);
                    val.put("is_enabled", SaveEquip.count);

                    val.put("is_TableClientInfo", SaveEquip.kind);

                    val.put("TableInfo", SaveEquip.code);

                    database.insert("EquipActivate", null, val);
                }
                for (int j = 0; j < NewOrder.details.extraItems.size(); j++) {
                    SaveAccount = (AccountInfo) NewOrder.details.extraItems.get(j);
                    val.clear();
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    val.put("ID", "" + SaveAccount.id);
                    val.put("Comment", SaveAccount.comment);
                    val.put("TypePay_ID", SaveAccount.typePayId);
                    val.put("Balance", SaveAccount.balance);
                    val.put("LimitBalance", SaveAccount.limitBalance);
                    database.insert("Accounts", null, val);
                }
                for (int j = 0; j < NewOrder.details.services.size(); j++) {
                    Button = NewOrder.details.services.get(j);
                    val.clear();
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    val.put("ID", "");
                    val.put("Name", Button.label);
                    val.put("IconName", Button.value);
                    val.put("Url", Button.hint);
                    database.insert("OrderCalcAddButton", null, val);

                }

                for (int j = 0; j < NewOrder.details.options.size(); j++) {
                    SaveContol = NewOrder.details.options.get(j);
                    val.clear();
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    val.put("ID", "0");
                    val.put("Status", SaveContol.zoneId);
                    val.put("Lat", SaveContol.basePrice);
                    val.put("Long", SaveContol.pricePerKm);
                    val.put("Radius", SaveContol.pricePerMinute);
                    val.put("ContolExit", SaveContol.minFare);
                    val.put("is_use", SaveContol.waitTime);
                    database.insert("ControlPointStatus", null, val);
                }

                for (int j = 0; j < NewOrder.details.reviews.size(); j++) {
                    IncludeStatMove = NewOrder.details.reviews.get(j);
                    val.clear();
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    val.put("ID", IncludeStatMove.kind);
                    // "" + 0 is the text "0", stored as integer 0 under ParentID's INTEGER
                    // affinity.
                    val.put("ParentID", "" + 0);
                    val.put("StatusID", IncludeStatMove.state);
                    val.put("ToStatusID", IncludeStatMove.count);
                    val.put("ButtonPos", IncludeStatMove.index);
                    val.put("WaitTime", IncludeStatMove.limit);
                    val.put("AlarmMessage", IncludeStatMove.label);
                    database.insert("IncludeStatMoveToStat", null, val);

                    for (int k = 0; k < IncludeStatMove.children.size(); k++) {
                        IncludeStatMove2 = IncludeStatMove.children.get(k);
                        val.clear();
                        val.put("IDDD", "" + NewOrder.details.orderId);
                        val.put("ID", IncludeStatMove2.kind);
                        val.put("ParentID", IncludeStatMove.kind);
                        val.put("StatusID", IncludeStatMove2.state);
                        val.put("ToStatusID", IncludeStatMove2.count);
                        val.put("ButtonPos", IncludeStatMove2.index);
                        val.put("WaitTime", IncludeStatMove2.limit);
                        val.put("AlarmMessage", IncludeStatMove2.label);
                        database.insert("IncludeStatMoveToStat", null, val);

                    }
                }
                for (int j = 0; j < NewOrder.details.tariffIds.size(); j++) {
                    val.clear();
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    val.put("ID", "0");
                    val.put("Status", NewOrder.details.tariffIds.get(j));
                    val.put("Type", 1);
                    database.insert("ControlTaxoStatus", null, val);
                }
                for (int j = 0; j < NewOrder.details.zoneIds.size(); j++) {
                    val.clear();
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    val.put("ID", "0");
                    val.put("Status", NewOrder.details.zoneIds.get(j));
                    val.put("Type", 2);
                    database.insert("ControlTaxoStatus", null, val);
                }
                for (int j = 0; j < NewOrder.details.routeIds.size(); j++) {
                    val.clear();
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    val.put("ID", "0");
                    val.put("Status", NewOrder.details.routeIds.get(j));
                    val.put("Type", 3);
                    database.insert("ControlTaxoStatus", null, val);
                }
                for (int j = 0; j < NewOrder.details.stopIds.size(); j++) {
                    val.clear();
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    val.put("ID", "0");
                    val.put("Status", NewOrder.details.stopIds.get(j));
                    val.put("Type", 4);
                    database.insert("ControlTaxoStatus", null, val);
                }
                for (int j = 0; j < NewOrder.details.pointIds.size(); j++) {
                    val.clear();
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    val.put("ID", "0");
                    val.put("Status", NewOrder.details.pointIds.get(j));
                    val.put("Type", 5);
                    database.insert("ControlTaxoStatus", null, val);
                }
                //OrderEndAdres
                for (int j = 0; j < NewOrder.details.stops.size(); j++) {
                    val.clear();
                    val.put("IDDD", "" + NewOrder.details.orderId);
                    val.put("ID", NewOrder.details.stops.get(j).id);
                    val.put("ord", NewOrder.details.stops.get(j).orderNum);
                    val.put("latitude", NewOrder.details.stops.get(j).latitude);
                    val.put("longitude", NewOrder.details.stops.get(j).longitude);

                    val.put("is_control_adr", NewOrder.details.stops.get(j).isControlAdr);
                    val.put("time_alert", NewOrder.details.stops.get(j).timeAlert);

                    val.put("radius_control", NewOrder.details.stops.get(j).radiusControl);
                    val.put("home_id", NewOrder.details.stops.get(j).homeId);
                    val.put("region", NewOrder.details.stops.get(j).region);
                    val.put("stop_end", NewOrder.details.stops.get(j).stopEnd);
                    val.put("admin_region", NewOrder.details.stops.get(j).adminRegion);
                    val.put("street", NewOrder.details.stops.get(j).street);
                    val.put("home", NewOrder.details.stops.get(j).home);
                    val.put("full_adr", NewOrder.details.stops.get(j).fullAdr);
                    val.put("comment", NewOrder.details.stops.get(j).comment);
                    database.insert("OrderEndAdrs", null, val);
                }
            }
            database.close();
            Log.d("iTaxi_DB", "SaveOrders DONE");
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Ошибка SaveOrders "), "iTaxi_DB");
        }
    }

    /**
     * Replaces the whole Chat table with the messages in Param. An empty list just clears it. Each
     * element is cast to ChatMessage, so any other element type throws ClassCastException.
     */
    public void saveChatMessages(List Param) {

        database = dbHelper.getWritableDatabase();
        // This delete runs before the try, so an SQLiteException here reaches the caller and
        // nothing is inserted.
        database.execSQL("DELETE FROM Chat ;");

        try {
            // The helper hands back its cached handle while it is still open, so this second call
            // returns the same database the delete used.
            database = dbHelper.getWritableDatabase();

            for (int i = 0; i < Param.size(); i++) {
                ChatMessage ChatRec = (ChatMessage) Param.get(i);

                ContentValues val = new ContentValues();
                // The message timestamp is stored in the ID column, and the sender flag is stored
                // as the text "true" or "false" in Who, not as a number.
                val.put("ID", ChatRec.timestamp);
                val.put("Message", ChatRec.text);
                String Who = "false";
                if (ChatRec.fromMe) {
                    Who = "true";
                }
                val.put("Who", Who);
                database.insert("Chat", null, val);
            }
            database.close();
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Ошибка SaveChatMsg "), "iTaxi_DB");
        }


    }

    /**
     * Adds an organization row to TaxiListOrg and one TaxiIPList row per host entry, all linked by
     * the same UUID.
     */
    public long addOrganization(ItemGroup Param) {
        long res = -1;

        try {
            database = dbHelper.getWritableDatabase();
            ContentValues val = new ContentValues();
            val.put("Name", Param.title);
            val.put("is_current", Param.count);
            val.put("UUID", Param.groupName);
            val.put("Logo", Param.description);
            res = database.insert("TaxiListOrg", null, val);
            //TaxiIPList
            for (int i = 0; i < Param.entries.size(); i++) {
                val = new ContentValues();
                val.put("UUID", Param.groupName);
                val.put("IP", Param.entries.get(i).host);
                val.put("Port", Param.entries.get(i).port);
                // res is overwritten by each host insert, so the method returns the _id of the
                // last TaxiIPList row, or the TaxiListOrg _id when entries is empty. If the
                // organization gets _id 4 and two hosts get 7 and 8, the result is 8.
                res = database.insert("TaxiIPList", null, val);

            }
            database.close();
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Ошибка AddOrganization "), "iTaxi_DB");
        }
        return (res);
    }

    /**
     * Appends one ItemGroup per stored organization, sorted by Name, with each one's hosts
     * attached in the order they were inserted.
     */
    public void loadOrganizations(ArrayList<ItemGroup> Param) {
        Log.d("iTaxi_DB", "LoadOrganizations");
        try {
            database = dbHelper.getReadableDatabase();
            database.setLockingEnabled(false);
            String sqlQuery = "SELECT * FROM TaxiListOrg ORDER BY Name ";
            Cursor cursor = database.rawQuery(sqlQuery, new String[]{});
            if (cursor == null || !cursor.moveToFirst()) {
                cursor.close();
                database.close();
                return;
            }
            do {
                ItemGroup info = new ItemGroup();


                info.title = cursor.getString(cursor.getColumnIndexOrThrow("Name"));
                info.count = cursor.getInt(cursor.getColumnIndexOrThrow("is_current"));
                info.groupName = cursor.getString(cursor.getColumnIndexOrThrow("UUID"));
                info.description = cursor.getString(cursor.getColumnIndexOrThrow("Logo"));

                // Hosts are matched on the organization's UUID text, so organizations that share a
                // UUID each receive the hosts of all of them.
                String sqlInside = "SELECT * FROM TaxiIPList WHERE UUID=? ORDER BY _id";
                Cursor cursorInside1 = database.rawQuery(sqlInside, new String[]{info.groupName});
                if (cursorInside1 != null && cursorInside1.moveToFirst()) {
                    do {
                        IpAddress hitem = new IpAddress();
                        hitem.host = cursorInside1.getString(cursorInside1.getColumnIndexOrThrow("IP"));
                        hitem.port = cursorInside1.getInt(cursorInside1.getColumnIndexOrThrow("Port"));
                        // entries is filled with add and is not created here, so a new ItemGroup
                        // has to provide the list.
                        info.entries.add(hitem);
                    }
                    while (cursorInside1.moveToNext());
                }
                cursorInside1.close();
                Param.add(info);
            }
            while (cursor.moveToNext());
            cursor.close();
            database.close();
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Ошибка подгрузки списка организаций"), "iTaxi1");
        }
    }

    /**
     * Empties the nine tables that make up stored orders, the same set that the save methods write
     * and deleteOrder clears. A new child table has to be added to all of these methods. There is
     * no try block, so errors reach the caller.
     */
    public final void deleteAllOrders() {
        Log.d("iTaxi_DB", "DeleteAllOrders");
        database = dbHelper.getWritableDatabase();

        String dele0 = "DELETE FROM Margin ;";
        database.execSQL(dele0);

        dele0 = "DELETE FROM Orders ;";
        database.execSQL(dele0);


        dele0 = "DELETE FROM EquipActivate ;";
        database.execSQL(dele0);

        dele0 = "DELETE FROM Accounts ;";
        database.execSQL(dele0);

        dele0 = "DELETE FROM ControlPointStatus ;";
        database.execSQL(dele0);
        dele0 = "DELETE FROM ControlTaxoStatus ;";
        database.execSQL(dele0);
        dele0 = "DELETE FROM IncludeStatMoveToStat ;";
        database.execSQL(dele0);

        dele0 = "DELETE FROM OrderEndAdrs ;";
        database.execSQL(dele0);

        dele0 = "DELETE FROM OrderCalcAddButton ;";
        database.execSQL(dele0);
        database.close();
    }

    /**
     * Removes one order's row and its rows in every child table, binding IDDD into each DELETE.
     * Each statement commits on its own, and an error partway leaves the later tables untouched
     * and reaches the caller.
     */
    public void deleteOrder(String IDDD) {
        Log.d("iTaxi_DB", "DeleteOrder " + IDDD);
        database = dbHelper.getWritableDatabase();
        Object[] bindArgs = new Object[]{IDDD};
        String dele0 = "DELETE FROM Margin WHERE IDDD=? ;";
        database.execSQL(dele0, bindArgs);

        dele0 = "DELETE FROM Orders WHERE IDDD=? ;";
        database.execSQL(dele0, bindArgs);


        dele0 = "DELETE FROM EquipActivate WHERE IDDD=? ;";
        database.execSQL(dele0, bindArgs);

        dele0 = "DELETE FROM Accounts WHERE IDDD=? ;";
        database.execSQL(dele0, bindArgs);

        dele0 = "DELETE FROM ControlPointStatus WHERE IDDD=? ;";
        database.execSQL(dele0, bindArgs);
        dele0 = "DELETE FROM ControlTaxoStatus WHERE IDDD=? ;";
        database.execSQL(dele0, bindArgs);
        dele0 = "DELETE FROM IncludeStatMoveToStat WHERE IDDD=? ;";
        database.execSQL(dele0, bindArgs);

        dele0 = "DELETE FROM OrderEndAdrs WHERE IDDD=? ;";
        database.execSQL(dele0, bindArgs);

        dele0 = "DELETE FROM OrderCalcAddButton WHERE IDDD=? ;";
        database.execSQL(dele0, bindArgs);
        database.close();
    }

    /**
     * Removes every ConfFile row whose UUID equals uuid. After that, getConfigUuids no longer
     * lists it.
     */
    public void deleteConfFile(String uuid) {
        try {
            database = dbHelper.getWritableDatabase();
            String sqlQuery = "DELETE FROM ConfFile WHERE UUID=?;";
            database.execSQL(sqlQuery, new Object[]{uuid});
            database.close();
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Ошибка удаления"), "iTaxi_DB");
        }
    }

    /**
     * Raises CountSend by one for the OutCome row whose _id is time, the value loadOutcomes put in
     * lastPrintTime. A row stored with 0 and counted twice loads next time with copies 2. An id
     * that matches no row changes nothing.
     */
    public void incrementSendCount(long time) {

        try {
            database = dbHelper.getWritableDatabase();
            // The long is joined into the SQL as a plain number, so no quoting is needed.
            String sqlQuery = "UPDATE OutCome SET CountSend=CountSend+1 WHERE _id=" + time + ";";
            database.execSQL(sqlQuery);
            database.close();
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Err IncSendFlagID "), "iTaxi_DB");
        }

    }

    /**
     * Removes the queued packet with this _id, so later loadOutcomes calls no longer return it.
     */
    public void deleteOutCome(long time) {
        try {
            database = dbHelper.getWritableDatabase();
            String sqlQuery = "DELETE FROM OutCome WHERE _id=" + time + ";";
            database.execSQL(sqlQuery);
            database.close();
        } catch (SQLiteException ex) {
            // This failure goes only to the debug log, through Log.d, and not through DbLogger
            // like the other handlers.
            Log.d("iTaxi_DB", new StringBuilder("Ошибка удаления").append(ex.getMessage()).toString());
        }
    }

    /**
     * Removes the type-1 text message with this IDMsg. There is no try block, so an
     * SQLiteException reaches the caller.
     */
    public void deleteTextMsg(String TI) {
        database = dbHelper.getWritableDatabase();
        String sqlQuery = "DELETE FROM TextMsg WHERE TypeMsg=1 AND IDMsg=?;";

        database.execSQL(sqlQuery, new Object[]{TI});
        database.close();
    }

    /**
     * Removes the organization and its host rows by the group's UUID. The two DELETEs commit
     * separately, so a failure in the second can leave hosts with no organization row.
     */
    public void deleteOrganization(ItemGroup Param) {
        try {
            database = dbHelper.getWritableDatabase();
            String sqlQuery = "DELETE FROM TaxiListOrg WHERE UUID=?;";
            database.execSQL(sqlQuery, new Object[]{Param.groupName});

            sqlQuery = "DELETE FROM TaxiIPList WHERE UUID=?;";
            database.execSQL(sqlQuery, new Object[]{Param.groupName});

            database.close();
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Ошибка DeleteOrg "), "iTaxi_DB");
        }
    }

    /**
     * Returns the XML text of every stored tariff in _id order. The list is empty when the table
     * is empty or the query throws.
     */
    public ArrayList<String> getTariffs() {
        ArrayList<String> Tariffs = new ArrayList<String>();
        try {
            database = dbHelper.getReadableDatabase();
            database.setLockingEnabled(false);
            String sqlQuery = "SELECT XML_Tariff FROM Tariff ORDER BY _id";
            Cursor cursor = database.rawQuery(sqlQuery, new String[]{});
            if (cursor == null || !cursor.moveToFirst()) {
                cursor.close();
                database.close();
                return (Tariffs);
            }
            do {
                try {
                    Tariffs.add(cursor.getString(cursor.getColumnIndexOrThrow("XML_Tariff")));
                } catch (SQLiteException ex) {

                }
            }
            while (cursor.moveToNext());
            cursor.close();
            database.close();
            return (Tariffs);
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Ошибка подгрузки тарифов "), "iTaxi_DB");
            return (Tariffs);
        }
    }

    /**
     * Replaces the tariff stored under ID by deleting its rows and inserting a new one. The new
     * row gets a new _id, so a re-saved tariff moves to the end of the getTariffs order. The
     * delete and the insert open the handle separately, and a failed insert leaves the tariff
     * removed.
     */
    public void saveTariff(String ID, String ValueXML) {
        try {
            database = dbHelper.getWritableDatabase();
            String sqlQuery = "DELETE FROM Tariff WHERE ID=?;";
            database.execSQL(sqlQuery, new Object[]{ID});
            database.close();
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Ошибка удаления AddTariff "), "iTaxi_DB");
        }
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues val = new ContentValues();
            val.put("ID", ID);
            val.put("XML_Tariff", ValueXML);
            database.insert("Tariff", null, val);
            database.close();
        } catch (SQLiteException ex) {
        }
    }

    /**
     * Registers a file to send, stamping TimeReg with the current time. The new row's _id is
     * returned and also stored in info.priority, which is the value deleteSendFile takes.
     */
    public long addSendFile(MessageInfo info) {
        long res = -1;

        try {
            database = dbHelper.getWritableDatabase();
            ContentValues val = new ContentValues();
            val.put("NameDoc", info.title);
            val.put("TimeReg", System.currentTimeMillis());

            val.put("OrderID", info.status);
            val.put("IDDevice", info.extra);
            val.put("PathFile", info.text);

            val.put("Command", info.version);
            val.put("UUID", info.note);

            res = database.insert("SendFile", null, val);
            database.close();
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Ошибка "), "iTaxi_DB");
        }
        // The long row id is cast to int. A failed insert stores -1.
        info.priority = (int) res;
        return (res);
    }

    /**
     * Removes the SendFile row whose _id equals UID, the value addSendFile put in priority.
     */
    public void deleteSendFile(int UID) {
        try {
            database = dbHelper.getWritableDatabase();

            String sqlQuery = "DELETE FROM SendFile WHERE _id=" + UID + " ;";
            database.execSQL(sqlQuery);
            database.close();
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Ошибка удаления файла "), "iTaxi_DB");
        }
    }

    /**
     * Returns the content of the newest ConfFile row for the given config type, or an empty string
     * when there is none. With rows of _id 3 and 9 for that type, DESC order puts 9 first and its
     * Conf_File is returned. A NULL Conf_File returns null.
     */
    public String getConfFile(int MTConfigType_ID) {
        String Res = "";
        try {
            database = dbHelper.getReadableDatabase();

            String sqlQuery = "SELECT Conf_File FROM ConfFile WHERE MTConfigType_ID=" + MTConfigType_ID + " ORDER BY _id DESC ";

            Cursor cursor = database.rawQuery(sqlQuery, new String[]{});
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    Res = cursor.getString(cursor.getColumnIndexOrThrow("Conf_File"));
                } catch (SQLiteException ex) {
                    Log.e("iTaxi_DB", "Ошибка подгрузки конфига " + ex.getMessage());
                }
            }

            cursor.close();
            database.close();

        } catch (SQLiteException ex) {
            Log.e("iTaxi_DB", new StringBuilder("Ошибка GetConf ").append(ex.toString()).toString());
        }
        return (Res);
    }

    /**
     * Writes the running distance, fare, timing and money fields of each order, and the zone
     * totals of its margins, without rewriting the rest of the stored order. An order that has no
     * row yet is not created.
     */
    public void updateOrdersFinance(ArrayList<OrderInfo> Param) {
        Log.d("iTaxi_DB", "UpdateOrdersFinanceInfo");
        try {
            database = dbHelper.getWritableDatabase();
            OrderInfo NewOrder;
            TripRecord OneOrdTrf;
            String sqlQuery;
            for (int i = 0; i < Param.size(); i++) {
                NewOrder = Param.get(i);
                // The six numeric values are joined into the SQL as literals, while the order id
                // is bound. These columns are read back by loadOrders as distance, fare,
                // sortIndex, groupIndex, bonus and queueTime.
                sqlQuery = "UPDATE Orders SET DistanceStart=" + NewOrder.details.distance + ", DistanceEnd=" + NewOrder.details.fare + ", TimeMove=" + NewOrder.details.sortIndex + ", TimeStop=" + NewOrder.details.groupIndex + ", MoneyDelta=" + NewOrder.details.bonus + ", LastTimeUpdate=" + NewOrder.details.queueTime;
                sqlQuery += " WHERE IDDD=? ;";
                database.execSQL(sqlQuery, new Object[]{NewOrder.details.orderId});
                for (int j = 0; j < NewOrder.details.extraList.size(); j++) {
                    OneOrdTrf = (TripRecord) NewOrder.details.extraList.get(j);
                    // A margin row is matched by order id, by ID equal to count and by ZoneIn_ID
                    // equal to bonus. ID is a TEXT column, and SQLite applies its text affinity to
                    // the numeric literal, so ID=5 matches the stored text "5".
                    sqlQuery = "UPDATE Margin SET InZone=" + OneOrdTrf.minute + ", LastTimeEvents=" + OneOrdTrf.timestamp + ", TotalDistZone=" + ("" + OneOrdTrf.rate).replace(",", ".") + ", TotalTimeZone=" + ("" + OneOrdTrf.duration).replace(",", ".");
                    sqlQuery += " WHERE IDDD=? AND ID=" + OneOrdTrf.count + " AND ZoneIn_ID=" + OneOrdTrf.bonus + " ;";
                    database.execSQL(sqlQuery, new Object[]{NewOrder.details.orderId});
                }
            }
            database.close();
            Log.d("iTaxi_DB", "UpdateOrdersFinanceInfo DONE");
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Ошибка UpdateOrdersFinanceInfo "), "iTaxi_DB");
        }
    }

    /*
    * Список текстовых сообщений
    * */
    public void loadTextMessages(ArrayList<Object> Param) {
        // Reads every type-1 text message, oldest first by _id, into StatusInfo objects. A row
        // whose reads throw SQLiteException is skipped, and the rest are still added.
        try {
            database = dbHelper.getReadableDatabase();
            database.setLockingEnabled(false);
            String sqlQuery = "SELECT _id,Status,SoundTime,ShowTime,IDMsg,Txt_msg,TimeReg,is_read,Title_msg FROM TextMsg WHERE TypeMsg=1 ORDER BY 1 ";
            Cursor cursor = database.rawQuery(sqlQuery, new String[]{});
            if (cursor == null || !cursor.moveToFirst()) {
                cursor.close();
                database.close();
                return;
            } else {
                do {
                    try {
                        StatusInfo info = new StatusInfo();
                        cursor.getLong(cursor.getColumnIndexOrThrow("_id"));


                        info.number = cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                        info.state = cursor.getInt(cursor.getColumnIndexOrThrow("SoundTime"));
                        info.type = cursor.getInt(cursor.getColumnIndexOrThrow("ShowTime"));
                        info.text = cursor.getString(cursor.getColumnIndexOrThrow("IDMsg"));
                        info.title = cursor.getString(cursor.getColumnIndexOrThrow("Txt_msg"));

                        info.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("TimeReg"));
                        // is_read goes into flag unchanged, so a message passed to markTextMsgRead
                        // reports 1.
                        int TmpData = cursor.getInt(cursor.getColumnIndexOrThrow("is_read"));
                        info.flag = TmpData;
                        info.description = cursor.getString(cursor.getColumnIndexOrThrow("Title_msg"));

                        Param.add(info);
                    } catch (SQLiteException ex) {

                    }
                }
                while (cursor.moveToNext());
                cursor.close();
                database.close();
            }
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Ошибка подгрузки списка "), "iTaxi_DB");
        }
    }

    /*
    * Список сообщений для показа
    * */
    public int loadTextMessagesByShow(ArrayList<Object> Param, int is_show) {
        // Reads the type-2 messages whose is_show equals is_show, newest first because ORDER BY 1
        // DESC sorts on _id. The result is 0 on every path, including errors, so the caller learns
        // the count only from Param. A message listed with is_show 1 shows up only for 0 after
        // markTextMsgShown.
        try {
            database = dbHelper.getReadableDatabase();
            database.setLockingEnabled(false);
            String sqlQuery = "SELECT * FROM TextMsg WHERE TypeMsg=2 AND is_show=" + is_show + " ORDER BY 1 DESC";
            Cursor cursor = database.rawQuery(sqlQuery, new String[]{});
            // No matching rows means nothing is added.
            if (cursor == null || !cursor.moveToFirst()) {
                cursor.close();
                database.close();
                return (0);
            }
            do {
                try {
                    StatusInfo info = new StatusInfo();
                    cursor.getLong(cursor.getColumnIndexOrThrow("_id"));


                    info.number = cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
                    info.state = cursor.getInt(cursor.getColumnIndexOrThrow("SoundTime"));
                    info.type = cursor.getInt(cursor.getColumnIndexOrThrow("ShowTime"));
                    info.text = cursor.getString(cursor.getColumnIndexOrThrow("IDMsg"));
                    info.title = cursor.getString(cursor.getColumnIndexOrThrow("Txt_msg"));

                    info.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("TimeReg"));
                    cursor.getInt(cursor.getColumnIndexOrThrow("is_show"));

                    Param.add(info);
                } catch (SQLiteException ex) {
                }
            }
            while (cursor.moveToNext());
            cursor.close();
            database.close();
            return (0);
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Ошибка подгрузки списка "), "iTaxi_DB");
            return (0);
        }
    }

    /**
     * Lists the UUID of every ConfFile row. Here ORDER BY 1 sorts on UUID, the only selected
     * column, not on _id, and duplicates are kept.
     */
    public ArrayList<String> getConfigUuids() {
        ArrayList<String> Res = new ArrayList<String>();

        try {
            database = dbHelper.getReadableDatabase();
            String sqlQuery = "SELECT UUID FROM ConfFile ORDER BY 1 ";
            Cursor cursor = database.rawQuery(sqlQuery, new String[]{});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        Res.add(cursor.getString(cursor.getColumnIndexOrThrow("UUID")));
                    } catch (SQLiteException ex) {

                    }
                }
                while (cursor.moveToNext());
            }
            cursor.close();
            database.close();
        } catch (SQLiteException ex) {
            DbLogger.logError(ex, new StringBuilder("Ошибка подгрузки списка GetUUIDCOnfigs "), "iTaxi_DB");
        }
        return (Res);
    }

    /**
     * Sets is_show to 0 on the type-2 message with this IDMsg, which moves it from the is_show 1
     * list to the is_show 0 list of loadTextMessagesByShow. There is no try block.
     */
    public void markTextMsgShown(String ID) {
        database = dbHelper.getWritableDatabase();
        String sqlQuery = "UPDATE TextMsg SET is_show=0 WHERE TypeMsg=2 AND IDMsg=? ;";
        database.execSQL(sqlQuery, new Object[]{ID});
        database.close();
    }

    /**
     * Non-static inner class, so it can only be created through an OrderDatabase instance, as the
     * constructor does.
     */
    public class OrderDbHelper extends SQLiteOpenHelper {
        public OrderDbHelper(Context context) {
            // Database file name and schema version 66. Opening a file with a higher version
            // reaches SQLiteOpenHelper's default onDowngrade, which throws.
            super(context, "iTaxi_DB", null, 66);
        }

        // Drops and recreates all tables; the organization tables are only created when missing.
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Dropping first lets onUpgrade reuse this method: the tables below are then created
            // from scratch, and everything they held is gone.
            db.execSQL("DROP TABLE IF EXISTS OutCome");
            db.execSQL("DROP TABLE IF EXISTS TextMsg");
            db.execSQL("DROP TABLE IF EXISTS Bso");
            db.execSQL("DROP TABLE IF EXISTS Orders");
            db.execSQL("DROP TABLE IF EXISTS Margin");
            db.execSQL("DROP TABLE IF EXISTS EquipActivate");
            db.execSQL("DROP TABLE IF EXISTS Accounts");
            db.execSQL("DROP TABLE IF EXISTS OrderEndAdrs");
            db.execSQL("DROP TABLE IF EXISTS SendFile");
            db.execSQL("DROP TABLE IF EXISTS ConfFile");
            db.execSQL("DROP TABLE IF EXISTS Chat");
            db.execSQL("DROP TABLE IF EXISTS ControlPointStatus");
            db.execSQL("DROP TABLE IF EXISTS ControlTaxoStatus");
            db.execSQL("DROP TABLE IF EXISTS IncludeStatMoveToStat");
            db.execSQL("DROP TABLE IF EXISTS Tariff");
            db.execSQL("DROP TABLE IF EXISTS OrderCalcAddButton");
            // sqlite_master lists the existing tables. A count of 0 means TaxiListOrg is missing,
            // and only then are it and TaxiIPList created, so the stored organizations survive a
            // rebuild.
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='TaxiListOrg'", null);
            try {
                if (cursor.getCount() == 0) {
                    db.execSQL("CREATE TABLE TaxiListOrg (_id INTEGER PRIMARY KEY AUTOINCREMENT,  Name TEXT, is_current INTEGER, UUID TEXT, Logo TEXT);");
                    db.execSQL("CREATE TABLE TaxiIPList (_id INTEGER PRIMARY KEY AUTOINCREMENT,  UUID TEXT, IP TEXT, Port INTEGER);");
                }
            } finally {
                cursor.close();
            }
            // The OutCome columns must match the names used by insertOutCome, loadOutcomes,
            // incrementSendCount and deleteOutCome.
            db.execSQL("CREATE TABLE OutCome (_id INTEGER PRIMARY KEY AUTOINCREMENT,  TypeCommand INTEGER, Status INTEGER, TimeSendPackets INTEGER, NumPacket INTEGER, SizeOutData INTEGER, CallbackInfoSend INTEGER, ControlTimeSend INTEGER, MaxWaitTime INTEGER, Is_Last_Send INTEGER, OutComeBuffer TEXT, InComeBuffer TEXT, CountSend INTEGER);");
            db.execSQL("CREATE TABLE TextMsg (_id INTEGER PRIMARY KEY AUTOINCREMENT,  TypeMsg INTEGER, Status INTEGER, TimeReg INTEGER, SoundTime INTEGER, ShowTime INTEGER, IDMsg TEXT, is_read INTEGER, is_show INTEGER, Txt_msg TEXT, Title_msg TEXT);");
            db.execSQL("CREATE TABLE ConfFile (_id INTEGER PRIMARY KEY AUTOINCREMENT,  UUID TEXT, MTConfigType_ID INTEGER, Conf_File TEXT);");
            db.execSQL("CREATE TABLE Bso (_id INTEGER PRIMARY KEY AUTOINCREMENT,  ExtID INTEGER, Num TEXT);");
            // Every column named by the save methods and by loadOrders must exist here.
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing one, and insert
            // rejects an unknown column.
            db.execSQL("CREATE TABLE Orders (_id INTEGER PRIMARY KEY AUTOINCREMENT,  Type INTEGER, StatusVisible INTEGER, IDDD TEXT, TimeCloseText INTEGER, TimeOffSound INTEGER, Status INTEGER, Tarif INTEGER, Tarif_ID TEXT, LatitudeFrom FLOAT, LongitudeFrom FLOAT, Auction_enable INTEGER, Auction_Step FLOAT, Auction_MinMoney FLOAT, Auction_money FLOAT, Chat_enable INTEGER, Subvention FLOAT, SubventionColor INTEGER, add_money_client FLOAT, add_money_client_Color INTEGER, name_client TEXT, url TEXT, good_order TEXT, bad_order TEXT, LatitudeTo FLOAT, LongitudeTo FLOAT, TimePodachi INTEGER, InAddressTime INTEGER, StartOrderTime INTEGER, DistanceStart FLOAT, Tariff INTEGER, Type_Pay INTEGER, ShowTaxometr INTEGER, PlanNumFlights INTEGER, RealNumFlights INTEGER, Type_Pay_Name TEXT, TypeExtOrder TEXT, MoneyPay FLOAT, PreCalcMoney FLOAT, NearestTime INTEGER, DistanceEnd FLOAT, TimeDial INTEGER, TimeMove INTEGER, TimeStop INTEGER, MoneyDelta FLOAT, MaxPayLimit FLOAT, Money_PayID1 FLOAT, Money_PayID2 FLOAT, TypePayID1 INTEGER, TypePayID2 INTEGER, WhoPayCard INTEGER, WaitPayCard INTEGER, Is_sign_user INTEGER, Is_sign_user_header TEXT, is_check_print INTEGER, time_wait_check_print INTEGER, LastTimeUpdate INTEGER, NotActivateTaxo INTEGER, is_dial INTEGER, PatternCheck TEXT, TextTrf TEXT, PhoneClient TEXT, PhoneDisp TEXT, Start TEXT, start_region TEXT, start_admin_region TEXT, Stop TEXT, Comment TEXT, ClientPayViaMobileAppl INTEGER, HtmlText TEXT);");
            db.execSQL("CREATE TABLE Margin (_id INTEGER PRIMARY KEY AUTOINCREMENT,  IDDD TEXT, TypeMargin INTEGER, MarginCaption TEXT, ID TEXT, StartTime INTEGER, EndTime INTEGER, StartTimeT INTEGER, EndTimeT INTEGER, Money FLOAT, StartMinuteActivate FLOAT, FlagActivate INTEGER, MinuteLen FLOAT, MinuteStart FLOAT, RunLen FLOAT, RunStart FLOAT, ZoneIn_ID INTEGER, ZoneNotIn_ID INTEGER, InZone INTEGER, LastTimeEvents FLOAT, TotalTimeZone FLOAT, TotalDistZone FLOAT, UseNotGPS INTEGER, MarginRound_ID INTEGER);");
            db.execSQL("CREATE TABLE EquipActivate (_id INTEGER PRIMARY KEY AUTOINCREMENT,  IDDD TEXT, ID TEXT, Name TEXT, Money FLOAT, Percent FLOAT, DispActivate INTEGER, is_enabled INTEGER, is_TableClientInfo INTEGER, TableInfo TEXT);");
            db.execSQL("CREATE TABLE OrderEndAdrs (_id INTEGER PRIMARY KEY AUTOINCREMENT,  IDDD TEXT, ID TEXT, ord INTEGER, latitude FLOAT, longitude FLOAT, is_control_adr INTEGER, time_alert INTEGER, stop_end INTEGER, radius_control FLOAT, home_id INTEGER, region TEXT, admin_region TEXT, street TEXT, home TEXT, full_adr TEXT, comment TEXT);");
            db.execSQL("CREATE TABLE Accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT,  IDDD TEXT, ID TEXT, Comment TEXT, TypePay_ID INTEGER, Balance FLOAT, LimitBalance FLOAT);");
            db.execSQL("CREATE TABLE ControlPointStatus (_id INTEGER PRIMARY KEY AUTOINCREMENT,  IDDD TEXT, ID TEXT, Status INTEGER, Lat FLOAT, Long FLOAT, Radius FLOAT, ContolExit INTEGER, is_use INTEGER);");
            db.execSQL("CREATE TABLE ControlTaxoStatus (_id INTEGER PRIMARY KEY AUTOINCREMENT,  IDDD TEXT, ID TEXT, Status INTEGER, Type INTEGER);");
            db.execSQL("CREATE TABLE IncludeStatMoveToStat (_id INTEGER PRIMARY KEY AUTOINCREMENT,  IDDD TEXT, ID TEXT, ParentID INTEGER, StatusID INTEGER, ToStatusID INTEGER, ButtonPos INTEGER, WaitTime INTEGER, AlarmMessage TEXT);");
            db.execSQL("CREATE TABLE OrderCalcAddButton (_id INTEGER PRIMARY KEY AUTOINCREMENT,  IDDD TEXT, ID TEXT, ord INTEGER, Name TEXT, IconName TEXT, Url TEXT);");
            db.execSQL("CREATE TABLE SendFile (_id INTEGER PRIMARY KEY AUTOINCREMENT,  NameDoc TEXT, TimeReg INTEGER, OrderID TEXT, IDDevice TEXT, PathFile TEXT, UUID TEXT, Command TEXT);");
            db.execSQL("CREATE TABLE Chat (_id INTEGER PRIMARY KEY AUTOINCREMENT,  ID INTEGER, Message TEXT, Who TEXT);");
            db.execSQL("CREATE TABLE Tariff (_id INTEGER PRIMARY KEY AUTOINCREMENT,  ID TEXT, XML_Tariff TEXT);");
        }

        /**
         * Any version change rebuilds the schema through onCreate. Queued packets, messages,
         * orders, tariffs, config files and chat are lost, while the organization tables are kept.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    }
}
