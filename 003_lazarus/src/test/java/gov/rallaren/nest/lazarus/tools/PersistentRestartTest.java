/*
 * Checks that process instances whose state lives in files are finished by fresh file-backed parts
 * built over the same directory, after every executor was shut down, and that each script or
 * multi-instance element logs only once across the stop and the restart. Each Run builds the
 * registrar, token handler, multiple-instance factory and execution adapters in one directory. The
 * stopping wrapper makes the managers of chosen nodes drop work after a set number of runs and
 * counts down a latch, so a test knows the instance is held before it drops the executor. restart
 * builds a second Run on the same directory, starts only its adapters and waits for the completion
 * listener. Other tests drive PersistentRegistrar, PersistentMultipleInstance and
 * SuspendableExecutionManagerImpl directly, and the After method stops every pool recorded in
 * executors.
 */
package gov.rallaren.nest.lazarus.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import gov.rallaren.nest.lazarus.DataObject;
import gov.rallaren.nest.lazarus.ExecutionManager;
import gov.rallaren.nest.lazarus.ProcessInstance;
import gov.rallaren.nest.lazarus.ProcessManager;
import gov.rallaren.nest.lazarus.Registrar;
import gov.rallaren.nest.lazarus.impl.InternalProcessDefinitionImpl;
import gov.rallaren.nest.lazarus.java.Environment;
import gov.rallaren.nest.lazarus.tools.suspendable.Application;
import gov.rallaren.nest.lazarus.tools.suspendable.SuspendableApplicationImpl;
import gov.rallaren.nest.lazarus.tools.suspendable.SuspendableExecutionManagerImpl;
import gov.rallaren.nest.lazarus.xml.ExecutionManagerFactory;
import gov.rallaren.nest.lazarus.xml.ParseXml;
import gov.rallaren.nest.lazarus.xml.RegistrarFactory;
import gov.rallaren.nest.lazarus.xml.bind.TFlowNode;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Instances kept in files that a process parsed again after everything was dropped finishes, and
 * instances held while the application is suspended.
 */
public class PersistentRestartTest {

    /**
     * Each test gets a fresh root, so the persistent directories and the shared log file made
     * under it start empty and nothing is left over from another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every pool that a test makes is recorded here, whether through executor() or added directly,
     * so shutdown can stop it even when the test fails before dropping it itself.
     */
    private final List<ExecutorService> executors = new ArrayList<>();

    @After
    public void shutdown() {
        for (ExecutorService executor : executors) {
            // shutdownNow interrupts any task that is still running or waiting; calling it on a
            // pool that drop already shut down has no further effect.
            executor.shutdownNow();
        }
    }

    private ExecutorService executor() {
        // Recording the pool before returning it means it is stopped after the test even if the
        // caller never shuts it down.
        ExecutorService result = Executors.newFixedThreadPool(4);
        executors.add(result);
        return result;
    }

    /**
     * Returns managers as the delegate makes them, except that the managers of the named nodes
     * run only their first runs of work and from then on drop it, as an executor that blocked
     * would, counting down stopped for each one dropped.
     */
    private static ExecutionManagerFactory stopping(ExecutionManagerFactory delegate,
                                                    Set<String> nodes,
                                                    int runs,
                                                    CountDownLatch stopped) {
        // Only execute is limited; the two deferred paths always go straight to the delegate's
        // manager and are never counted or dropped.
        return new ExecutionManagerFactory() {

            @Override
            public <T extends TFlowNode> ExecutionManager createExecutionManager(T flowNode) {
                ExecutionManager manager = delegate.createExecutionManager(flowNode);
                // Nodes that are not named get the delegate's manager itself, so with an empty set
                // the wrapper changes nothing and the latch is never used, which lets callers pass
                // null for it.
                if (!nodes.contains(flowNode.getId())) {
                    return manager;
                }
                // Each wrapped manager has its own counter, so two held nodes count their runs
                // apart from each other.
                AtomicInteger count = new AtomicInteger();
                return new ExecutionManager() {

                    @Override
                    public void execute(Runnable runnable) {
                        // getAndIncrement returns the count before this call. With runs 2, calls 0
                        // and 1 are passed on and call 2 is dropped; with runs 0 the very first
                        // call is already dropped.
                        if (count.getAndIncrement() < runs) {
                            manager.execute(runnable);
                        } else {
                            // The runnable is never handed to any executor, so the step it would
                            // run is left only in the stored state, for a later Run to take up.
                            stopped.countDown();
                        }
                    }

                    @Override
                    public void executeExternallyDeferred(Runnable runnable) {
                        manager.executeExternallyDeferred(runnable);
                    }

                    @Override
                    public void executeInternallyDeferred(Runnable runnable) {
                        manager.executeInternallyDeferred(runnable);
                    }
                };
            }
        };
    }

