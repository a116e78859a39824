/*
 * Runs the keyboard layout service under Robolectric on a free local TCP port and talks to it
 * through a request socket, as a client would. Each request sends a serialized layout request and
 * returns the name of the type in the reply. A shadow input manager collects every layout the
 * service applies, so tests can check which devices were switched and in what order. Each test
 * starts a fresh service in start and destroys it in stop.
 */
package org.lorvetra.andy.layoutswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.input.InputDeviceIdentifier;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvetra.andy.protobuf.Input;
import org.lorvetra.andy.zmqbaseservice.ZmqRepService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManager;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyboardLayoutReceiverServiceTest.RecordingInputManager.class)
public class KeyboardLayoutReceiverServiceTest {

    /** Records each layout set, after the descriptor of its device. */
    @Implements(InputManager.class)
    public static class RecordingInputManager extends ShadowInputManager {
        /**
         * Static, so start clears it before each test; the list tolerates the service's worker
         * thread adding to it while the test thread reads.
         */
        static final List<String> layouts = new CopyOnWriteArrayList<>();

        @Implementation
        protected void setCurrentKeyboardLayoutForInputDevice(InputDeviceIdentifier device, String layout) {
            layouts.add(device.getDescriptor() + " " + layout);
        }
    }

    private final ZContext peerContext = new ZContext();
    private ServiceController<KeyboardLayoutReceiverService> controller;
    private String endpoint;
    private ZMQ.Socket peer;

    @Before
    public void start() throws Exception {
        // Port 0 makes the system pick a free port, which is released when the block closes so the
        // service can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            endpoint = "tcp://127.0.0.1:" + free.getLocalPort();
        }
        RecordingInputManager.layouts.clear();
        Intent intent = new Intent().putExtra(ZmqRepService.EXTRA_ENDPOINT, endpoint);
        // The intent carries the endpoint, which the service's worker thread binds.
        controller = Robolectric.buildService(KeyboardLayoutReceiverService.class, intent).create().startCommand(0, 1);
        peer = peerContext.createSocket(SocketType.REQ);
        // After 5000 ms a receive returns null instead of blocking, so a service that never
        // answers fails the test rather than hanging it.
        peer.setReceiveTimeOut(5000);
        peer.connect(endpoint);
    }

    @After
    public void stop() {
        controller.destroy();
        peerContext.close();
    }

    /**
     * A request socket must alternate send and receive, so each call sends exactly one message and
     * reads exactly one reply.
     */
    private String request(byte[] bytes) throws Exception {
        peer.send(bytes);
        return Input.LayoutReply.parseFrom(peer.recv()).getType().name();
    }

    private String request(String layout) throws Exception {
        return request(Input.LayoutRequest.newBuilder().setLayout(layout).build().toByteArray());
    }

    private static InputDevice device(int id, String descriptor, int sources) {
        return new InputDevice.Builder().setId(id).setDescriptor(descriptor).setSources(sources)
                .setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build();
    }

    @Test
    public void startedServiceReadsLayoutsAndAnswers() throws Exception {
        Map<String, String> layouts = controller.get().parseLayouts();
        assertEquals("keyboard_layout_german", layouts.get("de"));
        assertEquals(4, layouts.size());
        assertEquals("OK", request("us"));
    }

    @Test
    public void switchesEveryPhysicalFullKeyboard() throws Exception {
        ShadowInputManager inputManager = shadowOf(controller.get().getSystemService(InputManager.class));
        inputManager.addInputDevice(device(1, "keyboard", InputDevice.SOURCE_KEYBOARD));
        inputManager.addInputDevice(device(-1, "virtual", InputDevice.SOURCE_KEYBOARD));
        inputManager.addInputDevice(device(2, "mouse", InputDevice.SOURCE_MOUSE));

        assertEquals("OK", request("de"));
        assertEquals("OK", request("ru"));
        // Asking again for the layout just applied is expected to be refused, as are an unknown
        // code and bytes that do not parse.
        assertEquals("ERROR", request("ru"));
        assertEquals("ERROR", request("xx"));
        assertEquals("ERROR", request(new byte[] {-1}));
        assertEquals("OK", request("us"));
        String keyboard = "keyboard com.android.inputdevices/com.android.inputdevices.InputDeviceReceiver/keyboard_layout_";
        // Only the device with descriptor keyboard appears; the one with id -1 and the mouse
        // source are never switched, and refused requests record nothing.
        assertEquals(List.of(keyboard + "german", keyboard + "russian", keyboard + "english_us"), RecordingInputManager.layouts);
    }

    @Test
    public void destroyFreesTheEndpoint() throws Exception {
        request("us");
        controller.destroy();
        assertTrue(controller.get().zmqContext.isClosed());
        ZMQ.Socket other = peerContext.createSocket(SocketType.REP);
        // Binding is retried up to 50 times, 20 ms apart, because the port may be released shortly
        // after destroy returns.
        for (int tries = 1; ; tries++) {
            try {
                other.bind(endpoint);
                return;
            } catch (ZMQException e) {
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }
}
