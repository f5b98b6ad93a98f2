/*
 * Drives the app's React Native modules by name through AppStart.World, which builds
 * MainApplication and MainActivity, and checks the promise each call settles with. Before every
 * test the CaldeRioManager and IpcClient singletons are nulled and a fresh World is built, so no
 * connection carries over from an earlier test. The call helper waits for the promise to settle.
 * Tests that must run the looper, or look at a promise still pending, use world.call and world.run
 * directly. The Bluetooth and Pos tests talk to world.terminal, whose stored tag data shows what
 * the app sent it.
 */
package mn.mid.mpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import androidx.test.platform.app.InstrumentationRegistry;

import app.crypto.config.CryptoConstants;
import calderio.manager.CaldeRioManager;
import ecr.protocol.ByteUtils;
import sdk.pos.core.transport.IpcClient;

/**
 * One test a job, through the modules that the app's ReactNativeHost created at start, with the
 * stand-in terminal and the world that the start gives.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Rebuilt by startApp before every test; it holds the application, activity, React context,
     * terminal, recorded events and each call's Result.
     */
    private AppStart.World world;

    /** The app's singletons outlive a test in Robolectric's reused sandbox; each test starts afresh. */
    public static void resetSingletons() throws Exception {
        // Each listed class must declare a static field named exactly instance: a missing one
        // throws NoSuchFieldException, and a final one makes set throw IllegalAccessException.
        // Passing null as the target is how a static field is written. DeviceConnectorTest calls
        // this as well, which is why it is public static.
        for (Class<?> type : new Class<?>[]{CaldeRioManager.class, IpcClient.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Before
    public void startApp() throws Exception {
        // The reset comes before the World is built, so nothing the new World creates finds an
        // instance left by an earlier test.
        resetSingletons();
        world = new AppStart.World(true);
    }

    /**
     * Fails the test if world.await reports the promise unsettled after its wait of 10. It returns
     * the same Result so that calls can be chained.
     */
    private AppStart.Result settle(AppStart.Result result) throws Exception {
        assertTrue("promise settled", world.await(result, 10));
        return result;
    }

    /**
     * Only for promises that settle without further looper time; the search and cancelled-update
     * tests call world.call directly and settle later.
     */
    private AppStart.Result call(String module, String method, String... args) throws Exception {
        return settle(world.call(module, method, args));
    }

    @Test
    public void startCreatesTheFourModulesForTheMainActivity() {
        assertTrue(world.application instanceof MainApplication);
        for (String name : new String[]{"Pos", "BluetoothModule", "AesCrypto", "Update"}) {
            assertNotNull(name, world.module(name));
        }
        // getCurrentActivity returns only what onHostResume last stored, so this holds once the
        // activity has been resumed and not yet paused.
        assertTrue(world.activity instanceof MainActivity);
        assertEquals(world.activity, world.reactContext.getCurrentActivity());
    }

    @Test
    public void encryptGivesBase64OfTheTextAndSuffixUnderTheAppKey() throws Exception {
        // The text alone is 78 UTF-8 bytes, since each Cyrillic letter takes two. With padding the
        // ciphertext is at least 80 bytes, so its Base64 is at least 108 characters, enough to
        // wrap.
        String text = "Сайн байна уу, a text long enough to take more than one Base64 line";
        String encrypted = (String) call("AesCrypto", "encrypt", text).value;
        // This is what shows the output is line-wrapped Base64. It is also why the decode below
        // uses the MIME decoder: the basic decoder rejects line breaks.
        assertTrue(encrypted.contains("\n"));

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // getBytes uses the default charset; the key's bytes must be 16, 24 or 32 long and the
        // IV's 16, or init throws.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CryptoConstants.KEY.getBytes(), "AES"),
                new IvParameterSpec(CryptoConstants.IV.getBytes()));
        byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(encrypted));
        // The test expects CryptoConstants.SUFFIX inside the plaintext, appended to the text
        // before encryption.
        assertEquals(text + CryptoConstants.SUFFIX, new String(plain, StandardCharsets.UTF_8));
    }

    @Test
    public void decryptReversesEncryptAndRejectsWhatIsNotBase64() throws Exception {
        for (String text : new String[]{"hello", "1000.00"}) {
            String encrypted = (String) call("AesCrypto", "encrypt", text).value;
            // Unlike encrypt, decrypt takes the key and IV as arguments. It returns the suffix
            // with the text, not stripped.
            AppStart.Result decrypted = call("AesCrypto", "decrypt", encrypted, CryptoConstants.KEY, CryptoConstants.IV);
            assertEquals(text + CryptoConstants.SUFFIX, decrypted.value);
        }
        // '*' is outside the Base64 alphabet, so the decrypt promise is rejected with code error
        // instead of resolving.
        assertEquals("error", call("AesCrypto", "decrypt", "not*base64", CryptoConstants.KEY, CryptoConstants.IV).code);
    }

    @Test
    public void searchDeviceFindsTheTerminalAndStopSearchEndsTheScan() throws Exception {
        AppStart.Result search = world.call("BluetoothModule", "searchDevice");
        // The search promise is taken before any world time passes, and running 300 lets the scan
        // report the terminal.
        world.run(300);
        assertTrue(world.events.contains("discover {name=" + world.terminal.getName()
                + ", id=" + world.terminal.getAddress() + "}"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // Finding a device does not settle the search; the promise stays pending for as long as
        // discovery runs.
        assertFalse(search.settled);

        world.call("BluetoothModule", "stopSearch");
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // world.call returns at once, yet the search promise is already settled: ending the scan
        // is what resolves it.
        assertTrue("the search resolves when the scan ends", search.settled);
    }

    @Test
    public void searchDeviceAsksForTheLocationPermissionWhenItIsDenied() throws Exception {
        // Both location permissions are denied, but the assertion below expects the module to ask
        // only for the coarse one.
        shadowOf(world.application).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        AppStart.Result search = world.call("BluetoothModule", "searchDevice");
        world.run(100);
        assertEquals("[android.permission.ACCESS_COARSE_LOCATION]", world.askedPermission());
        // The search is rejected with 100, and discovery is never started.
        assertEquals("100", settle(search).code);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void connectDeviceResolvesZeroOrRejectsAnEmptyAddress() throws Exception {
        AppStart.Result empty = call("BluetoothModule", "connectDevice", "D180", "");
        // The code 9001 matches what DeviceConnector gives an empty Bluetooth address.
        assertEquals("9001", empty.code);

        // assertEquals boxes 0 to an Integer, so the promise must resolve with an Integer 0, not a
        // Long or a String.
        assertEquals(0, call("BluetoothModule", "connectDevice", "D180", world.terminal.getAddress()).value);
    }

    @Test
    public void isConnectedAndTheConnectedNameAndAddress() throws Exception {
        assertEquals(false, call("BluetoothModule", "isConnected").value);
        call("BluetoothModule", "connectDevice", "D180", world.terminal.getAddress());

        assertEquals(true, call("BluetoothModule", "isConnected").value);
        // Pos reports the link made through BluetoothModule, so the two modules see one
        // connection.
        assertEquals(true, call("Pos", "isConnected").value);
        assertEquals("D180", call("BluetoothModule", "getConnectedDeviceName").value);
        assertEquals(world.terminal.getAddress(), call("BluetoothModule", "getConnectedDeviceMac").value);
    }

    /**
     * The transaction sends the amount and asks for the card; its query filter is one of the first
     * commit's blank values, so the query is refused with 9001 and the transaction stops there.
     */
    @Test
    public void transactSendsTheAmountThenStopsAtTheBlankQueryFilter() throws Exception {
        // DF02 is read before the transaction so that its change can be checked at the end.
        call("BluetoothModule", "connectDevice", "D180", world.terminal.getAddress());
        byte[] ksn = world.terminal.getData("DF02");
        // Records exceptions that escape any thread during the transaction. CopyOnWriteArrayList
        // is used because a worker thread may add while the test thread reads.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));

        AppStart.Result result = call("Pos", "transact", "1000");
        world.run(300);
        // The earlier handler is restored before the assertions, so a failed assertion below
        // leaves no recording handler behind.
        Thread.setDefaultUncaughtExceptionHandler(handler);

        assertEquals("9001", result.code);
        assertEquals("the task stops at the rejection", Collections.emptyList(), uncaught);
        assertTrue(world.events.contains("onMessage {message=Картаа уншуулна уу!}"));
        // 9F02 holds the amount as twelve digits, two per byte, so the argument 1000 becomes
        // 000000001000 in six bytes.
        assertEquals("000000001000", ByteUtils.toHex(world.terminal.getData("9F02")));
        // The EMV transaction type 9C must be the single byte 00.
        assertArrayEquals(new byte[]{0x00}, world.terminal.getData("9C"));
        // The transaction must change the value under DF02, so it differs from the copy read
        // before it.
        assertNotEquals(ByteUtils.toHex(ksn), ByteUtils.toHex(world.terminal.getData("DF02")));
    }

    @Test
    public void checkUpdateResolvesWithTheUpdatersResult() throws Exception {
        AppStart.Result result = call("Update", "checkUpdate", "mpay", "1.0.0");
        // The module resolves with a WritableMap, and toHashMap copies it so that its result entry
        // can be read.
        assertEquals("up to date", ((Map<?, ?>) ((com.facebook.react.bridge.WritableMap) result.value).toHashMap()).get("result"));
    }

    @Test
    public void checkUpdateRejectsWhenTheUpdaterCancelsOrNoActivityIsShown() throws Exception {
        AppStart.Result cancelled = world.call("Update", "checkUpdate", "mpay", "1.0.0");
        // The module started an activity for a result. The cancelled reply goes through
        // ReactActivity.onActivityResult and ReactInstanceManager to every ActivityEventListener
        // of the ReactContext.
        ShadowActivity.IntentForResult started = shadowOf(world.activity).getNextStartedActivityForResult();
        shadowOf(world.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED is 0, so the rejection code is "0".
        assertEquals(String.valueOf(Activity.RESULT_CANCELED), settle(cancelled).code);

        // Pausing runs ReactActivity.onPause, which clears the context's current activity, so
        // checkUpdate finds no activity and rejects with 300.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(world.activity);
        assertEquals("300", call("Update", "checkUpdate", "mpay", "1.0.0").code);
    }
}
