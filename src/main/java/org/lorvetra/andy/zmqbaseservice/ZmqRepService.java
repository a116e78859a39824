package org.lorvetra.andy.zmqbaseservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.lorvetra.andy.zmqbaseservice.exception.MalformedDataException;
import org.zeromq.ZFrame;
import org.zeromq.ZMQ.Socket;
import org.zeromq.ZMQException;
import org.zeromq.ZMsg;

/**
 * A started service that binds a socket to the endpoint it is started with and, on a thread of
 * its own, answers every message that the socket receives.
 */
public abstract class ZmqRepService extends Service {

    /** Name of the string extra of the start intent that holds the endpoint to bind. */
    public static final String EXTRA_ENDPOINT = "endpoint";

    protected final String TAG;
    private final String name;
    private Thread worker;
    private volatile boolean running;

    protected ZmqRepService(String name, String tag) {
        this.name = name;
        this.TAG = tag;
    }

    protected abstract Socket createSocket();

    protected abstract byte[] getDataToSend();

    protected int sendFlags() {
        return 0;
    }

    protected abstract void onReceive(byte[] bytes) throws MalformedDataException;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start command creates the worker; later ones keep the endpoint already
        // bound.
        if (worker == null) {
            String endpoint = intent.getStringExtra(EXTRA_ENDPOINT);
            running = true;
            worker = new Thread(() -> serve(endpoint), name);
            worker.start();
        }
        // If the process is killed, the system restarts the service and delivers the intent again,
        // so the endpoint extra is there on restart.
        return START_REDELIVER_INTENT;
    }

    /**
     * Runs on the worker thread only, which creates, uses and closes the socket, so the socket
     * never crosses threads.
     */
    private void serve(String endpoint) {
        Socket socket = createSocket();
        // A receive gives up after 100 ms, so that the loop sees when the service stops.
        socket.setReceiveTimeOut(100);
        socket.bind(endpoint);
        while (running) {
            ZMsg message = ZMsg.recvMsg(socket);
            if (message == null) {
                continue;
            }
            // The frames before the body are the envelope that routes the reply back.
            try {
                // A malformed body is only logged, and a reply is still sent, so the requester is
                // never left without an answer.
                onReceive(message.removeLast().getData());
            } catch (MalformedDataException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            try {
                for (ZFrame frame : message) {
                    // Every envelope frame carries MORE, so the body sent next ends the same reply
                    // message.
                    frame.send(socket, ZFrame.MORE | sendFlags());
                }
                socket.send(getDataToSend(), sendFlags());
            } catch (ZMQException e) {
                Log.w(TAG, "Unable to send the reply.", e);
            }
        }
        socket.close();
    }

    @Override
    public void onDestroy() {
        // The worker sees this within one 100 ms receive timeout plus any handling in progress,
        // which bounds how long the join below waits.
        running = false;
        try {
            if (worker != null) {
                worker.join();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
