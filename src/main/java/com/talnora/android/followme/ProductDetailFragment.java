/*
 * Renders one product's detail page as HTML in the fragment's web view. A PageTask loads the
 * product row, translates the name and description, and fills the template with these sections in
 * order: header, picture, description, exhibitor link, category links, handouts and videos. It
 * returns the finished page. shouldOverrideUrlLoading handles two kinds of taps inside that page:
 * the bookmark star, and the picture, which opens ProductPictureFragment. The picture tap reads
 * the name and image URL that the task left in fields.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnora.android.followme.Template.Template;

/**
 * Detail page of one product: the products row whose rowid is the "id" argument, or (from a show
 * link) whose server id is the "serverId" argument. Built from the theme's primary template with
 * DETAILTYPE "product": the name with the bookmark star (bookmarkproduct://serverId links), the
 * picture (a tap opens ProductPictureFragment), the description, the exhibitor, the categories,
 * and the product's handouts and videos.
 */
public class ProductDetailFragment extends FMTemplateFragment {
	public static final String TAG = "ProductDetailFragment";
	private static final String CAPTION_CONTEXT = "Products";
	private static final String BOOKMARK_PRODUCT = "bookmarkproduct";
	private static final String PICTURE = "productpicture";

	/**
	 * Written by the page task and read by the picture tap; null until the task has loaded the
	 * row.
	 */
	private String name;
	private String imageUrl;

	public ProductDetailFragment() {
		this.fragmentTag = TAG;
		this.leftPaneFragment = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Product Detail");
		new InitializeProductDetailTask().execute();
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (BOOKMARK_PRODUCT.equals(uri.getScheme())) {
			String serverId = uri.getHost();
			UserDatabase.toggleProductBookmark(activity, serverId);
			FMPanesActivity.onProductUpdated(activity, serverId);
			// The bookmark set is read after the toggle, so the star reflects the stored state.
			setButtonStarred(view, serverId, UserDatabase.getBookmarkedProducts(activity).contains(serverId));
			return true;
		}
		if (PICTURE.equals(uri.getScheme())) {
			ProductPictureFragment f = new ProductPictureFragment();
			Bundle args = new Bundle();
			// The picture screen gets the URL and the translated name that the page task stored.
			args.putString("url", imageUrl);
			args.putString("title", name);
			f.setArguments(args);
			addFragment(f);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	private class InitializeProductDetailTask extends PageTask {

		@Override
		protected String doInBackground(Void... params) {
			SQLiteDatabase db = FMDatabase.getDatabase(activity);
			String language = SyncEngine.getLanguage(activity);
			setActionBarTitle(SyncEngine.localizeString(activity, "Product", "Product", CAPTION_CONTEXT));

			Cursor c = queryDetailRow("SELECT rowid, serverId, name, description, image_url, exhibitorId FROM products WHERE ", "serverId", "serverId");
			if (!c.moveToFirst()) {
				c.close();
				return null;
			}
			String id = c.getString(0);
			String serverId = c.getString(1);
			// The translation is looked up by field, language and product rowid; the database
			// value is passed in as well.
			name = Utils.getProductTranslation(activity, "name", c.getString(2), language, id);
			String description = Utils.getProductTranslation(activity, "description", c.getString(3), language, id);
			imageUrl = c.getString(4);
			String exhibitorServerId = c.getString(5);
			c.close();
			setTimedId(serverId);
			UserDatabase.logAction(activity, "Product Detail", serverId);

			Template tpl = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, serverId);
			tpl.assign("DETAILTYPE", "product");

			// Header: the name with the bookmark star.
			parseFavLink(tpl, serverId, UserDatabase.getBookmarkedProducts(activity).contains(serverId), BOOKMARK_PRODUCT + "://" + serverId, name);
			parseHeaderSection(tpl);

			if (imageUrl != null && imageUrl.length() > 0) {
				tpl.assign("IMAGEURL", TextUtils.htmlEncode(imageUrl));
				tpl.assign("BTNURL", PICTURE + "://" + serverId);
				tpl.parse("main.content.section.item.image_link");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
			}

			parseAboutSection(tpl, description);

			String scheme = SyncEngine.urlscheme(activity) + "://";
			// exhibitorId holds the exhibitor's server id. When it is null there is no exhibitor
			// section.
			if (exhibitorServerId != null) {
				// The exhibitor's name in the show's language.
				c = db.rawQuery("SELECT name, 'exhibitor?exhibitor=' || serverId, rowid FROM exhibitors WHERE serverId = ?", new String[] { exhibitorServerId });
				if (c.moveToFirst()) {
					parseSectionHeading(tpl, CAPTION_CONTEXT, "Exhibitor");
					do {
						parseLinkItem(tpl, Utils.getExhibitorTranslation(activity, "name", c.getString(0), language, c.getString(2)), scheme + c.getString(1), null);
					} while (c.moveToNext());
					parseListSection(tpl);
				}
				c.close();
			}
			c = db.rawQuery("SELECT level1, level2, level3 FROM productCategories WHERE productId = ?", new String[] { id });
			if (c.moveToFirst()) {
				parseSectionHeading(tpl, CAPTION_CONTEXT, "Categories");
				do {
					// Each level of the path links to the products of that category.
					StringBuilder path = new StringBuilder();
					String query = "";
					for (int i = 0; i < 3 && !c.isNull(i); i++) {
						path.append(i > 0 ? " > " : "").append(c.getString(i));
						query += (i > 0 ? "&" : "") + "category" + (i + 1) + "=" + Uri.encode(c.getString(i));
					}
					parseLinkItem(tpl, path.toString(), scheme + "products?" + query, null);
				} while (c.moveToNext());
				parseListSection(tpl);
			}
			c.close();
			// Handouts and videos each get a fresh cursor of title and url rows for this product
			// rowid.
			parseLinkList(tpl, CAPTION_CONTEXT, "Handouts", db.rawQuery("SELECT title, url FROM productHandouts WHERE productId = ?", new String[] { id }), "");
			parseLinkList(tpl, CAPTION_CONTEXT, "Videos", db.rawQuery("SELECT title, url FROM productVideos WHERE productId = ?", new String[] { id }), "");

			tpl.parse("main.content");
			return finishParsingTemplate(tpl);
		}
	}
}
