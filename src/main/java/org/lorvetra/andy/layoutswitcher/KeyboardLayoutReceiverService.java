/*
 * Runs as a ZeroMQ service that takes protobuf layout requests by short name and applies the
 * matching keyboard layout to every attached physical full keyboard. At creation it reads a
 * short-name to full-name table from the layouts XML resource. onReceive compares the request with
 * currentLayout and, on a switch, calls setLayout and records the outcome in layoutChanged.
 * getDataToSend turns that flag into an OK or ERROR reply and clears it. The table must be built
 * before any request arrives.
 */
package org.lorvetra.andy.layoutswitcher;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.hardware.input.InputManager;
import android.util.Log;
import android.view.InputDevice;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.lorvetra.andy.protobuf.Input;
import org.lorvetra.andy.zmqbaseservice.ZmqRepService;
import org.lorvetra.andy.zmqbaseservice.exception.MalformedDataException;
import org.xmlpull.v1.XmlPullParserException;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQ.Socket;

public class KeyboardLayoutReceiverService extends ZmqRepService {

    /**
     * Prefix that setLayout joins with a full name from the table to form the descriptor given to
     * InputManager.
     */
    private static final String LAYOUT_DESCRIPTOR_BASE = "com.android.inputdevices/com.android.inputdevices.InputDeviceReceiver/";

    private InputManager mInputManager;

    ZContext zmqContext;
    /**
     * Starts empty, so the first non-empty request always counts as a change. It is updated only
     * after setLayout succeeds.
     */
    private String currentLayout = "";
    /**
     * Each successful switch yields exactly one OK reply, because getDataToSend resets this flag
     * once it has read it.
     */
    private boolean layoutChanged = false;
    private Map<String, String> layoutsMap;

    public KeyboardLayoutReceiverService() {
        super("KeyboardLayoutReceiverService", "LayoutSwitcher");
    }

    /** Called when the service is being created. */
    @Override
    public void onCreate() {
        super.onCreate();

        mInputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
        zmqContext = new ZContext();
        // setLayout reads this map, so it has to be filled here before any request is handled.
        layoutsMap = parseLayouts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        zmqContext.close();
    }

    @Override
    protected Socket createSocket() {
        Socket socket = zmqContext.createSocket(ZMQ.ROUTER);
        // With this option, a send to an unroutable peer raises an error instead of being dropped
        // silently. setImmediate queues messages only on completed connections.
        socket.setRouterMandatory(true);
        socket.setImmediate(true);
        return socket;
    }

    @Override
    protected byte[] getDataToSend() {
        Input.LayoutReply.Builder replyBuilder = Input.LayoutReply.newBuilder();
        // For example, a request that switches from "us" to "de" gives OK. A repeated "de" request
        // leaves the flag false and gives ERROR.
        if (layoutChanged) {
            replyBuilder.setType(Input.LayoutReply.Type.OK);
            layoutChanged = false;
        } else {
            replyBuilder.setType(Input.LayoutReply.Type.ERROR);
        }
        return replyBuilder.build().toByteArray();
    }

    @Override
    protected int sendFlags() {
        return ZMQ.DONTWAIT;
    }

    @Override
    protected void onReceive(byte[] bytes)
            throws MalformedDataException {
        try {
            Input.LayoutRequest request = Input.LayoutRequest.parseFrom(bytes);
            String shortLayoutDescriptor = request.getLayout();
            // Requesting the layout that is already current leaves both fields as they are.
            if (!currentLayout.equals(shortLayoutDescriptor)) {
                Log.d(TAG, String.format("Received new keyboard layout descriptor: %s.", shortLayoutDescriptor));
                if (setLayout(shortLayoutDescriptor)) {
                    currentLayout = shortLayoutDescriptor;
                    layoutChanged = true;
                } else {
                    Log.w(TAG, String.format("Unknown keyboard layout: \"%s\".", shortLayoutDescriptor));
                    layoutChanged = false;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            throw new MalformedDataException("Unable to parse keyboard layout from received data.", e);
        }
    }

    public Map<String, String> parseLayouts() {
        HashMap<String, String> layoutsDict = new HashMap<String, String>();
        XmlResourceParser layoutsParser = getApplicationContext().getResources().getXml(R.xml.layouts);
        try {
            // Moves the parser off START_DOCUMENT onto the first real event.
            layoutsParser.next();
            int eventType = layoutsParser.getEventType();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG) {
                    if (layoutsParser.getName().compareTo("layout") == 0) {
                        // A duplicate short_name overwrites the earlier entry, and a missing
                        // attribute is stored as null.
                        layoutsDict.put(layoutsParser.getAttributeValue(null, "short_name"),
                                        layoutsParser.getAttributeValue(null, "full_name"));
                    }
                }
                layoutsParser.next();
                eventType = layoutsParser.getEventType();
            }
        } catch (XmlPullParserException e) {
            // After a parse error, the entries read so far are still returned.
            Log.e(TAG, e.toString());
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        layoutsParser.close();
        return layoutsDict;
    }

    private boolean setLayout(String shortLayoutDescriptor) {
        // An unknown name returns false, so onReceive logs a warning and keeps currentLayout
        // unchanged.
        if (!layoutsMap.containsKey(shortLayoutDescriptor)) {
            return false;
        }
        String layoutDescriptor = LAYOUT_DESCRIPTOR_BASE + layoutsMap.get(shortLayoutDescriptor);
        Log.d(TAG, String.format("Setting layout to %s.", layoutDescriptor));
        // Apply the layout to every physical full keyboard.
        for (int deviceId : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(deviceId);
            // getDevice can return null if the device is removed after the ID list was taken.
            if (device != null && ! device.isVirtual() && device.isFullKeyboard()) {
                mInputManager.setCurrentKeyboardLayoutForInputDevice(device.getIdentifier(), layoutDescriptor);
            }
        }
        // Returns true even when no keyboard matched, so the layout still counts as switched.
        return true;
    }
}
