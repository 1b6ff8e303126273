/*
 * Shows a floor plan of storage locations and opens actions for a tapped location. onCreateView
 * opens the local SQLite database, reads the active user's name and permission flags from
 * t_user_active, fills a spinner with floor codes from t_floor and then calls render_floor_plan.
 * render_floor_plan draws each t_location row of the chosen floor as a gradient-filled rounded
 * rectangle with a text label, placed by its stored x, y, width and height. Tapping a shape
 * records its code in selected_location_code and opens a full-screen dialog, where
 * LocationMenuCustomListener starts location_scan_item with that code and an action name. A
 * two-second timer does its work only while plan_refresh is true, and onDestroyView cancels the
 * timer and closes the database.
 */
package my.com.jallevo.pcartv2.pcartinventory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields filled in onCreateView are read later by the spinner listener, the shape click listeners
 * and the dialog, so they stay valid only for the life of the view.
 */
public class f_plan extends Fragment {

    /**
     * Every floor_plan_object adds its shape and label to this container, and remove() takes them
     * out of the same container. It must be assigned before the first render_floor_plan call.
     */
    private FrameLayout frameLayoutParent;
    private FrameLayout frameLayoutTopBar;

    ImageView imageView_main;
    /**
     * The database is opened in onCreateView and closed in onDestroyView, and render_floor_plan
     * queries it, so rendering needs the view to still exist.
     */
    SQLiteDatabase myDB;
    java.util.Timer myTimer;

    TextView spinner_textview ;
    /**
     * This starts empty so that the first floor code read from t_floor becomes the default floor.
     */
    String current_selected_floor = "";
    String current_user_name;
    String current_email;
    String current_full_name;
    String current_user_group = "";
    /**
     * The permission strings keep these empty initial values when t_user_active has no row, and an
     * empty value is not "YES", so all three dialog buttons stay hidden.
     */
    String current_user_acl_stock_in = "";
    String current_user_acl_stock_out = "";
    String current_user_acl_stock_transfer = "";
    String current_user_acl_check_in = "";
    String current_user_acl_check_out = "";
    String current_user_acl_internal_use = "";

    BlurDrawable blurDrawable;
    floor_plan_object floor_plan_object1 ;
    floor_plan_object floor_plan_object2 ;
    /**
     * Maps each location code on the current floor to its loc_id. It is rebuilt on every render
     * and always holds a placeholder entry "" → 0.
     */
    Map<String, Integer> table_map = new HashMap<>();
    /**
     * Holds the drawn object for each location code. A repeated loc_code keeps only the last
     * object in the map, and only objects in this map have their views removed on the next render.
     */
    Map<String, floor_plan_object> myfloor_plan_object = new HashMap<>();
    /**
     * Gates the timer's work. It is set true in onCreateView and onResume and false in onPause.
     */
    boolean plan_refresh ;
    Spinner floor_spinner;
    String selected_location_code = "";

    /**
     * The context argument is not used, and the fragment is created without arguments.
     */
    public static Fragment newInstance(Context context){
        f_plan f = new f_plan();
        return f;
    }

