/*
 * Drives the app from the command line under Robolectric. World starts MainActivity with its
 * application and React context, and wires a PosTerminal to a Bluetooth socket's shadow streams.
 * The test run() parses the calls property, replaces $_, $KEY and $IV, and hands each call to
 * World.call, which invokes the module method by reflection with a Result as its promise. Between
 * calls, World.run and World.await pump the main looper. On each step answer() plays the outside
 * world: it announces the terminal to a scan, reports permission requests and replies for the
 * updater activity.
 */
package mn.mid.mpay;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.crypto.config.CryptoConstants;
import calderio.aidl.ICaldeRio;
import standin.PosTerminal;

/**
 * The start: runs the app under Robolectric from its manifest (MainApplication, then MainActivity)
 * and does the JavaScript's part and no more. It calls each @ReactMethod by module name on the
 * modules that the app's ReactNativeHost created, as the bridge would, and prints each promise's
 * resolve or reject and each event the modules emit.
 * <p>
 * mvn -q test -Dtest=AppStart -Dcalls="AesCrypto.encrypt hello; AesCrypto.decrypt $_ $KEY $IV"
 * <p>
 * Arguments are split on blanks, or quoted with ''; $_ is the value the call before resolved, $KEY and $IV are the
 * app's AES key and IV (the JavaScript holds them too). -Dpermission=denied leaves the location
 * permission denied; -Dwait=seconds bounds the wait for each promise (5).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * The world around the app: the started app and its modules, the Bluetooth radio with the
     * stand-in terminal at whatever address is dialled and found by a scan, the location permission,
     * and the updater app that answers checkUpdate.
     */
    public static class World {
        /**
         * The serial port profile UUID, the same one ConnectionFactory uses for the app's RFCOMM
         * socket.
         */
        public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        public final Application application;
        public final Activity activity;
        public final ReactContext reactContext;
        public final PosTerminal terminal = new PosTerminal();
        /**
         * Every event emitted through RCTDeviceEventEmitter, as "name data", in the order emitted.
         */
        public final List<String> events = new ArrayList<>();
        private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        /**
         * Discards everything until run() points it at System.out.
         */
        private Consumer<String> out = line -> { };
        /**
         * Set by the first discovery seen and never cleared, so only the first scan in a World
         * finds the terminal.
         */
        private boolean announced;
        /**
         * The last permission request reported, as Arrays.toString of its permissions, so each new
         * request prints once.
         */
        private String askedPermission;

        public World(boolean locationGranted) throws Exception {
            // setup() takes the activity through create, start and resume, which brings up the
            // application and its ReactNativeHost before the context is read below.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            application = activity.getApplication();
            reactContext = ((ReactApplication) application).getReactNativeHost()
                    .getReactInstanceManager().getCurrentReactContext();
            // Registered before any call is made, so every event a module emits is both recorded
            // and printed.
            reactContext.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
                events.add(name + " " + data);
                out.accept("event " + name + " " + data);
            });
            // Granted before any module runs, so a permission check sees it; with false the
            // location permissions stay denied for the whole run.
            if (locationGranted) {
                shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION);
            }
            adapter.enable();
            BluetoothSocket socket = adapter.getRemoteDevice(terminal.getAddress())
                    .createRfcommSocketToServiceRecord(SERIAL_PORT);
            // The terminal reads the socket's output sink and writes into its input feeder, so it
            // sees what is sent on this socket and answers on it.
            terminal.start(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        }

        public NativeModule module(String name) {
            return reactContext.getNativeModule(name);
        }

        /** Makes the stand-in terminal the device's single ICaldeRio service. */
        public static void installIpcService(Application application, PosTerminal terminal) {
            // Registers the component, gives it an intent filter whose action is the ICaldeRio
            // class name so an intent with that action resolves to it, and makes bindService to it
            // connect to the terminal.
            ComponentName service = new ComponentName("standin", "standin.PosTerminalService");
            shadowOf(application.getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(application.getPackageManager()).addIntentFilterForService(service,
                    new IntentFilter(ICaldeRio.class.getName()));
            shadowOf(application).setComponentNameAndServiceForBindService(service, terminal.asService());
        }

        /** Lets the app's threads and timers run for about the given milliseconds. */
        public void run(long millis) throws InterruptedException {
            // Each step takes at least 20 ms of real time, so run(100) makes about five steps. The
            // main looper's clock advances 10 ms per step, so a main-thread delay of N ms needs
            // about N/10 steps.
            for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
                step();
            }
        }

        /** Runs until the promise settles or the seconds pass; false if it did not settle. */
        public boolean await(Result result, long seconds) throws InterruptedException {
            // Settled is checked first, so an already settled call returns true without a step; a
            // promise that never settles returns false once the seconds pass.
            for (long end = System.currentTimeMillis() + seconds * 1000; !result.settled; ) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                step();
            }
            return true;
        }

        private void step() throws InterruptedException {
            // Advances the main looper's clock by 10 ms and runs what is due there, such as
            // receivers and postDelayed timers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            answer();
            // Real time for the modules' own threads, which idling the looper does not run.
            Thread.sleep(10);
        }

        /** What the world does when the app asks something of it. */
        private void answer() {
            // While the app is discovering, the terminal is announced as found, with its name,
            // through the ACTION_FOUND broadcast that BluetoothScanner listens for.
            if (adapter.isDiscovering() && !announced) {
                announced = true;
                BluetoothDevice device = adapter.getRemoteDevice(terminal.getAddress());
                shadowOf(device).setName(terminal.getName());
                application.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
            ShadowActivity shadowActivity = shadowOf(activity);
            // The request is only reported; nothing here grants or denies it, so the grant state
            // stays as the constructor left it.
            String permission = shadowActivity.getLastRequestedPermission() == null ? null
                    : Arrays.toString(shadowActivity.getLastRequestedPermission().requestedPermissions);
            if (permission != null && !permission.equals(askedPermission)) {
                askedPermission = permission;
                out.accept("asked for permission " + permission);
            }
            // Takes the next activity started for result; one with another action is consumed and
            // left unanswered.
            ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
            if (started != null && "mn.mid.edc.ACTION_UPDATE".equals(started.intent.getAction())) {
                // The updater's answer is result code 200 with the extra "result" taken from
                // -Dupdate, or "up to date".
                shadowActivity.receiveResult(started.intent, 200,
                        new Intent().putExtra("result", System.getProperty("update", "up to date")));
            }
        }

        public String askedPermission() {
            return askedPermission;
        }

        /**
         * Calls a module's @ReactMethod as the JavaScript bridge would, with the arguments converted
         * to its parameter types and a promise last where it takes one.
         */
        public Result call(String moduleName, String methodName, String... args) throws Exception {
            NativeModule module = module(moduleName);
            if (module == null) {
                throw new IllegalArgumentException("no module " + moduleName);
            }
            // The first public method with this name and @ReactMethod is used; with overloads,
            // which comes first depends on the order getMethods returns.
            for (Method method : module.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                    Class<?>[] types = method.getParameterTypes();
                    Result result = new Result();
                    Object[] values = new Object[types.length];
                    int given = 0;
                    // Promise parameters get the Result; the others take the arguments in order.
                    // For (String, int, Promise) and the args "a" "3", the values are ["a", 3,
                    // result]. Extra arguments are ignored, and too few throw with the parameter
                    // types.
                    for (int i = 0; i < types.length; i++) {
                        if (types[i] == Promise.class) {
                            values[i] = result;
                        } else if (given < args.length) {
                            String arg = args[given++];
                            // Only int, double and boolean are parsed; any other parameter gets
                            // the string as it stands. Boolean.parseBoolean gives false for
                            // anything but "true" in any case, and a bad number throws
                            // NumberFormatException out of call().
                            values[i] = types[i] == int.class ? (Object) Integer.parseInt(arg)
                                    : types[i] == double.class ? (Object) Double.parseDouble(arg)
                                    : types[i] == boolean.class ? (Object) Boolean.parseBoolean(arg) : arg;
                        } else {
                            throw new IllegalArgumentException(moduleName + "." + methodName + " takes "
                                    + Arrays.toString(types));
                        }
                    }
                    // A method without a promise counts as settled at once, so await() does not
                    // wait for it.
                    result.settled = !Arrays.asList(types).contains(Promise.class);
                    // An exception from the method arrives wrapped by Method.invoke; run() prints
                    // its cause.
                    method.invoke(module, values);
                    return result;
                }
            }
            throw new IllegalArgumentException("no method " + moduleName + "." + methodName);
        }
    }

    /** The JavaScript side of a promise. */
    public static class Result implements Promise {
        /**
         * Volatile because modules settle promises on their own threads while the test thread
         * polls. Settled is written after the outcome, so once it reads true the value or code is
         * visible.
         */
        public volatile boolean settled;
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        @Override
        public void resolve(Object value) {
            this.value = value;
            settled = true;
        }

        @Override
        public void reject(String code, String message) {
            this.code = code;
            this.message = message;
            settled = true;
        }

        @Override
        public void reject(Throwable throwable) {
            reject("error", String.valueOf(throwable));
        }

        @Override
        public String toString() {
            // A non-null code marks a reject; resolve never sets it.
            return code == null ? "resolve " + value : "reject " + code + " " + message;
        }
    }

    @Test
    public void run() throws Exception {
        // With no calls given, the test prints the usage and passes without starting the app.
        String calls = System.getProperty("calls", "");
        if (calls.trim().isEmpty()) {
            System.out.println("Give the calls to make: -Dcalls=\"Module.method arg ...; ...\"");
            return;
        }
        // Any -Dpermission other than "denied", or none at all, grants the location permissions.
        World world = new World(!"denied".equals(System.getProperty("permission")));
        world.out = System.out::println;
        long wait = Long.parseLong(System.getProperty("wait", "5"));
        // The value the last settled call resolved. It stays unchanged after a timeout or a failed
        // call, and becomes null after a reject or a call without a promise.
        Object last = null;
        // Splitting on ';' comes first, so a quoted argument can't hold a semicolon.
        for (String call : calls.split(";")) {
            List<String> words = new ArrayList<>();
            // A quoted run gives group 1 without its quotes, so '' yields an empty argument; any
            // other run of non-blanks gives group 2. For "M.m 'a b' $_" the words are M.m, a b and
            // $_.
            Matcher word = Pattern.compile("'([^']*)'|(\\S+)").matcher(call);
            while (word.find()) {
                words.add(word.group(1) != null ? word.group(1) : word.group(2));
            }
            if (words.isEmpty()) {
                continue;
            }
            String[] args = words.subList(1, words.size()).toArray(new String[0]);
            for (int i = 0; i < args.length; i++) {
                // $_ becomes String.valueOf(last), which is "null" when nothing has resolved yet.
                args[i] = args[i].equals("$_") ? String.valueOf(last) : args[i].equals("$KEY") ? CryptoConstants.KEY
                        : args[i].equals("$IV") ? CryptoConstants.IV : args[i];
            }
            System.out.println("> " + call.trim());
            // A name with no dot leaves name[1] missing; the ArrayIndexOutOfBoundsException is
            // caught below and printed as a failed call.
            String[] name = words.get(0).split("\\.");
            try {
                Result result = world.call(name[0], name[1], args);
                // Gives the call 100 ms to run and print its events, even when there is no promise
                // to wait for.
                world.run(100);
                if (!result.settled && !world.await(result, wait)) {
                    System.out.println("(no answer within " + wait + " s)");
                    continue;
                }
                // A resolve with null prints nothing.
                if (result.value != null || result.code != null) {
                    System.out.println(result);
                }
                last = result.value;
            } catch (Exception e) {
                System.out.println("call failed: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }
}
