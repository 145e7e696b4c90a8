/*
 * Bound Android service that scans for BLE devices named with the prefix "Smart Pen", lists each
 * one once, and auto-connects to the address saved from the last connection. Once connected over
 * GATT it discovers services and turns on notifications for every characteristic that matches a
 * pair in UUIDS, writing the client config descriptors one at a time. Each 7-byte notification
 * frame is checked and decoded into an int code. Scan results, state changes and codes go to every
 * callback registered by key. mCurrentDevice and mCurrentState are written from the GATT callback
 * and read by callers and autoConnectDevice; clients reach the instance through the binder.
 */
package hk.com.selsaza.disney_english_mobie.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("NewApi")
public class BluetoothService extends Service {

    private static final String TAG = BluetoothService.class.getSimpleName();

    /**
     * First and last byte of every valid notification frame.
     */
    private static int CODE_START = 0xAE;
    private static int CODE_END = 0xEA;
    /**
     * Frame layout: start byte, four data bytes in buff[1..4], checksum in buff[5], end byte;
     * DATA_LEN is therefore 4.
     */
    private static final int TOTAL_LEN = 7;
    private static final int DATA_LEN = TOTAL_LEN - 3;
    private static final long SCAN_PERIOD = 10000;
    /** The client characteristic configuration descriptor, which turns a peripheral's notifications on. */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    public BluetoothService() {
    }

    /**
     * Set true by startScanBluetoothDevices even when startLeScan reports failure; set false only
     * by stopScanBluetoothDevices.
     */
    private boolean isScaning = false;
    private BluetoothDevice mCurrentDevice;
    /**
     * Filled by the scan callback with duplicates removed by address; a connection moves the
     * connected device to the front.
     */
    private List<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();


    private BluetoothManager bleMgr;
    private BluetoothAdapter bleAdapter;
    private BluetoothGatt bleGatt;
    /** Descriptor writes waiting their turn: GATT takes one at a time, the next goes from onDescriptorWrite. */
    private List<BluetoothGattDescriptor> mPendingDescriptors = new ArrayList<BluetoothGattDescriptor>();
    /**
     * Mirrors the newState of the last onConnectionStateChange, whichever device it was for.
     */
    private int mCurrentState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Runs on its own HandlerThread, whose looper onDestroy quits.
     */
    private Handler mHander;

    /**
     * Holds "last_connected_dev_addr", written on every connect and read by autoConnectDevice.
     */
    private SharedPreferences mSharedPref;

    public boolean isScaning() {
        return isScaning;
    }

    public List<BluetoothDevice> getDeviceList() {
        return mDeviceList;
    }

