package my.com.jallevo.pcartv2.pcartinventory;

import android.support.v4.app.Fragment;

/**
 * Picks a product for Stock Out, with the tabs of select_item_in.
 */
public class select_item_out extends select_item_in {

    @Override
    Fragment page(String category) {
        // Only the page differs. The tabs come from select_item_in.
        return new select_item_out_tab_content(this, category);
    }
}
