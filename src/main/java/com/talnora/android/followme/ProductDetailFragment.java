package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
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
			view.loadUrl("javascript:Template.setButtonStarred('" + serverId + "', " + UserDatabase.getBookmarkedProducts(activity).contains(serverId) + ")");
			return true;
		}
		if (PICTURE.equals(uri.getScheme())) {
			ProductPictureFragment f = new ProductPictureFragment();
			Bundle args = new Bundle();
			args.putString("url", imageUrl);
			args.putString("title", name);
			f.setArguments(args);
			addFragment(f);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	private class InitializeProductDetailTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			SQLiteDatabase db = FMDatabase.getDatabase(activity);
			Bundle args = getArguments();
			String language = SyncEngine.getLanguage(activity);
			setActionBarTitle(SyncEngine.localizeString(activity, "Product", "Product", CAPTION_CONTEXT));

			String select = "SELECT rowid, serverId, name, description, image_url, exhibitorId FROM products WHERE ";
			Cursor c = args != null && args.containsKey("serverId")
					? db.rawQuery(select + "serverId = ?", new String[] { args.getString("serverId") })
					: db.rawQuery(select + "rowid = ?", new String[] { Long.toString(args != null ? args.getLong("id") : 0) });
			if (!c.moveToFirst()) {
				c.close();
				return null;
			}
			String id = c.getString(0);
			String serverId = c.getString(1);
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
			tpl.assign("OBJECTID", serverId);
			tpl.assign("FAVSELECTED", UserDatabase.getBookmarkedProducts(activity).contains(serverId) ? "selected" : "");
			tpl.assign("OBJECTFAVURL", BOOKMARK_PRODUCT + "://" + serverId);
			tpl.assign("TEXT", TextUtils.htmlEncode(name));
			tpl.parse("main.content.section.item.fav_link.favorite");
			tpl.parse("main.content.section.item.fav_link");
			tpl.parse("main.content.section.item");
			tpl.assign("SECTIONHEADERCLASS", "header");
			tpl.parse("main.content.section");
			tpl.assign("SECTIONHEADERCLASS", "");

			if (imageUrl != null && imageUrl.length() > 0) {
				tpl.assign("IMAGEURL", TextUtils.htmlEncode(imageUrl));
				tpl.assign("BTNURL", PICTURE + "://" + serverId);
				tpl.parse("main.content.section.item.image_link");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
			}

			if (description != null && description.trim().length() > 0) {
				tpl.assign("SECTIONCLASS", "section-about");
				tpl.assign("TEXT", Utils.convertPlainTextToHtml(activity, description, 2));
				tpl.parse("main.content.section.item.paragraph");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
				tpl.assign("SECTIONCLASS", "");
			}

			String scheme = SyncEngine.urlscheme(activity) + "://";
			if (exhibitorServerId != null) {
				linkList(tpl, "Exhibitor", db.rawQuery("SELECT name, 'exhibitor?exhibitor=' || serverId, rowid FROM exhibitors WHERE serverId = ?",
						new String[] { exhibitorServerId }), scheme, language);
			}
			c = db.rawQuery("SELECT level1, level2, level3 FROM productCategories WHERE productId = ?", new String[] { id });
			if (c.moveToFirst()) {
				tpl.assign("TEXT", SyncEngine.localizeString(activity, "Categories", "Categories", CAPTION_CONTEXT));
				tpl.parse("main.content.section.item.heading");
				do {
					// Each level of the path links to the products of that category.
					StringBuilder path = new StringBuilder();
					String query = "";
					for (int i = 0; i < 3 && !c.isNull(i); i++) {
						path.append(i > 0 ? " > " : "").append(c.getString(i));
						query += (i > 0 ? "&" : "") + "category" + (i + 1) + "=" + Uri.encode(c.getString(i));
					}
					tpl.assign("LINEONE", TextUtils.htmlEncode(path.toString()));
					tpl.assign("ITEMURL", TextUtils.htmlEncode(scheme + "products?" + query));
					tpl.parse("main.content.section.item.list.list_item.lineone");
					tpl.parse("main.content.section.item.list.list_item");
				} while (c.moveToNext());
				tpl.parse("main.content.section.item.list");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
			}
			c.close();
			linkList(tpl, "Handouts", db.rawQuery("SELECT title, url FROM productHandouts WHERE productId = ?", new String[] { id }), "", null);
			linkList(tpl, "Videos", db.rawQuery("SELECT title, url FROM productVideos WHERE productId = ?", new String[] { id }), "", null);

			tpl.parse("main.content");
			return finishParsingTemplate(tpl);
		}

		/**
		 * A headed section listing each row's column 0 (an exhibitor name, translated when language
		 * is given, column 2 being its rowid), linked to urlPrefix + column 1; none when empty.
		 */
		private void linkList(Template tpl, String heading, Cursor c, String urlPrefix, String language) {
			if (c.moveToFirst()) {
				tpl.assign("TEXT", SyncEngine.localizeString(activity, heading, heading, CAPTION_CONTEXT));
				tpl.parse("main.content.section.item.heading");
				do {
					String text = language != null ? Utils.getExhibitorTranslation(activity, "name", c.getString(0), language, c.getString(2)) : c.getString(0);
					tpl.assign("LINEONE", TextUtils.htmlEncode(text));
					tpl.assign("ITEMURL", TextUtils.htmlEncode(urlPrefix + c.getString(1)));
					tpl.parse("main.content.section.item.list.list_item.lineone");
					tpl.parse("main.content.section.item.list.list_item");
				} while (c.moveToNext());
				tpl.parse("main.content.section.item.list");
				tpl.parse("main.content.section.item");
				tpl.parse("main.content.section");
			}
			c.close();
		}

		@Override
		public void onPostExecute(String html) {
			if (webView != null && html != null) {
				webView.addJavascriptInterface(new GenericJavascriptInterface(activity, webView), "Android");
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}
		}
	}
}
