/*
 * Checks that SimpleSectionedRecyclerViewAdapter, wrapped around a RecordAdapter of favourites,
 * places each section header above the record at its first position. It also checks that the
 * wrapper keeps following the base adapter after a change that is notified to the base adapter
 * only. The test adds three named sessions through Record and RecordTest, builds the two adapters,
 * and sets the sections by hand. It then lays a RecyclerView out and reads its rows from top to
 * bottom.
 */
package com.syrevel.ikascope.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.model.Record;
import com.syrevel.ikascope.model.RecordTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SimpleSectionedRecyclerViewAdapterTest {

    /** Lays the list out and reads each row: a header's title or a record's name. */
    private static List<String> rows(RecyclerView list) {
        // The list is measured and laid out by hand with an exact 480 × 2000 size, so the layout
        // manager creates child views that getChildAt can read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            TextView name = list.getChildAt(i).findViewById(R.id.record_name);
            // Header rows carry R.id.title and record rows carry R.id.record_name, so a row with
            // neither view would throw NullPointerException here.
            rows.add((title != null ? title : name).getText().toString());
        }
        return rows;
    }

    @Test
    public void headersSitBeforeTheFirstRowOfTheirSection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RecordTest.forgetDatabase();
        for (String name : new String[]{"a", "b", "c"}) {
            Record.addRecord(context, null, RecordTest.view());
            // Each pass names sessions().get(0), the record just added, so favorites() later reads
            // c, b, a, as the first assertion expects.
            Record.sessions().get(0).setFavorite(context, name, "");
        }

        // As MainActivity.initHistoric and onHistoricModeSwitch join them.
        RecordAdapter records = new RecordAdapter(context, new View(context), null);
        SimpleSectionedRecyclerViewAdapter sectioned =
                new SimpleSectionedRecyclerViewAdapter(context, R.layout.section_adapter, R.id.title, records);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        ArrayList<Record> favorites = Record.favorites();
        // The base adapter gets its list before the sections are set and before the list is
        // attached.
        records.set(favorites, RecordAdapter.Type_t.FAVORITES);
        // As computeSections makes them for two favourites of one age and one of another.
        sectioned.setSections(new ArrayList<>(Arrays.asList(
                new SimpleSectionedRecyclerViewAdapter.Section(0, "Today"),
                new SimpleSectionedRecyclerViewAdapter.Section(2, "1 week ago"))));
        list.setAdapter(sectioned);
        // Section positions index the base list. Position 0 puts "Today" above c and position 2
        // puts "1 week ago" above a, giving five rows for three records.
        assertEquals(Arrays.asList("Today", "c", "b", "1 week ago", "a"), rows(list));

        // Renaming a favourite notifies the base adapter only (MainActivity's edit dialog).
        favorites.get(2).setFavorite(context, "z", "");
        // Only the base adapter is told of the rename, yet the second read shows z in the last
        // row, so the sectioned adapter passes the change on.
        records.notifyDataSetChanged();
        assertEquals(Arrays.asList("Today", "c", "b", "1 week ago", "z"), rows(list));
    }
}
