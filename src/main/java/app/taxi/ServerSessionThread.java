/*
 * Keeps a TCP session with a dispatch server on a background thread and moves framed binary
 * packets both ways. run fetches a JSON server list over HTTP, cycles through its entries and
 * connects. It then sends an authorization packet of device details masked with a random one-byte
 * key, and builds a session key from the reply XOR a key derived from the app signature. The read
 * loop acknowledges incoming packets and writes one queued outgoing packet per pass, masked with
 * that key. It drops queued packets once the server acknowledges them. Callers queue packets
 * through sendPacket or sendPacketXml into pendingPackets, which OrderDatabase also persists, and
 * status and received data go out through the Messenger.
 */
package app.taxi;

import android.util.Base64;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import app.lifecycle.ByteCodec;
import solrato.iTaxi.driver.OrderManager;
import androidx.core.content.ContextCompat;

public class ServerSessionThread extends Thread {
   /**
    * Static, so every instance shares it; fetchServerIp skips the HTTP request until the current
    * time passes this value, which it sets 20 000 ms ahead.
    */
   public static long nextIpFetchTime;

   public EmptyStub protocolConstants = new EmptyStub();
   public String host;
   public ArrayList<IpAddress> servers = new ArrayList<>();
   /**
    * Queue of ReceiptSettings entries: retryCount is 0 while an entry waits to be written and 1
    * once written, and lastSentTime then holds the time its acknowledgement is due.
    */
   public ArrayList<Object> pendingPackets;
   /**
    * 0 until an authorization reply with a zero first body byte arrives, then 1; the read loop
    * writes queued packets only while it is 1.
    */
   public int connectionState;
   /**
    * Next outgoing packet number, written into header bytes 12..15; run replaces the starting
    * value with what loadOutcomes returns, so numbering continues after packets restored from the
    * database.
    */
   public int packetCounter;
   public int port;
   /**
    * Seconds a written packet may wait for its acknowledgement (pings use 3); switchToNextServer
    * sets it to 10 for a listed server and 1000 for the fallback host.
    */
   public int retryDelay;
   /**
    * Milliseconds of silence from the server before a ping packet (command 23) is queued; at most
    * one ping is queued per this interval.
    */
   public int maxPingDelay;
   /**
    * Milliseconds of silence after which the read loop drops the connection and reconnects.
    */
   public int maxDataWaitTime;
   public ServerSessionThread.SyncLock lock;
   /**
    * Store used by sendPacket, sendPacketXml and shutdown; run opens a second OrderDatabase of its
    * own for the reading thread.
    */
   public OrderDatabase packetStore;
   /**
    * Filled from bytes 48..77 of the authorization reply XOR baseKey; only indexes 0..28 are used
    * when masking bodies.
    */
   public byte[] sessionKey;
   /**
    * Filled in run from ByteCodec.keyBytes of the trimmed signature text, before any connection is
    * made.
    */
   public byte[] baseKey;
   public ByteCodec byteCodec;
   public Messenger messenger;
   public Context context;
   public String appVersion;
   public String signature;
   public String language;
   public boolean running;
   public OrderManager tariffInfo;
   /**
    * Set by requestReconnect from any thread; the read loop clears it and drops the current
    * connection so the next attempt uses the next server.
    */
   public boolean reconnectPending;
   /**
    * Reused for each incoming header: first is the total length, second the command, third the
    * mask field, fourth the packet number.
    */
   public OrderCounters packetHeader;
   /**
    * Body of the packet being read, set to null before each header so a header-only packet leaves
    * it null.
    */
   public byte[] body;
   public Socket socket;
   public DataOutputStream socketOutput;
   public InputStream socketInput;
   public Pattern tagPattern;
   /**
    * sendStatus suppresses a repeat of lastStatus until the current time passes this deadline.
    */
   public long statusDeadline;
   public long lastStatus;
   /**
    * Index of the server switchToNextServer will use next; it wraps to 0 when it reaches the list
    * size.
    */
   public int serverIndex;

   public ServerSessionThread(Messenger messenger, boolean running, Context context, ManagementConfig config, OrderManager tariffInfo) {
      this.pendingPackets = new ArrayList<>();
      this.connectionState = 0;
      this.packetCounter = 10;
      this.retryDelay = 10;
      this.maxPingDelay = 150000;
      this.maxDataWaitTime = 200000;
      this.lock = new ServerSessionThread.SyncLock();
      this.packetStore = null;
      this.sessionKey = new byte[30];
      this.baseKey = new byte[30];
      this.byteCodec = null;
      this.messenger = null;
      this.context = null;
      this.appVersion = "";
      this.signature = "";
      this.language = "";
      this.tariffInfo = null;
      this.reconnectPending = false;
      this.packetHeader = new OrderCounters();
      this.body = null;
      this.socket = null;
      this.socketOutput = null;
      this.socketInput = null;
      // Flags 34 are Pattern.CASE_INSENSITIVE (2) plus Pattern.DOTALL (32), so a tag may span line
      // breaks; the lazy body stops each match at the first '>'.
      this.tagPattern = Pattern.compile("<[^>]*?>", 34);
      this.statusDeadline = TimeUtil.now() + -1 * 1000;
      // No status in the shown calls is -1, so the first sendStatus call always reaches the
      // Messenger.
      this.lastStatus = -1L;
      this.serverIndex = 0;
      this.context = context;
      this.tariffInfo = tariffInfo;

      try {
         PackageInfo packageInfo = context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
         this.appVersion = packageInfo.versionName;
         this.language = this.context.getResources().getConfiguration().locale.getLanguage();
         // Flag 64 is PackageManager.GET_SIGNATURES; toString on the returned array gives the
         // default Object text, and the next line keeps only what follows its '@'.
         this.signature = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 64).signatures.toString();
         this.signature = this.signature.substring(this.signature.indexOf("@") + 1);
      } catch (PackageManager.NameNotFoundException e) {
         // Only appVersion is reset; language or signature may already be set if the failure came
         // after them.
         this.appVersion = "";
      }

