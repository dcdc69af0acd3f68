/*
 * Background thread that keeps an RFCOMM link to a Bluetooth device, whose address comes from
 * shared preferences, and reports link state to a Messenger. While throughThread is true, run
 * checks the adapter, connects, opens the streams, then once a second writes "[" and reads one
 * status byte. Bits 1 and 2 of that byte are compared with lanternEnabled and lanternFlag, and a
 * one-letter command is written when they differ. A failed write drops back to a fresh connection
 * attempt after a one-second pause. Clearing throughThread closes the socket and ends the loop.
 */
package app.taxi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothLinkThread extends Thread {
    public Messenger messageSender = null;
    public volatile boolean throughThread = false;
    public Context context = null;
    public String mLanternDeviceAddress = "";
    /**
     * Standard Serial Port Profile UUID, used to create the RFCOMM socket.
     */
    public UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public InputStream inStream = null;
    public OutputStream outStream = null;

    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothSocket mmSocket;
    /**
     * Throttle deadline for state 100, compared in SendStatusNew against
     * System.currentTimeMillis(). It starts 30 000 before TimeUtil.now().
     */
    public long DeadLineRetyActionBar = TimeUtil.now() - 30 * 1000;
    /**
     * Preferences are loaded before the adapter is fetched, so context must be non-null here.
     * getDefaultAdapter returns null on a device without Bluetooth, which run reports as state
     * 100.
     */
    public BluetoothLinkThread(Messenger messageThread, boolean throughCicl,Context cntx) {
        messageSender = messageThread;
        throughThread = throughCicl;
        context=cntx;
        loadPreferences();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }


    /**
     * Sends what=1, arg1=3000 and arg2=state to messageSender; a RemoteException is only printed.
     * State 100 is throttled: once one is sent, later ones are dropped until the deadline from
     * TimeUtil.deadlineMillis(20) has passed. Other states are always sent.
     */
    public final void SendStatusNew(int state) {
        if (state == 100) {
            // state 100 is reported no more often than the stored deadline allows
            long currentTime = System.currentTimeMillis();
            if (DeadLineRetyActionBar > currentTime) {
                return;
            }
            DeadLineRetyActionBar = TimeUtil.deadlineMillis(20);
        }
        Message msgObj = new Message();
        msgObj.what = 1;
        msgObj.arg1 = 3000;
        msgObj.arg2 = state;
        try {
            messageSender.send(msgObj);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }

    }


    @Override
    public void run() {
        // errorflag holds success: it is true after a step worked and false after it failed.
        boolean errorflag = false;
        while (this.throughThread) {
            // -1 is reported at the start of every connection attempt.
            SendStatusNew(-1);
            Log.d("iTaxi1", "Start1");
            connectLoop:
            while (true) {
                // A missing or disabled adapter reports 100 and abandons this attempt, and the
                // outer loop retries after one second.
                if (mBluetoothAdapter != null) {
                    if (mBluetoothAdapter.isEnabled() != false) {
                        errorflag = true;
                    } else {
                        errorflag = false;
                        SendStatusNew(100);//" no BT Connection"
                        Log.e("iTaxi", "Ошибка1");
                    }
                } else {
                    Log.d("iTaxi", "mBluetoothAdapter==null");
                    errorflag = false;
                    SendStatusNew(100);
                }
                if (!errorflag) {
                    break;
                }
                if (!throughThread) {
                    break;
                }

                // getRemoteDevice throws IllegalArgumentException for a malformed address, such as
                // the preference default "0". That exception is caught together with connection
                // failures. Discovery is cancelled before connect() because an active discovery
                // slows the connection.
                try {
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mLanternDeviceAddress);
                    this.mmSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
                    mBluetoothAdapter.cancelDiscovery();
                    this.mmSocket.connect();
                    errorflag = true;
                } catch (IOException | IllegalArgumentException connectException) {
                    Log.d("iTaxi", "CouldNotConnectToSocket:" + connectException.getMessage());
                    try {
                        // The failed socket is closed so the next attempt creates a new one.
                        if (mmSocket != null) {
                            mmSocket.close();
                        }
                        Log.d("iTaxi", "SocketClosed");
                    } catch (IOException closeException) {
                        Log.d("iTaxi", "CouldNotCloseSocket");
                    }
                    errorflag = false;
                }

                if (!errorflag) {
                    break;
                }

                // The streams are taken only after a successful connect, and sendBytes and the
                // reads below depend on them.
                errorflag = false;
                try {
                    outStream = mmSocket.getOutputStream();
                    inStream = mmSocket.getInputStream();

                    errorflag = true;
                } catch (Exception ee) {
                    Log.e("iTaxi", "Exe ", ee);
                }
                if (!errorflag) {
                    break;
                }


                while (true) {

                    // When throughThread is cleared, the socket is closed and control returns to
                    // connectLoop. There the throughThread check breaks out, and the outer while
                    // then ends.
                    if (!throughThread) {
                        try {
                            mmSocket.close();
                        } catch (IOException ee) {
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ee) {
                        }
                        continue connectLoop;
                    }


                    // A "[" is written every second. A write failure means the link is gone, so
                    // this exits toward a new connection.
                    if (!sendBytes("[")) {
                        break;
                    }

                    // A count of 0, or -1 after an IOException, skips reading for this round.
                    int blen = -1;
                    try {
                        blen = inStream.available();
                    } catch (IOException ioe) {
                    }

                    if (blen > 0) {
                        // Only one byte is read per round, even when more are waiting. A failed
                        // read leaves BCK at 0, which counts as both bits clear.
                        byte telo[] = new byte[1];
                        byte BCK = 0;
                        try {
                            inStream.read(telo, 0, 1);
                            BCK = telo[0];
                        } catch (IOException ioe) {
                        }
                        Log.d("iTaxi1", "RecivBT:" + BCK);



                        // Bit value 1 is compared with lanternEnabled: "o" is sent when the bit is
                        // set and the field is false, "e" when the bit is clear and the field is
                        // true. The field is not updated from the byte here, so the letter repeats
                        // each second until the field changes. For example, BCK=3 with both fields
                        // false sends "o" then "p".
                        if ((BCK & 1) > 0) {
                            if ((lanternEnabled == false) && (!sendBytes("o"))) {
                                break;
                            }
                        }else{
                            if ((lanternEnabled == true) && (!sendBytes("e"))) {
                                break;
                            }

                        }

                        // Bit value 2 is compared with lanternFlag in the same way, sending "p" or
                        // "f".
                        if ((BCK & 2) > 0) {
                            if ((lanternFlag == false) && (!sendBytes("p"))) {
                                break;
                            }
                        }else{
                            if ((this.lanternFlag == true) && (!sendBytes("f"))) {
                                break;
                            }
                        }

                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ee) {
                    }
                } // end Wile
                // Reached only after the inner loop breaks on a write failure; it leaves
                // connectLoop for the retry pause.
                break;
            }


            try {
                Thread.sleep(1000);
            } catch (InterruptedException ee) {
            }


        }

        Log.d("iTaxi", "Финиш");

    }


    /**
     * Reads the device address, defaulting to "0"; called from the constructor before the adapter
     * is fetched.
     */
    public final void loadPreferences() {
        SharedPreferences sp = null;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        mLanternDeviceAddress = sp.getString("LanternDeviceAddress", "0");
        sp.getString("UseLanterForTaxi",  "0");

    }


    /**
     * Writes the string's bytes in the platform default charset. On IOException the output stream
     * is closed and false tells run to reconnect. run calls this only after outStream is set.
     */
    public final boolean sendBytes(String tosend) {
        try {
            outStream.write(tosend.getBytes());
        } catch (IOException ioe) {
            Log.d("iTaxi", "Send " + ioe.getMessage());

            try {outStream.close();} catch (IOException e) {e.printStackTrace();}
            return  false;
        }
        return  true;
    }


    /**
     * States compared with bits 1 and 2 of each status byte read in run.
     */
    public boolean lanternEnabled = false;
    public boolean lanternFlag =false;

    /**
     * lanternFlag changes only while lanternEnabled is true; otherwise the call leaves it
     * unchanged.
     */
    public void setLanternFlag(boolean flg){
        if (lanternEnabled){
            lanternFlag=flg;
        }
    }
}