    /**
     * The order matters: the database opens before the user and floor queries run, and
     * frameLayoutParent is found before render_floor_plan adds views to it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.f_plan,null);
        myDB = getActivity().openOrCreateDatabase("pcart_inventory_db", Context.MODE_PRIVATE, null);
        plan_refresh = true;

        // Only the first row of t_user_active is read. moveToFirst returns false on an empty
        // table, which leads to the else branch.
        Cursor cursor_active = myDB.rawQuery("select * from t_user_active     ", null);

        if (cursor_active != null && cursor_active.moveToFirst()) {
            // String.valueOf on a null column value gives the text "null", so a NULL permission
            // column never equals "YES".
            current_full_name = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_full_name")));
            current_user_name = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_name")));
            // The email is taken from aur_name, the same column as the user name.
            current_email = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_name")));
            current_user_group = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_group")));

            current_user_acl_stock_in = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_stock_in")));
            current_user_acl_stock_out = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_stock_out")));
            current_user_acl_stock_transfer = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_stock_transfer")));
            current_user_acl_check_in = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_check_in")));
            current_user_acl_check_out = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_check_out")));
            current_user_acl_internal_use = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_internal_use")));

        } else {
            current_full_name = "";
            current_user_name = "";
            current_email = "";
            current_user_group = "";
        }
        cursor_active.close();

        frameLayoutParent = (FrameLayout) view.findViewById(R.id.frameLayoutParent);
        frameLayoutTopBar = (FrameLayout) view.findViewById(R.id.frameLayoutTopBar);
        imageView_main = (ImageView) view.findViewById(R.id.imageView);

        this.floor_spinner = (Spinner) view.findViewById(R.id.floor_spinner);

        ArrayList<String> floor_list = new ArrayList<String>();
        // The spinner order follows flr_sort_key, and the first row becomes the default floor. If
        // the table is empty, the spinner stays empty and the first render queries for a floor
        // code of "".
        Cursor c_floor = myDB.rawQuery("SELECT * FROM t_floor  order by flr_sort_key ;", null);
        if(c_floor != null && c_floor.getCount() > 0)
        {
            c_floor.moveToFirst();
            if (c_floor != null) {
                do {
                    final String floor_name = c_floor.getString(c_floor.getColumnIndex("flr_code"));
                    floor_list.add(floor_name);
                    if(current_selected_floor.equals(""))
                    {
                        current_selected_floor = floor_name;
                    }
                } while (c_floor.moveToNext());
            }
        }

        ArrayAdapter<String> floor_list_Adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_default, floor_list);
        floor_spinner.setAdapter(floor_list_Adapter);
        // A Spinner also reports its initial selection after layout, so the default floor can be
        // rendered a second time through this listener.
        floor_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView,int position, long id) {

                // The floor code is read back from the row view's spinner_option_text, which the
                // spinner_default layout must contain.
                spinner_textview = (TextView) selectedItemView.findViewById(R.id.spinner_option_text);
                String selected_floor = spinner_textview.getText().toString();
                current_selected_floor = selected_floor;

                // Re-rendering happens only while the fragment tagged F_PLAN is visible. The
                // render call goes to the fragment held in flContent, and the cast requires that
                // fragment to be an f_plan.
                f_plan myFragment = (f_plan) getActivity().getSupportFragmentManager().findFragmentByTag("F_PLAN");
                if (myFragment != null && myFragment.isVisible()) {
                    f_plan fragment = (f_plan) getActivity().getSupportFragmentManager().findFragmentById(R.id.flContent);
                    fragment.render_floor_plan(selected_floor);
                }
            }
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });


        // This first render uses the default floor chosen from t_floor.
        render_floor_plan(current_selected_floor);
        myTimer = new java.util.Timer();

        // The task first runs after 2000 ms and then every 2000 ms on the Timer's own thread, so
        // any view work has to be posted through runOnUiThread. getActivity() returns null once
        // the fragment is detached, and the exception that follows is caught below.
        myTimer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {

                if(plan_refresh)
                {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {

                                Random random = new Random();
                                // nextInt(3) gives 0, 1 or 2, and the value is only written to the
                                // log under the tag Random.
                                int random_value = random.nextInt(3);
                                Log.d("Random",  String.valueOf(random_value) );
                            }
                        });
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }, 2000, 2000);


        // The whole view tree is drawn in software rather than with hardware acceleration.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        return view;
    }

    /**
     * Removes the previous floor's views, resets both maps, then creates one floor_plan_object per
     * t_location row of the given floor. For example, a row with loc_x 40, loc_y 100, loc_width 80
     * and loc_height 50 becomes an 80×50 shape with a left margin of 40 and a top margin of 100
     * inside frameLayoutParent.
     */
    public void render_floor_plan(String selected_floor)
    {

        this.table_map = null;
        this.table_map = new HashMap<>();
        // With this placeholder, a lookup of the empty code yields 0.
        this.table_map.put("", 0);
        // The old views must be removed before the map is replaced, because the map holds the only
        // references to them.
        for (Map.Entry<String, floor_plan_object> entry : this.myfloor_plan_object.entrySet())
        {
            System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());
            floor_plan_object this_myfloor_object = this.myfloor_plan_object.get(entry.getKey());
            this_myfloor_object.remove();
        }
        this.myfloor_plan_object = null;
        this.myfloor_plan_object = new HashMap<String, floor_plan_object>();

