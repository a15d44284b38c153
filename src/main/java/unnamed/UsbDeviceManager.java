/*
 * Tracks USB devices that match the registered filters, asks for permission and keeps one open
 * UsbDeviceSession per device. startMonitoring creates the permission PendingIntent and registers
 * a receiver. The receiver turns attach and detach broadcasts for matching devices, and permission
 * results, into listener calls posted to the Handler, and a granted permission opens a session on
 * that Handler's thread. Sessions live in a concurrent map keyed by device and are removed on
 * detach, by closeAll and by release. requestAccess does nothing until startMonitoring has set
 * pendingIntent.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class UsbDeviceManager {
    /**
     * Adding hashCode gives each manager its own action, so permission results sent for another
     * instance do not match here.
     */
    final String permissionAction = "com.example.uvc.USB_PERMISSION." + hashCode();
    private final Context context;
    private PendingIntent pendingIntent;
    final ConcurrentHashMap<UsbDevice, UsbDeviceSession> sessions = new ConcurrentHashMap<UsbDevice, UsbDeviceSession>();
    final UsbManager usbManager;
    /**
     * A Handler built with no Looper binds to the constructing thread's looper, so sessions are
     * opened and listener calls run on that thread.
     */
    final Handler handler = new Handler();
    final UsbDeviceListener listener;
    List<UsbDeviceFilter> filters = new ArrayList<UsbDeviceFilter>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Permission results are handled under the manager's monitor, the same one that
            // requestAccess, startMonitoring and stopMonitoring hold.
            if (permissionAction.equals(action)) {
                synchronized (UsbDeviceManager.this) {
                    final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            openSession(device);
                        }
                    } else {
                        // Report the denial only if the device is still attached
                        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
                        // A denial is reported only if the device is still attached; a result with
                        // no device extra is dropped.
                        if (device != null && devices.size() > 0 && devices.containsKey(device.getDeviceName())) {
                            notifyDenied(device);
                        }
                    }
                }
            } else {
                final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                for (UsbDeviceFilter filter : filters) {
                    // The first matching filter handles the event and the loop then breaks, so
                    // each broadcast reaches the listener at most once. Devices that match no
                    // filter are ignored.
                    if (filter.matches(device)) {
                        if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                            if (listener != null) {
	                            handler.post(new Runnable() {
	                                public final void run() {
                                        listener.onDeviceAttached(device);
	                                }
	                            });
                            }
                        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                            // The session is released right here on the receiver's thread, while
                            // the detach notice goes through the handler.
                            UsbDeviceSession session = sessions.remove(device);
                            if (session != null) {
                                session.release();
                            }

                            if (listener != null) {
	                            handler.post(new Runnable() {
	                                public final void run() {
                                        listener.onDeviceDetached(device);
	                                }
	                            });
                            }
                        }
                        break;
                    }
                }
            }
        }
    };

    public UsbDeviceManager(Context context, UsbDeviceListener listener) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
    }

    private ArrayList<UsbDevice> findMatchingDevices(List<UsbDeviceFilter> filters) {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        ArrayList<UsbDevice> matchingDevices = new ArrayList<UsbDevice>();
        if (deviceList != null) {
			for (UsbDeviceFilter filter : filters) {
	            // Filters form the outer loop, so a device that matches two filters is added
	            // twice.
	            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
	            while(deviceIterator.hasNext()) {
	                UsbDevice device = deviceIterator.next();
	                if (filter.matches(device)) {
	                    matchingDevices.add(device);
	                }
	            }
			}
        }
        return matchingDevices;
    }

    public final ArrayList<UsbDevice> findDevices() {
        return findMatchingDevices(filters);
    }


    /**
     * Unregisters first so no further events arrive while sessions are released. release() also
     * removes its own entry and calls onSessionClosed for each session.
     */
    public final void closeAll() {
        stopMonitoring();

        Set<UsbDevice> keys = sessions.keySet();
        for (UsbDevice key : keys) {
            // The key view of a ConcurrentHashMap allows removal during iteration. Removing before
            // release makes release's own remove call a no-op.
            UsbDeviceSession session = sessions.remove(key);
            session.release();
        }
        sessions.clear();
    }

    public final synchronized void requestAccess(UsbDevice device) {
        if (pendingIntent != null) {
            // A device that already has permission opens a session with no prompt. If
            // requestPermission throws, the listener is told the permission was denied.
            if (hasPermission(device)) {
                openSession(device);
            } else {
	            try {
	                usbManager.requestPermission(device, pendingIntent);
	            } catch (Exception e) {
                    notifyDenied(device);
	            }
            }
        }
    }

    public final void addFilter(UsbDeviceFilter filter) {
        filters.add(filter);
    }

    public final boolean hasPermission(UsbDevice device) {
        return usbManager.hasPermission(device);
    }

    public final synchronized void startMonitoring() {
        // Repeated calls do nothing until stopMonitoring clears pendingIntent.
        if (pendingIntent == null) {
            // The system fills in the permission extras, so from Android 12 the intent must be
            // mutable, and from Android 14 a mutable one must name its package.
            pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(permissionAction).setPackage(context.getPackageName()),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

            // Register a receiver for permission results and attach/detach events
            IntentFilter filter = new IntentFilter(permissionAction);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }

            // Report existing devices
            if (listener != null) {
                // Devices already attached are reported at once on the calling thread, not through
                // the handler as attach broadcasts are.
                ArrayList<UsbDevice> devices = findDevices();
                for (UsbDevice device : devices) {
                    listener.onDeviceAttached(device);
                }
            }
        }
    }

    final void openSession(final UsbDevice device) {
        handler.post(new Runnable() {
            public final void run() {
                // Runs on the handler thread, so the check and the put are not interleaved with
                // other openSession posts. An existing session is reused, and the listener is told
                // again.
                UsbDeviceSession session = sessions.get(device);
                if (session == null) {
                    session = new UsbDeviceSession(UsbDeviceManager.this, device);
                    sessions.put(device, session);
                }

            	if (listener != null) {
            		listener.onSessionOpened(device, session);
            	}
            }
        });
    }

    public final synchronized void stopMonitoring() {
        if (pendingIntent != null) {
            // Clearing pendingIntent lets startMonitoring register again and makes requestAccess a
            // no-op; if monitoring is not active, nothing is unregistered.
            context.unregisterReceiver(receiver);
            pendingIntent = null;
        }
    }

    final void notifyDenied(final UsbDevice device) {
        if (listener != null) {
            handler.post(new Runnable() {
                public final void run() {
                	listener.onPermissionDenied(device);
                }
            });
        }
    }

	public interface UsbDeviceListener {
	    public void onPermissionDenied(UsbDevice device);

	    public void onSessionOpened(UsbDevice device, UsbDeviceSession session);

	    public void onDeviceAttached(UsbDevice device);

	    public void onDeviceDetached(UsbDevice device);

	    public void onSessionClosed();
	}

    /**
     * Opens the device when constructed; if openDevice fails and connection is null,
     * getFileDescriptor returns -1 and release does nothing.
     */
    public static final class UsbDeviceSession {
        private final UsbDeviceManager owner;
        protected UsbDeviceConnection connection;
        public final UsbDevice device;
        /**
         * Interfaces held here are released in release before the connection is closed.
         */
        private final SparseArray<UsbInterface> claimedInterfaces = new SparseArray<UsbInterface>();

        public UsbDeviceSession(UsbDeviceManager owner, UsbDevice device) {
        	this.owner = owner;
            this.device = device;
            this.connection = owner.usbManager.openDevice(device);
        }

        public final synchronized int getFileDescriptor() {
            if (connection != null) {
                return connection.getFileDescriptor();
            } else {
                return -1;
            }
        }

        /**
         * Setting connection to null makes a second call a no-op, so onSessionClosed is called at
         * most once and the entry is removed from the owner's map only once.
         */
        public final synchronized void release() {
            if (connection != null) {
                int claimedCount = claimedInterfaces.size();
                for (int i = 0; i < claimedCount; i++) {
                    UsbInterface iface = claimedInterfaces.get(claimedInterfaces.keyAt(i));
                    connection.releaseInterface(iface);
                }
                connection.close();
                connection = null;

                if (owner.listener != null) {
                	owner.listener.onSessionClosed();
                }
                owner.sessions.remove(device);
            }
        }
    }
}
