package com.gartatro.worldrumblelite.jobs;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** A fresh run folder and plug-in run for each job test; the run is closed (and checked) after it. */
@Timeout(120)
abstract class JobTest {
    static final String RACE = "events/race.yml";

    @TempDir
    Path dir;
    PluginRun wrl;

    @BeforeEach
    void create() {
        wrl = new PluginRun(dir);
    }

    @AfterEach
    void close() {
        wrl.close();
    }
}
