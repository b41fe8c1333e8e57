package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talnora.android.followme.orshow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The sectioned lists: each section's header, then its rows. */
@RunWith(RobolectricTestRunner.class)
public class SeparatedListAdapterTest {

    private static SeparatedListAdapter twoSections(Context ctx) {
        SeparatedListAdapter adapter = new SeparatedListAdapter(ctx);
        adapter.addSection("A", new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, Arrays.asList("Acme", "Apex")));
        adapter.addSection("B", new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, Arrays.asList("Bolt", "Brio", "Byte")));
        return adapter;
    }

    @Test
    public void positionsRunThroughEachHeaderAndItsRows() {
        SeparatedListAdapter adapter = twoSections(RuntimeEnvironment.getApplication());
        assertEquals(7, adapter.getCount());
        String[] items = {"A", "Acme", "Apex", "B", "Bolt", "Brio", "Byte"};
        for (int i = 0; i < items.length; i++) {
            boolean header = i == 0 || i == 3;
            assertEquals(items[i], adapter.getItem(i));
            assertEquals(!header, adapter.isEnabled(i));
            assertEquals(header, adapter.getItemViewType(i) == adapter.getItemViewType(0));
            assertTrue(adapter.getItemViewType(i) < adapter.getViewTypeCount());
        }
    }

    @Test
    public void headersShowTheirTitleInTheThemesColorsOrTheHighlight() throws Exception {
        Context ctx = DemoShow.synced();
        SeparatedListAdapter adapter = twoSections(ctx);
        adapter.setHighlightSection(1, Color.RED);
        View header = adapter.getView(3, null, null);
        TextView title = (TextView) header.findViewById(R.id.list_header_title);
        assertEquals("B", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertSame(header, adapter.getView(0, header, null)); // a reused header loses the highlight
        assertEquals("A", title.getText().toString());
        assertEquals(Color.parseColor("#333333"), title.getCurrentTextColor()); // the demo theme's section-header text
    }
}