        // Load all locations of the selected floor
        Cursor c_rack = myDB.rawQuery("SELECT * FROM t_location " +
                " where loc_floor_code = ?   ;", new String[]{String.valueOf(selected_floor)});
        // An empty result adds no views, leaving the floor blank.
        if(c_rack != null && c_rack.getCount() > 0)
        {
            c_rack.moveToFirst();
            if (c_rack != null) {
                do {

                    int table_id = c_rack.getInt(c_rack.getColumnIndex("loc_id"));
                    String location_code = c_rack.getString(c_rack.getColumnIndex("loc_code"));
                    String location_name = c_rack.getString(c_rack.getColumnIndex("loc_name"));
                    // Every location is drawn as SQUARE here, which gives a corner radius of 3 in
                    // DrawView.
                    String table_shape = "SQUARE" ;
                    // The stored coordinates and sizes are used directly as pixel layout values.
                    int position_x = c_rack.getInt(c_rack.getColumnIndex("loc_x"));
                    int position_y = c_rack.getInt(c_rack.getColumnIndex("loc_y"));
                    int rack_width = c_rack.getInt(c_rack.getColumnIndex("loc_width"));
                    int rack_height = c_rack.getInt(c_rack.getColumnIndex("loc_height"));

                    this.table_map.put(location_code, table_id);

                    floor_plan_object this_myfloor_plan_object = new floor_plan_object();
                    this_myfloor_plan_object.setup(rack_width, rack_height, position_x, position_y, location_code, location_name, table_shape);
                    // DEFAULT gives a light grey vertical gradient and black label text.
                    this_myfloor_plan_object.changeColor("DEFAULT");
                    myfloor_plan_object.put(location_code,  this_myfloor_plan_object);
                }
                while (c_rack.moveToNext());
            }
        }
        c_rack.close();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Inner class, so it uses the fragment's frameLayoutParent and getContext(). It pairs one
     * DrawView shape with one TextView label that share the same position and size.
     */
    public class floor_plan_object {
        /**
         * Because of its void return type, this is an ordinary empty method, not a constructor.
         * imageView and textView stay null until setup() runs.
         */
        public void floor_plan_object(Context this_context){

        }

        DrawView imageView;
        TextView textView;
        public void changeIcon(Drawable icon_drawable)
        {
        }
        /**
         * Needs setup() to have run first, since both views are used. Every recognised code sets
         * black text; an unknown code leaves the text colour as it was.
         */
        public void changeColor(String color_code)
        {
            this.imageView.changeDrawColor(color_code);
            int color_yellow = Color.parseColor("#F1C40F");
            int color_green =  Color.parseColor("#1ABC9C");
            int color_red =  Color.parseColor("#E74C3C");
            int color_white =  Color.parseColor("#ECF0F1");
            int color_black =  Color.parseColor("#222222");

            if(color_code.equals("DEFAULT"))
            {
                this.textView.setTextColor(color_black);
            }
            if(color_code.equals("GREEN"))
            {
                this.textView.setTextColor(color_black);
            }
            if(color_code.equals("RED"))
            {
                this.textView.setTextColor(color_black);
            }
            if(color_code.equals("YELLOW"))
            {
                this.textView.setTextColor(color_black);
            }
            if(color_code.equals("BLUE"))
            {
                this.textView.setTextColor(color_black);
            }
        }

