/*
 * Checks convertTimeToText: 3725000 ms gives 01:02:05 with an hour field, and 65000 ms gives 01:05
 * without one.
 */
package com.drataza;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LVUtilsTest {

    @Test
    public void convertTimeToTextShowsTheHourOnlyWhenThereIsOne() {
        assertEquals("01:02:05", LVUtils.convertTimeToText(3725000));
        assertEquals("01:05", LVUtils.convertTimeToText(65000));
    }
}
