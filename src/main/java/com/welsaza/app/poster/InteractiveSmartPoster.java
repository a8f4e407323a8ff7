/*
 * Shows up to eight coupon images that slide in and out as the inputs of a board on the tag
 * change. On tag detection, onTagDetectedAction configures the board by mAppID: GPIO polling for
 * 64 and 79, UART frames for 65, or a dialog asking for the board type when it is unknown. It then
 * records a baseline in gpioState and builds a polling loop in mForeverThread. Each pass reads the
 * inputs, and updateSwitch, on the UI thread, toggles every coupon whose bit differs from that
 * baseline. Tapping a visible coupon opens a popup whose Redeem button animates it away.
 */
package com.welsaza.app.poster;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsaza.app.SIC4310Service;
import com.welsaza.app.SICForeverThread;
import com.welsaza.demo.R;
import com.welsaza.demo.util.CouponDialog;
import com.welsaza.demo.util.TouchTagDialog;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.Tools;

public class InteractiveSmartPoster extends SIC4310Service
{
	private static TouchTagDialog ttl;
	private static CouponDialog cpl;
	
	private static final int MAX_COUPON = 8;
	/**
	 * Slot i of iv, couponPos, couponPopup and couponText describe the same coupon; getCouponPos
	 * maps a view id back to that slot for loadPhoto.
	 */
	private static ImageView[] iv = new ImageView[MAX_COUPON];
	private static final int[] couponPos = {
		R.id.iv0, R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4, R.id.iv5, R.id.iv6, R.id.iv7
	};
	private static final int[] couponPopup = {
		R.drawable.coupon_popup0, R.drawable.coupon_popup1, R.drawable.coupon_popup2, R.drawable.coupon_popup3,
		R.drawable.coupon_popup4, R.drawable.coupon_popup5, R.drawable.coupon_popup6, R.drawable.coupon_popup7
	};
	private static final int[] couponText = {
		R.string.bedding, R.string.jeans, R.string.food, R.string.surgery,
		R.string.skincare, R.string.eyewear, R.string.scarve, R.string.baby
	};
	