        /**
         * Detaches both views from the container; the object is not used again after a re-render.
         */
        public void remove()
        {
            frameLayoutParent.removeView(this.imageView);
            frameLayoutParent.removeView(this.textView);
        }
        /**
         * The shape is added first and the label second, so the label is drawn on top. Both share
         * the same params, so the label lies exactly over the shape.
         */
        public void  setup(int width, int height, int x, int y, String this_item_code, String this_item_name ,  String this_shape)
        {
            imageView = new DrawView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
            imageView.requestLayout();

            imageView.setClickable(true);
            // The drawing origin is 0,0 because the view itself is positioned by its margins, so
            // the rectangle starts at the view's own top-left corner.
            imageView.setup_draw(width, height, 0, 0, this_item_name, this_shape );

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( width, height);

            params.leftMargin = x;
            params.topMargin = y;
            params.width = width;
            params.height = height;
            frameLayoutParent.addView(imageView,params);
            // Each shape gets its own listener carrying its location code and name.
            imageView.setOnClickListener(new MyOnClickListener(this_item_code, this_item_name){
            });

            this.textView = new TextView(getContext());
            textView.setText(this_item_name);
            textView.setGravity(Gravity.CENTER);
            textView.setWidth(width);
            textView.setHeight(height);
            // COMPLEX_UNIT_PT means points of 1/72 inch, so the label has a fixed physical size
            // whatever the shape's size.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 3);

            frameLayoutParent.addView(textView, params );


        }

        // Click Listener
        public class MyOnClickListener implements View.OnClickListener {
            /**
             * Captured at setup time, so each click refers to the location that the shape was
             * built for.
             */
            String location_code;
            String location_name;

            public MyOnClickListener(String location_code, String location_name){
                // store the value passed by the instantiation
                this.location_code = location_code;
                this.location_name = location_name;
            }

            @Override
            public void onClick(View v) {

                // This also overwrites the fragment's selected_location_code, which the dialog
                // buttons read later.
                location_option_menu(location_code, location_name);

            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the timer task do its work again after the fragment returns to the foreground.
        plan_refresh = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer keeps ticking while paused, but each tick skips its work.
        plan_refresh = false;
    }

    /** The timer and the database are made in onCreateView, so they end with the view. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling first stops further timer runs. After the close, render_floor_plan can no
        // longer query the database.
        myTimer.cancel();
        myDB.close();
    }

    /**
     * An image view that paints its own rounded rectangle filled with a vertical two-colour
     * gradient, taking its size and colours from setup_draw and changeDrawColor.
     */
    class DrawView extends android.support.v7.widget.AppCompatImageView {


        RectF rect;

        int object_width;
        int object_height;
        int object_x;
        int object_y;
        String object_name;
        String object_shape;

