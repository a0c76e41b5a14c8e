/*
 * Shows one book's name, synopsis, cover, category, font, language, age rating and tags, and saves
 * edits back through BookDatabaseHelper. onCreate reads the book id from the "book_id" argument.
 * onViewCreated binds the views, fills the four spinners and calls refreshDetails, which reloads
 * the book and selects the matching spinner entries by code. Edit actions, mostly driven by small
 * listener classes that hold this fragment as owner, reload the book by bookId, change it, save it
 * with updateBook and redraw the affected views. onActivityResult stores an edited synopsis or a
 * picked cover image, and for collaborative books it also uploads the cover on a separate thread.
 */
package com.torleren.bookwriter.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torleren.bookwriter.activities.ActivityChapterListBase;
import com.torleren.bookwriter.model.Book;
import com.torleren.bookwriter.model.BookCategory;
import com.torleren.bookwriter.model.CodedName;
import com.torleren.bookwriter.paid.R;
import com.torleren.bookwriter.tools.BookDatabaseHelper;
import com.torleren.bookwriter.tools.BookWriterTools;
import com.torleren.bookwriter.tools.FontEntry;
import com.torleren.bookwriter.tools.ImageKind;
import com.torleren.bookwriter.tools.MyApplication;
import com.torleren.bookwriter.views.RowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

@SuppressWarnings("ucd")
public final class BookDetailsFragment extends Fragment {
	
	/**
	 * Stays -1 when no "book_id" argument is given. It is package-private because
	 * RenameDialogListener and TagRemoveListener read it through their owner reference.
	 */
	int bookId = -1;
	private Button bookNameButton;
	private RowLayout tagsLayout;
	private ImageButton manageFontsButton;
	private TextView synopsisText;
	private ImageButton editSynopsisButton;
	private ImageButton coverImageButton;
	Spinner languageSpinner;
	Spinner categorySpinner;
	Spinner fontSpinner;
	private Spinner ageRatingSpinner;
	
