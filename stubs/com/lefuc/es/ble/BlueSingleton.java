/*
 * Stand-in for the scale SDK's scan and link-state holder (the SDK is not served by any
 * registry), written from its callers in this repo. It runs an LE scan on Android's own API and
 * reports it to the Handler with LefuBluetoothController's ACTION_* codes.
 */
package com.lefuc.es.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import quarero.redo.ble8.readwrite2.LefuBluetoothController;

public class BlueSingleton {
    private static BlueSingleton instance;

    private final Handler mHandler;
    private boolean mConnected;
    private boolean mScanning;
    private BluetoothAdapter mAdapter;

    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Bundle data = new Bundle();
            data.putParcelable("device", device);
            data.putInt("rssi", rssi);
            data.putByteArray("scanRecord", scanRecord);
            Message msg = mHandler.obtainMessage(LefuBluetoothController.ACTION_ON_LE_SCAN);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    };

    private BlueSingleton(Handler handler) {
        mHandler = handler;
    }

    /** The first call's handler is kept; later calls return the same instance. */
    public static BlueSingleton getInstance(Handler handler) {
        if (instance == null) {
            instance = new BlueSingleton(handler);
        }
        return instance;
    }

    public boolean getmConnected() {
        return mConnected;
    }

    public void setmConnected(boolean connected) {
        mConnected = connected;
    }

    public boolean getmScanning() {
        return mScanning;
    }

    public void scanLeDevice(boolean enable, Context context, ServiceConnection connection) {
        if (enable) {
            mAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            mScanning = mAdapter.startLeScan(mScanCallback);
            mHandler.sendEmptyMessage(LefuBluetoothController.ACTION_START_SCAN);
        } else {
            if (mAdapter != null) {
                mAdapter.stopLeScan(mScanCallback);
            }
            mScanning = false;
            mHandler.sendEmptyMessage(LefuBluetoothController.ACTION_STOP_SCAN);
        }
    }
}