        /**
         * color1 is used at the top of the gradient and color2 at the bottom.
         */
        int object_color1 ;
        int object_color2 ;


        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint_text = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * Each pair uses the same colour twice except the white pair (#eaeaea to #BDC3C7), so only
         * DEFAULT shows a visible gradient.
         */
        int color_yellow1 =  Color.parseColor("#F1C40F");
        int color_yellow2 =  Color.parseColor("#F1C40F");
        int color_green1 =  Color.parseColor("#1ABC9C");
        int color_green2 =  Color.parseColor("#1ABC9C");
        int color_red1 =    Color.parseColor("#E74C3C");
        int color_red2 =    Color.parseColor("#E74C3C");
        int color_blue1 =   Color.parseColor("#3498DB");
        int color_blue2 =   Color.parseColor("#3498DB");
        int color_white1 =   Color.parseColor("#eaeaea");
        int color_white2 =   Color.parseColor("#BDC3C7");
        int color_black =   Color.parseColor("#000000");
        int color_shadow = Color.parseColor("#cc000000");

        public DrawView(Context context) {
            super(context);
        }

        DrawView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        DrawView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Only stores values and resets the colours to the DEFAULT pair. Nothing is redrawn until
         * the next onDraw.
         */
        public void setup_draw(int width, int height, int x, int y, String this_item_name, String this_shape ) {

            this.object_name = this_item_name;
            this.object_shape = this_shape;
            this.object_width = width;
            this.object_height = height;
            this.object_x = x;
            this.object_y = y;
            this.object_color1 =  color_white1;
            this.object_color2 =  color_white2;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            paint.setStyle(Paint.Style.FILL);
            // The gradient runs from y=0 to y=object_height and mirrors beyond that. With a height
            // of 50, the top edge gets color1 and y=50 gets color2.
            paint.setShader(new LinearGradient(0, 0, 0,  this.object_height , this.object_color1, this.object_color2,
                    Shader.TileMode.MIRROR));

            // SQUARE gets a 3-pixel corner radius. Any other shape gets x and y radii of twice the
            // height and twice the width, which are larger than the rectangle itself.
            if (this.object_shape.equals("SQUARE")) {
                    rect = new RectF(this.object_x, this.object_y, this.object_x + this.object_width , this.object_y + this.object_height);
                    canvas.drawRoundRect(rect, 3, 3, paint);
            }
            else{
                rect = new RectF(this.object_x, this.object_y, this.object_x + this.object_width , this.object_y + this.object_height);
                canvas.drawRoundRect(rect, this.object_height *2, this.object_width*2, paint);
            }
        }


        /**
         * The checks are independent ifs. An unrecognised code leaves both colours unchanged, but
         * invalidate() still schedules a redraw.
         */
        public void changeDrawColor(String color_code)
        {
            if(color_code.equals("DEFAULT"))
            {
                this.object_color1 = color_white1;
                this.object_color2 = color_white2;
            }
            if(color_code.equals("GREEN"))
            {
                this.object_color1 = color_green1;
                this.object_color2 =  color_green2 ;
            }
            if(color_code.equals("RED"))
            {
                this.object_color1 = color_red1;
                this.object_color2 =  color_red2;
            }
            if(color_code.equals("YELLOW"))
            {
                this.object_color1 = color_yellow1;
                this.object_color2 =  color_yellow2;
            }
            if(color_code.equals("BLUE"))
            {
                this.object_color1 = color_blue1;
                this.object_color2 = color_blue2;
            }
            invalidate();

        }
    }

    /**
     * Returns the portrait or landscape constant from the current configuration, and
     * ORIENTATION_UNDEFINED for any other value.
     */
    public int getScreenOrientation()
    {
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            return Configuration.ORIENTATION_PORTRAIT;
        }
        else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        else
        {
            return Configuration.ORIENTATION_UNDEFINED;
        }
    }

