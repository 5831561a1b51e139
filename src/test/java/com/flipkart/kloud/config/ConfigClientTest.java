/*
 * Integration tests for ConfigClient against an in-process ConfigServer on a port picked at
 * startup. One server and one client are shared by all tests, and each test works on a bucket name
 * of its own so other tests' writes don't reach it. Data moves from server.put into
 * version-numbered buckets, which the client reads through getDynamicBucket or getBucket. Listener
 * tests wait on CountDownLatches that the client's callbacks count down, so every such wait has a
 * time bound. The last three tests need no server: they check name validation, typed getter
 * conversions and Bucket equality on buckets decoded straight from JSON.
 */
package com.flipkart.kloud.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.flipkart.kloud.config.error.ConfigServiceException;
import com.flipkart.kloud.config.error.NotFoundException;
import com.flipkart.kloud.config.utils.JSON;

import configserver.ConfigServer;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives ConfigClient against the config service's stand-in, started in-process on a free port.
 */
public class ConfigClientTest {
    /**
     * Created once in startServer and reused by every test; only
     * listenersSeeTheServerGoAndComeBack builds its own server and client.
     */
    private static ConfigServer server;
    private static ConfigClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 asks the OS for any free port; getPort then reports the port that was actually
        // bound, and the client is built from that.
        server = new ConfigServer(0);
        server.start();
        client = new ConfigClient("localhost", server.getPort(), 1);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String bucketName() {
        // A nanoTime suffix gives each test a fresh bucket on the shared server, so versions and
        // listeners start clean.
        return "bucket-" + System.nanoTime();
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        // Turns a missing callback into a test failure after 15 seconds instead of a hang.
        assertTrue("listener was not called in time", latch.await(15, TimeUnit.SECONDS));
    }

    @Test
    public void readsTheLatestBucketThroughTypedGettersAndCachesIt() throws Exception {
        String name = bucketName();
        server.put(name, "{\"count\":1}");
        // Two puts leave the latest version at 2, so the assertions show getDynamicBucket returns
        // the newest version and not the first.
        server.put(name, "{\"count\":42,\"ratio\":0.5,\"enabled\":true,\"label\":\"x\",\"ids\":[1,2]}");
        DynamicBucket bucket = client.getDynamicBucket(name);
        assertEquals(2, bucket.getVersion());
        assertEquals(name, bucket.getMetadata().getName());
        assertEquals(Integer.valueOf(42), bucket.getInt("count"));
        assertEquals(Double.valueOf(0.5), bucket.getDouble("ratio"));
        assertTrue(bucket.getBoolean("enabled"));
        assertEquals("x", bucket.getString("label"));
        assertEquals(Arrays.asList(1, 2), bucket.getIntArray("ids"));
        // The five keys are count, ratio, enabled, label and ids.
        assertEquals(5, bucket.getKeys().size());
        // The same object on a second call shows the dynamic bucket is cached per name and not
        // fetched again.
        assertSame(bucket, client.getDynamicBucket(name));
    }

    @Test
    public void listenersSeeUpdatesAndDeletion() throws Exception {
        String name = bucketName();
        server.put(name, "{\"count\":1}");
        DynamicBucket bucket = client.getDynamicBucket(name);
        CountDownLatch updated = new CountDownLatch(1);
        CountDownLatch deleted = new CountDownLatch(1);
        // The callbacks run off the test thread; the references carry their arguments back, and
        // the latch await makes the values visible here.
        AtomicReference<Bucket> oldBucket = new AtomicReference<>();
        AtomicReference<String> deletedName = new AtomicReference<>();
        bucket.addListener(new BaseBucketUpdateListener() {
            @Override
            public void updated(Bucket before, Bucket after) {
                oldBucket.set(before);
                updated.countDown();
            }

            @Override
            public void deleted(String bucketName) {
                deletedName.set(bucketName);
                deleted.countDown();
            }
        });

        server.put(name, "{\"count\":2}");
        await(updated);
        // The listener's before is the old version-1 snapshot, while the DynamicBucket itself now
        // reports version 2, so it is updated in place.
        assertEquals(1, oldBucket.get().getVersion());
        assertEquals(2, bucket.getVersion());
        assertEquals(Integer.valueOf(2), bucket.getInt("count"));

        server.delete(name);
        await(deleted);
        assertEquals(name, deletedName.get());
        // the cache drops the deleted bucket, so the next call asks the server again
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                client.getDynamicBucket(name);
            } catch (NotFoundException e) {
                break;
            }
            assertTrue("deleted bucket is still cached", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        server.put(name, "{\"count\":3}");
        // After the bucket is recreated, a different object shows the cache built a new entry and
        // did not revive the old one.
        assertNotSame(bucket, client.getDynamicBucket(name));
    }

    @Test
    public void listenersSeeTheServerGoAndComeBack() throws Exception {
        // A private server, so stopping it leaves the shared server running for the other tests.
        ConfigServer own = new ConfigServer(0);
        own.start();
        int port = own.getPort();
        String name = bucketName();
        own.put(name, "{\"count\":1}");
        DynamicBucket bucket = new ConfigClient("localhost", port, 1).getDynamicBucket(name);
        CountDownLatch disconnected = new CountDownLatch(1);
        CountDownLatch connected = new CountDownLatch(1);
        bucket.addListener(new BaseBucketUpdateListener() {
            @Override
            public void disconnected(String bucketName, Exception exception) {
                disconnected.countDown();
            }

            @Override
            public void connected(String bucketName) {
                connected.countDown();
            }
        });

        own.stop();
        await(disconnected);
        // connected must not have fired while the server is down.
        assertEquals(1, connected.getCount());
        // Reusing the same port lets the client reach the new server at the address it already
        // knows; the new server's store is empty, so the bucket is put again.
        ConfigServer restarted = new ConfigServer(port);
        restarted.start();
        try {
            restarted.put(name, "{\"count\":1}");
            await(connected);
        } finally {
            restarted.stop();
        }
    }

