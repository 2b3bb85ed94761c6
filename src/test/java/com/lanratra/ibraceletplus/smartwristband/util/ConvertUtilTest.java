/*
 * Checks that ConvertUtil.exchange swaps the characters at two zero-based positions in either
 * order. It keeps the string unchanged when a position is 4 in a four-character string or both
 * positions match. It also checks that decimalFormat rounds half up with a dot.
 */
package com.lanratra.ibraceletplus.smartwristband.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertUtilTest {

    @Test
    public void exchangeSwapsTwoCardsOfTheHomeQueueInEitherOrder() {
        assertEquals("1432", ConvertUtil.exchange("1234", 1, 3));
        assertEquals("1432", ConvertUtil.exchange("1234", 3, 1));
    }

    @Test
    public void exchangeLeavesTheQueueWhenAPositionIsOutside() {
        assertEquals("1234", ConvertUtil.exchange("1234", 2, 4));
        assertEquals("1234", ConvertUtil.exchange("1234", 2, 2));
    }

    @Test
    public void decimalFormatRoundsHalfUpWithADot() {
        assertEquals("2.35", ConvertUtil.decimalFormat(2.345001f, 2));
        assertEquals("3", ConvertUtil.decimalFormat(2.5f, 0));
    }
}
