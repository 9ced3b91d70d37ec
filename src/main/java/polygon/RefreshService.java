/*
 * Polls devices over the serial link from a single JavaFX Timeline that fires every refreshTime
 * milliseconds. In REFRESH mode each tick sends a config request for the next queued device ID and
 * refills the queue from DeviceService when it empties; the tick intervals add up in
 * requestNewDevicesCountdown, and once that reaches 5000 ms the mode becomes SCAN, which asks for
 * available targets and trucks. The timer runs only while setEnable(true) is in effect and the
 * serial service reports CONFIGURED; an interval change takes effect only through resheduleTimer,
 * which replaces the Timeline.
 */
package polygon;

import bo.LLRequestBuilder;
import bo.XBeeMessage;

import java.util.ArrayList;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.util.Duration;

public class RefreshService implements SerialServiceListener {
    
    private static final RefreshService INSTANCE = new RefreshService();
    /**
     * Milliseconds of accumulated refresh ticks after which a scan is started.
     */
    private static final int REQUEST_NEW_DEVICES_COUNTDOWN_MAX_VALUE = 5000;
    private static final int REQUEST_MIN_INTERVAL = 50;
    private static final int REQUEST_NEW_DEVICES_INTERVAL_1 = 300;
    private static final int REQUEST_NEW_DEVICES_INTERVAL_2 = 100;
    //Main refreshTimer object
    private Timeline refreshTimer;
    //deviceIDs for refresh
    private ArrayList<Integer> devicesIDs = new ArrayList<>();
    private boolean isEnabled = false;
    private boolean canBeEnabled = false;
    //refresh time
    private int refreshTime = REQUEST_MIN_INTERVAL;
    //countdown timer
    private int requestNewDevicesCountdown;
    //refresh mode enumeration
    enum RefereshMode {
        SCAN,
        REFRESH
    }
    //current refresh mode
    private RefereshMode mode = RefereshMode.REFRESH;
    
    public static RefreshService getInstance() {
        return INSTANCE;
    }

    //Enable service
    public void setEnable(boolean state) {
        isEnabled = state;
        updateRefresTimer();
    }
    
    private RefreshService() {
        //zerification
        this.requestNewDevicesCountdown = 0;
        //reshedule
        resheduleTimer();
    }
    
    /**
     * Each call stops and drops the old Timeline and builds a new one at the current refreshTime,
     * so a new interval applies only after this runs; the new timer starts only if
     * updateRefresTimer allows it.
     */
    private void resheduleTimer() {
        //stop if it has started
        if (refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer = null;
        }
        //Initialise
        refreshTimer = new Timeline(new KeyFrame(Duration.millis(refreshTime), event -> {
            Platform.runLater(() -> {
                switch (mode) {
                    //SCAN MODE
                    case SCAN:
                        //chech countdown
                        if (requestNewDevicesCountdown >= REQUEST_NEW_DEVICES_COUNTDOWN_MAX_VALUE) {
                            //request new devices
                            SerialService.getInstance().sendMessage(LLRequestBuilder.getAvailableTargetsAndTrucks(), SerialService.MessagePrio.LO);
                            //set new refresh interval & zerifficate countdown
                            refreshTime = REQUEST_NEW_DEVICES_INTERVAL_1;
                            requestNewDevicesCountdown = 0;
                            //Check availability of devices
                            DeviceService.getInstance().updateDevicesAvailability();
                            //reshedule
                            resheduleTimer();
                        } else {
                            //request new devices
                            SerialService.getInstance().sendMessage(LLRequestBuilder.getAvailableTargetsAndTrucks(), SerialService.MessagePrio.LO);
                            //set new refresh interval
                            refreshTime = REQUEST_NEW_DEVICES_INTERVAL_2;
                            //change mode to refresh
                            mode = RefereshMode.REFRESH;
                            //reshedule
                            resheduleTimer();
                        }
                        break;
                    //REFRESH MODE
                    case REFRESH:
                        //add to countdown
                        requestNewDevicesCountdown += refreshTime;
                        // The switch applies on the next tick; this tick still sends its config
                        // request. Example: four devices at 250 ms reach 5000 after 20 ticks.
                        if (requestNewDevicesCountdown >= REQUEST_NEW_DEVICES_COUNTDOWN_MAX_VALUE) {
                            mode = RefereshMode.SCAN;
                        }
                        //request
                        if (!devicesIDs.isEmpty()) {
                            SerialService.getInstance().sendMessage(LLRequestBuilder.getConfigForTargetAndTruck(devicesIDs.get(0)), SerialService.MessagePrio.LO);
                            devicesIDs.remove(0);
                        }
                        //if there are no devices to refresh- fill again
                        if (devicesIDs.isEmpty()) {
                            //fill devices IDS ArrayList
                            devicesIDs = DeviceService.getInstance().getIdsForConfiguredDevices();
                            //set new refresh time
                            refreshTime = (int) Math.max(REQUEST_MIN_INTERVAL, 1000.0 / Math.max(1, devicesIDs.size()));
                            //reshedule after adding new
                            resheduleTimer();
                        }
                        break;
                }
            });
        }));
        refreshTimer.setCycleCount(Timeline.INDEFINITE);
        //play or pause
        updateRefresTimer();
    }
    
    private void updateRefresTimer() {
        if (isEnabled && canBeEnabled) {
            refreshTimer.play();
        } else {
            refreshTimer.stop();
        }
    }
    
    @Override
    public void serialServiceDidReceiveMessage(XBeeMessage message) {
        
    }
    
    @Override
    public void serialServiceDidChangeState(SerialWorker.SerialState state) {
        // Any state other than CONFIGURED stops the timer, whatever setEnable was given.
        canBeEnabled = (state == SerialWorker.SerialState.CONFIGURED);
        updateRefresTimer();
    }

}
