/*
 * Robolectric tests for the core service. They cover four areas: MRGService.init tracking the
 * application context and the current activity through lifecycle events; a packet going through
 * MRGSTransferManager to a local MRGSServer, with its answer or failure reaching a registered
 * delegate; MRGSJson and MRGSList round trips in memory and on disk; and query encoding in
 * MRGS.formatForHTTP. The network test opens the server on the port of
 * MRGService.getMRGSHost().getAPI(), so init has to run first. await drives the main looper while
 * a test waits for a result.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import mrgsserver.MRGSServer;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceTest {
    /**
     * Set only by the network test, which nulls it after stopping it by hand so that stopServer
     * skips it.
     */
    private MRGSServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Idles the main looper until the condition holds, at most 10 s. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give the 10 s limit; each round runs pending main-looper
        // work, so callbacks posted there can run while the test waits.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a condition met in the last round
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void initFollowsTheActivityLifecycle() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.init(game);
        assertSame(RuntimeEnvironment.getApplication(), MRGService.getAppContext());
        assertSame(game, MRGService.instance().getCurrentActivity());
        assertTrue(MRGService.instance()._isAppActive);

        // With no further init call, a second activity becomes current, and its pause and resume
        // switch _isAppActive, so the service follows activities it was never handed.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        assertSame(other.get(), MRGService.instance().getCurrentActivity());
        other.pause();
        assertFalse(MRGService.instance()._isAppActive);
        other.resume();
        assertTrue(MRGService.instance()._isAppActive);
    }

    @Test
    public void packetReachesTheServerAndItsAnswerTheDelegate() throws Exception {
        MRGService.init(Robolectric.buildActivity(Activity.class).setup().get());
        // The port is read after init, because the API host comes from the service.
        server = new MRGSServer(android.net.Uri.parse(MRGService.getMRGSHost().getAPI()).getPort());
        final AtomicReference<String> answer = new AtomicReference<>();
        final AtomicReference<String> failure = new AtomicReference<>();
        final AtomicReference<MRGSMap> answeredPacket = new AtomicReference<>();
        MRGSTransferManager.addDelegate(new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String data, MRGSMap packet) {
                if (!data.contains("Ping")) return; // init also sends GDPRVersion
                answer.set(data);
                answeredPacket.set(packet);
            }

            @Override
            public void uploadFailed(MRGSMap getParams, String errorText, MRGSMap packet) {
                // uploadFailed gets the GET params on their own, so matching is done on their
                // action; other packets sent during init are ignored.
                if (!"Ping".equals(getParams.get("action"))) return;
                failure.set(getParams.get("action") + ": " + errorText);
            }
        });
        // The GET and POST maps become the query and the body; the values hold a space, & and =
        // and a nested map, to test escaping and bracketed keys such as product[price].
        MRGSMap packet = new MRGSMap()
                .addObject("GET", new MRGSMap().addObject("action", "Ping").addObject("sq", "sku 1"))
                .addObject("POST", new MRGSMap().addObject("receipt", "a&b=c")
                        .addObject("product", new MRGSMap().addObject("price", 0.99)));
        MRGSTransferManager.addToSendingBuffer(packet);
        await(() -> answer.get() != null);

        assertEquals("Ping", MRGSJson.mapWithString(answer.get()).get("action"));
        // The delegate must get back the same packet instance that was buffered.
        assertSame(packet, answeredPacket.get());
        // The server records every request, init's own included, so the Ping request is picked out
        // by its action.
        MRGSServer.Received received = server.received().stream()
                .filter(r -> "Ping".equals(r.get.get("action"))).findFirst().get();
        assertEquals("sku 1", received.get.get("sq"));
        assertEquals("a&b=c", received.post.get("receipt"));
        // The double 0.99 arrives as its decimal text.
        assertEquals("0.99", received.post.get("product[price]"));

        server.stop();
        server = null;
        // With the server down, resending the same packet must end in uploadFailed with text
        // prefixed by the action.
        MRGSTransferManager.addToSendingBuffer(packet);
        await(() -> failure.get() != null);
        assertTrue(failure.get().startsWith("Ping: "));
    }

    @Test
    public void jsonKeepsNestedMapsAndLists() {
        MRGSList list = new MRGSList();
        list.add(1);
        list.add(new MRGSMap().addObject("deep", true));
        // Cyrillic text, a list holding a map, and a null value check that toString yields JSON
        // which mapWithString restores with its types and null keys kept.
        MRGSMap map = new MRGSMap().addObject("name", "игрок").addObject("items", list).addObject("none", null);

        MRGSMap back = MRGSJson.mapWithString(map.toString());
        MRGSList items = (MRGSList) back.get("items");
        assertEquals("игрок", back.get("name"));
        assertEquals(1, items.get(0));
        assertEquals(true, ((MRGSMap) items.get(1)).get("deep"));
        assertTrue(back.containsKey("none"));
        // Input that does not parse gives null rather than throwing.
        assertEquals(null, MRGSJson.mapWithString("not json"));
    }

    @Test
    public void listIsKeptOnDiskAndReadBack() {
        String path = MRGSFileManager.getWritableAppPath(RuntimeEnvironment.getApplication()) + "list.buf";
        // Opening a file that does not exist yet gives null.
        assertEquals(null, MRGSList.open(path));
        MRGSList list = new MRGSList();
        // A string that looks like JSON must come back as a string, not as a map.
        list.add("{\"id\":1}");
        list.add(new MRGSMap().addObject("id", 2));
        assertTrue(list.save(path));

        MRGSList read = MRGSList.open(path);
        assertNotNull(read);
        assertEquals("{\"id\":1}", read.get(0));
        assertEquals(2, ((MRGSMap) read.get(1)).get("id"));
        // The file is removed so that the null check at the top still holds on a later run.
        assertTrue(new File(path).delete());
    }

    @Test
    public void formatForHTTPEncodesValuesAndNestsKeys() {
        MRGSMap params = new MRGSMap()
                .addObject("q", "a b&c=d")
                .addObject("user", new MRGSMap().addObject("id", 7))
                .addObject("tags", Arrays.asList("x", "y"));
        String query = MRGS.formatForHTTP(params, null);
        // Four pairs: q, user[id], and one for each element of tags.
        assertEquals(4, query.split("&").length);
        // A space becomes +, and & and = are percent-encoded, so a value cannot split the query.
        assertTrue(query.contains("q=a+b%26c%3Dd"));
        // Nested map keys are written as user[id], with the brackets percent-encoded.
        assertTrue(query.contains("user%5Bid%5D=7"));
        // List elements get index keys in list order.
        assertTrue(query.contains("tags%5B0%5D=x&tags%5B1%5D=y"));
        // A non-null second argument wraps the key as p[k].
        assertEquals("p%5Bk%5D=v", MRGS.formatForHTTP(new MRGSMap().addObject("k", "v"), "p"));
    }
}
