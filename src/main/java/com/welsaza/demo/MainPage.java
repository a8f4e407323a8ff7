/*
 * Two-level launcher menu for SIC4310 demo apps. In BOARD mode the list shows the six board kits
 * in Kits; tapping one stores its index in mPageApp, switches to APP mode and lists only the apps
 * flagged in that kit's MemberName. Tapping an app starts the activity class from AppDataStore,
 * passing the board index as an extra, and Back in APP mode returns to the board list instead of
 * leaving. Apps is filled in AppDataStore.values() order, so an app's index in Apps, in MemberName
 * and its enum id line up.
 */
package com.welsaza.demo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;
import com.welsaza.app.SIC4310Service;
import com.welsaza.app.SICBoardCheck;
import com.welsaza.app.bootloader.Bootloader;
import com.welsaza.app.eink.EInkCamera;
import com.welsaza.app.eink.EInkLabel;
import com.welsaza.app.filetransfer.FileTransfer;
import com.welsaza.app.gpio.GPIOInput;
import com.welsaza.app.gpio.GPIOOutput;
import com.welsaza.app.lcd.LCD;
import com.welsaza.app.led.LED;
import com.welsaza.app.led.LEDPoster;
import com.welsaza.app.melody.Melody;
import com.welsaza.app.peripheral.Peripheral;
import com.welsaza.app.poster.InteractiveSmartPoster;
import com.welsaza.app.poster.MultiNDEFEditor;
import com.welsaza.app.siccommands.SIC4310Commands;
import com.welsaza.app.tempsensor.TempSensor;
import com.welsaza.app.uhf.NFCSpringboard;
import com.welsaza.demo.util.CustomAdapter;
import com.welsaza.demo.util.ListModel;
import com.welsaza.library.nfc.tech.chip.SIC431x;
import com.welsaza.library.utils.Tools;

import java.util.ArrayList;

