/*
 * Edits a product's code, barcode, name and photo against a local SQLite database, and sends the
 * photo to a sync server. onCreate reads the server address from t_setting. When the launching
 * Intent carries a ProductID, it fills the fields from t_product and loads that product's stored
 * photo from external storage. The camera and gallery buttons start activities whose results
 * onActivityResult puts into the image view. Save validates the fields, checks that the code is
 * unique and, when a photo is shown, calls SaveAsImage, which writes a JPEG and starts
 * update_cloud_photo_async_task to upload it. A sticker-printer connection is opened in the
 * background at start and closed in onDestroy, together with the database.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class form_product extends AppCompatActivity {

    TextView fpdt_code;
    TextView fpdt_barcode;
    TextView fpdt_name;
    /**
     * Host part of the upload URL, taken from the first row of t_setting; it stays empty when that
     * table has no rows.
     */
    String server_address="";

    /**
     * Rebuilt on each save that passes validation, in the form year-MM-dd HH:mm:ss followed by a
     * trailing space.
     */
    String this_time_stamp = "";
    private int yr, mon, dy;
    private int hr, min, sec;
    SQLiteDatabase myDB;
    /**
     * Empty when the form opens without a ProductID extra. It also names the photo file as
     * pdt_<id>.jpg, so an empty id gives pdt_.jpg.
     */
    String selected_product_id = "";
    /**
     * Holds the code read from t_product when the form loads, not the text field's current value;
     * the upload sends this value as pdt_code.
     */
    String selected_product_code="";
    LinkedHashMap mapData;
    Uri selectedImage;
    /**
     * Set by SaveAsImage and read by the upload task to build the file path; SaveAsImage starts
     * that task itself, after setting this field.
     */
    String fileName;
    /**
     * The single camera output file preview.jpg; each capture overwrites it.
     */
    Uri imageUri;

    ImageView photo_imageview;
    //print goodies
    print_sticker MyPrintSticker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_product);

        myDB = openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);

        // Only the first row of t_setting is read.
        Cursor cursor_setting = myDB.rawQuery("select * from t_setting ", null);

        if (cursor_setting != null) {
            if (cursor_setting.moveToFirst()) {
                server_address = cursor_setting.getString(cursor_setting.getColumnIndex("set_server_address"));

                // The portrait lock is applied only when a settings row exists.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        cursor_setting.close();

        fpdt_code = (TextView) findViewById(R.id.pdt_code);
        fpdt_barcode = (TextView) findViewById(R.id.pdt_barcode);
        fpdt_name = (TextView) findViewById(R.id.pdt_name);
        photo_imageview = (ImageView) findViewById(R.id.imageView);
        photo_imageview.setDrawingCacheEnabled(true);
        ImageButton button_gallery = (ImageButton) findViewById(R.id.btn_product_gallery);
        ImageButton button_photo = (ImageButton) findViewById(R.id.btn_product_photo);
        ImageButton button_save = (ImageButton) findViewById(R.id.btn_product_save);
        ImageButton button_print = (ImageButton) findViewById(R.id.btn_product_print);

        // A ProductID extra puts the form in edit mode; without it, the fields start empty and the
        // code is checked against every product.
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            selected_product_id = extras.getString("ProductID");
            Log.d("Got item id", " " + selected_product_id);
            Cursor cursor = myDB.rawQuery("select * from t_product " +
                    "where pdt_id = ? ", new String[]{String.valueOf(selected_product_id)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    selected_product_code = cursor.getString(cursor.getColumnIndex("pdt_code"));
                    fpdt_code.setText(cursor.getString(cursor.getColumnIndex("pdt_code")));
                    fpdt_barcode.setText(cursor.getString(cursor.getColumnIndex("pdt_barcode")));
                    fpdt_name.setText(cursor.getString(cursor.getColumnIndex("pdt_name")));


                    // Loads pdt_<id>.jpg from the product photo folder; if that file is missing,
                    // the layout's image stays in the view.
                    loadImageFromStorage(Environment.getExternalStorageDirectory() + "/pcart_inventory_photo" + File.separator + "product" + File.separator, selected_product_id);

                }
            }


        }
        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every check runs even after an earlier one fails, so each problem gets its own
                // toast.
                boolean entry_error = false;

                if(String.valueOf(fpdt_code.getText().toString()).equals("") )
                {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Code is empty" ,Toast.LENGTH_SHORT).show();
                }

                if(String.valueOf(fpdt_name.getText().toString()).equals("") )
                {
                    entry_error = true;
                    Toast.makeText(getApplicationContext(), "Name is empty" ,Toast.LENGTH_SHORT).show();
                }

                // the code must be unique among all other products
                if(selected_product_id.equals("")) {

                    // For a new product, any existing row with the same code counts as a
                    // duplicate.
                    Cursor cursor = myDB.rawQuery("select * from t_product " +
                            "   where pdt_code = ? "  , new String[]{fpdt_code.getText().toString()});
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            entry_error = true;
                            Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + String.valueOf(fpdt_code.getText().toString()) + " " ,Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else {

                    // When editing, the product's own row is excluded, so saving without changing
                    // the code passes this check.
                    Cursor cursor = myDB.rawQuery("select * from t_product " +
                            "   where pdt_code = ?   and not pdt_id = ?    " , new String[]{fpdt_code.getText().toString(), selected_product_id});
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            entry_error = true;
                            Toast.makeText(getApplicationContext(), "Duplicate Code Found for " + String.valueOf(fpdt_code.getText().toString()) + " " ,Toast.LENGTH_SHORT).show();
                        }
                    }

                }
                if(!entry_error)
                {
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);
                    // Calendar.MONTH counts from 0, so it is shifted by one; for example, month 2,
                    // day 5, hour 9, minute 7 and second 3 give "-03-05 09:07:03 " after the year.
                    this_time_stamp = yr + "-" + String.format("%02d",(mon+1)) + "-" + String.format("%02d",dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d",(hr+0))+":"+String.format("%02d",(min+0))+":"+String.format("%02d",(sec))+" ";

                    // SaveAsImage casts the drawable to BitmapDrawable, so it is called only when
                    // the view holds a drawable.
                    if(photo_imageview.getDrawable() !=null) {

                        try {
                            SaveAsImage(selected_product_id);

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }


                }
            }
        });

        // mkdir creates one level at a time, so the parent folder is made before product; on an
        // existing folder it just returns false.
        File photo_dir = new File(Environment.getExternalStorageDirectory()+"/pcart_inventory_photo");
        photo_dir.mkdir();
        photo_dir = new File(Environment.getExternalStorageDirectory()+"/pcart_inventory_photo/product");
        photo_dir.mkdir();

        // With EXTRA_OUTPUT set, the camera writes the full image to this file instead of
        // returning a thumbnail in the result Intent.
        imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/pcart_inventory_photo" + File.separator + "product" + File.separator + "preview.jpg"));
        button_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                // Request code 0 is handled by the camera branch of onActivityResult.
                startActivityForResult(intent, 0);

            }
        });

        button_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 1 is handled by the gallery branch of onActivityResult.
                startActivityForResult(photoPickerIntent, 1);
            }
        });


        //hide the print button
        button_print.setVisibility(View.GONE);
        button_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Printing runs off the UI thread because it does Bluetooth I/O.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        MyPrintSticker.print("testing 123");
                    }
                });
            }
        });

        //initialize the print class
        MyPrintSticker = new print_sticker(this);
        // openBT runs in the background; an IOException from it is only logged.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MyPrintSticker.openBT();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });



    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // rotate stays 0 when the EXIF tag is missing or holds any value other than the three
        // rotations handled below.
        int rotate = 0;
        ExifInterface ei = null;
        switch(requestCode) {
            case 0:
                if(resultCode == RESULT_OK){
                    try {
                            // If the file can't be read, the camera gave no photo and the form keeps
                            // the one it shows.
                            ei = new ExifInterface(String.valueOf(Environment.getExternalStorageDirectory() + "/pcart_inventory_photo" + File.separator + "product" + File.separator + "preview.jpg"));
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }

                        // The orientation comes from the EXIF data of preview.jpg, the file the
                        // camera just wrote.
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        Log.d("Camera Orientation", "Orientation  = " + String.valueOf(orientation));

                        switch(orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                rotate = 90;
                                Log.d("Camera Orientation", "90");
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_180:
                                rotate = 180;
                                Log.d("Camera Orientation", "180");
                                break;

                            case ExifInterface.ORIENTATION_ROTATE_270:
                                // A 270-degree turn is written as -90, which is the same rotation.
                                rotate = -90;
                                Log.d("Camera Orientation", "270");
                                break;
                        }

                        // imageUri is the same Uri every time, and an ImageView ignores a Uri it
                        // already shows, so the view is cleared first to load the new capture.
                        photo_imageview.setImageDrawable(null);
                        photo_imageview.setImageURI(imageUri);

                        // Only the view's image matrix changes; the decoded bitmap, which
                        // SaveAsImage later reads, is not rotated.
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotate);

                        photo_imageview.setImageMatrix(matrix);

                }
                break;
            case 1: {
                if (resultCode == RESULT_OK) {
                    // getData gives the content Uri of the picked image; the file itself is not
                    // copied.
                    selectedImage = imageReturnedIntent.getData();
                    photo_imageview.setImageURI(selectedImage);

                }
            }
        }
    }


    /**
     * Compresses the displayed bitmap to JPEG in memory, writes it to pdt_<product_id>.jpg in the
     * product photo folder, then starts the upload. The view must hold a BitmapDrawable, or the
     * cast fails. I/O errors during the write are handled inside and end the method before the
     * upload starts, so the declared FileNotFoundException is not raised from there.
     */
    public void SaveAsImage(String product_id) throws FileNotFoundException {

        Bitmap bitmap = ((BitmapDrawable)photo_imageview.getDrawable()).getBitmap();
        fileName = "pdt_" + product_id + ".jpg";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Quality 40 on the 0 to 100 scale gives a smaller file at the cost of detail.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
        File photo_dir = new File(Environment.getExternalStorageDirectory()+"/pcart_inventory_photo");
        photo_dir.mkdir();

        photo_dir = new File(Environment.getExternalStorageDirectory()+"/pcart_inventory_photo/product");
        photo_dir.mkdir();


        File f = new File(Environment.getExternalStorageDirectory()
                + "/pcart_inventory_photo" + File.separator +  "product" + File.separator + fileName);
        FileOutputStream fo = null;

        try {
            // If writing fails, the user is told and nothing is uploaded.
            f.createNewFile();
            //write the bytes in file
            fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Fail to save photo", Toast.LENGTH_SHORT).show();
            return;
        } finally {
            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        // The upload starts only after the finally block has closed the stream, so the whole file
        // is on disk first.
        update_cloud_photo_async_task update_task_data = new update_cloud_photo_async_task(this);
        update_task_data.execute();


    }

    /**
     * Decodes pdt_<photo_id>.jpg from path into the image view. A missing file is only logged. A
     * file that does not decode gives a null bitmap, which clears the view.
     */
    private void loadImageFromStorage(String path, String photo_id)
    {
        try {
            File f=new File(path, "pdt_" + photo_id  + ".jpg");
            Bitmap b = BitmapFactory.decodeStream(new FileInputStream(f));
            photo_imageview.setImageBitmap(b);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }

    }


    /**
     * The "#.##" pattern rounds to at most two decimals and drops trailing zeros, and the text is
     * parsed back; for example, 3.14159 becomes "3.14" and then 3.14, while 2.5 stays 2.5.
     */
    double roundTwoDecimals(double d)
    {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Scans the ArrayAdapter items in order and selects the first one equal to value; if nothing
     * matches, the selection is unchanged. The spinner's adapter must be an ArrayAdapter, or the
     * cast throws.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value)
    {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);

                return;
            }
        }
    }


    /**
     * Same as the search by value, but it matches on the map key of each LinkedHashMapAdapter
     * entry, so a spinner can be set by id while it shows labels.
     */
    public static void SelectSpinnerItemByKey(Spinner spnr, String value)
    {
        LinkedHashMapAdapter adapter = (LinkedHashMapAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {

            Map.Entry<String, String> item = adapter.getItem(position);
            if(item.getKey().equals(value)) {
                spnr.setSelection(position);

                return;
            }
        }
    }



    /**
     * Returns a new bitmap rotated by angle degrees with filtering; the output is sized to the
     * rotated bounds, so 90 on a 400x300 source gives 300x400. The source bitmap is left as it is.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }


    /**
     * A failure in closeBT is only logged, so the database below is still closed.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        try {
            MyPrintSticker.closeBT();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(myDB.isOpen())
        {
            myDB.close();
        }



    }



    /**
     * Uploads the saved photo while a modal spinner dialog is shown: doInBackground posts pdt_code
     * and the file path through http_post_binary.post_data, and onPostExecute closes the dialog
     * and reports failure.
     */
    private class update_cloud_photo_async_task extends AsyncTask<Void, Void, String> {

        ProgressDialog pdialog;
        /**
         * Counts as success only when post_data returns HTTP 200; any exception leaves it false.
         */
        boolean async_update_status;

        public update_cloud_photo_async_task(Activity activity) {
            pdialog = new ProgressDialog(activity);
            pdialog.setIndeterminate(false);
            // A non-cancelable dialog keeps the user from dismissing it while the post is running.
            pdialog.setCancelable(false);
            pdialog.setTitle("Uploading Photo");
            pdialog.setMessage("Please Wait");
            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        @Override
        protected void onPreExecute() {
            pdialog.show();
            // Reset on the UI thread before doInBackground runs, so an earlier run's result cannot
            // carry over.
            async_update_status = false;
        }
        @Override
        protected String doInBackground(Void... params) {
            Log.d("ProSY_Setting", "Start Background Photo Upload");

            // set the upload link
            String URL_upload_photo = "http://" + server_address + "/sync/upload_product_photo.php";


            //start the data upload
            Map<String, String> data_set = new HashMap<String, String>();

            // For a new product this is empty, since selected_product_code is filled only when a
            // product is loaded.
            data_set.put("pdt_code", selected_product_code);
            // The path of the file SaveAsImage has just written, built from the same folder and
            // fileName.
            data_set.put("file", Environment.getExternalStorageDirectory() + "/pcart_inventory_photo" + File.separator + "product" + File.separator + fileName);

            // post the photo to the server
            Log.d("ProSY_Setting", "Link: " + URL_upload_photo);
            try {
                URL profile_photo_url = new URL(URL_upload_photo);

                try {
                    Log.d("ProSY_Setting", "Posting Photo Upload Start");
                    // Any status other than 200 counts as failure, the same as an exception.
                    async_update_status = http_post_binary.post_data(profile_photo_url, data_set) == HttpURLConnection.HTTP_OK;

                    Log.d("ProSY_Setting", "Posting Photo Upload End");

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // end of upload section

            Log.d("ProSY_Setting", "Done Background Photo Upload");
            // onPostExecute tells the user when the server did not take the photo.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is dismissed before the toast, so the failure message is not hidden
            // behind it.
            pdialog.dismiss();
            if (!async_update_status) {
                Toast.makeText(getApplicationContext(), "Photo Upload Fail", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