	/**
	 * ib[i] is true while coupon i is slid in; on each tag detection, coupons with false are
	 * hidden, so shown ones stay across re-detection.
	 */
	private static boolean[] ib = new boolean[MAX_COUPON];
	/**
	 * gpioIN is the last raw input, used to skip repeated reads; gpioState is the per-board
	 * baseline, which updateSwitch never changes.
	 */
	private static byte gpioIN, gpioState;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_post_activity);
		
		mNfc.requestTag();
		ttl = new TouchTagDialog(this);
		cpl = new CouponDialog(this);
		ttl.show();
		
		findViewById();
		setActionListener();
	}
	
	@Override
	protected void onTagDetectedAction()
	{
		ttl.foundTag();
		setupXVDDReady();
		
		// A NullPointerException from any device call here is reported as low power and skips the
		// remaining setup.
		try 
		{
			switch(mAppID)
			{
			case 64:
				mNfc.setUARTEnable(false);
				// All pins become inputs with pull-ups, then mask 0x20 is made an output.
				mNfc.setPinGPIOInputDirection(-1);
				mNfc.setGPIOPullup((byte) 0xFF);
				mNfc.setPinGPIOOutputDirection(0x20);
				
				gpioIN = mNfc.getGPIOIn();
				// The output pin 0x20 is forced high as in each update, so its level never counts.
				gpioState = inverseData((byte) (gpioIN | 0x20));
				
				for(int i = 0; i < MAX_COUPON; i++)
					if(ib[i] == false)
						iv[i].setVisibility(View.GONE);
				
				startWorkerThread();
				break;

			case 65:
				mNfc.setUARTEnable(true);
				// UART boards send their input byte in frames against an all-zero baseline, so
				// each set bit in a frame differs from it.
				gpioIN = 0x00;
				
				for(int i = 0; i < MAX_COUPON; i++)
				{
					if(ib[i] == false)
						iv[i].setVisibility(View.GONE);
					
					gpioState = 0;
				}
				
				startWorkerThread();
				break;
				
			case 79:
				mNfc.setUARTEnable(false);
				mNfc.setPinGPIOInputDirection(-1);
				mNfc.setGPIOPullup((byte) 0xFF);
				mNfc.setPinGPIOOutputDirection(0x01);
				
				// Mask 0x01 is made an output and pulsed on each pass; against the all-ones
				// baseline, a low input bit counts as a difference.
				gpioIN = (byte) 0xFF;
				gpioState = (byte) 0xFF;
				
				for(int i = 0; i < MAX_COUPON; i++)
					if(ib[i] == false)
						iv[i].setVisibility(View.GONE);
				
				startWorkerThread();
				break;
				
			default:
				// Each button of the choice dialog sets mAppID and re-enters this method, which
				// then takes a known branch.
				askKindOfBoard();
				break;
			}
			
			Log.i("Coupon$onTagDetectedAction", "GPIO Init State " + Tools.parseByteToBinaryString(gpioState));
		}
		catch(NullPointerException npe)
		{ Tools.showToast(getActivity(), "Power is too low."); }
	}
	
	@Override
	protected void checkInfoBoard()
	{
		checkAppID();
		
		switch(mAppID)
		{
		case 64:
			Tools.showToast(getActivity(), "ISP V.2.0 (STM8L - GPIO)");
			break;
			
		case 65:
			Tools.showToast(getActivity(), "ISP V.2.1 (STM8L - UART)");
			break;
			
		case 79:
			Tools.showToast(getActivity(), "ISP V.1.0 (PSoC)");
			break;
			
		default:	
			break;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		if(cpl.isShowDialog() == false)
			finish();
		else
			cpl.dismissDialog();
	}
	
	private void findViewById()
	{
		// ImageView.
		iv[0] = (ImageView) findViewById(R.id.iv0);
		iv[1] = (ImageView) findViewById(R.id.iv1);
		iv[2] = (ImageView) findViewById(R.id.iv2);
		iv[3] = (ImageView) findViewById(R.id.iv3);
		iv[4] = (ImageView) findViewById(R.id.iv4);
		iv[5] = (ImageView) findViewById(R.id.iv5);
		iv[6] = (ImageView) findViewById(R.id.iv6);
		iv[7] = (ImageView) findViewById(R.id.iv7);
		// iv and ib are static, so each new instance rebinds the views, clears every shown flag
		// and hides all coupons.
		ib = new boolean[MAX_COUPON];
		
		for(int i = 0; i < MAX_COUPON; i++)
			ib[i] = false;
		
		// Initialize coupon visibility GONE
		for(ImageView s : iv)
			s.setVisibility(View.GONE);
	}
	
	private void askKindOfBoard()
	{
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage("Unknown board, please select a kind of board?");

		alertDialog.setNegativeButton("STM8L - GPIO", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAppID = 64;
				onTagDetectedAction();
				Tools.showToast(getActivity(), "ISP for STM8L (GPIO)");
			}
		});

		alertDialog.setNeutralButton("STM8L - UART", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mAppID = 65;
				onTagDetectedAction();
				Tools.showToast(getActivity(), "ISP for STM8L (UART)");
			}
		});

		alertDialog.setPositiveButton("PSoC", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAppID = 79;
				onTagDetectedAction();
				Tools.showToast(getActivity(), "ISP for PSoC (GPIO)");
			}
		});
		
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{ alertDialog.show(); }
		});
	}
	
	private void setupXVDDReady()
	{ mNfc.writeRegister((byte) 0x0e, (byte) 0x01); }

	private void slideToRight(final View view)
	{
		TranslateAnimation animate = new TranslateAnimation(0, view.getWidth(), 0, 0);
		animate.setDuration(500);
		animate.setFillAfter(false);
		view.startAnimation(animate);
		// The view is set GONE at 400 ms, before the 500 ms slide ends; with setFillAfter(false)
		// it returns to place while hidden.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				view.setVisibility(View.GONE);
			}
		}, 400);
	}

	private void slideFromLeft(View view)
	{
		TranslateAnimation animate = new TranslateAnimation(-view.getWidth(), 0, 0, 0);
		animate.setDuration(500);
		animate.setFillAfter(false);
		view.startAnimation(animate);
		view.setVisibility(View.VISIBLE);
	}
	
	private void setActionListener()
	{
		for(final ImageView s : iv)
		{
			s.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(s.getVisibility() == View.VISIBLE)
						loadPhoto(s, 300, 300);
				}
			});
		}
	}

	private int getCouponPos(int iv_id)
	{
		for(int i = 0; i < couponPos.length; i++)
			if(iv_id == couponPos[i])
				return i;

		return -1;
	}
	
	private void startWorkerThread()
	{
		// The loop is tied to the tag staying alive, and when it ends a toast reports a lost tag.
		mForeverThread = new SICForeverThread() {
			@Override
			protected void onPreForeverThread()
			{ mNfc.setTimeout(500); }

			@Override
			protected void onPostForeverThread()
			{
				if(mNfc.isTagAlive() == false)
					Tools.showToast(getActivity(), "Tag was lost.");
			}

			@Override
			protected boolean onLoopCondition()
			{ return mNfc.isTagAlive(); }

			@Override
			protected void onForeverThread()
			{
				switch(mAppID)
				{
				case 64:
					byte receivedGpio = mNfc.getGPIOIn();
					
					if(mNfc.isSendCompleted())
					{
						// Zero reads and repeats of the last value are skipped, so updateSwitch
						// runs only on a real change.
						if(receivedGpio != 0 && receivedGpio != gpioIN)
						{
							Log.i("Coupon$startWorkerThread", "GPIO " + Tools.parseByteToBinaryString(receivedGpio));
							gpioIN = receivedGpio;
							
							byte invRecv = inverseData((byte) (gpioIN | 0x20));
							updateSwitch(invRecv);
						}
					}
					break;
					
				case 65:
					byte[] recv = mNfc.receiveDataFromUART();
					
					// On a UART failure or XVDD voltage drop the flag register is cleared and the
					// pass is dropped; data is used only when the uplink FIFO is not empty.
					if(mNfc.isUARTFail() == false && mNfc.isVoltageOnXVddDrop() == false)
					{
						if(mNfc.isUplinkFIFOEmpty() == false)
						{
							try
							{
								// A frame shorter than three bytes throws
								// IndexOutOfBoundsException, here or at the array access, and is
								// ignored; a null frame throws NullPointerException and stops the
								// loop.
								Preconditions.checkPositionIndex(3, recv.length);
								
								byte header = recv[recv.length - 3];
								byte gpio = recv[recv.length - 2];
								byte crc = recv[recv.length - 1];
								
								// The frame ends with header 0x41, the input byte and their XOR as
								// a check, e.g. input 0x05 needs check 0x44; the input is used
								// without bit reversal.
								if(header == 0x41 && crc == (header ^ gpio))
									updateSwitch(gpio);
							}
							catch(IndexOutOfBoundsException ioobe)
							{ }
							catch(NullPointerException npe)
							{ stop(); }
						}
					}
					else
						mNfc.clearFlagsRegister();
					break;
					
				case 79:
					mNfc.setPinGPIOLogicHigh(0x01);
					mNfc.setPinGPIOLogicLow(0x01);
					receivedGpio = mNfc.getGPIOIn();
					
					if(mNfc.isSendCompleted())
					{
						if(receivedGpio != 0 && receivedGpio != gpioIN)
						{
							Log.i("Coupon$startWorkerThread", "GPIO " + Tools.parseByteToBinaryString(receivedGpio));
							gpioIN = receivedGpio;
							
							// Bits 0x08 and 0x01 are forced high to match the all-ones baseline,
							// so iv[4] and iv[7] never toggle on this board.
							byte invRecv = (byte) (receivedGpio | 0x8 | 0x1);
							updateSwitch(invRecv);
						}
					}
					break;
				}
			}
		};
	}

	// Reverses the bit order of a byte.
	protected byte inverseData(byte n)
	{
		// Each pass shifts the result left and appends bit i of n, so bit 0 ends as bit 7, e.g.
		// 0x21 becomes 0x84. On the last pass shift is -128; sign extension keeps n & shift
		// nonzero exactly when bit 7 of n is set.
		byte m = 0;
		byte shift = 1;
		for (int i = 0; i < 8; i++)
		{
			m <<= 1;
			if ((n & shift) != 0)
				m += 1;
			shift <<= 1;
		}
		return m;
	}
	
	protected void updateSwitch(final byte receive)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				// Mask x walks bit 0 to 7 while i walks 7 down to 0, so bit b drives iv[7 - b];
				// e.g. receive 0x81 against baseline 0x01 differs only at 0x80, toggling iv[0].
				for(int i = 7, x = 1; i >= 0; i--, x <<= 1)
				{
					if((receive & x) != (gpioState & x))
					{
						if(iv[i].getVisibility() == View.GONE)
						{
							slideFromLeft(iv[i]);
							ib[i] = true;
						}
						else if(iv[i].getVisibility() == View.VISIBLE)
						{
							slideToRight(iv[i]);
							ib[i] = false;
						}
					}
				}
			}
		});
	}

	private void loadPhoto(final ImageView imageView, int width, int height)
	{
		// The slot picks the matching popup image and text from the parallel arrays.
		int couponIndex = getCouponPos(imageView.getId());
		AlertDialog.Builder imageDialog = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout1 = inflater.inflate(R.layout.app_post_dialog_fullimage, (ViewGroup) findViewById(R.id.lay_relative2));
		ImageView image = (ImageView) layout1.findViewById(R.id.fullimage);
		TextView tv = (TextView) layout1.findViewById(R.id.tv1);
		image.setImageResource(couponPopup[couponIndex]);
		tv.setText(couponText[couponIndex]);
		imageDialog.setView(layout1);

		imageDialog.setPositiveButton("Redeem Now", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Animation anime = AnimationUtils.loadAnimation(getActivity(), R.anim.push_out_to_left);
				imageView.startAnimation(anime);
				// The coupon is set GONE after 500 ms, so the push-out animation can play before
				// it disappears.
				new Handler().postDelayed(new Runnable() {
					public void run()
					{ imageView.setVisibility(View.GONE); }
				}, 500);
				// dismiss the dialog
				dialog.dismiss();
			}
		});

		imageDialog.create();
		imageDialog.show();
	}
}