public class MainPage extends SIC4310Service {
	public final static String EXTRA_APPLICATION = "applicaction";
	/**
	 * Must equal the length of Kits, since setListDataPage indexes Kits up to this bound.
	 */
	private static final int MAX_BOARD = 6; // The number of SIC4310 SKUs.
	private static CustomAdapter mAdapter;
	private static ArrayList<ListModel> mListModelArray;
	private static ListView mList;
	private static TextView mTxtVersion;
	private static ImageView sic;
	private static final int MAX_APP = AppDataStore.values().length;
	private static ModelKits[] Apps = new ModelKits[MAX_APP];
	private static int indexModel = 0;
	/**
	 * mode and mPageApp are static, so they outlive one activity instance; onCreate resets them.
	 */
	private static MODE mode = MODE.BOARD;
	private static int mPageApp = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dem_main);
		// Builds one ModelKits per enum constant at the same index as its ordinal.
		for (int i = 0; i < MAX_APP; i++)
			Apps[i] = new ModelKits(AppDataStore.values()[i]);
		mList = (ListView) findViewById(R.id.lst_list_view);
		sic = (ImageView) findViewById(R.id.sic_logo);
		mTxtVersion = (TextView) findViewById(R.id.txt_sic_version);
		mode = MODE.BOARD;
		mPageApp = -1;
		createBoardLists();
		sic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Tools.showToast(getActivity(), R.string.company);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(Uri.parse("http://www.vendor.example"));
				startActivity(intent);
			}
		});
		mTxtVersion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SICBoardCheck.class);
				startActivity(intent);
			}
		});
		mNfc.requestTag();
	}

	@Override
	protected void checkInfoBoard() {
	}

	@Override
	protected void onTagDetectedAction() {
		Tools.showToast(this, "Tag detected!\n(" + SIC431x.getShortFlag(mNfc.getResponseFlags()) + ")");
	}

	@Override
	public void onBackPressed() {
		// In APP mode Back rebuilds the board list rather than finishing the activity.
		if (mode.equals(MODE.BOARD))
			super.onBackPressed();
		else {
			mode = MODE.BOARD;
			createBoardLists();
		}
	}

	@TargetApi(14)
	public void titleBar(String title, int icon) {
		setTitle(title);
		// ActionBar.setIcon exists from API 14, so older devices only get the title.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getActionBar().setIcon(icon);
	}

	public void setListDataPage() {
		mListModelArray.clear();
		for (int i = 0; i < MAX_BOARD; i++) {
			mListModelArray.add(new ListModel(Kits[i].Icon, Kits[i].Name, Kits[i].Detail));
		}
	}

	@TargetApi(14)
	public void setListDataApp() {
		mListModelArray.clear();
		// mPageApp must already hold a valid board index, which onItemClick sets before calling
		// createAppLists.
		setTitle(Kits[mPageApp].Name);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getActionBar().setIcon(Kits[mPageApp].Icon);
		titleBar(Kits[mPageApp].Name, Kits[mPageApp].Icon);
		for (int i = 0; i < MAX_APP; i++) {
			// Apps are listed in enum declaration order, skipping those not flagged for this
			// board, so list rows are a compacted subsequence of Apps.
			if (Kits[mPageApp].MemberName[i]) {
				mListModelArray.add(new ListModel(Apps[i].Icon, Apps[i].Name, Apps[i].Detail));
			}
		}
	}

	public void onItemClick(int position) {
		if (!mode.equals(MODE.BOARD)) {
			mNfc.requestTag();
			// Maps the tapped row back to an Apps index by counting flagged slots. Example on the
			// USB kit, flagged at File_Transfer (2) and SIC_Commands (14): position 1 gives 2,
			// slot 2 makes it 1, slot 14 makes it 0 and stops with i = 14.
			int simPosID = position + 1;
			int i = 0;
			for (i = 0; i < MAX_APP; i++) {
				if (Kits[mPageApp].MemberName[i]) {
					--simPosID;
					if (simPosID == 0) break;
				}
			}
			Intent intent = setIntentFunction(i);
			// The receiving activity gets the index of the board the app was chosen from.
			intent.putExtra(EXTRA_APPLICATION, mPageApp);
			startActivity(intent);
		}
		else {
			// In BOARD mode the row position is used directly as the Kits index.
			mode = MODE.APP;
			mPageApp = position;
			createAppLists();
		}
	}

	private enum MODE {
		BOARD, APP,
	}

	/**
	 * Catalogue of demo apps: each constant carries its icon, the activity class to launch and a
	 * description.
	 */
	public enum AppDataStore {
		Bootloader(R.drawable.ic_app_bootloader, Bootloader.class,
				"A bootloader for STM32 with UART interface."),
		Eink_Camera(R.drawable.ic_app_eink, EInkCamera.class,
				"Taking a photo and transmit to E-ink panel."),
		File_Transfer(R.drawable.ic_app_filetransfer, FileTransfer.class,
				"A data transfer application via USB interface."),
		GPIO_Input_Control(R.drawable.ic_app_gpio, GPIOInput.class,
				"A SIC4310 GPIOs input controller"),
		GPIO_Output_Control(R.drawable.ic_app_gpio, GPIOOutput.class,
				"A SIC4310 GPIOs output controller."),
		Interactive_Poster(R.drawable.ic_app_poster, InteractiveSmartPoster.class,
				"An interactive poster with switches and capactives touch sensor"),
		MultiNDEF_Editor(R.drawable.ic_app_poster, MultiNDEFEditor.class,
				"A NDEF Editor of capactives touch sensor tag"),
		LCD_Text(R.drawable.ic_app_lcd_text, LCD.class,
				"A LCD dot matrix controlled by SIC4310."),
		LED_Blink(R.drawable.ic_app_led_blink, LED.class,
				"The LEDs are controlled by SIC4310."),
		LED_Poster(R.drawable.ic_app_led_blink, LEDPoster.class,
				"The LEDs are controlled by SIC4310."),
		MCU_Peripheral(R.drawable.ic_app_gpio, Peripheral.class,
				"A peripheral of STM32 microcontroller."),
		Melody(R.drawable.ic_app_melody, Melody.class,
				"A music notation player via UART interface."),
		Room_Controller(R.drawable.ic_app_roomcontrol, NFCSpringboard.class,
				"The electric appliance controller via UHF interface"),
		Temperature(R.drawable.ic_app_temperature, TempSensor.class,
				"The measurement of temperature sensor."),
		SIC_Commands(R.drawable.ic_app_sic_command, SIC4310Commands.class,
				"The specific commands for SIC4310."),
		Eink_Label(R.drawable.ic_app_eink_label, EInkLabel.class,
				"A graphic shelf label on E-ink panel.");

		private final int id;
		private int icon;
		/**
		 * Placeholder values replaced by the constructor.
		 */
		private Class<?> classActivity = this.getClass();
		private String script = "", name = toString();

		@SuppressLint("DefaultLocale") private AppDataStore(int resid, Class<?> classid, String detail) {
			// Numbers the constants in declaration order through the shared counter, so Apps[X.id]
			// is the model built for X.
			id = indexModel++;
			icon = R.drawable.ic_launcher;
			icon = resid;
			classActivity = classid;
			script = detail;
			// Display name from the constant name with underscores turned into spaces, e.g.
			// Room_Controller becomes "Room Controller"; addSubMember matches against this text.
			name = toString().replace('_', ' ');
		}
	}

	/**
	 * Menu entry used for both boards and apps; for a board, MemberName[i] says whether Apps[i]
	 * belongs to it.
	 */
	class ModelKits {
		public String Name, Detail;
		public int Icon;
		public Class<?> cls = this.getClass();
		public boolean[] MemberName = new boolean[MAX_APP];

		ModelKits(AppDataStore data) {
			Name = data.name;
			Detail = data.script;
			Icon = data.icon;
			cls = data.classActivity;
		}

		ModelKits(String name, String detail, int icon) {
			Name = name;
			Detail = detail;
			Icon = icon;
		}

		ModelKits(String name, String detail, int icon, Class<?> nextCls) {
			Name = name;
			Detail = detail;
			Icon = icon;
			cls = nextCls;
		}

		//member
		public void resetModel() {
			Name = "";
			Detail = "";
			Icon = R.drawable.ic_launcher;
			cls = this.getClass();
			for (int i = 0; i < MAX_APP; i++) MemberName[i] = false;
		}

		/**
		 * Flags slot i when any passed model's Name contains Apps[i].Name as a substring; flags
		 * are only set, so calling again with the same apps changes nothing.
		 */
		public void addSubMember(ModelKits ... apps) {
			for (int i = 0; i < MAX_APP; i++)
				for (ModelKits app : apps)
					if (app.Name.contains(Apps[i].Name))
						MemberName[i] = true;
		}

		/**
		 * Mirror of addSubMember, clearing the matching flags.
		 */
		public void removeSubMember(ModelKits ... apps) {
			for (int i = 0; i < MAX_APP; i++)
				for (ModelKits app : apps)
					if (app.Name.contains(Apps[i].Name))
						MemberName[i] = false;
		}
	}

	/**
	 * Board order here is the BOARD-mode row order and the index stored in mPageApp.
	 */
	private final ModelKits[] Kits = { 
			new ModelKits("SIC4310-MC", "A UART interface and 4 GPIOs.",
					R.drawable.ic_board_mc),
			new ModelKits("SIC4310-USB", "A USB interface.",
					R.drawable.ic_board_usb),
			new ModelKits("SIC4310-HV", "A UART interface and 6 GPIOs.",
					R.drawable.ic_board_hv),
			new ModelKits("SIC4310-HVU", "A featuring UART or USB interface and 2 LEDs.",
					R.drawable.ic_board_hvu),
			new ModelKits("SIC4310-FU", "A featuring MCU, LCD, temperature sensor, etc.",
					R.drawable.ic_board_fu),
			new ModelKits("SIC4310-SP", "A customizing board as E-Ink, Spring board, etc.",
					R.drawable.ic_launcher) };

	// BOARD LISTS
	private void createBoardLists() {
		titleBar("SIC4310 NFC Enabler", R.drawable.ic_launcher);
		// Membership is re-applied on every return to the board list; since addSubMember only sets
		// flags this is repeatable.
		Kits[0].addSubMember(
				Apps[AppDataStore.File_Transfer.id],
				Apps[AppDataStore.GPIO_Input_Control.id],
				Apps[AppDataStore.GPIO_Output_Control.id],
				Apps[AppDataStore.SIC_Commands.id]);
		Kits[1].addSubMember(
				Apps[AppDataStore.File_Transfer.id],
				Apps[AppDataStore.SIC_Commands.id]);
		Kits[2].addSubMember(
				Apps[AppDataStore.Bootloader.id],
				Apps[AppDataStore.GPIO_Input_Control.id],
				Apps[AppDataStore.GPIO_Output_Control.id],
				Apps[AppDataStore.Interactive_Poster.id],
				Apps[AppDataStore.Melody.id],
				Apps[AppDataStore.SIC_Commands.id]);
		Kits[3].addSubMember(
				Apps[AppDataStore.File_Transfer.id],
				Apps[AppDataStore.LED_Blink.id],
				Apps[AppDataStore.Melody.id],
				Apps[AppDataStore.SIC_Commands.id]);
		Kits[4].addSubMember(
				Apps[AppDataStore.Bootloader.id],
				Apps[AppDataStore.Melody.id],
				Apps[AppDataStore.LCD_Text.id],
				Apps[AppDataStore.LED_Blink.id],
				Apps[AppDataStore.MCU_Peripheral.id],
				Apps[AppDataStore.Temperature.id],	
				Apps[AppDataStore.SIC_Commands.id]);
		Kits[5].addSubMember(
				Apps[AppDataStore.Eink_Camera.id],
				Apps[AppDataStore.Eink_Label.id],
				Apps[AppDataStore.Interactive_Poster.id],
				Apps[AppDataStore.LED_Poster.id],
				Apps[AppDataStore.MultiNDEF_Editor.id],
				Apps[AppDataStore.Room_Controller.id]);
		// A fresh list and adapter are built each time, wrapped in a swing-in animation adapter
		// bound to the same ListView.
		mListModelArray = new ArrayList<ListModel>();
		setListDataPage();
		mAdapter = new CustomAdapter(this, mListModelArray);
		AnimationAdapter animAdapter = new SwingRightInAnimationAdapter(mAdapter);
		animAdapter.setAbsListView(mList);
		mList.setAdapter(animAdapter);
	}

	// APP LISTS
	private void createAppLists() {
		mListModelArray = new ArrayList<ListModel>();
		setListDataApp();
		mAdapter = new CustomAdapter(this, mListModelArray);
		AnimationAdapter animAdapter = new SwingRightInAnimationAdapter(mAdapter);
		animAdapter.setAbsListView(mList);
		mList.setAdapter(animAdapter);
	}

	private Intent setIntentFunction(int id) {
		// id is an Apps index, so the intent targets that app's activity class.
		return new Intent(getApplicationContext(), Apps[id].cls);
	}
}
