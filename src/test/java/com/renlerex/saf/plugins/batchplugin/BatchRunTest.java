package com.renlerex.saf.plugins.batchplugin;

import static org.junit.Assert.assertEquals;

import com.renlerex.saf.plugins.batchplugin.tasks.BatchCallTask;
import com.renlerex.saf.plugins.batchplugin.tasks.BatchTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BatchRunTest {

    private static BatchTask record(List<String> log, String name) {
        return new BatchTask() {
            @Override
            public void run() {
                log.add(name);
            }
        };
    }

    /**
     * A run starts at its default target, whose tasks run in file order; a batchcall runs the
     * named target in between, and an unknown target runs nothing.
     */
    @Test
    public void defaultTargetRunsTasksAndCalledTargets() {
        List<String> log = new ArrayList<>();
        BatchRun run = new BatchRun("main");
        BatchTarget main = new BatchTarget("main");
        main.addTask(record(log, "open"));
        main.addTask(new BatchCallTask(run, "report"));
        main.addTask(new BatchCallTask(run, "missing"));
        main.addTask(record(log, "exit"));
        BatchTarget report = new BatchTarget("report");
        report.addTask(record(log, "write"));
        run.addTarget(main);
        run.addTarget(report);

        run.run();

        assertEquals(List.of("open", "write", "exit"), log);
    }
}
