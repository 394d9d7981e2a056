/*
 * Checks MoneyMask, which turns display text into a canonical dot-decimal amount (parse,
 * editingValue) and back (format), and pads fractions (complete). Both strict and loose grouping
 * are covered, as are masks with zero, two and three fraction digits.
 */
package com.selbemex.mobile.forms

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class MoneyMaskTest {
    /**
     * The arguments are the grouping mark, the decimal mark and the fraction digits, as the format
     * case below shows.
     */
    private val mask = MoneyMask(".", ",", 2)
    private val whole = MoneyMask(".", ",", 0)

    @Test
    fun `parse display text to canonical amount`() {
        assertEquals("1234567.89", mask.parse(" 1.234.567,89 ", strictGrouping = true))
        // Leading zeros are dropped, and the fraction keeps only the digits typed: "007,5" gives
        // "7.5".
        assertEquals("7.5", mask.parse("007,5", strictGrouping = true))
        // Without strict grouping the dots are dropped whatever the group size.
        assertEquals("1234", mask.parse("12.34", strictGrouping = false))
        assertEquals("1234", whole.parse("1.234", strictGrouping = true))
        // Under strict grouping these fail because of a group of two, two decimal marks, a decimal
        // mark before a group, and three fraction digits where two are allowed.
        for (rejected in listOf("12.34", "1,2,3", "1,2.3", "1,234")) {
            assertNull(mask.parse(rejected, strictGrouping = true), rejected)
        }
        assertNull(whole.parse("5,0", strictGrouping = true))
    }

    @Test
    fun `editing value tries plain digits first`() {
        assertEquals("1234.5", mask.editingValue("1234,5"))
        assertEquals("1234.5", mask.editingValue("1.234,5"))
        assertNull(mask.editingValue("12.34,5"))
        assertNull(mask.editingValue("12.34"))
        // With three fraction digits allowed, "1.234" is still read as 1234, not as a decimal.
        assertEquals("1234", MoneyMask(".", ",", 3).editingValue("1.234"))
    }

    @Test
    fun `format and complete canonical amounts`() {
        assertEquals("1.234.567,89", mask.format("1234567.89"))
        assertEquals("", mask.format(""))
        // complete pads the fraction to the mask's digits and takes a comma as the decimal point.
        // Text it cannot read, such as "5.,", comes back as it was.
        assertEquals("5.00", mask.complete("5."))
        assertEquals("5.50", mask.complete("5,5"))
        assertEquals("5.,", mask.complete("5.,"))
        assertEquals("5", whole.complete("5"))
    }
}
