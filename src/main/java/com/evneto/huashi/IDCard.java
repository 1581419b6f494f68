/*
 * Cordova plugin that drives an AsyncParseSFZ reader by action name: "open" and "close" open or
 * close its serial port and answer the JavaScript callback, while "read" starts a read without
 * answering it. The reader is created on first use with the main looper, and close sets it to null
 * so the next call builds a new one. Read results come back through the listener, which posts
 * HandlerMsg codes to mHandler. That handler logs success and shows a toast on error.
 */
package com.evneto.huashi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.cw.idcardsdk.AsyncParseSFZ;
import com.cw.serialportsdk.cw;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class IDCard extends CordovaPlugin {

	private AsyncParseSFZ asyncParseSFZ = null;
	boolean m_IFCon = false;

	@Override 
    public boolean execute(final String action, final JSONArray args,final CallbackContext callbackContext) {
	  try {
		  Context context = this.cordova.getActivity().getApplicationContext();
	      if (asyncParseSFZ == null) {
	    	  Looper looper = Looper.getMainLooper();
	    	  asyncParseSFZ = new AsyncParseSFZ(looper,context);
	    	    asyncParseSFZ.setOnReadSFZListener(new AsyncParseSFZ.OnReadSFZListener() {
					@Override
					public void onReadSuccess(Object obj) {
						DOMSG(HandlerMsg.READ_SUCCESS, null);
					}
					@Override
					public void onReadFail(int error, String message) {
						DOMSG(HandlerMsg.READ_ERROR, message);
						// A failure with a null message restarts the port by closing and then
						// reopening it. A failure that carries text only gets the error toast.
						if (message == null) {
							asyncParseSFZ.closeIDCardSerialPort(cw.getDeviceModel());
							asyncParseSFZ.openIDCardSerialPort(cw.getDeviceModel());
						}
					}
				});
	      }
		  if ("open".equals(action)) {
			  try {
			    asyncParseSFZ.openIDCardSerialPort(cw.getDeviceModel());
			    callbackContext.success(1);
				  Toast.makeText(context, "身份证模块已开启", Toast.LENGTH_LONG).show();
			  }catch (Exception e){
				  e.printStackTrace();
				  callbackContext.error(-1);
				  Toast.makeText(context, "身份证模块开启失败", Toast.LENGTH_LONG).show();
			  }
		  }else if ("close".equals(action)) {
  			  try {
  				asyncParseSFZ.closeIDCardSerialPort(cw.getDeviceModel());
  				// After close, any later action, including read, first recreates the reader and
  				// attaches a new listener.
  				asyncParseSFZ = null;
  				callbackContext.success(1);
				  Toast.makeText(context, "身份证模块已关闭", Toast.LENGTH_LONG).show();
  			  }catch (Exception e){
  				  e.printStackTrace();
				  callbackContext.error(-1);
				  Toast.makeText(context, "身份证模块关闭失败", Toast.LENGTH_LONG).show();
  			  }
		  }else if ("read".equals(action)) {
		      // The callback is never answered here; the outcome reaches only mHandler, through
		      // the listener.
		      asyncParseSFZ.readSFZReturnData();
		  }
	  }catch (Exception e){
		  e.printStackTrace();
		  // -99 marks a failure outside the open and close blocks, such as during setup or read.
		  callbackContext.error(-99);
	  }
      // Returns true for every action, including unknown ones, so Cordova never treats an action
      // as invalid.
      return true;
	}
	
	/**
	 * Same as the two-argument form, but the message is delivered after inMillis milliseconds.
	 */
	public void DOMSG(int MsgWhat, String MsgObj, int inMillis) {
		Message msg = Message.obtain();
		msg.obj = MsgObj;
		msg.what = MsgWhat;
		mHandler.sendMessageDelayed(msg, inMillis);
	}
	
	public void DOMSG(int MsgWhat, String MsgObj) {
		Message msg = Message.obtain();
		msg.obj = MsgObj;
		msg.what = MsgWhat;
		mHandler.sendMessage(msg);
	}
	
	
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == HandlerMsg.READ_SUCCESS) {
				try {
					System.out.println("succ=true");
				}catch (Exception e) {
				}
			}else {
				// Codes other than the two HandlerMsg values are ignored.
				if (msg.what == HandlerMsg.READ_ERROR) {
					Toast.makeText(cordova.getActivity(), "找卡失败", Toast.LENGTH_LONG).show();
				}
			}
		};
	};
	
}
