package my.com.jallevo.pcartv2.pcartinventory;

import android.support.v4.app.Fragment;

/**
 * Picks a product for Stock Transfer, with the tabs of select_item_in.
 */
public class select_item_transfer extends select_item_in {

    @Override
    Fragment page(String category) {
        // Only the page differs. The tabs come from select_item_in.
        return new select_item_transfer_tab_content(this, category);
    }
}