    /** The file-backed parts in one directory, as a program built them each time it starts. */
    private class Run {

        /**
         * Each Run has a pool of its own, so dropping one Run never stops work belonging to
         * another.
         */
        final ExecutorService executor = executor();

        /**
         * Kept so start and restart can start the adapters once the manager has been parsed.
         */
        final StartableExecutionAdapterFactory adapters;

        final ProcessManager manager;

        /**
         * Counted down once by the completion listener, so a waiter sees only the first instance
         * to complete.
         */
        final CountDownLatch completed = new CountDownLatch(1);

        /**
         * The listener copies the values before counting down, so a thread that returns from
         * awaiting the latch sees them.
         */
        final Map<String, Object> values = new HashMap<>();

        Run(String document,
            File directory,
            Set<String> stopAt,
            int runs,
            CountDownLatch stopped) throws Exception {
            // Managers are built from the bottom up: continuous managers on this Run's pool,
            // wrapped by stopping for the held nodes, wrapped by the startable adapters.
            adapters = new StartableExecutionAdapterFactory(stopping(new ContinuousExecutionManagerFactory(executor),
                                                                     stopAt,
                                                                     runs,
                                                                     stopped));
            // Registrars, tokens and multiple-instance lists each go to their own subdirectory of
            // the given directory, so a second Run over the same directory reads what the first
            // one wrote.
            ParseXml parser = new ParseXml(new PersistentRegistrarFactory(false,
                                                                          new File(directory,
                                                                                   "registrars")),
                                           new PersistentTokenHandler(new File(directory,
                                                                               "tokens")),
                                           adapters,
                                           new PersistentMultipleInstanceFactory(new File(directory,
                                                                                          "instances")));
            // The process is parsed under the name persistent, which is also the directory under
            // tokens that later tests inspect and write into.
            manager = parser.parseProcess("persistent",
                                          getClass().getResourceAsStream("/persistent/" + document));
            // The listener is added before any adapters start, so an instance recovered and
            // finished at restart cannot end before it is watched.
            manager.addCompletion(instance -> {
                values.putAll(instance.getValues());
                completed.countDown();
            });
        }

        /** Starts the adapters and an instance with the value as the named data object. */
        void start(String name,
                   Object value) {
            adapters.start();
            // Map.of rejects a null name or value, so every start passes one non-null data object.
            manager.getStart()
                   .start(null,
                          Map.of(name,
                                 value));
        }

        /** Drops all work, once what is running has finished. */
        void drop() throws InterruptedException {
            // shutdown lets tasks already running finish but takes no new ones, so any work handed
            // over afterwards is lost from this Run and exists only in the files.
            executor.shutdown();
            // Fails the test rather than hanging if running tasks do not finish within ten
            // seconds.
            assertTrue(executor.awaitTermination(10,
                                                 TimeUnit.SECONDS));
        }
    }

