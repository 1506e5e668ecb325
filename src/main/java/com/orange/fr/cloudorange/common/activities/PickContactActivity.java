/*
 * Lets the user search device contacts and pick from them, by either phone number or e-mail
 * address depending on shareType. onResume and both search callbacks route through the same switch
 * on shareType: they load the matching contacts table into the shared cursor, turn its rows into
 * Contact objects with filterContacts, and put them in a new ContactAdapter on the list. The
 * cursor is reopened only when it is null or closed, and onPause closes it, so each resume queries
 * afresh. The selection lives in selectedContacts, is saved across recreation, and drives the
 * count button and the validate button through updateSelectionState.
 */
package com.orange.fr.cloudorange.common.activities;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dto.Contact;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PickContactActivity extends BaseActivity implements SearchView.OnQueryTextListener {

	private static final AppLogger logger = AppLogger.forClass(PickContactActivity.class);

	/**
	 * Holds the contacts; item clicks go to PickContactItemClickListener, which receives this
	 * activity.
	 */
	ListView listView;
	/**
	 * Contacts currently shown; replaced as a whole on each reload or search.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();
	/**
	 * Contacts the user has picked; the adapter ticks a row's checkbox when this list contains its
	 * contact.
	 */
	ArrayList<Contact> selectedContacts = new ArrayList<Contact>();

	private Button itemCountButton;
	private SearchView searchView;

	/**
	 * Cursor over the phone or e-mail table, shared by onRefresh and onShowControls; closed in
	 * onPause.
	 */
	private Cursor cursor;
	/**
	 * Lower-cased search text; empty means no filtering.
	 */
	private String searchQuery = "";

	private ImageButton validateButton;

	// 2: e-mail addresses, 1: phone numbers
	private int shareType;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		themeResId = R.style.Myco_MSGallery;
		setContentView(R.layout.activity_pick_contact);

		listView = (ListView) findViewById(R.id.listview);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.view_msgallery_action_bar);
		listView.setOnItemClickListener(new PickContactItemClickListener(this));
		configureActionBar(true);

		itemCountButton = (Button) this.findViewById(R.id.itemCount);
		itemCountButton.setEnabled(false);

		this.validateButton = (ImageButton) this.findViewById(R.id.validateBtn);
		this.validateButton.setOnClickListener(new PickContactConfirmListener(this));
		((ImageButton)this.findViewById(R.id.cancelBtn)).setOnClickListener(new PickContactCancelListener(this));

		LinearLayout searchViewContainer = (LinearLayout) this.findViewById(R.id.searchviewContainer);
		// The search view is built from the action bar's themed context and inserted at index 0 of
		// the container, so it sits before the container's other children.
		searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getString(R.string.searchHint));
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(this);
		LinearLayout searchBackground = (LinearLayout) searchView.findViewById(R.id.search_plate);
		// setBackground exists only from API 16, so older devices use the deprecated
		// setBackgroundDrawable for the same orange text field.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			//noinspection deprecation
			searchBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.textfield_orange));
		} else {
			searchBackground.setBackground(getResources().getDrawable(R.drawable.textfield_orange));
		}
		searchViewContainer.addView(searchView,0);

		// Sets the count label and validate button state right away, before any contact has been
		// picked.
		updateSelectionState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any shareType other than 2 or 1 shows a general error toast and closes the screen.
		if(shareType == 2){
			this.onShowControls();
		} else if(shareType == 1){
			this.onRefresh();
		}else {
			CloudUtils.showToastResource(R.string.erreur_general, Toast.LENGTH_LONG);
			finish();
		}
	}

	@Override
	protected boolean canGoBack() {
		// Back navigation simply closes the picker; returning true reports that it was handled.
		finish();
		return true;
	}

	@Override
	public void handleTopicMessage(TopicMessage topic) {

	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("selectedContacts")) {
				selectedContacts = savedInstanceState.getParcelableArrayList("selectedContacts");
			}
			if (savedInstanceState.containsKey("shareType")) {
				shareType = savedInstanceState.getInt("shareType", 0);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList("selectedContacts", selectedContacts);
		outState.putInt("shareType",shareType);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Loads contacts with a phone number, only from visible groups, sorted by display name with
	 * the locale's collation. If the contacts permission is missing, the query throws
	 * SecurityException, which is logged; the cursor then stays null and filterContacts returns an
	 * empty list, so the list shows nothing.
	 */
	private void onRefresh() {
		Uri table = Phone.CONTENT_URI;
		String[] fields = new String[] {
				Phone._ID,
				Phone.CONTACT_ID,
				Phone.DISPLAY_NAME,
				Phone.NUMBER
		};
		if (cursor == null || cursor.isClosed()) {
			try {
				cursor = MyCo.getAppContext().getContentResolver().query(table, fields, "in_visible_group = '1'", null, Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
			} catch (SecurityException se) {
				logger.error("readContactsForPhone", "Contact Permission not Granted to retreive contact data");
			}

		}
		contacts = filterContacts(cursor, searchQuery);

		ContactAdapter adapter = new ContactAdapter(MyCo.getAppContext(),contacts);
		listView.setAdapter(adapter);
	}

	/**
	 * Turns every cursor row into a Contact from column 2 (name), column 3 (number or address) and
	 * column 1 (contact id). A contact with several rows that build equal Contacts is kept once,
	 * as judged by Contact's equality. A null or empty cursor gives an empty list.
	 */
	private List<Contact> readAllContacts(Cursor cursor) {
		List<Contact> list = new ArrayList<Contact>();
		Contact contact;
		if(cursor != null && cursor.moveToFirst()) {
			do{
				String name = cursor.getString(2);
				String phone = cursor.getString(3);
				long id = cursor.getLong(1);
				contact = new Contact(name, phone,id);
				if(!list.contains(contact)){
					list.add(contact);
				}
			}while (cursor.moveToNext());
		}
		return list;
	}

	/**
	 * With no query, every row is returned through readAllContacts. Otherwise a row is kept when
	 * its lower-cased name or column-3 value contains the query, which is already lower case. For
	 * example, query "an" keeps "Anne" because "anne" contains "an", and query "06" keeps any
	 * number containing "06". Because moveToFirst rewinds the cursor, the same cursor can be
	 * filtered again on each keystroke.
	 */
	private List<Contact> filterContacts(Cursor cursor, String query) {
		List<Contact> list;
		if (query == null || query.equals("")) {
			list = readAllContacts(cursor);
		} else {
			list = new ArrayList<Contact>();
			Contact contact;
			if (cursor != null && cursor.moveToFirst()) {
				do {
					String name = null;
					String id = null;
					long timestamp = 0;
					name = cursor.getString(2);
					id = cursor.getString(3);
					timestamp = cursor.getLong(1);
					if (name.toLowerCase().contains(query)|| id.toLowerCase().contains(query)) {
						contact = new Contact(name, id, timestamp);
						if (!list.contains(contact)) {
							list.add(contact);
						}
					}

				} while (cursor.moveToNext());
			}
		}
		return list;
	}

	/**
	 * The e-mail counterpart of onRefresh: same visible-group filter, sort order, permission
	 * handling and adapter rebuild, but it reads the address column from the Email table.
	 */
	private void onShowControls() {
		Uri table = Email.CONTENT_URI;
		String[] fields = new String[] {
				Email._ID,
				Email.CONTACT_ID,
				"display_name",
				Email.DATA
		};
		if (cursor == null || cursor.isClosed()) {
			try {
				cursor = MyCo.getAppContext().getContentResolver().query(table, fields, "in_visible_group = '1'", null, "display_name COLLATE LOCALIZED ASC");
			} catch (SecurityException se) {
				logger.error("readContactsForEmail", "Contact Permission not Granted to retreive contact data");
			}
		}

		contacts = filterContacts(cursor, searchQuery);
		ContactAdapter adapter = new ContactAdapter(MyCo.getAppContext(),contacts);
		listView.setAdapter(adapter);
	}

	/**
	 * With no selection, shows the "nothing selected" text and disables validation. Otherwise it
	 * shows a plural string built from the count; for 3 contacts, the quantity form for 3 is
	 * chosen and 3 is passed as its format argument. The null checks on validateButton allow this
	 * to run before that button is set up.
	 */
	final void updateSelectionState(){
		int items = selectedContacts.size();
		if(items == 0){
			this.itemCountButton.setText(R.string.msGalleryNoItemSelected);
			if(validateButton != null) {
				validateButton.setEnabled(false);
			}
		} else {
			this.itemCountButton.setText(this.getResources().getQuantityString(R.plurals.msGalleryNumberItems,items,items));
			if(validateButton != null){
				validateButton.setEnabled(true);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public InputStream openContactPhoto(long contactId) {
		Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
		boolean highResolution = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		InputStream in = (highResolution)
			? Contacts.openContactPhotoInputStream(this.getContentResolver(),contactUri,true)
			: Contacts.openContactPhotoInputStream(this.getContentResolver(),contactUri);

		return in;
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// The text is lower-cased once here, so filterContacts only has to lower-case the rows.
		searchQuery = newText.toLowerCase();
		if(shareType == 2){
			this.onShowControls();
		} else if(shareType == 1){
			this.onRefresh();
		}else {
			CloudUtils.showToastResource(R.string.erreur_general, Toast.LENGTH_LONG);
			finish();
		}
		// Returning false leaves the search view's default handling in place.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		searchQuery = query.toLowerCase();
		if(shareType == 2){
			this.onShowControls();
		} else if(shareType == 1){
			this.onRefresh();
		}else {
			CloudUtils.showToastResource(R.string.erreur_general, Toast.LENGTH_LONG);
			finish();
		}
		return false;
	}

	@Override
	protected void onPause() {
		// Closing here is what makes the next onRefresh or onShowControls run a fresh query.
		if(cursor  != null) {
			cursor.close();
		}
		super.onPause();
	}

	/**
	 * Adapts Contact objects to view_pick_contact rows. The layout id passed to super is 0 because
	 * getView inflates rows itself.
	 */
	public class ContactAdapter extends ArrayAdapter<Contact> {

		public ContactAdapter(Context context, List<Contact> contacts) {
			super(context, 0, contacts);
		}

		/**
		 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
		 */
		class ViewHolder {
			TextView nameView;
			TextView infoView;
			ImageView photoView;
			CheckBox checkBox;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A new row is inflated only when there is no view to recycle; otherwise the holder
			// stored in its tag is reused.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.view_pick_contact, parent, false);
				holder = new ViewHolder();

				holder.nameView = (TextView) convertView.findViewById(R.id.contactName);
				holder.infoView = (TextView) convertView.findViewById(R.id.contactInfo);
				holder.photoView = (ImageView) convertView.findViewById(R.id.imageView);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Populate the data into the template view using the data object
			Contact contact = getItem(position);

			holder.nameView.setText(contact.getIdentifier());
			holder.infoView.setText(contact.getDisplayName());
			// The photo is read and decoded on every bind. When there is no photo, a default
			// contact icon is shown instead.
			InputStream stream = openContactPhoto(contact.getTimestamp());

			if (stream == null) {
				holder.photoView.setImageResource(R.drawable.icon_contact_mosaic);
			} else {
				BufferedInputStream buf = new BufferedInputStream(stream);
				try {
					Bitmap my_btmp = BitmapFactory.decodeStream(buf);
					holder.photoView.setImageBitmap(my_btmp);
				} finally {
					try {
						buf.close();
					} catch (IOException e) {
						logger.error("getView", "Unable to close contact photo stream");
					}
				}

			}
			// The checkbox is set on every bind, so a recycled row never keeps the previous
			// contact's tick.
			holder.checkBox.setChecked(selectedContacts.contains(contact));

			// Return the completed view to render on screen
			return convertView;
		}
	}
}
