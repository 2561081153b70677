// Stand-in for OKBLE's OKBLEBeaconManager (com.a1anwang.okble, not served here): an Android LE scan that picks out iBeacons.
package com.a1anwang.okble.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class OKBLEBeaconManager {
    public interface OKBLEBeaconScanCallback {
        void onScanBeacon(OKBLEBeacon beacon);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private OKBLEBeaconScanCallback callback;
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            // 苹果厂商数据 0x004C：0x02 0x15，UUID(16)，major(2)，minor(2)，发射功率(1)
            byte[] d = record == null ? null : record.getManufacturerSpecificData(0x004C);
            if (d == null || d.length < 23 || d[0] != 0x02 || d[1] != 0x15) return;
            final OKBLEBeacon beacon = new OKBLEBeacon((d[18] & 0xff) << 8 | d[19] & 0xff, (d[20] & 0xff) << 8 | d[21] & 0xff, result.getRssi());
            main.post(() -> {
                if (callback != null) callback.onScanBeacon(beacon);
            });
        }
    };

    public OKBLEBeaconManager(Context context) {
    }

    public void setBeaconScanCallback(OKBLEBeaconScanCallback callback) {
        this.callback = callback;
    }

    public void startScanBeacon() {
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(scanCallback);
    }

    public void stopScan() {
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(scanCallback);
    }
}