      this.messenger = messenger;
      this.running = running;
      this.packetStore = new OrderDatabase(context);
      // URL_SAFE with NO_PADDING is the Base64 mode ByteCodec receives; sendPacket and
      // sendPacketXml use this codec to encode stored bodies and to write header integers.
      this.byteCodec = new ByteCodec(context, Base64.URL_SAFE | Base64.NO_PADDING);
   }

   /**
    * Runs on every pass of the read loop and while a body is being read; it logs stalled packets
    * and reports status 1 when anything is queued or 2 when the queue is empty.
    */
   public final void reportQueueStatus() {
      int longWaitCount = 0;
      int retries = 0;
      int size = 0;
      int command = 0;
      long waitTime = 0L;

      for(int index = 0; index < this.pendingPackets.size(); ++index) {
         ReceiptSettings item = (ReceiptSettings)this.pendingPackets.get(index);
         // Only written entries are checked; lastSentTime is their acknowledgement deadline, so
         // this counts entries more than 10 s past it.
         if(item.retryCount == 1) {
            long now = System.currentTimeMillis();
            if(now - item.lastSentTime > 10000L) {
               ++longWaitCount;
               long later = System.currentTimeMillis();
               waitTime = later - item.lastSentTime;
               // Only the last stalled entry's copies, length and command reach the log line; the
               // count covers all of them.
               retries = item.copies;
               size = item.paperType;
               command = item.lineWidth;
            }
         }
      }

      if(longWaitCount != 0) {
         Log.d("iTaxi_Async", "Size Long Wait Outcome: " + longWaitCount + " Command " + command + " Size " + size + " OutTime " + waitTime + " ReTry " + retries);
      }

      // sendStatus suppresses repeats, so calling this on every pass does not flood the Messenger
      // with identical messages.
      if(this.pendingPackets.size() > 0) {
         this.sendStatus(1);
      } else {
         this.sendStatus(2);
      }

   }

   /**
    * Returns false only when the TCP connect fails; failures getting either stream are logged and
    * true is still returned, and the next use of that stream then fails.
    */
   public final Boolean connectSocket() {
      this.sendStatus(0);
      ConnectivityManager connectivity = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      // the network state is queried but does not gate the connection attempt
      if((mobileInfo == null || mobileInfo.getState() != NetworkInfo.State.CONNECTED) && wifiInfo != null) {
         wifiInfo.getState();
      }

      // Rotating before connecting means each attempt, including the first, moves serverIndex one
      // entry on.
      this.switchToNextServer();
      if(this.socket != null) {
         try {
            this.socket.close();
         } catch (IOException e) {
            e.printStackTrace();
         }

         this.socket = null;
      }

      try {
         this.socket = new Socket();
         // Blocking reads time out after 7 s, and connect gives up after 4 s.
         this.socket.setSoTimeout(7000);
         this.socket.setTcpNoDelay(true);
         this.socket.setKeepAlive(true);
         Log.d("iTaxi_Async", "Connect:" + this.host + " port:" + this.port);
         this.socket.connect(new InetSocketAddress(this.host, this.port), 4000);
      } catch (UnknownHostException e) {
         e.printStackTrace();
         Log.e("iTaxi_Async", "ошибка 1  :" + e.getMessage());
         return false;
      } catch (IOException e) {
         Log.e("iTaxi_Async", "ошибка 2  :" + e.getMessage());
         e.printStackTrace();
         return false;
      }

      try {
         this.socketOutput = new DataOutputStream(this.socket.getOutputStream());
      } catch (IOException e) {
         e.printStackTrace();
         Log.e("iTaxi_Async", "ошибка 4  :" + e.getMessage());
      }

      try {
         this.socketInput = this.socket.getInputStream();
      } catch (IOException e) {
         e.printStackTrace();
         Log.e("iTaxi_Async", "ошибка 5  :" + e.getMessage());
      }

      return true;
   }

   /**
    * Removes or resets queued entries under three rules, and deletes each removed entry's database
    * row by its lastPrintTime id; index is stepped back after each removal so the entry that
    * slides into the slot is still checked.
    */
   public final synchronized void deleteOverduePackets(Boolean sessionActive, OrderDatabase store) {
      for(int index = 0; index < this.pendingPackets.size(); ++index) {
         ReceiptSettings item = (ReceiptSettings)this.pendingPackets.get(index);
         // Entries flagged with printLogo (controlTimeSend) are dropped once sessionTime has
         // passed, and all of them are dropped when called with sessionActive false, which run
         // does on connect and on disconnect.
         if(item.printLogo && item.sessionTime < System.currentTimeMillis() || !sessionActive && item.printLogo) {
            Log.d("iTaxi_Async", "OK DeleteOverduePackets NUM:" + item.fontSize + " DB_id" + item.lastPrintTime + " ControlTimeSend:" + item.printLogo);
            store.deleteOutCome(item.lastPrintTime);
            this.pendingPackets.remove(index);
            --index;
            continue;
         }

         // command 23 is the link check (ping) packet
         if(item.retryCount != 0 && item.lineWidth == 23 && item.lastSentTime < System.currentTimeMillis()) {
            store.deleteOutCome(item.lastPrintTime);
            this.pendingPackets.remove(index);
            Log.d("iTaxi_Async", "OK DeleteOverduePackets PING NUM:" + item.fontSize + " TimeSendPackets:"
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(item.lastSentTime));
            --index;
            continue;
         }

         // A written entry whose deadline passed more than 180 s ago is resent up to ten times:
         // with copies at 10 it is reset and copies becomes 11, and on the next overdue check it
         // is deleted.
         if(item.retryCount != 0 && item.lastSentTime < TimeUtil.now() + -180 * 1000) {
            Log.d("iTaxi_Async", "OverdueSendedPackets NUM:" + item.fontSize + " RetryCount: " + item.copies + " DB_id" + item.lastPrintTime
                    + " TimeSendPackets:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(item.lastSentTime)
                    + " Command " + item.lineWidth);
            if(item.copies > 10) {
               store.deleteOutCome(item.lastPrintTime);
               this.pendingPackets.remove(index);
               --index;
            } else if(item.retryCount != 0) {
               // Resetting retryCount to 0 puts the entry back in line for the send step of the
               // read loop.
               item.retryCount = 0;
               item.lastSentTime = 0L;
               ++item.copies;
               this.pendingPackets.set(index, item);
            }
         }
      }

   }

   /**
    * Posts what=1, arg1=3, arg2=status; a status equal to the last one is not sent again until
    * statusDeadline passes, while a different status always goes through.
    */
   public final void sendStatus(int status) {
      if(this.lastStatus == (long)status) {
         long deadline = this.statusDeadline;
         long now = System.currentTimeMillis();
         if(deadline > now) {
            return;
         }
      }

      Message message = new Message();
      message.what = 1;
      message.arg1 = 3;
      message.arg2 = status;

      try {
         this.messenger.send(message);
      } catch (RemoteException e) {
         e.printStackTrace();
      }

      // The deadline is taken from TimeUtil.deadlineMillis(1) after each send, so the suppression
      // window restarts with every posted status.
      this.statusDeadline = TimeUtil.deadlineMillis(1);
      this.lastStatus = (long)status;
   }

   /**
    * Builds the authorization text in XML or JSON according to AppConfig.format, wraps it in a
    * masked binary frame with command 259 and writes it; returns false only when the socket write
    * fails.
    */
   public boolean sendAuthorization() {
      SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
      SharedPreferences cloudPreferences = this.context.getSharedPreferences("iCloud", Context.MODE_MULTI_PROCESS);
      int useInternalTheme = Integer.parseInt(defaultPreferences.getString("UseInthernalTheme", "0"));
      String packageName = this.context.getPackageName();
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.ENGLISH);
      long now = System.currentTimeMillis();
      String time = format.format(now);
      Context appContext = this.context;
      PackageManager packageManager = appContext.getPackageManager();
      // other installed packages that request the mock location permission
      String mockLocationApps = "";

      // Every installed package other than this one that requests ACCESS_MOCK_LOCATION is appended
      // with a trailing comma, e.g. two such packages give "a.b,c.d,".
      for(ApplicationInfo info : packageManager.getInstalledApplications(PackageManager.GET_META_DATA)) {
         try {
            String[] requestedPermissions = packageManager.getPackageInfo(info.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
            if(requestedPermissions != null) {
               for(int index = 0; index < requestedPermissions.length; ++index) {
                  if(requestedPermissions[index].equals("android.permission.ACCESS_MOCK_LOCATION") && !info.packageName.equals(appContext.getPackageName())) {
                     mockLocationApps = mockLocationApps + info.packageName + ",";
                  }
               }
            }
         } catch (PackageManager.NameNotFoundException e) {
            Log.e("iTaxi_Async", "Got exception " + e.getMessage());
         }
      }

      String timeUnit = time.replace(" ", "T");
      String imei = "000000000000";
      TelephonyManager phoneManager = null;

      try {
         phoneManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
      } catch (Exception e) {
      }

      String request;
      // If AppConfig.format is neither "xml" nor "json", request stays empty and the frame carries
      // only the 40-byte payload.
      if(AppConfig.format.equals("xml")) {
         String head = "<mdv ver=\"1\" command=\"authorization\" >" + "<KEY3>" + AppConfig.lastValue + "</KEY3>"
                 + "<pn>" + packageName + "</pn>"
                 + "<token>" + cloudPreferences.getString("token", "") + "</token>"
                 + "<token_fb>" + defaultPreferences.getString("token_fb", "") + "</token_fb>";
         // The four SIM fields are included only when the telephony service was obtained; each
         // read is separately guarded and falls back to "unknown" on any exception.
         if(phoneManager != null) {
            try {
               ContextCompat.checkSelfPermission(this.context, "android.permission.READ_PHONE_STATE");
               imei = phoneManager.getDeviceId();
               // stripTags also turns a null result into an empty string.
               head = head + "<imsi>" + this.stripTags(phoneManager.getSubscriberId()) + "</imsi>";
            } catch (Exception e) {
               head = head + "<imsi>unknown</imsi>";
            }

            try {
               head = head + "<simno>" + this.stripTags(phoneManager.getSimSerialNumber()) + "</simno>";
            } catch (Exception e) {
               head = head + "<simno>unknown</simno>";
            }

            try {
               head = head + "<op_name>" + this.stripTags(phoneManager.getSimOperatorName()) + "</op_name>";
            } catch (Exception e) {
               head = head + "<op_name>unknown</op_name>";
            }

            try {
               head = head + "<countr_iso>" + this.stripTags(phoneManager.getSimCountryIso()) + "</countr_iso>";
            } catch (Exception e) {
               head = head + "<countr_iso>unknown</countr_iso>";
            }
         }

         // imei keeps its default of twelve zero digits when no telephony service is available.
         request = head
                 + "<IMEI>" + this.stripTags(imei) + "</IMEI>"
                 + "<DeviceModel>" + this.stripTags(Build.MODEL) + "</DeviceModel>"
                 + "<AndroidVersion>" + this.stripTags(Build.VERSION.RELEASE) + "</AndroidVersion>"
                 + "<VerProgram>" + this.appVersion + "</VerProgram>"
                 + "<mpa>" + mockLocationApps + "</mpa>"
                 + "<Signature>" + this.signature + "</Signature>"
                 + "<DisplayLanguage>" + this.language + "</DisplayLanguage>"
                 + "<TimeUnit>" + timeUnit + "</TimeUnit>"
                 + "<CheckSummTariff>" + this.tariffInfo.checkSumText + "</CheckSummTariff>"
                 + "<UseInthernalTheme>" + useInternalTheme + "</UseInthernalTheme>"
                 + "</mdv>";
      } else {
         request = "";
      }

      // Values are concatenated between quotes as they are; stripTags removes markup tags, \r and
      // &nbsp; from the device and SIM values.
      if(AppConfig.format.equals("json")) {
         String head = "{ \"cmd\":\"authorization\", " + "\"KEY3\":\"" + AppConfig.lastValue + "\","
                 + "\"token\":\"" + cloudPreferences.getString("token", "") + "\","
                 + "\"token_fb\":\"" + defaultPreferences.getString("token_fb", "") + "\","
                 + "\"pn\":\"" + packageName + "\",";
         if(phoneManager != null) {
            try {
               ContextCompat.checkSelfPermission(this.context, "android.permission.READ_PHONE_STATE");
               imei = phoneManager.getDeviceId();
               head = head + "\"imsi\":\"" + this.stripTags(phoneManager.getSubscriberId()) + "\", ";
            } catch (Exception e) {
               head = head + "\"imsi\":\"unknown\", ";
            }

            try {
               head = head + "\"simno\":\"" + this.stripTags(phoneManager.getSimSerialNumber()) + "\", ";
            } catch (Exception e) {
               head = head + "\"simno\":\"unknown\", ";
            }

            try {
               head = head + "\"op_name\":\"" + this.stripTags(phoneManager.getSimOperatorName()) + "\", ";
            } catch (Exception e) {
               head = head + "\"op_name\":\"unknown\", ";
            }

            try {
               head = head + "\"countr_iso\":\"" + this.stripTags(phoneManager.getSimCountryIso()) + "\", ";
            } catch (Exception e) {
               head = head + "\"countr_iso\":\"unknown\", ";
            }
         }

         request = head
                 + "\"IMEI\":\"" + this.stripTags(imei) + "\", "
                 + "\"DeviceModel\":\"" + this.stripTags(Build.MODEL) + "\", "
                 + "\"AndroidVersion\":\"" + this.stripTags(Build.VERSION.RELEASE) + "\", "
                 + "\"VerProgram\":\"" + this.appVersion + "\", "
                 + "\"mpa\":\"" + mockLocationApps + "\", "
                 + "\"Signature\":\"" + this.signature + "\", "
                 + "\"DisplayLanguage\":\"" + this.language + "\", "
                 + "\"TimeUnit\":\"" + timeUnit + "\", "
                 + "\"CheckSummTariff\":\"" + this.tariffInfo.checkSumText + "\", "
                 + "\"UseInthernalTheme\":\"" + useInternalTheme + "\""
                 + "}";
      }

      // The payload is 40 bytes longer than the request: the text starts at offset 39, so a
      // 200-byte request gives a 240-byte payload and a 256-byte packet.
      byte[] requestBytes = request.getBytes();
      int payloadLength = requestBytes.length + 40;
      byte[] payload = new byte[payloadLength];
      defaultPreferences.getString("lang", "ru");
      System.arraycopy(requestBytes, 0, payload, 39, requestBytes.length);
      payload[9] = 7;
      // After these writes the 39-byte prefix holds 12 in byte 0 and 8 in byte 9, with every other
      // prefix byte zero.
      payload[0] = 12;
      payload[9] = 8;
      int packetLength = payloadLength + 16;
      byte[] packet = new byte[packetLength];
      // the payload is XOR-ed with a one-byte key that travels in the header (plus 3)
      byte key = (byte)new Random().nextInt(250);
      int keyField = key + 3;

      // The whole payload, including prefix and trailing zero byte, is masked; packet bytes 0..15
      // stay clear.
      for(int index = 0; index < payloadLength; ++index) {
         payload[index] ^= key;
      }

      // header: total length, command 259 (authorization), key, packet number
      this.byteCodec.writeInt(packet, 0, packetLength);
      this.byteCodec.writeInt(packet, 4, 259);
      this.byteCodec.writeInt(packet, 8, keyField);
      // Authorization always uses packet number 0, outside the packetCounter sequence.
      this.byteCodec.writeInt(packet, 12, 0);

      for(int index = 0; index < payloadLength; ++index) {
         packet[index + 16] = payload[index];
      }

      try {
         this.socketOutput.write(packet);
      } catch (IOException e) {
         return false;
      }

      // The write happens before this wait, so the server's reply can already be arriving while
      // the thread pauses.
      Clock.create().waitFor(this.retryDelay);
      return true;
   }

   /**
    * Builds a 16-byte header plus the first length bytes of data, stores the unmasked data in the
    * database, appends the entry to the queue and returns its packet number; the read loop writes
    * it once authorized.
    */
   public synchronized int sendPacket(int command, byte[] data, int length, Boolean notifyResult, Boolean controlTimeSend, long controlTime, Boolean priority) {
      // e.g. length 5 gives a 21-byte frame, recorded in paperType and written into header bytes
      // 0..3.
      int packetLength = length + 16;
      int packetNumber = this.packetCounter;
      ReceiptSettings item = new ReceiptSettings();
      int index = 0;
      item.retryCount = 0;
      item.printLogo = controlTimeSend;
      item.sessionTime = controlTime;
      item.copies = 0;
      item.useBluetooth = priority;
      item.autoCut = notifyResult;
      item.receiptBytes = new byte[packetLength];
      item.paperType = packetLength;
      item.fontSize = packetNumber;
      item.lineWidth = command;
      // header: total length, command id, reserved, packet number
      byte[] header = new byte[16];
      this.byteCodec.writeInt(header, 0, packetLength);
      this.byteCodec.writeInt(header, 4, command);
      this.byteCodec.writeInt(header, 8, 0);
      this.byteCodec.writeInt(header, 12, packetNumber);
      System.arraycopy(header, 0, item.receiptBytes, 0, 16);

      for(; index < length; ++index) {
         item.receiptBytes[index + 16] = data[index];
      }

      try {
         // The returned row id goes into lastPrintTime, which later deletions use; if the insert
         // throws, the entry is still queued and the counter still advances.
         item.lastPrintTime = this.packetStore.insertOutCome(command, item.retryCount, (int)item.lastSentTime, item.fontSize, item.paperType, item.autoCut, item.printLogo, (int)item.sessionTime, item.useBluetooth, this.byteCodec.encode(data), "");
      } catch (Exception e) {
         ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка SendPacketToServer:"), "iTaxi_Async");
      }

      // The queue is changed inside this synchronized method, but the read loop's send step reads
      // it without the lock.
      this.pendingPackets.add(item);
      ++this.packetCounter;
      this.sortPackets();
      return packetNumber;
   }

   /**
    * Queues command 56 with the text placed after 39 zero bytes, so e.g. a 10-byte text gives a
    * 65-byte frame and a 49-byte stored body.
    */
   public synchronized int sendPacketXml(String text, Boolean notifyResult, Boolean controlTimeSend, long controlTime, Boolean priority) {
      byte[] textBytes = text.getBytes();
      byte[] storedBody = new byte[textBytes.length + 39];
      int packetLength = textBytes.length + 55;
      int packetNumber = this.packetCounter;
      ReceiptSettings item = new ReceiptSettings();
      item.retryCount = 0;
      item.printLogo = controlTimeSend;
      item.sessionTime = controlTime;
      item.copies = 0;
      item.useBluetooth = priority;
      item.autoCut = notifyResult;
      item.receiptBytes = new byte[packetLength];
      item.paperType = packetLength;
      item.fontSize = packetNumber;
      item.lineWidth = 56;
      byte[] header = new byte[16];
      this.byteCodec.writeInt(header, 0, packetLength);
      this.byteCodec.writeInt(header, 4, 56);
      this.byteCodec.writeInt(header, 8, 0);
      this.byteCodec.writeInt(header, 12, packetNumber);
      System.arraycopy(header, 0, item.receiptBytes, 0, 16);
      // Bytes 16..54 stay zero, matching the prefix layout of the authorization payload.
      System.arraycopy(textBytes, 0, item.receiptBytes, 55, textBytes.length);
      byte[] packet = item.receiptBytes;
      // storedBody is everything after the header, the zero prefix included, which is what the
      // database row receives.
      System.arraycopy(packet, 16, storedBody, 0, packet.length - 16);

      try {
         OrderDatabase store = this.packetStore;
         item.lastPrintTime = store.insertOutCome(56, item.retryCount, (int)item.lastSentTime, item.fontSize, item.paperType, item.autoCut, item.printLogo, (int)item.sessionTime, item.useBluetooth, this.byteCodec.encode(storedBody), "");
      } catch (Exception e) {
         ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка SendPacketToServerXML:"), "iTaxi_Async");
      }

      this.pendingPackets.add(item);
      ++this.packetCounter;
      this.sortPackets();
      // The return value is 0 in every case; the packet number is only in the queued entry.
      return 0;
   }

   @Override
   public void run() {
      try {
         this.signature = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 64).signatures.toString();
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
      }

      String signatures = this.signature;
      String trimmedSignature = this.signature = signatures.substring(signatures.indexOf("@") + 1);
      // baseKey must be filled before any session starts, because the authorization reply is
      // combined with it; keyBytes longer than 30 bytes would make this arraycopy throw.
      byte[] keyBytes = this.byteCodec.keyBytes(trimmedSignature);
      System.arraycopy(keyBytes, 0, this.baseKey, 0, keyBytes.length);
      this.fetchServerIp();
      this.loadServerList();
      OrderDatabase store = new OrderDatabase(this.context);
      // Entries saved in the database by an earlier run are loaded back into the queue before the
      // first connection.
      this.packetCounter = store.loadOutcomes(this.pendingPackets, this.packetCounter);
      long lastPingTime = 0L;
      this.sendStatus(0);

      try {
         Thread.sleep(2000L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      // Each pass makes one connection attempt and its read loop; the pass ends with cleanup, so
      // the loop repeats until running is false, which also closes this thread's database and
      // socket.
      while(true) {
         try {
            if(!this.running) {
               store.database.close();
               store.database = null;
               if(this.socket != null) {
                  this.socket.close();
               }
               break;
            }
         } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("Общая ошибка потока END "), "iTaxi_Async");
            break;
         }

         try {
            this.connectionState = 0;
            this.sendStatus(0);
            long lastReceiveTime = System.currentTimeMillis();
            Log.d("iTaxi_Async", "Старт соединения ...");

            connect:
            while(true) {
               // A failed connect falls straight through to the cleanup below, which waits 2 s
               // before the outer loop tries the next server.
               if(this.connectSocket() && this.running) {
                  Log.d("iTaxi_Async", "Соединение установленно !!! ");
                  this.sendStatus(1);
                  // Entries written on the previous connection never had their acknowledgement
                  // read, so they are put back in line before authorizing.
                  this.resendUndelivered();
                  Log.d("iTaxi_Async", "Соединение установленно #1 ");
                  this.deleteOverduePackets(Boolean.FALSE, store);
                  if(this.sendAuthorization()) {
                     // The server has 10 s to answer the authorization before the loop gives up on
                     // this connection.
                     long authDeadline = System.currentTimeMillis() + 10000L;

                     reading:
                     while(true) {
                        int state = this.connectionState;
                        // keep reading while authorized, or while the authorization reply may still arrive
                        boolean waiting = state == 1 || state == 0 && authDeadline > System.currentTimeMillis();
                        // Reached when authorization timed out, the reply had not set state 1, or
                        // running was cleared; after 5 s the connect loop starts a fresh
                        // connection without the cleanup steps.
                        if(!waiting || !this.running) {
                           if(this.running) {
                              this.sleepMillis(5000);
                           }

                           Log.d("iTaxi_Async", " mIsRunning Sleep5");
                           continue connect;
                        }

                        int available = -1;
                        try {
                           available = this.socketInput.available();
                        } catch (IOException e) {
                        }

                        String errorMessage;
                        failure: {
                           // Nothing is read until a whole 16-byte header is available, so the
                           // loop polls with 1 ms sleeps between checks.
                           if(available >= 16) {
                              this.body = null;
                              if(!this.readHeader()) {
                                 errorMessage = "GetHeader !!! ";
                                 break failure;
                              }

                              if(!this.readBody()) {
                                 errorMessage = "GetBody !!! len:" + this.packetHeader.first + " ID:" + this.packetHeader.second;
                                 break failure;
                              }

                              int command = this.packetHeader.second;
                              // -2147483390 and -2147483389 are the replies to the authorization packet
                              if(command != -2147483390 && command != -2147483389) {
                                 if(this.body != null && this.body.length > 0 && this.packetHeader.third != 0) {
                                    for(int index = 0; index < this.body.length; ++index) {
                                       // The mask cycles over sessionKey indexes 0..28, so body
                                       // byte 29 uses index 0 and byte 30 uses index 1; a zero
                                       // third field means the body was sent in clear.
                                       this.body[index] ^= this.sessionKey[index % 29];
                                    }
                                 }
                              } else {
                                 Log.d("iTaxi_Async", "Входящий пакет CommandID: " + (this.packetHeader.second + Integer.MIN_VALUE) + " - Авторизация.");
                                 if(this.body != null && this.body.length > 0 && this.packetHeader.third != 0) {
                                    for(int index = 0; index < this.body.length; ++index) {
                                       // e.g. a third field of 103 unmasks every byte with 101,
                                       // the inverse of the key+3 field sent with the
                                       // authorization packet.
                                       this.body[index] ^= this.packetHeader.third - 2;
                                    }
                                 }
                              }

                              // Any complete packet counts as traffic for the ping and reconnect
                              // timers below.
                              lastReceiveTime = System.currentTimeMillis();
                              if((command & 0x80000000) != 0) {
                                 if(command != -2147483390 && command != -2147483389) {
                                    // The fourth field is the number of the packet being
                                    // acknowledged; when no written entry has it,
                                    // takeAcknowledgedPacket returns -1 and that id is passed on
                                    // to deleteOutCome.
                                    store.deleteOutCome(this.takeAcknowledgedPacket(this.packetHeader.fourth));
                                 } else {
                                    Log.d("iTaxi_Async", "Ответ на пакет авторизации, body: " + (int)this.body[0]);
                                    // A nonzero first byte is a refusal: the reply is still
                                    // forwarded, status drops to 0, and after a 60 s pause the
                                    // connection is abandoned.
                                    if(this.body[0] != 0) {
                                       this.sendToHandler(this.packetHeader.second, this.body);
                                       this.sendStatus(0);
                                       this.sleepMillis(60000);
                                       errorMessage = "Отказ авторизации ";
                                       break failure;
                                    }

                                    // session key = key from the reply XOR the key derived from the signature
                                    System.arraycopy(this.body, 48, this.sessionKey, 0, 30);
                                    for(int index = 0; index < this.sessionKey.length; ++index) {
                                       this.sessionKey[index] ^= this.baseKey[index];
                                    }

                                    // Only from here does the send step run and the state-0
                                    // timeout stop applying.
                                    this.connectionState = 1;
                                    this.sendToHandler(this.packetHeader.second, this.body);
                                    this.sendStatus(2);
                                 }
                              } else {
                                 int length = this.packetHeader.first;
                                 int payloadLength = length - 16;
                                 byte[] payload = new byte[payloadLength];
                                 // For a header-only packet body is null, so the copy is skipped
                                 // and the handler receives an empty array.
                                 if(length > 16) {
                                    System.arraycopy(this.body, 0, payload, 0, payloadLength);
                                 }

                                 // acknowledge with a bare header carrying the reply flag
                                 this.packetHeader.first = 16;
                                 this.packetHeader.third = 0;
                                 this.packetHeader.second |= 0x80000000;
                                 byte[] acknowledgement = this.headerToBytes(this.packetHeader);
                                 errorMessage = "Ошибка отправки 1";
                                 try {
                                    this.socketOutput.write(acknowledgement);
                                 } catch (IOException e) {
                                    break failure;
                                 }

                                 // The acknowledgement is written before the data is forwarded, so
                                 // a failed write drops the packet without forwarding it.
                                 this.sendToHandler(command, payload);
                              }
                           }

                           if(!this.socket.isConnected()) {
                              this.sleepMillis(300);
                              errorMessage = "ClientSocket1.isConnected - NO";
                              break failure;
                           }

                           // Leaving through the reading label runs the cleanup below and ends
                           // this connection, so the next connectSocket moves to the next server.
                           if(this.reconnectPending) {
                              this.reconnectPending = false;
                              this.sleepMillis(100);
                              Log.d("iTaxi_Async", "Reconnect NEW Server");
                              break reading;
                           }

                           // Pings go out only after maxPingDelay of silence and no more than once
                           // per maxPingDelay; queueing one does not reset lastReceiveTime, only
                           // incoming packets do.
                           if(Math.abs(lastReceiveTime - System.currentTimeMillis()) > this.maxPingDelay) {
                              Log.d("iTaxi_Async_LOG", "LogFileTXT: Ping over MaxWaitDataCheckLink");
                              if(Math.abs(lastPingTime - System.currentTimeMillis()) > this.maxPingDelay) {
                                 Log.d("iTaxi_Async_LOG", "LogFileTXT: Ping resend over LastTimeSendCheckPakets");
                                 this.sendPacket(23, new byte[0], 0, Boolean.FALSE, Boolean.FALSE, System.currentTimeMillis(), Boolean.FALSE);
                                 lastPingTime = System.currentTimeMillis();
                              }
                           }

                           // After maxDataWaitTime (200 s) with no packet at all, the connection
                           // is given up, so pings have about 50 s to draw a reply.
                           if(Math.abs(lastReceiveTime - System.currentTimeMillis()) > this.maxDataWaitTime) {
                              this.sleepMillis(10);
                              Log.d("iTaxi_Async_LOG", "Ping  over MaxWaitSecondDataReciv");
                              this.sendStatus(0);
                              break reading;
                           }

                           if(this.connectionState == 1) {
                              // Only the first unwritten entry is sent on each pass, so queue
                              // order decides what goes first and the rest wait for later passes.
                              for(int index = 0; index < this.pendingPackets.size(); ++index) {
                                 ReceiptSettings item = (ReceiptSettings)this.pendingPackets.get(index);
                                 if(item.retryCount == 0) {
                                    byte[] stored = item.receiptBytes;
                                    int length = stored.length;
                                    byte[] outgoing = new byte[length];
                                    // Masking a copy keeps receiptBytes clear, so a resend after
                                    // reset masks again from the original bytes, possibly with a
                                    // new session key.
                                    System.arraycopy(stored, 0, outgoing, 0, stored.length);
                                    int payloadLength = length - 16;
                                    if(payloadLength > 0) {
                                       for(int position = 0; position < payloadLength; ++position) {
                                          outgoing[position + 16] ^= this.sessionKey[position % 29];
                                       }
                                    }

                                    try {
                                       this.socketOutput.write(outgoing);
                                    } catch (IOException e) {
                                       errorMessage = "outToServer.write size:" + length;
                                       break failure;
                                    }

                                    item.retryCount = 1;
                                    int waitSeconds;
                                    if(item.lineWidth == 23) {
                                       waitSeconds = 3;
                                    } else {
                                       waitSeconds = this.retryDelay;
                                    }

                                    // e.g. with retryDelay 10 the acknowledgement is due 10 000 ms
                                    // after the write, and deleteOverduePackets treats it as
                                    // overdue 180 s after that.
                                    item.lastSentTime = System.currentTimeMillis() + waitSeconds * 1000;

                                    try {
                                       store.incrementSendCount(item.lastPrintTime);
                                    } catch (Exception e) {
                                       Log.e("iTaxi_Async", "IncSendFlagID Ошибка " + e.getMessage());
                                    }

                                    this.pendingPackets.set(index, item);
                                    break;
                                 }
                              }
                           }

                           this.reportQueueStatus();
                           this.deleteOverduePackets(Boolean.TRUE, store);
                           this.sleepMillis(1);
                           continue reading;
                        }

                        // Reached only through break failure, which carries the reason for leaving
                        // this connection.
                        Log.e("iTaxi_Async", errorMessage);
                        break;
                     }
                  }
               }

               // Cleanup after every ended connection: flagged entries are dropped, written ones
               // are put back in line, and the server list may be refreshed.
               this.deleteOverduePackets(Boolean.FALSE, store);
               Log.d("iTaxi_Async", " DeleteOverduePackets END Thread");
               this.resendUndelivered();
               this.fetchServerIp();
               if(this.running) {
                  this.sleepMillis(2000);
                  Log.d("iTaxi_Async", " mIsRunning Sleep2");
               }

               // Leaving the connect loop returns to the outer loop, which resets connectionState
               // and tries again.
               break;
            }
         } catch (Exception e) {
            Log.e("iTaxi_Async", "Общая ошибка потока " + e.getMessage());
         }
      }

      Log.d("iTaxi_Async", "Выход основного потока.");
   }

   /**
    * Returns false when rate-limited or when the request fails; returns true otherwise, even for a
    * non-200 answer, and then reloads the server list from whatever is stored.
    */
   public final boolean fetchServerIp() {
      if(nextIpFetchTime > System.currentTimeMillis()) {
         return false;
      }

      // The time is moved on before the request, so a failed attempt still blocks retries for 20
      // s.
      nextIpFetchTime = System.currentTimeMillis() + 20000L;
      StringBuffer response = new StringBuffer();

      URL url;
      try {
         url = new URL(AppConfig.serviceUrl(this.context, "http://servers.example/dev/get_ip/"));
      } catch (MalformedURLException e) {
         Log.e("iTaxi_Async", "TAsynch1:" + e.toString());
         return false;
      }

      HttpURLConnection connection = null;
      try {
         connection = (HttpURLConnection)url.openConnection();
         connection.setRequestMethod("POST");
         connection.setConnectTimeout(10000);
         connection.setReadTimeout(10000);
         connection.setDoOutput(true);
         connection.setDoInput(true);
         connection.setRequestProperty("Accept-Encoding", "identity");
         connection.setRequestProperty("http.protocol.content-charset", "UTF-8");
         connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         connection.setRequestProperty("Accept", "application/json");
         String deviceId = "000000000";
         Log.d("iTaxi_Async", "GetIP url: " + url);

         try {
            TelephonyManager phoneManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
            // The device id is read only when READ_PHONE_STATE is granted; otherwise the default
            // of nine zeros is sent.
            if(phoneManager != null && ContextCompat.checkSelfPermission(this.context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
               String id = phoneManager.getDeviceId();
               if (id != null) deviceId = id;
            }
         } catch (Exception e) {
            Log.e("iTaxi_Async", "PhoneMGR TAsynch:" + e.toString());
         }

         SharedPreferences preferences = this.context.getSharedPreferences("iTaxi", Context.MODE_MULTI_PROCESS);
         String params = "IMEI=" + URLEncoder.encode(deviceId, "UTF-8")
                 + "&DeviceModel=" + URLEncoder.encode(Build.MODEL, "UTF-8")
                 + "&AndroidVersion=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8")
                 + "&DeviceId=" + URLEncoder.encode("android_id", "UTF-8")
                 + "&VerInfo=" + URLEncoder.encode(this.appVersion, "UTF-8")
                 + "&TypeProgram=" + URLEncoder.encode("2", "UTF-8")
                 + "&KEY3=" + URLEncoder.encode(AppConfig.lastValue, "UTF-8")
                 + "&UUID=" + URLEncoder.encode(preferences.getString("org_uuid", ""), "UTF-8")
                 + "&token=" + URLEncoder.encode(preferences.getString("token", ""), "UTF-8");
         // Content-Length is the byte count of the form text; URL encoding keeps it ASCII, so
         // bytes and characters agree.
         connection.setRequestProperty("Content-Length", "" + Integer.toString(params.getBytes().length));
         Log.d("iTaxi_Async", "GetIP urlParam length: " + params.length());
         OutputStream outputStream = connection.getOutputStream();
         BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
         writer.write(params);
         writer.flush();
         writer.close();
         outputStream.close();
         if(connection.getResponseCode() == 200) {
            BufferedReader reader = null;
            try {
               reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
               String line;
               // Lines are joined without separators, so the stored text is the body with its line
               // breaks removed.
               while((line = reader.readLine()) != null) {
                  response.append(line);
               }
            } catch (IOException e) {
               Log.e("iTaxi_Async", "TAsynch2:" + e.toString());
               return false;
            } finally {
               if(reader != null) {
                  try {
                     reader.close();
                  } catch (IOException e) {
                     Log.e("iTaxi_Async", "TAsynch3:" + e.toString());
                     return false;
                  }
               }
            }
         }
      } catch (Exception e) {
         Log.e("iTaxi_Async", e.toString());
         return false;
      } finally {
         if(connection != null) {
            connection.disconnect();
         }
      }

      // An empty answer leaves the saved list untouched, so the last good list stays in use.
      if(response.length() > 0) {
         Log.d("iTaxi_Async", "Save IPInfo");
         SharedPreferences.Editor editor = this.context.getSharedPreferences("solrato.iTaxi", Context.MODE_MULTI_PROCESS).edit();
         editor.putString("Server_IP", response.toString());
         editor.apply();
         editor.commit();
      }

      this.loadServerList();
      return true;
   }

   /**
    * Closes only the store used by the packet-queueing methods; it does not stop the loop, which
    * runs until running is false.
    */
   public void shutdown() {
      Log.d("iTaxi_Async", "Завершение потока.");

      try {
         OrderDatabase store = this.packetStore;
         store.database.close();
         store.database = null;
         this.packetStore = null;
      } catch (Exception e) {
         ExceptionLogger.appendAndLog(e, new StringBuilder("Ошибка FINISH"), "iTaxi_Async");
      }
   }

   /**
    * With e.g. three listed servers, successive calls use entries 0, 1, 2 and then 0 again; the
    * index also wraps if a reload shrank the list.
    */
   public void switchToNextServer() {
      if(this.servers.size() == 0) {
         // The fallback takes the text before the first ':' of the ServerHost preference as host
         // and always uses port 20403.
         this.host = PreferenceManager.getDefaultSharedPreferences(this.context).getString("ServerHost", "127.0.0.1").split(":")[0];
         this.port = 20403;
         this.retryDelay = 1000;
         Log.d("iTaxi_Async", "ChangeNextIPServer - Null assignment");
      } else {
         if(this.serverIndex >= this.servers.size()) {
            this.serverIndex = 0;
         }

         IpAddress address = this.servers.get(this.serverIndex);
         this.host = address.host;
         this.port = address.port;
         this.retryDelay = 0;
         this.retryDelay = 10;
         Log.d("iTaxi_Async", "Load ip :" + this.host + " port:" + this.port + " Wait: " + this.retryDelay);
         ++this.serverIndex;
      }
   }

   /**
    * e.g. "<b>A</b>&nbsp;B\r" becomes "A B"; each matched tag text is removed everywhere it
    * occurs, and null gives "".
    */
   public final String stripTags(String text) {
      if(text == null) {
         return "";
      } else {
         Matcher matcher = this.tagPattern.matcher(text);

         while(matcher.find()) {
            text = text.replace(matcher.group(), "");
         }

         return text.replace("&nbsp;", " ").replace("\r", "");
      }
   }

   /**
    * Only logs; stopping the loop depends on running becoming false.
    */
   public void destroy() {
      Log.e("iTaxi_Async", "Завершение потока. destroy");
   }

   /**
    * Writes the four header fields through ByteCodec at offsets 0, 4, 8 and 12, in the same layout
    * readHeader parses.
    */
   public final byte[] headerToBytes(OrderCounters header) {
      byte[] bytes = new byte[16];
      this.byteCodec.writeInt(bytes, 0, header.first);
      this.byteCodec.writeInt(bytes, 4, header.second);
      this.byteCodec.writeInt(bytes, 8, header.third);
      this.byteCodec.writeInt(bytes, 12, header.fourth);
      return bytes;
   }

   /**
    * Removes the first written entry with this packet number and returns its database id, or -1
    * when none matches; entries not yet written are never matched.
    */
   public final synchronized long takeAcknowledgedPacket(int packetNumber) {
      boolean notifyResult = false;
      int index = 0;

      long storeId;
      while(true) {
         if(index >= this.pendingPackets.size()) {
            storeId = -1L;
            break;
         }

         ReceiptSettings item = (ReceiptSettings)this.pendingPackets.get(index);
         if(item.retryCount == 1 && item.fontSize == packetNumber) {
            notifyResult = item.autoCut;
            storeId = item.lastPrintTime;
            this.pendingPackets.remove(index);
            break;
         }

         ++index;
      }

      // Entries queued with notifyResult true also forward the acknowledgement's command and body
      // to the Messenger before the id is returned.
      if(notifyResult) {
         this.sendToHandler(this.packetHeader.second, this.body);
      }

      return storeId;
   }

   /**
    * Reads header length minus 16 bytes into body, e.g. a length of 1040 needs 1024; a length of
    * 16 or less returns true with body left null.
    */
   public final boolean readBody() {
      int bodyLength = this.packetHeader.first;
      if(bodyLength - 16 <= 0) {
         return true;
      }

      bodyLength -= 16;
      byte[] buffer = new byte[bodyLength];
      this.body = buffer;
      int remaining = buffer.length;
      int read;
      int offset;
      String error;

      try {
         read = this.socketInput.read(buffer, 0, buffer.length);
         offset = 0;
      } catch (IOException e) {
         error = "GetBody1:" + e.getMessage();
         Log.e("iTaxi_Async", error);
         return false;
      }

      // Short reads are topped up at the running offset, e.g. 600 of 1024 bytes leaves 424 to read
      // at offset 600 after a 200 ms pause.
      while(true) {
         remaining -= read;
         if(remaining <= 0) {
            return true;
         }

         this.sleepMillis(200);
         offset += read;

         try {
            read = this.socketInput.read(this.body, offset, remaining);
         } catch (IOException e) {
            error = "GetBody2:" + e.getMessage() + " RecivePacketData:" + read;
            break;
         }

         if(!this.socket.isConnected()) {
            error = "GetBody3: ClientSocket1.isConnected";
            break;
         }

         // Queue status is still reported while a slow body is arriving.
         this.reportQueueStatus();
      }

      Log.e("iTaxi_Async", error);
      return false;
   }

   public final boolean readHeader() {
      byte[] bytes = new byte[16];

      try {
         // The read loop calls this only after available() reported at least 16 bytes.
         this.socketInput.read(bytes, 0, 16);
      } catch (IOException e) {
         return false;
      }

      this.packetHeader.first = this.byteCodec.readInt(bytes, 0);
      this.packetHeader.second = this.byteCodec.readInt(bytes, 4);
      this.packetHeader.third = this.byteCodec.readInt(bytes, 8);
      this.packetHeader.fourth = this.byteCodec.readInt(bytes, 12);
      return true;
   }

   /**
    * Puts every written entry back in line and counts the attempt in copies; the logged index
    * equals the queue size.
    */
   public final void resendUndelivered() {
      int index;
      for(index = 0; index < this.pendingPackets.size(); ++index) {
         ReceiptSettings item = (ReceiptSettings)this.pendingPackets.get(index);
         if(item.retryCount != 0) {
            item.retryCount = 0;
            item.lastSentTime = 0L;
            ++item.copies;
            this.pendingPackets.set(index, item);
         }
      }

      Log.d("iTaxi_Async", "Resend not delivered packet " + index);
   }

   /**
    * Can be called from any thread; it only sets the flag, which the read loop checks on its next
    * pass.
    */
   public void requestReconnect() {
      this.reconnectPending = true;
   }

   public void loadServerList() {
      String serverList = this.context.getSharedPreferences("solrato.iTaxi", Context.MODE_MULTI_PROCESS).getString("Server_IP", "");
      Log.d("iTaxi_Async", "ReloadServerList:" + serverList);
      // An empty preference leaves servers as it is, so switchToNextServer then uses the current
      // list or the ServerHost fallback.
      if(!serverList.equals("")) {
         JSONArray array;
         try {
            // Parsing comes before clear, so invalid JSON keeps the previous list.
            array = new JSONArray(serverList);
         } catch (JSONException e) {
            Log.e("iTaxi_Async", "JSON :" + e.getMessage());
            return;
         }

         try {
            this.servers.clear();

            for(int index = 0; index < array.length(); ++index) {
               IpAddress address = new IpAddress();
               // Each array element must be an object with "IP" and "Port"; an element that fails
               // to parse ends the loop, and the already cleared list keeps only the entries added
               // before it.
               address.host = array.getJSONObject(index).getString("IP");
               address.port = Integer.valueOf(array.getJSONObject(index).getString("Port"));
               String ip = address.host;
               // These three addresses are logged and left out of the list.
               if(!"8.8.8.8".equals(ip) && !"4.4.4.4".equals(ip) && !"1.1.1.1".equals(ip)) {
                  this.servers.add(address);
               } else {
                  Log.e("iTaxi_Async", "ErrorServerIP: " + array.getJSONObject(index).getString("IP") + ":" + array.getJSONObject(index).getString("Port"));
               }
            }

            // Picks a new host and port from the reloaded list right away, so the next connect
            // uses the reloaded list.
            this.switchToNextServer();
         } catch (Exception e) {
            ExceptionLogger.appendAndLog(e, new StringBuilder("JSON :"), "iTaxi_Async");
         }
      }

   }

   /**
    * Posts what=1, arg1=4, arg2=command with the data under "BinData"; the copy keeps the message
    * independent of later changes to body.
    */
   public final void sendToHandler(int command, byte[] data) {
      byte[] copy;
      if(data != null) {
         copy = new byte[data.length];
         System.arraycopy(data, 0, copy, 0, data.length);
      } else {
         copy = null;
      }

      Message message = new Message();
      message.what = 1;
      message.arg1 = 4;
      message.arg2 = command;
      Bundle bundle = new Bundle();
      bundle.putByteArray("BinData", copy);
      message.setData(bundle);

      try {
         this.messenger.send(message);
      } catch (RemoteException e) {
         e.printStackTrace();
      }

   }

   /**
    * An interrupt only cuts the sleep short; the loops check running, not the interrupt flag.
    */
   public final void sleepMillis(int millis) {
      try {
         Thread.sleep((long)millis);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

   }

   // moves packets without the priority flag one step ahead of flagged ones
   public final void sortPackets() {
      // One pass of adjacent swaps after each append: [T, T, F] becomes [T, F, T], so a new
      // unflagged entry moves up one place, while a flagged entry before a run of unflagged ones
      // moves past all of them.
      if(this.pendingPackets.size() > 1) {
         for(int index = 0; index < this.pendingPackets.size() - 1; ++index) {
            ReceiptSettings current = (ReceiptSettings)this.pendingPackets.get(index);
            int nextIndex = index + 1;
            ReceiptSettings next = (ReceiptSettings)this.pendingPackets.get(nextIndex);
            if(current.useBluetooth && !next.useBluetooth) {
               this.pendingPackets.set(index, next);
               this.pendingPackets.set(nextIndex, current);
            }
         }
      }

   }

   public class SyncLock {
   }
}
