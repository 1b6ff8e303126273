/*
 * Sends output to a paired Bluetooth printer over an RFCOMM socket. The constructor reads the
 * printer name and active user from the settings database, closes it, and calls findBT to pick the
 * bonded device with that name. print reuses a connected socket, or else runs closeBT and openBT
 * before sendData writes and flushes the output stream. Any failure inside sendData closes the
 * connection, so the next print reconnects. The static helpers wrap and pad strings for
 * fixed-width lines; padRight_Chinese measures width in GB18030 bytes.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Set;

public class print_sticker {

    String setting_printer_name ="";
    String setting_paper_cutting ="";

    String setting_document_title;
    String setting_company_name;
    String setting_company_address;

    SQLiteDatabase     myDB, tranDB;

    String setting_printer_size="80MM";

    String active_user_full_name="";
    String active_user_name="";

    String setting_show_customer_gst="";
    String setting_show_customer_billing_address="";
    String setting_show_customer_delivery_address="";

    String setting_show_gst_summary="";
    String setting_show_product_code="";
    String setting_show_product_barcode="";
    String setting_show_product_name="";
    String setting_footer_remark="";

    String setting_printing_format_item="";

    String setting_open_drawer;

    String setting_operation_mode="";

    String this_invoice_operation_mode="";
    String setting_gst;
    String set_gst_computation;

    float set_gst_percentage=0;

    Context this_context;

    int counter;
    byte[] readBuffer;
    int readBufferPosition;
    boolean stopWorker;
    String this_time_stamp;
    private int yr, mon, hr, min, sec, dy;

    BluetoothAdapter        mBluetoothAdapter;
    BluetoothSocket         mmSocket;
    BluetoothDevice         mmDevice;
    OutputStream            mmOutputStream;
    InputStream             mmInputStream;
    Thread                  workerThread;

    /**
     * Settings must be read before findBT, because findBT matches devices against
     * setting_printer_name.
     */
    public print_sticker(Context ctx){


        this_context=ctx;

        // Read only here, so the database and its two cursors are closed once read.
        myDB           =   this_context.openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);

        // Only the first settings row is used. An empty table keeps the field's initial value.
        Cursor c = myDB.rawQuery("select * from t_setting ",null);
        if (c!= null && c.moveToFirst()) {
            setting_printer_name = c.getString(c.getColumnIndex("set_printer_name"));

        }
        c.close();




        // active user
        Cursor c_active = myDB.rawQuery("select * from t_user_active     ",null);
        if (c_active != null && c_active.moveToFirst()) {

            active_user_full_name = c_active.getString(c_active.getColumnIndex("aur_full_name"));
            active_user_name = c_active.getString(c_active.getColumnIndex("aur_name"));

        }
        c_active.close();
        myDB.close();



        // Called once here, so mmDevice is chosen at construction. A printer paired later is not
        // seen by this instance.
        findBT();
    }

    /**
     * Connection errors are caught and only logged, so a failed print returns normally.
     */
    public void print(String print_text ) {


        try {

            // On the first call there is no socket yet, so the else branch makes the connection.
            if(mmSocket != null && mmSocket.isConnected()) { // right, so let print

                Log.d("BT","Connected");

                sendData(print_text);

            }else{ // lost connection, re-connect

                Log.d("BT","Disconnected, re-connect");
                // closeBT runs even when nothing was opened yet; its own catch absorbs the null
                // socket on the first call.
                closeBT();
                openBT();
                sendData(print_text);

            }

        }catch (NullPointerException e) {
            e.printStackTrace();

        }

        catch (IOException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Selects the first bonded device whose name equals setting_printer_name exactly, case
     * included. If none matches, mmDevice keeps its previous value.
     */
    void findBT() {


        Log.d("BT","Find BT");

        try {

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBluetoothAdapter == null) {

                Log.d("BT","No Adapter");

            }

            if (!mBluetoothAdapter.isEnabled()) {

                Log.d("BT","Bluetooth Not Enabled");

            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {

                    Log.d("BT","Finding Device..."+device.getName().toString());

                    // break keeps the first match when several paired devices share the name.
                    if (device.getName().equals(setting_printer_name))
                    {

                        mmDevice = device;
                        Log.d("BT","Device Selected");
                        break;
                    }
                }
            }

            Log.d("BT","Device Found");
        }  catch (NullPointerException e) {
            e.printStackTrace();

        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Exceptions are caught and logged inside, so callers never see a failed connect.
     */
    void openBT() throws IOException {
        try {

            Log.d("BT","Trying Connection");

            // Cleared first, so a failure before the socket is created leaves mmSocket null; print
            // then treats it as disconnected and retries next time.
            mmSocket = null;
            // Opens RFCOMM channel 1 through reflection instead of a service UUID lookup.
            Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
            mmSocket = (BluetoothSocket) m.invoke(mmDevice, 1);
            // connect blocks until the link is up or fails. On failure mmSocket is left set but
            // not connected.
            mmSocket.connect();


            Log.d("BT","Connection Established");

            Log.d("BT","Device Socket Established");

            mmOutputStream = mmSocket.getOutputStream();

        }  catch (NullPointerException e) {
            e.printStackTrace();
            Log.d("BT","Fail open Device Socket",e);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.d("BT","Fail open Device Socket",ex);

        }
    }


    /**
     * Collects bytes from mmInputStream on a worker thread and splits them into lines at byte 10.
     * The Handler is bound to the calling thread's Looper, so this must run on a thread that has
     * one.
     */
    void beginListenForData() {
        try {
            final Handler handler = new Handler();

            final byte delimiter = 10; //This is the ASCII code for a newline character

            // State is reset before the thread starts, so a restart begins with an empty buffer.
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {

                    // Ends when closeBT sets stopWorker, when an IOException sets it below, or
                    // when the thread is interrupted.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                        try {

                            int bytesAvailable = mmInputStream.available();

                            if (bytesAvailable > 0) {

                                byte[] packetBytes = new byte[bytesAvailable];

                                mmInputStream.read(packetBytes);

                                for (int i = 0; i < bytesAvailable; i++) {

                                    byte b = packetBytes[i];

                                    if (b == delimiter) {

                                        // Only the bytes before the newline are copied; the
                                        // delimiter itself is never stored.
                                        byte[] encodedBytes = new byte[readBufferPosition];

                                        System.arraycopy(
                                                readBuffer, 0,
                                                encodedBytes, 0,
                                                encodedBytes.length
                                        );

                                        // specify US-ASCII encoding

                                        new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {




                                            }
                                        });

                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }

                        } catch (IOException ex) {
                            stopWorker = true;
                        }
                    }
                }
            });

            workerThread.start();
        }   catch (NullPointerException e) {
            e.printStackTrace();

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }




    /**
     * Writes the GB2312-encoded bytes and flushes, so the data leaves at once. Any exception
     * closes the connection, which makes the next print go through openBT.
     */
    void sendData(String print_text) throws IOException {
        try {
            Log.d("BT","Device Printing Started");

            if(mmSocket.isConnected()==true)
            {
                mmOutputStream.write("TEXT 100,100,4 ,0,1,1,test".getBytes("GB2312"));
                mmOutputStream.flush();

                Log.d("BT","Device Printing Finished");
            }
            else{

                Log.d("BT","Device isConnected = False");
            }

        }   catch (NullPointerException e) {
            e.printStackTrace();
            closeBT();

        }
        catch (Exception ex) {

            ex.printStackTrace();
            closeBT();

        }
    }

    /**
     * stopWorker is set first so a running reader loop ends. The output stream is closed before
     * the socket.
     */
    void closeBT() throws IOException {
        try {   Log.d("BT","Device Closing Bluetooth Socket");

            Log.d("BT","SocketStatus: "+ mmSocket.isConnected());

            stopWorker = true;

            mmOutputStream.close();
            mmSocket.close();

            Log.d("BT","SocketStatus: "+ mmSocket.isConnected());

            Log.d("BT","Device Closed Bluetooth Socket");

        }   catch (NullPointerException e) {
            e.printStackTrace();

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Joins words greedily and starts a new line when the current line plus the next word exceeds
     * len. For "aa bb cc" with len 5 the result is "aa bb" + deliminator + "cc". The joining space
     * is not counted, so a line can reach len+1 characters. A word longer than len is kept whole.
     */
    public static String wrapString(String text, String deliminator, int len) {
        // The -1 limit keeps empty strings from repeated or trailing spaces, so those spaces
        // survive as extra separators.
        String[] words = text.split(" ", -1);
        int lastdelimPos = 0;
        String str = "";
        for (String word : words)
        {
            if ((str.length() - lastdelimPos + word.length()) > len)
            {
                str += deliminator + word;
                // lastdelimPos is set to the new line's start, so the word that opens it is
                // counted.
                lastdelimPos = str.length() - word.length();
            }
            else
            {
                str += (str.isEmpty() ? "" : " ") + word;
            }
        }

        return str;
    }


    /**
     * Pads to chinese_n display columns, measured in GB18030 bytes: an ASCII character counts 1
     * and a common Chinese character counts 2. For one such character plus "ab" with chinese_n 8,
     * the length is 4, so 4 spaces are added. A string already at or past the width is returned
     * unchanged, never cut.
     */
    public static String padRight_Chinese(String s, int chinese_n){

        int text_length=0;

        try {
            byte[] gb18030Bytes = s.getBytes("GB18030");
            text_length = gb18030Bytes.length;
            // converts string to array of bytes using GB18030 and then get length
        } catch (UnsupportedEncodingException e) {
            // can throw UnsupportedEncodingException
            e.printStackTrace();
        }


        String padding_text="";
        int n = chinese_n -text_length;

        if (n>0){
            // new char[n] is filled with '\0', and replace turns each one into a space, giving n
            // spaces.
            padding_text=   new String(new char[n]).replace("\0", " ");
        }

        return s + padding_text;
    }

    /**
     * Left-justifies s in a field of n characters. A longer s is returned whole.
     */
    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }


    /**
     * Right-justifies s in a field of n characters, padding on the left.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }




}
