/*
 * Keeps the in-memory lists of targets and trucks and turns each radio message into an add, an
 * update or a confirmation, then tells the registered listeners. Messages from the serial service
 * are queued onto the JavaFX thread, where their handlers change the lists, write the device's
 * JSON file under the store directory and send configuration frames back through SerialService.
 * The JSON files are the lasting copy: dbLoadAll rebuilds both lists from them, and the zip and
 * unzip helpers move them through DeviceServiceFileRepository. A single shared instance holds all
 * of this state.
 */
package polygon;

import bo.CustomExceptions;
import bo.Device;
import bo.DevicePropertyType;
import bo.Target;
import bo.Truck;
import bo.Truck2;
import bo.XBeeMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DeviceService implements SerialServiceListener {

    /**
     * Public and changed in place by this class; callers that read it see every add and remove as
     * it happens.
     */
    public ArrayList<Truck> trucks = new ArrayList<>();
    public ArrayList<Target> targets = new ArrayList<>();

    /**
     * The only instance, since the constructor is private; loadFromDB reaches its state through
     * it.
     */
    private static final DeviceService INSTANCE = new DeviceService();
    public static DeviceService getInstance() { return INSTANCE; }

    /**
     * Listeners are called in the order they were added, and every notify loop here skips null
     * entries.
     */
    private final ArrayList<DeviceServiceListener> listeners = new ArrayList<DeviceServiceListener>();
    public void addListener(DeviceServiceListener listener) {
        listeners.add(listener);
    }
    public boolean removeListener(DeviceServiceListener listener) {
        return listeners.remove(listener); }
    public void removeAllListeners() { listeners.clear(); }


    public void loadFromDB() {
        DeviceService.getInstance().dbLoadAll();
    }

    public void saveDevice(Device device) {
      dbUpdate(device);
    }

    public void deleteDevice(Device device){
        if(device instanceof Target) {
            deleteTarget((Target) device);
        } else if(device instanceof Truck) {
            deleteTruck((Truck) device);
        }
    }

    //Fukcja ta zostala stworzona by zmienic mejsce oraz linie dla danego ustrojstwa
    public Device updateDeviceWhere(int macL, int line, int position) {
        Target target = targets.stream().filter(t -> t.macL == macL).findFirst().orElse(null);
        if (target != null) {
            target.updateConfiguration(
                    target.isConfigured() ? target.address : getNextAddress(),
                            target.isConfigured() ? target.configuration.channel: Settings.getInstance().getChannelNumber(),
                    (byte) line,
                    (byte) position
            );
            dbUpdate(target);
            LogService.writeDeviceUpdate(target.updateString());

            for(DeviceServiceListener l : listeners)
                if(l!=null) l.deviceServiceDidUpdateDevice(target);
            return target;
        }

        Truck truck = trucks.stream().filter(t -> t.macL == macL).findFirst().orElse(null);
        if (truck != null) {
            truck.updateConfiguration(
                    truck.isConfigured() ? truck.address : getNextAddress(),
                            truck.isConfigured() ? truck.configuration.channel: Settings.getInstance().getChannelNumber(),
                    (byte) line,
                    (byte) position
            );
            dbUpdate(truck);
            LogService.writeDeviceUpdate("TRUCK with adr: " + String.format("%03d", truck.address));

            listeners.stream().filter((l)-> { return l!=null; }).forEachOrdered((l) -> { l.deviceServiceDidUpdateDevice(truck); });
            return truck;
        }
        return null;
    }

    //Zmienia dostepnosc do ekranu danego ustrojstwa
    public void updateDevicesAvailability() {
        targets.stream().filter((t)->{ return !t.isAvailable(); })
               .forEach((t)->{
                   for(DeviceServiceListener l : listeners)
                       if(l!=null) l.deviceServiceDidUpdateDevice(t);
               });
        trucks.stream().filter((t)-> { return !t.isAvailable(); })
              .forEach((t)->{
                  for(DeviceServiceListener l : listeners)
                      if(l!=null) l.deviceServiceDidUpdateDevice(t);
              });
    }

    //Metoda zwraca adresy skonfigurowanych urzadzen
    public ArrayList<Integer> getIdsForConfiguredDevices() {
        ArrayList<Integer> devicesIDs = new ArrayList<>();
        targets.forEach((t) -> { if (t.isConfigured()) devicesIDs.add(t.address); });
        trucks.forEach((t) -> { if (t.isConfigured()) devicesIDs.add(t.address); });
        return devicesIDs;
    }

    public boolean isEmpty() {
        return targets.isEmpty() && trucks.isEmpty();
    }

    //metoda zwraca czy wszystkie zdefiniowane devaisy zostaly poprawnie skonfigurowane
    public boolean isSynchronized() {
        ArrayList<Device> devices = new ArrayList<>();
        targets.stream()
                .filter((t)-> { return t.configuration.line > 0; })
                .forEachOrdered((t) -> { devices.add(t); });
        trucks.stream()
                .filter((t)-> { return t.configuration.line > 0; })
                .forEachOrdered((t) -> { devices.add(t); });

        if(devices.stream().noneMatch((d)->{ return !d.isAppliedConfiguration(); })) {
            return true;
        }
        return false;
    }

    public void resetAll() {
        // The settings key is refreshed and saved before the devices reset. Trucks reset before
        // targets.
        Settings.getInstance().refreshSKey();
        Settings.getInstance().save();

        ArrayList<Device> devices = new ArrayList<Device>();
        devices.addAll(trucks);
        devices.addAll(targets);
        for(Device d : devices) d.reset();
    }

    /**
     * Trucks are checked before targets, so if both sit at the same line and position the truck is
     * returned; null when nothing matches.
     */
    public Device getDeviceAt(int line, int position) {
        ArrayList<Device> devices = new ArrayList<>();
        devices.addAll(trucks);
        devices.addAll(targets);

        for(int i=0; i<devices.size(); i++) {
            Device d = devices.get(i);
            if(d.configuration.line == line && d.configuration.position == position) {
                return d;
            }
        }
        return null;
    }

    private DeviceService() { }
    /**
     * Never lowered, so it remembers the highest address it has seen. With addresses 3 and 7
     * present the next address is 8, and it stays 8 even after device 7 is removed.
     */
    private int _address = 0;
    private int getNextAddress() {
        targets.forEach((t) -> _address = _address < t.address ? t.address : _address);
        trucks.forEach((t) -> _address = _address < t.address ? t.address : _address);
        return _address + 1;
    }

    /**
     * Runs on the JavaFX thread. The first two bytes give the address low byte first: data[0]=0x05
     * and data[1]=0x01 give 0x0105 = 261. The third byte picks the handler, and any other value is
     * ignored.
     */
    private void _serialServiceDidReceiveMessage(XBeeMessage message) {
        byte[] data = message.rawDeviceData;
        int address = ((data[1]&0xFF) << 8) + (data[0]&0xFF);
        try {
        switch (data[2])
        {
            case -96: addTruck(new Truck2(data)); break;
            case -86: updateTruck(address, message); break;
            case 24: updateAddress(address); break;
//----------- Devices ----------------------------------------------------------------------------
            case 26: updateTarget(address, message); break;
            case 27: updateTarget(address, message); break;
            case 28: updateTruck(address, message); break;
            case 30: addTarget(new Target(data)); break;
            case 31: addTarget(new Target(data)); break;
            case 32: addTruck(new Truck(data)); break;
        }
        } catch (CustomExceptions.RecognizeException ex) {
            Logger.getLogger(DeviceService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * A known macL adds nothing: the last matching target has its configuration frames resent at
     * HI priority, but only if it already has a nonzero address. A new target is added to the
     * list, saved to a file, and then reported to listeners.
     */
    private void addTarget(Target newT) {
        if (targets.stream().anyMatch((t)->{ return t.macL == newT.macL; })) {
            Target target = null;
            for(Target t: targets) { if(t.macL == newT.macL) target = t; }
            if(target.address != 0) {
                for (byte[] request : target.getConfigData()) {
                    SerialService.getInstance().sendMessage(request, SerialService.MessagePrio.HI);
                }
            }
            return;
        }
        LogService.writeDeviceAdd("NEW TARGET");
        targets.add(newT);
        dbAdd(newT);
        listeners.stream().filter((l)-> { return l!=null; }).forEachOrdered((l) -> {  l.deviceServiceDidAddDevice(newT); });
    }

    /**
     * Same flow as addTarget. Truck2 frames also come here, so both kinds share the trucks list
     * and its macL check.
     */
    private void addTruck(Truck newT) {
        if (trucks.stream().anyMatch((t)->{ return t.macL == newT.macL; })) {
            Truck truck = null;
            for(Truck t: trucks) { if(t.macL == newT.macL) truck = t; }
            if(truck.address != 0) {
                for (byte[] request : truck.getConfigData()) {
                    SerialService.getInstance().sendMessage(request, SerialService.MessagePrio.HI);
                }
            }
            return;
        }
        LogService.writeDeviceAdd("NEW TRUCK");
        dbAdd(newT);
        trucks.add(newT);
        listeners.stream().filter((l)-> { return l!=null; }).forEachOrdered((l) -> { l.deviceServiceDidAddDevice(newT); });
    }

    /**
     * Only a target whose configuration is applied takes status updates; if several share the
     * address, the last one in the list wins. Unknown addresses are ignored without notice.
     */
    private void updateTarget(int address, XBeeMessage message) throws CustomExceptions.RecognizeException {
        Target target = null;
        for(Target t: targets) {
            if(t.address == address && t.isAppliedConfiguration()) {
                target = t;
            }
        }
        if(target == null) { return; }

        target.updateConfig(message.rawDeviceData, message.rssi);
        LogService.writeDeviceUpdate(target.updateString());
        for(DeviceServiceListener l : listeners)
            if(l!=null) l.deviceServiceDidUpdateDevice(target);
    }

    /**
     * Same matching rule as updateTarget, applied to the trucks list.
     */
    private void updateTruck(int address, XBeeMessage message) throws CustomExceptions.RecognizeException {
        Truck truck = null;
        for(Truck t: trucks) {
            if(t.address == address && t.isAppliedConfiguration()) {
                truck = t;
            }
        }
        if(truck == null) { return; }

        truck.updateConfig(message.rawDeviceData, message.rssi);
        LogService.writeDeviceUpdate(truck.updateString());
        for(DeviceServiceListener l : listeners)
            if(l!=null) l.deviceServiceDidUpdateDevice(truck);
    }

    /**
     * Matches by macL, not by identity. The file delete, the list removal and the listener call
     * are queued with Platform.runLater instead of being done inside the forEach.
     */
    private void deleteTarget(Target newT) {
        targets.forEach(target -> {
            if (target.macL == newT.macL) {

                LogService.writeDeviceDel("TARGET");

                Platform.runLater(() -> {
                    dbDel(target);
                    targets.remove(target);
                    listeners.stream().filter((l)-> { return l!=null; }).forEachOrdered((l) -> {  l.deviceServiceDidRemoveDevice(target); });

                });
            }
        } );
    }

    /**
     * Same flow as deleteTarget, applied to the trucks list.
     */
    private void deleteTruck(Truck newT) {
        trucks.forEach(truck -> {
            if (truck.macL == newT.macL) {
                LogService.writeDeviceDel("TRUCK");
                Platform.runLater(() -> {
                    dbDel(truck);
                    trucks.remove(truck);
                    listeners.stream().filter((l) -> {
                        return l != null;
                    }).forEachOrdered((l) -> {
                        l.deviceServiceDidRemoveDevice(truck);
                    });

                });
            }
        } );
    }

    /**
     * Handles a device's reply to a configuration it was sent. Trucks are added first and targets
     * second, so the last match wins; a target beats a truck with the same address.
     */
    private void updateAddress(int address) {
        ArrayList<Device> devices = new ArrayList<Device>();
        Device device = null;
        devices.addAll(trucks);
        devices.addAll(targets);

        for(Device d: devices) {
            if(d.address == address) { device = d; }
        }

        if(device == null) { return; }

        // The configuration has to be confirmed first, because sheduleUpdateRelatedTrucks returns
        // at once for a target that is not yet applied.
        device.confirmSetConfiguration();

        if(device instanceof  Target) {
            sheduleUpdateRelatedTrucks((Target) device);
        }

        dbUpdate(device);
        LogService.writeDeviceConfirm(device.address + "");
        for(DeviceServiceListener l : listeners)
            if(l!=null) l.deviceServiceDidUpdateDevice(device);

    }

    // Po zmianie ustawien targe'ta tagi ciezarowek z tej samej linii rowniez musza aktualizowac swoje ustawienia
    //Wiadomosci wysylane sa w trybie HI
    private void sheduleUpdateRelatedTrucks(Target target) {
        // Trucks are resent their configuration only when this target's truck control is enabled.
        // Only trucks on the same line that already have an applied configuration get it, and each
        // frame repeats Settings.hiRepeaterCount times.
        if (!target.isAppliedConfiguration() || !target.configuration.isTruckControlEnabled) return;

        List<Truck> ts = trucks.stream()
                .filter((truck)-> { return truck.isAppliedConfiguration() && truck.configuration.line == target.configuration.line; })
                .collect(Collectors.toList());

        ts.forEach((truck)->{
            for (byte[] request : truck.getConfigData()) {
                SerialService.getInstance().sendMessage(request, SerialService.MessagePrio.HI, Settings.hiRepeaterCount);
            }
        });
    }

    /**
     * Each device has one file, store/<MAC>.json, named from its formatted MAC property; writing
     * again replaces the earlier contents. IO errors are logged and not passed on.
     */
    private  void dbAdd(Device d) {
        try {
            File root = new File(STORE_DIR);
            if(!root.exists()) {
                root = Files.createDirectories(root.toPath()).toFile();
            }

            String fileName = d.getStringFormattedProperty(DevicePropertyType.MAC);

            try (FileWriter file = new FileWriter(root.getAbsolutePath() + "/" + fileName + ".json"))
            {
                JSONObject json = d.saveToJSON();
                json.writeJSONString(file);
            }
        } catch (IOException ex) {
            Logger.getLogger(DeviceService.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * A missing file is not an error, because deleteIfExists does nothing in that case.
     */
    private  void dbDel(Device d) {
        try {
            File root = new File(STORE_DIR);
            if(!root.exists()) {
                root = Files.createDirectories(root.toPath()).toFile();
            }

            String fileName = d.getStringFormattedProperty(DevicePropertyType.MAC);
            File newDevice = new File(root.getAbsolutePath() + "/" + fileName + ".json");

            Files.deleteIfExists(newDevice.toPath());

        } catch (IOException ex) {
            Logger.getLogger(DeviceService.class.getName()).log(Level.SEVERE, null, ex);
        }

    }
    /**
     * Writes to the same MAC-named path as dbAdd. Unlike dbAdd, it does not create the store
     * directory first.
     */
    private  void dbUpdate(Device d) {
        try {
            File root = new File(STORE_DIR);

            String fileName = d.getStringFormattedProperty(DevicePropertyType.MAC);

            try (FileWriter file = new FileWriter(root.getAbsolutePath() + "/" + fileName + ".json"))
            {
                JSONObject json = d.saveToJSON();
                json.writeJSONString(file);
            }
        } catch (IOException ex) {
            Logger.getLogger(DeviceService.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Listeners are first told every current device is removed, and then both lists are cleared,
     * so the views start empty. Each JSON file is handed to the Target, Truck and Truck2
     * constructors in turn, and each one that does not throw is added through addTarget or
     * addTruck, which also writes its file again. A file that cannot be read or parsed is logged
     * and skipped.
     */
    private void dbLoadAll() {
        ArrayList<Device> devices = new ArrayList<>(targets);
        devices.addAll(trucks);
        devices.forEach((d) -> listeners.forEach((l) -> { if (l != null) l.deviceServiceDidRemoveDevice(d); }));
        targets.clear();
        trucks.clear();
        try (Stream<Path> paths = Files.list(new File(STORE_DIR).toPath())) {
            paths.filter((path)-> path.toString().endsWith(".json"))
                    .forEach((path) -> {
                        try (FileReader reader = new FileReader(path.toFile())) {
                            System.out.println(path.toString());

                            JSONParser parser = new JSONParser();
                            JSONObject jsonObject = (JSONObject) parser.parse(reader);
                            try { Target target = new Target(jsonObject); addTarget(target); }
                            catch (CustomExceptions.RecognizeException ex) {}
                            try { Truck truck = new Truck(jsonObject); addTruck(truck); }
                            catch (CustomExceptions.RecognizeException ex) {}
                            try {Truck2 truck2 = new Truck2(jsonObject); addTruck(truck2);}
                            catch (CustomExceptions.RecognizeException ex) {}

                        } catch (FileNotFoundException ex) {
                            Logger.getLogger(DeviceService.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (IOException ex) {
                            Logger.getLogger(DeviceService.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (ParseException ex) {
                            Logger.getLogger(DeviceService.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    });
        } catch (IOException ex) {
            Logger.getLogger(DeviceService.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The repository clears the files first. The in-memory removals and listener calls are queued
     * on the JavaFX thread, one for each device.
     */
    public void clearDB() {
        DeviceServiceFileRepository repository = new DeviceServiceFileRepository();
        repository.clearDB();

        trucks.forEach((truck)-> deleteTruck(truck));
        targets.forEach((target)-> deleteTarget(target));
    }

    /**
     * Every ".fld" is stripped and one is added back, so "backup" and "backup.fld" both write
     * backup.fld. Returns 0 on success and 1 on any exception.
     */
    public int zipDB(String path) {
        File zipFile = new File(path.replace(fieldExtension,"") + fieldExtension);
        DeviceServiceFileRepository repository = new DeviceServiceFileRepository();
        try {
            repository.zipDBTo(zipFile.getAbsolutePath());
        } catch (Exception ex) {
            Logger.getLogger(DeviceService.class.getName()).log(Level.SEVERE, null, ex);
            return 1;
        }
        return 0;
    }

    /**
     * The lists are reloaded from the store even when unzipping fails, so they match whatever the
     * files now hold. Returns 1 on an IO error, otherwise 0.
     */
    public int unzipDB(String path) {
        DeviceServiceFileRepository repository = new DeviceServiceFileRepository();
        int result = 0;
        try {
            repository.unzipDBFrom(path);
        } catch (IOException ex) {
            Logger.getLogger(DeviceService.class.getName()).log(Level.SEVERE, null, ex);
            result = 1;
        }

        dbLoadAll();
        return result;
    }


    private final static String STORE_DIR ="store";
    private final static String fieldExtension = ".fld";

    /* --- Serial Service Listener ---------------------------------------------------------------------------------- */
    @Override
    public void serialServiceDidReceiveMessage(XBeeMessage message)
    {
        // Passes the message to the JavaFX thread so the lists and the listeners are handled
        // there.
        Platform.runLater(()-> {
            this._serialServiceDidReceiveMessage(message);
        });
    }

    @Override
    public void serialServiceDidChangeState(SerialWorker.SerialState state)
    {
         // Only the CONFIGURED state resets the update time of every device; all other states are
         // ignored.
         if (state != SerialWorker.SerialState.CONFIGURED) return;

         targets.forEach( (t) -> { t.resetUpdateTime(); } );
         trucks.forEach( (t) -> { t.resetUpdateTime(); } );
    }
}
