/*
 * Tests the engine end to end by parsing BPMN documents from the /bpmn/ resources with ParseXml,
 * transient factories and a ContinuousExecutionManagerFactory, then starting instances and
 * checking the values that Completion or Abridgment callbacks saw. Most tests share one fixed pool
 * of four threads, which is shut down after each test. A few tests build the pieces by hand
 * instead: an IoSpecAdapter, SubProcess keys on proxy instances, and an ExecutionManager that
 * holds chosen work back until the test runs it. Static state in Operations is reset by the tests
 * that read it.
 */
package gov.rallaren.nest.lazarus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import gov.rallaren.nest.lazarus.java.Environment;
import gov.rallaren.nest.lazarus.tools.ContinuousExecutionManagerFactory;
import gov.rallaren.nest.lazarus.tools.TransientMultipleInstanceFactory;
import gov.rallaren.nest.lazarus.tools.TransientRegistrarFactory;
import gov.rallaren.nest.lazarus.tools.TransientTokenHandler;
import gov.rallaren.nest.lazarus.xml.ExecutionManagerFactory;
import gov.rallaren.nest.lazarus.xml.ParseXml;
import gov.rallaren.nest.lazarus.xml.bind.TFlowNode;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class ProcessTest {

    /**
     * Used by every parse that is not given its own pool; shutdownNow after each test stops
     * threads left busy by deferred or abridged instances.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    @After
    public void shutdown() {
        executor.shutdownNow();
    }

    private ProcessManager parse(String label, String document) throws Exception {
        return parse(label, document, executor);
    }

    /**
     * The label passed here becomes the manager's label, which runsStartTaskEnd checks.
     */
    private ProcessManager parse(String label, String document, ExecutorService executor) throws Exception {
        ParseXml parser = new ParseXml(new TransientRegistrarFactory(false),
                                       new TransientTokenHandler(),
                                       new ContinuousExecutionManagerFactory(executor),
                                       new TransientMultipleInstanceFactory());
        return parser.parseProcess(label, getClass().getResourceAsStream("/bpmn/" + document));
    }

    /** Runs an instance to its end and returns the values its Completion saw. */
    private Map<String, Object> run(ProcessManager manager, Map<String, Object> values) throws Exception {
        // The completion is added before start, so an instance that ends quickly is still seen.
        Map<String, Object> seen = new HashMap<>();
        manager.addCompletion(instance -> seen.putAll(instance.getValues()));
        ProcessInstance instance = manager.getStart().start(null, values);
        // Fails instead of hanging when an instance never ends; isComplete then tells a normal end
        // from an abridged one.
        assertTrue("instance did not end", instance.awaitTermination(10000));
        assertTrue(instance.isComplete());
        return seen;
    }

    @Test
    public void runsStartTaskEnd() throws Exception {
        ProcessManager manager = parse("greeter", "task.bpmn");
        assertEquals("greeter", manager.getLabel());
        assertEquals("hello", run(manager, Map.of("greeting", "hello")).get("greeting"));
    }

    @Test
    public void scriptTaskSetsVariablesLaterStepsSee() throws Exception {
        // With a=2 and b=3 the test expects total 5 and twice 10, so a later step must see the
        // total set by an earlier one and double it.
        Environment env = new Environment(new Environment.Variable[] { new Environment.Variable("a", "2"),
                                                                       new Environment.Variable("b", "3") });
        Environment out = (Environment) run(parse("script", "script.bpmn"), Map.of("env", env)).get("env");
        Map<String, String> variables = new HashMap<>();
        for (Environment.Variable variable : out.getVariables()) {
            variables.put(variable.getName(), variable.getValue());
        }
        assertEquals("5", variables.get("total"));
        assertEquals("10", variables.get("twice"));
    }

    @Test
    public void serviceTaskCallsJavaOperation() throws Exception {
        // Operations.twice doubles n, so 21 gives 42.
        assertEquals(42, run(parse("service", "service.bpmn"), Map.of("n", 21)).get("result"));
    }

    @Test
    public void operationIsMadeWhenTheInstanceFactoryGivesNone() throws Exception {
        // The last three arguments are null, null and a factory that returns null for every type;
        // the test still expects 42, so the operation object has to be made without that factory.
        ParseXml parser = new ParseXml(new TransientRegistrarFactory(false),
                                       new TransientTokenHandler(),
                                       new ContinuousExecutionManagerFactory(executor),
                                       new TransientMultipleInstanceFactory(),
                                       null,
                                       null,
                                       type -> null);
        ProcessManager manager = parser.parseProcess("service", getClass().getResourceAsStream("/bpmn/service.bpmn"));
        assertEquals(42, run(manager, Map.of("n", 21)).get("result"));
    }

    @Test
    public void outputsPutWhereNoOutputSetIsDeclaredReachNoOtherTask() throws Exception {
        List<Integer> seen = new ArrayList<>();
        IoSpecAdapter.IoSpecActivityDefinition writer = new IoSpecAdapter.IoSpecActivityDefinition() {

            @Override
            public void execute(Map<String, Object> inputs, Map<String, Object> outputs, Token token) {
                // Records how many outputs the adapter hands over before this call adds its own.
                seen.add(outputs.size());
                outputs.put("stray", 1);
            }

            @Override
            public void proceedAfterDeferment(Map<String, Object> inputs, Map<String, Object> outputs, Token token, Object message) {
            }
        };
        // One adapter gets null input and output sets and the other gets empty lists; both calls
        // are expected to start from an empty outputs map, giving [0, 0], so the stray value put
        // by the first call is not seen by the second.
        new IoSpecAdapter(null, null, writer).execute(null);
        new IoSpecAdapter(List.of(), List.of(), writer).execute(null);
        assertEquals(List.of(0, 0), seen);
    }

    @Test
    public void exclusiveGatewayTakesTheFlowWhoseConditionHolds() throws Exception {
        ProcessManager manager = parse("gateway", "gateway.bpmn");
        // A count of 5 takes the flow to Operations.big and a count of 3 the flow to
        // Operations.small.
        assertEquals("big", run(manager, Map.of("count", 5)).get("size"));
        assertEquals("small", run(manager, Map.of("count", 3)).get("size"));
    }

    @Test
    public void parallelBranchesRunAndJoinContinuesOnce() throws Exception {
        // joins is static and counts across tests, so it is reset; the expected 1 shows the join
        // continues only once after both branches, each of which doubles 4 to 8.
        Operations.joins.set(0);
        Map<String, Object> values = run(parse("parallel", "parallel.bpmn"), Map.of("n", 4));
        assertEquals(8, values.get("left"));
        assertEquals(8, values.get("right"));
        assertEquals(1, values.get("joins"));
    }

    @Test
    public void multiInstanceRunsOncePerElement() throws Exception {
        // recorded is static, so it is cleared first; containsAll is used because the three
        // instances may record in any order.
        Operations.recorded.clear();
        run(parse("multi", "multi.bpmn"), Map.of("items", List.of("a", "b", "c")));
        assertEquals(3, Operations.recorded.size());
        assertTrue(Operations.recorded.containsAll(List.of("a", "b", "c")));
        // An empty collection is expected to run no instance, so the count stays at 3.
        run(parse("multi", "multi.bpmn"), Map.of("items", List.of()));
        assertEquals(3, Operations.recorded.size());
    }

    @Test
    public void subProcessEndContinuesParentWithoutHanging() throws Exception {
        // A larger pool and 200 runs, each expecting 2 * i, give any hang or mixed-up result
        // between parent and sub-process many chances to show.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            ProcessManager manager = parse("subprocess", "subprocess.bpmn", pool);
            for (int i = 0; i < 200; i++) {
                assertEquals("run " + i, 2 * i, run(manager, Map.of("n", i)).get("result"));
            }
        } finally {
            pool.shutdownNow();
        }
    }

    private static ProcessInstance withHashCode(int hashCode) {
        // Every call on the proxy returns the given number, so two proxies report the same
        // hashCode while being distinct objects.
        return (ProcessInstance) Proxy.newProxyInstance(ProcessInstance.class.getClassLoader(),
                                                        new Class<?>[] { ProcessInstance.class },
                                                        (proxy, method, arguments) -> hashCode);
    }

    @Test
    public void subProcessInstancesWithEqualHashCodesProceedTheirOwnActivities() throws Exception {
        SubProcess subProcess = new SubProcess(parse("greeter", "task.bpmn"), null);
        ProcessInstance first = withHashCode(7);
        ProcessInstance second = withHashCode(7);
        List<String> proceeded = new ArrayList<>();
        // Correlating first with a handler parks it; correlating second must not proceed first's
        // handler despite the equal hash codes, and correlating first again must proceed it
        // exactly once.
        subProcess.correlateKey(subProcess.new SubProcessKey(first), (key, message) -> proceeded.add("first"));
        subProcess.correlateKey(subProcess.new SubProcessKey(second), null);
        assertEquals(List.of(), proceeded);
        subProcess.correlateKey(subProcess.new SubProcessKey(first), null);
        assertEquals(List.of("first"), proceeded);
    }

    @Test
    public void deferredTaskProceedsOnlyWithItsKey() throws Exception {
        ProcessManager manager = parse("defer", "defer.bpmn");
        // Released by the deferment callback once the task has deferred, so proceed is not tried
        // before the key is registered.
        CountDownLatch parked = new CountDownLatch(1);
        assertTrue(manager.addDeferment("wait", key -> parked.countDown()));
        Map<String, Object> seen = new HashMap<>();
        manager.addCompletion(instance -> seen.putAll(instance.getValues()));
        ProcessInstance instance = manager.getStart().start(Map.of("n", 5));
        assertTrue(parked.await(10, TimeUnit.SECONDS));
        DeferredExecution deferred = manager.getDeferredExecution("wait");
        // Key(6) does not match the Key(5) the task deferred with, so nothing proceeds and the
        // instance keeps running.
        assertFalse(deferred.proceed(new Operations.Key(6), 1));
        assertFalse(instance.isTerminated());
        // Key(5) matches; the message 10 is added to n = 5 by the two-argument await, giving the
        // expected result 15.
        assertTrue(deferred.proceed(new Operations.Key(5), 10));
        assertTrue(instance.awaitTermination(10000));
        assertEquals(15, seen.get("result"));
    }

    /** Runs an instance that must be abridged and returns the causes its Abridgment saw. */
    private Map<String, Throwable> abridge(ProcessManager manager, Map<String, Object> values) throws Exception {
        Map<String, Throwable> causes = new HashMap<>();
        // Each cause is stored under the id of the activity that reported it.
        manager.addAbridgment((instance, source, token, cause) -> {
            causes.put(source, cause);
            return false;
        });
        ProcessInstance instance = manager.getStart().start(values);
        assertTrue(instance.awaitTermination(10000));
        assertTrue(instance.isAbridged());
        return causes;
    }

    @Test
    public void failingTaskAbridgesTheInstance() throws Exception {
        // With n = -1 the task's operation throws "negative"; the loop walks to the innermost
        // cause so the check holds whatever wrapping lies above it.
        Throwable cause = abridge(parse("defer", "defer.bpmn"), Map.of("n", -1)).get("wait");
        while (null != cause.getCause()) {
            cause = cause.getCause();
        }
        assertEquals("negative", cause.getMessage());
    }

    @Test
    public void failingScriptAbridgesTheInstance() throws Exception {
        // An Environment with no variables and a plain string in env are both expected to abridge
        // the instance at "fail" with an OperationException.
        Map<String, Object> values = Map.of("count", 5, "env", new Environment(new Environment.Variable[0]));
        assertTrue(abridge(parse("fail", "fail.bpmn"), values).get("fail") instanceof OperationException);
        values = Map.of("count", 5, "env", "a=2");
        assertTrue(abridge(parse("fail", "fail.bpmn"), values).get("fail") instanceof OperationException);
    }

    @Test
    public void gatewaysReachedAfterTheInstanceIsAbridgedRunWithoutFailing() throws Exception {
        // The work of the join and of the second fork is held until the instance is abridged, and
        // then run here.
        List<Runnable> held = new CopyOnWriteArrayList<>();
        // Three runnables from the "join" and "split" nodes are expected to reach the holder; the
        // await below fails after 10 seconds if they do not.
        CountDownLatch holding = new CountDownLatch(3);
        ExecutionManager holder = new ExecutionManager() {

            @Override
            public void execute(Runnable runnable) {
                held.add(runnable);
                holding.countDown();
            }

            @Override
            public void executeExternallyDeferred(Runnable runnable) {
                execute(runnable);
            }

            @Override
            public void executeInternallyDeferred(Runnable runnable) {
                execute(runnable);
            }
        };
        ExecutionManagerFactory running = new ContinuousExecutionManagerFactory(executor);
        ParseXml parser = new ParseXml(new TransientRegistrarFactory(false),
                                       new TransientTokenHandler(),
                                       new ExecutionManagerFactory() {

                                           @Override
                                           public <T extends TFlowNode> ExecutionManager createExecutionManager(T flowNode) {
                                               // Only these two node ids get the holding manager;
                                               // every other node runs on the shared pool.
                                               boolean hold = Set.of("join", "split").contains(flowNode.getId());
                                               return hold ? holder : running.createExecutionManager(flowNode);
                                           }
                                       },
                                       new TransientMultipleInstanceFactory());
        abridge(parser.parseProcess("abridged", getClass().getResourceAsStream("/bpmn/abridged.bpmn")), Map.of("n", -1));
        assertTrue(holding.await(10, TimeUnit.SECONDS));
        // The held work runs only after the instance has been abridged, and the test passes if
        // none of it throws.
        for (Runnable runnable : held) {
            runnable.run();
        }
    }

    @Test
    public void conditionOnUnsetValueTakesTheDefaultFlow() throws Exception {
        // XPathExpressionSupport returns false for a boolean condition that names a value the
        // instance lacks, so without count the instance is expected to complete by the default
        // flow; run asserts isComplete.
        run(parse("fail", "fail.bpmn"), Map.of("env", new Environment(new Environment.Variable[0])));
    }

    private void assertParseFails(Class<? extends Throwable> expected, String process) {
        // A minimal process with a start event and tasks a and b, into which each case inserts the
        // fragment under test.
        String document = "<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL' id='d' targetNamespace='urn:t'>"
                + "<process id='p'><startEvent id='start'/><task id='a'/><task id='b'/>" + process + "</process></definitions>";
        ParseXml parser = new ParseXml(new TransientRegistrarFactory(false),
                                       new TransientTokenHandler(),
                                       new ContinuousExecutionManagerFactory(executor),
                                       new TransientMultipleInstanceFactory());
        assertThrows(expected,
                     () -> parser.parseProcess("bad", new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void parseRejectsWhatCanNotRun() {
        // An unknown script format and an operationRef that names no declared operation are both
        // expected to be rejected while parsing.
        assertParseFails(IllegalArgumentException.class, "<scriptTask id='s' scriptFormat='text/x-unknown'><script>true</script></scriptTask>");
        assertParseFails(IllegalArgumentException.class, "<serviceTask id='s' name='s' operationRef='undeclared'/>");
        String gateway = "<exclusiveGateway id='g' gatewayDirection='Diverging'/><sequenceFlow id='f0' sourceRef='start' targetRef='g'/>";
        // "$count >" does not compile, so the XPathExpressionSupport constructor throws
        // IllegalArgumentException.
        assertParseFails(IllegalArgumentException.class, gateway + "<sequenceFlow id='f1' sourceRef='g' targetRef='a'>"
                + "<conditionExpression>$count &gt;</conditionExpression></sequenceFlow><sequenceFlow id='f2' sourceRef='g' targetRef='b'/>");
        // Both flows of the gateway carry conditions and neither is a default, which is expected
        // to be rejected with IllegalStateException.
        assertParseFails(IllegalStateException.class, gateway + "<sequenceFlow id='f1' sourceRef='g' targetRef='a'>"
                + "<conditionExpression>$count &gt; 1</conditionExpression></sequenceFlow><sequenceFlow id='f2' sourceRef='g' targetRef='b'>"
                + "<conditionExpression>$count &lt; 1</conditionExpression></sequenceFlow>");
    }
}
