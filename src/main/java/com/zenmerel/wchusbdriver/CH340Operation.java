/*
 * Drives a CH340 USB serial adapter through the shared UART interface held in MyApp. ReadCH340
 * configures the port when a device is connected, then starts a low-priority thread that polls
 * every 500 ms, reading up to 64 bytes into MyApp.readBuffer. Only the first byte, taken as
 * unsigned, is posted to the handler given to the constructor. The loop runs while
 * MyApp.READ_ENABLE_340 is true, so that flag must be set before ReadCH340 and cleared to stop
 * polling.
 */
package com.zenmerel.wchusbdriver;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.gallatec.iwencin.MyApp;

public class CH340Operation {
	
	//default setting
	int baudRate = 9600;
	byte stopBit = 1;
	byte dataBit = 8;
	byte parity = 0;
	byte flowControl = 0;
	double dataTemp = 0;
	public readThread_340 readataThread_340 = null;
	public Handler handlerCH340Msg = null;
	public Context context = null;
	
    public CH340Operation(Handler handler, Context context)
	{	
    	handlerCH340Msg = handler;
    	this.context = context;
	}	
    
    public int ResumeUsbList()
    {
    	return MyApp.uartInterface_340.ResumeUsbList(handlerCH340Msg);
    }
    
    public void ReadCH340()
	{
		// Baudrate :9600 DataBit:8 StopBit:1 Parity:None FlowControl:Off
		if(MyApp.uartInterface_340.isConnected()){
			if(MyApp.uartInterface_340.UartInit()){
				// The config is applied only when UartInit succeeds; the read thread below is
				// started either way.
				MyApp.uartInterface_340.SetConfig(baudRate, dataBit,stopBit, parity, flowControl);
			}
		}
		readataThread_340 = new readThread_340(handlerCH340Msg);
		readataThread_340.start();
	}
    
    public void closeDevice()
	{
		MyApp.uartInterface_340.CloseDevice();
	}
    
    private class readThread_340 extends Thread {
		Handler mHandler;
		
		
		public readThread_340(Handler h) {
			mHandler = h;
			this.setPriority(MIN_PRIORITY);// lowest priority
		}
		
        public void run() {
            super.run();
            while(MyApp.READ_ENABLE_340) {
                try {
                    sleep(500);
                    if (MyApp.uartInterface_340 != null){
                        MyApp.actualNumBytes = MyApp.uartInterface_340.ReadData(MyApp.readBuffer, 64);
                        if (MyApp.actualNumBytes > 0) {
                            if(MyApp.readBuffer[0]<0){
                            	// Masking turns a negative byte into its unsigned value, e.g. -56
                            	// & 0xff gives 200.
                            	dataTemp = (MyApp.readBuffer[0]) & 0xff;
                            }else{
                            	dataTemp = MyApp.readBuffer[0];
                            }
                            // The value is boxed as a Double in the message's obj, tagged
                            // ACTION_USBRECEIVERDATA.
                            mHandler.sendMessage(Message.obtain(null, MyApp.ACTION_USBRECEIVERDATA, dataTemp));
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
