package gov.rallaren.nest.examples;

import gov.rallaren.nest.lazarus.ProcessInstance;
import gov.rallaren.nest.lazarus.ProcessManager;
import gov.rallaren.nest.lazarus.java.Environment;
import gov.rallaren.nest.lazarus.tools.ContinuousExecutionManagerFactory;
import gov.rallaren.nest.lazarus.tools.PersistentMultipleInstanceFactory;
import gov.rallaren.nest.lazarus.tools.PersistentRegistrar;
import gov.rallaren.nest.lazarus.tools.PersistentRegistrarFactory;
import gov.rallaren.nest.lazarus.tools.PersistentTokenHandler;
import gov.rallaren.nest.lazarus.tools.StartableExecutionAdapterFactory;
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
 * {@link Environment}, also a variable of the {@code env} data object's environment. With
 * {@code -d DIR} the instance is kept in files in DIR, and a run started again after one that was
 * killed finishes the instance that run left instead of starting another.
 */
public class LazarusExample {

    public static void main(String[] args) throws Exception {
        // -d DIR keeps the instance in files in DIR.
        final int first = (1 < args.length && "-d".equals(args[0])) ? 2 : 0;
        if (first == args.length) {
            System.err.println("usage: LazarusExample [-d DIR] file.bpmn [name=value...]");
            System.exit(2);
        }
        final Map<String, Object> values = new HashMap<>();
        final List<Environment.Variable> variables = new ArrayList<>();
        for (int i = first + 1; i < args.length; i++) {
            final String[] pair = args[i].split("=", 2);
            values.put(pair[0], pair[1]);
            variables.add(new Environment.Variable(pair[0], pair[1]));
        }
        values.put("env", new Environment(variables));
        final ExecutorService executor = Executors.newFixedThreadPool(2);
        try {
            final StartableExecutionAdapterFactory adapters = new StartableExecutionAdapterFactory(new ContinuousExecutionManagerFactory(executor));
            final PersistentRegistrarFactory registrars;
            final ParseXml parser;
            if (0 == first) {
                registrars = null;
                parser = new ParseXml(new TransientRegistrarFactory(false),
                                      new TransientTokenHandler(),
                                      adapters,
                                      new TransientMultipleInstanceFactory());
            } else {
                final File directory = new File(args[1]);
                registrars = new PersistentRegistrarFactory(false, new File(directory, "registrars"));
                parser = new ParseXml(registrars,
                                      new PersistentTokenHandler(new File(directory, "tokens")),
                                      adapters,
                                      new PersistentMultipleInstanceFactory(new File(directory, "instances")));
            }
            final File file = new File(args[first]);
            final ProcessManager manager = parser.parseProcess(file.getName(), new FileInputStream(file));
            // The values are dropped once the instance has ended, so they are taken as it completes.
            final Map<String, Object> result = new TreeMap<>();
            manager.addCompletion(instance -> result.putAll(instance.getValues()));
            // Parsing recovers what a killed run left in DIR; it goes on once the adapters start.
            ProcessInstance instance = null;
            if (null != registrars) {
                for (PersistentRegistrar registrar : registrars.getRegistrars()) {
                    for (ProcessInstance recovered : registrar.getActiveInstances()) {
                        instance = recovered;
                    }
                }
            }
            adapters.start();
            if (null == instance) {
                instance = manager.getStart().start(values);
            }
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