    /**
     * Builds a full-screen, non-cancelable dialog for one location. It stores the location code in
     * selected_location_code, where the button listener reads it at click time.
     */
    public void location_option_menu(String location_code, String location_name )
    {

        selected_location_code = location_code;
        View promptView = LayoutInflater.from(getContext()).inflate(R.layout.pop_location_menu, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptView);

        TextView promptview_title        = (TextView) promptView.findViewById(R.id.textView_title);
        Button promptview_btn_check_in          = (Button)  promptView.findViewById(R.id.button_check_in);
        Button promptview_btn_check_out         = (Button)  promptView.findViewById(R.id.button_check_out);
        Button promptview_btn_internal_use      = (Button)  promptView.findViewById(R.id.button_internal_use);


        // For code R1 and name Rack 1, the title reads "R1: Rack 1".
        promptview_title.setText(location_code + ": " + location_name );

            // Only the exact string "YES" shows a button; a GONE button takes no space and cannot
            // be clicked.
            if(current_user_acl_check_in.equals("YES"))
                promptview_btn_check_in.setVisibility(View.VISIBLE);
            else
                promptview_btn_check_in.setVisibility(View.GONE);

            if(current_user_acl_check_out.equals("YES"))
                promptview_btn_check_out.setVisibility(View.VISIBLE);
            else
                promptview_btn_check_out.setVisibility(View.GONE);

            if(current_user_acl_internal_use.equals("YES"))
                promptview_btn_internal_use.setVisibility(View.VISIBLE);
            else
                promptview_btn_internal_use.setVisibility(View.GONE);

        // Back presses and outside touches do not close the dialog, so only the four buttons end
        // it.
        alertDialogBuilder.setCancelable(false);

        final AlertDialog alertD = alertDialogBuilder.create();
        // Clearing these flags lets the dialog's window take keyboard focus, and the soft-input
        // mode asks for the keyboard to be shown.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        // The window's current attributes are copied first so that only the width and height
        // change.
        lp.copyFrom(window.getAttributes());
        // Make the dialog fill the whole screen
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        // The listeners are attached after show(), which works because promptView was inflated
        // before the dialog was built.
        alertD.show();

        //on-click listener for alert dialog buttons
        Button button_check_in      = (Button) promptView.findViewById(R.id.button_check_in);
        // All four buttons share one listener class, which tells them apart by view id.
        button_check_in.setOnClickListener(new LocationMenuCustomListener(alertD, promptView));
        //on-click listener for alert dialog buttons
        Button button_check_out     = (Button) promptView.findViewById(R.id.button_check_out);
        button_check_out.setOnClickListener(new LocationMenuCustomListener(alertD, promptView));
        //on-click listener for alert dialog buttons
        Button button_internal_use  = (Button) promptView.findViewById(R.id.button_internal_use);
        button_internal_use.setOnClickListener(new LocationMenuCustomListener(alertD, promptView));
        // on-click listener for alert dialog buttons
        ImageButton button_close    = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new LocationMenuCustomListener(alertD, promptView));

    }
    /**
     * Formats to two decimals and parses the text back. DecimalFormat rounds half-even by default,
     * so 1.125 becomes "1.12" and then 1.12. The parse depends on the default locale writing a
     * period as the decimal separator.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("0.00");
        return Double.valueOf(twoDForm.format(d));
    }
    /**
     * A plain view that draws one fixed orange rectangle with a faint shadow.
     */
    private class Rectangle extends View {
        public Rectangle(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {

            int color_yellow = Color.parseColor("#F5AB35");
            int color_shadow = Color.parseColor("#33000000");

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color_yellow);//rectangle color
            paint.setStyle(Paint.Style.FILL);

            paint.setShadowLayer(3.0f, 0.0f, 0.0f, color_shadow);
            // The rectangle spans x 20 to 200 and y 56 to 112, so it is 180 by 56 pixels.
            Rect rect = new Rect(20,56,200,112);//params:left,top,right,bottom
            canvas.drawRect(rect,paint);
        }

    }

    /**
     * Custom listener for alert dialog buttons
     */
    class LocationMenuCustomListener implements View.OnClickListener {

        private final Dialog dialog;
        private final View promptView;

        public LocationMenuCustomListener(Dialog dialog, View promptView) {
            this.dialog         = dialog;
            this.promptView     = promptView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.button_check_in : {
                    // The dialog is dismissed before the scan screen is started.
                    dialog.dismiss();
                    Intent act_open_entry1 = new Intent(getContext(), location_scan_item.class);
                    // selected_location_code is read when the button is clicked, not when the
                    // listener is created.
                    act_open_entry1.putExtra("loc_code", selected_location_code);
                    act_open_entry1.putExtra("action", "CHECK_IN");
                    startActivity(act_open_entry1);
                }
                    break;

                case R.id.button_check_out : {
                    dialog.dismiss();
                    Intent act_open_entry2 = new Intent(getContext(), location_scan_item.class);
                    act_open_entry2.putExtra("loc_code", selected_location_code);
                    act_open_entry2.putExtra("action", "CHECK_OUT");
                    startActivity(act_open_entry2);
                }
                break;

                case R.id.button_internal_use : {
                    dialog.dismiss();
                    Intent act_open_entry3 = new Intent(getContext(), location_scan_item.class);
                    act_open_entry3.putExtra("loc_code", selected_location_code);
                    act_open_entry3.putExtra("action", "INTERNAL_USE");
                    startActivity(act_open_entry3);
                }
                break;

                case R.id.button_close : {
                    // cancel() also dismisses the dialog; no cancel listener is set on it here.
                    this.dialog.cancel();
                }
                break;

            }
        }
    }

}
