/*
 * Saves and restores the device store as a zip archive. clearDB deletes the .json files directly
 * in store, and zipDBTo packs those files plus exe/exe.prg when it exists. unzipDBFrom clears the
 * store, then writes back only entries under store or exe. Entries keep the same relative paths
 * the files were read from, so a round trip puts each file back where it was.
 */
package polygon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

//Files of the device store (store/*.json) and the field file (.fld, a zip of store/ and exe/exe.prg)
public class DeviceServiceFileRepository {

    private final static String STORE_DIR = "store";
    private final static String EXE_FILE = "exe/exe.prg";

    public void clearDB() {
        for (File file : storeFiles()) {
            file.delete();
        }
    }

    public void zipDBTo(String path) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
            for (File file : storeFiles()) {
                addEntry(zip, STORE_DIR + "/" + file.getName(), file);
            }
            File exe = new File(EXE_FILE);
            if (exe.exists()) {
                addEntry(zip, EXE_FILE, exe);
            }
        }
    }

    /**
     * The archive is opened before clearDB runs, so a path that cannot be opened throws before any
     * store file is deleted.
     */
    public void unzipDBFrom(String path) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
            clearDB();
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path target = Paths.get(entry.getName()).normalize();
                // Path.startsWith compares whole name elements, so store/a.json and exe/exe.prg
                // pass while storeX/a.json or ../store/a.json are skipped; the second test uses
                // the parent of EXE_FILE, which is exe.
                if (!target.startsWith(STORE_DIR) && !target.startsWith(Paths.get(EXE_FILE).getParent())) {
                    continue; // only store/ and exe/ are restored
                }
                if (target.getParent() != null) {
                    Files.createDirectories(target.getParent());
                }
                // Files.copy reads the zip stream only up to the end of the current entry, so the
                // loop can go on to the next one.
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private File[] storeFiles() {
        // listFiles returns null when store does not exist; that becomes an empty array, so
        // callers loop over nothing.
        File[] files = new File(STORE_DIR).listFiles((dir, name) -> name.endsWith(".json"));
        return files == null ? new File[0] : files;
    }

    private void addEntry(ZipOutputStream zip, String name, File file) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        Files.copy(file.toPath(), zip);
        zip.closeEntry();
    }
}
