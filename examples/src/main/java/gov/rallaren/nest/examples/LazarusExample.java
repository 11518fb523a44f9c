package gov.rallaren.nest.examples;

import gov.rallaren.nest.lazarus.ProcessInstance;
import gov.rallaren.nest.lazarus.ProcessManager;
import gov.rallaren.nest.lazarus.java.Environment;
import gov.rallaren.nest.lazarus.tools.ContinuousExecutionManagerFactory;
import gov.rallaren.nest.lazarus.tools.TransientMultipleInstanceFactory;
import gov.rallaren.nest.lazarus.tools.TransientRegistrarFactory;
import gov.rallaren.nest.lazarus.tools.TransientTokenHandler;
import gov.rallaren.nest.lazarus.xml.ParseXml;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Parses the BPMN file on the command line, starts an instance of its process with the
 * {@code name=value} arguments, waits for its end and prints the instance's values. Each argument
 * is the value of the data object of that name and, since a script task's input is an
 * {@link Environment}, also a variable of the {@code env} data object's environment.
 */
public class LazarusExample {

    public static void main(String[] args) throws Exception {
        if (0 == args.length) {
            System.err.println("usage: LazarusExample file.bpmn [name=value...]");
            System.exit(2);
        }
        final Map<String, Object> values = new HashMap<>();
        final List<Environment.Variable> variables = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            final String[] pair = args[i].split("=", 2);
            values.put(pair[0], pair[1]);
            variables.add(new Environment.Variable(pair[0], pair[1]));
        }
        values.put("env", new Environment(variables));
        final ExecutorService executor = Executors.newFixedThreadPool(2);
        try {
            final ParseXml parser = new ParseXml(new TransientRegistrarFactory(false),
                                                 new TransientTokenHandler(),
                                                 new ContinuousExecutionManagerFactory(executor),
                                                 new TransientMultipleInstanceFactory());
            final File file = new File(args[0]);
            final ProcessManager manager = parser.parseProcess(file.getName(), new FileInputStream(file));
            // The values are dropped once the instance has ended, so they are taken as it completes.
            final Map<String, Object> result = new TreeMap<>();
            manager.addCompletion(instance -> result.putAll(instance.getValues()));
            final ProcessInstance instance = manager.getStart().start(values);
            while (!instance.awaitTermination(1000)) {
                // Waits for the end
            }
            if (instance.isAbridged()) {
                System.out.println(manager.getLabel() + ": abridged");
                System.exit(1);
            }
            System.out.println(manager.getLabel() + ": completed");
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                if (entry.getValue() instanceof Environment) {
                    for (Environment.Variable variable : ((Environment) entry.getValue()).getVariables()) {
                        System.out.println(entry.getKey() + "." + variable.getName() + "=" + variable.getValue());
                    }
                } else {
                    System.out.println(entry.getKey() + "=" + entry.getValue());
                }
            }
        } finally {
            executor.shutdown();
        }
    }
}
