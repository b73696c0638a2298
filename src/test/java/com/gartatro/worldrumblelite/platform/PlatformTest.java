package com.gartatro.worldrumblelite.platform;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PlatformTest {

    @Test
    void foliaIsDetectedByItsRegionServerClass() {
        assertTrue(Platform.detectFolia("io.papermc.paper.threadedregions.RegionizedServer"::equals));
        assertFalse(Platform.detectFolia(name -> false));
    }
}