	/**
	 * Created once per fragment with this fragment as owner. The one tag listener is shared by
	 * every tag button and tells them apart by the clicked button's text.
	 */
	private View.OnClickListener tagClickListener = new TagRemoveListener(this);
	private View.OnClickListener addTagListener = new AddTagClickListener(this);
	private AdapterView.OnItemSelectedListener languageListener = new LanguageSelectedListener(this);
	private AdapterView.OnItemSelectedListener categoryListener = new CategorySelectedListener(this);
	private AdapterView.OnItemSelectedListener fontListener = new FontSelectedListener(this);
	private AdapterView.OnItemSelectedListener ageRatingListener = new AgeSelectedListener(this);
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// Missing arguments or a missing key leave bookId at -1. Any exception here is logged
			// rather than thrown, so the fragment is still created.
			if (this.getArguments() != null) {
				if (this.getArguments().containsKey("book_id"))
					this.bookId = this.getArguments().getInt("book_id");
			}
			
		} catch (Exception ex) {
			BookWriterTools.logException(this.getActivity(), "BW.FragmentBookDetails.onCreate", ex);
		}
	}
	
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		// Both layout variants must define every view id looked up in onViewCreated, since the
		// casts there assume those views exist with those types.
		if (MyApplication.isLightTheme(this.getActivity()))
			return inflater.inflate(R.layout.fragment_book_details, container, false);
		else
			return inflater.inflate(R.layout.fragment_book_details_dark, container, false);
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		bookNameButton = (Button)view.findViewById(R.id.btnBookName);
		manageFontsButton = (ImageButton)view.findViewById(R.id.btnManageFonts);
		synopsisText = (TextView)view.findViewById(R.id.txtSynopsis);
		languageSpinner = (Spinner)view.findViewById(R.id.spLanguage);
		ageRatingSpinner = (Spinner)view.findViewById(R.id.spAgeRating);
		coverImageButton = (ImageButton)view.findViewById(R.id.imgCoverImage);
		categorySpinner = (Spinner)view.findViewById(R.id.spCategory);
		fontSpinner = (Spinner)view.findViewById(R.id.spFont);
		editSynopsisButton = (ImageButton)view.findViewById(R.id.btnEditSynopsis);
		tagsLayout = (RowLayout)view.findViewById(R.id.rlTags);
		
		bookNameButton.setOnClickListener(new BookDetailsActionListener(this));
		manageFontsButton.setOnClickListener(new BookDetailsRefreshListener(this));
		editSynopsisButton.setOnClickListener(new ChangeBookNameClickListener(this));
		coverImageButton.setOnClickListener(new CoverClickListener(this));
		
		// The edit icon follows the current theme, both on the synopsis button and at the right
		// end of the name button.
		if (MyApplication.isLightTheme(this.getActivity()))
			editSynopsisButton.setImageResource(R.drawable.ic_edit);
		else
			editSynopsisButton.setImageResource(R.drawable.ic_edit_dark);

		if (MyApplication.isLightTheme(this.getActivity()))
			bookNameButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit, 0);
		else
			bookNameButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit_dark, 0);
		
		Activity activity = null;
		
		try {
			// If the fragment is no longer added, the spinners get no adapters; refreshDetails
			// below then returns on the same check before it reads them.
			if (this.isAdded() == false || this.isDetached())
				return;
			
			activity = this.getActivity();
			
			// getLanguages returns a fresh list on each call; refreshDetails later finds the
			// book's language in this adapter by its code.
			ArrayAdapter<CodedName> thisList = new ArrayAdapter<CodedName>(activity, android.R.layout.simple_spinner_item, getLanguages());
			thisList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			languageSpinner.setAdapter(thisList);
			languageSpinner.setOnItemSelectedListener(languageListener);
			
			ArrayList<BookCategory> cats = BookCategory.getAll();
			ArrayAdapter<BookCategory> catList = new ArrayAdapter<BookCategory>(activity, android.R.layout.simple_spinner_item, cats);
			catList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			categorySpinner.setAdapter(catList);
			categorySpinner.setOnItemSelectedListener(categoryListener);
			
			ArrayList<FontEntry> entries = BookWriterTools.getAvailableFonts(activity);
			// A default entry with an empty key goes first, at position 0. refreshDetails skips
			// the font lookup for a null or empty book font, so this entry stays selected on a
			// freshly filled spinner.
			entries.add(0, new FontEntry("", activity.getString(R.string.default_font)));
			ArrayAdapter<FontEntry> fontList = new ArrayAdapter<FontEntry>(activity, android.R.layout.simple_spinner_item, entries);
			fontList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			fontSpinner.setAdapter(fontList);
			fontSpinner.setOnItemSelectedListener(fontListener);
			
			// The order of the age_rating array is what the switch at the end of refreshDetails
			// relies on: positions 0 to 4 stand for the stored ages 1, 11, 13, 15 and 18.
			String[] ages = this.getResources().getStringArray(R.array.age_rating);
			ArrayList<String> ageList = new ArrayList<String>(Arrays.asList(ages));
			
			ArrayAdapter<String> ageAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, ageList);
			ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			ageRatingSpinner.setAdapter(ageAdapter);
			ageRatingSpinner.setOnItemSelectedListener(ageRatingListener);
			
		} catch (Exception ex) {
			BookWriterTools.logException(activity, "BW.FragmentBookDetails.populateSpinners", ex);
		}
		
		// Runs after the adapters are set, because refreshDetails casts and searches each
		// spinner's adapter.
		this.refreshDetails();
		
	}
	
	
	/**
	 * The languages a book can be written in, as a new list on every call.
	 */
	public static ArrayList<CodedName> getLanguages() {
		// The two-letter codes are what a book stores as its language and what refreshDetails
		// compares against; each display name is written in its own language.
		ArrayList<CodedName> langs = new ArrayList<CodedName>();
		langs.add(new CodedName("English", "EN"));
		langs.add(new CodedName("Deutsch", "DE"));
		langs.add(new CodedName("Español", "ES"));
		langs.add(new CodedName("Français", "FR"));
		langs.add(new CodedName("Italiano", "IT"));
		langs.add(new CodedName("Nederlands", "ND"));
		langs.add(new CodedName("Português", "PT"));
		langs.add(new CodedName("Русский", "RU"));
		langs.add(new CodedName("عربية", "AR"));
		langs.add(new CodedName("Other", "OT"));
		return langs;
	}

	/**
	 * Reloads the book from the database on each call, and returns without touching the views when
	 * no book is found. Spinner entries are found by a linear search on their codes; when nothing
	 * matches, the current selection is left as it was.
	 */
	final void refreshDetails() {
		Activity activity = null;
		
		try {
			if (this.isAdded() == false || this.isDetached())
				return;

			activity = this.getActivity();
			
			if (activity == null)
				return;
			
			BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance(activity);
			Book book = dbHelper.getBook(this.bookId);
			
			if (book == null)
				return;
			
			this.bookNameButton.setText(book.name);
			
			// A null synopsis leaves whatever text the view already shows.
			if (book.synopsis != null)
				this.synopsisText.setText(book.synopsis);
			
			showCoverImage(activity, book);
			
			ArrayAdapter<BookCategory> adapter = (ArrayAdapter<BookCategory>)this.categorySpinner.getAdapter();
			
			for (int i = 0; i < adapter.getCount(); ++i) {
				BookCategory bc = adapter.getItem(i);
				
				// The entry code is compared with equals, so a null category on the book matches
				// no entry.
				if (bc.code.equals(book.category)) {
					this.categorySpinner.setSelection(i);
					break;
				}
			}
			
			if (book.font != null) {
				if (!book.font.equals("")) {

					ArrayAdapter<FontEntry> fAdapter = (ArrayAdapter<FontEntry>)this.fontSpinner.getAdapter();
					
					for (int i = 0; i < fAdapter.getCount(); ++i) {
						FontEntry fe = fAdapter.getItem(i);
						
						if (fe.key.equals(book.font)) {
							this.fontSpinner.setSelection(i);
							break;
						}
					}
				}
			}
			
			// refreshTags reads the book from the database again rather than reusing this
			// instance.
			this.refreshTags();
			
			ArrayAdapter<CodedName> langAdapter = (ArrayAdapter<CodedName>)this.languageSpinner.getAdapter();
			
			for (int i = 0; i < langAdapter.getCount(); ++i) {
				CodedName cn = langAdapter.getItem(i);
				
				if (cn.code.equals(book.language)) {
					this.languageSpinner.setSelection(i);
					break;
				}

			}
			
			// Map the stored minimum age to its position in the age rating list
			switch (book.ageRating) {
			// Example: a stored rating of 13 selects position 2, the third age_rating entry. A
			// value outside these five cases, such as 0, leaves the spinner as it was.
			case 1:
				this.ageRatingSpinner.setSelection(0);
				break;
				
			case 11:
				this.ageRatingSpinner.setSelection(1);
				break;
				
			case 13:
				this.ageRatingSpinner.setSelection(2);
				break;
				
			case 15:
				this.ageRatingSpinner.setSelection(3);
				break;
				
			case 18:
				this.ageRatingSpinner.setSelection(4);
				break;
			}

		} catch (Exception ex) {
			BookWriterTools.logException(activity, "BW.FragmentBookDetails.refreshDetails", ex);
		}
		
	}

	
	/**
	 * Rebuilds the whole tag row from the stored tags: one button per tag with a cancel icon,
	 * followed by a "+" button that is present even when the book has no tags.
	 */
	final void refreshTags() {
		Activity activity = null;
		
		try {
			if (this.isAdded() == false || this.isDetached())
				return;
			
			activity = this.getActivity();
			
			BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance(activity);
			Book book = dbHelper.getBook(this.bookId);
			
			// Clearing the row first keeps repeated calls from stacking duplicate buttons.
			tagsLayout.removeAllViews();
			
			String[] tags = book.getTags();
			
			// Buttons are 30 dp tall, converted with the screen density; at density 2.0 that gives
			// (int)(30.0 * 2.0) = 60 pixels.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(30.0f * BookWriterTools.getDensity(activity)));
			
			for (String t : tags) {
				Button b = (Button)LayoutInflater.from(activity).inflate(R.layout.button_tag, tagsLayout, false);
				
				b.setPadding(10, 0, 8, 0);
				b.setTextSize(10.0f);
				
				Drawable icon;
				
				if (MyApplication.isLightTheme(activity))
					icon = this.getResources().getDrawable(R.drawable.ic_cancel);
				else
					icon = this.getResources().getDrawable(R.drawable.ic_cancel_dark);
				
				// The cancel icon is drawn at half its intrinsic size; for example, a 48 by 48
				// icon gets bounds from 0,0 to 24,24.
				float scale = 0.5f;
				icon.setBounds(0, 0, (int) (icon.getIntrinsicWidth()*scale), (int) (icon.getIntrinsicHeight()*scale));
				ScaleDrawable sd = new ScaleDrawable(icon, 0, 10, 10);

				// sd.getDrawable() returns the wrapped icon itself, and setCompoundDrawables keeps
				// its halved bounds instead of resetting them to the intrinsic size.
				b.setCompoundDrawables(null, null, sd.getDrawable(), null);
				// This uppercased text is also what TagRemoveListener reads back from the button
				// and passes to removeTag.
				b.setText(t.toUpperCase(Locale.getDefault()));
							
				tagsLayout.addView(b, lp);
				
				b.setOnClickListener(tagClickListener);
			}
			
			// The trailing "+" button carries addTagListener instead of the remove listener.
			Button b = (Button)LayoutInflater.from(activity).inflate(R.layout.button_tag, tagsLayout, false);
			
			b.setPadding(10, 0, 8, 0);
			b.setText("+");
			
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int)(30.0f * BookWriterTools.getDensity(activity)));
			tagsLayout.addView(b, lp);
			
			b.setOnClickListener(addTagListener);
			
		} catch (Exception ex) {
			BookWriterTools.logException(activity, "BW.FragmentBookDetails.refreshTags", ex);
		}
			
	}

	
	/**
	 * Opens a text dialog prefilled with the current name and limited to 50 characters.
	 * RenameDialogListener is passed to the dialog together with the field, and it validates and
	 * saves the new name.
	 */
	final void changeBookName() {
		Activity activity = null;
		
		try {
			if (this.isAdded() == false || this.isDetached())
				return;
			
			activity = this.getActivity();
			
			BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance(activity);
			Book book = dbHelper.getBook(this.bookId);
			
			EditText editText = (EditText)LayoutInflater.from(activity).inflate(R.layout.edittext, null, false);
			editText.setText(book.name);
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
			
			BookWriterTools.showMessageBoxForText(activity, activity.getString(R.string.rename_book), activity.getString(R.string.new_book_name), editText, new RenameDialogListener(this, editText));
			
			// Selects the whole name so that typing replaces it; for a 12-character name, the
			// selection spans 0 to 12.
			editText.setSelection(0, book.name.length());
			
		} catch (Exception ex) {
			BookWriterTools.logException(activity, "BW.FragmentBookDetails.changeBookName", ex);
		}
	}

	
	/**
	 * Shows SynopsisFragment with the current synopsis in its "SYNOPSIS" argument and this
	 * fragment as its target under request code 4849. onActivityResult handles that code as an
	 * edited synopsis.
	 */
	final void editSynopsis() {
		AppCompatActivity activity = null;
		
		try {
			if (this.isAdded() == false || this.isDetached())
				return;
			
			// The host must be an AppCompatActivity to supply the support fragment manager. Any
			// other host makes this cast throw, and that exception is logged.
			activity = (AppCompatActivity)this.getActivity();
			
			BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance(activity);
			Book book = dbHelper.getBook(this.bookId);
			
			android.support.v4.app.FragmentManager fragmentManager = activity.getSupportFragmentManager();
			
			SynopsisFragment dialog = new SynopsisFragment();
			Bundle args = new Bundle();
			args.putString("SYNOPSIS", book.synopsis);
			dialog.setArguments(args);
			dialog.setTargetFragment(this, 4849);
			dialog.show(fragmentManager, "fragment_edit_synopsis");
			
		} catch (IllegalStateException ex) {
			// the dialog cannot be shown after the state has been saved; ignored
		} catch (Exception ex) {
			BookWriterTools.logException(activity, "BW.FragmentBookDetails.editSynopsis", ex);
		}
	}

	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		Activity activity = null;
		
		try {
			if (this.isAdded() == false)
				return;
			
			if (this.isDetached())
				return;
			
			// Request code 4849 is handled for any result code, while 2348 is handled only with
			// RESULT_OK; any other pairing does nothing.
			activity = this.getActivity();
			
			// 4849: synopsis edited, 2348: cover image picked
			if (requestCode == 4849) {
				// The text is read under the same "SYNOPSIS" key that editSynopsis uses to pass it
				// in, shown at once and then saved.
				String synopsis = data.getStringExtra("SYNOPSIS");
				
				BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance(activity);
				Book book = dbHelper.getBook(bookId);
				book.synopsis = synopsis;
				this.synopsisText.setText(synopsis);
				dbHelper.updateBook(book, true);
				
				Toast.makeText(activity, activity.getString(R.string.synopsis_saved), Toast.LENGTH_SHORT).show();
				
			} else if (requestCode == 2348 && resultCode == Activity.RESULT_OK) {

				Bitmap newCover = null;
				
				if (data == null) {
					Toast.makeText(activity, activity.getString(R.string.error_getting_image), Toast.LENGTH_SHORT).show();
					return;
					
				} else {
					// A picked image comes back either as a content URI, which is decoded, or
					// without a URI as a bitmap in the "data" extra. In both cases the bitmap is
					// resized with resizeCoverBitmap and 200.
					Uri imageUri = data.getData();
					
					if (imageUri == null) {	
						if (data.getExtras() != null) {
							
							Bundle extras = data.getExtras();
							Bitmap bitmap = (Bitmap) extras.getParcelable("data");

							if (bitmap != null) {
								newCover = BookWriterTools.resizeCoverBitmap(bitmap, 200);
							}
							
						} else {
							// When there is neither a URI nor extras, the description from
							// getExtrasString is logged as long as it is not blank.
							BookWriterTools.showErrorMessage(activity, activity.getString(R.string.error_getting_image), null);
							
							String msg = "null";
							
							if (data != null)
								msg = BookWriterTools.getExtrasString(data);
							
							if (msg != null && !msg.trim().equals(""))
								BookWriterTools.logMessage(activity, "BW.FragmentBookDetails.onActivityResult2", "data :" + msg);
						}
						
					} else {
						Bitmap tempBitmap = BookWriterTools.decodeImageUri(activity, imageUri);
							
						if (tempBitmap != null)
							newCover = BookWriterTools.resizeCoverBitmap(tempBitmap, 200);
					}
				}

				// Null here means none of the branches above produced a bitmap, for example a URI
				// that failed to decode or an absent "data" extra.
				if (newCover == null) {
					BookWriterTools.showErrorMessage(activity, activity.getString(R.string.error_getting_image), null);
					return;
				}
				
				BookDatabaseHelper dbHelper = BookDatabaseHelper.getInstance(activity);
				Book book = dbHelper.getBook(bookId);
				
				// The file name depends only on the book id, so book 7 always saves to
				// "BookCover7.jpg".
				String newName = "BookCover" + book.bookId + ".jpg";
				
				if (BookWriterTools.saveImage(activity, ImageKind.COVER_IMAGE, newCover, newName) == false) {
					BookWriterTools.showErrorMessage(activity, activity.getString(R.string.error_writing_image), null);
					return;
				}
				
				// The book record changes only after the image file was written, so a failed write
				// leaves the previous cover name in place.
				book.coverImage = newName;
				book.newCover = true;
				dbHelper.updateBook(book, true);
				
				showCoverImage(activity, book);

				// Collaborative books also upload the cover on a new thread, which keeps the
				// network call off the UI thread; this method does not wait for the upload to
				// finish.
				if (book.isCollaborative()) {
					Thread t = new Thread(new CoverUploadTask(activity, book));
					t.setName("Uploading Collaboration Cover Image");
					t.start();
				}
			}

		} catch (Exception ex) {
			BookWriterTools.logException(activity, "BW.FragmentBookDetails.onActivityResult1", ex);
		}
	}

	
	/**
	 * Falls back to the nobookcover drawable when the book has no cover name, when the file is not
	 * in the covers folder, or when the bitmap fails to load.
	 */
	private void showCoverImage(Activity activity, Book book) {
		try {
			if (book.coverImage == null || book.coverImage.equals(""))
				this.coverImageButton.setImageResource(R.drawable.nobookcover);
			else {
				File folder = BookWriterTools.getCoversFolder(activity);
				File cover = new File(folder, book.coverImage);
				
				if (cover.exists()) {
					Bitmap coverBitmap = BookWriterTools.loadBitmap(activity, cover);
					
					if (coverBitmap != null)
						this.coverImageButton.setImageBitmap(coverBitmap);
					else
						this.coverImageButton.setImageResource(R.drawable.nobookcover);
					
				} else
					this.coverImageButton.setImageResource(R.drawable.nobookcover);
				
			}
			
		} catch (Exception ex) {
			BookWriterTools.logException(activity, "BW.FragmentBookDetails.showCoverImage", ex);
		}
		
	}

	
	/**
	 * Forwards to refreshAfterFontChange only when the activity is an ActivityChapterListBase; for
	 * a null or any other activity it does nothing.
	 */
	static void notifyBookDetailsChanged(Activity activity) {
		if (activity != null && activity instanceof ActivityChapterListBase)
			((ActivityChapterListBase) activity).refreshAfterFontChange();
	}

	
	/**
	 * Asks an ActivityChapterListBase host to reloadAll; on any other host nothing happens.
	 */
	final void manageFonts() {
		FragmentActivity activity = null;
		
		try {
			if (this.isAdded() == false || this.isDetached())
				return;
			
			activity = this.getActivity();
			
			if (activity != null && activity instanceof ActivityChapterListBase)
				((ActivityChapterListBase) activity).reloadAll();
			
		} catch (Exception ex) {
			BookWriterTools.logException(activity, "BW.FragmentBookDetails.manageFonts", ex);
		}
	}

	
}
