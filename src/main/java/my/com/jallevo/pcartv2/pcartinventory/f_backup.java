/*
 * A backup and maintenance screen that opens the local transaction database, works out a cutoff 30
 * days back, and wires six buttons. Three buttons run exporters straight away, and the other three
 * ask for confirmation before deleting rows through tranDB. The handle and the cutoff string are
 * both set in onCreateView before any listener can fire, and the Clear Data dialog reads both.
 * onDestroyView closes the handle, so no delete can run after the view is gone.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Holds one open database handle per view and the cutoff text used by the clear-data dialog.
 */
public class f_backup extends Fragment

{

    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }


    /**
     * Opened once per view creation and closed with the view. tranDB holds the stock
     * transactions, picking and delivery confirmation documents that the delete dialogs below
     * clear.
     */
    SQLiteDatabase tranDB;


    /**
     * Cutoff text built once per view in onCreateView. It goes into the Clear Data message and is
     * bound as the parameter of both deletes, so the message shows exactly the value used.
     */
    String this_30day_date;
    TextView textView_folder_path;

    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    private static String FILE = Environment.getExternalStorageDirectory() + "/HelloWorld.pdf";


    /**
     * Returns a fresh fragment with no arguments bundle. All setup happens in onCreateView, so the
     * instance needs no state beforehand.
     */
    public static Fragment newInstance(Context context) {

        f_backup f = new f_backup();

        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        // MODE_PRIVATE keeps the file private to the app. The file is created empty on first open,
        // so the deletes below only fail if the tables themselves are absent.
        tranDB = getActivity().openOrCreateDatabase("pcart_inventory_transaction_db", Context.MODE_PRIVATE, null);


        // Inflating with a null parent drops the layout's root layout params. The view is returned
        // unattached for the fragment manager to add.
        View view = inflater.inflate(R.layout.f_backup, null);


        final Button button_backup_system = (Button) view.findViewById(R.id.btn_backup_system);
        final Button button_backup_transaction = (Button) view.findViewById(R.id.btn_backup_transaction);

        final Button button_backup_archive = (Button) view.findViewById(R.id.btn_backup_archive);

        final Button button_clear_data = (Button) view.findViewById(R.id.btn_clear_data);

        final Button button_reset_picking = (Button) view.findViewById(R.id.btn_reset_picking);
        final Button button_reset_delivery_confirmation = (Button) view.findViewById(R.id.btn_reset_delivery_confirmation);


        // cutoff date: 30 days before today, at midnight
        Date today = new Date();
        Calendar cal = new GregorianCalendar();

        cal.setTime(today);
        // add() rolls across month and year ends. For example, 2024-03-05 minus 30 days gives
        // 2024-02-04, passing through the 29 days of February in a leap year.
        cal.add(Calendar.DAY_OF_MONTH, -30);


        yr = cal.get(cal.YEAR);
        mon = cal.get(cal.MONTH);
        dy = cal.get(cal.DAY_OF_MONTH);


        // Calendar.MONTH counts from zero, hence the +1. %02d pads single digits, so February 4
        // becomes "2024-02-04 " and the text still sorts like the date it names.
        this_30day_date = yr + "-" + String.format("%02d", (mon + 1)) + "-" + String.format("%02d", dy) + " ";

        // The cutoff string is compared as text against created_date, so it must keep the
        // zero-padded "yyyy-MM-dd HH:mm:ss" layout for ordering to match dates. The date above already
        // ends with a space, so the result holds two spaces before the time, e.g. "2024-03-05
        // 00:00:00".
        this_30day_date = this_30day_date + " 00:00:00";


        button_backup_system.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap builds a new exporter on the fragment's context and runs exportDB
                // synchronously inside the click, on the UI thread.
                export_db MyExportDB = new export_db(getContext());
                MyExportDB.exportDB();

            }


        });

        button_backup_transaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same pattern as the system backup, using the transaction exporter.
                export_tran_db MyExportTranDB = new export_tran_db(getContext());
                MyExportTranDB.exportDB();

            }
        });

        button_backup_archive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Same pattern again, using the archive exporter.
                export_archive_db MyExportArchiveDB = new export_archive_db(getContext());
                MyExportArchiveDB.exportDB();

            }
        });

        button_clear_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is deleted until the positive button is pressed. Cancel only closes the
                // dialog.
                AlertDialog resync_confirmation_DialogBox = new AlertDialog.Builder(f_backup.this.getContext())

                        .setTitle("Clear Data")
                        .setMessage("Do you want to clear all the synced data older before " + this_30day_date + " ?")


                        .setPositiveButton("Clear Data", new DialogInterface.OnClickListener() {
                            // Removes headers, then items, but only rows already marked uploaded
                            // and dated before the cutoff. Take a cutoff of "2024-03-05  00:00:00"
                            // and a row stamped "2024-03-05 10:00:00": both match up to the first
                            // space, then the row's '1' sorts after the cutoff's second space, so
                            // the row stays. Any row from the cutoff day is kept, and only earlier
                            // days are removed.
                            public void onClick(DialogInterface dialog, int whichButton) {

                                //start delete transaction

                                tranDB.execSQL("delete from t_transaction_header where created_date < ? and sth_upload_status = 'YES' ;", new Object[]{this_30day_date});


                                // The item table carries its own created_date and upload flag. An
                                // item is therefore judged on its own values, not on whether its
                                // header was deleted.
                                tranDB.execSQL("delete from t_transaction_item where created_date < ? and sti_upload_status = 'YES' ;", new Object[]{this_30day_date});


                                dialog.dismiss();


                                // execSQL throws SQLException when a statement fails. The toast is
                                // reached only if both deletes returned normally.
                                Toast toast = Toast.makeText(getActivity(), "Data Cleared", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                            }
                        })


                        //Action for an "cancel" button.
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }


                        })
                        .create();

                resync_confirmation_DialogBox.show();

            }
        });


        button_reset_picking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog resync_confirmation_DialogBox = new AlertDialog.Builder(f_backup.this.getContext())

                        .setTitle("Reset Picking Data")
                        .setMessage("Do you want to clear all the picking document data?")


                        .setPositiveButton("Clear Data", new DialogInterface.OnClickListener() {
                            // Unlike Clear Data, this wipes every picking row with no date or
                            // upload-status filter. The header table is cleared first, then the
                            // items.
                            public void onClick(DialogInterface dialog, int whichButton) {

                                //start delete transaction

                                tranDB.execSQL("delete from    t_picking_header  ;");


                                // Empties the item table completely as well, so no items are left
                                // behind without a header.
                                tranDB.execSQL("delete from t_picking_item  ;");


                                dialog.dismiss();


                                Toast toast = Toast.makeText(getActivity(), "Picking Document Data Cleared", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                            }
                        })


                        //Action for an "cancel" button.
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }


                        })
                        .create();

                resync_confirmation_DialogBox.show();

            }
        });


        // Mirrors the picking reset, applied to the delivery confirmation tables.
        button_reset_delivery_confirmation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog resync_confirmation_DialogBox = new AlertDialog.Builder(f_backup.this.getContext())

                        .setTitle("Reset Delivery Confirmation Data")
                        .setMessage("Do you want to clear all the delivery confirmation document data?")


                        .setPositiveButton("Clear Data", new DialogInterface.OnClickListener() {
                            // Deletes every delivery confirmation header and item, whatever their
                            // date or upload state.
                            public void onClick(DialogInterface dialog, int whichButton) {

                                //start delete transaction

                                tranDB.execSQL("delete from    t_delivery_confirmation_header  ;");


                                tranDB.execSQL("delete from t_delivery_confirmation_item  ;");


                                dialog.dismiss();


                                // As with the other resets, the toast appears only after both
                                // statements return without throwing.
                                Toast toast = Toast.makeText(getActivity(), "Delivery Confirmation Data Cleared", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                            }
                        })


                        //Action for an "cancel" button.
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }


                        })
                        .create();

                resync_confirmation_DialogBox.show();

            }
        });


        return view;


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the open in onCreateView. Each new view opens a fresh handle, so closing it
        // here keeps exactly one open per view.
        tranDB.close();
    }


}
