/*
 * Plays a note sequence on an NFC tag chip by writing two registers per note and then sending a
 * run of 0x55 bytes, while randomly toggling LED pins under the 0xE0 mask. Notes live in three
 * parallel static buffers (note index, length, delay), and `current` counts how many are queued.
 * The Add and Remove buttons edit the buffers and the replay text, and the Mario button or a tag
 * tap with nothing queued loads the built-in tune. playSong builds a loop thread that walks
 * indices 0 to current-1, calling playLED and playMIDI for each note and then sleeping for that
 * note's delay. The shared isPlaying flag lets the Play/Stop button end the loop and keeps Back
 * from closing the screen mid-song.
 */
package com.welsaza.app.melody;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.welsaza.app.SIC4310Service;
import com.welsaza.app.SICForeverThread;
import com.welsaza.demo.R;
import com.welsaza.demo.util.TouchTagDialog;
import com.welsaza.library.nfc.tech.chip.SICCommands;
import com.welsaza.library.utils.Tools;

/**
 * Builds on SIC4310Service, which supplies the mNfc tag channel and the mForeverThread slot used
 * below.
 */
public class Melody extends SIC4310Service {
	
	/**
	 * Capacity of each buffer; the arraycopy calls copy exactly this many elements, so each Mario
	 * array must hold at least 48 entries.
	 */
	private static final int MAXBUFFER = 48;
	
	private static Button btnPlay, btnMario, btnAdd, btnRemove;
    private static Spinner selectMelody, selectLong, selectTime;
    private static TextView detail, replay;
    private static TouchTagDialog ttl;
    
    /**
     * Set by playSong and cleared by the Stop click or when the loop ends; the loop checks it
     * after every note.
     */
    private static boolean isPlaying;
    
    /**
     * Parallel arrays indexed by note position: a MELODY ordinal, the repeat count for the clock
     * string in playMIDI, and the delay in milliseconds after the note.
     */
    private static int[] MelodyBuffer, LongBuffer, TimeBuffer;
    /**
     * Number of queued notes; the play loop runs while its index is below this, and Add writes at
     * this index before incrementing it.
     */
    private static int current;
    
    /**
     * Only the first 41 entries are played because the loaders set current to 41; the trailing
     * zeros pad the array to MAXBUFFER.
     */
    private static final int[] MarioMelody = {2,2,2,0,2,4,6,0,6,7,8,9,10,8,6,2,4,5,3,4,2,0,1,9,0,6,7,8,9,10,8,6,2,4,5,3,4,2,0,1,9,0,0,0,0,0,0,0};
	private static final int[] MarioLong = {3,1,3,2,3,3,3,3,3,3,3,2,2,2,2,3,3,3,3,3,3,3,3,3,3,3,3,3,2,2,2,2,3,3,3,3,3,3,3,3,3,0,0,0,0,0,0,0};
	private static final int[] MarioTime = {224,160,256,192,224,320,512,512,512,512,512,256,256,256,256,192,192,192,192,192,192,192,192,256,512,512,512,256,256,256,256,256,192,192,192,192,192,192,192,192,0,0,0,0,0,0,0,0};
	
