/*
 * The example: plays the uni-app host and runs the calls file named by the system property
 * "calls" (default src/example/resources/calls.txt), printing each callback and event.
 * Run: mvn -q test -Dtest=UniAppHostExample [-Dcalls=path]
 */
package org.talvelix.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSurfaceShadow.class)
public class UniAppHostExample {
    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "src/example/resources/calls.txt");
        UniAppHost host = new UniAppHost(System.out);
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            host.run(line);
        }
    }
}
