package gov.rallaren.nest.lazarus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.rallaren.nest.lazarus.java.Environment;
import gov.rallaren.nest.lazarus.tools.ContinuousExecutionManagerFactory;
import gov.rallaren.nest.lazarus.tools.TransientMultipleInstanceFactory;
import gov.rallaren.nest.lazarus.tools.TransientRegistrarFactory;
import gov.rallaren.nest.lazarus.tools.TransientTokenHandler;
import gov.rallaren.nest.lazarus.xml.ParseXml;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;

public class ProcessTest {

    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    @After
    public void shutdown() {
        executor.shutdownNow();
    }

    private ProcessManager parse(String label, String document) throws Exception {
        ParseXml parser = new ParseXml(new TransientRegistrarFactory(false),
                                       new TransientTokenHandler(),
                                       new ContinuousExecutionManagerFactory(executor),
                                       new TransientMultipleInstanceFactory());
        return parser.parseProcess(label, getClass().getResourceAsStream("/bpmn/" + document));
    }

    /** Runs an instance to its end and returns the values its Completion saw. */
    private Map<String, Object> run(ProcessManager manager, Map<String, Object> values) throws Exception {
        Map<String, Object> seen = new HashMap<>();
        manager.addCompletion(instance -> seen.putAll(instance.getValues()));
        ProcessInstance instance = manager.getStart().start(null, values);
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
        assertEquals(42, run(parse("service", "service.bpmn"), Map.of("n", 21)).get("result"));
    }
}