    public BluetoothDevice getCurrentDevice() {
        return mCurrentDevice;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    /**
     * A service UUID paired with a characteristic UUID, both as strings; onServicesDiscovered
     * compares them with discovered UUIDs case-insensitively.
     */
    public static class BluetoothUuid {
        private String characteristic;
        private String serviceId;

        public BluetoothUuid(String serviceId, String characteristic) {
            this.characteristic = characteristic;
            this.serviceId = serviceId;
        }

        public String getServiceId() {
            return serviceId;
        }

        public String getCharacteristic() {
            return characteristic;
        }

        public void setServiceId(String serviceId) {
            this.serviceId = serviceId;
        }

        public void setCharacteristic(String characteristic) {
            this.characteristic = characteristic;
        }
    }

    /**
     * A characteristic gets notifications only when both its service UUID and its own UUID match
     * the same pair here.
     */
    private static final BluetoothUuid[] UUIDS = {new BluetoothUuid("0000ffe0-0000-1000-8000-00805f9b34fb", "0000fff4-0000-1000-8000-00805f9b34fb"),
            new BluetoothUuid("0783b03e-8535-b5a0-7140-a304d2495cb7", "0783b03e-8535-b5a0-7140-a304d2495cb8"),
            new BluetoothUuid("00006666-0000-1000-8000-00805f9b34fb", "00008888-0000-1000-8000-00805f9b34fb"),
            new BluetoothUuid("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb")};

    private BluetoothAdapter.LeScanCallback bleScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.v(TAG, "onLeScan:" + device.getName());
            // The null check keeps devices without a name from throwing; a device whose address is
            // already listed returns early, so callbacks and auto-connect run at most once per
            // address.
            if (device.getName() != null && device.getName().startsWith("Smart Pen")) {
                for (int i = 0; i < mDeviceList.size(); i++) {
                    if (mDeviceList.get(i).getAddress().equals(device.getAddress())) {
                        return;
                    }
                }
                mDeviceList.add(device);

                Iterator<String> iter = bluetoothServiceCallbacks.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    BluetoothServiceCallback cb = bluetoothServiceCallbacks.get(key);
                    cb.onLeScan(device, rssi, scanRecord);
                }

                autoConnectDevice(device);
            }
        }
    };

    private BluetoothGattCallback bleGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Recorded before the callbacks run, so a callback that calls getCurrentState or
            // getCurrentDevice sees the new values.
            mCurrentDevice = gatt.getDevice();
            mCurrentState = newState;

            if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.w("", "state_connecting service");
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Puts the connected device first; Collections.sort is stable, so the others keep
                // their order. The test uses ==, so only the same object as gatt.getDevice()
                // moves.
                Collections.sort(mDeviceList, new Comparator<BluetoothDevice>() {
                    @Override
                    public int compare(BluetoothDevice lhs, BluetoothDevice rhs) {
                        if (mCurrentDevice == lhs && mCurrentState == BluetoothProfile.STATE_CONNECTED) {
                            return -1;
                        } else if (mCurrentDevice == rhs && mCurrentState == BluetoothProfile.STATE_CONNECTED) {
                            return 1;
                        }

                        return 0;
                    }
                });

                Log.w("", "state_connected  service");
                // Discovery runs asynchronously and its result arrives in onServicesDiscovered.
                boolean rs = gatt.discoverServices();

                SharedPreferences.Editor editor = mSharedPref.edit();
                // commit writes synchronously, so the address is stored before the callbacks below
                // run.
                editor.putString("last_connected_dev_addr", mCurrentDevice.getAddress());
                editor.commit();

                Log.e("", "state_connected service discovery rs " + rs);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                Log.w("", "state_disconnecting service");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.w("", "state_disconnected service");
            }

            // Every state is forwarded, connecting and disconnecting included, not only connected.
            Iterator<String> iter = bluetoothServiceCallbacks.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                BluetoothServiceCallback cb = bluetoothServiceCallbacks.get(key);
                cb.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Restarts the write queue so that a repeated discovery does not leave stale
                // descriptors behind.
                mPendingDescriptors.clear();
                List<BluetoothGattService> lst = gatt.getServices();
                for (BluetoothGattService service : lst) {
                    List<BluetoothGattCharacteristic> charLst = service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic : charLst) {
                        for (BluetoothUuid sid : UUIDS) {
                            if (sid.getServiceId().equalsIgnoreCase(service.getUuid().toString())
                                    && sid.getCharacteristic().equalsIgnoreCase(characteristic.getUuid().toString())) {
                                // If the local notification switch fails, the descriptor for this
                                // characteristic is not written.
                                boolean result = gatt.setCharacteristicNotification(characteristic, true);
                                if (!result) {
                                    continue;
                                }

                                List<BluetoothGattDescriptor> descriptorList = characteristic.getDescriptors();
                                if (descriptorList != null && descriptorList.size() > 0) {
                                    for (BluetoothGattDescriptor descriptor : descriptorList) {
                                        if (CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) {
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                            mPendingDescriptors.add(descriptor);
                                            // A size of 1 means the queue was empty, so this write
                                            // starts the chain; later ones wait for
                                            // onDescriptorWrite.
                                            if (mPendingDescriptors.size() == 1) {
                                                gatt.writeDescriptor(descriptor);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                Log.e("", "onServicesDiscovered error");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A frame is accepted only if it has exactly TOTAL_LEN bytes, the right start and end
            // bytes, and a zero checksum.
            byte[] buff = characteristic.getValue();
            int len = buff.length;
            if (len != TOTAL_LEN) {
                Log.w(TAG, "Buffer's length is " + len + ",but is not equal to " + TOTAL_LEN);
            } else {
                int nStartTag = buff[0] & 0xff;
                int nEndTag = buff[len - 1] & 0xff;
                if (nStartTag == CODE_START && nEndTag == CODE_END) {
                    int data_code = 0;
                    int code_temp = 0;
                    // The sum starts from the checksum byte and adds the four data bytes; its low
                    // byte must be 0. Example: frame AE 00 00 01 35 CA EA gives data 0x00000135 =
                    // 309 and sum 0x01+0x35+0xCA = 0x100, whose low byte is 0.
                    int sum = buff[5] & 0xff;
                    // data bytes are stored big-endian in buff[1..4]
                    for (int i = 0; i < DATA_LEN; i++) {
                        // i=0 reads buff[4] into bits 0-7, and i=3 reads buff[1] into bits 24-31.
                        code_temp = buff[DATA_LEN - i] & 0xff;
                        Log.i(TAG, "data[" + i + "]=" + code_temp);
                        sum += code_temp;
                        // With i=3, a buff[1] of 0x80 or more sets the sign bit, so data_code
                        // comes out negative as an int.
                        code_temp = (code_temp << i * 8) & (0xff << i * 8);
                        data_code += code_temp;
                    }
                    // The cast keeps only the low 8 bits of the running sum.
                    if ((byte) sum != 0) {
                        Log.e(TAG, "check sum fail:" + sum);
                    } else {
                        Log.e(TAG, "onCharacteristicChanged " + data_code);
                        Iterator<String> iter = bluetoothServiceCallbacks.keySet().iterator();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            BluetoothServiceCallback cb = bluetoothServiceCallbacks.get(key);
                            cb.onDataReceived(data_code);
                        }
                    }
                } else {
                    Log.e(TAG, "start tag or end tag is not match:" + nStartTag + "-" + nEndTag);
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The finished descriptor leaves the queue whatever the status, and the new head is
            // written next, so the queue drains one write per callback.
            mPendingDescriptors.remove(descriptor);
            if (!mPendingDescriptors.isEmpty()) {
                gatt.writeDescriptor(mPendingDescriptors.get(0));
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }
    };

    @Override
    public void onCreate() {
        // Private preference file that holds the last connected address.
        mSharedPref = getSharedPreferences("tv_shared_preference", Context.MODE_PRIVATE);

        HandlerThread t = new HandlerThread("BluetoothService");
        t.start();
        // handleMessage is empty, so messages posted here are dropped.
        mHander = new Handler(t.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
            }
        };

        // bleAdapter is used without a null check by the scan and connect methods.
        bleMgr = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bleAdapter = bleMgr.getAdapter();
    }

    /**
     * Keyed by a caller-chosen string, so registering again under the same key replaces the
     * earlier callback. ConcurrentHashMap rejects null keys and values with NullPointerException,
     * and its iterators tolerate puts made while dispatching.
     */
    private Map<String, BluetoothServiceCallback> bluetoothServiceCallbacks = new ConcurrentHashMap<String, BluetoothServiceCallback>();

    public synchronized void setBluetoothServiceCallback(String key, BluetoothServiceCallback cb) {
        bluetoothServiceCallbacks.put(key, cb);
    }

    /**
     * Stops a running scan first so the same callback is not started twice.
     */
    public synchronized void startScanBluetoothDevices() {
        if (isScaning) {
            bleAdapter.stopLeScan(bleScanCallback);
        }

        boolean rs = bleAdapter.startLeScan(bleScanCallback);
        isScaning = true;
        Log.v(TAG, "start scan " + rs);
    }

    public synchronized void stopScanBluetoothDevices() {
        bleAdapter.stopLeScan(bleScanCallback);
        isScaning = false;
        Log.e(TAG, "stop scan");
    }

    /**
     * Reuses the current GATT only when it is connected to the same address; otherwise the old
     * connection is closed and a direct connection (autoConnect false) is opened. Results come
     * through bleGattCallback, so the returned object may not be connected yet. mCurrentDevice is
     * non-null whenever the state is connected, since both are set together.
     */
    public synchronized BluetoothGatt connBluetoothDevice(BluetoothDevice dev) {
        if (mCurrentState == BluetoothProfile.STATE_CONNECTED &&
                dev.getAddress().equals(mCurrentDevice.getAddress())) {
            return bleGatt;
        }

        if (bleGatt != null) {
            bleGatt.disconnect();
            bleGatt.close();
        }

        bleGatt = dev.connectGatt(this, false, bleGattCallback);
        return bleGatt;
    }

    /**
     * Returns the same binder on every bind; clients call getService on it to reach this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Stops scanning, releases the GATT connection and ends the handler thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (isScaning) {
            stopScanBluetoothDevices();
        }
        if(bleGatt != null){
            bleGatt.disconnect();
            bleGatt.close();
            bleGatt = null;
        }
        mHander.getLooper().quit();
    }

    public interface BluetoothServiceCallback {
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onDataReceived(int code);
    }

    public class BluetoothServiceBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    private BluetoothServiceBinder binder = new BluetoothServiceBinder();

    /**
     * Connects only when a saved address exists, it matches this device, and no device is
     * connected or connecting; the empty default means nothing was saved, so no connection is
     * made.
     */
    private void autoConnectDevice(BluetoothDevice device) {
        String lastConnectedAddr = mSharedPref.getString("last_connected_dev_addr", "");

        Log.e(TAG, "auto connect:last addr=" + lastConnectedAddr);

        if (!TextUtils.isEmpty(lastConnectedAddr) &&
                lastConnectedAddr.equals(device.getAddress()) &&
                mCurrentState != BluetoothProfile.STATE_CONNECTED &&
                mCurrentState != BluetoothProfile.STATE_CONNECTING) {
            Log.e(TAG, "auto connect");
            connBluetoothDevice(device);
        }
    }
}
