/*
 * Tests reading local and inbound registrations from a directory tree, matching semaphore files to
 * drop boxes, and building bundles from dropped files. Registrations are written as XML strings
 * under a temporary folder and read back through the static tree readers. Drop boxes come either
 * straight from their constructor or from a registration read back from that folder. Two tests
 * also compare this process's open file descriptors before and after a read, so they need a
 * /proc/self/fd listing.
 */
package gov.rallaren.nest.spade.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegistryTest {

    /**
     * A {@link DataLocator} named in a registration's locatorClass.
     */
    public static class ContainerLocator extends DataLocator {

        public ContainerLocator(File configurationDirectory) {
            super(configurationDirectory);
        }

        /**
         * Returns a container bundle placed at the normalized location for the name, with one
         * relative and one absolute element. buildsBundlesThroughTheNamedLocatorClass expects
         * these as h:/drop/run42/part.dat and h:/abs/config, the second not below the bundle root.
         */
        @Override
        public Bundle createBundle(String name,
                                   DropLocation dropLocation,
                                   File dropDirectory) {
            Bundle bundle = new Bundle(name,
                                       true,
                                       normalizeLocation(dropLocation,
                                                         name));
            bundle.addElement("part.dat",
                              dropDirectory);
            bundle.addElement("/abs/" + getConfigurationDirectory().getName(),
                              dropDirectory);
            return bundle;
        }
    }

    /**
     * JUnit gives each test a fresh, empty root and deletes it afterwards, so no test sees
     * another's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a registration with the given local id, a drop box at host h and directory /drop, and
     * one outbound transfer named out. The pattern fragment goes before the fixed .sem semaphore
     * suffix, and the mapping fragment, which may be empty, follows the pattern.
     */
    private static String local(String id,
                                String pattern,
                                String mapping) {
        return "<registration><localId>" + id + "</localId><dropBox><location><host>h</host><directory>/drop</directory></location><pattern>" + pattern
               + "<semaphoreSuffix>.sem</semaphoreSuffix></pattern>" + mapping + "</dropBox><outboundTransfers><name>out</name></outboundTransfers></registration>";
    }

    /**
     * Creates any missing parent directories first, so that nested paths such as sub/b.xml can be
     * written.
     */
    private File write(String path,
                       String content) throws Exception {
        File file = new File(folder.getRoot(),
                             path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(),
                    content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Counts the process's open descriptors on Linux. The listing holds one descriptor of its own
     * while open, but it does so on every call, so two counts stay comparable.
     */
    private static long openFiles() throws Exception {
        try (Stream<?> files = Files.list(Paths.get("/proc/self/fd"))) {
            return files.count();
        }
    }

    /**
     * Writes id.xml at the root and returns the drop box of the first registration read back. A
     * second call with the same id overwrites that file, so the root still holds one registration
     * and get(0) picks up the new mapping.
     */
    private DropBox dropBox(File directory,
                            String id,
                            String pattern,
                            String mapping) throws Exception {
        write(id + ".xml",
              local(id,
                    pattern,
                    mapping));
        return LocalRegistration.readLocalFromTree(folder.getRoot(),
                                                   directory)
                                .get(0)
                                .getDropBox();
    }

    /**
     * Of six files, two disabled ones (one in a disabled directory, one named disabled_d.xml), a
     * non-XML file and a malformed one must be skipped without failing the read. The regex
     * registration from sub/b.xml is expected before the prefix one from a.xml.
     */
    @Test
    public void readsEnabledLocalRegistrationsLongestPrefixFirst() throws Exception {
        write("a.xml",
              local("short",
                    "<prefix>run</prefix>",
                    ""));
        write("sub/b.xml",
              local("long",
                    "<regex>run_long.*</regex>",
                    ""));
        write("disabled/c.xml",
              local("off",
                    "<prefix>x</prefix>",
                    ""));
        write("disabled_d.xml",
              local("off",
                    "<prefix>x</prefix>",
                    ""));
        write("e.txt",
              "not a registration");
        write("broken.xml",
              "<registration></broken><x/>");
        List<LocalRegistration> registrations = LocalRegistration.readLocalFromTree(folder.getRoot(),
                                                                                    folder.getRoot());
        assertEquals(2,
                     registrations.size());
        assertEquals("long",
                     registrations.get(0).getLocalId());
        assertEquals("short",
                     registrations.get(1).getLocalId());
        assertEquals(Arrays.asList("out"),
                     new ArrayList<>(registrations.get(1).getOutboundTransfers()));
        assertEquals(new DropLocation("h",
                                      "/drop"),
                     registrations.get(1).getDropBox().getLocation());
        // Reading the same tree again must not change the descriptor count, which catches files
        // the reader leaves open.
        long open = openFiles();
        LocalRegistration.readLocalFromTree(folder.getRoot(),
                                            folder.getRoot());
        assertEquals(open,
                     openFiles());
    }

    /**
     * The function passed in maps an inbound transfer name to its deliverer, so t1 becomes
     * t1@deliverer. The disabled and malformed files are expected to be left out.
     */
    @Test
    public void readsInboundRegistrationsWithTheirDeliverer() throws Exception {
        write("in/a.xml",
              "<inboundRegistration inUse=\"true\"><localId>in1</localId><inboundTransfer><name>t1</name><remoteId>r7</remoteId></inboundTransfer>"
                        + "<archive>false</archive><outboundTransfers><name>o1</name><name>o2</name></outboundTransfers></inboundRegistration>");
        write("in/disabled/b.xml",
              "<inboundRegistration/>");
        write("in/broken.xml",
              "<inboundRegistration></broken><x/>");
        List<InboundRegistration> registrations = InboundRegistration.readInboundFromTree(folder.getRoot(),
                                                                                          name -> name + "@deliverer");
        assertEquals(1,
                     registrations.size());
        InboundRegistration registration = registrations.get(0);
        assertEquals("t1@deliverer",
                     registration.getDeliverer());
        assertEquals("r7",
                     registration.getRemoteId());
        assertEquals(Arrays.asList("o1",
                                   "o2"),
                     new ArrayList<>(registration.getOutboundTransfers()));
        assertFalse(registration.isArchive());
        assertTrue(registration.isInUse());
        long open = openFiles();
        InboundRegistration.readInboundFromTree(folder.getRoot(),
                                                name -> name);
        assertEquals(open,
                     openFiles());
    }

    /**
     * Runs and logs watch h:/drop with different patterns and suffixes, while elsewhere repeats
     * the runs pattern under /other. The manager serves these three boxes, gives each dropped file
     * the id "id" and has no scan lock.
     */
    @Test
    public void matchesSemaphoreFilesToTheDropBoxesInUse() throws Exception {
        final DropBox runs = new DropBox(null,
                                         "h",
                                         "/drop",
                                         "run\\d+",
                                         ".sem",
                                         null);
        final DropBox logs = new DropBox(null,
                                         "h",
                                         "/drop",
                                         "log.*",
                                         ".done",
                                         null);
        final DropBox elsewhere = new DropBox(null,
                                              "h",
                                              "/other",
                                              "run\\d+",
                                              ".sem",
                                              null);
        DropBoxManager manager = new DropBoxManagerImpl() {

            @Override
            public Lock getScanLock() {
                return null;
            }

            @Override
            protected DroppedFile createDroppedFile(DropBox dropBox,
                                                    DatedFile datedFile) {
                return new DroppedFile(dropBox,
                                       datedFile,
                                       "id");
            }

            @Override
            protected Collection<DropBox> getDropBoxesInUse() {
                return Arrays.asList(runs,
                                     logs,
                                     elsewhere);
            }
        };
        // The two boxes at h:/drop give one location, so two entries are expected, h:/drop then
        // h:/other.
        assertEquals(Arrays.asList(new DropLocation("h",
                                                    "/drop"),
                                   new DropLocation("h",
                                                    "/other")),
                     new ArrayList<>(manager.getLocationsInUse()));
        // Traced against /drop, run42.sem matches runs and gives run42, and run42.dat has no
        // semaphore suffix. run43xsem ends in xsem, so the suffix's dot is literal. log_a.done
        // matches logs and gives log_a. If elsewhere were checked against /drop, run42.sem would
        // match twice and give three results.
        List<DatedFile> files = Arrays.asList(new DatedFile("run42.sem",
                                                            42L),
                                              new DatedFile("run42.dat",
                                                            42L),
                                              new DatedFile("run43xsem",
                                                            43L),
                                              new DatedFile("log_a.done",
                                                            44L));
        List<DroppedFile> dropped = new ArrayList<>(manager.matchSemaphoreFiles(files,
                                                                                "h",
                                                                                "/drop"));
        assertEquals(2,
                     dropped.size());
        assertEquals("run42",
                     dropped.get(0).getBundleName());
        assertEquals(runs,
                     dropped.get(0).getDropBox());
        assertEquals(42L,
                     dropped.get(0).getWhenDropped());
        assertEquals("h:/drop/run42.sem",
                     dropped.get(0).getSemaphoreLocation());
        assertEquals("log_a",
                     dropped.get(1).getBundleName());
        // No drop box lives on host other, so nothing matches even though the directory is /drop.
        assertTrue(manager.matchSemaphoreFiles(files,
                                               "other",
                                               "/drop")
                          .isEmpty());
    }

    /**
     * With a dataSuffix mapping, the bundle is one non-container file whose location swaps .sem
     * for .dat.
     */
    @Test
    public void buildsBundlesByDataSuffix() throws Exception {
        DropBox dropBox = dropBox(folder.getRoot(),
                                  "suffix",
                                  "<prefix>run</prefix>",
                                  "<mapping><dataSuffix>.dat</dataSuffix></mapping>");
        Bundle bundle = new DroppedFile(dropBox,
                                        new DatedFile("run42.sem",
                                                      1L),
                                        "suffix").getBundle(null,
                                                            null);
        assertEquals("run42",
                     bundle.getName());
        assertEquals("h:/drop/run42.dat",
                     bundle.getLocation());
        assertFalse(bundle.isContainer());

        // The bundle name run42 is given separately, yet the data location is still built from the
        // full semaphore name pre_run42_x.
        DroppedFile split = new DroppedFile(dropBox,
                                            new DatedFile("pre_run42_x.sem",
                                                          1L),
                                            "suffix",
                                            "run42");
        assertEquals("h:/drop/pre_run42_x.dat",
                     split.getBundle(null,
                                     null)
                          .getLocation());
        assertEquals("pre_run42_x.sem",
                     split.getSemaphoreFileName());
        // A file without the drop box's semaphore suffix is refused with IllegalArgumentException.
        try {
            new DroppedFile(dropBox,
                            new DatedFile("run42.dat",
                                          1L),
                            "suffix");
            fail("a file without the semaphore suffix is not in the drop box");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    /**
     * With a locatorClass mapping, ContainerLocator builds the bundle, and its elements come back
     * in the order the locator added them.
     */
    @Test
    public void buildsBundlesThroughTheNamedLocatorClass() throws Exception {
        File config = folder.newFolder("config");
        DropBox dropBox = dropBox(config,
                                  "locator",
                                  "<prefix>run</prefix>",
                                  "<mapping><locatorClass>" + ContainerLocator.class.getName() + "</locatorClass></mapping>");
        File dropDirectory = new File("/incoming");
        Bundle bundle = new DroppedFile(dropBox,
                                        new DatedFile("run42.sem",
                                                      1L),
                                        "locator").getBundle(dropDirectory,
                                                             config);
        assertTrue(bundle.isContainer());
        assertNull(bundle.getLocation());
        List<Bundle.Element> elements = new ArrayList<>(bundle.getElements());
        assertEquals("h:/drop/run42/part.dat",
                     elements.get(0).getFullLocation());
        assertEquals("part.dat",
                     elements.get(0).getRelativeLocation());
        assertEquals(dropDirectory,
                     elements.get(0).getWithinBundle());
        assertEquals("h:/abs/config",
                     elements.get(1).getFullLocation());
        assertFalse(elements.get(1).isBelowRoot());

        // Rewriting locator.xml with a class that does not exist must make building the bundle
        // fail. The message is compared exactly, so its wording is fixed by this test.
        DropBox missing = dropBox(config,
                                  "locator",
                                  "<prefix>run</prefix>",
                                  "<mapping><locatorClass>no.such.Locator</locatorClass></mapping>");
        try {
            new DroppedFile(missing,
                            new DatedFile("run42.sem",
                                          1L),
                            "locator").getBundle(dropDirectory,
                                                 config);
            fail("an unknown locator class is refused");
        } catch (IllegalArgumentException e) {
            assertEquals("No such class as \"no.such.Locator\"",
                         e.getMessage());
        }
    }
}
