/*
 * Exchanges commands with a bound Android service on the same device. connect binds the service
 * and waits on a latch that the ServiceConnection releases. It then registers reportListener, so
 * the service can call back during a command. sendCommand runs the blocking binder call on its own
 * thread, which lets the wait end after the timeout. Call connect before sendCommand, and
 * disconnect to release the binding. The service and callback fields are volatile because binder
 * and main-thread callbacks write them while other threads read them.
 */
package sdk.pos.core.transport;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import app.calderio.CaldeRioLogger;
import app.calderio.IntentHelper;
import app.calderio.PosMessageHandler;
import app.callback.ByteTransformer;
import app.callback.PosCallback;
import calderio.aidl.CaldeRioRequest;
import calderio.aidl.ICaldeRio;
import calderio.aidl.IRemoteReportListener;
import ecr.protocol.ByteUtils;
import sdk.pos.core.command.Command;

/**
 * Talks to a POS service on this device. The service is the one answering the ICaldeRio action;
 * each command goes to it framed by IntentHelper.buildFrame, and its reply has CommandSender's
 * layout. The service's reports go to the transformer or, failing that, to the PosCallback.
 */
public class IpcClient {

    /**
     * One client per process; it holds the application context, never the caller's own context.
     */
    private static IpcClient instance;

    private final Context context;
    /**
     * Null before connect, after disconnect and after the service process drops; isConnected also
     * checks that the binder is alive.
     */
    private volatile ICaldeRio service;
    /**
     * Replaced on every connect; onServiceConnected counts down whichever latch is current at that
     * moment.
     */
    private volatile CountDownLatch bound;
    private volatile PosCallback posCallback;
    private volatile ByteTransformer transformer;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is set before the latch opens, so connect finds it set once await
            // returns.
            service = ICaldeRio.Stub.asInterface(binder);
            bound.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding itself stays in place until disconnect unbinds it.
            service = null;
        }
    };

    private final IRemoteReportListener.Stub reportListener = new IRemoteReportListener.Stub() {
        @Override
        public byte[] onReport(byte[] report) {
            // Both fields are read once, so a concurrent clearCallbacks cannot change the choice
            // halfway through.
            ByteTransformer currentTransformer = transformer;
            PosCallback currentCallback = posCallback;
            // A transformer takes precedence over the callback; with neither set, the service gets
            // an empty reply.
            if (currentTransformer != null) {
                return currentTransformer.transform(report);
            } else if (currentCallback != null) {
                return PosMessageHandler.handleRequest(currentCallback, report);
            }
            return new byte[0];
        }
    };

    private IpcClient(Context context) {
        this.context = context;
    }

    /**
     * Only the first caller's context is used; later calls get the same instance whatever context
     * they pass.
     */
    public static synchronized IpcClient getInstance(Context context) {
        if (instance == null) {
            instance = new IpcClient(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Binds the POS service and waits up to timeout milliseconds for it: 0 once bound, 9002 when
     * no single service answers or it does not bind in time.
     */
    public int connect(int timeout) {
        Intent intent = IntentHelper.findServiceIntent(context, ICaldeRio.class.getName());
        if (intent == null) {
            return 9002;
        }
        // The latch has to exist before bindService, since the connection callback may run as soon
        // as binding starts.
        bound = new CountDownLatch(1);
        try {
            // When bindService returns false, the wait is skipped; either failure unbinds before
            // returning.
            if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
                    || !bound.await(timeout, TimeUnit.MILLISECONDS)) {
                context.unbindService(serviceConnection);
                return 9002;
            }
            // Registering can throw RemoteException if the service has gone away, and that is
            // handled below like a failed bind.
            service.registerListener(reportListener);
            return 0;
        } catch (InterruptedException | RemoteException e) {
            CaldeRioLogger.logException(e);
            context.unbindService(serviceConnection);
            // Cleared here because onServiceConnected may already have set it before the failure.
            service = null;
            return 9002;
        }
    }

    public int disconnect() {
        // Returns 9004 when nothing is bound, so a second disconnect reports that and does not
        // unbind twice.
        ICaldeRio current = service;
        if (current == null) {
            return 9004;
        }
        try {
            // A failure to unregister is only logged; unbinding still goes ahead.
            current.unregisterListener(reportListener);
        } catch (RemoteException e) {
            CaldeRioLogger.logException(e);
        }
        context.unbindService(serviceConnection);
        service = null;
        return 0;
    }

    public boolean isConnected() {
        ICaldeRio current = service;
        // A non-null service whose process has died reads as not connected.
        return current != null && current.asBinder().isBinderAlive();
    }

    /**
     * Exchanges one command with the service; a reply that does not come within timeout
     * milliseconds gives result 9002.
     */
    public Command sendCommand(final Command command, int timeout) {
        // Captured once. If no service is bound, this is null, the call fails inside the task, and
        // the result becomes 9002.
        final ICaldeRio current = service;
        final CaldeRioRequest request = new CaldeRioRequest();
        // The request carries code, sub-code and data as hex, next to the framed raw bytes.
        request.setCommand(ByteUtils.toHex(new byte[]{command.getCode(), command.getSubCode()}));
        request.setData(ByteUtils.toHex(command.getData()));
        FutureTask<byte[]> exchange = new FutureTask<>(
                () -> current.exchange(request, IntentHelper.buildFrame(CommandSender.toBytes(command))));
        // Each command gets a new thread, so get can give up on a blocked binder call after
        // timeout milliseconds.
        new Thread(exchange).start();
        try {
            return CommandSender.fromReply(command, exchange.get(timeout, TimeUnit.MILLISECONDS));
        } catch (Exception e) {
            CaldeRioLogger.logException(e);
            return CommandSender.failed(command, 9002);
        }
    }

    public void setPosCallback(PosCallback callback) {
        posCallback = callback;
    }

    public void setTransformer(ByteTransformer byteTransformer) {
        transformer = byteTransformer;
    }

    /**
     * After this, reports from the service get an empty reply.
     */
    public void clearCallbacks() {
        posCallback = null;
        transformer = null;
    }
}
