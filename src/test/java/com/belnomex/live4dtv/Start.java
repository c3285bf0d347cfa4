package com.belnomex.live4dtv;

import dataserver.DataServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the data server and the app, prints the screen, then
 * performs the steps of the "steps" property in order, printing the screen after each. With
 * -DserverLate=true the data server starts only after the first screen, which shows the popup.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        AppDriver app;
        if (Boolean.getBoolean("serverLate")) {
            int port = AppDriver.freePort();
            app = AppDriver.launch("http://127.0.0.1:" + port + "/sg4djson.jsp");
            System.out.println("== started ==\n" + app.screen());
            app.server = new DataServer(port);
        } else {
            app = AppDriver.start();
            System.out.println("== started ==\n" + app.screen());
        }
        try {
            for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
                if (!step.isEmpty()) {
                    app.step(step);
                    System.out.println("== " + step + " ==\n" + app.screen());
                }
            }
        } finally {
            app.stop();
        }
    }
}
