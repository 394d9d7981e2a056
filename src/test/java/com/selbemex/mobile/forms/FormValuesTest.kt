/*
 * Checks FormValues against fixed inputs. Amount text becomes minor units, and orderError reports
 * its validation messages in field order. Minor units become money input text, and status codes
 * become labels.
 */
package com.selbemex.mobile.forms

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FormValuesTest {
    private val forms = FormValues()

    @Test
    fun `minor units from amount text`() {
        // Surrounding spaces are trimmed and the comma is the decimal mark, so "25,5" gives 25.50,
        // which is 2550 minor units; a whole "7" gives 700.
        assertEquals(2550L, forms.minorUnits(" 25,5 "))
        assertEquals(700L, forms.minorUnits("7"))
        // The rejected inputs are a thousands separator, a minus sign and a thirteen-digit amount;
        // each gives null, not a number.
        for (rejected in listOf("1.234,5", "-5", "1234567890123")) {
            assertNull(forms.minorUnits(rejected), rejected)
        }
    }

    @Test
    fun `order error names the first failing field`() {
        // The defaults make a valid order, so each case below breaks two fields and expects the
        // message of the earlier one. That fixes the order: description, pickup, delivery,
        // packages, amount.
        fun check(description: String = "Caja de libros", pickup: Boolean = true, delivery: Boolean = true, packages: Int = 3, amount: String = "12500,5") =
            forms.orderError(description, pickup, delivery, packages, amount)
        assertNull(check())
        assertEquals("Completá la descripción del pedido (al menos 2 caracteres).", check(description = " a ", pickup = false))
        assertEquals("Confirmá la dirección de retiro usando el buscador o un depósito activo.", check(pickup = false, delivery = false))
        assertEquals("Confirmá la dirección de entrega usando el buscador.", check(delivery = false, packages = 0))
        assertEquals("Indicá al menos un bulto para este pedido.", check(packages = 0, amount = ""))
        assertEquals("Ingresá la compensación del pedido.", check(amount = "  "))
        // Unlike the display mask, the order amount accepts no grouping dot at all.
        assertEquals("Revisá la compensación: usá 25000 o 25000,50, sin separador de miles.", check(amount = "25.000,50"))
        assertEquals("La compensación debe ser mayor que cero.", check(amount = "0,00"))
    }

    @Test
    fun `money input and status labels`() {
        // moneyInput turns minor units back into comma text with two fraction digits: 5 becomes
        // "0,05".
        assertEquals("25,50", forms.moneyInput(2550))
        assertEquals("0,05", forms.moneyInput(5))
        assertEquals("Cobrado", forms.baseStatus("paid"))
        // A status with no known label comes back unchanged.
        assertEquals("on_hold", forms.baseStatus("on_hold"))
    }
}
