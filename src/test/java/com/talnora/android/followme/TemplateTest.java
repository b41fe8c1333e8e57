package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talnora.android.followme.Template.Template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The theme's block templates, as the screens render their pages from them. */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

    @Test
    public void eachParseAddsOneBlockHoldingTheChildrenParsedSinceTheLast() {
        // the shape of the theme's show-list page: groups of shows
        Template tpl = new Template("<html><!-- BEGIN: main --><h1>{TITLE}</h1><!-- BEGIN: section --><div>{GROUP}:"
                + "<!-- BEGIN: show --> <b>{NAME}</b><!-- END: show --></div><!-- END: section --><!-- BEGIN: version -->v{VERSION}<!-- END: version --><!-- END: main --></html>");
        tpl.assign("TITLE", "Shows");
        tpl.assign("NAME", "Expo");
        tpl.parse("main.section.show");
        tpl.assign("NAME", "Summit");
        tpl.parse("main.section.show");
        tpl.assign("GROUP", "Upcoming");
        tpl.parse("main.section");
        tpl.assign("NAME", "Forum");
        tpl.parse("main.section.show");
        tpl.assign("GROUP", "Past");
        tpl.parse("main.section");
        tpl.parse("main");
        assertEquals("<h1>Shows</h1><div>Upcoming: <b>Expo</b> <b>Summit</b></div><div>Past: <b>Forum</b></div>", tpl.out());
    }

    @Test
    public void theShowsThemePageRendersAValueAndAMissingValue() throws Exception {
        Context ctx = DemoShow.synced();
        Template tpl = FMTemplateTheme.getTemplate(ctx, "Events", null, null);
        tpl.assign("TEXT", "Opening Keynote");
        tpl.parse("main.content.section.item.title");
        tpl.assign("TEXT", null); // e.g. a session without a description
        tpl.parse("main.content.section.item.paragraph");
        tpl.parse("main.content.section.item");
        tpl.parse("main.content.section");
        tpl.parse("main.content");
        tpl.parse("main");
        String page = tpl.out();
        assertTrue(page, page.contains("<h1>Opening Keynote</h1>") && page.contains("<p></p>"));
        assertTrue(page, page.contains(SyncEngine.getThemeCSS(ctx)) && !page.contains("<!--") && !page.contains("<h2>"));
    }
}
