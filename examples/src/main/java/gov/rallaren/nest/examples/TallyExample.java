/*
 * Sends each command-line argument, parsed as an int, to a sum, a rate, a load and a flow from the
 * registered factory, and prints each one's report. Every monitor gets the same values in the same
 * order, so the flow's total matches the sum's.
 */
package gov.rallaren.nest.examples;

import gov.rallaren.nest.tally.MonitorFactory;
import gov.rallaren.nest.tally.ScalarFlow;
import gov.rallaren.nest.tally.ScalarLoad;
import gov.rallaren.nest.tally.ScalarRate;
import gov.rallaren.nest.tally.ScalarSum;

/**
 * Sends the numbers on the command line to a sum, a rate, a load and a flow
 * from the registered {@link MonitorFactory}, and prints what each reports.
 */
public class TallyExample {

    public static void main(String[] args) throws ClassNotFoundException {
        final MonitorFactory factory = MonitorFactory.getMonitorFactory();
        // The class token decides the returned type, so no casts are needed;
        // ClassNotFoundException from the factory is passed on by main.
        final ScalarSum sum = factory.newScalarMonitor(MonitorFactory.SCALAR_SUM);
        final ScalarRate rate = factory.newScalarMonitor(MonitorFactory.SCALAR_RATE);
        final ScalarLoad load = factory.newScalarMonitor(MonitorFactory.SCALAR_LOAD);
        final ScalarFlow flow = factory.newScalarMonitor(MonitorFactory.SCALAR_FLOW);
        for (String arg : args) {
            // A non-numeric argument throws NumberFormatException, and only the values parsed
            // before it have been sent.
            final int value = Integer.parseInt(arg);
            sum.send(value);
            rate.send(value);
            load.send(value);
            flow.send(value);
        }
        // No mark is made, so with the sum in the tally package the total since mark equals the
        // total, 6 for the arguments 1 2 3.
        System.out.println("sum:  total " + sum.getTotal() + ", since mark " + sum.getTotalSinceMark());
        System.out.println("rate: " + rate.getRate() + " per " + rate.getTimeUnit());
        // For the arguments 1 2 3 the last value is 3 and the average (1 + 2 + 3) / 3 = 2.0.
        System.out.println("load: last " + load.getLast() + ", average " + load.getLoad());
        System.out.println("flow: total " + flow.getTotal() + ", " + flow.getRate() + " per " + flow.getTimeUnit());
    }
}