    /** Starts the file-backed parts again, as a restarted program would, and waits for the recovered instance to end. */
    private Run restart(String document,
                        File directory) throws Exception {
        // An empty set and zero runs make stopping return every manager unchanged, so the null
        // latch is never reached.
        Run result = new Run(document,
                             directory,
                             Set.of(),
                             0,
                             null);
        // Only the adapters are started and no new instance is begun, so whatever completes must
        // be an instance recovered from the files.
        result.adapters.start();
        assertTrue("recovered instance did not end",
                   result.completed.await(10,
                                          TimeUnit.SECONDS));
        return result;
    }

    /**
     * Branches on different threads may write in either order, so the lines are sorted before
     * comparing, for example right, add, left becomes add, left, right.
     */
    private static List<String> sorted(File log) throws Exception {
        List<String> result = Files.readAllLines(log.toPath());
        Collections.sort(result);
        return result;
    }

    /** One environment per item, each with the item and the log to record it in. */
    private static List<Environment> items(File log,
                                           String... names) {
        // The absolute log path goes into every environment, so all elements name the same log
        // file.
        List<Environment> result = new ArrayList<>();
        for (String item : names) {
            result.add(new Environment(new Environment.Variable[] { new Environment.Variable("item",
                                                                                             item),
                                                                    new Environment.Variable("log",
                                                                                             log.getAbsolutePath()) }));
        }
        return result;
    }

    /**
     * Casts the stored value to Environment; if two variables share a name, the later one wins.
     */
    private static Map<String, String> variables(Object environment) {
        Map<String, String> result = new HashMap<>();
        for (Environment.Variable variable : ((Environment) environment).getVariables()) {
            result.put(variable.getName(),
                       variable.getValue());
        }
        return result;
    }

    private static Environment environment(File log) {
        // With a at 2 and b at 3, the tests expect total 5, twice 10 and thrice 15, which are 2
        // plus 3, then that sum times 2 and times 3.
        return new Environment(new Environment.Variable[] { new Environment.Variable("a",
                                                                                     "2"),
                                                            new Environment.Variable("b",
                                                                                     "3"),
                                                            new Environment.Variable("log",
                                                                                     log.getAbsolutePath()) });
    }

    @Test
    public void restartFinishesScriptAndForkJoinEachStepOnce() throws Exception {
        File directory = folder.newFolder();
        // The log sits in the folder root and not in the persistent directory, so it stays outside
        // the stored state and collects lines from both runs.
        File log = new File(folder.getRoot(),
                            "log");
        // One branch is held before its script runs, the other reaches the join, which is held.
        CountDownLatch stopped = new CountDownLatch(2);
        // With zero runs, the first execute on right and on join is dropped, so each of them
        // counts down once.
        Run first = new Run("restart.bpmn",
                            directory,
                            Set.of("right",
                                   "join"),
                            0,
                            stopped);
        first.start("env",
                    environment(log));
        assertTrue(stopped.await(10,
                                 TimeUnit.SECONDS));
        // Waiting for both drops before shutting down means everything that could run has run and
        // the rest is held in files.
        first.drop();
        // Only add and left have run before the drop; the order is fixed because left runs after
        // add.
        assertEquals(Arrays.asList("add",
                                   "left"),
                     Files.readAllLines(log.toPath()));

        // The restarted parts must run right and the join, and must not run add or left again.
        Run second = restart("restart.bpmn",
                             directory);
        assertEquals(Arrays.asList("add",
                                   "left",
                                   "right"),
                     sorted(log));
        // The values come from the completion listener of the restarted Run, so they prove the
        // recovered instance kept the data the first run computed.
        assertEquals("5",
                     variables(second.values.get("env")).get("total"));
        assertEquals("10",
                     variables(second.values.get("left")).get("twice"));
        assertEquals("15",
                     variables(second.values.get("right")).get("thrice"));
    }

