/*
 * Bridges script calls from a web view to the Breeze Bluetooth SDK: each jsmethod_..._sync method
 * reads its parameters from the module context, starts an SDK operation and returns right away,
 * usually with a new listener id. The listener made for that call later pushes JSON events back
 * through the same context. The static maps carry state between calls: scan results feed the
 * RSSI-keyed open and close calls, connection events register devices under ids used by the send,
 * info and message-callback calls, and device info stored by product key feeds binding. init_sync
 * must run on an instance before it scans, opens or closes, since mBreeze is set only there.
 */
package cn.talnenor.feiyan;

import android.app.Application;
import android.util.Log;

import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.framework.sdk.SDKConfigure;
import com.aliyun.iot.aep.sdk.framework.sdk.SDKManager;
import com.aliyun.iot.ble.IChannel;
import com.aliyun.iot.breeze.BreezeDeviceDescriptor;
import com.aliyun.iot.breeze.api.Config;
import com.aliyun.iot.breeze.api.Factory;
import com.aliyun.iot.breeze.api.IBreeze;
import com.aliyun.iot.breeze.api.IBreezeDevice;
import com.aliyun.iot.breeze.biz.BreezeHelper;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FYBreezeModule extends UZModule {

	private String TAG = "FY-SDK";
	// Shared like the maps below, so ids stay unique across module instances.
	private static int cbid = 0;
	/**
	 * Increased only in onConnectionStateChange, so the script's deviceId values start at 1 and no
	 * id is handed out twice.
	 */
	private static int deviceid = 0;

	/**
	 * Keyed by the decimal string of cbid. Only deviceRemoveOnMessageCallback removes an entry;
	 * stopLeScan and that method are the only lookups.
	 */
	private static Map<String,FYBreezeListener> listeners;
	private static Map<Integer, BreezeDeviceDescriptor> mBreezeDeviceDescriptors;
	/**
	 * Filled by onConnectionStateChange and read by send, getDeviceInfo and the message-callback
	 * calls.
	 */
	private static Map<Integer, IBreezeDevice> mBreezeDevices;
	/**
	 * Filled by onDeviceInfo and read by bindBreezeDevice.
	 */
	private static Map<String, BreezeHelper.DeviceInfo> mDeviceInfo;

	/**
	 * Per instance, unlike the maps, so each new module instance needs its own init_sync call.
	 */
	private IBreeze  mBreeze;

	public FYBreezeModule(UZWebView webView) {
		super(webView);
		// These maps are static: the first module instance makes them, later ones keep what an
		// earlier instance stored.
		if (listeners == null) {
			listeners = new HashMap<>();
			mBreezeDeviceDescriptors = new HashMap<>();
			mBreezeDevices = new HashMap<>();
			mDeviceInfo = new HashMap<>();
		}
	}

	/**
	 * Builds the Breeze client with SDK logging off. The SDKConfigure and map arguments are not
	 * used, and the result is 0 in every case.
	 */
	public int init(Application application, SDKConfigure sdkConfigure, Map<String, String> map) {
		mBreeze = Factory.createBreeze(application);
		Config config = new Config.Builder().log(false).logLevel(5).build();
		mBreeze.configure(config);
		return 0;
	}

	//SDK初始化
	public ModuleResult jsmethod_init_sync(final UZModuleContext moduleContext) {

		Log.i(TAG,"init");

		SDKConfigure sdkConfig = new SDKConfigure("Breeze", "0.0.1", FYBreezeModule.class.getName());

		SDKManager.Result result = new SDKManager.Result();
		result.sdkName = "Breeze";
		result.sdkVer = "*";
		result.bInitialized = true;
		// The 0 from init becomes the result code, and bInitialized is set to true whatever init
		// returns.
		result.resultCode = init((Application) FeiYanGlobal.getContext(), sdkConfig, EnvConfigure.envArgs);

		SDKManager.InitResultHolder.updateResult(FYBreezeModule.class.getName(), result);

		return new ModuleResult(result.resultCode);
	}

	//Scan
	public ModuleResult jsmethod_startLeScan_sync(final UZModuleContext moduleContext) {

		Log.i(TAG,"startLeScan");

		FYBreezeListener fyBreezeListener = new FYBreezeListener(moduleContext);

		// Pre-increment, so the first id is "1". The script must keep this id to stop the scan
		// later.
		String listenerId = String.valueOf(++cbid);

		listeners.put(listenerId,fyBreezeListener);

		// This one listener receives every scan result for as long as the scan runs.
		mBreeze.startLeScan(fyBreezeListener);

		return new ModuleResult(listenerId);
	}

	//StopScan
	public ModuleResult jsmethod_stopLeScan_sync(final UZModuleContext moduleContext) {
		Log.i(TAG,"stopLeScan");

		String listenerId = moduleContext.optString("listenerId");

		Log.i(TAG,"listenerId="+listenerId);

		FYBreezeListener fyBreezeListener = listeners.get(listenerId);

		mBreeze.stopLeScan(fyBreezeListener);

		// Returns 1 even when the id matched no listener.
		return new ModuleResult(1);
	}

	//open 直接传BreezeDeviceDescriptor
	public ModuleResult jsmethod_breezeOpenDevice_sync(final UZModuleContext moduleContext) {

		Log.i(TAG,"breezeOpenDevice");

		int rssi = moduleContext.optInt("rssi");

		Log.i(TAG,"rssi="+rssi);

		// The key must equal an "rssi" reported by onLeScan. Example: a scan event with rssi -60
		// lets the script open that device by passing -60.
		BreezeDeviceDescriptor breezeDeviceDescriptor = mBreezeDeviceDescriptors.get(rssi);

		if (breezeDeviceDescriptor != null) {

			FYBreezeListener fyBreezeListener = new FYBreezeListener(moduleContext);

			String listenerId = String.valueOf(++cbid);

			listeners.put(listenerId,fyBreezeListener);

			// The connection outcome reaches the script through onConnectionStateChange on this
			// listener, which also registers the device id.
			mBreeze.open(false, breezeDeviceDescriptor, fyBreezeListener);

			return new ModuleResult(listenerId);

		}else{
			// A bare 0 marks "no such scanned device", unlike the string id returned on success.
			return new ModuleResult(0);
		}

	}

	//close 传BreezeDeviceDescriptor
	public ModuleResult jsmethod_breezeCloseDevice_sync(final UZModuleContext moduleContext) {

		Log.i(TAG,"breezeCloseDevice");

		int rssi = moduleContext.optInt("rssi");

		Log.i(TAG,"rssi="+rssi);

		BreezeDeviceDescriptor breezeDeviceDescriptor = mBreezeDeviceDescriptors.get(rssi);

		if (breezeDeviceDescriptor != null) {

			FYBreezeListener fyBreezeListener = new FYBreezeListener(moduleContext);

			String listenerId = String.valueOf(++cbid);

			listeners.put(listenerId,fyBreezeListener);

			mBreeze.close(breezeDeviceDescriptor, fyBreezeListener);

			return new ModuleResult(listenerId);

		}else{
			return new ModuleResult(0);
		}
	}

	//open 直接传MAC
	public ModuleResult jsmethod_breezeOpenMac_sync(final UZModuleContext moduleContext) {

		Log.i(TAG,"breezeOpenMac");

		String mac = moduleContext.optString("mac");

		Log.i(TAG,"mac="+mac);

		FYBreezeListener fyBreezeListener = new FYBreezeListener(moduleContext);

		String listenerId = String.valueOf(++cbid);

		listeners.put(listenerId,fyBreezeListener);

		// Opening by MAC needs no earlier scan or stored descriptor.
		mBreeze.open(false, mac, fyBreezeListener);

		return new ModuleResult(listenerId);
	}

	//close 传MAC
	public ModuleResult jsmethod_breezeCloseMac_sync(final UZModuleContext moduleContext) {

		Log.i(TAG,"breezeCloseMac");

		String mac = moduleContext.optString("mac");

		Log.i(TAG,"mac="+mac);

		FYBreezeListener fyBreezeListener = new FYBreezeListener(moduleContext);

		String listenerId = String.valueOf(++cbid);

		listeners.put(listenerId,fyBreezeListener);

		mBreeze.close(mac, fyBreezeListener);

		return new ModuleResult(listenerId);
	}

	//发送Message
	public ModuleResult jsmethod_breezeSendMessage_sync(final UZModuleContext moduleContext) {

		Log.i(TAG,"breezeSendMessage");

		int deviceId = moduleContext.optInt("deviceId");

		String message = moduleContext.optString("message");

		// Only 1 asks for a reply; any other value, including a missing parameter read as 0, sends
		// without one.
		int needResp = moduleContext.optInt("needResp");

		Log.i(TAG,"deviceId="+deviceId+":message="+message);

		IBreezeDevice breezeDevice = mBreezeDevices.get(deviceId);

		if (breezeDevice != null) {

			FYBreezeListener fyBreezeListener = new FYBreezeListener(moduleContext);

			String listenerId = String.valueOf(++cbid);

			listeners.put(listenerId,fyBreezeListener);

			if (needResp == 1){
				// The casts pick the sendMessage overload, since the listener implements both
				// callback types. The message is a hex string such as "0A1B", and
				// stringToByteArray returns null for empty or odd-length input.
				breezeDevice.sendMessage(stringToByteArray(message),(IBreezeDevice.ResponseCallback) fyBreezeListener);
			}else{
				breezeDevice.sendMessage(stringToByteArray(message),(IChannel.OperationCallback) fyBreezeListener);
			}

			return new ModuleResult(listenerId);

		}else{
			return new ModuleResult(0);
		}
	}

	//getDeviceInfo
	public ModuleResult jsmethod_getDeviceInfo_sync(final UZModuleContext moduleContext) {

		Log.i(TAG,"getDeviceInfo");

		int deviceId = moduleContext.optInt("deviceId");

		Log.i(TAG,"deviceId="+deviceId);

		// Unlike the send call, an unknown id is not turned away here; the lookup result goes to
		// BreezeHelper as it is.
		IBreezeDevice breezeDevice = mBreezeDevices.get(deviceId);

		FYBreezeListener fyBreezeListener = new FYBreezeListener(moduleContext);

		String listenerId = String.valueOf(++cbid);

		listeners.put(listenerId,fyBreezeListener);

		// The answer arrives in onDeviceInfo, which stores it by product key but sends no event,
		// so no reply comes back for this listener id.
		BreezeHelper.getDeviceInfo(breezeDevice,fyBreezeListener);

		return new ModuleResult(listenerId);
	}

	//bind
	public ModuleResult jsmethod_bindBreezeDevice_sync(final UZModuleContext moduleContext) {

		Log.i(TAG,"bindBreezeDevice");

		String productKey = moduleContext.optString("productKey");

		Log.i(TAG,"productKey="+productKey);

		// Found only if an earlier getDeviceInfo delivered info with this productKey. The bind
		// outcome arrives through the IoTCallback methods.
		BreezeHelper.DeviceInfo deviceInfo = mDeviceInfo.get(productKey);

		FYBreezeListener fyBreezeListener = new FYBreezeListener(moduleContext);

		String listenerId = String.valueOf(++cbid);

		listeners.put(listenerId,fyBreezeListener);

		BreezeHelper.bindBreezeDevice(deviceInfo,fyBreezeListener);

		return new ModuleResult(listenerId);
	}

	//addOnMessageCallback
	public ModuleResult jsmethod_deviceAddOnMessageCallback_sync(final UZModuleContext moduleContext) {

		Log.i(TAG,"deviceAddOnMessageCallback");

		int deviceId = moduleContext.optInt("deviceId");

		Log.i(TAG,"deviceId="+deviceId);

		IBreezeDevice breezeDevice = mBreezeDevices.get(deviceId);

		if (breezeDevice == null) {
			return new ModuleResult(0);
		}

		FYBreezeListener fyBreezeListener = new FYBreezeListener(moduleContext);

		String listenerId = String.valueOf(++cbid);

		listeners.put(listenerId,fyBreezeListener);

		// Incoming messages come back as "onMessage" events. The returned id is what
		// deviceRemoveOnMessageCallback needs.
		breezeDevice.addOnMessageCallback(fyBreezeListener);

		return new ModuleResult(listenerId);
	}

	//removeOnMessageCallback
	public ModuleResult jsmethod_deviceRemoveOnMessageCallback_sync(final UZModuleContext moduleContext) {

		Log.i(TAG,"deviceRemoveOnMessageCallback");

		int deviceId = moduleContext.optInt("deviceId");

		String listenerId = moduleContext.optString("listenerId");

		Log.i(TAG,"deviceId="+deviceId);

		IBreezeDevice breezeDevice = mBreezeDevices.get(deviceId);

		FYBreezeListener fyBreezeListener = listeners.get(listenerId);

		// The entry is dropped before the null check, so an unknown deviceId still discards the
		// listener. The id passed in is echoed back.
		listeners.remove(listenerId);

		if (breezeDevice != null && fyBreezeListener != null) {
			breezeDevice.removeOnMessageCallback(fyBreezeListener);
		}

		return new ModuleResult(listenerId);
	}

	/**
	 * Formats each byte as two uppercase hex digits plus a space, so {0x0A, (byte)0xFF} gives "0A
	 * FF " with a trailing space.
	 */
	public static String getHexBinString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			sb.append(String.format("%02X", bytes[i]) + " ");
		}
		return sb.toString();
	}

	public static byte[] stringToByteArray(String hexString) {
		byte[] byteArray;
		// Length is checked before the colons are stripped. "0a1b" passes and gives two bytes,
		// "0a:1b:" (6 chars) becomes "0a1b", but "0a:1b" (5 chars) gives null.
		if (!hexString.isEmpty() && 0 == (hexString.length() % 2)) {
			hexString = hexString.replaceAll(":", "");
			hexString = hexString.toLowerCase();

			byteArray = new byte[hexString.length() >> 1];
			int index = 0;
			for (int i = 0; i < byteArray.length; ++i) {
				byte highDit = (byte)
						(0xFF & Character.digit(hexString.charAt(index), 16));
				byte lowDit = (byte)
						(0xFF & Character.digit(hexString.charAt(index + 1), 16));
				// Example: "1f" gives high 1 and low 15, so (1 << 4) | 15 = 0x1F.
				byteArray[i] = (byte) (highDit << 4 | lowDit);
				index += 2;
			}
		} else {
			byteArray = null;
		}

		return byteArray;
	}

	/**
	 * One instance is made per script call and keeps that call's context, so its events go only to
	 * that call's callback. Each event is a JSON object whose "listener" field names the callback
	 * method, with "platform" set to "android".
	 */
	public class FYBreezeListener implements IBreeze.LeScanCallBack,IBreeze.ConnectionCallback,BreezeHelper.IDeviceInfoCallback,IoTCallback,IBreezeDevice.ResponseCallback,IChannel.OperationCallback,IBreezeDevice.OnMessageCallback {

		private UZModuleContext moduleContext;

		public FYBreezeListener(UZModuleContext moduleContext) {
			this.moduleContext = moduleContext;
		}

		//IBreeze.LeScanCallBack 扫描设备事件
		@Override
		public void onLeScan(BreezeDeviceDescriptor device, int rssi, byte[] scanRecord) {
			Log.i(TAG, "onLeScan");
			// Scan results are keyed by the device's RSSI, and that value is the "rssi" parameter
			// that breezeOpenDevice and breezeCloseDevice take. A later device with the same RSSI
			// replaces the earlier entry. Each result reaches the script with that key.
			mBreezeDeviceDescriptors.put(device.getRssi(), device);
			JSONObject ret = new JSONObject();
			try {
				ret.put("listener", "onLeScan");
				ret.put("platform", "android");
				ret.put("rssi", device.getRssi());
				ret.put("address", device.getAddress());
				moduleContext.success(ret, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		//IBreeze.ConnectionCallback 设备的连接状态的回调
		@Override
		public void onConnectionStateChange(IBreezeDevice iBreezeDevice, int state, int status) {
			Log.i(TAG, "onConnectionStateChange");
			// Every state change takes a new id, so a device that reconnects, or reports several
			// states, is stored under several ids.
			int deviceId = ++deviceid;
			mBreezeDevices.put(deviceId,iBreezeDevice);
			JSONObject ret = new JSONObject();
			try {
				ret.put("listener", "onConnectionStateChange");
				ret.put("platform", "android");
				ret.put("deviceId", deviceId);
				// 1 only when a device object came with the event and reports ready; 0 otherwise.
				ret.put("isReady",iBreezeDevice!=null?iBreezeDevice.ready()?1:0:0);
				moduleContext.success(ret, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		//BreezeHelper.IDeviceInfoCallback 获取设备信息
		@Override
		public void onDeviceInfo(BreezeHelper.DeviceInfo deviceInfo) {
			Log.i(TAG, "onDeviceInfo");
			// Feeds bindBreezeDevice, which looks up the info by this product key.
			mDeviceInfo.put(deviceInfo.productKey,deviceInfo);
		}

		//IChannel.OperationCallback
		@Override
		public void onOpSuccess() {
			Log.i(TAG, "onOpSuccess");
			JSONObject ret = new JSONObject();
			try {
				ret.put("listener", "onOpSuccess");
				ret.put("platform", "android");
				moduleContext.success(ret, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		//IChannel.OperationCallback
		@Override
		public void onOpError(int code, String message) {
			Log.i(TAG, "onOpError");
			JSONObject ret = new JSONObject();
			try {
				ret.put("listener", "onOpError");
				ret.put("platform", "android");
				ret.put("errorCode", code);
				ret.put("errorMsg", message);
				moduleContext.success(ret, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		//IBreezeDevice.ResponseCallback
		@Override
		public void onResponse(int code, byte[] data) {
			Log.i(TAG, "onResponse");
			JSONObject ret = new JSONObject();
			try {
				ret.put("listener", "onResponse");
				ret.put("platform", "android");
				ret.put("code", code);
				// Both onResponse methods send the tag "onResponse". This one carries hex "data"
				// and no "msg", which is how the script can tell them apart.
				ret.put("data", getHexBinString(data));
				moduleContext.success(ret, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		//IoTCallback
		@Override
		public void onFailure(IoTRequest ioTRequest, Exception e) {
			Log.i(TAG, "onFailure");
			JSONObject ret = new JSONObject();
			try {
				ret.put("listener", "onFailure");
				ret.put("platform", "android");
				// If the exception has no message, putting null leaves the "errorMsg" key out of
				// the object.
				ret.put("errorMsg", e.getMessage());
				moduleContext.success(ret, false);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		//IoTCallback
		@Override
		public void onResponse(IoTRequest ioTRequest, IoTResponse ioTResponse) {
			Log.i(TAG, "onResponse");
			JSONObject ret = new JSONObject();
			try {
				ret.put("listener", "onResponse");
				ret.put("platform", "android");
				ret.put("code", ioTResponse.getCode());
				ret.put("msg",ioTResponse.getMessage());
				ret.put("data",ioTResponse.getData());
				moduleContext.success(ret, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		//IBreezeDevice.OnMessageCallback
		@Override
		public void onMessage(byte[] bytes) {
			Log.i(TAG, "onMessage");
			JSONObject ret = new JSONObject();
			try {
				ret.put("listener", "onMessage");
				ret.put("platform", "android");
				ret.put("message", getHexBinString(bytes));
				moduleContext.success(ret, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
