/*
 * Shows one book from the local SQLite database as HTML in a WebView. InitializeBookTask reads the
 * book row whose id comes from the fragment arguments, fills a Template section by section (image
 * and name header, description, link list), and hands the finished HTML to the WebView on the UI
 * thread. A link with the "sharebook" scheme is intercepted and turned into an HTML email about
 * the book. The fields bookId, type, imageUrl and name are written by the task and read again by
 * shareBook, so sharing relies on the task having filled them.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;
import com.rollbar.android.Rollbar;

public class BookFragment extends FMTemplateFragment
{
  public static final String TAG = "BookFragment";

  public static final String CAPTION_CONTEXT = "Books";
  
  /**
   * Sets fragmentTag so the base fragment knows this fragment's tag.
   */
  public BookFragment() {
    this.fragmentTag = TAG;
  }
  
  /**
   * Book fields filled by InitializeBookTask and reused by shareBook.
   */
  long bookId;
  String bookServerId;
  String type;
  String imageUrl;
  String name;
  
  // life cycle events
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    init();
  }
  
  @Override
  protected boolean shouldOverrideUrlLoading(WebView view, String url) {
    Uri uri = Uri.parse(url);
    String scheme = uri.getScheme();
    
    boolean overridden = false;
    
    if (scheme != null) {
      if ("sharebook".equals(scheme)) {
        overridden = true;
        shareBook();
      }
    }
    
    if (!overridden) {
      overridden = super.shouldOverrideUrlLoading(view, url);
    }
    
    return overridden;
  }
  
  // initialization
  private void init() {
    new InitializeBookTask().execute();
  }
  
  private class InitializeBookTask extends AsyncTask<Void, Void, String> {
    @Override
    protected String doInBackground(Void... params) {
      Bundle extras = getArguments();
      bookId = extras.getLong("id");
  
      SQLiteDatabase db = FMDatabase.getDatabase(activity);
  
      Cursor cursor = db.rawQuery("SELECT name, imageUrl, description, type, serverId FROM books WHERE rowId = ?",
          new String[] {Long.toString(bookId)});
      
      // If no book matches the id, the task returns null, and onPostExecute then loads nothing.
      if (!cursor.moveToNext()) {
        cursor.close();
        return null;
      }
      
      // Column 3 (type) sets the action bar title, with the localized "Book" used when it is null.
      type = cursor.getString(3);
      if (type != null) {
        setActionBarTitle(SyncEngine.localizeString(activity, type));
      }
      else {
        setActionBarTitle(SyncEngine.localizeString(activity, "Book"));
      }
      
      setTimedAction("Book");
      bookServerId = cursor.getString(4);
      setTimedId(bookServerId);

      // The template is picked by the "Books" caption context and the book's server id.
      Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, bookServerId);
      
      try {
        tpl.assign("SECTIONCLASS", "header");
        
        imageUrl = cursor.getString(1);
        if (imageUrl != null) {
          // A locally cached copy of the image is used when one exists. Otherwise the remote URL
          // is shown and also passed to ImageCaching.cacheURL.
          Uri localPath = ImageCaching.localURLForURL(activity, imageUrl, false);
          
          if (localPath != null) {
            tpl.assign("IMAGEURL", localPath.toString());
          }
          else {
            tpl.assign("IMAGEURL", imageUrl);
            ImageCaching.cacheURL(activity, imageUrl, null);
          }
              
          // Blocks are parsed from the innermost outward (image, then item, then section), each
          // adding to its parent.
          tpl.parse("main.content.section.item.image");
          tpl.parse("main.content.section.item");
        }
        
        name = cursor.getString(0);
        tpl.assign("TEXT", name);
        tpl.parse("main.content.section.item.title");
        tpl.parse("main.content.section.item");
        
        tpl.parse("main.content.section");
        // SECTIONCLASS is cleared after each section is parsed so the next section does not
        // inherit the class.
        tpl.assign("SECTIONCLASS", "");
      }
      catch (Exception e) {
        e.printStackTrace();
        Rollbar.reportException(e);
      }
      

      try {
        if (cursor.getString(2) != null) {
          // The plain-text description becomes HTML with email addresses linkified, in its own
          // "section-about" section.
          tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, cursor.getString(2), Linkify.EMAIL_ADDRESSES));
          tpl.parse("main.content.section.item.paragraph");
          tpl.parse("main.content.section.item");
          tpl.assign("SECTIONCLASS", "section-about");
          tpl.parse("main.content.section");
          tpl.assign("SECTIONCLASS", "");
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        Rollbar.reportException(e);
      }
      
      
      int numLinks = 0;

      Cursor links = null;
      
      try {
        links = db.rawQuery("SELECT name, url, price FROM bookLinks " +
            "WHERE bookId = ?", new String[] {Long.toString(bookId)});

        
        if (links.getCount() > 0) {
  
          while (links.moveToNext()) {
            // A link row is listed only when both its name and its url are non-empty. Other rows
            // are skipped.
            if (links.getString(0) != null && links.getString(0).length() > 0) {

              if (links.getString(0) == null || links.getString(0).length() == 0 ||
                  links.getString(1) == null || links.getString(1).length() == 0) {
                continue;
              }
              
              tpl.assign("LINEONE", links.getString(0));
              tpl.assign("ITEMURL", links.getString(1));
              
              tpl.parse("main.content.section.item.list.list_item.lineone");
              tpl.parse("main.content.section.item.list.list_item");
              
              numLinks++;
            }
          }
          
          // The share entry is added only when at least one bookLinks row exists and some app can
          // handle ACTION_VIEW. Its label is "Share this " followed by the type, or the localized
          // "Book".
          if (FMApplication.isIntentAvailable(activity, Intent.ACTION_VIEW)) {
            
            String shareThis = SyncEngine.localizeString(activity, "Share this") + " ";
            if (type != null) {
              shareThis += type;
            }
            else {
              shareThis += SyncEngine.localizeString(activity, "Book");
            }
            
            tpl.assign("LINEONE", shareThis);
            tpl.assign("ITEMURL", "sharebook://");
            
            tpl.parse("main.content.section.item.list.list_item.lineone");
            tpl.parse("main.content.section.item.list.list_item");
            
            numLinks++;
          }
        }
        
        // Example: two valid links plus the share entry give numLinks 3 and one list section. With
        // no bookLinks rows, numLinks stays 0 and no list section is produced.
        if (numLinks > 0) {
          tpl.parse("main.content.section.item.list");
          tpl.parse("main.content.section.item");
          
          tpl.assign("SECTIONCLASS", "section-about");
          tpl.parse("main.content.section");
          tpl.assign("SECTIONCLASS", "");
        }
      }
      catch (Exception e) {
        e.printStackTrace();
        Rollbar.reportException(e);
      } finally {
        if (links != null) {
          links.close();
        }
      }

      
      // The book cursor stays open until here because columns 0 through 4 are read in the steps
      // above.
      cursor.close();
  
      
      // Finish up
      try {
        tpl.parse("main.content");
      }
      catch (Exception e) {
        e.printStackTrace();
        Rollbar.reportException(e);
      }
      
      
      // Runs in the background and returns the HTML that onPostExecute receives.
      return finishParsingTemplate(tpl);
    }
    
    @Override
    public void onPostExecute(String html) {      
      if (html != null) webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);      
    }
  }
  
  private void shareBook()
  {
    // Builds an HTML body: the optional image, "Check out this" plus the type, then one "name -
    // <a>url</a>" line per link.
    StringBuilder message = new StringBuilder();
    if (imageUrl != null) {
      message.append("<img src=\"").append(imageUrl).append("\"/>");
    }
    
    message.append(SyncEngine.localizeString(activity, "libraryShareMessage", "Check out this")).append(" ");
    if (type != null) {
      message.append(type);
    }
    else {
      message.append(SyncEngine.localizeString(activity, "Book"));
    }
    
    message.append("<br/>Links:<br/>");
    Cursor linksCursor = null;
    try {
      SQLiteDatabase db = FMDatabase.getDatabase(activity);
      // Links are queried again here, and unlike the on-screen list this loop does not skip rows
      // with empty names or urls.
      linksCursor = db.rawQuery("SELECT name, url FROM bookLinks WHERE bookId = ?", new String[] {Long.toString(bookId)});
      
      while (linksCursor.moveToNext()) {
        message.append(linksCursor.getString(0))
        .append(" - ")
        .append("<a href=\"")
        .append(linksCursor.getString(1))
        .append("\">")
        .append(linksCursor.getString(1))
        .append("</a><br/>");
      }
      
      // The book name read by the task is used as the email subject argument.
      Utils.startEmailIntent(activity, name, message.toString());
    }
    catch (Exception e) {
      e.printStackTrace();
      Rollbar.reportException(e);
    }
    finally {
      if (linksCursor != null) {
        linksCursor.close();
      }
    }
  }
}
