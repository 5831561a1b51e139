/*
 * Drives the config-service client: prints a bucket, then its updates, deletion and disconnection
 * for a minute. Run against the config service or its stand-in in stubs/configserver:
 *   java -cp target/schema-repo.jar examples/ConfigClientExample.java HOST PORT BUCKET
 */
import ch.qos.logback.classic.Level;
import com.flipkart.kloud.config.Bucket;
import com.flipkart.kloud.config.BucketUpdateListener;
import com.flipkart.kloud.config.ConfigClient;
import com.flipkart.kloud.config.DynamicBucket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints the bucket once, then leaves the listener to report changes until the sleep ends.
 */
public class ConfigClientExample {
    public static void main(String[] args) throws Exception {
        // without a logback.xml on the class path, logback prints every DEBUG line
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        // Expects HOST PORT BUCKET. A missing argument throws ArrayIndexOutOfBoundsException, and
        // a non-numeric port throws NumberFormatException.
        ConfigClient client = new ConfigClient(args[0], Integer.parseInt(args[1]), 1);
        String name = args[2];

        DynamicBucket bucket = client.getDynamicBucket(name);
        System.out.println("Bucket " + name + " version " + bucket.getVersion() + ": " + bucket.getKeys());
        // The listener is added after the first print, so it reports only what the service sends
        // from here on.
        bucket.addListener(new BucketUpdateListener() {
            @Override
            public void updated(Bucket oldBucket, Bucket newBucket) {
                System.out.println("Updated " + oldBucket.getVersion() + " -> " + newBucket.getVersion() + ": "
                        + newBucket.getKeys());
            }

            @Override
            public void deleted(String bucketName) {
                System.out.println("Deleted " + bucketName);
            }

            @Override
            public void disconnected(String bucketName, Exception exception) {
                System.out.println("Disconnected " + bucketName + ": " + exception.getMessage());
            }

            @Override
            public void connected(String bucketName) {
                System.out.println("Connected " + bucketName);
            }
        });

        // Reads the bucket at version 1, once; unlike the dynamic bucket it does not follow
        // updates.
        Bucket first = client.getBucket(name, 1);
        System.out.println("Version 1: " + first.getKeys());

        System.out.println("Waiting 60 seconds for changes");
        // The sleep keeps main alive so listener output can appear; shutdown then stops the
        // client.
        Thread.sleep(60000);
        client.shutdown();
    }
}
