package com.welsaza.app.eink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static standin.Until.until;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welsaza.demo.R;
import com.welsaza.library.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import standin.EInkBoard;
import standin.SIC4310Tag;
import standin.Until;

/** A picture picked in the gallery, a text and a price go to the E-Ink price tag when it is touched. */
@RunWith(RobolectricTestRunner.class)
public class EInkLabelTest {
	/**
	 * The picture lives in the work folder, and Gallery hands this path back for picture 1.
	 */
	private static final String PICTURE = FileUtils.DEFAULT_WORK_FOLDER + "label-test.png";

	/** Stands in for the gallery's media store: picture 1 is the test's file; the others give no file path. */
	public static class Gallery extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });
			// The last path segment selects the row: ".../media/1" yields PICTURE and
			// ".../media/2" yields a null path, which the screen answers with its file-not-found
			// toast.
			cursor.addRow(new Object[] { uri.getLastPathSegment().equals("1") ? PICTURE : null });
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void pictureTextAndPriceReachThePriceTag() throws Exception {
		Bitmap picture = Bitmap.createBitmap(264, 176, Bitmap.Config.ARGB_8888);
		// Diagonal bands: (x / 6 + y / 4) % 3 picks black for one band in three. For example,
		// (0,0) and (18,0) are black and (6,0) is white, so the packed bytes are not uniform.
		for (int y = 0; y < 176; y++)
			for (int x = 0; x < 264; x++)
				picture.setPixel(x, y, (x / 6 + y / 4) % 3 == 0 ? Color.BLACK : Color.WHITE);
		new File(PICTURE).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(PICTURE);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Robolectric.setupContentProvider(Gallery.class, "media");

		ActivityController<EInkLabel> controller = Robolectric.buildActivity(EInkLabel.class, Until.appIntent(5, 5)).setup();
		EInkLabel label = controller.get();
		// The Select button is found as the second child of the photo view's parent, so this
		// lookup depends on that layout order.
		Button select = (Button) ((ViewGroup) label.findViewById(R.id.img_photo).getParent()).getChildAt(1);
		assertEquals("Select Image", select.getText().toString());
		select.performClick();
		// Answers the picker that the click started with RESULT_OK and picture 1.
		shadowOf(label).receiveResult(shadowOf(label).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// A picture without a file path is refused; the one picked stays (the board gets it below).
		select.performClick();
		shadowOf(label).receiveResult(shadowOf(label).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/2")));
		until(() -> "File is not found, Please select image file from local storage.".equals(ShadowToast.getTextOfLatestToast()));
		for (int id : new int[] { R.id.cbx_send_image, R.id.cbx_send_detail, R.id.cbx_send_price })
			((CheckBox) label.findViewById(id)).setChecked(true);
		((EditText) label.findViewById(R.id.edt_text)).setText("Fresh milk");
		((EditText) label.findViewById(R.id.edt_price)).setText("1.99");

		// An E-Ink V1.10 board is refused.
		EInkBoard old = new EInkBoard(0x30);
		// A tag built on the old board, delivered as a new intent to the running screen.
		controller.newIntent(new SIC4310Tag(old).intent());
		until(() -> "Eink board is not founded.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(old.shown);

		// The price tag gets the picture's packing cut to 138 rows (4554 bytes), the text, the price, then shows them.
		final EInkBoard board = new EInkBoard(0x32);
		controller.newIntent(new SIC4310Tag(board).intent());
		until(() -> board.shown);
		// 4554 bytes over 138 rows is 33 bytes a row. Arrays.copyOf then pads with zeros to 5808,
		// which is 33 bytes times the full 176 rows, the length the board's image is compared at.
		assertArrayEquals(Arrays.copyOf(Arrays.copyOf(EInkImage.prepareXBM(picture, 264, 176), 4554), 5808), board.image());
		// Detail comes before price, and the price gets a "$" in front.
		assertEquals(Arrays.asList("2,148:Fresh milk", "25,148:$1.99"), board.texts);

		// With the price alone the same 4554 bytes go, and the price.
		((CheckBox) label.findViewById(R.id.cbx_send_detail)).setChecked(false);
		final EInkBoard priceOnly = new EInkBoard(0x32);
		controller.newIntent(new SIC4310Tag(priceOnly).intent());
		until(() -> priceOnly.shown);
		// The image does not depend on the detail box.
		assertArrayEquals(board.image(), priceOnly.image());
		assertEquals(Arrays.asList("25,148:$1.99"), priceOnly.texts);

		// A long detail alone goes in 58-character packets and reaches the board whole.
		((CheckBox) label.findViewById(R.id.cbx_send_image)).setChecked(false);
		((CheckBox) label.findViewById(R.id.cbx_send_price)).setChecked(false);
		((CheckBox) label.findViewById(R.id.cbx_send_detail)).setChecked(true);
		// With 58-character packets, 60 is just over one packet, 115 is one short of two, and 130
		// is over two.
		for (int length : new int[] { 60, 115, 130 }) {
			// The sentence is 44 characters, so three of it make 132, enough for the longest cut.
			String detail = "Organic whole milk from the hills, 1 litre. ".repeat(3).substring(0, length);
			((EditText) label.findViewById(R.id.edt_text)).setText(detail);
			// A fresh board each round, so its texts hold only this send.
			final EInkBoard textOnly = new EInkBoard(0x32);
			controller.newIntent(new SIC4310Tag(textOnly).intent());
			until(() -> textOnly.shown);
			assertEquals(Arrays.asList("2,148:" + detail), textOnly.texts);
		}
	}
}