	/**
	 * Bits 5, 6 and 7 (0x20, 0x40, 0x80), the same pins covered by the 0xE0 mask in playLED.
	 */
	private static final byte[] LED = {0x1<<5, 0x1<<6, (byte)(0x1<<7)};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.app_tone_activity);
    	
    	mNfc.requestTag();
        ttl = new TouchTagDialog(Melody.this);
        ttl.show();
        MelodyBuffer = new int[MAXBUFFER];
        LongBuffer = new int[MAXBUFFER];
        TimeBuffer = new int[MAXBUFFER];
        
        current = 0;
        findViewById();
        setActionListener();
    }
    
    /**
     * Replaced with a no-op, so this screen runs no board check.
     */
    @Override
    protected void checkInfoBoard() {
    	return;
    }
    
    @Override
    protected void onTagDetectedAction() {
    	// While the touch dialog is still up or nothing is queued, the built-in tune is loaded and
    	// played with reset, so the queue empties afterwards; otherwise the user's notes play and
    	// stay queued for replay.
    	if (ttl.isShowing() || current <= 0) {
    		replay.setText("");
    		System.arraycopy(MarioMelody, 0, MelodyBuffer, 0, MAXBUFFER);
	    	System.arraycopy(MarioLong, 0, LongBuffer, 0, MAXBUFFER);
	    	System.arraycopy(MarioTime, 0, TimeBuffer, 0, MAXBUFFER);
	    	
	    	current = 41;
	    	playSong(true);
    	} else {
    		playSong(false);
    	}
    	
    	ttl.foundTag();
    }
    
    @Override
	public void onBackPressed() {
		// Leaving is refused while the loop may still be talking to the tag.
		if(isPlaying)
			Tools.showToast(Melody.this, "Please wait until song is stopped.");
		else
			finish();
	}
    
    private void findViewById() {
    	btnPlay = (Button)findViewById(R.id.btn_send);
        btnMario = (Button)findViewById(R.id.lay_spn);
        
        selectMelody = (Spinner)findViewById(R.id.spn_melody);
        selectLong = (Spinner)findViewById(R.id.spn_long);
        selectTime = (Spinner)findViewById(R.id.spn_time);
        
        detail = (TextView)findViewById(R.id.txt_detail);
        replay = (TextView)findViewById(R.id.txt_replay);
        
        btnAdd = (Button)findViewById(R.id.btn_add);
        btnRemove = (Button)findViewById(R.id.btn_remove);
    	
    	ArrayAdapter<CharSequence> adapterMelody = ArrayAdapter.createFromResource(this, R.array.melody_array, android.R.layout.simple_spinner_item);
    	adapterMelody.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectMelody.setAdapter(adapterMelody);

    	ArrayAdapter<CharSequence> adapterLong = ArrayAdapter.createFromResource(this, R.array.long_array, android.R.layout.simple_spinner_item);
    	adapterLong.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectLong.setAdapter(adapterLong);
        // Length and time spinners are hidden; Add stores the fixed values 2 and 256 instead of
        // their selections.
        selectLong.setVisibility(View.GONE);

    	ArrayAdapter<CharSequence> adapterTime = ArrayAdapter.createFromResource(this, R.array.time_array, android.R.layout.simple_spinner_item);
    	adapterTime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectTime.setAdapter(adapterTime);
        selectTime.setVisibility(View.GONE);
    }
    
    private void setActionListener() {
    	btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The same button acts as Stop while playing; clearing isPlaying makes the loop
				// call stop() after its current note.
				if (!isPlaying) {
					playSong(false);
				} else {
					isPlaying = false;	
				}
			}
		});
    	
    	btnMario.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				System.arraycopy(MarioMelody, 0, MelodyBuffer, 0, MAXBUFFER);
		    	System.arraycopy(MarioLong, 0, LongBuffer, 0, MAXBUFFER);
		    	System.arraycopy(MarioTime, 0, TimeBuffer, 0, MAXBUFFER);
		    	
		    	current = 41;
		    	playSong(true);
			}
		});
    	
    	btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (current < MAXBUFFER) {
					if (current == 0) {
						replay.setText("");
					}
					
					// For an ArrayAdapter the item id is the position, so entry order in
					// melody_array must match MELODY order. For example, the third entry stores 2,
					// which is shown as E.
					MelodyBuffer[current] = (int) selectMelody.getSelectedItemId();
					LongBuffer[current] = 2;
					TimeBuffer[current] = 256;

					replay.append(MELODY.values()[MelodyBuffer[current]] + " ");
					
					current++;
				} else {
					Tools.showToast(getActivity(), "Full buffer");
				}
			}
		});
    	
    	btnRemove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (current > 0) {
					String melodyString = "";
					String[] txtSplit = replay.getText().toString().split(" ");
					int i = 0;
					
					// Rebuilds the text without its last word. split drops the trailing empty
					// string, so "C D E " gives three parts and becomes "C D ". Buffer slots are
					// not cleared; the next Add overwrites the slot at the lowered current.
					while (i < txtSplit.length - 1) {
						melodyString += txtSplit[i] + " ";
						i++;
					}
					
					replay.setText(melodyString);
					current--;
					
				} else {
					current = 0;
					replay.setText("");
				}
			}
		});
    	
    	// Clears the whole queue; returning false leaves the long press unconsumed.
    	btnRemove.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				current = 0;
				replay.setText("");
				return false;
			}
		});
    }
    
    private void playSong(final boolean reset) {
    	
    	btnPlay.setText("Stop");
    	detail.setText("");
    	isPlaying = true;

    	// Each iteration reads the buffers and current live, so editing them during a song changes
    	// what plays next.
    	mForeverThread = new SICForeverThread() {
			int i;
    		
			@Override
			protected void onPreForeverThread() {
				i = 0;
			}
			
			@Override
			protected void onPostForeverThread() {
				// current is reset only after the built-in tune, so user queues survive for
				// replay; UI changes go through runOnUiThread because this runs on the loop
				// thread.
				isPlaying = false;
				if(reset)
					current = 0;
				runOnUiThread(new Runnable() {
					public void run() {
						if(reset)
							replay.setText("");
						btnPlay.setText("Play");
					}
				});
				
			}

			@Override
			protected boolean onLoopCondition() {
				return i < current;
			}

			@Override
			protected void onForeverThread() {
				MELODY melody = MELODY.values()[MelodyBuffer[i]];
				playLED(TimeBuffer[i]);
				
				// A failed tag exchange or a Stop press ends the loop.
				if (!playMIDI(melody, LongBuffer[i]) || !isPlaying) { 
					stop();
				}
				
				try {
					Thread.sleep(TimeBuffer[i]);
				} catch (InterruptedException e) {
					stop();
				}
				i++;
			}
		};
    }
    
    protected void playLED(final int timesleep) {
    	// The timeout is set on the caller's thread, and the LED work then runs on its own thread
    	// so the note loop does not wait for it.
    	mNfc.setTimeout(500);
    	new Thread(new Runnable() {
			public void run() {
				try {
					int rand = (int)(Math.random() * 7);
					int effect = (int)(Math.random() * 99);
					byte led = 0x00;
					int i = 0;

					// Each set bit of rand picks one LED by index. For example, rand 5 (binary
					// 101) gives LED[0]|LED[2] = 0xA0.
					while (rand > 0){
						if ((rand & (0x1)) == 0x1) {
							led |= LED[i];
						}
						rand = (rand >> 0x1);
						i++;
					}
					
					mNfc.setPinGPIOOutputDirection(0xE0);	// Set To Output
					if(!mNfc.isSendCompleted())	{ return; }
					
					// An even effect toggles the chosen pins and an odd one toggles the rest of
					// the mask, e.g. ~0xA0 & 0xE0 = 0x40.
					if (effect % 2 == 0) {
						mNfc.setPinGPIOLogicToggle(led);		// Toggle the chosen LEDs
					} else {
						mNfc.setPinGPIOLogicToggle(~led & 0xE0);		// Toggle the other LEDs
					}
					
					if(!mNfc.isSendCompleted())	{ return; }
					// LEDs stay toggled for half the note's delay, e.g. 128 ms for a 256 ms note,
					// before the pins return to input.
					Thread.sleep((long) (timesleep * 0.5));
					
					mNfc.setPinGPIOInputDirection(0xE0);	// Set To Input
					if(!mNfc.isSendCompleted())	{ return; }
				} catch (Exception ex) {}
			}

		}).start();
	}
    
    private boolean playMIDI(final MELODY melody, int len) {
		try {
			String clk = "";
			// Each step adds ten hex digits, which parse to five 0x55 bytes, so len 2 sends 10
			// bytes and len 3 sends 15.
			for (int i=0 ; i<len ; i++) {
				clk += "5555555555";
			}
        	// Each note writes its own pair of values to registers 0x05 and 0x06 before the clock
        	// bytes are sent.
        	switch (melody) {
	        	case C: 
	        		mNfc.writeRegisterWithException((byte) 0x05, (byte)0x28);
	        		mNfc.writeRegisterWithException((byte) 0x06, (byte)0x2C); 
	        		break;
	        	case D: 
	        		mNfc.writeRegisterWithException((byte) 0x05, (byte)0x1C);
	        		mNfc.writeRegisterWithException((byte) 0x06, (byte)0x38); 
	        		break;
	        	case E: 
	        		mNfc.writeRegisterWithException((byte) 0x05, (byte)0x23);
	        		mNfc.writeRegisterWithException((byte) 0x06, (byte)0x28); 
	        		break;
	        	case F: 
	        		mNfc.writeRegisterWithException((byte) 0x05, (byte)0x1E);
	        		mNfc.writeRegisterWithException((byte) 0x06, (byte)0x2C); 
	        		break;
	        	case G: 
	        		mNfc.writeRegisterWithException((byte) 0x05, (byte)0x1C);
	        		mNfc.writeRegisterWithException((byte) 0x06, (byte)0x2A); 
	        		break;
	        	case A: 
	        		mNfc.writeRegisterWithException((byte) 0x05, (byte)0x1D);
	        		mNfc.writeRegisterWithException((byte) 0x06, (byte)0x24); 
	        		break;
	        	case GL: 
	        		mNfc.writeRegisterWithException((byte) 0x05, (byte)0x2F);
	        		mNfc.writeRegisterWithException((byte) 0x06, (byte)0x32); 
	        		break;
	        	case EL: 
	        		mNfc.writeRegisterWithException((byte) 0x05, (byte)0x31);
	        		mNfc.writeRegisterWithException((byte) 0x06, (byte)0x39); 
	        		break;
	        	case AL: 
	        		mNfc.writeRegisterWithException((byte) 0x05, (byte)0x27);
	        		mNfc.writeRegisterWithException((byte) 0x06, (byte)0x37); 
	        		break;
	        	case BL: 
	        		mNfc.writeRegisterWithException((byte) 0x05, (byte)0x1E);
	        		mNfc.writeRegisterWithException((byte) 0x06, (byte)0x3E); 
	        		break;
	        	case ALS: 
	        		mNfc.writeRegisterWithException((byte) 0x05, (byte)0x2C);
	        		mNfc.writeRegisterWithException((byte) 0x06, (byte)0x2D); 
	        		break;
        	}
        	
        	mNfc.nfcCommunicateWithException(SICCommands.TXRU, Tools.parseHexStringToByteArray(clk));
        	// Returning false stops the loop; the note name is added to detail only after a
        	// completed send.
        	if(!mNfc.isSendCompleted())	{ Tools.showToast(getActivity(), "Tag is not found!");return false; }
        	runOnUiThread(new Runnable() {
				public void run() { detail.append(melody.name() + " "); }
			});
        	return true;
		} catch (Exception ex) {
			Tools.showToast(getActivity(), "Tag is not found!");
		}
		return false;
	}
    
    /**
     * Order matters: buffer values and spinner positions are ordinals into values(), from 0 for C
     * through 10 for ALS.
     */
    private enum MELODY {C, D, E, F, G, A, GL, EL, AL, BL, ALS};
    
}