    @Test
    public void restartRunsEachElementOfMultiInstanceOnce() throws Exception {
        File directory = folder.newFolder();
        File log = new File(folder.getRoot(),
                            "log");
        List<Environment> items = items(log,
                                        "x",
                                        "y",
                                        "z");
        // The activity's manager runs the fork and the first element, then holds the rest.
        CountDownLatch stopped = new CountDownLatch(1);
        // With two runs allowed, the third execute on record is the first one dropped.
        Run first = new Run("multi.bpmn",
                            directory,
                            Set.of("record"),
                            2,
                            stopped);
        first.start("items",
                    items);
        assertTrue(stopped.await(10,
                                 TimeUnit.SECONDS));
        first.drop();
        // One element has logged, so the restart must add only the two that are missing.
        assertEquals(1,
                     Files.readAllLines(log.toPath())
                          .size());

        restart("multi.bpmn",
                directory);
        // Each item appearing once after sorting shows that the element already logged was not run
        // a second time.
        assertEquals(Arrays.asList("x",
                                   "y",
                                   "z"),
                     sorted(log));
    }

    @Test
    public void restartWithTokenReadyAtForkThatHasForkedBeforeRunsEachElementOnce() throws Exception {
        File directory = folder.newFolder();
        File log = new File(folder.getRoot(),
                            "log");
        List<Environment> items = items(log,
                                        "x",
                                        "y");
        // The first instance completes in full and logs x and y before its pool is dropped.
        Run first = new Run("multi.bpmn",
                            directory,
                            Set.of(),
                            0,
                            null);
        first.start("items",
                    items);
        assertTrue(first.completed.await(10,
                                         TimeUnit.SECONDS));
        first.drop();
        // A second instance's token is held before the fork, whose children the first instance
        // left are found again at restart.
        CountDownLatch stopped = new CountDownLatch(1);
        // A second Run over the same directory, whose record manager drops its first execute,
        // holds the second instance.
        Run second = new Run("multi.bpmn",
                             directory,
                             Set.of("record"),
                             0,
                             stopped);
        second.start("items",
                     items);
        assertTrue(stopped.await(10,
                                 TimeUnit.SECONDS));
        second.drop();

        restart("multi.bpmn",
                directory);
        // Two lines of each item: one pair from the completed first instance and one from the
        // recovered second, with none repeated.
        assertEquals(Arrays.asList("x",
                                   "x",
                                   "y",
                                   "y"),
                     sorted(log));
    }

    /**
     * Calling this twice on one directory stands for a program starting again over its stored
     * registrar state.
     */
    private static PersistentRegistrar registrar(File directory) throws Exception {
        PersistentRegistrar result = new PersistentRegistrar(false,
                                                             "registrar",
                                                             directory);
        // The definition takes the registrar itself, so it can only be set after the registrar is
        // built.
        result.setProcessDefinition(new InternalProcessDefinitionImpl("registrar",
                                                                      null,
                                                                      null,
                                                                      result));
        return result;
    }

    /**
     * Only the number is set; tokens built with the same number stand for the same stored token in
     * different registrars.
     */
    private static PersistentTokenHandler.PersistentToken token(int number) {
        PersistentTokenHandler.PersistentToken result = new PersistentTokenHandler.PersistentToken();
        result.number = number;
        return result;
    }

    @Test
    public void restartPassesOverInstanceDirectoryLeftByInterruptedUnregister() throws Exception {
        File directory = folder.newFolder();
        File leftover = new File(directory,
                                 "instance_data/1.tmp");
        // mkdirs also creates instance_data, so the leftover directory is in place before the
        // registrar is built over it.
        assertTrue(leftover.mkdirs());
        registrar(directory);
        // Building the registrar alone must remove the leftover directory.
        assertFalse(leftover.exists());
    }

    @Test
    public void recoveredInstanceEndingKeepsLabelOfLiveInstance() throws Exception {
        File directory = folder.newFolder();
        // The first registrar stores token 1 under the label job and is then abandoned.
        registrar(directory).register("job",
                                      token(1));
        PersistentRegistrar registrar = registrar(directory);
        ProcessInstance live = registrar.register("job",
                                                  token(2));
        PersistentTokenHandler.PersistentToken recovered = token(1);
        // Recovering token 1 brings back the stored instance that once held the label, after token
        // 2 has already taken it.
        registrar.registerRecovered(recovered);
        registrar.unregister(recovered);
        // Ending the recovered instance must not clear or replace the label now held by the live
        // instance.
        assertSame(live,
                   registrar.getProcessInstance("job"));
    }