    @Test
    public void otherClientsShutdownsLeaveWatchesWorking() throws Exception {
        String name = bucketName();
        server.put(name, "{\"count\":1}");
        // as many as the shared pool has threads, each shut down while it watches the bucket
        for (int i = 0; i < 20; i++) {
            ConfigClient other = new ConfigClient("localhost", server.getPort(), 1);
            other.getDynamicBucket(name);
            other.shutdown();
        }
        CountDownLatch updated = new CountDownLatch(1);
        // The shared client is asked after the 20 other clients have shut down, and it must still
        // deliver the update.
        client.getDynamicBucket(name).addListener(new BaseBucketUpdateListener() {
            @Override
            public void updated(Bucket before, Bucket after) {
                updated.countDown();
            }
        });
        server.put(name, "{\"count\":2}");
        await(updated);
    }

    @Test
    public void fetchesAFixedVersionOnceAndRefusesUnknownOnes() throws Exception {
        String name = bucketName();
        server.put(name, "{\"count\":1}");
        server.put(name, "{\"count\":2}");
        // Version 1 is still readable after version 2 exists.
        Bucket first = client.getBucket(name, 1);
        assertEquals(1, first.getVersion());
        assertEquals(Integer.valueOf(1), first.getInt("count"));
        // The same object on a repeat call shows fixed versions are cached by name and version.
        assertSame(first, client.getBucket(name, 1));
        assertEquals(Integer.valueOf(2), client.getBucket(name, 2).getInt("count"));
        // Two unknown cases: version 3 of a bucket whose latest version is 2, and version 1 of a
        // bucket that was never created.
        for (String[] unknown : new String[][] {{name, "3"}, {bucketName(), "1"}}) {
            try {
                client.getBucket(unknown[0], Integer.parseInt(unknown[1]));
                fail("found " + Arrays.toString(unknown));
            } catch (NotFoundException e) {
                assertEquals(ConfigServiceException.TYPE.NOT_FOUND, e.getType());
            }
        }
    }

    @Test
    public void refusesInvalidBucketNames() {
        // One character longer than BUCKET_NAME_MAX_LENGTH, the shortest length that must be
        // refused.
        char[] tooLong = new char[Constants.BUCKET_NAME_MAX_LENGTH + 1];
        Arrays.fill(tooLong, 'a');
        // null, blank, an inner space, a slash and an overlong name must each throw
        // IllegalArgumentException with a non-empty message.
        for (String name : new String[] {null, " ", "has space", "slash/name", new String(tooLong)}) {
            try {
                Bucket.validateName(name);
                fail("accepted " + name);
            } catch (IllegalArgumentException e) {
                assertFalse(e.getMessage().isEmpty());
            }
        }
        // Letters, a dot, an underscore, a hyphen and a digit together must pass; any exception
        // here fails the test.
        Bucket.validateName("a.valid_name-1");
    }

    @Test
    public void typedGettersConvertOrRefuseValues() throws Exception {
        // A bucket decoded from JSON with no server, so each getter conversion is tested alone.
        Bucket bucket = JSON.decode("{\"metadata\":{\"name\":\"b\",\"version\":1,"
                + "\"created\":0,\"lastUpdated\":0},\"keys\":{\"text\":\"42\",\"int\":3,\"flag\":\"TRUE\","
                + "\"word\":\"yes\",\"list\":[\"a\"]}}", Bucket.class);
        // The string "42" reads as an int, the int 3 reads as 3.0 or as "3", and "TRUE" reads as
        // true while "yes" reads as false rather than throwing.
        assertEquals(Integer.valueOf(42), bucket.getInt("text"));
        assertEquals(Double.valueOf(3.0), bucket.getDouble("int"));
        assertTrue(bucket.getBoolean("flag"));
        assertFalse(bucket.getBoolean("word"));
        assertEquals("3", bucket.getString("int"));
        assertEquals(Arrays.asList("a"), bucket.getStringArray("list"));
        // A missing key gives null, not an exception.
        assertNull(bucket.getInt("absent"));
        try {
            // Reading a plain string as a list must throw ClassCastException naming the key.
            bucket.getStringArray("text");
            fail("a string read as a list");
        } catch (ClassCastException e) {
            assertTrue(e.getMessage().contains("text"));
        }
        try {
            // A non-numeric string read as an int must throw NumberFormatException naming the
            // value.
            bucket.getInt("word");
            fail("a word read as an int");
        } catch (NumberFormatException e) {
            assertTrue(e.getMessage().contains("yes"));
        }
    }

    @Test
    public void bucketsWithTheSameMetadataDifferByTheirKeys() throws Exception {
        String metadata = "{\"metadata\":{\"name\":\"b\",\"version\":1,\"created\":0,\"lastUpdated\":0},\"keys\":";
        Bucket one = JSON.decode(metadata + "{\"a\":1}}", Bucket.class);
        Bucket two = JSON.decode(metadata + "{\"a\":1,\"b\":2}}", Bucket.class);
        // Equality is checked in both directions, so keys must count whichever side calls equals.
        assertFalse(one.equals(two) || two.equals(one));
        // With equal metadata and equal keys, the two buckets must be equal.
        assertEquals(one, JSON.decode(metadata + "{\"a\":1}}", Bucket.class));
    }
}
