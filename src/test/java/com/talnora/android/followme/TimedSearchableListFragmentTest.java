package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;

import com.talnora.android.followme.DataTypes.SortableListData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** How the searchable lists cut their sorted items into sections. */
@RunWith(RobolectricTestRunner.class)
public class TimedSearchableListFragmentTest {
    private final TimedSearchableListFragment list = new TimedSearchableListFragment() {
        @Override
        public void filterList() {
        }
    };

    /** The lists' loop (PeopleListFragment, ProductsListFragment): the section titles it adds. */
    private List<String> sectionTitles(List<String> sections) {
        List<String> titles = new ArrayList<>();
        list.resetPreviousSection();
        for (String section : sections) {
            list.currentSection = section;
            if (list.isListItemInNewSection()) {
                titles.add(list.getSectionTitle());
            }
            list.previousSection = list.currentSection;
        }
        titles.add(list.getSectionTitle());
        return titles;
    }

    @Test
    public void sortedItemsGiveOneSectionPerInitialWhateverItsAccentOrCase() {
        List<SortableListData> items = new ArrayList<>();
        for (String name : new String[] {"frank", "Émile", "3M", "eve", "Ångström", "anna"}) {
            SortableListData item = new SortableListData(RuntimeEnvironment.getApplication());
            item.name = name;
            items.add(item);
        }
        Collections.sort(items);
        List<String> sections = new ArrayList<>();
        for (SortableListData item : items) {
            sections.add(item.getSection());
        }
        assertEquals(Arrays.asList("#", "A", "E", "F"), sectionTitles(sections));
    }

    @Test
    public void labelSectionsAreKeptAsTheyAre() {
        list.shouldNormalize = false; // booth ranges, as the exhibitors list groups them
        assertEquals(Arrays.asList("100-199", "200-299"), sectionTitles(Arrays.asList("100-199", "100-199", "200-299")));
    }
}