    @Test
    public void emptyCollectionIsStoredReadByTokenAndRecovered() throws Exception {
        File directory = folder.newFolder();
        PersistentRegistrar first = registrar(directory);
        PersistentTokenHandler.PersistentToken token = token(1);
        DataObject items = first.createDataCollection("items",
                                                      "items");
        // An empty ArrayList is stored through the instance registered for the token.
        items.setValue(first.register("job",
                                      token),
                       new ArrayList<>());
        // List equality compares elements only, so an empty ArrayList equals List.of().
        assertEquals(List.of(),
                     items.getValue(token));
        PersistentRegistrar second = registrar(directory);
        // A second registrar recovering token 1 must read back an empty list as well.
        assertEquals(List.of(),
                     second.createDataCollection("items",
                                                 "items")
                           .getValue(second.registerRecovered(token(1))));
    }

    @Test
    public void laterValueOfAnotherClassIsRecovered() throws Exception {
        File directory = folder.newFolder();
        Environment value = environment(directory);
        PersistentRegistrar first = registrar(directory);
        DataObject env = first.createDataObject("env",
                                                "env");
        ProcessInstance instance = first.register("job",
                                                  token(1));
        // A String is stored first and then replaced by an Environment, so recovery must give back
        // the class of the later value.
        env.setValue(instance,
                     "none");
        env.setValue(instance,
                     value);
        PersistentRegistrar second = registrar(directory);
        // The two values are compared through their variable maps, name by name.
        assertEquals(variables(value),
                     variables(second.createDataObject("env",
                                                       "env")
                                     .getValue(second.registerRecovered(token(1)))));
    }

    @Test
    public void storingValuesLeavesNoFileOpen() throws Exception {
        PersistentRegistrar registrar = registrar(folder.newFolder());
        ProcessInstance instance = registrar.register("job",
                                                      token(1));
        // The cast works only on a platform whose bean implements UnixOperatingSystemMXBean;
        // elsewhere it throws ClassCastException.
        UnixOperatingSystemMXBean system = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = system.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            registrar.createDataObject("value" + i,
                                       "value" + i)
                     .setValue(instance,
                               "value");
        }
        // Twenty stores that each kept a file open would add twenty descriptors; the margin of ten
        // allows for descriptors opened elsewhere in the process.
        assertTrue(system.getOpenFileDescriptorCount() < open + 10);
    }

    @Test
    public void suspendedApplicationRunsNothingUntilResumed() throws Exception {
        File log = new File(folder.getRoot(),
                            "log");
        ExecutorService executor = executor();
        // The application starts suspended, so no task may run until it is resumed.
        SuspendableApplicationImpl application = new SuspendableApplicationImpl(true);
        // Transient parts keep nothing on disk, so only suspension holds the instance back.
        ParseXml parser = new ParseXml(new TransientRegistrarFactory(false),
                                       new TransientTokenHandler(),
                                       new ExecutionManagerFactory() {

                                           @Override
                                           public <T extends TFlowNode> ExecutionManager createExecutionManager(T flowNode) {
                                               // Each flow node gets its own manager, all sharing
                                               // the one pool and the one application.
                                               return new SuspendableExecutionManagerImpl(executor,
                                                                                          application,
                                                                                          null);
                                           }
                                       },
                                       new TransientMultipleInstanceFactory());
        ProcessManager manager = parser.parseProcess("suspended",
                                                     getClass().getResourceAsStream("/persistent/restart.bpmn"));
        ProcessInstance instance = manager.getStart()
                                          .start(null,
                                                 Map.of("env",
                                                        environment(log)));
        // Not terminating within half a second, and no log file being created, show that no script
        // ran while the application was suspended.
        assertFalse(instance.awaitTermination(500));
        assertFalse(log.exists());
        // Resuming the application releases every task that was waiting on it.
        application.setSuspended(false);
        assertTrue(instance.awaitTermination(10000));
        assertTrue(instance.isComplete());
        // Three lines, one each for add, left and right.
        assertEquals(3,
                     Files.readAllLines(log.toPath())
                          .size());
    }

    @Test
    public void restartAfterForkStoppedBeforeDisposingItsTokenRunsEachBranchOnce() throws Exception {
        File directory = folder.newFolder();
        File log = new File(folder.getRoot(),
                            "log");
        // The first run stops at the first unregister, the fork's of its own token once the
        // forked tokens are registered, as if killed before the forking token was disposed.
        CountDownLatch stopped = new CountDownLatch(1);
        // The real persistent registrars are wrapped below, so only the first run is affected.
        RegistrarFactory registrars = new PersistentRegistrarFactory(false,
                                                                     new File(directory,
                                                                              "registrars"));
        RegistrarFactory stoppingRegistrars = identity -> {
            Registrar registrar = registrars.createRegistrar(identity);
            // The proxy forwards every call except unregister to the real registrar, and every
            // unregister call counts down and throws.
            return (Registrar) Proxy.newProxyInstance(Registrar.class.getClassLoader(),
                                                      new Class<?>[] { Registrar.class },
                                                      (proxy, method, args) -> {
                                                          if ("unregister".equals(method.getName())) {
                                                              stopped.countDown();
                                                              throw new IllegalStateException("stopped");
                                                          }
                                                          try {
                                                              return method.invoke(registrar,
                                                                                   args);
                                                          } catch (InvocationTargetException e) {
                                                              // Unwrapping rethrows the registrar's own exception
                                                              // instead of the reflective wrapper.
                                                              throw e.getCause();
                                                          }
                                                      });
        };
        ExecutorService executor = executor();
        StartableExecutionAdapterFactory adapters = new StartableExecutionAdapterFactory(new ContinuousExecutionManagerFactory(executor));
        ParseXml parser = new ParseXml(stoppingRegistrars,
                                       new PersistentTokenHandler(new File(directory,
                                                                           "tokens")),
                                       adapters,
                                       new PersistentMultipleInstanceFactory(new File(directory,
                                                                                      "instances")));
        ProcessManager manager = parser.parseProcess("persistent",
                                                     getClass().getResourceAsStream("/persistent/restart.bpmn"));
        adapters.start();
        manager.getStart()
               .start(null,
                      Map.of("env",
                             environment(log)));
        assertTrue(stopped.await(10,
                                 TimeUnit.SECONDS));
        // Shutting down after the first unregister leaves forked tokens stored next to the forking
        // token that was never disposed.
        executor.shutdown();
        assertTrue(executor.awaitTermination(10,
                                             TimeUnit.SECONDS));

        // Restart uses plain registrars, so the leftover forking token can be disposed this time.
        Run second = restart("restart.bpmn",
                             directory);
        // Each branch logs once, so the leftover forking token did not fork again.
        assertEquals(Arrays.asList("add",
                                   "left",
                                   "right"),
                     sorted(log));
        // The list kept for the fork is gone once its token is.
        assertEquals(0,
                     new File(directory,
                              "tokens/persistent/fork/forks").list().length);
        // Another Run over the finished state must be built and have its adapters started without
        // throwing.
        second.drop();
        new Run("restart.bpmn",
                directory,
                Set.of(),
                0,
                null).adapters.start();
    }

    /**
     * Stops an instance before its first script, leaves the named file (below the process's handler) with
     * a list of tokens in it, and restarts.
     */
    private void restartFinishesWithLeftover(String path) throws Exception {
        File directory = folder.newFolder();
        CountDownLatch stopped = new CountDownLatch(1);
        // Holding add with zero runs drops its first execute, so no script runs before the stop.
        Run first = new Run("restart.bpmn",
                            directory,
                            Set.of("add"),
                            0,
                            stopped);
        first.start("env",
                    environment(new File(folder.getRoot(),
                                         "log")));
        assertTrue(stopped.await(10,
                                 TimeUnit.SECONDS));
        first.drop();
        // The path is resolved under tokens/persistent, next to the process's own stored state.
        File leftover = new File(directory,
                                 "tokens/persistent/" + path);
        leftover.getParentFile()
                .mkdirs();
        // The file gets two lines, 0 and 1, in the form of a list of tokens.
        Files.write(leftover.toPath(),
                    Arrays.asList("0",
                                  "1"));

        // restart fails unless the recovered instance completes within ten seconds with the
        // leftover in place.
        restart("restart.bpmn",
                directory);
    }

    @Test
    public void restartPurgesTemporaryForkList() throws Exception {
        restartFinishesWithLeftover("fork/forks/99.tmp");
    }

    @Test
    public void restartSkipsJoinListOfTokenWithoutState() throws Exception {
        restartFinishesWithLeftover("join/joins/99");
    }

    @Test
    public void tokenOrderThatCannotBeWrittenFails() throws Exception {
        File directory = folder.newFolder();
        // The multiple instance keeps its files directly in the given directory.
        PersistentMultipleInstance instance = new PersistentMultipleInstance("items",
                                                                             "item",
                                                                             "item",
                                                                             directory);
        PersistentTokenHandler.PersistentToken token = new PersistentTokenHandler.PersistentToken();
        token.number = 3;
        // A directory where the index file is written makes the write fail, as a full disk would.
        new File(directory,
                 "3.tmp").mkdir();
        // The failed write must come out as an IllegalStateException rather than being passed
        // over.
        assertThrows(IllegalStateException.class,
                     () -> instance.addTokenOrder(List.of(token)));
    }

    @Test
    public void managerSuspendedAgainWhileItsTaskWaitsForTheApplication() throws Exception {
        SuspendableApplicationImpl application = new SuspendableApplicationImpl();
        CountDownLatch waiting = new CountDownLatch(1);
        // The factory stores the one thread it makes, so the test can watch that thread's state.
        Thread[] worker = new Thread[1];
        // A single thread means the one task submitted is the only thing the pool runs.
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> worker[0] = new Thread(runnable));
        executors.add(executor);
        // The application as the manager sees it, telling when a task waits while it is suspended.
        Application watched = new Application() {

            @Override
            public boolean isSuspended() {
                return application.isSuspended();
            }

            @Override
            public void waitWhileSuspended() throws InterruptedException {
                if (application.isSuspended()) {
                    waiting.countDown();
                }
                application.waitWhileSuspended();
            }
        };
        // The manager sees only the watched wrapper, which counts down waiting when a task waits
        // while the application is suspended.
        SuspendableExecutionManagerImpl manager = new SuspendableExecutionManagerImpl(executor,
                                                                                      watched,
                                                                                      null);
        // The manager is suspended before the task is handed over, so the task blocks on the
        // manager first.
        manager.setSuspended(true);
        manager.execute(() -> {
        });
        // The task waits for the manager, then for the application once the manager resumes, and
        // suspending the manager again must not wait for the application.
        while (Thread.State.WAITING != worker[0].getState()) {
            Thread.sleep(10);
        }
        // The application is suspended before the manager resumes, so the released task moves
        // straight on to wait for the application.
        application.setSuspended(true);
        manager.setSuspended(false);
        assertTrue(waiting.await(10,
                                 TimeUnit.SECONDS));
        try {
            // Suspending again runs on another thread with a ten-second limit, so a call that
            // blocked on the application would fail with a timeout instead of hanging the test.
            CompletableFuture.runAsync(() -> manager.setSuspended(true))
                             .get(10,
                                  TimeUnit.SECONDS);
        } finally {
            // Resuming the application in finally lets the worker finish even when the check
            // fails.
            application.setSuspended(false);
        }
    }
}
